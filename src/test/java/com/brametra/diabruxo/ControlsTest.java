/*
 * Checks the date, time and duration controls by building and reading them only inside
 * TestApp.onFx, which hands the body's return value back to the test. TestApp.start runs once
 * before all tests. The tests cover the duration spinners' starting text and value, the popup's
 * hour and minute spinners updating their picker, the reset of picker text that lacks an hour, and
 * an interval picker moved by a later limit.
 */
package com.brametra.diabruxo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametra.diabruxo.util.control.DateTimeIntervalPicker;
import com.brametra.diabruxo.util.control.DateTimePicker;
import com.brametra.diabruxo.util.control.DateTimePickerPopupContent;
import com.brametra.diabruxo.util.control.HourMinuteDurationSpinner;
import com.brametra.diabruxo.util.control.MinuteSecondDurationSpinner;
import com.brametra.diabruxo.util.time.DateTimeInterval;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.scene.Scene;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The date, time and duration controls of the report wizard's preferences step and the program dialog. */
class ControlsTest {

    /**
     * VALUE is the shared starting value. Its 22:30 time supplies the :30 that the reset test
     * expects back.
     */
    static final LocalDateTime VALUE = LocalDateTime.of(2026, 1, 10, 22, 30);

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void durationSpinnersShowAndKeepTheirStartingDuration() throws Exception {
        TestApp.onFx(() -> {
            // 90 minutes shows as 01:30 in hours and minutes, while 90 seconds below shows as
            // 01:30 in minutes and seconds. Committing the editor text must give back the same
            // duration.
            HourMinuteDurationSpinner hours = new HourMinuteDurationSpinner(Duration.ofMinutes(90));
            assertEquals("01:30", hours.getEditor().getText());
            hours.commitValue();
            assertEquals(Duration.ofMinutes(90), hours.getValue());

            MinuteSecondDurationSpinner minutes = new MinuteSecondDurationSpinner(Duration.ofSeconds(90));
            assertEquals("01:30", minutes.getEditor().getText());
            minutes.commitValue();
            assertEquals(Duration.ofSeconds(90), minutes.getValue());

            MinuteSecondDurationSpinner zero = new MinuteSecondDurationSpinner();
            // Decrementing the no-argument spinner must leave it at zero rather than going
            // negative.
            zero.decrement();
            assertEquals(Duration.ZERO, zero.getValue());
            return null;
        });
    }

    @Test
    void popupTimeTypedIntoTheSpinnersReachesThePicker() throws Exception {
        TestApp.onFx(() -> {
            DateTimePicker picker = new DateTimePicker(VALUE);
            DateTimePickerPopupContent content = new DateTimePickerPopupContent(picker);
            ((Spinner<?>) content.lookup("#hourSpinner")).getEditor().setText("7");
            ((Spinner<?>) content.lookup("#minuteSpinner")).getEditor().setText("15");
            // Typing 7 and 15 must change only the hour and minute, so 2026-01-10 22:30 becomes
            // 07:15 on the same day.
            assertEquals(VALUE.withHour(7).withMinute(15), picker.getValue());
            return null;
        });
    }

    @Test
    void pickerTextWithoutAnHourIsResetWhenLeft() throws Exception {
        // The stage is shown and returned so that focus can later move between the picker's text
        // field and the plain TextField.
        Stage stage = TestApp.onFx(() -> {
            DateTimePicker picker = new DateTimePicker(VALUE);
            picker.setHourEnabled(false);
            Stage s = new Stage();
            s.setScene(new Scene(new VBox(picker, new TextField())));
            s.show();
            return s;
        });
        // The lookup by id finds the picker's own field, because the plain TextField has no id.
        TextField field = TestApp.onFx(() -> (TextField) stage.getScene().lookup("#textField"));
        try {
            TestApp.onFx(() -> {
                field.requestFocus();
                // The hour part is empty, so leaving the field must reset the text to the picker's
                // value, 10/01/26 - :30, which drops the typed :45.
                field.setText("10/01/26 - :45");
                return null;
            });
            // Moving focus to the VBox's second child, the plain TextField, is what makes the
            // picker's field lose focus.
            TestApp.onFx(() -> {
                ((VBox) stage.getScene().getRoot()).getChildren().get(1).requestFocus();
                return null;
            });
            assertEquals("10/01/26 - :30", TestApp.onFx(field::getText));
        } finally {
            // The window is hidden in finally, so a failed assertion does not leave it open.
            TestApp.onFx(() -> {
                stage.hide();
                return null;
            });
        }
    }

    @Test
    void intervalPickerTakesALaterLimit() throws Exception {
        TestApp.onFx(() -> {
            DateTimeIntervalPicker picker = new DateTimeIntervalPicker(DateTimeInterval.of(VALUE, Duration.ofHours(1)));
            // The first limit runs from 21:30 to 00:30 and contains the interval. The second
            // starts on 2026-01-12, after the value, so the picker must move its start there and
            // raise the from picker's minimum to match.
            picker.setLimit(DateTimeInterval.of(VALUE.minusHours(1), Duration.ofHours(3)));
            LocalDateTime later = LocalDate.of(2026, 1, 12).atStartOfDay();
            picker.setLimit(DateTimeInterval.of(later, Duration.ofHours(8)));
            assertEquals(later, picker.getValue().getStart());
            assertEquals(later, ((DateTimePicker) picker.lookup("#fromPicker")).getMinValue());
            return null;
        });
    }
}
