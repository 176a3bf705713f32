/*
 * Shows a window-modal progress dialog for a JavaFX Task. showTaskPopup loads the task layout,
 * builds a stage owned by the given window and then calls setTask. setTask binds the message,
 * progress bar, percentage and cancel button to the task and closes the stage once the task ends.
 * The dialog does not start the task, so the caller has to run it.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TaskController {
    private Stage stage;
    private Task<?> task;
    
    @FXML private Label titleLabel;
    @FXML private Label progressMessageLabel;
    @FXML private Label progressPercentLabel;
    @FXML private ProgressBar progressBar;
    @FXML private Button cancelButton;

    @FXML
    private void handleCancelButtonAction(ActionEvent e) {
        // Cancels with interruption allowed, then closes the dialog at once without waiting for
        // the task to stop.
        if (task != null) {
            task.cancel(true);
            stage.close();
        }
    }


    private void setTask(Stage stage, Task<?> task, String title) {
        this.stage = stage;
        this.task = task;

        titleLabel.setText(title);
        progressMessageLabel.textProperty().bind(task.messageProperty());
        progressBar.progressProperty().bind(task.progressProperty());
        // Indeterminate progress, which is negative, shows an empty text, and 0.4567 shows 45.67%.
        progressPercentLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            double progress = task.progressProperty().doubleValue();
            return progress < 0.0 ? "" : String.format("%.2f%%", progress * 100.0);
        }, task.progressProperty()));


        // Cancel is enabled only while the task is running, so it is also disabled before the task
        // starts.
        cancelButton.disableProperty().bind(task.runningProperty().not());

        // The stage closes on any terminal state. Because this listens for changes, a task that
        // has already finished before this call does not close it.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                stage.close();
            }
        });
    }


    public static void showTaskPopup(Task<?> task, String title, Window window) {
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/layouts/task.fxml"));
            loader.setResources(App.getLang());

            Stage stage = new Stage();
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(window);
            stage.setTitle(title);
            stage.getIcons().addAll(App.getIcons());

            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(TaskController.class.getResource("/styles/seaexplorer.css").toString());

            stage.setScene(scene);
            stage.setMinWidth(350);
            stage.setMinHeight(250);
            stage.setResizable(false);

            // The controller exists only after load(), which is why setTask comes after the scene
            // is built.
            TaskController controller = loader.getController();
            controller.setTask(stage, task, title);

            stage.show();
        } catch (Exception e) {
            // Any failure to load or set up the dialog is rethrown unchecked, with the original
            // cause attached.
            throw new RuntimeException("Could not load FXML layout", e);
        }
    }
}
