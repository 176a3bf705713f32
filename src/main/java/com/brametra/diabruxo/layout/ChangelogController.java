/*
 * Loads release notes in the background and shows the current version's notes apart from older
 * ones. initialize binds the visibility of the notes box and the error box to the loading node and
 * erroredProperty, then starts the first load; the reload button starts another. Each load runs a
 * LoadChangelogTask on the app executor; success rebuilds both boxes, while failure logs the
 * exception and sets erroredProperty.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.Changelog;
import com.brametra.diabruxo.task.LoadChangelogTask;
import com.brametra.diabruxo.util.Version;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangelogController implements Initializable {

    private static final Logger LOG = LogManager.getLogger(ChangelogController.class);

    @FXML
    private VBox changelogVBox;

    @FXML
    private VBox previousChangelogVBox;

    @FXML
    private VBox loadingNode;

    @FXML
    VBox errorNode;

    @FXML
    Button reloadButton;

    /**
     * True after the latest load failed and reset to false when a new load starts, so the notes
     * box and the error box swap without being rebound.
     */
    private final BooleanProperty erroredProperty = new SimpleBooleanProperty(false);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Notes show only when not loading and not errored, and the error box only when not
        // loading and errored, so at most one of the two is visible, and neither while loading.
        changelogVBox.visibleProperty().bind(loadingNode.visibleProperty().not().and(erroredProperty.not()));
        errorNode.visibleProperty().bind(loadingNode.visibleProperty().not().and(erroredProperty));

        loadChangelog();
    }

    @FXML
    private void handleCloseButtonAction(ActionEvent actionEvent) {
        Button button = (Button) actionEvent.getSource();
        Stage stage = (Stage) button.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void handleReloadButtonAction(ActionEvent actionEvent) {
        loadChangelog();
    }

    private void loadChangelog() {
        erroredProperty.set(false);
        var task = new LoadChangelogTask();
        task.setOnSucceeded(e -> populateChangelog(task.getValue()));
        task.setOnFailed(e -> {
            LOG.warn("Could not load changelog!", task.getException());
            erroredProperty.set(true);
        });
        // Binding to the new task replaces the earlier binding, so the loading node follows only
        // the latest load.
        loadingNode.visibleProperty().bind(task.runningProperty());
        App.getExecutor().execute(task);
    }

    /**
     * Both boxes are cleared first, so a reload replaces the content instead of appending to it.
     * The release whose version equals the app's goes in the top box; the lower box gets every
     * release older than the app version, each followed by a spacer, so releases newer than the
     * app appear in neither. If the app version is unknown, every release goes to the lower box.
     */
    private void populateChangelog(List<Changelog> releases) {
        changelogVBox.getChildren().clear();
        previousChangelogVBox.getChildren().clear();

        // Find the changelog of the current release.
        releases.stream()
                .filter(changelog -> App.getAppVersion().equals(changelog.getVersion()))
                .findAny()
                .ifPresent(changelog -> {
                    changelogVBox.getChildren().add(createVersionNode(changelog.getVersion()));
                    changelogVBox.getChildren().add(createNotesNode(changelog.getNotes(), changelogVBox));
                });

        // Collect previous changelogs, or all of them if the app version is not known.
        releases.stream()
                .filter(changelog -> App.getAppVersion() == Version.UNKNOWN || App.getAppVersion().compareTo(changelog.getVersion()) > 0)
                .forEach(changelog -> {
                    previousChangelogVBox.getChildren().add(createVersionNode(changelog.getVersion()));
                    previousChangelogVBox.getChildren().add(createNotesNode(changelog.getNotes(), previousChangelogVBox));
                    previousChangelogVBox.getChildren().add(createSpacerNode());
                });
    }

    private Node createVersionNode(Version version) {
        Label label = new Label();
        label.setText(version.toString() + ":");
        label.getStyleClass().add("version");
        return label;
    }

    private Node createNotesNode(String notes, VBox parent) {
        Text text = new Text();
        // Replaces a line break plus the whitespace after it with a single line break, which
        // strips indentation: "a\n   b" becomes "a\nb". Since \s also matches line breaks, blank
        // lines collapse too: "a\n\nb" becomes "a\nb".
        text.setText(notes.replaceAll("\\n\\s+", "\n"));
        // Wraps 5 pixels inside the parent's width, from the start and on every resize.
        text.wrappingWidthProperty().bind(parent.widthProperty().subtract(5));
        return text;
    }

    private Node createSpacerNode() {
        Pane pane = new Pane();
        pane.setMinHeight(10);
        return pane;
    }
}
