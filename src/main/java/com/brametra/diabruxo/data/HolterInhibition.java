package com.brametra.diabruxo.data;

/**
 * The {@link HolterInhibition}s recognized by the Holter.
 */
public enum HolterInhibition {
    /**
     * Type 1 inhibition.
     */
    TYPE1,

    /**
     * Type 2 inhibition.
     */
    TYPE2
}
