// Stand-in for Twitch's web side: OAuth sign-in (id.twitch.tv/oauth2), the Helix API (api.twitch.tv/helix) and stream previews.
package twitchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Answers compact JSON, as Twitch does (the mod finds values with indexOf). */
final class Api {
    private static final long TOKEN_SECONDS = 4 * 3600;
    /**
     * Previews are PNG under a .png name, where Twitch's thumbnail URLs end in .jpg.
     */
    private static final Pattern PREVIEW = Pattern.compile("/previews/live_user_(\\w+)-(\\d+)x(\\d+)\\.png");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the user allowed an app: its client id, the scopes (space separated) and where the code went. */
    private record Grant(String client, String scopes, String redirect) {}
    private record Token(Grant grant, String refresh, long expiresAt) {}

    private final TwitchStandIn twitch;
    private final HttpServer server;
    // client id -> secret: an app is known from the first secret it presents
    private final Map<String, String> apps = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();

    Api(TwitchStandIn twitch, int port) throws IOException {
        this.twitch = twitch;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex);
            } catch (RuntimeException e) {
                twitch.log("[twitch] " + ex.getRequestURI() + ": " + e);
                send(ex, 500, "{\"error\":\"Internal Server Error\",\"status\":500,\"message\":\"\"}");
            }
        });
        server.start();
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void close() { server.stop(0); }

    synchronized boolean tokenValid(String access) { return token(access) != null; }

    private Token token(String access) {
        Token t = tokens.get(access);
        return t != null && t.expiresAt > System.currentTimeMillis() ? t : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/oauth2/")) q.putAll(form(body));
            else q.put("", List.of(body));
        }
        Matcher preview = PREVIEW.matcher(path);
        if (preview.matches()) preview(ex, preview);
        else if (path.equals("/oauth2/authorize")) authorize(ex, q);
        else if (path.startsWith("/oauth2/")) send(ex, oauth(path.substring(8), q, ex.getRequestHeaders().getFirst("Authorization")));
        else if (path.startsWith("/helix/")) send(ex, helix(ex, path.substring(6), q));
        else send(ex, 404, "{\"error\":\"Not Found\",\"status\":404,\"message\":\"\"}");
    }

    // ── OAuth ──

    /** No login page: the browser is taken to be signed in and the user to press "Authorize". */
    private synchronized void authorize(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        String client = one(q, "client_id"), redirect = one(q, "redirect_uri");
        if (client.isEmpty() || redirect.isEmpty()) {
            send(ex, 400, "{\"status\":400,\"message\":\"missing client_id or redirect_uri\"}");
            return;
        }
        String state = q.containsKey("state") ? "&state=" + enc(one(q, "state")) : "";
        String answer;
        if (!one(q, "response_type").equals("code")) {
            answer = "error=unsupported_response_type";
        } else {
            String code = random(30);
            codes.put(code, new Grant(client, one(q, "scope"), redirect));
            answer = "code=" + code + "&scope=" + enc(one(q, "scope"));
            twitch.log("[twitch] sign-in: app " + client + " authorized for " + one(q, "scope"));
        }
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer + state);
        ex.sendResponseHeaders(302, -1);
    }

    private synchronized Object[] oauth(String what, Map<String, List<String>> q, String auth) {
        String client = one(q, "client_id");
        switch (what) {
            case "validate" -> {
                String access = auth == null ? "" : auth.replaceFirst("^(OAuth|Bearer) ", "");
                Token t = token(access);
                if (t == null) return err(401, "invalid access token");
                // Twitch's validate answer also carries login and user_id; tokens here belong to
                // no user, so only the app, its scopes and the seconds left are given.
                return ok("{\"client_id\":\"" + t.grant.client + "\",\"scopes\":" + scopes(t.grant)
                        + ",\"expires_in\":" + (t.expiresAt - System.currentTimeMillis()) / 1000 + "}");
            }
            case "revoke" -> {
                Token t = token(one(q, "token"));
                if (t == null || !t.grant.client.equals(client)) return err(400, "Invalid token");
                tokens.remove(one(q, "token"));
                twitch.irc.revoked(one(q, "token"));
                twitch.log("[twitch] token of app " + client + " revoked");
                return new Object[]{200, ""};
            }
            case "token" -> {
                if (client.isEmpty()) return err(400, "missing client id");
                String secret = apps.putIfAbsent(client, one(q, "client_secret"));
                if (secret != null && !secret.equals(one(q, "client_secret"))) return err(403, "invalid client secret");
                Grant g;
                String refresh;
                if (one(q, "grant_type").equals("authorization_code")) {
                    g = codes.remove(one(q, "code"));
                    if (g == null || !g.client.equals(client) || !g.redirect.equals(one(q, "redirect_uri")))
                        return err(400, "Invalid authorization code");
                    refresh = random(50);
                    refreshTokens.put(refresh, g);
                } else if (one(q, "grant_type").equals("refresh_token")) {
                    refresh = one(q, "refresh_token");
                    g = refreshTokens.get(refresh);
                    if (g == null || !g.client.equals(client)) return err(400, "Invalid refresh token");
                    // A refreshed pair replaces the access token it came from.
                    tokens.values().removeIf(t -> t.refresh.equals(refresh));
                } else {
                    return err(400, "Invalid grant type");
                }
                String access = random(30);
                tokens.put(access, new Token(g, refresh, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
                twitch.log("[twitch] token issued to app " + client + " (" + one(q, "grant_type") + ")");
                return ok("{\"access_token\":\"" + access + "\",\"expires_in\":" + TOKEN_SECONDS + ",\"refresh_token\":\""
                        + refresh + "\",\"scope\":" + scopes(g) + ",\"token_type\":\"bearer\"}");
            }
            default -> { return new Object[]{404, "{\"status\":404,\"message\":\"\"}"}; }
        }
    }

    // ── Helix ──

    private Object[] helix(HttpExchange ex, String path, Map<String, List<String>> q) {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        Grant g;
        synchronized (this) {
            Token t = bearer == null ? null : token(bearer.replaceFirst("^Bearer ", ""));
            if (t == null) return err(401, "Invalid OAuth token");
            g = t.grant;
        }
        if (!g.client.equals(ex.getRequestHeaders().getFirst("Client-Id"))) return err(401, "Client ID and OAuth token do not match");
        switch (ex.getRequestMethod() + " " + path) {
            // Only users named by login or id come back: with neither given the list is empty,
            // where Twitch answers with the user the token belongs to.
            case "GET /users" -> {
                List<String> data = new ArrayList<>();
                for (String login : q.getOrDefault("login", List.of())) data.add(user(twitch.user(login)));
                for (String id : q.getOrDefault("id", List.of())) {
                    String login = twitch.loginById(id);
                    if (login != null) data.add(user(login));
                }
                return ok("{\"data\":[" + String.join(",", data) + "]}");
            }
            // Only user_login is read; user_id, game_id and the other filters are ignored, and
            // with none given the list is empty, where Twitch lists the top live streams.
            case "GET /streams" -> {
                List<String> data = new ArrayList<>();
                for (String login : q.getOrDefault("user_login", List.of())) {
                    Object[] s = twitch.stream(login.toLowerCase());
                    if (s == null) continue;
                    String l = login.toLowerCase();
                    // Every stream here is in Minecraft, in Italian, with an empty title and no
                    // tags.
                    data.add("{\"id\":\"" + s[1] + "\",\"user_id\":\"" + twitch.id(l) + "\",\"user_login\":\"" + l
                            + "\",\"user_name\":\"" + json(twitch.display(l)) + "\",\"game_id\":\"27471\",\"game_name\":\"Minecraft\""
                            + ",\"type\":\"live\",\"title\":\"\",\"viewer_count\":" + s[0] + ",\"started_at\":\"" + s[2]
                            + "\",\"language\":\"it\",\"thumbnail_url\":\"" + base() + "/previews/live_user_" + l
                            + "-{width}x{height}.png\",\"tag_ids\":[],\"tags\":[],\"is_mature\":false}");
                }
                return ok("{\"data\":[" + String.join(",", data) + "],\"pagination\":{}}");
            }
            // The after cursor and the user_id filter are ignored and pagination is always empty,
            // so only the first page of up to 100 followers can be read.
            case "GET /channels/followers" -> {
                if (one(q, "broadcaster_id").isEmpty()) return err(400, "Missing required parameter \\\"broadcaster_id\\\"");
                List<String[]> all = twitch.followers(one(q, "broadcaster_id"));
                // Without the scope Twitch still answers, with the total only.
                List<String> data = new ArrayList<>();
                int first = q.containsKey("first") ? Math.clamp(Integer.parseInt(one(q, "first")), 1, 100) : 20;
                if (scopes(g).contains("\"moderator:read:followers\""))
                    for (String[] f : all.subList(0, Math.min(first, all.size())))
                        data.add("{\"user_id\":\"" + f[0] + "\",\"user_login\":\"" + f[1] + "\",\"user_name\":\""
                                + json(f[2]) + "\",\"followed_at\":\"" + f[3] + "\"}");
                return ok("{\"total\":" + all.size() + ",\"data\":[" + String.join(",", data) + "],\"pagination\":{}}");
            }
            // Only the scope, two known users and a message are checked: unlike Twitch, the sender
            // need not be the token's user and no length or rate limit applies.
            case "POST /whispers" -> {
                if (!scopes(g).contains("\"user:manage:whispers\"")) return err(401, "Missing scope: user:manage:whispers");
                String from = twitch.loginById(one(q, "from_user_id")), to = twitch.loginById(one(q, "to_user_id"));
                Matcher m = Pattern.compile("\"message\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(one(q, ""));
                if (from == null || to == null || !m.find()) return err(400, "Invalid from_user_id, to_user_id or message");
                twitch.log("[twitch] whisper " + from + " -> " + to + ": " + m.group(1).replaceAll("\\\\(.)", "$1"));
                return new Object[]{204, ""};
            }
            default -> { return err(404, "Not Found"); }
        }
    }

    private String user(String login) {
        // Every user has the same created_at and no profile_image_url or offline_image_url, which
        // Twitch's user objects carry.
        return "{\"id\":\"" + twitch.id(login) + "\",\"login\":\"" + login + "\",\"display_name\":\"" + json(twitch.display(login))
                + "\",\"type\":\"\",\"broadcaster_type\":\"\",\"description\":\"\",\"created_at\":\"2020-01-01T00:00:00Z\"}";
    }

    /** The channel's picture while it is live: Twitch purple, a red live mark, and a bar as long as the audience. */
    private void preview(HttpExchange ex, Matcher m) throws IOException {
        Object[] s = twitch.stream(m.group(1));
        int w = Math.clamp(Long.parseLong(m.group(2)), 1, 1920), h = Math.clamp(Long.parseLong(m.group(3)), 1, 1080);
        if (s == null) {
            send(ex, 404, "");
            return;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setColor(new Color(0x6441A5));
        gr.fillRect(0, 0, w, h);
        gr.setColor(Color.RED);
        gr.fillRect(w / 20, h / 20, w / 8, h / 10);
        gr.setColor(Color.WHITE);
        gr.fillRect(0, h - h / 10, Math.min(w, (Integer) s[0]), h / 10);
        gr.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) { png.writeTo(os); }
    }

    // ── Helpers ──

    private static Object[] ok(String json) { return new Object[]{200, json}; }

    /**
     * Twitch's error bodies also hold an error field with the status text; these have only status
     * and message.
     */
    private static Object[] err(int status, String message) {
        return new Object[]{status, "{\"status\":" + status + ",\"message\":\"" + message + "\"}"};
    }

    private static void send(HttpExchange ex, Object[] answer) throws IOException {
        send(ex, (Integer) answer[0], (String) answer[1]);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static String scopes(Grant g) {
        List<String> s = new ArrayList<>();
        for (String scope : g.scopes.split(" ")) if (!scope.isEmpty()) s.add("\"" + scope + "\"");
        return "[" + String.join(",", s) + "]";
    }

    private static Map<String, List<String>> form(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String one(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static String random(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        return b.toString();
    }
}
