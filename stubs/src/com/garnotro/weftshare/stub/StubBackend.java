/*
 * Stand-in for the WeftShare backend, for tests and local runs.
 * Serves the app's HTTP API on 127.0.0.1 from in-memory state loaded from a seed file.
 */
package com.garnotro.weftshare.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests arrive at handle, which reads the JSON body, adds URL query pairs to it as strings (a
 * pair overwrites a body key of the same name) and passes the path and Authorization header to
 * route; any RuntimeException in that work becomes a 400 reply. route holds the object lock, as do
 * the public hooks, so pool threads and test code share one view of users, tokens, sessions and
 * connections. Login and version need no token; every other known path needs a Bearer token that
 * login put in tokens. Opening a session first ends the host's active ones. Sync keeps the larger
 * of the stored and reported byte counts, and disconnect charges bytes/GB times the rate, so 2 GB
 * at rate 5 costs 10 wefts.
 */
public class StubBackend {

    private static final double GB = 1024.0 * 1024.0 * 1024.0;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private final JsonObject settings;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, Connection> connections = new LinkedHashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private int versionCode;
    private String versionName;
    private int nextSessionId = 1;
    private int nextConnectionId = 1;

    private static final class User {
        int id;
        String name;
        String email;
        String password;
        double wefts;
        double earnings;
        boolean premium;
    }

    private static final class Session {
        int id;
        User host;
        String ssid;
        String passphrase;
        double latitude;
        double longitude;
        String createdAt;
        boolean active = true;
    }

    private static final class Connection {
        int id;
        User client;
        Session session;
        long bytes;
        boolean open = true;
    }

    private record Reply(int status, JsonObject body) {
    }

    private interface Endpoint {
        Reply call(User me, JsonObject body);
    }

