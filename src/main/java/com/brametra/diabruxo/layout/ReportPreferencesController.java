/*
 * Drives a report-setup step where the user chooses the analysis interval, which rows to include,
 * the alarm types and up to two sleep phases, and previews these choices on an area chart of the
 * recording. setReportPreferences stores the holter frame, copies the given preferences into the
 * controls and draws the chart. getReportPreferences reads the controls back into a
 * ReportPreferences. Listeners added in initialize redraw the chart whenever the limited-analysis
 * radio button, either sleep checkbox or any of the three interval pickers changes, and
 * updateChart does nothing until a frame has been set. Radio buttons and checkboxes carry their
 * policy or alarm as user data, which is how values are mapped to controls in both directions.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.HolterAlarm;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.data.ReportPreferences;
import com.brametra.diabruxo.util.LocaleUtils;
import com.brametra.diabruxo.util.control.DateTimeIntervalPicker;
import com.brametra.diabruxo.util.control.StepController;
import com.brametra.diabruxo.util.time.Interval;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Report preferences form controller.
 * Users shall input preferences to generate reports.
 */
public class ReportPreferencesController implements Initializable, StepController {

    /**
     * Built once per controller from the configured locale. The pattern is day/month/year followed
     * by a 12-hour clock with an AM/PM marker when the locale uses AM/PM, or a 24-hour clock
     * otherwise.
     */
    private final DateTimeFormatter DATE_TIME_FORMATTER = createDateTimeFormatter();
    /**
     * Null until setReportPreferences runs. updateChart returns early while it is null, but the
     * interval helpers and conversion methods assume it is set.
     */
    private HolterFrame holterMainFrame;

    @FXML private VBox analysisTypeNode;
    @FXML private ToggleGroup analysisTypeGroup;
    @FXML private RadioButton analysisTypeBothRadioButton;
    @FXML private RadioButton analysisTypeSleepRadioButton;
    @FXML private RadioButton analysisTypeAwakeRadioButton;

    @FXML private Node analysisIntervalNode;
    @FXML private RadioButton analysisCompleteRadioButton;
    @FXML private RadioButton analysisLimitedRadioButton;
    @FXML private DateTimeIntervalPicker analysisIntervalPicker;

    @FXML private Node alarmsNode;
    @FXML private CheckBox clenchingCheckBox;
    @FXML public CheckBox clenchingRhythmicCheckBox;
    @FXML private CheckBox lightGrindingCheckBox;
    @FXML private CheckBox heavyGrindingCheckBox;
    @FXML private CheckBox bracingCheckBox;
    @FXML private CheckBox swallowingCheckBox;
    @FXML private CheckBox yawningCheckBox;

    @FXML private VBox showRowsNode;
    @FXML private ToggleGroup showRowsGroup;
    @FXML private RadioButton bruxismOnlyRadioButton;
    @FXML private RadioButton activitiesOnlyRadioButton;
    @FXML private RadioButton allRadioButton;

    @FXML private CheckBox sleepPhase1CheckBox;
    @FXML private CheckBox sleepPhase2CheckBox;
    @FXML private DateTimeIntervalPicker sleepPhase1IntervalPicker;
    @FXML private DateTimeIntervalPicker sleepPhase2IntervalPicker;

    @FXML private AreaChart<Number, Number> areaChart;
    @FXML private Label chartStartTimeLabel;
    @FXML private Label chartEndTimeLabel;

