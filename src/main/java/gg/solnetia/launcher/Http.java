/*
 * Wraps the shared HttpClient in two kinds of call. get() and bytes() turn any non-2xx status into
 * an IOException, for downloads that must succeed. postForm, postJson and getAuth return a
 * Response with any status, leaving the caller to check ok() and read json(). Every request passes
 * through request(), which sets the URI, a two-minute limit and a JSON Accept header.
 */
package gg.solnetia.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/** The launcher's one HTTP client; the JVM's default proxy selector and trust store apply. */
public final class Http {

    /**
     * Redirects are followed except from HTTPS to HTTP; the 15-second limit covers connecting
     * only.
     */
    public static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15)).build();

    /** A finished call: the status and the body text. */
    public record Response(int status, String body) {
        public boolean ok() {
            // Integer division keeps the hundreds digit: 204 gives 2, and 404 gives 4.
            return status / 100 == 2;
        }

        public Map<String, Object> json() {
            return Json.obj(body);
        }
    }

    private Http() {}

    /** The body as text; anything but a 2xx answer is an error. */
    public static String get(String url) throws IOException, InterruptedException {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    /** The body as bytes; anything but a 2xx answer is an error. */
    public static byte[] bytes(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> res = CLIENT.send(request(url).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The URL goes into the message, so a failed download names its source.
        if (res.statusCode() / 100 != 2) throw new IOException("HTTP " + res.statusCode() + " from " + url);
        return res.body();
    }

    public static Response postForm(String url, Map<String, String> form) throws IOException, InterruptedException {
        // Keys and values are form-encoded, so {q: "a b&c"} gives q=a+b%26c; the map's iteration
        // order decides the field order.
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                .collect(Collectors.joining("&"));
        return send(request(url).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public static Response postJson(String url, Object body) throws IOException, InterruptedException {
        return send(request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))));
    }

    public static Response getAuth(String url, String bearerToken) throws IOException, InterruptedException {
        return send(request(url).header("Authorization", "Bearer " + bearerToken).GET());
    }

    public static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static HttpRequest.Builder request(String url) {
        // The two-minute timeout bounds the wait for the response, separately from the connect
        // limit.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2))
                .header("Accept", "application/json");
    }

    private static Response send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> res = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(res.statusCode(), res.body());
    }
}
