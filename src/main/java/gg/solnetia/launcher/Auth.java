/*
 * Signs a user in to Minecraft through a chain of token exchanges and keeps the result on disk.
 * login runs a browser authorization-code flow with PKCE and catches the redirect on a loopback
 * HTTP listener. refresh trades a stored refresh token instead. Both pass the Microsoft token
 * response to minecraft, which trades it in turn for Xbox Live, XSTS and Minecraft tokens and then
 * loads the profile. Every successful sign-in is saved through Dpapi.protect, and load reverses
 * that. Problems meant for the user are raised as LoginException with a readable sentence.
 */
package gg.solnetia.launcher;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Microsoft to Xbox Live to Minecraft Services login. The browser is opened on the Microsoft
 * login page with PKCE, and the code comes back through an HTTP listener on a random loopback
 * port.
 *
 * Without a client id in the properties file this class explains that instead of opening a
 * login that would fail.
 */
public final class Auth {

    /**
     * offline_access asks for the refresh token that refresh later sends.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";
    private static final String AUTHORIZE =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize";
    private static final String TOKEN =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";

    /** A signed-in launcher session. */
    public record Account(String name, String uuid, String mcToken,
                          long mcExpires, String msRefresh, String skinUrl) {
        boolean fresh() {
            // A token counts as fresh only while more than 5 minutes remain. A token expiring
            // 240,000 ms from now already counts as stale, and a missing token never counts as
            // fresh.
            return mcToken != null && System.currentTimeMillis() < mcExpires - 300_000;
        }
    }

    /** A login problem with a sentence written for the user. */
    public static final class LoginException extends Exception {
        public LoginException(String message) {
            super(message);
        }
    }

    private static final Path FILE = Settings.ROOT.resolve("account.dat");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Auth() {}

