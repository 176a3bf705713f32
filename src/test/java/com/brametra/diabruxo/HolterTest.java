/*
 * Runs the holter workflow from end to end. Ordered tests 1 to 9 share one static Holter,
 * connected to a simulated device process whose output lines collect in deviceLog as proof that
 * commands arrived, and each ordered test builds on the state the earlier ones leave: connect,
 * watch, program, configure, download, monitor, erase and disconnect. Tests without @Order run
 * after the ordered ones under JUnit's OrderAnnotation orderer. Each of those opens its own
 * RawPort pty, writes hand-built packets made by packet() and reads back the exact bytes Holter
 * sends. await polls a condition for about five seconds, and fx runs a check on the JavaFX thread.
 */
package com.brametra.diabruxo;

import com.brametra.diabruxo.data.HolterAlarm;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterInhibition;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.task.HolterConfigLoadTask;
import com.brametra.diabruxo.task.HolterConfigTask;
import com.brametra.diabruxo.task.HolterConnectTask;
import com.brametra.diabruxo.task.HolterDownloadTask;
import com.brametra.diabruxo.task.HolterProgramTask;
import com.brametra.diabruxo.task.ScanPortsTask;
import com.brametra.diabruxo.task.SerialMonitorExportTask;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The holter jobs in order against the device stand-in (stubs/HolterDevice.java, which needs socat
 * and write access to /dev), then the wire rules against a bare pty the test speaks through.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HolterTest {

    /**
     * Filled by the reader thread of every device process startDevice launches, and read from test
     * threads, so it needs a list that tolerates concurrent appends during iteration.
     */
    private static final List<String> deviceLog = new CopyOnWriteArrayList<>();
    /**
     * The first device process, which tearDown destroys; test 9 starts and destroys its own second
     * process.
     */
    private static Process device;
    /**
     * Set by test 1 and reused by tests 2 to 8; it stays null if test 1 fails before connecting,
     * hence the null check in tearDown.
     */
    private static Holter holter;

    /**
     * Static, so the configuration and export files of different tests share one directory for the
     * whole class.
     */
    @TempDir
    static Path dir;

    /**
     * The device options set the identity that test 1 asserts (serial 4321, RESEARCHER, firmware
     * 3.1.0), and one hour of recording gives the 36000 points that test 5 expects.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestApp.start();
        // startDevice returns only after the device prints that it is ready, so the link exists
        // before test 1 scans the ports.
        device = startDevice("/dev/ttyHolterTest", "--serial", "4321", "--type", "RESEARCHER", "--firmware", "3.1.0", "--hours", "1");
    }

    @AfterAll
    static void tearDown() {
        if (holter != null)
            holter.disconnect();
        device.destroy();
    }

    //<editor-fold desc="Jobs, against the stand-in">
    @Test
    @Order(1)
    void scanListsTheHolterAndConnectSendsTheClockAndReadsItsIdentity() throws Exception {
        // The scan reports the port by its system name, the last part of the link path;
        // orElseThrow fails the test if the scan misses it.
        SerialPort port = TestApp.run(new ScanPortsTask()).stream()
                .filter(p -> p.getSystemPortName().equals("ttyHolterTest")).findFirst().orElseThrow();
        // The task returns a connected Holter, which later ordered tests reuse through the static
        // field.
        holter = TestApp.run(new HolterConnectTask(port));

        assertEquals(HolterType.RESEARCHER, holter.getInfo().getType());
        assertEquals("3.1.0", holter.getInfo().getFirmwareVersion().toString());
        assertEquals(4321, holter.getInfo().getSerialNumber());
        // Connecting records the baud rate it settled on as the latest one in the app
        // configuration.
        assertEquals(holter.getBaudRate(), App.getConfig().getLatestBaudRate());
        // The device logs the clock it received asynchronously through the reader thread, so the
        // line is polled rather than checked once.
        await(() -> deviceLog.stream().anyMatch(line -> line.contains("clock set to " + LocalDate.now())));
    }

    @Test
    @Order(2)
    void holterWindowFollowsTheHolterLive() throws Exception {
        // onHolterConnected touches the UI and must run on the FX thread; the callable returns
        // null only because onFx expects a value.
        TestApp.onFx(() -> {
            App.onHolterConnected(holter);
            return null;
        });
        // Snapshot the clock so the next line can prove it is refreshed periodically, not just
        // read once at connect.
        LocalDateTime first = holter.getDateTime();
        await(() -> holter.getDateTime().isAfter(first)); // only the update service asks again
        Scene scene = TestApp.onFx(() -> App.getPrimaryStage().getScene());
        // Serial 4321 is shown as BT followed by seven zero-padded digits: BT0004321.
        assertEquals("BT0004321", TestApp.onFx(() -> ((TextField) scene.lookup("#serialNumberLabel")).getText()));
        assertEquals("3.1.0", TestApp.onFx(() -> ((TextField) scene.lookup("#firmwareLabel")).getText()));
        // The pattern accepts 4.0V or 4.1V with either decimal separator, so the check holds under
        // any locale.
        assertTrue(TestApp.onFx(() -> ((Labeled) scene.lookup("#batteryLabel")).getText()).matches("4[.,][01]V"));
        assertTrue(holter.isDataAvailable() && !holter.isMemoryFull() && !holter.isLocked());
        // With data present and memory not full, erase stays enabled and the memory-full marker
        // stays hidden.
        assertFalse(TestApp.onFx(() -> scene.lookup("#eraseButton").isDisabled() || scene.lookup("#memoryFullNode").isVisible()));
    }

    @Test
    @Order(3)
    void programmedDelayAndDurationAreReportedAndShownOnReopen() throws Exception {
        // Delay 4200 in tenths of a second (420 s), duration 10 h 30 min; the await checks that
        // the holter reports these values back.
        TestApp.run(new HolterProgramTask(holter, 4200, 10, 30));
        await(() -> holter.getMonitorStartDelay() == 4200 && holter.getMonitorHourDuration() == 10
                && holter.getMonitorMinuteDuration() == 30);

        Scene program = TestApp.onFx(() -> {
            App.openProgramStage();
            return lastWindow().getScene();
        });
        // The delay spinner counts minutes: 4200 tenths = 420 s = 7.
        assertEquals(7, TestApp.onFx(() -> ((Spinner<?>) program.lookup("#delaySpinner")).getValue()));
        // 10 h 30 min = 630 minutes.
        assertEquals(Duration.ofMinutes(630), TestApp.onFx(() -> ((Spinner<?>) program.lookup("#durationSpinner")).getValue()));
        // Closing the program window keeps lastWindow pointing at the newest window in later
        // tests.
        closeOtherWindows();
    }

    @Test
    @Order(4)
    void configurationFileIsSentAndBadFilesAreRefused() throws Exception {
        File file = dir.resolve("setup.cfg").toFile();
        // Keys take the form "key slot=value" under [Parametri]. The expected log lines trace each
        // entry: "3 2=120" becomes trigger min slot 2; "4 1=1,5" is parsed with a decimal comma as
        // 1.5; S and N become true and false; 31 is the delay; 38 and 39 are hours and minutes.
        Files.writeString(file.toPath(), "[Parametri]\n3 2=120\n4 1=1,5\n17 3=S\n22=7\n31=600\n38=12\n39=45\n42=N\n");
        // The load task parses the file into a configuration, and the config task sends it to the
        // holter.
        TestApp.run(new HolterConfigTask(holter, TestApp.run(new HolterConfigLoadTask(file))));
        // Each line is awaited separately, so only arrival is checked, not the order of the lines
        // in the log.
        for (String line : List.of("config CMD_TRIGGER_MIN[2] = 120", "config CMD_DURATION_TIME[1] = 1.5",
                "config CMD_FLAG[17][3] = true", "config CMD_FILTER_BASE = 7", "config CMD_REC_CONTINUOUS = false",
                "delay set to 600 tenths", "duration set to 12 h 45 min"))
            await(() -> deviceLog.stream().anyMatch(logged -> logged.contains(line)));

        // Refused because it has no [Parametri] section.
        File noSection = dir.resolve("other.ini").toFile();
        Files.writeString(noSection.toPath(), "[Other]\n22=7\n");
        // Same content as the accepted file, so only the .txt extension causes the refusal.
        File badExtension = dir.resolve("setup.txt").toFile();
        Files.writeString(badExtension.toPath(), Files.readString(file.toPath()));
        assertThrows(IOException.class, () -> TestApp.run(new HolterConfigLoadTask(noSection)));
        assertThrows(IOException.class, () -> TestApp.run(new HolterConfigLoadTask(badExtension)));
    }

    @Test
    @Order(5)
    void downloadDeliversTheWholeRecording() throws Exception {
        // Kept in a variable so its progress can be read after it finishes.
        HolterDownloadTask task = new HolterDownloadTask(holter);
        HolterFrame frame = TestApp.run(task);
        // One hour at 10 points a second: 3600 × 10 = 36000.
        assertEquals(36000, frame.getPoints().size());
        // The recording starts on a whole minute.
        assertEquals(0, frame.getInterval().getStart().getSecond());
        assertTrue(frame.getPoints().stream().anyMatch(p -> p.getAlarm().isParaFunction()));
        assertTrue(frame.getPoints().stream().anyMatch(HolterPoint::isDetached));
        // Task progress is read on the FX thread; 1.0 means the download reached the end.
        assertEquals(1.0, TestApp.onFx(task::getProgress));
        assertFalse(holter.isDownloading());
    }

    @Test
    @Order(6)
    void serialMonitorShowsAndSavesThePackets() throws Exception {
        // The monitor opens last, so lastWindow returns its window.
        Scene monitorScene = TestApp.onFx(() -> {
            App.openSerialMonitorStage();
            return lastWindow().getScene();
        });
        // Packets from the earlier tests already fill the table when it opens.
        assertFalse(TestApp.onFx(() -> ((TableView<?>) monitorScene.lookup("#tableView")).getItems().isEmpty()));
        // Every drawn cell knows the packet it shows, so reuse, selection and styling follow the row.
        await(() -> fx(() -> monitorScene.getRoot().lookupAll(".table-cell").stream().anyMatch(n -> ((TableCell<?, ?>) n).getGraphic() != null)));
        assertTrue(fx(() -> monitorScene.getRoot().lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .allMatch(cell -> cell.getGraphic() == null || cell.getItem() != null && !cell.isEmpty())));
        // The filter starts on the "everything" entry and shows its localized label in the button
        // cell.
        assertEquals(App.localized("ui.serialmonitor.table.filter.everything"),
                TestApp.onFx(() -> ((ComboBox<?>) monitorScene.lookup("#filterComboBox")).getButtonCell().getText()));
        closeOtherWindows();

        SerialMonitor monitor = holter.getSerialMonitor();
        // Pausing stops new events from landing between the export and the row count check; the
        // finally block resumes it so later tests keep recording.
        monitor.pause();
        File file = dir.resolve("monitor.xlsx").toFile();
        TestApp.run(new SerialMonitorExportTask(file, monitor));
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so equality means the sheet holds one row before the
            // event rows.
            assertEquals(monitor.getEvents().size(), sheet.getLastRowNum());
            SerialMonitor.PacketEvent last = (SerialMonitor.PacketEvent) monitor.getEvents().get(monitor.getEvents().size() - 1);
            Row row = sheet.getRow(sheet.getLastRowNum());
            // Column 1 holds the direction, IN for received and OUT for transmitted.
            assertEquals(last.getDirection() == SerialMonitor.PacketDirection.RECEIVED ? "IN" : "OUT", row.getCell(1).getStringCellValue());
            assertTrue(List.of("INFO MESSAGE", "CMD_TAB").contains(row.getCell(2).getStringCellValue()));
            // Column 3 holds the bytes as hex, starting with the type byte 0x46.
            assertTrue(row.getCell(3).getStringCellValue().startsWith("46 "));
            // Column 4 holds the CRC as two uppercase hex digits.
            assertEquals(String.format("%02X", last.getCRC8()), row.getCell(4).getStringCellValue());
        } finally {
            monitor.resume();
        }
    }

    @Test
    @Order(7)
    void eraseClearsTheMemoryAndTurnsOffReportAndErase() throws Exception {
        // The erase runs asynchronously; the flag clears only after the holter reports empty
        // memory.
        holter.eraseData();
        await(() -> !holter.isDataAvailable());
        Scene scene = TestApp.onFx(() -> App.getPrimaryStage().getScene());
        // With no data, both erase and report generation are disabled.
        await(() -> fx(() -> scene.lookup("#eraseButton").isDisabled() && scene.lookup("#generateReportButton").isDisabled()));
    }

    @Test
    @Order(8)
    void disconnectReturnsToTheConnectWindow() throws Exception {
        // Fires the disconnect button as a click would, on the FX thread.
        TestApp.onFx(() -> {
            ((Button) App.getPrimaryStage().getScene().lookup("#disconnectButton")).fire();
            return null;
        });
        // The app drops its connected holter and the port closes.
        await(() -> App.getConnectedHolter() == null && !holter.isConnected());
        // The connect window is recognised by its serial port combo box.
        await(() -> fx(() -> App.getPrimaryStage().getScene().lookup("#serialPortComboBox") != null));
    }

    @Test
    @Order(9)
    void endingTheHolterShowsTheDisconnectionAlertAndTheConnectWindow() throws Exception {
        // A second device on its own link; zero hours means no data, so no erase reminder adds a
        // window.
        Process second = startDevice("/dev/ttyHolterTest2", "--hours", "0"); // no data, so no erase reminder
        // Bypasses scanning and rate detection by opening the first supported rate directly.
        Holter other = new Holter(SerialPort.getCommPort("/dev/ttyHolterTest2"), Holter.SUPPORTED_BAUD_RATES[0]);
        other.connect();
        // Opening the monitor and program windows lets the test check that the lost connection
        // closes them.
        TestApp.onFx(() -> {
            App.onHolterConnected(other);
            App.openSerialMonitorStage();
            App.openProgramStage();
            return null;
        });
        // A non-null clock shows that the holter answered before it is cut off.
        await(() -> other.getDateTime() != null);

        // Killing the device process ends the pty, which the Holter must detect as a
        // disconnection.
        second.destroy();
        await(() -> !other.isConnected() && App.getConnectedHolter() == null);
        String header = App.localized("alert.disconnect.forexception.header");
        // The alert is found by its dialog pane header text among all open windows.
        await(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane pane
                && header.equals(pane.getHeaderText()))));
        TestApp.onFx(() -> {
            lastWindow().hide(); // dismisses the alert; the other windows are the program's to close
            return null;
        });
        // Only the primary stage may remain, and it must show the connect window.
        await(() -> fx(() -> Window.getWindows().equals(List.of(App.getPrimaryStage()))
                && App.getPrimaryStage().getScene().lookup("#serialPortComboBox") != null));
    }
    //</editor-fold>

    //<editor-fold desc="Wire rules, against a bare pty">
    @Test
    void connectingToAPortWithoutHolterFails() throws Exception {
        // Nothing answers on the raw pty, so connecting must fail with an IOException.
        try (RawPort raw = new RawPort()) {
            assertThrows(IOException.class, () -> TestApp.run(new HolterConnectTask(SerialPort.getCommPort(raw.path))));
        }
    }

    @Test
    void cancellingAConnectionClosesItsPort() throws Exception {
        try (RawPort raw = new RawPort()) {
            SerialPort port = SerialPort.getCommPort(raw.path);
            HolterConnectTask task = new HolterConnectTask(port);
            Thread thread = new Thread(task);
            thread.start();
            // Blocks until the task has sent these 6 bytes, so the cancel lands while the
            // connection is half open.
            raw.read(6); // the date: the rate is found and the type is awaited next
            // Cancelling with interruption must still close the port the task opened.
            task.cancel(true);
            // Bounds the wait so a stuck task fails the assertion instead of hanging.
            thread.join(10_000);
            assertFalse(port.isOpen());
        }
    }

    @Test
    void serialMonitorEventsCanBeWalkedWhilePacketsArrive() {
        // Recording while iterating getEvents must not throw; the loop sees one event, adds one,
        // and the list ends with 2.
        SerialMonitor monitor = new SerialMonitor();
        monitor.recordEvent(new SerialMonitor.PacketEvent(LocalDateTime.now(), SerialMonitor.PacketDirection.TRANSMITTED, new int[] {0x46, 1, 9, 0xD1}));
        for (SerialMonitor.SerialEvent ignored : monitor.getEvents())
            monitor.recordEvent(new SerialMonitor.PacketEvent(LocalDateTime.now(), SerialMonitor.PacketDirection.RECEIVED, new int[] {0x46, 0, 0}));
        assertEquals(2, monitor.getEvents().size());
    }

    @Test
    void packetsAreFramedWithTheirCrcAndABadCrcIsDroppedAndReported() throws Exception {
        try (RawPort raw = new RawPort()) {
            Holter h = raw.connect();
            List<byte[]> mismatches = new CopyOnWriteArrayList<>();
            List<Holter> changes = new CopyOnWriteArrayList<>();
            h.addListener((Holter.CRCMismatchListener) (device, data) -> mismatches.add(data));
            h.addListener((Holter.InfoChangeListener) changes::add);

            // Flipping bits of the CRC byte with XOR 0x5A makes the checksum mismatch.
            int[] bad = packet(0x46, 8, 0, 9, 9, 9, 0, 0, 0, 1);
            bad[bad.length - 1] ^= 0x5A;
            // The last two payload bytes, 0x30 and 0x39, give 0x3039 = 12345 as the serial number.
            int[] good = packet(0x46, 8, 2, 1, 0, 3, 0, 0, 0x30, 0x39);
            // The bad packet comes first, so the parser must drop it and resynchronise on the next
            // one.
            raw.write(bad);
            // The good packet is split after 5 bytes with a pause, so it must be reassembled
            // across reads.
            raw.write(java.util.Arrays.copyOf(good, 5));
            Thread.sleep(30);
            raw.write(java.util.Arrays.copyOfRange(good, 5, good.length));
            await(() -> !changes.isEmpty());
            // Exactly one info change: the bad packet produced none.
            assertEquals(1, changes.size());
            assertEquals(12345, h.getInfo().getSerialNumber());
            assertEquals(HolterType.RESEARCHER, h.getInfo().getType());
            assertEquals("1.0.3", h.getInfo().getFirmwareVersion().toString());
            assertEquals(1, mismatches.size());
            // The mismatch listener receives the raw bytes of the rejected packet.
            assertArrayEquals(bytes(bad), mismatches.get(0));

            // Sends type 0x46, length 1, payload 9 and its CRC.
            h.selectTable9();
            assertArrayEquals(new byte[] {0x46, 1, 9, (byte) 0xD1}, raw.read(4)); // CRC-8 with polynomial 0x07
            // Both incoming packets are logged as received, the rejected one included, then the
            // outgoing one.
            assertEquals(List.of(SerialMonitor.PacketDirection.RECEIVED, SerialMonitor.PacketDirection.RECEIVED,
                    SerialMonitor.PacketDirection.TRANSMITTED), h.getSerialMonitor().getEvents().stream()
                    .map(e -> ((SerialMonitor.PacketEvent) e).getDirection()).toList());
            h.disconnect();
        }
    }

    @Test
    void configurationValuesGoToTheirCommandsAndNullsAreSkipped() throws Exception {
        try (RawPort raw = new RawPort()) {
            Holter h = raw.connect();
            HolterConfig config = new HolterConfig();
            // Arrays are 0-based but slots are 1-based: index 1 goes to slot 2, index 0 to slot 1,
            // index 2 to slot 3; null entries send nothing.
            config.triggerMin = new Integer[] {null, 120, null, null, null, null, null, null};
            config.durationTime = new Double[] {1.5, null, null, null, null, null, null, null};
            config.peekMaxEnabled = new Boolean[] {null, null, true, null, null, null, null, null};
            config.baseFilterPower = 7;
            config.recordContinuous = false;
            config.startDelay = 600;
            // Minutes are set without hours, so the duration packet carries 0 hours.
            config.monitorMinuteDuration = 45;
            h.sendConfiguration(config);

            // Floats are IEEE 754 single precision, big-endian: 120 = 0x42F00000, 1.5 =
            // 0x3FC00000, 7 = 0x40E00000; 600 = 0x0258.
            List<int[]> expected = List.of(
                    packet(0x47, 2, 0x42, 0xF0, 0, 0), // triggerMin slot 2, float 120
                    packet(0x4A, 1, 0x3F, 0xC0, 0, 0), // durationTime slot 1, float 1.5
                    packet(0x4D, 17, 3, 1), // flag key 17 (peekMaxEnabled) slot 3
                    packet(0x41, 0x40, 0xE0, 0, 0), // baseFilterPower, float 7
                    packet(0x6F, 0), // recordContinuous
                    packet(0x67, 0x02, 0x58), // startDelay 600 tenths
                    packet(0x6D, 0, 45)); // duration, hours unknown to the holter yet
            // Reading each packet's exact length in turn checks the order too; an extra packet for
            // a null slot would shift every later read.
            for (int[] packet : expected)
                assertArrayEquals(bytes(packet), raw.read(packet.length));
            h.disconnect();
        }
    }

    @Test
    void downloadAssemblesPointsAndMinutesAndLeavesMissingPointsDetached() throws Exception {
        try (RawPort raw = new RawPort()) {
            Holter h = raw.connect();
            List<Float> progress = new CopyOnWriteArrayList<>();
            CompletableFuture<HolterFrame> done = new CompletableFuture<>();
            List<Boolean> downloadingAtDone = new CopyOnWriteArrayList<>();
            // Records the start as 0, each progress value, and whether the holter still counts as
            // downloading inside the done callback.
            h.addListener(new Holter.DataDownloadListener() {
                public void onDownloadStartEvent(Holter holter) {
                    progress.add(0F);
                }

                public void onDownloadProgressEvent(Holter holter, float value) {
                    progress.add(value);
                }

                public void onDownloadDoneEvent(Holter holter, HolterFrame frame) {
                    downloadingAtDone.add(holter.isDownloading());
                    done.complete(frame);
                }
            });
            h.downloadData();
            // packet(0x51) has no payload: type, length 0 and CRC make 3 bytes.
            assertArrayEquals(bytes(packet(0x51)), raw.read(3));
            // The last two bytes, 0x04B0, give 1200 points.
            raw.write(packet(0x51, 1, 2, 1, 26, 3, 4, 5, 0, 0, 0x04, 0xB0)); // 02/01/2026 03:04:05, 1200 points
            // Indices 0x0258 = 600 and the next point; EMG values 0x01F4 = 500 and 0x0A00 = 2560.
            raw.write(packet(0xFF, 0, 0, 0x02, 0x58, 1 | 16, 0x01, 0xF4, 6 | 8, 0x0A, 0x00)); // points 600 and 601
            // 0x012C = 300 as the energy of minute 1.
            raw.write(packet(0xF1, 0, 1, 0x01, 0x2C, 1)); // minute 1: energy 300, chewing
            // Ends the download, which completes the frame.
            raw.write(packet(0x51, 2));
            HolterFrame frame = done.get(10, TimeUnit.SECONDS);

            LocalDateTime start = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
            assertEquals(start, frame.getInterval().getStart());
            assertEquals(1200, frame.getPoints().size());
            HolterPoint clenching = frame.getPoints().get(600), swallowing = frame.getPoints().get(601), missing = frame.getPoints().get(0);
            // Point 600 at 10 points a second lies 60 s after the start.
            assertEquals(start.plusSeconds(60), clenching.getDateTime());
            assertEquals(HolterAlarm.CLENCHING, clenching.getAlarm());
            assertEquals(Set.of(HolterInhibition.TYPE2), clenching.getInhibitions());
            assertEquals(500, clenching.getEMGPoints());
            assertEquals(300, clenching.getEnergyPoints());
            assertTrue(clenching.isChewing());
            assertEquals(HolterAlarm.SWALLOWING, swallowing.getAlarm());
            assertEquals(EnumSet.of(HolterInhibition.TYPE1), swallowing.getInhibitions());
            assertEquals(2560, swallowing.getEMGPoints());
            // Point 0 was never sent, so it is detached with no alarm and no chewing.
            assertTrue(missing.isDetached() && !missing.isChewing() && missing.getAlarm() == HolterAlarm.NO_ALARM);
            await(() -> progress.size() == 3);
            // 0 at start, 2/1200 after the two points arrive, and 1 at the end.
            assertEquals(List.of(0F, 2F / 1200, 1F), progress);
            // The holter still counts as downloading inside the done callback and stops right
            // after.
            assertEquals(List.of(true), downloadingAtDone);
            assertFalse(h.isDownloading());
            h.disconnect();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private static Process startDevice(String link, String... options) throws Exception {
        // Runs the device source file directly with the current JVM's java launcher.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/HolterDevice.java", "--link", link));
        command.addAll(List.of(options));
        // Merging stderr sends every output line of the device into deviceLog.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    deviceLog.add(line);
                    // This readiness line releases startDevice.
                    if (line.contains(" ready on "))
                        ready.complete(null);
                }
            } catch (IOException ended) {
                // the stand-in was stopped
            }
        });
        // A daemon thread, so a device that never exits cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Throws a TimeoutException after 30 s if the device never reports ready.
        ready.get(30, TimeUnit.SECONDS);
        return process;
    }

    /**
     * Polls up to 50 times at 100 ms (about 5 s), then asserts once more so a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Wraps checked exceptions so the check can run inside a BooleanSupplier passed to await.
     */
    private static boolean fx(java.util.concurrent.Callable<Boolean> check) {
        try {
            return TestApp.onFx(check);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Window lastWindow() {
        // The newest window sits last in the list, which is how opened stages and alerts are
        // reached.
        return Window.getWindows().get(Window.getWindows().size() - 1);
    }

    private static void closeOtherWindows() throws Exception {
        TestApp.onFx(() -> {
            // Hiding a window removes it from the window list, so the loop runs over a copy.
            new ArrayList<>(Window.getWindows()).stream().filter(w -> w != App.getPrimaryStage()).forEach(Window::hide);
            return null;
        });
    }

    /** TYPE LEN PAYLOAD CRC, the CRC-8 (polynomial 0x07) of the bytes before it. */
    private static int[] packet(int type, int... payload) {
        // Type, length, payload, then the CRC; the length byte counts only the payload.
        int[] packet = new int[payload.length + 3];
        packet[0] = type;
        packet[1] = payload.length;
        System.arraycopy(payload, 0, packet, 2, payload.length);
        // CRC-8 MSB-first with start value 0 over every byte except the CRC slot.
        int crc = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            crc ^= packet[i];
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
        }
        packet[packet.length - 1] = crc;
        return packet;
    }

    /**
     * Casting keeps the low 8 bits, so 0xD1 becomes the negative byte -47.
     */
    private static byte[] bytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    /** A pty whose other end the test writes and reads as a holter would. */
    private static class RawPort implements AutoCloseable {
        /**
         * Shared by all instances; together with the process id it keeps each pty path distinct.
         */
        private static int count;
        final String path = "/tmp/holter-test-" + ProcessHandle.current().pid() + "-" + count++;
        final Process socat;

        RawPort() throws Exception {
            // socat creates a raw, non-echoing pty linked at path and bridges it to its own stdin
            // and stdout, which the test uses as the holter's side of the line.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "STDIO").start();
            // Holter can open the path only once socat has created the link.
            await(() -> Files.exists(Path.of(path)));
        }

        Holter connect() throws IOException {
            // Opens at the first supported rate without the connect task, so no identity exchange
            // is needed.
            Holter holter = new Holter(SerialPort.getCommPort(path), Holter.SUPPORTED_BAUD_RATES[0]);
            holter.connect();
            return holter;
        }

        void write(int[] packet) throws IOException {
            socat.getOutputStream().write(bytes(packet));
            socat.getOutputStream().flush();
        }

        byte[] read(int length) throws IOException {
            // Blocks until length bytes arrive or the stream ends; the class timeout bounds a wait
            // that never completes.
            return socat.getInputStream().readNBytes(length);
        }

        @Override
        public void close() {
            socat.destroy();
        }
    }
    //</editor-fold>
}
