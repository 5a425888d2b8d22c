package com.peldalin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Spotify Jukebox — collegamento all'account Spotify (brano in ascolto) e archivio delle
 * impostazioni audio YouTube (API key, percorsi di yt-dlp, ffmpeg e Node.js, volumi).
 *
 * All static: the setup screens, the jukebox and TwitchIRCClient's !nowplaying read the same
 * state. Everything is kept in one properties file, so "Disconnetti" (which deletes it) resets
 * both the Spotify link and the audio settings.
 */
public final class SpotifyManager {

    /**
     * Real hosts by default; a system property points them at a local replacement. Read at each
     * use, so a replacement started after the game is reached too.
     */
    private static String accounts() { return System.getProperty("peldalin.spotify.accounts", "https://accounts.spotify.com"); }
    private static String api()      { return System.getProperty("peldalin.spotify.api", "https://api.spotify.com"); }
    /**
     * Spotify accepts only redirect URIs registered in the app's dashboard, so port and path are
     * fixed; loopback as an IP literal because Spotify no longer accepts "localhost".
     */
    private static final int    REDIRECT_PORT = 8888;
    private static final String REDIRECT_URI  = "http://127.0.0.1:" + REDIRECT_PORT + "/callback";
    private static final String SCOPE         = "user-read-currently-playing user-read-playback-state";
    private static final long   POLL_MS       = 5000;

    /** Brano in ascolto su Spotify; "" quando non suona nulla o l'account non è collegato. */
    public static volatile String  currentSong   = "";
    public static volatile String  currentArtist = "";
    public static volatile boolean isPlaying     = false;

    private static final Properties settings = new Properties();
    private static final HttpClient http     = HttpClient.newHttpClient();
    private static Thread     poller;
    /** The redirect listener of the sign-in in progress; a new sign-in closes the old one. */
    private static HttpServer listener;
    /** Last poll error logged, so a dead connection is reported once instead of every 5 s. */
    private static String     lastError = "";

    private SpotifyManager() {}