    /**
     * The listeners registered here also fire while setReportPreferences fills the controls, so
     * every programmatic change there triggers a redraw. By that point the frame has already been
     * stored.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initAnalysisIntervalControls();
        initIncludeRowPolicyControls();
        initAlarmsControls();
        initSleepPhasesControls();
    }

    private void initAnalysisIntervalControls() {
        // analysis limited controls
        analysisLimitedRadioButton.selectedProperty().addListener((observable, oldValue, newValue) -> updateChart());
        // The binding keeps the picker disabled unless limited analysis is selected, so the user
        // cannot edit an interval that would be ignored.
        analysisIntervalPicker.disableProperty().bind(analysisLimitedRadioButton.selectedProperty().not());
        analysisIntervalPicker.valueProperty().addListener((observable, oldValue, newValue) -> updateChart());
        // Uses the same locale test as the formatter, so the picker and the chart labels agree on
        // 12-hour or 24-hour display.
        analysisIntervalPicker.setAmPmEnabled(LocaleUtils.usesAmPm(App.getConfig().getLocale()));
    }

    private void initIncludeRowPolicyControls() {
        // include rows controls
        bruxismOnlyRadioButton.setUserData(ReportPreferences.IncludeRowPolicy.ONLY_BRUXISMS);
        activitiesOnlyRadioButton.setUserData(ReportPreferences.IncludeRowPolicy.ONLY_ACTIVITIES);
        allRadioButton.setUserData(ReportPreferences.IncludeRowPolicy.ALL);
    }

    private void initAlarmsControls() {
        // bind each alarm checkbox to its alarm
        clenchingCheckBox.setUserData(HolterAlarm.CLENCHING);
        clenchingRhythmicCheckBox.setUserData(HolterAlarm.CLENCHING_RHYTHMIC);
        lightGrindingCheckBox.setUserData(HolterAlarm.LIGHT_GRINDING);
        heavyGrindingCheckBox.setUserData(HolterAlarm.HEAVY_GRINDING);
        bracingCheckBox.setUserData(HolterAlarm.BRACING_AND_THRUSTING);
        swallowingCheckBox.setUserData(HolterAlarm.SWALLOWING);
        yawningCheckBox.setUserData(HolterAlarm.YAWNING);
    }

    private void initSleepPhasesControls() {
        // sleep phases controls
        sleepPhase1CheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> updateChart());
        sleepPhase2CheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> updateChart());
        // Each sleep picker is enabled only while its checkbox is checked, which mirrors the
        // isSleepPhaseNEnabled checks in getSleepIntervals.
        sleepPhase1IntervalPicker.disableProperty().bind(sleepPhase1CheckBox.selectedProperty().not());
        sleepPhase2IntervalPicker.disableProperty().bind(sleepPhase2CheckBox.selectedProperty().not());
        sleepPhase1IntervalPicker.setAmPmEnabled(LocaleUtils.usesAmPm(App.getConfig().getLocale()));
        sleepPhase2IntervalPicker.setAmPmEnabled(LocaleUtils.usesAmPm(App.getConfig().getLocale()));
        sleepPhase1IntervalPicker.valueProperty().addListener((observable, oldValue, newValue) -> updateChart());
        sleepPhase2IntervalPicker.valueProperty().addListener((observable, oldValue, newValue) -> updateChart());
    }

    /**
     * This is the single list used to read and restore alarms. A checkbox missing from it is
     * ignored by getEnabledAlarms and setReportPreferences, even if it was given user data in
     * initAlarmsControls.
     */
    private List<CheckBox> getAlarmCheckboxes() {
        return List.of(
                clenchingCheckBox, clenchingRhythmicCheckBox,
                lightGrindingCheckBox, heavyGrindingCheckBox,
                bracingCheckBox, swallowingCheckBox,
                yawningCheckBox
        );
    }

    /**
     * No field on this page is validated, so the user can always move past this step.
     */
    @Override
    public boolean isStepComplete() {
        // this page is always complete
        return true;
    }

