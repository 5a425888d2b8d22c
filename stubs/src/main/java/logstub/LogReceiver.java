// Stand-in for the mod's log upload server (the one LogSender posts to): stores the consent proofs and session logs it is sent.
package logstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Usage: {@code LogReceiver [--port 8095] [--dir received-logs]} (port 0 = any free port). It listens
 * on 127.0.0.1 only and prints the -D setting that points the mod at it. {@code POST /consent} keeps
 * the proof as consent_<time>.txt, {@code POST /logs?file=<name>} keeps the log under its own name;
 * each prints one {@code [logs]} line. Anything else is refused.
 */
public final class LogReceiver {
    private final HttpServer server;
    private final Path dir;

    private LogReceiver(int port, Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                ex.sendResponseHeaders(handle(ex), -1);
            } catch (RuntimeException e) {
                System.out.println("[logs] " + ex.getRequestURI() + ": " + e);
                ex.sendResponseHeaders(500, -1);
            }
        });
        server.start();
    }

    public static LogReceiver start(int port, Path dir) throws IOException {
        LogReceiver r = new LogReceiver(port, dir);
        System.out.println("[logs] receiving on " + r.base() + " into " + dir.toAbsolutePath() + "; launcher setting: -Dpeldalin.logs.url=" + r.base());
        return r;
    }

    public static void main(String[] args) throws Exception {
        int port = 8095;
        Path dir = Path.of("received-logs");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
        }
        LogReceiver r = start(port, dir);
        // Runs until its console closes or reads "quit".
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) { }
        r.close();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    // The HTTP status of the answer.
    private int handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) return 405;
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/consent")) {
            Path f = dir.resolve("consent_" + Instant.now().toEpochMilli() + ".txt");
            Files.write(f, body);
            String text = new String(body, StandardCharsets.UTF_8);
            String by = text.lines().filter(l -> l.startsWith("consented_by=")).map(l -> l.substring(13)).findFirst().orElse("?");
            System.out.println("[logs] consent proof from " + by + " stored as " + f.getFileName());
            return 200;
        }
        if (path.equals("/logs") && query != null && query.startsWith("file=")) {
            // Only a plain file name: the sender names the session log, never a path.
            String name = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
            if (name.isEmpty() || !name.equals(Path.of(name).getFileName().toString()) || name.startsWith(".")) return 400;
            Files.write(dir.resolve(name), body);
            System.out.println("[logs] stored " + name + " (" + body.length + " bytes)");
            return 200;
        }
        return 404;
    }
}
