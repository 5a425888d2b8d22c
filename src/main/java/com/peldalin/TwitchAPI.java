/*
 * Wraps the Twitch Helix REST endpoints with the JDK HttpClient to send whispers, read the latest
 * follower and stream stats, and create, resolve or cancel two-outcome predictions. Every request
 * carries a bearer token fetched fresh from tokenManager and the client id from config. Responses
 * are read as strings and scanned with indexOf instead of being parsed as JSON. Logins are turned
 * into numeric ids through getUserId, and the bot and broadcaster ids are kept in fields once a
 * lookup finds them. Public methods catch every exception, log it and return null, false, OFFLINE
 * or nothing, so callers never see a throw.
 */
package com.peldalin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client per l'API Helix di Twitch.
 * Gestisce l'invio di messaggi whisper, le previsioni (prediction) e le query sulle utenze.
 */
public class TwitchAPI {

    /**
     * Every request URI is this prefix plus an endpoint path and query string. The setting points
     * it at a local replacement of Helix; read per instance, like the IRC address.
     */
    private final String BASE = System.getProperty("peldalin.twitch.api", "https://api.twitch.tv/helix");

    private final ModConfig        config;
    private final TwitchTokenManager tokenManager;
    private final HttpClient       http;

    /**
     * Null means not resolved yet or the last lookup found nothing, so the next getter call
     * queries /users again; volatile makes a value written on one thread visible to others.
     */
    private volatile String botUserId         = null;
    private volatile String broadcasterUserId = null;

    /**
     * @param config       la configurazione del mod
     * @param tokenManager gestore dei token di autenticazione
     */
    public TwitchAPI(ModConfig config, TwitchTokenManager tokenManager) {
        this.config       = config;
        this.tokenManager = tokenManager;
        // One client per instance, reused for every request this class sends.
        this.http         = HttpClient.newHttpClient();
    }

