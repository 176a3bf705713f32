/*
 * Shows a horizontal, scrollable row of numbered steps loaded from FXML, with this control as both
 * root and controller. It keeps two integer properties, the current index and the step count, and
 * repaints every child whenever either changes. Adding or removing children resets the index to 0
 * and the count to the child list size. nextStep, prevStep and setCurrentStep move the index only
 * within 0 to count minus 1.
 */
package com.brametra.diabruxo.util.control;

import java.io.IOException;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

public class StepBar extends ScrollPane {

    @FXML
    private HBox stepsHBox;

    private final IntegerProperty currentStep = new SimpleIntegerProperty(0);

    private final IntegerProperty totalSteps = new SimpleIntegerProperty(0);

    public StepBar() {
        // The FXML injects stepsHBox during load, so the listeners below can only be attached
        // after it.
        var loader = new FXMLLoader(getClass().getResource("/controls/step_bar.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Any edit to the child list, including a replacement that keeps the same size, resets
        // progress.
        stepsHBox.getChildren().addListener(this::onStepsItemsChanged);
        currentStep.addListener((observable, oldValue, newValue) -> updateStepItems());
        totalSteps.addListener((observable, oldValue, newValue) -> updateStepItems());
    }

    public ObservableList<Node> getSteps() {
        return stepsHBox.getChildren();
    }

    public int getTotalSteps() {
        return totalSteps.get();
    }

    public IntegerProperty getTotalStepsProperty() {
        return totalSteps;
    }

    public int getCurrentStep() {
        return currentStep.get();
    }

    public IntegerProperty getCurrentStepProperty() {
        return currentStep;
    }

    public boolean nextStep() {
        // With 3 steps, index 2 is the last, so a call there leaves it at 2 and returns false.
        if (getCurrentStep() < getTotalSteps() - 1) {
            setCurrentStep(getCurrentStep() + 1);
            return true;
        }
        return false;
    }

    public boolean prevStep() {
        if (getCurrentStep() > 0) {
            setCurrentStep(getCurrentStep() - 1);
            return true;
        }
        return false;
    }

    public boolean hasNextStep() {
        return getCurrentStep() < getTotalSteps() - 1;
    }

    public boolean hasPrevStep() {
        return getCurrentStep() > 0;
    }

    private void onStepsItemsChanged(ListChangeListener.Change<? extends Node> c) {
        // The explicit repaint covers edits where neither property changes value, since then no
        // listener fires.
        currentStep.set(0);
        totalSteps.set(getSteps().size());
        updateStepItems();
    }

    public void setCurrentStep(int currentStep) {
        // The valid range is 0 to total minus 1, so with no steps every value throws.
        if (currentStep < 0) {
            throw new IllegalArgumentException("Current step cannot be less than 0");
        }
        if (currentStep >= getTotalSteps()) {
            throw new IllegalArgumentException("Current step must be less than total steps");
        }
        this.currentStep.set(currentStep);
    }

    private void updateStepItems() {
        for (int i = 0; i < getSteps().size(); i++) {
            // Each child must be a StepItem or the cast throws. At index 1 of 3, the labels read
            // 1, 2, 3 and the items become complete, active, normal.
            StepItem item = (StepItem) getSteps().get(i);
            item.setStep(i);
            if (i < getCurrentStep()) {
                item.setComplete();
            } else if (i == getCurrentStep()) {
                item.setActive();
            } else {
                item.setNormal();
            }
        }
    }
}
