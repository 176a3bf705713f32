/*
 * Rewrites a frame so that each run of at least 150 consecutive points, where every point is
 * detached or has more than 300 EMG points, is replaced by points rebuilt from their date time
 * alone. Shorter runs and all other points are kept unchanged.
 */
package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.CollectionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * The {@link HolterDetachDetectPatcher} marks a run of points as detached when the points are detached or their EMG
 * points stay above a threshold for an extended period.
 */
public class HolterDetachDetectPatcher implements UnaryOperator<HolterFrame> {

    /**
     * The comparison is strictly greater, so an EMG value of exactly 300 ends a run.
     */
    private static final int DETACH_POINTS_THRESHOLD = 300;
    /**
     * At 100 ms per point, 150 points span 15 seconds.
     */
    private static final int DETACH_MINIMUM_LENGTH = 150;

    /**
     * Constructs an {@link HolterDetachDetectPatcher}.
     */
    public HolterDetachDetectPatcher() {
        // Do nothing
    }

    @Override
    public HolterFrame apply(HolterFrame frame) {
        // getPoints returns an unmodifiable view, so a mutable copy is taken for the in-place
        // replacement.
        List<HolterPoint> points = new ArrayList<>(Objects.requireNonNull(frame).getPoints());

        int detachLength = 0;
        for (int i = 0; i < points.size(); i++) {
            HolterPoint point = points.get(i);
            if (point.isDetached() || point.getEMGPoints() > DETACH_POINTS_THRESHOLD) {
                detachLength++;
            } else {
                // A run ends at the first point that does not qualify, so the run covers indices i
                // - detachLength to i - 1. For example, 200 qualifying points before i = 210 start
                // at index 10.
                if (detachLength >= DETACH_MINIMUM_LENGTH) {
                    CollectionUtils.replaceElements(
                            points,
                            i - detachLength,
                            i,
                            HolterDetachDetectPatcher::detachedPoint);
                }
                detachLength = 0;
            }
        }

        // A run that lasts to the end of the list is never closed inside the loop, so it is
        // handled here.
        if (detachLength >= DETACH_MINIMUM_LENGTH) {
            CollectionUtils.replaceElements(
                    points,
                    points.size() - detachLength,
                    points.size(),
                    HolterDetachDetectPatcher::detachedPoint);
        }

        // The point count is unchanged, so the new frame keeps the original start and end.
        return new HolterFrame(frame.getInterval().getStart(), points);
    }

    private static HolterPoint detachedPoint(HolterPoint point) {
        return HolterPoint
                .builder(point.getDateTime())
                .build();
    }
}
