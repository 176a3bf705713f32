/*
 * Turns one INI configuration file into a HolterConfig by reading the Parametri section as
 * Properties and mapping numbered keys onto the config fields. Single settings use a bare number
 * key such as "22". Array settings use the number, a space and a slot from 1 to 8, such as "4 3".
 * An absent key gives null for that field or array slot rather than an error, while a present
 * value that does not parse throws NumberFormatException.
 */
package com.brametra.diabruxo;

import com.brametra.diabruxo.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * An {@link HolterINIConfigParser} parses the .INI Holter configuration file.
 */
public class HolterINIConfigParser implements HolterConfigParser {

    /**
     * Constructs a {@link HolterINIConfigParser}.
     */
    public HolterINIConfigParser() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HolterConfig parse(File file) throws IOException {
        // Only the "Parametri" section is read; if the section is absent, the IOException below
        // is thrown.
        Properties properties = FileUtils
                .parseINI(file)
                .get("Parametri");
        if (properties == null) {
            throw new IOException("INI config section 'Parametri' not found!");
        }

        // Keys 1 to 21 and 41 fill eight-slot arrays, and the others fill single values; keys 32
        // to 35 and 40 are not read.
        HolterConfig config = new HolterConfig();
        config.monitorBandAmplitude = parseIntArray(properties, 1, 8);
        config.triggerMax = parseIntArray(properties, 2, 8);
        config.triggerMin = parseIntArray(properties, 3, 8);
        config.durationTime = parseDoubleArray(properties, 4, 8);
        config.monitorTimeTriggerMax = parseDoubleArray(properties, 5, 8);
        config.monitorTimeTriggerMin = parseDoubleArray(properties, 6, 8);
        config.eventsCountMin = parseIntArray(properties, 7, 8);
        config.eventsCountMax = parseIntArray(properties, 8, 8);
        config.eventsCountIncluded = parseBooleanArray(properties, 9, 8);
        config.monitorTime = parseDoubleArray(properties, 10, 8);
        config.filterPower = parseIntArray(properties, 11, 8);
        config.seriesPercent = parseIntArray(properties, 12, 8);
        config.triggerMeasureEventLow = parseIntArray(properties, 13, 8);
        config.triggerMeasureEventHigh = parseIntArray(properties, 14, 8);
        config.inhibitionDelay = parseDoubleArray(properties, 15, 8);
        config.inhibitionDuration = parseDoubleArray(properties, 16, 8);
        config.peekMaxEnabled = parseBooleanArray(properties, 17, 8);
        config.peekSeriesEnabled = parseBooleanArray(properties, 18, 8);
        config.stableEnabled = parseBooleanArray(properties, 19, 8);
        config.measureEventsEnabled = parseBooleanArray(properties, 20, 8);
        config.inhibitionEnabled = parseBooleanArray(properties, 21, 8);
        config.baseFilterPower = parseInt(properties, 22);
        config.baseExclusionLevel = parseDouble(properties, 23);
        config.basePreset = parseDouble(properties, 24);
        config.filterPeekPowerMax = parseInt(properties, 25);
        config.exclusionLevelPeekMax = parseDouble(properties, 26);
        config.limitHighPeekMax = parseDouble(properties, 27);
        config.presetPeekMax = parseDouble(properties, 28);
        config.limitLowPeekMax = parseDouble(properties, 29);
        config.visualizationDelay = parseDouble(properties, 30);
        config.startDelay = parseInt(properties, 31);
        config.awakePhaseThreshold = parseDouble(properties, 36);
        config.awakePhaseMeanValue = parseDouble(properties, 37);
        config.monitorHourDuration = parseInt(properties, 38);
        config.monitorMinuteDuration = parseInt(properties, 39);
        // After the single-valued keys 22 to 39, key 41 is again read as an eight-slot array.
        config.peekMaxOnlyEnabled = parseBooleanArray(properties, 41, 8);
        config.recordContinuous = parseBoolean(properties, 42);
        return config;
    }

    /**
     * Returns null when the key is absent. A present value must be a plain integer string, so
     * "12,0" or " 12" throws NumberFormatException.
     */
    private static Integer parseInt(Properties properties, int index) {
        String key = String.valueOf(index);
        if (properties.containsKey(key)) {
            // The cast requires the INI parser to have stored the value as a String.
            return Integer.parseInt((String) properties.get(key));
        } else {
            return null;
        }
    }

    private static Double parseDouble(Properties properties, int index) {
        String key = String.valueOf(index);
        if (properties.containsKey(key)) {
            // Commas become dots before parsing, so a decimal comma such as "2,5" yields 2.5.
            return Double.parseDouble(((String) properties.get(key)).replaceAll(",", "."));
        } else {
            return null;
        }
    }

    private static Boolean parseBoolean(Properties properties, int index) {
        String key = String.valueOf(index);
        if (properties.containsKey(key)) {
            // Only the exact, case-sensitive value "S" gives true. Any other present value, such
            // as "s" or "N", gives false.
            return properties.get(key).equals("S");
        } else {
            return null;
        }
    }

    /**
     * Builds the key "index slot" for slots 1 to 8 and stores each value at slot - 1; for index 4
     * the keys are "4 1" through "4 8". Each absent key leaves its own slot null without affecting
     * the others.
     */
    private static Double[] parseDoubleArray(Properties properties, int index, int size) {
        Double[] doubleArray = new Double[size];
        for (int i = 0; i < 8; i++) {
            String key = index + " " + (i + 1);
            if (properties.containsKey(key)) {
                doubleArray[i] = Double.parseDouble(((String) properties.get(key)).replaceAll(",", "."));
            } else {
                doubleArray[i] = null;
            }
        }
        return doubleArray;
    }

    /**
     * Uses the same key scheme as parseDoubleArray, but parses integers and does no comma
     * conversion.
     */
    private static Integer[] parseIntArray(Properties properties, int index, int size) {
        Integer[] intArray = new Integer[size];
        for (int i = 0; i < 8; i++) {
            String key = index + " " + (i + 1);
            if (properties.containsKey(key)) {
                intArray[i] = Integer.parseInt((String) properties.get(key));
            } else {
                intArray[i] = null;
            }
        }
        return intArray;
    }

    /**
     * Uses the same key scheme as the other array readers, applying the exact "S" rule of
     * parseBoolean to each slot.
     */
    private static Boolean[] parseBooleanArray(Properties properties, int index, int size) {
        Boolean[] booleanArray = new Boolean[size];
        for (int i = 0; i < 8; i++) {
            String key = index + " " + (i + 1);
            if (properties.containsKey(key)) {
                booleanArray[i] = properties.get(key).equals("S");
            } else {
                booleanArray[i] = null;
            }
        }
        return booleanArray;
    }
}
