/*
 * Reads a holter configuration on a background task: the parser is chosen from the file, that
 * parser then parses the same file, and the result is logged at debug level and returned as the
 * task value.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.HolterConfig;
import com.brametra.diabruxo.HolterConfigParser;

import java.io.File;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterConfigLoadTask extends Task<HolterConfig> {

    private final static Logger LOG = LogManager.getLogger(HolterConfigLoadTask.class);

    private final File file;

    public HolterConfigLoadTask(File file) {
        this.file = file;
    }

    @Override
    protected HolterConfig call() throws Exception {
        HolterConfig config = HolterConfigParser.parser(file).parse(file);
        LOG.debug("Loaded holter configuration from file {}: \n {}", file.getPath(), config);
        return config;
    }
}
