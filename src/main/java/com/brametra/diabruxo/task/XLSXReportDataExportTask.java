/*
 * Writes a report's Holter recording and its accompanying metadata into a single XLSX sheet in a
 * background task. call first flattens the centre, patient, semeiotics, preference and device
 * details into one ordered key/value map. writeData then lays out the timed data rows and threads
 * that map down column W, one "KEY=value" entry per row from the top. A StepProgress with four
 * weighted steps tracks the work, and call and writeData advance it with nextStep in the same
 * order the steps were added. The streaming workbook is written to the destination file and closed
 * before the file is returned.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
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
import com.brametra.diabruxo.data.SemeioticsData;
import com.brametra.diabruxo.util.StepProgress;
import com.brametra.diabruxo.util.time.Interval;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Task to export report data to a XLSX file.
 */
public class XLSXReportDataExportTask extends Task<File> {

	private static final Logger LOG = LogManager.getLogger(XLSXReportDataExportTask.class);
	
	/**
	 * SXSSF keeps only this many rows in memory and flushes older ones to temporary storage, so
	 * rows must be filled in increasing order, which writeData does.
	 */
	private static final int ROW_ACCESS_WINDOW_SIZE = 100;
	
	/**
	 * Relative step sizes for the progress bar. They are added in this order in the constructor,
	 * and the nextStep calls in writeData and call rely on that order.
	 */
	private static final int EXPORT_PREPARE_STEP_WEIGHT = 1,
			EXPORT_EMG_FRAMES_STEP_WEIGHT = 12,
			EXPORT_MUSCULAR_FRAMES_STEP_WEIGHT = 2,
			EXPORT_SAVE_STEP_WEIGHT = 2;
	
	private final StepProgress progress = new StepProgress();
	
	private final File destinationFile;
	private final ReportData data;
	
	public XLSXReportDataExportTask(File destinationFile, ReportData data) {
		this.destinationFile = Objects.requireNonNull(destinationFile);
		this.data = Objects.requireNonNull(data);
		
		progress.addStep(EXPORT_PREPARE_STEP_WEIGHT);
		progress.addStep(EXPORT_EMG_FRAMES_STEP_WEIGHT);
		progress.addStep(EXPORT_MUSCULAR_FRAMES_STEP_WEIGHT);
		progress.addStep(EXPORT_SAVE_STEP_WEIGHT);
		// Relays the combined step progress to the task as a fraction of 1.
		progress.setListener(progress -> updateProgress(progress.getProgress(), 1));
	}
	
