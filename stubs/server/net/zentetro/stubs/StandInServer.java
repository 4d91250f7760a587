// Stand-in for the control-config server and the usage server, which can't be reached here: one
// HTTP server on loopback. GET /config serves the config document from a JSON file; GET
// /api/users/zentetro_should_disconnect?uuid=.. answers from a usage file, comparing the user's
// use with its warning and cut-off limits. Both files are read again on each request.
package net.zentetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final File configFile;
    private final File usageFile;

    /** Starts serving on the given loopback port; 0 takes a free one. */
    public StandInServer(int port, File configFile, File usageFile) throws IOException {
        this.configFile = configFile;
        this.usageFile = usageFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> reply(exchange, read(configFile)));
        server.createContext("/api/users/zentetro_should_disconnect",
                exchange -> reply(exchange, usage(uuidOf(exchange)).toString()));
        server.start();
    }

    public String configUrl() {
        return baseUrl() + "/config";
    }

    public String usageUrl() {
        return baseUrl() + "/api/users/zentetro_should_disconnect?uuid=";
    }

    public void stop() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private JSONObject usage(String uuid) {
        try {
            JSONObject usage = new JSONObject(read(usageFile));
            JSONObject user = usage.getJSONObject("users").optJSONObject(uuid);
            if (user == null) {
                return new JSONObject().put("status", "error").put("reason", "Unknown uuid " + uuid);
            }
            JSONObject answer = new JSONObject().put("status", "ok");
            long used = user.getLong("used_mb");
            if (used >= usage.getLong("cutoff_limit_mb")) {
                answer.put("disconnect", 1);
            } else if (used >= usage.getLong("warning_limit_mb")) {
                answer.put("disconnect", 0);
            } else {
                return answer;
            }
            if (user.has("msg")) {
                answer.put("msg", user.getString("msg"));
            }
            return answer;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Bad usage file " + usageFile, e);
        }
    }

    private static String uuidOf(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("uuid=")) {
                return pair.substring("uuid=".length());
            }
        }
        return "";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
