/*
 * Builds a multi-page PDF report as a JavaFX background task and returns the saved file. call()
 * fills an empty, temp-file-backed PDDocument in a fixed order: a summary page, an additional
 * stats page, bruxism list pages, one muscular chart page and EMG chart pages. It then embeds the
 * serialized report data and app version and saves. Each page comes from a localized template
 * loaded into its own document, whose form fields are filled and flattened before the page is
 * appended. Charts are drawn with JFreeChart onto PdfBoxGraphics2D form objects, and progress
 * moves through eight weighted StepProgress steps in registration order.
 */
package com.brametra.diabruxo.task;

import static com.brametra.diabruxo.data.HolterAlarm.BRACING_AND_THRUSTING;
import static com.brametra.diabruxo.data.HolterAlarm.CLENCHING;
import static com.brametra.diabruxo.data.HolterAlarm.CLENCHING_RHYTHMIC;
import static com.brametra.diabruxo.data.HolterAlarm.HEAVY_GRINDING;
import static com.brametra.diabruxo.data.HolterAlarm.LIGHT_GRINDING;
import static com.brametra.diabruxo.data.HolterAlarm.SWALLOWING;
import static com.brametra.diabruxo.util.PDDocumentUtils.appendDocument;
import static com.brametra.diabruxo.util.PDDocumentUtils.createImageObject;
import static com.brametra.diabruxo.util.PDDocumentUtils.embedData;
import static com.brametra.diabruxo.util.PDDocumentUtils.flattenDocumentForms;
import static com.brametra.diabruxo.util.PDDocumentUtils.setCheckboxField;
import static com.brametra.diabruxo.util.PDDocumentUtils.setImageField;
import static com.brametra.diabruxo.util.PDDocumentUtils.setTextField;
import static com.brametra.diabruxo.util.SerializationUtils.createObjectMapper;
import static java.lang.Math.min;
import static java.time.Duration.ofHours;
import static java.util.Objects.requireNonNull;
import static org.apache.pdfbox.io.MemoryUsageSetting.setupTempFileOnly;
import static org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA;
import static org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA_BOLD;
import static org.jfree.chart.ChartFactory.createXYLineChart;
import static org.jfree.chart.plot.PlotOrientation.VERTICAL;
import static org.jfree.chart.ui.RectangleEdge.LEFT;
import static org.jfree.chart.ui.RectangleEdge.RIGHT;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.HolterAlarm;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.data.ReportStats;
import com.brametra.diabruxo.data.Semeiotic;
import com.brametra.diabruxo.data.SemeioticBite;
import com.brametra.diabruxo.util.LocaleUtils;
import com.brametra.diabruxo.util.StepProgress;
import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYDrawableAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.Drawable;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The value returned from call() is destinationFile, which is also available through
 * getDestinationFile.
 */
public class GenerateReportTask extends Task<File> {

	private static final Logger LOG = LogManager.getLogger(GenerateReportTask.class);

	/**
	 * Relative weights of the eight progress steps, registered in this order in the constructor;
	 * they add up to 19, and the EMG charts step carries the largest weight, 9.
	 */
	private static final int REPORT_SUMMARY_STEP_WEIGHT = 2;
	private static final int REPORT_ADDITIONAL_STATS_STEP_WEIGHT = 1;
	private static final int REPORT_BRUXISMS_LIST_STEP_WEIGHT = 2;
	private static final int REPORT_MUSCULAR_GRAPHS_STEP_WEIGHT = 1;
	private static final int REPORT_EMG_GRAPHS_STEP_WEIGHT = 9;
	private static final int REPORT_INCLUDE_REPORT_DATA = 1;
	private static final int REPORT_INCLUDE_APP_INFO = 1;
	private static final int REPORT_SAVE_STEP_WEIGHT = 2;

	private final File destinationFile;
	private final ReportStats stats;
	private final ReportData data;
	/**
	 * Shared by every append and include method: each one moves it to its own step with nextStep
	 * or sets fractional progress within the current step, and the listener set in the constructor
	 * forwards each change to the task.
	 */
	private final StepProgress progress = new StepProgress();
	/**
	 * Captured once at construction so the report date, the patient age and every page header are
	 * computed from the same instant, however long generation takes.
	 */
	private final LocalDateTime nowDateTime = LocalDateTime.now();

	public GenerateReportTask(File destinationFile, ReportStats stats) {
		// Each requireNonNull throws NullPointerException at construction, before any work starts,
		// if the file, the stats or the stats' report data is missing.
		this.destinationFile = requireNonNull(destinationFile);
		this.stats = requireNonNull(stats);
		this.data = requireNonNull(stats.getData());
		// The addStep order must match the nextStep sequence: appendReportSummaryPage works in the
		// step it starts on, the next six append or include methods each call nextStep once, and
		// call() calls it a seventh time before saving, giving eight step positions for eight
		// registrations.
		progress.addStep(REPORT_SUMMARY_STEP_WEIGHT);
		progress.addStep(REPORT_ADDITIONAL_STATS_STEP_WEIGHT);
		progress.addStep(REPORT_BRUXISMS_LIST_STEP_WEIGHT);
		progress.addStep(REPORT_MUSCULAR_GRAPHS_STEP_WEIGHT);
		progress.addStep(REPORT_EMG_GRAPHS_STEP_WEIGHT);
		progress.addStep(REPORT_INCLUDE_REPORT_DATA);
		progress.addStep(REPORT_INCLUDE_APP_INFO);
		progress.addStep(REPORT_SAVE_STEP_WEIGHT);
		// Forwards each progress change as a value out of 1.0 to JavaFX's updateProgress, which
		// may be called from this background thread.
		progress.setListener(p -> updateProgress(p.getProgress(), 1.0d));
	}

	@Override
	protected File call() throws IOException {

		LOG.info("Generating report");
		updateMessage(App.localized("ui.task.generatereport.message"));

		// setupTempFileOnly makes PDFBox buffer the document in temporary files instead of main
		// memory; try-with-resources closes the document whether saving succeeds or an append step
		// throws.
		try (PDDocument doc = new PDDocument(setupTempFileOnly())) {

			appendReportSummaryPage(doc);
			appendReportAdditionalStatsPage(doc);
			appendBruxismsListPages(doc);
			appendMuscularDataGraphsPages(doc);
			appendEMGDataGraphsPages(doc);

			includeReportData(doc);
			includeAppInfo(doc);

			// Advances into the final save step; save has to run inside the try block, while the
			// document is still open.
			progress.nextStep();
			doc.save(destinationFile);
		}

		// Reached only after the document was saved without an exception, so the generation
		// counter counts only successful reports.
		App.getConfig().incrementReportGenerationCount();
		App.getConfig().saveAsync();

		// Sets the bar to full regardless of what the last step reported.
		updateProgress(1, 1);

		LOG.info("Report generated at {}", destinationFile.getPath());

		return destinationFile;
	}

	public File getDestinationFile() {
		return destinationFile;
	}

	/**
	 * Resolves the template by the configured locale's language code, so a Spanish locale gives
	 * /templates/es/template_summary_page.pdf. A missing resource becomes an IOException naming
	 * the path instead of a null stream reaching PDFBox.
	 */
	private static InputStream getReportSummaryTemplateResource() throws IOException {
		String locale = App.getConfig().getLocale().getLanguage();
		String fileName = "template_summary_page.pdf";
		String resourcePath = String.format("/templates/%s/%s", locale, fileName);
		InputStream stream = GenerateReportTask.class.getResourceAsStream(resourcePath);
		if (stream == null) {
			throw new IOException(String.format("Report template resource not found: %s", resourcePath));
		}
		return stream;
	}

