/*
 * Shows a list of FAQ entries loaded in the background by LoadFaqTask, switching between a loading
 * view, the entries and an error view. The loading view's visibility and a shared errored flag
 * decide which of the three is visible. Loading starts in initialize and again each time reload is
 * pressed. Success rebuilds the list as collapsed titled panes, while failure logs the error and
 * raises the flag.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.Faq;
import com.brametra.diabruxo.task.LoadFaqTask;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FaqController implements Initializable {

  /**
   * Logger instance.
   */
  private static final Logger LOG = LogManager.getLogger(FaqController.class);

  @FXML
  private VBox faqNode;
  @FXML
  private VBox loadingNode;
  @FXML
  VBox errorNode;
  @FXML
  Button reloadButton;

  /**
   * True after the latest load failed; it is reset at the start of each load.
   */
  private final BooleanProperty erroredProperty = new SimpleBooleanProperty(false);

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // While loading, both content views are hidden; afterwards exactly one of them shows, chosen
    // by the errored flag.
    this.faqNode.visibleProperty().bind(loadingNode.visibleProperty().not().and(erroredProperty.not()));
    this.errorNode.visibleProperty().bind(loadingNode.visibleProperty().not().and(erroredProperty));
    loadFAQs();
  }

  @FXML
  private void handleCloseButtonAction(ActionEvent actionEvent) {
    Button button = (Button) actionEvent.getSource();
    Stage stage = (Stage) button.getScene().getWindow();

    stage.close();
  }

  @FXML
  private void handleReloadButtonAction(ActionEvent actionEvent) {
    loadFAQs();
  }

  private void loadFAQs() {
    erroredProperty.set(false);

    Task<List<Faq>> task = new LoadFaqTask();
    task.setOnSucceeded(e -> {
      populateFAQs(task.getValue());
    });
    task.setOnFailed(e -> {
      LOG.warn("Could not load faqs!", task.getException());
      erroredProperty.set(true);
    });
    // Rebinding on each load makes the loading view follow only the newest task.
    this.loadingNode.visibleProperty().bind(task.runningProperty());
    App.getExecutor().execute(task);
  }

  private void populateFAQs(List<Faq> faqs) {
    // Clearing first means a reload replaces the list instead of appending to it.
    faqNode.getChildren().clear();
    for (Faq faq : faqs) {
      TitledPane titledPane = new TitledPane();
      titledPane.setText(reformatTitleText(faq.getQuestion()));
      titledPane.setMinWidth(0.0);
      titledPane.setWrapText(true);
      titledPane.setTextAlignment(TextAlignment.JUSTIFY);

      Text txt = new Text(reformatContentText(faq.getAnswer()));
      // A Text node does not wrap by itself, so its wrapping width follows the pane width minus 5,
      // for example 400 gives 395.
      titledPane.widthProperty().addListener((observable, oldValue, newValue) -> txt.setWrappingWidth(titledPane.getWidth() - 5));
      titledPane.setContent(txt);
      titledPane.setExpanded(false);
      faqNode.getChildren().add(titledPane);
    }
  }

  private String reformatTitleText(String text) {
    // Drops whitespace after each line break: "a\n   b" becomes "a\nb", and because \s also
    // matches newlines, "a\n\n b" also becomes "a\nb".
    return text.replaceAll("\\n\\s+", "\n");
  }

  private String reformatContentText(String text) {
    return text.replaceAll("\\n\\s+", "\n");
  }

}
