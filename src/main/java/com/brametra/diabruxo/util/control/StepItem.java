/*
 * A single step loaded from FXML, with a number in iconLabel and text in textLabel. StepBar drives
 * it through setStep and one of three state setters that toggle the active and complete CSS
 * pseudo-classes.
 */
package com.brametra.diabruxo.util.control;

import java.io.IOException;

import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class StepItem extends HBox {

    /**
     * At most one of these pseudo-classes is on after any state setter, so a stylesheet can style
     * the three states apart.
     */
    private static PseudoClass ACTIVE_PSEUDO_CLASS = PseudoClass.getPseudoClass("active");
    private static PseudoClass COMPLETE_PSEUDO_CLASS = PseudoClass.getPseudoClass("complete");

    @FXML
    private Label iconLabel;

    @FXML
    private Label textLabel;

    public StepItem() {
        var loader = new FXMLLoader(getClass().getResource("/controls/step_item.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public StepItem(String text) {
        this();
        setText(text);
        // Binding managed to visible makes hidden text give up its layout space; the no-arg
        // constructor does not do this.
        textLabel.managedProperty().bind(textLabel.visibleProperty());
    }

    public void setStep(int step) {
        // Shown one-based: index 0 displays 1.
        iconLabel.setText(String.valueOf(step + 1));
    }

    public void setText(String value) {
        textLabel.setText(value);
    }

    public String getText() {
        return textLabel.getText();
    }

    public StringProperty textProperty() {
        return textLabel.textProperty();
    }

    public void setNormal() {
        pseudoClassStateChanged(COMPLETE_PSEUDO_CLASS, false);
        pseudoClassStateChanged(ACTIVE_PSEUDO_CLASS, false);
        textLabel.setVisible(true);
    }

    public void setActive() {
        pseudoClassStateChanged(COMPLETE_PSEUDO_CLASS, false);
        pseudoClassStateChanged(ACTIVE_PSEUDO_CLASS, true);
        textLabel.setVisible(true);
    }

    public void setComplete() {
        pseudoClassStateChanged(COMPLETE_PSEUDO_CLASS, true);
        pseudoClassStateChanged(ACTIVE_PSEUDO_CLASS, false);
        // A completed step keeps only its number.
        textLabel.setVisible(false);
    }
}