	private void appendReportSummaryPage(PDDocument doc) throws IOException {
		LOG.debug("Appending report summary page...");
		// The template is loaded into its own document so its form fields can be filled and
		// flattened without touching pages already in doc. Both the stream and the template close
		// at the end of the block, after appendDocument has run.
		try (InputStream templateStream = getReportSummaryTemplateResource(); PDDocument template = PDDocument.load(templateStream, setupTempFileOnly())) {
			// Sub-progress inside the first step, in thirds: filling, flattening, appending.
			progress.setStepProgress(0, 3);

			// All field filling has to happen before flattenDocumentForms turns the form into
			// static page content; the ring chart is drawn straight into the page content stream
			// instead of a field.
			fillCentreInfo(template);
			fillReportInfo(template);
			fillPatientInfo(template);
			fillDiagnosisData(template);
			fillSemeioticsData(template);
			fillReportDetailsDurations(template);
			drawReportDetailsDurationsChart(template);
			fillReportDetailsBruxismIndexes(template);
			// The summary is the first page of the report, so its number is fixed at 1 instead of
			// being derived from doc.
			fillReportFooterPageIndicator(template, 1);

			progress.setStepProgress(1, 3);

			flattenDocumentForms(template);

			progress.setStepProgress(2, 3);

			appendDocument(template, doc);
		}
		// Marks the current step finished after the template resources have been closed.
		progress.setStepProgress(1, 1);
	}

	private void fillCentreInfo(PDDocument doc) throws IOException {

		// Centre name plus two localized lines: the first takes street, city and province as
		// message arguments, the second takes phone and email.
		setTextField(doc, "centre_data_title", data.getCentreInfo().getName());
		setTextField(doc, "centre_data_line1", App.localized("report.header.centre.line1",
				data.getCentreInfo().getStreet(), data.getCentreInfo().getCity(), data.getCentreInfo().getProvince()));
		setTextField(doc, "centre_data_line2",
				App.localized("report.header.centre.line2", data.getCentreInfo().getPhone(), data.getCentreInfo().getEmail()));
	}

	private void fillReportInfo(PDDocument doc) throws IOException {
		// The title shows the holter's serial number, and the date line combines the centre's city
		// with nowDateTime as day, full month name and year in the configured locale.
		setTextField(doc, "report_title", App.localized("report.header.serial", data.getHolterInfo().getSerialNumber()));
		setTextField(doc, "report_date_and_number",
				App.localized("report.date", data.getCentreInfo().getCity(), getDateFormatter().format(nowDateTime)));
	}

	private void fillPatientInfo(PDDocument doc) throws IOException {
		setTextField(doc, "report_patient_name", data.getPatientInfo().getName());
		setTextField(doc, "report_patient_surname", data.getPatientInfo().getSurname());
		// The birth date uses the same day, month-name and year pattern as the report date.
		setTextField(doc, "report_patient_birthdate", data.getPatientInfo().getDateOfBirth().format(getDateFormatter()));
		String genderLabel = null;
		// A switch statement with no default: a gender value outside these cases leaves
		// genderLabel null, and a null gender throws NullPointerException before any label is
		// chosen.
		switch (data.getPatientInfo().getGender()) {

			case MALE:
				genderLabel = App.localized("report.gender.male");
				break;

			case FEMALE:
				genderLabel = App.localized("report.gender.female");
				break;

			case NOT_DEFINED:
				genderLabel = App.localized("report.gender.notdefined");
				break;
		}
		setTextField(doc, "report_patient_gender", genderLabel);
		// Age is computed against the date part of nowDateTime, so it matches the report date
		// printed on the page.
		setTextField(doc, "report_patient_age",
				App.localized("report.patientinfo.age", data.getPatientInfo().getAge(nowDateTime.toLocalDate())));
		setTextField(doc, "report_patient_idcode", data.getPatientInfo().getIdCode());
		setTextField(doc, "report_patient_nationality", data.getPatientInfo().getNationality());
		setTextField(doc, "report_patient_phone", data.getPatientInfo().getPhone());
		setTextField(doc, "report_patient_email", data.getPatientInfo().getEmail());
	}

	private void fillDiagnosisData(PDDocument doc) throws IOException {
		// Indexes are fractions turned into percentages with three decimals, for example 0.05
		// becomes "5.000%".
		setTextField(doc, "report_sleep_sbpi", String.format("%.3f%%", stats.getSleepBruxismPersonalIndex() * 100));
		setTextField(doc, "report_awake_abpi", String.format("%.3f%%", stats.getAwakeBruxismPersonalIndex() * 100));
	}

	private void fillSemeioticsData(PDDocument doc) throws IOException {

		// Only semeiotics present in the data are checked; boxes for absent ones are left as the
		// template has them.
		for (Semeiotic semeiotic : data.getSemeioticsData().getSemeiotics()) {
			setCheckboxField(doc, getSemeioticCheckboxName(semeiotic), true);
		}
		// Each bite box is checked only for its exact SemeioticBite value, so any other value
		// leaves both unchecked.
		setCheckboxField(doc, "report_sleep_bite", data.getSemeioticsData().getBite() == SemeioticBite.SLEEP_ONLY);
		setCheckboxField(doc, "report_awake_bite", data.getSemeioticsData().getBite() == SemeioticBite.AWAKE_ONLY);

		setTextField(doc, "report_notes", data.getSemeioticsData().getNotes());

		// The picture field is filled only when a picture exists; otherwise the template's image
		// field is left untouched.
		if (data.getSemeioticsData().getPicture() != null) {
			BufferedImage picture = data.getSemeioticsData().getPicture();
			setImageField(doc, "report_image_af_image", createImageObject(doc, "semetiotics_image", picture));
		}
	}

	/**
	 * Maps each Semeiotic to its checkbox field name in the summary template. This is a switch
	 * expression over an enum with no default, so adding a constant to Semeiotic stops compilation
	 * until a case is added here.
	 */
	private static String getSemeioticCheckboxName(Semeiotic semeiotic) {
		return switch (semeiotic) {
			case TOOTH_WEAR -> "report_toothwear";
			case TOOTH_ABFRACTIONS -> "report_abfractions";
			case MASTICATORY_MUSCLE_PAIN -> "report_masticatory_muscle_pain";
			case TMJ_DISORDERS_EARACHE -> "report_tmj_earache";
			case HEADACHE_NECK_PAIN -> "report_headache";
			case NEURALGIA -> "report_neuralgia";
			case TINNITUS -> "report_tinnitus";
			case VERTIGO -> "report_vertigo";
			case SLEEP_APNEA -> "report_sleep_apnea";
			case GASTROESOPHAGEAL_REFLUX -> "report_reflux";
			case MEDICATIONS -> "report_medications";
		};
	}

	private void fillReportDetailsDurations(PDDocument doc) throws IOException {
		// A 26 hour 3 minute period prints "26 h 03 m", since getDurationAsString does not wrap
		// hours at 24.
		setTextField(doc, "report_period", getDurationAsString(stats.getTotalDuration()));
		setTextField(doc, "report_holter_start_time", getDateTimeFormatter().format(stats.getAnalysisStartTime()));
		setTextField(doc, "report_holter_end_time", getDateTimeFormatter().format(stats.getAnalysisEndTime()));
		// Each state shows its duration plus its share as a percentage with one decimal; a ratio
		// of 0.375 prints "(37.5%)".
		setTextField(doc, "report_sleep_time", String.format("%s (%.1f%%)", getDurationAsString(stats.getSleepDuration()), //
				stats.getSleepRatio() * 100));
		setTextField(doc, "report_awake_time", String.format("%s (%.1f%%)", getDurationAsString(stats.getAwakeDuration()), //
				stats.getAwakeRatio() * 100));
		setTextField(doc, "report_detachment_time", String.format("%s (%.1f%%)", getDurationAsString(stats.getDetachmentDuration()), //
				stats.getDetachmentRatio() * 100));
	}