    /** The Microsoft app id from the properties file, empty when not switched on yet. */
    public static String clientId() {
        // A missing resource leaves the properties empty, so the default empty id is returned.
        try (InputStream in = Auth.class.getResourceAsStream("/lumen.properties")) {
            Properties props = new Properties();
            if (in != null) props.load(in);
            return props.getProperty("microsoft.client-id", "").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Full interactive login. Blocks until the browser round trip is done. */
    public static Account login(Consumer<String> status) throws Exception {
        String clientId = clientId();
        if (clientId.isEmpty()) {
            throw new LoginException("Microsoft login is not switched on in this build yet. "
                    + "The Lumen team is waiting for Microsoft and Mojang to approve the app.");
        }
        // 48 random bytes give a 64-character verifier. The challenge is the unpadded base64url
        // SHA-256 of it, which is 43 characters.
        String verifier = random(48);
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // The state ties the redirect to this login. The 24 bytes become 32 URL-safe characters,
        // which is why they go into the URL unencoded.
        String state = random(24);

        CompletableFuture<String> code = new CompletableFuture<>();
        // Port 0 lets the system pick a free port on the loopback interface only.
        HttpServer listener = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String redirect = "http://localhost:" + listener.getAddress().getPort();
        listener.createContext("/", exchange -> {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            // The code is accepted only when it comes with the exact state sent out. Other
            // requests still get a page.
            boolean ok = state.equals(params.get("state")) && params.get("code") != null;
            byte[] page = (ok ? Pages.DONE
                    : Pages.failed(params.getOrDefault("error_description", "The login was cancelled.")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            // A request with neither a valid code nor an error field leaves the future pending, so
            // the wait goes on. Later completions of an already completed future are ignored.
            if (ok) {
                code.complete(params.get("code"));
            } else if (params.containsKey("error")) {
                code.completeExceptionally(new LoginException("Microsoft login cancelled."));
            }
        });
        listener.start();
        try {
            String url = AUTHORIZE + "?client_id=" + Http.enc(clientId)
                    + "&response_type=code&redirect_uri=" + Http.enc(redirect)
                    + "&response_mode=query&scope=" + Http.enc(SCOPE)
                    + "&state=" + state + "&code_challenge=" + challenge
                    + "&code_challenge_method=S256&prompt=select_account";
            status.accept("Finish the login in your browser…");
            // The authorize request asks for the code in the query and forces account selection.
            Desktop.getDesktop().browse(URI.create(url));
            String authCode;
            try {
                // Blocks this thread for up to 5 minutes for the listener to deliver a code.
                authCode = code.get(5, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                throw new LoginException("The login took too long. Try again.");
            } catch (ExecutionException e) {
                // Rethrows the LoginException from the listener itself instead of the wrapper.
                throw e.getCause() instanceof Exception cause ? cause : e;
            }
            status.accept("Signing in to Xbox Live…");
            Map<String, String> body = new LinkedHashMap<>();
            body.put("client_id", clientId);
            body.put("grant_type", "authorization_code");
            body.put("code", authCode);
            // The token endpoint checks the redirect URI and verifier against the authorize
            // request, so both must be the same values used there.
            body.put("redirect_uri", redirect);
            body.put("code_verifier", verifier);
            body.put("scope", SCOPE);
            return minecraft(microsoftToken(body), status);
        } finally {
            // Stops the listener on success, timeout and failure alike. Pending exchanges get no
            // grace period.
            listener.stop(0);
        }
    }

    /** Renews a stored account unless its Minecraft token is still fresh. */
    public static Account refresh(Account stored, Consumer<String> status) throws Exception {
        // A fresh stored account is returned untouched, without any network call.
        if (stored.fresh()) return stored;
        if (stored.msRefresh() == null) {
            throw new LoginException("Please sign in again.");
        }
        status.accept("Refreshing your login…");
        Map<String, String> body = new LinkedHashMap<>();
        body.put("client_id", clientId());
        body.put("grant_type", "refresh_token");
        body.put("refresh_token", stored.msRefresh());
        body.put("scope", SCOPE);
        // The refreshed account goes through the full chain again and is saved over the old one.
        return minecraft(microsoftToken(body), status);
    }

    private static Map<String, Object> microsoftToken(Map<String, String> body) throws Exception {
        // On a rejected request the Microsoft error field is logged, but the user only sees a
        // general sentence.
        Http.Response response = Http.postForm(TOKEN, body);
        if (!response.ok()) {
            Log.warn("Microsoft token error " + response.status() + ": "
                    + Json.s(response.json(), "error"));
            throw new LoginException("Microsoft did not accept the login. Please sign in again.");
        }
        return response.json();
    }

    private static Account minecraft(Map<String, Object> ms, Consumer<String> status) throws Exception {
        // Xbox Live
        Map<String, Object> xboxProps = new LinkedHashMap<>();
        xboxProps.put("AuthMethod", "RPS");
        xboxProps.put("SiteName", "user.auth.xboxlive.com");
        // The Xbox user token request carries the Microsoft access token with the d= prefix as its
        // ticket.
        xboxProps.put("RpsTicket", "d=" + Json.s(ms, "access_token"));
        Map<String, Object> xboxBody = new LinkedHashMap<>();
        xboxBody.put("Properties", xboxProps);
        xboxBody.put("RelyingParty", "http://auth.xboxlive.com");
        xboxBody.put("TokenType", "JWT");
        Http.Response xbox = Http.postJson("https://user.auth.xboxlive.com/user/authenticate", xboxBody);
        if (!xbox.ok()) {
            throw new LoginException("Xbox Live did not answer (" + xbox.status()
                    + "). Try again in a minute.");
        }
        String xboxToken = Json.s(xbox.json(), "Token");

        // XSTS
        Map<String, Object> xstsProps = new LinkedHashMap<>();
        xstsProps.put("SandboxId", "RETAIL");
        // The XSTS request wraps the Xbox user token for the Minecraft services relying party.
        xstsProps.put("UserTokens", List.of(xboxToken));
        Map<String, Object> xstsBody = new LinkedHashMap<>();
        xstsBody.put("Properties", xstsProps);
        xstsBody.put("RelyingParty", "rp://api.minecraftservices.com/");
        xstsBody.put("TokenType", "JWT");
        Http.Response xsts = Http.postJson("https://xsts.auth.xboxlive.com/xsts/authorize", xstsBody);
        if (!xsts.ok()) {
            throw new LoginException(xstsError(xsts));
        }
        Map<String, Object> xstsJson = xsts.json();
        List<Object> xui = Json.a(Json.o(xstsJson, "DisplayClaims"), "xui");
        // The user hash comes from the first xui claim. If the list is empty, it is null.
        String userHash = xui.isEmpty() ? null : Json.s(xui.get(0), "uhs");

        // Minecraft Services
        status.accept("Signing in to Minecraft…");
        // The identity token combines the user hash and the XSTS token in the form XBL3.0
        // x=hash;token.
        Map<String, Object> mcBody = Map.of("identityToken",
                "XBL3.0 x=" + userHash + ";" + Json.s(xstsJson, "Token"));
        Http.Response mc = Http.postJson(
                "https://api.minecraftservices.com/authentication/login_with_xbox", mcBody);
        // A 403 is reported as missing approval rather than as a general failure.
        if (mc.status() == 403) {
            throw new LoginException("Mojang has not approved Lumen Client yet, so Minecraft "
                    + "login is closed for now. It opens as soon as the approval arrives.");
        }
        if (!mc.ok()) {
            throw new LoginException("Minecraft services did not answer ("
                    + mc.status() + "). Try again in a minute.");
        }
        String mcToken = Json.s(mc.json(), "access_token");
        // expires_in is in seconds and defaults to a day. For example, 86400 gives now plus
        // 86,400,000 ms.
        long expires = System.currentTimeMillis() + Json.n(mc.json(), "expires_in", 86400L) * 1000L;

        Http.Response profile = Http.getAuth(
                "https://api.minecraftservices.com/minecraft/profile", mcToken);
        // A 404 on the profile means the account has no Java Edition.
        if (profile.status() == 404) {
            throw new LoginException("This Microsoft account does not own Minecraft: Java Edition.");
        }
        if (!profile.ok()) {
            throw new LoginException("Could not load your Minecraft profile (" + profile.status() + ").");
        }
        Map<String, Object> profileJson = profile.json();
        String skinUrl = null;
        // Picks the URL of the skin marked ACTIVE. If several are active, the last one wins.
        for (Object skin : Json.a(profileJson, "skins")) {
            if ("ACTIVE".equals(Json.s(skin, "state"))) skinUrl = Json.s(skin, "url");
        }
        // Keeps the Microsoft refresh token so refresh can renew the login later without the
        // browser.
        Account account = new Account(Json.s(profileJson, "name"),
                Json.s(profileJson, "id"), mcToken, expires,
                Json.s(ms, "refresh_token"), skinUrl);
        // Saving happens before returning. A failed save is only logged, so the sign-in still
        // succeeds.
        save(account);
        Log.info("signed in as " + account.name());
        return account;
    }

    /** Turn Xbox's numeric error codes into a sentence that fits a launcher. */
    private static String xstsError(Http.Response response) {
        long code;
        try {
            // An unreadable body counts as code 0.
            code = Json.n(response.json(), "XErr", 0L);
        } catch (RuntimeException e) {
            code = 0;
        }
        // Subtracts a fixed base from XErr. For example, 2148916233 gives 233, the missing-profile
        // case. Code 0 and unknown codes fall to the default sentence.
        return switch ((int) (code - 2148916000L)) {
            case 233 -> "This Microsoft account has no Xbox profile yet. Sign in once at "
                    + "minecraft.net, then try again.";
            case 235 -> "Xbox Live is not available in your country.";
            case 236, 237 -> "This account needs adult verification on xbox.com first.";
            case 238 -> "This is a child account: an adult has to add it to a Microsoft family first.";
            default -> "Xbox Live refused the login (" + response.status()
                    + "). Try again in a minute.";
        };
    }

    /** The saved account, or null when none is saved or it cannot be read. */
    public static Account load() {
        try {
            // With no file there is no saved login, and nothing is logged.
            if (!Files.exists(FILE)) return null;
            Map<String, Object> data = Json.obj(
                    Dpapi.unprotect(Files.readString(FILE).trim()));
            // A stored mcExpires of 0 makes fresh false, so the next refresh renews the token.
            return new Account(Json.s(data, "name"), Json.s(data, "uuid"),
                    Json.s(data, "mcToken"), Json.n(data, "mcExpires", 0L),
                    Json.s(data, "msRefresh"), Json.s(data, "skin"));
        } catch (Exception e) {
            Log.warn("saved login unreadable, sign in again: " + e.getMessage());
            return null;
        }
    }

    private static void save(Account a) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", a.name());
        data.put("uuid", a.uuid());
        data.put("mcToken", a.mcToken());
        data.put("mcExpires", a.mcExpires());
        data.put("msRefresh", a.msRefresh());
        data.put("skin", a.skinUrl());
        try {
            Files.createDirectories(Settings.ROOT);
            // The JSON is passed through Dpapi.protect before writing and replaces any earlier
            // file.
            Files.writeString(FILE, Dpapi.protect(Json.write(data)));
        } catch (Exception e) {
            Log.warn("could not save the login: " + e.getMessage());
        }
    }

    public static void logout() {
        try {
            // Deleting the file is the whole logout. An IOException is ignored.
            Files.deleteIfExists(FILE);
        } catch (IOException ignore) {
        }
    }

    private static String random(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        // Unpadded base64url, so the string is safe in URLs. For example, 48 bytes give 64
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int cut = pair.indexOf('=');
            // Both key and value are URL-decoded. Pairs with no = or an empty key are dropped, so
            // a=1&b&=2 gives only a=1.
            if (cut > 0) {
                map.put(URLDecoder.decode(pair.substring(0, cut), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(cut + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The two pages the browser shows back to the user after the login round trip. */
    private static final class Pages {
        static final String DONE = page("You're signed in",
                "You can close this tab and go back to Lumen Client.");

        static String failed(String reason) {
            // The reason comes from the redirect query, and its < characters are turned into &lt;
            // before going into the HTML.
            return page("Login not finished", reason.replace("<", "&lt;"));
        }

        private static String page(String title, String message) {
            // The inline SVG draws the same three polygons as AppIcon in the same 152 by 130 box.
            return "<!doctype html><html><head><meta charset=utf-8><title>Lumen Client</title>"
                    + "<style>body{margin:0;height:100vh;display:grid;place-items:center;"
                    + "background:#0B2340;color:#F4F8FB;font:16px 'Segoe UI',sans-serif}"
                    + "div{text-align:center;max-width:420px;padding:24px}"
                    + "h1{font-size:26px;margin:18px 0 8px}p{color:#9fb6c9;line-height:1.5}</style></head>"
                    + "<body><div><svg width=64 height=56 viewBox='0 0 152 130'>"
                    + "<polygon points='76,0 152,130 0,130' fill='#fff'/>"
                    + "<polygon points='76,0 100,44 76,62 52,44' fill='#1f8fd6'/>"
                    + "<polygon points='100,44 152,130 76,130 76,62' fill='#d6ecfb'/></svg>"
                    + "<h1>" + title + "</h1><p>" + message + "</p></div></body></html>";
        }
    }
}
