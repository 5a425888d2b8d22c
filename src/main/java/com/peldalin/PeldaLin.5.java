/*
 * Mod entry class: the NeoForge event handlers here read static flags, expiry times and per-player
 * state maps that other code turns on and off to run the mini-game events. Mob deaths feed the
 * Pacman counters. Incoming damage runs through an ordered list of cancel rules. Respawn undoes
 * event health bonuses, moves the player back into whichever event is running, and uses up a
 * one-shot keep-inventory. Server start creates every event dimension before restoring saved
 * state, and server stop unloads them, records the auto-event countdown as ticks remaining, and
 * saves state.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * The annotation value is the mod id, and it matches the "peldalin" namespace used for the
 * attribute modifier ids below.
 */
@Mod("peldalin")
public class PeldaLin {

    /**
     * Shared logger; onPlayerRespawn writes to it when a temporary keep-inventory is used up.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile so that a change made outside the event thread is seen by the next damage or death
     * event; while false, onLivingDeath does nothing and the Pacman fire rule is skipped.
     */
    private static volatile boolean pacmanActive = false;
    /**
     * Atomic counter of Pacman mobs killed by a player; it is only incremented here, never reset.
     */
    private static final java.util.concurrent.atomic.AtomicInteger pacmanKills = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Concurrent set of UUIDs of the mobs that belong to the Pacman game; an entity whose UUID is
     * not here is ignored by both Pacman rules.
     */
    private static final java.util.Set<java.util.UUID> pacmanMobIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Each entry is a three-element array {x, y, z} holding the position where a tracked Pacman
     * mob died.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<double[]> pacmanDropCleaner = new java.util.concurrent.ConcurrentLinkedQueue<>();

    // ── Eventi mini-game ──────────────────────────────────────────────────────
    private static volatile boolean parkourActive       = false;
    /**
     * Global rather than per-player, so any one player's death clears it for everyone.
     */
    private static volatile boolean parkourNoHungerActive = false;
    /**
     * Compared against tickTimeMs with a strict greater-than, so a value of 0 turns the protection
     * off once the clock is at or above zero.
     */
    private static volatile long parkourNoFallExpiry    = 0;  // ms: nessun fall damage
    private static volatile long parkourImmortalExpiry  = 0;  // ms: nessun danno
    /**
     * Absolute server tick at which the next automatic event is due; onServerStopping treats 0 or
     * less as nothing scheduled.
     */
    public  static volatile int autoEventNextTick        = 0;
    /**
     * Filled at shutdown with how many ticks were still left, so the countdown can be set up again
     * relative to a new tick count after a restart.
     */
    private static volatile int autoEventSavedRemainingTicks = 0; // preservato dopo riavvio
    private static volatile boolean autoEventWarn5      = false;
    private static volatile boolean autoEventWarn1      = false;
    private static volatile String  autoEventChosen     = null;
    public  static volatile boolean spleefActive        = false;
    private static volatile long spleefNoFallExpiry     = 0;   // ms: nessun fall damage
    /**
     * UUIDs of villagers made immune to all incoming damage; the isEmpty check in the damage
     * handler skips the lookup when the set is empty.
     */
    private static final java.util.Set<java.util.UUID> impostorSuspects =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ── Altri eventi ──────────────────────────────────────────────────────────
    private static volatile boolean elytraActive   = false;
    public  static volatile boolean minefieldActive = false;
    private static volatile boolean colorRunActive  = false;
    private static volatile boolean memoryActive    = false;

