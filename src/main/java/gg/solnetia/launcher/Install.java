/*
 * Resolves the chosen version to concrete files and starts the game from them. run() fetches the
 * version manifest and the game's version JSON and writes Fabric's profile JSON. Then plan()
 * queues every library, the client jar, each asset object, the Java runtime's files and the
 * enabled mods' jars, and run() downloads that queue in order. plan() also fills the classpath and
 * the java path that launch() needs, so launch() only works on an Install returned by run().
 * launch() builds the command from both JSONs' argument lists, filters them with allowed() and
 * fills their ${...} placeholders.
 */
package gg.solnetia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the chosen game version with its Fabric loader, its Java runtime and the mods that are
 * on into the Settings folders, then starts it. A file is fetched when it is missing or, with
 * verify, when its SHA-1 differs, and every download must match the SHA-1 that is listed for it.
 */
final class Install {

    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String RUNTIMES = "https://launchermeta.mojang.com/v1/products/java-runtime/"
            + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final String FABRIC = "https://meta.fabricmc.net/v2/versions/loader/";
    private static final String MODRINTH = "https://api.modrinth.com/v2/project/";
    private static final String OBJECTS = "https://resources.download.minecraft.net/";
    /** The game server that Play joins. */
    private static final String SERVER = "game-site.example";
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /** The operating system as the version JSON's rules name it. */
    private static final String OS = OS_NAME.startsWith("windows") ? "windows"
            : OS_NAME.contains("mac") ? "osx" : "linux";
    /**
     * Matches ${name} with word characters only, group 1 being the name, as in ${auth_uuid}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * The executable flag marks runtime files that need the execute bit after download.
     */
    private record Download(String url, String sha1, Path path, boolean executable) {}

    private final Settings settings;
    private final boolean verify;
    private final Map<String, Object> game;
    private final Map<String, Object> fabric;
    /**
     * Read from Fabric's JSON; it names Fabric's version folder, and Controller uses it for the
     * exported profile.
     */
    final String fabricId;
    private final List<Download> downloads = new ArrayList<>();
    /** Fabric's libraries, the game's, then the client jar. */
    private final List<Path> classpath = new ArrayList<>();
    /**
     * Set by plan() and null until then.
     */
    private Path java;

    private Install(Settings settings, boolean verify, Map<String, Object> game, Map<String, Object> fabric) {
        this.settings = settings;
        this.verify = verify;
        this.game = game;
        this.fabric = fabric;
        this.fabricId = Json.s(fabric, "id");
    }

    /** Installs what the settings choose; progress gets a sentence and the fraction done. */
    static Install run(Settings settings, boolean verify, BiConsumer<String, Double> progress) throws Exception {
        var version = ModCatalog.version(settings.version);
        String id = version.id();
        progress.accept("Checking game files…", 0.0);
        // The manifest is fetched fresh on every run and must list the id, or the install stops
        // before touching any file.
        Object entry = Json.a(Json.parse(Http.get(MANIFEST)), "versions").stream()
                .filter(v -> id.equals(Json.s(v, "id"))).findFirst()
                .orElseThrow(() -> new IOException("Minecraft " + id + " is not available."));
        Path gameJson = versionJson(id);
        // Fetched with the manifest's SHA-1, so the game JSON read below is one that matches it.
        fetch(new Download(Json.s(entry, "url"), Json.s(entry, "sha1"), gameJson, false), verify);
        // Fabric's profile has no listed hash, so it is fetched and rewritten on every run.
        String fabricText = Http.get(FABRIC + id + "/" + version.loader() + "/profile/json");
        var install = new Install(settings, verify, Json.obj(Files.readString(gameJson)), Json.obj(fabricText));
        Path fabricJson = versionJson(install.fabricId);
        Files.createDirectories(fabricJson.getParent());
        // Written to disk so versionJson(fabricId) can be copied out later.
        Files.writeString(fabricJson, fabricText);
        install.plan(id);
        for (int i = 0; i < install.downloads.size(); i++) {
            // The fraction counts files, not bytes: at i = 50 of 200 it reports 0.25.
            progress.accept("Downloading game files…", (double) i / install.downloads.size());
            Download download = install.downloads.get(i);
            // A mod's jar keeps its name across game versions, so its SHA-1 is always compared.
            fetch(download, verify || download.path().startsWith(Settings.MODS));
            // Only runtime entries can carry true, because add() queues everything else with
            // false.
            if (download.executable()) download.path().toFile().setExecutable(true);
        }
        progress.accept("Game files ready.", 1.0);
        return install;
    }

