package com.brametra.diabruxo.util;

import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;

/**
 * Class to assist with FX control handling.
 */
public final class ControlUtils {

  /**
   * Enables the given spinner to be operated using the scroll wheel.
   *
   * @param spinner The spinner
   */
  public static void enableScrolling(Spinner<?> spinner) {
    spinner.setOnScroll(e -> {
      // Scrolling up (positive delta) decrements and scrolling down increments. A zero delta does
      // nothing.
      if (e.getDeltaY() > 0)
        spinner.decrement();
      else if (e.getDeltaY() < 0)
        spinner.increment();
    });
  }

  /**
   * When the given date picker loses focus, the date typed onto it is commited, setting the date picker's value. If
   * the text typed does not match a valid date, the date picker's caption is reverted to the picker's value.
   *
   * @param datePicker The date picker to operate over
   */
  public static void commitOnFocusLost(DatePicker datePicker) {
    datePicker.focusedProperty().addListener((obs, oldVal, newVal) -> {
      // Only losing focus acts; gaining focus is ignored.
      if (!newVal) {
        try {
          datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
        } catch (Throwable e) {
          // Any failure from the converter, including unparseable text, restores the editor from
          // the current value, so invalid text never becomes the value.
          datePicker.getEditor().setText(datePicker.getConverter().toString(datePicker.getValue()));
        }
      }
    });
  }

  /**
   * Allows the given checkboxes to work as a radio button group.
   *
   * @param checkBoxes The checkboxes
   */
  public static void radioCheckBoxes(CheckBox... checkBoxes) {
    for (CheckBox checkBox : checkBoxes) {
      // Every listener shares the same array, so checking one box clears all the others.
      // Unchecking leaves the rest alone, so having no box checked is allowed.
      checkBox.selectedProperty().addListener((obs, oldVal, isSelected) -> {
        if (isSelected) {
          for (CheckBox cb : checkBoxes)
            if (cb != checkBox)
              cb.setSelected(false);
        }
      });
    }
  }

  /**
   * Limits the amplitude of simultaneous checked checkboxes to the given limit.
   *
   * @param limit The limit to set
   * @param checkBoxes The checkboxes
   */
  public static void limitCheckBoxes(int limit, CheckBox... checkBoxes) {
    for (CheckBox checkBox : checkBoxes) {
      checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
        // Only a false-to-true change is checked. For example, with limit 2 and two other boxes
        // already checked, a third selection is undone. A limit of 0 rejects every selection.
        if (newVal && !oldVal) {
          int selectedCount = 0;
          for (CheckBox cb : checkBoxes)
            if (cb != checkBox && cb.isSelected())
              selectedCount++;
          if (selectedCount >= limit)
            checkBox.setSelected(false);
        }
      });
    }
  }
}
