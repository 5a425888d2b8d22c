// Stand-in for yt-dlp: finds a video on the YouTube stand-in and writes its audio to a file or to standard output.
package youtubestub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage (through the script YouTubeStandIn writes): {@code YtDlp <stand-in base URL> [options] <URL>}.
 * The URL is a video link (youtube.com/watch?v=ID, youtu.be/ID) or {@code ytsearch[N]:<query>},
 * of which the first result is fetched. Options: {@code -o <file|->} (default: "<id>.<ext>"),
 * and, accepted as yt-dlp takes them, {@code -q --no-warnings --no-playlist -f <format>
 * --js-runtimes <runtime>}. Exit code 1 when the video is not found, 2 for a bad command line.
 */
public final class YtDlp {
    private static final Set<String> FLAGS = Set.of("-q", "--quiet", "--no-warnings", "--no-playlist");
    private static final Set<String> WITH_VALUE = Set.of("-f", "--format", "--js-runtimes");
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]{11})");

    public static void main(String[] args) throws Exception {
        String base = args[0], output = null, url = null;
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-o") || a.equals("--output")) output = args[++i];
            else if (WITH_VALUE.contains(a)) i++;
            else if (a.startsWith("-") && !FLAGS.contains(a)) fail(2, "yt-dlp: error: no such option: " + a);
            else if (!a.startsWith("-")) url = a;
        }
        if (url == null) fail(2, "yt-dlp: error: You must provide at least one URL.");
        HttpClient http = HttpClient.newHttpClient();
        String id;
        if (url.startsWith("ytsearch")) {
            String query = url.substring(url.indexOf(':') + 1);
            String results = http.send(HttpRequest.newBuilder(URI.create(base + "/results?search_query="
                    + URLEncoder.encode(query, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
            if (results.isBlank()) fail(1, "ERROR: [youtube:search] " + query + ": no results");
            id = results.substring(0, results.indexOf(' '));
        } else {
            Matcher m = VIDEO_ID.matcher(url);
            if (!m.find()) fail(1, "ERROR: Unsupported URL: " + url);
            id = m.group(1);
        }
        HttpResponse<InputStream> video = http.send(HttpRequest.newBuilder(URI.create(base + "/watch?v=" + id)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (video.statusCode() != 200) fail(1, "ERROR: [youtube] " + id + ": Video unavailable");
        String ext = video.headers().firstValue("Content-Type").orElse("audio/webm").replace("audio/", "");
        try (InputStream in = video.body();
             OutputStream out = "-".equals(output) ? System.out : Files.newOutputStream(Path.of(output != null ? output : id + "." + ext))) {
            in.transferTo(out);
        } catch (IOException e) {
            // The reader of standard output went away (the player skipped): nothing more to write.
        }
    }

    private static void fail(int code, String message) {
        System.err.println(message);
        System.exit(code);
    }
}
