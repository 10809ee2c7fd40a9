/*
 * Runs a local HTTP server that feeds the launcher window both its static page files and a JSON
 * API that forwards actions to the Controller and AppWindow. Callers construct it, call start(),
 * then load url() in the window. Every request passes through handle(), which checks the Host and
 * Origin headers and then routes to api() or file(). api() also requires the per-process token in
 * a header. Server status is fetched from a remote JSON file and cached in two volatile fields
 * shared by the pool threads.
 */
package gg.solnetia.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the UI to the launcher window from a loopback ephemeral port, and
 * exposes the launcher API under /api. Every /api call must carry a per-process
 * token, and requests with a foreign Host or Origin header are refused, so a
 * page on any other site cannot drive the launcher.
 */
public final class WebServer {

    /**
     * Polled by serverStatus(); the response's Last-Modified and Date headers decide freshness.
     */
    private static final String STATUS_URL = "https://game-site.example/status.json";
    /**
     * Expected to hold a JSON array; anything else falls back to the built-in notes.
     */
    private static final String NEWS_URL = "https://game-site.example/launcher/news.json";

    private final Controller controller;
    private final AppWindow window;
    private final HttpServer server;
    private final String token;
    private final int port;
    /**
     * Written and read by the handler threads; volatile makes a refresh on one thread visible to
     * the others.
     */
    private volatile Map<String, Object> serverCache;
    private volatile long serverCacheAt;

