/*
 * Starts the desktop application and serves as its shared hub. main prepares logging, the app
 * directory, the version, command-line flags, the saved configuration, the language bundle and a
 * single background executor, then hands control to JavaFX, whose start shows the connect screen
 * on the primary stage. All state lives in static fields that other classes read through static
 * getters, so main must run before any of them. When a holter connects, a background update
 * service starts and the main stage switches to the holter screen. A disconnection, or a failure
 * of that service, returns it to the connect screen. Other windows open as separate window-modal
 * stages built from FXML layouts with the current language bundle.
 */
package com.brametra.diabruxo;

import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.layout.AboutController;
import com.brametra.diabruxo.layout.GenerateReportController;
import com.brametra.diabruxo.task.HolterUpdateService;
import com.brametra.diabruxo.util.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class App extends Application {

    private static Logger log;
    private static Version version;
    private static File appDir;
    private static ResourceBundle lang;
    /**
     * A single worker thread, so background tasks such as Configuration.saveAsync run one at a
     * time in the order they were submitted.
     */
    private static ExecutorService executor;
    private static Configuration config;

    /**
     * Set in start. The connect and holter screens both replace the scene of this one stage
     * instead of opening new windows.
     */
    private static Stage primaryStage;
    /**
     * Non-null only while a device is connected. reloadUI uses it to pick the main screen, and
     * stop uses it to decide whether to disconnect.
     */
    private static Holter connectedHolter;
    private static HolterUpdateService connectedHolterService;

    /**
     * Turned on only by the --debug argument in evaluateArgs.
     */
    private static boolean debugEnabled = false;

    /**
     * The locales returned by getSupportedLocales. setLocale loads bundles.lang for whichever
     * locale it receives.
     */
    private static final Locale[] supportedLocales = {
            Locale.ENGLISH,
            Locale.ITALIAN,
    };

    /**
     * The order matters: the logger must exist before loadVersion may log a bad version, and the
     * config must load before its locale selects the language bundle. launch blocks until the
     * JavaFX application exits, so the last log line runs after stop.
     */
    static void main(String[] args) {
        // Some preliminary setup
        System.setProperty("appDir", getAppDir().getAbsolutePath());
        // INFO is the starting level, and evaluateArgs may lower it to DEBUG afterwards.
        Configurator.setRootLevel(Level.INFO);
        log = LogManager.getLogger(AboutController.class);
        // Logs exceptions from any thread that has no handler of its own. start gives the JavaFX
        // thread its own handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.error("Uncaught exception on main thread", e));

        // Determine app version
        version = loadVersion();

        // Parse arguments
        evaluateArgs(args);

        // Load app config
        config = Configuration.load(new File(getAppDir(), "config.json"));
        log.debug("Loaded configuration created by app version {}", config.getAppVersion());

        // Load preferred locale and resource bundle
        Locale.setDefault(config.getLocale());
        // localized looks keys up in this bundle, so a key missing from it makes localized throw
        // MissingResourceException.
        lang = ResourceBundle.getBundle("bundles.lang", config.getLocale());

        // Init background task executor
        executor = Executors.newSingleThreadExecutor();

        log.info("Launching application dia-BRUXO v{} (with Java {})", version, System.getProperty("java.version"));
        launch(args);
        log.info("Application closed. Bye!");
    }

    @Override
    public void start(Stage stage) {
        // A per-thread handler, so errors on the JavaFX thread are logged with their own message
        // instead of going to the default handler.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> log.error("Uncaught exception on JavaFX Thread.", e));
        primaryStage = stage;
        // The connect screen goes up first, and checkForVersionChange may then open the changelog
        // window on top of it.
        openConnectStage();
        checkForVersionChange();
    }

    @Override
    public void stop() {
        log.info("Disposing resources...");
        // shutdown still runs the queued tasks, so pending saveAsync calls are written.
        executor.shutdown();
        // Only a device still held in connectedHolter is disconnected. None is held once the app
        // is back on the connect screen.
        if (connectedHolter != null)
            connectedHolter.disconnect();
    }

    /**
     * Called once a connection succeeds. It stores the holter, starts a HolterUpdateService for it
     * whose failure is handled as a disconnection, and then swaps the main stage to the holter
     * screen.
     */
    public static void onHolterConnected(Holter holter) {
        connectedHolter = holter;
        connectedHolterService = new HolterUpdateService(holter);
        connectedHolterService.setOnFailed(e -> onHolterDisconnected());
        connectedHolterService.start();
        openHolterStage();
    }

    /**
     * Cancels the update service and queues an erase reminder if the device still holds data.
     * isDataAvailable is read before connectedHolter is cleared, because the reminder depends on
     * it. When no holter is held, this only reopens the connect screen.
     */
    public static void onHolterDisconnected() {
        if (connectedHolter != null) {
            if (connectedHolterService != null)
                connectedHolterService.cancel();
            if (connectedHolter.isDataAvailable())
                Platform.runLater(App::showEraseReminderAlert);
            connectedHolter = null;
        }
        openConnectStage();
    }

    /**
     * The whole body runs inside runLater, so it can be called from any thread. It clears the
     * holter, shows the error, closes every secondary window and reopens the connect screen.
     */
    public static void onHolterDisconnectedWithException() {
        Platform.runLater(() -> {
            connectedHolter = null;
            showDisconnectWithExceptionAlert();
            // Iterates over a copy, because closing a stage removes it from Stage.getWindows and
            // would disturb iteration over the live list. The primary stage is kept and reused for
            // the connect screen. showAndWait has already returned by this point, so the windows
            // close only after the alert is dismissed.
            for (Window window : new ArrayList<>(Stage.getWindows()))
                if (window != primaryStage)
                    ((Stage) window).close();
            openConnectStage();
        });
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static ResourceBundle getLang() {
        return lang;
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static Configuration getConfig() {
        return config;
    }

    /**
     * Computed lazily on the first call, and its directories are created then. main calls this
     * first, so the same directory serves the whole run. A failed mkdirs is not reported.
     */
    public static File getAppDir() {
        if (appDir == null) {
            appDir = com.brametra.diabruxo.util.Platform.getPlatform().getAppDirectory("diabruxo-0");
            //noinspection ResultOfMethodCallIgnored
            appDir.mkdirs();
        }
        return appDir;
    }

    public static Version getAppVersion() {
        return version;
    }

    public static Holter getConnectedHolter() {
        return connectedHolter;
    }

    /**
     * Builds new Image objects from the bundled icon resource on every call.
     */
    public static Image[] getIcons() {
        String imagePath = "/images/icons/icon.png";
        return new Image[] {
                new Image(App.class.getResource(imagePath).toString()),
        };
    }

    /**
     * Applies a new language. It sets the JVM default, stores the locale in the config and saves
     * in the background, reloads the bundle, and then rebuilds the main screen so its FXML text
     * uses the new bundle. Secondary windows that are already open keep their old text.
     */
    public static void setLocale(Locale locale) {
        Locale.setDefault(locale);
        config.setLocale(locale);
        config.saveAsync();
        lang = ResourceBundle.getBundle("bundles.lang", config.getLocale());
        reloadUI();
    }

    /**
     * Picks the main screen from the connection state: the connect screen when no holter is held,
     * otherwise the holter screen.
     */
    private static void reloadUI() {
        if (connectedHolter == null)
            openConnectStage();
        else
            openHolterStage();
    }

    public static Locale[] getSupportedLocales() {
        return supportedLocales;
    }

    public static String localized(String key) {
        return lang.getString(key);
    }

    /**
     * Fills the bundle text with String.format. For example, a text "Files: %d" with argument 3
     * gives "Files: 3".
     */
    public static String localized(String key, Object... args) {
        return String.format(lang.getString(key), args);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    //<editor-fold desc="OPEN-STAGE helpers">
    public static void openConnectStage() {
        showOnMainStage("/layouts/connect.fxml");
    }

    public static void openHolterStage() {
        showOnMainStage("/layouts/holter.fxml");
    }

    /**
     * The controller receives the report data in beforeShow, which runs after the FXML has loaded
     * and before the window is shown. The size is set after show, opening the window at 650 by 700
     * above its 500 by 400 minimum, so it is recentred.
     */
    public static void openGenerateReportStage(ReportData data) {
        Stage stage = showStage("/layouts/generate_report.fxml",
                localized("ui.generatereport.stage.title"),
                true,
                500, 400,
                loader -> {
                    GenerateReportController controller = loader.getController();
                    controller.setReportData(data);
                });
        stage.setWidth(650.0);
        stage.setHeight(700.0);
        stage.centerOnScreen();
    }

    public static void openProgramStage() {
        showStage("/layouts/program.fxml",
                localized("ui.program.stage.title"),
                true, 420, 400);
    }

    /**
     * Not resizable and with no minimum size, because the three-argument showStage passes 0 for
     * both.
     */
    public static void openAboutStage() {
        showStage("/layouts/about.fxml",
                localized("ui.about.stage.title"),
                false);
    }

    public static void openFAQStage() {
        showStage("/layouts/faq.fxml",
                localized("ui.faq.stage.title"),
                true,400, 350);
    }

    /**
     * Opens at 600 by 700, above its 400 by 350 minimum. It is recentred because the size changes
     * after show.
     */
    public static void openContactStage() {
        Stage stage = showStage("/layouts/contact.fxml",
                localized("ui.contact.stage.title"),
                true, 400, 350);
        stage.setWidth(600.0);
        stage.setHeight(700.0);
        stage.centerOnScreen();
    }

    public static void openChangelogStage() {
        showStage("/layouts/changelog.fxml",
                localized("ui.changelog.stage.title"),
                true, 400, 400);
    }

    public static void openSerialMonitorStage() {
        showStage("/layouts/serial_monitor.fxml",
                localized("ui.serialmonitor.stage.title"),
                true, 400, 350);
    }
    //</editor-fold>

    //<editor-fold desc="INIT helpers">
    private static void evaluateArgs(String[] args) {
        // Only --debug is recognised, and every other argument is ignored here. main still passes
        // all arguments on to launch.
        for (String arg : args) {
            switch (arg) {
                case "--debug" -> {
                    debugEnabled = true;
                    Configurator.setRootLevel(Level.DEBUG);
                }
            }
        }
    }

    /**
     * Scans every MANIFEST.MF on the classpath and returns the first App-Version that parses. A
     * value that fails to parse is logged and the scan continues. With no usable value the result
     * is Version.UNKNOWN. An IOException while listing or reading manifests is rethrown and stops
     * startup.
     */
    private static Version loadVersion() {
        try {
            Enumeration<URL> resources = App.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                Manifest manifest;
                // try-with-resources closes each manifest stream, even when parsing it fails.
                try (InputStream stream = resources.nextElement().openStream()) {
                    manifest = new Manifest(stream);
                }
                Attributes attributes = manifest.getMainAttributes();
                String value = attributes.getValue("App-Version");
                if (value != null) {
                    try {
                        return Version.parse(value);
                    } catch (IllegalArgumentException e) {
                        log.warn("Cannot read app version!", e);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read manifest!", e);
        }
        return Version.UNKNOWN;
    }

    /**
     * Opens the changelog when the running version differs from the one stored in the config. It
     * then records the running version, so the changelog appears once per change. An UNKNOWN
     * running version never triggers it, because the identity check rules it out first.
     */
    private static void checkForVersionChange() {
        Version currentVersion = getAppVersion();
        Version latestVersion = getConfig().getAppVersion();
        if (currentVersion != Version.UNKNOWN && !currentVersion.equals(latestVersion)) {
            openChangelogStage();
            config.setAppVersion(getAppVersion());
            config.saveAsync();
        }
    }
    //</editor-fold>

    //<editor-fold desc="UI helpers">
    private static void showOnMainStage(String layout) {
        Scene scene;
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource(layout));
            loader.setResources(lang);
            scene = new Scene(loader.load());
            scene.getStylesheets().add(App.class.getResource("/styles/seaexplorer.css").toString());
        } catch (Exception e) {
            throw new RuntimeException("Could not load FXML layout", e);
        }
        // The main title text is formatted with the running app version.
        primaryStage.setTitle(localized("ui.main.stage.title", getAppVersion()));
        primaryStage.getIcons().addAll(getIcons());
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.setMinWidth(0.0);
        primaryStage.setMinHeight(0.0);
        primaryStage.show();
    }

    @SuppressWarnings("SameParameterValue")
    private static Stage showStage(String location, String title, boolean resizable, int minWidth, int minHeight, Consumer<FXMLLoader> beforeShow) {
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource(location));
            loader.setResources(getLang());
            Stage stage = new Stage();
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle(title);
            stage.getIcons().addAll(getIcons());
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(App.class.getResource("/styles/seaexplorer.css").toString());
            stage.setScene(scene);
            stage.setResizable(resizable);
            stage.setMinWidth(minWidth);
            stage.setMinHeight(minHeight);
            if (beforeShow != null)
                beforeShow.accept(loader);
            stage.show();
            return stage;
        } catch (IOException ex) {
            throw new RuntimeException("Could not load FXML layout", ex);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static Stage showStage(String location, String title, boolean resizable) {
        // Passes 0 for both minimum sizes and no beforeShow.
        return showStage(location, title, resizable, 0, 0);
    }

    @SuppressWarnings("SameParameterValue")
    private static Stage showStage(String location, String title, boolean resizable, int minWidth, int minHeight) {
        // The same window with no beforeShow step.
        return showStage(location, title, resizable, minWidth, minHeight, null);
    }

    /**
     * The alert's owner is the last window in Stage.getWindows, read before
     * onHolterDisconnectedWithException closes the secondary windows.
     */
    private static void showDisconnectWithExceptionAlert() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(localized("alert.disconnect.forexception.title"));
        alert.setHeaderText(localized("alert.disconnect.forexception.header"));
        alert.setContentText(localized("alert.disconnect.forexception.content"));
        alert.initOwner(Stage.getWindows().get(Stage.getWindows().size() - 1));
        alert.showAndWait();
    }

    /**
     * Owned by the primary stage, so the reminder appears over the main screen.
     */
    private static void showEraseReminderAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(localized("alert.erase.reminder.title"));
        alert.setHeaderText(localized("alert.erase.reminder.header"));
        alert.setContentText(localized("alert.erase.reminder.content"));
        alert.initOwner(primaryStage);
        alert.showAndWait();
    }
    //</editor-fold>
}
