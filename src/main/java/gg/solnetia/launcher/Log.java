/*
 * info, warn and error all go through write(), which prints to stderr first and then appends to
 * the file, so a failure writing the file still leaves the line visible.
 */
package gg.solnetia.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/** One timestamped line per event, to stderr and to logs/launcher.log. */
public final class Log {

    private Log() {}

    public static void info(String message) {
        write("INFO ", message);
    }

    public static void warn(String message) {
        write("WARN ", message);
    }

    public static void error(String message, Throwable e) {
        // The exception's toString() adds its class and message, not the stack trace.
        write("ERROR", message + ": " + e);
    }

    /**
     * synchronized so lines from several threads never interleave; the timestamp drops fractions
     * of a second.
     */
    private static synchronized void write(String level, String message) {
        String line = LocalDateTime.now().withNano(0) + " " + level + " " + message + System.lineSeparator();
        System.err.print(line);
        try {
            Files.createDirectories(Settings.LOGS);
            Files.writeString(Settings.LOGS.resolve("launcher.log"), line,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignore) {
            // The line is on stderr already.
        }
    }
}