    public WebServer(Controller controller, AppWindow window) throws IOException {
        this.controller = controller;
        this.window = window;
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        // 24 random bytes become a 48-character hex token.
        this.token = HexFormat.of().formatHex(random);
        // Loopback only, on a free port.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 lets the OS choose; the real port is read back for the Host check and url().
        this.port = server.getAddress().getPort();
        // Daemon threads, so the pool does not keep the JVM alive; at most four requests run at
        // once.
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "lumen-ui");
            thread.setDaemon(true);
            return thread;
        }));
        // One context at "/" receives every path, so handle() does all routing.
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        Log.info("UI on 127.0.0.1:" + port);
    }

    /** Where the window should point. */
    public String url() {
        return "http://127.0.0.1:" + port + "/?t=" + token;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = ex.getRequestHeaders().getFirst("Origin");
            String self = "127.0.0.1:" + port;
            if (!self.equals(host)
                    || (origin != null && !origin.equals("http://" + self))) {
                send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }

            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                // Stripping "/api/" turns "/api/state" into the action "state".
                api(ex, path.substring(5));
            } else {
                file(ex, path);
            }
        } catch (Exception e) {
            Log.error("UI request failed", e);
            // Any failure in routing or in a handler becomes a 500 reply; the finally still closes
            // the exchange.
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String action) throws IOException {
        // A missing header gives null, which never equals the token, so the call gets 401.
        if (!token.equals(ex.getRequestHeaders().getFirst("X-Lumen-Token"))) {
            send(ex, 401, "text/plain", "no".getBytes(StandardCharsets.UTF_8));
            return;
        }

        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, Object> body = new LinkedHashMap<>();
        // Only POST bodies are parsed; a blank or GET body leaves an empty map, so lookups below
        // use their defaults.
        if (post) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) body = Json.obj(text);
        }

        // Actions that produce no data answer {"ok":true}.
        Object result = Map.of("ok", true);
        switch (action) {
            case "state" -> {
                window.seen();
                result = controller.state();
            }
            case "server" -> result = serverStatus();
            case "news" -> result = news();
            // When "join" is absent, play is called with true.
            case "play" -> controller.play(Json.b(body, "join", true));
            case "login" -> controller.login(null);
            case "logout" -> controller.logout();
            case "repair" -> controller.repair();
            case "mclauncher" -> controller.addToMinecraftLauncher();
            case "settings" -> controller.updateSettings(body);
            case "mod" -> controller.setMod(Json.s(body, "id"), Json.b(body, "on", false));
            // String.valueOf turns a missing "what" into the string "null" rather than a null
            // reference.
            case "open" -> controller.openFolder(String.valueOf(Json.s(body, "what")));
            case "url" -> controller.openUrl(Json.s(body, "url"));
            case "bye" -> window.pageClosed();
            case "show" -> window.open();
            default -> {
                send(ex, 404, "text/plain", "unknown".getBytes(StandardCharsets.UTF_8));
                // Returning here stops the 200 reply below from also being sent.
                return;
            }
        }
        send(ex, 200, "application/json; charset=utf-8",
                Json.write(result).getBytes(StandardCharsets.UTF_8));
    }

    /** Server status for the front end, cached for 15s. */
    private Map<String, Object> serverStatus() {
        // A result younger than 15000 ms is reused; a fetch at time t serves every poll until
        // t+14999.
        if (serverCache != null && System.currentTimeMillis() - serverCacheAt < 15_000) return serverCache;
        Map<String, Object> out = new LinkedHashMap<>();
        // These defaults stand when the reply is not 200, so the front end then sees offline with
        // no players and no "max".
        out.put("online", false);
        out.put("players", List.of());
        try {
            // The millisecond query value makes each poll a distinct URL, so an intermediate cache
            // cannot serve an old copy.
            HttpResponse<String> res = Http.CLIENT.send(HttpRequest.newBuilder(
                    URI.create(STATUS_URL + "?t=" + System.currentTimeMillis()))
                    .header("User-Agent", "LumenClient/1.1.0 (+https://game-site.example)")
                    .timeout(Duration.ofSeconds(8))
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() == 200) {
                Map<String, Object> status = Json.obj(res.body());
                // Only online if the heartbeat is at most 90s old.
                boolean online = Json.b(status, "online", false)
                        && heartbeatAge(res) <= 90_000;
                out.put("online", online);
                List<Map<String, Object>> players = new ArrayList<>();
                // Players are listed only when the server counts as online.
                if (online) {
                    for (Object p : Json.a(status, "players")) {
                        Map<String, Object> player = new LinkedHashMap<>();
                        player.put("name", Json.s(p, "name"));
                        player.put("uuid", Json.s(p, "uuid"));
                        players.add(player);
                    }
                }
                out.put("players", players);
                out.put("max", Json.n(status, "max", 0));
            }
        } catch (Exception e) {
            // Error results are cached too, so a failed fetch is not retried for 15 s.
            out.put("error", true); // unknown, not "offline"
        }
        serverCache = out;
        serverCacheAt = System.currentTimeMillis();
        return out;
    }

    /** Freshness of the heartbeat, from the static host's Last-Modified vs Date. */
    private static long heartbeatAge(HttpResponse<?> res) {
        try {
            var fmt = DateTimeFormatter.RFC_1123_DATE_TIME;
            String modified = res.headers().firstValue("Last-Modified").orElse(null);
            String now = res.headers().firstValue("Date").orElse(null);
            // Without Last-Modified there is nothing to compare, so age 0 lets the flag decide.
            if (modified == null) return 0;
            // The response's own Date is preferred, so both times come from the host's clock and
            // local clock skew does not matter; the local clock is used only when Date is missing.
            long nowMs = now != null ? ZonedDateTime.parse(now, fmt).toInstant().toEpochMilli()
                    : System.currentTimeMillis();
            return nowMs - ZonedDateTime.parse(modified, fmt).toInstant().toEpochMilli();
        } catch (RuntimeException ignore) {
            return 0; // no date info: trust the flag
        }
    }

    /** Posted notes from the news feed, with a local fallback. */
    private static Object news() {
        try {
            var news = Json.parse(Http.get(NEWS_URL));
            // Only a non-empty array is taken; an empty list, any other JSON value or any failure
            // falls through to the built-in notes.
            if (news instanceof List<?> list && !list.isEmpty()) return list;
        } catch (Exception ignore) {
        }
        return List.of(
                news("Lumen Client is here",
                        "Our own launcher: one click to join, FPS mods set up for you, and the Lumen HUD in game.",
                        "https://game-site.example", "Client"),
                news("Stun Slam: within 5 ticks",
                        "Axe into the raised shield, then the mace within 5 ticks for a perfect Stun Slam. Only the axe stuns.",
                        "https://game-site.example/modes", "Combat"),
                news("Wind charge reset in every kit",
                        "Throw a wind charge down while falling to reset your jump, once per second, in every mode.",
                        "https://game-site.example/modes", "Update"));
    }

    /**
     * A LinkedHashMap keeps the keys in title, text, url, tag order in the JSON.
     */
    private static Map<String, Object> news(String title, String text, String url, String tag) {
        var item = new LinkedHashMap<String, Object>();
        item.put("title", title);
        item.put("text", text);
        item.put("url", url);
        item.put("tag", tag);
        return item;
    }

    private void file(HttpExchange ex, String path) throws IOException {
        // The bare root serves index.html.
        if (path.equals("/")) path = "/index.html";
        // Any path containing ".." is refused before the classpath lookup, answered with an empty
        // 404.
        if (path.contains("..")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // Files come from the /web folder on the classpath; the stream closes when the block ends.
        try (var in = WebServer.class.getResourceAsStream("/web" + path)) {
            if (in == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = type(path);
            // Cache fonts and images; never cache html/css/js so a
            // shipped update is picked up without the user clearing anything.
            ex.getResponseHeaders().set("Cache-Control",
                    type.startsWith("font") || type.startsWith("image")
                            ? "max-age=86400" : "no-store");
            ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
            send(ex, 200, type, in.readAllBytes());
        }
    }

    private static String type(String path) {
        // Lowercasing lets ".PNG" match the same as ".png"; unknown endings fall back to
        // application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".css")) return "text/css; charset=utf-8";
        if (p.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body is declared
        // as -1 and larger ones get a fixed length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
