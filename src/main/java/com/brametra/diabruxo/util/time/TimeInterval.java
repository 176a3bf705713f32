/*
 * Represents a time-of-day span that may run past midnight, which it marks by an end earlier than
 * its start. Most comparisons first lay both spans onto date-times around a fixed reference day
 * through getFakeStartDateTime, getFakeEndDateTime and getDayShift. They then take later starts,
 * earlier ends or the reverse, just as with date-times, and finally drop the date with
 * toLocalTime. contains on an instant instead compares the raw times, and Jackson builds instances
 * from start and end.
 */
package com.brametra.diabruxo.util.time;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class TimeInterval implements Interval<LocalTime> {

    /**
     * Equal start and end is a zero-length span, not a full day, since the end then stays on the
     * reference day.
     */
    private final LocalTime start;
    private final LocalTime end;

    private TimeInterval(LocalTime start, LocalTime end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public LocalTime getStart() {
        return start;
    }

    @Override
    public LocalTime getEnd() {
        return end;
    }

    @Override
    @JsonIgnore
    public boolean isConnected(Interval<LocalTime> interval) {
        Objects.requireNonNull(interval);
        LocalDateTime start = getFakeEndDateTime(interval).isAfter(getFakeStartDateTime(this)) ?
                getFakeStartDateTime(interval) :
                getFakeStartDateTime(this);
        LocalDateTime end = getFakeEndDateTime(interval).isAfter(getFakeEndDateTime(this)) ?
                getFakeEndDateTime(this) :
                getFakeEndDateTime(interval);
        // Spans whose shifted ends only touch count as connected.
        return !end.isBefore(start);
    }

    @Override
    @JsonIgnore
    public Interval<LocalTime> intersection(Interval<LocalTime> interval) {
        Objects.requireNonNull(interval);
        // Example: 22:00–02:00 with 01:00–03:00 shifts the latter to the next day, so the later
        // start 01:00 and the earlier end 02:00 give 01:00–02:00.
        LocalDateTime start = getFakeStartDateTime(interval).isAfter(getFakeStartDateTime(this)) ?
                getFakeStartDateTime(interval) :
                getFakeStartDateTime(this);
        LocalDateTime end = getFakeEndDateTime(interval).isAfter(getFakeEndDateTime(this)) ?
                getFakeEndDateTime(this) :
                getFakeEndDateTime(interval);
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Intervals are not connected!");
        }
        // Dropping the date leaves a result that spans midnight with an end before its start,
        // which is the wrap form.
        return new TimeInterval(start.toLocalTime(), end.toLocalTime());
    }

    @Override
    public Interval<LocalTime> merge(Interval<LocalTime> interval) {
        Objects.requireNonNull(interval);
        if (!isConnected(interval)) {
            throw new IllegalArgumentException("Intervals are not connected!");
        }

        // For the same pair, the earlier start 22:00 and the later end 03:00 give 22:00–03:00.
        LocalDateTime start = getFakeStartDateTime(interval).isBefore(getFakeStartDateTime(this)) ?
                getFakeStartDateTime(interval) :
                getFakeStartDateTime(this);
        LocalDateTime end = getFakeEndDateTime(interval).isAfter(getFakeEndDateTime(this)) ?
                getFakeEndDateTime(interval) :
                getFakeEndDateTime(this);

        return new TimeInterval(start.toLocalTime(), end.toLocalTime());
    }

    @Override
    public List<Interval<LocalTime>> difference(Interval<LocalTime> interval) {
        Objects.requireNonNull(interval);

        if (!isConnected(interval)) {
            return List.of(this);
        }
        List<Interval<LocalTime>> result = new LinkedList<>();
        // Bounds are compared shifted but the pieces use raw times, so 22:00–02:00 minus
        // 01:00–03:00 keeps only 22:00–01:00, itself a wrapped span.
        if (getFakeStartDateTime(this).isBefore(getFakeStartDateTime(interval))) {
            result.add(of(start, interval.getStart()));
        }
        if (getFakeEndDateTime(interval).isBefore(getFakeEndDateTime(this))) {
            result.add(of(interval.getEnd(), end));
        }
        return result;
    }

    @Override
    public List<Interval<LocalTime>> difference(List<Interval<LocalTime>> intervals) {
        Objects.requireNonNull(intervals);
        // Each subtracted span cuts every remaining piece in turn; an empty list returns just
        // this.
        List<Interval<LocalTime>> mins = List.of(this);
        for (Interval<LocalTime> interval : intervals) {
            List<Interval<LocalTime>> result = new LinkedList<>();
            for (Interval<LocalTime> min : mins) {
                result.addAll(min.difference(interval));
            }
            mins = result;
        }

        return mins;
    }

    @Override
    @JsonIgnore
    public boolean contains(LocalTime instant) {
        Objects.requireNonNull(instant);

        // Start is included and end excluded. A normal span needs the instant strictly between its
        // bounds, while a wrapped one holds instants before its end or after its start, so
        // 22:00–02:00 contains 23:00 and 01:00 but not 02:00 or 12:00. A zero-length span holds
        // only its start.
        return start.equals(instant) ||
                (start.isBefore(end) && start.isBefore(instant) && end.isAfter(instant)) ||
                (start.isAfter(end) && start.isAfter(instant) && end.isAfter(instant)) ||
                (start.isAfter(end) && start.isBefore(instant) && end.isBefore(instant));
    }

    @Override
    public boolean contains(Interval<LocalTime> interval) {
        return false;
    }

    @Override
    @JsonIgnore
    public Duration getDuration() {
        // getDayShift of this is 0, so 22:00–02:00 measures 4 hours through the next-day end.
        return Duration.between(getFakeStartDateTime(this), getFakeEndDateTime(this));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeInterval that = (TimeInterval) o;
        return Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "TimeInterval{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }

    /**
     * Both ends are placed on one fixed reference day so times compare as date-times. Only their
     * order and gap matter, not the date itself. An interval that meets this one only across
     * midnight is moved by a day, see getDayShift.
     */
    private LocalDateTime getFakeStartDateTime(Interval<LocalTime> interval) {
        return LocalDateTime.of(LocalDate.of(2000, 1, 1), interval.getStart()).plusDays(getDayShift(interval));
    }

    // An end before the start means the interval wraps past midnight, so it lands on the next day
    private LocalDateTime getFakeEndDateTime(Interval<LocalTime> interval) {
        return LocalDateTime.of(LocalDate.of(2000, 1, interval.getEnd().isBefore(interval.getStart()) ? 2 : 1), interval.getEnd()).plusDays(getDayShift(interval));
    }

    // Against a wrapped span, a span that starts by its end lies after midnight, so it moves to the
    // next day: 01:00–03:00 then meets 22:00–02:00. Seen from that span, the wrapped one moves back.
    private int getDayShift(Interval<LocalTime> interval) {
        boolean wraps = end.isBefore(start), otherWraps = interval.getEnd().isBefore(interval.getStart());
        // Spans that both wrap, or that both don't, get no shift, and that includes a span
        // measured against itself.
        if (wraps && !otherWraps && !interval.getStart().isAfter(end)) return 1;
        if (!wraps && otherWraps && !start.isAfter(interval.getEnd())) return -1;
        return 0;
    }

    @JsonCreator
    public static TimeInterval of(@JsonProperty("start") LocalTime start,
                                    @JsonProperty("end") LocalTime end) {
        // Any pair is accepted; an end before the start is read as a wrap past midnight.
        return new TimeInterval(
                Objects.requireNonNull(start),
                Objects.requireNonNull(end)
        );
    }

    public static TimeInterval of(LocalTime start, Duration duration) {
        Objects.requireNonNull(start);
        Objects.requireNonNull(duration);

        if (duration.isNegative()) {
            throw new IllegalArgumentException("Interval duration cannot be negative!");
        }

        // The end is taken within one day, so 23:00 plus 2 hours ends at 01:00 as a wrapped span,
        // and whole days of the duration drop out.
        return new TimeInterval(
                start,
                LocalDateTime.of(
                        LocalDate.of(2000, 1, 1),
                        start
                ).plus(duration).toLocalTime()
        );
    }
}
