/*
 * Drives a contact-request form. On load it fills the provider choices, shows the form only while
 * the loading view is hidden, and registers five required fields with a ControlsFX
 * ValidationSupport. Pressing send either warns about empty required fields or copies every field
 * into a string map and runs a ContactTask on the application executor, with the loading view
 * following the task's running state. Success shows an information alert and then closes the
 * window. Failure logs the error, shows an error alert and leaves the form open for another try,
 * and closing the window cancels the last started task, if there is one.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.task.ContactTask;
import com.brametra.diabruxo.util.StylePseudoClassDecoration;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.decoration.Decoration;
import org.controlsfx.control.decoration.GraphicDecoration;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.AbstractValidationDecoration;
import org.controlsfx.validation.decoration.CompoundValidationDecoration;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class ContactController implements Initializable {

    /**
     * Logger instance.
     */
    private static final Logger LOG = LogManager.getLogger(ContactController.class);

    @FXML
    private GridPane contactNode;
    @FXML
    private VBox loadingNode;
    @FXML
    private TextField nameTextField;
    @FXML
    private TextField surnameTextField;
    @FXML
    private TextField mailTextField;
    @FXML
    private TextField phoneTextField;
    @FXML
    private TextField subjectTextField;
    @FXML
    private TextField serialTextField;
    @FXML
    private ComboBox<String> providerComboBox;
    @FXML
    private TextArea descriptionTextArea;
    @FXML
    private Button sendButton;

    /**
     * Created in initValidators and read by the send handler, so initialize must have run before
     * any button handler fires.
     */
    private ValidationSupport validation;
    /**
     * Most recent ContactTask, null until the first send; it is kept so the close handler can
     * cancel it.
     */
    private Task<?> task;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The form and the send button are visible exactly when the loading view is not; the send
        // handler later binds the loading view to the task's running state.
        this.contactNode.visibleProperty().bind(this.loadingNode.visibleProperty().not());
        this.sendButton.visibleProperty().bind(this.loadingNode.visibleProperty().not());
        // The provider options are localized strings, so the value sent under "provider" is the
        // text shown in the current locale.
        this.providerComboBox.getItems().addAll(App.localized("ui.contact.combobox.online"),
                                                App.localized("ui.contact.combobox.distributor"));

        initValidators();
    }

    private void initValidators() {
        this.validation = new ValidationSupport();
        // Combines two decorations: the graphic one puts an error icon with a tooltip on the
        // control, and the other marks the control with style pseudo-classes. Both are instance
        // field initializers, so they already exist when FXMLLoader calls initialize.
        this.validation.setValidationDecorator(new CompoundValidationDecoration(GRAPHIC_VALIDATION_DECORATION,
                                                                                VALIDATION_DECORATION));
        String emptyMessage = App.localized("ui.contact.validation.required");
        // Only mail, subject, serial, provider and description are required; name, surname and
        // phone may stay empty.
        this.validation.registerValidator(this.mailTextField, Validator.createEmptyValidator(emptyMessage));
        this.validation.registerValidator(this.subjectTextField, Validator.createEmptyValidator(emptyMessage));
        this.validation.registerValidator(this.serialTextField, Validator.createEmptyValidator(emptyMessage));
        this.validation.registerValidator(this.providerComboBox, Validator.createEmptyValidator(emptyMessage));
        this.validation.registerValidator(this.descriptionTextArea, Validator.createEmptyValidator(emptyMessage));
    }

    @FXML
    private void handleCloseButtonAction(ActionEvent actionEvent) {
        // The task is null when nothing was sent, and cancel(true) on a finished task has no
        // effect, so this only stops a request that is still running.
        if (this.task != null) {
            this.task.cancel(true);
        }
        Button button = (Button) actionEvent.getSource();
        Stage stage    = (Stage) button.getScene().getWindow();

        stage.close();
    }

    @FXML
    private void handleSendButtonAction(ActionEvent actionEvent) {
        Button button = (Button) actionEvent.getSource();
        Stage stage   = (Stage) button.getScene().getWindow();

        // isInvalid is true while any registered empty-validator fails, for example with a blank
        // subject; the warning alert blocks, and no request is built.
        if (this.validation.isInvalid()) {
            showInvalidFormsAlert(stage);
            return;
        }

        // Field values are read here on the FX thread, so the background task gets the texts as
        // they were at the moment of sending.
        this.task = new ContactTask(getDataMap());
        // Task handlers run on the FX thread, so alerts can be shown directly; the window closes
        // only after the user dismisses the success alert.
        this.task.setOnSucceeded(e -> {
            showContactSuccessAlert(stage);
            stage.close();
        });
        // The window stays open and the form reappears, because the loading view tracks
        // runningProperty, which turns false on failure.
        this.task.setOnFailed(e -> {
            LOG.warn("Could not send contact request!", this.task.getException());
            showContactFailedAlert(stage);
        });
        // Binding again on a later send replaces the previous binding, so the loading view always
        // tracks the newest task.
        this.loadingNode.visibleProperty().bind(this.task.runningProperty());
        App.getExecutor().execute(this.task);
    }

    private void showContactSuccessAlert(Stage stage) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(App.localized("alert.contact.success.title"));
        alert.setHeaderText(App.localized("alert.contact.success.header"));
        alert.setContentText(App.localized("alert.contact.success.content"));
        alert.initOwner(stage);

        alert.showAndWait();
    }

    private void showContactFailedAlert(Stage stage) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(App.localized("alert.contact.failed.title"));
        alert.setHeaderText(App.localized("alert.contact.failed.header"));
        alert.setContentText(App.localized("alert.contact.failed.content"));
        alert.initOwner(stage);

        alert.showAndWait();
    }

    private void showInvalidFormsAlert(Stage stage) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(App.localized("alert.fieldrequired.title"));
        alert.setHeaderText(App.localized("alert.fieldrequired.header"));
        alert.setContentText(App.localized("alert.fieldrequired.content"));
        alert.initOwner(stage);

        alert.showAndWait();
    }

    /**
     * Keys are fixed names, and optional fields may map to empty strings. The provider comes from
     * the combo box value, which would be null with no selection, but validation stops the send in
     * that case.
     */
    private Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<>();
        data.put("name", this.nameTextField.getText());
        data.put("surname", this.surnameTextField.getText());
        data.put("mail", this.mailTextField.getText());
        data.put("phone", this.phoneTextField.getText());
        data.put("subject", this.subjectTextField.getText());
        data.put("serial", this.serialTextField.getText());
        data.put("provider", this.providerComboBox.getValue());
        data.put("description", this.descriptionTextArea.getText());
        return data;
    }

    /**
     * Style decoration: an ERROR message yields a StylePseudoClassDecoration named "error", other
     * severities yield nothing, and required controls get one named "required".
     */
    private final ValidationDecoration VALIDATION_DECORATION = new AbstractValidationDecoration() {
        @Override
        protected Collection<Decoration> createValidationDecorations(ValidationMessage message) {
            Severity severity = message.getSeverity();
            if (severity == Severity.ERROR) {
                return Collections.singletonList(new StylePseudoClassDecoration("error"));
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        protected Collection<Decoration> createRequiredDecorations(Control target) {
            return Collections.singletonList(new StylePseudoClassDecoration("required"));
        }
    };

    /**
     * Icon decoration: ERROR messages get a red circle icon anchored at the control's bottom-left
     * corner, and other severities produce a label with no graphic.
     */
    private final ValidationDecoration GRAPHIC_VALIDATION_DECORATION = new GraphicValidationDecoration() {
        // Loaded once per controller instance and shared by every ImageView made for an error.
        private final Image errorImage = new Image(PatientInfoController.class.getResource("/images/icons/times-circle-12px-red.png").toExternalForm());

        @Override
        protected Node getGraphicBySeverity(Severity severity) {
            ImageView view;
            switch (severity) {
                case ERROR:
                    view = new ImageView(errorImage);
                    break;
                default:
                    view = null;
            }
            return view;
        }

        @Override
        protected Node createDecorationNode(ValidationMessage message) {
            // A null graphic for non-error severities leaves the label empty, with only its
            // tooltips.
            Node graphic = getGraphicBySeverity(message.getSeverity());
            Label label = new Label();
            label.setGraphic(graphic);
            label.setTooltip(createTooltip(message));
            label.setAlignment(Pos.CENTER_LEFT);

            // Besides the standard tooltip, a second one with auto-hide off appears at the mouse's
            // screen position on enter and is hidden on exit, so the message shows as soon as the
            // pointer reaches the icon.
            Tooltip tooltip = createTooltip(message);
            tooltip.setAutoHide(false);
            label.setOnMouseEntered(evt -> tooltip.show(label, evt.getScreenX(), evt.getScreenY()));
            label.setOnMouseExited(evt -> tooltip.hide());
            return label;
        }

        @Override
        protected Collection<Decoration> createValidationDecorations(ValidationMessage message) {
            // Each message yields exactly one GraphicDecoration, placed at Pos.BOTTOM_LEFT of the
            // control.
            return Collections.<Decoration>singletonList(new GraphicDecoration(createDecorationNode(message), Pos.BOTTOM_LEFT));
        }
    };
}
