package gg.solnetia.launcher;

/** Starts the launcher: settings, the window, the controller and the UI server. */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.load();
        AppWindow window = new AppWindow();
        Controller controller = new Controller(settings, window);
        WebServer server = new WebServer(controller, window);
        server.start();
        window.setUrl(server.url());
        window.keepAliveWhile(controller::running);
        window.open();
        window.watch();
    }
}
