/*
 * Editable spinner for a Duration that is shown and typed as hours:minutes. The caret position in
 * the editor picks the mode: hours at or before the colon, minutes after it. Each arrow step adds
 * or subtracts one unit of that mode and reselects that field. A TextFormatter converts between
 * text and Duration and only lets through edits in the digits:digits shape. A listener on the
 * factory's value pulls new values back inside the optional min and max properties.
 */
package com.brametra.diabruxo.util.control;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.InputEvent;
import javafx.util.StringConverter;

public class HourMinuteDurationSpinner extends Spinner<Duration> {

    /**
     * Each mode knows which unit a step changes and which part of the editor text to highlight
     * afterwards.
     */
    enum Mode {
        HOURS {
            @Override
            Duration increment(Duration duration, int steps) {
                return duration.plusHours(steps);
            }

            @Override
            void select(HourMinuteDurationSpinner spinner) {
                // Selects from the start of the text up to the first colon, which is the hour
                // digits.
                int index = spinner.getEditor().getText().indexOf(':');
                spinner.getEditor().selectRange(0, index);
            }
        },
        MINUTES {
            @Override
            Duration increment(Duration duration, int steps) {
                return duration.plusMinutes(steps);
            }

            @Override
            void select(HourMinuteDurationSpinner spinner) {
                int index = spinner.getEditor().getText().lastIndexOf(':');
                // Selects everything after the last colon, which is the minute digits.
                spinner.getEditor().selectRange(index+1, spinner.getEditor().getText().length());
            }
        };

        abstract Duration increment(Duration duration, int steps);

        Duration decrement(Duration time, int steps) {
            return increment(time, -steps);
        }

        abstract void select(HourMinuteDurationSpinner spinner);
    }

    public HourMinuteDurationSpinner(Duration duration) {
        super();
        setEditable(true);

        StringConverter<Duration> durationConverter = new StringConverter<Duration>() {
            @Override
            public String toString(Duration duration) {
                // Leftover seconds are dropped and the sign is removed by Math.abs. For example,
                // 5400 s shows as 01:30, and hours are not capped at 24, so 100 hours shows as
                // 100:00.
                long seconds = Math.abs(duration.getSeconds());
                return String.format("%02d:%02d",
                        (seconds / 3600), // Hours.
                        ((seconds % 3600) / 60)); // Minutes

            }

            @Override
            public Duration fromString(String string) {
                // A missing or empty minute part counts as 0, so "2:" parses as 2 hours. Minutes
                // above 59 are not refused, so "1:75" gives (60 + 75) * 60 = 8100 s.
                String[] tokens = string.split(":");
                int hours = getIntField(tokens, 0); // Hours field
                int minutes = getIntField(tokens, 1); // Minutes field
                int totalSeconds = (hours * 60 + minutes) * 60;
                return Duration.of(totalSeconds, ChronoUnit.SECONDS);
            }

            private int getIntField(String[] tokens, int index) {
                if (tokens.length > index && !tokens[index].isEmpty()) {
                    return Integer.parseInt(tokens[index]);
                }
                return 0;
            }
        };

        TextFormatter<Duration> textFormatter = new TextFormatter<>(
                durationConverter,
                duration,
                c -> {
                    String newText = c.getControlNewText();
                    // The whole text must be one or more hour digits, a colon, then up to two
                    // minute digits. Deleting the colon or typing a letter is therefore rejected.
                    if (newText.matches("[0-9]+:[0-9]{0,2}")) {
                        return c;
                    } else {
                        return null;
                    }
                });

        SpinnerValueFactory<Duration> valueFactory = new SpinnerValueFactory<Duration>() {
            {
                setConverter(durationConverter);
                // Clamps each new value into [min, max], and a null bound is skipped. Setting the
                // bound fires this listener again, but the bound passes both checks, so the second
                // call stops there.
                valueProperty().addListener((observable, oldValue, newValue) -> {

                    Duration minDuration = getMinDuration();
                    Duration maxDuration = getMaxDuration();
                    if (minDuration != null && newValue.compareTo(minDuration) < 0) {
                        getValueFactory().setValue(getMinDuration());
                    }
                    else if (maxDuration != null && newValue.compareTo(maxDuration) > 0) {
                        getValueFactory().setValue(getMaxDuration());
                    }
                });
                setValue(duration);
            }

            @Override
            public void decrement(int steps) {
                // The mode turns the step into a whole-hour or whole-minute change, and the
                // listener clamps the result. The field is then reselected so repeated steps keep
                // the same part highlighted.
                setValue(modeProperty.get().decrement(getValue(), steps));
                modeProperty.get().select(HourMinuteDurationSpinner.this);
            }

            @Override
            public void increment(int steps) {
                setValue(modeProperty.get().increment(getValue(), steps));
                modeProperty.get().select(HourMinuteDurationSpinner.this);
            }
        };
        setValueFactory(valueFactory);
        getEditor().setTextFormatter(textFormatter);

        // Every input event on the editor, key or mouse, re-evaluates the mode from the caret
        // position.
        getEditor().addEventHandler(InputEvent.ANY, e -> {
            int caretPos = getEditor().getCaretPosition();
            int hrIndex = getEditor().getText().indexOf(':');
            if (caretPos <= hrIndex) {
                modeProperty.set(Mode.HOURS);
            } else {
                modeProperty.set(Mode.MINUTES);
            }
        });

        // Highlights the field of a newly chosen mode. Setting the same mode again fires no change
        // and leaves the selection as it is.
        modeProperty.addListener((obs, oldMode, newMode) -> newMode.select(this));
    }

    public HourMinuteDurationSpinner() {
        this(Duration.of(0, ChronoUnit.SECONDS));
    }

    /**
     * Although this field is declared after the constructors, instance field initialisers run
     * before the constructor body, so the lambdas created there see HOURS.
     */
    private final SimpleObjectProperty<Mode> modeProperty = new SimpleObjectProperty<>(Mode.HOURS);

    public ObjectProperty<Mode> modeProperty()
    {
        return modeProperty;
    }

    public final void setMode(Mode mode)
    {
        modeProperty.set(mode);
    }

    public final Mode getMode()
    {
        return modeProperty.get();
    }

    /**
     * There is no maximum by default, because the property starts null.
     */
    private final SimpleObjectProperty<Duration> maxDurationProperty = new SimpleObjectProperty<>();

    public ObjectProperty<Duration> maxDurationProperty()
    {
        return maxDurationProperty;
    }

    public void setMaxDuration(Duration duration)
    {
        this.maxDurationProperty.set(duration);
    }

    public Duration getMaxDuration()
    {
        return this.maxDurationProperty.get();
    }

    /**
     * Defaults to zero, so any value below zero is pulled back to 0.
     */
    private final SimpleObjectProperty<Duration> minDurationProperty = new SimpleObjectProperty<>(Duration.ofMillis(0L));

    public ObjectProperty<Duration> minDurationProperty()
    {
        return minDurationProperty;
    }

    public void setMinDuration(Duration duration)
    {
        this.minDurationProperty.set(duration);
    }

    public Duration getMinDuration()
    {
        return this.minDurationProperty.get();
    }

}
