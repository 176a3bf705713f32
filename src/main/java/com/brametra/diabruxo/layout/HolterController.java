/*
 * Drives the screen for the connected device: initialize registers this controller as an
 * info-change listener on App's connected Holter and paints its current state, and each later
 * change event repaints the labels and enables or disables the buttons on the FX thread. The
 * button handlers start javafx Tasks on App's executor to disconnect, download data into a
 * ReportData, import a PDF or XLSX report file, erase memory after confirmation, or load a
 * configuration file and send it to the device. A task's success and failure handlers either open
 * the next stage or show an alert owned by the window the action came from, and where a progress
 * popup is used it is attached through TaskController before the task is executed.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.task.HolterConfigLoadTask;
import com.brametra.diabruxo.task.HolterConfigTask;
import com.brametra.diabruxo.task.HolterDisconnectTask;
import com.brametra.diabruxo.task.HolterDownloadTask;
import com.brametra.diabruxo.task.ReportDataImportTask;
import com.brametra.diabruxo.task.XLSXReportDataImportTask;
import com.brametra.diabruxo.util.FXUtils;
import com.brametra.diabruxo.util.LocaleUtils;
import com.brametra.diabruxo.util.Version;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;

public class HolterController implements Initializable, Holter.InfoChangeListener {

    private static final Logger LOG = LogManager.getLogger(HolterController.class);

    /**
     * Built once, when the controller is constructed, from the locale in App's config, so the
     * pattern and locale of this instance stay as they were at that moment.
     */
    private final DateTimeFormatter dateTimeFormatter = createDateTimeFormatter();

    private ResourceBundle lang;

    @FXML private MenuBarController menuBarController;

    @FXML private TextField firmwareLabel;
    @FXML private TextField serialNumberLabel;
    @FXML private Label batteryIconLabel;
    @FXML private Label batteryLabel;
    @FXML private HBox memoryFullNode;
    @FXML private Label timeLabel;

    @FXML private Button disconnectButton;
    @FXML private Button programButton;
    @FXML private Button generateReportButton;
    @FXML private Button editReportButton;
    @FXML private Button eraseButton;
    @FXML private Button configButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lang = resources;

        final Holter holter = App.getConnectedHolter();
        // Registering before the first paint means a change that arrives between these two calls
        // still causes a repaint.
        holter.addListener(this);

        onHolterInfoChangeEvent(holter);
    }

    private void disconnectHolter() {
        // Removing the listener first stops info events from repainting this screen while the
        // device is being disconnected.
        App.getConnectedHolter().removeListener(this);

        // Captured before the task runs so that the failure handler can name this device's serial
        // port in the log.
        final Holter holter = App.getConnectedHolter();
        final HolterDisconnectTask task = new HolterDisconnectTask(App.getConnectedHolter());
        // Success and failure both end in App.onHolterDisconnected, so the app leaves the
        // connected state even when the disconnect did not finish cleanly.
        task.setOnSucceeded(e -> App.onHolterDisconnected());
        task.setOnFailed(e -> {
            LOG.warn(new ParameterizedMessage("Failed to properly disconnect from holter on serial port {}", holter.getSerialPortName()), task.getException());
            App.onHolterDisconnected();
        });

        // While the task runs, the button stays disabled, so a second disconnect cannot be started
        // on top of the first.
        disconnectButton.disableProperty().bind(task.runningProperty());

        App.getExecutor().execute(task);
    }

    @FXML
    private void handleDisconnectButtonAction(ActionEvent actionEvent) {
        disconnectHolter();
    }

    @FXML
    private void handleProgramButtonAction(ActionEvent actionEvent) {
        App.openProgramStage();
    }

    @FXML
    private void handleGenerateReportButtonAction(ActionEvent event) {
        downloadReportData(FXUtils.getWindowFromActionEvent(event));
    }

    @FXML
    private void handleEditReportButtonAction(ActionEvent event) {
        // The remembered directory is used as the chooser's start only if it still exists and is a
        // directory, otherwise the chooser opens at its default location.
        final File latestSelectedDir = App.getConfig().getLatestSelectedDir();
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(App.localized("ui.main.editreport.filechooser.title"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PDF", "*.pdf"),
                new FileChooser.ExtensionFilter("XLSX", "*.xlsx"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        if (latestSelectedDir.exists() && latestSelectedDir.isDirectory()) {
            chooser.setInitialDirectory(latestSelectedDir);
        }

        final File file = chooser.showOpenDialog(FXUtils.getWindowFromActionEvent(event));
        // showOpenDialog returns null when the user cancels, and then nothing is imported.
        if (file != null) {
            editReportData(file, FXUtils.getWindowFromActionEvent(event));
        }
    }

    private void downloadReportData(Window window) {
        // On success the downloaded HolterFrame is combined with the device info and the centre
        // and patient info from App's config, and the built ReportData opens the report stage.
        final Task<HolterFrame> task = new HolterDownloadTask(App.getConnectedHolter());
        task.setOnSucceeded(e -> App.openGenerateReportStage(
                ReportData.builder(task.getValue(),
                        App.getConnectedHolter().getInfo())
                        .centreInfo(App.getConfig().getCentreInfo())
                        .patientInfo(App.getConfig().getPatientInfo())
                        .build()));
        task.setOnFailed(e -> {
            LOG.warn("Cannot download report data!", task.getException());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(App.localized("alert.reportdownloaddata.failed.title"));
            alert.setHeaderText(App.localized("alert.reportdownloaddata.failed.header"));
            alert.setContentText(App.localized("alert.reportdownloaddata.failed.content"));
            alert.initOwner(window);
            alert.showAndWait();
        });

        // The popup is attached before the task is executed, so it follows the task from its first
        // state change.
        TaskController.showTaskPopup(task, App.localized("ui.task.downloaddata.title"), window);

        App.getExecutor().execute(task);
    }

    private void editReportData(File file, Window window) {
        // A file given as a bare name has no parent, and then the remembered directory is left as
        // it was.
        if (file.getParentFile() != null) {
            App.getConfig().setLatestSelectedDir(file.getParentFile());
            App.getConfig().saveAsync();
        }

        // The match is case-sensitive: "report.xlsx" goes to XLSXReportDataImportTask, while
        // "report.XLSX", PDFs and any other file go to ReportDataImportTask.
        Task<ReportData> task = file.getName().endsWith(".xlsx") ?
                new XLSXReportDataImportTask(file) :
                new ReportDataImportTask(file);
        task.setOnSucceeded(e -> App.openGenerateReportStage(task.getValue()));
        task.setOnFailed(e -> {
            LOG.warn("Cannot extract report data!", task.getException());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(App.localized("alert.reportextractdata.failed.title"));
            alert.setHeaderText(App.localized("alert.reportextractdata.failed.header"));
            alert.setContentText(App.localized("alert.reportextractdata.failed.content"));
            alert.initOwner(window);
            alert.showAndWait();
        });

        TaskController.showTaskPopup(task, App.localized("ui.task.importdata.title"), window);

        App.getExecutor().execute(task);
    }

    @FXML
    private void handleEraseButtonAction(ActionEvent event) {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(App.localized("alert.erase.confirm.title"));
        alert.setHeaderText(App.localized("alert.erase.confirm.header"));
        alert.setContentText(App.localized("alert.erase.confirm.content"));
        alert.initOwner(FXUtils.getWindowFromActionEvent(event));

        // showAndWait blocks until the dialog closes, and the Optional is empty when it is closed
        // without pressing a button.
        final Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            final Holter holter = App.getConnectedHolter();
            if (holter != null) {
                LOG.info("Erasing device memory.");
                // Erasing runs on the executor with no progress popup and no result alert, and any
                // exception thrown by eraseData is not handled here.
                App.getExecutor().execute(holter::eraseData);
            }
        }
    }

    @FXML
    private void handleLoadConfigButtonAction(ActionEvent event) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(App.localized("ui.holter.loadconfig.filechooser.title"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CFG", "*.cfg"),
                new FileChooser.ExtensionFilter("All files", "*.*"));

        final File file = chooser.showOpenDialog(FXUtils.getWindowFromActionEvent(event));
        if (file != null) {
            // Two chained stages: the file is parsed off the FX thread, then its success handler,
            // running on the FX thread, builds the send task from the loaded value and starts it,
            // and only this second stage gets a progress popup.
            final HolterConfigLoadTask loadTask = new HolterConfigLoadTask(file);
            loadTask.setOnSucceeded(evt -> {
                final HolterConfigTask configTask = new HolterConfigTask(App.getConnectedHolter(), loadTask.getValue());
                configTask.setOnSucceeded(e -> {
                    final Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
                    successAlert.setTitle(App.localized("alert.config.success.title"));
                    successAlert.setHeaderText(App.localized("alert.config.success.header"));
                    successAlert.setContentText(App.localized("alert.config.success.content"));
                    successAlert.initOwner(FXUtils.getWindowFromActionEvent(event));
                    successAlert.showAndWait();
                });
                configTask.setOnFailed(e -> {
                    LOG.error("Cannot send configuration to holter", configTask.getException());
                    final Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle(App.localized("alert.config.failed.title"));
                    errorAlert.setHeaderText(App.localized("alert.config.failed.header"));
                    errorAlert.setContentText(App.localized("alert.config.failed.content"));
                    errorAlert.initOwner(FXUtils.getWindowFromActionEvent(event));
                    errorAlert.showAndWait();
                });

                TaskController.showTaskPopup(configTask, App.localized("ui.task.config.title"), FXUtils.getWindowFromActionEvent(event));

                App.getExecutor().execute(configTask);
            });
            // A load failure ends the chain here, so nothing is sent to the device.
            loadTask.setOnFailed(evt -> {
                LOG.error("Cannot load holter configuration file", loadTask.getException());
                final Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(App.localized("alert.loadconfig.failed.title"));
                alert.setHeaderText(App.localized("alert.loadconfig.failed.header"));
                alert.setContentText(App.localized("alert.loadconfig.failed.content"));
                alert.initOwner(FXUtils.getWindowFromActionEvent(event));
                alert.showAndWait();
            });
            App.getExecutor().execute(loadTask);
        }
    }

    @Override
    public void onHolterInfoChangeEvent(Holter holter) {
        // Events can come from threads other than the FX thread, so all UI updates are queued with
        // runLater, which also delays the first paint from initialize until after it returns.
        Platform.runLater(() -> {
            final Version firmwareVersion = holter.getInfo().getFirmwareVersion();
            final String firmwareVersionText = (firmwareVersion == Version.UNKNOWN) ?
                    App.localized("ui.holter.label.info.firmware.unknown") :
                    firmwareVersion.toString();
            // The text is compared first so that a field whose value has not changed is left
            // untouched.
            if (!firmwareVersionText.equals(firmwareLabel.getText())) {
                firmwareLabel.setText(firmwareVersionText);
            }

            final int serialNumber = holter.getInfo().getSerialNumber();
            // A negative serial marks it unknown, and other values are zero-padded to seven
            // digits, so 4521 becomes "BT0004521".
            final String serialNumberText = (serialNumber < 0) ?
                    App.localized("ui.holter.label.info.serial.unknown") :
                    String.format("BT%07d", serialNumber);
            if (!serialNumberText.equals(serialNumberLabel.getText())) {
                serialNumberLabel.setText(serialNumberText);
            }

            final float batteryStatus = holter.getBatteryStatus();
            final float batteryVoltage = holter.getBatteryVoltage();
            // A negative status shows the unknown text, and otherwise the voltage is shown with
            // one decimal, so 3.87 gives "3.9V", with the decimal separator taken from the JVM
            // default locale.
            batteryLabel.setText((batteryStatus < 0) ? App.localized("ui.holter.label.info.battery.unknown") : String.format("%.1fV", batteryVoltage));
            // A negative status also falls below 0.13, so an unknown battery shows the empty icon.
            batteryIconLabel.setGraphic(new ImageView(new Image(getClass().getResource(getBatteryIconResourceUrl(batteryStatus)).toExternalForm())));

            final LocalDateTime dateTime = holter.getDateTime();
            timeLabel.setText((dateTime == null) ? App.localized("ui.holter.label.info.time.unknown") : dateTimeFormatter.format(dateTime));

            memoryFullNode.setVisible(holter.isMemoryFull());

            // Report generation and erasing need stored data on an unlocked device, while
            // programming and configuring only need it unlocked.
            generateReportButton.setDisable(!holter.isDataAvailable() || holter.isLocked());
            eraseButton.setDisable(!holter.isDataAvailable() || holter.isLocked());
            programButton.setDisable(holter.isLocked());
            configButton.setDisable(holter.isLocked());
        });
    }

    // Picks the battery icon for a charge level given as a fraction of full charge
    private static String getBatteryIconResourceUrl(float batteryStatus) {
        // The bands are lower-inclusive: 0.13 gives the quarter icon, 0.5 falls in [0.47, 0.6) and
        // gives three-quarters, and 0.6 or more gives full.
        if (batteryStatus < 0.13F) {
            return "/images/icons/battery-empty-18px-red.png";
        } else if (batteryStatus < 0.27F) {
            return "/images/icons/battery-quarter-18px-red.png";
        } else if (batteryStatus < 0.47F) {
            return "/images/icons/battery-half-18px-yellow.png";
        } else if (batteryStatus < 0.6F) {
            return "/images/icons/battery-three-quarters-18px-green.png";
        } else {
            return "/images/icons/battery-full-18px-green.png";
        }
    }

    private DateTimeFormatter createDateTimeFormatter() {
        final Locale locale = App.getConfig().getLocale();
        // Locales that use AM/PM get a 12-hour clock with a marker, so 14:05:09 shows as 02:05:09
        // plus the locale's PM text, and the others show 14:05:09.
        return DateTimeFormatter.ofPattern("dd/MM/uuuu " + (LocaleUtils.usesAmPm(locale) ? "hh:mm:ss a" : "HH:mm:ss"), locale);
    }
}
