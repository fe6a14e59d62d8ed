// Stand-in for the Spaulding server, which can't be had here: a small HTTP server (com.sun.net.httpserver)
// that checks sign-ins against data/users.json, answers the site list, serves the site databases in
// data/sites/ and keeps the uploads it gets. Formats: README.md, "Server data formats".
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpauldingServerStub {
    public final String baseURL;
    public final Path dataDir = Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "data");
    /** Where uploads are kept: received/<kind>/<site>/<n>-<part name>. */
    public final Path receivedDir;
    private final HttpServer server;

    private SpauldingServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        baseURL = "http://localhost:" + server.getAddress().getPort();
        receivedDir = Files.createTempDirectory("spaulding-server");
    }

    /** Starts the stand-in on a port (0: a free one); baseURL says where it runs. */
    public static SpauldingServerStub start(int port) throws IOException {
        SpauldingServerStub stub = new SpauldingServerStub(port);
        stub.handle("/sitelist", stub::siteList);
        stub.handle("/sites/", stub::siteDatabase);
        stub.handle("/logs/", exchange -> stub.keepUpload(exchange, "logs"));
        stub.handle("/account/", stub::accountPage);
        stub.handle("/upload/", new UploadHandlers(stub)::handle);
        // Other parts of the stand-in register their handlers here, one line each.
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        SpauldingServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("Spaulding server stand-in on " + stub.baseURL + ", uploads in " + stub.receivedDir);
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a handler for every path under the given prefix; an exception answers 500. */
    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** The uploads of one kind ("logs", ...) kept for a site, oldest first. */
    public List<Path> received(String kind, String site) throws IOException {
        Path dir = receivedDir.resolve(kind).resolve(site);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    // ---- handlers ----

    /** POST username, password, platform: the user's sites, or INVALIDCREDENTIALS. */
    private void siteList(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
        JSONObject users = new JSONObject(readData("users.json"));
        JSONObject user = users.getJSONObject("users").optJSONObject(form.getOrDefault("username", ""));
        JSONArray platforms = users.getJSONArray("platforms");
        boolean knownPlatform = false;
        for (int i = 0; i < platforms.length(); i++) {
            knownPlatform |= platforms.getString(i).equals(form.get("platform"));
        }
        JSONObject answer = new JSONObject();
        if (user == null || !knownPlatform || !user.getString("password").equals(form.get("password"))) {
            respond(exchange, 200, "application/json", answer.put("status", "INVALIDCREDENTIALS").toString());
            return;
        }
        JSONArray sites = new JSONArray();
        for (int i = 0; i < user.getJSONArray("sites").length(); i++) {
            String name = user.getJSONArray("sites").getString(i);
            JSONObject site = new JSONObject(readData("sites/" + name + ".json"));
            sites.put(new JSONObject()
                    .put("name", name)
                    .put("friendlyName", site.getString("friendlyName"))
                    .put("databaseURL", baseURL + "/sites/" + name)
                    .put("active", site.getBoolean("active"))
                    .put("status", site.getBoolean("active") ? "ACTIVE" : "INACTIVE")
                    .put("minimumVersion", site.getString("minimumVersion"))
                    .put("message", site.optString("message")));
        }
        respond(exchange, 200, "application/json", answer.put("status", "OK").put("sites", sites).toString());
    }

    /** /sites/<name>: the site database. */
    private void siteDatabase(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("sites").resolve(lastPathPart(exchange) + ".json");
        if (!Files.isRegularFile(file)) {
            respond(exchange, 404, "text/plain", "No such site");
            return;
        }
        respond(exchange, 200, "application/json", readData("sites/" + file.getFileName()));
    }

    /** /<kind>/<site>: keeps each part of a multipart upload. */
    private void keepUpload(HttpExchange exchange, String kind) throws Exception {
        Path dir = Files.createDirectories(receivedDir.resolve(kind).resolve(lastPathPart(exchange)));
        for (Map.Entry<String, byte[]> part : multipart(exchange).entrySet()) {
            Files.write(dir.resolve(String.format("%04d-%s", received(kind, dir.getFileName().toString()).size(), part.getKey())), part.getValue());
        }
        respond(exchange, 200, "application/json", new JSONObject().put("status", "OK").toString());
    }

    /** /account/create and /account/reset: the pages a browser opens. */
    private void accountPage(HttpExchange exchange) throws IOException {
        boolean create = "create".equals(lastPathPart(exchange));
        String title = create ? "Create a Spaulding account" : "Reset your Spaulding password";
        String fields = create ? "Username <input name=username> Password <input name=password type=password>" : "Username <input name=username>";
        respond(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><form method=post>" + fields + " <input type=submit></form></body></html>");
    }

    // ---- helpers for the handlers ----

    /** A data file, with "{base}" replaced by this server's base URL. */
    public String readData(String relativePath) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(relativePath)), StandardCharsets.UTF_8).replace("{base}", baseURL);
    }

    public static String lastPathPart(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body, by part name. */
    public static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String data = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    public static void respond(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
