/*
 * Lets the user pick a span between two date-times with a pair of DateTimePicker controls in a
 * VBox loaded from FXML. The value property holds the interval: setting it pushes its start and
 * end into the from and to pickers, and any picker edit is folded back into a new interval, with
 * the end raised to the start when it falls before it. The limit property sets the min and max of
 * both pickers, and their own clamping then flows back into the value. The label texts and the
 * five field-enabled flags live here and are bound onto the labels and both pickers, so the
 * pickers' flags follow this control.
 */
package com.brametra.diabruxo.util.control;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class DateTimeIntervalPicker extends VBox {

    @FXML private Label fromLabel;
    @FXML private Label toLabel;
    @FXML private DateTimePicker fromPicker;
    @FXML private DateTimePicker toPicker;

    public DateTimeIntervalPicker() {
        // Initializes with [NOW, NOW + 24h].
        this(DateTimeInterval.of(LocalDateTime.now(), Duration.ofHours(24)));
    }

    /**
     * The steps run in this order because the bindings and listeners need the FXML-injected labels
     * and pickers, and the listeners must be in place before setValue so the initial interval
     * reaches both pickers through onValueChange.
     */
    public DateTimeIntervalPicker(Interval<LocalDateTime> interval ) {
        loadFXML();
        registerBindings();
        registerListeners();
        setValue(interval);
    }

    private void registerBindings() {
        // A bidirectional bind first copies the label's current text, as set by the FXML, into
        // fromTextProperty, so getFromText starts with that text and later edits on either side
        // reach the other.
        fromTextProperty.bindBidirectional(fromLabel.textProperty());
        toTextProperty.bindBidirectional(toLabel.textProperty());
        // These are one-way binds, so each picker's flags follow this control's flags, and setting
        // a bound flag directly on a picker throws.
        fromPicker.dateEnabledProperty().bind(dateEnabledProperty);
        fromPicker.hourEnabledProperty().bind(hourEnabledProperty);
        fromPicker.minuteEnabledProperty().bind(minuteEnabledProperty);
        fromPicker.secondEnabledProperty().bind(secondEnabledProperty);
        fromPicker.amPmEnabledProperty().bind(amPmEnabledProperty);
        toPicker.dateEnabledProperty().bind(dateEnabledProperty);
        toPicker.hourEnabledProperty().bind(hourEnabledProperty);
        toPicker.minuteEnabledProperty().bind(minuteEnabledProperty);
        toPicker.secondEnabledProperty().bind(secondEnabledProperty);
        toPicker.amPmEnabledProperty().bind(amPmEnabledProperty);
    }

    private void registerListeners() {
        // Both pickers share one handler because an edit to either one rebuilds the whole interval
        // from both current picker values.
        fromPicker.valueProperty().addListener(this::onPickerValueChange);
        toPicker.valueProperty().addListener(this::onPickerValueChange);
        valueProperty.addListener(this::onValueChange);
        limitProperty.addListener(this::onLimitPropertyChange);
    }

    /**
     * A null limit leaves both pickers unbounded, from LocalDateTime.MIN to LocalDateTime.MAX. The
     * old max is cleared first, so a new start after the old end is not pulled back to that end.
     */
    private void onLimitPropertyChange(ObservableValue<? extends Interval<LocalDateTime>> obs,
                                       Interval<LocalDateTime> old, Interval<LocalDateTime> limit_new) {
        Interval<LocalDateTime> limit = getLimit();
        fromPicker.setMaxValue(null);
        toPicker.setMaxValue(null);
        // Each set below makes the picker clamp its own value, so a current interval outside the
        // new limit is pulled inside it and returns to valueProperty through onPickerValueChange.
        // Example: a limit of [08:00, 18:00] moves a from value of 07:00 to 08:00.
        fromPicker.setMinValue(limit != null ? limit.getStart() : LocalDateTime.MIN);
        fromPicker.setMaxValue(limit != null ? limit.getEnd() : LocalDateTime.MAX);
        toPicker.setMinValue(limit != null ? limit.getStart() : LocalDateTime.MIN);
        toPicker.setMaxValue(limit != null ? limit.getEnd() : LocalDateTime.MAX);
    }

    /**
     * Called when some of the picker changes value.
     * <p>
     * This method updates the value of this interval. It also ensures that the "to" value is not
     * lower than the "from" value.
     */
    private void onPickerValueChange(ObservableValue<? extends LocalDateTime> obs, LocalDateTime old,
                                     LocalDateTime new_value) {
        if(!Objects.equals(old, new_value)) {
            // Raising the end fires this handler again for toPicker, and that inner call sets the
            // value; the outer call then sets an interval with the same endpoints. Example: with
            // from 10:00 and to 12:00, picking from 13:00 makes to 13:00 and the value [13:00,
            // 13:00].
            if(toPicker.getValue().isBefore(fromPicker.getValue())) {
                toPicker.setValue(fromPicker.getValue());
            }
            setValue(DateTimeInterval.of(fromPicker.getValue(), toPicker.getValue()));
        }
    }

    private void onValueChange(ObservableValue<? extends Interval<LocalDateTime>> obs,
                               Interval<LocalDateTime> old, Interval<LocalDateTime> new_interval) {
        if(!Objects.equals(old, new_interval)) {
            // The start is set before the end. Moving from [10:00, 12:00] to [13:00, 15:00], the
            // from picker first meets an end of 12:00, so onPickerValueChange raises the end and
            // briefly sets the value to [13:00, 13:00] before 15:00 is applied. A picker may also
            // clamp to the limit, and the clamped endpoints then replace the value that was set.
            fromPicker.setValue(new_interval.getStart());
            toPicker.setValue(new_interval.getEnd());
        }
    }

    private void loadFXML() {
        try {
            // Root and controller are both this object, so the FXML builds the children of this
            // VBox and fills the @FXML fields, and the resource bundle from App.getLang() supplies
            // its localized strings. A load failure is rethrown unchecked, so construction fails.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/controls/date_time_interval_picker.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            loader.setResources(App.getLang());
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // valueProperty: represents the selected time interval.

    private final ObjectProperty<Interval<LocalDateTime>> valueProperty = new SimpleObjectProperty<>();

    /**
     * Holds the interval shown by the two pickers; it also changes when the pickers clamp their
     * values to the limit.
     */
    public ObjectProperty<Interval<LocalDateTime>> valueProperty() {
        return valueProperty;
    }

    public void setValue(Interval<LocalDateTime> value) {
        valueProperty.set(value);
    }

    public Interval<LocalDateTime> getValue() {
        return valueProperty.get();
    }

    // limitProperty: represents the time interval limit, i.e., the value of the pickers won't go
    // below the limit start date or above the limit end date.

    private final ObjectProperty<Interval<LocalDateTime>> limitProperty = new SimpleObjectProperty<>();

    public ObjectProperty<Interval<LocalDateTime>> limitProperty() {
        return limitProperty;
    }

    public void setLimit(Interval<LocalDateTime> value) {
        limitProperty.set(value);
    }

    public Interval<LocalDateTime> getLimit() {
        return limitProperty.get();
    }

    // dateEnabled, hourEnabled, minuteEnabled, secondEnabled, amPmEnabled

    private final BooleanProperty dateEnabledProperty = new SimpleBooleanProperty(true);

    /**
     * Date, hour and minute start enabled, while seconds and the AM/PM marker start disabled. Each
     * flag is pushed to both pickers, where a change rebuilds their text format.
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

    private final BooleanProperty amPmEnabledProperty = new SimpleBooleanProperty(false);

    public BooleanProperty amPmEnabledProperty() {
        return amPmEnabledProperty;
    }

    public void setAmPmEnabled(boolean enabled) {
        amPmEnabledProperty.set(enabled);
    }

    public boolean isAmPmEnabled() {
        return amPmEnabledProperty.get();
    }

    // fromText

    private final StringProperty fromTextProperty = new SimpleStringProperty();

    /**
     * This property represents the label text of the "from" Picker.
     */
    public StringProperty fromTextProperty() {
        return fromTextProperty;
    }

    public void setFromText(String fromText) {
        fromTextProperty.set(fromText);
    }

    public String getFromText() {
        return fromTextProperty.get();
    }

    // toText

    private final StringProperty toTextProperty = new SimpleStringProperty();

    /**
     * This property represents the label text of the "to" Picker.
     */
    public StringProperty toTextProperty() {
        return toTextProperty;
    }

    public void setToText(String toText) {
        toTextProperty.set(toText);
    }

    public String getToText() {
        return toTextProperty.get();
    }
}
