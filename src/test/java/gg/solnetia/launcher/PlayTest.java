package gg.solnetia.launcher;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Install, launch, repair and the Minecraft Launcher profile, against the stand-in. */
class PlayTest {

    @Test
    void playInstallsAndStartsTheGameAsChosen() throws Exception {
        TestLauncher.signIn("Steve_Lumen");
        var launcher = new TestLauncher();
        launcher.api("settings", Map.of("ramMb", 1536, "width", 1000, "height", 700, "fullscreen", false,
                "keepOpen", true, "version", "1.21.1"));
        // Switching these two mods off is why neither lithium.jar nor an entityculling jar may
        // appear in the mods line checked below.
        launcher.api("mod", Map.of("id", "lithium", "on", false));
        launcher.api("mod", Map.of("id", "entityculling", "on", false));
        Files.createDirectories(Settings.MODS);
        // Three seeded files: lithium.jar is a leftover of a mod now off and must be gone;
        // mine.jar is no catalog mod and must survive; sodium.jar has the wrong content and must
        // be replaced by a 1.21.1 build.
        Files.writeString(Settings.MODS.resolve("lithium.jar"), "from an earlier play");
        Files.writeString(Settings.MODS.resolve("mine.jar"), "the user's own");
        Files.writeString(Settings.MODS.resolve("sodium.jar"), "built for another game version");
        // Without this, gameLog could return the previous run's log, which already contains
        // "Mods:".
        Files.deleteIfExists(Settings.LOGS.resolve("game.log"));

        // join true is why --quickPlayMultiplayer with the game server's site host is expected in
        // the arguments.
        launcher.api("play", Map.of("join", true));
        var state = launcher.idle();
        assertNull(state.get("error"));
        assertTrue(Json.b(state, "running", false));
        String log = gameLog();
        assertTrue(log.contains("-Xmx1536M"), log);
        assertTrue(log.contains("--username Steve_Lumen --version fabric-loader-0.16.10-1.21.1"), log);
        assertTrue(log.contains("--accessToken *** "), log);
        assertTrue(log.contains("--width 1000 --height 700 --quickPlayMultiplayer game-site.example"), log);
        assertTrue(log.contains("Mods: ferrite-core.jar mine.jar sodium.jar\n"), log);
        try (var sodium = new ZipFile(Settings.MODS.resolve("sodium.jar").toFile())) {
            assertTrue(new String(sodium.getInputStream(sodium.getEntry("fabric.mod.json")).readAllBytes()).contains("1.21.1"));
        }
    }

    @Test
    void repairBringsBackDeletedAndDamagedFiles() throws Exception {
        var launcher = new TestLauncher();
        // The first repair makes sure everything is installed, so the bytes read next are the good
        // ones.
        launcher.api("repair", Map.of());
        assertNull(launcher.idle().get("error"));
        // The version comes from saved settings and may have been set by an earlier test.
        String id = launcher.settings.version;
        Path client = Settings.VERSIONS.resolve(id).resolve(id + ".jar");
        Path java = Settings.RUNTIME.resolve("java-runtime-delta/bin/java");
        byte[] good = Files.readAllBytes(client);
        Files.writeString(client, "damaged");
        Files.delete(java);

        launcher.api("repair", Map.of());
        assertNull(launcher.idle().get("error"));
        assertArrayEquals(good, Files.readAllBytes(client));
        assertTrue(Files.isExecutable(java));
    }

    @Test
    void addsOneProfileToTheMinecraftLauncherBesideTheOthers() throws Exception {
        var launcher = new TestLauncher();
        // APPDATA must be set; with it unset, Path.of gets null and throws NullPointerException.
        Path minecraft = Path.of(System.getenv("APPDATA"), ".minecraft");
        Path profiles = minecraft.resolve("launcher_profiles.json");
        Files.deleteIfExists(profiles);
        launcher.api("mclauncher", Map.of());
        // With no launcher_profiles.json, the launcher reports the Minecraft Launcher as missing
        // rather than creating the file.
        assertEquals("The Minecraft Launcher is not installed.", launcher.idle().get("error"));

        Files.createDirectories(minecraft);
        Files.writeString(profiles, "{\"profiles\": {\"other\": {\"name\": \"Other\"}}, \"version\": 3}");
        // Run twice, so the key list below also proves the second call neither duplicated the
        // entry nor dropped the other profile.
        launcher.api("mclauncher", Map.of());
        assertNull(launcher.idle().get("error"));
        launcher.api("mclauncher", Map.of());
        assertNull(launcher.idle().get("error"));
        var data = Json.obj(Files.readString(profiles));
        // The file's own top-level fields, here version 3, must be kept.
        assertEquals(3, Json.n(data, "version", 0));
        assertEquals(List.of("other", "lumen-client"), List.copyOf(Json.o(data, "profiles").keySet()));
        var profile = Json.o(Json.o(data, "profiles"), "lumen-client");
        String id = Json.s(profile, "lastVersionId");
        assertEquals("fabric-loader-0.16.10-" + launcher.settings.version, id);
        assertEquals("-Xmx" + launcher.settings.ramMb + "M", Json.s(profile, "javaArgs"));
        assertEquals(Settings.GAME.toString(), Json.s(profile, "gameDir"));
        // The launcher also writes the version JSON into the Minecraft Launcher's versions folder
        // under the same id.
        assertTrue(Files.exists(minecraft.resolve("versions").resolve(id).resolve(id + ".json")));
    }

    @Test
    void theLastMatchingRuleDecides() {
        var windows = Map.of("action", "allow", "os", Map.of("name", "windows"));
        var linux = Map.of("action", "allow", "os", Map.of("name", "linux"));
        var osx = Map.of("action", "allow", "os", Map.of("name", "osx"));
        // No rules at all means allowed.
        assertTrue(Install.allowed(List.of(), Map.of()));
        // Exactly one of the three OS rules matches the machine running the test.
        assertEquals(1, List.of(windows, linux, osx).stream()
                .filter(rule -> Install.allowed(List.of(rule), Map.of())).count());
        // Both rules match any machine; the later disallow wins.
        assertFalse(Install.allowed(List.of(Map.of("action", "allow"), Map.of("action", "disallow")), Map.of()));
        var join = Map.of("action", "allow", "features", Map.of("is_quick_play_multiplayer", true));
        assertTrue(Install.allowed(List.of(join), Map.of("is_quick_play_multiplayer", true)));
        assertFalse(Install.allowed(List.of(join), Map.of("is_quick_play_multiplayer", false)));
        // A missing feature counts as not matching, the same as false.
        assertFalse(Install.allowed(List.of(join), Map.of()));
    }

    private static String gameLog() throws Exception {
        Path log = Settings.LOGS.resolve("game.log");
        for (int i = 0; i < 200; i++) {
            if (Files.exists(log) && Files.readString(log).contains("Mods:")) break;
            Thread.sleep(100);
        }
        return Files.readString(log);
    }
}
