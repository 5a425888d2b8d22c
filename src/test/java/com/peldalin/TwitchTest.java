/*
 * Runs the mod's Twitch code against a local server started on free ports. The setup copies that
 * server's settings into system properties, saves a config, signs in by hand, starts a token
 * manager and runs the IRC client on a daemon thread. All tests share that one connection and the
 * server's log. Each test first waits for the streamer to be joined, because an earlier test may
 * have dropped the connection. Results arrive on other threads, so tests poll them with await.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import twitchstub.TwitchStandIn;

/** The mod against the Twitch stand-in on free ports: chat, sign-in tokens and the Helix polls. */
class TwitchTest {
    static TwitchStandIn twitch;
    static ModConfig cfg;
    static TwitchTokenManager tokens;
    static Thread irc;

    @BeforeAll
    static void start() throws Exception {
        Game.boot();
        twitch = TwitchStandIn.start(0, 0);
        // Each setting has a two-character prefix before its key, as a -Dkey=value argument does.
        // Key and value become a system property before the config and clients are created.
        for (String s : twitch.settings()) System.setProperty(s.substring(2, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        cfg = ModConfig.saveSetup("streamer", "streamer", "app", "secret");
        // The tokens are saved before the manager initializes, so it finds them.
        signIn(false);
        tokens = new TwitchTokenManager(cfg);
        tokens.initialize();
        irc = new Thread(new TwitchIRCClient(cfg, tokens), "TwitchIRC");
        // A daemon thread, so a client that never returns cannot keep the test JVM alive.
        irc.setDaemon(true);
        irc.start();
    }

    @AfterAll
    static void stop() {
        irc.interrupt();
        twitch.close();
    }

    @Test
    void loginAndJoinSeenByTheServer() {
        awaitJoined();
        List<String> log = twitch.log();
        // The connection is logged as "?" until its NICK identifies it.
        assertTrue(log.contains("[irc ?] CAP REQ :twitch.tv/tags twitch.tv/commands"));
        assertTrue(log.contains("[irc ?] NICK streamer"));
    }

    @Test
    void chatCommandReachesItsQueueThenHitsTheCooldown() throws Exception {
        awaitJoined();
        // Whatever other tests left running must not hold the command back.
        TwitchIRCClient.lastUsed.remove("!heal");
        PeldaLin.skipCharges = 0;
        PeldaLin.postEventLockout = 0;
        PeldaLin.dodgeballActive = PeldaLin.fallingObjActive = PeldaLin.snipeActive = false;
        PeldaLin.spleefActive = PeldaLin.impostorActive = PeldaLin.sumoActive = false;
        Field f = PeldaLin.class.getDeclaredField("pendingHeal");
        f.setAccessible(true);
        // The private heal queue holds user names in lower case, "Viewer1" becoming "viewer1".
        Queue<?> heal = (Queue<?>) f.get(null);
        twitch.command("Viewer1 !heal");
        await(() -> heal.contains("viewer1"));
        twitch.command("Viewer2 !heal");
        // The second !heal falls inside the cooldown, and the reply goes out on the streamer's
        // connection.
        await(() -> twitch.log().stream().anyMatch(l -> l.startsWith("[irc streamer] PRIVMSG #streamer :@viewer2 !heal sarà disponibile tra")));
    }

    @Test
    void authFailureRefreshesTheToken() throws Exception {
        awaitJoined();
        String old = cfg.getAccessToken(false);
        // Revoked on Twitch's side: the session ends and the next login is refused.
        assertEquals(200, post("/oauth2/revoke", "client_id=app&token=" + old).statusCode());
        // The client loses its session after the revoke and must refresh. This waits until the
        // saved token changes.
        await(() -> !cfg.getAccessToken(false).equals(old));
        String fresh = cfg.getAccessToken(false);
        // The next login uses the new token.
        await(() -> twitch.log().contains("[irc ?] PASS oauth:" + fresh));
        awaitJoined();
    }

    @Test
    void newFollowerDetected() {
        awaitJoined();
        TwitchAPI api = new TwitchAPI(cfg, tokens);
        twitch.command("follow Fan");
        String[] first = api.getLatestFollower();
        twitch.command("follow Fan2");
        String[] latest = api.getLatestFollower();
        assertEquals("Fan2", latest[1]);
        // Index 0 differs between the two follows, and index 1 is the newest follower's name.
        assertNotEquals(first[0], latest[0]);
    }

    @Test
    void viewerCountParsed() {
        awaitJoined();
        TwitchAPI api = new TwitchAPI(cfg, tokens);
        twitch.command("viewers 57");
        TwitchAPI.StreamInfo live = api.getStreamInfo("streamer");
        assertEquals(57, live.viewerCount());
        // The thumbnail URL points at the local server and keeps the {width}x{height}
        // placeholders.
        assertTrue(live.thumbnailUrl().startsWith(twitch.httpBase()) && live.thumbnailUrl().endsWith("-{width}x{height}.png"));
        twitch.command("offline");
        assertEquals(TwitchAPI.StreamInfo.OFFLINE, api.getStreamInfo("streamer"));
    }

    @Test
    void botReplacedThenRemoved() throws Exception {
        awaitJoined();
        startBot("botA");
        startBot("botB");
        // A second bot replaces the first, whose connection is closed.
        await(() -> twitch.log().contains("[twitch] bota disconnected"));
        twitch.command("Viewer3 !helpmc");
        // Chat replies now go out as botB.
        await(() -> twitch.log().stream().anyMatch(l -> l.startsWith("[irc botb] PRIVMSG #streamer :@viewer3 ")));
        ModConfig game = PeldaLin.currentConfig;
        // removeBotConfig works on PeldaLin.currentConfig, so the test config is swapped in and
        // the game's config is restored afterwards.
        PeldaLin.currentConfig = cfg;
        PeldaLin.removeBotConfig();
        PeldaLin.currentConfig = game;
        await(() -> twitch.log().contains("[twitch] botb disconnected"));
        twitch.command("Viewer4 !helpmc");
        // With no bot left, replies fall back to the streamer's own connection.
        await(() -> twitch.log().stream().anyMatch(l -> l.startsWith("[irc streamer] PRIVMSG #streamer :@viewer4 ")));
    }

    // The bot signs in as the Options screen has it do, and joins the channel.
    private static void startBot(String nick) throws Exception {
        // The nick is saved first, so the bot sign-in and token manager use it.
        cfg.saveBotNick(nick);
        signIn(true);
        TwitchTokenManager bot = new TwitchTokenManager(cfg, true);
        bot.initialize();
        TwitchIRCClient.startBot(bot);
        await(() -> twitch.log().contains("[irc " + nick.toLowerCase() + "] JOIN #streamer"));
    }

    // The browser's part of the sign-in, without the mod's listener on port 3000 (it may be taken).
    private static void signIn(boolean bot) throws Exception {
        // With a null form this is a GET. HttpClient does not follow redirects by default, so the
        // Location header with the code is readable.
        String loc = post("/oauth2/authorize?response_type=code&client_id=app&redirect_uri=http://localhost:3000"
                + "&scope=chat:read+chat:edit+moderator:read:followers", null).headers().firstValue("Location").orElseThrow();
        String body = post("/oauth2/token", "client_id=app&client_secret=secret&grant_type=authorization_code"
                + "&redirect_uri=http://localhost:3000&code=" + loc.replaceAll(".*code=(\\w+).*", "$1")).body();
        cfg.saveTokens(bot, field(body, "access_token"), field(body, "refresh_token"));
    }

    // The streamer's chat connection is up: joined since it last dropped.
    private static void awaitJoined() {
        await(() -> {
            List<String> log = twitch.log();
            // lastIndexOf gives -1 when a line is missing. With neither line present, -1 > -1 is
            // false and the wait goes on.
            return log.lastIndexOf("[irc streamer] JOIN #streamer") > log.lastIndexOf("[twitch] streamer disconnected");
        });
    }

    private static void await(BooleanSupplier done) {
        // Polls every 50 ms for up to 20 s, then fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // An interrupt during the wait fails the test instead of being ignored.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // A GET when there is no form to send.
    private static HttpResponse<String> post(String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(twitch.httpBase() + path));
        if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String field(String json, String key) {
        // Works on a one-line JSON body. If the key is missing, replaceAll matches nothing and
        // returns the whole body.
        return json.replaceAll(".*\"" + key + "\":\"([^\"]*)\".*", "$1");
    }
}
