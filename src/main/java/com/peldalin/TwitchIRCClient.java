/*
 * Connects the game to Twitch chat over IRC as the streamer, plus an optional bot account that
 * sends replies, and turns chat lines into game actions governed by configurable cooldowns. run()
 * publishes the instance, starts the bot, viewer-count and follower threads, then loops connect(),
 * which feeds PRIVMSG lines to handleMessage and USERNOTICE lines to handleUserNotice.
 * handleMessage runs a fixed chain of filters before dispatching to PeldaLin schedule methods.
 * The static COOLDOWNS, lastUsed and userLastCommand maps are shared by all threads, and
 * loadCooldownConfig must run before loadLastUsed. Static senders read the instance field and do
 * nothing until run() sets it.
 */
package com.peldalin;

import com.google.common.util.concurrent.Uninterruptibles;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * One instance runs on its own thread via run() and then becomes the static instance that every
 * static sender and accessor reads. Per-connection writers are instance fields, while cooldown,
 * vote and echo-tracking state is static and shared across all threads.
 */
public class TwitchIRCClient implements Runnable {

    /**
     * Plain-text IRC endpoint and port shared by the streamer connection and the bot connection;
     * each reconnect opens a fresh socket to them. The "host:port" setting points the client at a
     * local replacement of Twitch's chat; it is read per client, so a client made after the
     * setting changes uses the new one.
     */
    private final String[] irc = System.getProperty("peldalin.twitch.irc", "irc.chat.twitch.tv:6667").split(":");
    /**
     * Pause between reconnect attempts in both run() and runBotConnection(). It applies after a
     * clean disconnect as well as after an exception.
     */
    private static final int RECONNECT_DELAY_MS = 5000;

    /**
     * Reads the volatile instance once into a local, so the null check and the field access see
     * the same object. The result is true only while connectBot() holds an open bot socket,
     * because its finally block clears botChatWriter.
     */
    public static boolean isBotConnected() {
        TwitchIRCClient inst = instance;
        return inst != null && inst.botChatWriter != null;
    }

    /**
     * Returns an empty string before run() has published the instance, so callers need no null
     * check.
     */
    public static String getBotNick() {
        TwitchIRCClient inst = instance;
        return inst != null ? inst.config.getBotNick() : "";
    }

    // ── Help command (testo di fallback se non c'è un URL configurato) ────────
    private static final String HELP_MESSAGE =
        "Comandi PeldaLin (80+) \u2192 !scava !boom !spawn !gift !heal !fly !tp !shuffle !vision !lightning " +
        "!fire !hungry !levitate !web !anvil !lava !creeper !disco !nausea !weakness !speed !baby !random " +
        "!tnt_rain !anvil_rain !apocalypse !warden !lottery !russian_roulette ...e molti altri! " +
        "Digita !helpmc per il link alla lista completa.";

    // ── Cooldown system ──────────────────────────────────────────────────────
    // Ultimo utilizzo di ogni comando (ms epoch)
    public static final ConcurrentHashMap<String, Long> lastUsed = new ConcurrentHashMap<>();

    // Cooldown definiti (secondi). Configurabili in config/peldalin_cooldowns.properties.
    // 0 = nessun cooldown
    public static final ConcurrentHashMap<String, Integer> COOLDOWNS = new ConcurrentHashMap<>();
    // Tracking cooldown per-utente (indipendente dal tipo di comando)
    public static final ConcurrentHashMap<String, Long> userLastCommand = new ConcurrentHashMap<>();
    /**
     * Seconds that handleMessage's global cooldown applies to any command missing from COOLDOWNS,
     * for example a scripted command with no entry in the properties file.
     */
    private static final int DEFAULT_COOLDOWN = 15; // fallback per nuovi comandi

