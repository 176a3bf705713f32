package com.brametra.diabruxo.data;

/**
 * Indicates the main bite to be used for bruxism analysis.
 */
public enum SemeioticBite {
    /**
     * Default bite of the semeiotics builder when none is set.
     */
    NONE,
    @Deprecated
    SLEEP_AND_AWAKE,
    SLEEP_ONLY,
    AWAKE_ONLY;
}