	@Override
	protected File call() throws Exception {
		
		LOG.info("Exporting report data to spreadsheet file ...");
		
		updateMessage(App.localized("ui.task.exportdata.message"));
		try (Workbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE)) {
			Sheet sheet = workbook.createSheet("report-data"); // NOI18N

			// Generate data map
			Map<String, String> dataMap = new LinkedHashMap<>();
			// LinkedHashMap keeps insertion order, so column W lists the centre, patient,
			// semeiotics, preference and device entries in that order; each getter builds its own
			// ordered map for the same reason.
			dataMap.putAll(getCentreInfoMap());
			dataMap.putAll(getPatientInfoMap());
			dataMap.putAll(getSemeioticsDataMap());
			dataMap.putAll(getReportPreferencesMap());
			dataMap.putAll(getHolterInfoMap());

			writeData(sheet, dataMap);
			
			// Write to disk
			progress.nextStep();
			
			if (destinationFile.exists()) destinationFile.delete();
			try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
				workbook.write(fos);
			}
		}

		// Forces the bar to full, because the save step reports no progress of its own.
		updateProgress(1, 1);
		
		LOG.info("Report data exported to spreadsheet file at {}", destinationFile.getPath());
		return destinationFile;
	}
	
	/**
	 * Writes the provided data to the Excel output
	 * 
	 * @param sheet Output sheet.
	 * @param dataMap Prepared data map.
	 */
	private void writeData(Sheet sheet, Map<String, String> dataMap) {
		
		progress.nextStep();

		// This local data is the main frame, shadowing the report field; every data row below
		// comes from it.
		HolterFrame data = this.data.getHolterMainFrame();
		// The keys are copied to an array so that row n can look up the n-th entry; for example,
		// row 3 gets CENTRE_PROVINCE, the fourth centre key.
		String[] dataKeys = dataMap.keySet().toArray(new String[0]);
			
		// Write date time in columns F, G, H
		Row row = getRow(sheet, 0);
		// Row 0 holds the recording start: the date in F, the hour as text in G, and minutes and
		// seconds as text in H, so 22:05:30 gives "22" and ":05:30".
		getCell(sheet, row, "F").setCellValue(data.getInterval().getStart().toLocalDate());
		getCell(sheet, row, "F").setCellStyle(createDateCellStyle(sheet.getWorkbook()));
		getCell(sheet, row, "G").setCellValue(DateTimeFormatter.ofPattern("HH").format(data.getInterval().getStart()));
		getCell(sheet, row, "H").setCellValue(DateTimeFormatter.ofPattern(":mm:ss").format(data.getInterval().getStart()));//NOI18N
		// Every row written in this method also carries the data-map entry with the same index in
		// column W, as long as entries remain.
		if (row.getRowNum() < dataMap.size()) // Write embedded data
			getCell(sheet, row, "W").setCellValue(dataKeys[row.getRowNum()] + "=" + dataMap.get(dataKeys[row.getRowNum()]));
		
		// Each 30-second frame gets a header row with its start date in C and its start date-time
		// in D, followed by one row per point.
		List<HolterFrame> emgFrames = data.split(Duration.ofSeconds(30));
		for (int i = 0; i < emgFrames.size(); i++) {
			
			progress.setStepProgress(i, emgFrames.size());
			
			HolterFrame frame = emgFrames.get(i);
			row = getRow(sheet, row.getRowNum() + 1);
			if (row.getRowNum() < dataMap.size()) // Write embedded data
				getCell(sheet, row, "W").setCellValue(dataKeys[row.getRowNum()] + "="+ dataMap.get(dataKeys[row.getRowNum()]));
			getCell(sheet, row, "C").setCellValue(frame.getInterval().getStart().toLocalDate());
			getCell(sheet, row, "C").setCellStyle(createDateCellStyle(sheet.getWorkbook()));
			getCell(sheet, row, "D").setCellValue(frame.getInterval().getStart());
			getCell(sheet, row, "D").setCellStyle(createDateTimeCellStyle(sheet.getWorkbook()));
			for (HolterPoint point : frame.getPoints()) {
				
				row = getRow(sheet, row.getRowNum() + 1);
				if (row.getRowNum() < dataMap.size()) // Write embedded data
					getCell(sheet, row, "W").setCellValue(dataKeys[row.getRowNum()] + "="+ dataMap.get(dataKeys[row.getRowNum()]));
				
				// Each point row holds the alarm code in A, the EMG value in B, and 1 or 0 flags
				// for the two inhibition types in Q and S.
				getCell(sheet, row, "A").setCellValue(getAlarmValue(point.getAlarm()));
				getCell(sheet, row, "B").setCellValue(point.getEMGPoints());
				
				getCell(sheet, row, "Q").setCellValue(point.getInhibitions().contains(HolterInhibition.TYPE1) ? 1 : 0);
				getCell(sheet, row, "S").setCellValue(point.getInhibitions().contains(HolterInhibition.TYPE2) ? 1 : 0);
			}
		}
		
		// Moves to the third step; the energy rows continue directly below the last point row.
		progress.nextStep();
		
		// Energy and chewing, one row every 600 points
		for (int i = 0; i < data.getPoints().size(); i += Holter.ENERGY_POINTS) {
			
			// Integer division gives the number of sampled rows completed so far out of the total.
			progress.setStepProgress(i / Holter.ENERGY_POINTS, data.getPoints().size() / Holter.ENERGY_POINTS);
			
			// Only the first point of each block of Holter.ENERGY_POINTS points is used, giving
			// its energy in E and its chewing flag in F.
			HolterPoint point = data.getPoints().get(i);
			
			row = getRow(sheet, row.getRowNum() + 1);
			if (row.getRowNum() < dataMap.size()) // Write embedded data
				getCell(sheet, row, "W").setCellValue(dataKeys[row.getRowNum()] + "="+ dataMap.get(dataKeys[row.getRowNum()]));
			
			getCell(sheet, row, "E").setCellValue(point.getEnergyPoints());
			getCell(sheet, row, "F").setCellValue(point.isChewing() ? 1 : 0);
		}
	}
	
	/**
	 * Converts an {@link HolterAlarm} to an {@code int} value
	 * 
	 * @param alarm The alarm.
	 * 
	 * @return The alarm value.
	 */
	private int getAlarmValue(HolterAlarm alarm) {
		
		// Each alarm maps to a fixed code written in column A; a null alarm makes the switch throw
		// NullPointerException.
		switch (alarm) {
		case BRACING_AND_THRUSTING:
			return 24;
		case CLENCHING:
			return 6;
		case CLENCHING_RHYTHMIC:
			return 42;
		case HEAVY_GRINDING:
			return 18;
		case LIGHT_GRINDING:
			return 12;
		case NO_ALARM:
			return 0;
		case SWALLOWING:
			return 30;
		case YAWNING:
			return 36;
		}

		// Reached only if HolterAlarm gains a constant not listed above.
		throw new IncompatibleClassChangeError();
	}
	
	/**
	 * Generates the clinic data to be included in the report
	 * 
	 * @return The clinic data map.
	 */
	private Map<String, String> getCentreInfoMap() {
		
		CentreInfo info = data.getCentreInfo();
		Map<String, String> map = new LinkedHashMap<>();
		
		// Values are stored as returned, so a null field ends up as "null" once concatenated into
		// column W.
		map.put("CENTRE_NAME", info.getName());
		map.put("CENTRE_STREET", info.getStreet());
		map.put("CENTRE_CITY", info.getCity());
		map.put("CENTRE_PROVINCE", info.getProvince());
		map.put("CENTRE_PHONE", info.getPhone());
		map.put("CENTRE_MAIL", info.getEmail());
		
		return map;
	}
	
	/**
	 * Generates the patient data to be included in the report
	 * 
	 * @return The patient data map.
	 */
	private Map<String, String> getPatientInfoMap() {

		PatientInfo info = data.getPatientInfo();
		
		Map<String, String> map = new LinkedHashMap<>();
		
		map.put("PATIENT_NAME", info.getName());
		map.put("PATIENT_SURNAME", info.getSurname());
		// Day, month, four-digit year; for example, 5 March 1980 becomes "05/03/1980".
		map.put("PATIENT_BIRTH_DATE", DateTimeFormatter.ofPattern("dd/MM/uuuu").format(info.getDateOfBirth()));
		// Any gender other than MALE is written as "F".
		map.put("PATIENT_GENDER", info.getGender() == PatientInfo.Gender.MALE ? "M" : "F");
		map.put("PATIENT_IDCODE", info.getIdCode());
		map.put("PATIENT_NATIONALITY", info.getNationality());
		map.put("PATIENT_PHONE", info.getPhone());
		map.put("PATIENT_MAIL", info.getEmail());

		return map;
	}
	
	/**
	 * Generates the semeiotics data to be included in the report
	 * 
	 * @return The semeiotics data map.
	 */
	private Map<String, String> getSemeioticsDataMap() {
		
		SemeioticsData data = this.data.getSemeioticsData();
		Map<String, String> map = new LinkedHashMap<>();
		
		// One 1/0 flag per Semeiotic constant in declaration order, set to 1 when the patient's
		// semeiotics contain it.
		for (Semeiotic semeiotic : Semeiotic.values())
			map.put("SEMEIOTICS_" + semeiotic.name(), data.getSemeiotics().contains(semeiotic) ? "1" : "0");
		
		
		// The bite is stored by its enum constant name.
		map.put("SEMEIOTICS_BITE", data.getBite().name());
		map.put("SEMEIOTICS_NOTES", data.getNotes());
		
		return map;
	}

	/**
	 * Generates the report preferences to be included in the file.
	 * 
	 * @return The report preferences data map.
	 */
	private Map<String, String> getReportPreferencesMap() {

		ReportPreferences preferences = data.getReportPreferences();
		Map<String, String> map = new LinkedHashMap<>();

		// The interval counts as complete when the analysis interval contains the whole recording;
		// in that case the start and end entries are left empty.
		boolean isIntervalComplete = preferences.getAnalysisInterval().contains(data.getHolterMainFrame().getInterval());
		map.put("PREFERENCES_COMPLETE", isIntervalComplete ? "1" : "0"); //NOI18N
		map.put("PREFERENCES_TIME_START", !isIntervalComplete ? DateTimeFormatter.ofPattern("HH:mm")
				.format(preferences.getAnalysisInterval().getStart()) : ""); //NOI18N
		map.put("PREFERENCES_TIME_END", !isIntervalComplete ? DateTimeFormatter.ofPattern("HH:mm")
				.format(preferences.getAnalysisInterval().getEnd()) : ""); //NOI18N
		
		map.put("PREFERENCES_INCLUDE", preferences.getIncludeRowPolicy().name());
		
		// Exactly two sleep slots are always written. For example, one interval 23:00-06:30 gives
		// SLEEP1_START "23:00", SLEEP1_END "06:30" and empty SLEEP2 values; intervals past the
		// second are not exported.
		for (int i = 0; i < 2; i++) {
			Interval<LocalDateTime> interval = i < preferences.getSleepIntervals().size() ?
						preferences.getSleepIntervals().get(i) : null;
			map.put(String.format("PREFERENCES_SLEEP%d_START", i + 1), interval != null ? // NOI18N
						DateTimeFormatter.ofPattern("HH:mm").format(interval.getStart()) : "");//NOI18N
			map.put(String.format("PREFERENCES_SLEEP%d_END", i + 1), interval != null ? // NOI18N
					DateTimeFormatter.ofPattern("HH:mm").format(interval.getEnd()) : "");//NOI18N
		}
		
		// NO_ALARM has no enable flag, so only the other alarms get a 1/0 entry.
		for (HolterAlarm alarm : HolterAlarm.values())
			if (alarm != HolterAlarm.NO_ALARM)
				map.put(String.format("PREFERENCES_ALARM_%s", alarm.name()), //NOI18N
						preferences.isAlarmEnabled(alarm) ? "1" : "0"); //NOI18N
					
		return map;
	}

	/**
	 * Generates the holter info data to be included in the file.
	 * 
	 * @return The holter info data map.
	 */
	private Map<String, String> getHolterInfoMap() {

		HolterInfo info = data.getHolterInfo();
		Map<String, String> map = new LinkedHashMap<>();

		map.put("HOLTER_TYPE", info.getType().name());//NOI18N
		// The serial number is converted with String.valueOf, and the firmware version uses its
		// own toString.
		map.put("HOLTER_SERIAL", String.valueOf(info.getSerialNumber())); //NOI18N
		map.put("HOLTER_FW_VERSION", info.getFirmwareVersion().toString()); //NOI18N

		return map;
	}
	
	private static CellStyle createDateCellStyle(Workbook workbook) {
		
		CellStyle cellStyle = workbook.createCellStyle();
		
		// In Excel formats an m following d means month, so this shows day/month/two-digit year.
		cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("d/m/yy")); //$NON-NLS-1$
		
		return cellStyle;
	}
	
	private static CellStyle createDateTimeCellStyle(Workbook workbook) {
		
		CellStyle cellStyle = workbook.createCellStyle();
		
		// The same day-first date, with hours and minutes added.
		cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("d/m/yy h:mm")); //$NON-NLS-1$
		
		return cellStyle;
	}
	
	/**
	 * Reuses an existing row or creates it. With the streaming workbook, rows already flushed can
	 * be neither found nor recreated, so callers must only move forward.
	 */
	private static Row getRow(Sheet sheet, int row) {
		
		Row r = sheet.getRow(row);
		return r == null ? sheet.createRow(row) : r;
	}
	
	/**
	 * Returns the existing cell or creates one, so setting a value and then a style on the same
	 * column touches a single cell.
	 */
	private static Cell getCell(Sheet sheet, Row row, int col) {
		return row.getCell(col) == null ? row.createCell(col) : row.getCell(col);
	}
	
	/**
	 * Converts a column letter to its zero-based index, for example "A" to 0 and "W" to 22.
	 */
	private static Cell getCell(Sheet sheet, Row row, String col) {
		return getCell(sheet, row, CellReference.convertColStringToIndex(col));
	}
}