	private void drawReportDetailsDurationsChart(PDDocument doc) throws IOException {
		// The ring covers a 24-hour day, and whatever the recording did not cover becomes the
		// black "No Holter" section; a 20-hour recording leaves 4 hours. A recording longer than
		// 24 hours would give a negative remainder, so it is clamped to zero.
		Duration noHolterDuration = ofHours(24).minus(stats.getTotalDuration());
		noHolterDuration = noHolterDuration.isNegative() ? Duration.ZERO : noHolterDuration;

		// Crear datos para el anillo del pie chart
		var dataset = new DefaultPieDataset();
		// Values are in seconds. Sleep and awake use their not-detached durations, so detached
		// time shows in its own section and not inside sleep or awake.
		dataset.setValue("Sleep", stats.getSleepDurationNotDetached().toSeconds());
		dataset.setValue("Awake", stats.getAwakeDurationNotDetached().toSeconds());
		dataset.setValue("Detached", stats.getDetachmentDuration().toSeconds());
		dataset.setValue("No Holter", noHolterDuration.toSeconds());

		// Crear grafico
		JFreeChart chart = ChartFactory.createRingChart("", dataset, false, false, false);

		// Legend, tooltips and URLs are off in the factory call, and labels, shadows, outlines and
		// separators are removed here, leaving a bare coloured ring; zero-valued sections are
		// skipped, so an empty category draws nothing.
		RingPlot plot = (RingPlot) chart.getPlot();
		plot.setBackgroundPaint(null);
		plot.setOutlineVisible(false);
		plot.setShadowPaint(null); // Sin sombra
		plot.setSimpleLabels(false);
		plot.setSectionDepth(0.55); // Grosor del anillo
		plot.setSectionOutlinesVisible(false); // Sin bordes entre secciones
		plot.setSeparatorsVisible(false); // Sin separadores
		plot.setIgnoreZeroValues(true);
		plot.setLabelGenerator(null); // No mostrar etiquetas

		// Section colours are keyed by the same names used in the dataset, so a key renamed in
		// only one place would lose its colour.
		plot.setSectionPaint("Sleep", Color.decode("#00FF6C"));
		plot.setSectionPaint("Awake", Color.decode("#FD4141"));
		plot.setSectionPaint("Detached", Color.decode("#FDFF51"));
		plot.setSectionPaint("No Holter", Color.decode("#000000"));

		// The chart goes on the first page of the summary template.
		PDPage page = doc.getPage(0);
		float pageWidth = page.getMediaBox().getWidth();
		float pageHeight = page.getMediaBox().getHeight();

		// APPEND keeps the template's existing content and draws on top of it; the last argument
		// leaves the added stream uncompressed.
		try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {

			// Convertir el chart en XFormObject y dibujarlo
			PdfBoxGraphics2D graphics2D = new PdfBoxGraphics2D(doc, 96, 96);
			// The chart is rendered into a 96 by 96 unit form object, and dispose is called before
			// getXFormObject to finish the drawing.
			chart.draw(graphics2D, new Rectangle(0, 0, 96, 96));
			graphics2D.dispose();

			PDFormXObject xFormObject = graphics2D.getXFormObject();
			// PDF coordinates start at the bottom left: x centres the form on the page and shifts
			// it 46 units right, and y puts its top edge 418 units below the top of the page.
			xFormObject.setMatrix(AffineTransform.getTranslateInstance(
					(pageWidth / 2.0f) - xFormObject.getBBox().getWidth() / 2.0f + 46.0f,
					pageHeight - xFormObject.getBBox().getHeight() - 418.0f));
			content.drawForm(xFormObject);
		}
	}

	private void fillReportDetailsBruxismIndexes(PDDocument doc) throws IOException {
		setTextField(doc, "report_sleep_sbwi", String.format("%.3f%%", stats.getSleepBruxismWorkIndex() * 100));
		setTextField(doc, "report_sleep_sbti", String.format("%.3f%%", stats.getSleepBruxismTimeIndex() * 100));
		// Counts are zero-padded to three digits, so 7 becomes "007". Clenching groups plain and
		// rhythmic clenching, and grinding groups light and heavy grinding.
		setTextField(doc, "report_sleep_clenching_parafunction_count",
				String.format("%03d", stats.getSleepAlarmsCount(List.of(CLENCHING, CLENCHING_RHYTHMIC))));
		setTextField(doc, "report_sleep_grinding_parafunction_count",
				String.format("%03d", stats.getSleepAlarmsCount(List.of(LIGHT_GRINDING, HEAVY_GRINDING))));
		setTextField(doc, "report_sleep_other_parafunction_count",
				String.format("%03d", stats.getSleepAlarmsCount(List.of(BRACING_AND_THRUSTING))));
		setTextField(doc, "report_sleep_smwi", String.format("%.3f%%", stats.getSleepMasseterWorkIndex() * 100));
		setTextField(doc, "report_sleep_smti", String.format("%.3f%%", stats.getSleepMasseterTimeIndex() * 100));
		setTextField(doc, "report_sleep_smpi", String.format("%.3f%%", stats.getSleepMasseterPersonalIndex() * 100));
		// The awake fields mirror the sleep ones with the same formats, using awake-time figures.
		setTextField(doc, "report_awake_abwi", String.format("%.3f%%", stats.getAwakeBruxismWorkIndex() * 100));
		setTextField(doc, "report_awake_abti", String.format("%.3f%%", stats.getAwakeBruxismTimeIndex() * 100));
		setTextField(doc, "report_awake_clenching_parafunction_count",
				String.format("%03d", stats.getAwakeAlarmsCount(List.of(CLENCHING, CLENCHING_RHYTHMIC))));
		setTextField(doc, "report_awake_grinding_parafunction_count",
				String.format("%03d", stats.getAwakeAlarmsCount(List.of(LIGHT_GRINDING, HEAVY_GRINDING))));
		setTextField(doc, "report_awake_other_parafunction_count",
				String.format("%03d", stats.getAwakeAlarmsCount(List.of(BRACING_AND_THRUSTING))));
		setTextField(doc, "report_awake_amwi", String.format("%.3f%%", stats.getAwakeMasseterWorkIndex() * 100));
		setTextField(doc, "report_awake_amti", String.format("%.3f%%", stats.getAwakeMasseterTimeIndex() * 100));
		setTextField(doc, "report_awake_ampi", String.format("%.3f%%", stats.getAwakeMasseterPersonalIndex() * 100));
	}

	/**
	 * Same locale-based lookup as the summary template, for the additional stats page.
	 */
	private static InputStream getReportAdditionalStatsTemplateResource() throws IOException {
		String locale = App.getConfig().getLocale().getLanguage();
		String fileName = "template_add_stats_page.pdf";
		String resourcePath = String.format("/templates/%s/%s", locale, fileName);
		InputStream stream = GenerateReportTask.class.getResourceAsStream(resourcePath);
		if (stream == null) {
			throw new IOException(String.format("Report template resource not found: %s", resourcePath));
		}
		return stream;
	}

	private void appendReportAdditionalStatsPage(PDDocument doc) throws IOException {
		LOG.debug("Appending additional stats page...");
		// Advances into the second step before loading the template.
		progress.nextStep();
		try (InputStream templateStream = getReportAdditionalStatsTemplateResource(); PDDocument template = PDDocument.load(templateStream, setupTempFileOnly())) {
			progress.setStepProgress(0, 3);

			fillDetailsPageHeader(template);
			fillReportDetailsMuscularWorkStats(template);
			fillReportDetailsSwallowingCounters(template);
			// doc already holds the pages appended so far, so the page about to be appended gets
			// the next number, for example 2 right after the summary page.
			fillReportFooterPageIndicator(template, doc.getNumberOfPages() + 1);

			progress.setStepProgress(1, 3);

			flattenDocumentForms(template);

			progress.setStepProgress(2, 3);

			appendDocument(template, doc);
		}
		progress.setStepProgress(1, 1);
	}

