// Stand-in for Twitch (chat server, Helix API, OAuth sign-in): the program, what it knows of the stream, and its console.
package twitchstub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: {@code TwitchStandIn [--irc 6667] [--http 8090]} (0 = any free port). It listens on
 * 127.0.0.1 only, prints the -D settings that point the mod at it, then reads console lines that
 * play the viewers: {@code <user> <text>}, {@code bits <user> <n> <text>}, {@code sub <user> [months] [plan]},
 * {@code gift <user> <recipient> [plan]}, {@code massgift <user> <count> [plan]}, {@code raid <user> <viewers>},
 * {@code follow <user>}, {@code viewers <n>}, {@code offline}, {@code quit}. A plan is 1000, 2000 or 3000
 * (Tier 1 to 3, as Twitch names them), 1000 when left out.
 * Everything it answers comes from what it was sent or typed: users get ids when first seen,
 * the stream is live after {@code viewers}, followers and subscriptions are remembered.
 */
public final class TwitchStandIn {
    final Irc irc;
    final Api api;
    private final Deque<String> log = new ArrayDeque<>();

    // login -> {id, display name}, in the order first seen
    private final Map<String, String[]> users = new LinkedHashMap<>();
    /** The channel console lines go to: the one last joined by a chat connection. */
    volatile String channel = "";
    /** -1 while offline. */
    private int viewers = -1;
    private String streamId = "", liveSince = "";
    // newest first: {user id, login, display name, followed_at}
    private final List<String[]> followers = new ArrayList<>();
    private final Map<String, Integer> subMonths = new HashMap<>();
    private final Map<String, Integer> giftsSent = new HashMap<>();

    private TwitchStandIn(int ircPort, int httpPort) throws Exception {
        irc = new Irc(this, ircPort);
        api = new Api(this, httpPort);
    }

    public static TwitchStandIn start(int ircPort, int httpPort) throws Exception {
        TwitchStandIn t = new TwitchStandIn(ircPort, httpPort);
        t.log("[twitch] chat on 127.0.0.1:" + t.irc.port() + ", API and sign-in on " + t.api.base());
        t.log("[twitch] launcher settings: " + String.join(" ", t.settings()));
        return t;
    }

