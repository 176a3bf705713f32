/*
 * Carries the settings read from a device configuration file as public fields, with no behaviour
 * beyond toString. The array fields hold settings that have several values, and the other fields
 * hold single settings. Every field uses a wrapper type, so any setting that nothing has filled
 * stays null rather than becoming zero or false. Nothing here checks lengths or ranges, so the
 * arrays need not share a size, and values are taken as whatever the parser stored.
 */
package com.brametra.diabruxo;

import java.util.Arrays;

/**
 * A POJO (plain old java object), which stores data read from a holter configuration file.
 */
public class HolterConfig {
    /**
     * Array settings. Each is null until filled, and the arrays are independent of one another.
     */
    public Integer[] monitorBandAmplitude;
    public Integer[] triggerMin;
    public Integer[] triggerMax;
    public Double[] durationTime;
    public Double[] monitorTimeTriggerMax;
    public Double[] monitorTimeTriggerMin;
    public Integer[] eventsCountMin;
    public Integer[] eventsCountMax;
    public Boolean[] eventsCountIncluded;
    public Double[] monitorTime;
    public Integer[] filterPower;
    public Integer[] seriesPercent;
    public Integer[] triggerMeasureEventLow;
    public Integer[] triggerMeasureEventHigh;
    public Double[] inhibitionDelay;
    public Double[] inhibitionDuration;
    public Boolean[] peekMaxEnabled;
    public Boolean[] peekSeriesEnabled;
    public Boolean[] stableEnabled;
    public Boolean[] measureEventsEnabled;
    public Boolean[] inhibitionEnabled;

    /**
     * Single-valued settings, where null means the value was not set. peekMaxOnlyEnabled is the
     * exception: it is declared among them but is an array.
     */
    public Integer baseFilterPower;
    public Double baseExclusionLevel;
    public Double basePreset;
    public Integer filterPeekPowerMax;
    public Double exclusionLevelPeekMax;
    public Double limitHighPeekMax;
    public Double presetPeekMax;
    public Double limitLowPeekMax;
    public Double visualizationDelay;
    public Integer startDelay;
    public Double awakePhaseThreshold;
    public Double awakePhaseMeanValue;
    public Integer monitorHourDuration;
    public Integer monitorMinuteDuration;
    public Boolean[] peekMaxOnlyEnabled;
    public Boolean recordContinuous;

    /**
     * Prints each array element by element with Arrays.toString, which gives "null" for an array
     * that is not set. Scalar fields print their value or "null". The output follows the
     * declaration order, except that peekMaxOnlyEnabled appears near the end, just as it is
     * declared.
     */
    @Override
    public String toString() {
        return "HolterConfig{" +
                "monitorBandAmplitude=" + Arrays.toString(monitorBandAmplitude) +
                ", triggerMin=" + Arrays.toString(triggerMin) +
                ", triggerMax=" + Arrays.toString(triggerMax) +
                ", durationTime=" + Arrays.toString(durationTime) +
                ", monitorTimeTriggerMax=" + Arrays.toString(monitorTimeTriggerMax) +
                ", monitorTimeTriggerMin=" + Arrays.toString(monitorTimeTriggerMin) +
                ", eventsCountMin=" + Arrays.toString(eventsCountMin) +
                ", eventsCountMax=" + Arrays.toString(eventsCountMax) +
                ", eventsCountIncluded=" + Arrays.toString(eventsCountIncluded) +
                ", monitorTime=" + Arrays.toString(monitorTime) +
                ", filterPower=" + Arrays.toString(filterPower) +
                ", seriesPercent=" + Arrays.toString(seriesPercent) +
                ", triggerMeasureEventLow=" + Arrays.toString(triggerMeasureEventLow) +
                ", triggerMeasureEventHigh=" + Arrays.toString(triggerMeasureEventHigh) +
                ", inhibitionDelay=" + Arrays.toString(inhibitionDelay) +
                ", inhibitionDuration=" + Arrays.toString(inhibitionDuration) +
                ", peekMaxEnabled=" + Arrays.toString(peekMaxEnabled) +
                ", peekSeriesEnabled=" + Arrays.toString(peekSeriesEnabled) +
                ", stableEnabled=" + Arrays.toString(stableEnabled) +
                ", measureEventsEnabled=" + Arrays.toString(measureEventsEnabled) +
                ", inhibitionEnabled=" + Arrays.toString(inhibitionEnabled) +
                ", baseFilterPower=" + baseFilterPower +
                ", baseExclusionLevel=" + baseExclusionLevel +
                ", basePreset=" + basePreset +
                ", filterPeekPowerMax=" + filterPeekPowerMax +
                ", exclusionLevelPeekMax=" + exclusionLevelPeekMax +
                ", limitHighPeekMax=" + limitHighPeekMax +
                ", presetPeekMax=" + presetPeekMax +
                ", limitLowPeekMax=" + limitLowPeekMax +
                ", visualizationDelay=" + visualizationDelay +
                ", startDelay=" + startDelay +
                ", awakePhaseThreshold=" + awakePhaseThreshold +
                ", awakePhaseMeanValue=" + awakePhaseMeanValue +
                ", monitorHourDuration=" + monitorHourDuration +
                ", monitorMinuteDuration=" + monitorMinuteDuration +
                ", peekMaxOnlyEnabled=" + Arrays.toString(peekMaxOnlyEnabled) +
                ", recordContinuous=" + recordContinuous +
                '}';
    }
}
