/*
 * Lets the user pick a serial port and connect to the holter on it. initialize disables the
 * connect button while no port is selected, installs the port name converter and starts a port
 * scan; the refresh button scans again. Connecting runs a HolterConnectTask on the app executor
 * and passes its result to App.onHolterConnected on success; on failure it logs and shows an error
 * alert naming the port.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.task.HolterConnectTask;
import com.brametra.diabruxo.task.ScanPortsTask;
import com.brametra.diabruxo.util.FXUtils;
import com.fazecast.jSerialComm.SerialPort;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;

public class ConnectController implements Initializable {

    private static final Logger LOG = LogManager.getLogger(ConnectController.class);

    @FXML
    private MenuBarController menuBarController;

    @FXML
    private ComboBox<SerialPort> serialPortComboBox;

    @FXML
    private Button connectButton;

    @FXML
    private VBox loadingNode;

    @FXML
    private VBox promptNode;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        connectButton.disableProperty().bind(serialPortComboBox.getSelectionModel().selectedItemProperty().isNull());
        serialPortComboBox.setConverter(SERIAL_PORT_STRING_CONVERTER);
        scanSerialPorts();
    }

    private void scanSerialPorts() {
        // The box stays empty while the scan runs; on success the first port found is selected,
        // which enables the connect button. No failure handler is set, so a failed scan leaves the
        // list empty.
        serialPortComboBox.setItems(FXCollections.emptyObservableList());
        var task = new ScanPortsTask();
        task.setOnSucceeded(e -> {
            serialPortComboBox.setItems(FXCollections.observableList(task.getValue()));
            serialPortComboBox.getSelectionModel().selectFirst();
        });
        App.getExecutor().execute(task);
    }

    @FXML
    private void handleConnectButtonAction(ActionEvent actionEvent) {
        // This is not null in practice, because the connect button is disabled while nothing is
        // selected; the failure handler reuses port for its log and alert text.
        SerialPort port = serialPortComboBox.getSelectionModel().getSelectedItem();
        var task = new HolterConnectTask(port);
        task.setOnSucceeded(e -> App.onHolterConnected(task.getValue()));
        task.setOnFailed(e -> {
            LOG.warn(new ParameterizedMessage("Could not connect to holter on serial port {}", port.getSystemPortName()), task.getException());
            var alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(App.localized("alert.connect.failed.title"));
            alert.setHeaderText(App.localized("alert.connect.failed.header"));
            // The localized content is a format string whose placeholder receives the port's
            // system name.
            alert.setContentText(String.format(App.localized("alert.connect.failed.content"), port.getSystemPortName()));
            alert.initOwner(FXUtils.getWindowFromActionEvent(actionEvent));
            alert.showAndWait();
        });
        // The two nodes are bound to opposite values of the task's running state, so exactly one
        // of them shows, both during the connection attempt and after it ends.
        loadingNode.visibleProperty().bind(task.runningProperty());
        promptNode.visibleProperty().bind(task.runningProperty().not());
        App.getExecutor().execute(task);
    }

    @FXML
    private void handleRefreshButtonAction(ActionEvent actionEvent) {
        scanSerialPorts();
    }

    @FXML
    private void handleLogoClickEvent(MouseEvent mouseEvent) {
        try {
            Desktop.getDesktop().browse(new URI("https://www.holter-app.example/"));
        } catch (Exception e) {
            LOG.error("Cannot browse the link", e);
        }
    }

    /**
     * Shows each port by its system name. fromString returns the first listed port whose name ends
     * with the given text, or null if none does: the text "3" matches a port named "COM13" listed
     * before "COM3". The field is set when the object is constructed, before FXML calls
     * initialize, so it is ready when initialize installs it.
     */
    private final StringConverter<SerialPort> SERIAL_PORT_STRING_CONVERTER = new StringConverter<>() {
        @Override
        public String toString(SerialPort object) {
            // A null port maps to null, so an empty selection shows no text.
            return object != null ? object.getSystemPortName() : null;
        }

        @Override
        public SerialPort fromString(String string) {
            for (var port : serialPortComboBox.getItems()) {
                if (port.getSystemPortName().endsWith(string)) {
                    return port;
                }
            }
            return null;
        }
    };
}
