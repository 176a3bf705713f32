/*
 * Stand-in for the holter device (the real one plugs in over USB serial). It makes a
 * pseudo-terminal with socat, linked at /dev/ttyHolter by default, which the app's port scan
 * lists, and answers the serial protocol documented at the top of
 * src/main/java/com/brametra/diabruxo/Holter.java, keeping its own state: identity, a clock set by
 * the app and running on, a slowly draining battery, the programmed delay and duration, the
 * configuration it received (logged), and a recording generated from a seed, which a download
 * streams and an erase forgets. When this program ends, socat ends and the pty closes.
 *
 * Needs socat and write access to the link's folder (root for /dev). Run with the JDK only:
 *   java stubs/HolterDevice.java [--link /dev/ttyHolter] [--serial 1234] [--type PROFESSIONAL]
 *        [--firmware 2.4.1] [--seed 1] [--hours 8] [--battery 4050]
 * --type is COMMERCIAL, PROFESSIONAL, RESEARCHER or TEST; --hours is the recording length (0: no
 * data; 24 or more: memory full); --battery the starting battery voltage in millivolts.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HolterDevice {

    static final List<String> TYPES = List.of("COMMERCIAL", "PROFESSIONAL", "RESEARCHER", "TEST");
    static final int MEMORY_POINTS = 24 * 36000, ENERGY_POINTS = 600, CHUNK = 60;
    // Alarm codes (HolterAlarm ordinals) and inhibition bits of a point.
    static final int CLENCHING = 1, LIGHT_GRINDING = 3, HEAVY_GRINDING = 4, BRACING = 5, SWALLOWING = 6, YAWNING = 7,
            TYPE1 = 8, TYPE2 = 16;
    static final Map<Integer, String> COMMANDS = new HashMap<>();

    static {
        String names = "41 FILTER_BASE,42 EXCLUSION_BASE,43 FILTER_PEEK_MAX,44 EXCLUSION_PEEK_MAX,46 TAB,47 TRIGGER_MIN,"
                + "48 STABLE_AMPLITUDE,49 ENERGY_TRIGGER,4A DURATION_TIME,4B MONITOR_TIME_TRIGGER_MIN,4C EVENTS_COUNT_MIN,"
                + "4D FLAG,4E ENERGY_TIME,4F SERIES_MONITOR,50 TEST,51 DOWNLOAD_DATA,52 TRIGGER_MAX,"
                + "53 MONITOR_TIME_TRIGGER_MAX,54 DATA,55 TIME,56 ERASE_DATA,57 PRESET_BASE,58 PRESET_PEEK_MAX,"
                + "5C LIMIT_HIGH_PEEK_MAX,5D TRIGGER_LOW_EVENTS,5E VISUALIZATION_DELAY,5F INHIBITION_DELAY,"
                + "60 INHIBITION_DURATION,61 LIMIT_LOW_PEEK_MAX,62 EVENTS_COUNT_MAX,63 TRIGGER_HIGH_EVENTS,"
                + "64 SLEEP_THRESHOLD_LOG,65 SLEEP_MEAN_LOG,66 SERIAL_NUMBER,67 DELAY,68 AWAKE_THRESHOLD_LOG,"
                + "69 AWAKE_MEAN_LOG,6D MONITOR_DURATION,6F REC_CONTINUOUS";
        for (String entry : names.split(","))
            COMMANDS.put(Integer.parseInt(entry.substring(0, 2), 16), "CMD_" + entry.substring(3));
    }

    // Options
    String link = "/dev/ttyHolter", type = "PROFESSIONAL", firmware = "2.4.1";
    int serial = 1234, hours = 8, batteryMillivolts = 4050;
    long seed = 1;

    // State
    final long startNanos = System.nanoTime();
    LocalDateTime clock = LocalDateTime.now();
    long clockNanos = startNanos;
    int delayTenths = 3000, durationHours = 24, durationMinutes = 0;
    final Map<String, String> config = new java.util.TreeMap<>();
    LocalDateTime recordingStart;
    int[] points = new int[0], energy = new int[0]; // CODE << 16 | EMG; CHEWING << 16 | ENERGY
    volatile boolean streaming;
    OutputStream out;

    public static void main(String[] args) throws Exception {
        HolterDevice device = new HolterDevice();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--link" -> device.link = value;
                case "--serial" -> device.serial = Integer.parseInt(value);
                case "--type" -> device.type = TYPES.contains(value) ? value : fail("unknown type " + value);
                case "--firmware" -> device.firmware = value.matches("\\d+\\.\\d+\\.\\d+") ? value : fail("firmware is X.Y.Z");
                case "--seed" -> device.seed = Long.parseLong(value);
                case "--hours" -> device.hours = Integer.parseInt(value);
                case "--battery" -> device.batteryMillivolts = Integer.parseInt(value);
                default -> fail("unknown option " + args[i]);
            }
        }
        device.generate();
        device.run();
    }

    static String fail(String message) {
        System.err.println("HolterDevice: " + message);
        System.exit(2);
        return null;
    }

    static void log(String message) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + message);
    }

    void run() throws IOException {
        Path path = Path.of(link);
        if (Files.isSymbolicLink(path))
            Files.delete(path);
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        out = socat.getOutputStream();
        for (int i = 0; i < 100 && !Files.exists(path) && socat.isAlive(); i++)
            sleep(50);
        if (!Files.exists(path))
            fail("socat could not make " + link);
        log(String.format("Holter %s %s BT%07d ready on %s, recording of %d points from %s", type, firmware, serial, link,
                points.length, recordingStart));
        InputStream in = socat.getInputStream();
        int[] packet = new int[258];
        int length = 0, b;
        while ((b = in.read()) >= 0) {
            packet[length++] = b;
            if (length > 1 && length == packet[1] + 3) {
                if (crc8(packet, length - 1) == packet[length - 1])
                    handle(packet[0], java.util.Arrays.copyOfRange(packet, 2, length - 1));
                else
                    log("CRC mismatch, packet dropped");
                length = 0;
            }
        }
        log("socat closed, bye");
        System.exit(0);
    }

    synchronized void handle(int command, int[] p) throws IOException {
        String name = COMMANDS.getOrDefault(command, String.format("0x%02X", command));
        // Only CMD_TAB (tables 8 and 9) and CMD_DOWNLOAD_DATA get packets back from this stub.
        // Every other command, including configuration values and flags, is only stored and
        // logged. Holter's reader also accepts info messages whose TYPE is a command code, but
        // this stub never sends one.
        switch (name) {
            case "CMD_TAB" -> sendTable(p[0]);
            case "CMD_DATA" -> setClock(LocalDate.of(2000 + p[2], p[1], p[0]).atTime(now().toLocalTime()));
            case "CMD_TIME" -> setClock(now().toLocalDate().atTime(p[0], p[1], p[2]));
            case "CMD_DELAY" -> log("delay set to " + (delayTenths = p[0] << 8 | p[1]) + " tenths of a second");
            case "CMD_MONITOR_DURATION" -> log("duration set to " + (durationHours = p[0]) + " h " + (durationMinutes = p[1]) + " min");
            case "CMD_ERASE_DATA" -> {
                if (!streaming) {
                    points = new int[0];
                    energy = new int[0];
                    log("memory erased");
                }
            }
            case "CMD_DOWNLOAD_DATA" -> {
                if (!streaming) {
                    streaming = true;
                    new Thread(this::stream).start();
                }
            }
            case "CMD_FLAG" -> setConfig(name + "[" + p[0] + "][" + p[1] + "]", p[2] != 0 ? "true" : "false");
            case "CMD_REC_CONTINUOUS" -> setConfig(name, p[0] != 0 ? "true" : "false");
            default -> {
                if (p.length == 4 || p.length == 5) {
                    float value = Float.intBitsToFloat(p[p.length - 4] << 24 | p[p.length - 3] << 16 | p[p.length - 2] << 8 | p[p.length - 1]);
                    setConfig(p.length == 5 ? name + "[" + p[0] + "]" : name, value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
                } else
                    log("ignored " + name + " " + java.util.Arrays.toString(p));
            }
        }
    }

    void setConfig(String key, String value) {
        config.put(key, value);
        log("config " + key + " = " + value);
    }

    LocalDateTime now() {
        return clock.plusNanos(System.nanoTime() - clockNanos);
    }

    void setClock(LocalDateTime dateTime) {
        clock = dateTime;
        clockNanos = System.nanoTime();
        log("clock set to " + dateTime);
    }

    void sendTable(int table) throws IOException {
        if (table == 8) {
            String[] fw = firmware.split("\\.");
            send(0x46, 8, TYPES.indexOf(type), Integer.parseInt(fw[0]), Integer.parseInt(fw[1]), Integer.parseInt(fw[2]),
                    serial >> 24, serial >> 16, serial >> 8, serial);
        } else if (table == 9) {
            // The battery loses 2 mV a minute, from 3.3 V (empty) to 4.2 V (full).
            int millivolts = Math.max(3300, batteryMillivolts - (int) ((System.nanoTime() - startNanos) / 30_000_000_000L));
            int charge = Math.min(100, (millivolts - 3300) / 9);
            LocalDateTime t = now();
            int flags = (points.length > 0 ? 1 : 0) | (points.length >= MEMORY_POINTS ? 2 : 0) | (streaming ? 4 : 0);
            send(0x46, 9, millivolts >> 8, millivolts, charge, t.getDayOfMonth(), t.getMonthValue(), t.getYear() - 2000,
                    t.getHour(), t.getMinute(), t.getSecond(), flags, delayTenths >> 8, delayTenths, durationHours, durationMinutes);
        }
    }

    /**
     * Streams the recording: start packet, EMG packets of 60 points, an energy packet after each
     * minute, end packet.
     */
    void stream() {
        int[] points = this.points, energy = this.energy;
        LocalDateTime s = recordingStart;
        log("download of " + points.length + " points started");
        try {
            send(0x51, 1, s.getDayOfMonth(), s.getMonthValue(), s.getYear() - 2000, s.getHour(), s.getMinute(), s.getSecond(),
                    points.length >> 24, points.length >> 16, points.length >> 8, points.length);
            for (int first = 0; first < points.length; first += CHUNK) {
                int[] p = new int[4 + 3 * Math.min(CHUNK, points.length - first)];
                p[0] = first >> 24;
                p[1] = first >> 16;
                p[2] = first >> 8;
                p[3] = first;
                for (int i = 4, j = first; i < p.length; i += 3, j++) {
                    p[i] = points[j] >> 16;
                    p[i + 1] = points[j] >> 8;
                    p[i + 2] = points[j];
                }
                send(0xFF, p);
                int minute = first / ENERGY_POINTS;
                if ((first + CHUNK) % ENERGY_POINTS == 0 || first + CHUNK >= points.length)
                    send(0xF1, minute >> 8, minute, energy[minute] >> 8, energy[minute], energy[minute] >> 16);
            }
            send(0x51, 2);
            log("download done");
        } catch (IOException e) {
            log("download failed: " + e);
        } finally {
            streaming = false;
        }
    }

    void send(int type, int... payload) throws IOException {
        int[] packet = new int[payload.length + 3];
        packet[0] = type;
        packet[1] = payload.length;
        for (int i = 0; i < payload.length; i++)
            packet[i + 2] = payload[i] & 0xFF;
        packet[packet.length - 1] = crc8(packet, packet.length - 1);
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++)
            bytes[i] = (byte) packet[i];
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    static int crc8(int[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i];
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
        }
        return crc;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Generates the recording, ended half an hour ago: a quiet EMG (lower asleep, from 23 to 7),
     * chewing at meal times, events of every alarm kind (rhythmic clenching as the close
     * swallowing bursts the app turns into it), some inhibitions and one detached stretch. The
     * energy of a minute is its mean EMG.
     */
    void generate() {
        Random random = new Random(seed);
        int n = hours * 36000;
        points = new int[n];
        energy = new int[(n + ENERGY_POINTS - 1) / ENERGY_POINTS];
        recordingStart = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(n / ENERGY_POINTS + 30);
        int detachFrom = n > 0 ? random.nextInt(n) : 0, detachTo = detachFrom + 12000 + random.nextInt(12000);
        for (int i = 0; i < n; ) {
            LocalTime time = recordingStart.plus(Duration.ofMillis(i * 100L)).toLocalTime();
            boolean asleep = asleep(time), meal = meal(time);
            int code = 0, length = 1, amplitude = 0;
            if (random.nextInt(asleep ? 2500 : 1500) == 0) {
                code = switch (random.nextInt(6)) {
                    case 0 -> CLENCHING;
                    case 1 -> asleep ? LIGHT_GRINDING : BRACING;
                    case 2 -> asleep ? HEAVY_GRINDING : SWALLOWING;
                    case 3 -> YAWNING;
                    case 4 -> SWALLOWING;
                    default -> -1; // rhythmic clenching
                };
                length = code < 0 ? 60 : 8 + random.nextInt(30);
                amplitude = code == SWALLOWING ? 1200 + random.nextInt(1200) : 2600 + random.nextInt(asleep ? 7000 : 3000);
                if (code > 0 && random.nextInt(8) == 0)
                    code |= random.nextBoolean() ? TYPE1 : TYPE2;
            }
            for (int j = i; j < Math.min(n, i + length); j++) {
                int emg = asleep ? 40 + random.nextInt(80) : 80 + random.nextInt(170), c = code, k = (j - i) % 15;
                if (meal && (j / 4) % 2 == 0)
                    emg += 1200 + random.nextInt(1500);
                if (code < 0) { // three bursts 15 points apart, each swallowing at +0 and +3
                    c = j - i < 45 && (k == 0 || k == 3) ? SWALLOWING : 0;
                    emg = j - i < 45 && k <= 3 ? 3000 + random.nextInt(1500) : emg;
                } else if (code > 0)
                    emg = amplitude + random.nextInt(400) - 200;
                points[j] = j >= detachFrom && j < detachTo ? 0 : c << 16 | emg;
            }
            i += length;
        }
        for (int m = 0; m < energy.length; m++) {
            int sum = 0, j = m * ENERGY_POINTS, end = Math.min(n, j + ENERGY_POINTS);
            for (; j < end; j++)
                sum += points[j] & 0xFFFF;
            energy[m] = (meal(recordingStart.plusMinutes(m).toLocalTime()) ? 1 << 16 : 0) | sum / (end - m * ENERGY_POINTS);
        }
    }

    static boolean asleep(LocalTime time) {
        return time.getHour() >= 23 || time.getHour() < 7;
    }

    static boolean meal(LocalTime time) {
        return List.of(8, 13, 20).contains(time.getHour()) && time.getMinute() < 20;
    }
}
