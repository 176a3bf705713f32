/*
 * Editable spinner for a Duration that is shown and typed as minutes:seconds. The caret position
 * in the editor chooses whether the arrows step minutes or seconds. A TextFormatter converts
 * between text and Duration and only lets through edits of digits, a colon and up to two digits.
 * The value factory applies each step through the current Mode and then highlights that field
 * again.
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

public class MinuteSecondDurationSpinner extends Spinner<Duration> {

    /**
     * Each mode knows which unit a step changes and which part of the editor text to highlight
     * afterwards.
     */
    enum Mode {
        MINUTES {
            @Override
            Duration increment(Duration duration, int steps) {
                return duration.plusMinutes(steps);
            }

            @Override
            void select(MinuteSecondDurationSpinner spinner) {
                int index = spinner.getEditor().getText().indexOf(':');
                spinner.getEditor().selectRange(0, index);
            }
        },
        SECONDS {
            @Override
            Duration increment(Duration duration, int steps) {
                return duration.plusSeconds(steps);
            }

            @Override
            void select(MinuteSecondDurationSpinner spinner) {
                int index = spinner.getEditor().getText().lastIndexOf(':');
                spinner.getEditor().selectRange(index + 1, spinner.getEditor().getText().length());
            }
        };

        abstract Duration increment(Duration duration, int steps);

        Duration decrement(Duration time, int steps) {
            return increment(time, -steps);
        }

        abstract void select(MinuteSecondDurationSpinner spinner);
    }

    /**
     * Starts on MINUTES. The editor's input handler switches it as the caret moves across the
     * colon.
     */
    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.MINUTES);

    public ObjectProperty<Mode> modeProperty() {
        return mode;
    }

    public final Mode getMode() {
        return modeProperty().get();
    }

    public final void setMode(Mode mode) {
        modeProperty().set(mode);
    }

    public MinuteSecondDurationSpinner(Duration duration) {
        super();
        setEditable(true);

        StringConverter<Duration> durationConverter = new StringConverter<Duration>() {
            @Override
            public String toString(Duration duration) {
                // Hours fold into minutes, so 3725 s shows as 62:05, and the sign is removed by
                // Math.abs.
                long seconds = Math.abs(duration.getSeconds());
                return String.format("%02d:%02d",
                        (seconds / 60), // Minutes.
                        (seconds % 60)); // Seconds
            }

            @Override
            public Duration fromString(String string) {
                // Missing or empty fields count as 0, and seconds are not limited to 59, so "1:90"
                // gives 60 + 90 = 150 s.
                String[] tokens = string.split(":");
                int minutes = getIntField(tokens, 0); // Minutes field
                int seconds = getIntField(tokens, 1); // Seconds field
                int totalSeconds = minutes * 60 + seconds;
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
                    // The whole text must be one or more minute digits, a colon, then up to two
                    // second digits.
                    if (newText.matches("[0-9]+:[0-9]{0,2}")) {
                        return c;
                    } else {
                        return null;
                    }
                });

        // Unlike the hour/minute spinner, this factory applies no maximum. Decrements stop at zero,
        // since the editor shows no sign.
        SpinnerValueFactory<Duration> valueFactory = new SpinnerValueFactory<Duration>() {
            {
                setConverter(durationConverter);
                setValue(duration);
            }

            @Override
            public void decrement(int steps) {
                Duration value = mode.get().decrement(getValue(), steps);
                // For example, one minute down from 00:20 would give -40 s, which becomes 00:00.
                setValue(value.isNegative() ? Duration.ZERO : value);
                mode.get().select(MinuteSecondDurationSpinner.this);
            }

            @Override
            public void increment(int steps) {
                setValue(mode.get().increment(getValue(), steps));
                mode.get().select(MinuteSecondDurationSpinner.this);
            }
        };
        setValueFactory(valueFactory);

        getEditor().setTextFormatter(textFormatter);

        // Every input event on the editor picks the mode from the caret: at or before the colon
        // means minutes.
        getEditor().addEventHandler(InputEvent.ANY, e -> {
            int caretPos = getEditor().getCaretPosition();
            int minIndex = getEditor().getText().indexOf(':');
            if (caretPos <= minIndex) {
                mode.set(Mode.MINUTES);
            } else {
                mode.set(Mode.SECONDS);
            }
        });

        // Highlights the field of a newly chosen mode. Setting the same mode again fires no
        // change.
        mode.addListener((obs, oldMode, newMode) -> newMode.select(this));
    }

    public MinuteSecondDurationSpinner() {
        this(Duration.of(0, ChronoUnit.SECONDS));
    }
}
