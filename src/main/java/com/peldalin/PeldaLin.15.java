/*
 * Builds and tears down the arenas for three minigame events (elytra rings, color run and memory)
 * and hands out rewards or penalties when a player finishes. Per-player progress and a snapshot to
 * restore are kept in EventPlayerState records, in two maps keyed by UUID. Each end method follows
 * the same order. It clears the placed blocks and sets a five-second global lockout. It then
 * restores the player, and only if no player is left does it reset the shared event flags and
 * block sets. Last, it applies the reward. Rewards share static counters such as skipCharges and
 * the keep-inventory window. Timed max-health penalties are removed five minutes later by a daemon
 * thread that passes the work back to the server thread through server.execute.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The mod id "peldalin" is also the namespace used below for the attribute modifier ids.
 */
@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Global pool of skip charges. Elytra scores of 5 and above add to it, and so do color runs
     * with fewer than 5 mistakes.
     */
    public static volatile int skipCharges = 0;
    /**
     * Deadline on the tickTimeMs clock. Both end methods set it to the current clock value plus
     * 5000, so it falls five seconds after the event ends.
     */
    public static volatile long postEventLockout = 0L;
    /**
     * Clock value from which every deadline and expiry in this class is computed. It is only read
     * here, never advanced.
     */
    public static volatile long tickTimeMs = 0;

    // =========================================================================
    // KEEP INVENTORY (post-evento)
    // =========================================================================
    private static volatile boolean keepInventoryActive     = false;
    /**
     * Absolute tickTimeMs value at which the granted keep-inventory window ends. addKeepInventory
     * either pushes it later or restarts it from now.
     */
    private static volatile long    keepInventoryExpiry     = 0;
    /**
     * Set to true every time a keep-inventory window is granted.
     */
    private static volatile boolean keepInventoryPersistent = false;
    /**
     * Value the keepInventory game rule had before a window switched it on. It is captured only
     * while no window is active, so a rule the event itself set to true is never mistaken for the
     * original setting.
     */
    private static boolean keepInventoryWasEnabled = false;

    // =========================================================================
    // ELYTRA EVENT
    // =========================================================================
    private static volatile boolean             elytraActive  = false;
    /**
     * Shared elytra sets, emptied together with elytraRings only when the last elytra player has
     * ended. Per-player course blocks live in each state's ownedBlocks instead.
     */
    private static final Set<BlockPos>          elytraBlocks   = ConcurrentHashMap.newKeySet();
    private static final java.util.List<int[]>  elytraRings    = new java.util.ArrayList<>();

    // =========================================================================
    // COLOR RUN EVENT
    // =========================================================================
    private static volatile boolean colorRunActive   = false;
    /**
     * Mistake count shared by all color run players. It is read once at the end to pick the reward
     * tier.
     */
    private static volatile int     colorRunMistakes = 0;

    /**
     * Every position buildColorRun placed, so endColorRun can set them back to air once the arena
     * has no players left.
     */
    private static final Set<BlockPos> colorRunBlocks  = ConcurrentHashMap.newKeySet();
    /**
     * Every position buildMemory placed, including the floor, the wool platforms and the glass
     * walls.
     */
    private static final Set<BlockPos> memoryBlocks    = ConcurrentHashMap.newKeySet();

    /**
     * Wool for each memory platform. It is indexed in the same order as MEMORY_PLATFORM_ORIGINS,
     * so entry i colours the 3×3 square that starts at origin i.
     */
    private static final Block[] MEMORY_PLATFORM_WOOL = {
        Blocks.RED_WOOL, Blocks.YELLOW_WOOL, Blocks.GREEN_WOOL, Blocks.BLUE_WOOL
    };
    // Angoli sinistri delle 4 zone 3×3 originali (y=64): [0]=R,[1]=Yw,[2]=G,[3]=B
    private static final int[][] MEMORY_PLATFORM_ORIGINS = {
        {-5,-5}, {-1,-5}, {-5,-1}, {-1,-1}
    };

    /**
     * Per-player record holding where to send the player back and what to restore (inventory,
     * effects, food), plus the event's progress. In the elytra code, score counts rings, lives
     * starts at 3, and ownedBlocks lists every block placed for this player so it can be erased.
     */
    static final class EventPlayerState {
        ResourceKey<Level> returnWorld;
        double returnX, returnY, returnZ;
        float returnYaw, returnPitch;
        ItemStack[] savedInventory;
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * These defaults match a full vanilla food bar and the saturation a fresh player starts
         * with, so a state that was never filled in restores sensible values.
         */
        int savedFood = 20;
        float savedSaturation = 5.0f;
        int   score, score2, lives = 3, endTick, startTick, phase;
        /**
         * Millisecond deadlines. loseElytraAttempt uses index 0 as a five-second cooldown and
         * index 1 as a three-second timer.
         */
        long[] msTimers = new long[4];
        final List<int[]> rings = new ArrayList<>();
        /**
         * Concurrent set, so it can be iterated for block removal while another thread is adding
         * to it.
         */
        final Set<BlockPos> ownedBlocks = ConcurrentHashMap.newKeySet();
        /**
         * Selects the player's elytra lane: the course is built at X = areaIndex × 60. For
         * example, index 2 builds at X = 120, which keeps players' rings from overlapping.
         */
        int areaIndex;
        final List<BlockPos> chain = new ArrayList<>();
        BlockPos parkourLastBlock = null;
    }
    /**
     * Players currently in each event. An empty map is the signal that the shared arena state for
     * that event can be reset.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> elytraPlayers   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> colorRunPlayers = new ConcurrentHashMap<>();

    // =========================================================================
    // COSTANTI COLOR RUN
    // =========================================================================
    private static final Block[] COLOR_RUN_WOOL = {
        Blocks.RED_WOOL, Blocks.ORANGE_WOOL, Blocks.YELLOW_WOOL,
        Blocks.GREEN_WOOL, Blocks.BLUE_WOOL, Blocks.PURPLE_WOOL
    };
    // Angoli sinistri delle 6 zone colore (3 col × 2 riga, zone 5×5)
    private static final int[][] COLOR_RUN_ZONE_ORIGINS = {
        {-7,-5},{-2,-5},{3,-5},
        {-7, 0},{-2, 0},{3, 0}
    };
    // Indice colore per ogni zona
    private static int[] colorRunZoneColors = {0,1,2,3,4,5};

    // =========================================================================
    // COSTANTI ELYTRA
    // =========================================================================
    private static final Block[] ELYTRA_RING_BLOCKS;

    /**
     * Builds one player's course. First comes a 3×3 bedrock pad at y=100 centred on (baseX, 0).
     * Then come ten square rings at Z = 28, 56, …, 280, each a 9×9 frame with a 5×5 opening, plus
     * one marker block. Every placed position is added to s.ownedBlocks.
     */
    private static void buildElytraRingsAt(ServerLevel world, Random rnd,
                                            int baseX, EventPlayerState s) {
        // Pad height. loseElytraAttempt teleports the player to y=102, which is just above this
        // pad.
        int groundY = 100;
        // The ring list is reset so a rebuild replaces the old centres. ownedBlocks is not cleared
        // here; callers erase those blocks first.
        s.rings.clear();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos bp = new BlockPos(baseX + dx, groundY, dz);
                world.setBlock(bp, Blocks.BEDROCK.defaultBlockState(), 3);
                s.ownedBlocks.add(bp);
            }
        // The first ring stays centred on the pad at (baseX, 100). Later rings drift from the
        // previous centre.
        int cx = baseX, cy = 100;
        for (int i = 0; i < 10; i++) {
            final int ringZ = (i + 1) * 28;
            if (i > 0) {
                // The horizontal drift is rnd.nextInt(17) − 8, which gives −8 to +8, clamped to
                // baseX ± 18. For example, with cx = baseX + 15 and a roll of +8, the result is
                // clamped to baseX + 18.
                cx = Math.max(baseX - 18, Math.min(baseX + 18, cx + rnd.nextInt(17) - 8));
                // The vertical drift is −6 to +6, clamped to 82–115, so every ring frame (±4)
                // stays between y = 78 and y = 119.
                cy = Math.max(82, Math.min(115, cy + rnd.nextInt(13) - 6));
            }
            s.rings.add(new int[]{cx, cy, ringZ});
            // Ring materials cycle through ELYTRA_RING_BLOCKS by ring index, wrapping with modulo.
            Block ringBlock = ELYTRA_RING_BLOCKS[i % ELYTRA_RING_BLOCKS.length];
            for (int ddx = -4; ddx <= 4; ddx++)
                for (int ddy = -4; ddy <= 4; ddy++) {
                    // Only offsets with either axis beyond ±2 are kept, so the inner 5×5 stays
                    // open. That leaves 81 − 25 = 56 frame blocks per ring.
                    if (Math.abs(ddx) > 2 || Math.abs(ddy) > 2) {
                        BlockPos bp = new BlockPos(cx + ddx, cy + ddy, ringZ);
                        world.setBlock(bp, ringBlock.defaultBlockState(), 3);
                        s.ownedBlocks.add(bp);
                    }
                }
            // The frame's top row is at cy + 4, so this marker sits one block above the ring in
            // the centre column.
            BlockPos label = new BlockPos(cx, cy + 5, ringZ);
            world.setBlock(label, ringBlock.defaultBlockState(), 3);
            s.ownedBlocks.add(label);
        }
    }

    /**
     * Handles a failed elytra attempt. It zeroes both scores, sets the cooldown and timer
     * deadlines, and spends a life. At zero lives the event ends; otherwise the player is
     * re-equipped, sent back to the pad, and given a freshly randomised course.
     */
    private static void loseElytraAttempt(ServerPlayer pp, ServerLevel elytraWorld,
            MinecraftServer server, String reason, long nowE, EventPlayerState s) {
        // The scores are zeroed before the lives check. A final failure therefore reaches
        // endElytra with score 0, which selects the max-health penalty in applyElytraReward.
        s.score2 = 0;
        s.score  = 0;
        // 3s di timer dopo reset (msTimers[1])
        s.msTimers[1] = nowE + 3000L;
        // 5s cooldown dopo reset (msTimers[0])
        s.msTimers[0] = nowE + 5000L;
        // Lives start at 3, so the first two failures respawn the player (3→2→1) and the third
        // ends the event (1→0).
        s.lives--;
        if (s.lives <= 0) {
            pp.sendSystemMessage(Component.literal("§c[Elytra] " + reason + " Tentativi esauriti!"));
            endElytra(server, pp, elytraWorld, s);
        } else {
            // This is the same lane origin buildElytraRingsAt uses, so the teleport lands on the
            // pad that is about to be rebuilt.
            int baseX = s.areaIndex * 60;
            pp.sendSystemMessage(Component.literal("§c[Elytra] "
                    + reason + " Tentativo perso! Rimasti: §f" + s.lives));
            // Yaw 0 faces positive Z, which is the direction the rings run from the pad.
            pp.teleportTo(elytraWorld, baseX + 0.5, 102.0, 0.5,
                    Set.of(), 0f, 0f);
            // Overwrites the chest slot and hotbar slot 0 with an elytra and 64 rockets, whatever
            // was there before.
            pp.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            pp.getInventory().setItem(0, new ItemStack(Items.FIREWORK_ROCKET, 64));
            // Pushes the changed container contents to the client so the new items show up at
            // once.
            pp.containerMenu.sendAllDataToRemote();
            // The old course is erased and the set emptied before rebuilding with a new Random, so
            // each attempt gets a different layout.
            s.ownedBlocks.forEach(bp -> elytraWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3));
            s.ownedBlocks.clear();
            buildElytraRingsAt(elytraWorld, new Random(), baseX, s);
        }
    }

    private static void endElytra(MinecraftServer server, ServerPlayer player,
                                   ServerLevel elytraWorld, EventPlayerState s) {
        // The score is captured before the restore, which may change the state the reward depends
        // on.
        int finalScore = s.score;
        // Tries used is 3 − lives. For example, ending with 1 life left logs 2/3.
        logEvent("FINE elytra [" + player.getName().getString() + "]: score=" + finalScore + "/10 tentativi_usati=" + (3 - s.lives) + "/3");
        // With a null world the block removal is skipped, but the set is still cleared on the next
        // line.
        if (elytraWorld != null)
            for (BlockPos bp : s.ownedBlocks)
                elytraWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
        s.ownedBlocks.clear();
        postEventLockout = tickTimeMs + 5000L;
        // The emptiness check below runs after this call, so it sees the map as the restore left
        // it.
        restorePlayerFromEvent(player, elytraPlayers, server);
        // Shared elytra sets are reset only when no elytra player remains. The per-player blocks
        // are already gone at this point.
        if (elytraPlayers.isEmpty()) {
            elytraActive = false;
            elytraBlocks.clear();
            elytraRings.clear();
        }
        // The reward is applied after the restore, so any health, food or armour it grants comes
        // after whatever the restore sets.
        applyElytraReward(player, finalScore, server);
    }

    /**
     * Maps rings passed to a prize. 0 gives the penalty, 1–2 nothing, 3–4 full health and food,
     * 5–6 one skip, and 7–8 two skips plus armour tier 2. 9 gives three skips and 20 minutes of
     * keep-inventory, and anything above 9 gives three skips, armour tier 3 and 30 minutes. For
     * example, a score of 7 falls into the ≤8 branch.
     */
    private static void applyElytraReward(ServerPlayer player, int score, MinecraftServer server) {
        String prize;
        if (score == 0) {
            // Penalità: -3 cuori per 5 minuti
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                // A fixed modifier id means a repeated penalty replaces the modifier instead of
                // stacking a second −6.
                ResourceLocation modId = ResourceLocation.fromNamespaceAndPath("peldalin", "elytra_penalty");
                attr.removeModifier(modId);
                // −6 max health is three hearts, since one heart is 2 health points. For example,
                // a default max of 20 becomes 14.
                attr.addOrReplacePermanentModifier(
                        new AttributeModifier(modId, -6.0, AttributeModifier.Operation.ADD_VALUE));
                // Current health is clamped down to the lowered maximum, so a full-health player
                // drops from 20 to 14.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                // Schedula rimozione dopo 5 minuti
                long penaltyExpiry = tickTimeMs + 300_000L;
                // The thread sleeps five minutes and then queues the removal with server.execute,
                // so the attribute and health changes run on the server thread rather than on the
                // timer thread.
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(300_000L);
                        server.execute(() -> {
                            AttributeInstance a = player.getAttribute(Attributes.MAX_HEALTH);
                            if (a != null)
                                a.removeModifier(ResourceLocation.fromNamespaceAndPath("peldalin", "elytra_penalty"));
                            // Ripristina vita (max torna normale, lascia non più di max)
                            player.setHealth(Math.min(player.getMaxHealth(),
                                    player.getHealth() + 6.0f));
                            player.sendSystemMessage(Component.literal(
                                    "§a[Elytra] La penalità -3♥ è scaduta."));
                        });
                    } catch (InterruptedException ignored) {}
                }, "ElytraPenaltyTimer");
                // As a daemon, this thread does not keep the JVM running at shutdown. If it is
                // interrupted, the removal is silently skipped.
                t.setDaemon(true);
                t.start();
            }
            prize = "§c-3♥ per 5 minuti";
        } else if (score <= 2) {
            prize = "§7nessun premio";
        } else if (score <= 4) {
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            prize = "§avita + fame piene";
        } else if (score <= 6) {
            skipCharges++;
            prize = "§e+1 skip charge";
        } else if (score <= 8) {
            skipCharges += 2;
            giveArmorOrAlternative(player, 2, server);
            prize = "§e+2 skip §b+ armatura diamante";
        } else if (score == 9) {
            skipCharges += 3;
            addKeepInventory(1_200_000L, server);
            prize = "§e+3 skip §a+ KeepInventory +20 min";
        } else { // score == 10
            skipCharges += 3;
            giveArmorOrAlternative(player, 3, server);
            addKeepInventory(1_800_000L, server);
            prize = "§e+3 skip §5+ armatura netherite §a+ KeepInventory +30 min";
        }

        // Title fade-in, stay and fade-out times, in ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
        if (score == 10) {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§b§l⭐ PERFETTO! ⭐")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal("§f10/10 anelli! " + prize)));
        } else if (score == 0) {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§c✗ Nessun anello!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(prize)));
        } else {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§b✈ " + score + "§7/§a10 anelli!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(prize)));
        }

        // Effectively-final copies are needed because the lambda below captures them.
        String fp = prize; int fs = score;
        server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Elytra] §f"
                        + player.getName().getString() + " §eha completato §b"
                        + fs + "§e/10 anelli! Premio: " + fp)));
        LOGGER.info("[PeldaLin] Elytra terminato: score={}, prize={}", score, prize);
    }

    /** Aggiunge durata a keepInventoryExpiry, attivando KeepInventory se necessario. */
    private static void addKeepInventory(long addMs, MinecraftServer server) {
        // The clock is read once, so the comparison and the new expiry use the same instant.
        long now = tickTimeMs;
        // A window is still running, so the time is added to what remains without touching the
        // game rule. For example, 10 minutes left plus 20 minutes leaves 30.
        if (keepInventoryActive && keepInventoryExpiry > now) {
            // KeepInventory ancora attivo: aggiungi direttamente senza cambiare GameRules
            keepInventoryExpiry += addMs;
        } else {
            // Non attivo (o già scaduto): salva stato pre-evento e riattiva
            if (!keepInventoryActive)
                keepInventoryWasEnabled = server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).get();
            // An expired or inactive window restarts from now rather than adding to a past expiry.
            keepInventoryExpiry = now + addMs;
            // When the rule was already true beforehand it is left as it is. When the active flag
            // was still set but the window had expired, the value captured earlier is kept and the
            // rule is not re-read, because this code may have set it to true itself.
            if (!keepInventoryWasEnabled)
                server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, server);
        }
        // Both flags are set on every grant, whichever branch ran.
        keepInventoryActive     = true;
        keepInventoryPersistent = true;
    }

    // Ridistribuisce i colori delle 6 zone e riapplica i blocchi
    private static void reshuffleColorRunZones(ServerLevel world) {
        // Random permutation of the six zone colours: each of the six zones still gets a different
        // colour, just in a new order.
        Random rnd = new Random();
        // Shuffle Fisher-Yates dell'array colori
        for (int i = colorRunZoneColors.length - 1; i > 0; i--) {
            // Fisher–Yates step: j is drawn from 0 to i inclusive, which makes every ordering
            // equally likely.
            int j = rnd.nextInt(i + 1);
            int tmp = colorRunZoneColors[i];
            colorRunZoneColors[i] = colorRunZoneColors[j];
            colorRunZoneColors[j] = tmp;
        }
        // Ripiazza i blocchi nelle zone
        for (int i = 0; i < 6; i++) {
            // These are the same origins buildColorRun used, so the rewritten positions are
            // already in colorRunBlocks and will be cleared at the end.
            int startX = COLOR_RUN_ZONE_ORIGINS[i][0];
            int startZ = COLOR_RUN_ZONE_ORIGINS[i][1];
            // Zone i takes the colour at index colorRunZoneColors[i]. For example, if the first
            // entry becomes 4 after the shuffle, zone 0 turns blue.
            Block wool  = COLOR_RUN_WOOL[colorRunZoneColors[i]];
            for (int dx = 0; dx < 5; dx++)
                for (int dz = 0; dz < 5; dz++)
                    world.setBlock(new BlockPos(startX + dx, 64, startZ + dz), wool.defaultBlockState(), 3);
        }
    }

    // =========================================================================
    // COLOR RUN SETUP — costruisce l'arena 17×12
    // =========================================================================
    private static void buildColorRun(ServerLevel world) {
        // Resetta colori in sequenza fissa
        colorRunZoneColors = new int[]{0, 1, 2, 3, 4, 5};
        // Stone floor spanning x −8..8 and z −6..5: 17 × 12 = 204 blocks, all at y=64.
        for (int x = -8; x <= 8; x++)
            for (int z = -6; z <= 5; z++) {
                BlockPos bp = new BlockPos(x, 64, z);
                world.setBlock(bp, Blocks.STONE.defaultBlockState(), 3);
                colorRunBlocks.add(bp);
            }
        // The six 5×5 wool zones cover x −7..7 and z −5..4, overwriting the floor and leaving a
        // one-block stone rim. Re-adding these positions to the set has no effect because they are
        // already there.
        for (int i = 0; i < 6; i++) {
            int startX = COLOR_RUN_ZONE_ORIGINS[i][0];
            int startZ = COLOR_RUN_ZONE_ORIGINS[i][1];
            Block wool = COLOR_RUN_WOOL[colorRunZoneColors[i]];
            for (int dx = 0; dx < 5; dx++)
                for (int dz = 0; dz < 5; dz++) {
                    BlockPos bp = new BlockPos(startX + dx, 64, startZ + dz);
                    world.setBlock(bp, wool.defaultBlockState(), 3);
                    colorRunBlocks.add(bp);
                }
        }
        // Two-high glass wall on the rim at y 65–66. The side columns run only over z −5..4
        // because the corner positions are already covered by the end rows.
        for (int y = 65; y <= 66; y++) {
            for (int x = -8; x <= 8; x++)
                for (int bz : new int[]{-6, 5}) {
                    BlockPos bp = new BlockPos(x, y, bz);
                    world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                    colorRunBlocks.add(bp);
                }
            for (int z = -5; z <= 4; z++)
                for (int bx : new int[]{-8, 8}) {
                    BlockPos bp = new BlockPos(bx, y, z);
                    world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                    colorRunBlocks.add(bp);
                }
        }
        // Glowstone sits on top of each corner post at y=67.
        for (int[] corner : new int[][]{{-8,67,-6},{8,67,-6},{-8,67,5},{8,67,5}}) {
            BlockPos bp = new BlockPos(corner[0], corner[1], corner[2]);
            world.setBlock(bp, Blocks.GLOWSTONE.defaultBlockState(), 3);
            colorRunBlocks.add(bp);
        }
    }

    // =========================================================================
    // COLOR RUN END
    // =========================================================================
    private static void endColorRun(MinecraftServer server, ServerPlayer player,
                                     ServerLevel crWorld) {
        // Mistakes are read before the restore so the reward uses the run's final count.
        int finalMistakes = colorRunMistakes;
        logEvent("FINE color_run [" + player.getName().getString() + "]: errori=" + finalMistakes);
        // Effects gained during the run are cleared before the player's saved state is restored.
        player.removeAllEffects();
        postEventLockout = tickTimeMs + 5000L;
        restorePlayerFromEvent(player, colorRunPlayers, server);
        // The arena is shared by every color run player, so its blocks are removed only when the
        // last one has left.
        if (colorRunPlayers.isEmpty()) {
            colorRunActive = false;
            if (crWorld != null)
                for (BlockPos bp : colorRunBlocks)
                    crWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
            colorRunBlocks.clear();
        }
        applyColorRunReward(player, finalMistakes, server);
    }

    /**
     * Maps mistakes to a prize. 15 or more gives the penalty, 10–14 nothing, and 5–9 full health
     * and food. 1–4 gives one skip and full health, and 0 (or less) gives two skips and 10 minutes
     * of keep-inventory. For example, 12 mistakes earns nothing.
     */
    private static void applyColorRunReward(ServerPlayer player, int mistakes,
                                             MinecraftServer server) {
        String prize;
        if (mistakes >= 15) {
            // Penalità: -3♥ per 5 minuti
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                ResourceLocation modId =
                        ResourceLocation.fromNamespaceAndPath("peldalin", "colorrun_penalty");
                attr.removeModifier(modId);
                attr.addOrReplacePermanentModifier(
                        new AttributeModifier(modId, -6.0, AttributeModifier.Operation.ADD_VALUE));
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                // Same timed removal as the elytra penalty. It sleeps five minutes, then removes
                // only this modifier on the server thread and restores up to 6 health.
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(300_000L);
                        server.execute(() -> {
                            AttributeInstance a = player.getAttribute(Attributes.MAX_HEALTH);
                            if (a != null)
                                a.removeModifier(ResourceLocation.fromNamespaceAndPath(
                                        "peldalin", "colorrun_penalty"));
                            player.setHealth(Math.min(player.getMaxHealth(),
                                    player.getHealth() + 6.0f));
                            player.sendSystemMessage(Component.literal(
                                    "§a[Color Run] La penalità -3♥ è scaduta."));
                        });
                    } catch (InterruptedException ignored) {}
                }, "ColorRunPenaltyTimer");
                t.setDaemon(true);
                t.start();
            }
            prize = "§c💀 " + mistakes + "/20 errori! \u22123♥ per 5 minuti.";
        } else if (mistakes >= 10) {
            prize = "§7😐 " + mistakes + "/20 errori. Allenati!";
        } else if (mistakes >= 5) {
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            prize = "§a✅ " + mistakes + "/20 errori! Vita e fame ripristinate.";
        } else if (mistakes >= 1) {
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            prize = "§6⭐ " + mistakes + "/20 errori! +1 skip charge!";
        } else { // 0 errori
            skipCharges += 2;
            addKeepInventory(600_000L, server);
            prize = "§6§l★ PERFETTO! 0 errori! +2 skip + KeepInventory 10 min!";
        }

        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
        if (mistakes == 0) {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§6§l★ PERFETTO! ★")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal("§f0/20 errori! " + prize)));
        } else if (mistakes >= 15) {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§c✗ " + mistakes + " errori!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(prize)));
        } else {
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§6🎨 " + mistakes + "§7/§a20 errori")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(prize)));
        }

        // Effectively-final copies for the broadcast lambda.
        String fp = prize; int fm = mistakes;
        server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§6[Color Run] §f"
                        + player.getName().getString() + " §eha finito con §f"
                        + fm + "§e/20 errori! " + fp)));
        LOGGER.info("[PeldaLin] Color Run terminato: mistakes={}, prize={}", mistakes, prize);
    }

    // =========================================================================
    // MEMORY SETUP
    // =========================================================================
    private static void buildMemory(ServerLevel world) {
        // Stone floor of the memory arena, spanning x −7..3 and z −7..3: 11 × 11 = 121 blocks at
        // y=64.
        for (int x = -7; x <= 3; x++)
            for (int z = -7; z <= 3; z++) {
                BlockPos bp = new BlockPos(x, 64, z);
                world.setBlock(bp, Blocks.STONE.defaultBlockState(), 3);
                memoryBlocks.add(bp);
            }
        // The four 3×3 platforms cover x −5..1 and z −5..1. Stone is left at x = −2 and z = −2,
        // forming a cross between them.
        for (int i = 0; i < 4; i++) {
            int sx = MEMORY_PLATFORM_ORIGINS[i][0];
            int sz = MEMORY_PLATFORM_ORIGINS[i][1];
            Block wool = MEMORY_PLATFORM_WOOL[i];
            for (int dx = 0; dx < 3; dx++)
                for (int dz = 0; dz < 3; dz++) {
                    BlockPos bp = new BlockPos(sx + dx, 64, sz + dz);
                    world.setBlock(bp, wool.defaultBlockState(), 3);
                    memoryBlocks.add(bp);
                }
        }
        // Two-high glass wall on the floor's rim. The side columns skip z = −7 and z = 3 because
        // the end rows already fill those corners.
        for (int y = 65; y <= 66; y++) {
            for (int x = -7; x <= 3; x++)
                for (int bz : new int[]{-7, 3}) {
                    BlockPos bp = new BlockPos(x, y, bz);
                    world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                    memoryBlocks.add(bp);
                }
            for (int z = -6; z <= 2; z++)
                for (int bx : new int[]{-7, 3}) {
                    BlockPos bp = new BlockPos(bx, y, z);
                    world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                    memoryBlocks.add(bp);
                }
        }
    }

}