    // ── Player state class ────────────────────────────────────────────────────
    static final class EventPlayerState {
        ResourceKey<Level> returnWorld;
        double returnX, returnY, returnZ;
        float  returnYaw, returnPitch;
        /**
         * Null until something stores a snapshot; nothing in this class reads it.
         */
        ItemStack[] savedInventory;
        final java.util.List<MobEffectInstance> savedEffects = new java.util.ArrayList<>();
        int savedFood        = 20;
        float savedSaturation = 5.0f;
        // game state
        int score    = 0;
        int score2   = 0;
        int lives    = 3;
        int endTick  = 0;
        int startTick = 0;
        int phase    = 0;
        /**
         * Absolute deadlines on the tickTimeMs clock; the Elytra respawn sets slot 0 to five
         * seconds ahead and slot 1 to three seconds ahead.
         */
        long[] msTimers = new long[4]; // per-player millisecond timers
        final java.util.List<int[]>  rings       = new java.util.ArrayList<>();
        /**
         * Every block placed for this player, so the blocks can all be set back to air on reset;
         * it is a concurrent set because it may be walked while another thread changes it.
         */
        final java.util.Set<BlockPos> ownedBlocks = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * Picks the player's Parkour lane: the start block sits at x = 5000 + areaIndex * 200, so
         * index 2 gives x = 5400.
         */
        int areaIndex = 0;
        /**
         * Ordered Parkour route; each entry after the first is made from the one before it.
         */
        final java.util.List<BlockPos> chain = new java.util.ArrayList<>();
        BlockPos parkourLastBlock = null;
    }
    // Stato per-player degli eventi minigioco
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, EventPlayerState>
        elytraPlayers   = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Minefield participants; the respawn handler adds to their death count.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, EventPlayerState>
        minefieldPlayers = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Parkour participants; without an entry, a death in Parkour does not rebuild anything or
     * teleport the player.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, EventPlayerState>
        parkourPlayers  = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Millisecond timer ─────────────────────────────────────────────────────
    public static volatile long tickTimeMs;

    // ── Keep Inventory su comando ─────────────────────────────────────────────
    private static volatile boolean keepInventoryActive;
    private static volatile long keepInventoryExpiry;
    private static volatile boolean keepInventoryPersistent;
    /**
     * Whether the keepInventory game rule was already on before this feature; the one-shot path
     * only turns the rule back off when this is false.
     */
    private static boolean keepInventoryWasEnabled;

    // ── Bouncy (rimbalzo) ─────────────────────────────────────────────────────
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long> bouncyExpiry;

    // ── Auto-backup inventario ────────────────────────────────────────────────
    private static volatile ItemStack[] autoBackupInv;
    private static int autoBackupNextTick;

    // ── Twitch Boss Bar ───────────────────────────────────────────────────────
    private static CustomBossEvent twitchBossBar;

    /**
     * Credits Pacman kills and records where a tracked mob's drops fell; players and untracked
     * entities are ignored.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        // Pacman: conta le uccisioni dei mob e segna la posizione dei drop da pulire
        if (!pacmanActive) return;
        if (entity instanceof ServerPlayer) return;
        // remove() returns false when the UUID was not tracked, so each mob is counted at most
        // once even if the death event fires again.
        if (!pacmanMobIds.remove(entity.getUUID())) return;
        // Only a player killer adds to the kill count, and that killer is healed to full health.
        if (source.getEntity() instanceof ServerPlayer killer) {
            pacmanKills.incrementAndGet();
            killer.setHealth(killer.getMaxHealth());
        }
        // The death position is queued whether or not a player made the kill.
        pacmanDropCleaner.add(new double[]{entity.getX(), entity.getY(), entity.getZ()});
    }



    /**
     * Rules are checked in a fixed order and the first match cancels the damage and returns, so
     * moving a rule can only change which rule catches a case, never whether it is caught.
     * Villager immunity comes first, then the player rules, then the Pacman fire rule.
     */
    @SubscribeEvent
    public void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();

        // Impostor: Villager segnalati come spie diventano invulnerabili
        if (!impostorSuspects.isEmpty() && entity instanceof net.minecraft.world.entity.npc.Villager
                && impostorSuspects.contains(entity.getUUID())) {
            event.setCanceled(true);
            return;
        }

