// Stand-in for Twitch's IRC chat server (irc.chat.twitch.tv): login, JOIN, PING, relayed and injected chat lines.
package twitchstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Prints every line a client sends as {@code [irc <nick>] <line>}. */
final class Irc {
    private static final long PING_EVERY_MS = 60_000;
    private final TwitchStandIn twitch;
    private final ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();

    Irc(TwitchStandIn twitch, int port) throws IOException {
        this.twitch = twitch;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("irc-accept", this::accept);
        daemon("irc-ping", this::ping);
    }

    int port() { return server.getLocalPort(); }

    void close() {
        try { server.close(); } catch (IOException ignored) {}
        conns.forEach(Conn::close);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                daemon("irc-conn", c::read);
            } catch (IOException e) {
                return;
            }
        }
    }

    // Twitch pings now and then and drops a connection that did not answer the previous PING.
    private void ping() {
        while (!server.isClosed()) {
            try { Thread.sleep(PING_EVERY_MS); } catch (InterruptedException e) { return; }
            for (Conn c : conns) {
                if (c.nick == null) continue;
                if (c.pinged) {
                    twitch.log("[twitch] " + c.nick + " did not answer PING: disconnected");
                    c.close();
                } else {
                    c.pinged = true;
                    c.send("PING :tmi.twitch.tv");
                }
            }
        }
    }

    /** A line to everyone in the channel; tags only to those who asked for them, notices only to those who asked for commands. */
    void toChannel(String channel, String tags, String line, boolean notice) {
        for (Conn c : conns)
            if (c.joined.contains(channel) && (!notice || c.commands)) c.send(c.tags ? "@" + tags + " " + line : line);
    }

    /** Ends the chat sessions signed in with a token that was just revoked. */
    void revoked(String token) {
        for (Conn c : conns) if (token.equals(c.token)) c.close();
    }

    private final class Conn {
        final Socket socket;
        final PrintWriter out;
        final Set<String> joined = ConcurrentHashMap.newKeySet();
        volatile String nick, token;
        volatile boolean tags, commands, pinged;
        String pass = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(String line) {
            synchronized (out) { out.print(line + "\r\n"); out.flush(); }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }

        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    twitch.log("[irc " + (nick != null ? nick : "?") + "] " + line);
                    handle(line);
                }
            } catch (IOException ignored) {
            } finally {
                conns.remove(this);
                close();
                if (nick != null) twitch.log("[twitch] " + nick + " disconnected");
            }
        }

        private void handle(String line) {
            String[] p = line.split(" ", 2);
            String arg = p.length > 1 ? p[1] : "";
            // Client lines that begin with a tag prefix ("@...") are not parsed here, so a tagged
            // PRIVMSG falls through to the unknown-command reply, whereas Twitch accepts client
            // tags such as reply-parent-msg-id.
            switch (p[0].toUpperCase()) {
                case "CAP" -> {
                    if (!arg.startsWith("REQ")) return;
                    String caps = arg.substring(arg.indexOf(':') + 1);
                    tags |= caps.contains("twitch.tv/tags");
                    commands |= caps.contains("twitch.tv/commands");
                    // Every requested capability is acknowledged in this stub, unlike Twitch,
                    // which answers NAK when the request names a capability it does not support.
                    send(":tmi.twitch.tv CAP * ACK :" + caps);
                }
                case "PASS" -> pass = arg;
                case "NICK" -> login(arg.trim().toLowerCase());
                case "PING" -> send(":tmi.twitch.tv PONG tmi.twitch.tv " + arg);
                case "PONG" -> pinged = false;
                case "JOIN" -> {
                    if (nick == null) return;
                    for (String ch : arg.trim().split(",")) {
                        String name = ch.replace("#", "").toLowerCase();
                        joined.add(name);
                        twitch.user(name);
                        twitch.channel = name;
                        // The JOIN, 353 and 366 replies are all this stub sends, unlike Twitch,
                        // which also sends USERSTATE and ROOMSTATE for the channel when the
                        // commands and tags capabilities were requested.
                        send(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN #" + name);
                        send(":" + nick + ".tmi.twitch.tv 353 " + nick + " = #" + name + " :" + nick);
                        send(":" + nick + ".tmi.twitch.tv 366 " + nick + " #" + name + " :End of /NAMES list");
                    }
                }
                case "PART" -> joined.remove(arg.trim().replace("#", "").toLowerCase());
                case "PRIVMSG" -> relay(arg);
                case "QUIT" -> close();
                default -> {
                    if (nick != null) send(":tmi.twitch.tv 421 " + nick + " " + p[0] + " :Unknown command");
                }
            }
        }

        // Twitch checks the token at NICK and closes the connection when it is refused.
        private void login(String name) {
            if (!pass.startsWith("oauth:") || pass.length() == 6) {
                send(":tmi.twitch.tv NOTICE * :Improperly formatted auth");
                close();
            } else if (!twitch.api.tokenValid(pass.substring(6))) {
                send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                close();
            } else {
                token = pass.substring(6);
                nick = name;
                twitch.user(name);
                send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!");
                send(":tmi.twitch.tv 376 " + nick + " :>");
                twitch.log("[twitch] " + nick + " signed in to chat");
            }
        }

        // A chat line reaches everyone else in the channel, as Twitch delivers a bot's replies to the streamer.
        private void relay(String arg) {
            int colon = arg.indexOf(" :");
            if (nick == null || colon < 0) return;
            String channel = arg.substring(0, colon).trim().replace("#", "").toLowerCase();
            if (!joined.contains(channel)) return;
            String line = ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv PRIVMSG #" + channel + arg.substring(colon);
            String tags = "badges=" + (nick.equals(channel) ? "broadcaster/1" : "") + ";display-name="
                    + TwitchStandIn.esc(twitch.display(nick)) + ";user-id=" + twitch.id(nick);
            for (Conn c : conns)
                if (c != this && c.joined.contains(channel)) c.send(c.tags ? "@" + tags + " " + line : line);
        }
    }
}
