/*
 * Exercises the changelog, FAQ and contact tasks and the changelog window against a support server
 * that runs as a separate java process on a free local port. The program finds that server through
 * the system property diabruxo.support.url, which one test points at a port with no listener to
 * force an error and then restores. Tasks run on the calling thread through TestApp.run, window
 * work goes through TestApp.onFx, and waitFor polls a condition for up to 30 seconds. The server
 * starts before all tests and is destroyed after them.
 */
package com.brametra.diabruxo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametra.diabruxo.data.Changelog;
import com.brametra.diabruxo.data.Faq;
import com.brametra.diabruxo.task.ContactTask;
import com.brametra.diabruxo.task.LoadChangelogTask;
import com.brametra.diabruxo.task.LoadFaqTask;
import com.brametra.diabruxo.util.Version;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Changelog, FAQ and contact against the support server stand-in. */
class SupportTest {

    private static Process server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        TestApp.start();
        int port = freePort();
        // The child process uses the java binary of the running JVM. Its stderr is merged into
        // stdout and both are discarded, so it never blocks writing to a pipe that nobody reads.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SupportServer.java", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        url = "http://127.0.0.1:" + port + "/support";
        System.setProperty("diabruxo.support.url", url);
        // The server is only usable once a TCP connect succeeds, so connect attempts repeat until
        // one opens.
        waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "the support server stand-in did not start");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void changelogLoadsCurrentAndOlderReleases() throws Exception {
        List<Changelog> releases = TestApp.run(new LoadChangelogTask());
        // The releases come newest first: the first is 1.0.0 and the second compares lower.
        assertEquals(Version.parse("1.0.0"), releases.get(0).getVersion());
        assertTrue(releases.size() > 1 && releases.stream().allMatch(r -> !r.getNotes().isBlank()));
        assertTrue(releases.get(1).getVersion().compareTo(releases.get(0).getVersion()) < 0);
    }

    @Test
    void changelogWindowShowsErrorThenReloads() throws Exception {
        // A port that freePort just released has no listener, so the window's load fails and it
        // shows its error view.
        System.setProperty("diabruxo.support.url", "http://127.0.0.1:" + freePort() + "/support");
        Stage stage;
        try {
            TestApp.onFx(() -> { App.openChangelogStage(); return null; });
            // The window is found by its localized title among all open windows.
            stage = TestApp.onFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> App.localized("ui.changelog.stage.title").equals(((Stage) w).getTitle())).findAny().orElseThrow());
            waitFor(() -> TestApp.onFx(() -> stage.getScene().lookup("#errorNode").isVisible()), "no error view");
        } finally {
            // The working URL is restored before the reload, so the reload reaches the server.
            System.setProperty("diabruxo.support.url", url);
        }
        TestApp.onFx(() -> { ((Button) stage.getScene().lookup("#reloadButton")).fire(); return null; });
        // A successful reload shows the changelog box and fills the box of older releases.
        waitFor(() -> TestApp.onFx(() -> stage.getScene().lookup("#changelogVBox").isVisible()
                && !((VBox) stage.getScene().lookup("#previousChangelogVBox")).getChildren().isEmpty()), "no releases after reload");
        assertFalse(TestApp.onFx(() -> stage.getScene().lookup("#errorNode").isVisible()));
        // The window is closed, so later lookups over all windows do not find it.
        TestApp.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void faqLoadsInTheConfiguredLanguageOnly() throws Exception {
        // The task reads its language from the configuration. The locale saved here is put back in
        // the finally block.
        Locale locale = App.getConfig().getLocale();
        try {
            App.getConfig().setLocale(Locale.ITALIAN);
            List<Faq> faqs = TestApp.run(new LoadFaqTask());
            assertTrue(faqs.get(0).getQuestion().startsWith("La porta seriale"));
            assertTrue(faqs.stream().allMatch(f -> !f.getAnswer().isBlank()));
            App.getConfig().setLocale(Locale.ENGLISH);
            assertTrue(TestApp.run(new LoadFaqTask()).get(0).getQuestion().startsWith("The holter's serial port"));
            // No file for the language, no fallback: the task fails and the window shows its error view.
            App.getConfig().setLocale(Locale.GERMAN);
            assertThrows(FileNotFoundException.class, () -> TestApp.run(new LoadFaqTask()));
        } finally {
            App.getConfig().setLocale(locale);
        }
    }

    @Test
    void contactMessageIsKeptByTheServer() throws Exception {
        // nanoTime makes the marker unique, so lines logged by earlier runs cannot satisfy the
        // check.
        String marker = "Test message " + System.nanoTime();
        Map<String, String> form = new HashMap<>();
        for (String field : new String[] {"name", "surname", "mail", "phone", "subject", "serial", "provider"})
            form.put(field, field + " value");
        form.put("description", marker);
        TestApp.run(new ContactTask(form));
        // The path is relative to the working directory, and the server is expected to append each
        // kept message to this file.
        assertTrue(Files.readString(Path.of("stubs", "contact_messages.log")).contains(marker));
    }

    @Test
    void contactFailsWhenTheServerDoesNotAnswer200() {
        // The stand-in answers 400 to a body without the form's fields.
        IOException e = assertThrows(IOException.class, () -> TestApp.run(new ContactTask(Map.of("name", "x"))));
        // The exception message carries the HTTP status code.
        assertTrue(e.getMessage().contains("400"));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed again before the number
        // is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The condition runs first and then every 100 ms. Once 30 seconds have passed, the assertion
     * fails with the given message, and any exception thrown by the condition propagates.
     */
    private static void waitFor(Callable<Boolean> condition, String message) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, message);
            Thread.sleep(100);
        }
    }
}
