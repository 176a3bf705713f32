/*
 * Checks a span that wraps past midnight, 22:00 to 02:00, against 01:00 to 03:00: the two are
 * connected either way round, merge gives 22:00 to 03:00 in either order, and intersection gives
 * their shared hour, 01:00 to 02:00.
 */
package com.brametra.diabruxo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametra.diabruxo.util.time.TimeInterval;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Time-of-day spans, where an end before the start wraps past midnight. */
class TimeIntervalTest {

    @Test
    void spanWrappingPastMidnightMeetsAnEarlyMorningSpan() {
        TimeInterval night = TimeInterval.of(LocalTime.of(22, 0), LocalTime.of(2, 0));
        TimeInterval morning = TimeInterval.of(LocalTime.of(1, 0), LocalTime.of(3, 0));

        assertTrue(night.isConnected(morning) && morning.isConnected(night));
        assertEquals(TimeInterval.of(LocalTime.of(22, 0), LocalTime.of(3, 0)), night.merge(morning));
        assertEquals(TimeInterval.of(LocalTime.of(22, 0), LocalTime.of(3, 0)), morning.merge(night));
        assertEquals(TimeInterval.of(LocalTime.of(1, 0), LocalTime.of(2, 0)), night.intersection(morning));
        // The differences are one-element lists: removing 01:00–03:00 from the night span leaves
        // 22:00–01:00, and removing the night span from the morning span leaves 02:00–03:00.
        assertEquals(List.of(TimeInterval.of(LocalTime.of(22, 0), LocalTime.of(1, 0))), night.difference(morning));
        assertEquals(List.of(TimeInterval.of(LocalTime.of(2, 0), LocalTime.of(3, 0))), morning.difference(night));
    }
}