    static Path versionJson(String id) {
        // For example, id 1.21.4 maps to VERSIONS/1.21.4/1.21.4.json.
        return Settings.VERSIONS.resolve(id).resolve(id + ".json");
    }

    /** Lists every file that the game needs, and deletes the jars of mods that are off. */
    private void plan(String id) throws Exception {
        for (Object library : Json.a(fabric, "libraries")) {
            // The name is a Maven coordinate, group:artifact:version, so a.b:c:1.0 becomes
            // a/b/c/1.0/c-1.0.jar, both under LIBRARIES and after the library's url.
            String[] name = Json.s(library, "name").split(":");
            String path = name[0].replace('.', '/') + "/" + name[1] + "/" + name[2] + "/" + name[1] + "-" + name[2] + ".jar";
            // Fabric's libraries go on the classpath first, ahead of the game's.
            add(Json.s(library, "url") + path, Json.s(library, "sha1"), Settings.LIBRARIES.resolve(path), true);
        }
        for (Object library : Json.a(game, "libraries")) {
            var artifact = Json.o(Json.o(library, "downloads"), "artifact");
            // Entries without an artifact, and those whose rules exclude this system, are skipped;
            // no features are given, so rules that need a feature never match here.
            if (artifact == null || !allowed(Json.a(library, "rules"), Map.of())) continue;
            add(Json.s(artifact, "url"), Json.s(artifact, "sha1"), Settings.LIBRARIES.resolve(Json.s(artifact, "path")), true);
        }
        var client = Json.o(Json.o(game, "downloads"), "client");
        // The client jar is added last and closes the classpath.
        add(Json.s(client, "url"), Json.s(client, "sha1"), Settings.VERSIONS.resolve(id).resolve(id + ".jar"), true);

        var assetIndex = Json.o(game, "assetIndex");
        Path indexFile = Settings.ASSETS.resolve("indexes").resolve(Json.s(assetIndex, "id") + ".json");
        // Fetched now rather than queued, because its object list must be read next.
        fetch(new Download(Json.s(assetIndex, "url"), Json.s(assetIndex, "sha1"), indexFile, false), verify);
        var objects = Json.o(Json.obj(Files.readString(indexFile)), "objects");
        for (Object object : objects == null ? List.of() : objects.values()) {
            String hash = Json.s(object, "hash");
            // Objects live under the first two hex digits of their hash, so ab12cd… goes to
            // objects/ab/ab12cd…; the hash is also the expected SHA-1.
            String part = hash.substring(0, 2) + "/" + hash;
            add(OBJECTS + part, hash, Settings.ASSETS.resolve("objects").resolve(part), false);
        }

        String component = Json.s(Json.o(game, "javaVersion"), "component");
        Path runtime = Settings.RUNTIME.resolve(component);
        // The runtime list is keyed by platform and then by component, and the first build's
        // manifest is used.
        var builds = Json.a(Json.o(Json.parse(Http.get(RUNTIMES)), platform()), component);
        // An empty or absent entry stops the install here, before any download starts.
        if (builds.isEmpty()) throw new IOException("No Java runtime " + component + " for " + platform() + ".");
        var files = Json.o(Json.parse(Http.get(Json.s(Json.o(builds.get(0), "manifest"), "url"))), "files");
        for (var file : (files == null ? Map.<String, Object>of() : files).entrySet()) {
            Path target = runtime.resolve(file.getKey());
            var raw = Json.o(Json.o(file.getValue(), "downloads"), "raw");
            // Directories are made at once, files are queued with their executable flag, and other
            // types are ignored.
            if ("directory".equals(Json.s(file.getValue(), "type"))) Files.createDirectories(target);
            else if ("file".equals(Json.s(file.getValue(), "type"))) downloads.add(new Download(Json.s(raw, "url"),
                    Json.s(raw, "sha1"), target, Json.b(file.getValue(), "executable", false)));
        }
        // On Windows javaw.exe is used, which starts Java without a console window.
        java = runtime.resolve(OS.equals("windows") ? "bin/javaw.exe" : "bin/java");

        for (var mod : ModCatalog.MODS) {
            Path jar = Settings.MODS.resolve(mod.id() + ".jar");
            // A mod that is off loses its jar now, so the game does not load it.
            if (!settings.modOn(mod)) {
                Files.deleteIfExists(jar);
                continue;
            }
            // Modrinth filters by loader and by game version; both filters are JSON arrays,
            // URL-encoded into the query.
            var versions = Json.parse(Http.get(MODRINTH + mod.id() + "/version?loaders=" + Http.enc("[\"fabric\"]")
                    + "&game_versions=" + Http.enc("[\"" + id + "\"]")));
            // Takes the first version in the response; anything but a non-empty list gives no
            // files, and so the error below.
            var modFiles = versions instanceof List<?> list && !list.isEmpty() ? Json.a(list.get(0), "files") : List.of();
            Object file = modFiles.stream().filter(f -> Json.b(f, "primary", false)).findFirst()
                    .orElseThrow(() -> new IOException(mod.name() + " has no build for Minecraft " + id + "."));
            // Mod jars are not on the classpath; they sit in the mods folder, whose jars run()
            // always re-hashes.
            add(Json.s(file, "url"), Json.s(Json.o(file, "hashes"), "sha1"), jar, false);
        }
    }

