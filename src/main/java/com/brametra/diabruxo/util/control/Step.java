/*
 * Immutable grouping of a StepItem, a Node and a StepController. The constructor throws
 * NullPointerException if any of the three is null, and the getters return the stored references.
 */
package com.brametra.diabruxo.util.control;

import java.util.Objects;

import javafx.scene.Node;

public class Step {

    private final StepItem item;
    private final Node node;
    private final StepController controller;

    public Step(StepItem item, Node node, StepController controller) {
        this.item = Objects.requireNonNull(item);
        this.node = Objects.requireNonNull(node);
        this.controller = Objects.requireNonNull(controller);
    }

    public StepItem getItem() {
        return item;
    }

    public Node getNode() {
        return node;
    }

    public StepController getController() {
        return controller;
    }
}