	/**
	 * Writes the total, sleep and awake count for each parafunction alarm, each zero-padded to
	 * three digits.
	 */
	@Deprecated
	private void fillReportDetailsAlarmCounters(PDDocument doc) throws IOException {
		setTextField(doc, "report_muscle_total", String.format("%03d", stats.getTotalAlarmsCount(HolterAlarm.getParaFunctions())));
		setTextField(doc, "report_muscle_clenching_subtotal", String.format("%03d", stats.getTotalAlarmCount(CLENCHING)));
		setTextField(doc, "report_muscle_clenching_sleep", String.format("%03d", stats.getSleepAlarmCount(CLENCHING)));
		setTextField(doc, "report_muscle_clenching_awake", String.format("%03d", stats.getAwakeAlarmCount(CLENCHING)));
		setTextField(doc, "report_muscle_clenching_rhythmic_subtotal",
				String.format("%03d", stats.getTotalAlarmCount(CLENCHING_RHYTHMIC)));
		setTextField(doc, "report_muscle_clenching_rhythmic_sleep",
				String.format("%03d", stats.getSleepAlarmCount(CLENCHING_RHYTHMIC)));
		setTextField(doc, "report_muscle_clenching_rhythmic_awake",
				String.format("%03d", stats.getAwakeAlarmCount(CLENCHING_RHYTHMIC)));
		setTextField(doc, "report_muscle_lightgrinding_subtotal", String.format("%03d", stats.getTotalAlarmCount(LIGHT_GRINDING)));
		setTextField(doc, "report_muscle_lightgrinding_sleep", String.format("%03d", stats.getSleepAlarmCount(LIGHT_GRINDING)));
		setTextField(doc, "report_muscle_lightgrinding_awake", String.format("%03d", stats.getAwakeAlarmCount(LIGHT_GRINDING)));
		setTextField(doc, "report_muscle_heavygrinding_subtotal", String.format("%03d", stats.getTotalAlarmCount(HEAVY_GRINDING)));
		setTextField(doc, "report_muscle_heavygrinding_sleep", String.format("%03d", stats.getSleepAlarmCount(HEAVY_GRINDING)));
		setTextField(doc, "report_muscle_heavygrinding_awake", String.format("%03d", stats.getAwakeAlarmCount(HEAVY_GRINDING)));
		setTextField(doc, "report_muscle_bracing_subtotal", String.format("%03d", stats.getTotalAlarmCount(BRACING_AND_THRUSTING)));
		setTextField(doc, "report_muscle_bracing_sleep", String.format("%03d", stats.getSleepAlarmCount(BRACING_AND_THRUSTING)));
		setTextField(doc, "report_muscle_bracing_awake", String.format("%03d", stats.getAwakeAlarmCount(BRACING_AND_THRUSTING)));
	}

	private void fillReportDetailsSwallowingCounters(PDDocument doc) throws IOException {
		// Swallowing counts are padded to four digits, so 42 becomes "0042"; rates per minute use
		// three decimals.
		setTextField(doc, "report_muscle_swallow_total_sleep", String.format("%04d", stats.getSleepAlarmCount(SWALLOWING)));
		setTextField(doc, "report_muscle_swallow_total_awake", String.format("%04d", stats.getAwakeAlarmCount(SWALLOWING)));
		setTextField(doc, "report_muscle_swallow_minute_sleep",
				String.format("%.3f", stats.getSleepAlarmPerMinute(SWALLOWING)));
		setTextField(doc, "report_muscle_swallow_minute_awake",
				String.format("%.3f", stats.getAwakeAlarmPerMinute(SWALLOWING)));
		// An infinite interval between swallows is shown as "-" instead of the "Infinity" that
		// %.3f would print.
		double sleepInterval = stats.getSleepMinutesBetweenAlarm(SWALLOWING);
		double awakeInterval = stats.getAwakeMinutesBetweenAlarm(SWALLOWING);
		setTextField(doc, "report_muscle_swallow_interval_sleep",
				!Double.isInfinite(sleepInterval) ? String.format("%.3f", sleepInterval) : "-");
		setTextField(doc, "report_muscle_swallow_interval_awake",
				!Double.isInfinite(awakeInterval) ? String.format("%.3f", awakeInterval) : "-");
	}

	private void fillReportDetailsMuscularWorkStats(PDDocument doc) throws IOException {
		// The peak value comes from the point, but the printed time is the start of the frame
		// containing it, not the point's own time.
		HolterPoint peekPoint = stats.getEmgPeekPoint();
		HolterFrame peekPointFrame = stats.getEmgPeekPointFrame();
		// The cast truncates the microvolt value, so 123.9 prints "123 uVrms".
		setTextField(doc, "report_muscle_work_peek", String.format("%d uVrms", (int) peekPoint.getEMGuV()));
		setTextField(doc, "report_muscle_work_peek_time", getTimeFormatter().format(peekPointFrame.getInterval().getStart()));
		setTextField(doc, "report_muscle_total_percent", String.format("%.2f%%", stats.getMuscularWorkTotal() * 100));
		setTextField(doc, "report_muscle_sleeps", String.format("%.2f%%", stats.getMuscularWorkSleep() * 100));
		setTextField(doc, "report_muscle_awakea", String.format("%.2f%%", stats.getMuscularWorkAwake() * 100));
		setTextField(doc, "report_muscle_awake_ex_chewing", String.format("%.2f%%", stats.getMuscularWorkAwakeNoChewing() * 100));
		// Swallowing shares use four decimals, while the other shares use two.
		setTextField(doc, "report_muscle_sub_swallowing", String.format("%.4f%%", stats.getMuscularWorkTotalSwallowing() * 100));
		setTextField(doc, "report_muscle_awake_swallowing", String.format("%.4f%%", stats.getMuscularWorkAwakeSwallowing() * 100));
		setTextField(doc, "report_muscle_sleep_swallowing", String.format("%.4f%%", stats.getMuscularWorkSleepSwallowing() * 100));
	}

	/**
	 * Writes "Pag. " followed by the number the caller computed from the pages already in the
	 * report.
	 */
	private void fillReportFooterPageIndicator(PDDocument doc, int page) throws IOException {
		setTextField(doc, "footer_page", String.format("Pag. %d", page));
	}

	/**
	 * Blank page template shared by the bruxism list and EMG chart pages. Each page loads a fresh
	 * copy, since its fields are filled and flattened per page.
	 */
	private static InputStream getReportBlankTemplateResource() throws IOException {
		String locale = App.getConfig().getLocale().getLanguage();
		String fileName = "template_blank_page.pdf";
		String resourcePath = String.format("/templates/%s/%s", locale, fileName);
		InputStream stream = GenerateReportTask.class.getResourceAsStream(resourcePath);
		if (stream == null) {
			throw new IOException(String.format("Report template resource not found: %s", resourcePath));
		}
		return stream;
	}

	private void fillDetailsPageHeader(PDDocument doc) throws IOException {
		// Header for every page after the summary: the centre name plus a gender-specific
		// localized line with name, surname, id code and the report date.
		setTextField(doc, "header_centre_info", data.getCentreInfo().getName());

		PatientInfo patientInfo = data.getPatientInfo();
		// A switch expression with no default, so a new gender constant needs its own message key
		// here before this compiles; a null gender throws NullPointerException.
		String headerTemplate = switch (patientInfo.getGender()) {
			case MALE -> "report.header.patient.male";
			case FEMALE -> "report.header.patient.female";
			case NOT_DEFINED -> "report.header.patient.notdefined";
		};
		setTextField(doc, "header_report_info", App.localized(headerTemplate, patientInfo.getName(),
				patientInfo.getSurname(), patientInfo.getIdCode(), getDateFormatter().format(nowDateTime)));
	}

	private void fillDetailsPageTitle(PDDocument doc, String title) throws IOException {
		setTextField(doc, "header_title", title);
	}

