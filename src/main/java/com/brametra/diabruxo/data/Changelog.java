package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.Version;

/**
 * The notes of one release, as the support server's changelog document lists them.
 */
public class Changelog {

    private Version version;
    private String notes;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
