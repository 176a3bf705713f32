package com.brametra.diabruxo;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

/**
 * Starts the real program once per test JVM (Launcher on a background thread, user.home in a
 * temporary folder), so that tasks and App.localized run with the toolkit and App's state.
 */
public final class TestApp {

    private static boolean started;

    private TestApp() {
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        System.setProperty("user.home", Files.createTempDirectory("diabruxo-home").toString());
        Thread thread = new Thread(() -> Launcher.main(new String[0]), "app-main");
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (App.getPrimaryStage() == null || !onFx(() -> App.getPrimaryStage().isShowing())) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("The program did not start");
            Thread.sleep(100);
        }
        started = true;
    }

    /** Runs the callable on the JavaFX thread and returns its result. */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        javafx.application.Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Runs the task on the calling thread and returns its value, rethrowing its failure. */
    public static <T> T run(Task<T> task) throws Exception {
        task.run();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