    private void add(String url, String sha1, Path path, boolean onClasspath) {
        // Queued with executable false, whatever the file is.
        downloads.add(new Download(url, sha1, path, false));
        if (onClasspath) classpath.add(path);
    }

    private static void fetch(Download download, boolean check) throws Exception {
        Path path = download.path();
        // A present file is kept when checking is off or when its hash matches; otherwise it is
        // downloaded again.
        if (Files.exists(path) && (!check || download.sha1().equals(sha1(Files.readAllBytes(path))))) return;
        byte[] data = Http.bytes(download.url());
        // The hash is checked before writing, so a bad download throws and leaves any existing
        // file untouched.
        if (!download.sha1().equals(sha1(data))) throw new IOException("A download was damaged: " + download.url());
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    private static String sha1(byte[] data) throws Exception {
        // Lowercase hex: 40 characters for SHA-1's 20 bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** The runtime manifest's name for this system. */
    private static String platform() {
        boolean arm = System.getProperty("os.arch").startsWith("a");
        // Linux has one key, whatever the architecture.
        return switch (OS) {
            case "windows" -> arm ? "windows-arm64" : "windows-x64";
            case "osx" -> arm ? "mac-os-arm64" : "mac-os";
            default -> "linux";
        };
    }

    /**
     * The last rule that matches decides; none matching means not allowed, no rules means allowed.
     */
    static boolean allowed(List<Object> rules, Map<String, Boolean> features) {
        // The start value covers the empty list: no rules allows, while a list of rules denies
        // until one that matches says allow.
        boolean allowed = rules.isEmpty();
        for (Object rule : rules) {
            String os = Json.s(Json.o(rule, "os"), "name");
            // A rule without an os name matches every system.
            boolean matches = os == null || os.equals(OS);
            var needs = Json.o(rule, "features");
            if (needs != null) {
                // Each required feature must equal the given value, and an absent one counts as
                // false; so is_quick_play_multiplayer true does not match when join is false.
                for (var need : needs.entrySet()) matches &= need.getValue().equals(features.getOrDefault(need.getKey(), false));
            }
            // Later matches overwrite earlier ones: [allow, disallow for osx] gives true on
            // windows and false on osx.
            if (matches) allowed = "allow".equals(Json.s(rule, "action"));
        }
        return allowed;
    }

    /** Starts the game in the game folder, its output going to logs/game.log. */
    Process launch(Auth.Account account, boolean join) throws IOException {
        // has_custom_resolution is always on, so the width and height arguments are included;
        // quick play depends on join.
        Map<String, Boolean> features = Map.of("has_custom_resolution", true, "is_quick_play_multiplayer", join);
        // The order is java, the heap limit, the JVM arguments, Fabric's main class, the game
        // arguments, then --fullscreen.
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx" + settings.ramMb + "M"));
        arguments(command, "jvm", features);
        command.add(Json.s(fabric, "mainClass"));
        arguments(command, "game", features);
        if (settings.fullscreen) command.add("--fullscreen");
        String id = Json.s(game, "id");
        Map<String, String> values = Map.ofEntries(
                Map.entry("auth_player_name", account.name()),
                Map.entry("auth_uuid", account.uuid()),
                Map.entry("auth_access_token", account.mcToken()),
                Map.entry("auth_xuid", ""),
                Map.entry("user_type", "msa"),
                Map.entry("clientid", settings.clientId),
                Map.entry("version_name", fabricId),
                Map.entry("version_type", String.valueOf(Json.s(game, "type"))),
                Map.entry("game_directory", Settings.GAME.toString()),
                Map.entry("assets_root", Settings.ASSETS.toString()),
                Map.entry("assets_index_name", String.valueOf(Json.s(Json.o(game, "assetIndex"), "id"))),
                Map.entry("natives_directory", Settings.VERSIONS.resolve(id).resolve("natives").toString()),
                Map.entry("launcher_name", "lumen-client"),
                Map.entry("launcher_version", "1.1.0"),
                Map.entry("classpath", String.join(File.pathSeparator, classpath.stream().map(Path::toString).toList())),
                Map.entry("resolution_width", String.valueOf(settings.width)),
                Map.entry("resolution_height", String.valueOf(settings.height)),
                Map.entry("quickPlayMultiplayer", SERVER));
        // Each ${name} is replaced from values, and an unknown one is left as written;
        // quoteReplacement keeps backslashes in Windows paths and any $ literal.
        command.replaceAll(arg -> PLACEHOLDER.matcher(arg).replaceAll(
                m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group()))));
        Files.createDirectories(Settings.GAME);
        Files.createDirectories(Settings.LOGS);
        Log.info("starting " + fabricId);
        // stdout and stderr are merged into game.log, which each launch overwrites.
        return new ProcessBuilder(command).directory(Settings.GAME.toFile()).redirectErrorStream(true)
                .redirectOutput(Settings.LOGS.resolve("game.log").toFile()).start();
    }

    /** The allowed arguments of one kind from the game's JSON, then from Fabric's. */
    private void arguments(List<String> out, String kind, Map<String, Boolean> features) {
        for (var json : List.of(game, fabric)) {
            for (Object arg : Json.a(Json.o(json, "arguments"), kind)) {
                // Plain strings always apply; objects apply when their rules allow, and their
                // value is either one string or a list.
                if (arg instanceof String text) {
                    out.add(text);
                } else if (allowed(Json.a(arg, "rules"), features)) {
                    if (Json.s(arg, "value") != null) out.add(Json.s(arg, "value"));
                    for (Object value : Json.a(arg, "value")) out.add((String) value);
                }
            }
        }
    }
}
