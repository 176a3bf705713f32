/*
 * Sends a map of string fields as a pretty-printed JSON object by HTTP POST to the contact
 * endpoint on a background task. The task completes with no value on status 200 and fails with an
 * IOException on any other status.
 */
package com.brametra.diabruxo.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContactTask extends Task<Void> {

    private final static Logger LOG = LogManager.getLogger(ContactTask.class);

    private final Map<String, String> data;

    public ContactTask(Map<String, String> data) {
        this.data = Objects.requireNonNull(data);
    }

    @Override
    protected Void call() throws Exception {
        // Each map entry becomes one JSON property in the map's own iteration order; e.g. a map
        // holding name=A yields an object with a single "name" field.
        String requestBody = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(data);

        var request = HttpRequest.newBuilder()
                .uri(createURI())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        var client = HttpClient.newHttpClient();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 counts as success, so another 2xx code such as 204 also raises the
        // exception, whose message carries the response's string form.
        if(response.statusCode() != 200) {
            throw new IOException("Failed to execute the contact request! Response: " + response);
        }

        return null;
    }

    /**
     * The base comes from the diabruxo.support.url system property when set, otherwise from the
     * built-in default, and /contact.php is appended as is, so a base ending in a slash yields a
     * doubled slash.
     */
    private static URI createURI() {
        return URI.create(System.getProperty("diabruxo.support.url", "https://www.vendor-support.example/support") + "/contact.php");
    }
}
