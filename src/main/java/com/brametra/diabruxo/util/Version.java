package com.brametra.diabruxo.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A dotted version number such as "1.2.0". {@link #UNKNOWN} stands for a version that could not
 * be read; it is written as "unknown" and read back as the same instance.
 */
public final class Version implements Comparable<Version> {

    public static final Version UNKNOWN = new Version(new int[0]);

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * Reads a version from its text, as {@link #toString()} writes it.
     *
     * @throws IllegalArgumentException if the text is not a dotted list of non-negative numbers
     */
    @JsonCreator
    public static Version parse(String text) {
        if (text == null)
            throw new IllegalArgumentException("No version text");
        String trimmed = text.trim();
        if (trimmed.equals(UNKNOWN.toString()))
            return UNKNOWN;
        if (!trimmed.matches("\\d+(\\.\\d+)*"))
            throw new IllegalArgumentException("Not a version: " + text);
        return new Version(Arrays.stream(trimmed.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    /**
     * Compares part by part; missing parts count as zero, so "1.2" equals "1.2.0". UNKNOWN comes
     * before every known version.
     */
    @Override
    public int compareTo(Version other) {
        if (this == UNKNOWN || other == UNKNOWN)
            return Boolean.compare(this != UNKNOWN, other != UNKNOWN);
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0)
                return result;
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Version && compareTo((Version) o) == 0);
    }

    @Override
    public int hashCode() {
        int last = parts.length;
        while (last > 0 && parts[last - 1] == 0)
            last--;
        return this == UNKNOWN ? -1 : Arrays.hashCode(Arrays.copyOf(parts, last));
    }

    @JsonValue
    @Override
    public String toString() {
        if (this == UNKNOWN)
            return "unknown";
        return Arrays.stream(parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
