package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static java.util.Objects.requireNonNull;

/**
 * Represents analysis parameters that can be applied on the holter data.
 */
@JsonDeserialize(builder = ReportPreferences.Builder.class)
public class ReportPreferences {
    /**
     * Defines rows we have chosen to include in report according to its activities level.
     */
    public enum IncludeRowPolicy { ONLY_BRUXISMS, ONLY_ACTIVITIES, ALL }


    /**
     * The analysis duration interval.
     */
    private final Interval<LocalDateTime> analysisInterval;
    /**
     * Rows to include in the report.
     */
    private final IncludeRowPolicy includeRowPolicy;
    /**
     * The sleep or rest intervals.
     */
    private final List<Interval<LocalDateTime>> sleepIntervals;
    /**
     * The monitored alarms.
     */
    private final Set<HolterAlarm> enabledAlarms;


    /**
     * Analysis report preferences builder.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
        /**
         * Will be used as analysis report preferences analysis interval.
         */
        private Interval<LocalDateTime> analysisInterval =
            DateTimeInterval.of(LocalDateTime.MIN, LocalDateTime.MAX);
        /**
         * Will be used as analysis report preferences include rows policy.
         */
        private IncludeRowPolicy includeRowPolicy = IncludeRowPolicy.ONLY_BRUXISMS;
        /**
         * Will be used as record preferences sleep intervals.
         */
        private List<Interval<LocalDateTime>> sleepIntervals = new LinkedList<>();
        /**
         * Will be used as the enabled alarms.
         */
        private Set<HolterAlarm> enabledAlarms = EnumSet.copyOf(HolterAlarm.getParaFunctions());


        /**
         * Defaults are no analysis limit (MIN to MAX), only bruxism rows, no sleep intervals, and
         * the para-function alarms enabled. Unknown JSON properties are skipped rather than
         * failing.
         */
        public Builder() { }

        /**
         * Constructs a new builder using parameters of a given report preferences.
         *
         * @param reportPreferences report preferences to get its parameters.
         */
        public Builder(ReportPreferences reportPreferences) {
            analysisInterval = reportPreferences.analysisInterval;
            includeRowPolicy = reportPreferences.includeRowPolicy;
            // Copied into a new list because the source holds a read-only list; the builder can
            // then change its own copy.
            sleepIntervals = new LinkedList<>(reportPreferences.sleepIntervals);
            // Clears the builder's own EnumSet, which its initializer filled, and refills it,
            // rather than adopting the source's read-only set, on which enableAlarm() and
            // disableAlarm() would throw.
            enabledAlarms.clear();
            enabledAlarms.addAll(reportPreferences.enabledAlarms);
        }


        public ReportPreferences build() {
            return new ReportPreferences(this);
        }


        /**
         * Sets preferences analysis interval with given date/time analysis interval parameter.
         *
         * @param analysisInterval will be used as preferences date/time analysis interval.
         * @return builder valid for new analysis report preferences data.
         */
        @JsonAlias(value = {"limitedInterval"})
        public Builder analysisInterval(Interval<LocalDateTime> analysisInterval) {
            // Null is ignored, not rejected: an explicit JSON null or a null argument keeps the
            // previous interval, which by default is the unlimited one. JSON may also name this
            // property limitedInterval.
            if (analysisInterval != null) {
                this.analysisInterval = requireNonNull(analysisInterval);
            }
            return this;
        }

        /**
         * Sets preferences include row policy.
         *
         * @param includeRowPolicy will be used as preferences include row policy.
         * @return builder valid for new analysis report preferences data.
         */
        public Builder includeRowPolicy(IncludeRowPolicy includeRowPolicy) {
            // Null is rejected; a JSON null for this property fails deserialization.
            this.includeRowPolicy = requireNonNull(includeRowPolicy);
            return this;
        }

        /**
         * Sets preferences sleep intervals with given date/time intervals parameter.
         *
         * @param sleepIntervals will be used as preferences date/time sleep intervals.
         * @return builder valid for new analysis report preferences data.
         */
        public Builder sleepIntervals(List<Interval<LocalDateTime>> sleepIntervals) {
            this.sleepIntervals = requireNonNull(sleepIntervals);
            return this;
        }


        public Builder enableAlarm(HolterAlarm alarm) {
            // Adds to the set currently held, which after enabledAlarms() is the caller's set and
            // must accept changes.
            this.enabledAlarms.add(requireNonNull(alarm));
            return this;
        }

        public Builder disableAlarm(HolterAlarm alarm) {
            this.enabledAlarms.remove(requireNonNull(alarm));
            return this;
        }

        /**
         * Replaces the whole set; later enableAlarm() and disableAlarm() calls modify this set.
         */
        public Builder enabledAlarms(Set<HolterAlarm> enabledAlarms) {
            this.enabledAlarms = requireNonNull(enabledAlarms);
            return this;
        }
    }


    /**
     * Construct a valid report preferences data using builder values.
     *
     * @param builder builder with parameters to be constructed on.
     */
    private ReportPreferences(Builder builder) {
        this.analysisInterval = builder.analysisInterval;
        this.includeRowPolicy = builder.includeRowPolicy;
        // Read-only copies of the builder's list and set, so later builder changes do not show
        // through. The getters return these copies, so callers cannot modify them.
        this.sleepIntervals = Collections.unmodifiableList(new LinkedList<>(builder.sleepIntervals));
        this.enabledAlarms = Collections.unmodifiableSet(new TreeSet<>(builder.enabledAlarms));
    }


    /**
     * Instantiates a new builder for report preferences construction initialized
     * with default parameters.
     *
     * @return new report data preferences builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Instantiates a new builder for report preferences construction initialized
     * with the parameters of the given report preferences.
     *
     * @param reportPreferences report preferences to base on.
     * @return new builder for report preferences construction.
     */
    public static Builder builder(ReportPreferences reportPreferences) {
        return new Builder(reportPreferences);
    }


    /**
     * Gets preferences analysis date/time analysis interval.
     * The date/time interval limits the analysis to it.
     *
     * @return preferences date/time interval.
     */
    public Interval<LocalDateTime> getAnalysisInterval() {
        return analysisInterval;
    }


    /**
     * @return the policy for rows to be included in the report.
     */
    public IncludeRowPolicy getIncludeRowPolicy() {
        return includeRowPolicy;
    }


    /**
     * Gets preferences date/time sleep intervals.
     *
     * @return preferences date/time sleep intervals.
     */
    public List<Interval<LocalDateTime>> getSleepIntervals() {
        return sleepIntervals;
    }


    /**
     * Checks whether the specified alarm is in the enabled alarm set.
     *
     * @param alarm alarm to check whether it is in the enabled alarm set.
     * @return {@code true}, if the alarm is in the enabled alarms set, {@code false} otherwise.
     */
    @JsonIgnore
    public boolean isAlarmEnabled(HolterAlarm alarm) {
        // Membership only: an alarm that was disabled or never added returns false.
        return enabledAlarms.contains(alarm);
    }

    /**
     * @return the enabled alarms.
     */
    public Set<HolterAlarm> getEnabledAlarms() {
        return enabledAlarms;
    }


    @Override
    public String toString() {
        return "ReportPreferences{" +
            "analysisInterval=" + analysisInterval +
            ", includeRowPolicy=" + includeRowPolicy +
            ", sleepIntervals=" + sleepIntervals +
            ", enabledAlarms=" + enabledAlarms +
            '}';
    }
}
