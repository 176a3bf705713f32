/*
 * Builds a synthetic two-hour recording with known events and the report data around it, generates
 * one report PDF before all tests, then checks that the PDF verifies, reimports, fills the edit
 * wizard and exports to XLSX that imports back. Other tests check the model rules underneath:
 * builders keep their products unchanged, frame intersection, hidden-file unhiding and per-phase
 * statistics. frame and data build fresh objects on every call, so each comparison uses a new
 * expected copy instead of one that a test could have changed.
 */
package com.brametra.diabruxo;

import static com.brametra.diabruxo.data.HolterAlarm.BRACING_AND_THRUSTING;
import static com.brametra.diabruxo.data.HolterAlarm.CLENCHING;
import static com.brametra.diabruxo.data.HolterAlarm.SWALLOWING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametra.diabruxo.data.CentreInfo;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterInfo;
import com.brametra.diabruxo.data.HolterInhibition;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.data.ReportPreferences;
import com.brametra.diabruxo.data.ReportStats;
import com.brametra.diabruxo.data.Semeiotic;
import com.brametra.diabruxo.data.SemeioticBite;
import com.brametra.diabruxo.data.SemeioticsData;
import com.brametra.diabruxo.task.GenerateReportTask;
import com.brametra.diabruxo.task.ReportDataImportTask;
import com.brametra.diabruxo.task.VerifyReportTask;
import com.brametra.diabruxo.task.XLSXReportDataExportTask;
import com.brametra.diabruxo.task.XLSXReportDataImportTask;
import com.brametra.diabruxo.util.FileUtils;
import com.brametra.diabruxo.util.Version;
import com.brametra.diabruxo.util.control.StepBar;
import com.brametra.diabruxo.util.time.DateTimeInterval;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Generate report, edit report and export report data as XLSX, and the rules under them. */
class ReportTest {

    /**
     * Fixed at 22:00, so the event times in the frame comments follow from the point indices.
     */
    static final LocalDateTime START = LocalDateTime.of(2026, 1, 10, 22, 0);
    /**
     * Shared by all tests because the PDF generated once in generate lives here.
     */
    @TempDir
    static File dir;
    static File pdf;

    /**
     * Two hours at 100 ms a point: a swallow every 2 minutes, a 3 s bracing run at 22:05 and a 2 s
     * clenching at 23:06:40.
     */
    static HolterFrame frame() {
        // 2 × 36000 points at 100 ms make two hours, with a baseline EMG of 20 to 26 from i % 7.
        List<HolterPoint> points = new ArrayList<>();
        for (int i = 0; i < 2 * 36000; i++) {
            HolterPoint.Builder b = HolterPoint.builder(START.plus(i * 100L, ChronoUnit.MILLIS)).emgPoints(20 + i % 7);
            // Every 1200 points (120 s) at offset 600 gives 30 swallows an hour. This branch is
            // tested first, so index 3000 (3000 % 1200 = 600) is a swallow and the bracing run
            // covers 3001 to 3029.
            if (i % 1200 == 600)
                b.alarm(SWALLOWING);
            else if (i >= 3000 && i < 3030)
                b.alarm(BRACING_AND_THRUSTING).emgPoints(200);
            else if (i >= 40000 && i < 40020)
                b.alarm(CLENCHING).emgPoints(250);
            // Clenching indices 40000 to 40019 lie 4000 s, or 1 h 6 min 40 s, after the start.
            points.add(b.build());
        }
        return new HolterFrame(START, points);
    }