        // Every rule in this block applies to any server player, whatever dimension they are in,
        // whenever the matching flag or timer is active.
        if (entity instanceof ServerPlayer player) {
            long nowD = tickTimeMs;

            // Bouncy — cancella fall damage se ancora attivo
            Long bnExp = bouncyExpiry.get(player.getUUID());
            // The entry is a boxed Long and may be missing, so it is checked for null before the
            // comparison unboxes it.
            if (bnExp != null && bnExp > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Parkour — nessun fall damage
            if (parkourActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Cancella fall damage finché il timer è attivo (time-based)
            if (parkourNoFallExpiry > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Spleef — nessun fall damage
            if (spleefActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Spleef — cancella fall damage (time-based)
            if (spleefNoFallExpiry > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Elytra — cancella ogni damage
            if (elytraActive) {
                event.setCanceled(true); return;
            }

            // ColorRun — cancella fall damage
            if (colorRunActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Memory — cancella fall damage durante il gioco
            if (memoryActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Immortale (time-based) → annulla tutti i danni
            if (parkourImmortalExpiry > nowD) {
                event.setCanceled(true); return;
            }
        }
        // Pacman: i mob non prendono fire damage
        if (pacmanActive && pacmanMobIds.contains(entity.getUUID()) && source.is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
        }
    }

    /**
     * Raises mining speed by 25% when the main-hand item's custom data has the gem key with the
     * value "azzurra"; for example, a base speed of 4.0 becomes 5.0.
     */
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return;
        // getOrDefault with the EMPTY value means an item with no custom data still gives a tag to
        // read instead of null.
        CustomData cd = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = cd.copyTag();
        // The literal comes first in equals, so a missing key or a null result simply fails the
        // check.
        if ("azzurra".equals(tag.getString("peldalin_gem"))) {
            event.setNewSpeed(event.getOriginalSpeed() * 1.25f);
        }
    }

    // ── Respawn: reset e riposizionamento del player negli eventi attivi ────────
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        ServerPlayer newPlayer = (ServerPlayer) event.getEntity();
        // endConquered=true → uscita dall'End (non morte)
        // respawn normale (dopo morte) → event.isEndConquered()=false
        boolean alive = !event.isEndConquered();
        if (!alive) {
            // Log morte + keepInventory stato
            logEvent("MORTE [" + newPlayer.getName().getString() + "] — keepInventory=" + keepInventoryActive
                + " persistent=" + keepInventoryPersistent
                + (keepInventoryActive ? " (inventario mantenuto)" : " (inventario PERSO)"));
            // Resetta i modificatori HP degli eventi su qualsiasi morte
            net.minecraft.world.entity.ai.attributes.AttributeInstance
                attr = newPlayer.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "parkour_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "dropper_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "memory_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_bonus_hearts"));
            parkourNoHungerActive = false;
            parkourNoFallExpiry   = 0;
            parkourImmortalExpiry = 0;

            // ── Elytra: muovi i morti alla dimensione eventi ─────────────────
            if (elytraActive) {
                // If several events are active at once, each block below teleports the player in
                // turn, so the last active one (Parkour) decides where the player ends up.
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel ew = srv.getLevel(ElytraDimension.WORLD_KEY);
                    if (ew != null)
                        newPlayer.teleportTo(ew, 0.5, 102.0, 0.5, java.util.Set.of(), 0f, 0f);
                    // Re-give elytra e razzi dopo la morte
                    newPlayer.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ELYTRA));
                    // Overwrites hotbar slot 0 with 64 rockets, replacing whatever it held.
                    newPlayer.getInventory().setItem(0,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FIREWORK_ROCKET, 64));
                    // Pushes the changed chest slot and hotbar to the client straight away.
                    newPlayer.containerMenu.sendAllDataToRemote(); // sincronizza inventario al client
                    // Reset timer ms 0 e 1
                    EventPlayerState eps = elytraPlayers.get(newPlayer.getUUID());
                    if (eps != null) {
                        // Both deadlines start again from the current clock time, not from the
                        // time of death.
                        eps.msTimers[0] = tickTimeMs + 5_000L;
                        eps.msTimers[1] = tickTimeMs + 3_000L;
                    }
                }
            }

