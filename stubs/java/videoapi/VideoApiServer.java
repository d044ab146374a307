package videoapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the video API, which can't be reached from here. It answers
 * {@code GET /video_apps/api/get_info.php?app_id=N} with app N's record from a JSON data file
 * (an object keyed by app id) and serves the picture files in the "pictures" folder beside that
 * file under {@code /video_apps/pictures/}. It listens on 127.0.0.1 port 80; the JVM option
 * -Djdk.net.hosts.file=stubs/hosts maps the API's host name there.
 */
public class VideoApiServer {

    private final HttpServer server;
    private final File dataFile;
    private final File pictureDir;

    public VideoApiServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.pictureDir = new File(dataFile.getParentFile(), "pictures");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/video_apps/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/video_apps/".length());
        File picture = new File(pictureDir, path.substring(path.indexOf('/') + 1));
        try {
            if (path.equals("api/get_info.php")) {
                send(exchange, 200, "application/json",
                        info(exchange.getRequestURI().getQuery()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("pictures/") && picture.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject info(String query) throws IOException, JSONException {
        String appId = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app_id=")) {
                appId = pair.substring(7);
            }
        }
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject meta = new JSONObject();
        if (appId != null && apps.has(appId)) {
            meta.put("code", 200);
            meta.put("data", apps.getJSONObject(appId));
        } else {
            meta.put("code", 404);
            meta.put("error_type", "app_not_found");
            meta.put("error_message", "No app with app_id " + appId);
        }
        return new JSONObject().put("meta", meta);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
