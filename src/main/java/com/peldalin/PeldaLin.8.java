/*
 * Holds the mod's shared static state for chat-driven effects and the handlers that act on it.
 * Requests from other threads go into concurrent queues and volatile fields: block multiplier,
 * pending chat messages, pending TNT and skip charges. Server event handlers read that state to
 * run the three-chest Purgatorio choice and to cancel drops on a marked death. Setup starts the
 * token and IRC work on daemon threads, reads and writes the durability properties file, and saves
 * timers as remaining milliseconds. Those timers are turned back into expiries against tickTimeMs,
 * so tickTimeMs must hold a current value before loadPersist runs.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * The mod id here is the same namespace used for the bundled image path
 * "/assets/peldalin/images/" in extractBundledImages.
 */
@Mod("peldalin")
public class PeldaLin {

    /**
     * Every message this class logs starts with "[PeldaLin]", so one filter on that prefix finds
     * all of them.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Written only through setIrcConnected; volatile so a write made on a background thread is
     * seen by other threads.
     */
    private static volatile boolean ircConnected = false;
    /**
     * Stays the empty string until startTwitchAfterSetup copies the channel from the config;
     * getChannel returns it as is.
     */
    private static String twitchChannel = "";
    // Stato setup
    public static volatile ModConfig currentConfig = null;
    /**
     * startTwitchAfterSetup clears this flag and sets currentConfig, and the reauth and bot
     * methods return early while currentConfig is still null.
     */
    public static volatile boolean    setupNeeded  = false;

    // ── Multiplier scava ──────────────────────────────────────────────────────
    private static final AtomicInteger blockMultiplier = new AtomicInteger(0);

    // ── Messaggi da inviare ai giocatori ──────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();

    // ── Spawn TNT pendente — [quantita, username] ─────────────────────────────
    private static final ConcurrentLinkedQueue<Object[]> pendingTnt = new ConcurrentLinkedQueue<>();

    // ── Skip esplosione TNT ───────────────────────────────────────────────────
    /** Cariche skip disponibili. */
    public static volatile int skipCharges = 0;

    // Auto-event — ticks rimanenti da ripristinare al riavvio server
    private static volatile int autoEventSavedRemainingTicks = 0;

    // Sumo / Dropper — scadenza in ms
    private static volatile long sumoLostHeartsExpiry  = 0;
    /**
     * These expiries, like the keep-inventory and scava ones, are absolute milliseconds on the
     * tickTimeMs clock, and 0 means no penalty. savePersist stores max(0, expiry - now) for each
     * of them.
     */
    private static volatile long dropperPenaltyExpiry  = 0;
    /** Timestamp (ms) dell'ultimo tick del server */
    public static volatile long tickTimeMs;

    /** Comandi delle ricompense sub. */
    public static volatile String subRewardCommands;

    // KeepInventory — stato
    private static volatile boolean keepInventoryActive     = false;
    /**
     * An absolute deadline on the tickTimeMs clock; loadPersist rebuilds it as now plus the saved
     * remaining milliseconds.
     */
    private static volatile long    keepInventoryExpiry     = 0L;
    /**
     * Saved and restored together with the other keep-inventory fields, and only when the saved
     * state was still running.
     */
    private static volatile boolean keepInventoryPersistent = false;
    /**
     * Records whether the keep-inventory gamerule was already on. When a saved timer has run out,
     * loadPersist sets the gamerule back to false only if this was false.
     */
    private static boolean keepInventoryWasEnabled = false;

    // ── Purgatorio — stato per-player ─────────────────────────────────────────
    /** UUID del player → stato Purgatorio attivo. Più player possono averlo simultaneamente. */
    private static final ConcurrentHashMap<UUID, PurgatorioState> purgatorioPlayers;
    /** UUID dei player i cui drop vanno annullati alla prossima morte. */
    private static final Set<UUID> purgatorioPendingKills;
    /** Scadenza SCAVA (in base a tickTimeMs) */
    private static volatile long scavaExpiry                = 0L;