            // ── ColorRun: teleporta i morti alla dimensione eventi ─────────────
            if (colorRunActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel crW = srv.getLevel(ColorRunDimension.WORLD_KEY);
                    if (crW != null)
                        newPlayer.teleportTo(crW, 0.5, 66.0, -0.5, java.util.Set.of(), 0f, 0f);
                }
            }

            // ── Minefield: morto = void, reset inizio dal punto di partenza ──
            if (minefieldActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel mfw = srv.getLevel(MinefieldDimension.WORLD_KEY);
                    if (mfw != null) {
                        // Without a Minefield state the death count is not stored and the message
                        // shows 0.
                        EventPlayerState mfDeathS = minefieldPlayers.get(newPlayer.getUUID());
                        // Incrementa il contatore morti
                        if (mfDeathS != null) mfDeathS.score++;
                        int mfDeaths = mfDeathS != null ? mfDeathS.score : 0;
                        // Respawna al punto partenza (X=1006, Y=65, Z=1000)
                        newPlayer.teleportTo(mfw, 1006.5, 65.0, 1000.5, java.util.Set.of(), 0f, 0f);
                        newPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c💥 Sei caduto nel void! Morte " + mfDeaths + " — ricomincia dall'inizio!"));
                    }
                }
            }

            // ── Memory: morto nella mappa? Respawna all'inizio ────────────────
            if (memoryActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel mw = srv.getLevel(MemoryDimension.WORLD_KEY);
                    if (mw != null) {
                        newPlayer.teleportTo(mw, -2.0, 66.0, -2.0, java.util.Set.of(), 0f, 0f);
                    }
                }
            }

            // ── Parkour: morto = score azzerato, ricrea i 4 blocchi all'inizio ──
            if (parkourActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    // The route is only rebuilt when both the Parkour dimension and the player's
                    // state exist; otherwise the player keeps the normal respawn position.
                    ServerLevel pw = srv.getLevel(VoidDimension.WORLD_KEY);
                    EventPlayerState pkDS = parkourPlayers.get(newPlayer.getUUID());
                    if (pw != null && pkDS != null) {
                        // Pulisci blocchi vecchi
                        for (BlockPos bp : pkDS.ownedBlocks) {
                            pw.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        }
                        pkDS.ownedBlocks.clear();
                        pkDS.chain.clear();
                        pkDS.score = 0;
                        // Nuova catena inizio
                        int pkDX = 5000 + pkDS.areaIndex * 200;
                        BlockPos deathStart = new BlockPos(pkDX, 64, 5000);
                        pkDS.chain.add(deathStart);
                        pkDS.ownedBlocks.add(deathStart);
                        pw.setBlock(deathStart, net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                        // A new Random is made on each death, so the rebuilt route is not the same
                        // as the previous one.
                        Random rDeath = new Random();
                        // Places three bedrock blocks after the gold start, each made from the
                        // block before it, so the chain again holds four entries, with index 0
                        // being the start.
                        for (int i = 1; i < 4; i++) {
                            BlockPos nb = nextParkourBlock(pkDS.chain.get(i - 1), rDeath);
                            pkDS.chain.add(nb);
                            pkDS.ownedBlocks.add(nb);
                            pw.setBlock(nb, net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
                        }
                        // Progress goes back to the start block, which matches the score being set
                        // to 0.
                        pkDS.parkourLastBlock = deathStart;
                        // Teleport del player al punto di partenza
                        newPlayer.teleportTo(pw, pkDX + 0.5, 65.0, 5000.5, java.util.Set.of(), 0f, 0f);
                        newPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Parkour] Sei morto! Score azzerato. Ricomincia dall'inizio."));
                    }
                }
            }
        }
        // Runs only after a death. A persistent keep-inventory returns here unchanged; a temporary
        // one is switched off after this single use.
        if (keepInventoryActive && !alive) {
            // Persistente = attivo finché non si disattiva con comando
            if (keepInventoryPersistent) return;
            // Temporaneo: un singolo uso dopo la morte
            keepInventoryActive = false;
            keepInventoryExpiry = 0;
            // Turns the game rule back off only if it was off before the feature switched it on,
            // so a keepInventory that an operator had already set stays on.
            if (!keepInventoryWasEnabled) {
                ((GameRules.BooleanValue) (Object) newPlayer.getServer().getGameRules()
                    .getRule(GameRules.RULE_KEEPINVENTORY)).set(false, newPlayer.getServer());
            }
            // Notifica in chat così si sa che l'utilità è stata usata
            newPlayer.getServer().getPlayerList().getPlayers()
                .forEach(p -> p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§a[Keep Inventory] §e✓ Inventario salvato dalla morte! L'effetto è terminato. 🛡")));
            LOGGER.info("[PeldaLin] !keepinventory consumato dopo la morte del player.");
            return;
        }
    }

    // ── Dimensioni e persistenza ──────────────────────────────────────────────

    @SubscribeEvent
    public void onServerStarted(ServerStartingEvent event) {
        // Creates every event dimension before the saved state is loaded, so the state can refer
        // to levels that already exist.
        MinecraftServer server = event.getServer();
        VoidDimension.getOrCreate(server);
        SumoDimension.getOrCreate(server);
        DropperDimension.getOrCreate(server);
        SpleefDimension.getOrCreate(server);
        ElytraDimension.getOrCreate(server);
        ColorRunDimension.getOrCreate(server);
        MemoryDimension.getOrCreate(server);
        MinefieldDimension.getOrCreate(server);
        SquidGameDimension.getOrCreate(server);
        SimonDimension.getOrCreate(server);
        LabyrinthDimension.getOrCreate(server);
        DodgeballDimension.getOrCreate(server);
        FallingObjDimension.getOrCreate(server);
        SnipeDimension.getOrCreate(server);
        LOGGER.info("[PeldaLin] Void + Sumo + Dropper + Spleef + Elytra + ColorRun + Memory + Minefield + SquidGame + Simon + Labyrinth + Dodgeball + FallingObj + Snipe dimension pre-caricate all'avvio.");
        loadPersist(server);
        // Carica dati twitch e backup inventario da file
        TwitchIRCClient.loadLastUsed(lastUsedFilePath());
        // A null result keeps whatever backup is already in memory instead of clearing it.
        ItemStack[] fileBk = loadBackupFromFile(server);
        if (fileBk != null) autoBackupInv = fileBk;
        // Resetting to 0 makes the next auto-backup time start from the new server's tick count.
        autoBackupNextTick = 0;
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Unloads the same dimensions that were created at start-up.
        MinecraftServer server = event.getServer();
        VoidDimension.unload(server);
        SumoDimension.unload(server);
        DropperDimension.unload(server);
        SpleefDimension.unload(server);
        ElytraDimension.unload(server);
        ColorRunDimension.unload(server);
        MemoryDimension.unload(server);
        MinefieldDimension.unload(server);
        SquidGameDimension.unload(server);
        SimonDimension.unload(server);
        LabyrinthDimension.unload(server);
        DodgeballDimension.unload(server);
        FallingObjDimension.unload(server);
        SnipeDimension.unload(server);
        // Salva il countdown evento rimanente prima dello shutdown
        if (autoEventNextTick > 0) {
            autoEventSavedRemainingTicks = Math.max(0, autoEventNextTick - server.getTickCount());
            autoEventNextTick   = 0;
            autoEventWarn5      = false;
            autoEventWarn1      = false;
            autoEventChosen     = null;
        }
        // Rimuovi Twitch boss bar
        if (twitchBossBar != null) {
            twitchBossBar.removeAllPlayers();
            server.getCustomBossEvents().remove(twitchBossBar);
            twitchBossBar = null;
        }
        // Runs after the remaining ticks have been computed, so the new
        // autoEventSavedRemainingTicks value is already in the field when state is saved.
        savePersist();
        TwitchIRCClient.saveLastUsed(lastUsedFilePath());
    }

}
