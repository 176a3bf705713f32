package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;
import com.brametra.diabruxo.util.time.TimeInterval;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * Represents the data to be used for report generation.
 */
@JsonDeserialize(builder = ReportData.Builder.class)
public class ReportData {
    /**
     * Centre data.
     */
    private final CentreInfo centreInfo;
    /**
     * Patient data.
     */
    private final PatientInfo patientInfo;
    /**
     * Semeiotics data.
     */
    private final SemeioticsData semeioticsData;
    /**
     * The analysis report parameters.
     */
    private final ReportPreferences reportPreferences;
    /**
     * Holter main frame parameters.
     */
    private final HolterFrame holterMainFrame;
    /**
     * Holter info of the patient.
     */
    private final HolterInfo holterInfo;


    /**
     * Report data builder.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * Will be used as report data centre info.
         */
        private CentreInfo centreInfo = CentreInfo.builder().build();
        /**
         * Will be used as report data patient info.
         */
        private PatientInfo patientInfo = PatientInfo.builder().build();
        /**
         * Will be used as report data semeiotics.
         */
        private SemeioticsData semeioticsData = SemeioticsData.builder().build();
        /**
         * Will be used as report data preferences.
         */
        private ReportPreferences reportPreferences = ReportPreferences.builder().build();
        /**
         * Will be used as report data main frame.
         */
        private HolterFrame holterMainFrame;
        /**
         * Will be used as report data holter info.
         */
        private HolterInfo holterInfo;

        /**
         * Constructs a builder with the given holter main frame and holter info.
         *
         * @param holterMainFrame the report main frame data.
         * @param holterInfo the report holter data.
         */
        public Builder(@JsonProperty("holterMainFrame") HolterFrame holterMainFrame,
            @JsonProperty("holterInfo") HolterInfo holterInfo) {
            // Goes through the setters so both values are null-checked. holterMainFrame must be
            // non-null before reportPreferences() runs, and because Jackson uses this constructor,
            // both properties are required in JSON.
            holterMainFrame(holterMainFrame);
            holterInfo(holterInfo);
        }

        /**
         * Constructs a builder with fields values are taken from the given record data.
         *
         * @param data data to obtain field values from.
         */
        public Builder(ReportData data) {
            // Copies references only. The preferences were already converted to date/time
            // intervals when first set, so they are not converted again.
            this.centreInfo = data.centreInfo;
            this.patientInfo = data.patientInfo;
            this.semeioticsData = data.semeioticsData;
            this.reportPreferences = data.reportPreferences;
            this.holterMainFrame = data.holterMainFrame;
            this.holterInfo = data.holterInfo;
        }


        public Builder centreInfo(CentreInfo centreInfo) {
            this.centreInfo = requireNonNull(centreInfo);
            return this;
        }

        public Builder patientInfo(PatientInfo patientInfo) {
            this.patientInfo = requireNonNull(patientInfo);
            return this;
        }

        public Builder semeioticsData(SemeioticsData semeioticsData) {
            this.semeioticsData = requireNonNull(semeioticsData);
            return this;
        }


        //Requires HolterMainFrame
        public Builder reportPreferences(ReportPreferences reportPreferences) {
            // Null preferences are rejected before any conversion starts.
            requireNonNull(reportPreferences);
            // Time-of-day intervals are anchored to the main frame's recording interval, while
            // date/time intervals pass through unchanged.
            Interval<LocalDateTime> analysisInterval = reportPreferences.getAnalysisInterval();
            // The cast through Object lets the compiler accept a check against TimeInterval on a
            // value declared as Interval<LocalDateTime>.
            if ((Object) analysisInterval instanceof TimeInterval) {
                analysisInterval = getDateTimeInterval((TimeInterval) (Object) analysisInterval,
                    holterMainFrame.getInterval());
            }

            // A fresh list is built and handed to the new preferences, so the input preferences
            // are never modified.
            List<Interval<LocalDateTime>> sleepIntervals = new LinkedList<>();
            for (Interval<?> sleepInterval : reportPreferences.getSleepIntervals()) {
                if (sleepInterval instanceof TimeInterval) {
                    sleepIntervals.add(
                        getDateTimeInterval((TimeInterval) sleepInterval,
                            holterMainFrame.getInterval()));
                }
                else {
                    // Anything that is neither a TimeInterval nor a DateTimeInterval throws
                    // ClassCastException here.
                    sleepIntervals.add((DateTimeInterval) sleepInterval);
                }
            }

            // Conversion uses the main frame held at this moment. A later holterMainFrame() call
            // does not redo it, so set the frame first.
            this.reportPreferences = ReportPreferences.builder(reportPreferences)
                .analysisInterval(analysisInterval)
                .sleepIntervals(sleepIntervals)
                .build();
            return this;
        }

        public Builder holterMainFrame(HolterFrame holterMainFrame) {
            this.holterMainFrame = requireNonNull(holterMainFrame);
            return this;
        }

        public Builder holterInfo(HolterInfo holterInfo) {
            this.holterInfo = requireNonNull(holterInfo);
            return this;
        }