    /**
     * Updates chart according to user preferences.
     */
    private void updateChart() {
        // Clearing happens before the null check, so the chart is empty both when no frame is set
        // and at the start of every redraw.
        areaChart.getData().clear();
        if(holterMainFrame == null) {
            return;
        }

        double maxYValue = 0;
        XYChart.Series<Number, Number> series = createAndAddNamedSeries(areaChart, "data");
        // The recording is cut into 5-minute frames, and each frame becomes one point at its start
        // time whose value is the mean EMG of its points. A frame with no points plots as 0.
        List<HolterFrame> holterFrames = holterMainFrame.split(Duration.ofMinutes(5));
        for(HolterFrame frame : holterFrames) {
            double xValue = convertDateTimeToNumber(frame.getInterval().getStart());
            double yValue = frame.getPoints().stream()
                    .mapToDouble(HolterPoint::getEMGuV)
                    .average()
                    .orElse(0d);
            maxYValue = Math.max(maxYValue, yValue);
            series.getData().add(new XYChart.Data<>(xValue, yValue));
        }
        // Truncates to a whole number and then adds one. A peak of 3.7 gives 4, a peak of 4.0
        // gives 5, and an empty or all-zero chart gives 1, so the y axis upper bound is never 0.
        maxYValue = 1 + (int)maxYValue;

        // paint intervals excluded from analysis
        for (Interval<LocalDateTime> interval : getShadowedIntervals()) {
            // Each excluded interval becomes its own two-point series at full chart height, which
            // draws a shaded band from its start to its end.
            XYChart.Series<Number, Number> intervalSeries = createAndAddNamedSeries(areaChart, "analysis-interval");
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(interval.getStart()), maxYValue));
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(interval.getEnd()), maxYValue));
        }

        // paint sleep intervals
        for (Interval<LocalDateTime> sleepInterval : getSleepIntervals()) {
            // Sleep bands are drawn at 1/14 of the chart height. For example, when maxYValue is 14
            // the band is 1 unit tall, so it stays low and does not hide the EMG curve.
            XYChart.Series<Number, Number> intervalSeries = createAndAddNamedSeries(areaChart, "sleep-interval");
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(sleepInterval.getStart()), maxYValue / 14));
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(sleepInterval.getEnd()), maxYValue / 14));
        }

        // paint awake intervals
        for (Interval<LocalDateTime> awakeInterval : getAwakeIntervals()) {
            // The awake intervals are the parts of the recording not covered by sleep, so sleep
            // and awake bands together span the monitored interval.
            XYChart.Series<Number, Number> intervalSeries = createAndAddNamedSeries(areaChart, "awake-interval");
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(awakeInterval.getStart()), maxYValue / 14));
            intervalSeries.getData().add(new XYChart.Data<>(convertDateTimeToNumber(awakeInterval.getEnd()), maxYValue / 14));
        }

        // update y axis
        NumberAxis yAxis = (NumberAxis)areaChart.getYAxis();
        // Fixing the y axis to run from 0 to maxYValue keeps the shaded bands at the heights
        // computed above, instead of letting auto-ranging rescale them.
        yAxis.setAutoRanging(false);
        yAxis.setLowerBound(0D);
        yAxis.setUpperBound(maxYValue);

        // update x axis
        NumberAxis xAxis = (NumberAxis)areaChart.getXAxis();
        xAxis.setAutoRanging(false);
        // The x axis spans exactly the monitored interval. Because values are measured from its
        // start, an 8-hour recording runs from 0 to 28,800,000 ms.
        xAxis.setLowerBound(convertDateTimeToNumber(holterMainFrame.getInterval().getStart()));
        xAxis.setUpperBound(convertDateTimeToNumber(holterMainFrame.getInterval().getEnd()));
        // Tick labels would show raw millisecond offsets, so they are hidden and the two labels
        // below show the real start and end times.
        xAxis.setTickLabelsVisible(false);
        areaChart.setLegendVisible(false);

        // turn animations off
        areaChart.setAnimated(false);

        // update chart labels
        chartStartTimeLabel.setText(DATE_TIME_FORMATTER.format(holterMainFrame.getInterval().getStart()));
        chartEndTimeLabel.setText(DATE_TIME_FORMATTER.format(holterMainFrame.getInterval().getEnd()));
    }

    /**
     * Gets areas on chart that are not included in analysis mode.
     * @return intervals in this list will be shadowed
     */
    private List<Interval<LocalDateTime>> getShadowedIntervals() {
        // subtract analysis interval from holter interval
        Interval<LocalDateTime> monitorInterval = holterMainFrame.getInterval();
        // In complete mode the analysis interval equals the monitored interval, so the difference
        // has nothing to shade.
        Interval<LocalDateTime> analysisInterval = isAnalysisIntervalComplete() ?
                monitorInterval :
                analysisIntervalPicker.getValue();

        // Whatever remains of the recording outside the analysis interval is returned for shading.
        return monitorInterval.difference(analysisInterval);
    }

    private XYChart.Series<Number, Number> createAndAddNamedSeries(XYChart<Number, Number> chart, String name) {
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        // Inserting at index 0 places each newly added series first in the chart's data list,
        // ahead of every series added before it.
        chart.getData().add(0, series);
        series.setName(name);
        // The "series-" + name style class lets a stylesheet target each kind, for example
        // "series-sleep-interval".
        series.getNode().getStyleClass().add("series-" + name);
        return series;
    }

    /**
     * Converts absolute date-time to chart x value.
     * Assumes that current holter interval is not null.
     * @param dateTime absolute date-time
     * @return chart x value as milliseconds since the start of the holter interval
     */
    private double convertDateTimeToNumber(LocalDateTime dateTime) {
        // The result is in milliseconds from the recording start. A time 90 seconds after the
        // start gives 90000.0, and times before the start give negative values.
        return Duration.between(holterMainFrame.getInterval().getStart(), dateTime).toMillis();
    }

    /**
     * Converts chart x value to absolute date-time.
     * Assumes that current holter interval is not null.
     * @param number chart x value as milliseconds since the start of the holter interval
     * @return absolute date-time
     */
    private LocalDateTime convertNumberToDateTime(Number number) {
        // longValue truncates any fractional milliseconds before adding them to the recording
        // start.
        return holterMainFrame.getInterval().getStart().plus(number.longValue(), ChronoUnit.MILLIS);
    }

    /**
     * Report preferences selected by user.
     * @return report preferences
     */
    public ReportPreferences getReportPreferences() {
        // A row-policy toggle must be selected, because the cast reads user data from the selected
        // toggle of showRowsGroup.
        return ReportPreferences.builder()
                .analysisInterval(getAnalysisInterval())
                .includeRowPolicy((ReportPreferences.IncludeRowPolicy)showRowsGroup.getSelectedToggle().getUserData())
                .sleepIntervals(getSleepIntervals())
                .enabledAlarms(getEnabledAlarms())
                .build();
    }

    /**
     * Checks which alarms has been checked by users.
     * @return enabled alarms
     */
    private Set<HolterAlarm> getEnabledAlarms() {
        // Only checked boxes are kept, and each one is mapped to the alarm stored as its user data
        // in initAlarmsControls.
        return getAlarmCheckboxes().stream()
                .filter(CheckBox::isSelected)
                .map(checkBox -> (HolterAlarm)checkBox.getUserData())
                .collect(Collectors.toSet());
    }

    /**
     * Gets sleep intervals selected by users.
     * @return list of intervals considered as "sleep"
     */
    private List<Interval<LocalDateTime>> getSleepIntervals() {
        // Phase 1 is added before phase 2. This is the order setReportPreferences expects when it
        // restores index 0 to phase 1 and index 1 to phase 2.
        List<Interval<LocalDateTime>> sleepIntervals = new LinkedList<>();
        if(isSleepPhase1Enabled()) {
            sleepIntervals.add(sleepPhase1IntervalPicker.getValue());
        }
        if(isSleepPhase2Enabled()) {
            sleepIntervals.add(sleepPhase2IntervalPicker.getValue());
        }
        return Interval.distinct(sleepIntervals);
    }

    /**
     * Gets intervals considered as "awake".
     * @return list of intervals considered as "awake"
     */
    private List<Interval<LocalDateTime>> getAwakeIntervals() {
        // Requires a frame to be set, because the awake intervals are computed within the
        // recording interval.
        return holterMainFrame.getInterval().difference(getSleepIntervals());
    }

    /**
     * Gets analysis interval selected by user.
     * @return analysis interval
     */
    private Interval<LocalDateTime> getAnalysisInterval() {
        // Complete mode means the whole recording is analysed, whatever the disabled picker still
        // holds.
        return isAnalysisIntervalComplete() ?
                holterMainFrame.getInterval() :
                analysisIntervalPicker.getValue();
    }

    public boolean isAnalysisIntervalComplete() {
        return analysisCompleteRadioButton.isSelected();
    }

    public boolean isSleepPhase1Enabled() {
        return sleepPhase1CheckBox.isSelected();
    }

    public boolean isSleepPhase2Enabled() {
        return sleepPhase2CheckBox.isSelected();
    }

    /**
     * Sets preferences for a report. Such preferences are applied in given holter frame.
     * @param holterMainFrame holter frame relative to report preferences
     * @param preferences report preferences
     */
    public void setReportPreferences(HolterFrame holterMainFrame, ReportPreferences preferences) {
        // The frame is stored before any control is touched, because the listeners fired by the
        // updates below call updateChart, which reads it.
        this.holterMainFrame = Objects.requireNonNull(holterMainFrame);

        // analysis interval
        analysisIntervalPicker.setValue(holterMainFrame.getInterval());
        // The analysis picker is reset to the whole recording and limited to it, before any stored
        // interval is applied.
        analysisIntervalPicker.setLimit(holterMainFrame.getInterval());

        // A stored interval that covers the whole recording is shown as complete analysis. Any
        // narrower interval selects limited mode and loads that interval into the picker.
        if(preferences.getAnalysisInterval().contains(holterMainFrame.getInterval())) {
            analysisCompleteRadioButton.setSelected(true);
        } else {
            analysisLimitedRadioButton.setSelected(true);
            analysisIntervalPicker.setValue(preferences.getAnalysisInterval());
        }

        // include row policy
        setSelectedIncludeRowPolicy(preferences.getIncludeRowPolicy());

        // this holter interval is valid for both sleep intervals
        sleepPhase1IntervalPicker.setLimit(holterMainFrame.getInterval());
        // Both sleep pickers default to the whole recording, so an unused phase still holds a
        // value inside the limit.
        sleepPhase1IntervalPicker.setValue(holterMainFrame.getInterval());
        sleepPhase2IntervalPicker.setLimit(holterMainFrame.getInterval());
        sleepPhase2IntervalPicker.setValue(holterMainFrame.getInterval());

        // With no stored sleep intervals, phase 1 is checked and covers the whole recording.
        if(preferences.getSleepIntervals().size() == 0) {
            // if no sleep phases, then use global interval as sleep phase 1
            Interval<LocalDateTime> interval = holterMainFrame.getInterval();
            sleepPhase1CheckBox.setSelected(true);
            sleepPhase1IntervalPicker.setValue(interval);
        }

        if(preferences.getSleepIntervals().size() > 0) {
            Interval<LocalDateTime> interval = preferences.getSleepIntervals().get(0);
            sleepPhase1CheckBox.setSelected(true);
            sleepPhase1IntervalPicker.setValue(interval);
        }

        // Only the first two stored sleep intervals are loaded into controls, and any later ones
        // are not shown.
        if(preferences.getSleepIntervals().size() > 1) {
            Interval<LocalDateTime> interval = preferences.getSleepIntervals().get(1);
            sleepPhase2CheckBox.setSelected(true);
            sleepPhase2IntervalPicker.setValue(interval);
        }

        // alarms
        for(CheckBox checkBox : getAlarmCheckboxes()) {
            HolterAlarm alarm = (HolterAlarm)checkBox.getUserData();
            // Each checkbox is set from its own alarm, so alarms that are not enabled are
            // unchecked as well as enabled ones checked.
            checkBox.setSelected(preferences.isAlarmEnabled(alarm));
        }

        // Redraws once at the end, so the chart reflects the loaded state even if no listener
        // fired because no value actually changed.
        updateChart();
    }

    public void setSelectedIncludeRowPolicy(ReportPreferences.IncludeRowPolicy policy) {
        // Matching uses reference equality on the enum constant. If no toggle carries the policy,
        // the current selection is left unchanged.
        showRowsGroup.getToggles().stream()
                .filter(toggle -> toggle.getUserData() == policy)
                .findAny()
                .ifPresent(toggle -> toggle.setSelected(true));
    }

    private DateTimeFormatter createDateTimeFormatter() {
        Locale locale = App.getConfig().getLocale();
        // For example, a 24-hour locale formats a time as 31/12/2024 23:05:09.
        return DateTimeFormatter.ofPattern(
                "dd/MM/uuuu " + (LocaleUtils.usesAmPm(locale) ? "hh:mm:ss a" : "HH:mm:ss"),
                locale
        );
    }
}
