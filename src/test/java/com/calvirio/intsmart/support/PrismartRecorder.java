package com.calvirio.intsmart.support;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The Prismart side of the tests: an HTTP server on this machine that records each request and answers succeed.
 */
public class PrismartRecorder implements AutoCloseable {

    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    /**
     * Server threads add here while test threads stream over it; this list lets each stream read a
     * snapshot without locking.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    static {
        // answers at once rather than after the client's delayed ACK (about 40 ms a post otherwise)
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    public PrismartRecorder() throws IOException {
        // Port 0 has the system pick a free port, so url() must read the port back rather than
        // assume one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The URI as the client sent it, query included; it is echoed in the answer's data so
            // a caller can check which method and path were answered.
            String path = exchange.getRequestURI().toString();
            requests.add(new Request(exchange.getRequestMethod(), path, body));
            byte[] answer = String.format("{\"resultCode\":1001,\"result\":\"succeed\",\"message\":\"success\",\"data\":\"%s %s\"}",
                    exchange.getRequestMethod(), path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            // The exact length is given up front, so the body must be written in full before the
            // stream closes.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /**
     * @return the base URL, such as http://127.0.0.1:port/prismart
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/prismart";
    }

    /**
     * Waits up to 20 s for n POSTs whose path contains the given part, and returns them.
     */
    public List<Request> awaitPosts(String pathPart, int n) throws InterruptedException {
        // After 20 s this returns what it has, possibly fewer than n; callers check the size
        // themselves.
        long end = System.currentTimeMillis() + 20000;
        List<Request> posts;
        do {
            posts = requests.stream().filter(r -> "POST".equals(r.method) && r.path.contains(pathPart)).collect(Collectors.toList());
            if (posts.size() >= n) {
                return posts;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return posts;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
