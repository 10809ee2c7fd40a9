/*
 * Turns the page's requests into work and reports back through state(), which the page can read at
 * any time. Long requests go through task(), which claims the busy flag, clears the last error and
 * queues the work. The worker then writes status, progress, error, account and game, all volatile,
 * so state() on another thread sees the latest values. Play without an account first runs sign-in
 * and queues play again behind it. Settings and mod choices are saved at once and only take effect
 * at the next install.
 */
package gg.solnetia.launcher;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the page asks for. Long work (sign-in, play, repair, adding to the Minecraft Launcher) runs
 * on one background thread, one task at a time; a request that comes while one runs is ignored.
 */
public final class Controller {

    /** Long work; the message of its failure is the error that the page shows. */
    private interface Task {
        void run() throws Exception;
    }

    private final Settings settings;
    private final AppWindow window;
    /**
     * One thread, so queued work runs strictly in order; a daemon, so this thread alone does not
     * keep the JVM running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "lumen-work");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by task() before queueing and cleared in its finally block; state() reports it as busy.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Starts from whatever Auth.load() gives, which is null when no login is saved.
     */
    private volatile Auth.Account account = Auth.load();
    private volatile String status = "";
    /**
     * Null when there is nothing to show; task() clears it on each accepted request, and desktop()
     * sets it without going through task().
     */
    private volatile String error;
    private volatile double progress;
    /**
     * The last started game; running() reads it, and Main's keep-alive check calls running().
     */
    private volatile Process game;

    public Controller(Settings settings, AppWindow window) {
        this.settings = settings;
        this.window = window;
    }

    /** The game process is alive. */
    public boolean running() {
        // Copied to a local so the null check and isAlive() see the same process even if play()
        // replaces it meanwhile.
        Process process = game;
        return process != null && process.isAlive();
    }

    public Map<String, Object> state() {
        // LinkedHashMap keeps the keys in a fixed order and, unlike Map.of, accepts the null
        // account and the null error.
        var out = new LinkedHashMap<String, Object>();
        Auth.Account signedIn = account;
        Map<String, Object> who = null;
        if (signedIn != null) {
            who = new LinkedHashMap<>();
            who.put("name", signedIn.name());
            who.put("uuid", signedIn.uuid());
            who.put("skin", signedIn.skinUrl());
        }
        // A signed-out user shows as account: null rather than as a missing key.
        out.put("account", who);
        out.put("busy", busy.get());
        out.put("status", status);
        out.put("progress", progress);
        out.put("error", error);
        out.put("running", running());
        var chosen = new LinkedHashMap<String, Object>();
        chosen.put("ramMb", settings.ramMb);
        chosen.put("width", settings.width);
        chosen.put("height", settings.height);
        chosen.put("fullscreen", settings.fullscreen);
        chosen.put("keepOpen", settings.keepOpen);
        chosen.put("theme", settings.theme);
        chosen.put("version", settings.version);
        out.put("settings", chosen);
        out.put("systemRamMb", Settings.systemRamMb());
        out.put("versions", ModCatalog.VERSIONS.stream().map(ModCatalog.Version::id).toList());
        // Map.of suits each mod entry because none of its values here is null.
        out.put("mods", ModCatalog.MODS.stream().map(mod -> Map.of("id", mod.id(), "name", mod.name(),
                "text", mod.text(), "on", settings.modOn(mod))).toList());
        return out;
    }

    /** Signs in through the browser; then, if given, runs once the sign-in has succeeded. */
    public void login(Runnable then) {
        task(() -> {
            // Auth.login reports its steps through status(); the returned account replaces the
            // earlier one only on success, since an exception skips the assignment.
            account = Auth.login(this::status);
            status = "Signed in as " + account.name() + ".";
            // Queued behind this task, so it runs once busy is cleared.
            if (then != null) worker.execute(then);
        });
    }

    public void logout() {
        Auth.logout();
        account = null;
        status = "";
    }

    /** Installs and starts the game; join makes it join the game server. */
    public void play(boolean join) {
        // Without an account, sign-in runs first and play is queued to follow it; if sign-in
        // fails, the follow-up is never queued, so play does not run.
        if (account == null) {
            login(() -> play(join));
            return;
        }
        task(() -> {
            // The account is refreshed before each launch, and the refreshed account is what
            // launch() receives.
            account = Auth.refresh(account, this::status);
            // With verify false, existing files are kept without hashing, except mod jars.
            Install install = Install.run(settings, false, this::progress);
            status = "Starting the game…";
            game = install.launch(account, join);
            status = "The game is running.";
            // With keepOpen off the window closes after the launch, while the game keeps running
            // as its own process.
            if (!settings.keepOpen) window.closeSoon();
        });
    }

    /** Checks every installed file against its SHA-1 and fetches what is missing or wrong. */
    public void repair() {
        task(() -> {
            // With verify true, every file already present is hashed and fetched again on a
            // mismatch.
            Install.run(settings, true, this::progress);
            status = "All game files are in order.";
        });
    }

