/*
 * Rebuilds report data from a PDF report on a background task. It opens the document, reads the
 * embedded application version only for logging, deserializes the embedded report data with the
 * project's object mapper and, when an embedded picture exists, decodes it into the semeiotics
 * data. After the document is closed, the main holter frame is rewritten so that detached points
 * carry one EMG point. Progress is tracked through two steps registered with a StepProgress.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.HolterFrame;
import com.brametra.diabruxo.data.HolterPoint;
import com.brametra.diabruxo.data.ReportData;
import com.brametra.diabruxo.data.SemeioticsData;
import com.brametra.diabruxo.util.PDDocumentUtils;
import com.brametra.diabruxo.util.SerializationUtils;
import com.brametra.diabruxo.util.StepProgress;
import com.brametra.diabruxo.util.Version;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

public class ReportDataImportTask extends Task<ReportData> {

    private final static Logger LOG = LogManager.getLogger(ReportDataImportTask.class);

    private static final int IMPORT_OPEN_DOCUMENT = 1;
    private static final int IMPORT_EXTRACT = 3;

    private final File file;
    private final StepProgress progress = new StepProgress();

    private final ObjectMapper mapper;

    public ReportDataImportTask(File file) {
        this.file = Objects.requireNonNull(file);
        this.mapper = SerializationUtils.createObjectMapper();

        progress.addStep(IMPORT_OPEN_DOCUMENT);
        progress.addStep(IMPORT_EXTRACT);

        // Each step change forwards the tracker's overall fraction to the task's progress against
        // a total of 1.0.
        progress.setListener(progress -> updateProgress(progress.getProgress(), 1.0));
    }

    @Override
    protected ReportData call() throws Exception {
        updateMessage(App.localized("ui.task.importdata.message"));
        updateProgress(0, 0);

        // Checked before loading so that a missing path fails with a message naming it.
        if(!file.exists()) {
            throw new FileNotFoundException(String.format("Report file not found at '%s'", file.getPath()));
        }

        ReportData data;

        // try-with-resources closes the PDF before the frame conversion, which needs only the data
        // already deserialized.
        try(PDDocument doc = PDDocument.load(file)) {
            progress.nextStep(); //IMPORT_OPEN_DOCUMENT

            Version appVersion = extractAppVersion(doc);
            LOG.debug("Report Import AppInfo(AppVersion: {})", appVersion);

            data = extractReportData(doc);
        }

        // The conversion runs on every import, whatever version was read above.
        data = ReportData.builder(data)
                .holterMainFrame(convertDetachedPoints(data.getHolterMainFrame()))
                .build();

        updateProgress(1, 1);

        return data;
    }

    @Deprecated
    private HolterFrame convertDetachedPoints(HolterFrame frame) {
        UnaryOperator<HolterPoint> pointConverter = point -> point.isDetached()?
                HolterPoint.builder(point).emgPoints(1).build() : point;
        return new HolterFrame(frame.getInterval().getStart(), frame.getPoints()
                .stream().map(pointConverter).collect(Collectors.toList()));
    }

    private ReportData extractReportData(PDDocument doc) throws IOException, DataFormatException {
        // report-data is read unconditionally, whereas the picture is looked up first and left
        // null when it is absent.
        byte[] reportDataBytes = PDDocumentUtils.extractData(doc, "report-data");
        byte[] semeioticsPictureBytes = PDDocumentUtils.hasEmbeddedData(doc, "report-data-semeiotics-picture")?
                PDDocumentUtils.extractData(doc, "report-data-semeiotics-picture") : null;

        ReportData data = mapper.readValue(reportDataBytes, ReportData.class);

        if(semeioticsPictureBytes != null) {
            SemeioticsData semeioticsData;
            try (InputStream is = new ByteArrayInputStream(semeioticsPictureBytes)) {
                // The picture is decoded with ImageIO and set on a builder started from the
                // deserialized semeiotics data.
                semeioticsData = SemeioticsData.builder(data.getSemeioticsData())
                        .picture(ImageIO.read(is)).build();
            }

            data = ReportData.builder(data)
                    .semeioticsData(semeioticsData)
                    .build();
        }

        return data;
    }

    /**
     * Any exception while extracting or parsing is logged as a warning and turned into
     * Version.UNKNOWN, the same value returned when no app-version entry exists.
     */
    private Version extractAppVersion(PDDocument doc) {
        if(PDDocumentUtils.hasEmbeddedData(doc, "app-version")) {
            try {
                byte[] bytes = PDDocumentUtils.extractData(doc, "app-version");
                return mapper.readValue(bytes, Version.class);
            } catch (Exception e) {
                LOG.warn("Failed to extract embedded app-version!", e);
                return Version.UNKNOWN;
            }
        } else {
            return Version.UNKNOWN;
        }
    }
}
