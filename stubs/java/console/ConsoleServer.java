// Stand-in for the project console server: serves project files and does the work of the console endpoints the app calls, on 127.0.0.1.
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GET /api/project/{id} answers {id}.json of the projects folder, naming this server as the
 * project's host when the file names none; other GETs answer the file at that path in the projects
 * folder. Every POST, PUT or DELETE and every push key is kept as one JSON file in the inbox. Media
 * upload URLs name /upload/{key} on this server, where the PUT file is kept under inbox/upload.
 */
public class ConsoleServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File projectsDir;
    private final File inbox;
    private final AtomicInteger sequence = new AtomicInteger();
    /** Upload keys handed out and not yet uploaded. */
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    /** Device logs by udid and project, each by its log_udid, in the order first received. */
    private final Map<String, Map<String, JSONObject>> deviceLogs = new ConcurrentHashMap<>();

    private ConsoleServer(int port, File projectsDir, File inbox) throws IOException {
        this.projectsDir = projectsDir;
        this.inbox = inbox;
        inbox.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        NaverLogin.install(server);
        server.setExecutor(executor);
    }

    public static ConsoleServer start(int port, File projectsDir, File inbox) {
        try {
            ConsoleServer console = new ConsoleServer(port, projectsDir, inbox);
            console.server.start();
            return console;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String host() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port (0 for any free one), projects folder, inbox folder. Runs until killed. */
    public static void main(String[] args) {
        ConsoleServer console = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/projects"),
                new File(args.length > 2 ? args[2] : "target/console-inbox"));
        System.out.println(console.host());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/api/project/")) {
                project(exchange, path.substring("/api/project/".length()));
            } else if (method.equals("GET") && path.equals("/push/key")) {
                keep(exchange, path, query(exchange.getRequestURI().getRawQuery()));
                answer(exchange, 200, new JSONObject().put("r", true));
            } else if (method.equals("GET") && PlaceApi.answers(path)) {
                answer(exchange, 200, PlaceApi.answer(path, query(exchange.getRequestURI().getRawQuery())));
            } else if (method.equals("GET")) {
                file(exchange, path);
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                upload(exchange, path.substring("/upload/".length()), body);
            } else {
                Object received = parse(body);
                keep(exchange, path, received);
                answer(exchange, 200, post(method, path, received));
            }
        } catch (Exception e) {
            answer(exchange, 500, "application/json; charset=utf-8",
                    ("{\"r\":false,\"msg\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The answer to a POST, PUT or DELETE, by what each caller reads back from it. */
    private JSONObject post(String method, String path, Object received) throws Exception {
        JSONObject in = received instanceof JSONObject ? (JSONObject) received : new JSONObject();
        switch (path) {
            case "/api/media/url/put":
            case "/api/media/url/secure/put": {
                // One URL per extension, in request order.
                JSONArray exts = in.optJSONArray("ext_list");
                JSONArray list = new JSONArray();
                String folder = path.contains("/secure/") ? "secure/" : "media/";
                for (int i = 0; exts != null && i < exts.length(); i++) {
                    String ext = exts.optString(i).replaceAll("[^A-Za-z0-9]", "");
                    String key = folder + System.currentTimeMillis() + "-" + sequence.incrementAndGet() + (ext.isEmpty() ? "" : "." + ext);
                    issuedKeys.add(key);
                    list.put(new JSONObject().put("key", key).put("upload_url", host() + "/upload/" + key));
                }
                return new JSONObject().put("r", true).put("list", list);
            }
            case "/api/device/log": {
                Map<String, JSONObject> logs = deviceLogs.computeIfAbsent(in.optString("udid") + "/" + in.optString("project_id"), k -> new LinkedHashMap<>());
                JSONArray list = in.optJSONArray("list");
                synchronized (logs) {
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject log = list.optJSONObject(i);
                        if (log != null) {
                            logs.put(log.optString("log_udid", "" + sequence.incrementAndGet()), log);
                        }
                    }
                }
                return new JSONObject().put("r", true);
            }
            case "/api/device/log/list": {
                Map<String, JSONObject> logs = deviceLogs.getOrDefault(in.optString("udid") + "/" + in.optString("project_id"), Map.of());
                synchronized (logs) {
                    return new JSONObject().put("r", true).put("list", new JSONArray(logs.values()));
                }
            }
            case "/api/report/abnormal":
            case "/api/language/candidate":
                return new JSONObject().put("r", true);
            default:
                return new JSONObject().put("r", true).put("method", method).put("path", path).put("body", received);
        }
    }

    private void project(HttpExchange exchange, String id) throws Exception {
        File file = new File(projectsDir, id + ".json");
        if (id.contains("/") || id.contains("..") || !file.isFile()) {
            answer(exchange, 404, new JSONObject().put("r", false).put("msg", "No project " + id));
            return;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject project = json.optJSONObject("project");
        // Relative calls and images of the project go to its host; without one, that is here.
        if (project != null && project.optString("host").isEmpty()) {
            project.put("host", host());
        }
        answer(exchange, 200, json);
    }

    private void file(HttpExchange exchange, String path) throws Exception {
        File file = new File(projectsDir, path);
        if (!file.getCanonicalPath().startsWith(projectsDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            answer(exchange, 404, new JSONObject().put("r", false).put("msg", "Not found: " + path));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void upload(HttpExchange exchange, String key, byte[] body) throws Exception {
        if (!issuedKeys.remove(key)) {
            answer(exchange, 403, new JSONObject().put("r", false).put("msg", "No upload URL " + key));
            return;
        }
        File file = new File(inbox, "upload/" + key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        answer(exchange, 200, new JSONObject().put("r", true).put("key", key));
    }

    /** Writes one request to the inbox as {time, method, path, headers, body}. */
    private void keep(HttpExchange exchange, String path, Object body) throws Exception {
        Date now = new Date();
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        JSONObject record = new JSONObject().put("time", now.getTime()).put("method", exchange.getRequestMethod())
                .put("path", path).put("headers", headers).put("body", body);
        String name = String.format("%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS-%1$tL-%2$04d%3$s.json",
                now, sequence.incrementAndGet(), path.replaceAll("[^A-Za-z0-9]+", "_"));
        Files.write(new File(inbox, name).toPath(), record.toString(2).replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject query(String raw) throws Exception {
        JSONObject params = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static Object parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return JSONObject.NULL;
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            return tokener.nextClean() == 0 ? value : text;
        } catch (Exception e) {
            return text;
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
        answer(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
