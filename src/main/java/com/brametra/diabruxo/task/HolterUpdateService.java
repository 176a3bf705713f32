/*
 * Polls a holter every 250 milliseconds as a JavaFX scheduled service, each run selecting table 9
 * or table 8 in turn and returning the holter.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.Holter;

import java.io.IOException;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterUpdateService extends ScheduledService<Holter> {

    private final static Logger LOG = LogManager.getLogger(HolterUpdateService.class);

    private final Holter holter;

    /**
     * Flipped at the start of each run, so runs alternate 9, 8, 9 and so on, beginning with table
     * 9.
     */
    private boolean isTable9Selected = false;

    public HolterUpdateService(Holter holter) {
        this.holter = holter;

        setDelay(Duration.millis(250));
        setPeriod(Duration.millis(250));
        // A disconnected holter fails the run, and with restart on failure turned off the polling
        // then stops.
        setRestartOnFailure(false);
    }

    @Override
    protected Task<Holter> createTask() {
        return new Task<Holter>() {
            @Override
            protected Holter call() throws IOException {
                if(!holter.isConnected()) {
                    throw new IOException("Holter disconnected!");
                }
                isTable9Selected = !isTable9Selected;

                if(isTable9Selected) {
                    holter.selectTable9();
                } else {
                    holter.selectTable8();
                }

                return holter;
            }
        };
    }
}
