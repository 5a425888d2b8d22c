// Stand-in for Spotify (accounts.spotify.com sign-in and token, api.spotify.com currently-playing), told what plays from its console.
package spotifystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: {@code SpotifyStandIn [port 8791]} (0 = any free port), then console lines:
 * {@code play <artist> - <song>}, {@code pause}, {@code stop}, {@code link <client id>} (a refresh
 * token for that app, as a finished sign-in leaves it, for a game that cannot open the sign-in
 * screen), {@code quit}. Sign-in is the authorization-code flow with Basic client credentials;
 * an app is known by the first secret it presents. Access tokens last an hour.
 */
public final class SpotifyStandIn {
    private static final long TOKEN_SECONDS = 3600;
    private final HttpServer server;
    /** App id -> secret. */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /** Code -> {app id, redirect_uri}; refresh token -> app id. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Access token -> expiry (ms). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private volatile String artist = "", song = "";
    private volatile boolean playing;
    private volatile long startedAt;

    private SpotifyStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex);
            } catch (RuntimeException e) {
                System.out.println("[spotify] " + ex.getRequestURI() + ": " + e);
                send(ex, 500, "{\"error\":\"server_error\"}");
            }
        });
        server.start();
    }

    public static SpotifyStandIn start(int port) throws IOException {
        SpotifyStandIn s = new SpotifyStandIn(port);
        System.out.println("[spotify] on " + s.base() + "; launcher settings: -Dpeldalin.spotify.accounts=" + s.base()
                + " -Dpeldalin.spotify.api=" + s.base());
        return s;
    }

    public static void main(String[] args) throws Exception {
        SpotifyStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8791);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) s.command(line.strip());
        s.close();
        System.exit(0);
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    public void command(String line) {
        String[] a = line.split(" ", 2);
        switch (a[0]) {
            case "play" -> {
                int dash = a.length > 1 ? a[1].indexOf(" - ") : -1;
                if (dash < 0) { System.out.println("[spotify] play <artist> - <song>"); return; }
                artist = a[1].substring(0, dash).strip();
                song = a[1].substring(dash + 3).strip();
                playing = true;
                startedAt = System.currentTimeMillis();
                System.out.println("[spotify] playing " + artist + " - " + song);
            }
            case "pause" -> playing = false;
            case "stop" -> { song = ""; artist = ""; playing = false; }
            case "link" -> {
                if (a.length < 2) { System.out.println("[spotify] link <client id>"); return; }
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, a[1].strip());
                System.out.println("[spotify] refresh token for " + a[1].strip() + ": " + refresh);
            }
            default -> System.out.println("[spotify] lines: play <artist> - <song> | pause | stop | link <client id> | quit");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[spotify] " + ex.getRequestMethod() + " " + path);
        switch (path) {
            // The user says yes at once: back to the app's redirect with a code for it.
            case "/authorize" -> {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String client = q.getOrDefault("client_id", ""), redirect = q.getOrDefault("redirect_uri", "");
                if (client.isEmpty() || redirect.isEmpty() || !"code".equals(q.get("response_type"))) {
                    send(ex, 400, "{\"error\":\"invalid_request\"}");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, new String[]{client, redirect});
                ex.getResponseHeaders().set("Location", redirect + "?code=" + code
                        + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : ""));
                ex.sendResponseHeaders(302, -1);
            }
            case "/api/token" -> token(ex);
            case "/v1/me/player/currently-playing" -> {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    // A missing, unknown or expired token all get this one expiry message, where
                    // Spotify words these cases differently.
                    send(ex, 401, "{\"error\":{\"status\":401,\"message\":\"The access token expired\"}}");
                } else if (song.isEmpty()) {
                    ex.sendResponseHeaders(204, -1);
                } else {
                    // The item has only a name and one artist, without Spotify's other fields such
                    // as id, album or duration_ms, and progress_ms keeps growing after pause,
                    // where Spotify's holds still.
                    send(ex, 200, "{\"is_playing\":" + playing + ",\"progress_ms\":" + (System.currentTimeMillis() - startedAt)
                            + ",\"item\":{\"name\":\"" + esc(song) + "\",\"artists\":[{\"name\":\"" + esc(artist) + "\"}]}}");
                }
            }
            default -> send(ex, 404, "{\"error\":{\"status\":404,\"message\":\"Service not found\"}}");
        }
    }

    private void token(HttpExchange ex) throws IOException {
        String[] basic = basic(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (basic == null || !basic[1].equals(apps.computeIfAbsent(basic[0], k -> basic[1]))) {
            send(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String refresh = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            if (c == null || !c[0].equals(basic[0]) || !c[1].equals(f.get("redirect_uri"))) {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid authorization code\"}");
                return;
            }
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, basic[0]);
        } else if (!"refresh_token".equals(f.get("grant_type"))
                || !basic[0].equals(refreshTokens.get(f.getOrDefault("refresh_token", "")))) {
            send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        tokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        // A refresh answer leaves the refresh token out, as Spotify often does.
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_SECONDS
                + ",\"scope\":\"user-read-currently-playing user-read-playback-state\""
                + (refresh != null ? ",\"refresh_token\":\"" + refresh + "\"" : "") + "}");
    }

    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] p = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return p.length == 2 && !p[0].isEmpty() && !p[1].isEmpty() ? p : null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