    private StubBackend(Path seedFile, int port) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        versionCode = seed.getAsJsonObject("version").get("version_code").getAsInt();
        versionName = seed.getAsJsonObject("version").get("version_name").getAsString();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject json = element.getAsJsonObject();
            User user = new User();
            user.id = json.get("id").getAsInt();
            user.name = str(json, "display_name");
            user.email = str(json, "email");
            user.password = str(json, "password");
            user.wefts = num(json, "weft_wallet_balance");
            user.earnings = num(json, "earnings_wallet_balance");
            users.put(user.id, user);
        }
        endpoints.put("/api/user/profile.php", (me, body) -> ok(one("user", userJson(me))));
        endpoints.put("/api/sessions/start.php", this::startEndpoint);
        endpoints.put("/api/sessions/stop.php", this::stopEndpoint);
        endpoints.put("/api/sessions/discover.php", this::discoverEndpoint);
        endpoints.put("/api/sessions/connect.php", this::connectEndpoint);
        endpoints.put("/api/sessions/sync.php", this::syncEndpoint);
        endpoints.put("/api/sessions/disconnect.php", this::disconnectEndpoint);
        endpoints.put("/api/sessions/stats.php", this::statsEndpoint);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StubBackend start(int port) throws IOException {
        StubBackend backend = new StubBackend(Path.of(System.getProperty("stub.seed", "stubs/seed.json")), port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Test hooks and state queries.

    public synchronized void setPremium(String email, boolean premium) {
        user(email).premium = premium;
    }

    public synchronized void setVersion(int code, String name) {
        versionCode = code;
        versionName = name;
    }

    public synchronized int startSession(String hostEmail, String ssid, String passphrase) {
        return openSession(user(hostEmail), ssid, passphrase, 0, 0).id;
    }

    public synchronized void endSession(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.active = false;
        }
    }

    public synchronized double wefts(String email) {
        return user(email).wefts;
    }

    public synchronized double earnings(String email) {
        return user(email).earnings;
    }

    public synchronized int openConnections() {
        return (int) connections.values().stream().filter(c -> c.open).count();
    }

    public synchronized int activeSessions() {
        return (int) sessions.values().stream().filter(s -> s.active).count();
    }

    // HTTP.

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    body.addProperty(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            reply = route(exchange.getRequestURI().getPath(), auth, body);
        } catch (RuntimeException e) {
            reply = fail(400, "Bad request.");
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply route(String path, String auth, JsonObject body) {
        if (path.equals("/api/auth/login.php")) {
            return loginEndpoint(body);
        }
        if (path.equals("/api/app/version.php")) {
            JsonObject data = one("version_code", versionCode);
            data.addProperty("version_name", versionName);
            return ok(data);
        }
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            return fail(404, "Not found");
        }
        User me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (me == null) {
            return fail(401, "Unauthorized");
        }
        return endpoint.call(me, body);
    }

    private Reply loginEndpoint(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return fail(400, "Email and password are required.");
        }
        User user = users.values().stream()
                .filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        if (user == null || !user.password.equals(password)) {
            return fail(401, "Invalid email or password.");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, user);
        JsonObject data = one("token", token);
        data.add("user", userJson(user));
        return ok(data);
    }

    private Reply startEndpoint(User me, JsonObject body) {
        String ssid = str(body, "ssid");
        if (ssid.isEmpty()) {
            return fail(200, "SSID is required.");
        }
        User host = me;
        if (body.has("host_user_id")) {
            host = users.get((int) num(body, "host_user_id"));
            if (host == null) {
                return fail(200, "Unknown host.");
            }
            User reported = host;
            if (sessions.values().stream().anyMatch(s -> s.active && s.host == reported)) {
                return fail(200, "Host already has an active session.");
            }
        }
        Session session = openSession(host, ssid, str(body, "passphrase"),
                num(body, "latitude"), num(body, "longitude"));
        return ok(one("session_id", session.id));
    }

    private Reply stopEndpoint(User me, JsonObject body) {
        int ended = endSessionsOf(me);
        return ended == 0 ? fail(200, "No active session.") : ok(one("ended", ended));
    }

    private Reply discoverEndpoint(User me, JsonObject body) {
        JsonArray list = new JsonArray();
        for (Session session : sessions.values()) {
            if (session.active) {
                JsonObject json = one("id", session.id);
                json.addProperty("host_user_id", session.host.id);
                json.addProperty("host_name", session.host.name);
                json.addProperty("ssid", session.ssid);
                json.addProperty("passphrase", session.passphrase);
                json.addProperty("latitude", session.latitude);
                json.addProperty("longitude", session.longitude);
                json.addProperty("weft_rate_per_gb_ghs", rate());
                json.addProperty("created_at", session.createdAt);
                list.add(json);
            }
        }
        return ok(list);
    }

    private Reply connectEndpoint(User me, JsonObject body) {
        Session session = sessions.get((int) num(body, "session_id"));
        if (session == null || !session.active) {
            return fail(404, "This session is no longer active.");
        }
        if (me.wefts <= 0) {
            return fail(402, "Insufficient Wefts balance.");
        }
        Connection connection = new Connection();
        connection.id = nextConnectionId++;
        connection.client = me;
        connection.session = session;
        connections.put(connection.id, connection);
        JsonObject data = one("connection_id", connection.id);
        data.addProperty("weft_rate_per_gb_ghs", rate());
        return ok(data);
    }

    private Reply syncEndpoint(User me, JsonObject body) {
        Connection connection = recordBytes(me, body);
        if (connection == null) {
            return fail(404, "Connection not found.");
        }
        double cost = connection.bytes / GB * rate();
        JsonObject data = one("sufficient_balance", me.wefts - cost > 0);
        data.addProperty("session_active", connection.session.active);
        data.addProperty("current_balance", me.wefts);
        data.addProperty("unsettled_cost", cost);
        data.addProperty("weft_rate_per_gb_ghs", rate());
        return ok(data);
    }

    private Reply disconnectEndpoint(User me, JsonObject body) {
        Connection connection = recordBytes(me, body);
        if (connection == null) {
            return fail(404, "Connection not found.");
        }
        double gb = connection.bytes / GB;
        double cost = gb * rate();
        me.wefts = Math.max(0, me.wefts - cost);
        connection.session.host.earnings += switch (settings.get("gb_pricing_type").getAsString()) {
            case "flat_money" -> gb * setting("gb_host_share_flat");
            case "percentage" -> gb * rate() / setting("wefts_per_ghs") * (setting("gb_host_share_percent") / 100);
            default -> gb * setting("gb_host_share_wefts") / setting("wefts_per_ghs");
        };
        connection.open = false;
        JsonObject data = one("charged_wefts", cost);
        data.addProperty("current_balance", me.wefts);
        return ok(data);
    }

    private Reply statsEndpoint(User me, JsonObject body) {
        Session session = sessions.get((int) num(body, "session_id"));
        if (session == null || session.host != me) {
            return fail(404, "Session not found.");
        }
        int activeClients = 0;
        long totalBytes = 0;
        for (Connection connection : connections.values()) {
            if (connection.session == session) {
                totalBytes += connection.bytes;
                activeClients += connection.open ? 1 : 0;
            }
        }
        JsonObject data = one("active_clients", activeClients);
        data.addProperty("total_bytes", totalBytes);
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            data.add(entry.getKey(), entry.getValue());
        }
        return ok(data);
    }

    // State helpers (called with the lock held).

    private Session openSession(User host, String ssid, String passphrase, double latitude, double longitude) {
        endSessionsOf(host);
        Session session = new Session();
        session.id = nextSessionId++;
        session.host = host;
        session.ssid = ssid;
        session.passphrase = passphrase;
        session.latitude = latitude;
        session.longitude = longitude;
        session.createdAt = Instant.now().toString();
        sessions.put(session.id, session);
        return session;
    }

    private int endSessionsOf(User host) {
        int ended = 0;
        for (Session session : sessions.values()) {
            if (session.active && session.host == host) {
                session.active = false;
                ended++;
            }
        }
        return ended;
    }

    /** Finds the caller's open connection and keeps the larger of the stored and reported byte counts. */
    private Connection recordBytes(User me, JsonObject body) {
        Connection connection = connections.get((int) num(body, "connection_id"));
        if (connection == null || !connection.open || connection.client != me) {
            return null;
        }
        connection.bytes = Math.max(connection.bytes, (long) num(body, "data_consumed_bytes"));
        return connection;
    }

    private User user(String email) {
        return users.values().stream().filter(u -> u.email.equals(email)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown user: " + email));
    }

    private double rate() {
        return setting("weft_rate_per_gb_ghs");
    }

    private double setting(String key) {
        return settings.get(key).getAsDouble();
    }

    private static JsonObject userJson(User user) {
        JsonObject json = one("id", user.id);
        json.addProperty("display_name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("weft_wallet_balance", user.wefts);
        json.addProperty("earnings_wallet_balance", user.earnings);
        json.addProperty("is_premium", user.premium ? 1 : 0);
        return json;
    }

    private static JsonObject one(String key, Object value) {
        JsonObject json = new JsonObject();
        json.add(key, GSON.toJsonTree(value));
        return json;
    }

    private static Reply ok(JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.add("data", data);
        return new Reply(200, json);
    }

    private static Reply fail(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return new Reply(status, json);
    }

    private static String str(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static double num(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? 0 : element.getAsDouble();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
