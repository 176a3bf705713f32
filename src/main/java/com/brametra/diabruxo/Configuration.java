/*
 * Holds the user settings that persist between runs, and reads and writes them as JSON in a single
 * file through a shared Jackson mapper. load falls back to the defaults from the private
 * constructor on any read error, while loadOrThrow passes the error on to its caller. Both record
 * the file, so later save calls write back to it. The getters and setters form the JSON
 * properties, and members marked JsonIgnore stay out of it. saveAsync hands save to App's single
 * background executor, so saves run in order and off the calling thread.
 */
package com.brametra.diabruxo;

import com.brametra.diabruxo.data.CentreInfo;
import com.brametra.diabruxo.data.PatientInfo;
import com.brametra.diabruxo.util.SerializationUtils;
import com.brametra.diabruxo.util.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unknown JSON properties are skipped, so a file containing fields this class lacks still loads
 * instead of falling back to the defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    private static final Logger LOG = LogManager.getLogger(Configuration.class);
    private static final ObjectMapper mapper = SerializationUtils.createObjectMapper();

    /**
     * Set only by load and loadOrThrow once reading is finished. save writes to this file.
     */
    private File file;

    private Locale locale;
    private CentreInfo centreInfo;
    private PatientInfo patientInfo;
    private int reportGenerationCount;
    private File latestSelectedDir;
    private int latestBaudRate;
    private Version appVersion;

    /**
     * These are the defaults: English, empty centre and patient info, zero reports, the user's
     * home folder, the first supported baud rate and an unknown app version. Jackson also starts
     * from this constructor when reading, so any property missing from the file keeps its default.
     */
    private Configuration() {
        locale = Locale.ENGLISH;
        centreInfo = CentreInfo.builder().build();
        patientInfo = PatientInfo.builder().build();
        reportGenerationCount = 0;
        latestSelectedDir = new File(System.getProperty("user.home"));
        latestBaudRate = Holter.SUPPORTED_BAUD_RATES[0];
        appVersion = Version.UNKNOWN;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Null is rejected here and in the other object setters. A null in the JSON therefore makes
     * reading fail, and load then falls back to the full default configuration.
     */
    public void setLocale(Locale locale) {
        this.locale = Objects.requireNonNull(locale);
    }

    public CentreInfo getCentreInfo() {
        return centreInfo;
    }

    public void setCentreInfo(CentreInfo centreInfo) {
        this.centreInfo = Objects.requireNonNull(centreInfo);
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = Objects.requireNonNull(patientInfo);
    }

    public int getReportGenerationCount() {
        return reportGenerationCount;
    }

    public void setReportGenerationCount(int reportGenerationCount) {
        this.reportGenerationCount = reportGenerationCount;
    }

    @JsonIgnore
    public void incrementReportGenerationCount() {
        reportGenerationCount++;
    }

    public File getLatestSelectedDir() {
        return latestSelectedDir;
    }

    public void setLatestSelectedDir(File generationDir) {
        this.latestSelectedDir = Objects.requireNonNull(generationDir);
    }

    public int getLatestBaudRate() {
        return latestBaudRate;
    }

    public void setLatestBaudRate(int latestBaudRate) {
        this.latestBaudRate = latestBaudRate;
    }

    public Version getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Version version) {
        this.appVersion = Objects.requireNonNull(version);
    }

    @JsonIgnore
    public File getFile() {
        return file;
    }

    /**
     * Writes on the caller's thread. Errors are logged and not thrown, so the caller cannot tell
     * whether the write succeeded.
     */
    @JsonIgnore
    public void save() {
        try {
            mapper.writeValue(file, this);
            LOG.debug("Configuration saved to file!");
        } catch (IOException e) {
            LOG.error("Cannot save configuration to file!", e);
        }
    }

    /**
     * Returns at once, and the write happens later on App's executor. That executor is created in
     * App.main, which must have run before this is called.
     */
    @JsonIgnore
    public void saveAsync() {
        App.getExecutor().execute(this::save);
    }

    /**
     * Any exception, such as a missing file, invalid JSON or a null rejected by a setter, gives a
     * default configuration. The failure is logged only at debug level.
     */
    public static Configuration load(File file) {
        Configuration configuration;
        try {
            configuration = mapper.readValue(file, Configuration.class);
        } catch (Exception e) {
            LOG.debug("Cannot read configuration file! Using default configuration...", e);
            configuration = new Configuration();
        }
        configuration.file = file;
        return configuration;
    }

    /**
     * Same as load, but without the fallback: a read failure reaches the caller.
     */
    public static Configuration loadOrThrow(File file) throws Exception {
        Configuration configuration = mapper.readValue(file, Configuration.class);
        configuration.file = file;
        return configuration;
    }
}
