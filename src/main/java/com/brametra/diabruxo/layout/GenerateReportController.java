/*
 * Runs a four-step wizard that edits report input (centre, patient, semeiotics and preferences),
 * each step handled by an embedded controller, then writes and checks a PDF report. A StepBar
 * holds the current index, which also indexes the steps list, and each step change shows only that
 * step's node. On the last step, next asks for a destination folder, merges the controllers'
 * current data into the stored ReportData, saves the inputs to the configuration and runs a
 * MultiTask that generates and verifies the file, retrying once. While the task runs, progress
 * controls replace navigation and the content is disabled; on success the user is offered the
 * folder and the window closes.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Configuration;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.data.ReportStats;
import com.brametra.diabruxo.task.GenerateReportTask;
import com.brametra.diabruxo.task.VerifyReportTask;
import com.brametra.diabruxo.util.FXUtils;
import com.brametra.diabruxo.util.FileUtils;
import com.brametra.diabruxo.util.MathUtils;
import com.brametra.diabruxo.util.MultiTask;
import com.brametra.diabruxo.util.control.Step;
import com.brametra.diabruxo.util.control.StepBar;
import com.brametra.diabruxo.util.control.StepItem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenerateReportController implements Initializable {

    /**
     * Logger instance.
     */
    private static final Logger LOG = LogManager.getLogger(GenerateReportController.class);

    /**
     * Last started generation task, null until generation starts; the interrupt button cancels it.
     */
    private Task<?> activeTask = null;
    /**
     * Base data set by setReportData; generateReport copies it and overrides the four edited
     * parts, so it must be set before generation.
     */
    private ReportData reportData;

    @FXML
    private Node contentPane;

    @FXML
    private CentreInfoController centreInfoController;
    @FXML
    private Node centreInfo;

    @FXML
    private PatientInfoController patientInfoController;
    @FXML
    private Node patientInfo;

    @FXML
    private SemeioticsController semeioticsController;
    @FXML
    private Node semeiotics;

    @FXML
    private ReportPreferencesController preferencesController;
    @FXML
    private Node preferences;

    @FXML
    private Node stepNavControls;
    @FXML
    private StepBar stepBar;
    @FXML
    private Button prevButton;
    @FXML
    private Button nextButton;

    @FXML
    private Node taskControls;
    @FXML
    private Button interruptButton;
    @FXML
    private Label progressLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label progressPercentLabel;

    /**
     * Kept in the same order as the StepBar items, so the StepBar's current index selects the
     * matching step here.
     */
    private final List<Step> steps = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initSteps();
    }

    private void initSteps() {
        steps.add(new Step(new StepItem(App.localized("ui.generatereport.label.step1")), this.centreInfo,
                           this.centreInfoController));
        steps.add(new Step(new StepItem(App.localized("ui.generatereport.label.step2")), this.patientInfo,
                           this.patientInfoController));
        steps.add(new Step(new StepItem(App.localized("ui.generatereport.label.step3")), this.semeiotics,
                           this.semeioticsController));
        steps.add(new Step(new StepItem(App.localized("ui.generatereport.label.step4")), this.preferences,
                           this.preferencesController));

        for (Step step : steps) {
            stepBar.getSteps().add(step.getItem());
        }

        // Fires only when the index changes; it drives which node is visible and the state of both
        // buttons.
        stepBar.getCurrentStepProperty().addListener(this::onStepChanged);

        // Navigation and the task progress controls take turns being visible, and the form is
        // disabled while progress is shown.
        this.stepNavControls.visibleProperty().bind(this.taskControls.visibleProperty().not());
        this.contentPane.disableProperty().bind(this.taskControls.visibleProperty());
    }

    /**
     * Call this after FXML loading, so the embedded controllers exist; each one receives its own
     * part of the data.
     */
    public void setReportData(ReportData data) {
        this.reportData = data;

        this.centreInfoController.setMedicCentreInfo(data.getCentreInfo());
        this.patientInfoController.setPatientInfo(data.getPatientInfo());
        this.semeioticsController.setSemeioticsData(data.getSemeioticsData());
        this.preferencesController.setReportPreferences(data.getHolterMainFrame(), data.getReportPreferences());
    }

    @FXML
    private void handleCancelButtonAction(ActionEvent actionEvent) {
        Button button = (Button) actionEvent.getSource();
        Stage stage = (Stage) button.getScene().getWindow();

        stage.close();
    }

    @FXML
    private void handlePrevButtonAction(ActionEvent actionEvent) {
        this.stepBar.prevStep();
    }

    @FXML
    private void handleNextButtonAction(ActionEvent actionEvent) {
        // The current step's controller must report complete; otherwise the click does nothing and
        // the wizard stays on that step.
        Step step = this.steps.get(this.stepBar.getCurrentStep());
        if (step.getController().isStepComplete()) {
            // A false result from nextStep is taken to mean the last step, so the same button then
            // starts generation.
            if (!this.stepBar.nextStep()) {
                generateReport(FXUtils.getWindowFromActionEvent(actionEvent));
            }
        }
    }

    @FXML
    private void handleInterruptButtonAction(ActionEvent actionEvent) {
        // A cancelled task fires neither the succeeded nor the failed handler, so no alert
        // appears; running turns false and navigation returns.
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
        }
    }

    private void onStepChanged(ObservableValue<? extends Number> observable, Number oldStep, Number newStep) {
        for (int i = 0; i < this.steps.size(); ++i) {
            // Only the node whose index equals the new step stays visible; for example, index 2
            // shows the semeiotics node.
            this.steps.get(i).getNode().setVisible(i == newStep.intValue());
        }

        this.prevButton.setDisable(!this.stepBar.hasPrevStep());
        // On the last step, the next button is relabelled as generate.
        this.nextButton.setText(App.localized(this.stepBar.hasNextStep() ? "ui.generatereport.button.next" : "ui.generatereport.button.generate"));
    }

    private void generateReport(Window window) {
        LOG.debug("Starting report generation...");
        // Copies the stored data and replaces centre, patient, semeiotics and preferences with
        // what the step controllers hold now.
        final ReportData data = ReportData.builder(this.reportData)
                                          .centreInfo(this.centreInfoController.getMedicCentreInfo())
                                          .patientInfo(this.patientInfoController.getPatientInfo())
                                          .semeioticsData(this.semeioticsController.getSemeioticsData()).reportPreferences(this.preferencesController.getReportPreferences()).build();

        LOG.debug("Requesting to select generation folder.");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(App.localized("ui.generatereport.directorychooser.destination.title"));
        File latestSelectedDir = App.getConfig().getLatestSelectedDir();
        // The last folder is used as the starting point only if it still exists as a directory;
        // otherwise the chooser opens at its default.
        if (latestSelectedDir.exists() && latestSelectedDir.isDirectory()) {
            directoryChooser.setInitialDirectory(latestSelectedDir);
        }
        File destinationDir = directoryChooser.showDialog(window);

        if (destinationDir != null) {
            LOG.debug("Destination dir selected. Generating report...");
            // The end of the main frame's interval gives the date in the file name; ordinal 0
            // tries the name without a suffix first.
            final File destinationFile = getAvailableDestination(destinationDir, data.getPatientInfo(),
                                                                 data.getHolterMainFrame().getInterval().getEnd(), 0);

            // Save report input data to configuration
            Configuration config = App.getConfig();
            // The inputs are saved before the task starts, so they persist even if generation
            // fails or is interrupted.
            config.setCentreInfo(data.getCentreInfo());
            config.setPatientInfo(data.getPatientInfo());
            config.setLatestSelectedDir(destinationDir);
            config.saveAsync();

            Task<File> task = new MultiTask<File>() {
                @Override
                protected File call() throws Exception {
                    // Progress slots: generate runs as 0 of 2 and verify as 1 of 2. If
                    // verification fails, the total grows to 4, the retry runs as 2 of 4 and its
                    // verify as 3 of 4, and a second failed verify throws, which leads to the
                    // failed handler.
                    int currentTask = 0;
                    int totalTasks = 2;

                    ReportStats stats = ReportStats.compute(data);
                    // The result of the generate step is not checked; only verification decides
                    // whether to retry.
                    runTask(new GenerateReportTask(destinationFile, stats), currentTask++, totalTasks);
                    if (!runTask(new VerifyReportTask(destinationFile), currentTask++, totalTasks)) {
                        runTask(new GenerateReportTask(destinationFile, stats), currentTask++, totalTasks + 2);
                        if (!runTask(new VerifyReportTask(destinationFile), currentTask, totalTasks + 2)) {
                            throw new Exception("Failed to verify exported report data!");
                        }
                    }
                    return destinationFile;
                }
            };
            task.setOnSucceeded(e -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(App.localized("alert.generatereport.success.title"));
                alert.setHeaderText(App.localized("alert.generatereport.success.header"));
                alert.setContentText(App.localized("alert.generatereport.success.content"));
                alert.initOwner(this.contentPane.getScene().getWindow());
                Optional<ButtonType> result = alert.showAndWait();

                // Only OK opens the report's folder, and an error while opening it is just logged;
                // the window closes whatever the user chose.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    try {
                        FileUtils.open(destinationFile.getParentFile());
                    } catch (IOException ex) {
                        LOG.warn("Cannot open report file parent folder", ex);
                    }
                }
                Stage stage = (Stage) this.taskControls.getScene().getWindow();
                stage.close();
            });
            // After a failure the window stays open; running turns false, so navigation returns
            // and the user can try again.
            task.setOnFailed(e -> {
                LOG.warn("Failed to generate report", task.getException());

                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(App.localized("alert.generatereport.failed.title"));
                alert.setHeaderText(App.localized("alert.generatereport.failed.header"));
                alert.setContentText(App.localized("alert.generatereport.failed.content"));
                alert.initOwner(this.contentPane.getScene().getWindow());
                alert.showAndWait();
            });
            task.progressProperty().addListener((observable, o, progress) -> {
                progressBar.setProgress((Double) progress);
                // The percentage is formatted with two decimals after MathUtils.clamp with bounds
                // 0 and 100; for example, progress 0.375 shows as "37.50%".
                progressPercentLabel.setText(String.format("%.2f%%", MathUtils.clamp(0.0, 100.0, (Double) progress * 100.0)));
            });
            task.messageProperty().addListener((observable, o, message) -> progressLabel.setText(message));
            // The task controls are visible only while the task runs, which through the bindings
            // hides navigation and disables the content.
            task.runningProperty().addListener((observable, o, value) -> taskControls.setVisible(value));

            this.activeTask = task;
            App.getExecutor().execute(this.activeTask);
        } else {
            LOG.debug("No folder selected! Aborting report generation...");
        }
    }

    /**
     * Recursively find a suitable for saving file (i.e. one that doesn't exist yet).
     *
     * @param dir      destination folder
     * @param info     patient info data
     * @param dateTime sampling interval end dateTime
     *
     * @return available file descriptor
     */
    private static File getAvailableDestination(File dir, PatientInfo info, LocalDateTime dateTime, int ordinal) {
        // The name is the id code, an underscore and a two-digit year, month and day, with "(n)"
        // before ".pdf" when n > 0. If ID_yyMMdd.pdf and ID_yyMMdd(1).pdf exist, the method
        // recurses twice and returns ID_yyMMdd(2).pdf, so the recursion depth equals the number of
        // taken names.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuMMdd");
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(info.getIdCode());
        fileNameBuilder.append("_");
        fileNameBuilder.append(formatter.format(dateTime));
        if (ordinal > 0) {
            fileNameBuilder.append("(");
            fileNameBuilder.append(ordinal);
            fileNameBuilder.append(")");
        }
        fileNameBuilder.append(".pdf");

        File file = new File(dir, fileNameBuilder.toString());
        return (file.exists()) ? getAvailableDestination(dir, info, dateTime, ordinal + 1) : file;
    }
}