	private void appendBruxismsListPages(PDDocument doc) throws IOException {
		LOG.debug("Appending bruxisms list pages...");
		// Third step: the whole list is built first and then laid out 42 lines per page.
		progress.nextStep();

		List<BruxismsListLine> lines = getBruxismsListLines();
		int maxLinesPerPage = 42;

		for (int i = 0; i < lines.size(); i += maxLinesPerPage) {
			try (InputStream templateStream = getReportBlankTemplateResource(); PDDocument template = PDDocument.load(templateStream, setupTempFileOnly())) {
				fillDetailsPageHeader(template);
				fillReportFooterPageIndicator(template, doc.getNumberOfPages() + 1);

				PDPage page = template.getPage(0);
				try (PDPageContentStream contentStream = new PDPageContentStream(template, page, PDPageContentStream.AppendMode.APPEND, false)) {
					PDRectangle pageRectangle = page.getMediaBox();

					contentStream.beginText();
					// A leading of 15 makes each newLine move 15 units down from a start 65 units
					// from the left and 80 below the top, so 42 lines span 630 units.
					contentStream.setLeading(15);
					contentStream.newLineAtOffset(65, pageRectangle.getHeight() - 80);
					for (int j = i; j < min(i + maxLinesPerPage, lines.size()); j++) {
						// Progress is the line's index over the whole list, not over the current
						// page.
						progress.setStepProgress(j, lines.size());
						BruxismsListLine line = lines.get(j);
						// Font and size vary per line: bold 12 for headings, bold 10 for group
						// titles and regular 11 for entries. showText throws
						// IllegalArgumentException for characters the standard Helvetica encoding
						// cannot represent.
						contentStream.setFont(line.font, line.fontSize);
						contentStream.showText(line.text);
						contentStream.newLine();
					}
					contentStream.endText();
				}

				// Here the text is drawn into the page stream first and the header and footer
				// fields are flattened afterwards.
				flattenDocumentForms(template);
				appendDocument(template, doc);
			}
		}
		progress.setStepProgress(1, 1);
	}

	/**
	 * One line of the bruxism list: its text plus the font and size it is shown in.
	 */
	private static class BruxismsListLine {
		String text;
		PDFont font;
		float fontSize;

		BruxismsListLine(String text, PDFont font, float fontSize) {
			this.text = text;
			this.font = font;
			this.fontSize = fontSize;
		}

		static BruxismsListLine emptyLine() {
			// A blank 12-point line used as vertical spacing; the empty text draws nothing, but
			// the following newLine still advances.
			return new BruxismsListLine("", HELVETICA, 12.0f);
		}
	}

	/**
	 * The sleep section, one blank line, then the awake section.
	 */
	private List<BruxismsListLine> getBruxismsListLines() {
		List<BruxismsListLine> listLines = new ArrayList<>();
		listLines.addAll(getBruxismsListLines(true));
		listLines.add(BruxismsListLine.emptyLine());
		listLines.addAll(getBruxismsListLines(false));
		return listLines;
	}

	private List<BruxismsListLine> getBruxismsListLines(boolean sleeping) {
		// Times use the time-only pattern, with AM/PM when the locale uses it.
		DateTimeFormatter dateTimeFormatter = getTimeFormatter();
		List<BruxismsListLine> lines = new ArrayList<>();
		List<HolterPoint> eventPoints = stats.getEventPoints();
		// The total comes from stats over all parafunctions, while each group below counts the
		// event points it lists.
		int bruxismsCount = sleeping ? stats.getSleepAlarmsCount(HolterAlarm.getParaFunctions()) : stats.getAwakeAlarmsCount(HolterAlarm.getParaFunctions());
		lines.add(new BruxismsListLine(App.localized(sleeping ? "report.bruxismslist.sleep.bruxisms" : "report.bruxismslist.awake.bruxisms"), HELVETICA_BOLD, 12.0f));
		lines.add(BruxismsListLine.emptyLine());
		lines.add(new BruxismsListLine(App.localized("report.bruxismslist.total", bruxismsCount), HELVETICA_BOLD, 12.0f));
		lines.add(BruxismsListLine.emptyLine());

		// LinkedHashMap keeps the groups in insertion order: clenching, grinding, other.
		Map<String, Set<HolterAlarm>> alarmsMap = new LinkedHashMap<>();
		alarmsMap.put("report.bruxismslist.clenching", EnumSet.of(CLENCHING, CLENCHING_RHYTHMIC));
		alarmsMap.put("report.bruxismslist.grinding", EnumSet.of(HEAVY_GRINDING, LIGHT_GRINDING));
		alarmsMap.put("report.bruxismslist.other", EnumSet.of(BRACING_AND_THRUSTING));

		// Separates the entries on a row; it is shorter when times carry an AM/PM suffix, which
		// makes each entry longer.
		String spacer = LocaleUtils.usesAmPm(App.getConfig().getLocale()) ? " ".repeat(6) : " ".repeat(14);

		for (Map.Entry<String, Set<HolterAlarm>> entry : alarmsMap.entrySet()) {
			String alarmTitle = entry.getKey();
			Set<HolterAlarm> alarms = entry.getValue();
			// A point qualifies when its alarm is in the group and, at the point's time, the data
			// reports the state this section is for.
			List<HolterPoint> alarmPoints = eventPoints.stream()
					.filter(candidate -> alarms.contains(candidate.getAlarm()))
					.filter(candidate -> sleeping ? data.isSleepingAt(candidate.getDateTime()) : data.isAwakeAt(candidate.getDateTime()))
					.collect(Collectors.toList());

			// The group title takes the number of listed points as its argument.
			lines.add(new BruxismsListLine(App.localized(alarmTitle, alarmPoints.size()), HELVETICA_BOLD, 10.0f));

			// Four entries per row. Each entry is the start time of the shown EMG frame containing
			// the point, or the point's own time when no frame contains it. Then come " - " and
			// the frame's 1-based number, matching the EMG page titles, so the third shown frame
			// prints "003". Without a frame, -1 is padded to "-01".
			for (int i = 0; i < alarmPoints.size(); i += 4) {
				StringBuilder builder = new StringBuilder();
				for (int j = i; j < min(i + 4, alarmPoints.size()); j++) {
					HolterPoint point = alarmPoints.get(j);
					Optional<HolterFrame> frame = stats.getShowedEMGFrameContaining(point);
					LocalDateTime dateTime = frame.isPresent() ? frame.get().getInterval().getStart() : point.getDateTime();
					// The spacer goes before every entry except the first on a row.
					builder.append(j != i ? spacer : "");
					builder.append(dateTimeFormatter.format(dateTime));
					builder.append(" - ");
					builder.append(String.format("%03d", frame.map(emgFrame -> stats.getShowedEMGFrames().indexOf(emgFrame) + 1).orElse(-1)));
				}
				lines.add(new BruxismsListLine(builder.toString(), HELVETICA, 11.0f));

			}
			lines.add(BruxismsListLine.emptyLine());
		}

		return lines;
	}

	/**
	 * Same locale-based lookup, for the muscular page template.
	 */
	private static InputStream getReportMuscularTemplateResource() throws IOException {
		String locale = App.getConfig().getLocale().getLanguage();
		String fileName = "template_muscular_page.pdf";
		String resourcePath = String.format("/templates/%s/%s", locale, fileName);
		InputStream stream = GenerateReportTask.class.getResourceAsStream(resourcePath);
		if (stream == null) {
			throw new IOException(String.format("Report template resource not found: %s", resourcePath));
		}
		return stream;
	}

