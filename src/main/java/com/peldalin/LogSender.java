package com.peldalin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Invio dei log di sessione e della prova del consenso al server del mod.
 *
 * Nothing leaves the PC unless the player has accepted the privacy notice, which
 * LogConsentScreen records as config/PeldaLin/log_consent.txt; both senders check that file
 * themselves, so no caller can skip the consent. Called on worker threads, never on the game one.
 */
public final class LogSender {

    /** Upload base URL; the system property points it at a local receiver, read at each upload so it may be set late. */
    private static String baseUrl() {
        return System.getProperty("peldalin.logs.url", "https://mod-site.example");
    }
    private static final DateTimeFormatter LABEL_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /** One session log; label is its start time as the player reads it. */
    public record SessionFile(Path path, boolean current, String label, long sizeBytes) {}

    /** Outcome of an upload, with the message the log screen shows to the player. */
    public record Result(boolean ok, String message) {}

    private LogSender() {}

    /** Newest first, so the current session tops the list. */
    public static List<SessionFile> listSessions() {
        List<SessionFile> out = new ArrayList<>();
        Path dir = SessionLog.dir();
        if (!Files.isDirectory(dir)) return out;
        Path cur = SessionLog.currentFile();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                String name = p.getFileName().toString();
                if (!name.startsWith(SessionLog.PREFIX) || !name.endsWith(SessionLog.SUFFIX)) continue;
                out.add(new SessionFile(p, p.equals(cur), label(name), Files.size(p)));
            }
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Impossibile elencare i log di sessione: {}", e.getMessage());
        }
        return out;
    }

    /** Each file goes in its own POST, so one failure names the file that did not arrive. */
    public static Result sendSessions(List<SessionFile> sessions) {
        if (!hasConsent()) return new Result(false, "Consenso non dato: nessun log inviato.");
        int sent = 0;
        for (SessionFile s : sessions) {
            try {
                String text = Files.readString(s.path(), StandardCharsets.UTF_8);
                int code = post("/logs?file=" + URLEncoder.encode(s.path().getFileName().toString(), StandardCharsets.UTF_8), text);
                if (code / 100 != 2) {
                    return new Result(false, "Invio fallito per " + s.label() + " (HTTP " + code + "). Inviati " + sent + "/" + sessions.size() + ".");
                }
                sent++;
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] Invio log {} fallito: {}", s.path().getFileName(), e.getMessage());
                return new Result(false, "Invio fallito per " + s.label() + ": " + e.getMessage() + ". Inviati " + sent + "/" + sessions.size() + ".");
            }
        }
        PeldaLin.LOGGER.info("[PeldaLin] Log di sessione inviati: {}", sent);
        return new Result(true, "Log inviati: " + sent + ". Grazie!");
    }

    /** Best effort: the proof on disk stays valid even if this copy does not arrive. */
    public static void sendConsentProof(String proof) {
        if (!hasConsent()) return;
        try {
            int code = post("/consent", proof);
            if (code / 100 != 2) PeldaLin.LOGGER.warn("[PeldaLin] Prova del consenso non accettata (HTTP {}).", code);
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Invio prova del consenso fallito: {}", e.getMessage());
        }
    }

    // Same file that LogConsentScreen writes and checks.
    private static boolean hasConsent() {
        return Files.exists(FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin").resolve("log_consent.txt"));
    }

    private static int post(String path, String text) throws Exception {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .header("Content-Type", "text/plain; charset=utf-8")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8)).build();
        return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** session_2026-06-01_21-05-09.log → 01/06/2026 21:05:09; an odd name is shown as it is. */
    private static String label(String name) {
        String stamp = name.substring(SessionLog.PREFIX.length(), name.length() - SessionLog.SUFFIX.length());
        try {
            return LocalDateTime.parse(stamp, SessionLog.FILE_TIME).format(LABEL_TIME);
        } catch (Exception e) {
            return name;
        }
    }
}