    /** Installs, then gives the Minecraft Launcher a profile that starts this install. */
    public void addToMinecraftLauncher() {
        task(() -> {
            // The Minecraft Launcher keeps its folder beside ours.
            Path minecraft = Settings.ROOT.resolveSibling(".minecraft");
            Path profilesFile = minecraft.resolve("launcher_profiles.json");
            // Checked before installing, so a missing Minecraft Launcher fails fast without
            // downloading anything.
            if (!Files.exists(profilesFile)) throw new IllegalStateException("The Minecraft Launcher is not installed.");
            // The Fabric version id names the folder and file that the other launcher looks up
            // through lastVersionId.
            String id = Install.run(settings, false, this::progress).fabricId;
            Path target = minecraft.resolve("versions").resolve(id).resolve(id + ".json");
            Files.createDirectories(target.getParent());
            // Replaced on every run, so a changed loader profile reaches the other launcher.
            Files.copy(Install.versionJson(id), target, StandardCopyOption.REPLACE_EXISTING);
            var data = Json.obj(Files.readString(profilesFile));
            var profiles = Json.o(data, "profiles");
            // A file without a profiles object gets one, so the put below has somewhere to go.
            if (profiles == null) data.put("profiles", profiles = new LinkedHashMap<>());
            var profile = new LinkedHashMap<String, Object>();
            profile.put("type", "custom");
            profile.put("name", "Lumen Client");
            profile.put("lastVersionId", id);
            // gameDir is this launcher's game folder, so the profile runs against the same files.
            profile.put("gameDir", Settings.GAME.toString());
            profile.put("javaArgs", "-Xmx" + settings.ramMb + "M");
            // A fixed key, so adding again overwrites the same profile instead of making a
            // duplicate; all other entries are kept.
            profiles.put("lumen-client", profile);
            Files.writeString(profilesFile, Json.write(data));
            status = "Added to the Minecraft Launcher.";
        });
    }

    /** Takes the settings that the body holds and saves them. */
    public void updateSettings(Map<String, Object> body) {
        // Json.n yields a long, which is cast to int; a missing or non-number key keeps the
        // current value. No range is checked here, so ramMb 512 is saved as given.
        settings.ramMb = (int) Json.n(body, "ramMb", settings.ramMb);
        settings.width = (int) Json.n(body, "width", settings.width);
        settings.height = (int) Json.n(body, "height", settings.height);
        settings.fullscreen = Json.b(body, "fullscreen", settings.fullscreen);
        settings.keepOpen = Json.b(body, "keepOpen", settings.keepOpen);
        // Any string is taken as the theme; only an absent or non-string value leaves it as it
        // was.
        if (Json.s(body, "theme") != null) settings.theme = Json.s(body, "theme");
        // An unknown version id falls back to the first catalog version, so "9.9" is saved as
        // "1.21.4".
        if (Json.s(body, "version") != null) settings.version = ModCatalog.version(Json.s(body, "version")).id();
        // Written on every call, even when the body changes nothing.
        settings.save();
    }

    /** Saved now, applied at the next play. */
    public void setMod(String id, boolean on) {
        // Only saved here; plan() reads the choice on the next install and deletes the jar when
        // the mod is off.
        settings.mods.put(id, on);
        settings.save();
    }

    public void openFolder(String what) {
        // An unknown name opens nothing and sets no error.
        Path folder = switch (what) {
            case "game" -> Settings.GAME;
            case "mods" -> Settings.MODS;
            case "logs" -> Settings.LOGS;
            default -> null;
        };
        if (folder != null) desktop(() -> {
            Files.createDirectories(folder);
            Desktop.getDesktop().open(folder.toFile());
        });
    }

    public void openUrl(String url) {
        desktop(() -> Desktop.getDesktop().browse(URI.create(url)));
    }

    /**
     * Runs on the caller's thread, outside busy, so it works during a long task; a failure is
     * logged and shown as a general error.
     */
    private void desktop(Task action) {
        try {
            action.run();
        } catch (Exception e) {
            Log.error("the desktop could not open it", e);
            error = "Your system could not open it.";
        }
    }

    private void status(String text) {
        status = text;
    }

    private void progress(String text, double done) {
        status = text;
        progress = done;
    }

    private void task(Task task) {
        // A request that loses this race returns without touching status or error, so the page
        // keeps showing the running task.
        if (!busy.compareAndSet(false, true)) return;
        // Cleared on the caller's thread before queueing, so the page stops showing the last
        // failure right away.
        error = null;
        progress = 0;
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.error("task failed", e);
                status = "";
                // The exception's message becomes the page's error; an exception without a message
                // shows through toString(), which gives its class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // Cleared in finally, so a failed task still frees the launcher for the next
                // request.
                busy.set(false);
            }
        });
    }
}
