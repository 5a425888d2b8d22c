package com.peldalin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.Util;

/**
 * Token OAuth di Twitch per lo streamer o per il bot (flusso "authorization code").
 *
 * initialize() reuses the saved tokens when Twitch still accepts them, refreshes them when it
 * does not, and only when neither works opens the browser on Twitch's authorize page. Twitch then
 * sends the browser back to a listener on localhost with a one-time code, which is exchanged for
 * the token pair and saved in ModConfig. Called off the main thread, since the browser step can
 * wait for the user for minutes.
 */
public class TwitchTokenManager {

    /**
     * OAuth base URL; the system property points it at a local replacement of Twitch. Read per
     * manager, so one made after the setting changes uses the new one.
     */
    private final String AUTH_BASE =
            System.getProperty("peldalin.twitch.auth", "https://id.twitch.tv/oauth2");
    /** Must match the redirect URL registered for the app on dev.twitch.tv/console. */
    private static final int REDIRECT_PORT = 3000;
    private static final String REDIRECT_URI = "http://localhost:" + REDIRECT_PORT;
    // IRC chat, follower poll, whispers and predictions; the bot only reads and writes chat.
    private static final String SCOPES =
            "chat:read chat:edit moderator:read:followers user:manage:whispers channel:manage:predictions";
    private static final String BOT_SCOPES = "chat:read chat:edit";
    private static final long LOGIN_TIMEOUT_MIN = 5;

    private final ModConfig config;
    private final boolean bot;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private volatile String accessToken = "";
    /** Wall-clock ms after which the token is refreshed before use; 0 = unknown. */
    private volatile long expiresAt = 0;

    public TwitchTokenManager(ModConfig config) {
        this(config, false);
    }

    public TwitchTokenManager(ModConfig config, boolean bot) {
        this.config = config;
        this.bot = bot;
    }

    public void initialize() throws Exception {
        accessToken = config.getAccessToken(bot);
        if (!accessToken.isEmpty() && validate()) {
            PeldaLin.LOGGER.info("[PeldaLin] Token Twitch{} salvato ancora valido.", who());
            return;
        }
        refreshAccessToken();
    }

    /**
     * The raw token, without the "oauth:" prefix IRC wants. Twitch tokens last a few hours, so a
     * stream longer than that gets a refreshed one here before Helix starts answering 401.
     */
    public synchronized String getAccessToken() throws IOException {
        if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) refreshAccessToken();
        return accessToken;
    }

    /** Uses the refresh token; when there is none or Twitch refuses it, asks the user again. */
    public synchronized void refreshAccessToken() throws IOException {
        String refresh = config.getRefreshToken(bot);
        if (!refresh.isEmpty()) {
            String body = postToken("grant_type=refresh_token&refresh_token=" + enc(refresh));
            if (body != null) {
                PeldaLin.LOGGER.info("[PeldaLin] Token Twitch{} rinnovato.", who());
                return;
            }
            PeldaLin.LOGGER.warn("[PeldaLin] Refresh token{} rifiutato, serve una nuova autorizzazione.", who());
        }
        authorize();
    }

    /** GET /validate answers 200 for a live token and tells how many seconds it has left. */
    private boolean validate() {
        try {
            HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(AUTH_BASE + "/validate"))
                    .header("Authorization", "OAuth " + accessToken)
                    .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return false;
            setExpiry(jsonValue(res.body(), "expires_in"));
            return true;
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Validazione token{} fallita: {}", who(), e.getMessage());
            return false;
        }
    }

    private void authorize() throws IOException {
        String state = UUID.randomUUID().toString();
        CompletableFuture<Map<String, String>> answer = new CompletableFuture<>();
        // Loopback only: the code must not be catchable from the network.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), REDIRECT_PORT), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean ok = q.containsKey("code") && state.equals(q.get("state"));
            byte[] page = (ok ? "PeldaLin: autorizzazione completata, puoi chiudere questa pagina."
                              : "PeldaLin: autorizzazione non riuscita.").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(ok ? 200 : 400, page.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(page); }
            // Stray requests (a favicon, a wrong state) are answered but do not end the wait,
            // unless Twitch reports an error such as the user pressing "Cancel".
            if (ok || q.containsKey("error")) answer.complete(q);
        });
        server.start();
        try {
            String url = AUTH_BASE + "/authorize?response_type=code"
                    + "&client_id=" + enc(config.getClientId())
                    + "&redirect_uri=" + enc(REDIRECT_URI)
                    + "&scope=" + enc(bot ? BOT_SCOPES : SCOPES)
                    + "&state=" + state
                    // Forces the login page, otherwise the browser's streamer session would
                    // silently authorize the streamer's account as the bot.
                    + (bot ? "&force_verify=true" : "");
            PeldaLin.LOGGER.info("[PeldaLin] Autorizzazione Twitch{}: se il browser non si apre, visita {}", who(), url);
            Util.getPlatform().openUri(url);
            Map<String, String> q;
            try {
                q = answer.get(LOGIN_TIMEOUT_MIN, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new IOException("nessuna risposta dal browser entro " + LOGIN_TIMEOUT_MIN + " minuti");
            }
            if (!q.containsKey("code")) throw new IOException("autorizzazione negata: " + q.get("error"));
            String body = postToken("grant_type=authorization_code&code=" + enc(q.get("code"))
                    + "&redirect_uri=" + enc(REDIRECT_URI));
            if (body == null) throw new IOException("scambio del codice rifiutato da Twitch");
            PeldaLin.LOGGER.info("[PeldaLin] Autorizzazione Twitch{} completata.", who());
        } finally {
            server.stop(0);
        }
    }

    /**
     * POST /token with the app credentials plus the given grant; on 200 stores and saves the new
     * pair (Twitch may hand out a new refresh token) and returns the body, else null.
     */
    private String postToken(String grant) throws IOException {
        String form = "client_id=" + enc(config.getClientId())
                + "&client_secret=" + enc(config.getClientSecret()) + "&" + grant;
        HttpResponse<String> res;
        try {
            res = http.send(HttpRequest.newBuilder(URI.create(AUTH_BASE + "/token"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrotto");
        }
        String access = res.statusCode() == 200 ? jsonValue(res.body(), "access_token") : null;
        if (access == null || access.isEmpty()) return null;
        String refresh = jsonValue(res.body(), "refresh_token");
        accessToken = access;
        setExpiry(jsonValue(res.body(), "expires_in"));
        config.saveTokens(bot, access, refresh != null ? refresh : config.getRefreshToken(bot));
        return res.body();
    }

    /** One minute of margin, so a token is never sent in its last seconds. */
    private void setExpiry(String seconds) {
        try {
            expiresAt = System.currentTimeMillis() + (Long.parseLong(seconds) - 60) * 1000L;
        } catch (Exception e) {
            expiresAt = 0;
        }
    }

    /**
     * Value of "key" in a flat JSON answer, quoted or not (expires_in is a number); null if the
     * key is absent. Twitch's token answers are flat, so no JSON parser is needed.
     */
    private static String jsonValue(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return null;
        i = json.indexOf(':', i) + 1;
        while (i < json.length() && json.charAt(i) == ' ') i++;
        if (i < json.length() && json.charAt(i) == '"') return json.substring(i + 1, json.indexOf('"', i + 1));
        int end = i;
        while (end < json.length() && ",}] ".indexOf(json.charAt(end)) < 0) end++;
        return json.substring(i, end);
    }

    /** The parameters of a redirect's query string; SpotifyManager's sign-in reads its redirect with it too. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String who() {
        return bot ? " (bot)" : "";
    }
}
