// Stand-in for YouTube (the Data API's search, the site's search and its videos) over a local folder of audio files.
package youtubestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Usage: {@code YouTubeStandIn <audio folder> [port 8790]} (0 = any free port). Each audio file in
 * the folder is a video: its title is the file name without the extension, its id 11 characters of
 * the name's hash. A search ranks titles by how many words of the query they contain. It writes
 * the yt-dlp stand-in for itself as {@code <folder>/yt-dlp} and prints the settings to use.
 */
public final class YouTubeStandIn {
    private static final List<String> AUDIO = List.of("mp3", "wav", "ogg", "opus", "m4a", "flac", "webm", "aac");
    private final Path folder;
    private final HttpServer server;

    private YouTubeStandIn(Path folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex);
            } catch (RuntimeException e) {
                System.out.println("[youtube] " + ex.getRequestURI() + ": " + e);
                send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static YouTubeStandIn start(Path folder, int port) throws IOException {
        YouTubeStandIn yt = new YouTubeStandIn(folder.toAbsolutePath(), port);
        System.out.println("[youtube] " + yt.videos().size() + " videos from " + yt.folder + " on " + yt.base());
        System.out.println("[youtube] launcher setting: -Dpeldalin.youtube.api=" + yt.base() + "/youtube/v3");
        System.out.println("[youtube] yt-dlp path for PeldaLin Audio: " + yt.writeYtDlp());
        return yt;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8790);
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    /**
     * yt-dlp is a program the mod runs, so its stand-in is one too: a script that starts YtDlp
     * with this server's address, on the Java and classes this stand-in runs from.
     */
    public Path writeYtDlp() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classes;
        try {
            classes = Path.of(YtDlp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Path script = folder.resolve("yt-dlp");
        Files.writeString(script, "#!/bin/sh\n# Stand-in for yt-dlp: fetches from the YouTube stand-in at " + base() + "\n"
                + "exec '" + java + "' -cp '" + classes + "' youtubestub.YtDlp " + base() + " \"$@\"\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        return script;
    }

    private record Video(String id, String title, Path file) {}

    /** Read on every request, so files dropped into the folder are found at once. */
    private List<Video> videos() {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> Files.isRegularFile(f) && AUDIO.contains(extension(f)))
                    .map(f -> {
                        String name = f.getFileName().toString();
                        return new Video(id(name), name.substring(0, name.lastIndexOf('.')), f);
                    })
                    .sorted(Comparator.comparing(Video::title)).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static String extension(Path f) {
        String n = f.getFileName().toString();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String id(String name) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(h).substring(0, 11);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Best match first; titles that share no word with the query are left out. */
    private List<Video> search(String query, int max) {
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).toList();
        Map<Video, Long> score = new HashMap<>();
        for (Video v : videos()) {
            String t = v.title().toLowerCase(Locale.ROOT);
            long s = words.stream().filter(t::contains).count();
            if (s > 0) score.put(v, s);
        }
        return score.keySet().stream()
                .sorted(Comparator.comparing((Video v) -> -score.get(v)).thenComparing(Video::title))
                .limit(max).toList();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        System.out.println("[youtube] " + ex.getRequestMethod() + " " + path + (q.isEmpty() ? "" : " " + q));
        switch (path) {
            // The Data API: a key is required; titles come HTML-escaped, as Google sends them.
            case "/youtube/v3/search" -> {
                if (q.getOrDefault("key", "").isEmpty()) {
                    json(ex, 403, "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}");
                    return;
                }
                StringBuilder items = new StringBuilder();
                for (Video v : search(q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("maxResults", "5")))) {
                    if (!items.isEmpty()) items.append(',');
                    items.append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"")
                            .append(v.id()).append("\"},\"snippet\":{\"title\":\"").append(jsonText(html(v.title()))).append("\"}}");
                }
                json(ex, 200, "{\"kind\":\"youtube#searchListResponse\",\"items\":[" + items + "]}");
            }
            // The site's own search (what yt-dlp's "ytsearch" reads): one "<id> <title>" a line.
            case "/results" -> {
                StringBuilder out = new StringBuilder();
                for (Video v : search(q.getOrDefault("search_query", ""), 20)) out.append(v.id()).append(' ').append(v.title()).append('\n');
                send(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A video: its audio file.
            case "/watch" -> {
                Video v = videos().stream().filter(x -> x.id().equals(q.get("v"))).findFirst().orElse(null);
                if (v == null) {
                    send(ex, 404, "text/plain", "Video unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "audio/" + extension(v.file()));
                ex.sendResponseHeaders(200, Files.size(v.file()));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(v.file(), out);
                } catch (IOException e) {
                    // The player stopped (skip): it closed the connection mid-file.
                }
            }
            default -> send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String jsonText(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
