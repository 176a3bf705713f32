/*
 * Stand-in for the vendor's support server, for running and testing dia-BRUXO on this machine.
 * Start it with `java stubs/SupportServer.java <port>` and run the program with
 * -Ddiabruxo.support.url=http://127.0.0.1:<port>/support.
 *
 * GET  /support/legacy/faq_<lang>.xml, /support/legacy/changelog_<lang>.xml: the files of the
 *      folder support/ beside this file.
 * POST /support/contact.php: the contact form as a JSON object; each message is appended to
 *      contact_messages.log beside this file and printed. 200, or 400 if the body is not a JSON
 *      object holding the form's fields.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public class SupportServer {

    private static final String[] FIELDS = {"name", "surname", "mail", "phone", "subject", "serial", "provider", "description"};

    public static void main(String[] args) throws Exception {
        Path home = Path.of(SupportServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/support/legacy/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/support/legacy/".length());
            Path file = home.resolve("support").resolve(name);
            if (!exchange.getRequestMethod().equals("GET") || !name.matches("(faq|changelog)_[a-z]+\\.xml") || !Files.isRegularFile(file)) {
                answer(exchange, 404, "Not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            answer(exchange, 200, Files.readString(file));
        });
        server.createContext("/support/contact.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "Method not allowed");
            } else if (!isContactForm(body)) {
                answer(exchange, 400, "Bad request");
            } else {
                String message = "--- " + LocalDateTime.now() + "\n" + body + "\n";
                Files.writeString(home.resolve("contact_messages.log"), message, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.print(message);
                answer(exchange, 200, "OK");
            }
        });
        server.start();
        System.out.println("Support server stand-in listening on http://127.0.0.1:" + args[0] + "/support");
    }

    /** A minimal check: one JSON object naming every field of the form. */
    private static boolean isContactForm(String body) {
        if (!body.startsWith("{") || !body.endsWith("}"))
            return false;
        for (String field : FIELDS)
            if (!body.matches("(?s).*\"" + field + "\"\\s*:.*"))
                return false;
        return true;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
