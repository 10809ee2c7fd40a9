package gg.solnetia.launcher;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Protects text for the current Windows user with DPAPI, as Base64. Other systems have no DPAPI:
 * there the text is only Base64-encoded, and the file's place in the user's folder protects it.
 */
public final class Dpapi {

    private static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");

    private Dpapi() {}

    public static String protect(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(WINDOWS ? Crypt32Util.cryptProtectData(data) : data);
    }

    public static String unprotect(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        return new String(WINDOWS ? Crypt32Util.cryptUnprotectData(data) : data, StandardCharsets.UTF_8);
    }
}
