package com.brametra.diabruxo;

import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterInfo;
import com.brametra.diabruxo.util.Version;
import com.fazecast.jSerialComm.SerialPort;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * SKELETON: compile-only placeholder, being written for real.
 */
public class Holter {

    public static final int[] SUPPORTED_BAUD_RATES = {115200, 57600, 38400, 19200, 9600};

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

    public Holter(SerialPort port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void connect() { }
    public void disconnect() { }
    public boolean isConnected() { return false; }
    public int getBaudRate() { return baudRate; }
    public String getSerialPortName() { return port.getSystemPortName(); }
    public SerialMonitor getSerialMonitor() { return serialMonitor; }
    public void addListener(InfoChangeListener l) { }
    public void removeListener(InfoChangeListener l) { }
    public void addListener(CRCMismatchListener l) { }
    public void removeListener(CRCMismatchListener l) { }
    public void addListener(DataDownloadListener l) { }
    public void removeListener(DataDownloadListener l) { }
    public void selectTable8() { }
    public void selectTable9() { }
    public void sendDate(LocalDate date) { }
    public void sendTime(LocalTime time) { }
    public void setMonitorStartDelay(int tenths) { }
    public void setMonitorDuration(int hours, int minutes) { }
    public void eraseData() { }
    public void sendConfiguration(HolterConfig config) { }
    public void downloadData() { }
    public boolean isDownloading() { return false; }
    public HolterInfo getInfo() { return new HolterInfo(null, Version.UNKNOWN, -1); }
    public float getBatteryVoltage() { return 0; }
    public float getBatteryStatus() { return -1; }
    public LocalDateTime getDateTime() { return null; }
    public boolean isDataAvailable() { return false; }
    public boolean isMemoryFull() { return false; }
    public boolean isLocked() { return false; }
    public int getMonitorStartDelay() { return 0; }
    public int getMonitorHourDuration() { return 0; }
    public int getMonitorMinuteDuration() { return 0; }
}
