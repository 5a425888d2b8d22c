/*
 * Holds the server-wide static state for several minigames and implements three of them. endSnipe
 * closes the snipe event for one player, sets a post-event lockout from tickTimeMs, tears down
 * targets and platform once no player is left, and pays a reward chosen by score. onBlockBreak,
 * with findNearbyBlocks and addNeighbors, flood-fills face-connected blocks of the broken type and
 * destroys up to blockMultiplier of them. buildMinefield rebuilds a closed arena and records a
 * random set of TNT positions. All state lives in static volatile, atomic or concurrent fields, so
 * every instance and caller shares it.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();

    // ========================================================
    //  STATO GLOBALE
    // ========================================================

    // Block super breaker
    private static final AtomicInteger blockMultiplier = new AtomicInteger(0);
    /**
     * blockMultiplier caps how many extra blocks one break removes, and zero or less switches the
     * breaker off. isExtraBreaking is true only while onBlockBreak is destroying those extra
     * blocks.
     */
    private static final AtomicBoolean isExtraBreaking = new AtomicBoolean(false);

    // Contatore skip
    public static volatile int skipCharges = 0;

    // Istante (in tickTimeMs) fino al quale dura il blocco dopo un evento
    public static volatile long postEventLockout = 0;

    // Difficoltà minefield: 0, 1, 2 (quota di TNT crescente)
    private static volatile int minefieldDifficulty = 0;

    // TNT e blocchi minefield
    public static final Set<BlockPos> minefieldTntPositions = ConcurrentHashMap.newKeySet();
    /**
     * Both sets are cleared at the start of every buildMinefield, so they describe only the latest
     * arena. TNT positions are recorded but never placed as blocks.
     */
    public static final Set<BlockPos> minefieldAllBlocks    = ConcurrentHashMap.newKeySet();

    // ========================================================
    //  SNIPE
    // ========================================================
    static volatile boolean snipeActive = false;
    /**
     * snipeScore selects the reward tier in endSnipe, and snipeMissed is only logged.
     */
    private static volatile int snipeScore  = 0;
    private static volatile int snipeMissed = 0;
    // bersagli attivi, per UUID dell'entità
    private static final ConcurrentHashMap<UUID, Integer>           snipeTargets = new ConcurrentHashMap<>();
    /**
     * snipeTargets is keyed by entity UUID so endSnipe can resolve and discard each target;
     * whether snipePlayers is empty decides whether the whole event is torn down.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState>  snipePlayers = new ConcurrentHashMap<>();

    // ========================================================
    //  CONTEGGIO TEMPO (per i lock)
    // ========================================================
    public static volatile long tickTimeMs = 0;

    // ========================================================
    //  GESTIONE FINE EVENTO
    // ========================================================
    static void endSnipe(MinecraftServer server, ServerPlayer player, ServerLevel snWorld) {
        // Returns only when the event is inactive and no player is registered, so a repeated call
        // does no cleanup and grants no reward.
        if (!snipeActive && snipePlayers.isEmpty()) return;
        // Score is read once into a local, so the tier chosen and the numbers shown agree even if
        // snipeScore changes meanwhile.
        int score = snipeScore;
        logEvent("FINE snipe [" + player.getName().getString() + "]: colpiti=" + score + " mancati=" + snipeMissed);
        // Post-event lockout lasts 5000 ms past the current tickTimeMs.
        postEventLockout = tickTimeMs + 5000L;
        player.removeAllEffects();
        restorePlayerFromEvent(player, snipePlayers, server);
        // The emptiness check comes after restorePlayerFromEvent, so teardown depends on what the
        // map holds once this player is restored; while other players remain, targets and platform
        // stay.
        if (snipePlayers.isEmpty()) {
            snipeActive = false;
            // Rimuovi bersagli rimasti
            if (snWorld != null) {
                // getEntity yields null for targets already gone or not loaded, and those are
                // skipped; the map is cleared afterwards even when snWorld is null.
                for (java.util.UUID tid : snipeTargets.keySet()) {
                    net.minecraft.world.entity.Entity ent = snWorld.getEntity(tid);
                    if (ent != null) ent.discard();
                }
                // Rimuovi la piattaforma dell'evento
                for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
                    snWorld.setBlock(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState(), 3);
                // The platform is the 13x13 square from -6 to 6 at Y64 plus the block under its
                // centre; flag 3 updates neighbours and sends the change to clients.
                snWorld.setBlock(new BlockPos(0, 63, 0), Blocks.AIR.defaultBlockState(), 3);
            }
            snipeTargets.clear();
        }

        // Tiers: 0–3 nothing, 4–8 health and food, 9–14 adds one skip, 15–21 one skip and six
        // diamonds, 22 and above two skips, keep-inventory and a bow. For example, a score of 15
        // fails <= 14 and passes <= 21.
        if (score <= 3) {
            // Arguments are fade-in, stay and fade-out in ticks; the timing packet is sent before
            // the texts it applies to.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("§c😅 MIRA DA RIVEDERE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal("§7Solo §f" + score + " §7bersagli...")));
            addMessage("§c[Snipe] Bersagli: §f" + score + "§c. Nessun premio.");
        } else if (score <= 8) {
            // DISCRETO: vita e fame piene
            player.setHealth(player.getMaxHealth());
            // Food level and saturation are both set to 20.
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("§e😐 DISCRETO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal("§f" + score + " §7bersagli — vita e fame piene")));
            addMessage("§e[Snipe] Bersagli: §f" + score + "§e. Vita e fame ripristinate.");
        } else if (score <= 14) {
            // BUON TIRATORE: +1 skip, vita piena
            skipCharges += 1;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("§a🎯 BUON TIRATORE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal("§f" + score + " §7bersagli · §f+1 skip · §avita piena")));
            addMessage("§a[Snipe] Bersagli: §f" + score + "§a. +1 skip + vita piena!");
        } else if (score <= 21) {
            // CECCHINO: +1 skip, 6 diamanti
            skipCharges += 1;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            ItemStack diamanti = new ItemStack(Items.DIAMOND, 6);
            // Whatever does not fit in the inventory is dropped at the player's position.
            if (!player.getInventory().add(diamanti)) player.drop(diamanti, false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("§b💎 CECCHINO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal("§f" + score + " §7bersagli · §f+1 skip · §b6 diamanti")));
            addMessage("§b[Snipe] Bersagli: §f" + score + "§b. +1 skip + 6 diamanti!");
        } else {
            // TIRATORE SCELTO: +2 skip, KeepInv 15 min, arco enchantato
            skipCharges += 2;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            // 15 × 60,000 = 900,000 ms of keep-inventory.
            addKeepInventory(15L * 60_000L, server);
            ItemStack arco = new ItemStack(Items.BOW);
            // The bow is prepared by makeSnipeBow before it is given, so it arrives already
            // modified.
            makeSnipeBow(arco, server);
            if (!player.getInventory().add(arco)) player.drop(arco, false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("§6⭐ TIRATORE SCELTO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal("§f" + score + " §7bersagli · §f+2 skip · §6KeepInv 15min + arco")));
            addMessage("§6[Snipe] ⭐ TIRATORE SCELTO! Bersagli: §f" + score + "§6! +2 skip + KeepInventory 15 min + arco enchantato!");
        }
        logEvent("FINE snipe: colpiti=" + score + " mancati=" + snipeMissed);
    }

    // ========================================================
    //  BLOCK SUPER BREAKER
    // ========================================================
    private void onBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        // Any call made while the extra blocks are being destroyed returns here instead of
        // starting another search.
        if (isExtraBreaking.get()) return;
        // Runs only on the server side; the pattern also supplies serverLevel.
        if (!(world instanceof ServerLevel serverLevel)) return;

        int multiplier = blockMultiplier.get();
        if (multiplier <= 0) return;

        Block block = state.getBlock();
        // The target type comes from the broken state. The origin is not marked visited, so it can
        // be reached again through a neighbour and counts only if it still holds that block when
        // polled.
        List<BlockPos> nearbyBlocks = findNearbyBlocks(serverLevel, pos, block, multiplier);
        if (nearbyBlocks.isEmpty()) return;

        isExtraBreaking.set(true);
        try {
            for (BlockPos nearbyPos : nearbyBlocks) {
                // true makes the destroyed blocks drop their items; the player is passed as the
                // breaking entity.
                serverLevel.destroyBlock(nearbyPos, true, player);
            }
        } finally {
            // Cleared in finally so an exception cannot leave the breaker disabled for good.
            isExtraBreaking.set(false);
        }
    }

    /**
     * Breadth-first search from center through same-type blocks, nearest first. For example, with
     * maxBlocks 3 and a vein of 10 ore blocks, only the three closest by step count are returned.
     */
    private List<BlockPos> findNearbyBlocks(ServerLevel world, BlockPos center, Block targetBlock, int maxBlocks) {
        List<BlockPos> found = new ArrayList<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        int searchRadius = 30;

        addNeighbors(queue, visited, center, center, searchRadius);

        // Stops as soon as maxBlocks are found, even if the queue still holds candidates.
        while (!queue.isEmpty() && found.size() < maxBlocks) {
            BlockPos currentPos = queue.poll();
            // A non-matching position is consumed but not expanded, so the fill never crosses
            // other blocks.
            if (world.getBlockState(currentPos).getBlock() != targetBlock) continue;
            found.add(currentPos);
            addNeighbors(queue, visited, currentPos, center, searchRadius);
        }
        return found;
    }

    private void addNeighbors(Queue<BlockPos> queue, Set<Long> visited, BlockPos from, BlockPos center, int radius) {
        // Six face offsets only; blocks touching by edge or corner are not connected.
        int[] dx = {1, -1, 0, 0, 0, 0};
        int[] dy = {0, 0, 1, -1, 0, 0};
        int[] dz = {0, 0, 0, 0, 1, -1};

        for (int i = 0; i < 6; i++) {
            BlockPos neighbor = new BlockPos(from.getX() + dx[i], from.getY() + dy[i], from.getZ() + dz[i]);
            long key = neighbor.asLong();
            // Positions are marked visited when queued, so each one is enqueued at most once.
            if (!visited.contains(key)) {
                // Per-axis bound: the search stays inside the cube of side 61 centred on the
                // broken block.
                if (Math.abs(neighbor.getX() - center.getX()) <= radius &&
                    Math.abs(neighbor.getY() - center.getY()) <= radius &&
                    Math.abs(neighbor.getZ() - center.getZ()) <= radius) {
                    visited.add(key);
                    queue.add(neighbor);
                }
            }
        }
    }

    // ========================================================
    //  MINIGIOCO: CAMPO MINATO
    // ========================================================

    private static void buildMinefield(ServerLevel world) {
        // Cleared first so positions from an earlier build do not linger.
        minefieldTntPositions.clear();
        minefieldAllBlocks.clear();
        Random rng = new Random();

        // Coordinate del bordo di contenimento (X e Z separate)
        final int minX = 999;  // bordo contenimento X min
        // The containment ring, 999 to 1013, encloses the 13x13 arena, 1000 to 1012, with one
        // block on each side.
        final int maxX = 1013; // bordo contenimento X max
        final int minZ = 999;  // bordo contenimento Z min
        final int maxZ = 1013; // bordo contenimento Z max
        
        // Area arena: 1000 -> 1012 (uguale su X e Z)
        final int arenaMinX = 1000;
        final int arenaMaxX = 1012;
        final int arenaMinZ = 1000;
        final int arenaMaxZ = 1012;

        // BASE VUOTA: pavimento di bedrock Y62
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos bp = new BlockPos(x, 62, z);
                // Bedrock floor at Y62 over the full 15x15 area.
                world.setBlock(bp, Blocks.BEDROCK.defaultBlockState(), 3);
                minefieldAllBlocks.add(bp);
            }

        // ARENA: livello Y64
        // Marcatura start lungo Z minimo (arenaMinZ)
        // Marcatura finish lungo Z massimo (arenaMaxZ)
        for (int x = arenaMinX; x <= arenaMaxX; x++)
            for (int z = arenaMinZ; z <= arenaMaxZ; z++) {
                BlockPos bp = new BlockPos(x, 64, z);
                // Row z=1000 is the lime start line, row z=1012 the gold finish line, and the rows
                // between are grass, all at Y64.
                if (z == arenaMinZ)               world.setBlock(bp, Blocks.LIME_CONCRETE.defaultBlockState(), 3);
                else if (z == arenaMaxZ)          world.setBlock(bp, Blocks.GOLD_BLOCK.defaultBlockState(),    3);
                else                              world.setBlock(bp, Blocks.GRASS_BLOCK.defaultBlockState(),   3);
                minefieldAllBlocks.add(bp);
            }
        
        // Glowstone sotto la linea del traguardo (Z massimo)
        for (int x = arenaMinX; x <= arenaMaxX; x++) {
            // The finish row's glowstone at Y63 survives the later air pass, which stops before
            // arenaMaxZ.
            BlockPos gp = new BlockPos(x, 63, arenaMaxZ);
            world.setBlock(gp, Blocks.GLOWSTONE.defaultBlockState(), 3);
            minefieldAllBlocks.add(gp);
        }
        
        // Torre di glowstone dopo il traguardo (Z massimo)
        for (int y = 65; y <= 68; y++) {
            // Centre column: (1012 − 1000) / 2 + 1000 = 1006, on the z=1013 wall line.
            BlockPos fp = new BlockPos((arenaMaxX - arenaMinX) / 2 + arenaMinX, y, maxZ);
            world.setBlock(fp, Blocks.GLOWSTONE.defaultBlockState(), 3);
            minefieldAllBlocks.add(fp);
        }
        
        // Lanterna sopra start (Z minimo)
        BlockPos startLantern = new BlockPos((arenaMaxX - arenaMinX) / 2 + arenaMinX, 65, minZ);
        // The lantern sits on the same centre column 1006, on the z=999 wall line.
        world.setBlock(startLantern, Blocks.LANTERN.defaultBlockState(), 3);
        minefieldAllBlocks.add(startLantern);

        // MURI DI CONTENIMENTO: vetro Y65-67
        for (int y = 65; y <= 67; y++)
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++)
                    if (x == minX || x == maxX || z == minZ || z == maxZ) {
                        BlockPos bp = new BlockPos(x, y, z);
                        world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                        minefieldAllBlocks.add(bp);
                    }

        // COPERTURA bedrock Y70
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos bp = new BlockPos(x, 70, z);
                // A bedrock roof at Y70 closes the box above the arena.
                world.setBlock(bp, Blocks.BEDROCK.defaultBlockState(), 3);
                minefieldAllBlocks.add(bp);
            }

        // TNT nell'area arena: percentuale in base alla difficolta'
        double tntPercent;
        // Any value other than 1 or 2 falls back to 25%.
        switch (minefieldDifficulty) {
            case 1  -> tntPercent = 0.40; // 40%
            case 2  -> tntPercent = 0.55; // 55%
            default -> tntPercent = 0.25; // 25%
        }
        List<BlockPos> internalPositions = new ArrayList<>();
        for (int x = arenaMinX; x <= arenaMaxX; x++)
            for (int z = arenaMinZ + 1; z < arenaMaxZ; z++)  // Escludi start e finish
                internalPositions.add(new BlockPos(x, 63, z));
        // Shuffling and then taking a prefix picks a random subset with no duplicates.
        Collections.shuffle(internalPositions, rng);

        // The cast truncates: 143 × 0.25 = 35.75 gives 35, 0.40 gives 57, and 0.55 gives 78.
        int tntCount = (int)(internalPositions.size() * tntPercent);
        for (int i = 0; i < tntCount; i++) {
            minefieldTntPositions.add(internalPositions.get(i));
        }
        
        // Lo strato Y63 sotto l'arena (traguardo escluso) resta aria: le TNT sono solo registrate
        for (int x = arenaMinX; x <= arenaMaxX; x++)
            for (int z = arenaMinZ; z < arenaMaxZ; z++) {
                BlockPos bp = new BlockPos(x, 63, z);
                world.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
            }

        LOGGER.info("[PeldaLin] Minefield costruito: {} TNT, difficoltà={}", tntCount, minefieldDifficulty);
    }

}
