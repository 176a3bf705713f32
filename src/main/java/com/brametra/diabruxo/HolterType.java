package com.brametra.diabruxo;

/**
 * The available Holter type versions.
 */
public enum HolterType {
    /**
     * The commercial Holter version.
     */
    COMMERCIAL,

    /**
     * The professional Holter version.
     */
    PROFESSIONAL,

    /**
     * The researcher Holter version.
     */
    RESEARCHER,

    /**
     * The test Holter version.
     */
    TEST
}
