// Stand-in for the app's backend: a small HTTP server (the JDK's HttpServer) keeping its state in memory,
// seeded from stubs/data.json. Test-scope code only; it never lands in the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    /** One request to an API path: its form fields and the user named by auth_username/auth_token (or null). */
    public static class Call {
        public final StubServer server;
        public final String path;
        public final Map<String, String> form;
        public final byte[] body;
        public final String contentType;
        public final JSONObject user;

        Call(StubServer server, String path, Map<String, String> form, byte[] body, String contentType) throws JSONException {
            this.server = server;
            this.path = path;
            this.form = form;
            this.body = body;
            this.contentType = contentType;
            this.user = server.findUser(form.get("auth_username"), form.get("auth_token"));
        }

        public String get(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        /** The signed-in user, or a refusal. */
        public JSONObject requireUser() {
            if (user == null) throw new Fail("Sesi login tidak valid, silakan login kembali");
            return user;
        }
    }

    /** Thrown by a handler: answered as {success:false, message}. */
    public static class Fail extends RuntimeException {
        public final JSONObject extra = new JSONObject();

        public Fail(String message) {
            super(message);
        }
    }

    public interface Api {
        JSONObject handle(Call call) throws Exception;
    }

    public interface Section {
        /** The value put under the section's name in the `get` answer; args are requests[name][param]. */
        Object handle(Call call, Map<String, String> args) throws Exception;
    }

    public interface Page {
        /** A non-API page (GET or POST), answered as HTML. */
        String handle(String path, Map<String, String> query) throws Exception;
    }

    public final JSONObject db;
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Section> sections = new HashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private HttpServer http;

    public StubServer(JSONObject db) throws Exception {
        this.db = db;
        api("get", this::get);
        Startup.register(this);
        Auth.register(this);
        Home.register(this);
        Orders.register(this);
        Products.register(this);
        Transactions.register(this);
        Balance.register(this);
        Notifications.register(this);
        Account.register(this);
        Content.register(this);
    }

    public void api(String path, Api api) {
        apis.put(path, api);
    }

    public void section(String name, Section section) {
        sections.put(name, section);
    }

    /** A page for every path starting with prefix. */
    public void page(String prefix, Page page) {
        pages.put(prefix, page);
    }

    public static JSONObject loadSeed() throws Exception {
        String file = System.getProperty("stub.data", "stubs/data.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer(loadSeed());
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + server.baseUrl());
    }

    public JSONObject findUser(String username, String token) throws JSONException {
        if (username == null || token == null || token.isEmpty()) return null;
        JSONObject user = findUser(username);
        return user != null && token.equals(user.optString("token")) ? user : null;
    }

    public JSONObject findUser(String username) throws JSONException {
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(username)
                    || user.optString("email").equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?");

    private JSONObject get(Call call) throws Exception {
        Account.gate(call);
        Map<String, Map<String, String>> wanted = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : call.form.entrySet()) {
            Matcher m = REQUEST.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null) {
                wanted.computeIfAbsent(e.getValue(), k -> new HashMap<>());
            } else {
                wanted.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), e.getValue());
            }
        }
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Map<String, String>> e : wanted.entrySet()) {
            Section section = sections.get(e.getKey());
            if (section != null) out.put(e.getKey(), section.handle(call, e.getValue()));
        }
        return out;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange ex) throws IOException, JSONException {
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), form);
        }
        String apiPath = path.startsWith("api/v2/") ? path.substring(7) : path;
        if (path.startsWith("images/")) {
            image(ex, path);
            return;
        }
        String answer;
        String type = "application/json";
        synchronized (this) {
            if (apis.containsKey(apiPath)) {
                answer = answer(new Call(this, apiPath, form, body, contentType), apis.get(apiPath)).toString();
            } else if (path.startsWith("api/") && pages.keySet().stream().noneMatch(path::startsWith)) {
                answer = new JSONObject().put("success", false).put("message", "Permintaan tidak dikenal").toString();
            } else {
                type = "text/html; charset=utf-8";
                answer = page(path, form);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(Call call, Api api) throws JSONException {
        try {
            JSONObject out = api.handle(call);
            if (!out.has("success")) out.put("success", true);
            return new JSONObject(out.toString().replace("\"\\/images\\/", "\"" + baseUrl() + "\\/images\\/"));
        } catch (Fail f) {
            JSONObject out = new JSONObject(f.extra.toString());
            return out.put("success", false).put("message", f.getMessage());
        } catch (Exception e) {
            return new JSONObject().put("success", false).put("message", String.valueOf(e.getMessage()));
        }
    }

    private String page(String path, Map<String, String> query) {
        try {
            for (Map.Entry<String, Page> e : pages.entrySet()) {
                if (path.startsWith(e.getKey())) return e.getValue().handle(path, query);
            }
        } catch (Exception e) {
            return "<html><body>" + e.getMessage() + "</body></html>";
        }
        return "<html><body><h1>" + path + "</h1></body></html>";
    }

    /** Any /images/<name> is a small solid square, its colour taken from the name. */
    private static void image(HttpExchange ex, String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The seed array named key, or an empty one. */
    public JSONArray list(String key) throws JSONException {
        JSONArray a = db.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            db.put(key, a);
        }
        return a;
    }

    public static JSONObject results(Object value) throws JSONException {
        return new JSONObject().put("results", value);
    }
}
