/*
 * Collects clinical observations for a report step: symptom checkboxes of which at most two of the
 * first eight may be checked, three more checkboxes, a sleep-or-awake bite choice that allows at
 * most one, free-text notes and an optional picture. setSemeioticsData copies a SemeioticsData
 * into the controls, and getSemeioticsData builds one back. Both map each Semeiotic to its
 * checkbox through getSemeioticCheckBox. The picture is held in an observable property whose
 * listener keeps the attach button and label texts in step with it, and the attach button switches
 * between loading an image file and removing the current picture.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.Semeiotic;
import com.brametra.diabruxo.data.SemeioticBite;
import com.brametra.diabruxo.data.SemeioticsData;
import com.brametra.diabruxo.util.ControlUtils;
import com.brametra.diabruxo.util.FXUtils;
import com.brametra.diabruxo.util.ImageUtils;
import com.brametra.diabruxo.util.control.StepController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Includes controls for manual answers. User needs to tell the program
 * manually some specific informations.
 */
public class SemeioticsController implements Initializable, StepController {

    private static final Logger LOG = LogManager.getLogger(SemeioticsController.class);

    /**
     * A null value means there is no picture. It is changed by the attach/detach handler and by
     * setSemeioticsData.
     */
    private final ObjectProperty<BufferedImage> pictureProperty = new SimpleObjectProperty<>();

    // checkboxes
    @FXML private Label prevalentLabel;
    @FXML private CheckBox toothwearCheckBox;
    @FXML private CheckBox toothabsfractionsCheckBox;
    @FXML private CheckBox masticatorymusclepainCheckBox;
    @FXML private CheckBox tmjdisordersearacheCheckBox;
    @FXML private CheckBox headacheneckpainCheckBox;
    @FXML private CheckBox neuralgiaCheckBox;
    @FXML private CheckBox tinnitusCheckBox;
    @FXML private CheckBox vertigoCheckBox;
    @FXML private CheckBox sleepapneaCheckBox;
    @FXML private CheckBox refluxCheckBox;
    @FXML private CheckBox medicationsCheckBox;

    @FXML private CheckBox sleepBiteCheckBox;
    @FXML private CheckBox awakeBiteCheckBox;

    @FXML private TextArea notesTextArea;

    @FXML private Button attachPictureButton;
    @FXML private Label pictureLabel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The listener runs only when the value changes, so these texts are not set by this code
        // until the first change.
        pictureProperty.addListener((observable, oldValue, picture) -> {
            // check if this property is set and update control texts
            pictureLabel.setText(picture != null ? App.localized("ui.semeiotics.label.picture.selected") : App.localized("ui.semeiotics.label.picture.notselected"));
            attachPictureButton.setText(picture != null ? App.localized("ui.semeiotics.button.detachpicture") : App.localized("ui.semeiotics.button.attachpicture"));
        });

        // limit checkboxes (max of 2 selected items)
        ControlUtils.limitCheckBoxes(2,
            toothwearCheckBox,
            toothabsfractionsCheckBox,
            masticatorymusclepainCheckBox,
            tmjdisordersearacheCheckBox,
            headacheneckpainCheckBox,
            neuralgiaCheckBox,
            tinnitusCheckBox,
            vertigoCheckBox
        );

