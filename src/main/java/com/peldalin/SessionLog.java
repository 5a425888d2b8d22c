package com.peldalin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Registro della sessione: un file di testo per ogni avvio del gioco, con i comandi della chat,
 * gli eventi e i loro esiti, ogni riga con l'ora. LogSender elenca questi file e, col consenso
 * del giocatore, li invia.
 */
public final class SessionLog {

    /** The name sorts by start time, so the newest session is last in name order. */
    static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    static final String PREFIX = "session_";
    static final String SUFFIX = ".log";
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static Path current;

    private SessionLog() {}

    static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("PeldaLin").resolve("sessions");
    }

    /** The file of this session, or null before install(). */
    static synchronized Path currentFile() {
        return current;
    }

    /** Picks this session's file; it is created by the first line written. */
    public static synchronized void install() {
        if (current != null) return;
        current = dir().resolve(PREFIX + LocalDateTime.now().format(FILE_TIME) + SUFFIX);
    }

    /**
     * Settings that explain what happened in the session, written once they are loaded. The
     * client secret and tokens stay out: the file may be sent to someone else.
     */
    public static void writeHeaderNow() {
        ModConfig cfg = PeldaLin.currentConfig;
        append("=== PeldaLin — sessione del " + LocalDateTime.now().format(FILE_TIME) + " ===");
        append("Java " + System.getProperty("java.version") + " | " + System.getProperty("os.name"));
        if (cfg != null) {
            append("Canale: " + cfg.getChannel() + " | Nick: " + cfg.getNick()
                    + " | Bot: " + (cfg.hasBotNick() ? cfg.getBotNick() : "-")
                    + " | Config valida: " + cfg.isValid());
        }
        append("Cooldown caricati: " + TwitchIRCClient.getCooldownCount()
                + " | Durabilità custom: " + PeldaLin.getCustomDurability().size());
    }

    public static void writeLine(String prefix, String text) {
        append("[" + LocalDateTime.now().format(LINE_TIME) + "] " + prefix + text);
    }

    /** Result of the command or event logged just before, indented under it. */
    public static void logOutcome(String detail) {
        append("[" + LocalDateTime.now().format(LINE_TIME) + "]     -> " + detail);
    }

    // Lines come from the IRC, server and client threads; one lock keeps them whole and in order.
    private static synchronized void append(String line) {
        install();
        try {
            Files.createDirectories(current.getParent());
            Files.writeString(current, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            // Logging must never break the command or event it records.
            PeldaLin.LOGGER.warn("[PeldaLin] Impossibile scrivere il log di sessione: {}", e.getMessage());
        }
    }
}
