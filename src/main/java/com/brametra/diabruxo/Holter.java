package com.brametra.diabruxo;

import com.brametra.diabruxo.SerialMonitor.PacketDirection;
import com.brametra.diabruxo.SerialMonitor.PacketEvent;
import com.brametra.diabruxo.data.HolterAlarm;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterInfo;
import com.brametra.diabruxo.data.HolterInhibition;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.util.Version;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.brametra.diabruxo.HolterCommand.*;

/**
 * Driver of the holter on a serial port (8N1): sends its commands, reads its answers on a
 * background thread, keeps the last reported state and notifies the listeners from that thread.
 * <p>
 * Every packet, in both directions, is {@code TYPE LEN PAYLOAD[LEN] CRC}: TYPE is the
 * {@link HolterCommand} code when sent, and when received 0xFF (EMG), 0xF1 (energy) or a command
 * code (info message); LEN counts the payload bytes; CRC is the CRC-8 (polynomial 0x07, initial
 * value 0, not reflected) of all the bytes before it. Numbers are unsigned big-endian, dates are
 * {@code DD MM YY} (year - 2000) and times {@code HH MM SS}. A received packet with a wrong CRC is
 * dropped.
 * <pre>
 * Sent (LEN and CRC left out here):
 *   CMD_TAB        T                 asks for table T (8 identity, 9 status)
 *   CMD_DATA       DD MM YY          CMD_TIME  HH MM SS
 *   CMD_DELAY      TENTHS(2)         monitor start delay, tenths of a second
 *   CMD_MONITOR_DURATION  HOURS MINUTES
 *   CMD_ERASE_DATA, CMD_DOWNLOAD_DATA   no payload
 *   configuration values: see {@link #sendConfiguration(HolterConfig)}
 * Received (LEN and CRC left out here):
 *   0x46 08 TYPE MAJOR MINOR PATCH SERIAL(4)           TYPE = HolterType ordinal
 *   0x46 09 MILLIVOLTS(2) CHARGE% DD MM YY HH MM SS FLAGS DELAY(2) HOURS MINUTES
 *                                                      FLAGS: 1 data available, 2 memory full, 4 locked
 *   0x51 01 DD MM YY HH MM SS POINTS(4)                download start: recording start, number of points
 *   0xFF FIRST(4) then 3 bytes a point: CODE EMG(2)    points FIRST, FIRST+1... (100 ms each);
 *                                                      CODE = HolterAlarm ordinal | 8 TYPE1 | 16 TYPE2
 *   0xF1 MINUTE(2) ENERGY(2) CHEWING                   energy and chewing (0/1) of the 600 points
 *                                                      from MINUTE * 600
 *   0x51 02                                            download end (done, then a last progress of 1)
 * </pre>
 * Points that never arrive stay detached (EMG 0). The downloaded frame holds the points as recorded:
 * ReportStats applies HolterDetachDetectPatcher and SwallowingToClenchingPatcher to it, and a second
 * pass would erase the rhythmic clenchings the first one placed.
 */
public class Holter {

    private static final Logger LOG = LogManager.getLogger(Holter.class);

    public static final int[] SUPPORTED_BAUD_RATES = {115200, 57600, 38400, 19200, 9600};

    public static final int ENERGY_POINTS = 600;

    public interface InfoChangeListener {
        void onHolterInfoChangeEvent(Holter holter);
    }

    public interface CRCMismatchListener {
        void onCRCMismatchEvent(Holter holter, byte[] data);
    }

    public interface DataDownloadListener {
        void onDownloadStartEvent(Holter holter);

        void onDownloadProgressEvent(Holter holter, float progress);

        void onDownloadDoneEvent(Holter holter, HolterFrame frame);
    }

    private final SerialPort port;
    private final int baudRate;
    private final SerialMonitor serialMonitor = new SerialMonitor();
    private final Object writeLock = new Object();

    private final List<InfoChangeListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<CRCMismatchListener> crcListeners = new CopyOnWriteArrayList<>();
    private final List<DataDownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    private volatile boolean connected;
    private volatile HolterInfo info = new HolterInfo(null, Version.UNKNOWN, -1);
    private volatile float batteryVoltage;
    private volatile float batteryStatus = -1;
    private volatile LocalDateTime dateTime;
    private volatile boolean dataAvailable, memoryFull, locked;
    private volatile int monitorStartDelay, monitorHourDuration, monitorMinuteDuration;

