/*
 * Builds the workbook in streaming mode so only a window of rows stays in memory, then writes it
 * to the file in one pass and only then marks progress complete. Events that are not packets are
 * skipped, so the packet rows stay consecutive.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.SerialMonitor;
import com.brametra.diabruxo.SerialMonitor.PacketDirection;
import com.brametra.diabruxo.SerialMonitor.PacketEvent;
import com.brametra.diabruxo.layout.SerialMonitorController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes a spreadsheet workbook to the destination, a header and one row per recorded packet as the
 * serial monitor table shows it, and returns that same file as the task's value.
 */
public class SerialMonitorExportTask extends Task<File> {

    private final static Logger LOG = LogManager.getLogger(SerialMonitorExportTask.class);

    /**
     * SXSSF keeps only this many of the most recent rows in memory and flushes older ones out, so
     * a long event log does not need every row at once.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = 100;

    /**
     * Day/month/year followed by the time with milliseconds.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss.SSS");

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
            Sheet sheet = workbook.createSheet("monitor-events");
            // The header always takes row 0, so packet rows start at 1.
            writeRow(sheet, 0, App.localized("ui.serialmonitor.table.column.datetime"),
                    App.localized("ui.serialmonitor.table.column.direction"),
                    App.localized("ui.serialmonitor.table.column.type"),
                    App.localized("ui.serialmonitor.table.column.data"),
                    App.localized("ui.serialmonitor.table.column.crc"));
            // A copy, so packets recorded meanwhile do not disturb the loop.
            for (SerialMonitor.SerialEvent event : new ArrayList<>(monitor.getEvents())) {
                if (event instanceof PacketEvent packet) {
                    // getLastRowNum gives the index of the last created row, so each packet goes
                    // right after the previous one; e.g. after the header it is 0 and the first
                    // packet lands in row 1. Each data value is masked with 0xFF before
                    // formatting, so -1 prints as FF rather than FFFFFFFF, and values are joined
                    // by single spaces; the CRC is padded to two digits, e.g. 10 becomes 0A.
                    writeRow(sheet, sheet.getLastRowNum() + 1, DATE_TIME_FORMATTER.format(packet.getDateTime()),
                            packet.getDirection() == PacketDirection.RECEIVED ? "IN" : "OUT",
                            SerialMonitorController.getPacketTypeName(packet),
                            Arrays.stream(packet.getData()).map(b -> String.format("%02X", b & 0xFF)).collect(Collectors.joining(" ")),
                            String.format("%02X", packet.getCRC8()));
                }
            }

            // The destination is created or overwritten only after every row is built, so a
            // failure earlier leaves an existing file untouched.
            try (FileOutputStream fos = new FileOutputStream(this.destinationFile)) {
                workbook.write(fos);
            }
        }

        updateProgress(1, 1);
        LOG.info("Monitor events data exported to spreadsheet file at {}", destinationFile.getPath());

        return destinationFile;
    }

    /**
     * Cells are filled from column 0, one per value, and every cell holds text.
     */
    private static void writeRow(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++)
            row.createCell(i).setCellValue(values[i]);
    }
}
