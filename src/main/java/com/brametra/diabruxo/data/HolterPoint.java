package com.brametra.diabruxo.data;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * Represents an observation or a measurement of a specific point in holter time, mainly to use for
 * counters usage.
 */
public class HolterPoint implements Comparable<HolterPoint> {
    /**
     * Conversion factor between micro volts and EMG points: points = uV * factor.
     */
    public static final double EMG_CON_UV = 72.174375;

    /**
     * Holter point date/time.
     */
    private final LocalDateTime dateTime;
    /**
     * This point alarm.
     */
    private final HolterAlarm alarm;
    /**
     * This point alarms inhibitions.
     */
    private final Set<HolterInhibition> inhibitions;
    /**
     * EMG points.
     */
    private final int emgPoints;
    /**
     * Energy points.
     */
    private final int energyPoints;
    /**
     * If the patient is chewing.
     */
    private final boolean chewing;


    /**
     * Builder for {@link HolterPoint}.
     */
    public static class Builder {
        /**
         * Will be used as holter point starting date/time.
         */
        private final LocalDateTime dateTime;
        /**
         * This point alarm to set to builder.
         */
        private HolterAlarm alarm = HolterAlarm.NO_ALARM;
        /**
         * This point alarms inhibitions set to builder.
         */
        private Set<HolterInhibition> inhibitions = EnumSet.noneOf(HolterInhibition.class);
        /**
         * This point EMG points.
         */
        private int emgPoints = 0;
        /**
         * This point energy points initial value.
         */
        private int energyPoints = 0;
        /**
         * This point chewing status.
         */
        private boolean chewing = false;


        /**
         * Constructs a builder with a given date/time and default field values.
         *
         * @param dateTime holter point date/time, not null.
         */
        public Builder(LocalDateTime dateTime) {
            // Only this constructor takes a date/time from outside, so every built point has a
            // non-null date/time, which the comparator relies on.
            this.dateTime = requireNonNull(dateTime);
        }

        /**
         * Constructs a builder using the parameters of a valid holter point.
         *
         * @param point point to set all of his parameters.
         */
        public Builder(HolterPoint point) {
            // Copies every field, including the deprecated energy points, so an unchanged copy
            // equals its source. The inhibitions go into the builder's own set, not the point's.
            // A null point throws NullPointerException on the first field access.
            this.dateTime = point.dateTime;
            this.alarm = point.alarm;
            this.inhibitions.addAll(point.inhibitions);
            this.emgPoints = point.emgPoints;
            this.energyPoints = point.energyPoints;
            this.chewing = point.chewing;
        }

        /**
         * Builds an immutable valid holter point with builder's values.
         *
         * @return new immutable valid holter point.
         */
        public HolterPoint build() {
            return new HolterPoint(this);
        }

        /**
         * Sets the holter point alarm to builder.
         *
         * @param alarm alarm as field value
         * @return builder with alarm field value to be built.
         */
        public Builder alarm(HolterAlarm alarm) {
            // Null is rejected so the alarm never needs a null check; NO_ALARM is the value for no
            // alarm.
            this.alarm = requireNonNull(alarm);
            return this;
        }

        /**
         * Sets the holter point inhibitions to builder.
         *
         * @param inhibitions inhibitions as field value
         * @return builder with alarms inhibitions field value to be built.
         */
        public Builder inhibitions(Set<HolterInhibition> inhibitions) {
            this.inhibitions = requireNonNull(inhibitions);
            return this;
        }

        /**
         * Sets an inhibition to the builder.
         *
         * @param inhibition inhibition to be set.
         * @return builder with alarms inhibition added.
         */
        public Builder inhibition(HolterInhibition inhibition) {
            // Adds to whichever set is currently held: the default EnumSet, or the set last passed
            // to inhibitions(), which must then accept additions.
            this.inhibitions.add(requireNonNull(inhibition));
            return this;
        }

        /**
         * Sets an EMG value to builder.
         *
         * @param emgPoints emg point value as field value
         * @return builder with emg points field value to be built.
         */
        public Builder emgPoints(int emgPoints) {
            // No range check: zero marks the point as detached, and negative values are kept as
            // given.
            this.emgPoints = emgPoints;
            return this;
        }

        /**
         * Sets an energy value to builder.
         *
         * @param energyPoints energy point value as field value
         * @return builder with energy points field value to be built.
         */
        @Deprecated
        public Builder energyPoints(int energyPoints) {
            this.energyPoints = energyPoints;
            return this;
        }

        /**
         * Sets a chewing status to builder.
         *
         * @param chewing {@code true} will set chewing status to on, {@code false} otherwise.
         * @return builder with chewing field value to be built.
         */
        public Builder chewing(boolean chewing) {
            this.chewing = chewing;
            return this;
        }
    }