    /**
     * Stato di una sessione Purgatorio per un singolo player.
     */
    private static final class PurgatorioState {
        /**
         * onRightClickBlock moves a session from 1 to 2 when the owner clicks one of the three
         * chests, and ignores clicks on sessions already in phase 2.
         */
        int phase = 1;                      // 1 = casse in attesa di scelta, 2 = cassa aperta
        /**
         * Compared with equals against the clicked position: a click at pos1 picks index 0, pos2
         * index 1 and pos3 index 2 in choiceMap.
         */
        BlockPos          pos1, pos2, pos3; // Posizioni delle 3 casse nel mondo
        ServerLevel world;
        /**
         * A concurrent key set, so adding and removing positions from different threads does not
         * need outside locking.
         */
        Set<BlockPos>     placed     = ConcurrentHashMap.newKeySet();
        List<ItemStack>          savedInv    = new ArrayList<>();
        List<ItemStack>          savedArmor  = new ArrayList<>();
        ItemStack                savedOffhand = ItemStack.EMPTY;
        /**
         * Set to 0 as soon as a chest is opened.
         */
        long              expiry     = 0L;
        /**
         * Set to tickTimeMs at the moment the chest menu is opened.
         */
        long              chestOpenMs = 0L;
        /**
         * Maps a chest index to a choice number; with the default {1, 2, 3} the chest at pos2
         * gives choice 2. Choice 3 sends the riches message, 1 the salvation message, and any
         * other value the sacrifice message.
         */
        int[]             choiceMap  = {1, 2, 3};
        /**
         * Stays 0 until the owner picks a chest, then holds the value read from choiceMap.
         */
        int               selectedChoice = 0;
    }