    /**
     * Builds the default table, creates or migrates the properties file, then rebuilds COOLDOWNS
     * from the defaults overlaid with the file. It must run before loadLastUsed, which only
     * restores commands it finds in COOLDOWNS.
     */
    static void loadCooldownConfig() {
        // Resolved against the NeoForge config directory; saveCooldownConfig resolves the same
        // file name, so both always work on one file.
        Path path = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                         .resolve("peldalin_cooldowns.properties");

        // Valori di default — usati sia per creare il file sia per migrare file esistenti
        Map<String, Integer> defaults = new java.util.LinkedHashMap<>();
        // ── ⚙ Sistema ────────────────────────────────────────────────────────
        defaults.put("auto_event_interval",    1800); // secondi tra auto-events (default 30 min)
        defaults.put("backup_interval",         600); // secondi tra backup automatici inventario (default 10 min)
        // ── 👤 Cooldown per-utente (scala col numero di spettatori) ──────────
        defaults.put("user_cd_lt10",             30); // <10 spettatori   (0 = disattivato)
        // handleMessage picks one of the four user_cd_* tiers by PeldaLin.twitchViewerCount:
        // under 10, 10 to 19, 20 to 49, and 50 or more. These keys share the map with command
        // keys, and handleMessage tells them apart because command keys start with '!'.
        defaults.put("user_cd_10_19",            60); // 10–19 spettatori
        defaults.put("user_cd_20_49",           120); // 20–49 spettatori
        defaults.put("user_cd_50plus",          180); // 50+ spettatori
        // ── Comandi ──────────────────────────────────────────────────────────
        defaults.put("!scava",              180);
        defaults.put("!parkour",            1000);
        defaults.put("!sumo",              600);
        defaults.put("!dropper",           600);
        defaults.put("!spleef",            600);
        defaults.put("!impostor",            120);
        defaults.put("!elytra",            600);
        defaults.put("!minefield",         600);
        defaults.put("!squidgame",         600);
        defaults.put("!simon_says",        300);
        defaults.put("!color_run",         300);
        defaults.put("!memory",            300);
        // With a value of 0 and no chaos or mutation scaling, the global check never blocks this
        // command, because elapsed time can't be below 0 ms.
        defaults.put("!skip",                0);
        defaults.put("!apocalypse",        600);
        defaults.put("!lottery",           600);
        defaults.put("!russian_roulette",  600);
        defaults.put("!repair",            600);
        defaults.put("!upgrade",           600);
        defaults.put("!downgrade",         600);
        defaults.put("!wolf",              600);
        defaults.put("!vip",               900);
        defaults.put("!time_trial",        600);
        defaults.put("!durability_zero",   600);
        defaults.put("!timebomb",          300);
        defaults.put("!prison",            300);
        defaults.put("!warden",            300);
        defaults.put("!tnt_rain",          300);
        defaults.put("!anvil_rain",        300);
        defaults.put("!swap_dimension",    180);
        defaults.put("!disco",              90);
        defaults.put("!keepinventory",   1200);
        defaults.put("!overheal",         120);
        defaults.put("!freeze",           120);
        defaults.put("!size",             180);
        defaults.put("!double_or_nothing",180);
        defaults.put("!vampire",          180);
        defaults.put("!glass_cannon",     180);
        defaults.put("!gravity",          120);
        defaults.put("!gamble",           120);
        defaults.put("!luckyblock",       120);
        defaults.put("!earthquake",       120);
        defaults.put("!quicksand",        120);
        defaults.put("!juggernaut",       180);
        defaults.put("!butterfingers",    180);
        defaults.put("!possessed",        120);
        defaults.put("!golem",            300);
        defaults.put("!escort",           300);
        defaults.put("!shrine",           300);
        defaults.put("!arrow_rain",       240);
        defaults.put("!fillslots",        300);
        defaults.put("!enchant",          300);
        defaults.put("!totem",            300);
        defaults.put("!lootdrop",         300);
        defaults.put("!unenchant",        240);
        defaults.put("!itemdamage",       240);
        defaults.put("!steal",            240);
        defaults.put("!phantom",          240);
        defaults.put("!horse",            240);
        defaults.put("!invisible",        240);
        defaults.put("!tp",               240);
        defaults.put("!swap",             240);
        defaults.put("!roulette_inventory",300);
        defaults.put("!hero",             180);
        defaults.put("!floor_is_lava",    240);
        defaults.put("!keepmoving",       300);
        defaults.put("!bouncy",           240);
        defaults.put("!clone_army",       300);
        defaults.put("!reverse_heal",     300);
        defaults.put("!inverthealth",     240);
        defaults.put("!confusion",        240);
        defaults.put("!cameraman",        240);
        defaults.put("!lightning_storm",  120);
        defaults.put("!fly",              120);
        defaults.put("!xray",             120);
        defaults.put("!mining_fatigue",   120);
        defaults.put("!vision",           120);
        defaults.put("!spawn",            120);
        defaults.put("!gift",             120);
        defaults.put("!shuffle",          120);
        defaults.put("!curse",            120);
        defaults.put("!weakness",         120);
        defaults.put("!speed",            120);
        defaults.put("!baby",             120);
        defaults.put("!slime_army",       120);
        defaults.put("!bat_army",         120);
        defaults.put("!potion_shower",    120);
        defaults.put("!heal",             120);
        defaults.put("!feed",             120);
        defaults.put("!hungry",           120);
        defaults.put("!lava",             120);
        defaults.put("!sand_trap",        120);
        defaults.put("!setime",           120);
        defaults.put("!fasttime",          90);
        defaults.put("!invert",            60);
        defaults.put("!hotswap",           60);
        defaults.put("!boom",               60);
        defaults.put("!sethp",              60);
        defaults.put("!armor_strip",        60);
        defaults.put("!creeper",            60);
        defaults.put("!nausea",             60);
        defaults.put("!glowing",            60);
        defaults.put("!levitate",           60);
        defaults.put("!web",                60);
        defaults.put("!dig_down",           60);
        defaults.put("!haste",              60);
        defaults.put("!feedpet",            30);
        defaults.put("!potion",            120);
        defaults.put("!feast",             240);
        defaults.put("!pacman",            240);
        defaults.put("!drunk",             120);
        defaults.put("!hot_potato",         90);
        defaults.put("!purgatorio",        300);
        defaults.put("!restore_purgatorio",600);
        defaults.put("!restore_event",     600);
        defaults.put("!scare",              60);
        defaults.put("!knockback",          60);
        defaults.put("!launch",             60);
        defaults.put("!drop",               30);
        defaults.put("!explode",            30);
        defaults.put("!anvil",              30);
        defaults.put("!weather",            30);
        defaults.put("!random",             30);
        defaults.put("!fire",               20);
        defaults.put("!lightning",          20);
        defaults.put("!firework",           20);
        // ── 🎵 Musica da YouTube ─────────────────────────────────────────────
        defaults.put("!play",               30); // richiedi canzone
        // handleMessage repeats these numbers as getOrDefault fallbacks for !play, !stopmusic,
        // !skip_song and !queue, so the two places agree only if they are changed together.
        // !nowplaying and !clearqueue are listed here, but handleMessage never reads their entries
        // as a cooldown.
        defaults.put("!stopmusic",          10); // ferma la musica corrente
        defaults.put("!nowplaying",          5); // mostra brano in riproduzione
        defaults.put("!skip_song",          30); // salta canzone
        defaults.put("!queue",               5); // mostra coda brani
        defaults.put("!clearqueue",         10); // svuota la coda (solo streamer / bits 50+)

        // Files.exists decides between first-run creation and migration. In both branches the file
        // is read back below, so the values come from disk whenever it is readable.
        if (!Files.exists(path)) {
            // Prima esecuzione → crea il file completo con categorie
            writeCooldownFile(path, defaults);
            PeldaLin.LOGGER.info("[PeldaLin] Cooldown config creata con valori di default.");
        } else {
            // Migrazione: aggiunge le nuove chiavi nelle categorie corrette, preserva i valori utente
            migrateCooldownConfig(path, defaults);
        }

        // Carica valori nella mappa: default, poi sovrascritti dal file
        COOLDOWNS.clear();
        // Defaults go in first, so any key missing from the file or holding a non-integer value
        // keeps its default. File lines then override, and keys found only in the file, such as
        // custom scripted commands, become extra entries. For example, a line '!boom=abc' logs a
        // warning and !boom stays at 60.
        COOLDOWNS.putAll(defaults);
        try (java.io.BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit of 2 splits only at the first '=', so 'key=1=2' yields the value
                // '1=2', which then fails parsing. A line without '=' is skipped. Key and value
                // are trimmed, so 'key = 30' is accepted.
                String[] parts = line.split("=", 2);
                if (parts.length != 2) continue;
                try {
                    COOLDOWNS.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    PeldaLin.LOGGER.warn("[PeldaLin] Cooldown non valido per '{}': {}", parts[0], parts[1]);
                }
            }
            PeldaLin.LOGGER.info("[PeldaLin] Cooldown caricati: {} comandi configurati", COOLDOWNS.size());
        } catch (IOException e) {
            // On a read error COOLDOWNS still holds the full default table, because it was filled
            // before the file was opened.
            PeldaLin.LOGGER.error("[PeldaLin] Errore lettura cooldown config: {}", e.getMessage());
        }
    }

    /**
     * Overwrites the file with a fixed header and five commented groups, writing each key named in
     * a group as key=value looked up in the given map. Keys of the map not named in any group, such
     * as custom scripted commands, follow in a last section, and a named key absent from the map
     * is printed with the text null. First-run creation, migration and saveCooldownConfig all use
     * it.
     */
    private static void writeCooldownFile(Path path, java.util.Map<String, Integer> defaults) {
        // Files.newBufferedWriter with no options creates or truncates the file, so the previous
        // contents are replaced. An IOException is only logged.
        try (java.io.PrintWriter w = new java.io.PrintWriter(Files.newBufferedWriter(path))) {
            // writeGroup takes each key it writes out of this copy, so what is left at the end are
            // the keys no group names; the caller's map is not touched.
            java.util.Map<String, Integer> rest = new java.util.LinkedHashMap<>(defaults);
            w.println("# PeldaLin — Cooldown comandi (secondi)");
            w.println("# 0 = nessun cooldown | valori piu alti = piu attesa tra un uso e l'altro");
            w.println("# Se un utente usa >= 50 bit col comando, il cooldown viene bypassato.");
            w.println();
            w.println("# ⚙ SISTEMA — parametri interni (non comandi Twitch)");
            w.println("# auto_event_interval = secondi tra un auto-event e il prossimo (default 1800 = 30 min)");
            w.println("# backup_interval = secondi tra un backup automatico inventario e il prossimo (default 600 = 10 min)");
            w.println("# user_cd_* = cooldown PER-UTENTE (additivo al cooldown del comando), scala col numero di spettatori Twitch.");
            w.println("#   user_cd_lt10 (<10 spett.) / user_cd_10_19 / user_cd_20_49 / user_cd_50plus (50+). 0 su tutti = disattivato.");
            w.println("#   Lo streamer e chi usa >=50 bits lo bypassano sempre.");
            // The system parameters come first, so they sit directly under the header lines that
            // explain them.
            writeGroup(w, rest, "auto_event_interval", "backup_interval",
                       "user_cd_lt10", "user_cd_10_19", "user_cd_20_49", "user_cd_50plus");
            w.println();
            w.println("# \ud83d\udd34 ALTISSIMO IMPATTO — effetti devastanti / irreversibili / lunghi");
            // Group membership only affects the file's layout and comments; the value written
            // always comes from the map argument.
            writeGroup(w, rest,
                "!scava", "!parkour", "!sumo", "!dropper", "!spleef", "!elytra", "!minefield", "!color_run", "!memory",
                "!squidgame", "!simon_says", "!impostor", "!skip", "!apocalypse", "!lottery", "!russian_roulette",
                "!repair", "!upgrade", "!downgrade", "!wolf", "!vip", "!time_trial",
                "!durability_zero", "!warden", "!tnt_rain", "!anvil_rain", "!swap_dimension",
                "!disco", "!keepinventory");
            w.println();
            w.println("# \ud83d\udfe0 ALTO IMPATTO — effetti seri ma survivable");
            writeGroup(w, rest,
                "!shrine", "!arrow_rain", "!fillslots", "!enchant", "!totem", "!lootdrop",
                "!unenchant", "!itemdamage", "!steal", "!phantom", "!horse", "!invisible",
                "!tp", "!swap", "!hero", "!floor_is_lava", "!keepmoving", "!bouncy",
                "!clone_army", "!reverse_heal", "!inverthealth", "!confusion", "!cameraman",
                "!lightning_storm", "!fly", "!xray", "!mining_fatigue", "!vision",
                "!overheal", "!freeze", "!timebomb", "!prison", "!golem", "!escort",
                "!size", "!double_or_nothing", "!possessed", "!vampire", "!glass_cannon",
                "!gravity", "!gamble", "!earthquake", "!quicksand", "!juggernaut", "!butterfingers",
                "!luckyblock", "!roulette_inventory", "!feast", "!pacman");
            w.println();
            w.println("# \ud83d\udfe1 IMPATTO MODERATO — fastidioso ma gestibile");
            writeGroup(w, rest,
                "!spawn", "!gift", "!shuffle", "!curse", "!weakness", "!speed",
                "!baby", "!slime_army", "!bat_army", "!potion_shower",
                "!heal", "!feed", "!hungry", "!lava", "!sand_trap",
                "!setime", "!fasttime", "!invert", "!hotswap",
                "!boom", "!sethp", "!armor_strip", "!creeper",
                "!nausea", "!glowing", "!levitate", "!web", "!dig_down", "!haste", "!potion", "!drunk",
                "!hot_potato", "!purgatorio", "!restore_purgatorio", "!restore_event");
            w.println();
            w.println("# \ud83d\udfe2 BASSO IMPATTO — effetti rapidi / cosmetici / istantanei");
            writeGroup(w, rest,
                "!scare", "!knockback", "!launch", "!drop", "!explode",
                "!anvil", "!weather", "!random", "!fire", "!lightning",
                "!firework", "!feedpet");
            w.println();
            w.println("# \ud83c\udfb5 MUSICA YOUTUBE — richiedere canzoni dalla chat");
            writeGroup(w, rest,
                "!play", "!stopmusic", "!nowplaying", "!skip_song", "!queue", "!clearqueue");
            if (!rest.isEmpty()) {
                w.println();
                w.println("# Comandi personalizzati (non presenti nei default)");
                rest.forEach((k, v) -> w.println(k + "=" + v));
            }
        } catch (IOException e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare cooldown config: {}", e.getMessage());
        }
    }

    /**
     * Migra un file cooldown esistente:
     * - Aggiunge le chiavi mancanti (nuovi comandi) con il valore di default
     * - Riorganizza tutto nelle categorie corrette preservando i valori già impostati dall'utente
     * - Le chiavi non presenti nei default (personalizzate dall'utente) finiscono in fondo
     */
    private static void migrateCooldownConfig(Path path, java.util.Map<String, Integer> defaults) {
        // 1. Leggi i valori correnti dell'utente
        java.util.Map<String, Integer> userValues = new java.util.LinkedHashMap<>();
        // Step 1 reads the file with the same rules as loadCooldownConfig, except that invalid
        // numbers are dropped silently. Such a key then counts as missing below and gets its
        // default back when the file is rewritten.
        try (java.io.BufferedReader r = Files.newBufferedReader(path)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("=", 2);
                if (parts.length != 2) continue;
                try { userValues.put(parts[0].trim(), Integer.parseInt(parts[1].trim())); }
                catch (NumberFormatException ignored) {}
            }
        } catch (IOException e) {
            PeldaLin.LOGGER.error("[PeldaLin] Migrazione cooldown — errore lettura: {}", e.getMessage());
            // A read failure leaves the file exactly as it is.
            return;
        }

        // 2. Controlla se ci sono nuove chiavi da aggiungere
        boolean anyMissing = defaults.keySet().stream().anyMatch(k -> !userValues.containsKey(k));
        // When every default key is already present, the file is left as the user wrote it,
        // including their ordering and comments. Only a missing key triggers the full rewrite
        // below, and that rewrite does not keep user comments.
        if (!anyMissing) return; // tutto già aggiornato

        // 3. Costruisce la mappa finale: valori utente ove disponibili, default per le nuove chiavi
        java.util.Map<String, Integer> merged = new java.util.LinkedHashMap<>();
        // Iterating over defaults keeps the LinkedHashMap in default order, and getOrDefault keeps
        // the user's number where one exists. For example, if the file has !boom=90 but lacks
        // !play, merged gets !boom=90 and !play=30.
        for (java.util.Map.Entry<String, Integer> e : defaults.entrySet())
            merged.put(e.getKey(), userValues.getOrDefault(e.getKey(), e.getValue()));

        // 4. Chiavi extra dell'utente (non in defaults) vengono aggiunte in fondo
        // Keys the user added that the defaults don't contain go after the default keys; no group
        // names them, so writeCooldownFile writes them in its last section.
        for (java.util.Map.Entry<String, Integer> e : userValues.entrySet())
            if (!defaults.containsKey(e.getKey())) merged.put(e.getKey(), e.getValue());

        // Counted only for the log line; it equals the number of default keys absent from
        // userValues.
        int added = (int) defaults.keySet().stream().filter(k -> !userValues.containsKey(k)).count();

        // 5. Riscrive il file con le categorie corrette
        writeCooldownFile(path, merged);

        PeldaLin.LOGGER.info("[PeldaLin] Cooldown config aggiornata: {} nuove chiavi aggiunte nelle categorie corrette.", added);
    }

    /**
     * Counts every entry, including the system and user_cd_* parameters, not just commands.
     */
    public static int getCooldownCount() { return COOLDOWNS.size(); }

    /**
     * Salva i cooldown ancora attivi su disco.
     * Scrive solo i comandi con cooldown ancora in vigore, in modo che al
     * riavvio si continui a rispettare l'attesa accumulata.
     */
    public static void saveLastUsed(java.nio.file.Path path) {
        // A single now is taken up front, so every entry is judged against the same instant.
        // Entries whose command is unknown, has a zero cooldown or has already expired are left
        // out. For example, !keepinventory at 1200 s used 300 s ago passes 300000 < 1200000 and is
        // written.
        long now = System.currentTimeMillis();
        // CREATE plus TRUNCATE_EXISTING rewrites the file from scratch each time, so expired
        // entries from earlier saves disappear.
        try (java.io.PrintWriter w = new java.io.PrintWriter(
                java.nio.file.Files.newBufferedWriter(path,
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING))) {
            w.println("# PeldaLin — ultimo utilizzo comandi (ms epoch). Generato automaticamente.");
            // Iterating the ConcurrentHashMap tolerates chat threads adding entries during the
            // save; an update made at the same moment may or may not be included.
            lastUsed.forEach((cmd, ts) -> {
                Integer cd = COOLDOWNS.get(cmd);
                // cd * 1000L forces long arithmetic, so large second values can't overflow int
                // before the comparison.
                if (cd != null && cd > 0 && (now - ts) < cd * 1000L) {
                    w.println(cmd + "=" + ts);
                }
            });
            PeldaLin.LOGGER.info("[PeldaLin] lastUsed salvati ({} voci attive).", lastUsed.size());
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore salvataggio lastUsed: {}", e.getMessage());
        }
    }

    /**
     * Carica i cooldown persistiti da disco.
     * Ignora le voci il cui cooldown è già scaduto rispetto all'ora attuale.
     */
    public static void loadLastUsed(java.nio.file.Path path) {
        // A missing file just means there is nothing to restore. Entries are filtered with the
        // same rule as saveLastUsed, but against the current clock, so a cooldown that ran out
        // while the game was off is not restored.
        if (!java.nio.file.Files.exists(path)) return;
        long now = System.currentTimeMillis();
        int restored = 0;
        try (java.io.BufferedReader r = java.nio.file.Files.newBufferedReader(path)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("=", 2);
                if (parts.length != 2) continue;
                String cmd = parts[0].trim();
                try {
                    long ts = Long.parseLong(parts[1].trim());
                    Integer cd = COOLDOWNS.get(cmd);
                    // Depends on COOLDOWNS already being loaded: a command absent from it, or one
                    // whose cooldown has been set to 0 since the save, is skipped. Example: !play
                    // saved 20 s ago with a 30 s cooldown gives 20000 < 30000 and is restored,
                    // leaving 10 s of wait.
                    if (cd != null && cd > 0 && (now - ts) < cd * 1000L) {
                        lastUsed.put(cmd, ts);
                        restored++;
                    }
                } catch (NumberFormatException ignored) {}
            }
            PeldaLin.LOGGER.info("[PeldaLin] lastUsed ripristinati: {} cooldown ancora attivi.", restored);
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore caricamento lastUsed: {}", e.getMessage());
        }
    }

    /**
     * Merges the given values into the live COOLDOWNS first, so handleMessage sees them
     * immediately, then rewrites the file from a copy of the whole map. The copy gives
     * writeCooldownFile a fixed map to read while chat threads keep using COOLDOWNS.
     */
    public static void saveCooldownConfig(java.util.Map<String, Integer> updated) {
        COOLDOWNS.putAll(updated);
        Path path = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                        .resolve("peldalin_cooldowns.properties");
        writeCooldownFile(path, new java.util.LinkedHashMap<>(COOLDOWNS));
        PeldaLin.LOGGER.info("[PeldaLin] Cooldown salvati dall'editor in-game ({} voci).", COOLDOWNS.size());
    }

    /**
     * Writes the keys in the order given, so the argument order becomes the file order within a
     * group, and takes each one it writes out of the map.
     */
    private static void writeGroup(java.io.PrintWriter w, java.util.Map<String, Integer> map, String... keys) {
        for (String k : keys) w.println(k + "=" + map.remove(k));
    }

    /** API Helix del client attivo, o null se non avviato. */
    public static TwitchAPI getApi() {
        // Null until run() has set the instance; the TwitchAPI itself is built in the constructor.
        TwitchIRCClient inst = instance;
        return inst != null ? inst.api : null;
    }

    /** Comandi che possono prendere un nome come target esplicito */
    public static final java.util.Set<String> TARGETABLE = java.util.Set.of(
        "!heal", "!lightning", "!fire", "!knockback", "!launch", "!levitate",
        "!web", "!freeze", "!glowing", "!invisible", "!shuffle", "!enchant",
        "!sethp", "!vision", "!fly", "!hungry", "!feed", "!gift", "!steal",
        "!anvil", "!lava", "!creeper", "!curse", "!nausea", "!weakness",
        "!drop", "!speed", "!mining_fatigue", "!armor_strip", "!xray",
        "!dig_down", "!vip", "!totem", "!feast", "!haste", "!potion",
        "!prison", "!overheal", "!size", "!vampire", "!glass_cannon",
        "!gravity", "!gamble", "!earthquake", "!quicksand", "!juggernaut",
        "!butterfingers", "!luckyblock"
    );

    // ── Subgift Vote ─────────────────────────────────────────────────────────
    /** Pool di comandi votabili dall'audience */
    private static final java.util.List<String> SUB_VOTE_POOL = java.util.List.of(
        "!heal", "!gift", "!fly", "!totem", "!feast", "!haste",
        "!repair", "!overheal", "!vip", "!boom", "!spawn", "!lottery"
    );

    /**
     * Vote state is static and written by startSubVote and by the chat thread. The counters are
     * atomic so increments from chat threads can be read from other threads.
     */
    public static volatile boolean subVoteActive = false;
    public static volatile String  subVoteOpt1   = "";
    public static volatile String  subVoteOpt2   = "";
    public static volatile long    subVoteExpiry = 0L;
    public static final java.util.concurrent.atomic.AtomicInteger subVoteCount1 = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger subVoteCount2 = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Maps each lowercased voter name to the chosen option, 1 or 2; putIfAbsent on this map
     * enforces one vote per viewer.
     */
    public static final java.util.concurrent.ConcurrentHashMap<String, Integer> subVoteVoters = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set in run() and read by every static method. It is volatile so the chat, bot and poller
     * threads see the published instance.
     */
    private static volatile TwitchIRCClient instance = null;
    private final ModConfig config;
    /**
     * tokenManager serves the streamer connection; the bot has its own botTokenManager.
     */
    private final TwitchTokenManager tokenManager;
    private final TwitchAPI api;
    /**
     * Non-null only from the moment connect() has queued JOIN until the socket closes. sendChat
     * reads it once into a local, so a disconnect on another thread can't null it between the
     * check and the use.
     */
    private volatile PrintWriter chatWriter;

    // ── Bot account ───────────────────────────────────────────────────────────
    private volatile PrintWriter botChatWriter = null;

    // Messaggi inviati come streamer da sendToTwitchAsMain -> evita di ri-registrare l'echo IRC
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> recentSentByMain
        = new java.util.concurrent.ConcurrentLinkedQueue<>();
    // ThreadLocal: messaggi iniettati direttamente da sendToTwitchAsMain (non echo IRC)
    private static final ThreadLocal<Boolean> isDirectExec
        = ThreadLocal.withInitial(() -> false);
    // Anti-duplicazione: traccia (utente|cmd) eseguiti direttamente via sendToTwitchAsMain.
    // Se l'echo IRC arriva entro 5 secondi viene scartato.
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> recentLocalExec =
        new java.util.concurrent.ConcurrentHashMap<>();
    // Super comando: contatore usi per utente (solo in memoria)
    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> superUsed =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Invia un messaggio al canale come account bot (se configurato), altrimenti come streamer. */
    public static void sendToTwitch(String message) {
        // Prefers the bot writer, so announcements come from the bot account. When the bot is not
        // configured or not connected it falls back to the streamer connection, and when neither
        // is up the message is dropped without error. The channel is lowercased to match the JOIN
        // that both connections send.
        TwitchIRCClient inst = instance;
        if (inst == null) return;
        PrintWriter bw = inst.botChatWriter;
        if (bw != null)
            bw.println("PRIVMSG #" + inst.config.getChannel().toLowerCase() + " :" + message);
        else
            inst.sendChat(message);
    }

    /** Traduce una chiave lang per i messaggi in chat Twitch. */
    private static String tw(String key, Object... args) {
        // Resolves the key through Minecraft's translation system at call time and substitutes
        // args into the text, so Twitch replies follow the language loaded in the running game.
        return Component.translatable(key, args).getString();
    }

    /**
     * Invia un messaggio SOLO come account streamer (mai come bot).
     * Se il messaggio inizia con "!" lo esegue anche subito come comando.
     */
    public static void sendToTwitchAsMain(String message) {
        // Unlike sendToTwitch, this always uses the streamer connection. The text is recorded
        // twice: in recentSentByMain so that the IRC echo is not stored again later, and in
        // TwitchChatStore directly so it appears at once.
        TwitchIRCClient inst = instance;
        if (inst == null) return;
        inst.sendChat(message);
        String nick = inst.config.getNick();
        recentSentByMain.add(message);
        TwitchChatStore.add(nick, message);
        // Esegue direttamente il comando senza attendere l'echo IRC
        String trimmed = message.trim();
        if (trimmed.startsWith("!")) {
            // A command message is run immediately by building an IRC line in the same shape the
            // server sends, with the streamer nick as prefix and the lowercased channel. Because
            // the line has no tags, handleMessage sees 0 bits and no badges.
            String fakeLine = ":" + nick.toLowerCase() + "!" + nick.toLowerCase()
                    + "@" + nick.toLowerCase() + ".tmi.twitch.tv PRIVMSG #"
                    + inst.config.getChannel().toLowerCase() + " :" + trimmed;
            // Registra in anti-duplicazione PRIMA di eseguire — blocca l'echo successivo
            String cmdToken = trimmed.toLowerCase().split("\\s+")[0];
            // The anti-duplicate stamp must be stored before handleMessage runs. Its key, such as
            // 'nick|!boom', is the same key handleMessage builds from a later IRC echo, and it
            // drops that echo within 5 seconds. The direct call itself skips that check because
            // isDirectExec is true.
            recentLocalExec.put(nick.toLowerCase() + "|" + cmdToken, System.currentTimeMillis());
            // The ThreadLocal marks only this thread's call, so a message the IRC reader thread is
            // processing at the same moment is not mistaken for a direct execution. The finally
            // block clears it even if a handler throws.
            isDirectExec.set(true);
            try {
                inst.handleMessage(fakeLine);
            } finally {
                isDirectExec.set(false);
            }
        }
    }

    public static void startSubVote(String gifter) {
        // Shuffles a copy because SUB_VOTE_POOL is immutable. Taking the first two elements
        // guarantees two different options from the twelve.
        java.util.List<String> pool = new java.util.ArrayList<>(SUB_VOTE_POOL);
        java.util.Collections.shuffle(pool);
        subVoteOpt1 = pool.get(0);
        subVoteOpt2 = pool.get(1);
        subVoteCount1.set(0);
        subVoteCount2.set(0);
        subVoteVoters.clear();
        // The deadline uses PeldaLin.tickTimeMs, the same clock handleMessage compares against
        // when counting votes, not System.currentTimeMillis.
        subVoteExpiry = PeldaLin.tickTimeMs + 60_000L;
        // The counters and voter map are reset before the volatile subVoteActive is written, so a
        // chat thread that reads active as true also sees the new options and empty tallies.
        // Nothing here clears subVoteActive; voting ends because handleMessage also requires
        // tickTimeMs to be before the expiry.
        subVoteActive = true;
        sendToTwitch(tw("twitch.peldalin.subgift_vote", gifter, subVoteOpt1, subVoteOpt2));
    }

    /**
     * Only stores its collaborators and builds the Helix API wrapper; no network activity happens
     * until run().
     */
    public TwitchIRCClient(ModConfig config, TwitchTokenManager tokenManager) {
        this.config = config;
        this.tokenManager = tokenManager;
        this.api = new TwitchAPI(config, tokenManager);
    }

    @Override
    public void run() {
        // Publishing the instance first makes sendToTwitch and the accessors callable before any
        // socket is open; they simply do nothing until a writer exists.
        instance = this; // singleton accessor per sendToTwitch

        // Avvia la connessione bot in parallelo (se configurata)
        if (config.hasBotNick()) {
            // The bot token manager is created here rather than in the constructor. A failed
            // initialisation is only logged and the bot thread still starts, leaving connectBot to
            // fetch a token and retry every RECONNECT_DELAY_MS.
            botTokenManager = new TwitchTokenManager(config, true);
            try {
                botTokenManager.initialize();
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] Bot token init fallito: {}", e.getMessage());
            }
            botThread = new Thread(this::runBotConnection, "TwitchBotIRC");
            botThread.setDaemon(true);
            botThread.start();
        }

        // Both pollers are daemon threads, so they don't keep the JVM alive. They run
        // independently of the IRC loop and keep polling while chat is disconnected.
        Thread viewerThread = new Thread(this::pollViewerCount, "TwitchViewerCount");
        viewerThread.setDaemon(true);
        viewerThread.start();

        Thread followThread = new Thread(this::pollFollowers, "TwitchFollowerPoll");
        followThread.setDaemon(true);
        followThread.start();

        // connect() returns normally on a server disconnect or an auth failure and throws on
        // socket errors; either way the loop waits RECONNECT_DELAY_MS and retries. An interrupt,
        // seen in the check or during the sleep, ends it, and the interrupt flag is restored
        // before breaking. So does a newer client (re-auth or a new setup) taking over instance:
        // every loop of this client checks it, so chat is not handled twice.
        while (instance == this && !Thread.currentThread().isInterrupted()) {
            try {
                connect();
                PeldaLin.LOGGER.warn("[PeldaLin] IRC disconnesso, riconnessione tra {}ms...", RECONNECT_DELAY_MS);
            } catch (Exception e) {
                PeldaLin.LOGGER.error("[PeldaLin] Errore IRC: {}", e.getMessage());
            }

            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Opens one IRC session and blocks reading it until the server closes it, an auth failure is
     * seen, or an exception escapes. try-with-resources closes the reader, writer and socket, and
     * the finally block clears chatWriter so senders stop writing to a dead stream.
     */
    private void connect() throws IOException {
        // The token is fetched before connecting, so a token refreshed after an auth failure is
        // picked up on the next pass of run()'s loop.
        String token = tokenManager.getAccessToken();
        // The connected flag is cleared at the start of every attempt and set as soon as the login
        // lines are written, not when the server confirms them.
        PeldaLin.setIrcConnected(false);

        try (Socket socket = new Socket(irc[0], Integer.parseInt(irc[1]));
             PrintWriter writer = new PrintWriter(
                     new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {

            // Richiedi tags per leggere bits (bits=X) dai messaggi
            writer.println("CAP REQ :twitch.tv/tags twitch.tv/commands");
            // The capability request above comes before login so that every PRIVMSG carries the
            // @tags prefix that handleMessage parses for bits and badges, and USERNOTICE lines
            // carry the tags handleUserNotice needs. The writer was built with autoflush, so each
            // println goes out immediately.
            writer.println("PASS oauth:" + token);
            writer.println("NICK " + config.getNick().toLowerCase());
            writer.println("JOIN #" + config.getChannel().toLowerCase());
            // Published only after JOIN is queued, so sendChat can't send PRIVMSG ahead of the
            // join request.
            chatWriter = writer;

            PeldaLin.LOGGER.info("[PeldaLin] Connesso a Twitch IRC! Canale: #{}", config.getChannel());
            PeldaLin.setIrcConnected(true);

            String line;
            while ((line = reader.readLine()) != null) {
                if (instance != this) return;
                if (line.startsWith("PING")) {
                    // Answers keepalives with the payload after 'PING ', so 'PING :tmi.twitch.tv'
                    // becomes 'PONG :tmi.twitch.tv'. Without this reply the IRC server drops the
                    // connection.
                    writer.println("PONG " + line.substring(5));
                    continue;
                }

                // These server notices mean the token was rejected. The token is refreshed and
                // connect() returns, so run() reconnects with the new token after the delay.
                if (line.contains("Login authentication failed") ||
                    line.contains("Improperly formatted auth")) {
                    PeldaLin.LOGGER.warn("[PeldaLin] Auth fallita! Rinnovo token e riconnessione...");
                    tokenManager.refreshAccessToken();
                    return;
                }

                // Twitch's welcome (001) confirms the login. The login notice only reaches players
                // who join later; one already in the world (setup just finished, a reconnect) is
                // told here.
                if (line.startsWith(":tmi.twitch.tv 001 ")) {
                    PeldaLin.addMessage("§d[PeldaLin] §a✔ Connesso a Twitch §f#" + config.getChannel() + "§a! I comandi chat sono attivi.");
                    continue;
                }

                // Lines are routed by plain substring tests, and everything else, such as join
                // acknowledgements and numeric replies, is ignored. Messages are handled one at a
                // time on this reader thread.
                if (line.contains("PRIVMSG")) {
                    handleMessage(line);
                } else if (line.contains("USERNOTICE")) {
                    handleUserNotice(line);
                }
            }
        } finally {
            chatWriter = null;
        }
    }

    /**
     * Drops the message silently while disconnected. Reading chatWriter once keeps the null check
     * and the write on the same object.
     */
    private void sendChat(String message) {
        PrintWriter w = chatWriter;
        if (w != null) w.println("PRIVMSG #" + config.getChannel().toLowerCase() + " :" + message);
    }

    /**
     * Turns one raw PRIVMSG into at most one action. Filters run in a fixed order and most return
     * early: tags, chat store, bot exclusion, vote tally, command token, target check, swap names,
     * echo suppression, cooldown-free info and music commands, bits rewards, minigame guards,
     * sumo, global then per-user cooldown, skip window, lockout, and finally dispatch. Moving a
     * block changes which checks apply to it.
     */
    private void handleMessage(String raw) {
        // Estrae bits e badge dal prefisso tags (raw inizia con @ se cap REQ attivo)
        int bits = 0;
        String badges = "";   // badge sottoscrittore, founder ecc.
        String toParse = raw;
        // With tags the line looks like '@bits=100;badges=subscriber/3000 :user!user@... PRIVMSG
        // #chan :text', and everything up to the first space is the tag block. A tagged line with
        // no space is ignored. Lines without tags, such as the ones built by sendToTwitchAsMain,
        // keep 0 bits and empty badges.
        if (raw.startsWith("@")) {
            int spaceAfterTags = raw.indexOf(' ');
            if (spaceAfterTags == -1) return;
            String tagSection = raw.substring(1, spaceAfterTags);
            toParse = raw.substring(spaceAfterTags + 1);
            for (String tag : tagSection.split(";")) {
                if (tag.startsWith("bits=")) {
                    // An unparseable bits value leaves 0, so the message is treated as a normal
                    // one with no bypass and no reward.
                    try { bits = Integer.parseInt(tag.substring(5)); } catch (NumberFormatException ignored) {}
                } else if (tag.startsWith("badges=")) {
                    badges = tag.substring(7);
                }
            }
        }

        // toParse = ":username!username@... PRIVMSG #channel :!command args"
        int excl = toParse.indexOf('!');
        // The nick sits between the leading ':' and the first '!'; an index below 1 means there is
        // no prefix, so the line is dropped. Here '!' is the IRC prefix separator, not a chat
        // command.
        if (excl < 1) return;
        String username = toParse.substring(1, excl);

        int privmsgIdx = toParse.indexOf("PRIVMSG");
        int colonIdx = toParse.indexOf(':', privmsgIdx);
        if (colonIdx == -1) return;
        String fullMsg = toParse.substring(colonIdx + 1).trim();

        // Registra nel chat store, escludendo le esecuzioni dirette di sendToTwitchAsMain
        // e l'echo IRC dei messaggi dello streamer già registrati localmente.
        boolean isLocal = isDirectExec.get();
        // A line counts as an echo only when it comes from the configured nick and its exact text
        // is still queued in recentSentByMain. remove consumes one queued copy, so sending the
        // same text twice suppresses two echoes. Direct executions skip the store because
        // sendToTwitchAsMain has already added the text.
        boolean isSelfEcho = !isLocal
            && username.equalsIgnoreCase(config.getNick())
            && recentSentByMain.remove(fullMsg);
        if (!isLocal && !isSelfEcho) {
            TwitchChatStore.add(username, fullMsg);
        }
        // I messaggi del bot non vengono processati come comandi
        if (config.hasBotNick() && username.equalsIgnoreCase(config.getBotNick())) {
            // Bot lines still reach the chat store above but stop here, before vote counting and
            // command parsing, so text the bot posts can't trigger actions or votes.
            return;
        }

        // ── Subgift Vote: registra voti 1 / 2 dai viewer ─────────────────────
        if (subVoteActive && PeldaLin.tickTimeMs < subVoteExpiry) {
            // A vote is a message that is exactly '1' or '2' after trimming. putIfAbsent on the
            // lowercased name makes only a viewer's first vote count, so a later change of mind is
            // ignored. The message then falls through to command parsing, finds no '!' token and
            // returns.
            String v = fullMsg.trim();
            if ((v.equals("1") || v.equals("2")) && subVoteVoters.putIfAbsent(username.toLowerCase(), v.equals("1") ? 1 : 2) == null) {
                if (v.equals("1")) subVoteCount1.incrementAndGet();
                else               subVoteCount2.incrementAndGet();
            }
        }

        // Cerca il primo token che inizia con !
        String cmd = null;
        // The command is the first whitespace-separated token that starts with '!', lowercased,
        // anywhere in the message: 'hey !BOOM now' gives '!boom'. A message with no such token
        // ends here, including bits cheers without a command.
        for (String part : fullMsg.toLowerCase().split("\\s+")) {
            if (part.startsWith("!")) { cmd = part; break; }
        }
        if (cmd == null) return;

        // Estrai un eventuale target esplicito: !cmd <nomegiocatore>
        // Validato subito contro i player online; se non in lista → rispondi e blocca
        String cmdTargetName = null;
        // Only commands in TARGETABLE accept a player name. The original-case tokens are searched
        // for the command, and the next token becomes the target unless it is another command. The
        // loop stops one short of the end, so a command in last position has no target.
        if (TARGETABLE.contains(cmd)) {
            String[] toks = fullMsg.trim().split("\\s+");
            for (int ti = 0; ti < toks.length - 1; ti++) {
                if (toks[ti].equalsIgnoreCase(cmd)) {
                    String nxt = toks[ti + 1];
                    if (!nxt.startsWith("!")) cmdTargetName = nxt;
                    break;
                }
            }
            if (cmdTargetName != null) {
                // Verifica che il player sia online
                String namesCsv = PeldaLin.onlinePlayerNames;
                // onlinePlayerNames is a comma-separated snapshot whose names are trimmed and
                // matched case-insensitively. A null or empty snapshot matches nobody, so any
                // explicit target is rejected.
                boolean online = false;
                if (namesCsv != null && !namesCsv.isEmpty()) {
                    for (String n : namesCsv.split(",")) {
                        if (n.trim().equalsIgnoreCase(cmdTargetName)) { online = true; break; }
                    }
                }
                // The rejection happens before any cooldown is read or stamped, so a mistyped name
                // costs the viewer nothing. The reply lists the online names, or the translated
                // word for none.
                if (!online) {
                    sendToTwitch(tw("twitch.peldalin.target_offline",
                        username, cmdTargetName,
                        (namesCsv != null && !namesCsv.isEmpty()) ? namesCsv : tw("twitch.peldalin.none")));
                    return;
                }
            }
        }

        // Estrai i due nomi per !swap
        String swapName1 = null, swapName2 = null;
        // Collects up to two arguments after the first '!swap', skipping tokens that start with
        // '!'. '!swap A B C' gives A and B; '!swap A' gives A and null. The names are not checked
        // against the online players here.
        if (cmd.equals("!swap")) {
            String[] toks = fullMsg.trim().split("\\s+");
            java.util.List<String> args = new java.util.ArrayList<>();
            boolean afterCmd = false;
            for (String t : toks) {
                if (!afterCmd) { if (t.equalsIgnoreCase("!swap")) afterCmd = true; }
                else { if (!t.startsWith("!")) args.add(t); if (args.size() == 2) break; }
            }
            if (args.size() >= 1) swapName1 = args.get(0);
            if (args.size() >= 2) swapName2 = args.get(1);
        }

        // Anti-duplicazione: se arriva l'echo IRC di un comando già eseguito
        // via sendToTwitchAsMain, scartalo — non lo riprocessare.
        if (!isLocal) {
            // The key must match the one sendToTwitchAsMain builds: the lowercased user, '|', and
            // the lowercased command token. remove consumes the stamp on the first echo, so a real
            // repeat of the command afterwards is processed normally, and a stamp older than 5000
            // ms lets the message run.
            String echoKey = username.toLowerCase() + "|" + cmd;
            Long execTime = recentLocalExec.remove(echoKey);
            if (execTime != null && System.currentTimeMillis() - execTime < 5000) {
                return;
            }
        }

        // ── Comando !helpmc ───────────────────────────────────────────────────
        if (cmd.equals("!helpmc")) {
            // This and the informational commands below return before any cooldown, bits or
            // minigame check, so they always answer. A configured help URL is preferred; otherwise
            // the built-in HELP_MESSAGE text is sent, addressed to the viewer.
            String url = config.getHelpUrl();
            String chatMsg = (url != null && !url.isEmpty())
                ? tw("twitch.peldalin.helpmc_url", username, url)
                : "@" + username + " " + HELP_MESSAGE;
            sendToTwitch(chatMsg);
            return;
        }

        // ── Comando !nextevent — stato del prossimo evento ────────────────────
        if (cmd.equals("!nextevent")) {
            sendToTwitch("@" + username + " " + PeldaLin.getNextEventStatus());
            return;
        }

        // ── Comando !charge — mostra skip charges disponibili ────────────────
        if (cmd.equals("!charge")) {
            // skipCharges is only read here. The reply differs between zero and positive charges,
            // and the number is also shown in game.
            int ch = PeldaLin.skipCharges;
            String msg = (ch > 0)
                ? tw("twitch.peldalin.charge_avail", ch)
                : tw("twitch.peldalin.charge_none");
            sendToTwitch("@" + username + " " + msg);
            PeldaLin.addMessage("§b⏭ [Charge] §f" + username + " §7— skip charge: §f" + ch);
            PeldaLin.logCommand(username, "!charge");
            TwitchCommandLog.add(username, "!charge");
            return;
        }

        // ── Comando !list_players / !players / !online ───────────────────────
        if (cmd.equals("!list_players") || cmd.equals("!players") || cmd.equals("!online")) {
            String names = PeldaLin.onlinePlayerNames;
            String msg;
            if (names == null || names.isEmpty()) {
                msg = tw("twitch.peldalin.players_none");
            } else {
                // The first name in the list, trimmed, is passed as a second format argument
                // alongside the full list.
                msg = tw("twitch.peldalin.players_list", names, names.split(",")[0].trim());
            }
            sendToTwitch("@" + username + " " + msg);
            PeldaLin.logCommand(username, "!list_players");
            TwitchCommandLog.add(username, "!list_players");
            return;
        }

        // ── Super comando !super ──────────────────────────────────────────────
        // Subscriber: usi pari al tier (T1=1, T2=2, T3=3)
        // Streamer: nessun limite
        if (cmd.equals("!super")) {
            // !super is limited per viewer by the subscription tier read from the badges tag. Uses
            // are counted only in superUsed, in memory, so the counts reset when the game
            // restarts. The broadcaster is the user whose name equals the configured channel.
            boolean isBroadcaster = username.equalsIgnoreCase(config.getChannel());
            // Legge il tier direttamente dai badge
            int subTier = 0;
            for (String b : badges.split(",")) {
                if (b.startsWith("subscriber/")) {
                    int v = 0;
                    try { v = Integer.parseInt(b.substring(11)); } catch (NumberFormatException ignored) {}
                    // Badge versions such as 'subscriber/3012' give tier 3 (>= 3000) and
                    // 'subscriber/2006' gives tier 2. Any other value, including month counts like
                    // 'subscriber/12' or unparseable text, gives tier 1. A founder badge gives
                    // tier 1 when there is no subscriber badge; a subscriber badge always decides
                    // the tier.
                    subTier = v >= 3000 ? 3 : v >= 2000 ? 2 : 1;
                } else if (b.startsWith("founder/") && subTier == 0) {
                    subTier = 1;
                }
            }
            if (isBroadcaster) subTier = 3; // tratta lo streamer come T3

            if (subTier == 0) {
                sendToTwitch(tw("twitch.peldalin.super_subonly", username));
                return;
            }

            // Example: a tier-2 viewer with 2 uses is refused, while one with 1 use goes to 2 and
            // the reply shows 2 of 2. The broadcaster passes whatever the count, though the count
            // still goes up.
            int used = superUsed.getOrDefault(username.toLowerCase(), 0);
            if (used >= subTier && !isBroadcaster) {
                sendToTwitch(tw("twitch.peldalin.super_used", username, used, subTier));
                return;
            }

            superUsed.put(username.toLowerCase(), used + 1);
            PeldaLin.scheduleSuper(username);
            sendToTwitch(tw("twitch.peldalin.super_go", username, used + 1, subTier));
            PeldaLin.logCommand(username, "!super");
            TwitchCommandLog.add(username, "!super");
            return;
        }

        // ── !mutazione — mostra la mutazione attiva (NO cooldown / NO lastUsed) ──
        if (cmd.equals("!mutazione")) {
            // -1 means no mutation has been chosen yet; otherwise the id builds the translation
            // keys for the name and description.
            int mid = PeldaLin.dailyMutation;
            String mutInfo = (mid == -1)
                ? tw("twitch.peldalin.mutation_pending")
                : tw("mutation.peldalin." + mid + ".name")
                  + " — " + tw("mutation.peldalin." + mid + ".desc");
            sendToTwitch(tw("twitch.peldalin.mutation_info", username, mutInfo));
            PeldaLin.logCommand(username, "!mutazione");
            TwitchCommandLog.add(username, "!mutazione");
            return;
        }

        // ── !pet — mostra il pet attivo (NO cooldown / NO lastUsed) ──────────
        if (cmd.equals("!pet")) {
            sendToTwitch(tw("twitch.peldalin.pet_info", username, PeldaLin.petInfo()));
            PeldaLin.logCommand(username, "!pet");
            TwitchCommandLog.add(username, "!pet");
            return;
        }

        // ── Comandi musica YouTube ────────────────────────────────────────────
        // Ogni comando ha un proprio cooldown, bypassato da streamer e bits 50+.
        // I messaggi di conferma vanno direttamente in chat Twitch (sendToTwitch).

        // !skip_song — salta la canzone corrente
        if (cmd.equals("!skip_song")) {
            // The music commands keep their own checks, keyed in lastUsed by the literal command
            // and shared by all viewers. They return before the minigame guards, so music requests
            // still work during minigames. The broadcaster, or any message carrying 50 or more
            // bits, skips the wait.
            boolean isBypasser = username.equalsIgnoreCase(config.getChannel()) || bits >= 50;
            if (!isBypasser) {
                int cdSec = COOLDOWNS.getOrDefault("!skip_song", 30);
                long nowSkip = System.currentTimeMillis();
                Long lastSkip = lastUsed.get("!skip_song");
                if (lastSkip != null && nowSkip - lastSkip < cdSec * 1000L) {
                    // Remaining seconds round up: with a 30 s cooldown and 12.4 s elapsed, (30000
                    // - 12400) / 1000 + 1 = 18, so the reply never shows 0 while the command is
                    // still blocked.
                    long rem = (cdSec * 1000L - (nowSkip - lastSkip)) / 1000L + 1;
                    sendToTwitch(tw("twitch.peldalin.cmd_cd", username, "!skip_song", rem));
                    PeldaLin.addMessage("§7[!skip_song] §f" + username + " §7— cooldown §c" + rem + "s");
                    return;
                }
            }
            // When nothing is playing the request is refused before lastUsed is stamped, so the
            // attempt doesn't start the cooldown.
            if (!YouTubeAudioPlayer.isPlaying()) {
                sendToTwitch(tw("twitch.peldalin.music_none_skip", username));
                PeldaLin.addMessage("§7[!skip_song] §f" + username + " §7— nessuna musica attiva");
                return;
            }
            lastUsed.put("!skip_song", System.currentTimeMillis());
            // The skip itself is only signalled through PeldaLin.pendingMusicSkip. The reply
            // peeks at the head of the queue, whose first element is shown as the next title.
            PeldaLin.pendingMusicSkip = true;
            String[] nextInQueue = PeldaLin.serverMusicQueue.peek();
            String skipMsg = nextInQueue != null
                ? tw("twitch.peldalin.skip_next", username, nextInQueue[0])
                : tw("twitch.peldalin.skip_empty", username);
            sendToTwitch(skipMsg);
            PeldaLin.addMessage("§e⏭ [YouTube] §f" + username + " §eha skippato la canzone!");
            PeldaLin.logCommand(username, "!skip_song");
            TwitchCommandLog.add(username, "!skip_song");
            return;
        }

        // !play — richiedi canzone da YouTube (in coda se c'è già musica)
        if (cmd.equals("!play")) {
            boolean isBypasser = username.equalsIgnoreCase(config.getChannel()) || bits >= 50;
            if (!isBypasser) {
                int cdSec = COOLDOWNS.getOrDefault("!play", 30);
                long nowPlay = System.currentTimeMillis();
                Long lastPlay = lastUsed.get("!play");
                if (lastPlay != null && nowPlay - lastPlay < cdSec * 1000L) {
                    long rem = (cdSec * 1000L - (nowPlay - lastPlay)) / 1000L + 1;
                    sendToTwitch(tw("twitch.peldalin.cmd_cd", username, "!play", rem));
                    PeldaLin.addMessage("§7[!play] §f" + username + " §7— cooldown §c" + rem + "s");
                    return;
                }
            }
            // The query is everything after the first '!play' in the message; the index found in
            // the lowercased copy is applied to the original text. 'please !play some song' yields
            // 'some song'.
            int playIdx = fullMsg.toLowerCase().indexOf("!play");
            String playQuery = playIdx >= 0 ? fullMsg.substring(playIdx + 5).trim() : "";
            if (playQuery.isEmpty()) {
                sendToTwitch(tw("twitch.peldalin.play_usage", username));
                PeldaLin.addMessage("§7[!play] §f" + username + " §7— uso: !play <nome canzone>");
                return;
            }
            // An empty query or disabled audio is refused before lastUsed is stamped, so neither
            // costs a cooldown.
            if (!YouTubeAudioPlayer.isEnabled()) {
                sendToTwitch(tw("twitch.peldalin.play_noaudio", username));
                PeldaLin.addMessage("§c[!play] §7YouTube Audio non abilitato — configura yt-dlp e ffmpeg in §eOpzioni → PeldaLin → YouTube Audio");
                return;
            }
            lastUsed.put("!play", System.currentTimeMillis());
            // The request is handed over in one slot as {query, requester}; each request
            // overwrites whatever the slot currently holds.
            PeldaLin.pendingMusicPlay = new String[]{playQuery, username};
            if (PeldaLin.musicCurrentlyPlaying) {
                // The position shown assumes the request joins the end of the current queue, so
                // with 3 queued it reports 4. Whether music is playing is read from
                // musicCurrentlyPlaying, not from YouTubeAudioPlayer.
                int pos = PeldaLin.serverMusicQueue.size() + 1;
                sendToTwitch(tw("twitch.peldalin.play_queued", username, pos, playQuery));
                PeldaLin.addMessage("§d➕ [YouTube] §f" + username + " §eaggiunto alla coda: §f" + playQuery);
            } else {
                sendToTwitch(tw("twitch.peldalin.play_requested", username, playQuery));
                PeldaLin.addMessage("§d♪ [YouTube] §f" + username + " §eha richiesto: §f" + playQuery);
            }
            PeldaLin.logCommand(username, "!play");
            TwitchCommandLog.add(username, "!play");
            return;
        }

        // !stopmusic — ferma la musica corrente
        if (cmd.equals("!stopmusic")) {
            boolean isBypasser = username.equalsIgnoreCase(config.getChannel()) || bits >= 50;
            if (!isBypasser) {
                int cdSec = COOLDOWNS.getOrDefault("!stopmusic", 10);
                long nowStop = System.currentTimeMillis();
                Long lastStop = lastUsed.get("!stopmusic");
                if (lastStop != null && nowStop - lastStop < cdSec * 1000L) {
                    long rem = (cdSec * 1000L - (nowStop - lastStop)) / 1000L + 1;
                    sendToTwitch(tw("twitch.peldalin.cmd_cd", username, "!stopmusic", rem));
                    PeldaLin.addMessage("§7[!stopmusic] §f" + username + " §7— cooldown §c" + rem + "s");
                    return;
                }
            }
            if (!YouTubeAudioPlayer.isPlaying()) {
                sendToTwitch(tw("twitch.peldalin.music_none_stop", username));
                PeldaLin.addMessage("§7[!stopmusic] §f" + username + " §7— nessuna musica attiva");
                return;
            }
            // The stop is signalled through pendingMusicStop, and the cooldown starts only if a
            // track was actually playing.
            lastUsed.put("!stopmusic", System.currentTimeMillis());
            PeldaLin.pendingMusicStop = true;
            sendToTwitch(tw("twitch.peldalin.stop_done", username));
            PeldaLin.addMessage("§c⏹ [YouTube] §f" + username + " §eha fermato la musica");
            PeldaLin.logCommand(username, "!stopmusic");
            TwitchCommandLog.add(username, "!stopmusic");
            return;
        }

        // !nowplaying — mostra il brano corrente (YouTube o Spotify)
        if (cmd.equals("!nowplaying")) {
            // Prefers the YouTubeAudioPlayer track and falls back to SpotifyManager's current song
            // when that is empty. The SpotifyManager text is built only when a song title is
            // present.
            String track = YouTubeAudioPlayer.getCurrentTrack();
            if (track.isEmpty()) {
                // Nessun brano YouTube attivo — controlla Spotify
                String spotify = SpotifyManager.currentSong.isEmpty() ? ""
                    : SpotifyManager.currentArtist + " — " + SpotifyManager.currentSong;
                if (spotify.isEmpty()) {
                    sendToTwitch(tw("twitch.peldalin.music_none", username));
                } else {
                    sendToTwitch(tw("twitch.peldalin.now_spotify", spotify));
                }
            } else {
                int qSize = PeldaLin.serverMusicQueue.size();
                String queueInfo = qSize > 0
                    ? tw("twitch.peldalin.now_queueinfo", qSize)
                    : "";
                sendToTwitch(tw("twitch.peldalin.now_playing", track, queueInfo));
            }
            // Nessun cooldown, nessun log — solo info
            return;
        }

        // !queue — mostra la coda brani (tutti, con cooldown breve)
        if (cmd.equals("!queue")) {
            // !queue has a short cooldown and is stamped even when the queue is empty, because the
            // reply is the whole action.
            boolean isBypasserQueue = username.equalsIgnoreCase(config.getChannel()) || bits >= 50;
            if (!isBypasserQueue) {
                int cdSec = COOLDOWNS.getOrDefault("!queue", 5);
                long nowQ = System.currentTimeMillis();
                Long lastQ = lastUsed.get("!queue");
                if (lastQ != null && nowQ - lastQ < cdSec * 1000L) {
                    long rem = (cdSec * 1000L - (nowQ - lastQ)) / 1000L + 1;
                    sendToTwitch(tw("twitch.peldalin.cmd_cd", username, "!queue", rem));
                    return;
                }
            }
            lastUsed.put("!queue", System.currentTimeMillis());
            // Copying into a list gives a stable snapshot for counting and indexing while the
            // queue may change; element 0 of each entry is the title shown.
            java.util.List<String[]> qList = new ArrayList<>(PeldaLin.serverMusicQueue);
            if (qList.isEmpty()) {
                String current = PeldaLin.musicCurrentQuery;
                if (current.isEmpty()) {
                    sendToTwitch(tw("twitch.peldalin.queue_empty", username));
                } else {
                    sendToTwitch(tw("twitch.peldalin.queue_now_empty", current));
                }
            } else {
                StringBuilder sb = new StringBuilder(
                    tw("twitch.peldalin.queue_header", qList.size()));
                // At most five titles are listed: with 7 queued, the reply shows five entries
                // separated by ' | ' plus a suffix for 2 more.
                int maxShow = Math.min(5, qList.size());
                for (int i = 0; i < maxShow; i++) {
                    sb.append(i + 1).append(". ").append(qList.get(i)[0]);
                    if (i < maxShow - 1) sb.append(" | ");
                }
                if (qList.size() > 5) sb.append(tw("twitch.peldalin.queue_more", qList.size() - 5));
                sendToTwitch(sb.toString());
            }
            // Nessun log — solo info
            return;
        }

        // !clearqueue — svuota la coda (solo streamer / bits 50+)
        if (cmd.equals("!clearqueue")) {
            // Permission only: the broadcaster or a message with 50 or more bits may clear, and
            // there is no cooldown. An already empty queue is reported without setting the flag.
            boolean isBypasserCQ = username.equalsIgnoreCase(config.getChannel()) || bits >= 50;
            if (!isBypasserCQ) {
                sendToTwitch(tw("twitch.peldalin.clearqueue_denied", username));
                return;
            }
            int qSize = PeldaLin.serverMusicQueue.size();
            if (qSize == 0) {
                sendToTwitch(tw("twitch.peldalin.clearqueue_already", username));
                return;
            }
            PeldaLin.pendingMusicQueueClear = true;
            sendToTwitch(tw("twitch.peldalin.clearqueue_done", username, qSize));
            PeldaLin.addMessage("§c🗑 [YouTube] §f" + username + " §eha svuotato la coda (§c" + qSize + "§e brani)");
            PeldaLin.logCommand(username, "!clearqueue");
            TwitchCommandLog.add(username, "!clearqueue");
            return;
        }

        // ── Bits reward — attiva evento premium ──────────────────────────────
        if (bits >= PeldaLin.CHAOS_BITS_THRESHOLD) {
            // The reward tiers are exclusive through else-if: 12000 bits gives chaos mode only,
            // 6000 the apocalypse, and 1500 the treasure hunt. They fire only for messages that
            // reached this point with a '!' command, and that command still runs below with its
            // cooldown skipped. The reward is scheduled even if a minigame guard then drops the
            // command.
            PeldaLin.triggerChaosMode("[" + bits + " bits] " + username);
            PeldaLin.addMessage("§c§l⚡ CHAOS MODE! §r§f" + username + " §eha usato §c§l" + bits + " bits§e! Cooldown dimezzati per §c5 minuti§e! 🌪️");
        } else if (bits >= 5_000) {
            PeldaLin.scheduleApocalypse("[" + bits + " bits] " + username);
            PeldaLin.addMessage("§4§l💀 BITS APOCALYPSE! §r§f" + username + " §eha usato §c§l" + bits + " bits§e! 🌪️");
        } else if (bits >= PeldaLin.TREASURE_BITS_THRESHOLD) {
            PeldaLin.scheduleTreasure(username);
            PeldaLin.addMessage("§6§l💰 TREASURE HUNT! §r§f" + username + " §eha usato §6§l" + bits + " bits§e! Trova il tesoro in 2 minuti! 🗺️");
        }

        // ── Nessun comando ammesso durante i minigiochi attivi ────────────────
        if (PeldaLin.dodgeballActive) {
            // While any of these minigame flags is set, every remaining command is dropped without
            // a reply; the music and informational commands above are not affected.
            return;
        }

        if (PeldaLin.fallingObjActive) {
            return;
        }

        if (PeldaLin.snipeActive) {
            return;
        }

        if (PeldaLin.tntRunActive) {
            return;
        }

        if (PeldaLin.lastStandingActive) {
            return;
        }

        if (PeldaLin.spleefActive) {
            return;
        }

        if (PeldaLin.impostorActive) {
            return;
        }

        // ── Sumo: solo alcuni comandi ammessi, 8 secondi di attesa per utente ──
        if (PeldaLin.sumoActive) {
            // During sumo only these seven commands pass, each limited by an 8-second wait per
            // viewer in sumoUserCooldowns, keyed by the name as typed. This path skips the global
            // and per-user cooldowns and gives the streamer no exemption. Targets are ignored
            // here, so the handlers get the plain username.
            java.util.Set<String> sumoAllowed = java.util.Set.of(
                "!knockback", "!launch", "!levitate", "!web", "!anvil", "!lightning", "!fire"
            );
            if (!sumoAllowed.contains(cmd)) return;
            long nowSumo = System.currentTimeMillis();
            Long lastSumo = PeldaLin.sumoUserCooldowns.get(username);
            if (lastSumo != null && nowSumo - lastSumo < 8000) return;
            PeldaLin.sumoUserCooldowns.put(username, nowSumo);
            // Routing minimalista per sumo
            switch (cmd) {
                case "!knockback" -> PeldaLin.scheduleKnockback(username);
                case "!launch"    -> PeldaLin.scheduleLaunch(username);
                case "!levitate"  -> PeldaLin.scheduleLevitate(username);
                case "!web"       -> PeldaLin.scheduleWeb(username);
                case "!anvil"     -> PeldaLin.scheduleAnvil(username);
                case "!lightning" -> PeldaLin.scheduleLightning(username);
                case "!fire"      -> PeldaLin.scheduleFire(username);
            }
            PeldaLin.logCommand(username, cmd);
            TwitchCommandLog.add(username, cmd);
            return;
        }

        // ── Cooldown globale per comando ──────────────────────────────────────
        // Streamer e chi ha usato >=50 bits bypassano sempre
        boolean streamerBypass = username.equalsIgnoreCase(config.getChannel());
        // The 50-bit bypass skips both the global and the per-user cooldown and is announced in
        // game, while the streamer skips them silently. The streamer also skips the skip-window
        // and lockout checks further down; bits users do not.
        boolean bitsBypass = bits >= 50;

        if (!streamerBypass) {
            if (bitsBypass) {
                PeldaLin.addMessage("§6[Bits] §f" + username + " §eha usato §6" + bits + " bits§e e ha saltato il cooldown di §f" + cmd + "§e! ⭐");
            } else {
                // Commands not in COOLDOWNS use DEFAULT_COOLDOWN. The timestamp is kept per
                // command for everyone, so one viewer's use blocks all viewers.
                int cooldownSec = COOLDOWNS.getOrDefault(cmd, DEFAULT_COOLDOWN);
                // Chaos mode: dimezza tutti i cooldown
                boolean chaosActive = PeldaLin.tickTimeMs < PeldaLin.chaosModeExpiry;
                // Scaling applies in order, chaos halving first and then the mutation 9
                // three-quarters, each with integer division and a floor of 1 s. So 120 becomes 60
                // and then 45, and 15 becomes 7 under chaos alone.
                if (chaosActive) cooldownSec = Math.max(1, cooldownSec / 2);
                // Mutazione 9: -25% cooldown
                if (PeldaLin.dailyMutation == 9)
                    cooldownSec = Math.max(1, cooldownSec * 3 / 4);
                long now = System.currentTimeMillis();
                Long last = lastUsed.get(cmd);
                // The cast to long keeps the millisecond product from overflowing. Remaining time
                // rounds up as in the music commands: a 60 s cooldown with 59.5 s elapsed reports
                // 1 s.
                if (last != null && (now - last) < (long) cooldownSec * 1000) {
                    long rimanenti = ((long) cooldownSec * 1000 - (now - last)) / 1000 + 1;
                    PeldaLin.addMessage("§c[Cooldown] §f" + cmd + " §7disponibile tra §c" + rimanenti + "s §7(usa §650 bits§7 per saltarlo!)" + (chaosActive ? " §c⚡§7[CHAOS /2]" : ""));
                    sendToTwitch(tw("twitch.peldalin.cd_cmd", username, cmd, rimanenti)
                        + (chaosActive ? " ⚡[CHAOS /2]" : ""));
                    return;
                }
            }
        }

        // ── Cooldown per-utente (scala col numero di spettatori) ──────────────
        if (!streamerBypass && !bitsBypass && COOLDOWNS.containsKey(cmd) && cmd.startsWith("!")) {
            // The per-user wait applies only to configured '!' keys. That leaves out unknown
            // commands and system entries such as user_cd_lt10, which live in the same map. The
            // tier follows the latest count from pollViewerCount, which stores 0 while the stream
            // is offline, so the lowest tier applies then.
            int viewers = PeldaLin.twitchViewerCount;
            int userCdSec;
            // Example: 35 viewers select user_cd_20_49, 120 s by default, halved to 60 s while
            // chaos mode runs. The mutation 9 reduction is not applied to this wait.
            if      (viewers < 10) userCdSec = COOLDOWNS.getOrDefault("user_cd_lt10", 30);
            else if (viewers < 20) userCdSec = COOLDOWNS.getOrDefault("user_cd_10_19", 60);
            else if (viewers < 50) userCdSec = COOLDOWNS.getOrDefault("user_cd_20_49", 120);
            else                   userCdSec = COOLDOWNS.getOrDefault("user_cd_50plus", 180);
            // Chaos mode: dimezza anche il cooldown per-utente
            boolean chaosUser = PeldaLin.tickTimeMs < PeldaLin.chaosModeExpiry;
            if (chaosUser) userCdSec = Math.max(1, userCdSec / 2);
            // Zero turns off the per-user wait for the current tier. The key is the lowercased
            // name, so different capitalisations share one wait.
            if (userCdSec > 0) {
                String uKey = username.toLowerCase();
                long nowU = System.currentTimeMillis();
                Long lastU = userLastCommand.get(uKey);
                if (lastU != null && (nowU - lastU) < (long) userCdSec * 1000) {
                    long rimU = ((long) userCdSec * 1000 - (nowU - lastU)) / 1000 + 1;
                    PeldaLin.addMessage("§c[Cooldown utente] §f" + username + " §7aspetta §c" + rimU + "s §7(§6👁" + viewers + " spettatori§7 — usa §650 bits§7 per saltarlo)" + (chaosUser ? " §c⚡§7[CHAOS /2]" : ""));
                    sendToTwitch(tw("twitch.peldalin.cd_user", username, rimU, viewers)
                        + (chaosUser ? " ⚡[CHAOS /2]" : ""));
                    return;
                }
            }
        }
        // Both stamps are written before the skip-window and lockout checks and before dispatch. A
        // command that is parked, refused by the lockout, or unknown to the switch therefore still
        // starts its cooldown. The streamer's uses start the global cooldown for everyone but no
        // per-user wait.
        lastUsed.put(cmd, System.currentTimeMillis());
        // Bits users are stamped here too, so their next command without bits faces the per-user
        // wait.
        if (!streamerBypass && COOLDOWNS.containsKey(cmd))
            userLastCommand.put(username.toLowerCase(), System.currentTimeMillis());

        // ── Skip vote check (prima del lockout) ──────────────────────────────
        if (!cmd.equals("!skip")) {
            // Un comando è già in attesa di decisione: blocca il nuovo
            if (!streamerBypass && PeldaLin.skipPendingCmd != null) {
                // Only one command can wait for a decision at a time. While one is pending, every
                // other non-streamer command is dropped with an in-game notice giving the
                // remaining seconds, rounded up like the cooldowns. !skip itself is exempt from
                // both checks in this block.
                long rimanenti = (PeldaLin.skipPendingExpiry - PeldaLin.tickTimeMs) / 1000 + 1;
                PeldaLin.addMessage("§e[Skip] §fC'è già §c" + PeldaLin.skipPendingCmd + " §ein attesa — usa §f/skip §eper saltarlo (entro §c" + rimanenti + "s§e).");
                return;
            }
            // Charge disponibile e nessun comando in attesa: mostra finestra di decisione
            if (!streamerBypass && COOLDOWNS.containsKey(cmd) && PeldaLin.skipCharges > 0 && PeldaLin.skipPendingCmd == null) {
                // With charges available, the command is parked in PeldaLin.skipPendingCmd and
                // skipPendingUser with a 20 s deadline on tickTimeMs and is not dispatched here.
                // Only configured commands are parked; scripted ones without a COOLDOWNS entry
                // pass straight through.
                PeldaLin.skipPendingCmd    = cmd;
                PeldaLin.skipPendingUser   = username;
                PeldaLin.skipPendingExpiry = PeldaLin.tickTimeMs + 20 * 1000L;
                PeldaLin.addMessage("§e⚠ Comando in arrivo: §f" + cmd + " §eda §f" + username + "§e — hai §c20 secondi §eper usare §f!skip§e! (charges: §f" + PeldaLin.skipCharges + "§e)");
                return; // aspetta che lo streamer decida
            }
        }

        // ── Lockout post-evento: previene burst di comandi subito dopo un evento ──
        if (!streamerBypass && PeldaLin.tickTimeMs < PeldaLin.postEventLockout) {
            // During the post-event lockout, non-streamer commands are dropped with only an
            // in-game notice, and their cooldown stamps from above remain in place.
            long secLeft = (PeldaLin.postEventLockout - PeldaLin.tickTimeMs) / 1000 + 1;
            PeldaLin.addMessage("§7[PeldaLin] Pausa post-evento, riprende tra §f" + secLeft + "s§7...");
            return;
        }

        // Targetable handlers receive this value from PeldaLin.encTarget(username,
        // cmdTargetName), and the rest get the plain username. cmdTargetName is null when no
        // target was given or the command isn't targetable.
        final String tUser = PeldaLin.encTarget(username, cmdTargetName); // viewer + eventuale target
        // A fresh Random for each message supplies the random magnitudes: 1–50 for !boom, 1–5 for
        // !spawn, 1–10000 for !scava, and a coin flip for !setime.
        java.util.Random rnd = new java.util.Random();
        switch (cmd) {
            case "!boom" -> {
                int v = 1 + rnd.nextInt(50);
                PeldaLin.scheduleBoom(v, username);
            }
            case "!spawn" -> {
                int v = 1 + rnd.nextInt(5);
                PeldaLin.scheduleMobSpawn(v, username);
            }
            case "!scava" -> {
                int v = 1 + rnd.nextInt(10000);
                PeldaLin.setMultiplier(v, username);
            }
            case "!setime" -> {
                // Half the time day is chosen and half the time night, each passed with its label.
                if (rnd.nextBoolean())
                    PeldaLin.scheduleSetTime(1000, username, "giorno");
                else
                    PeldaLin.scheduleSetTime(13000, username, "notte");
            }
            case "!gift"     -> PeldaLin.scheduleGift(tUser);
            case "!sethp"    -> PeldaLin.scheduleSetHP(tUser);
            case "!steal"    -> PeldaLin.scheduleSteal(tUser);
            case "!vision"   -> PeldaLin.scheduleVision(tUser);
            case "!tp"       -> PeldaLin.scheduleTP(username);
            case "!fly"      -> PeldaLin.scheduleFly(tUser);
            case "!shuffle"  -> PeldaLin.scheduleShuffle(tUser);
            case "!enchant"  -> PeldaLin.scheduleEnchant(tUser);
            case "!lightning"-> PeldaLin.scheduleLightning(tUser);
            case "!firework" -> PeldaLin.scheduleFirework(username);
            case "!fire"     -> PeldaLin.scheduleFire(tUser);
            case "!feed"     -> PeldaLin.scheduleFeed(tUser);
            case "!hungry"   -> PeldaLin.scheduleHungry(tUser);
            case "!heal"         -> PeldaLin.scheduleHeal(tUser);
            case "!levitate"     -> PeldaLin.scheduleLevitate(tUser);
            case "!web"          -> PeldaLin.scheduleWeb(tUser);
            case "!itemdamage"   -> PeldaLin.scheduleItemDamage(username);
            case "!anvil_rain"   -> PeldaLin.scheduleAnvilRain(username);
            case "!anvil"        -> PeldaLin.scheduleAnvil(tUser);
            case "!lava"         -> PeldaLin.scheduleLava(tUser);
            case "!creeper"      -> PeldaLin.scheduleCreeper(tUser);
            case "!weather"      -> PeldaLin.scheduleWeather(username);
            case "!disco"        -> PeldaLin.scheduleDisco(username);
            case "!fasttime"     -> PeldaLin.scheduleFastTime(username);
            case "!curse"        -> PeldaLin.scheduleCurse(tUser);
            case "!nausea"       -> PeldaLin.scheduleNausea(tUser);
            case "!weakness"     -> PeldaLin.scheduleWeakness(tUser);
            case "!drop"         -> PeldaLin.scheduleDrop(tUser);
            case "!knockback"    -> PeldaLin.scheduleKnockback(tUser);
            case "!speed"        -> PeldaLin.scheduleSpeed(tUser);
            case "!baby"         -> PeldaLin.scheduleBaby(username);
            case "!random"       -> PeldaLin.scheduleRandom(username);
            case "!glowing"      -> PeldaLin.scheduleGlowing(tUser);
            case "!mining_fatigue" -> PeldaLin.scheduleMiningFatigue(tUser);
            case "!invisible"    -> PeldaLin.scheduleInvisible(tUser);
            case "!fillslots"    -> PeldaLin.scheduleFillSlots(username);
            case "!tnt_rain"     -> PeldaLin.scheduleTntRain(username);
            case "!sand_trap"    -> PeldaLin.scheduleSandTrap(username);
            case "!explode"      -> PeldaLin.scheduleExplode(username);
            case "!horse"        -> PeldaLin.scheduleHorse(username);
            case "!slime_army"   -> PeldaLin.scheduleSlimeArmy(username);
            case "!arrow_rain"   -> PeldaLin.scheduleArrowRain(username);
            case "!bat_army"     -> PeldaLin.scheduleBatArmy(username);
            case "!phantom"      -> PeldaLin.schedulePhantom(username);
            case "!warden"       -> PeldaLin.scheduleWarden(username);
            case "!armor_strip"  -> PeldaLin.scheduleArmorStrip(tUser);
            case "!xray"         -> PeldaLin.scheduleXray(tUser);
            case "!dig_down"     -> PeldaLin.scheduleDigDown(tUser);
            case "!potion_shower"-> PeldaLin.schedulePotionShower(username);
            case "!launch"       -> PeldaLin.scheduleLaunch(tUser);
            case "!swap_dimension" -> PeldaLin.scheduleSwapDim(username);
            case "!lootdrop"     -> PeldaLin.scheduleLootDrop(username);
            case "!invert"       -> PeldaLin.scheduleInvert(username);
            case "!hotswap"      -> PeldaLin.scheduleHotswap(username);
            case "!unenchant"    -> PeldaLin.scheduleUnenchant(username);
            case "!durability_zero" -> PeldaLin.scheduleDurabilityZero(username);
            case "!totem"        -> PeldaLin.scheduleTotem(tUser);
            case "!lightning_storm" -> PeldaLin.scheduleLightningStorm(username);
            case "!hero"         -> PeldaLin.scheduleHero(username);
            case "!floor_is_lava"-> PeldaLin.scheduleFloorIsLava(username);
            case "!keepmoving"   -> PeldaLin.scheduleKeepMoving(username);
            case "!keepinventory"-> PeldaLin.scheduleKeepInventory(username);
            case "!bouncy"       -> PeldaLin.scheduleBouncy(username);
            case "!clone_army"   -> PeldaLin.scheduleCloneArmy(username);
            case "!reverse_heal" -> PeldaLin.scheduleReverseHeal(username);
            // Gets the up to two names parsed from the message; either may be null, and they are
            // passed on unchecked.
            case "!swap"         -> PeldaLin.scheduleSwap(username, swapName1, swapName2);
            case "!scare"        -> PeldaLin.scheduleScare(username);
            case "!lottery"      -> PeldaLin.scheduleLottery(username);
            case "!russian_roulette" -> PeldaLin.scheduleRussianRoulette(username);
            case "!shrine"       -> PeldaLin.scheduleShrineCommand(username);
            case "!haste"        -> PeldaLin.scheduleHaste(tUser);
            case "!potion"       -> PeldaLin.schedulePotion(tUser);
            case "!feast"        -> PeldaLin.scheduleFeast(tUser);
            case "!pacman"       -> PeldaLin.schedulePacman(username);
            case "!repair"       -> PeldaLin.scheduleRepair(username);
            case "!wolf"         -> PeldaLin.scheduleWolf(username);
            case "!vip"          -> PeldaLin.scheduleVip(tUser);
            case "!confusion"    -> PeldaLin.scheduleConfusion(username);
            case "!inverthealth" -> PeldaLin.scheduleInvertHealth(username);
            case "!cameraman"    -> PeldaLin.scheduleCameraman(username);
            case "!time_trial"   -> PeldaLin.scheduleTimeTrial(username);
            case "!prison"       -> PeldaLin.schedulePrison(tUser);
            case "!overheal"     -> PeldaLin.scheduleOverheal(tUser);
            case "!timebomb"     -> PeldaLin.scheduleTimebomb(username);
            case "!freeze"       -> PeldaLin.scheduleFreeze(tUser);
            case "!size"         -> PeldaLin.scheduleSize(tUser);
            case "!double_or_nothing" -> PeldaLin.scheduleDoubleOrNothing(username);
            case "!possessed"    -> PeldaLin.schedulePossessed(username);
            case "!golem"        -> PeldaLin.scheduleGolem(username);
            case "!escort"       -> PeldaLin.scheduleEscort(username);
            case "!upgrade"      -> PeldaLin.scheduleUpgrade(username);
            case "!downgrade"    -> PeldaLin.scheduleDowngrade(username);
            case "!drunk"        -> PeldaLin.scheduleDrunk(username);
            case "!vampire"      -> PeldaLin.scheduleVampire(tUser);
            case "!glass_cannon" -> PeldaLin.scheduleGlassCannon(tUser);
            case "!gravity"      -> PeldaLin.scheduleGravity(tUser);
            case "!gamble"       -> PeldaLin.scheduleGamble(tUser);
            case "!roulette_inventory" -> PeldaLin.scheduleRouletteInventory(username);
            case "!feedpet"      -> PeldaLin.scheduleFeedPet(username);
            case "!luckyblock"   -> PeldaLin.scheduleLuckyBlock(tUser);
            case "!earthquake"   -> PeldaLin.scheduleEarthquake(tUser);
            case "!quicksand"    -> PeldaLin.scheduleQuicksand(tUser);
            case "!juggernaut"   -> PeldaLin.scheduleJuggernaut(tUser);
            case "!butterfingers"-> PeldaLin.scheduleButterfingers(tUser);
            case "!hot_potato"   -> PeldaLin.scheduleHotPotato(username);
            case "!purgatorio"   -> PeldaLin.schedulePurgatorio(username);
            case "!restore_purgatorio" -> PeldaLin.scheduleRestorePurgatorio(username);
            case "!restore_event" -> PeldaLin.scheduleRestoreEvent(username);
            // Commands without a case go to ScriptedCommands.tryQueue with the raw target name,
            // not the encTarget value. When it returns false nothing is logged, though the
            // cooldown stamps above have already been written.
            default -> {
                // Comando non gestito qui: prova un comando scriptato
                if (!ScriptedCommands.tryQueue(cmd, username, cmdTargetName)) return;
            }
        }
        // The log entry includes the target when one was given, for example '!heal Steve'.
        String cmdLogged = cmdTargetName != null ? cmd + " " + cmdTargetName : cmd;
        PeldaLin.logCommand(username, cmdLogged);
        TwitchCommandLog.add(username, cmdLogged);
    }

    /**
     * Esegue direttamente un comando programmato — bypass lockout/cooldown.
     */
    public static void executeScheduledCommand(String cmd, String username) {
        // Runs a command on a viewer's behalf with none of handleMessage's gates: no cooldowns or
        // stamps, and no bits, minigame, skip-window or lockout checks. It is static and works
        // without a connected client. The random ranges match the chat path.
        java.util.Random rnd = new java.util.Random();
        // There is no explicit target here, so every handler that the chat path calls with an
        // encTarget value gets the plain username instead.
        String tUser = username; // nessun targeting esplicito
        switch (cmd) {
            case "!boom"     -> PeldaLin.scheduleBoom(1 + rnd.nextInt(50), username);
            case "!spawn"    -> PeldaLin.scheduleMobSpawn(1 + rnd.nextInt(5), username);
            case "!scava"    -> PeldaLin.setMultiplier(1 + rnd.nextInt(10000), username);
            case "!setime"   -> {
                if (rnd.nextBoolean()) PeldaLin.scheduleSetTime(1000, username, "giorno");
                else                   PeldaLin.scheduleSetTime(13000, username, "notte");
            }
            case "!gift"     -> PeldaLin.scheduleGift(tUser);
            case "!sethp"    -> PeldaLin.scheduleSetHP(tUser);
            case "!steal"    -> PeldaLin.scheduleSteal(tUser);
            case "!vision"   -> PeldaLin.scheduleVision(tUser);
            case "!tp"       -> PeldaLin.scheduleTP(username);
            case "!fly"      -> PeldaLin.scheduleFly(tUser);
            case "!shuffle"  -> PeldaLin.scheduleShuffle(tUser);
            case "!enchant"  -> PeldaLin.scheduleEnchant(tUser);
            case "!lightning"-> PeldaLin.scheduleLightning(tUser);
            case "!firework" -> PeldaLin.scheduleFirework(username);
            case "!fire"     -> PeldaLin.scheduleFire(tUser);
            case "!feed"     -> PeldaLin.scheduleFeed(tUser);
            case "!hungry"   -> PeldaLin.scheduleHungry(tUser);
            case "!heal"         -> PeldaLin.scheduleHeal(tUser);
            case "!levitate"     -> PeldaLin.scheduleLevitate(tUser);
            case "!web"          -> PeldaLin.scheduleWeb(tUser);
            case "!itemdamage"   -> PeldaLin.scheduleItemDamage(username);
            case "!anvil_rain"   -> PeldaLin.scheduleAnvilRain(username);
            case "!anvil"        -> PeldaLin.scheduleAnvil(tUser);
            case "!lava"         -> PeldaLin.scheduleLava(tUser);
            case "!creeper"      -> PeldaLin.scheduleCreeper(tUser);
            case "!weather"      -> PeldaLin.scheduleWeather(username);
            case "!disco"        -> PeldaLin.scheduleDisco(username);
            case "!fasttime"     -> PeldaLin.scheduleFastTime(username);
            case "!curse"        -> PeldaLin.scheduleCurse(tUser);
            case "!nausea"       -> PeldaLin.scheduleNausea(tUser);
            case "!weakness"     -> PeldaLin.scheduleWeakness(tUser);
            case "!drop"         -> PeldaLin.scheduleDrop(tUser);
            case "!knockback"    -> PeldaLin.scheduleKnockback(tUser);
            case "!speed"        -> PeldaLin.scheduleSpeed(tUser);
            case "!baby"         -> PeldaLin.scheduleBaby(username);
            case "!random"       -> PeldaLin.scheduleRandom(username);
            case "!glowing"      -> PeldaLin.scheduleGlowing(tUser);
            case "!mining_fatigue" -> PeldaLin.scheduleMiningFatigue(tUser);
            case "!invisible"    -> PeldaLin.scheduleInvisible(tUser);
            case "!fillslots"    -> PeldaLin.scheduleFillSlots(username);
            case "!tnt_rain"     -> PeldaLin.scheduleTntRain(username);
            case "!sand_trap"    -> PeldaLin.scheduleSandTrap(username);
            case "!explode"      -> PeldaLin.scheduleExplode(username);
            case "!horse"        -> PeldaLin.scheduleHorse(username);
            case "!slime_army"   -> PeldaLin.scheduleSlimeArmy(username);
            case "!arrow_rain"   -> PeldaLin.scheduleArrowRain(username);
            case "!bat_army"     -> PeldaLin.scheduleBatArmy(username);
            case "!phantom"      -> PeldaLin.schedulePhantom(username);
            case "!warden"       -> PeldaLin.scheduleWarden(username);
            case "!armor_strip"  -> PeldaLin.scheduleArmorStrip(tUser);
            case "!xray"         -> PeldaLin.scheduleXray(tUser);
            case "!dig_down"     -> PeldaLin.scheduleDigDown(tUser);
            case "!potion_shower"-> PeldaLin.schedulePotionShower(username);
            case "!launch"       -> PeldaLin.scheduleLaunch(tUser);
            case "!swap_dimension" -> PeldaLin.scheduleSwapDim(username);
            case "!lootdrop"     -> PeldaLin.scheduleLootDrop(username);
            case "!invert"       -> PeldaLin.scheduleInvert(username);
            case "!hotswap"      -> PeldaLin.scheduleHotswap(username);
            case "!unenchant"    -> PeldaLin.scheduleUnenchant(username);
            case "!durability_zero" -> PeldaLin.scheduleDurabilityZero(username);
            case "!totem"        -> PeldaLin.scheduleTotem(username);
            case "!lightning_storm" -> PeldaLin.scheduleLightningStorm(username);
            case "!hero"         -> PeldaLin.scheduleHero(username);
            case "!floor_is_lava"-> PeldaLin.scheduleFloorIsLava(username);
            case "!keepmoving"   -> PeldaLin.scheduleKeepMoving(username);
            case "!keepinventory"-> PeldaLin.scheduleKeepInventory(username);
            case "!bouncy"       -> PeldaLin.scheduleBouncy(username);
            case "!clone_army"   -> PeldaLin.scheduleCloneArmy(username);
            case "!reverse_heal" -> PeldaLin.scheduleReverseHeal(username);
            // !swap: senza nomi espliciti
            case "!swap"         -> PeldaLin.scheduleSwap(username, null, null);
            case "!scare"        -> PeldaLin.scheduleScare(username);
            case "!lottery"      -> PeldaLin.scheduleLottery(username);
            case "!russian_roulette" -> PeldaLin.scheduleRussianRoulette(username);
            case "!shrine"       -> PeldaLin.scheduleShrineCommand(username);
            case "!haste"        -> PeldaLin.scheduleHaste(username);
            case "!potion"       -> PeldaLin.schedulePotion(username);
            case "!feast"        -> PeldaLin.scheduleFeast(username);
            case "!pacman"       -> PeldaLin.schedulePacman(username);
            case "!repair"       -> PeldaLin.scheduleRepair(username);
            case "!wolf"         -> PeldaLin.scheduleWolf(username);
            case "!vip"          -> PeldaLin.scheduleVip(username);
            case "!confusion"    -> PeldaLin.scheduleConfusion(username);
            case "!inverthealth" -> PeldaLin.scheduleInvertHealth(username);
            case "!cameraman"    -> PeldaLin.scheduleCameraman(username);
            case "!time_trial"   -> PeldaLin.scheduleTimeTrial(username);
            case "!prison"       -> PeldaLin.schedulePrison(username);
            case "!overheal"     -> PeldaLin.scheduleOverheal(username);
            case "!timebomb"     -> PeldaLin.scheduleTimebomb(username);
            case "!freeze"       -> PeldaLin.scheduleFreeze(username);
            case "!size"         -> PeldaLin.scheduleSize(username);
            case "!double_or_nothing" -> PeldaLin.scheduleDoubleOrNothing(username);
            case "!possessed"    -> PeldaLin.schedulePossessed(username);
            case "!golem"        -> PeldaLin.scheduleGolem(username);
            case "!escort"       -> PeldaLin.scheduleEscort(username);
            case "!upgrade"      -> PeldaLin.scheduleUpgrade(username);
            case "!downgrade"    -> PeldaLin.scheduleDowngrade(username);
            case "!drunk"        -> PeldaLin.scheduleDrunk(username);
            case "!hot_potato"   -> PeldaLin.scheduleHotPotato(username);
            case "!purgatorio"   -> PeldaLin.schedulePurgatorio(username);
            case "!restore_purgatorio" -> PeldaLin.scheduleRestorePurgatorio(username);
            case "!restore_event" -> PeldaLin.scheduleRestoreEvent(username);
            case "!vampire"      -> PeldaLin.scheduleVampire(tUser);
            case "!glass_cannon" -> PeldaLin.scheduleGlassCannon(tUser);
            case "!gravity"      -> PeldaLin.scheduleGravity(tUser);
            case "!gamble"       -> PeldaLin.scheduleGamble(tUser);
            case "!roulette_inventory" -> PeldaLin.scheduleRouletteInventory(username);
            case "!feedpet"      -> PeldaLin.scheduleFeedPet(username);
            case "!luckyblock"   -> PeldaLin.scheduleLuckyBlock(tUser);
            case "!earthquake"   -> PeldaLin.scheduleEarthquake(tUser);
            case "!quicksand"    -> PeldaLin.scheduleQuicksand(tUser);
            case "!juggernaut"   -> PeldaLin.scheduleJuggernaut(tUser);
            case "!butterfingers"-> PeldaLin.scheduleButterfingers(tUser);
            // Unknown commands fall back to ScriptedCommands with no target; a false result
            // returns without logging.
            default -> {
                if (!ScriptedCommands.tryQueue(cmd, username, null)) return;
            }
        }
        // Logged without a target part, unlike the chat path.
        PeldaLin.logCommand(username, cmd);
        TwitchCommandLog.add(username, cmd);
    }

    /**
     * Gestisce i messaggi USERNOTICE: raid, sub, resub, subgift, anonsubgift e gift multipli.
     * Formato: @badge-info=...;msg-id=sub;system-msg=...;display-name=...;... :tmi.twitch.tv USERNOTICE #channel
     */
    private void handleUserNotice(String raw) {
        // Without tags a USERNOTICE carries none of the event details read below, so untagged
        // lines are ignored.
        if (!raw.startsWith("@")) return;
        int spaceAfterTags = raw.indexOf(' ');
        if (spaceAfterTags == -1) return;

        // Tags become a key-to-value map split at the first '='. A tag without '=' is skipped, and
        // for a repeated key the last value wins.
        String tagSection = raw.substring(1, spaceAfterTags);
        java.util.Map<String, String> tags = new java.util.HashMap<>();
        for (String tag : tagSection.split(";")) {
            int eq = tag.indexOf('=');
            if (eq != -1) tags.put(tag.substring(0, eq), tag.substring(eq + 1));
        }

        // msg-id selects the event; any id other than raid or the six subscription kinds returns
        // without action.
        String msgId = tags.getOrDefault("msg-id", "");

        // ── RAID in arrivo ────────────────────────────────────────────────────
        if (msgId.equals("raid")) {
            // The raider name prefers the display name, then the login, then a translated
            // placeholder. A missing or bad viewer count becomes 0.
            String raider = tags.getOrDefault("msg-param-displayName", "");
            if (raider.isEmpty()) raider = tags.getOrDefault("msg-param-login", tw("twitch.peldalin.someone"));
            int raidViewers = 0;
            try {
                raidViewers = Integer.parseInt(tags.getOrDefault("msg-param-viewerCount", "0"));
            } catch (NumberFormatException ignored) {}
            PeldaLin.LOGGER.info("[PeldaLin] RAID in arrivo da {} con {} viewers!", raider, raidViewers);
            // The thanks message shows at least 1 viewer, while the invasion gets the raw count,
            // which can be 0.
            String raidThanks = tw("twitch.peldalin.raid_thanks", raider, Math.max(1, raidViewers));
            sendToTwitch(raidThanks);
            PeldaLin.scheduleRaidInvasion(raider, raidViewers);
            return;
        }

        // Gift multipli: trattati come evento a parte
        boolean isMassGift = msgId.equals("submysterygift") || msgId.equals("anonsubmysterygift");
        // Mass gifts are handled as one event carrying a count, and the four single kinds go to
        // scheduleSubEvent.
        boolean isSingleSub = msgId.equals("sub") || msgId.equals("resub") || msgId.equals("subgift") || msgId.equals("anonsubgift");

        if (!isSingleSub && !isMassGift) return;

        // The tier is passed on as the raw plan string and defaults to '1000' when the tag is
        // missing.
        String tier = tags.getOrDefault("msg-param-sub-plan", "1000"); // "1000"=T1, "2000"=T2, "3000"=T3

        if (isMassGift) {
            String displayName = tags.getOrDefault("display-name", "Anonimo");
            if (displayName.isEmpty()) displayName = "Anonimo";
            int giftCount = 0;
            try { giftCount = Integer.parseInt(tags.getOrDefault("msg-param-mass-gift-count", "0")); }
            catch (NumberFormatException ignored) {}
            // A mass gift whose count is missing, zero or unparseable is ignored. An empty display
            // name, as on anonymous gifts, becomes 'Anonimo'.
            if (giftCount == 0) return;
            PeldaLin.LOGGER.info("[PeldaLin] USERNOTICE mass gift: type={} user={} count={} tier={}", msgId, displayName, giftCount, tier);
            PeldaLin.scheduleMassGiftEvent(displayName, msgId, giftCount, tier);
            return;
        }

        String displayName = tags.getOrDefault("display-name", "Anonimo");
        if (displayName.isEmpty()) displayName = "Anonimo";

        // Cumulative months default to 0 when absent, as for gifts. The recipient is empty for sub
        // and resub and prefers the display name over the login.
        int months = 0;
        try { months = Integer.parseInt(tags.getOrDefault("msg-param-cumulative-months", "0")); }
        catch (NumberFormatException ignored) {}

        // Per subgift: destinatario display name
        String recipient = tags.getOrDefault("msg-param-recipient-display-name", "");
        if (recipient.isEmpty()) recipient = tags.getOrDefault("msg-param-recipient-user-name", "");

        PeldaLin.LOGGER.info("[PeldaLin] USERNOTICE: type={} user={} months={} recipient={} tier={}", msgId, displayName, months, recipient, tier);
        PeldaLin.scheduleSubEvent(displayName, msgId, months, recipient, tier);
    }

    // ── Bot account connection ────────────────────────────────────────────────

    /** Token manager separato per il bot. Inizializzato in run() o da startBot(). */
    private volatile TwitchTokenManager botTokenManager = null;
    /** The running bot connection's thread and socket, so stopBot can end it. */
    private volatile Thread botThread = null;
    private volatile Socket botSocket = null;

    /**
     * A bot authorized from BotConfigScreen joins the chat at once, with no restart of the game. A bot
     * connection already running is ended first, so the new account replaces it.
     */
    public static void startBot(TwitchTokenManager botTokens) {
        TwitchIRCClient inst = instance;
        if (inst == null) return;
        // The old connection clears the bot writer as it ends, so it must be over before the new
        // one sets its own.
        Thread old = inst.botThread;
        stopBot();
        if (old != null) Uninterruptibles.joinUninterruptibly(old);
        inst.botTokenManager = botTokens;
        inst.botThread = new Thread(inst::runBotConnection, "TwitchBotIRC");
        inst.botThread.setDaemon(true);
        inst.botThread.start();
    }

    /** Ends the bot connection, so the streamer's account answers again until another bot starts. */
    public static void stopBot() {
        TwitchIRCClient inst = instance;
        Thread t = inst != null ? inst.botThread : null;
        if (t == null) return;
        // The interrupt ends its loop; closing the socket wakes its read.
        t.interrupt();
        Socket s = inst.botSocket;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    /** Loop di riconnessione per la connessione IRC del bot. */
    private void runBotConnection() {
        // Same retry pattern as run(): every return or exception from connectBot waits
        // RECONNECT_DELAY_MS, and only an interrupt or a newer client stops the loop. The log
        // message gives the delay in seconds, 5000 / 1000 = 5.
        while (instance == this && !Thread.currentThread().isInterrupted()) {
            try {
                connectBot();
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] Bot IRC disconnesso: {} — riconnessione tra {}s...",
                        e.getMessage(), RECONNECT_DELAY_MS / 1000);
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Apre la connessione IRC come account bot. Non processa i messaggi in entrata. */
    private void connectBot() throws IOException {
        // botTokenManager is assigned in run() or startBot() before this thread is started;
        // startBot() may swap it later, hence volatile.
        String token = botTokenManager.getAccessToken();
        try (Socket socket = new Socket(irc[0], Integer.parseInt(irc[1]));
             PrintWriter writer = new PrintWriter(
                     new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            botSocket = socket;
            // A stopBot that came while this socket was opening found nothing to close.
            if (Thread.currentThread().isInterrupted()) return;

            // No capability request is sent, because the bot only writes messages and reads no
            // tags.
            writer.println("PASS oauth:" + token);
            writer.println("NICK " + config.getBotNick().toLowerCase());
            writer.println("JOIN #" + config.getChannel().toLowerCase());
            // Once this is set, sendToTwitch routes through the bot. The finally block clears it
            // on any exit, so messages fall back to the streamer connection.
            botChatWriter = writer;

            PeldaLin.LOGGER.info("[PeldaLin] Bot IRC connesso come @{}", config.getBotNick());

            String line;
            // Incoming lines are read only to answer PINGs and spot auth failures; readLine
            // returning null marks the disconnect.
            while ((line = reader.readLine()) != null) {
                if (instance != this) return;
                if (line.startsWith("PING")) {
                    writer.println("PONG " + line.substring(5));
                    continue;
                }
                // Refreshes the token and returns, so runBotConnection reconnects with the new
                // token after the delay.
                if (line.contains("Login authentication failed") ||
                    line.contains("Improperly formatted auth")) {
                    PeldaLin.LOGGER.warn("[PeldaLin] Auth bot fallita, rinnovo token...");
                    botTokenManager.refreshAccessToken();
                    return;
                }
                // Il bot non processa messaggi: si limita a mantenere la connessione viva
            }
        } finally {
            botChatWriter = null;
        }
    }

    /** Polling viewer count ogni 60 secondi — aggiorna la BossBar e lo stato live. */
    private void pollViewerCount() {
        // The channel is read once, so a config change takes effect only when this thread is
        // started again. Each pass updates the shared viewer count, online flag and thumbnail,
        // then the boss bar text.
        String channel = config.getChannel();
        while (instance == this && !Thread.currentThread().isInterrupted()) {
            try {
                TwitchAPI.StreamInfo info = api.getStreamInfo(channel);
                // A negative count from getStreamInfo is shown as offline. The stored count is
                // clamped to 0 for the per-user cooldown tiers, while twitchIsOnline keeps the raw
                // sign.
                PeldaLin.twitchViewerCount   = Math.max(0, info.viewerCount());
                PeldaLin.twitchIsOnline      = info.viewerCount() >= 0;
                PeldaLin.twitchThumbnailUrl  = info.thumbnailUrl();
                String txt;
                if (info.viewerCount() >= 0) {
                    txt = "§d♥ " + channel + "  §7|  §6👁 " + info.viewerCount() + " viewers";
                } else {
                    txt = "§d♥ " + channel + "  §7|  §8offline";
                }
                PeldaLin.updateBossBar(txt);
                // The sleep is inside the try, so an interrupt during it reaches the first
                // handler, which restores the flag and ends the thread. Any other error also waits
                // 60 s before retrying, so the API is queried at most once a minute.
                Thread.sleep(60_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] Viewer poll error: {}", e.getMessage());
                try { Thread.sleep(60_000L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
    }

    /**
     * Polling dei follower ogni 30 secondi tramite l'API.
     * Rileva un nuovo follower confrontando l'id dell'ultimo follower visto.
     */
    private void pollFollowers() {
        // Only the newest follower is compared, so several follows within one 30 s window produce
        // a single event for the latest one. The first fetch only sets the baseline. If it fails,
        // lastSeenId stays null and the first successful poll announces whoever is newest.
        String lastSeenId = null;
        // Primo fetch senza evento — solo per impostare il baseline
        try {
            String[] first = api.getLatestFollower();
            if (first != null) lastSeenId = first[0];
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Follower init error: {}", e.getMessage());
        }
        while (instance == this && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(30_000L);
                if (instance != this) break;
                // A null result skips the comparison. The array holds the follower id at index 0
                // and the name at index 1.
                String[] latest = api.getLatestFollower();
                if (latest == null) continue;
                String id   = latest[0];
                String name = latest[1];
                // Comparing ids rather than names means a renamed follower doesn't count as a new
                // follow. lastSeenId is updated before scheduling, so each newest follower is
                // announced once.
                if (!id.equals(lastSeenId)) {
                    lastSeenId = id;
                    PeldaLin.scheduleFollow(name);
                    PeldaLin.LOGGER.info("[PeldaLin] Nuovo follower: {}", name);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] Follower poll error: {}", e.getMessage());
                // After an error this sleep adds to the one at the top of the loop, so the next
                // attempt comes about 60 s later.
                try { Thread.sleep(30_000L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
    }
}
