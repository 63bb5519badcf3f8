/*
 * Stand-in for the cloud database that FirebaseManager talks to (not the real service): a small
 * Realtime-Database-style REST server keeping JSON in memory. PUT <path>.json keeps the body at
 * that path and echoes it; GET <path>.json returns it, or null when nothing is stored there.
 *
 * Start: java stubs/FirebaseStub.java [port]    (port 8787 by default, loopback only)
 * Point the app at it with -Dscripthub.firebase.url=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseStub {
    private final HttpServer server;
    private final Map<String, String> store = new ConcurrentHashMap<>();

    private FirebaseStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port; 0 picks a free one. */
    public static FirebaseStub start(int port) throws IOException {
        return new FirebaseStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What is stored at the path (such as /scripthub_app/settings.json), or null. */
    public String get(String path) {
        return store.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (!path.endsWith(".json")) {
            status = 400;
            body = "{\"error\":\"paths end in .json\"}";
        } else if ("GET".equals(exchange.getRequestMethod())) {
            body = store.getOrDefault(path, "null");
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            store.put(path, body);
        } else {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        FirebaseStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Cloud database stand-in listening on " + stub.url());
    }
}