    /**
     * Constructs an immutable holter point with a given description.
     *
     * @param builder provide the parameters to be used with.
     */
    private HolterPoint(Builder builder) {
        dateTime = builder.dateTime;
        alarm = builder.alarm;
        inhibitions = EnumSet.noneOf(HolterInhibition.class);
        inhibitions.addAll(builder.inhibitions);
        emgPoints = builder.emgPoints;
        energyPoints = builder.energyPoints;
        chewing = builder.chewing;
    }

    /**
     * Gets a holter point builder starting from a given date/time.
     *
     * @param dateTime holter point generation date/time.
     * @return valid holter point builder.
     */
    public static Builder builder(LocalDateTime dateTime) {
        return new Builder(dateTime);
    }

    /**
     * Gets a holter point builder initialize with values of a given holter point.
     *
     * @param point point to copy fields values into builder.
     * @return builder with values copied from point.
     */
    public static Builder builder(HolterPoint point) {
        return new Builder(point);
    }


    /**
     * @return holter point date/time.
     */
    public LocalDateTime getDateTime() {
        return dateTime;
    }

    /**
     * @return the alarm of the point.
     */
    public HolterAlarm getAlarm() {
        return alarm;
    }

    /**
     * @return the set of inhibitions in the point.
     */
    public Set<HolterInhibition> getInhibitions() {
        return inhibitions;
    }

    /**
     * @return the EMG data regarding the designated point.
     */
    public int getEMGPoints() {
        return emgPoints;
    }

    /**
     * @return the EMG data regarding the designated point, in micro volts.
     */
    public double getEMGuV() {
        return pointsToMicroVolt(emgPoints);
    }

    /**
     * The energy of the designated point.
     *
     * @return energy points.
     */
    @Deprecated
    public int getEnergyPoints() {
        return energyPoints;
    }

    /**
     * Indicates that the patient chewing.
     *
     * @return {@code true}, if patient is chewing, {@code false} otherwise.
     */
    public boolean isChewing() {
        return chewing;
    }

    /**
     * @return {@code true}, if the point has no EMG signal.
     */
    public boolean isDetached() {
        // Zero is also the builder default, so a point built without EMG points counts as
        // detached.
        return emgPoints == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HolterPoint point = (HolterPoint) o;

        // Deprecated energy points still take part, so two points that differ only there are not
        // equal. hashCode uses the same six fields.
        return emgPoints == point.emgPoints &&
                energyPoints == point.energyPoints &&
                chewing == point.chewing &&
                Objects.equals(dateTime, point.dateTime) &&
                alarm == point.alarm &&
                Objects.equals(inhibitions, point.inhibitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateTime, alarm, inhibitions, emgPoints, energyPoints, chewing);
    }

    @Override
    public int compareTo(HolterPoint o) {
        // Only date/time and EMG points are compared. Points equal in both but differing in alarm,
        // inhibitions or chewing compare as 0 while equals() is false, so a sorted set or map
        // keeps just one of them.
        return COMPARATOR.compare(this, o);
    }

    /**
     * Compares {@link HolterPoint} by its date/time and then by its EMG points.
     */
    private static final Comparator<HolterPoint> COMPARATOR =
            Comparator.comparing(HolterPoint::getDateTime)
                    .thenComparing(HolterPoint::getEMGPoints);

    @Override
    public String toString() {
        return "HolterPoint{" +
                "dateTime=" + dateTime +
                ", alarm=" + alarm +
                ", inhibitions=" + inhibitions +
                ", emgPoints=" + emgPoints +
                ", energyPoints=" + energyPoints +
                ", chewing=" + chewing +
                '}';
    }

    /**
     * Converts EMG points to micro volts.
     *
     * @param points points to convert.
     * @return points in micro volts.
     */
    public static double pointsToMicroVolt(int points) {
        // Plain division with no rounding: 7217 points give about 99.994 uV. Negative points give
        // negative micro volts.
        return points / EMG_CON_UV;
    }

    /**
     * Converts EMG micro volts to EMG points.
     *
     * @param microVolt microVolt to convert.
     * @return micro volt in EMG points.
     */
    public static int microVoltToPoints(double microVolt) {
        // The int cast truncates toward zero: 1.5 uV gives 108.26, stored as 108 points, and -1.5
        // uV gives -108. NaN becomes 0, and values past the int range clamp to Integer.MIN_VALUE
        // or Integer.MAX_VALUE.
        return (int) (microVolt * EMG_CON_UV);
    }
}
