/*
 * Lists the clinical signs that SemeioticsData keeps as a set for a report.
 */
package com.brametra.diabruxo.data;

/**
 * Enumerates the diagnosis semeiotic signs menu.
 */
public enum Semeiotic {
    /**
     * Declaration order sets the iteration order of SemeioticsData's sets, so reordering these
     * changes the listed order.
     */
    TOOTH_WEAR,
    TOOTH_ABFRACTIONS,
    MASTICATORY_MUSCLE_PAIN,
    TMJ_DISORDERS_EARACHE,
    HEADACHE_NECK_PAIN,
    NEURALGIA,
    TINNITUS,
    VERTIGO,
    SLEEP_APNEA,
    GASTROESOPHAGEAL_REFLUX,
    MEDICATIONS;
}
