package com.brametra.diabruxo.task;

import com.brametra.diabruxo.SerialMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes a spreadsheet workbook to the destination and returns that same file as the task's value.
 */
public class SerialMonitorExportTask extends Task<File> {

    private final static Logger LOG = LogManager.getLogger(SerialMonitorExportTask.class);

    /**
     * SXSSF keeps only this many rows in memory and flushes older rows to a temporary file.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = 100;

    private final File destinationFile;
    private final SerialMonitor monitor;

    public SerialMonitorExportTask(File destinationFile, SerialMonitor monitor) {
        this.destinationFile = Objects.requireNonNull(destinationFile);
        this.monitor = Objects.requireNonNull(monitor);
    }

    @Override
    protected File call() throws Exception {
        LOG.info("Exporting monitor events data to spreadsheet file ...");

        try(Workbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE)) {
            workbook.createSheet("monitor-events");

            // Opening the stream replaces any existing file at the destination. The stream is
            // closed before the workbook.
            try (FileOutputStream fos = new FileOutputStream(this.destinationFile)) {
                workbook.write(fos);
            }
        }

        updateProgress(1, 1);
        LOG.info("Monitor events data exported to spreadsheet file at {}", destinationFile.getPath());

        return destinationFile;
    }
}
