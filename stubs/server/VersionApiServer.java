/*
 * Stand-in for the app's API server (BuildConfig.API_URL) as far as the splash uses it: the version route
 * GET public/common/v1/version/{os} that VersionApi calls. A small HTTP server on 127.0.0.1 (a free port)
 * answering with the latest app version it is configured with, as JSON {"os": os, "version": version};
 * other methods get 405, a path without an os 404. The system property lina.api.url (see ApiService and
 * the README) points the app at it: System.setProperty("lina.api.url", server.start()).
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionApiServer {

    private static final String ROUTE = "/public/common/v1/version/";

    private final String version;
    private HttpServer server;

    /** @param version the latest app version the server announces, e.g. "1.1.40" */
    public VersionApiServer(String version) {
        this.version = version;
    }

    /** Starts the server and returns its root URL, e.g. http://127.0.0.1:41234/ */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ROUTE, this::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String os = exchange.getRequestURI().getPath().substring(ROUTE.length());
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, json("error", "method not allowed"));
        } else if (os.isEmpty() || os.contains("/")) {
            send(exchange, 404, json("error", "no such os"));
        } else {
            JsonObject body = json("os", os);
            body.addProperty("version", version);
            send(exchange, 200, body);
        }
    }

    private static JsonObject json(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
