/*
 * Programs a monitoring session on a background task: it sets the start delay in tenths of a
 * second, then the duration in hours and minutes, and finally selects tables 8 and 9 before
 * returning the same holter.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.Holter;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterProgramTask extends Task<Holter> {

    private final static Logger LOG = LogManager.getLogger(HolterProgramTask.class);

    private final Holter holter;

    private final int delayTenthOfSeconds;
    private final int durationHours;
    private final int durationMinutes;

    /**
     * Values are passed to the holter unchanged; e.g. a delay of 50 means five seconds.
     */
    public HolterProgramTask(Holter holter, int delayTenthOfSeconds, int durationHours, int durationMinutes) {
        this.holter = holter;
        this.delayTenthOfSeconds = delayTenthOfSeconds;
        this.durationHours = durationHours;
        this.durationMinutes = durationMinutes;
    }

    @Override
    protected Holter call() throws Exception {
        LOG.info("Setting holter monitoring start delay to {} tenth of seconds", delayTenthOfSeconds);
        holter.setMonitorStartDelay(delayTenthOfSeconds);

        LOG.info("Setting holter monitoring duration to {} hours and {} minutes", durationHours, durationMinutes);
        holter.setMonitorDuration(durationHours, durationMinutes);

        holter.selectTable8();
        holter.selectTable9();

        return holter;
    }
}
