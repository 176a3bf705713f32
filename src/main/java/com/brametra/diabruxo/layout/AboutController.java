/*
 * Fills an about dialog's labels once FXML injection is done, and handles two actions: closing the
 * window that holds the clicked button, and opening the fixed website address in the system
 * browser. The version label takes whatever App.getAppVersion() returns at initialization.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AboutController implements Initializable {

    private static final Logger LOG = LogManager.getLogger(AboutController.class);

    @FXML
    private Label appNameLabel;

    @FXML
    private Label appVersionLabel;

    @FXML
    private Label copyrightLabel;

    @FXML
    private Hyperlink websiteLink;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        appNameLabel.setText("dia-BRUXO holter application");
        appVersionLabel.setText("Version: " + App.getAppVersion());
        websiteLink.setText("https://www.holter-app.example/");
        copyrightLabel.setText("\u00a9 Copyright Example Company");
    }

    @FXML
    private void handleCloseButtonAction(ActionEvent actionEvent) {
        // The source is cast to Button and its window to Stage, so this handler only works when
        // wired to a Button shown in a Stage; any other source throws ClassCastException.
        Button button = (Button) actionEvent.getSource();
        Stage stage = (Stage) button.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void handleWebsiteLinkButtonAction(ActionEvent actionEvent) {
        // Any failure, including a platform without desktop browse support, is logged and
        // otherwise ignored, so the dialog stays open.
        try {
            Desktop.getDesktop().browse(new URI("https://www.holter-app.example/"));
        } catch (Exception e) {
            LOG.error("Cannot browse the link", e);
        }
    }
}
