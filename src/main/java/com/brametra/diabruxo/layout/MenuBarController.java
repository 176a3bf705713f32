/*
 * Fills the Options and Help menus in code after FXML injection, with each item's action opening
 * an App stage, opening a folder through FileUtils, or starting a background task. The language
 * submenu switches App's locale through a toggle group, and the XLSX export item runs a two-step
 * task that imports report data from a chosen file and writes it beside that file, showing a
 * progress popup and then a success or error alert. Errors when opening folders are only logged.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.task.ReportDataImportTask;
import com.brametra.diabruxo.task.XLSXReportDataExportTask;
import com.brametra.diabruxo.util.FileUtils;
import com.brametra.diabruxo.util.MultiTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MenuBarController implements Initializable {

    private static final Logger LOG = LogManager.getLogger(MenuBarController.class);

    @FXML private MenuBar menuBar;
    @FXML private Menu optionsMenu;
    @FXML private Menu helpMenu;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initOptionsMenu();
        initHelpMenu();
    }

    private void initOptionsMenu() {
        optionsMenu.getItems().add(createLanguageMenuItem());
        optionsMenu.getItems().add(new SeparatorMenuItem());
        optionsMenu.getItems().add(createExportReportDataAsXLSXMenuItem());
        optionsMenu.getItems().add(new SeparatorMenuItem());
        optionsMenu.getItems().add(createOpenAppDirMenuItem());
        optionsMenu.getItems().add(createOpenLogsDirMenuItem());
        // The condition is checked once at initialization, so a device connected later does not
        // add the serial monitor item.
        if (App.isDebugEnabled() && App.getConnectedHolter() != null) {
            optionsMenu.getItems().add(createOpenSerialMonitorMenuItem());
        }
    }

    private void initHelpMenu() {
        helpMenu.getItems().add(createAboutMenuItem());
        helpMenu.getItems().add(createChangelogMenuItem());
        helpMenu.getItems().add(new SeparatorMenuItem());
        helpMenu.getItems().add(createFAQMenuItem());
        helpMenu.getItems().add(createContactMenuItem());
    }

    private MenuItem createLanguageMenuItem() {
        final Menu menu = new Menu(App.localized("ui.main.menu.options.lang"));

        // The toggle group keeps a single locale selected, and the initial selection is set before
        // the listener is added below, so building the menu does not call App.setLocale.
        final ToggleGroup localeGroup = new ToggleGroup();
        for (Locale locale : App.getSupportedLocales()) {
            final RadioMenuItem item = new RadioMenuItem(getLocaleDisplayName(locale));
            item.setGraphic(getFlagImageView(locale));
            item.setUserData(locale);
            item.setToggleGroup(localeGroup);
            item.setSelected(locale.equals(App.getConfig().getLocale()));

            menu.getItems().add(item);
        }

        // Each change of the selected toggle passes the locale stored as that item's user data to
        // App.setLocale.
        localeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> App.setLocale((Locale) newValue.getUserData()));

        return menu;
    }

    private MenuItem createOpenLogsDirMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.options.openlogsdir"));
        item.setOnAction(evt -> {
            try {
                // The logs folder is the "logs" subdirectory of the app directory, and failing to
                // open it is only logged, with no alert shown.
                FileUtils.open(new File(App.getAppDir(), "logs"));
            } catch (IOException e) {
                LOG.error("Cannot open logs directory!", e);
            }
        });
        return item;
    }

    private MenuItem createOpenAppDirMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.options.openappdir"));
        item.setOnAction(evt -> {
            try {
                FileUtils.open(App.getAppDir());
            } catch (IOException e) {
                LOG.error("Cannot open application directory!", e);
            }
        });
        return item;
    }

    private MenuItem createOpenSerialMonitorMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.options.openserialmonitor"));
        item.setOnAction(evt -> App.openSerialMonitorStage());
        return item;
    }

    private MenuItem createExportReportDataAsXLSXMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.options.exportxlsx"));
        item.setOnAction(evt -> {
            final File latestSelectedDir = App.getConfig().getLatestSelectedDir();
            final FileChooser chooser = new FileChooser();
            chooser.setTitle(App.localized("ui.main.exportxlsx.filechooser.title"));
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));
            // As with editing a report, the remembered directory is used as the starting point
            // only if it still exists as a directory.
            if (latestSelectedDir.exists() && latestSelectedDir.isDirectory()) {
                chooser.setInitialDirectory(latestSelectedDir);
            }

            // The primary stage owns the dialog and the resulting popups, because a menu item's
            // action has no window of its own to pass.
            final File file = chooser.showOpenDialog(App.getPrimaryStage());
            if (file != null) {
                exportReportDataAsXLSX(file, App.getPrimaryStage());
            }
        });
        return item;
    }

    private MenuItem createAboutMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.help.about"));
        item.setOnAction(evt -> App.openAboutStage());
        return item;
    }

    private MenuItem createFAQMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.help.faq"));
        item.setOnAction(evt -> App.openFAQStage());
        return item;
    }

    private MenuItem createContactMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.help.contact"));
        item.setOnAction(evt -> App.openContactStage());
        return item;
    }

    private MenuItem createChangelogMenuItem() {
        final MenuItem item = new MenuItem(App.localized("ui.main.menu.help.changelog"));
        item.setOnAction(evt -> App.openChangelogStage());
        return item;
    }

    private void exportReportDataAsXLSX(File file, Window window) {
        // A file without a parent leaves the remembered directory unchanged, and otherwise the
        // directory is stored and the config is saved in the background.
        if (file.getParentFile() != null) {
            App.getConfig().setLatestSelectedDir(file.getParentFile());
            App.getConfig().saveAsync();
        }

        // Imports the report data from the chosen file, then writes it next to it as .xlsx
        final Task<File> task = new MultiTask<File>() {
            @Override
            protected File call() throws Exception {
                // If the import throws, call throws before the export is created, so no xlsx is
                // written and the failure alert is shown.
                final ReportData data = runTask(new ReportDataImportTask(file), 0, 2);
                return runTask(new XLSXReportDataExportTask(FileUtils.withExtension(file, "xlsx"), data), 1, 2);
            }
        };
        task.setOnSucceeded(e -> {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(App.localized("alert.exportdataxlsx.success.title"));
            alert.setHeaderText(App.localized("alert.exportdataxlsx.success.header"));
            alert.setContentText(App.localized("alert.exportdataxlsx.success.content"));
            alert.initOwner(window);

            final Optional<ButtonType> result = alert.showAndWait();
            // Only OK opens the folder that holds the exported file, and dismissing the dialog
            // just closes it.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                try {
                    FileUtils.open(file.getParentFile());
                } catch (IOException ex) {
                    LOG.warn("Cannot open report file parent folder", ex);
                }
            }
        });
        task.setOnFailed(e -> {
            LOG.warn("Cannot export report data!", task.getException());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(App.localized("alert.exportdataxlsx.failed.title"));
            alert.setHeaderText(App.localized("alert.exportdataxlsx.failed.header"));
            alert.setContentText(App.localized("alert.exportdataxlsx.failed.content"));
            alert.initOwner(window);
            alert.showAndWait();
        });

        TaskController.showTaskPopup(task, App.localized("ui.task.importdata.title"), window);

        App.getExecutor().execute(task);
    }

    private static ImageView getFlagImageView(Locale locale) {
        // The flag file is named by the lower-case language code alone, so "pt_BR" loads
        // "/images/flags/flag-pt.png" and locales that share a language share a flag.
        final Image flagIcon = new Image(MenuBarController.class.getResourceAsStream(String.format("/images/flags/flag-%s.png", locale.getLanguage().toLowerCase())));
        final ImageView flagView = new ImageView(flagIcon);
        // Fixing the width at 20 while preserving the ratio lets the height follow each flag's
        // proportions.
        flagView.setFitWidth(20);
        flagView.setPreserveRatio(true);

        return flagView;
    }

    private static String getLocaleDisplayName(Locale locale) {
        // The name is written in the locale's own language, and its first character is
        // upper-cased, so French gives "français" and then "Français".
        final String displayName = locale.getDisplayName(locale);
        return new StringBuilder(displayName.length())
                .append(displayName.substring(0, 1).toUpperCase())
                .append(displayName.substring(1))
                .toString();
    }
}