    /** Sleep 22:00-22:40 and 22:50-23:00, so the first hour holds 50 minutes of sleep. */
    static ReportData data() {
        // A small picture with one coloured pixel, so the imported report has a picture to carry.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 5, 0xff0000);
        // Serial 1234 appears in the PDF text as holter BT0001234.
        return ReportData.builder(frame(), new HolterInfo(HolterType.PROFESSIONAL, Version.parse("1.2.3"), 1234))
                .centreInfo(CentreInfo.builder().name("Studio Bianchi").street("Via Roma 1").city("Torino").province("TO")
                        .phone("011 123456").email("studio@example.org").build())
                .patientInfo(PatientInfo.builder().name("Maria").surname("Rossi").idCode("RSSMRA80A41L219X")
                        .dateOfBirth(LocalDate.of(1980, 1, 1)).gender(PatientInfo.Gender.FEMALE).nationality("Italia").build())
                .semeioticsData(SemeioticsData.builder().semeiotics(EnumSet.of(Semeiotic.TOOTH_WEAR, Semeiotic.TINNITUS))
                        .bite(SemeioticBite.SLEEP_ONLY).notes("Night guard").picture(picture).build())
                .reportPreferences(ReportPreferences.builder()
                        .sleepIntervals(List.of(DateTimeInterval.of(START, Duration.ofMinutes(40)),
                                DateTimeInterval.of(START.plusMinutes(50), Duration.ofMinutes(10))))
                        .enabledAlarms(EnumSet.of(CLENCHING, SWALLOWING)).build())
                .build();
    }

    @BeforeAll
    static void generate() throws Exception {
        TestApp.start();
        // The PDF is named by the patient's id code, and the XLSX test expects the same base name.
        pdf = new File(dir, "RSSMRA80A41L219X_260111.pdf");
        // Statistics are computed from fresh data, and one report is generated for all tests.
        TestApp.run(new GenerateReportTask(pdf, ReportStats.compute(data())));
    }

    /**
     * Compares selected fields only; point 3000 carries an alarm, so the check covers point data
     * as well as the interval.
     */
    static void assertSameReport(ReportData expected, ReportData actual) {
        assertEquals(expected.getPatientInfo().toString(), actual.getPatientInfo().toString());
        assertEquals(expected.getCentreInfo().getName(), actual.getCentreInfo().getName());
        assertEquals(expected.getCentreInfo().getEmail(), actual.getCentreInfo().getEmail());
        assertEquals(expected.getSemeioticsData().getSemeiotics(), actual.getSemeioticsData().getSemeiotics());
        assertEquals(expected.getSemeioticsData().getBite(), actual.getSemeioticsData().getBite());
        assertEquals(expected.getReportPreferences().getSleepIntervals(), actual.getReportPreferences().getSleepIntervals());
        assertEquals(expected.getReportPreferences().getEnabledAlarms(), actual.getReportPreferences().getEnabledAlarms());
        assertEquals(expected.getHolterMainFrame().getInterval(), actual.getHolterMainFrame().getInterval());
        assertEquals(expected.getHolterMainFrame().getPoints().get(3000), actual.getHolterMainFrame().getPoints().get(3000));
    }

