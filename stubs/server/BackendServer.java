package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Elderex backend, the SDK's baseUrl (default https://manager.elderex.com),
 * which cannot be had here. Serves the requests the SDK sends (user registration, global limits,
 * application settings, beacon and geofence queries, log upload) plus the outside URLs that rule
 * actions name (notify server, wallet ticket lookup, notification images). Replies come from a
 * JSON data file, read on every request, in which "{server}" stands for this server's base URL;
 * users, log batches and notify requests sent to it are kept for reading.
 */
public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern LOG_MULTI = Pattern.compile("/u_applications/([^/]+)/log_multi");
    private static final Pattern NAMED = Pattern.compile("/(notify|wallet|images)/([^/]+)");
    private static final Pattern IMAGE = Pattern.compile("[\\w-]+\\.(png|jpe?g|gif)");
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Path dataFile;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> logBatches = new ConcurrentHashMap<>();
    private final List<Received> notifyRequests = new CopyOnWriteArrayList<>();
    private PrintStream out;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Listens on 127.0.0.1 at the given port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The URL to hand to ElderexSDK.getSharedInstance(context, url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The user registered under this udid, with every field it was sent, or null. */
    public JsonObject user(String udid) {
        JsonObject user = users.get(udid);
        if (user == null) {
            return null;
        }
        synchronized (user) {
            return user.deepCopy();
        }
    }

    /** The log batches ({"udid","logs"}) posted for a namespace, oldest first. */
    public List<JsonObject> logBatches(String namespace) {
        return new ArrayList<>(logBatches.getOrDefault(namespace, Collections.emptyList()));
    }

    /** The requests sent to /notify/..., oldest first. */
    public List<Received> notifyRequests() {
        return new ArrayList<>(notifyRequests);
    }

    /** One request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        /** The decoded query parameters. */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final String body;

        Received(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers.putAll(exchange.getRequestHeaders());
            this.body = body;
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (!pair.isEmpty()) {
                        int eq = pair.indexOf('=');
                        params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String host = exchange.getRequestHeaders().getFirst("Host");
        Reply reply;
        try {
            reply = route(request, host == null ? baseUrl() : "http://" + host);
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        if (out != null) {
            out.println(request.method + " " + exchange.getRequestURI() + " -> " + reply.status()
                    + (request.body.isEmpty() ? "" : " " + request.body.replace('\n', ' ')));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply.body());
        }
    }

    private Reply route(Received request, String base) throws IOException {
        boolean get = request.method.equals("GET");
        boolean post = request.method.equals("POST");
        if (post && request.path.equals("/u_app_users/find_or_create_by_udid")) {
            return json(register(request));
        }
        if (get && request.path.equals("/u_applications/limits.json")) {
            JsonObject limits = namespace(base, request.params.get("namespace")).getAsJsonObject("limits").deepCopy();
            limits.addProperty("success", true);
            return json(limits);
        }
        if (get && request.path.equals("/u_applications/query.json")) {
            String name = request.params.get("namespace");
            JsonObject settings = namespace(base, name).getAsJsonObject("application").deepCopy();
            settings.addProperty("namespace_uid", name);
            settings.addProperty("verification_key", sha1Hex(name + base));
            settings.addProperty("success", true);
            return json(settings);
        }
        if (get && request.path.equals("/u_beacons/query.json")) {
            return json(areas(request, base, "beacons", "u_beacons"));
        }
        if (get && request.path.equals("/u_geofences/query.json")) {
            return json(areas(request, base, "geofences", "u_geofences"));
        }
        Matcher m = LOG_MULTI.matcher(request.path);
        if (post && m.matches()) {
            namespace(base, m.group(1));
            JsonObject batch = body(request);
            if (!batch.has("logs") || !batch.get("logs").isJsonArray()) {
                throw new HttpError(422, "logs missing");
            }
            logBatches.computeIfAbsent(m.group(1), k -> new CopyOnWriteArrayList<>()).add(batch);
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            return json(reply);
        }
        m = NAMED.matcher(request.path);
        if (get && m.matches()) {
            String name = m.group(2);
            switch (m.group(1)) {
                case "notify":
                    notifyRequests.add(request);
                    return json(entry(data(base), "notify", name));
                case "wallet":
                    JsonObject ticket = new JsonObject();
                    ticket.add("ticketId", entry(data(base), "wallet", name));
                    return json(ticket);
                default:
                    Path file = dataFile.toAbsolutePath().getParent().resolve(name);
                    if (!IMAGE.matcher(name).matches() || !Files.isRegularFile(file)) {
                        throw new HttpError(404, "no image " + name);
                    }
                    return new Reply(200, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(file));
            }
        }
        throw new HttpError(404, "no such resource: " + request.method + " " + request.path);
    }

    /** find_or_create_by_udid: creates the user or updates the stored one with the fields sent. */
    private JsonObject register(Received request) {
        JsonElement sent = body(request).get("u_app_user");
        if (sent == null || !sent.isJsonObject() || !sent.getAsJsonObject().has("udid")) {
            throw new HttpError(422, "u_app_user.udid missing");
        }
        JsonObject user = users.computeIfAbsent(sent.getAsJsonObject().get("udid").getAsString(), k -> new JsonObject());
        synchronized (user) {
            for (Map.Entry<String, JsonElement> field : sent.getAsJsonObject().entrySet()) {
                user.add(field.getKey(), field.getValue());
            }
            return user.deepCopy();
        }
    }

    /**
     * The beacon or geofence envelope: the data file's block (version, valid_until, list, remove_ids)
     * with query_params echoed. Geofences are cut to those whose centre lies within radius km of
     * lat/lng when both are given; radius is the query's, else the block's "radius".
     */
    private JsonObject areas(Received request, String base, String block, String list) throws IOException {
        String name = request.params.get("namespace");
        JsonObject areas = namespace(base, name).getAsJsonObject(block);
        Double lat = number(request, "lat");
        Double lng = number(request, "lng");
        Double radius = number(request, "radius");
        if (radius == null && areas.has("radius")) {
            radius = areas.get("radius").getAsDouble();
        }
        JsonObject query = new JsonObject();
        query.addProperty("api_version", request.params.get("api_version"));
        query.addProperty("namespace", name);
        query.addProperty("lat", lat);
        query.addProperty("lng", lng);
        query.addProperty("radius", radius);
        JsonObject reply = new JsonObject();
        reply.add("query_params", query);
        for (Map.Entry<String, JsonElement> field : areas.entrySet()) {
            if (!field.getKey().equals("radius")) {
                reply.add(field.getKey(), field.getValue());
            }
        }
        if (list.equals("u_geofences") && lat != null && lng != null && radius != null && areas.has(list)) {
            JsonArray near = new JsonArray();
            for (JsonElement area : areas.getAsJsonArray(list)) {
                JsonObject g = area.getAsJsonObject();
                if (distanceKm(lat, lng, g.get("lat").getAsDouble(), g.get("lng").getAsDouble()) <= radius) {
                    near.add(g);
                }
            }
            reply.add(list, near);
        }
        reply.addProperty("success", true);
        return reply;
    }

    private JsonObject data(String base) throws IOException {
        return JsonParser.parseString(Files.readString(dataFile).replace("{server}", base)).getAsJsonObject();
    }

    private JsonObject namespace(String base, String name) throws IOException {
        JsonObject namespaces = data(base).getAsJsonObject("namespaces");
        if (name == null || !namespaces.has(name)) {
            throw new HttpError(404, "unknown namespace: " + name);
        }
        return namespaces.getAsJsonObject(name);
    }

    private static JsonElement entry(JsonObject data, String section, String name) {
        JsonObject entries = data.getAsJsonObject(section);
        if (entries == null || !entries.has(name)) {
            throw new HttpError(404, "unknown " + section + ": " + name);
        }
        return entries.get(name);
    }

    private static JsonObject body(Received request) {
        try {
            return JsonParser.parseString(request.body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new HttpError(400, "body is not a JSON object");
        }
    }

    private static Double number(Received request, String key) {
        String value = request.params.get(key);
        try {
            return value == null || value.isEmpty() ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new HttpError(400, key + " is not a number: " + value);
        }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    /** The key the SDK checks: lower-case hex SHA-1 of ASCII(namespace + baseUrl). */
    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.US_ASCII));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("error", message);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Arguments: [port [data file]]; prints the base URL, then one line per request received. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/example-data.json"));
        server.out = System.out;
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
