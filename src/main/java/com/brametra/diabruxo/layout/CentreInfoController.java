/*
 * Acts as a wizard step that edits a centre's contact details in six text fields:
 * getMedicCentreInfo builds a CentreInfo from the current field texts, and setMedicCentreInfo
 * copies a CentreInfo's values back into them. The step never blocks progress, since
 * isStepComplete returns true whatever the fields hold.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.data.CentreInfo;
import com.brametra.diabruxo.util.control.StepController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

public class CentreInfoController implements Initializable, StepController {

    @FXML
    private TextField nameTextField;

    @FXML
    private TextField streetTextField;

    @FXML
    private TextField cityTextField;

    @FXML
    private TextField provinceTextField;

    @FXML
    private TextField phoneTextField;

    @FXML
    private TextField mailTextField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @Override
    public boolean isStepComplete() {
        return true;
    }

    /**
     * Each call builds a new CentreInfo from the text as typed, so empty fields pass through
     * unchanged, with no trimming or checks.
     */
    public CentreInfo getMedicCentreInfo() {
        return CentreInfo.builder()
                .name(nameTextField.getText())
                .street(streetTextField.getText())
                .city(cityTextField.getText())
                .province(provinceTextField.getText())
                .phone(phoneTextField.getText())
                .email(mailTextField.getText())
                .build();
    }

    /**
     * info must not be null, since its getters are called directly; each getter's value replaces
     * the matching field's text.
     */
    public void setMedicCentreInfo(CentreInfo info) {
        nameTextField.setText(info.getName());
        streetTextField.setText(info.getStreet());
        cityTextField.setText(info.getCity());
        provinceTextField.setText(info.getProvince());
        phoneTextField.setText(info.getPhone());
        mailTextField.setText(info.getEmail());
    }
}
