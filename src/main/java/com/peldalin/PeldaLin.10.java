/*
 * Queues chat lines and Twitch subscription events from any thread into concurrent queues and
 * volatile fields, while the game-side helpers build and remove block structures and apply rewards
 * or punishments to players. The maze helpers carve a random labyrinth with a marked exit and
 * later remove only the block types they placed. The roulette shows a title to everyone, then
 * applies one numbered outcome to each online player. The Purgatorio helpers snapshot and wipe a
 * player's gear, place three chests ahead of them with shuffled rewards, and register that state
 * under the player's UUID. Every deadline is measured against tickTimeMs, not the system clock.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")
public class PeldaLin {
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Filled by addMessage; the concurrent queue lets callers on any thread add without locking.
     */
    private static final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Filled by scheduleSubEvent and scheduleMassGiftEvent; each event carries the reward commands
     * that were current when it was queued.
     */
    private static final ConcurrentLinkedQueue<SubEvent> pendingSubEvents;
    /**
     * Millisecond clock for every expiry here: Purgatorio uses tickTimeMs + 60000 and flight uses
     * tickTimeMs + 300000. It is volatile so a write on one thread is seen by others.
     */
    public static volatile long tickTimeMs;
    /**
     * Read only when an event is queued, so changing it later does not alter events already
     * waiting in pendingSubEvents.
     */
    public static volatile String subRewardCommands;
    private static final ConcurrentHashMap<UUID, PurgatorioState> purgatorioPlayers;
    /**
     * Per-player flight data as a two-element array; the roulette stores the flight expiry at
     * index 0 and 0 at index 1.
     */
    private static final ConcurrentHashMap<UUID, long[]> flyTimers;
    /**
     * Holds one value only: each updateBossBar call overwrites it, so a text replaced before it is
     * read is lost.
     */
    private static volatile String pendingBossBarText;

    /**
     * giftCount is 1 for single subscriptions; for mass gifts months is 0 and recipient is empty.
     */
    private record SubEvent(String username, String type, int months, String recipient, String tier, String rewardCmds,
            int giftCount) {}

    /**
     * totalSize is 2*N+1 blocks per side for an N by N cell grid; exitPos is the opened wall block
     * at floor level, which cleanup uses to find the glowstone marker.
     */
    private record MazeMission(UUID playerUUID, ServerLevel world, BlockPos origin, int N, int totalSize, long expiry,
            String gifter, BlockPos exitPos) {}

    /**
     * Mutable record of one player's Purgatorio run: chest positions, world, placed blocks, gear
     * snapshot, deadline and reward mapping.
     */
    private static final class PurgatorioState {
        int phase = 1;
        BlockPos pos1, pos2, pos3;
        ServerLevel world;
        /**
         * Holds the six positions buildPurgatorioRoom places: three soul sand blocks and three
         * chests.
         */
        Set<BlockPos> placed = ConcurrentHashMap.newKeySet();
        /**
         * Copies of inventory slots 0 to 35 in slot order; savedArmor holds HEAD, CHEST, LEGS and
         * FEET in that order.
         */
        List<ItemStack> savedInv = new ArrayList<>();
        List<ItemStack> savedArmor = new ArrayList<>();
        ItemStack savedOffhand = ItemStack.EMPTY;
        long expiry;
        long chestOpenMs = 0L;
        int[] choiceMap = {1, 2, 3}; // shuffled: choiceMap[i] = real reward at chest i
        int selectedChoice = 0;
    }

    /**
     * Fills a (2N+1)-square area with floor and two-high walls, then carves an N by N perfect maze
     * by randomized depth-first search, so exactly one path joins any two cells. Cell (cx,cz) sits
     * at block offset (1+2cx, 1+2cz) and walls sit at even offsets. Flag 3 makes each change
     * update neighbours and reach clients. N must be at least 1, because both visited[N/2][N/2]
     * and rand.nextInt(N) fail for 0. Returns the exit block.
     */
    private static BlockPos buildAndPlaceMaze(ServerLevel world, int ox, int oy, int oz, int N, Random rand) {
        int total = 2 * N + 1;
        // Floor (smooth_stone at y-1)
        for (int bx=0; bx<total; bx++) for (int bz=0; bz<total; bz++)
            world.setBlock(new BlockPos(ox+bx, oy-1, oz+bz), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        // Solid walls (stone_bricks at y, y+1) — fill everything
        for (int bx=0; bx<total; bx++) for (int bz=0; bz<total; bz++) {
            world.setBlock(new BlockPos(ox+bx, oy,   oz+bz), Blocks.STONE_BRICKS.defaultBlockState(), 3);
            world.setBlock(new BlockPos(ox+bx, oy+1, oz+bz), Blocks.STONE_BRICKS.defaultBlockState(), 3);
        }
        // DFS generation
        boolean[][] visited = new boolean[N][N];
        Set<Long> passages = new HashSet<>();
        Deque<int[]> stack = new ArrayDeque<>();
        // The search starts at the centre cell; for N=5 that is cell (2,2).
        visited[N/2][N/2] = true; stack.push(new int[]{N/2, N/2});
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
        while (!stack.isEmpty()) {
            int[] cur = stack.peek();
            List<int[]> nb = new ArrayList<>();
            // Collects unvisited in-grid neighbours, with the step direction kept in slots 2 and 3
            // so the wall between the two cells can be located.
            for (int[] d : dirs) { int nx=cur[0]+d[0], nz=cur[1]+d[1]; if (nx>=0&&nx<N&&nz>=0&&nz<N&&!visited[nx][nz]) nb.add(new int[]{nx,nz,d[0],d[1]}); }
            // A dead end backtracks to the previous cell on the stack.
            if (nb.isEmpty()) { stack.pop(); continue; }
            int[] next = nb.get(rand.nextInt(nb.size()));
            // Packs the wall block between the two cells as x in the high 32 bits and z in the low
            // 32; the mask stops a negative z from filling the high bits. Example: from cell (0,0)
            // stepping +x gives wall offset (2,1), midway between the cells at offsets 1 and 3.
            passages.add(((long)(ox+1+2*cur[0]+next[2])<<32)|(oz+1+2*cur[1]+next[3])&0xFFFFFFFFL);
            visited[next[0]][next[1]]=true; stack.push(next);
        }
        // Carve cells (clear two-block tall interior)
        for (int cx=0;cx<N;cx++) for (int cz=0;cz<N;cz++) {
            world.setBlock(new BlockPos(ox+1+2*cx, oy,   oz+1+2*cz), Blocks.AIR.defaultBlockState(), 3);
            world.setBlock(new BlockPos(ox+1+2*cx, oy+1, oz+1+2*cz), Blocks.AIR.defaultBlockState(), 3);
        }
        // Carve passages between cells
        for (long p : passages) {
            // The int casts restore negative coordinates, because both halves were stored as
            // 32-bit two's complement.
            int px=(int)(p>>32), pz=(int)(p&0xFFFFFFFFL);
            world.setBlock(new BlockPos(px, oy, pz), Blocks.AIR.defaultBlockState(), 3);
            world.setBlock(new BlockPos(px, oy+1, pz), Blocks.AIR.defaultBlockState(), 3);
        }
        // Open exit on one random wall
        int side = rand.nextInt(4), cell = rand.nextInt(N);
        int exBx = switch(side) { case 2->0; case 3->total-1; default->1+2*cell; };
        int exBz = switch(side) { case 0->0; case 1->total-1; default->1+2*cell; };
        BlockPos exitPos = new BlockPos(ox+exBx, oy, oz+exBz);
        world.setBlock(exitPos, Blocks.AIR.defaultBlockState(), 3);
        world.setBlock(exitPos.above(), Blocks.AIR.defaultBlockState(), 3);
        // One marker glowstone just outside the exit
        Direction outDir = switch(side) { case 0-> Direction.NORTH; case 1-> Direction.SOUTH; case 2-> Direction.WEST; default-> Direction.EAST; };
        world.setBlock(exitPos.relative(outDir), Blocks.GLOWSTONE.defaultBlockState(), 3);
        return exitPos;
    }

    /**
     * Removes a block in the floor layer or either wall layer only if it is still the generated
     * type, so other blocks placed in the area since are kept.
     */
    private static void cleanupMaze(MazeMission mm) {
        int total = mm.totalSize();
        int ox = mm.origin().getX(), oy = mm.origin().getY(), oz = mm.origin().getZ();
        for (int bx=0; bx<total; bx++) for (int bz=0; bz<total; bz++) {
            BlockPos bp = new BlockPos(ox+bx, oy-1, oz+bz);
            if (mm.world().getBlockState(bp).getBlock() == Blocks.SMOOTH_STONE) mm.world().removeBlock(bp, false);
            bp = new BlockPos(ox+bx, oy, oz+bz);
            if (mm.world().getBlockState(bp).getBlock() == Blocks.STONE_BRICKS) mm.world().removeBlock(bp, false);
            bp = new BlockPos(ox+bx, oy+1, oz+bz);
            if (mm.world().getBlockState(bp).getBlock() == Blocks.STONE_BRICKS) mm.world().removeBlock(bp, false);
        }
        // Remove exit marker
        for (Direction d : Direction.values()) {
            BlockPos m = mm.exitPos().relative(d);
            if (mm.world().getBlockState(m).getBlock() == Blocks.GLOWSTONE) { mm.world().removeBlock(m, false); break; }
        }
    }

    // Human-readable compass direction between two world positions (direction from → to)
    private static String cardinalDir(double fromX, double fromZ, double toX, double toZ) {
        // Uses the east offset against the north offset, since north is negative z. Example: a
        // target 10 blocks east gives atan2(10,0)=90, so E; a target straight toward smaller z
        // gives 0, so N.
        double ang = Math.toDegrees(Math.atan2(toX - fromX, fromZ - toZ)); // 0=N, 90=E
        // Moves the -180..0 range into 180..360 so the eight 45-degree sectors below can be tested
        // in ascending order.
        if (ang < 0) ang += 360;
        if (ang < 22.5 || ang >= 337.5) return "N";
        if (ang < 67.5)  return "NE";
        if (ang < 112.5) return "E";
        if (ang < 157.5) return "SE";
        if (ang < 202.5) return "S";
        if (ang < 247.5) return "SW";
        if (ang < 292.5) return "W";
        return "NW";
    }

    /**
     * An outcome outside 0 to 7 matches no case, so players get only the title, the chat broadcast
     * and the log line.
     */
    private static void applyRouletteFate(MinecraftServer server, int outcome, String username, String label) {
        // Title for all
        Component revT = Component.literal("🎰 " + label + " 🎰").withStyle(s -> s.withColor(0xFF88FF).withBold(true));
        Component revS = Component.literal("da " + username).withStyle(s -> s.withColor(0xFFFFFF));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Fade in 5, stay 100 and fade out 20 ticks, sent before the text so the timing
            // applies to it.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 100, 20));
            p.connection.send(new ClientboundSetTitleTextPacket(revT));
            p.connection.send(new ClientboundSetSubtitleTextPacket(revS));
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            switch (outcome) {
                case 0 -> { // BENEDIZIONE
                    player.setHealth(player.getMaxHealth());
                    giveOrDrop(player, new ItemStack(Items.TOTEM_OF_UNDYING));
                    giveOrDrop(player, new ItemStack(Items.DIAMOND, 10));
                    // Armor indices run from boots at 0 to helmet at 3; these calls overwrite
                    // whatever was worn in those slots.
                    player.getInventory().armor.set(3, new ItemStack(Items.NETHERITE_HELMET));
                    player.getInventory().armor.set(2, new ItemStack(Items.NETHERITE_CHESTPLATE));
                    player.getInventory().armor.set(1, new ItemStack(Items.NETHERITE_LEGGINGS));
                    player.getInventory().armor.set(0, new ItemStack(Items.NETHERITE_BOOTS));
                    player.sendSystemMessage(Component.literal("§e🎰 §6§lBENEDIZIONE! §r§eCure max + Netherite + Totem + 10 diamanti!"));
                }
                case 1 -> { // RICCHEZZA
                    giveOrDrop(player, new ItemStack(Items.DIAMOND, 20));
                    giveOrDrop(player, new ItemStack(Items.NETHERITE_INGOT, 5));
                    player.sendSystemMessage(Component.literal("§e🎰 §b§lRICCHEZZA! §r§e20 diamanti + 5 netherite ingot!"));
                }
                case 2 -> { // DECOLLO
                    // Sets the expiry five minutes ahead on the shared clock.
                    flyTimers.put(player.getUUID(), new long[]{tickTimeMs + 5 * 60_000L, 0L});
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    // Sends the changed abilities to the client so it knows the player may fly.
                    player.onUpdateAbilities();
                    player.sendSystemMessage(Component.literal("§e🎰 §a§lDECOLLO! §r§eVolo per 5 minuti! ✈️"));
                }
                case 3 -> { // STORDITO
                    // 1200 ticks is 60 seconds; amplifier 2 is level III.
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 2));
                    player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 1200, 0));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1200, 2));
                    player.sendSystemMessage(Component.literal("§e🎰 §7§lSTORDITO! §r§eWeakness + Blindness + Slowness per 60s!"));
                }
                case 4 -> { // CONDANNATO
                    // continue moves on to the next player, so a player who is not in a server
                    // level gets neither the damage nor the message.
                    if (!(player.level() instanceof ServerLevel)) continue;
                    // Damage of Float.MAX_VALUE exceeds any health value.
                    player.hurt(player.damageSources().magic(), Float.MAX_VALUE);
                    player.sendSystemMessage(Component.literal("§e🎰 §4§lCONDANNATO! §r§cHai perso!"));
                }
                case 5 -> { // ERUZIONE
                    if (player.level() instanceof ServerLevel esw) {
                        Random eRand = new Random();
                        // Each TNT appears within 10 blocks of the player on each horizontal axis
                        // and 20 to 29 blocks above, with a fuse of 30 to 69 ticks; the null owner
                        // credits no entity.
                        for (int i = 0; i < 30; i++) {
                            PrimedTnt eTnt = new PrimedTnt(
                                esw, player.getX() + (eRand.nextDouble() - 0.5) * 20,
                                     player.getY() + 20 + eRand.nextInt(10),
                                     player.getZ() + (eRand.nextDouble() - 0.5) * 20,
                                null);
                            eTnt.setFuse(30 + eRand.nextInt(40));
                            esw.addFreshEntity(eTnt);
                        }
                        player.sendSystemMessage(Component.literal("§e🎰 §c§lERUZIONE! §r§e30 TNT in caduta! 🌋"));
                    }
                }
                case 6 -> { // BOMBARDAMENTO
                    // This runs inside the per-player loop, so it is called once for every online
                    // player with the same username.
                    scheduleArrowRain(username);
                    player.sendSystemMessage(Component.literal("§e🎰 §6§lBOMBARDAMENTO! §r§ePioggia di frecce per 60s! 🏹"));
                }
                case 7 -> { // EVOCAZIONE — spawn 8 Warden nearby
                    if (player.level() instanceof ServerLevel wsw) {
                        Random wRand = new Random();
                        for (int i = 0; i < 8; i++) {
                            // create can return null, and such a spawn is skipped. Each Warden is
                            // placed within 6 blocks of the player on each horizontal axis, at the
                            // player's height and facing yaw 0.
                            Entity warden = EntityType.WARDEN.create(wsw);
                            if (warden != null) {
                                warden.moveTo(
                                    player.getX() + (wRand.nextDouble() - 0.5) * 12,
                                    player.getY(),
                                    player.getZ() + (wRand.nextDouble() - 0.5) * 12,
                                    0f, 0f);
                                wsw.addFreshEntity(warden);
                            }
                        }
                        player.sendSystemMessage(Component.literal("§e🎰 §5§lEVOCAZIONE! §r§e8 Warden spawnano! 👻"));
                    }
                }
            }
        }
        // Chat broadcast
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            p.sendSystemMessage(Component.literal("§d§l🎰 ROULETTE RESULT: §r§e" + label + " §7- §c" + username + " §eha donato 60+ sub!"));
        LOGGER.info("[PeldaLin] Roulette of Fate: {} → {}", username, label);
    }

    // Pure string passing, no game API
    public static void scheduleSubEvent(String username, String type, int months, String recipient, String tier) {
        // Captures the current subRewardCommands and counts the event as a single gift.
        pendingSubEvents.add(new SubEvent(username, type, months, recipient, tier, subRewardCommands, 1));
    }

    public static void scheduleMassGiftEvent(String username, String type, int giftCount, String tier) {
        // months is 0 and recipient is empty here; the size of the gift is carried in giftCount.
        pendingSubEvents.add(new SubEvent(username, type, 0, "", tier, subRewardCommands, giftCount));
    }

    // Thread-safe boss bar text update
    public static void updateBossBar(String text) {
        // A single volatile write, so when several updates come in before a read, the last one
        // wins.
        pendingBossBarText = text;
    }

    // Pure string passing, no game API
    public static void addMessage(String msg) { pendingMessages.add(msg); }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // If the inventory cannot take the whole stack, it is dropped as an item entity instead of
        // being lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    // Delegates to SessionLog
    public static void logCommand(String username, String cmd) { SessionLog.writeLine("", username + ": " + cmd); }
    public static void logEvent(String msg) { SessionLog.writeLine(">>> ", msg); }
    public static void logOutcome(String detail) { SessionLog.logOutcome(detail); }

    // Formats a duration as m:ss, or as Ns below one minute
    private static String fmtMs(long ms) {
        // Negative durations clamp to 0. Example: 125000 ms gives 2:05 and 45000 ms gives 45s.
        long s = Math.max(0, ms / 1000);
        return s >= 60 ? (s / 60) + ":" + String.format("%02d", s % 60) : s + "s";
    }

    // Remove HOT POTATO item from player
    private static void removeHotPotato(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            // Matches on both the item and a custom name containing HOT POTATO, so ordinary magma
            // blocks are kept; only the first match is removed.
            if (!s.isEmpty() && s.getItem() == Items.MAGMA_BLOCK) {
                Component name = s.get(DataComponents.CUSTOM_NAME);
                if (name != null && name.getString().contains("HOT POTATO")) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                    // Resyncs the open menu so the client sees the emptied slot.
                    player.containerMenu.sendAllDataToRemote();
                    return;
                }
            }
        }
    }

    // ===== Purgatorio =====
    private static void startPurgatorio(ServerPlayer player, String username, MinecraftServer server) {
        UUID _uid = player.getUUID();
        PurgatorioState st = new PurgatorioState();
        st.phase  = 1;
        // The 60-second choice window is measured on the shared tickTimeMs clock.
        st.expiry = tickTimeMs + 60_000;
        st.world  = player.serverLevel();
        // Save inventory (slots 0-35: hotbar + backpack)
        for (int i = 0; i < 36; i++) st.savedInv.add(player.getInventory().getItem(i).copy());
        // Save armor
        for (EquipmentSlot sl : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) st.savedArmor.add(player.getItemBySlot(sl).copy());
        st.savedOffhand = player.getOffhandItem().copy();
        // Wipe
        player.getInventory().clearContent();
        for (EquipmentSlot sl : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) player.setItemSlot(sl, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Shuffle chest rewards so position doesn't reveal reward
        List<Integer> choices = new ArrayList<>(Arrays.asList(1, 2, 3));
        // Example: if the shuffle gives [3,1,2], the chest at pos1 maps to reward 3, pos2 to
        // reward 1 and pos3 to reward 2.
        Collections.shuffle(choices);
        st.choiceMap = new int[]{choices.get(0), choices.get(1), choices.get(2)};
        st.selectedChoice = 0;
        // Build room
        buildPurgatorioRoom(player, st);
        purgatorioPlayers.put(_uid, st);
        // Announce
        Component pTitle = Component.literal("⚔ PURGATORIO").withStyle(s -> s.withColor(0x9B59B6).withBold(true));
        Component pSub   = Component.literal(username + " ha deciso il tuo destino. Scegli.").withStyle(s -> s.withColor(0xFFAA00));
        // Fade in 10, stay 60 and fade out 20 ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(pTitle));
        player.connection.send(new ClientboundSetSubtitleTextPacket(pSub));
        String fu = username;
        server.getPlayerList().getPlayers().forEach(p -> {
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + fu + " §eha aperto le porte del §5§l⚔ PURGATORIO§r§e!"));
            p.sendSystemMessage(Component.literal("§5🔥 §e3 casse sono apparse davanti a " + player.getName().getString() + "§e — §cscegli entro 60s §eoppure §cperdI TUTTO§e!"));
        });
    }

    /**
     * Places three chests in a row three blocks ahead of the player, each on soul sand, and
     * records every placed position in st.placed; the cleared set ends up with exactly these six.
     */
    private static void buildPurgatorioRoom(ServerPlayer player, PurgatorioState st) {
        ServerLevel world = player.serverLevel();
        st.placed.clear();
        // Cardinal forward direction (snap to N/S/E/W)
        double yawRad = Math.toRadians(player.getYRot());
        // Yaw 0 faces +z and yaw 90 faces -x, so forward is (-sin, cos). Example: yaw 90 gives
        // (-1, 0), so fx=-1 and fz=0, and the right vector is (0,-1).
        double fwdXf = -Math.sin(yawRad);
        double fwdZf = Math.cos(yawRad);
        int fx, fz;
        // Snaps to the dominant axis; at an exact diagonal the z axis wins.
        if (Math.abs(fwdXf) > Math.abs(fwdZf)) { fx = fwdXf > 0 ? 1 : -1; fz = 0; }
        else { fx = 0; fz = fwdZf > 0 ? 1 : -1; }
        int rx = -fz, rz = fx;  // right vector
        int bx = (int)Math.floor(player.getX());
        int by = (int)Math.floor(player.getY());
        int bz = (int)Math.floor(player.getZ());
        // Chests 3 blocks ahead, 2-wide spacing, row at by
        st.pos1 = new BlockPos(bx + fx*3 + rx*(-2), by, bz + fz*3 + rz*(-2));
        st.pos2 = new BlockPos(bx + fx*3,           by, bz + fz*3);
        st.pos3 = new BlockPos(bx + fx*3 + rx*2,    by, bz + fz*3 + rz*2);
        // Floor: soul_sand directly below each chest
        for (BlockPos cp : new BlockPos[]{st.pos1, st.pos2, st.pos3}) {
            BlockPos floor = cp.below();
            world.setBlock(floor, Blocks.SOUL_SAND.defaultBlockState(), 3);
            st.placed.add(floor);
        }
        // Chests facing player (toward -fx, -fz)
        Direction facingDir = purgatorioCardinalDir(-fx, -fz);
        // Each chest faces back toward the player and is set as a single chest.
        BlockState chestState = Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, facingDir)
                .setValue(ChestBlock.TYPE, ChestType.SINGLE);
        world.setBlock(st.pos1, chestState, 3);
        world.setBlock(st.pos2, chestState, 3);
        world.setBlock(st.pos3, chestState, 3);
        st.placed.add(st.pos1); st.placed.add(st.pos2); st.placed.add(st.pos3);
    }

    /**
     * Maps a step vector to a horizontal direction. Ties, including (0,0), go to the z axis, where
     * negative z is NORTH and positive z is SOUTH.
     */
    private static Direction purgatorioCardinalDir(int dx, int dz) {
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
        else                              return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

}
