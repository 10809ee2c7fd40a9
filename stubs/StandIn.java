/*
 * STAND-IN, not the real services. These machines reach none of the online services that the
 * launcher calls, so this one file stands in for them: Microsoft sign-in, Xbox Live, Minecraft
 * services, the game server's site (a static host over stubs/site/), and the game files of Mojang,
 * Fabric and Modrinth, generated at start with their SHA-1s. It is one HTTPS server (key and
 * certificate in stubs/standin.p12) behind a CONNECT proxy on loopback; the launcher reaches it
 * through the JVM's own https.proxyHost/https.proxyPort and trust store settings.
 * The game in its client jar is a stand-in too (the game is a host program, not rebuilt): it
 * prints what it was started with and the jars in its mods folder, then stays up a short while.
 *
 * Run from the project's root: java stubs/StandIn.java [port]   (the default port is 8877)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandIn {

    public static final String PASSWORD = "standin";
    private static final Path ROOT = Path.of("stubs");
    private static final List<String> VERSIONS = List.of("1.21.4", "1.21.1");
    private static final String RUNTIME = "java-runtime-delta";

    /** A stand-in player; one has no Xbox profile. */
    public record Player(String name, String uuid, boolean xbox) {}

    public static final List<Player> PLAYERS = List.of(
            new Player("Alex_Lumen", "3f1c2a7e9b4d4e0fa1c2b3d4e5f60718", true),
            new Player("Steve_Lumen", "8a9b0c1d2e3f40516273849506a7b8c9", true),
            new Player("NoXbox_Lumen", "0d1e2f3a4b5c4d6e8f90a1b2c3d4e5f6", false));

    /** An authorization code waiting for its token request. */
    private record Code(String player, String challenge, String redirect) {}

    /** "kind token" to the player's name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> firstRefresh = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** "host/path" to the file served there. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String clientId;
    private final SecureRandom random = new SecureRandom();
    public final int port;

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8877);
        System.out.println("Stand-in services behind the proxy on 127.0.0.1:" + standIn.port);
    }

    /** Starts the HTTPS server and the proxy in front of it; port 0 picks a free one. */
    public StandIn(int proxyPort) throws Exception {
        var properties = new Properties();
        try (InputStream in = Files.newInputStream(ROOT.resolve("lumen.properties"))) {
            properties.load(in);
        }
        clientId = properties.getProperty("microsoft.client-id").trim();
        for (Player player : PLAYERS) firstRefresh.put(player.name(), issue("refresh", player.name()));
        generate();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ROOT.resolve("standin.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();

        ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        port = proxy.getLocalPort();
        thread(() -> {
            while (true) {
                Socket client = proxy.accept();
                thread(() -> tunnel(client, https.getAddress().getPort()));
            }
        });
    }

    /** The refresh token that the player starts with, as if signed in before. */
    public String refreshToken(String player) {
        return firstRefresh.get(player);
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void thread(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignore) {
                // A connection that fails ends its own thread only.
            }
        }).start();
    }

    /** Answers CONNECT and joins the client to the HTTPS server, whatever host it named. */
    private static void tunnel(Socket client, int httpsPort) throws IOException {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = client.getInputStream();
            var head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // Every CONNECT is joined to the one loopback HTTPS server whatever host it names,
            // unlike a real proxy, which connects to that host. The HTTPS server then tells the
            // services apart by the Host header.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            thread(() -> {
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
            });
            server.getInputStream().transferTo(client.getOutputStream());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (host) {
                case "login.microsoftonline.com" -> microsoft(ex, path, body);
                case "user.auth.xboxlive.com" -> xbox(ex, owner("ms", field(body, "RpsTicket").replaceFirst("^d=", "")), "xbl");
                case "xsts.auth.xboxlive.com" -> xbox(ex, owner("xbl", field(body, "UserTokens")), "xsts");
                case "api.minecraftservices.com" -> minecraft(ex, path, body);
                case "game-site.example" -> site(ex, path);
                case "meta.fabricmc.net" -> fabric(ex, path);
                case "api.modrinth.com" -> modrinth(ex, path, params(ex.getRequestURI().getRawQuery()));
                default -> {
                    byte[] file = files.get(host + path);
                    if (file == null) send(ex, 404, "text/plain", "not found");
                    else send(ex, 200, "application/octet-stream", file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- Microsoft, Xbox Live, Minecraft services ----

    private void microsoft(HttpExchange ex, String path, String body) throws Exception {
        if (path.endsWith("/authorize")) {
            var q = params(ex.getRequestURI().getRawQuery());
            if (!clientId.equals(q.get("client_id")) || q.get("redirect_uri") == null) {
                send(ex, 400, "text/html", "<p>This app is not registered.</p>");
                return;
            }
            String back = q.get("redirect_uri") + "?state=" + enc(q.getOrDefault("state", "")) + "&";
            var page = new StringBuilder("<!doctype html><title>Sign in (stand-in)</title><h1>Stand-in sign-in</h1><p>Pick a player:</p><ul>");
            for (Player player : PLAYERS) {
                String code = token();
                codes.put(code, new Code(player.name(), q.get("code_challenge"), q.get("redirect_uri")));
                page.append("<li><a href='").append(back).append("code=").append(code).append("'>")
                        .append(player.name()).append("</a></li>");
            }
            page.append("</ul><p><a href='").append(back)
                    .append("error=access_denied&error_description=The+login+was+cancelled.'>Cancel</a></p>");
            send(ex, 200, "text/html; charset=utf-8", page.toString());
            return;
        }
        var form = params(body);
        String player = null;
        if (clientId.equals(form.get("client_id")) && "authorization_code".equals(form.get("grant_type"))) {
            Code code = codes.remove(String.valueOf(form.get("code")));
            String verifier = String.valueOf(form.get("code_verifier"));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (code != null && challenge.equals(code.challenge()) && code.redirect().equals(form.get("redirect_uri"))) {
                player = code.player();
            }
        } else if (clientId.equals(form.get("client_id")) && "refresh_token".equals(form.get("grant_type"))) {
            player = owner("refresh", form.get("refresh_token"));
        }
        if (player == null) {
            send(ex, 400, "application/json", json(Map.of("error", "invalid_grant")));
        } else {
            send(ex, 200, "application/json", json(Map.of("token_type", "Bearer", "expires_in", 3600,
                    "access_token", issue("ms", player), "refresh_token", issue("refresh", player))));
        }
    }

    /** Xbox Live's user token ("xbl") or XSTS token ("xsts"); XSTS refuses a player without an Xbox profile. */
    private void xbox(HttpExchange ex, String player, String kind) throws IOException {
        if (player == null) {
            send(ex, 401, "application/json", "{}");
        } else if (kind.equals("xsts") && !find(player).xbox()) {
            send(ex, 401, "application/json", json(Map.of("XErr", 2148916233L, "Message", "")));
        } else {
            send(ex, 200, "application/json", json(Map.of("Token", issue(kind, player),
                    "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", userHash(player)))))));
        }
    }

    private void minecraft(HttpExchange ex, String path, String body) throws IOException {
        if (path.equals("/authentication/login_with_xbox")) {
            Matcher identity = Pattern.compile("XBL3\\.0 x=([^;]*);(.*)").matcher(field(body, "identityToken"));
            String player = identity.matches() ? owner("xsts", identity.group(2)) : null;
            if (player == null || !userHash(player).equals(identity.group(1))) {
                send(ex, 401, "application/json", "{}");
            } else {
                send(ex, 200, "application/json", json(Map.of("access_token", issue("mc", player),
                        "token_type", "Bearer", "expires_in", 86400)));
            }
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String player = path.equals("/minecraft/profile") ? owner("mc", auth.replaceFirst("^Bearer ", "")) : null;
        if (player == null) {
            send(ex, 401, "application/json", "{}");
            return;
        }
        Player p = find(player);
        send(ex, 200, "application/json", json(Map.of("id", p.uuid(), "name", p.name(), "skins", List.of(
                Map.of("state", "ACTIVE", "variant", "CLASSIC",
                        "url", "https://textures.minecraft.net/texture/" + sha1(p.uuid().getBytes()))))));
    }

    private String issue(String kind, String player) {
        String token = token();
        tokens.put(kind + " " + token, player);
        return token;
    }

    private String owner(String kind, String token) {
        return token == null ? null : tokens.get(kind + " " + token);
    }

    private static Player find(String name) {
        return PLAYERS.stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    private static String userHash(String player) {
        return Integer.toHexString(player.hashCode());
    }

    private String token() {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    // ---- The game server's site ----

    private static void site(HttpExchange ex, String path) throws IOException {
        Path file = ROOT.resolve("site").resolve(path.substring(1)).normalize();
        if (path.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
        send(ex, 200, "application/json", Files.readAllBytes(file));
    }

    // ---- Game files: Mojang, the Java runtime, Fabric, Modrinth ----

    /** Makes the version manifest, each version's JSON, jars and assets, and the runtime. */
    private void generate() throws Exception {
        byte[] game;
        try (InputStream in = StandIn.class.getResourceAsStream("StandIn$Game.class")) {
            game = in.readAllBytes();
        }
        var objects = new LinkedHashMap<String, Object>();
        for (String name : List.of("minecraft/lang/en_us.json", "minecraft/sounds.json")) {
            byte[] data = ("{\"stand-in\": \"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
            String hash = sha1(data);
            files.put("resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            objects.put(name, Map.of("hash", hash, "size", data.length));
        }
        var manifest = new ArrayList<Object>();
        for (String id : VERSIONS) {
            var index = put("piston-meta.mojang.com", "/v1/packages/%s/" + id + ".json", json(Map.of("objects", objects)).getBytes());
            var client = put("piston-data.mojang.com", "/v1/objects/%s/client.jar",
                    jar("stubs/StandIn$Game.class", game, "version.txt", id.getBytes()));
            var libraries = new ArrayList<Object>(List.of(library("com.mojang", "brigadier", "1.3.10", null)));
            for (String os : List.of("windows", "linux", "osx")) {
                libraries.add(library("org.lwjgl", "lwjgl", "3.3.3-natives-" + os, os));
            }
            var version = new LinkedHashMap<String, Object>();
            version.put("id", id);
            version.put("type", "release");
            version.put("mainClass", "net.minecraft.client.main.Main");
            version.put("javaVersion", Map.of("component", RUNTIME, "majorVersion", 21));
            version.put("downloads", Map.of("client", client));
            version.put("libraries", libraries);
            version.put("assetIndex", Map.of("id", id, "url", index.get("url"), "sha1", index.get("sha1")));
            version.put("arguments", Map.of("jvm", List.of(
                    rule(Map.of("os", Map.of("name", "osx")), "-XstartOnFirstThread"),
                    "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                    "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"), "game", List.of(
                    "--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                    "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                    "--accessToken", "${auth_access_token}", "--clientId", "${clientid}", "--xuid", "${auth_xuid}",
                    "--userType", "${user_type}", "--versionType", "${version_type}",
                    rule(Map.of("features", Map.of("is_demo_user", true)), "--demo"),
                    rule(Map.of("features", Map.of("has_custom_resolution", true)),
                            List.of("--width", "${resolution_width}", "--height", "${resolution_height}")),
                    rule(Map.of("features", Map.of("is_quick_play_multiplayer", true)),
                            List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")))));
            var entry = put("piston-meta.mojang.com", "/v1/packages/%s/" + id + ".json", json(version).getBytes());
            manifest.add(Map.of("id", id, "type", "release", "url", entry.get("url"), "sha1", entry.get("sha1")));
        }
        files.put("piston-meta.mojang.com/mc/game/version_manifest_v2.json",
                json(Map.of("latest", Map.of("release", VERSIONS.get(0)), "versions", manifest)).getBytes());

        String script = "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n";
        var java = put("launchermeta.mojang.com", "/v1/objects/%s/java", script.getBytes());
        var runtime = put("launchermeta.mojang.com", "/v1/packages/%s/manifest.json", json(Map.of("files", Map.of(
                "bin", Map.of("type", "directory"),
                "bin/java", Map.of("type", "file", "executable", true, "downloads", Map.of("raw", java))))).getBytes());
        var platforms = new LinkedHashMap<String, Object>();
        for (String platform : List.of("linux", "mac-os", "mac-os-arm64", "windows-x64", "windows-arm64")) {
            platforms.put(platform, Map.of(RUNTIME, List.of(Map.of("manifest", runtime))));
        }
        files.put("launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json",
                json(platforms).getBytes());
    }

    private Map<String, Object> library(String group, String artifact, String version, String os) throws IOException {
        String path = group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version + ".jar";
        var file = put("libraries.minecraft.net", "/" + path, jar("library.txt", path.getBytes()));
        var download = new LinkedHashMap<String, Object>(file);
        download.put("path", path);
        var library = new LinkedHashMap<String, Object>();
        library.put("name", group + ":" + artifact + ":" + version);
        library.put("downloads", Map.of("artifact", download));
        if (os != null) library.put("rules", List.of(Map.of("action", "allow", "os", Map.of("name", os))));
        return library;
    }

    private static Map<String, Object> rule(Map<String, Object> when, Object value) {
        var rule = new LinkedHashMap<String, Object>(when);
        rule.put("action", "allow");
        return Map.of("rules", List.of(rule), "value", value);
    }

    /** The Fabric profile for any game version of the manifest and any loader version. */
    private void fabric(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/v2/versions/loader/([^/]+)/([^/]+)/profile/json").matcher(path);
        if (!m.matches() || !VERSIONS.contains(m.group(1))) {
            send(ex, 400, "application/json", "{}");
            return;
        }
        String game = m.group(1);
        String loader = m.group(2);
        String jarPath = "/net/fabricmc/fabric-loader/" + loader + "/fabric-loader-" + loader + ".jar";
        var jar = put("maven.fabricmc.net", jarPath, jar("fabric-loader.txt", loader.getBytes()));
        var profile = new LinkedHashMap<String, Object>();
        profile.put("id", "fabric-loader-" + loader + "-" + game);
        profile.put("inheritsFrom", game);
        profile.put("type", "release");
        profile.put("mainClass", "stubs.StandIn$Game");
        profile.put("arguments", Map.of("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")));
        profile.put("libraries", List.of(Map.of("name", "net.fabricmc:fabric-loader:" + loader,
                "url", "https://maven.fabricmc.net/", "sha1", jar.get("sha1"))));
        send(ex, 200, "application/json", json(profile));
    }

    /** Any project slug has one build per game version of the manifest. */
    private void modrinth(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        Matcher slug = Pattern.compile("/v2/project/([\\w-]+)/version").matcher(path);
        Matcher game = Pattern.compile("\"([^\"]+)\"").matcher(query.getOrDefault("game_versions", ""));
        // Unlike Modrinth, which gives 404 for an unknown project, any slug of this form gets a
        // build. It is built only when the first quoted game version is one of the manifest's and
        // the loaders include fabric; otherwise the answer is an empty list.
        if (!slug.matches()) {
            send(ex, 404, "application/json", "{}");
            return;
        }
        var builds = new ArrayList<Object>();
        if (game.find() && VERSIONS.contains(game.group(1))
                && query.getOrDefault("loaders", "").contains("\"fabric\"")) {
            String name = slug.group(1) + "-" + game.group(1) + ".jar";
            var file = new LinkedHashMap<String, Object>(put("cdn.modrinth.com", "/data/" + slug.group(1) + "/" + name,
                    jar("fabric.mod.json", json(Map.of("id", slug.group(1), "depends", Map.of("minecraft", game.group(1)))).getBytes())));
            file.put("hashes", Map.of("sha1", file.remove("sha1")));
            file.put("filename", name);
            file.put("primary", true);
            builds.add(Map.of("version_number", game.group(1), "loaders", List.of("fabric"),
                    "game_versions", List.of(game.group(1)), "files", List.of(file)));
        }
        send(ex, 200, "application/json", json(builds));
    }

    /** Serves the data at https://host/path, "%s" in the path standing for its SHA-1. */
    private Map<String, Object> put(String host, String path, byte[] data) {
        String sha1 = sha1(data);
        String at = path.replace("%s", sha1);
        files.put(host + at, data);
        var file = new LinkedHashMap<String, Object>();
        file.put("url", "https://" + host + at);
        file.put("sha1", sha1);
        file.put("size", data.length);
        return file;
    }

    /** A jar of name and content pairs, the same bytes on every start. */
    private static byte[] jar(Object... entries) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    // ---- Plumbing ----

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] raw ? raw : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** The first string value of this name in a JSON body (also the first one of a list), or "". */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> params(String raw) {
        var map = new LinkedHashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int cut = pair.indexOf('=');
            if (cut > 0) map.put(URLDecoder.decode(pair.substring(0, cut), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(cut + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Maps, lists, strings, numbers and booleans as JSON. */
    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) return list.stream().map(StandIn::json).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof String text) return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(value);
    }

    /** The stand-in game: prints its options, its arguments (token masked) and its mods, then waits. */
    public static final class Game {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("Stand-in game, JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
            String[] shown = args.clone();
            for (int i = 1; i < shown.length; i++) if (args[i - 1].equals("--accessToken")) shown[i] = "***";
            System.out.println("Arguments: " + String.join(" ", shown));
            String[] mods = new File("mods").list();
            if (mods != null) Arrays.sort(mods);
            System.out.println("Mods: " + (mods == null ? "" : String.join(" ", mods)));
            Thread.sleep(20_000);
        }
    }
}