    /**
     * Invia un messaggio whisper ad un utente Twitch.
     *
     * @param toUsername login dell'utente destinatario
     * @param message    testo del messaggio
     */
    public void sendWhisper(String toUsername, String message) {
        // Sender and recipient ids are resolved first, and either being missing ends the call with
        // a log line before any POST is sent.
        try {
            String fromId = getBotUserId();
            if (fromId == null) {
                PeldaLin.LOGGER.error("[PeldaLin] Impossibile ottenere l'ID del bot per il whisper.");
                return;
            }

            String toId = getUserId(toUsername);
            if (toId == null) {
                PeldaLin.LOGGER.warn("[PeldaLin] Utente '{}' non trovato su Twitch.", toUsername);
                return;
            }

            // Only the two numeric ids go in the query string; the message text travels in the
            // JSON body.
            String url  = BASE + "/whispers?from_user_id=" + fromId + "&to_user_id=" + toId;
            // The message is escaped before it goes into the body, e.g. a"b becomes
            // {"message":"a\"b"}.
            String body = "{\"message\":\"" + escapeJson(message) + "\"}";

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                    .header("Client-Id",     config.getClientId())
                    .header("Content-Type",  "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Both 204 and 200 count as delivered; any other status is logged with the response
            // body and there is no retry.
            if (res.statusCode() == 204 || res.statusCode() == 200) {
                PeldaLin.LOGGER.info("[PeldaLin] Whisper inviato a {}.", toUsername);
            } else {
                PeldaLin.LOGGER.warn("[PeldaLin] Whisper fallito (HTTP {}): {}", res.statusCode(), res.body());
            }

        } catch (Exception e) {
            // Only the exception message is logged; the caller gets no signal that the whisper
            // failed.
            PeldaLin.LOGGER.error("[PeldaLin] Errore whisper: {}", e.getMessage());
        }
    }

    /** Recupera l'ID utente Twitch dal login. */
    private String getUserId(String login) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(BASE + "/users?login=" + URLEncoder.encode(login, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                .header("Client-Id",     config.getClientId())
                .GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // The status code is not checked, so an error body or an empty data array both end up as
        // null through extractJsonId.
        return extractJsonId(res.body());
    }

    /** Recupera e mette in cache l'ID utente del bot. */
    private String getBotUserId() throws Exception {
        // A null result is not a cache hit, so a bot login that is not found is looked up again on
        // every whisper.
        if (botUserId != null) return botUserId;
        botUserId = getUserId(config.getNick());
        return botUserId;
    }

    /** Restituisce (e mette in cache) l'ID utente del broadcaster (canale). */
    public String getBroadcasterId() throws Exception {
        // Public and throwing, unlike the other public methods; the internal callers wrap it in
        // their own try blocks.
        if (broadcasterUserId != null) return broadcasterUserId;
        broadcasterUserId = getUserId(config.getChannel());
        return broadcasterUserId;
    }

    /**
     * Restituisce l'ultimo follower del canale, o null se nessuno.
     * Ritorna array [userId, userName].
     */
    public String[] getLatestFollower() {
        try {
            String bid = getBroadcasterId();
            if (bid == null) return null;
            // first=1 limits the page to a single follower entry, whose fields are scanned below.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(BASE + "/channels/followers?broadcaster_id=" + bid + "&first=1"))
                    .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                    .header("Client-Id",     config.getClientId())
                    .GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) {
                PeldaLin.LOGGER.warn("[PeldaLin] getLatestFollower HTTP {}: {}", res.statusCode(), res.body());
                return null;
            }
            String body = res.body();
            // Matches only compact JSON with no space after the colon; e.g.
            // "user_id":"123","user_name":"Foo" yields {"123","Foo"}, and a missing key returns
            // null.
            String idKey = "\"user_id\":\"";
            int idIdx = body.indexOf(idKey);
            if (idIdx == -1) return null;
            int idStart = idIdx + idKey.length();
            int idEnd = body.indexOf('"', idStart);
            String userId = body.substring(idStart, idEnd);

            String nameKey = "\"user_name\":\"";
            int nameIdx = body.indexOf(nameKey);
            if (nameIdx == -1) return null;
            int nameStart = nameIdx + nameKey.length();
            int nameEnd = body.indexOf('"', nameStart);
            String userName = body.substring(nameStart, nameEnd);

            return new String[]{userId, userName};
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Errore getLatestFollower: {}", e.getMessage());
            return null;
        }
    }

    /** Estrae il primo valore "id" da una risposta JSON Twitch. */
    private String extractJsonId(String json) {
        // The leading quote in the pattern keeps keys such as user_id from matching, e.g.
        // {"data":[{"id":"42","login":"x"}]} yields 42.
        String search = "\"id\":\"";
        int start = json.indexOf(search);
        if (start == -1) return null;
        start += search.length();
        int end = json.indexOf('"', start);
        return end == -1 ? null : json.substring(start, end);
    }

    /** Risultato di {@code /streams}: numero di viewer e URL thumbnail. */
    public record StreamInfo(int viewerCount, String thumbnailUrl) {
        /**
         * Sentinel for offline or failed lookups: viewerCount -1 and an empty thumbnail.
         */
        public static final StreamInfo OFFLINE = new StreamInfo(-1, "");
    }

    /**
     * Recupera viewer count + thumbnail in una sola chiamata.
     * Restituisce {@link StreamInfo#OFFLINE} se il canale è offline o si verifica un errore.
     */
    public StreamInfo getStreamInfo(String channel) {
        try {
            // An offline channel returns an empty data array, so viewer_count is absent, count
            // stays -1 and OFFLINE is returned.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(BASE + "/streams?user_login=" + URLEncoder.encode(channel, StandardCharsets.UTF_8)))
                    .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                    .header("Client-Id",     config.getClientId())
                    .GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return StreamInfo.OFFLINE;
            String body = res.body();

            int count = -1;
            String countKey = "\"viewer_count\":";
            int ci = body.indexOf(countKey);
            if (ci != -1) {
                // Reads only plain digits right after the colon, e.g. "viewer_count":57, gives 57;
                // a space or sign leaves s equal to e, and a value too large for int throws inside
                // parseInt and ends in the catch as OFFLINE.
                int s = ci + countKey.length(), e = s;
                while (e < body.length() && Character.isDigit(body.charAt(e))) e++;
                if (s != e) count = Integer.parseInt(body.substring(s, e));
            }
            if (count < 0) return StreamInfo.OFFLINE;

            String thumb = "";
            String thumbKey = "\"thumbnail_url\":\"";
            int ti = body.indexOf(thumbKey);
            // A missing thumbnail leaves the empty string but still returns the viewer count.
            if (ti != -1) {
                int ts = ti + thumbKey.length();
                int te = body.indexOf('"', ts);
                if (te != -1) thumb = body.substring(ts, te);
            }
            return new StreamInfo(count, thumb);
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Errore getStreamInfo: {}", e.getMessage());
            return StreamInfo.OFFLINE;
        }
    }

    /**
     * Recupera il viewer count attuale del canale. Restituisce -1 se offline o errore.
     */
    @Deprecated
    public int getViewerCount(String channel) {
        // Performs the full /streams request and discards the thumbnail.
        return getStreamInfo(channel).viewerCount();
    }

    /** Escape minimale per stringhe JSON (backslash + virgolette). */
    private String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would be doubled as well, leaving the quote unescaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Risultato di {@link #createPrediction}: prediction id + outcome ids. */
    public record PredictionInfo(String predictionId, String outcome1Id, String outcome2Id) {}

    /**
     * Crea una prediction con due esiti. Ritorna null se fallisce (es. broadcaster non
     * affiliate/partner, token senza scope).
     *
     * @param windowSeconds durata della finestra di voto (30..1800)
     */
    public PredictionInfo createPrediction(String title, String outcome1, String outcome2, int windowSeconds) {
        try {
            String bid = getBroadcasterId();
            if (bid == null) return null;

            // Il titolo viene troncato a 45 caratteri
            if (title.length() > 45) title = title.substring(0, 45);
            // The window is clamped to 30..1800, e.g. 10 becomes 30, 5000 becomes 1800 and 120
            // stays 120.
            String body = "{"
                    + "\"broadcaster_id\":\"" + bid + "\","
                    + "\"title\":\"" + escapeJson(title) + "\","
                    + "\"outcomes\":[{\"title\":\"" + escapeJson(outcome1) + "\"},{\"title\":\"" + escapeJson(outcome2) + "\"}],"
                    + "\"prediction_window\":" + Math.max(30, Math.min(1800, windowSeconds))
                    + "}";

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(BASE + "/predictions"))
                    .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                    .header("Client-Id",     config.getClientId())
                    .header("Content-Type",  "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) {
                PeldaLin.LOGGER.warn("[PeldaLin] createPrediction HTTP {}: {}", res.statusCode(), res.body());
                // 401 and 403 get an extra log line naming the required scope and channel status.
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    PeldaLin.LOGGER.warn("[PeldaLin] Predictions non autorizzate — serve ri-autorizzare il token (scope channel:manage:predictions) e canale affiliate/partner.");
                }
                return null;
            }
            // The first three id values are taken in order of appearance, and fewer than three
            // returns null even after a 200.
            List<String> ids = extractAllIds(res.body(), 3);
            if (ids.size() < 3) return null;
            // ids[0] = prediction id, ids[1] = outcome 1, ids[2] = outcome 2
            return new PredictionInfo(ids.get(0), ids.get(1), ids.get(2));
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Errore createPrediction: {}", e.getMessage());
            return null;
        }
    }

