/*
 * Builds per-player Dropper and Sumo arenas in a server world and pays out rewards or penalties
 * when a round ends. Each participant's EventPlayerState sits in sumoPlayers or dropperPlayers
 * under their UUID. Its ownedBlocks set records every placed block, so the end methods reset
 * exactly those positions to air. Sumo blocks are also tracked in the shared sumoBlocks set, and
 * shrinkSumoArena removes one square ring at a time. Lockouts and expiries are tickTimeMs plus a
 * millisecond offset, so they are only as current as tickTimeMs.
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;

/**
 * The mod id "peldalin" is also the namespace used below for the max-health modifier ids.
 */
@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();

    // ── Block registration ────────────────────────────────────────────────
    public static final DeferredHolder<Block, Block> MARTY_BLOCK = BLOCKS.register("marty_block",
            () -> new MartyBlock(BlockBehaviour.Properties.of()
                    .strength(2.0f, 6.0f)
                    .lightLevel(state -> 7)
                    .sound(net.minecraft.world.level.block.SoundType.AMETHYST)));

    // ── Global event state ────────────────────────────────────────────────
    public static volatile int     skipCharges      = 0;
    /**
     * Absolute time in ms; both end methods set it to tickTimeMs + 5000, so it always reflects 5
     * seconds after the most recent event ending.
     */
    public static volatile long    postEventLockout = 0;
    /**
     * endSumo clears this only when sumoPlayers holds at most one entry at the moment that
     * player's round ends.
     */
    public static volatile boolean sumoActive       = false;
    /**
     * One server-wide timestamp rather than a per-player one, so a later Sumo loss overwrites the
     * expiry set by an earlier one.
     */
    private static volatile long   sumoLostHeartsExpiry = 0L;

    /**
     * Union of every Sumo arena block across all players; it is filled alongside each player's
     * ownedBlocks and trimmed by shrinkSumoArena and endSumo.
     */
    private static final Set<BlockPos>                        sumoBlocks    = ConcurrentHashMap.newKeySet();
    /**
     * Emptied all at once in endSumo when the last Sumo participant finishes, never per entry in
     * the code here.
     */
    public  static final ConcurrentHashMap<String, Long>      sumoUserCooldowns = new ConcurrentHashMap<>();

    // Debuff dropper (0 punti: 5 cuori in meno per 5 minuti)
    private static volatile long dropperPenaltyExpiry = 0L;

    // Y di ogni anello del Dropper, dall'anello 0 (il più alto) all'anello 6
    private static final int[] DROPPER_RING_Y = {180, 162, 144, 126, 108, 90, 72};

    // ── Event state per player ────────────────────────────────────────────
    static final class EventPlayerState {
        // Return position
        ResourceKey<Level> returnWorld;
        double returnX, returnY, returnZ;
        float  returnYaw, returnPitch;
        ItemStack[] savedInventory;
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * Defaults match a fresh player's food level (20) and saturation (5.0).
         */
        int savedFood       = 20;
        float savedSaturation = 5.0f;

        // Round state
        int score  = 0;
        int score2 = 0;
        int lives  = 3;
        int endTick = 0;
        int startTick = 0;

        int      phase      = 0;
        long[]   msTimers   = new long[4];
        final List<int[]> rings = new ArrayList<>();

        // Block tracking for cleanup
        final Set<BlockPos> ownedBlocks = ConcurrentHashMap.newKeySet();

        // Sumo arena index for offset
        int areaIndex = 0;

        final List<BlockPos> chain = new ArrayList<>();
        BlockPos parkourLastBlock = null;
    }

    /**
     * Per-event maps keyed by player UUID; the end methods pass the matching map to
     * restorePlayerFromEvent.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> sumoPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> dropperPlayers  = new ConcurrentHashMap<>();

    // ── Current time in ms, used for event expiries ──────────────────────
    public static volatile long tickTimeMs = 0L;

    // ═════════════════════════════════════════════════════════════════════
    // HELPER: SITUAZIONE DROPPER
    // ═════════════════════════════════════════════════════════════════════

    // Costruisce l'arena Dropper: piattaforma di bedrock 3×3 alla y=200,
    // 7 anelli di vetro 11×11 con un buco ciascuno, base d'acqua su bedrock.
    private static void buildDropperAt(ServerLevel world, int baseX,
                                              EventPlayerState s) {
        // A new Random per build means each arena gets freshly rolled hole offsets for the rings
        // that allow them.
        Random rng = new Random();

        // Piattaforma bedrock y=200
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // Z is always 0 in this arena, so separate Dropper arenas differ only by baseX;
                // the 3×3 bedrock platform is centred on (baseX, 200, 0).
                BlockPos bp = new BlockPos(baseX+dx, 200, 0+dz);
                world.setBlock(bp, Blocks.BEDROCK.defaultBlockState(), 3);
                s.ownedBlocks.add(bp);
            }

        // 7 anelli con colori fissi e hole size progressivamente più piccole
        Block[] colors = {Blocks.LIME_STAINED_GLASS, Blocks.GREEN_STAINED_GLASS,
                          Blocks.YELLOW_STAINED_GLASS, Blocks.ORANGE_STAINED_GLASS,
                          Blocks.RED_STAINED_GLASS, Blocks.PURPLE_STAINED_GLASS,
                          Blocks.MAGENTA_STAINED_GLASS};
        // [hw, hh, randomX, randomZ] — hw/hh = dimensione hole, randomX/Z = max offset casuale
        int[][] holeDefs = {
            {5, 5, 0, 0},   // R0 Lime   (5×5) – centrata, no random
            {3, 3, 0, 0},   // R1 Green  (3×3) – centrata, no random
            {3, 3, 2, 2},   // R2 Yellow (3×3) – random ±2
            {2, 2, 2, 2},   // R3 Orange (2×2) – random ±2
            {2, 2, 3, 3},   // R4 Red    (2×2) – random ±3
            {1, 2, 3, 2},   // R5 Purple (1×2) – random ±3 X, ±2 Z
            {1, 1, 3, 3},   // R6 Magenta(1×1) – random ±3
        };

        // Rings are laid from DROPPER_RING_Y, 18 blocks apart from y=180 down to y=72, each an
        // 11×11 square (dx, dz in -5..5) minus its hole.
        for (int r = 0; r < 7; r++) {
            int y  = DROPPER_RING_Y[r];
            int hw = holeDefs[r][0]; // hole width (X)
            int hh = holeDefs[r][1]; // hole height (Z)
            int rX = holeDefs[r][2]; // max random offset X
            int rZ = holeDefs[r][3]; // max random offset Z
            // Hole center offset (casuale se l'offset massimo non è 0)
            int cx = (rX == 0) ? 0 : rng.nextInt(rX*2+1) - rX;
            int cz = (rZ == 0) ? 0 : rng.nextInt(rZ*2+1) - rZ;
            // Bounds start at centre minus half the size, rounded down. For hw=5, cx=0 the hole
            // spans -2..2; for hw=2, cx=0 it spans -1..0; for hw=1 it is the single column cx.
            // Even the largest offset keeps the hole inside the ring, e.g. hw=2, cx=-3 gives
            // -4..-3.
            int hMinX = cx - hw/2, hMaxX = hMinX + hw - 1;
            int hMinZ = cz - hh/2, hMaxZ = hMinZ + hh - 1;

            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    // Only cells outside the hole rectangle are placed, so hole cells are neither
                    // set nor added to ownedBlocks.
                    boolean inHole = dx >= hMinX && dx <= hMaxX
                                  && dz >= hMinZ && dz <= hMaxZ;
                    if (!inHole) {
                        BlockPos bp = new BlockPos(baseX+dx, y, 0+dz);
                        world.setBlock(bp, colors[r].defaultBlockState(), 3);
                        s.ownedBlocks.add(bp);
                    }
                }
            }
        }

        // Acqua + bedrock nella base (9×9, y=64/y=63)
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                // The 9×9 water pool at y=64 is narrower than the 11×11 rings and sits on a
                // bedrock floor at y=63 placed by the next loop.
                BlockPos bp = new BlockPos(baseX+dx, 64, 0+dz);
                world.setBlock(bp, Blocks.WATER.defaultBlockState(), 3);
                s.ownedBlocks.add(bp);
            }
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                BlockPos bp = new BlockPos(baseX+dx, 63, 0+dz);
                world.setBlock(bp, Blocks.BEDROCK.defaultBlockState(), 3);
                s.ownedBlocks.add(bp);
            }
    }

    /** Distribuisce le ricompense/penalità del Dropper in base al punteggio. */
    private static void endDropper(MinecraftServer server, ServerPlayer player,
                                          ServerLevel dropperWorld, EventPlayerState s) {
        // Logs the final score out of 7 before any arena cleanup or reward is applied.
        logEvent("FINE dropper [" + player.getName().getString() + "]: score=" + s.score + "/7");

        // The score is copied into a local before the state's blocks are cleared and the player is
        // handed to restorePlayerFromEvent, so the branches below use the value from the moment
        // the round ended.
        int score = s.score;

        // Rimuovi i blocchi dell'arena
        for (BlockPos bp : s.ownedBlocks)
            dropperWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
        // Clearing the set after the blocks are set to air means a repeated call has no positions
        // left to wipe.
        s.ownedBlocks.clear();
        postEventLockout = tickTimeMs + 5000L;
        // All rewards and attribute changes below come after this call, so they are applied on top
        // of whatever state it leaves on the player.
        restorePlayerFromEvent(player, dropperPlayers, server);

        // Only a score of exactly 0 is penalised; a score of 1 or 2 gets messages but no reward.
        if (score == 0) {
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                ResourceLocation penId = ResourceLocation.fromNamespaceAndPath("peldalin", "dropper_penalty");
                // Removing the id before adding it means a repeat penalty replaces the -10
                // modifier instead of stacking a second one.
                attr.removeModifier(penId);
                // -10 max health is 5 hearts, since one heart is two health points.
                attr.addOrReplacePermanentModifier(new AttributeModifier(penId, -10.0,
                        AttributeModifier.Operation.ADD_VALUE));
                // After the maximum drops by 10, current health is clamped so it never exceeds the
                // new maximum.
                if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
            }
            // 300,000 ms is 5 minutes after tickTimeMs. This is a single shared expiry, so another
            // 0-ring result overwrites it.
            dropperPenaltyExpiry = tickTimeMs + 300_000L;
            // The timing packet (fade-in 5, stay 60, fade-out 15 ticks) goes before the title and
            // subtitle text so that text uses this timing.
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§c💀 0 ANELLI!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§c-5 cuori per 5 minuti!")));
            // The result is broadcast to every online player, not just the participant.
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§c[Dropper] §4💀 0 anelli! §c-5 cuori per 5 minuti. 🎯")));

        } else if (score <= 2) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e🎯 " + score + "/7")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Allenati ancora un po'!")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Dropper] §e" + score + "§7/7 anelli. Nessun premio. Pratica di più!")));

        } else if (score == 3) {
            // A score of exactly 3 refills health to the current maximum plus food and saturation,
            // and changes no attributes.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a🎯 3/7")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§aVita e fame piene! ❤🍗")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Dropper] §a3§7/7 anelli! §aVita e fame piene! ❤🍗")));

        } else if (score == 4) {
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                // This id is shared with the 7-ring reward, so a later perfect run replaces the
                // +10 bonus with +20 rather than adding to it.
                ResourceLocation bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "dropper_bonus_hearts");
                attr.removeModifier(bonId);
                attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 10.0,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // Healing runs after the modifier is added, so health fills the raised maximum; a
            // score of 4 moves it from a base of 20 to 30.
            player.setHealth(player.getMaxHealth());
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§c🎯 4/7")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§c+5 cuori fino alla prossima morte! ❤")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Dropper] §a4§7/7 anelli! §c+5 cuori fino alla prossima morte! ❤")));

        } else if (score == 5) {
            // skipCharges is one global counter, not stored on the player's EventPlayerState.
            skipCharges++;
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e🎯 5/7")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§f+1 skip charge§e per il parkour! 🏃")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Dropper] §a5§7/7 anelli! §f+1 skip charge§b per il parkour! 🏃")));

        } else if (score == 6) {
            // 1,800,000 ms is 30 minutes of keep-inventory.
            addKeepInventory(1_800_000L, server);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§6🎯 6/7")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§aKeepInventory 30 minuti! 🛡")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Dropper] §a6§7/7 anelli! §aKeepInventory 30 minuti (non scade alla morte)! 🛡")));

        } else { // score == 7
            // This branch catches every score above 6, not only 7. It grants 2 skip charges and a
            // +20 max-health modifier, which is 10 hearts.
            skipCharges += 2;
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                ResourceLocation bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "dropper_bonus_hearts");
                attr.removeModifier(bonId);
                attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 20.0,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // The heal, food and saturation refills follow the modifier, so they fill the new
            // maximum.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            giveArmorOrAlternative(player, 2, server);
            ItemStack dropperPick = new ItemStack(Items.DIAMOND_PICKAXE);
            // If the inventory has no room, add returns false and the pickaxe is dropped into the
            // world instead of being lost.
            if (!player.getInventory().add(dropperPick)) player.drop(dropperPick, false);
            // The perfect-run title stays longer (80 ticks) and fades out over 20 ticks, compared
            // with 60 and 15 for the other results.
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§b§l💎 PERFECT DROP! 💎")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§e7/7! +2 skip · +10♥ · Diamante completo!")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b§l[PERFECT DROP!] §e7/7 anelli! §f+2 skip §8· §c+10 cuori §8· §barmatura diamante completa + piccone§e! 💎🎯")));
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // HELPER: SITUAZIONE SUMO
    // ═════════════════════════════════════════════════════════════════════

    private static void buildSumoArena(ServerLevel w, int cx, int cz, int ring,
                                              EventPlayerState s) {
        // Lays a (2·ring+1)-square floor at y=64 centred on (cx, cz); with ring=4 that is 9×9 = 81
        // blocks.
        for (int dx = -ring; dx <= ring; dx++) {
            for (int dz = -ring; dz <= ring; dz++) {
                // Chebyshev distance gives each square ring its own number. With ring=4, the
                // centre is gold (0), distances 1 and 3 are light blue, 2 is quartz, and the edge
                // at 4 is red.
                int cheb = Math.max(Math.abs(dx), Math.abs(dz));
                BlockPos bp = new BlockPos(cx+dx, 64, cz+dz);
                net.minecraft.world.level.block.state.BlockState bs;
                if (cheb == 0)              bs = Blocks.GOLD_BLOCK.defaultBlockState();
                else if (cheb == ring)      bs = Blocks.RED_CONCRETE.defaultBlockState();
                else if (cheb % 2 == 0)     bs = Blocks.QUARTZ_BLOCK.defaultBlockState();
                else                        bs = Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
                w.setBlock(bp, bs, 3);
                // Every block goes into both the shared sumoBlocks and the player's ownedBlocks,
                // so both the shrink and end paths can find it.
                sumoBlocks.add(bp);
                s.ownedBlocks.add(bp);
            }
        }
        // 4 pilastri agli angoli
        int[][] corners = {{-ring,-ring},{-ring,ring},{ring,-ring},{ring,ring}};
        // Pillars stand on the red corner blocks at y=65..67 with glowstone on top at y=68. They
        // share the outer ring's Chebyshev distance, so shrinkSumoArena removes them together with
        // that ring.
        for (int[] c : corners) {
            for (int dy = 1; dy <= 3; dy++) {
                BlockPos pil = new BlockPos(cx+c[0], 64+dy, cz+c[1]);
                w.setBlock(pil, Blocks.QUARTZ_PILLAR.defaultBlockState(), 3);
                sumoBlocks.add(pil);
                s.ownedBlocks.add(pil);
            }
            BlockPos top = new BlockPos(cx+c[0], 68, cz+c[1]);
            w.setBlock(top, Blocks.GLOWSTONE.defaultBlockState(), 3);
            sumoBlocks.add(top); s.ownedBlocks.add(top);
        }
    }

    /**
     * Removes every owned block whose horizontal Chebyshev distance from the arena centre equals
     * removedRing, at any height.
     */
    private static void shrinkSumoArena(ServerLevel w, EventPlayerState s, int removedRing) {
        // The centre is recomputed from areaIndex, 40 blocks apart along X at z=5000. It only
        // matches the arena if buildSumoArena was called with these same coordinates, and
        // neighbouring arenas stay apart only while ring is below 20.
        int cx = 5500 + s.areaIndex * 40;
        int cz = 5000;
        List<BlockPos> toRemove = new ArrayList<>();
        for (BlockPos bp : s.ownedBlocks) {
            // With areaIndex=1 the centre is (5540, 5000), so a block at (5543, 64, 4998) has
            // distance max(3, 2) = 3.
            int cheb = Math.max(Math.abs(bp.getX()-cx), Math.abs(bp.getZ()-cz));
            if (cheb == removedRing) toRemove.add(bp);
        }
        // Matches are collected first and then removed from the world and both sets in a separate
        // pass, so the scan of ownedBlocks finishes before that set is changed.
        for (BlockPos bp : toRemove) {
            w.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
            sumoBlocks.remove(bp);
            s.ownedBlocks.remove(bp);
        }
    }

    /**
     * Clears the player's arena, may end the global Sumo state, hands the player to
     * restorePlayerFromEvent, then applies the win or loss outcome.
     */
    private static void endSumo(MinecraftServer server, ServerPlayer player,
                                       ServerLevel sumoWorld, boolean won, EventPlayerState s) {
        logEvent("FINE sumo [" + player.getName().getString() + "]: esito=" + (won ? "WIN" : "LOSE"));

        // Rimuovi i blocchi dell'arena
        for (BlockPos bp : s.ownedBlocks) {
            // Blocks are set to air and dropped from the shared sumoBlocks here, while the
            // player's ownedBlocks set is left as it is.
            sumoWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
            sumoBlocks.remove(bp);
        }

        // sumoPlayers is read before restorePlayerFromEvent is called with it. A size of 0 or 1
        // ends Sumo for the whole server and wipes all user cooldowns.
        if (sumoPlayers.size() <= 1) {
            sumoActive = false;
            sumoUserCooldowns.clear();
        }
        // The lockout is set on both win and loss, 5 seconds from tickTimeMs.
        postEventLockout = tickTimeMs + 5000L;

        restorePlayerFromEvent(player, sumoPlayers, server);

        if (won) {
            // Apply 10 min keepinventory
            addKeepInventory(600_000L, server);
            // Full health + food
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            // Give the special marty_block item
            ItemStack reward = new ItemStack(MARTY_BLOCK.get());
            if (!player.getInventory().add(reward)) player.drop(reward, false);
            // Title
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§a🏆 HAI VINTO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§eKeepInv 10min + Vita piena + §dMarty Block")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§6[Sumo] §a🏆 SOPRAVVISSUTO! §eKeepInventory 10 min + vita piena + §dMarty Block§e! 🥊")));
        } else {
            // 5 heart penalty (-10 salute max = -5 cuori)
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            // As with the Dropper penalty, the same id is removed and re-added so repeat losses
            // keep a single -10 modifier, then health is clamped to the new maximum.
            if (attr != null) {
                ResourceLocation penaltyId = ResourceLocation.fromNamespaceAndPath("peldalin", "sumo_penalty");
                attr.removeModifier(penaltyId);
                AttributeModifier mod = new AttributeModifier(penaltyId, -10.0, AttributeModifier.Operation.ADD_VALUE);
                attr.addOrReplacePermanentModifier(mod);
                if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
            }
            // This expiry is separate from dropperPenaltyExpiry and uses its own modifier id, so a
            // Sumo and a Dropper penalty can both be active at once.
            sumoLostHeartsExpiry = tickTimeMs + 300_000L; // 5 min
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§c💀 SEI CADUTO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§c-5 cuori per 5 minuti!")));
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§c[Sumo] §4💀 CADUTO! §c-5 cuori per 5 minuti. 🥊")));
        }
        // This goes through LOGGER directly, in addition to the logEvent call made at the start of
        // the method.
        LOGGER.info("[PeldaLin] Sumo terminato. Vinto: {}", won);
    }

}
