package com.brametra.diabruxo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;

import org.junit.jupiter.api.Test;

/** Job 1 (start to the connect window) and job 12 (language switch, kept in config.json). */
class StartTest {

    @Test
    void startsOnConnectWindowAndSwitchesLanguage() throws Exception {
        TestApp.start();
        assertTrue(TestApp.onFx(() -> App.getPrimaryStage().getTitle()).contains(App.getAppVersion().toString()));
        assertEquals(2, TestApp.onFx(() -> ((MenuBar) App.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().size()));

        File configFile = new File(App.getAppDir(), "config.json");
        try {
            TestApp.onFx(() -> { App.setLocale(Locale.ITALIAN); return null; });
            assertEquals("Connetti", TestApp.onFx(() -> ((Button) App.getPrimaryStage().getScene().lookup("#connectButton")).getText()));
            assertEquals("Opzioni", TestApp.onFx(() -> ((MenuBar) App.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().get(0).getText()));
            // The config is saved on the executor, after the tasks queued before it.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!configFile.exists() || !Locale.ITALIAN.equals(Configuration.loadOrThrow(configFile).getLocale())) {
                assertTrue(System.currentTimeMillis() < deadline, "config.json does not keep the Italian locale");
                Thread.sleep(100);
            }
        } finally {
            TestApp.onFx(() -> { App.setLocale(Locale.ENGLISH); return null; });
        }
        assertEquals("Connect", TestApp.onFx(() -> ((Button) App.getPrimaryStage().getScene().lookup("#connectButton")).getText()));
    }
}
