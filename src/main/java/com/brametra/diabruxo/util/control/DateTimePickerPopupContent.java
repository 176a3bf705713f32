/*
 * Builds the popup body of a DateTimePicker from an FXML layout and keeps its date picker and time
 * spinners in two-way sync with the picker's LocalDateTime value. Each edit path writes a new
 * value into the picker: a date pick, a spinner step or typed spinner text. Changes to the
 * picker's value, AM/PM flag, min or max then call updateControls, which redraws every field from
 * that value. The constructor must load the FXML before anything else, because every later step
 * touches the injected controls. None of these paths checks the picker's value for null before
 * reading it.
 */
package com.brametra.diabruxo.util.control;

import com.brametra.diabruxo.util.ControlUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

/**
 * Popup body for a DateTimePicker, with a date picker and hour, minute, second and AM/PM spinners.
 * Each spinner step or typed value writes straight into the owning picker's value, and every change
 * to that value redraws all fields.
 */
public class DateTimePickerPopupContent extends HBox {
    /**
     * The owning picker. Its value is the one place every control reads from and writes to, so the
     * controls hold no date-time state of their own.
     */
    private final DateTimePicker dateTimePicker;

    @FXML
    private DatePicker datePicker;

    @FXML
    private Spinner<Integer> hourSpinner;

    @FXML
    private Spinner<Integer> minuteSpinner;

    @FXML
    private Spinner<Integer> secondSpinner;

    @FXML
    private Spinner<Meridian> amPmSpinner;

    /**
     * The order is needed. loadFXML injects the controls that both setup methods bind to. The last
     * updateControls fills the fields with the current value, because the listeners fire only on
     * later changes.
     */
    public DateTimePickerPopupContent(DateTimePicker dateTimePicker) {
        this.dateTimePicker = Objects.requireNonNull(dateTimePicker);
        loadFXML();
        setupDatePicker();
        setupSpinners();
        dateTimePicker.amPmEnabledProperty().addListener((observable, oldValue, newValue) -> updateControls());
        dateTimePicker.valueProperty().addListener((observable, oldValue, newValue) -> updateControls());
        updateControls();
    }

    private void loadFXML() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/controls/date_time_picker_popup_content.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void setupDatePicker() {
        // A change of either bound only triggers a redraw of the fields.
        dateTimePicker.minValueProperty().addListener((observable, oldValue, newValue) -> updateControls());

        dateTimePicker.maxValueProperty().addListener((observable, oldValue, newValue) -> updateControls());

        // The date picker feeds back into the picker's value. The equality check in updateControls
        // keeps the resulting redraw from setting the same date again and re-entering this
        // listener.
        datePicker.valueProperty().addListener((observable, oldValue, newValue) ->
                onDatePicked()
        );

        datePicker.visibleProperty().bind(dateTimePicker.dateEnabledProperty());
        // Binding managed to visible means a hidden date picker also gives up its layout space in
        // the HBox.
        datePicker.managedProperty().bind(datePicker.visibleProperty());

    }

