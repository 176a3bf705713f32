package com.brametra.diabruxo;

import com.brametra.diabruxo.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Configuration file parser for holter device configurations.
 */
public interface HolterConfigParser {
    /**
     * Parse a file.
     * @param file instance of a {@link File}.
     * @return a holter configuration.
     */
    HolterConfig parse(File file) throws Exception;

    /**
     * Given a configuration file, answers with an appropriate {@link HolterConfigParser}.
     * @return a holter configuration parser.
     */
    static HolterConfigParser parser(File file) throws IOException {
        // A null file fails with NullPointerException before the directory check.
        if (Objects.requireNonNull(file).isDirectory())
            throw new IllegalArgumentException("Configuration file cannot be a directory!");
        String ext = FileUtils.getExtension(file);
        // The extension is matched case-insensitively, so "SETUP.INI" and "a.Cfg" both select the
        // INI parser.
        switch (ext.toLowerCase()) {
            case "ini", "cfg"-> {
                return new HolterINIConfigParser();
            }
            // Any other extension is reported as IOException, not IllegalArgumentException.
            default -> throw new IOException("Unsupported configuration file!");
        }
    }
}
