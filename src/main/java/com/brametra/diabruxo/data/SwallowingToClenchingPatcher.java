package com.brametra.diabruxo.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

/**
 * Patches the swallowing points situated inside clenchings.
 * <p>
 * A point containing swallowing alarm is a candidate for patching only if:
 * <ul>
 * <li>It has no type 2 inhibition.
 * <li>The previous point does not contain a swallowing alarm.
 * <li>The maximum among the EMG points of it and, if it exists, the point immediately after it is greater than the value of
 * {@link SwallowingToClenchingPatcher#EMG_POINTS_THRESHOLD}.
 * <li>At least one of the points from the 2nd to the 5th following it contains a swallowing alarm.
 * </ul>
 * If the point immediately after a candidate contains a swallowing alarm too, both of them are candidates.
 * <p>
 * A candidate is then marked as a temporary clenching point only if:
 * <ul>
 * <li>the points two and three positions before it are not candidates, and
 * <li>it is not preceded by a clenching point.
 * </ul>
 * Otherwise its alarm is erased. Swallowing points which are not candidates but lie two or three positions before or after a
 * candidate are erased as well.
 * <p>
 * Finally, the temporary clenching points are counted in windows of 60 points following the first one found and erased; if a window
 * holds from 2 to 4 of them, a single clenching point is placed on the nearest free point at most 8 points before the window end.
 */
public class SwallowingToClenchingPatcher implements UnaryOperator<HolterFrame> {
    /**
     * The comparison below is strict, so a maximum exactly equal to this value does not qualify.
     */
    private static final int EMG_POINTS_THRESHOLD = 2526;

    @Override
    public HolterFrame apply(HolterFrame frame) {
        // Works on a copy so the input frame's list is never modified; a new frame is built from
        // the copy at the end.
        List<HolterPoint> points = new ArrayList<>(frame.getPoints());

        // Candidates are found on the unpatched alarms; the next step rewrites alarms in place, so
        // the set must be fixed before it runs.
        Set<Integer> candidates = detectConversionCandidates(points);
        removeSwallowingsAndMarkTemporaryClenchings(candidates, points);
        // This step also picks up any CLENCHING_RHYTHMIC point already in the frame, not only
        // those marked by the step above.
        convertTemporaryToDefinitiveClenchings(points);

        return new HolterFrame(frame.getInterval().getStart(), points);
    }

    private Set<Integer> detectConversionCandidates(List<HolterPoint> points) {
        Set<Integer> candidates = new TreeSet<>();
        for (int i = 0; i < points.size(); i++) {
            // The first point has no predecessor and is treated as following NO_ALARM, so it can
            // qualify.
            HolterAlarm prevPointAlarm = i == 0 ? HolterAlarm.NO_ALARM : points.get(i - 1).getAlarm();
            HolterPoint point = points.get(i);

            if (point.getAlarm() == HolterAlarm.SWALLOWING
                    && !point.getInhibitions().contains(HolterInhibition.TYPE2)
                    && point.getAlarm() != prevPointAlarm) {
                int emgPoints = point.getEMGPoints();

                // For the last point the maximum falls back to its own EMG value.
                HolterPoint nextPoint = i + 1 < points.size() ? points.get(i + 1) : null;
                if (nextPoint != null) {
                    emgPoints = Math.max(emgPoints, nextPoint.getEMGPoints());
                }

                if (emgPoints > EMG_POINTS_THRESHOLD) {
                    // The points from the 2nd to the 5th after i are checked for a swallowing alarm. If one is found, the point is a
                    // candidate for patching and, if the next point is a swallowing too, the two points are promoted.
                    boolean swallowOn2ndPoint = i + 2 < points.size() && points.get(i + 2).getAlarm() == HolterAlarm.SWALLOWING;
                    boolean swallowOn3rdPoint = i + 3 < points.size() && points.get(i + 3).getAlarm() == HolterAlarm.SWALLOWING;
                    boolean swallowOn4thPoint = i + 4 < points.size() && points.get(i + 4).getAlarm() == HolterAlarm.SWALLOWING;
                    boolean swallowOn5thPoint = i + 5 < points.size() && points.get(i + 5).getAlarm() == HolterAlarm.SWALLOWING;
                    if (swallowOn2ndPoint || swallowOn3rdPoint || swallowOn4thPoint || swallowOn5thPoint) {
                        candidates.add(i);
                        // The following point is added without its own EMG, inhibition or
                        // look-ahead checks.
                        if (nextPoint != null && nextPoint.getAlarm() == HolterAlarm.SWALLOWING) {
                            candidates.add(i + 1);
                        }
                    }
                }
            }
        }
        return candidates;
    }