    public static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve("peldalin_spotify.properties");
    }

    /**
     * Called from the mod constructor on both sides: it only reads the file and starts the
     * poller, which does nothing until an account is linked.
     */
    public static synchronized void init() {
        Path path = configPath();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                settings.load(r);
            } catch (Exception e) {
                PeldaLin.LOGGER.error("[PeldaLin] Errore lettura impostazioni Spotify: {}", e.getMessage());
            }
        }
        if (poller == null) {
            poller = new Thread(SpotifyManager::pollLoop, "PeldaLin-SpotifyPoller");
            poller.setDaemon(true);
            poller.start();
        }
    }

    // ── Impostazioni ──────────────────────────────────────────────────────
    static String setting(String key) { return settings.getProperty(key, ""); }

    /** Every change writes the whole file, so what is on disk always matches what is shown. */
    static synchronized void setSetting(String key, String value) {
        settings.setProperty(key, value == null ? "" : value);
        save();
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(configPath().getParent());
            try (Writer w = Files.newBufferedWriter(configPath(), StandardCharsets.UTF_8)) {
                settings.store(w, "PeldaLin - Spotify e YouTube Audio");
            }
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore salvataggio impostazioni Spotify: {}", e.getMessage());
        }
    }

    public static String getClientId()     { return setting("spotify.clientId"); }
    public static String getClientSecret() { return setting("spotify.clientSecret"); }
    public static String getYoutubeApiKey() { return setting("youtube.apiKey"); }
    public static String getYtDlpPath()    { return setting("youtube.ytDlpPath"); }
    public static String getFfmpegPath()   { return setting("youtube.ffmpegPath"); }
    public static String getNodePath()     { return setting("youtube.nodePath"); }
    public static void setYoutubeApiKey(String v) { setSetting("youtube.apiKey", v); }
    public static void setYtDlpPath(String v)     { setSetting("youtube.ytDlpPath", v); }
    public static void setFfmpegPath(String v)    { setSetting("youtube.ffmpegPath", v); }
    public static void setNodePath(String v)      { setSetting("youtube.nodePath", v); }

    /**
     * Tokens belong to one app: new credentials drop them, so the next sign-in asks Spotify again;
     * "" , "" (disconnect) therefore also unlinks the account.
     */
    public static synchronized void setCredentials(String clientId, String clientSecret) {
        if (!clientId.equals(getClientId()) || !clientSecret.equals(getClientSecret())) {
            settings.remove("spotify.accessToken");
            settings.remove("spotify.refreshToken");
            settings.remove("spotify.expiresAt");
        }
        settings.setProperty("spotify.clientId", clientId);
        settings.setProperty("spotify.clientSecret", clientSecret);
        save();
        if (!isAuthenticated()) clearNowPlaying();
    }

    /** The refresh token is what lets the poller keep going, so it is what "linked" means. */
    public static boolean isAuthenticated() {
        return !getClientId().isEmpty() && !getClientSecret().isEmpty()
            && !setting("spotify.refreshToken").isEmpty();
    }

    // ── OAuth (authorization code) ───────────────────────────────────────
    /**
     * Opens Spotify's consent page in the browser and waits up to 5 minutes for the redirect on
     * the local listener. Runs on its own thread; the callbacks run on that thread too.
     */
    public static void startOAuth(Runnable onSuccess, Consumer<String> onError) {
        Thread t = new Thread(() -> {
            try {
                authorize();
                PeldaLin.LOGGER.info("[PeldaLin] Spotify collegato.");
                onSuccess.run();
            } catch (Exception e) {
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                String msg = cause instanceof TimeoutException ? "tempo scaduto"
                    : cause.getMessage() != null ? cause.getMessage() : cause.toString();
                PeldaLin.LOGGER.warn("[PeldaLin] Autorizzazione Spotify fallita: {}", msg);
                onError.accept(msg);
            }
        }, "PeldaLin-SpotifyOAuth");
        t.setDaemon(true);
        t.start();
    }

    private static void authorize() throws Exception {
        // The state ties the redirect to this request, so a stale or forged callback is refused.
        String state = UUID.randomUUID().toString();
        CompletableFuture<String> code = new CompletableFuture<>();
        HttpServer server;
        synchronized (SpotifyManager.class) {
            if (listener != null) listener.stop(0);
            listener = server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), REDIRECT_PORT), 0);
        }
        server.createContext("/callback", ex -> {
            Map<String, String> q = TwitchTokenManager.query(ex.getRequestURI().getRawQuery());
            boolean ok = state.equals(q.get("state")) && q.containsKey("code");
            String error = q.getOrDefault("error", "risposta non valida");
            byte[] page = (ok ? "PeldaLin: Spotify collegato! Puoi chiudere questa finestra."
                              : "PeldaLin: autorizzazione Spotify non riuscita (" + error + ").")
                .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(ok ? 200 : 400, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            if (ok) code.complete(q.get("code"));
            else code.completeExceptionally(new IOException(error));
        });
        server.start();
        try {
            Util.getPlatform().openUri(URI.create(accounts() + "/authorize?client_id=" + enc(getClientId())
                + "&response_type=code&redirect_uri=" + enc(REDIRECT_URI)
                + "&scope=" + enc(SCOPE) + "&state=" + state));
            String c = code.get(5, TimeUnit.MINUTES);
            tokenRequest("grant_type=authorization_code&code=" + enc(c) + "&redirect_uri=" + enc(REDIRECT_URI));
        } finally {
            server.stop(0);
        }
    }

    /** Token endpoint, with the app's credentials as Basic auth as Spotify requires. */
    private static void tokenRequest(String form) throws Exception {
        String basic = Base64.getEncoder().encodeToString(
            (getClientId() + ":" + getClientSecret()).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(accounts() + "/api/token"))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IOException("token HTTP " + res.statusCode());
        Object json = json(res.body());
        Object access = at(json, "access_token");
        if (access == null) throw new IOException("token mancante nella risposta");
        Object expires = at(json, "expires_in");
        synchronized (SpotifyManager.class) {
            settings.setProperty("spotify.accessToken", access.toString());
            // A refresh answer may leave the refresh token out: the old one stays valid then.
            Object refresh = at(json, "refresh_token");
            if (refresh != null) settings.setProperty("spotify.refreshToken", refresh.toString());
            long secs = expires instanceof Number n ? n.longValue() : 3600;
            settings.setProperty("spotify.expiresAt", String.valueOf(System.currentTimeMillis() + secs * 1000));
            save();
        }
    }

    // ── Brano in ascolto ─────────────────────────────────────────────────
    private static void pollLoop() {
        while (true) {
            if (isAuthenticated()) poll(); else clearNowPlaying();
            try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { return; }
        }
    }

    private static void poll() {
        try {
            // Refreshed a minute early, so a request never goes out with a token about to expire.
            long expiresAt = parseLong(setting("spotify.expiresAt"));
            if (System.currentTimeMillis() > expiresAt - 60_000) {
                tokenRequest("grant_type=refresh_token&refresh_token=" + enc(setting("spotify.refreshToken")));
            }
            HttpResponse<String> res = http.send(HttpRequest.newBuilder(
                    URI.create(api() + "/v1/me/player/currently-playing"))
                    .header("Authorization", "Bearer " + setting("spotify.accessToken")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() == 401) {
                // Token revoked or expired early: the next round refreshes it.
                setSetting("spotify.expiresAt", "0");
                return;
            }
            // 204 (or an empty body) means nothing is playing on any device.
            if (res.statusCode() == 204 || res.statusCode() == 200 && res.body().isBlank()) {
                clearNowPlaying();
                lastError = "";
                return;
            }
            if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode());
            Object json = json(res.body());
            Object name = at(json, "item", "name");
            List<String> artists = new ArrayList<>();
            if (at(json, "item", "artists") instanceof List<?> list) {
                for (Object a : list) if (at(a, "name") != null) artists.add(at(a, "name").toString());
            }
            currentSong   = name == null ? "" : name.toString();
            currentArtist = String.join(", ", artists);
            isPlaying     = Boolean.TRUE.equals(at(json, "is_playing"));
            lastError = "";
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage());
            if (!msg.equals(lastError)) PeldaLin.LOGGER.warn("[PeldaLin] Spotify non raggiungibile: {}", msg);
            lastError = msg;
        }
    }

    private static void clearNowPlaying() {
        currentSong = "";
        currentArtist = "";
        isPlaying = false;
    }

    // ── Utility ─────────────────────────────────────────────────────────
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }


    /**
     * Walks parsed JSON: a String step enters an object member, an Integer step an array element.
     * Null when a step is missing, so callers need no checks in between.
     */
    static Object at(Object node, Object... path) {
        for (Object step : path) {
            if (node instanceof Map<?, ?> m) node = m.get(step);
            else if (node instanceof List<?> l && step instanceof Integer i && i < l.size()) node = l.get(i);
            else return null;
        }
        return node;
    }

    /**
     * Minimal JSON reader (objects → Map, arrays → List, numbers → Double). The answers are
     * nested (a track's name sits next to its album's and artists' names), which a plain indexOf
     * scan would mix up. Malformed input throws, and callers treat that as a failed request.
     */
    static Object json(String s) {
        return value(s, new int[]{0});
    }

    private static Object value(String s, int[] p) {
        skipWs(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new HashMap<>();
            p[0]++;
            skipWs(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skipWs(s, p);
                String key = string(s, p);
                skipWs(s, p);
                p[0]++; // ':'
                m.put(key, value(s, p));
                skipWs(s, p);
                if (s.charAt(p[0]++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skipWs(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skipWs(s, p);
                if (s.charAt(p[0]++) == ']') return l;
            }
        }
        if (c == '"') return string(s, p);
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String word = s.substring(start, p[0]);
        return switch (word) {
            case "true"  -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            case "null"  -> null;
            default      -> Double.valueOf(word);
        };
    }

    private static String string(String s, int[] p) {
        StringBuilder sb = new StringBuilder();
        p[0]++; // opening quote
        for (char c; (c = s.charAt(p[0]++)) != '"'; ) {
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(p[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                default  -> sb.append(e);
            }
        }
        return sb.toString();
    }

    private static void skipWs(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }
}
