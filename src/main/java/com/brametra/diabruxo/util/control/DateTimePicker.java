/*
 * Edits one LocalDateTime as text in a field, with a button that opens a popup holding a
 * DateTimePickerPopupContent built for this picker. Typed text is parsed only when the field loses
 * focus. The value is shown back through a formatter whose pattern follows the five enabled flags.
 * Optional min and max bounds clamp the value whenever the value or a bound changes, and a bound
 * that crosses the other is pulled back to it. These listeners re-enter through their own setters
 * until the value lies inside the bounds, and only then is the text refreshed.
 */
package com.brametra.diabruxo.util.control;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;

public class DateTimePicker extends HBox {

    @FXML private TextField textField;
    @FXML private Button button;

    private final Popup popup;

    private DateTimeFormatter formatter;

    // **********************************************************************
    // ******************************* Lifecycle ****************************
    // **********************************************************************

    public DateTimePicker() {
        this(LocalDateTime.now());
    }

    /**
     * Listeners are attached before setValue so the first value runs through onValueUpdate, which
     * builds the formatter and fills the text field. The popup is created last, once the value is
     * set.
     */
    public DateTimePicker(LocalDateTime dateTime) {
        loadFXML();
        // Whenever the user finishes editing the text field, tries to parse it into a LocalDateTime.
        textField.focusedProperty().addListener((obs, old, hasFocus) -> {
            // Parsing waits until focus is lost, so partial text is not read while the user is
            // still typing.
            if (!hasFocus) {
                validateTextFieldEdit();
            }
        });
        valueProperty.addListener((obs, old, newValue) -> onValueUpdate());
        minValueProperty.addListener((obs, old, newValue) -> onMinValueUpdate());
        maxValueProperty.addListener((obs, old, newValue) -> onMaxValueUpdate());
        // Whenever one of the properties `enabled` changes, updates the text field.
        dateEnabledProperty.addListener((obs, old, newValue) -> updateTextField(true));
        hourEnabledProperty.addListener((obs, old, newValue) -> updateTextField(true));
        minuteEnabledProperty.addListener((obs, old, newValue) -> updateTextField(true));
        secondEnabledProperty.addListener((obs, old, newValue) -> updateTextField(true));
        amPmEnabledProperty.addListener((obs, old, newValue) -> updateTextField(true));
        setValue(dateTime);
        popup = createPopup();
    }

    /**
     * Text is read back only when the field loses focus. If the pattern has no date, the parsed
     * time is joined to the current value's date: "14:30" on a value of 03/05/24 09:00 gives
     * 03/05/24 14:30. Text that doesn't parse, or lacks a field the value needs (as when the hour is
     * disabled), is replaced by the current value.
     */
    private void validateTextFieldEdit() {
        try {
            if (isDateEnabled()) {
                setValue(LocalDateTime.from(formatter.parse(textField.getText())));
            } else {
                setValue(LocalDateTime.of(getValue().toLocalDate(), LocalTime.from(formatter.parse(textField.getText()))));
            }
        } catch (DateTimeException e) {
            textField.setText(formatter.format(getValue()));
        }
    }

    private void loadFXML() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/controls/date_time_picker.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // **********************************************************************
    // ******************************** Behavior ****************************
    // **********************************************************************

    @FXML
    private void handleButtonAction() {
        // The content is the only node that createPopup adds, so it sits at index 0; it is
        // refreshed from this picker before each show.
        DateTimePickerPopupContent content = (DateTimePickerPopupContent) popup.getContent().get(0);
        content.updateControls();
        // The popup opens under the picker's bottom-left corner in screen coordinates. A picker at
        // screen x 100, y 200 and 30 high puts the popup at (100, 230).
        Bounds boundsInScreen = localToScreen(getBoundsInLocal());
        popup.setX(boundsInScreen.getMinX());
        popup.setY(boundsInScreen.getMaxY());
        popup.show(getScene().getWindow());
    }

