package com.brametra.diabruxo.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Returns value bounded to the range [min, max].
     */
    public static <T extends Comparable<T>> T clamp(T min, T max, T value) {
        if (value.compareTo(min) < 0)
            return min;
        if (value.compareTo(max) > 0)
            return max;
        return value;
    }
}
