/*
 * Represents an immutable span between two date-times, with end never before start when built
 * through the first two factories. Overlap tests take the later start and the earlier end; merge
 * and difference build on isConnected, and the list form of difference repeatedly applies the
 * single form. Jackson builds instances from the start and end properties through the annotated
 * factory, and @JsonIgnore keeps getDuration out of the JSON.
 */
package com.brametra.diabruxo.util.time;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class DateTimeInterval implements Interval<LocalDateTime> {

    private final LocalDateTime start;
    private final LocalDateTime end;

    /**
     * Private so every instance comes from a factory or from intersection and merge, which order
     * the bounds themselves.
     */
    private DateTimeInterval(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public LocalDateTime getStart() {
        return start;
    }

    @Override
    public LocalDateTime getEnd() {
        return end;
    }

    @Override
    @JsonIgnore
    public boolean isConnected(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);
        // Overlap runs from the later start to the earlier end; touching spans count, so
        // 10:00–11:00 and 11:00–12:00 are connected.
        LocalDateTime start = interval.getStart().isAfter(this.start) ? interval.getStart() : this.start;
        LocalDateTime end = interval.getEnd().isAfter(this.end) ? this.end : interval.getEnd();
        return !end.isBefore(start);
    }

    @Override
    @JsonIgnore
    public Interval<LocalDateTime> intersection(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);
        LocalDateTime start = interval.getStart().isAfter(this.start) ? interval.getStart() : this.start;
        LocalDateTime end = interval.getEnd().isAfter(this.end) ? this.end : interval.getEnd();
        // For spans that merely touch, the result has zero length, e.g. 11:00–11:00.
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Intervals are not connected!");
        }
        return new DateTimeInterval(start, end);
    }

    @Override
    public Interval<LocalDateTime> merge(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);
        if (!isConnected(interval)) {
            throw new IllegalArgumentException("Intervals are not connected!");
        }

        // The union takes the earlier start and the later end: 10:00–11:00 merged with 10:30–12:00
        // gives 10:00–12:00.
        LocalDateTime start = interval.getStart().isBefore(this.start) ? interval.getStart() : this.start;
        LocalDateTime end = interval.getEnd().isAfter(this.end) ? interval.getEnd() : this.end;

        return new DateTimeInterval(start, end);
    }

    @Override
    public List<Interval<LocalDateTime>> difference(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);

        if (!isConnected(interval)) {
            // Disjoint spans return an immutable one-element list holding this.
            return List.of(this);
        }
        List<Interval<LocalDateTime>> result = new LinkedList<>();
        // Keeps the part before and the part after the removed span: 09:00–17:00 minus 12:00–13:00
        // gives 09:00–12:00 and 13:00–17:00, and a fully covered span gives an empty list.
        if (start.isBefore(interval.getStart())) {
            result.add(of(start, interval.getStart()));
        }
        if (interval.getEnd().isBefore(end)) {
            result.add(of(interval.getEnd(), end));
        }
        return result;
    }

    @Override
    public List<Interval<LocalDateTime>> difference(List<Interval<LocalDateTime>> intervals) {
        Objects.requireNonNull(intervals);

        // Each subtracted span cuts every remaining piece in turn; with an empty list, the result
        // is just this.
        List<Interval<LocalDateTime>> mins = List.of(this);
        for (Interval<LocalDateTime> interval: intervals) {
            List<Interval<LocalDateTime>> result = new LinkedList<>();
            for (Interval<LocalDateTime> min : mins) {
                result.addAll(min.difference(interval));
            }
            mins = result;
        }

        return mins;
    }

    @Override
    @JsonIgnore
    public boolean contains(LocalDateTime instant) {
        Objects.requireNonNull(instant);

        // Start is included and end excluded, except that a zero-length span still contains its
        // start.
        return start.isEqual(instant) || (start.isBefore(instant) && end.isAfter(instant));
    }

    @Override
    @JsonIgnore
    public boolean contains(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);

        // Equal bounds count as contained, so every span contains itself.
        return (start.isEqual(interval.getStart()) || start.isBefore(interval.getStart())) &&
                (end.isEqual(interval.getEnd()) || end.isAfter(interval.getEnd()));
    }

    @Override
    @JsonIgnore
    public Duration getDuration() {
        return Duration.between(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateTimeInterval interval = (DateTimeInterval) o;
        return Objects.equals(start, interval.start) && Objects.equals(end, interval.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "DateTimeInterval{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }

    @JsonCreator
    public static DateTimeInterval of(@JsonProperty("start") LocalDateTime start,
                                    @JsonProperty("end") LocalDateTime end) {
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);

        // Equal start and end is allowed and gives a zero-length span.
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("End date time is before start date time!");
        }

        return new DateTimeInterval(start, end);
    }

    public static DateTimeInterval of(LocalDateTime start, Duration duration) {
        Objects.requireNonNull(start);
        Objects.requireNonNull(duration);

        if (duration.isNegative()) {
            throw new IllegalArgumentException("Interval duration cannot be negative!");
        }

        return new DateTimeInterval(start, start.plus(duration));
    }

    public static DateTimeInterval of(LocalDateTime startDateTime, Interval<LocalTime> timeInterval) {
        Objects.requireNonNull(startDateTime);
        Objects.requireNonNull(timeInterval);

        // Places the time span at its first start at or after startDateTime: from 20:00,
        // 22:00–02:00 runs from 22:00 that day to 02:00 the next, while 08:00–09:00 starts at
        // 08:00 the next day.
        LocalDateTime start = LocalDateTime.of(startDateTime.toLocalDate(), timeInterval.getStart());
        if (timeInterval.getStart().isBefore(startDateTime.toLocalTime())) {
            start = start.plusDays(1);
        }
        // The end comes from the span's duration, so a midnight wrap in a TimeInterval lands on
        // the following day.
        LocalDateTime end = start.plus(timeInterval.getDuration());

        return new DateTimeInterval(start, end);
    }
}