    /**
     * Cancella tutti i drop quando un player è in purgatorioPendingKills (e lo rimuove dal set).
     */
    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        // Only server players can be marked, so drops from any other entity are never touched.
        if (!(event.getEntity() instanceof ServerPlayer _lpSp)) return;
        // remove returns true only if the UUID was in the set, so the check and the unmarking
        // happen in one step. One mark cancels the drops of one death; a later death drops
        // normally unless the player is added again.
        if (!purgatorioPendingKills.remove(_lpSp.getUUID())) return;
        // With the event cancelled the player's drops are never spawned.
        event.setCanceled(true);
    }

    // ── Purgatorio — rilevamento click destro sulle casse ────────────────────
    /**
     * Click destro su un blocco CHEST: se è una delle 3 casse di un Purgatorio attivo,
     * il proprietario della sessione apre la cassa corrispondente.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Cheap early exit: with no sessions running, ordinary chest clicks pass through
        // untouched.
        if (purgatorioPlayers.isEmpty()) return;
        // Client-side calls are skipped so that each click is handled once, on the server.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        // Only the plain chest block counts; clicks on any other block leave every session
        // unchanged.
        if (event.getLevel().getBlockState(pos).getBlock() != Blocks.CHEST) return;

        UUID _rckPlayerUUID = player.getUUID();
        for (Map.Entry<UUID, PurgatorioState> _rckEntry : purgatorioPlayers.entrySet()) {
            UUID          _rckOwner = _rckEntry.getKey();
            PurgatorioState _rckSt    = _rckEntry.getValue();
            // A session in phase 2 already has its chest open, so another click on its chests does
            // not pick again.
            if (_rckSt.phase != 1) continue;
            if (!pos.equals(_rckSt.pos1) && !pos.equals(_rckSt.pos2) && !pos.equals(_rckSt.pos3)) continue;

            // The click is cancelled before the owner check, so a non-owner cannot open a
            // session's chests either.
            event.setCanceled(true); // sopprime l'apertura normale della cassa

            // Any player other than the session's owner only gets the "not your turn" message.
            if (!_rckOwner.equals(_rckPlayerUUID)) {
                player.sendSystemMessage(Component.literal(
                        "§7[Purgatorio] Non è il tuo turno."));
                // Returns after the first matching session, so one click never acts on two
                // sessions.
                return;
            }

            // The check above makes sure pos is one of the three, so anything that is neither pos1
            // nor pos2 is taken as pos3 (index 2).
            int _rckIdx    = pos.equals(_rckSt.pos1) ? 0 : pos.equals(_rckSt.pos2) ? 1 : 2;
            int _rckChoice = _rckSt.choiceMap[_rckIdx];
            _rckSt.selectedChoice = _rckChoice;

            // The menu is opened before the state changes to phase 2, so the menu code still sees
            // phase 1 and the choice just stored in selectedChoice.
            openPurgatorioChestMenu(_rckChoice, player, _rckSt);
            _rckSt.phase       = 2;
            // Opening time on the tick clock.
            _rckSt.chestOpenMs = tickTimeMs;
            // The selection deadline is cleared, since the choice has now been made.
            _rckSt.expiry      = 0L;

            // Choice 3 and choice 1 have their own messages; every other value, including 2, falls
            // to the sacrifice message.
            String _rckMsg = switch (_rckChoice) {
                case 3 -> "§c§l⚠ HAI SCELTO LA RICCHEZZA! §ePrendi quello che vuoi... §c§lma quando chiudi questa cassa → MUORI. §e🔥";
                case 1 -> "§a✅ Hai scelto la §aSALVEZZA§a! Tutto riparato + bonus! 🍎 §7(Chiudi la cassa per terminare)";
                default -> "§e⚠ Hai scelto il §eSACRIFICIO§e! Tutto quasi rotto... 💔 §7(Chiudi la cassa per terminare)";
            };
            player.sendSystemMessage(Component.literal(_rckMsg));
            return;
        }
    }

    /**
     * Returns "" until startTwitchAfterSetup has run.
     */
    public static String getChannel() {
        return twitchChannel;
    }

    /**
     * Applica la config e avvia OAuth + IRC in un thread daemon.
     */
    public static void startTwitchAfterSetup(ModConfig config) {
        // All fields are assigned on the calling thread before the background thread starts.
        currentConfig = config;
        twitchChannel = config.getChannel();
        subRewardCommands = config.getSubCommands();
        setupNeeded   = false;
        // The token manager is built here, but its initialize call runs on the TwitchSetup thread.
        var tokenManager = new TwitchTokenManager(config);
        var setupThread = new Thread(() -> {
            try {
                // The IRC client is built and started only if initialize returns without throwing.
                // On an exception only the message is logged and no IRC thread is started.
                tokenManager.initialize();
                var ircClient = new TwitchIRCClient(config, tokenManager);
                var ircThread = new Thread(ircClient, "TwitchIRC");
                // Daemon threads do not keep the JVM running, so shutdown does not wait for them.
                ircThread.setDaemon(true);
                ircThread.start();
            } catch (Exception e) {
                LOGGER.error("[PeldaLin] Errore avvio Twitch post-setup: {}", e.getMessage());
            }
        }, "TwitchSetup");
        // The setup thread is a daemon for the same reason, so the method returns at once without
        // waiting for OAuth.
        setupThread.setDaemon(true);
        setupThread.start();
    }

    /**
     * Cancella i token salvati e rilancia il flusso OAuth con la config attiva.
     */
    public static void requestReauth() {
        // The volatile field is read once into a local, so the null check and the later calls see
        // the same config.
        ModConfig cfg = currentConfig;
        if (cfg == null) { LOGGER.warn("[PeldaLin] requestReauth: nessuna config attiva"); return; }
        // Tokens are cleared before startTwitchAfterSetup, so the new setup thread runs initialize
        // with no saved tokens. Every call starts a new TwitchSetup thread.
        cfg.clearTokens();
        startTwitchAfterSetup(cfg);
        LOGGER.info("[PeldaLin] Ri-autorizzazione OAuth avviata.");
    }

    /**
     * Salva il nome del bot in config, cancella gli eventuali token bot precedenti
     * e lancia il flusso OAuth per il nuovo bot.
     */
    public static void startBotOAuth(String botNick) {
        ModConfig cfg = currentConfig;
        if (cfg == null) { LOGGER.warn("[PeldaLin] startBotOAuth: nessuna config attiva"); return; }
        // The bot name is saved and the old bot tokens are cleared before the thread is built, so
        // the new manager starts from the new name.
        cfg.saveBotNick(botNick);
        cfg.clearBotTokens();
        Thread t = new Thread(() -> {
            try {
                // This manager is built with the extra true argument, unlike the one in
                // startTwitchAfterSetup.
                TwitchTokenManager mgr = new TwitchTokenManager(cfg, true);
                mgr.initialize();
                LOGGER.info("[PeldaLin] Bot OAuth completato per: {}", botNick);
            } catch (Exception e) {
                LOGGER.error("[PeldaLin] Errore OAuth bot: {}", e.getMessage());
            }
        }, "PeldaLin-BotOAuth");
        t.setDaemon(true);
        t.start();
        // Logged right after start, before the OAuth on the background thread has finished.
        LOGGER.info("[PeldaLin] Avviata autorizzazione OAuth per bot '{}'.", botNick);
    }

    /**
     * Rimuove la configurazione bot.
     */
    public static void removeBotConfig() {
        ModConfig cfg = currentConfig;
        // Does nothing before any config has been set.
        if (cfg == null) return;
        cfg.clearBotConfig();
        LOGGER.info("[PeldaLin] Configurazione bot rimossa.");
    }

    // ── Durabilità custom ─────────────────────────────────────────────────────

    private static final Map<String, Integer> customDurability;

    /** Restituisce la mappa durabilità (riferimento diretto, non copia). */
    public static Map<String, Integer> getCustomDurability() {
        // Callers get the live map, so saveDurabilityConfig and loadDurabilityConfig change what
        // they already hold.
        return customDurability;
    }

    /**
     * Salva la mappa durabilità su disco e la applica alla sessione corrente.
     */
    public static void saveDurabilityConfig(Map<String, Integer> data) {
        // The same file that loadDurabilityConfig reads.
        Path path = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_durability.properties");
        try {
            Files.createDirectories(path.getParent());
            // newBufferedWriter with no options creates the file or truncates an existing one, so
            // the whole file is rewritten each time.
            try (PrintWriter w = new PrintWriter(
                    Files.newBufferedWriter(path))) {
                w.println("# PeldaLin — durabilità custom (item_id=valore)");
                // Sorting by key keeps the line order in the file the same from one save to the
                // next.
                data.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> w.println(e.getKey() + "=" + e.getValue()));
            }
            // The in-memory map is replaced only after the file has been written; if an
            // IOException is thrown first, the map keeps its old entries.
            customDurability.clear();
            customDurability.putAll(data);
            LOGGER.info("[PeldaLin] Durabilità salvate ({} voci)", customDurability.size());
        } catch (IOException e) {
            LOGGER.error("[PeldaLin] Errore salvataggio durabilità: {}", e.getMessage());
        }
    }

    // ── Persistenza stato (skipCharges + timers durevoli) ────────────────────

    private static Path persistFilePath() {
        // The file written by savePersist and read by loadPersist.
        return FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_persist.properties");
    }

    private static Path lastUsedFilePath() {
        return FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_lastused.properties");
    }

    /**
     * Salva su disco lo stato che deve sopravvivere ai riavvii:
     *   - skipCharges (contatore numerico)
     *   - autoEvent.remainingTicks (tick rimanenti fino al prossimo evento)
     *   - KeepInventory (active, ms rimanenti, persistent, wasEnabled)
     *   - Sumo/Dropper (ms rimanenti di penalità cuori)
     *
     * I timer vengono convertiti in ms rimanenti e salvati come valori relativi.
     * Al caricamento vengono trasformati in nuovi timestamp assoluti.
     */
    public static void savePersist() {
        // The file is created if missing and truncated if present, so each save fully replaces the
        // last one.
        Path path = persistFilePath();
        try (PrintWriter w = new PrintWriter(
                Files.newBufferedWriter(path,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING))) {
            // All remaining times are measured from one snapshot, so every timer in the file
            // refers to the same moment.
            long now = tickTimeMs; // ultimo tick noto
            w.println("# PeldaLin — stato persistente. Generato automaticamente. NON modificare.");
            w.println("# I timer sono salvati come millisecondi RIMANENTI (non timestamp assoluti).");
            w.println("# Il countdown riprende dall'ultimo valore al prossimo avvio del server.");
            w.println("skipCharges=" + skipCharges);
            // Stored as ticks, not milliseconds; loadPersist logs it divided by 20.
            w.println("autoEvent.remainingTicks=" + autoEventSavedRemainingTicks);

            // KeepInventory
            w.println("keepInventory.active="     + keepInventoryActive);
            // Example: expiry 150000 with now 90000 writes 60000; an expiry already in the past,
            // or 0, writes 0.
            w.println("keepInventory.remaining="  + Math.max(0, keepInventoryExpiry - now));
            w.println("keepInventory.persistent=" + keepInventoryPersistent);
            w.println("keepInventory.wasEnabled=" + keepInventoryWasEnabled);

            // Sumo e Dropper
            w.println("sumo.penaltyRemaining="    + Math.max(0, sumoLostHeartsExpiry - now));
            // The same max(0, expiry - now) rule as the sumo line above.
            w.println("dropper.penaltyRemaining=" + Math.max(0, dropperPenaltyExpiry - now));

            // The log repeats the same remaining-time expressions, so it shows the values just
            // written.
            LOGGER.info("[PeldaLin] Stato persistente salvato — skipCharges={}, keepInv={}, sumoRem={}ms, dropRem={}ms.",
                    skipCharges, keepInventoryActive,
                    Math.max(0, sumoLostHeartsExpiry - now), Math.max(0, dropperPenaltyExpiry - now));
        } catch (Exception e) {
            // Any exception is only logged, and the fields in memory stay as they were.
            LOGGER.error("[PeldaLin] Errore salvataggio persist: {}", e.getMessage());
        }
    }

    /**
     * Carica lo stato persistente all'avvio del server.
     * I timer in ms rimanenti vengono convertiti in timestamp assoluti
     * partendo da tickTimeMs.
     */
    public static void loadPersist(MinecraftServer server) {
        Path path = persistFilePath();
        // With no file, all fields keep their current values.
        if (!Files.exists(path)) return;

        Properties props = new Properties();
        // If reading fails the method returns before changing any field.
        try (BufferedReader r = Files.newBufferedReader(path)) {
            props.load(r);
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Errore caricamento persist: {}", e.getMessage());
            return;
        }

        // Base per calcolare le scadenze assolute
        long now = tickTimeMs;

        // skipCharges — valore assoluto, nessuna conversione necessaria
        skipCharges = parseInt(props, "skipCharges", 0);

        // Auto-event — tick rimanenti
        int aeRemaining = parseInt(props, "autoEvent.remainingTicks", 0);
        // Only a positive value is stored; 0 or an unreadable value leaves the current field as it
        // was. Example: 2400 ticks logs 120 s.
        if (aeRemaining > 0) {
            autoEventSavedRemainingTicks = aeRemaining;
            LOGGER.info("[PeldaLin] Auto-event timer caricato — {}s rimanenti al riavvio.",
                    aeRemaining / 20);
        }

        // KeepInventory — converti ms rimanenti in timestamp assoluto
        boolean kiActive           = parseBool(props, "keepInventory.active",     false);
        // Keys that are missing or not numbers fall back to 0, the same as "no time left".
        long    kiRemaining        = parseLong(props, "keepInventory.remaining",  0);
        boolean kiPersistent       = parseBool(props, "keepInventory.persistent", false);
        boolean kiWas              = parseBool(props, "keepInventory.wasEnabled", false);

        // Sumo e Dropper
        long sumoRemaining  = parseLong(props, "sumo.penaltyRemaining",    0);
        long dropRemaining  = parseLong(props, "dropper.penaltyRemaining", 0);

        // Example: 45000 ms remaining with now at 1000000 gives an expiry of 1045000. If active is
        // false, none of the keep-inventory fields change.
        if (kiActive && kiRemaining > 0) {
            keepInventoryActive     = true;
            keepInventoryExpiry     = now + kiRemaining;
            keepInventoryPersistent = kiPersistent;
            keepInventoryWasEnabled = kiWas;
            LOGGER.info("[PeldaLin] KeepInventory ripristinato — {}s rimanenti.", kiRemaining / 1000);
        } else if (kiActive && kiRemaining == 0) {
            // Era attivo ma scaduto durante il downtime — resetta la gamerule
            keepInventoryActive = false;
            // The gamerule is turned off only if it was off before keep-inventory was started, so
            // an earlier setting of true is left alone.
            if (!kiWas) {
                ((GameRules.BooleanValue) server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY)).set(false, server);
            }
            LOGGER.info("[PeldaLin] KeepInventory scaduta — gamerule resettata.");
        }

        // A remaining value of 0 leaves the current expiry as it is.
        if (sumoRemaining > 0) {
            sumoLostHeartsExpiry = now + sumoRemaining;
            LOGGER.info("[PeldaLin] Penalità sumo ripristinata — {}s rimanenti.", sumoRemaining / 1000);
        }

        // Same rule as sumo: only a positive remaining time sets a new expiry.
        if (dropRemaining > 0) {
            dropperPenaltyExpiry = now + dropRemaining;
            LOGGER.info("[PeldaLin] Penalità dropper ripristinata — {}s rimanenti.", dropRemaining / 1000);
        }

        // Integer division, so 1999 ms is logged as 1 s.
        LOGGER.info("[PeldaLin] Persist caricato — skipCharges={}, kiRem={}s, sumoRem={}s, dropRem={}s.",
                skipCharges, kiRemaining / 1000, sumoRemaining / 1000, dropRemaining / 1000);
    }

    // ── Util parsing ─────────────────────────────────────────────────────────

    private static int parseInt(Properties p, String key, int def) {
        // A missing key parses the default's string; text that is not a number, such as "abc",
        // returns def.
        try { return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }

    private static long parseLong(Properties p, String key, long def) {
        // Same fallback as parseInt, for long values.
        try { return Long.parseLong(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }

    private static boolean parseBool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Only a missing key returns def; any value other than "true", in any letter case, gives
        // false, so "yes" is false.
        if (v == null) return def;
        return v.trim().equalsIgnoreCase("true");
    }

    // Estrae le immagini bundlate nel jar nella cartella config/PeldaLin/.
    // Salta l'estrazione se il file esiste già (non sovrascrive modifiche locali).
    private static void extractBundledImages() {
        // Cambia questo array per deployare nuove immagini
        String[] images = {"mei.png"};
        // Images go into config/PeldaLin under the game directory, which is created if absent.
        Path imgDir = FMLPaths.GAMEDIR.get()
                .resolve("config").resolve("PeldaLin");
        try {
            Files.createDirectories(imgDir);
            for (String name : images) {
                Path dest = imgDir.resolve(name);
                // An existing file is never overwritten, so a local copy with changes is kept.
                if (Files.exists(dest)) continue;
                try (InputStream in = PeldaLin.class
                        .getResourceAsStream("/assets/peldalin/images/" + name)) {
                    // A missing jar resource is logged and skipped, and the other names are still
                    // handled.
                    if (in == null) { LOGGER.warn("[PeldaLin] Immagine bundled non trovata: {}", name); continue; }
                    // With no copy options this would fail on an existing file; the exists check
                    // above avoids that.
                    Files.copy(in, dest);
                    LOGGER.info("[PeldaLin] Immagine estratta: {}", dest);
                }
            }
        } catch (IOException e) {
            // One IOException ends the whole loop, so any images after it are not extracted.
            LOGGER.error("[PeldaLin] Errore estrazione immagini: {}", e.getMessage());
        }
    }

    // Legge peldalin_durability.properties dalla cartella config.
    // Crea il file con valori di default al primo avvio (non sovrascrive modifiche locali).
    private static void loadDurabilityConfig() {
        // The same path that saveDurabilityConfig writes.
        var path = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_durability.properties");

        // On the first run the template is written and the method returns, so the default values
        // are not put into customDurability until a later call reads the file.
        if (!Files.exists(path)) {
            // Primo avvio: crea il file con template e valori di default
            try {
                Files.createDirectories(path.getParent());
                try (var w = new PrintWriter(Files.newBufferedWriter(path))) {
                    w.println("# PeldaLin — Durabilità personalizzate");
                    w.println("# Formato: minecraft:id_item=valore");
                    w.println();

                    w.println("#Picconi");
                    // Tool defaults double with each tier: 120, 240, 480, 960, 1920, 3840.
                    w.println("minecraft:wooden_pickaxe=120");
                    w.println("minecraft:stone_pickaxe=240");
                    w.println("minecraft:iron_pickaxe=480");
                    w.println("minecraft:golden_pickaxe=960");
                    w.println("minecraft:diamond_pickaxe=1920");
                    w.println("minecraft:netherite_pickaxe=3840");
                    w.println();

                    w.println("#Zappa");
                    w.println("minecraft:wooden_hoe=120");
                    w.println("minecraft:stone_hoe=240");
                    w.println("minecraft:iron_hoe=480");
                    w.println("minecraft:golden_hoe=960");
                    w.println("minecraft:diamond_hoe=1920");
                    w.println("minecraft:netherite_hoe=3840");
                    w.println();

                    w.println("#Spada");
                    w.println("minecraft:wooden_sword=120");
                    w.println("minecraft:stone_sword=240");
                    w.println("minecraft:iron_sword=480");
                    w.println("minecraft:golden_sword=960");
                    w.println("minecraft:diamond_sword=1920");
                    w.println("minecraft:netherite_sword=3840");
                    w.println();

                    w.println("#Pala");
                    w.println("minecraft:wooden_shovel=120");
                    w.println("minecraft:stone_shovel=240");
                    w.println("minecraft:iron_shovel=480");
                    w.println("minecraft:golden_shovel=960");
                    w.println("minecraft:diamond_shovel=1920");
                    w.println("minecraft:netherite_shovel=3840");
                    w.println();

                    w.println("#Ascia");
                    w.println("minecraft:wooden_axe=120");
                    w.println("minecraft:stone_axe=240");
                    w.println("minecraft:iron_axe=480");
                    w.println("minecraft:golden_axe=960");
                    w.println("minecraft:diamond_axe=1920");
                    w.println("minecraft:netherite_axe=3840");
                    w.println();

                    w.println("#Elytra");
                    w.println("minecraft:elytra=4000");
                    w.println();

                    w.println("#Vari");
                    w.println("minecraft:fishing_rod=120");
                    w.println("minecraft:flint_and_steel=120");
                    w.println("minecraft:shears=480");
                    w.println("minecraft:trident=480");
                    w.println("minecraft:mace=480");
                    w.println("minecraft:bow=480");
                    w.println();

                    w.println("#Armature");
                    w.println("minecraft:shield=480");
                    // Armor uses its own scale: 60, 240, 480, 720, 960, 1200 from leather to
                    // netherite.
                    w.println("minecraft:leather_helmet=60");
                    w.println("minecraft:leather_chestplate=60");
                    w.println("minecraft:leather_leggings=60");
                    w.println("minecraft:leather_boots=60");
                    w.println("minecraft:chainmail_helmet=240");
                    w.println("minecraft:chainmail_chestplate=240");
                    w.println("minecraft:chainmail_leggings=240");
                    w.println("minecraft:chainmail_boots=240");
                    w.println("minecraft:iron_helmet=480");
                    w.println("minecraft:iron_chestplate=480");
                    w.println("minecraft:iron_leggings=480");
                    w.println("minecraft:iron_boots=480");
                    w.println("minecraft:golden_helmet=720");
                    w.println("minecraft:golden_chestplate=720");
                    w.println("minecraft:golden_leggings=720");
                    w.println("minecraft:golden_boots=720");
                    w.println("minecraft:diamond_helmet=960");
                    w.println("minecraft:diamond_chestplate=960");
                    w.println("minecraft:diamond_leggings=960");
                    w.println("minecraft:diamond_boots=960");
                    w.println("minecraft:netherite_helmet=1200");
                    w.println("minecraft:netherite_chestplate=1200");
                    w.println("minecraft:netherite_leggings=1200");
                    w.println("minecraft:netherite_boots=1200");
                }
                LOGGER.info("[PeldaLin] Config durabilità creata: {}", path);
            } catch (IOException e) {
                LOGGER.error("[PeldaLin] Impossibile creare config durabilità: {}", e.getMessage());
            }
            return;
        }

        // The map is cleared before reading, so a read error halfway through leaves only the
        // entries read so far.
        customDurability.clear();
        try (var reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # after trimming are skipped, so the
                // template's headings are ignored.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit of 2 splits at the first '=' only: "a=b=c" gives the value "b=c",
                // which fails to parse and is logged as a warning.
                var parts = line.split("=", 2);
                // A line with no '=' is dropped without a warning.
                if (parts.length != 2) continue;
                String key = parts[0].trim();
                try {
                        // A repeated key keeps the last value read, because put replaces the
                        // earlier one.
                        customDurability.put(key, Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    LOGGER.warn("[PeldaLin] Durabilità non valida per '{}': {}", key, parts[1]);
                }
            }
            LOGGER.info("[PeldaLin] Durabilità caricate: {}", customDurability);
        } catch (IOException e) {
            LOGGER.error("[PeldaLin] Errore lettura config durabilità: {}", e.getMessage());
        }
    }

    /**
     * The only writer of ircConnected.
     */
    public static void setIrcConnected(boolean connected) { ircConnected = connected; }

    /** Attiva il moltiplicatore scava per 2 minuti. */
    public static void setMultiplier(int count, String username) {
        // The count replaces any earlier multiplier instead of adding to it, and the deadline
        // restarts: now plus 120000 ms, which is 2 minutes on the tickTimeMs clock.
        blockMultiplier.set(count);
        scavaExpiry = tickTimeMs + 120_000L;
        LOGGER.info("[PeldaLin] {} ha attivato scava x{}", username, count);
        // Only queued here; the text is sent to players when the queue is drained.
        pendingMessages.add("§d[Twitch] §f" + username + " §eha attivato: §bscava x" + count + "§e per 2 minuti! ⛏️");
    }

    // ── Spawn TNT ─────────────────────────────────────────────────────────────

    /**
     * Accoda il messaggio e la TNT da spawnare (al massimo 50).
     */
    public static void scheduleBoom(int count, String username) {
        // Math.min caps large requests: 80 becomes 50, while smaller values pass through
        // unchanged.
        int capped = Math.min(count, 50);
        LOGGER.info("[PeldaLin] {} ha spawnato {} TNT!", username, capped);
        pendingMessages.add("§d[Twitch] §f" + username + " §eha spawwnato §c" + capped + " TNT§e! 💣");
        // Each entry holds {Integer count, String username}, so whoever reads it must cast both
        // elements back.
        pendingTnt.add(new Object[]{capped, username});
    }

}
