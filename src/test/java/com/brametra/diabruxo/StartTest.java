/*
 * Starts the program once through TestApp and checks the main window, whose title carries the app
 * version and whose menu bar has two menus. The first test switches the language to Italian,
 * checks that the connect button and the first menu are relabelled, and checks that config.json
 * holds the new locale. The second test fires the open-logs menu item and checks that the window
 * keeps showing and that the log file exists.
 */
package com.brametra.diabruxo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;

import org.junit.jupiter.api.Test;

/**
 * Start to the connect window, language switch (kept in config.json) and opening the logs folder.
 */
class StartTest {

    @Test
    void startsOnConnectWindowAndSwitchesLanguage() throws Exception {
        TestApp.start();
        assertTrue(TestApp.onFx(() -> App.getPrimaryStage().getTitle()).contains(App.getAppVersion().toString()));
        // The lookup by the menu-bar style class returns the first node that matches in the scene.
        assertEquals(2, TestApp.onFx(() -> ((MenuBar) App.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().size()));

        File configFile = new File(App.getAppDir(), "config.json");
        try {
            TestApp.onFx(() -> { App.setLocale(Locale.ITALIAN); return null; });
            assertEquals("Connetti", TestApp.onFx(() -> ((Button) App.getPrimaryStage().getScene().lookup("#connectButton")).getText()));
            assertEquals("Opzioni", TestApp.onFx(() -> ((MenuBar) App.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().get(0).getText()));
            // The config is saved on the executor, after the tasks queued before it.
            CompletableFuture.runAsync(() -> {}, App.getExecutor()).get(10, TimeUnit.SECONDS);
            // The file is read back from disk, so this checks what was saved and not just App's
            // state in memory.
            assertEquals(Locale.ITALIAN, Configuration.loadOrThrow(configFile).getLocale());
        } finally {
            // App's state is shared by every test in the JVM, so English is restored even when an
            // assertion above fails.
            TestApp.onFx(() -> { App.setLocale(Locale.ENGLISH); return null; });
        }
        assertEquals("Connect", TestApp.onFx(() -> ((Button) App.getPrimaryStage().getScene().lookup("#connectButton")).getText()));
    }

    @Test
    void openingTheLogsFolderLeavesTheProgramRunning() throws Exception {
        TestApp.start();
        // The label is taken from App.localized, so the match follows whatever locale is current.
        String label = App.localized("ui.main.menu.options.openlogsdir");
        // Fired the way the menu builds it; the JavaFX thread must come back from it.
        TestApp.onFx(() -> {
            ((MenuBar) App.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().get(0).getItems().stream()
                    .filter(item -> label.equals(item.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        assertTrue(TestApp.onFx(() -> App.getPrimaryStage().isShowing()));
        // The file is looked up under the app folder, which TestApp puts in a temporary user.home.
        assertTrue(new File(App.getAppDir(), "logs/diabruxo.log").isFile());
    }
}