    private Popup createPopup() {
        DateTimePickerPopupContent content = new DateTimePickerPopupContent(this);
        Popup popup = new Popup();
        popup.getContent().add(content);
        // With auto-hide on, the popup closes when it loses focus, as on a click outside it.
        popup.setAutoHide(true);

        return popup;
    }

    private void updateTextField(boolean updateFormatter) {
        // The formatter is built on first use and then kept, so plain value changes reuse it and
        // only flag changes rebuild it.
        if (formatter == null || updateFormatter) {
            formatter = createTimeFormatter();
        }
        textField.setText(formatter.format(getValue()));
    }

    /**
     * Called whenever the `value` property of this class changes.
     *
     * We need to make sure the property isn't lower than the `minValue` or higher than `maxValue`.
     * When these bounds are null, LocalDateTime.MIN/MAX are used respectively.
     */
    private void onValueUpdate() {
        LocalDateTime min = getMinValue() != null ? getMinValue() : LocalDateTime.MIN;
        LocalDateTime max = getMaxValue() != null ? getMaxValue() : LocalDateTime.MAX;

        // Clamping calls setValue, which runs this method again; the second pass finds the value
        // in range and takes the else branch, so the text is refreshed once, with the clamped
        // value. Example: with a min of 08:00, a new value of 07:00 becomes 08:00 and the field
        // shows that time.
        if (getValue() != null && getValue().isBefore(min)) {
            setValue(min);
        } else if (getValue() != null && getValue().isAfter(max)) {
            setValue(max);
        } else {
            updateTextField(false);
        }
    }

    private void onMinValueUpdate() {
        LocalDateTime min = getMinValue() != null ? getMinValue() : LocalDateTime.MIN;

        // A min past the max is lowered to the max; that set re-enters this method, which then
        // clamps the value. Example: max 18:00, value 17:00 and a new min of 20:00 give min 18:00
        // and value 18:00. A null min counts as LocalDateTime.MIN and never clamps.
        if (getMaxValue() != null && min.isAfter(getMaxValue())) {
            setMinValue(getMaxValue());
        } else if (getValue() != null && getValue().isBefore(min)) {
            setValue(min);
        }
    }

    private void onMaxValueUpdate() {
        LocalDateTime max = getMaxValue() != null ? getMaxValue() : LocalDateTime.MAX;

        // This mirrors onMinValueUpdate: a max before the min is raised to the min, and otherwise
        // a value after the max is lowered to it.
        if (getMinValue() != null && max.isBefore(getMinValue())) {
            setMaxValue(getMinValue());
        } else if (getValue() != null && getValue().isAfter(max)) {
            setValue(max);
        }
    }

    /**
     * The pattern is built from the enabled flags, with a colon before a time field only when
     * something precedes it. With the defaults (date, hour, minute) it is "dd/MM/yy - HH:mm". With
     * AM/PM on it becomes "dd/MM/yy - hh:mm a", which uses the 1 to 12 clock hour.
     */
    private DateTimeFormatter createTimeFormatter() {
        StringBuilder builder = new StringBuilder();

        if (isDateEnabled()) {
            builder.append("dd/MM/yy - ");
        }

        if (isHourEnabled()) {
            builder.append(isAmPmEnabled() ? "hh" : "HH");
        }

        if (isMinuteEnabled()) {
            builder.append(builder.length() > 0 ? ":mm" : "mm");
        }

        if (isSecondEnabled()) {
            builder.append(builder.length() > 0 ? ":ss" : "ss");
        }

        if (isAmPmEnabled()) {
            builder.append(" a");
        }

        return DateTimeFormatter.ofPattern(builder.toString());
    }

    // **************************************************************************
    // ************************ valueProperty ***********************************
    // **************************************************************************

    private final ObjectProperty<LocalDateTime> valueProperty = new SimpleObjectProperty<>();

    /**
     * Every change runs through onValueUpdate, which may replace the new value at once with its
     * clamped form.
     */
    public ObjectProperty<LocalDateTime> valueProperty() {
        return valueProperty;
    }

