/*
 * Fetches the changelog XML for the configured locale's language from the support site and maps
 * its repeated release elements into a list that becomes the task value.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.Changelog;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadChangelogTask extends Task<List<Changelog>> {

    private final static Logger LOG = LogManager.getLogger(LoadChangelogTask.class);

    @Override
    protected List<Changelog> call() throws Exception {
        LOG.debug("Loading changelog...");
        // The root element must be named changelog; readValue opens the URL itself, so network and
        // parse errors fail the task.
        return new XmlMapper().readValue(getDocumentURL(), Changelogs.class).getReleases();
    }

    private static URL getDocumentURL() throws MalformedURLException {
        String langSuffix = App.getConfig().getLocale().getLanguage();
        // E.g. with the language "de" the path ends in /legacy/changelog_de.xml under the base
        // taken from diabruxo.support.url or its default.
        return new URL(String.format("%s/legacy/changelog_%s.xml", System.getProperty("diabruxo.support.url", "https://www.vendor-support.example/support"), langSuffix));
    }

    @JacksonXmlRootElement(localName = "changelog")
    private static class Changelogs {

        @JacksonXmlProperty(localName = "release")
        @JacksonXmlElementWrapper(useWrapping = false)
        private List<Changelog> releases;

        public List<Changelog> getReleases() {
            return releases;
        }

        public @SuppressWarnings("unused") void setReleases(List<Changelog> releases) {
            this.releases = releases;
        }
    }
}
