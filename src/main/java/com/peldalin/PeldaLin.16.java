/*
 * Runs two server-side minigames from shared static state. The first is a memory game on four 3x3
 * wool platforms that light up as glowstone. getMemoryPlatformIndex reads which platform a player
 * stands on. A wrong step goes through loseMemoryLife, and losing the last life calls endMemory,
 * which restores the player, removes the arena once no participant is left, and grants a reward
 * tiered by the best round. The second is a maze: generateMaze builds a bitmask grid of cell
 * openings and buildLabyrinth turns labyrinthGrid into blocks, so a grid of MAZE_ROWS by MAZE_COLS
 * must be in place before building.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();

    // ---- State ----

    public static volatile int  skipCharges      = 0;
    /**
     * Set by endMemory to tickTimeMs plus 5000, so it is a deadline measured on the same clock as
     * tickTimeMs.
     */
    public static volatile long postEventLockout = 0L;

    /**
     * Clock value that endMemory adds to when it sets postEventLockout; it is only read here.
     */
    public static volatile long tickTimeMs = 0L;

    /**
     * Players currently in the memory event. endMemory tears the arena down only when this map is
     * empty after restorePlayerFromEvent runs.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> memoryPlayers = new ConcurrentHashMap<>();

    // =========================================================================
    // LABIRINTO — stato mutabile
    // =========================================================================
    private static volatile int MAZE_ROWS   = 12;
    /**
     * Maze size in cells. The block grid is 2 * size + 1 on each axis, so 12 by 12 cells gives a
     * 25 by 25 block footprint.
     */
    private static volatile int MAZE_COLS   = 12;
    /**
     * Block coordinates of the exit. With 12 by 12 cells, 23 = 2 * 11 + 1 is the centre of the
     * last cell (11, 11), the far corner from the start cell at (1, 1).
     */
    private static volatile int MAZE_END_X  = 23;
    private static volatile int MAZE_END_Z  = 23;

    /**
     * Positions of every floor, wall, exit and start block placed by buildLabyrinth. Columns
     * cleared to air are not recorded.
     */
    private static final Set<BlockPos> labyrinthAllBlocks = ConcurrentHashMap.newKeySet();
    /** grid[row][col], bit0=N (row-1), bit1=E (col+1), bit2=S (row+1), bit3=W (col-1) */
    private static int[][] labyrinthGrid = null;

    // =========================================================================
    // MEMORY — logica del minigioco
    // =========================================================================

    private static volatile boolean memoryActive       = false;
    /**
     * Decremented by loseMemoryLife; reaching zero or less ends the game for that player.
     */
    private static volatile int     memoryLives        = 3;
    // Round massimo raggiunto durante la sessione corrente.
    private static volatile int     memoryBestRound    = 0;
    /**
     * Reset to 0 after a lost life so the sequence replays from its start.
     */
    private static volatile int     memoryPhase        = 0;
    /**
     * Index into memorySequence of the platform currently being shown; loseMemoryLife uses it to
     * turn a lit platform back to wool.
     */
    private static volatile int     memoryShowStep     = 0;
    /**
     * True while the platform at memoryShowStep is shown as glowstone.
     */
    private static volatile boolean memoryGlowOn       = false;
    /**
     * Tick at which the next step may run; a lost life sets it 40 ticks ahead as a pause.
     */
    private static volatile int     memoryNextActionTick = 0;
    /**
     * Position in memorySequence the player must match next; reset to 0 after a lost life.
     */
    private static volatile int     memoryInputStep    = 0;
    /** Ultima piattaforma calpestata (-1 se nessuna). */
    private static volatile int     memoryLastPlatform = -1;
    /**
     * Platform indices 0 to 3, used directly as indexes into MEMORY_PLATFORM_ORIGINS and
     * MEMORY_PLATFORM_WOOL.
     */
    private static final List<Integer>          memorySequence = new ArrayList<>();
    /**
     * Arena blocks set to air when the last participant leaves, then forgotten.
     */
    private static final Set<BlockPos>          memoryBlocks   = ConcurrentHashMap.newKeySet();

    // Lana di ciascuna piattaforma e angolo (x, z) della sua area 3x3 a Y=64
    private static final Block[] MEMORY_PLATFORM_WOOL = {
        Blocks.RED_WOOL, Blocks.YELLOW_WOOL, Blocks.GREEN_WOOL, Blocks.BLUE_WOOL
    };
    /**
     * Parallel to MEMORY_PLATFORM_WOOL. Each platform covers x and z from origin to origin + 2, so
     * adjacent platforms are separated by a one-block gap at -2.
     */
    private static final int[][] MEMORY_PLATFORM_ORIGINS = {{-5, -5}, {-1, -5}, {-5, -1}, {-1, -1}};

    // Piattaforma che il giocatore sta calpestando (-1 se nessuna)
    private static int getMemoryPlatformIndex(ServerPlayer pp, ServerLevel world) {
        // Reads the block directly under the player's feet.
        BlockPos below = pp.blockPosition().below();
        // A wool match returns at once. Glowstone carries no colour, so it can only be matched by
        // position.
        Block block = world.getBlockState(below).getBlock();
        for (int i = 0; i < MEMORY_PLATFORM_WOOL.length; i++) {
            if (block == MEMORY_PLATFORM_WOOL[i])
                return i;
            // Piattaforma illuminata: si riconosce dalla posizione
            if (block == Blocks.GLOWSTONE) {
                int sx = MEMORY_PLATFORM_ORIGINS[i][0];
                int sz = MEMORY_PLATFORM_ORIGINS[i][1];
                // Example: glowstone under the player at (0, -1) fails the area of {-5, -5}, {-1,
                // -5} and {-5, -1}, then falls inside {-1, -1}, which covers -1 to 1 on both axes,
                // so the result is 3.
                if (below.getX() >= sx && below.getX() < sx + 3 && below.getZ() >= sz && below.getZ() < sz + 3)
                    return i;
            }
        }
        // Any other block, or glowstone outside all four areas, means the player is on no
        // platform.
        return -1;
    }

    /**
     * Swaps all nine blocks of one platform at Y 64 between glowstone and its own wool. idx must
     * be 0 to 3.
     */
    private static void glowMemoryPlatform(ServerLevel world, int idx, boolean glow) {
        int sx = MEMORY_PLATFORM_ORIGINS[idx][0];
        int sz = MEMORY_PLATFORM_ORIGINS[idx][1];
        // Turning the glow off restores the platform's own wool colour, so getMemoryPlatformIndex
        // recognises it again by block type.
        Block target = glow ? Blocks.GLOWSTONE : MEMORY_PLATFORM_WOOL[idx];
        for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++)
                world.setBlock(new BlockPos(sx + dx, 64, sz + dz), target.defaultBlockState(), 3);
        }
    }

    /**
     * Charges one life for a mistake. On the last life it shows the game-over title and hands off
     * to endMemory. Otherwise it restores the board and rewinds all progress so the sequence
     * replays after a short pause.
     */
    private static void loseMemoryLife(ServerPlayer pp, ServerLevel memWorld, MinecraftServer server, long nowMTick,
            String reason) {
        // The new value decides the branch below, so it is decremented first. Example: 1 becomes 0
        // and the game ends.
        memoryLives--;
        memWorld.playSound(null, new BlockPos((int) pp.getX(), (int) pp.getY(), (int) pp.getZ()),
                SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (memoryLives <= 0) {
            pp.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
            pp.connection.send(new ClientboundSetTitleTextPacket(Component.literal("\u00a7c\u274c GAME OVER")));
            pp.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("\u00a77" + reason
                    + " \u00a7fRecord: round " + memoryBestRound)));
            // Ending passes through endMemory, which also grants the reward for memoryBestRound.
            endMemory(server, pp, memWorld);
        } else {
            // Spegne la piattaforma eventualmente accesa e riparte dalla pausa
            if (memoryGlowOn && memoryShowStep < memorySequence.size())
                glowMemoryPlatform(memWorld, memorySequence.get(memoryShowStep), false);
            // Skipped on the last life, so the shown state is left as it is there; endMemory
            // resets every platform anyway.
            pp.connection.send(new ClientboundSetTitlesAnimationPacket(2, 25, 8));
            pp.connection.send(new ClientboundSetTitleTextPacket(Component.literal("\u00a7c\u274c " + reason)));
            pp.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("\u00a77Vite rimaste: \u00a7c"
                    + "\u2764".repeat(memoryLives))));
            pp.sendSystemMessage(Component.literal("\u00a7c[Memory] " + reason + " \u00a77Vite rimaste: \u00a7f"
                    + memoryLives));
            memoryPhase          = 0;
            memoryShowStep       = 0;
            memoryGlowOn         = false;
            memoryInputStep      = 0;
            memoryLastPlatform   = -1;
            // The pause is counted from the tick of the mistake. The long tick is narrowed to int
            // to match memoryNextActionTick.
            memoryNextActionTick = (int) nowMTick + 40;
        }
    }

    // Livello minimo dell'armatura indossata: 0=nessuna/altro, 1=ferro/maglia/oro, 2=diamante, 3=netherite
    private static int getEquippedArmorTier(ServerPlayer player) {
        // Returns the weakest tier among the four armour slots. An empty slot or non-armour item
        // counts as 0.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Starting at the highest tier lets Math.min bring it down. Example: a netherite helmet
        // with diamond chestplate, leggings and boots gives min(3, 2, 2, 2) = 2.
        int minTier = 3;
        for (EquipmentSlot slot : slots) {
            Item it = player.getItemBySlot(slot).getItem();
            int t;
            if (it == Items.NETHERITE_HELMET || it == Items.NETHERITE_CHESTPLATE || it == Items.NETHERITE_LEGGINGS
                    || it == Items.NETHERITE_BOOTS) {
                t = 3;
            } else if (it == Items.DIAMOND_HELMET || it == Items.DIAMOND_CHESTPLATE || it == Items.DIAMOND_LEGGINGS
                    || it == Items.DIAMOND_BOOTS) {
                t = 2;
            } else if (it == Items.IRON_HELMET || it == Items.IRON_CHESTPLATE || it == Items.IRON_LEGGINGS
                    || it == Items.IRON_BOOTS || it == Items.CHAINMAIL_HELMET
                    || it == Items.CHAINMAIL_CHESTPLATE || it == Items.CHAINMAIL_LEGGINGS
                    || it == Items.CHAINMAIL_BOOTS || it == Items.GOLDEN_HELMET || it == Items.GOLDEN_CHESTPLATE
                    || it == Items.GOLDEN_LEGGINGS || it == Items.GOLDEN_BOOTS) {
                t = 1;
            } else {
                t = 0;
            }
            minTier = Math.min(minTier, t);
        }
        return minTier;
    }

    // Dà l'armatura del livello richiesto; se il giocatore ce l'ha già, un premio alternativo
    private static void giveArmorOrAlternative(ServerPlayer player, int tier, MinecraftServer server) {
        // The branches compare the weakest worn piece with the requested tier. tier 3 or more
        // means netherite, and anything lower is handled as diamond.
        int current = getEquippedArmorTier(player);
        // Below the requested tier, a full set is given. Note that tier 1 also yields diamond,
        // because only tier >= 3 selects netherite.
        if (current < tier) {
            EquipmentSlot[] armorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                    EquipmentSlot.FEET};
            Item[] armorItems = tier >= 3
                    ? new Item[]{Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS,
                    Items.NETHERITE_BOOTS}
                    : new Item[]{Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS,
                    Items.DIAMOND_BOOTS};
            for (int i = 0; i < 4; i++) {
                ItemStack reward = new ItemStack(armorItems[i]);
                // An empty slot is equipped directly. A worn piece stays in place and the new one
                // goes to the inventory, or is dropped at the player if the inventory add fails.
                if (player.getItemBySlot(armorSlots[i]).isEmpty())
                    player.setItemSlot(armorSlots[i], reward);
                else if (!player.getInventory().add(reward))
                    player.drop(reward, false);
            }
        } else if (current == 2 && tier == 2) {
            // setItemSlot overwrites the worn diamond pieces with enchanted ones instead of adding
            // copies to the inventory.
            player.setItemSlot(EquipmentSlot.HEAD,
                    makeEnchantedItem("{id:\"minecraft:diamond_helmet\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            player.setItemSlot(EquipmentSlot.CHEST,
                    makeEnchantedItem("{id:\"minecraft:diamond_chestplate\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            player.setItemSlot(EquipmentSlot.LEGS,
                    makeEnchantedItem("{id:\"minecraft:diamond_leggings\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            player.setItemSlot(EquipmentSlot.FEET,
                    makeEnchantedItem("{id:\"minecraft:diamond_boots\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            addMessage("\u00a7b[Premio] Hai gi\u00e0 l'armatura diamond! Ricevi armatura diamond enchantata: \u00a7lProtection IV \u00b7 Unbreaking III \u00b7 Mending\u00a7r\u00a7b.");
        } else if (current >= 3 && tier >= 3) {
            // Reached only when the weakest piece is already netherite and netherite was
            // requested, so tools and ingots replace armour.
            giveOrDrop(player,
                    makeEnchantedItem("{id:\"minecraft:netherite_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":5,\"minecraft:looting\":3,\"minecraft:unbreaking\":3}}}}",
                    server));
            giveOrDrop(player,
                    makeEnchantedItem("{id:\"minecraft:netherite_pickaxe\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:efficiency\":5,\"minecraft:fortune\":3,\"minecraft:unbreaking\":3}}}}",
                    server));
            giveOrDrop(player, new ItemStack(Items.NETHERITE_INGOT, 4));
            addMessage("\u00a75[Premio] Hai gi\u00e0 l'armatura netherite! Ricevi: \u00a7lspada netherite\u00a7r\u00a75 (Sharp V \u00b7 Looting III) + \u00a7lpicco\u00a7r\u00a75 (Eff V \u00b7 Fortune III) + 4 ingots.");
        } else {
            // Covers every other case where the player already meets the tier. Example: a full
            // netherite wearer offered tier 2 lands here, not in the diamond branch, because
            // current is 3 rather than 2.
            giveOrDrop(player,
                    makeEnchantedItem("{id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":4,\"minecraft:looting\":2,\"minecraft:unbreaking\":3}}}}",
                    server));
            giveOrDrop(player,
                    makeEnchantedItem("{id:\"minecraft:diamond_pickaxe\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:efficiency\":4,\"minecraft:fortune\":2,\"minecraft:unbreaking\":3}}}}",
                    server));
            giveOrDrop(player, new ItemStack(Items.DIAMOND, 10));
            addMessage("\u00a7b[Premio] Hai gi\u00e0 l'armatura! Ricevi: \u00a7lspada diamond\u00a7r\u00a7b (Sharp IV \u00b7 Looting II) + \u00a7lpicco\u00a7r\u00a7b (Eff IV \u00b7 Fortune II) + 10 diamanti.");
        }
    }

    /**
     * Takes one player out of the memory event; it runs once per player.
     */
    private static void endMemory(MinecraftServer server, ServerPlayer player, ServerLevel memWorld) {
        // Read before the player is restored so the reward uses the best round of the game being
        // ended.
        int bestRound = memoryBestRound;
        logEvent("FINE memory [" + player.getName().getString() + "]: bestRound=" + bestRound);
        if (memWorld != null) {
            // All four platforms are reset to wool so none is left as glowstone.
            for (int i = 0; i < 4; i++)
                glowMemoryPlatform(memWorld, i, false);
        }
        player.removeAllEffects();
        // Starts a 5000-unit lockout on the tickTimeMs clock after any player leaves.
        postEventLockout = tickTimeMs + 5000L;
        restorePlayerFromEvent(player, memoryPlayers, server);
        // Ultimo giocatore uscito: smonta l'arena
        if (memoryPlayers.isEmpty()) {
            memoryActive = false;
            if (memWorld != null) {
                for (BlockPos bp : memoryBlocks)
                    memWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
            }
            memoryBlocks.clear();
            memorySequence.clear();
        }
        // The reward is applied last, after restoration, so it stays on the player in their
        // restored state.
        applyMemoryReward(player, bestRound, server);
    }

    /**
     * Picks one reward bracket from bestRound, shows it as a title and subtitle, and announces it
     * to every online player. Brackets: 0 or less, 1 to 2, 3 to 5, 6 to 8, 9 to 11, 12 and up.
     */
    private static void applyMemoryReward(ServerPlayer player, int bestRound, MinecraftServer server) {
        String prize;
        if (bestRound <= 0) {
            prize = "\u00a7c Hai perso al primo round... Allenati!";
        } else if (bestRound <= 2) {
            prize = "\u00a77\ud83d\ude10 Round " + bestRound + " \u2014 ci vuole pi\u00f9 concentrazione!";
        } else if (bestRound <= 5) {
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0F);
            prize = "\u00a7a\u2705 Round " + bestRound + "! Vita e fame ripristinate.";
        } else if (bestRound <= 8) {
            // skipCharges is one shared static counter, so these skips are not tied to this
            // player.
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            prize = "\u00a76\u2b50 Round " + bestRound + "! +1 skip charge!";
        } else if (bestRound <= 11) {
            skipCharges += 2;
            AttributeInstance memAttr = player.getAttribute(Attributes.MAX_HEALTH);
            if (memAttr != null) {
                // The fixed identifier makes the add-or-replace call swap out an earlier bonus
                // instead of stacking it, so repeated wins in this bracket still give +4 max
                // health in total.
                memAttr.addOrReplacePermanentModifier(new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "memory_bonus_hearts"),
                        4.0, AttributeModifier.Operation.ADD_VALUE));
            }
            // Healing after the modifier is added lets the refill include the extra 4 points.
            player.setHealth(player.getMaxHealth());
            prize = "\u00a76\u00a7l\u2b50 Round " + bestRound
                    + "! +2 skip + \u00a7c+2\u2665\u00a76 fino alla prossima morte!";
        } else {
            skipCharges += 3;
            addKeepInventory(900000L, server);
            prize = "\u00a75\u00a7l\u2605 Round " + bestRound
                    + "! MAESTRO DELLA MEMORIA! +3 skip + KeepInventory 15 min!";
        }
        // The title colour uses its own thresholds: 12 and up, 6 to 11, and below 6. These do not
        // match the prize brackets exactly.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
        if (bestRound >= 12) {
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("\u00a75\u00a7l\u2605 MAESTRO! \u2605")));
        } else if (bestRound >= 6) {
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("\u00a76\ud83e\udde0 Round "
                    + bestRound)));
        } else {
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("\u00a7c\ud83e\udde0 Round "
                    + bestRound)));
        }
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(prize)));
        server.getPlayerList().getPlayers()
                .forEach(p -> p.sendSystemMessage(Component.literal("\u00a7b[Memory] \u00a7f"
                        + player.getName().getString() + " \u00a7eha raggiunto il round \u00a7f" + bestRound
                        + "\u00a7e! " + prize)));
        LOGGER.info("[PeldaLin] Memory terminato: bestRound={}, prize={}", bestRound, prize);
    }

    // =========================================================================
    // Restituisce la griglia generata senza side-effect sul campo.
    // =========================================================================
    private static int[][] generateMaze(int rows, int cols, java.util.Random rng) {
        // Carves a perfect maze by depth-first backtracking. Every cell ends up reachable from (0,
        // 0) by exactly one path, with rows * cols - 1 openings and no loops. rows and cols must
        // both be at least 1, because cell (0, 0) is always visited.
        int[][] grid    = new int[rows][cols];
        boolean[][] vis = new boolean[rows][cols];
        java.util.Deque<int[]> stack = new java.util.ArrayDeque<>();
        stack.push(new int[]{0, 0});
        vis[0][0] = true;

        // Direction d runs N, E, S, W: row and column steps, the bit set on the current cell, and
        // the bit for the opposite wall on the neighbour.
        int[] dr  = {-1, 0, 1,  0};
        int[] dc  = { 0, 1, 0, -1};
        int[] bit = { 1, 2, 4,  8};
        // Example: moving E sets bit 2 on the current cell and bit 8 (W) on the neighbour, so each
        // opening is recorded on both cells.
        int[] opp = { 4, 8, 1,  2};

        while (!stack.isEmpty()) {
            // Peeking rather than popping keeps the current cell on the stack until every
            // neighbour has been visited.
            int[] cur = stack.peek();
            int r = cur[0], c = cur[1];
            List<Integer> dirs = new ArrayList<>();
            for (int d = 0; d < 4; d++) {
                int nr = r + dr[d], nc = c + dc[d];
                if (nr >= 0 && nr < rows && nc >= 0 && nc < cols && !vis[nr][nc])
                    dirs.add(d);
            }
            if (!dirs.isEmpty()) {
                // One unvisited neighbour is picked at random; the rng alone decides the layout,
                // so the same seed gives the same maze.
                int d = dirs.get(rng.nextInt(dirs.size()));
                int nr = r + dr[d], nc = c + dc[d];
                grid[r][c]   |= bit[d];
                grid[nr][nc] |= opp[d];
                vis[nr][nc]   = true;
                stack.push(new int[]{nr, nc});
            } else {
                // A dead end backtracks to the previous cell. The loop ends when the walk is back
                // at the start with nothing left to carve.
                stack.pop();
            }
        }
        return grid;
    }

    // =========================================================================
    // Rimuove i muri interni tra celle connesse per formare i passaggi.
    // =========================================================================
    private static void buildLabyrinth(ServerLevel world) {
        // Places the maze at world origin. Row r maps to z = 2r + 1 and column c to x = 2c + 1,
        // and the even lines between cells are walls unless the grid opens them.
        int gridW = 2 * MAZE_COLS + 1;
        int gridH = 2 * MAZE_ROWS + 1;
        var wallBlock    = Blocks.STONE_BRICKS.defaultBlockState();
        var floorBlock   = Blocks.SMOOTH_STONE.defaultBlockState();
        var goldBlock    = Blocks.GOLD_BLOCK.defaultBlockState();
        var glowBlock    = Blocks.GLOWSTONE.defaultBlockState();

        // grid[z][x] = true → passaggio = floor, false → muro
        boolean[][] passage = new boolean[gridH][gridW];

        // Passa 1: celle (dispari,dispari = floor)
        for (int r = 0; r < MAZE_ROWS; r++) {
            for (int c = 0; c < MAZE_COLS; c++) {
                // Only E and S bits are read: each N or W opening is the S or E opening of the
                // neighbouring cell, and generateMaze records both sides, so this covers every
                // passage once.
                passage[2 * r + 1][2 * c + 1] = true; // cella
                // E: apri X = 2c+2
                if ((labyrinthGrid[r][c] & 2) != 0)
                    passage[2 * r + 1][2 * c + 2] = true;
                // S: apri Z = 2r+2
                if ((labyrinthGrid[r][c] & 4) != 0)
                    passage[2 * r + 2][2 * c + 1] = true;
            }
        }

        // Build blocchi: floor + muri (Y 64..67)
        for (int bz = 0; bz < gridH; bz++) {
            for (int bx = 0; bx < gridW; bx++) {
                int wx = 0 + bx;
                int wz = 0 + bz;
                var floorPos = new BlockPos(wx, 64, wz);
                // Every position gets a floor at Y 64, passages included, so the maze has no
                // holes.
                world.setBlock(floorPos, floorBlock, 3);
                labyrinthAllBlocks.add(floorPos);
                if (!passage[bz][bx]) {
                    for (int y = 65; y <= 67; y++) {
                        var wallPos = new BlockPos(wx, y, wz);
                        world.setBlock(wallPos, wallBlock, 3);
                        labyrinthAllBlocks.add(wallPos);
                    }
                } else {
                    // Passage columns are cleared to air up to Y 67, which also removes walls left
                    // from an earlier layout at the same spot. These air blocks are not recorded
                    // in labyrinthAllBlocks.
                    for (int y = 65; y <= 67; y++)
                        world.setBlock(new BlockPos(wx, y, wz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Punto di uscita — oro + faro glowstone
        int ex = 0 + MAZE_END_X;
        int ez = 0 + MAZE_END_Z;
        var exitFloor = new BlockPos(ex, 64, ez);
        // The exit floor replaces the floor block at the exit. The glowstone above starts at Y 68,
        // just above the wall tops, so it can be seen over the walls.
        world.setBlock(exitFloor, goldBlock, 3);
        labyrinthAllBlocks.add(exitFloor);
        for (int y = 68; y <= 70; y++) {
            var exitBeacon = new BlockPos(ex, y, ez);
            world.setBlock(exitBeacon, glowBlock, 3);
            labyrinthAllBlocks.add(exitBeacon);
        }

        // Entry marker — smeraldo + mare-luce per visibilità
        var emeraldBlock    = Blocks.EMERALD_BLOCK.defaultBlockState();
        var seaLanternBlock = Blocks.SEA_LANTERN.defaultBlockState();
        // (1, 1) is the block for cell (0, 0), where generateMaze starts carving, so the start is
        // always connected to the exit.
        var startFloor = new BlockPos(1, 64, 1);
        world.setBlock(startFloor, emeraldBlock, 3);
        labyrinthAllBlocks.add(startFloor);
        for (int y = 68; y <= 70; y++) {
            var startBeacon = new BlockPos(1, y, 1);
            world.setBlock(startBeacon, seaLanternBlock, 3);
            labyrinthAllBlocks.add(startBeacon);
        }
    }
}