	private void appendMuscularDataGraphsPages(PDDocument doc) throws IOException {
		LOG.debug("Appending muscular data graph page...");
		// Fourth step: one page holding five charts.
		progress.nextStep();

		// Cargamos plantilla
		try (InputStream templateStream = getReportMuscularTemplateResource(); PDDocument template = PDDocument.load(templateStream, setupTempFileOnly())) {
			fillDetailsPageHeader(template);
			fillDetailsPageTitle(template, App.localized("report.header.masseterpower.title"));
			// Unlike the summary page, the forms here are flattened before the charts are drawn
			// onto the flattened page.
			fillReportFooterPageIndicator(template, doc.getNumberOfPages() + 1);

			// Aplanamos formularios de plantilla
			flattenDocumentForms(template);

			// Dibujamos los graficos
			drawMuscularDataCharts(template);

			// Anexamos la plantilla con las imagenes convertidas a formularios
			appendDocument(template, doc);
		}
		progress.setStepProgress(1, 1);
	}

	private void drawMuscularDataCharts(PDDocument doc) throws IOException {
		List<HolterFrame> frames = stats.getMuscularFrames();
		// The main frame's start anchors the placeholder charts when stats has fewer than five
		// muscular frames.
		LocalDateTime startDateTime = data.getHolterMainFrame().getInterval().getStart();

		PDPage page = doc.getPage(0);
		float pageWidth = page.getMediaBox().getWidth();
		float pageHeight = page.getMediaBox().getHeight();

		try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {
			// Exactly five charts of five hours each. Slot i uses muscular frame i when it exists,
			// otherwise an empty frame starting i times five hours after the main frame start, so
			// slot 3 starts 15 hours in.
			for (int i = 0; i < 5; i++) {
				progress.setStepProgress(i, 5);
				// Crear chart
				JFreeChart chart = createMuscularFrameChart(i < frames.size() ? frames.get(i) : new HolterFrame(startDateTime.plusHours(i * 5L), Collections.emptyList()));

				// Convertir el chart en XFormObject y dibujarlo
				PdfBoxGraphics2D graphics2D = new PdfBoxGraphics2D(doc, 520, 132);
				// Each chart is rendered into a 520 by 132 unit form object.
				chart.draw(graphics2D, new Rectangle(0, 0, 520, 132));
				graphics2D.dispose();

				PDFormXObject xFormObject = graphics2D.getXFormObject();
				// Charts are centred horizontally, and the top of chart i sits 83 + 130·i units
				// below the page top, so the fifth chart's top is 603 units down.
				xFormObject.setMatrix(AffineTransform.getTranslateInstance(
						(pageWidth / 2.0f) - xFormObject.getBBox().getWidth() / 2.0f,
						pageHeight - xFormObject.getBBox().getHeight() - 83.0f - (130.0f * i)));
				content.drawForm(xFormObject);
			}
		}
	}

	/**
	 * Builds one five-hour chart with one value per minute. A blue line shows mean muscular
	 * activity as a percentage of the recording's peak point. Coloured bands near zero mark sleep,
	 * awake and detached minutes.
	 */
	private JFreeChart createMuscularFrameChart(HolterFrame frame) {
		HolterPoint peekPoint = stats.getEmgPeekPoint();

		// Series data
		final TimeSeries dataSeries = new TimeSeries("Muscular data");

		// Series estados
		final TimeSeries sleepSeries = new TimeSeries("");
		// The state series hold 0 for minutes in that state and -5 otherwise; -5 lies below the 0
		// to 50 range axis and is what splitStateTimeSeries uses to end a band.
		final TimeSeries awakeSeries = new TimeSeries("");
		final TimeSeries detachSeries = new TimeSeries("");

		// Recorremos cada minuto
		Minute minute = new Minute(toDate(frame.getInterval().getStart()));
		// 300 iterations cover five hours minute by minute, starting at the minute that contains
		// the frame start.
		for (int i = 0; i < 5 * 60; i++) {
			// Eje x
			LocalDateTime dateTime = toLocalDateTime(minute.getStart());

			// Eje y estado detectado
			HolterPoint point = frame.hasPointAt(dateTime) && stats //
					.getAnalysisIntervals() //
					.stream() //
					.anyMatch(interval -> interval.contains(dateTime)) ? //
							frame.getPointAt(dateTime) : null;
			// A minute gets values only when the frame has a point at that minute's start and the
			// minute lies in one of the analysis intervals; otherwise no series gets an item,
			// leaving a gap.
			if (point != null) {
				// Detached points are kept out of the sleep and awake series, so detached minutes
				// appear only in the yellow band.
				sleepSeries.add(minute, !point.isDetached() && data.isSleepingAt(dateTime) ? 0 : -5);
				awakeSeries.add(minute, !point.isDetached() && data.isAwakeAt(dateTime) ? 0 : -5);
				detachSeries.add(minute, point.isDetached() ? 0 : -5);
				// Eje y trabajo muscular por minuto
				Interval<LocalDateTime> minuteInterval = DateTimeInterval.of(dateTime, Duration.ofMinutes(1));
				HolterFrame minuteFrame = frame.intersection(minuteInterval);
				// The minute's mean of raw EMG points is truncated to a whole number, and a minute
				// with no points gives 0.
				long minuteEmgMean = (long) minuteFrame //
						.getPoints() //
						.stream() //
						.mapToInt(HolterPoint::getEMGPoints) //
						.average() //
						.orElse(0.0d);
				// Scaled against the peak point's EMG points, so a mean of 42 with a peak of 200
				// plots 21%.
				dataSeries.add(minute, 100d * minuteEmgMean / peekPoint.getEMGPoints());
			}
			// Minute.next returns a RegularTimePeriod, hence the cast.
			minute = (Minute) minute.next();
		}

		var collection = new TimeSeriesCollection();
		// During the first pass the renderer draws line segments. For every series except the blue
		// data series, this override fills a 6-unit-high rectangle just above each segment, so the
		// flat state segments at value 0 become solid bands.
		var renderer = new XYLineAndShapeRenderer() {
			@Override
			protected void drawFirstPassShape(Graphics2D g2, int pass, int series, int item, Shape shape) {
				if (series > 0) {
					double lineHeight = 6d;
					g2.setPaint(getItemPaint(series, item));
					Rectangle2D bounds = shape.getBounds2D();
					Rectangle2D rect = new Rectangle2D.Double(bounds.getX(), bounds.getY() - lineHeight, bounds.getWidth(), lineHeight);
					g2.fill(rect);
				} else {
					super.drawFirstPassShape(g2, pass, series, item, shape);
				}
			}
		};
		renderer.setDefaultShapesVisible(false);
		// Series order fixes the renderer index: the data is series 0, so the override's series >
		// 0 test matches exactly the state bands added after it, and each band gets its colour at
		// the index it was just added at.
		collection.addSeries(dataSeries);
		renderer.setSeriesPaint(0, Color.decode("#1367F3")); // Azul
		for (TimeSeries stateSeries : splitStateTimeSeries(sleepSeries)) {
			collection.addSeries(stateSeries);
			renderer.setSeriesPaint(collection.getSeriesCount() - 1, Color.decode("#00ff6c")); // Verde
		}
		for (TimeSeries stateSeries : splitStateTimeSeries(awakeSeries)) {
			collection.addSeries(stateSeries);
			renderer.setSeriesPaint(collection.getSeriesCount() - 1, Color.decode("#fd4141")); // Rojo
		}

		for (TimeSeries stateSeries : splitStateTimeSeries(detachSeries)) {
			collection.addSeries(stateSeries);
			renderer.setSeriesPaint(collection.getSeriesCount() - 1, Color.decode("#fdff51")); // Amarillo
		}

		// Axis labels are "time" and "%", with no chart title, legend, tooltips or URLs.
		JFreeChart chart = createXYLineChart(null, "time", "%", collection, PlotOrientation.VERTICAL, false, false, false);

		applyChartTheme(chart);

		XYPlot plot = chart.getXYPlot();

		plot.setRenderer(0, renderer);

		// Overridden so the first hourly tick is the frame start itself instead of a rounded hour;
		// a frame starting at 22:37 gets ticks at 22:37, 23:37 and so on.
		DateAxis axis = new DateAxis() {

			@Override
			public Date calculateLowestVisibleTickValue(DateTickUnit unit) {
				return getMinimumDate();
			}
		};
		// 60·60·1000 milliseconds is one hour, and the labels use the chart date formatter.
		axis.setTickUnit(new DateTickUnit(DateTickUnitType.MILLISECOND, 60 * 60 * 1000, getChartDateFormatter()));
		axis.setMinimumDate(toDate(frame.getInterval().getStart()));
		axis.setMaximumDate(toDate(frame.getInterval().getStart().plusHours(5)));
		plot.setDomainAxis(axis);

		ValueAxis rangeAxis = plot.getRangeAxis();
		// A fixed 0 to 50 percent range keeps state values at -5 out of view and clips activity
		// above 50%.
		rangeAxis.setRange(0, 50);

		return chart;
	}

