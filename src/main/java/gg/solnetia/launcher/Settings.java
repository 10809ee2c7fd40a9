/*
 * Holds the launcher's user settings and the fixed folder layout under one root folder, reading
 * them from launcher.json and writing them back. load() builds a fresh default object and overlays
 * whatever keys the file supplies, then callers change the public fields and call save() to
 * persist them. Mod switches are stored only when set, and modOn() falls back to each mod's own
 * default otherwise.
 */
package gg.solnetia.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** launcher.json persisted under %APPDATA% (or the home folder)/.lumenclient. */
public final class Settings {
    /**
     * Resolved once at class load, so the root stays fixed for the life of the process.
     */
    public static final Path ROOT = Path.of(System.getenv()
            .getOrDefault("APPDATA", System.getProperty("user.home")), ".lumenclient");
    public static final Path RUNTIME = ROOT.resolve("runtime");
    public static final Path VERSIONS = ROOT.resolve("versions");
    public static final Path LIBRARIES = ROOT.resolve("libraries");
    public static final Path ASSETS = ROOT.resolve("assets");
    public static final Path GAME = ROOT.resolve("game");
    public static final Path MODS = GAME.resolve("mods");
    public static final Path LOGS = ROOT.resolve("logs");

    private static final Path FILE = ROOT.resolve("launcher.json");

    /**
     * The default depends on the machine's memory, computed each time a Settings is constructed.
     */
    public int ramMb = defaultRam();
    public int width = 1280;
    public int height = 720;
    public boolean fullscreen = false;
    public boolean keepOpen = false;
    public String theme = "system";
    /** Random per install (32 hex chars), kept across launches once saved. */
    public String clientId = UUID.randomUUID().toString().replace("-", "");
    public String version = ModCatalog.VERSIONS.get(0).id();
    /**
     * Holds only explicit on/off choices by mod id; insertion order is kept in the saved JSON.
     */
    public final Map<String, Boolean> mods = new LinkedHashMap<>();

    public static Settings load() {
        // Starting from defaults means any key missing from the file keeps its default value.
        Settings settings = new Settings();
        try {
            if (Files.exists(FILE)) {
                var data = Json.obj(Files.readString(FILE, StandardCharsets.UTF_8));
                settings.ramMb = (int) Json.n(data, "ramMb", settings.ramMb);
                settings.width = (int) Json.n(data, "width", settings.width);
                settings.height = (int) Json.n(data, "height", settings.height);
                settings.fullscreen = Json.b(data, "fullscreen", false);
                settings.keepOpen = Json.b(data, "keepOpen", false);
                if (Json.s(data, "theme") != null) settings.theme = Json.s(data, "theme");
                if (Json.s(data, "version") != null)
                    settings.version = ModCatalog.version(Json.s(data, "version")).id();
                if (Json.s(data, "clientId") != null) settings.clientId = Json.s(data, "clientId");
                var saved = Json.o(data, "mods");
                if (saved != null)
                    saved.forEach((id, on) -> settings.mods.put(id, Boolean.TRUE.equals(on)));
            }
        } catch (Exception e) {
            // Fields read before the failure keep their loaded values; the rest stay at their
            // defaults.
            Log.warn("launcher.json unreadable, using defaults: " + e.getMessage());
        }
        return settings;
    }

    public void save() {
        var data = new LinkedHashMap<String, Object>();
        data.put("ramMb", ramMb);
        data.put("width", width);
        data.put("height", height);
        data.put("fullscreen", fullscreen);
        data.put("keepOpen", keepOpen);
        data.put("theme", theme);
        data.put("version", version);
        data.put("clientId", clientId);
        // A copy is written, so the live map is not handed to the serializer.
        data.put("mods", new LinkedHashMap<>(mods));
        try {
            // The folder is created first so a first save on a fresh machine succeeds.
            Files.createDirectories(ROOT);
            Files.writeString(FILE, Json.write(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("could not save launcher.json: " + e.getMessage());
        }
    }

    public boolean modOn(ModCatalog.Mod mod) {
        // An explicit choice wins; a mod never toggled uses its catalog default.
        return mods.getOrDefault(mod.id(), mod.defaultOn());
    }

    public static long systemRamMb() {
        if (ManagementFactory.getOperatingSystemMXBean()
                instanceof OperatingSystemMXBean os) {
            // Bytes to MiB, for example 17179869184 gives 16384.
            return os.getTotalMemorySize() / (1024 * 1024);
        }
        // Zero signals that the total is unknown.
        return 0;
    }

    private static int defaultRam() {
        long totalMb = systemRamMb();
        // Known totals up to 8192 MB get 2560, for example 8192 gives 2560, while 16384 or an
        // unknown 0 gives 4096.
        return totalMb > 0 && totalMb <= 8 * 1024 ? 2560 : 4096;
    }
}
