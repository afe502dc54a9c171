package com.renvolia.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 for the tests: serves the documents a test puts under a path, answers 404
 * otherwise, and records every request.
 */
public class LocalServer implements AutoCloseable {

    /**
     * One request as the handler saw it; the body is read whole and decoded as UTF-8.
     */
    public static class Hit {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Hit(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * Gives the first value of the header, or null when absent; the JDK's Headers map
         * normalises name case, so lookups ignore case.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String[]> responseHeaders = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArrayList because the server thread adds while the test thread reads.
     */
    public final List<Hit> hits = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public LocalServer put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public LocalServer put(String path, byte[] body) {
        documents.put(path, body);
        statuses.remove(path);
        return this;
    }

    /** Sends this header with the path's document. */
    public LocalServer header(String path, String name, String value) {
        // Only one header per path: a second call replaces the first.
        responseHeaders.put(path, new String[]{name, value});
        return this;
    }

    /** Answers the path with this status and no body. */
    public LocalServer fail(String path, int status) {
        statuses.put(path, status);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        int n = 0;
        for (Hit hit : hits) {
            // Prefix match on the full URI, so "/a" also counts "/a?x=1" and "/ab".
            if (hit.path.startsWith(path)) n++;
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        hits.add(new Hit(exchange, body.toString(StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        Integer status = statuses.get(path);
        byte[] document = documents.get(path);
        // Unregistered paths: a POST gets 200 with no body, anything else 404.
        if (status == null && document == null) status = exchange.getRequestMethod().equals("POST") ? 200 : 404;
        if (status != null) {
            // A length of -1 means no body is sent.
            exchange.sendResponseHeaders(status, -1);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            // HEAD gets 200 with no body and without the path's extra header.
            exchange.sendResponseHeaders(200, -1);
        } else {
            String[] header = responseHeaders.get(path);
            if (header != null) exchange.getResponseHeaders().add(header[0], header[1]);
            exchange.sendResponseHeaders(200, document.length);
            exchange.getResponseBody().write(document);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