        // setup radio checkboxes (only one selected item at a time still allowing deselection)
        ControlUtils.radioCheckBoxes(sleepBiteCheckBox, awakeBiteCheckBox);
    }

    /**
     * One button serves both actions. With no picture it opens a file chooser and loads an image,
     * and with a picture it removes it.
     */
    @FXML
    private void handleAttachPictureButtonAction(ActionEvent event) {
        if(pictureProperty.get() == null) {
            // open file chooser dialog
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(App.localized("ui.semeiotics.filechooser.title"));
            // The "All files" filter lets the user pick any file. Files that cannot be read as
            // images end in the warning below or in no picture at all.
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All images", "*.jpg", "*.jpeg", "*.png", "*.bmp"),
                    new FileChooser.ExtensionFilter("PNG", "*.png"),
                    new FileChooser.ExtensionFilter("JPEG", "*.jpg", "*.jpeg"),
                    new FileChooser.ExtensionFilter("BMP", "*.bmp"),
                    new FileChooser.ExtensionFilter("All files", "*")
            );
            File file = fileChooser.showOpenDialog(FXUtils.getWindowFromActionEvent(event));
            // Cancelling the dialog returns null, and the picture is left unset.
            if(file == null) {
                // dialog cancelled
                return;
            }

            try {
                // ImageIO.read returns null when no installed reader handles the file. In that
                // case the property stays null with no warning, and because nothing changed, the
                // listener does not fire.
                pictureProperty.set(ImageIO.read(file));
            } catch (Exception e) {
                // A read failure shows this warning, owned by the button's window, and the picture
                // stays unset.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(App.localized("alert.semeiotics.picture.invalid.title"));
                alert.setHeaderText(App.localized("alert.semeiotics.picture.invalid.header"));
                alert.setContentText(App.localized("alert.semeiotics.picture.invalid.content"));
                alert.initOwner(FXUtils.getWindowFromActionEvent(event));
                alert.showAndWait();
            }
        } else {
            // detach image
            pictureProperty.set(null);
        }
    }

    private void showInvalidFormsAlert() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(App.localized("alert.fieldrequired.title"));
        alert.setHeaderText(App.localized("alert.fieldrequired.header"));
        alert.setContentText(App.localized("alert.fieldrequired.content"));
        // The alert's owner is taken from the window of prevalentLabel, so the label must be in a
        // displayed scene.
        alert.initOwner(prevalentLabel.getScene().getWindow());
        alert.showAndWait();
    }

    @Override
    public boolean isStepComplete() {
        // No answer is required, so this step is always complete.
        return true;
    }

    /**
     * Returns manual data provided by user.
     * @return manual data
     */
    public SemeioticsData getSemeioticsData() {
        SemeioticsData.Builder builder = SemeioticsData.builder();
        builder.semeiotics(getSemeiotics());
        builder.bite(getSemeioticBite());
        builder.notes(notesTextArea.getText());
        builder.picture(getSemeioticsPicture());
        return builder.build();
    }

    /**
     * Gets semeiotics selected by user.
     * @return selected semeiotics as an enum set
     */
    private Set<Semeiotic> getSemeiotics() {
        Set<Semeiotic> set = EnumSet.noneOf(Semeiotic.class);

        // Every Semeiotic constant is checked, and getSemeioticCheckBox supplies a checkbox for
        // each listed case.
        for (Semeiotic semeiotic : Semeiotic.values()) {
            CheckBox checkBox = getSemeioticCheckBox(semeiotic);
            if(checkBox != null && checkBox.isSelected()) {
                set.add(semeiotic);
            }
        }

        return set;
    }

    private SemeioticBite getSemeioticBite() {
        // Sleep is tested first. radioCheckBoxes keeps at most one of the two checked, so this
        // order matters only if both were somehow checked.
        if(sleepBiteCheckBox.isSelected()) {
            return SemeioticBite.SLEEP_ONLY;
        } else if(awakeBiteCheckBox.isSelected()) {
            return SemeioticBite.AWAKE_ONLY;
        }

        // none selected
        return SemeioticBite.NONE;
    }

    /**
     * Gets picture user selected, fitted into 400x400.
     * @return image as a bitmap, null if no image selected
     */
    private BufferedImage getSemeioticsPicture() {
        if(pictureProperty.get() != null) {
            // The image is fitted to 400x400 on each call, and the image held in the property is
            // what gets passed to ImageUtils.fit.
            return ImageUtils.fit(pictureProperty.get(), 400, 400);
        } else {
            // user did not select a picture
            return null;
        }
    }

    /**
     * Checkboxes are only selected here, never cleared, so a symptom not in the data keeps its
     * current state.
     */
    public void setSemeioticsData(SemeioticsData data) {
        // select checkboxes of given semeiotics
        for (Semeiotic semeiotic : data.getSemeiotics()) {
            CheckBox checkBox = getSemeioticCheckBox(semeiotic);
            if(checkBox != null) {
                checkBox.setSelected(true);
            }
        }

        // Both bite checkboxes are set, so NONE clears both and any other value checks exactly
        // one.
        sleepBiteCheckBox.setSelected(data.getBite() == SemeioticBite.SLEEP_ONLY);
        awakeBiteCheckBox.setSelected(data.getBite() == SemeioticBite.AWAKE_ONLY);

        notesTextArea.setText(data.getNotes());

        // Setting the picture, including null, updates the label and button texts through the
        // listener whenever the value changes.
        pictureProperty.set(data.getPicture());
    }

    private CheckBox getSemeioticCheckBox(Semeiotic semeiotic) {
        // Each listed constant returns its own checkbox. A constant with no case here falls
        // through to the throw below.
        switch (semeiotic) {
            case TOOTH_WEAR: return toothwearCheckBox;
            case TOOTH_ABFRACTIONS: return toothabsfractionsCheckBox;
            case MASTICATORY_MUSCLE_PAIN: return masticatorymusclepainCheckBox;
            case TMJ_DISORDERS_EARACHE: return tmjdisordersearacheCheckBox;
            case HEADACHE_NECK_PAIN: return headacheneckpainCheckBox;
            case NEURALGIA: return neuralgiaCheckBox;
            case TINNITUS: return tinnitusCheckBox;
            case VERTIGO: return vertigoCheckBox;
            case SLEEP_APNEA: return sleepapneaCheckBox;
            case GASTROESOPHAGEAL_REFLUX: return refluxCheckBox;
            case MEDICATIONS: return medicationsCheckBox;
        }

        throw new IncompatibleClassChangeError();
    }
}
