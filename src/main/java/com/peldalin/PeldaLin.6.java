/*
 * Holds process-wide static state for a set of minigame events that each run in their own
 * dimension, plus music playback and a Twitch connection, and on login rescues players who
 * reconnect while still inside one of those dimensions. onPlayerLogin picks the branch for the
 * player's current dimension, takes the player's saved EventPlayerState out of that event's map
 * and restores their inventory. If that map is then empty, it clears the event's active flag and
 * tracked positions, and for some events it sets those positions to air. Every branch ends by
 * teleporting the player to the overworld shared spawn. After that the player joins the Twitch
 * boss bar, gets a connection status message and, if music is playing, receives the current track
 * and queue through packets scheduled on the server thread. Most shared fields are volatile flags
 * or concurrent collections.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Marks this class as the NeoForge mod entry point, with "peldalin" as the mod id.
 */
@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Login sync sends the current track only when this is non-empty and musicCurrentlyPlaying is
     * true, so clearing either one stops new players from receiving it.
     */
    public static volatile String musicCurrentQuery = "";  // query attualmente in riproduzione
    public static volatile String musicCurrentRequester = "";
    public static volatile boolean musicCurrentlyPlaying = false;
    /**
     * Each entry is a pair: index 0 goes out as the second MusicSyncPacket argument and index 1 as
     * the third, in the same order as the PLAY packet's query and requester.
     */
    public static final ConcurrentLinkedDeque<String[]> serverMusicQueue = new ConcurrentLinkedDeque<>();
    /**
     * Together with twitchChannel, chooses the Twitch status message a player sees on login.
     */
    private static volatile boolean ircConnected = false;
    private static String twitchChannel = "";
    /**
     * When true and Twitch is not connected, login sends no Twitch message at all instead of the
     * "connecting" notice.
     */
    public static volatile boolean setupNeeded = false;
    private static volatile boolean parkourActive   = false;
    public static volatile boolean sumoActive     = false;
    private static volatile boolean dropperActive    = false;
    /**
     * Cleared when the last dropper player is rescued, but unlike the player's own blocks these
     * positions are not set to air here.
     */
    private static final Set<BlockPos> dropperBlocks  = ConcurrentHashMap.newKeySet();
    public static volatile boolean spleefActive    = false;
    /**
     * Spleef keeps a list of remaining positions and a set of all positions, and both are emptied
     * together when the last spleef player is rescued.
     */
    private static final CopyOnWriteArrayList<BlockPos> spleefRemainingBlocks = new CopyOnWriteArrayList<>();
    private static final Set<BlockPos> spleefAllBlocks = ConcurrentHashMap.newKeySet();
    private static volatile boolean elytraActive      = false;
    private static final Set<BlockPos> elytraBlocks  = ConcurrentHashMap.newKeySet();
    /**
     * Emptied together with elytraBlocks once no elytra players remain.
     */
    private static final List<int[]> elytraRings   = new ArrayList<>();
    public static volatile boolean minefieldActive   = false;
    /**
     * When the last minefield player is rescued, every position in minefieldAllBlocks is set to
     * air and then both sets are cleared.
     */
    public static final Set<BlockPos> minefieldTntPositions = ConcurrentHashMap.newKeySet();
    public static final Set<BlockPos> minefieldAllBlocks   = ConcurrentHashMap.newKeySet();
    public static volatile boolean squidgameActive      = false;
    /**
     * Only squidgameAllBlocks positions are set to air on cleanup, so every fragile position must
     * also be in the all-blocks set for it to be removed from the world.
     */
    public static final Set<BlockPos> squidgameFragileBlocks    = ConcurrentHashMap.newKeySet();
    public static final Set<BlockPos> squidgameAllBlocks    = ConcurrentHashMap.newKeySet();
    private static volatile boolean simonActive      = false;
    private static volatile boolean colorRunActive   = false;
    private static final Set<BlockPos> colorRunBlocks = ConcurrentHashMap.newKeySet();
    private static volatile boolean memoryActive     = false;
    /**
     * Cleared together with memoryBlocks when the last memory player is rescued.
     */
    private static final List<Integer> memorySequence   = new ArrayList<>();
    private static final Set<BlockPos> memoryBlocks   = ConcurrentHashMap.newKeySet();
    private static volatile boolean labyrinthActive  = false;
    private static final Set<BlockPos> labyrinthAllBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Set back to null, with labyrinthAllBlocks cleared, once the last labyrinth player is
     * rescued.
     */
    private static int[][] labyrinthGrid = null;
    static volatile boolean dodgeballActive  = false;
    private static final Set<BlockPos> dodgeballAllBlocks = ConcurrentHashMap.newKeySet();
    static volatile boolean fallingObjActive  = false;
    /**
     * Both falling-object collections are emptied when no falling-object players remain, and the
     * arena floor is cleared separately.
     */
    private static final ConcurrentLinkedQueue<int[]> fallingObjPending = new ConcurrentLinkedQueue<>();
    private static final ConcurrentHashMap<BlockPos, Integer> fallingObjIndicators = new ConcurrentHashMap<>();
    static volatile boolean snipeActive   = false;
    /**
     * Keys are entity UUIDs, and rescue cleanup looks each one up in the snipe dimension and
     * discards whatever entity it finds.
     */
    private static final ConcurrentHashMap<UUID, Integer> snipeTargets = new ConcurrentHashMap<>();

    // Saved state per player in each event dimension
    private static final ConcurrentHashMap<UUID, EventPlayerState> sumoPlayers      = new ConcurrentHashMap<>();
    /**
     * Each map holds the saved state, keyed by player UUID, for players taking part in one event,
     * and an empty map is what ends that event during rescue.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> dropperPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> spleefPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> elytraPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> minefieldPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> squidPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> simonPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> colorRunPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> memoryPlayers    = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> labyrinthPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> dodgeballPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> fallingObjPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> snipePlayers  = new ConcurrentHashMap<>();
    /**
     * Unlike the other maps, the parkour entry is looked up with get during rescue and then
     * handed, with this map, to restorePlayerFromEvent.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> parkourPlayers    = new ConcurrentHashMap<>();

    /**
     * Stays null until a bar exists, and login adds the player only when it is non-null.
     */
    private static CustomBossEvent twitchBossBar = null;

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the server, inventory and dimension used below, so any
        // other entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer rescued = (ServerPlayer) event.getEntity();
        net.minecraft.server.MinecraftServer server = rescued.getServer();
        // Returning here skips the rescue and the Twitch and music steps alike.
        if (server == null) return;
        // At most one branch runs, matched on the dimension key the player is in; a player in any
        // other dimension goes straight to the Twitch and music steps.
        if (rescued.level().dimension() == VoidDimension.WORLD_KEY) {
            // Every branch first strips all potion effects, so none granted during an event carry
            // over to the overworld.
            rescued.removeAllEffects();
            // Parkour: rimuovi eventuali blocchi di percorso del player ancora in void
            EventPlayerState pkRescue = parkourPlayers.get(rescued.getUUID());
            // A parkour player's path blocks are removed before their state is restored, while a
            // player in the void dimension with no parkour entry only gets restoreEventFood.
            if (pkRescue != null) {
                ServerLevel pkRescueWorld = rescued.getServer() != null
                        ? rescued.getServer().getLevel(VoidDimension.WORLD_KEY) : null;
                if (pkRescueWorld != null) {
                    // Flag 3 combines the block-update and send-to-clients flags, so nearby blocks
                    // react and clients see the air at once.
                    for (BlockPos bp : pkRescue.ownedBlocks)
                        pkRescueWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
                restorePlayerFromEvent(rescued, parkourPlayers, server);
            } else {
                restoreEventFood(rescued);
            }
            // Because the lookup above used get rather than remove, whether this map is empty here
            // depends on what restorePlayerFromEvent does with it.
            if (parkourPlayers.isEmpty()) parkourActive = false;
            MinecraftServer rescueServer = rescued.getServer();
            // A null here returns before the teleport and also skips the boss bar, Twitch message
            // and music sync at the end of the method, and the same holds for every branch that
            // re-checks getServer.
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            // The 0.5 offsets centre the player on the spawn block, so a spawn of (100, 64, -20)
            // gives (100.5, 64, -19.5). The empty set means no coordinate is relative, and yaw and
            // pitch are reset to 0.
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella void dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla void dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == SumoDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            // Remove, not get, so the entry is gone before the emptiness check; the inventory is
            // restored only when saved state exists, and sumo clears no blocks.
            EventPlayerState sumoRescue = sumoPlayers.remove(rescued.getUUID());
            if (sumoPlayers.isEmpty()) sumoActive = false;
            if (sumoRescue != null) restoreInventory(rescued, sumoRescue.savedInventory);
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella sumo dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla sumo dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == DropperDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            // Dropper: remove the player's own blocks and restore items
            EventPlayerState dropperS = dropperPlayers.remove(rescued.getUUID());
            if (dropperS != null) {
                ServerLevel dropperDim = rescued.getServer() != null
                        ? rescued.getServer().getLevel(DropperDimension.WORLD_KEY) : null;
                if (dropperDim != null) {
                    for (BlockPos bp : dropperS.ownedBlocks)
                        dropperDim.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
                restoreInventory(rescued, dropperS.savedInventory);
            }
            // When dropperBlocks is cleared, none of its positions are changed in the world.
            if (dropperPlayers.isEmpty()) { dropperActive = false; dropperBlocks.clear(); }
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella dropper dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla dropper dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == MinefieldDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            // This branch and the ones below that use server directly keep going after the restore
            // without re-checking getServer.
            EventPlayerState mfS = minefieldPlayers.remove(rescued.getUUID());
            if (mfS != null) {
                restoreInventory(rescued, mfS.savedInventory);
            }
            // Positions must be set to air before the sets are cleared, since clearing first would
            // lose the coordinates of the blocks to remove.
            if (minefieldPlayers.isEmpty()) {
                minefieldActive = false;
                ServerLevel mfRescueDim = server.getLevel(MinefieldDimension.WORLD_KEY);
                if (mfRescueDim != null) {
                    for (BlockPos bp : minefieldAllBlocks)
                        mfRescueDim.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
                minefieldTntPositions.clear();
                minefieldAllBlocks.clear();
            }
            ServerLevel overworldMf = server.overworld();
            BlockPos spawnMf = overworldMf.getSharedSpawnPos();
            rescued.teleportTo(overworldMf, spawnMf.getX() + 0.5, spawnMf.getY(), spawnMf.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella minefield dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla minefield dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == SpleefDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState spleefS = spleefPlayers.remove(rescued.getUUID());
            if (spleefS != null) restoreInventory(rescued, spleefS.savedInventory);
            // Spleef only resets its tracking here and leaves the world blocks as they are.
            if (spleefPlayers.isEmpty()) { spleefActive = false; spleefRemainingBlocks.clear(); spleefAllBlocks.clear(); }
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella spleef dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla spleef dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == ElytraDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            // Same order as dropper: owned blocks go first, then the inventory is restored.
            EventPlayerState elytraS = elytraPlayers.remove(rescued.getUUID());
            if (elytraS != null) {
                ServerLevel elytraDim = rescued.getServer() != null
                        ? rescued.getServer().getLevel(ElytraDimension.WORLD_KEY) : null;
                if (elytraDim != null) {
                    for (BlockPos bp : elytraS.ownedBlocks)
                        elytraDim.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
                restoreInventory(rescued, elytraS.savedInventory);
            }
            if (elytraPlayers.isEmpty()) { elytraActive = false; elytraBlocks.clear(); elytraRings.clear(); }
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella elytra dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla elytra dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == ColorRunDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState crRescueS = colorRunPlayers.remove(rescued.getUUID());
            if (crRescueS != null) restoreInventory(rescued, crRescueS.savedInventory);
            // The last color run player to leave triggers removal of every tracked color block and
            // then empties the set.
            if (colorRunPlayers.isEmpty()) {
                colorRunActive = false;
                ServerLevel crW = server.getLevel(ColorRunDimension.WORLD_KEY);
                if (crW != null) for (BlockPos bp : colorRunBlocks)
                    crW.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                colorRunBlocks.clear();
            }
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella color_run dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla colorrun dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == MemoryDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState memRescueS = memoryPlayers.remove(rescued.getUUID());
            if (memRescueS != null) restoreInventory(rescued, memRescueS.savedInventory);
            // The memory positions are set to air and the recorded sequence is dropped, so the
            // next memory game starts from an empty sequence.
            if (memoryPlayers.isEmpty()) {
                memoryActive = false;
                ServerLevel mW = server.getLevel(MemoryDimension.WORLD_KEY);
                if (mW != null) for (BlockPos bp : memoryBlocks)
                    mW.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                memoryBlocks.clear(); memorySequence.clear();
            }
            MinecraftServer rescueServer = rescued.getServer();
            if (rescueServer == null) return;
            ServerLevel overworld = rescueServer.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            rescued.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella memory dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla memory dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == SquidGameDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState sqRescueS = squidPlayers.remove(rescued.getUUID());
            if (sqRescueS != null) restoreInventory(rescued, sqRescueS.savedInventory);
            // Only the all-blocks set is walked for removal, and the fragile set is just emptied.
            if (squidPlayers.isEmpty()) {
                squidgameActive = false;
                ServerLevel sqRescueDim = server.getLevel(SquidGameDimension.WORLD_KEY);
                if (sqRescueDim != null)
                    for (BlockPos bp : squidgameAllBlocks) sqRescueDim.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                squidgameFragileBlocks.clear(); squidgameAllBlocks.clear();
            }
            ServerLevel overworldSq = server.overworld();
            BlockPos spawnSq = overworldSq.getSharedSpawnPos();
            rescued.teleportTo(overworldSq, spawnSq.getX() + 0.5, spawnSq.getY(), spawnSq.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella squidgame dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla squidgame dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == SimonDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            // Simon keeps no block state here, so rescue only restores the inventory and clears
            // the flag.
            EventPlayerState simonRescueS = simonPlayers.remove(rescued.getUUID());
            if (simonRescueS != null) restoreInventory(rescued, simonRescueS.savedInventory);
            if (simonPlayers.isEmpty()) { simonActive = false; }
            ServerLevel overworldSm = server.overworld();
            BlockPos spawnSm = overworldSm.getSharedSpawnPos();
            rescued.teleportTo(overworldSm, spawnSm.getX() + 0.5, spawnSm.getY(), spawnSm.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella simon dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla simon dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == LabyrinthDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState labRescueS = labyrinthPlayers.remove(rescued.getUUID());
            // A saved entry in memory takes priority, and the disk copy is consulted only when the
            // map has no entry for this player.
            if (labRescueS != null) {
                restoreInventory(rescued, labRescueS.savedInventory);
            } else {
                // In-memory map is empty (server restarted during event).
                // Try to recover the saved inventory from disk.
                ItemStack[] labDiskInv = loadLabyrinthInvFromDisk(server);
                // A null result means nothing was recovered, and the player keeps whatever
                // inventory they logged in with.
                if (labDiskInv != null) {
                    LOGGER.info("[PeldaLin] Inventario labyrinth recuperato da disco dopo riavvio.");
                    restoreInventory(rescued, labDiskInv);
                }
            }
            if (labyrinthPlayers.isEmpty()) {
                labyrinthActive = false;
                ServerLevel labW = server.getLevel(LabyrinthDimension.WORLD_KEY);
                // The isEmpty check skips the world-lookup loop when nothing was tracked, for
                // example right after a restart when the set starts empty.
                if (labW != null && !labyrinthAllBlocks.isEmpty()) {
                    for (BlockPos pos : labyrinthAllBlocks)
                        labW.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                labyrinthGrid = null; labyrinthAllBlocks.clear();
                // The disk copy is deleted only once no labyrinth players remain, so it is still
                // there for later logins while the map has entries.
                deleteLabyrinthInvFile();
            }
            ServerLevel overworldLab = server.overworld();
            BlockPos spawnLab = overworldLab.getSharedSpawnPos();
            rescued.teleportTo(overworldLab, spawnLab.getX() + 0.5, spawnLab.getY(), spawnLab.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella labyrinth dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla labyrinth dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == DodgeballDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState dbRescueS = dodgeballPlayers.remove(rescued.getUUID());
            if (dbRescueS != null) restoreInventory(rescued, dbRescueS.savedInventory);
            if (dodgeballPlayers.isEmpty()) {
                dodgeballActive = false;
                ServerLevel dbW = server.getLevel(DodgeballDimension.WORLD_KEY);
                if (dbW != null) for (BlockPos bp : dodgeballAllBlocks) dbW.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                dodgeballAllBlocks.clear();
            }
            ServerLevel owDB = server.overworld();
            BlockPos spDB = owDB.getSharedSpawnPos();
            rescued.teleportTo(owDB, spDB.getX() + 0.5, spDB.getY(), spDB.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella dodgeball dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla dodgeball dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == FallingObjDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState foRescueS = fallingObjPlayers.remove(rescued.getUUID());
            if (foRescueS != null) restoreInventory(rescued, foRescueS.savedInventory);
            // Instead of a tracked set, cleanup clears a fixed square at y=64 from -6 to 6 on both
            // axes, which is 13 by 13 = 169 positions.
            if (fallingObjPlayers.isEmpty()) {
                fallingObjActive = false;
                ServerLevel foW = server.getLevel(FallingObjDimension.WORLD_KEY);
                if (foW != null) {
                    for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
                        foW.setBlock(new BlockPos(x, 64, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                // Pending drops and indicator positions are both emptied, so nothing queued from
                // the old game carries into the next one.
                fallingObjIndicators.clear(); fallingObjPending.clear();
            }
            ServerLevel owFO = server.overworld();
            BlockPos spFO = owFO.getSharedSpawnPos();
            rescued.teleportTo(owFO, spFO.getX() + 0.5, spFO.getY(), spFO.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella fallingobj dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla fallingobj dimension al login.", rescued.getName().getString());
        } else if (rescued.level().dimension() == SnipeDimension.WORLD_KEY) {
            rescued.removeAllEffects();
            EventPlayerState snRescueS = snipePlayers.remove(rescued.getUUID());
            if (snRescueS != null) restoreInventory(rescued, snRescueS.savedInventory);
            if (snipePlayers.isEmpty()) {
                snipeActive = false;
                ServerLevel snW = server.getLevel(SnipeDimension.WORLD_KEY);
                if (snW != null) {
                    // Target entities must be discarded before snipeTargets is cleared, because
                    // the map holds the only UUIDs used to find them, and a UUID whose entity
                    // cannot be found is skipped.
                    for (UUID tid : snipeTargets.keySet()) {
                        net.minecraft.world.entity.Entity ent = snW.getEntity(tid);
                        if (ent != null) ent.discard();
                    }
                    // Same fixed 169-position square at y=64 as the falling-object arena.
                    for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
                        snW.setBlock(new BlockPos(x, 64, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                snipeTargets.clear();
            }
            ServerLevel owSn = server.overworld();
            BlockPos spSn = owSn.getSharedSpawnPos();
            rescued.teleportTo(owSn, spSn.getX() + 0.5, spSn.getY(), spSn.getZ() + 0.5, java.util.Set.of(), 0.0f, 0.0f);
            rescued.sendSystemMessage(Component.literal("§e[PeldaLin] Sei stato trovato nella snipe dimension. Teletrasportato allo spawn."));
            LOGGER.info("[PeldaLin] Player {} salvato dalla snipe dimension al login.", rescued.getName().getString());
        }
        // Aggiunge il player alla boss bar di Twitch
        if (twitchBossBar != null) twitchBossBar.addPlayer(rescued);
        // Notifica lo stato della connessione a Twitch
        if (ircConnected) {
            // Sent only when Twitch is connected; otherwise the "connecting" notice goes out only
            // when setupNeeded is false.
            rescued.sendSystemMessage(Component.literal(
                "§d[PeldaLin] §a✔ Connesso a Twitch §f#" + twitchChannel + "§a! I comandi chat sono attivi."));
        } else if (!setupNeeded) {
            rescued.sendSystemMessage(Component.literal(
                "§d[PeldaLin] §e⏳ Connessione a Twitch in corso... (potrebbe richiedere qualche secondo)"));
        }

        // Sincronizza la musica corrente al player appena loggato
        if (musicCurrentlyPlaying && !musicCurrentQuery.isEmpty()) {
            // Cattura i valori finali in locali immutabili per usarli nella lambda
            String q = musicCurrentQuery;
            String r = musicCurrentRequester;
            ServerPlayer newPlayer = rescued;
            // Copia la coda corrente da inviare nella lambda
            List<String[]> queueSnapshot = new ArrayList<>(serverMusicQueue);
            // server.execute runs the sends later on the server thread, so they go out after this
            // handler returns.
            server.execute(() -> {
                // PLAY is sent before any QUEUE_ADD, so the client has the current track before
                // queued items arrive.
                PacketDistributor.sendToPlayer(newPlayer, new MusicSyncPacket("PLAY", q, r));
                // Items go out in deque order from head to tail, so the client receives the queue
                // in the server's order.
                for (String[] item : queueSnapshot) {
                    PacketDistributor.sendToPlayer(newPlayer, new MusicSyncPacket("QUEUE_ADD", item[0], item[1]));
                }
            });
        }
    }

}
