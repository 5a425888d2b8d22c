// Stand-in for the game's class (Minecraft 1.21.1): shared executors, the clock and the host platform.
package net.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        public void openUri(String uri) { openUri(URI.create(uri)); }

        /**
         * There is no browser here: an http(s) page is fetched the way a browser would load it,
         * following every redirect (also to the mod's own http://127.0.0.1 listener), so sign-in
         * flows run end to end. Other schemes are only reported.
         */
        public void openUri(URI uri) {
            System.out.println("[browser] " + uri);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return;
            BACKGROUND.execute(() -> {
                try {
                    HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
                    HttpResponse<Void> r = client.send(HttpRequest.newBuilder(uri).GET().build(),
                            HttpResponse.BodyHandlers.discarding());
                    System.out.println("[browser] " + r.statusCode() + " " + r.uri());
                } catch (Exception e) {
                    System.out.println("[browser] failed: " + e);
                }
            });
        }
    }
}
