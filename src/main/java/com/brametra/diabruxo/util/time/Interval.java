/*
 * Defines the shared contract for spans of time, implemented for date-times and for times of day,
 * plus a static helper that folds overlapping spans together.
 */
package com.brametra.diabruxo.util.time;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * JSON carries a "type" property whose value, dateTime or time, selects the class to build.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = DateTimeInterval.class, name = "dateTime"),
        @JsonSubTypes.Type(value = TimeInterval.class, name = "time")
})
public interface Interval<T extends Temporal> {
    T getStart();

    T getEnd();

    boolean contains(T instant);

    boolean contains(Interval<T> interval);

    boolean isConnected(Interval<T> interval);

    Interval<T> intersection(Interval<T> interval);

    Interval<T> merge(Interval<T> interval);

    List<Interval<T>> difference(Interval<T> interval);

    List<Interval<T>> difference(List<Interval<T>> intervals);

    default Duration getDuration() {
        return Duration.between(getStart(), getEnd());
    }

    // Finds the first connected pair, puts their merge at the front with the rest after it, and
    // recurses until no pair connects: [09–10, 12–13, 10–11] becomes [09–11, 12–13]. Input order
    // is not kept, and when nothing merges the input list itself is returned.
    static <A extends Temporal> List<Interval<A>> distinct(List<Interval<A>> intervals) {
        Objects.requireNonNull(intervals);

        if (intervals.size() == 0) return intervals;

        for (int j = 0; j < intervals.size(); j++) {
            for (int i = j + 1; i < intervals.size(); i++) {
                if (intervals.get(j).isConnected(intervals.get(i))) {
                    List<Interval<A>> result = new ArrayList<>();
                    result.add(intervals.get(j).merge(intervals.get(i)));
                    result.addAll(intervals.subList(0, j));
                    result.addAll(intervals.subList(j + 1, i));
                    result.addAll(intervals.subList(i + 1, intervals.size()));
                    return distinct(result);
                }
            }
        }

        return intervals;
    }
}
