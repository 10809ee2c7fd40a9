/*
 * Checks the launcher's local web server. Its API answers only with the token from the page URL,
 * and refuses a foreign Host or Origin even when the token is right. It serves the page. Settings
 * and mod switches posted through the API show in the state and are written to launcher.json.
 */
package gg.solnetia.launcher;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest {

    @Test
    void apiIsRefusedWithoutTokenOrFromForeignHostOrOrigin() throws Exception {
        var launcher = new TestLauncher();
        assertEquals(200, launcher.send("/api/state", null, "X-Lumen-Token", launcher.token).statusCode());
        // Missing and wrong tokens both give 401, not 403.
        assertEquals(401, launcher.send("/api/state", null).statusCode());
        assertEquals(401, launcher.send("/api/state", null, "X-Lumen-Token", "wrong").statusCode());
        // The token is right here, so the 403 comes from the Host check alone; the same holds for
        // Origin below.
        assertEquals(403, launcher.send("/api/state", null, "X-Lumen-Token", launcher.token,
                "Host", "evil.example").statusCode());
        assertEquals(403, launcher.send("/api/state", null, "X-Lumen-Token", launcher.token,
                "Origin", "http://evil.example").statusCode());
    }

    @Test
    void servesThePage() throws Exception {
        var launcher = new TestLauncher();
        var page = launcher.send("/", null);
        assertEquals(200, page.statusCode());
        // The page names the header, so its script can send the token with each API call.
        assertTrue(page.body().contains("X-Lumen-Token"));
        assertEquals(404, launcher.send("/missing.css", null).statusCode());
    }

    @Test
    void settingsAndModsShowInStateAndAreSaved() throws Exception {
        var launcher = new TestLauncher();
        // An unknown version is not kept: the state then reports the first catalog version. Height
        // is left out and not checked.
        launcher.api("settings", Map.of("ramMb", 3072, "width", 1600, "fullscreen", true, "version", "0.0-unknown"));
        launcher.api("mod", Map.of("id", "entityculling", "on", true));
        var state = launcher.state();
        var settings = Json.o(state, "settings");
        assertEquals(3072, Json.n(settings, "ramMb", 0));
        assertEquals(1600, Json.n(settings, "width", 0));
        assertTrue(Json.b(settings, "fullscreen", false));
        assertEquals(ModCatalog.VERSIONS.get(0).id(), Json.s(settings, "version"));
        assertTrue(Json.a(state, "mods").stream().anyMatch(mod -> "entityculling".equals(Json.s(mod, "id"))
                && Json.b(mod, "on", false)));

        var saved = Json.obj(Files.readString(Settings.ROOT.resolve("launcher.json")));
        assertEquals(3072, Json.n(saved, "ramMb", 0));
        assertEquals(Boolean.TRUE, Json.o(saved, "mods").get("entityculling"));
        // A fresh load from disk must give the same values the state showed.
        Settings reloaded = Settings.load();
        assertEquals(1600, reloaded.width);
        assertTrue(reloaded.modOn(ModCatalog.MODS.get(3)));
        // Switches the mod back off, because settings persist on disk and other tests share them.
        launcher.api("mod", Map.of("id", "entityculling", "on", false));
    }
}
