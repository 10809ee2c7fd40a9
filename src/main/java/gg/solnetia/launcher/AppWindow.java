/*
 * Shows the launcher page in a browser app window and decides when the launcher process should
 * end. open starts the browser as a child process and stamps openedAt. The page calls seen to
 * refresh lastSeen, and isOpen, pageClosed and the watchdog compare both stamps against fixed time
 * windows. Once the page is gone the process exits, or, while keepAlive reports true, a tray icon
 * appears whose menu calls open again. open and the tray methods are synchronized because
 * browser-exit, timer and tray-menu threads all reach them.
 */
package gg.solnetia.launcher;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The launcher's window: the web page opened in a chromeless Edge or Chrome window.
 *
 * The page closing is noticed through the heartbeat reported via {@link #seen()}. While
 * {@code keepAlive} holds, the launcher hides to the system tray; otherwise it quits.
 */
public final class AppWindow {

    /**
     * A browser profile of its own, under LOCALAPPDATA or under Settings.ROOT when that variable
     * is unset. It keeps the window's settings apart from the user's everyday browsing.
     */
    private static final Path PROFILE = Path.of(
            System.getenv().getOrDefault("LOCALAPPDATA", Settings.ROOT.toString()),
            "LumenClient", "ui-profile");

    private String url;
    private BooleanSupplier keepAlive = () -> false;
    /**
     * These three fields are volatile because the timer, watchdog and exit threads read them while
     * other threads write them.
     */
    private volatile Process proc;
    private volatile long lastSeen;
    private volatile long openedAt;
    private TrayIcon tray;

    void setUrl(String url) {
        this.url = url;
    }

    /** While this holds, closing hides into the tray instead of quitting. */
    void keepAliveWhile(BooleanSupplier keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** The page is alive. */
    void seen() {
        lastSeen = System.currentTimeMillis();
    }

    /** Open the launcher window, or bring the running one forward. */
    public synchronized void open() {
        // Counts as open on a recent heartbeat or a young live process, so a second open only
        // raises the existing window.
        if (isOpen()) {
            focus();
            return;
        }
        Path browser = findBrowser();
        // With no supported browser installed, the page goes to the system default browser. No
        // process is tracked then, so only the heartbeat and openedAt keep the launcher alive.
        if (browser == null) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                Log.error("no browser to show the launcher", e);
            }
            openedAt = System.currentTimeMillis();
            return;
        }
        int width = 1280;
        int height = 820;
        int x = 80;
        int y = 60;
        // Without a display the fixed 1280 by 820 size at 80, 60 is used as is.
        if (!GraphicsEnvironment.isHeadless()) {
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds();
            width = Math.min(width, screen.width - 40);
            height = Math.min(height, screen.height - 40);
            // Shrinks the size to fit the usable screen with 40 pixels spare, then centres the
            // window. For example, bounds of 1366 by 728 at 0,0 give 1280 by 688 at 43, 20.
            x = screen.x + (screen.width - width) / 2;
            y = screen.y + (screen.height - height) / 2;
        }
        // Opens the page as a chromeless app window. The flags skip the first-run and
        // default-browser prompts, turn off sync and extensions, and stop background throttling so
        // a covered or hidden window keeps running.
        ArrayList<String> command = new ArrayList<>(List.of(
                browser.toString(),
                "--app=" + url,
                "--user-data-dir=" + PROFILE,
                "--window-size=" + width + "," + height,
                "--window-position=" + x + "," + y,
                "--no-first-run",
                "--no-default-browser-check",
                "--disable-sync",
                "--disable-extensions",
                "--disable-background-timer-throttling",
                "--disable-renderer-backgrounding",
                "--disable-backgrounding-occluded-windows",
                "--hide-crash-restore-bubble",
                "--disable-features=Translate,msEdgeSidebarV2,msUndersideButton,EdgeCollections,msHubApps",
                "--autoplay-policy=no-user-gesture-required"));
        try {
            // The profile directory has to exist before the browser starts with it.
            Files.createDirectories(PROFILE);
            proc = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            openedAt = System.currentTimeMillis();
            // Setting lastSeen to the start time lets isOpen report true at once, before the page
            // has sent its first heartbeat.
            lastSeen = openedAt;
            // When the browser process ends, pageClosed decides between the tray and exiting.
            proc.onExit().thenRun(this::pageClosed);
            // While the window is showing, the tray icon is removed. pageClosed, closeSoon or the
            // watchdog brings it back.
            hideTray();
            Log.info("window opened with " + browser.getFileName());
        } catch (Exception e) {
            Log.error("could not open the window", e);
        }
    }

    boolean isOpen() {
        long now = System.currentTimeMillis();
        // A heartbeat within the last 4 seconds means open. Otherwise a live browser counts as
        // open only during its first 15 seconds, while the page is still loading.
        if (now - lastSeen < 4000) return true;
        Process process = proc;
        return process != null && process.isAlive() && now - openedAt < 15000;
    }

    /** The page is gone: hide to tray while keepAlive holds, otherwise quit. */
    void pageClosed() {
        // Waits 2.5 seconds on its own thread, so a reload or a quick reopen that sends a
        // heartbeat within the last 2 seconds cancels the shutdown.
        new Thread(() -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                return;
            }
            if (System.currentTimeMillis() - lastSeen < 2000) return; // the page came back
            if (keepAlive.getAsBoolean()) {
                showTray();
            } else {
                Log.info("window closed, bye");
                System.exit(0);
            }
        }, "lumen-window").start();
    }

    /** Closes the current window after a short delay and shows the tray icon. */
    void closeSoon() {
        // Captures the process as it is now, so a window opened during the 5-second wait is not
        // the one destroyed.
        Process process = proc;
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            if (process != null && process.isAlive()) process.destroy();
            showTray();
        }, "lumen-window-close").start();
    }

    /** Once the page has gone quiet: quit, or show a tray icon while keepAlive holds. */
    void watch() {
        Thread watchdog = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                // The page is gone when neither a heartbeat nor an open happened in the last 15
                // seconds. Before any open both stamps are 0, so the first check already counts as
                // gone.
                boolean gone = System.currentTimeMillis() - Math.max(lastSeen, openedAt) > 15000;
                // An existing tray icon keeps the launcher running. Without one, it exits unless
                // keepAlive holds.
                if (gone && tray == null && !keepAlive.getAsBoolean()) {
                    Log.info("window gone, bye");
                    System.exit(0);
                }
                // When keepAlive holds, the tray icon is shown instead. Later checks skip this
                // because tray is then set.
                if (gone && tray == null) showTray();
            }
        }, "lumen-watchdog");
        // Daemon, so this loop never keeps the JVM alive by itself.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Best effort: bring the Lumen window to the front (Windows). */
    void focus() {
        try {
            // Starts PowerShell to activate the window whose title is Lumen Client. It does not
            // wait for the result.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "(New-Object -ComObject WScript.Shell).AppActivate('Lumen Client') | Out-Null")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception ignore) {
            // Failing to raise the window is not an error.
        }
    }

    /** Puts the launcher icon into the system tray, if the system has one. */
    private synchronized void showTray() {
        // Repeat calls are no-ops while an icon exists. Where the system has no tray, nothing is
        // shown.
        if (tray != null || !SystemTray.isSupported()) return;
        try {
            PopupMenu menu = new PopupMenu();
            MenuItem openItem = new MenuItem("Open Lumen Client");
            openItem.addActionListener(e -> open());
            MenuItem quitItem = new MenuItem("Quit");
            quitItem.addActionListener(e -> System.exit(0));
            menu.add(openItem);
            menu.addSeparator();
            menu.add(quitItem);
            tray = new TrayIcon(AppIcon.draw(32), "Lumen Client", menu);
            tray.setImageAutoSize(true);
            tray.addActionListener(e -> open());
            SystemTray.getSystemTray().add(tray);
        } catch (Exception e) {
            // Resetting to null after a failure lets a later call try again.
            tray = null;
        }
    }

    private synchronized void hideTray() {
        if (tray == null) return;
        SystemTray.getSystemTray().remove(tray);
        tray = null;
    }

    /** Edge first, then Chrome; null if neither is installed. */
    private static Path findBrowser() {
        // Falls back to the usual Windows install folders when the variables are unset.
        String programFiles = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
        String programFilesX86 = System.getenv().getOrDefault("ProgramFiles(x86)",
                "C:\\Program Files (x86)");
        String local = System.getenv().getOrDefault("LOCALAPPDATA", "");
        List<Path> candidates = List.of(
                Path.of(programFilesX86, "Microsoft", "Edge", "Application", "msedge.exe"),
                Path.of(programFiles, "Microsoft", "Edge", "Application", "msedge.exe"),
                Path.of(programFiles, "Google", "Chrome", "Application", "chrome.exe"),
                Path.of(programFilesX86, "Google", "Chrome", "Application", "chrome.exe"),
                Path.of(local, "Google", "Chrome", "Application", "chrome.exe"));
        for (Path candidate : candidates) {
            // Checks the five paths in list order and returns the first one that is an existing
            // file.
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }
}