    // The download in progress: start, CODE << 16 | EMG of each point, CHEWING << 16 | ENERGY of
    // each minute, points received.
    private volatile boolean downloading;
    private LocalDateTime downloadStart;
    private int[] downloadPoints, downloadEnergy;
    private int downloadReceived;

    public Holter(SerialPort port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    /**
     * Opens the port and starts reading.
     *
     * @throws IOException if the port cannot be opened
     */
    public void connect() throws IOException {
        port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        if (!port.openPort())
            throw new IOException("Cannot open serial port " + port.getSystemPortName());
        connected = true;
        Thread reader = new Thread(this::read, "holter-" + port.getSystemPortName());
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        close();
    }

    private synchronized boolean close() {
        if (!connected)
            return false;
        connected = false;
        downloading = false;
        port.closePort();
        return true;
    }

    /**
     * A port error closes the port; when this is the app's connected holter, the app is told.
     */
    private void fail(String reason) {
        if (close()) {
            LOG.error("Serial port {} failed: {}", port.getSystemPortName(), reason);
            if (App.getConnectedHolter() == this)
                App.onHolterDisconnectedWithException();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public String getSerialPortName() {
        return port.getSystemPortName();
    }

    public SerialMonitor getSerialMonitor() {
        return serialMonitor;
    }

    public void addListener(InfoChangeListener listener) {
        infoListeners.add(listener);
    }

    public void removeListener(InfoChangeListener listener) {
        infoListeners.remove(listener);
    }

    public void addListener(CRCMismatchListener listener) {
        crcListeners.add(listener);
    }

    public void removeListener(CRCMismatchListener listener) {
        crcListeners.remove(listener);
    }

    public void addListener(DataDownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void removeListener(DataDownloadListener listener) {
        downloadListeners.remove(listener);
    }

    //<editor-fold desc="Commands">
    public void selectTable8() {
        send(CMD_TAB, 8);
    }

    public void selectTable9() {
        send(CMD_TAB, 9);
    }

    public void sendDate(LocalDate date) {
        send(CMD_DATA, date.getDayOfMonth(), date.getMonthValue(), date.getYear() - 2000);
    }

    public void sendTime(LocalTime time) {
        send(CMD_TIME, time.getHour(), time.getMinute(), time.getSecond());
    }

    public void setMonitorStartDelay(int tenthsOfSecond) {
        send(CMD_DELAY, tenthsOfSecond >> 8, tenthsOfSecond);
    }

    public void setMonitorDuration(int hours, int minutes) {
        send(CMD_MONITOR_DURATION, hours, minutes);
    }

    public void eraseData() {
        send(CMD_ERASE_DATA);
    }

    public void downloadData() {
        send(CMD_DOWNLOAD_DATA);
    }

    /**
     * Sends every non-null value of the configuration with the command of the same meaning. A
     * number goes as a 4-byte IEEE 754 float ({@code F}); an array slot i as {@code i+1 F}.
     * <pre>
     *   arrays:   monitorBandAmplitude CMD_STABLE_AMPLITUDE, triggerMax CMD_TRIGGER_MAX,
     *             triggerMin CMD_TRIGGER_MIN, durationTime CMD_DURATION_TIME,
     *             monitorTimeTriggerMax CMD_MONITOR_TIME_TRIGGER_MAX,
     *             monitorTimeTriggerMin CMD_MONITOR_TIME_TRIGGER_MIN, eventsCountMin CMD_EVENTS_COUNT_MIN,
     *             eventsCountMax CMD_EVENTS_COUNT_MAX, monitorTime CMD_ENERGY_TIME,
     *             filterPower CMD_ENERGY_TRIGGER, seriesPercent CMD_SERIES_MONITOR,
     *             triggerMeasureEventLow CMD_TRIGGER_LOW_EVENTS, triggerMeasureEventHigh CMD_TRIGGER_HIGH_EVENTS,
     *             inhibitionDelay CMD_INHIBITION_DELAY, inhibitionDuration CMD_INHIBITION_DURATION
     *   flags:    CMD_FLAG KEY i+1 0/1, KEY the configuration file's key: eventsCountIncluded 9,
     *             peekMaxEnabled 17, peekSeriesEnabled 18, stableEnabled 19, measureEventsEnabled 20,
     *             inhibitionEnabled 21, peekMaxOnlyEnabled 41
     *   single:   baseFilterPower CMD_FILTER_BASE, baseExclusionLevel CMD_EXCLUSION_BASE,
     *             basePreset CMD_PRESET_BASE, filterPeekPowerMax CMD_FILTER_PEEK_MAX,
     *             exclusionLevelPeekMax CMD_EXCLUSION_PEEK_MAX, limitHighPeekMax CMD_LIMIT_HIGH_PEEK_MAX,
     *             presetPeekMax CMD_PRESET_PEEK_MAX, limitLowPeekMax CMD_LIMIT_LOW_PEEK_MAX,
     *             visualizationDelay CMD_VISUALIZATION_DELAY, awakePhaseThreshold CMD_AWAKE_THRESHOLD_LOG,
     *             awakePhaseMeanValue CMD_AWAKE_MEAN_LOG, recordContinuous CMD_REC_CONTINUOUS 0/1,
     *             startDelay (tenths of a second) as {@link #setMonitorStartDelay(int)},
     *             monitorHourDuration and monitorMinuteDuration as {@link #setMonitorDuration(int, int)}
     *             (a missing one keeps the holter's value)
     * </pre>
     */
    public void sendConfiguration(HolterConfig config) {
        sendSlots(CMD_STABLE_AMPLITUDE, config.monitorBandAmplitude);
        sendSlots(CMD_TRIGGER_MAX, config.triggerMax);
        sendSlots(CMD_TRIGGER_MIN, config.triggerMin);
        sendSlots(CMD_DURATION_TIME, config.durationTime);
        sendSlots(CMD_MONITOR_TIME_TRIGGER_MAX, config.monitorTimeTriggerMax);
        sendSlots(CMD_MONITOR_TIME_TRIGGER_MIN, config.monitorTimeTriggerMin);
        sendSlots(CMD_EVENTS_COUNT_MIN, config.eventsCountMin);
        sendSlots(CMD_EVENTS_COUNT_MAX, config.eventsCountMax);
        sendSlots(CMD_ENERGY_TIME, config.monitorTime);
        sendSlots(CMD_ENERGY_TRIGGER, config.filterPower);
        sendSlots(CMD_SERIES_MONITOR, config.seriesPercent);
        sendSlots(CMD_TRIGGER_LOW_EVENTS, config.triggerMeasureEventLow);
        sendSlots(CMD_TRIGGER_HIGH_EVENTS, config.triggerMeasureEventHigh);
        sendSlots(CMD_INHIBITION_DELAY, config.inhibitionDelay);
        sendSlots(CMD_INHIBITION_DURATION, config.inhibitionDuration);
        sendFlags(9, config.eventsCountIncluded);
        sendFlags(17, config.peekMaxEnabled);
        sendFlags(18, config.peekSeriesEnabled);
        sendFlags(19, config.stableEnabled);
        sendFlags(20, config.measureEventsEnabled);
        sendFlags(21, config.inhibitionEnabled);
        sendFlags(41, config.peekMaxOnlyEnabled);
        sendValue(CMD_FILTER_BASE, config.baseFilterPower);
        sendValue(CMD_EXCLUSION_BASE, config.baseExclusionLevel);
        sendValue(CMD_PRESET_BASE, config.basePreset);
        sendValue(CMD_FILTER_PEEK_MAX, config.filterPeekPowerMax);
        sendValue(CMD_EXCLUSION_PEEK_MAX, config.exclusionLevelPeekMax);
        sendValue(CMD_LIMIT_HIGH_PEEK_MAX, config.limitHighPeekMax);
        sendValue(CMD_PRESET_PEEK_MAX, config.presetPeekMax);
        sendValue(CMD_LIMIT_LOW_PEEK_MAX, config.limitLowPeekMax);
        sendValue(CMD_VISUALIZATION_DELAY, config.visualizationDelay);
        sendValue(CMD_AWAKE_THRESHOLD_LOG, config.awakePhaseThreshold);
        sendValue(CMD_AWAKE_MEAN_LOG, config.awakePhaseMeanValue);
        if (config.recordContinuous != null)
            send(CMD_REC_CONTINUOUS, config.recordContinuous ? 1 : 0);
        if (config.startDelay != null)
            setMonitorStartDelay(config.startDelay);
        if (config.monitorHourDuration != null || config.monitorMinuteDuration != null)
            setMonitorDuration(config.monitorHourDuration != null ? config.monitorHourDuration : monitorHourDuration,
                    config.monitorMinuteDuration != null ? config.monitorMinuteDuration : monitorMinuteDuration);
    }

    private void sendSlots(HolterCommand command, Number[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] != null) {
                int bits = Float.floatToIntBits(values[i].floatValue());
                send(command, i + 1, bits >> 24, bits >> 16, bits >> 8, bits);
            }
        }
    }

    private void sendFlags(int key, Boolean[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] != null)
                send(CMD_FLAG, key, i + 1, values[i] ? 1 : 0);
        }
    }

