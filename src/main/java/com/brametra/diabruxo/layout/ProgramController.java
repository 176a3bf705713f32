/*
 * Dialog that programs the connected Holter device's recording delay and duration. initialize
 * pre-fills the spinners from the device's current settings. Confirm converts the chosen values
 * into device units and runs a HolterProgramTask on the App executor. On success the dialog closes
 * and an information alert appears; on failure the error is logged and an error alert is shown.
 * "Complete" analysis always sends 24 hours with a 5-minute delay, while "custom" uses the
 * spinners.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.task.HolterProgramTask;
import com.brametra.diabruxo.util.control.HourMinuteDurationSpinner;

import java.net.URL;
import java.time.Duration;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgramController implements Initializable {
	private static final Logger LOG = LogManager.getLogger(ProgramController.class);

	private ResourceBundle lang;

	@FXML
	private VBox rootNode;
	@FXML
	private ToggleGroup analysisTypeGroup;
	@FXML
	private RadioButton analysisCompleteRadioButton;
	@FXML
	private RadioButton analysisCustomRadioButton;
	@FXML
	private VBox customAnalysisPane;
	@FXML
	private HourMinuteDurationSpinner durationSpinner;
	@FXML
	private Spinner<Integer> delaySpinner;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lang = resources;
		// The custom pane's visibility and layout space follow the custom radio button's
		// visibility, not its selection, and the pane is disabled while that option is unselected.
		customAnalysisPane.visibleProperty().bind(analysisCustomRadioButton.visibleProperty());
		customAnalysisPane.managedProperty().bind(analysisCustomRadioButton.visibleProperty());
		customAnalysisPane.disableProperty().bind(analysisCustomRadioButton.selectedProperty().not());

		// Delay is in minutes, range 3 to 10, matching getSelectedDelay's Duration.ofMinutes.
		delaySpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(3, 10));
		// Clearing the editor writes "0", and any non-digit input reverts to the previous text.
		delaySpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.trim().isEmpty()) {
				delaySpinner.getEditor().setText("0");
			}
			if (!newValue.matches("\\d*")) {
				delaySpinner.getEditor().setText(oldValue);
			}
		});

		Holter holter = App.getConnectedHolter();
		// The device stores the start delay in tenths of a second
		delaySpinner.getValueFactory().setValue( (int) Duration.ofSeconds(holter.getMonitorStartDelay() / 10).toMinutes());

		// Hours and minutes are merged into one duration, e.g. 8 h 30 gives 510 minutes; the
		// spinner is then capped at 24 hours.
		durationSpinner.getValueFactory().setValue(Duration.ofMinutes(holter.getMonitorHourDuration() * 60L + holter.getMonitorMinuteDuration()));
		durationSpinner.setMaxDuration(Duration.ofHours(24));
	}

	@FXML
	private void handleCancelButtonAction(ActionEvent actionEvent) {
		Stage stage = (Stage) rootNode.getScene().getWindow();
		stage.close();
	}

	@FXML
	private void handleConfirmButtonAction(ActionEvent actionEvent) {
		Duration delay = getSelectedDelay();
		Duration duration = getSelectedDuration();
		// Delay is sent in tenths of a second: 5 minutes is 300 s, which becomes 3000. Duration is
		// split into hours and minutes: 5400 s gives 1 hour and (5400 % 3600) / 60 = 30 minutes.
		HolterProgramTask task = new HolterProgramTask(App.getConnectedHolter(),
				(int) delay.getSeconds() * 10,
				(int) duration.getSeconds() / 3600 /* hours */,
				(int) (duration.getSeconds() % 3600) / 60 /* minutes */);

		// Task handlers run on the JavaFX application thread, so they can close the stage and show
		// dialogs.
		task.setOnSucceeded(e -> {
			// Close stage
			Stage stage = (Stage) rootNode.getScene().getWindow();
			stage.close();
			// Show success dialog
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle(App.localized("alert.program.success.title"));
			alert.setHeaderText(App.localized("alert.program.success.header"));
			alert.setContentText(App.localized("alert.program.success.content"));
			alert.initOwner(rootNode.getScene().getWindow());
			alert.showAndWait();
		});
		task.setOnFailed(e -> {
			LOG.error("Failed to program device", task.getException());
			// Show error dialog
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(App.localized("alert.program.failed.title"));
			alert.setHeaderText(App.localized("alert.program.failed.header"));
			alert.setContentText(App.localized("alert.program.failed.content"));
			alert.initOwner(rootNode.getScene().getWindow());
			alert.showAndWait();
		});

		// Both handlers are attached before the task is submitted, so no state change can be
		// missed.
		App.getExecutor().execute(task);
	}

	private Duration getSelectedDuration() {
		// Throws if neither analysis option is selected.
		if (analysisCompleteRadioButton.isSelected()) {
			return Duration.ofHours(24L);
		} else if (analysisCustomRadioButton.isSelected()) {
			return durationSpinner.getValue();
		} else
			throw new IllegalStateException("No selected radio option!");
	}

	private Duration getSelectedDelay() {
		// The spinner's delay is used only in custom mode.
		if (analysisCustomRadioButton.isSelected()) {
			return Duration.ofMinutes(delaySpinner.getValue());
		} else
			return Duration.ofMinutes(5); // Default value
	}
}