    /** The report holds the filled pages, passes verification and carries its data. */
    @Test
    void generatedReportIsVerifiedAndCarriesItsData() throws Exception {
        assertTrue(TestApp.run(new VerifyReportTask(pdf)));
        ReportData read = TestApp.run(new ReportDataImportTask(pdf));
        // The data read back from the PDF must match what generated it.
        assertSameReport(data(), read);
        assertNotNull(read.getSemeioticsData().getPicture());
        try (PDDocument doc = PDDocument.load(pdf)) {
            // summary, statistics, event list, masseter charts and two pages of four EMG charts
            assertEquals(6, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            for (String s : List.of("Studio Bianchi", "Rossi", "RSSMRA80A41L219X", "holter BT0001234", "Pag. 6",
                    "Bracing and thrusting (1)", "Clenching (1)", "Masseter muscle activity"))
                assertTrue(text.contains(s), s);
            // A listed event without its chart would leave a "-01" marker in the text.
            assertFalse(text.contains("-01"), "every listed event has its EMG chart");
        }
    }

    /** A report PDF opens the wizard filled with its data; an empty required field stops it. */
    @Test
    void editReportFillsWizardAndRequiredFieldStopsIt() throws Exception {
        ReportData read = TestApp.run(new ReportDataImportTask(pdf));
        Parent root = TestApp.onFx(() -> {
            // The wizard window is found as the one whose root holds a step bar.
            App.openGenerateReportStage(read);
            return Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r.lookup("#stepBar") != null).findFirst().orElseThrow();
        });
        try {
            Parent patient = (Parent) root.lookup("#patientInfo");
            Parent preferences = (Parent) root.lookup("#preferences");
            assertEquals("Studio Bianchi", ((TextField) root.lookup("#centreInfo").lookup("#nameTextField")).getText());
            assertEquals("Rossi", ((TextField) patient.lookup("#surnameTextField")).getText());
            assertTrue(((CheckBox) root.lookup("#semeiotics").lookup("#tinnitusCheckBox")).isSelected());
            // Two sleep intervals in the data select the second sleep phase.
            assertTrue(((CheckBox) preferences.lookup("#sleepPhase2CheckBox")).isSelected());
            assertFalse(((CheckBox) preferences.lookup("#bracingCheckBox")).isSelected());

            StepBar stepBar = (StepBar) root.lookup("#stepBar");
            Button next = (Button) root.lookup("#nextButton");
            // The first press moves to step 1, then the required name is cleared.
            TestApp.onFx(() -> {
                next.fire();
                ((TextField) patient.lookup("#nameTextField")).setText("");
                return null;
            });
            // The validation result follows the text on a later pulse.
            int step = TestApp.onFx(() -> {
                // The warning blocks in showAndWait; close it from inside its nested loop.
                Platform.runLater(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w.getScene().getRoot() != root
                        && w.getScene().lookup(".dialog-pane") != null).forEach(w -> ((Stage) w).close()));
                // The runLater queued just before runs inside the nested event loop that the
                // warning's showAndWait opens, closing the warning so fire can return.
                next.fire();
                return stepBar.getCurrentStep();
            });
            // The empty name keeps the wizard on step 1.
            assertEquals(1, step);
        } finally {
            // The finally block closes the wizard even if an assertion failed, so it cannot leak
            // into other tests.
            TestApp.onFx(() -> { ((Stage) root.getScene().getWindow()).close(); return null; });
        }
    }

    /** The .xlsx written beside the report imports back with the same data. */
    @Test
    void xlsxExportBesideReportImportsBackTheSameData() throws Exception {
        // FileUtils.withExtension swaps the PDF extension for xlsx, and the task returns the file
        // it wrote.
        File xlsx = TestApp.run(new XLSXReportDataExportTask(FileUtils.withExtension(pdf, "xlsx"),
                TestApp.run(new ReportDataImportTask(pdf))));
        assertEquals(new File(dir, "RSSMRA80A41L219X_260111.xlsx"), xlsx);
        ReportData read = TestApp.run(new XLSXReportDataImportTask(xlsx));
        assertSameReport(data(), read);
        assertEquals("Night guard", read.getSemeioticsData().getNotes());

        // An empty inhibition cell and a missing one read as no inhibition.
        File edited = new File(dir, "edited.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx)); FileOutputStream out = new FileOutputStream(edited)) {
            // Row 2 is the row read back as point 0, whose columns Q and S hold inhibition cells.
            Row row = book.getSheetAt(0).getRow(2);
            row.getCell(CellReference.convertColStringToIndex("Q")).setBlank();
            row.removeCell(row.getCell(CellReference.convertColStringToIndex("S")));
            book.write(out);
        }
        // Both the blank cell and the removed cell must read as an empty inhibition set.
        assertEquals(Set.of(), TestApp.run(new XLSXReportDataImportTask(edited)).getHolterMainFrame().getPoints().get(0).getInhibitions());
    }

    /** What a builder builds keeps its values when the builder or its source changes afterwards. */
    @Test
    void builtDataKeepsItsValues() {
        HolterPoint.Builder pointBuilder = HolterPoint.builder(START);
        HolterPoint point = pointBuilder.build();
        // Changing the builder after build, or a builder started from the point, must not reach
        // the built point.
        pointBuilder.inhibition(HolterInhibition.TYPE1);
        HolterPoint.builder(point).inhibition(HolterInhibition.TYPE2);
        assertEquals(Set.of(), point.getInhibitions());

        ReportPreferences.Builder preferencesBuilder = ReportPreferences.builder().enabledAlarms(EnumSet.of(CLENCHING));
        ReportPreferences preferences = preferencesBuilder.build();
        // The built preferences keep only the alarm enabled before build.
        preferencesBuilder.enableAlarm(SWALLOWING);
        assertEquals(Set.of(CLENCHING), preferences.getEnabledAlarms());

        SemeioticsData.Builder semeioticsBuilder = SemeioticsData.builder();
        SemeioticsData semeiotics = semeioticsBuilder.build();
        semeioticsBuilder.enableSemeiotic(Semeiotic.TINNITUS);
        assertEquals(Set.of(), semeiotics.getSemeiotics());
    }

    /** A part of a frame cut off its 100 ms grid starts at its first point, which is found at its own time. */
    @Test
    void intersectionStartsAtItsFirstPoint() {
        // Cutting from 250 ms for 1 s starts the part at the 200 ms point, the last grid point at
        // or before the cut.
        HolterFrame part = frame().intersection(DateTimeInterval.of(START.plus(250, ChronoUnit.MILLIS), Duration.ofSeconds(1)));
        assertEquals(START.plus(200, ChronoUnit.MILLIS), part.getInterval().getStart());
        assertEquals(START.plus(200, ChronoUnit.MILLIS), part.getPointAt(START.plus(200, ChronoUnit.MILLIS)).getDateTime());
    }

    /** A hidden data file is read through an unhidden copy; a copy that can't take its plain name fails. */
    @Test
    void unhidingADotFileWhosePlainNameIsTakenFails() throws Exception {
        File hidden = new File(dir, ".taken.xlsx");
        // A directory occupies the plain name, so unhide cannot place its copy there.
        assertTrue(hidden.createNewFile() && new File(dir, "taken.xlsx").mkdir());
        assertThrows(IOException.class, () -> FileUtils.unhide(hidden));
    }

    /** Per-phase rates and counts on the hand-made frame; bracing counts as one para-function event. */
    @Test
    void statsCountEventsPerPhase() {
        // Replaces the preferences so the whole first hour is sleep and the second hour is awake.
        ReportStats stats = ReportStats.compute(ReportData.builder(data())
                .reportPreferences(ReportPreferences.builder()
                        .sleepIntervals(List.of(DateTimeInterval.of(START, Duration.ofHours(1)))).build())
                .build());
        // The sleep hour contains no detached points, so all of it counts.
        assertEquals(Duration.ofHours(1), stats.getSleepDurationNotDetached());
        // Swallows at indices 600 to 35400 in steps of 1200 make 30 in the first hour, and 30 more
        // in the second.
        assertEquals(30, stats.getSleepAlarmCount(SWALLOWING));
        assertEquals(30, stats.getAwakeAlarmCount(SWALLOWING));
        // 60 minutes over 30 swallows gives 2.0 minutes apart; 30 awake swallows in 60 minutes
        // give 0.5 a minute.
        assertEquals(2.0, stats.getSleepMinutesBetweenAlarm(SWALLOWING), 1e-9);
        assertEquals(0.5, stats.getAwakeAlarmPerMinute(SWALLOWING), 1e-9);
        // The bracing run at 22:05 counts as one event, and the clenching at 23:06:40 falls in the
        // awake hour.
        assertEquals(1, stats.getSleepAlarmCount(BRACING_AND_THRUSTING));
        assertEquals(1, stats.getAwakeAlarmCount(CLENCHING));
        // Among event points that lie inside a shown EMG frame, the alarms other than swallowing
        // are exactly bracing and clenching.
        assertEquals(Set.of(BRACING_AND_THRUSTING, CLENCHING), Set.copyOf(stats.getEventPoints().stream()
                .filter(p -> stats.getShowedEMGFrameContaining(p).isPresent() && p.getAlarm() != SWALLOWING)
                .map(HolterPoint::getAlarm).toList()));
    }
}
