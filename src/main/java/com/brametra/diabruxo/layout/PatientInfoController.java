/*
 * Backs the patient-details form step. initialize sets up four things: required-field validation
 * with both an icon and CSS pseudo-class decorations, keystroke filters for the phone and ID code
 * fields, Gender values on the gender radio buttons, and autocompletion of country names for
 * nationality. isStepComplete lets the step finish only while validation passes, and warns the
 * user otherwise. getPatientInfo and setPatientInfo copy values between the form controls and a
 * PatientInfo built or read field by field.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.util.ControlUtils;
import com.brametra.diabruxo.util.LocaleUtils;
import com.brametra.diabruxo.util.StylePseudoClassDecoration;
import com.brametra.diabruxo.util.control.StepController;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.controlsfx.control.decoration.Decoration;
import org.controlsfx.control.decoration.GraphicDecoration;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.AbstractValidationDecoration;
import org.controlsfx.validation.decoration.CompoundValidationDecoration;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class PatientInfoController implements Initializable, StepController {

	@FXML
	private TextField nameTextField;
	@FXML
	private TextField surnameTextField;
	@FXML
	private DatePicker birthDatePicker;
	@FXML
	private TextField phoneTextField;
	@FXML
	private TextField emailTextField;
	@FXML
	private TextField idCodeTextField;
	@FXML
	private TextField nationalityTextField;
	@FXML
	private ToggleGroup genderGroup;
	@FXML
	private RadioButton maleRadioButton;
	@FXML
	private RadioButton femaleRadioButton;
	@FXML
	private RadioButton notDefinedRadioButton;

	@FXML
	private Label phoneLabel;
	@FXML
	private Label emailLabel;

	/**
	 * Created in initValidators, so isStepComplete needs initialize to have run first.
	 */
	private ValidationSupport validation;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initValidators();
		initFormatters();
		bindUserData();
		ControlUtils.commitOnFocusLost(birthDatePicker);
		TextFields.bindAutoCompletion(nationalityTextField, LocaleUtils.getCountryNames());
	}

	private void initValidators() {
		validation = new ValidationSupport();
		// The compound decorator applies both the red icon label and the "error"/"required"
		// pseudo-classes. The two decoration fields are instance initializers, so they already
		// exist when FXMLLoader calls initialize after construction.
		validation.setValidationDecorator(new CompoundValidationDecoration(
				GRAPHIC_VALIDATION_DECORATION,
				VALIDATION_DECORATION));
		String emptyMessage = App.localized("ui.patientinfo.validation.required");
		// Only name, surname and ID code are checked. registerValidator marks each of them as
		// required, and createEmptyValidator reports an ERROR-severity message while the text is
		// empty.
		validation.registerValidator(nameTextField, Validator.createEmptyValidator(emptyMessage));
		validation.registerValidator(surnameTextField, Validator.createEmptyValidator(emptyMessage));
		validation.registerValidator(idCodeTextField, Validator.createEmptyValidator(emptyMessage));
	}

	private void initFormatters() {
		phoneTextField.setTextFormatter(PHONE_TEXT_FORMATTER);
		idCodeTextField.setTextFormatter(ID_CODE_TEXT_FORMATTER);
	}

	private void bindUserData() {
		// Storing the enum as user data lets getPatientInfo read the gender straight from the
		// selected toggle.
		maleRadioButton.setUserData(PatientInfo.Gender.MALE);
		femaleRadioButton.setUserData(PatientInfo.Gender.FEMALE);
		notDefinedRadioButton.setUserData(PatientInfo.Gender.NOT_DEFINED);
	}

	private void showInvalidFormsAlert() {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle(App.localized("alert.fieldrequired.title"));
		alert.setHeaderText(App.localized("alert.fieldrequired.header"));
		alert.setContentText(App.localized("alert.fieldrequired.content"));
		// Owning the alert by the form's window requires the form to be in a shown scene.
		alert.initOwner(nameTextField.getScene().getWindow());
		alert.showAndWait();
	}

	@Override
	public boolean isStepComplete() {
		// isInvalid reflects the current validation result; false is returned only after the modal
		// warning is dismissed.
		if (validation.isInvalid()) {
			showInvalidFormsAlert();
			return false;
		}
		return true;
	}

	public PatientInfo getPatientInfo() {
		// Assumes a gender toggle is selected, since getSelectedToggle returns null when none is.
		PatientInfo.Builder builder = PatientInfo.builder()
				.name(nameTextField.getText())
				.surname(surnameTextField.getText())
				.idCode(idCodeTextField.getText())
				.gender((PatientInfo.Gender) genderGroup.getSelectedToggle().getUserData())
				.nationality(nationalityTextField.getText())
				.phone(phoneTextField.getText())
				.email(emailTextField.getText());
		// Date of birth is optional and is passed to the builder only when a date has been picked.
		if (birthDatePicker.getValue() != null) {
			builder.dateOfBirth(birthDatePicker.getValue());
		}
		return builder.build();
	}

	public void setPatientInfo(PatientInfo info) {
		nameTextField.setText(info.getName());
		surnameTextField.setText(info.getSurname());
		// A null date clears the picker.
		birthDatePicker.setValue(info.getDateOfBirth());
		idCodeTextField.setText(info.getIdCode());
		nationalityTextField.setText(info.getNationality());
		phoneTextField.setText(info.getPhone());
		emailTextField.setText(info.getEmail());
		// Switching on the gender requires it to be non-null; the switch throws
		// NullPointerException otherwise.
		switch (info.getGender()) {
			case MALE:
				maleRadioButton.setSelected(true);
				break;
			case FEMALE:
				femaleRadioButton.setSelected(true);
				break;
			case NOT_DEFINED:
				notDefinedRadioButton.setSelected(true);
				break;
		}
	}

	/**
	 * Checks the whole resulting text, and returning null rejects the edit so the field keeps its
	 * previous text. For example, "+39 02" is accepted, but typing "a" is refused.
	 */
	private final TextFormatter<?> PHONE_TEXT_FORMATTER = new TextFormatter<>(change -> {
		String newText = change.getControlNewText();
		if (newText.matches("[+0-9\\s]*"))
			return change;
		else
			return null;
	});

	private final TextFormatter<?> ID_CODE_TEXT_FORMATTER = new TextFormatter<>(change -> {
		String newText = change.getControlNewText();
		// Allows at most 16 letters or digits, so a 17th character is refused. Only the inserted
		// text is upper-cased: typing "ab" after "X1" yields "X1AB".
		if (newText.matches("[0-9a-zA-Z]{0,16}")) {
			change.setText(change.getText().toUpperCase());
			return change;
		} else
			return null;
	});

	/**
	 * Adds the "error" pseudo-class only for ERROR messages, so other severities add none, and
	 * adds "required" to every required control so stylesheets can target both states.
	 */
	private final ValidationDecoration VALIDATION_DECORATION = new AbstractValidationDecoration() {
		@Override
		protected Collection<Decoration> createValidationDecorations(ValidationMessage message) {
			if (message.getSeverity() == Severity.ERROR) {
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

	private final ValidationDecoration GRAPHIC_VALIDATION_DECORATION = new GraphicValidationDecoration() {
		// Loaded once per controller; getResource returns null if the icon is absent, which would
		// fail construction.
		private final Image errorImage = new Image(PatientInfoController.class.getResource("/images/icons/times-circle-12px-red.png").toExternalForm());

		@Override
		protected Node getGraphicBySeverity(Severity severity) {
			// Only ERROR gets an icon; any other severity yields a null graphic and so an empty
			// label.
			ImageView view;
			switch (severity) {
				case ERROR:
					view = new ImageView(errorImage);
					break;
				default:
					view = null;
					break;
			}
			return view;
		}

		@Override
		protected Node createDecorationNode(ValidationMessage message) {
			Node graphic = getGraphicBySeverity(message.getSeverity());
			Label label = new Label();
			label.setGraphic(graphic);
			// This tooltip appears with the normal hover delay, while the second one below is
			// shown immediately under the pointer.
			label.setTooltip(createTooltip(message));
			label.setAlignment(Pos.CENTER_LEFT);

			// Shows tooltip instantly
			Tooltip tooltip = createTooltip(message);
			// Auto-hide is off, so the tooltip stays until the mouse-exit handler hides it.
			tooltip.setAutoHide(false);
			label.setOnMouseEntered(evt ->
					tooltip.show(label, evt.getScreenX(), evt.getScreenY()));
			label.setOnMouseExited(evt -> tooltip.hide());

			return label;
		}

		@Override
		protected Collection<Decoration> createValidationDecorations(ValidationMessage message) {
			// The decoration is anchored at the control's bottom-left corner.
			return Collections.singletonList(new GraphicDecoration(createDecorationNode(message), Pos.BOTTOM_LEFT));
		}
	};
}