    private void setupSpinners() {

        ControlUtils.enableScrolling(hourSpinner);
        ControlUtils.enableScrolling(minuteSpinner);
        ControlUtils.enableScrolling(secondSpinner);
        ControlUtils.enableScrolling(amPmSpinner);

        // Each value factory steps the picker's whole value rather than only its own number, so
        // steps carry over. For example, one hour up from 23:30 on the 5th gives 00:30 on the 6th.
        hourSpinner.setValueFactory(new HourValueFactory());
        // The formatter's range, 1..12 or 0..23, is fixed when it is created, which is why
        // updateControls installs a new one on every redraw.
        hourSpinner.getEditor().setTextFormatter(new HourTextFormatter(dateTimePicker.isAmPmEnabled()));
        // Typed values go to the spinner and into the picker's value, as steps do. A typed 1..12
        // hour keeps the value's current half of the day.
        hourSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // The editor's formatter rejects any edit that is not a number in its range, so the
            // text reaching this listener parses.
            hourSpinner.getValueFactory().setValue(Integer.valueOf(newValue));
            int hour = hourSpinner.getValue();
            if (dateTimePicker.isAmPmEnabled())
                hour = hour % 12 + (dateTimePicker.getValue().getHour() < 12 ? 0 : 12);
            dateTimePicker.setValue(dateTimePicker.getValue().withHour(hour));
        });

        minuteSpinner.setValueFactory(new MinuteValueFactory());
        minuteSpinner.getEditor().setTextFormatter(new MinuteTextFormatter());
        minuteSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            minuteSpinner.getValueFactory().setValue(Integer.valueOf(newValue));
            dateTimePicker.setValue(dateTimePicker.getValue().withMinute(minuteSpinner.getValue()));
        });

        secondSpinner.setValueFactory(new SecondValueFactory());
        secondSpinner.getEditor().setTextFormatter(new SecondTextFormatter());
        secondSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            secondSpinner.getValueFactory().setValue(Integer.valueOf(newValue));
            dateTimePicker.setValue(dateTimePicker.getValue().withSecond(secondSpinner.getValue()));
        });

        amPmSpinner.setValueFactory(new MeridianValueFactory());
        amPmSpinner.getEditor().setTextFormatter(new MeridianTextFormatter());
        amPmSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // The text is upper-cased and trimmed exactly as MeridianTextFormatter checks it, so
            // valueOf finds AM or PM. Choosing the other half shifts the value by 12 hours, for
            // example 10:00 becomes 22:00 on the same day. Choosing the current half changes
            // nothing.
            amPmSpinner.getValueFactory().setValue(Meridian.valueOf(newValue.toUpperCase().trim()));
            if (amPmSpinner.getValue() != Meridian.from(dateTimePicker.getValue().toLocalTime()))
                dateTimePicker.setValue(dateTimePicker.getValue().plusHours(amPmSpinner.getValue() == Meridian.PM ? 12 : -12));
        });

        // Setup spinners extra information
        hourSpinner.visibleProperty().bind(dateTimePicker.hourEnabledProperty());
        hourSpinner.managedProperty().bind(hourSpinner.visibleProperty());

        minuteSpinner.visibleProperty().bind(dateTimePicker.minuteEnabledProperty());
        minuteSpinner.managedProperty().bind(minuteSpinner.visibleProperty());

        secondSpinner.visibleProperty().bind(dateTimePicker.secondEnabledProperty());
        secondSpinner.managedProperty().bind(secondSpinner.visibleProperty());

        amPmSpinner.visibleProperty().bind(dateTimePicker.amPmEnabledProperty());
        amPmSpinner.managedProperty().bind(amPmSpinner.visibleProperty());
    }

    /**
     * Reads the picker's value once and pushes each part into its control. With AM/PM on, the hour
     * is shown on a 1..12 clock, so 00:15 shows hour 12 with AM, and 13:05 shows hour 1 with PM.
     */
    public void updateControls() {
        LocalDateTime dateTime = dateTimePicker.getValue();

        LocalTime time = dateTime.toLocalTime();
        LocalDate date = dateTime.toLocalDate();

        int hour = dateTimePicker.isAmPmEnabled() ? convertHourFrom24To12(time.getHour()) : time.getHour();
        int minute = time.getMinute();
        int second = time.getSecond();
        Meridian meridian = Meridian.from(time);

        // Sets the date only when it differs, so a redraw caused by picking a date does not fire
        // onDatePicked a second time.
        if (datePicker.getValue() == null || !datePicker.getValue().equals(date)) {
            datePicker.setValue(date);
        }
        // Update text format
        hourSpinner.getEditor().setTextFormatter(new HourTextFormatter(dateTimePicker.isAmPmEnabled()));
        // Update actual value
        hourSpinner.getValueFactory().setValue(hour);
        minuteSpinner.getValueFactory().setValue(minute);
        secondSpinner.getValueFactory().setValue(second);

        amPmSpinner.getValueFactory().setValue(meridian);
    }

    /**
     * Keeps the current time of day and swaps in the picked date.
     */
    private void onDatePicked() {
        dateTimePicker.setValue(LocalDateTime.of(datePicker.getValue(), dateTimePicker.getValue().toLocalTime()));
    }

    /**
     * Maps 0 to 12 and 13..23 to 1..11, leaving 1..12 unchanged: 0 gives 12, 12 stays 12 and 17
     * gives 5. The AM/PM half is taken from Meridian.from instead.
     */
    private int convertHourFrom24To12(int hoursIn24) {
        if (hoursIn24 == 0)
            return 12;

        if (hoursIn24 > 12) {
            return hoursIn24 - 12;
        } else {
            return hoursIn24;
        }
    }

    /**
     * An unset maximum is treated as open-ended.
     */
    private LocalDateTime getMaxDateTime() {
        return dateTimePicker.getMaxValue() != null ? dateTimePicker.getMaxValue() :
                LocalDateTime.MAX;
    }

    /**
     * An unset minimum is treated as open-ended.
     */
    private LocalDateTime getMinDateTime() {
        return dateTimePicker.getMinValue() != null ? dateTimePicker.getMinValue() :
                LocalDateTime.MIN;
    }

    /**
     * Hours 0..11 are AM and 12..23 are PM, so noon counts as PM.
     */
    private enum Meridian {
        AM, PM;

        public static Meridian from(LocalTime time) {
            if (time.getHour() < 12) {
                return AM;
            } else {
                return PM;
            }
        }
    }

    /**
     * The filter accepts an edit only when the whole resulting text parses as an int within [min,
     * max]. Anything else, including empty text, returns null, which rejects the change and leaves
     * the editor as it was.
     */
    private static class TimePartTextFormatter extends TextFormatter<Integer> {

        public TimePartTextFormatter(int min, int max) {
            super(change -> {
                try {
                    int timePart = Integer.parseInt(change.getControlNewText());
                    if (timePart < min || timePart > max) {
                        return null;
                    } else {
                        return change;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            });

        }
    }

    private static class HourTextFormatter extends TimePartTextFormatter {


        /**
         * The range is 1..12 with AM/PM on and 0..23 without.
         */
        public HourTextFormatter(boolean isAmPmEnabled) {
            super(isAmPmEnabled ? 1 : 0, isAmPmEnabled ? 12 : 23);
        }
    }

    private static class MinuteTextFormatter extends TimePartTextFormatter {

        public MinuteTextFormatter() {
            super(0, 59);
        }
    }

    private static class SecondTextFormatter extends TimePartTextFormatter {

        public SecondTextFormatter() {
            super(0, 59);
        }
    }

    /**
     * Accepts an edit only when the whole resulting text, upper-cased and trimmed, names a
     * Meridian constant. Partial input such as a single "P" is therefore rejected.
     */
    private static class MeridianTextFormatter extends TextFormatter<Meridian> {

        public MeridianTextFormatter() {
            super(change -> {
                String text = change.getControlNewText();
                for (Meridian meridian : Meridian.values()) {
                    if (meridian.name().equals(text.toUpperCase().trim())) {
                        return change;
                    }
                }
                return null;
            });
        }
    }

    private class HourValueFactory extends SpinnerValueFactory<Integer> {

        public HourValueFactory() {
            // Starts at 12 with AM/PM on (midnight) or 0 without, until updateControls loads the
            // real hour.
            setValue(dateTimePicker.isAmPmEnabled() ? convertHourFrom24To12(0) : 0);
        }

        @Override
        public void decrement(int steps) {
            increment(-steps);
        }

        @Override
        public void increment(int steps) {
            // The date and the AM/PM half roll over along with the hour, and the shown hour is
            // then read back from the result.
            dateTimePicker.setValue(dateTimePicker.getValue().plusHours(steps));
            setValue(dateTimePicker.isAmPmEnabled() ? convertHourFrom24To12(dateTimePicker.getValue().getHour()) : dateTimePicker.getValue().getHour());
        }
    }

    private class MinuteValueFactory extends SpinnerValueFactory<Integer> {

        public MinuteValueFactory() {
            setValue(0);
        }

        @Override
        public void decrement(int steps) {
            increment(-steps);
        }

        @Override
        public void increment(int steps) {
            dateTimePicker.setValue(dateTimePicker.getValue().plusMinutes(steps));
            // Steps carry into the hour: one minute up from 59 shows 0 and advances the hour.
            setValue(dateTimePicker.getValue().getMinute());
        }
    }

    private class SecondValueFactory extends SpinnerValueFactory<Integer> {

        public SecondValueFactory() {
            setValue(0);
        }

        @Override
        public void decrement(int steps) {
            increment(-steps);
        }

        @Override
        public void increment(int steps) {
            dateTimePicker.setValue(dateTimePicker.getValue().plusSeconds(steps));
            // Steps carry into the minute: one second up from 59 shows 0 and advances the minute.
            setValue(dateTimePicker.getValue().getSecond());
        }
    }

    private class MeridianValueFactory extends SpinnerValueFactory<Meridian> {

        public MeridianValueFactory() {
            setValue(Meridian.AM);
        }

        @Override
        public void decrement(int steps) {
            increment(-steps);
        }

        @Override
        public void increment(int steps) {
            // An even step count lands on the same half of the day, so only odd counts flip the
            // value by 12 hours. The spinner then shows the half read back from the new value.
            if (Math.abs(steps) % 2 !=0) {
                dateTimePicker.setValue(getValue() == Meridian.AM ? dateTimePicker.getValue().plusHours(12) : dateTimePicker.getValue().minusHours(12));
                setValue(Meridian.from(dateTimePicker.getValue().toLocalTime()));
            }
        }
    }
}
