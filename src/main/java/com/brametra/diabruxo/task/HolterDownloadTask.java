/*
 * Downloads the recorded data from a connected holter by registering itself as the holter's
 * download listener and waiting on a private lock. The worker thread requests the download, waits
 * up to five seconds for the start event, then keeps waiting while the holter reports it is
 * downloading and progress events keep arriving at most two seconds apart. The done event stores
 * the frame that becomes the task value; without it the task fails.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.data.HolterFrame;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterDownloadTask extends Task<HolterFrame> implements Holter.DataDownloadListener {

    private final static Logger LOG = LogManager.getLogger(HolterDownloadTask.class);

    //the time to wait for the download to begin.
    private static final long DOWNLOAD_START_TIMEOUT = Duration.ofSeconds(5).toMillis();

    //the time to wait for before checking if the download progress stalled
    private static final long DOWNLOAD_UPDATE_TIMEOUT = Duration.ofSeconds(2).toMillis();

    private final Holter holter;

    /**
     * Monitor for the fields below; each listener callback sets them under it and calls notifyAll
     * to wake the waiting call.
     */
    private final Object lock = new Object();
    private boolean downloadStarted = false;
    private float latestProgress = 0;
    private long latestUpdateTimeMillis;

    private HolterFrame data;

    public HolterDownloadTask(Holter holter) {
        this.holter = Objects.requireNonNull(holter);
    }

    @Override
    protected HolterFrame call() throws Exception {
        if(!holter.isConnected()) {
            throw new IOException("Holter not connected!");
        }

        if(!holter.isDataAvailable()) {
            throw new IOException("Holter data not available!");
        }

        LOG.info("Downloading data from holter...");
        updateMessage(App.localized("ui.task.downloaddata.message"));
        holter.addListener(this);

        try {
            // Holding the lock before downloadData means a start event fired at once blocks until
            // wait releases the lock, so its notification cannot be missed.
            synchronized (lock) {
                holter.downloadData();
                lock.wait(DOWNLOAD_START_TIMEOUT);

                // wait may have returned on its timeout, so the flag, not the return, shows
                // whether the start event arrived.
                if(!downloadStarted) {
                    throw new Exception("Failed to start download!");
                }

                // The loop ends when isDownloading turns false or when more than two seconds pass
                // after the last start or progress event.
                while (holter.isDownloading() && ((System.currentTimeMillis() - latestUpdateTimeMillis) <= DOWNLOAD_UPDATE_TIMEOUT)) {
                    lock.wait(DOWNLOAD_UPDATE_TIMEOUT);
                }
            }
        } finally {
            holter.removeListener(this);
        }

        // data is set only by the done event, so a stall or a download that ends without that
        // event lands in the failure branch.
        if(data != null) {
            LOG.info("Downloading data from holter... Done!");
            updateProgress(1, 1);
            return data;
        } else {
            throw new Exception("Failed to download holter data!");
        }
    }

    @Override
    public void onDownloadStartEvent(Holter holter) {
        synchronized (lock) {
            downloadStarted = true;
            latestUpdateTimeMillis = System.currentTimeMillis();
            lock.notifyAll();
        }
    }

    @Override
    public void onDownloadProgressEvent(Holter holter, float progress) {
        synchronized (lock) {
            latestUpdateTimeMillis = System.currentTimeMillis();
            lock.notifyAll();
        }

        // Progress reaches the UI only when it moves by more than 0.0001; e.g. 0.50001 after 0.5
        // is skipped.
        if(Math.abs(progress - latestProgress) > 1e-4) {
            latestProgress = progress;
            updateProgress(progress, 1.0);
        }
    }

    @Override
    public void onDownloadDoneEvent(Holter holter, HolterFrame data) {
        synchronized (lock) {
            this.data = data;
            lock.notifyAll();
        }
    }
}