    private void sendValue(HolterCommand command, Number value) {
        if (value != null) {
            int bits = Float.floatToIntBits(value.floatValue());
            send(command, bits >> 24, bits >> 16, bits >> 8, bits);
        }
    }

    /**
     * Frames and writes a packet; a failed write is a port error.
     *
     * @throws UncheckedIOException if the holter is not connected or the write fails
     */
    private void send(HolterCommand command, int... payload) {
        int[] packet = new int[payload.length + 3];
        packet[0] = command.getCommand();
        packet[1] = payload.length;
        for (int i = 0; i < payload.length; i++)
            packet[i + 2] = payload[i] & 0xFF;
        packet[packet.length - 1] = crc8(packet, packet.length - 1);
        byte[] bytes = toBytes(packet);
        synchronized (writeLock) {
            if (!connected)
                throw new UncheckedIOException(new IOException("Holter not connected!"));
            serialMonitor.recordEvent(new PacketEvent(LocalDateTime.now(), PacketDirection.TRANSMITTED, packet));
            if (port.writeBytes(bytes, bytes.length) != bytes.length) {
                fail("write failed");
                throw new UncheckedIOException(new IOException("Cannot write to serial port " + port.getSystemPortName()));
            }
        }
    }
    //</editor-fold>

    private static byte[] toBytes(int[] packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++)
            bytes[i] = (byte) packet[i];
        return bytes;
    }

    //<editor-fold desc="Receiving">
    private static int crc8(int[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i];
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
        }
        return crc;
    }

    /**
     * Reads and frames packets until disconnected. A read pause ends any unfinished packet.
     */
    private void read() {
        byte[] buffer = new byte[1024];
        int[] packet = new int[258];
        int length = 0;
        while (connected) {
            int count = port.readBytes(buffer, buffer.length);
            if (count < 0) {
                fail("read failed");
                return;
            }
            if (count == 0)
                length = 0;
            for (int i = 0; i < count && connected; i++) {
                packet[length++] = buffer[i] & 0xFF;
                if (length > 1 && length == packet[1] + 3) {
                    receive(Arrays.copyOf(packet, length));
                    length = 0;
                }
            }
        }
    }

    private void receive(int[] packet) {
        serialMonitor.recordEvent(new PacketEvent(LocalDateTime.now(), PacketDirection.RECEIVED, packet));
        if (crc8(packet, packet.length - 1) != packet[packet.length - 1]) {
            byte[] data = toBytes(packet);
            LOG.debug("CRC mismatch, packet dropped: {}", Arrays.toString(packet));
            crcListeners.forEach(listener -> listener.onCRCMismatchEvent(this, data));
            return;
        }
        int type = packet[0];
        int[] p = Arrays.copyOfRange(packet, 2, packet.length - 1);
        if (type == 0xFF)
            receivePoints(p);
        else if (type == 0xF1)
            receiveEnergy(p);
        else if (type == CMD_TAB.getCommand() && p[0] == 8)
            receiveTable8(p);
        else if (type == CMD_TAB.getCommand() && p[0] == 9)
            receiveTable9(p);
        else if (type == CMD_DOWNLOAD_DATA.getCommand())
            receiveDownload(p);
        else
            LOG.debug("Info message {}", Arrays.toString(packet));
    }

    private static int number(int[] p, int from, int bytes) {
        int value = 0;
        for (int i = from; i < from + bytes; i++)
            value = value << 8 | p[i];
        return value;
    }

    private static LocalDateTime dateTime(int[] p, int from) {
        return LocalDateTime.of(2000 + p[from + 2], p[from + 1], p[from], p[from + 3], p[from + 4], p[from + 5]);
    }

    private void receiveTable8(int[] p) {
        info = new HolterInfo(HolterType.values()[p[1]], Version.parse(p[2] + "." + p[3] + "." + p[4]), number(p, 5, 4));
        infoListeners.forEach(listener -> listener.onHolterInfoChangeEvent(this));
    }

    private void receiveTable9(int[] p) {
        batteryVoltage = number(p, 1, 2) / 1000F;
        batteryStatus = p[3] / 100F;
        dateTime = dateTime(p, 4);
        dataAvailable = (p[10] & 1) != 0;
        memoryFull = (p[10] & 2) != 0;
        locked = (p[10] & 4) != 0;
        monitorStartDelay = number(p, 11, 2);
        monitorHourDuration = p[13];
        monitorMinuteDuration = p[14];
        infoListeners.forEach(listener -> listener.onHolterInfoChangeEvent(this));
    }

    private void receiveDownload(int[] p) {
        if (p[0] == 1) {
            downloadStart = dateTime(p, 1);
            downloadPoints = new int[number(p, 7, 4)];
            downloadEnergy = new int[(downloadPoints.length + ENERGY_POINTS - 1) / ENERGY_POINTS];
            downloadReceived = 0;
            downloading = true;
            LOG.info("Download started: {} points from {}", downloadPoints.length, downloadStart);
            downloadListeners.forEach(listener -> listener.onDownloadStartEvent(this));
        } else if (p[0] == 2 && downloading) {
            HolterFrame frame = buildFrame();
            LOG.info("Download done: {} of {} points received", downloadReceived, downloadPoints.length);
            downloadListeners.forEach(listener -> listener.onDownloadDoneEvent(this, frame));
            downloading = false;
            // A last progress event, so that a listener waiting for the end sees it at once.
            downloadListeners.forEach(listener -> listener.onDownloadProgressEvent(this, 1F));
        }
    }

    private void receivePoints(int[] p) {
        if (!downloading)
            return;
        int first = number(p, 0, 4);
        for (int i = 4; i + 2 < p.length; i += 3)
            downloadPoints[first + (i - 4) / 3] = p[i] << 16 | number(p, i + 1, 2);
        downloadReceived += (p.length - 4) / 3;
        float progress = Math.min(1F, downloadReceived / (float) downloadPoints.length);
        downloadListeners.forEach(listener -> listener.onDownloadProgressEvent(this, progress));
    }

    private void receiveEnergy(int[] p) {
        if (downloading)
            downloadEnergy[number(p, 0, 2)] = p[4] << 16 | number(p, 2, 2);
    }

    private HolterFrame buildFrame() {
        HolterAlarm[] alarms = HolterAlarm.values();
        List<HolterPoint> points = new ArrayList<>(downloadPoints.length);
        for (int i = 0; i < downloadPoints.length; i++) {
            int code = downloadPoints[i] >> 16;
            int energy = downloadEnergy[i / ENERGY_POINTS];
            HolterPoint.Builder builder = HolterPoint.builder(downloadStart.plus(i * 100L, ChronoUnit.MILLIS))
                    .alarm(alarms[code & 7])
                    .emgPoints(downloadPoints[i] & 0xFFFF)
                    .energyPoints(energy & 0xFFFF)
                    .chewing(energy >> 16 != 0);
            if ((code & 8) != 0)
                builder.inhibition(HolterInhibition.TYPE1);
            if ((code & 16) != 0)
                builder.inhibition(HolterInhibition.TYPE2);
            points.add(builder.build());
        }
        return new HolterFrame(downloadStart, points);
    }
    //</editor-fold>

    public boolean isDownloading() {
        return downloading;
    }

    public HolterInfo getInfo() {
        return info;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * The battery charge as a fraction from 0 to 1, or -1 while unknown.
     */
    public float getBatteryStatus() {
        return batteryStatus;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public boolean isMemoryFull() {
        return memoryFull;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The monitor start delay in tenths of a second.
     */
    public int getMonitorStartDelay() {
        return monitorStartDelay;
    }

    public int getMonitorHourDuration() {
        return monitorHourDuration;
    }

    public int getMonitorMinuteDuration() {
        return monitorMinuteDuration;
    }
}