    public void setValue(LocalDateTime value) {
        valueProperty.set(value);
    }

    public LocalDateTime getValue() {
        return valueProperty.get();
    }

    // **************************************************************************
    // ************************ maxValueProperty ********************************
    // **************************************************************************

    private final ObjectProperty<LocalDateTime> maxValueProperty = new SimpleObjectProperty<>();

    /**
     * Null means no upper bound, which counts as LocalDateTime.MAX when clamping.
     */
    public ObjectProperty<LocalDateTime> maxValueProperty() {
        return maxValueProperty;
    }

    public void setMaxValue(LocalDateTime value) {
        maxValueProperty.set(value);
    }

    public LocalDateTime getMaxValue() {
        return maxValueProperty.get();
    }

    // **************************************************************************
    // ************************ minValueProperty ********************************
    // **************************************************************************

    private final ObjectProperty<LocalDateTime> minValueProperty = new SimpleObjectProperty<>();

    /**
     * Null means no lower bound, which counts as LocalDateTime.MIN when clamping.
     */
    public ObjectProperty<LocalDateTime> minValueProperty() {
        return minValueProperty;
    }

    public void setMinValue(LocalDateTime value) {
        minValueProperty.set(value);
    }

    public LocalDateTime getMinValue() {
        return minValueProperty.get();
    }

    // **************************************************************************
    // ************************ dateEnabledProperty *****************************
    // **************************************************************************

    private final BooleanProperty dateEnabledProperty = new SimpleBooleanProperty(true);

    /**
     * When the date is off, the pattern shows only the time, and a text edit keeps the current
     * value's date.
     */
    public BooleanProperty dateEnabledProperty() {
        return dateEnabledProperty;
    }

    public void setDateEnabled(boolean enabled) {
        dateEnabledProperty.set(enabled);
    }

    public boolean isDateEnabled() {
        return dateEnabledProperty.get();

    }

    // **************************************************************************
    // ************************ hourEnabledProperty ********************************
    // **************************************************************************

    private final BooleanProperty hourEnabledProperty = new SimpleBooleanProperty(true);

    public BooleanProperty hourEnabledProperty() {
        return hourEnabledProperty;
    }

    public void setHourEnabled(boolean enabled) {
        hourEnabledProperty.set(enabled);
    }

    public boolean isHourEnabled() {
        return hourEnabledProperty.get();
    }

    // **************************************************************************
    // ************************ minuteEnabledProperty ********************************
    // **************************************************************************

    private final BooleanProperty minuteEnabledProperty = new SimpleBooleanProperty(true);

    public BooleanProperty minuteEnabledProperty() {
        return minuteEnabledProperty;
    }

    public void setMinuteEnabled(boolean enabled) {
        minuteEnabledProperty.set(enabled);
    }

    public boolean isMinuteEnabled() {
        return minuteEnabledProperty.get();

    }

    // **************************************************************************
    // ************************ secondEnabledProperty ********************************
    // **************************************************************************

    private final BooleanProperty secondEnabledProperty = new SimpleBooleanProperty(false);

    public BooleanProperty secondEnabledProperty() {
        return secondEnabledProperty;
    }

    public void setSecondEnabled(boolean enabled) {
        secondEnabledProperty.set(enabled);
    }

    public boolean isSecondEnabled() {
        return secondEnabledProperty.get();

    }

    // **************************************************************************
    // ************************ amPmEnabledProperty ********************************
    // **************************************************************************

    private final BooleanProperty amPmEnabledProperty = new SimpleBooleanProperty(false);

    /**
     * AM/PM switches the hour to the 1 to 12 clock and appends the marker to the pattern.
     */
    public BooleanProperty amPmEnabledProperty() {
        return amPmEnabledProperty;
    }

    public void setAmPmEnabled(boolean enabled) {
        amPmEnabledProperty.set(enabled);
    }

    public boolean isAmPmEnabled() {
        return amPmEnabledProperty.get();

    }
}
