/*
 * Fetches the FAQ XML for the configured locale's language from the support site and returns its
 * faq entries as a list.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.data.Faq;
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

public class LoadFaqTask extends Task<List<Faq>> {

    private final static Logger LOG = LogManager.getLogger(LoadFaqTask.class);

    @Override
    protected List<Faq> call() throws Exception {
        LOG.debug("Loading faqs...");
        // The root element must be faqs; any I/O or mapping exception from readValue fails the
        // task.
        return new XmlMapper().readValue(getDocumentURL(), Faqs.class).getFaqs();
    }

    private static URL getDocumentURL() throws MalformedURLException {
        String langSuffix = App.getConfig().getLocale().getLanguage();
        // The suffix is the locale's language code, so e.g. an English locale requests faq_en.xml
        // under the support base.
        return new URL(String.format("%s/legacy/faq_%s.xml", System.getProperty("diabruxo.support.url", "https://www.vendor-support.example/support"), langSuffix));
    }

    @JacksonXmlRootElement(localName = "faqs")
    private static class Faqs {

        @JacksonXmlProperty(localName = "faq")
        @JacksonXmlElementWrapper(useWrapping = false)
        private List<Faq> faqs;

        public List<Faq> getFaqs() {
            return faqs;
        }

        public @SuppressWarnings("unused") void setFaqs(List<Faq> faqs) {
            this.faqs = faqs;
        }
    }
}