    /** Marca la prediction come RESOLVED col winning_outcome_id specificato. */
    public boolean resolvePrediction(String predictionId, String winningOutcomeId) {
        // The winning id must be one of the outcome ids returned by createPrediction.
        return patchPrediction(predictionId, "RESOLVED", winningOutcomeId);
    }

    /** Marca la prediction come CANCELED. */
    public boolean cancelPrediction(String predictionId) {
        // Passing null leaves winning_outcome_id out of the body.
        return patchPrediction(predictionId, "CANCELED", null);
    }

    /**
     * Shared by resolve and cancel; returns true only on HTTP 200, and false when the broadcaster
     * id is missing, on any other status, or on an exception.
     */
    private boolean patchPrediction(String predictionId, String status, String winningOutcomeId) {
        try {
            String bid = getBroadcasterId();
            if (bid == null) return false;

            String body = "{"
                    + "\"broadcaster_id\":\"" + bid + "\","
                    + "\"id\":\""             + predictionId + "\","
                    + "\"status\":\""         + status + "\""
                    + (winningOutcomeId != null ? ",\"winning_outcome_id\":\"" + winningOutcomeId + "\"" : "")
                    + "}";

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(BASE + "/predictions"))
                    .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                    .header("Client-Id",     config.getClientId())
                    .header("Content-Type",  "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() == 200) return true;
            PeldaLin.LOGGER.warn("[PeldaLin] patchPrediction({}) HTTP {}: {}", status, res.statusCode(), res.body());
            return false;
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Errore patchPrediction: {}", e.getMessage());
            return false;
        }
    }

    /** Estrae fino a {@code maxCount} valori dai campi "id" in ordine di apparizione. */
    private java.util.List<String> extractAllIds(String json, int maxCount) {
        // Returns fewer than maxCount values, possibly none, when the text holds fewer matches.
        java.util.List<String> out = new java.util.ArrayList<>();
        String key = "\"id\":\"";
        int from = 0;
        while (out.size() < maxCount) {
            int i = json.indexOf(key, from);
            if (i == -1) break;
            int s = i + key.length();
            int e = json.indexOf('"', s);
            if (e == -1) break;
            out.add(json.substring(s, e));
            // Restarting at the closing quote makes the next search begin after the value just
            // read, so no id is returned twice.
            from = e;
        }
        return out;
    }
}