	/**
	 * Turns a 0/-5 state series into two-point segments, one per run of in-state items. A run
	 * starts at an item above -1 and ends at the next item below -1, reaching the start of the
	 * first out-of-state minute. Items at minutes 0 to 5 valued -5, 0, 0, -5, 0, 0 give segments 1
	 * to 3 and 4 to 5. A run still open at the end closes at the last item. Missing minutes are
	 * not items, so a run carries across gaps.
	 */
	private List<TimeSeries> splitStateTimeSeries(TimeSeries series) {
		List<TimeSeries> list = new LinkedList<>();

		TimeSeriesDataItem startItem = null;
		for (int i = 0; i < series.getItemCount(); i++) {
			TimeSeriesDataItem item = series.getDataItem(i);
			if (startItem == null) {
				if ((double) item.getValue() > -1) {
					startItem = item;
				}
			} else if ((double) item.getValue() < -1) {
				TimeSeries stateSeries = new TimeSeries("");
				// Both ends carry the run's start value, 0, so the segment is horizontal.
				stateSeries.addOrUpdate(startItem);
				stateSeries.addOrUpdate(item.getPeriod(), startItem.getValue());
				list.add(stateSeries);
				startItem = null;
			}
		}
		if (startItem != null) {
			TimeSeries stateSeries = new TimeSeries("");
			stateSeries.addOrUpdate(startItem);
			stateSeries.addOrUpdate(series.getDataItem(series.getItemCount() - 1).getPeriod(), startItem.getValue());
			list.add(stateSeries);
		}
		return list;
	}

	private void appendEMGDataGraphsPages(PDDocument doc) throws IOException {
		LOG.debug("Appending EMG graph pages...");
		progress.nextStep();

		// Fifth step: four charts per page, with totalPages rounded up, so 10 frames give 2 + 1 =
		// 3 pages; with no frames the loop appends no page.
		List<HolterFrame> frames = stats.getShowedEMGFrames();

		// Calculamos el numero de paginas necesarias para mostrar
		// todos los frames, cuatro por pagina
		int totalPages = (frames.size() / 4) + (frames.size() % 4 != 0 ? 1 : 0);

		// Para cada pagina anexamos la plantilla con los datos necesarios
		for (int i = 0; i < frames.size(); i += 4) {
			// Actualizamos progreso
			progress.setStepProgress(i / 4, totalPages);

			// Cargamos plantilla base para añadir los datos a imprimir
			try (InputStream templateStream = getReportBlankTemplateResource(); PDDocument template = PDDocument.load(templateStream, setupTempFileOnly())) {

				// Llenamos cabecera de pagina
				fillDetailsPageHeader(template);

				// Pintamos un pie de pagina con el indicador de pagina
				fillReportFooterPageIndicator(template, doc.getNumberOfPages() + 1);

				// Convertimos formularios de plantilla
				flattenDocumentForms(template);

				// Procedemos a pintar la seleccion de frames
				drawEMGFrameCharts(template, frames.subList(i, min(i + 4, frames.size())), i);

				// Anexamos la plantilla con las imagenes convertidas a formularios
				appendDocument(template, doc);
			}
		}

		// Ends the step even when no page was appended.
		progress.setStepProgress(1, 1);
	}

	// Pinta una pagina con los frames indicados
	private void drawEMGFrameCharts(PDDocument doc, List<HolterFrame> frames, int firstFrameIndex) throws IOException {
		// Draws up to four charts on the template's first page; firstFrameIndex is the position of
		// the first given frame among the shown EMG frames and numbers each chart.
		PDPage page = doc.getPage(0);
		float pageWidth = page.getMediaBox().getWidth();
		float pageHeight = page.getMediaBox().getHeight();

		try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {
			for (int i = 0; i < frames.size(); i++) {
				HolterFrame frame = frames.get(i);

				// Crear chart
				JFreeChart chart = createEMGFrameChart(frame, firstFrameIndex + i);

				// Convertir el chart en XFormObject y dibujarlo
				PdfBoxGraphics2D graphics2D = new PdfBoxGraphics2D(doc, 520, 180);
				// Each chart is rendered into a 520 by 180 unit form object.
				chart.draw(graphics2D, new Rectangle(0, 0, 520, 180));
				graphics2D.dispose();

				PDFormXObject xFormObject = graphics2D.getXFormObject();
				// Charts are centred horizontally, and chart i's top sits 54 + 180·i units below
				// the page top, so four charts fill 720 units.
				xFormObject.setMatrix(AffineTransform.getTranslateInstance(
						(pageWidth / 2.0f) - xFormObject.getBBox().getWidth() / 2.0f,
						pageHeight - xFormObject.getBBox().getHeight() - 54.0f - (180.0f * i)));
				content.drawForm(xFormObject);
			}
		}
	}

	/**
	 * Plots one EMG frame's values in microvolts over 30 seconds and marks each enabled alarm with
	 * a small coloured square and a vertical line at its time.
	 */
	private JFreeChart createEMGFrameChart(HolterFrame frame, int frameIndex) throws IOException {
		// Sleep or awake is decided from the frame start only and shown as S or A in the title.
		boolean sleeping = data.isSleepingAt(frame.getInterval().getStart());
		String date = getDateTimeFormatter().format(frame.getInterval().getStart());
		XYSeries emgSeries = new XYSeries("EMG " + date);

		List<XYAnnotation> annotations = new ArrayList<>();

		// Recorremos cada punto del frame
		for (int i = 0; i < frame.getPoints().size(); i++) {
			// Eje X (tiempo)
			HolterPoint point = frame.getPoints().get(i);
			// Points are placed 0.1 second apart by index, so point 125 sits at 12.5 s; with the 0
			// to 30 axis, points past index 300 fall outside the view.
			double xValue = i * 0.1d;

			// Eje Y (EMG)
			double yValue = point.getEMGuV();
			emgSeries.add(xValue, yValue);

			// Anotacion de la alarma del punto
			HolterAlarm alarm = data.getEffectivePointAlarm(point);
			// Only alarms enabled in the report preferences are annotated.
			if (alarm != HolterAlarm.NO_ALARM && data.getReportPreferences().isAlarmEnabled(alarm)) {
				double annotationXValue = xValue;
				// Each alarm type gets its own row, 6 units apart from 6 to 42, so markers of
				// different alarms at the same time stay apart; any other alarm is placed at 0.
				double annotationYValue = switch (alarm) {
					case CLENCHING -> 6;
					case LIGHT_GRINDING -> 12;
					case HEAVY_GRINDING -> 18;
					case BRACING_AND_THRUSTING -> 24;
					case SWALLOWING -> 30;
					case YAWNING -> 36;
					case CLENCHING_RHYTHMIC -> 42;
					default -> 0;
				};
				// The marker square is 4 by 4 display units, independent of the axis scale.
				double annotationWidth = 4;
				double annotationHeight = 4;
				Color annotationColor = getEMGChartAlarmColor(alarm);
				Drawable annotationDrawable = new RectDrawable(annotationColor);
				Stroke lineStroke = new BasicStroke(0.1f);

				annotations.add(new XYDrawableAnnotation(annotationXValue, annotationYValue, annotationWidth, annotationHeight, annotationDrawable));
				// The line runs from -1 to 70, past both ends of the 0 to 60 range, so it spans
				// the full plot height.
				annotations.add(new XYLineAnnotation(annotationXValue, -1, annotationXValue, 70, lineStroke, annotationColor));
			}
		}
		final XYSeriesCollection collection = new XYSeriesCollection();
		collection.addSeries(emgSeries);

		JFreeChart chart = createXYLineChart(null, "second", "uV rms", collection, VERTICAL, false, false, false);

		// The subtitle shows the frame start time on the left and "NNN - S" or "NNN - A" on the
		// right, so frame index 4 shows "005". The 2000-wide empty block in the centre pushes the
		// two texts to the edges.
		BlockContainer container = new BlockContainer(new BorderArrangement());
		container.add(new TextTitle(getDateTimeFormatter().format(frame.getInterval().getStart())), LEFT);
		container.add(new TextTitle(String.format("%03d - %s", frameIndex + 1, sleeping ? "S" : "A")), RIGHT);
		container.add(new EmptyBlock(2000, 0));
		CompositeTitle title = new CompositeTitle(container);
		chart.addSubtitle(title);

		applyChartTheme(chart);

		var plot = chart.getXYPlot();

		for (var annotation : annotations) {
			plot.addAnnotation(annotation);
		}

		var renderer = new XYLineAndShapeRenderer();
		// A dark red line with no point shapes.
		renderer.setSeriesPaint(0, Color.decode("#A13D2D"));
		renderer.setSeriesShapesVisible(0, false);
		plot.setRenderer(0, renderer);

		ValueAxis domainAxis = plot.getDomainAxis();
		// 30 seconds on x and 0 to 60 microvolts on y; higher values are clipped.
		domainAxis.setRange(0.0d, 30.0d);

		ValueAxis rangeAxis = plot.getRangeAxis();
		rangeAxis.setRange(0d, 60d);

		return chart;
	}

