/*
 * Imports a saved report from the first sheet of an Excel workbook and rebuilds it as a
 * ReportData, running as a JavaFX Task so messages and progress reach the UI. call() works from an
 * unhidden temporary copy when the source file is hidden, then reads key=value metadata from
 * column W into a map. It then parses the Holter point table from the upper rows, and each read
 * method turns map entries into one report section. Most missing or malformed metadata falls back
 * to defaults, and every read method first advances the shared StepProgress.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.HolterType;
import com.brametra.diabruxo.data.CentreInfo;
import com.brametra.diabruxo.data.HolterAlarm;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterInfo;
import com.brametra.diabruxo.data.HolterInhibition;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.data.ReportPreferences;
import com.brametra.diabruxo.data.Semeiotic;
import com.brametra.diabruxo.data.SemeioticBite;
import com.brametra.diabruxo.data.SemeioticsData;
import com.brametra.diabruxo.util.FileUtils;
import com.brametra.diabruxo.util.StepProgress;
import com.brametra.diabruxo.util.Version;
import com.brametra.diabruxo.util.time.Interval;
import com.brametra.diabruxo.util.time.TimeInterval;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

public class XLSXReportDataImportTask extends Task<ReportData> {

    private static final Logger LOG = LogManager.getLogger(XLSXReportDataImportTask.class);

    /**
     * Relative step weights, so the 40-weight Holter table dominates the progress bar while each
     * metadata section counts for one.
     */
    private static final int IMPORT_UNHIDE = 2;
    private static final int IMPORT_READ_METAS = 2;
    private static final int IMPORT_CENTRE_INFO = 1;
    private static final int IMPORT_PATIENT_INFO = 1;
    private static final int IMPORT_SEMEIOTICS = 1;
    private static final int IMPORT_PREFERENCES = 1;
    private static final int IMPORT_HOLTER_DATA = 40;
    private static final int IMPORT_HOLTER_INFO = 1;

    private final File file;
    /**
     * Shared by all read methods, each of which moves it on with nextStep() and may report
     * fractions within its step.
     */
    private final StepProgress progress = new StepProgress();

    public XLSXReportDataImportTask(File file) {
        this.file = Objects.requireNonNull(file);
        progress.addStep(IMPORT_UNHIDE);
        progress.addStep(IMPORT_READ_METAS);
        progress.addStep(IMPORT_HOLTER_DATA);
        progress.addStep(IMPORT_HOLTER_INFO);
        progress.addStep(IMPORT_CENTRE_INFO);
        progress.addStep(IMPORT_PATIENT_INFO);
        progress.addStep(IMPORT_SEMEIOTICS);
        progress.addStep(IMPORT_PREFERENCES);
        // The listener forwards the overall fraction to the Task, always against a maximum of 1.
        progress.setListener(progress -> updateProgress(progress.getProgress(), 1));
    }

    @Override
    protected ReportData call() throws Exception {
        updateMessage(App.localized("ui.task.importdata.message"));
        updateProgress(0, 0);

        if (!file.exists())
            throw new FileNotFoundException(
                    String.format("Report data file not found at '%s'", file.getPath())
            );

        File tempFile = file;
        // A hidden source is copied to a temporary file, and the copy is unhidden before POI opens
        // it. unhide returns the File to use, so tempFile is reassigned.
        if (file.isHidden()) {
            tempFile = File.createTempFile(file.getName(), ".tmp");
            tempFile.deleteOnExit();
            Files.copy(file.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            tempFile = FileUtils.unhide(tempFile);
        }

        // Lowers the compression ratio below which POI rejects an archive as a zip bomb, so highly
        // compressed workbooks still open.
        ZipSecureFile.setMinInflateRatio(0.001);

        try (Workbook workbook = WorkbookFactory.create(tempFile)) {
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null) throw new Exception("Empty workbook!");

            // Metadata lives in column W, rows 0 to 99, one key=value entry per cell.
            Map<String, String> dataMap = readMap(sheet, 0, 100, "W");
            HolterFrame holterMainFrame = readHolterMainFrame(sheet);

            // Arguments are evaluated left to right, so readHolterInfo runs before the centre,
            // patient, semeiotics and preferences readers, matching the step order registered in
            // the constructor.
            ReportData data = ReportData.builder(holterMainFrame, readHolterInfo(dataMap))
                    .centreInfo(readCentreInfo(dataMap))
                    .patientInfo(readPatientInfo(dataMap))
                    .semeioticsData(readSemeioticsData(dataMap))
                    .reportPreferences(readReportPreferences(dataMap, holterMainFrame.getInterval()))
                    .build();

            updateProgress(1, 1);
            return data;
        } finally {
            // The reference comparison is true only when a copy was made, so the caller's own file
            // is never deleted.
            if (tempFile != file)
                Files.deleteIfExists(tempFile.toPath());
        }
    }

    private HolterFrame readHolterMainFrame(Sheet sheet) throws Exception {
        progress.nextStep();

        List<HolterPoint.Builder> pointBuilders = new ArrayList<>();
        // The table starts at row 1. A frame header row holds its date in C and its time in D,
        // followed by point rows with an alarm code in A.
        int row = 1; LocalDateTime startDateTime = null, prev = null;

        while (getCell(sheet, row, "C") != null) {
            LocalDateTime frameStartDateTime = LocalDateTime.of(
                    getCell(sheet, row, "C").getLocalDateTimeCellValue().toLocalDate(),
                    getCell(sheet, row, "D").getLocalDateTimeCellValue().toLocalTime()
            );

            // fill the gap after the previous 30 s frame with empty 100 ms points
            if (prev != null) {
                // Seconds between consecutive frame starts minus one frame length. For frames at
                // 10:00:00 and 10:01:00 this is 30, so 300 empty points are added from 10:00:30 in
                // 100 ms steps. toSeconds truncates, so a gap under one second adds nothing.
                long skippedSeconds = Duration.between(prev, frameStartDateTime).toSeconds() - 30;
                if (skippedSeconds > 0) {
                    for (int i = 0; i < 10*skippedSeconds; i++) {
                        LocalDateTime pointDateTime = prev.plusSeconds(30).plus(i * 100L, ChronoUnit.MILLIS);
                        pointBuilders.add(HolterPoint.builder(pointDateTime));
                    }
                }
            }

            // The first frame's start becomes the frame origin. If row 1 has no C cell, it stays
            // null and no points are read.
            if (startDateTime == null) startDateTime = frameStartDateTime;

            int emgPointIndex = 0;
            // The pre-increment skips the header row itself. The loop stops at the first row with
            // an empty A, which is then tested as the next frame header, so a header row must
            // leave A empty.
            while (getCell(sheet, ++row, "A") != null) {
                // The index restarts at each frame, so point times are offsets from that frame's
                // own start.
                LocalDateTime pointDateTime = frameStartDateTime.plus(emgPointIndex++ * 100L, ChronoUnit.MILLIS);
                int emgPoints = (int) getCell(sheet, row, "B").getNumericCellValue();
                HolterAlarm alarm = decodeHolterAlarm((int) getCell(sheet, row, "A").getNumericCellValue());

                Set<HolterInhibition> inhibitions = EnumSet.noneOf(HolterInhibition.class);
                // A numeric cell reads as text like "1.0", which Double.parseDouble accepts and
                // Integer.parseInt would not. A blank cell gives "0", so no inhibition is set.
                if ((int)Double.parseDouble(getString(getCell(sheet, row, "Q"), "0")) == 1)
                    inhibitions.add(HolterInhibition.TYPE1);
                if ((int)Double.parseDouble(getString(getCell(sheet, row, "S"), "0")) == 1)
                    inhibitions.add(HolterInhibition.TYPE2);

                pointBuilders.add(HolterPoint.builder(pointDateTime).alarm(alarm).inhibitions(inhibitions).emgPoints(emgPoints));

                // Clamped, so the step fraction never exceeds 1.
                progress.setStepProgress(Math.min(row, sheet.getLastRowNum()), sheet.getLastRowNum());
            }

            prev = frameStartDateTime;
        }

        // each energy row applies to the next 600 points
        int energyPointIndex = 0;
        // Energy rows start on the row where the frame loop stopped, directly below the last point
        // row.
        while (getCell(sheet, row, "E") != null) {
            int energyPoints = (int)Double.parseDouble(getString(getCell(sheet, row, "E"), "0"));
            boolean chewing =  (int)Double.parseDouble(getString(getCell(sheet, row, "F"), "0")) == 1;

            // Energy row k covers points from k*ENERGY_POINTS up to the next multiple, counting
            // gap-filled points. Past the list's end, endIndex is not above startIndex, so extra
            // rows change nothing.
            int startIndex = Holter.ENERGY_POINTS * energyPointIndex++;
            int endIndex = Math.min(startIndex + Holter.ENERGY_POINTS, pointBuilders.size());
            for (int i = startIndex; i < endIndex; i++) {
                pointBuilders.get(i)
                        .chewing(chewing)
                        .energyPoints(energyPoints);
            }

            progress.setStepProgress(Math.min(++row, sheet.getLastRowNum()), sheet.getLastRowNum());
        }

        progress.setStepProgress(1, 1);
        // Builders are built only after energy and chewing are applied, since both are set after
        // the points are created.
        return new HolterFrame(startDateTime, pointBuilders.stream()
                .map(HolterPoint.Builder::build)
                .collect(Collectors.toList()));
    }

    private CentreInfo readCentreInfo(Map<String, String> dataMap) {
        progress.nextStep();
        // Any missing centre key becomes an empty string.
        return CentreInfo.builder()
                .name(dataMap.getOrDefault("CENTRE_NAME", ""))
                .street(dataMap.getOrDefault("CENTRE_STREET", ""))
                .city(dataMap.getOrDefault("CENTRE_CITY", ""))
                .province(dataMap.getOrDefault("CENTRE_PROVINCE", ""))
                .phone(dataMap.getOrDefault("CENTRE_PHONE", ""))
                .email(dataMap.getOrDefault("CENTRE_MAIL", ""))
                .build();
    }

    private PatientInfo readPatientInfo(Map<String, String> dataMap) {
        progress.nextStep();
        // A missing birth date takes the default, but a present value not in dd/MM/uuuu form
        // throws uncaught and fails the whole import. Gender is female only for "F" in any case,
        // and male otherwise.
        return PatientInfo.builder()
                .name(dataMap.getOrDefault("PATIENT_NAME", ""))
                .surname(dataMap.getOrDefault("PATIENT_SURNAME", ""))
                .idCode(dataMap.getOrDefault("PATIENT_IDCODE", ""))
                .nationality(dataMap.getOrDefault("PATIENT_NATIONALITY", ""))
                .phone(dataMap.getOrDefault("PATIENT_PHONE", ""))
                .email(dataMap.getOrDefault("PATIENT_MAIL", ""))
                .dateOfBirth(LocalDate.parse(dataMap.getOrDefault("PATIENT_BIRTH_DATE", "01/01/1990"),
                        DateTimeFormatter.ofPattern("dd/MM/uuuu")))
                .gender(dataMap.getOrDefault("PATIENT_GENDER", "M").equalsIgnoreCase("F") ?
                        PatientInfo.Gender.FEMALE : PatientInfo.Gender.MALE)
                .build();
    }

    private SemeioticsData readSemeioticsData(Map<String, String> dataMap) {
        progress.nextStep();
        SemeioticsData.Builder builder = SemeioticsData.builder();
        for (Semeiotic semeiotic: Semeiotic.values()) {
            // Each Semeiotic constant is looked up under SEMEIOTICS_ plus its name, and only the
            // exact text "1" enables it.
            if (dataMap.getOrDefault("SEMEIOTICS_" + semeiotic.name(), "0").equals("1")) {
                builder.enableSemeiotic(semeiotic);
            }
        }
        // An unknown bite name makes valueOf throw, which is not caught and ends the import.
        builder.bite(SemeioticBite.valueOf(dataMap.getOrDefault("SEMEIOTICS_BITE", SemeioticBite.NONE.name())));
        builder.notes(dataMap.getOrDefault("SEMEIOTICS_NOTES", ""));
        return builder.build();
    }

    private ReportPreferences readReportPreferences(Map<String, String> dataMap, Interval<LocalDateTime> monitorInterval) {
        progress.nextStep();
        ReportPreferences.Builder builder = ReportPreferences.builder();

        // Only an explicit value other than "1" restricts analysis to a time window. If either
        // time is missing or not HH:mm, the exception is swallowed and no analysis interval is
        // set.
        boolean periodComplete = dataMap.getOrDefault("PREFERENCES_COMPLETE", "1").equals("1");
        if (!periodComplete) {
            try {
                LocalTime startTime = LocalTime.parse(dataMap.get("PREFERENCES_TIME_START"), DateTimeFormatter.ofPattern("HH:mm"));
                LocalTime endTime = LocalTime.parse(dataMap.get("PREFERENCES_TIME_END"), DateTimeFormatter.ofPattern("HH:mm"));
                // Times of day are turned into date-times by ReportData.getDateTimeInterval
                // against the monitoring interval of the loaded frame.
                builder.analysisInterval(ReportData.getDateTimeInterval(TimeInterval.of(startTime, endTime), monitorInterval));
            } catch (Throwable ignored) {}
        }

        // With no PREFERENCES_INCLUDE key the empty default makes valueOf throw, leaving the
        // builder's own policy in place.
        try {
            builder.includeRowPolicy(
                    ReportPreferences.IncludeRowPolicy.valueOf(
                            dataMap.getOrDefault("PREFERENCES_INCLUDE", "")
                    )
            );
        } catch (Throwable ignored) {}

        List<Interval<LocalDateTime>> sleepIntervals = new LinkedList<>();
        // At most two sleep intervals, numbered 1 and 2, are read, each only if its START key
        // exists. A missing or bad END drops that interval alone.
        for (int i = 1; i <= 2; i++) {
            if (dataMap.containsKey(String.format("PREFERENCES_SLEEP%d_START", i)))
                try {
                    LocalTime startTime = LocalTime.parse(dataMap.get(String.format("PREFERENCES_SLEEP%d_START", i)), DateTimeFormatter.ofPattern("HH:mm"));
                    LocalTime endTime = LocalTime.parse(dataMap.get(String.format("PREFERENCES_SLEEP%d_END", i)), DateTimeFormatter.ofPattern("HH:mm"));
                    sleepIntervals.add(ReportData.getDateTimeInterval(TimeInterval.of(startTime, endTime), monitorInterval));
                } catch (Throwable ignored) {}
        }
        builder.sleepIntervals(sleepIntervals);

        // Every alarm except NO_ALARM is enabled unless its key is present with a value other than
        // "1".
        for (HolterAlarm alarm: HolterAlarm.values()) {
            if (alarm != HolterAlarm.NO_ALARM) {
                if (dataMap.getOrDefault("PREFERENCES_ALARM_" + alarm.name(), "1").equals("1")) {
                    builder.enableAlarm(alarm);
                } else {
                    builder.disableAlarm(alarm);
                }
            }
        }

        return builder.build();
    }

    private HolterInfo readHolterInfo(Map<String, String> dataMap) {
        progress.nextStep();

        // Defaults used when a key is absent or unparsable. A missing key passes null, and the
        // resulting exception is caught with the rest.
        HolterType type = HolterType.TEST;
        Version firmwareVersion = Version.UNKNOWN;
        int serialNumber = -1;

        try {
            type = HolterType.valueOf(dataMap.get("HOLTER_TYPE"));
        } catch (Throwable ignored) {}

        try {
            // Parsed as a double so a serial stored as "12345.0" still yields 12345.
            serialNumber = (int)Double.parseDouble(dataMap.get("HOLTER_SERIAL"));
        } catch (Throwable ignored) {}

        try {
            firmwareVersion = Version.parse(dataMap.get("HOLTER_FW_VERSION"));
        } catch (Throwable ignored) {}

        return new HolterInfo(type, firmwareVersion, serialNumber);
    }

    /**
     * Maps the alarm codes of column A to alarms. Any other value, including 0, gives NO_ALARM.
     */
    private static HolterAlarm decodeHolterAlarm(int value) {
        HolterAlarm alarm;
        switch (value) {
            case 6:  alarm = HolterAlarm.CLENCHING; break;
            case 12: alarm = HolterAlarm.LIGHT_GRINDING; break;
            case 18: alarm = HolterAlarm.HEAVY_GRINDING; break;
            case 24: alarm = HolterAlarm.BRACING_AND_THRUSTING; break;
            case 30: alarm = HolterAlarm.SWALLOWING; break;
            case 36: alarm = HolterAlarm.YAWNING; break;
            case 42: alarm = HolterAlarm.CLENCHING_RHYTHMIC; break;
            default: alarm = HolterAlarm.NO_ALARM; break;
        }
        return alarm;
    }

    private Map<String, String> readMap(Sheet sheet, int startRow, int endRow, String col) {
        progress.nextStep();
        // The key is the text before the first '=' and the value is everything after it, both
        // trimmed. For example, "KEY = a=b" gives key "KEY" and value "a=b". Cells without '=' or
        // starting with '=' are skipped, and a later row overwrites an earlier duplicate key.
        Pattern pattern = Pattern.compile("([^=]+)=(.*)");
        Map<String, String> map = new HashMap<>();
        for (int row = startRow; row < endRow; row++) {
            String value = getString(getCell(sheet, row, col), "");
            Matcher matcher = pattern.matcher(value);
            if (matcher.matches()) {
                map.put(matcher.group(1).trim(), matcher.group(2).trim());
            }
        }
        return map;
    }

    /**
     * Turns a cell into text, returning defaultValue for a null, blank or error cell. Booleans
     * become "1" or "0", and numbers use Double's text form, so 1 becomes "1.0".
     */
    private static String getString(Cell cell, String defaultValue) {
        if (cell == null) return defaultValue;

        String s;
        // A formula cell reads as the value it last computed.
        switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
            case NUMERIC:
                s = String.valueOf(cell.getNumericCellValue());
                break;
            case STRING:
                s = cell.getStringCellValue();
                break;
            case BLANK:
            case ERROR:
                s = defaultValue;
                break;
            case BOOLEAN:
                s = cell.getBooleanCellValue() ? "1" : "0";
                break;
            default:
                // Cell types not handled above, such as an unset type, abort the read.
                throw new IllegalStateException("Unexpected value: " + cell.getCellType());
        }

        return s;
    }

    /**
     * Returns null when the row or the cell is absent, which is how the table loops detect their
     * end.
     */
    private static Cell getCell(Sheet sheet, int row, int col) {
        return sheet.getRow(row) != null ? sheet.getRow(row).getCell(col) : null;
    }

    /**
     * Column letters are converted to a zero-based index, so "A" is 0 and "W" is 22.
     */
    private static Cell getCell(Sheet sheet, int row, String col) {
        return getCell(sheet, row, CellReference.convertColStringToIndex(col));
    }

    private static final DataFormatter FORMATTER = new DataFormatter();
}
