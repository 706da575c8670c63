/*
 * Runs an in-process HTTP server on a free loopback port and makes it the JVM's HTTP proxy, so
 * requests made through those proxy settings arrive here whatever host they name. Each request is
 * captured as a Received, answered through the test's Answer callback and queued. The test reads
 * that queue by path with next. Received.parts splits multipart bodies into Part entries. close
 * puts back the proxy properties read at construction, so a server left open leaks its proxy into
 * later tests.
 */
package com.iqiyi.iig.shai;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A local HTTP server that a test makes the JVM's HTTP proxy, so the SDK's fixed hosts reach it.
 * Closing it restores the proxy properties.
 */
public class LocalServer implements AutoCloseable {

    public interface Answer {
        String answer(Received request) throws Exception;
    }

    public static class Received {
        public String host;
        public String path;
        public String query;
        public String contentType;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The parts of a multipart/form-data body, in order.
         */
        public List<Part> parts() {
            // Takes everything after "boundary=" in the Content-Type and adds the two leading
            // dashes of a body delimiter, so "multipart/form-data; boundary=XyZ" gives "--XyZ".
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
            // split and the getBytes call below unchanged.
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            // Splitting yields an empty preamble, one piece per part and the closing "--\r\n"
            // tail; only the parts contain the blank line between headers and content, so the
            // other pieces are skipped.
            for (String section : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int split = section.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = section.substring(0, split);
                Part part = new Part();
                part.name = attribute(head, "name");
                part.fileName = attribute(head, "filename");
                // Content starts after the blank line and drops its last two characters, the CRLF
                // that comes before the next delimiter.
                part.content = section.substring(split + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.add(part);
            }
            return parts;
        }

        private static String attribute(String head, String name) {
            // The leading space keeps a search for name=" from matching inside filename="; a
            // missing attribute gives null.
            int at = head.indexOf(" " + name + "=\"");
            if (at < 0) {
                return null;
            }
            // Skips the space, the name, the equals sign and the quote: for "name" the content
            // starts 3 + 4 = 7 characters after at.
            int start = at + name.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }
    }

    public static class Part {
        public String name;
        public String fileName;
        public byte[] content;
    }

    public final ConcurrentLinkedQueue<Received> received = new ConcurrentLinkedQueue<>();
    private final HttpServer server;
    private final String oldHost = System.getProperty("http.proxyHost");
    private final String oldPort = System.getProperty("http.proxyPort");

    public LocalServer(Answer answer) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Received request = new Received();
            // A proxied request line carries an absolute URI, so getHost gives the host the client
            // named; a plain "/path" request line would give null.
            request.host = exchange.getRequestURI().getHost();
            request.path = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.body = exchange.getRequestBody().readAllBytes();
            byte[] reply;
            int code = 200;
            // An Answer that throws becomes a 500 reply whose body is the exception text, so the
            // client still gets a response.
            try {
                reply = answer.answer(request).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                reply = e.toString().getBytes(StandardCharsets.UTF_8);
                code = 500;
            }
            // The request is queued after its answer is built but before the reply is written, so
            // next can return it while the client is still waiting.
            received.add(request);
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The proxy is set after start because the port chosen by the system is only known once
        // the server is bound.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * The next request to the given path, or null after the timeout.
     */
    public Received next(String path, long seconds) throws InterruptedException {
        // Polls every 50 ms until the deadline; with seconds of 0 the loop never runs and null
        // comes back at once.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            for (Received request : received) {
                // The earliest queued match wins; the remove check stops two callers from both
                // taking the same request.
                if (request.path.equals(path) && received.remove(request)) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
    }

    private static void restore(String key, String value) {
        // A property that was unset before is cleared, because System.setProperty rejects a null
        // value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
