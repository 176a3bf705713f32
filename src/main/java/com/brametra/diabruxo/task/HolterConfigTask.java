/*
 * Sends one configuration to a holter on a background task, showing an indeterminate progress bar
 * while the send runs and a full one once it returns.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.HolterConfig;

import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterConfigTask extends Task<Holter> {

    private final static Logger LOG = LogManager.getLogger(HolterConfigTask.class);

    private final Holter holter;
    private final HolterConfig config;

    public HolterConfigTask(Holter holter, HolterConfig config) {
        this.holter = Objects.requireNonNull(holter);
        this.config = Objects.requireNonNull(config);
    }

    @Override
    protected Holter call() throws Exception {
        updateMessage(App.localized("ui.task.config.message"));
        // A negative amount of work done makes JavaFX report the progress as indeterminate until
        // the send returns.
        updateProgress(-1, 1);

        LOG.info("Configuring holter...");
        // If the send throws, progress stays indeterminate and the task fails with that exception.
        holter.sendConfiguration(config);
        updateProgress(1, 1);
        LOG.info("Holter configured.");

        return null;
    }
}