        /**
         * Builds an immutable analysis record data.
         *
         * @return analysis immutable and valid record data.
         */
        public ReportData build() {
            return new ReportData(this);
        }
    }


    /**
     * Constructs a valid report data based on the given builder fields.
     *
     * @param builder builder to obtain the data field values from.
     */
    private ReportData(Builder builder) {
        this.centreInfo = builder.centreInfo;
        this.patientInfo = builder.patientInfo;
        this.semeioticsData = builder.semeioticsData;
        this.reportPreferences = builder.reportPreferences;
        this.holterMainFrame = builder.holterMainFrame;
        this.holterInfo = builder.holterInfo;
    }

    /**
     * Constructs a new builder for the report data with a given report info.
     *
     * @param holterMainFrame the report main frame data.
     * @param holterInfo the report holter data.
     * @return new builder for analysis report data.
     */
    public static Builder builder(HolterFrame holterMainFrame, HolterInfo holterInfo) {
        return new Builder(holterMainFrame, holterInfo);
    }

    /**
     * Constructs a new builder for the report data and initializes the builder with the given data.
     *
     * @param data the data prepared to base report on.
     * @return new builder for analysis report data with copy of the given data paramaters.
     */
    public static Builder builder(ReportData data) {
        return new Builder(data);
    }


    /**
     * @return centre information.
     */
    public CentreInfo getCentreInfo() {
        return centreInfo;
    }

    /**
     * @return patient information.
     */
    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    /**
     * @return the semeiotics data.
     */
    public SemeioticsData getSemeioticsData() {
        return semeioticsData;
    }


    /**
     * Gets the report preferences. The data is relative to LocalDateTime format.
     *
     * @return the report preferences (by DateTime format).
     */
    public ReportPreferences getReportPreferences() {
        return reportPreferences;
    }


    /**
     * @return the holter main frame.
     */
    public HolterFrame getHolterMainFrame() {
        return holterMainFrame;
    }

    /**
     * @return the holter info.
     */
    public HolterInfo getHolterInfo() {
        return holterInfo;
    }


    /**
     * These query methods are kept out of JSON output.
     */
    @JsonIgnore
    public HolterAlarm getEffectivePointAlarm(HolterPoint point) {
        // The point's date/time picks the inhibition rule: the sleep rule inside any sleep
        // interval and the awake rule everywhere else. An inhibited alarm reads as NO_ALARM.
        boolean isInhibited = isSleepingAt(point.getDateTime()) ?
            point.getAlarm().isSleepInhibited(point.getInhibitions()) :
            point.getAlarm().isAwakeInhibited(point.getInhibitions());
        return isInhibited ? HolterAlarm.NO_ALARM : point.getAlarm();
    }

    @JsonIgnore
    public boolean isSleepingAt(LocalDateTime instant) {
        // With no sleep intervals, every instant counts as awake.
        return reportPreferences.getSleepIntervals()
            .stream()
            .anyMatch(phaseInterval -> phaseInterval.contains(instant));
    }

    @JsonIgnore
    public boolean isAwakeAt(LocalDateTime instant) {
        return !isSleepingAt(instant);
    }


    @Override
    public String toString() {
        return "ReportData{" +
            "centreInfo=" + centreInfo +
            ", patientInfo=" + patientInfo +
            ", semeioticsData=" + semeioticsData +
            ", reportPreferences=" + reportPreferences +
            ", holterMainFrame=" + holterMainFrame +
            ", holterInfo=" + holterInfo +
            '}';
    }


    /**
     * Gets local date time interval object from time interval object.
     *
     * @param interval interval of times of day (start and end time) without date.
     * @param monitorInterval interval to contain a monitoring date/time interval.
     * @return date/time interval starting from the monitoring start date.
     */
    @Deprecated
    @JsonIgnore
    public static Interval<LocalDateTime> getDateTimeInterval(Interval<LocalTime> interval,
        Interval<LocalDateTime> monitorInterval) {

        LocalTime monitorStart = monitorInterval.getStart().toLocalTime();
        LocalTime monitorEnd = monitorInterval.getEnd().toLocalTime();
        LocalTime limitedStart = interval.getStart();
        LocalTime limitedEnd = interval.getEnd();

        // When the limit matches the recording start to the minute, the exact start time with its
        // seconds is used. For example, a recording start of 22:15:37 and a limit of 22:15 give
        // 22:15:37.
        LocalTime start = monitorStart.getHour() == limitedStart.getHour() &&
            monitorStart.getMinute() == limitedStart.getMinute() ? monitorStart : limitedStart;

        // The same rule applies to the end: a recording end of 06:40:12 and a limit of 06:40 give
        // 06:40:12.
        LocalTime end = monitorEnd.getHour() == limitedEnd.getHour() &&
            monitorEnd.getMinute() == limitedEnd.getMinute() ? monitorEnd : limitedEnd;

        // A limit shorter than one minute collapses to a zero-length interval at the chosen start.
        if (interval.getDuration().toMinutes() < 1L) {
            return DateTimeInterval.of(monitorInterval.getStart(), TimeInterval.of(start, start));
        }
        return DateTimeInterval.of(monitorInterval.getStart(), TimeInterval.of(start, end));
    }
}
