/*
 * Checks sign-in, refresh and logout, the refusal messages, and the server and news endpoints
 * through TestLauncher. Tests that change files under stubs/site restore them in finally blocks,
 * so later tests see the original data.
 */
package gg.solnetia.launcher;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sign-in, the saved login, the server card and the news, against the stand-in. */
class AuthTest {

    @Test
    void savedLoginIsRenewedSavedShownAndForgotten() throws Exception {
        var account = TestLauncher.signIn("Alex_Lumen");
        assertEquals("Alex_Lumen", account.name());
        assertTrue(account.fresh());
        assertEquals(account, Auth.load());
        // A fresh account comes back from refresh unchanged.
        assertEquals(account, Auth.refresh(account, s -> {}));

        var launcher = new TestLauncher();
        assertEquals("Alex_Lumen", Json.s(Json.o(launcher.state(), "account"), "name"));
        // Logout through the API must clear both the page state and the saved login.
        launcher.api("logout", Map.of());
        assertNull(launcher.state().get("account"));
        assertNull(Auth.load());
    }

    @Test
    void refusedLoginsGiveTheirSentence() {
        var noXbox = assertThrows(Auth.LoginException.class, () -> TestLauncher.signIn("NoXbox_Lumen"));
        assertTrue(noXbox.getMessage().contains("no Xbox profile"));
        // A refresh with a token the server rejects must fail with the sentence that is shown to
        // the user.
        var stale = assertThrows(Auth.LoginException.class, () -> Auth.refresh(
                new Auth.Account("x", "y", null, 0, "not-a-token", null), s -> {}));
        assertEquals("Microsoft did not accept the login. Please sign in again.", stale.getMessage());
    }

    @Test
    void serverIsOnlineOnlyWithAFreshHeartbeat() throws Exception {
        Path status = Path.of("stubs/site/status.json");
        try {
            // The status file's modification time acts as the heartbeat, so touching it now makes
            // the server read as online.
            Files.setLastModifiedTime(status, FileTime.from(Instant.now()));
            var online = new TestLauncher().api("server", Map.of());
            assertEquals(true, Json.b(online, "online", false));
            assertEquals(100, Json.n(online, "max", 0));
            assertEquals("Steve_Lumen", Json.s(Json.a(online, "players").get(1), "name"));

            // Two minutes old counts as stale: the server reads as offline, with no players and no
            // error.
            Files.setLastModifiedTime(status, FileTime.from(Instant.now().minusSeconds(120)));
            var stale = new TestLauncher().api("server", Map.of());
            assertFalse(Json.b(stale, "online", true));
            assertEquals(List.of(), Json.a(stale, "players"));
            assertNull(Json.o(stale, "error"));
        } finally {
            // Reset so the file is fresh again for other tests.
            Files.setLastModifiedTime(status, FileTime.from(Instant.now()));
        }
    }

    @Test
    void newsComesFromTheFeedOrElseTheBuiltInNotes() throws Exception {
        var launcher = new TestLauncher();
        assertEquals("Stand-in news: season two", Json.s(((List<?>) launcher.api("news", Map.of())).get(0), "title"));
        Path feed = Path.of("stubs/site/launcher/news.json");
        String saved = Files.readString(feed);
        try {
            // An empty feed must fall back to the built-in notes.
            Files.writeString(feed, "[]");
            assertEquals("Lumen Client is here", Json.s(((List<?>) launcher.api("news", Map.of())).get(0), "title"));
        } finally {
            // Restores the feed text that was read before the change.
            Files.writeString(feed, saved);
        }
    }
}