    private void removeSwallowingsAndMarkTemporaryClenchings(Set<Integer> candidates, List<HolterPoint> points) {
        // Alarms are rewritten while iterating, so the previous-point check sees already patched
        // values. Example: candidates {10, 11}; 10 becomes CLENCHING_RHYTHMIC, then 11 sees a
        // clenching before it and is erased.
        for (int i = 0; i < points.size(); i++) {
            if (candidates.contains(i)) {
                HolterAlarm prevPointAlarm = i - 1 >= 0 ? points.get(i - 1).getAlarm() : HolterAlarm.NO_ALARM;
                // Indices below zero are never in the set, so the checks near the start are simply
                // false.
                if (prevPointAlarm != HolterAlarm.CLENCHING_RHYTHMIC
                        && !candidates.contains(i - 2)
                        && !candidates.contains(i - 3)) {
                    // Patch point i with a temporary clenching alarm
                    setAlarmOfPointAt(i, points, HolterAlarm.CLENCHING_RHYTHMIC);
                } else {
                    // Erase point i (alarm becomes NO_ALARM).
                    setAlarmOfPointAt(i, points, HolterAlarm.NO_ALARM);
                }
            } else if (points.get(i).getAlarm() == HolterAlarm.SWALLOWING
                    && (candidates.contains(i - 2) || candidates.contains(i - 3)
                    || candidates.contains(i + 2) || candidates.contains(i + 3))) {
                // Erase point i, since a candidate lies two or three points before or after it.
                setAlarmOfPointAt(i, points, HolterAlarm.NO_ALARM);
            }
        }
    }

    private void convertTemporaryToDefinitiveClenchings(List<HolterPoint> points) {
        for (int i = 0; i < points.size(); i++) {
            HolterPoint point = points.get(i);
            // The window is i+1 to i+60 inclusive, cut at the list end; e.g. i = 100 scans 101 to
            // 160.
            if (point.getAlarm() == HolterAlarm.CLENCHING_RHYTHMIC) {
                // Count and erase the points with a clenching alarm from point i up to the following 60 points.
                setAlarmOfPointAt(i, points, HolterAlarm.NO_ALARM);
                int count = 1;
                for (int j = i + 1; j < Math.min(i + 61, points.size()); j++) {
                    point = points.get(j);
                    if (point.getAlarm() == HolterAlarm.CLENCHING_RHYTHMIC) {
                        count++;
                        setAlarmOfPointAt(j, points, HolterAlarm.NO_ALARM);
                    }
                }
                // From 2 to 4 clenchings become a single one near the end of the window.
                if (count >= 2 && count <= 4) {
                    // Every clenching in the window was just erased, so those points count as
                    // free; any other alarm blocks a position. With count 1 or above 4 nothing is
                    // placed.
                    int exactIndex = Math.min(i + 60, points.size() - 1);
                    // Looks at exactIndex down to exactIndex-8; if none of the nine is NO_ALARM,
                    // the window yields no clenching.
                    int nearestFreeIndex = searchNearestPrevFreeIndexWithinLimit(exactIndex, points, 8);
                    if (nearestFreeIndex != -1) {
                        setAlarmOfPointAt(nearestFreeIndex, points, HolterAlarm.CLENCHING_RHYTHMIC);
                    }
                }
                // With the loop increment the scan resumes at i+61, so the clenching placed at
                // most at i+60 is never counted again.
                i += 60; // Skip 60 points
            }
        }
    }

    private void setAlarmOfPointAt(int index, List<HolterPoint> points, HolterAlarm alarm) {
        // Points are replaced with a rebuilt copy rather than modified.
        HolterPoint replacement = HolterPoint.builder(points.get(index)).alarm(alarm).build();
        points.set(index, replacement);
    }


    /**
     * Returns the highest index in [index-limit, index] whose alarm is NO_ALARM, skipping negative
     * indices, or -1 if none; a limit of 0 checks only index itself.
     */
    private int searchNearestPrevFreeIndexWithinLimit(int index, List<HolterPoint> points, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be positive!");
        }

        for (int j = 0; j <= limit; j++) {
            if (index - j >= 0 && points.get(index - j).getAlarm() == HolterAlarm.NO_ALARM) {
                return index - j;
            }
        }
        return -1;
    }
}
