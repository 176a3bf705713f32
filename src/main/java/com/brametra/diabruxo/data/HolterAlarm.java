package com.brametra.diabruxo.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The {@link HolterAlarm}s recognized by the Holter.
 */
public enum HolterAlarm {

    /**
     * No alarm detected.
     */
    NO_ALARM(false, neverInhibited(), neverInhibited()),

    /**
     * Clenching Event.
     */
    CLENCHING(true, neverInhibited(), neverInhibited()),

    /**
     * Clenching Rhythmic Event.
     */
    CLENCHING_RHYTHMIC(true, neverInhibited(), neverInhibited()),

    /**
     * Light Grinding Event.
     */
    LIGHT_GRINDING(true, inhibitedOn(HolterInhibition.TYPE1, HolterInhibition.TYPE2), neverInhibited()),

    /**
     * Heavy Grinding Event.
     */
    HEAVY_GRINDING(true, inhibitedOn(HolterInhibition.TYPE1, HolterInhibition.TYPE2), neverInhibited()),

    /**
     * Bracing and thrusting movement Event.
     */
    BRACING_AND_THRUSTING(true, inhibitedOn(HolterInhibition.TYPE1, HolterInhibition.TYPE2), neverInhibited()),

    /**
     * Swallowing Event.
     */
    SWALLOWING(false, inhibitedOn(HolterInhibition.TYPE1, HolterInhibition.TYPE2),
            inhibitedOn(HolterInhibition.TYPE1)),

    /**
     * Yawning Movement Event.
     */
    YAWNING(false, alwaysInhibited(), alwaysInhibited()),
    ;

    /**
     * Enum static fields are initialised after all constants exist, so values() and each
     * constant's flag are ready here. The set is CLENCHING, CLENCHING_RHYTHMIC, LIGHT_GRINDING,
     * HEAVY_GRINDING and BRACING_AND_THRUSTING.
     */
    private static final Set<HolterAlarm> paraFunctions = createParaFunctions();

    /**
     * Whether this alarm is a parafunction alarm used for activity detection.
     */
    private final boolean isParaFunction;

    /**
     * The set of inhibitions when this alarm is detected while awake.
     */
    private final Set<HolterInhibition> inhibitionsAwake;

    /**
     * The set of inhibitions when this alarm is detected while sleeping.
     */
    private final Set<HolterInhibition> inhibitionsSleep;

    /**
     * Each constant gets its own EnumSet for awake and for sleep. The sets are never exposed.
     */
    HolterAlarm(
            boolean isParaFunction,
            Set<HolterInhibition> inhibitionsAwake,
            Set<HolterInhibition> inhibitionsSleep) {
        this.isParaFunction = isParaFunction;
        this.inhibitionsAwake = inhibitionsAwake;
        this.inhibitionsSleep = inhibitionsSleep;
    }

    /**
     * Returns whether this alarm is a parafunction alarm used for activity detection.
     *
     * @return whether this alarm is a parafunction alarm used for activity detection
     */
    public boolean isParaFunction() {
        return isParaFunction;
    }

    /**
     * Whether the given inhibitions inhibit this event while awake.
     *
     * @param inhibitions the inhibitions
     * @return whether this event is inhibited while awake
     */
    public boolean isAwakeInhibited(Set<HolterInhibition> inhibitions) {
        // True when any given inhibition is in the awake set, and false for an empty input.
        // SWALLOWING with {TYPE2} is inhibited awake but not asleep.
        return inhibitions
                .stream()
                .anyMatch(inhibitionsAwake::contains);
    }

    /**
     * Whether the given inhibitions inhibit this event while sleeping.
     *
     * @param inhibitions the inhibitions
     * @return whether this event is inhibited while sleeping
     */
    public boolean isSleepInhibited(Set<HolterInhibition> inhibitions) {
        return inhibitions
                .stream()
                .anyMatch(inhibitionsSleep::contains);
    }

    /**
     * Whether the given inhibitions inhibit this event both while awake and while sleeping.
     *
     * @param inhibitions the inhibitions
     * @return whether this event is inhibited in any case
     */
    public boolean isAlwaysInhibited(Set<HolterInhibition> inhibitions) {
        // For YAWNING, any non-empty set is inhibited in both states. For NO_ALARM, no set ever
        // is.
        return isAwakeInhibited(inhibitions) && isSleepInhibited(inhibitions);
    }

    /**
     * Returns the parafunction alarm used for activity detection.
     *
     * @return the parafunction alarm used for activity detection
     */
    public static Set<HolterAlarm> getParaFunctions() {
        return paraFunctions;
    }

    private static Set<HolterInhibition> inhibitedOn(HolterInhibition... inhibitions) {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection, which is why the
        // empty case uses neverInhibited.
        return EnumSet.copyOf(Arrays.asList(inhibitions));
    }

    private static Set<HolterInhibition> alwaysInhibited() {
        return EnumSet.allOf(HolterInhibition.class);
    }

    private static Set<HolterInhibition> neverInhibited() {
        return EnumSet.noneOf(HolterInhibition.class);
    }

    private static Set<HolterAlarm> createParaFunctions() {
        Set<HolterAlarm> set = EnumSet.noneOf(HolterAlarm.class);
        for (HolterAlarm alarm : HolterAlarm.values()) {
            if (alarm.isParaFunction) {
                set.add(alarm);
            }
        }
        // Callers cannot modify the returned set.
        return Collections.unmodifiableSet(set);
    }
}
