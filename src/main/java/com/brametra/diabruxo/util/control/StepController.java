/*
 * Declares one query, isStepComplete, that an implementing class answers with a boolean.
 */
package com.brametra.diabruxo.util.control;

public interface StepController {
    boolean isStepComplete();
}