    public static void main(String[] args) throws Exception {
        int ircPort = 6667, httpPort = 8090;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--irc")) ircPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--http")) httpPort = Integer.parseInt(args[i + 1]);
        }
        TwitchStandIn t = start(ircPort, httpPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) t.command(line.strip());
        t.close();
        System.exit(0);
    }

    /** The -D options that point the mod at this stand-in. */
    public List<String> settings() {
        return List.of("-Dpeldalin.twitch.irc=127.0.0.1:" + irc.port(),
                "-Dpeldalin.twitch.api=" + api.base() + "/helix", "-Dpeldalin.twitch.auth=" + api.base() + "/oauth2");
    }

    public int ircPort() { return irc.port(); }
    public String httpBase() { return api.base(); }

    public void close() {
        irc.close();
        api.close();
    }

    /** Printed, and the last lines kept for whoever drives the stand-in from code. */
    void log(String line) {
        System.out.println(line);
        synchronized (log) {
            log.add(line);
            if (log.size() > 2000) log.removeFirst();
        }
    }

    public List<String> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** One console line. */
    public synchronized void command(String line) {
        String[] a = line.split(" +");
        if (line.isEmpty()) return;
        if (channel.isEmpty()) {
            log("[twitch] no channel joined yet: start the game first");
            return;
        }
        try {
            switch (a[0].toLowerCase()) {
                case "bits" -> {
                    int bits = Integer.parseInt(a[2]);
                    if (bits < 1) throw new IllegalArgumentException();
                    chat(a[1], rest(line, 3), bits);
                }
                case "sub" -> {
                    String login = user(a[1]);
                    int months = a.length > 2 ? Integer.parseInt(a[2]) : subMonths.getOrDefault(login, 0) + 1;
                    String plan = plan(a, 3);
                    subMonths.put(login, months);
                    notice(login, months > 1 ? "resub" : "sub",
                            "msg-param-cumulative-months=" + months + ";msg-param-sub-plan=" + plan,
                            display(login) + " subscribed at Tier " + plan.charAt(0) + ". They've subscribed for "
                                    + months + " months!");
                }
                case "gift" -> gift(user(a[1]), user(a[2]), plan(a, 3), "");
                case "massgift" -> massGift(user(a[1]), Integer.parseInt(a[2]), plan(a, 3));
                case "raid" -> {
                    String login = user(a[1]);
                    int n = Integer.parseInt(a[2]);
                    notice(login, "raid", "msg-param-displayName=" + esc(display(login)) + ";msg-param-login=" + login
                            + ";msg-param-viewerCount=" + n, n + " raiders from " + display(login) + " have joined!");
                    // The raiders stay and watch.
                    if (viewers >= 0) viewers += n;
                }
                case "follow" -> {
                    String login = user(a[1]);
                    if (followers.stream().anyMatch(f -> f[1].equals(login))) {
                        log("[twitch] " + login + " already follows #" + channel);
                        return;
                    }
                    followers.add(0, new String[]{id(login), login, display(login), Instant.now().toString()});
                    log("[twitch] " + display(login) + " follows #" + channel + " (" + followers.size() + " followers)");
                }
                case "viewers" -> {
                    if (viewers < 0) {
                        streamId = String.valueOf(System.currentTimeMillis() / 1000);
                        liveSince = Instant.now().toString();
                    }
                    viewers = Math.max(0, Integer.parseInt(a[1]));
                    log("[twitch] #" + channel + " is live with " + viewers + " viewers");
                }
                case "offline" -> {
                    viewers = -1;
                    log("[twitch] #" + channel + " is offline");
                }
                default -> {
                    if (a.length < 2) throw new IllegalArgumentException();
                    chat(a[0], rest(line, 1), 0);
                }
            }
        } catch (RuntimeException e) {
            log("[twitch] lines: <user> <text> | bits <user> <n> <text> | sub <user> [months] [plan]"
                    + " | gift <user> <recipient> [plan] | massgift <user> <count> [plan] | raid <user> <viewers>"
                    + " | follow <user> | viewers <n> | offline | quit (plan: 1000, 2000 or 3000)");
        }
    }

    // A cheer carries its bits in the tag and a cheermote in the text, as Twitch sends it.
    private void chat(String name, String text, int bits) {
        String login = user(name);
        irc.toChannel(channel, userTags(login) + (bits > 0 ? ";bits=" + bits : ""),
                ":" + login + "!" + login + "@" + login + ".tmi.twitch.tv PRIVMSG #" + channel + " :"
                        + (bits > 0 ? "Cheer" + bits + " " : "") + text, false);
    }

    private void gift(String gifter, String recipient, String plan, String origin) {
        int months = subMonths.merge(recipient, 1, Integer::sum);
        giftsSent.merge(gifter, 1, Integer::sum);
        notice(gifter, "subgift", "msg-param-months=" + months + ";msg-param-recipient-display-name=" + esc(display(recipient))
                + ";msg-param-recipient-id=" + id(recipient) + ";msg-param-recipient-user-name=" + recipient
                + ";msg-param-sub-plan=" + plan + origin,
                display(gifter) + " gifted a Tier " + plan.charAt(0) + " sub to " + display(recipient) + "!");
    }

    /**
     * Twitch announces a mass gift once and then sends one subgift notice per recipient, tied to
     * it by the origin id. Recipients are viewers seen so far without a sub, then new ones.
     */
    private void massGift(String gifter, int count, String plan) {
        if (count < 1) throw new IllegalArgumentException();
        List<String> to = new ArrayList<>();
        for (String login : users.keySet())
            if (to.size() < count && !login.equals(gifter) && !login.equals(channel) && !subMonths.containsKey(login)) to.add(login);
        for (int n = users.size(); to.size() < count; n++) if (!users.containsKey("viewer" + n)) to.add(user("viewer" + n));
        String origin = UUID.randomUUID().toString().replace("-", "");
        notice(gifter, "submysterygift", "msg-param-mass-gift-count=" + count + ";msg-param-origin-id=" + origin
                + ";msg-param-sender-count=" + (giftsSent.getOrDefault(gifter, 0) + count) + ";msg-param-sub-plan=" + plan,
                display(gifter) + " is gifting " + count + " Tier " + plan.charAt(0) + " Subs to " + channel + "'s community!");
        for (String r : to) gift(gifter, r, plan, ";msg-param-community-gift-id=" + origin);
    }

    // The optional plan word at index i: Twitch names its tiers 1000, 2000 and 3000.
    private static String plan(String[] a, int i) {
        String plan = a.length > i ? a[i] : "1000";
        if (!plan.matches("[123]000")) throw new IllegalArgumentException();
        return plan;
    }

    private void notice(String login, String msgId, String params, String systemMsg) {
        irc.toChannel(channel, userTags(login) + ";login=" + login + ";msg-id=" + msgId + ";" + params
                + ";system-msg=" + esc(systemMsg), ":tmi.twitch.tv USERNOTICE #" + channel, true);
    }

    // Badges follow what the stand-in knows: the channel's owner, and subscribers with their months.
    private String userTags(String login) {
        Integer months = subMonths.get(login);
        String badges = login.equals(channel) ? "broadcaster/1" : "";
        if (months != null) badges += (badges.isEmpty() ? "" : ",") + "subscriber/" + months;
        return "badge-info=" + (months != null ? "subscriber/" + months : "") + ";badges=" + badges
                + ";color=;display-name=" + esc(display(login)) + ";id=" + UUID.randomUUID() + ";mod=0;room-id=" + id(channel)
                + ";subscriber=" + (months != null ? 1 : 0) + ";tmi-sent-ts=" + System.currentTimeMillis()
                + ";user-id=" + id(login);
    }

    // ── Users and stream, shared with the chat server and the API ──

    /** The login for a typed name; the name as typed becomes the display name when first seen. */
    synchronized String user(String name) {
        String login = name.toLowerCase();
        users.computeIfAbsent(login, l -> new String[]{String.valueOf(10_000 + users.size()), name});
        return login;
    }

    synchronized String id(String login) { return users.get(user(login))[0]; }

    synchronized String display(String login) { return users.get(user(login))[1]; }

    synchronized String loginById(String id) {
        for (Map.Entry<String, String[]> e : users.entrySet()) if (e.getValue()[0].equals(id)) return e.getKey();
        return null;
    }

    /** {viewers, stream id, started at} of the channel, or null when it is not live. */
    synchronized Object[] stream(String login) {
        return login.equals(channel) && viewers >= 0 ? new Object[]{viewers, streamId, liveSince} : null;
    }

    synchronized List<String[]> followers(String broadcasterId) {
        return !channel.isEmpty() && id(channel).equals(broadcasterId) ? new ArrayList<>(followers) : List.of();
    }

    private static String rest(String line, int n) {
        String[] parts = line.split(" +", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    /** IRCv3 tag value escaping. */
    static String esc(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s");
    }
}
