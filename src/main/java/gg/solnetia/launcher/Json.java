/*
 * Reads and writes JSON with Gson. The small readers let callers chain lookups without null
 * checks: each step gives back null, an empty list or the fallback when a key is missing or has
 * another type. For example, Json.s(Json.o(x, "a"), "b") is null when a is absent.
 */
package gg.solnetia.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.List;
import java.util.Map;

/**
 * JSON as plain Maps, Lists, Strings, Numbers (Long or Double) and Booleans. The readers take the
 * map as an Object, so a missing or mistyped value reads as the default instead of failing.
 */
public final class Json {

    /**
     * Whole numbers read as Long and others as Double; nulls are written out, and characters such
     * as < are not escaped.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {}

    public static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String text) {
        return (Map<String, Object>) parse(text);
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }

    public static String s(Object map, String key) {
        return get(map, key) instanceof String text ? text : null;
    }

    /**
     * A Double is truncated, so 3.7 reads as 3.
     */
    public static long n(Object map, String key, long fallback) {
        return get(map, key) instanceof Number number ? number.longValue() : fallback;
    }

    public static boolean b(Object map, String key, boolean fallback) {
        return get(map, key) instanceof Boolean bool ? bool : fallback;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> a(Object map, String key) {
        return get(map, key) instanceof List<?> list ? (List<Object>) list : List.of();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> o(Object map, String key) {
        return get(map, key) instanceof Map<?, ?> inner ? (Map<String, Object>) inner : null;
    }

    private static Object get(Object map, String key) {
        // Anything but a Map, null included, reads as no value.
        return map instanceof Map<?, ?> m ? m.get(key) : null;
    }
}
