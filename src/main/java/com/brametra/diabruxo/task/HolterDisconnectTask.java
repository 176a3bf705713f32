/*
 * Disconnects a holter on a background task, logging its port name before and after, and returns
 * the same holter as the task value.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.Holter;

import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterDisconnectTask extends Task<Holter> {

    private final static Logger LOG = LogManager.getLogger(HolterDisconnectTask.class);

    private final Holter holter;

    public HolterDisconnectTask(Holter holter) {
        this.holter = Objects.requireNonNull(holter);
    }

    @Override
    protected Holter call() {
        LOG.info("Disconnecting from holter on port {}", holter.getSerialPortName());
        holter.disconnect();
        LOG.info("Disconnected from holter on port {}", holter.getSerialPortName());

        return holter;
    }
}