	/**
	 * Half-transparent red for parafunctions, half-transparent blue for swallowing and yawning,
	 * and white for anything else.
	 */
	private static Color getEMGChartAlarmColor(HolterAlarm alarm) {
		return switch (alarm) {
			case CLENCHING, LIGHT_GRINDING, HEAVY_GRINDING, BRACING_AND_THRUSTING, CLENCHING_RHYTHMIC -> new Color(255, 0, 0, 128);
			case SWALLOWING, YAWNING -> new Color(0, 0, 255, 128);
			default -> Color.WHITE;
		};
	}

	/**
	 * Sixth step: the report data is serialized with the app's ObjectMapper and embedded under
	 * "report-data", and the semeiotics picture, when present, is embedded separately as PNG
	 * bytes.
	 */
	private void includeReportData(PDDocument doc) throws IOException {
		LOG.debug("Including report data...");
		progress.nextStep();

		ObjectMapper mapper = createObjectMapper();
		byte[] bytes = mapper.writeValueAsBytes(data);

		embedData(doc, "report-data", bytes);

		BufferedImage picture = data.getSemeioticsData().getPicture();
		if (picture != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(picture, "PNG", baos);
			baos.close();
			embedData(doc, "report-data-semeiotics-picture", baos.toByteArray());
		}

		progress.setStepProgress(1, 1);
	}

	private void includeAppInfo(PDDocument doc) throws IOException {
		LOG.debug("Including app info...");
		progress.nextStep();

		ObjectMapper mapper = createObjectMapper();
		// Seventh step: embeds the serialized app version under "app-version".
		embedData(doc, "app-version", mapper.writeValueAsBytes(App.getAppVersion()));

		progress.setStepProgress(1, 1);
	}

	/**
	 * JFreeChart's DateTickUnit takes a java.text.DateFormat, so the charts get a SimpleDateFormat
	 * with the same 12- or 24-hour pattern as getTimeFormatter.
	 */
	private DateFormat getChartDateFormatter() {
		Locale locale = App.getConfig().getLocale();
		return new SimpleDateFormat(LocaleUtils.usesAmPm(locale) ? "hh:mm:ss a" : "HH:mm:ss");
	}

	/**
	 * Day/month/year followed by a time, 12-hour with AM/PM when the locale uses it, so the time
	 * part reads "02:07:09 PM" or "14:07:09".
	 */
	private DateTimeFormatter getDateTimeFormatter() {
		Locale locale = App.getConfig().getLocale();
		return DateTimeFormatter.ofPattern("dd/MM/uuuu " + (LocaleUtils.usesAmPm(locale) ? "hh:mm:ss a" : "HH:mm:ss"), locale);
	}

	/**
	 * Day, full month name in the locale's language, and year.
	 */
	private DateTimeFormatter getDateFormatter() {
		Locale locale = App.getConfig().getLocale();
		return DateTimeFormatter.ofPattern("dd MMMM uuuu", locale);
	}

	private DateTimeFormatter getTimeFormatter() {
		Locale locale = App.getConfig().getLocale();
		return DateTimeFormatter.ofPattern(LocaleUtils.usesAmPm(locale) ? "hh:mm:ss a" : "HH:mm:ss", locale);
	}

	/**
	 * Builds a fresh theme for each chart, with all fonts plain 10 point, white backgrounds, and
	 * black outline and range gridlines.
	 */
	private static void applyChartTheme(JFreeChart chart) {
		var theme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
		theme.setExtraLargeFont(theme.getExtraLargeFont().deriveFont(Font.PLAIN, 10f));
		theme.setLargeFont(theme.getLargeFont().deriveFont(Font.PLAIN, 10f));
		theme.setRegularFont(theme.getRegularFont().deriveFont(Font.PLAIN, 10f));
		theme.setChartBackgroundPaint(Color.white);
		theme.setPlotBackgroundPaint(Color.white);
		theme.setPlotOutlinePaint(Color.black);
		theme.setRangeGridlinePaint(Color.black);
		theme.apply(chart);
	}

	/**
	 * Hours are not wrapped at 24 and minutes are the remainder, so 7 hours 5 minutes gives "07 h
	 * 05 m".
	 */
	private static String getDurationAsString(Duration duration) {
		return String.format("%02d h %02d m", duration.toHours(), duration.toMinutesPart());
	}

	/**
	 * Both conversions use the system default zone, the same zone JFreeChart's Minute uses, so
	 * chart minutes line up with the local times in the frames.
	 */
	private static Date toDate(LocalDateTime dateTime) {
		return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	private static LocalDateTime toLocalDateTime(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Base for annotation drawables that paint in one fixed colour.
	 */
	private abstract static class BasicDrawable implements Drawable {

		private final Color color;

		public BasicDrawable(Color color) {
			this.color = color;
		}

		public Color getColor() {
			return color;
		}
	}

	private static class CircleDrawable extends BasicDrawable {

		public CircleDrawable(Color color) {
			super(color);
		}

		@Override
		public void draw(Graphics2D g2, Rectangle2D area) {
			// Fills a circle whose diameter is the area's shorter side, centred using only the
			// area's width and height, so it assumes the area starts at 0,0.
			double diameter = min(area.getWidth(), area.getHeight());
			g2.setColor(getColor());
			g2.fillOval((int) ((area.getWidth() / 2.0d) - (diameter / 2.0d)), (int) ((area.getHeight() / 2.0d) - (diameter / 2.0d)),
					(int) diameter, (int) diameter);
		}
	}

	private static class RectDrawable extends BasicDrawable {

		public RectDrawable(Color color) {
			super(color);
		}

		@Override
		public void draw(Graphics2D g2, Rectangle2D area) {
			g2.setColor(getColor());
			// Fills the whole area from 0,0, ignoring its x and y; as the XYDrawableAnnotation
			// marker it draws the 4 by 4 square on EMG charts.
			g2.fillRect(0, 0, (int) area.getWidth(), (int) area.getHeight());
		}
	}
}
