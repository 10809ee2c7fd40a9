package gg.solnetia.launcher;

import stubs.StandIn;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/** The launcher joined as Main joins it, driven through the page's API; the stand-in serves the web. */
final class TestLauncher {

    static final StandIn STAND_IN = standIn();

    final Settings settings = Settings.load();
    final AppWindow window = new AppWindow();
    final Controller controller = new Controller(settings, window);
    final WebServer server;
    final String base;
    final String token;

    TestLauncher() throws Exception {
        server = new WebServer(controller, window);
        server.start();
        String url = server.url();
        base = url.substring(0, url.indexOf("/?t="));
        token = url.substring(url.indexOf("?t=") + 3);
    }

    private static StandIn standIn() {
        try {
            StandIn standIn = new StandIn(0);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(standIn.port));
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the stand-in player in as if they had signed in before. */
    static Auth.Account signIn(String player) throws Exception {
        return Auth.refresh(new Auth.Account(null, null, null, 0, STAND_IN.refreshToken(player), null), s -> {});
    }

    HttpResponse<String> send(String path, String body, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) request.headers(headers);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return Http.CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A POST to /api/<action> as the page makes it; the answer parsed. */
    Object api(String action, Object body) throws Exception {
        return Json.parse(send("/api/" + action, Json.write(body), "X-Lumen-Token", token).body());
    }

    Map<String, Object> state() throws Exception {
        return Json.obj(send("/api/state", null, "X-Lumen-Token", token).body());
    }

    /** Waits for the background task to end; its state then. */
    Map<String, Object> idle() throws Exception {
        for (int i = 0; i < 600; i++) {
            var state = state();
            if (!Json.b(state, "busy", true)) return state;
            Thread.sleep(100);
        }
        throw new AssertionError("still busy");
    }
}
