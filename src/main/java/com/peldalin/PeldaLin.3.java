/*
 * Holds the shared static state of a NeoForge mod registered under the id "peldalin". Record
 * types and small state classes describe timed, user-triggered events, and static fields hold
 * whichever of them are active, either keyed by player UUID in concurrent maps or waiting in
 * concurrent queues. Time limits are stored as absolute deadlines (expiry, triggerAtMs,
 * revealAtMs, endTick) rather than durations. Fields shared across threads are volatile or
 * concurrent collections, while the plain int counters such as the *Tick fields have no
 * synchronization. Gift and bits thresholds are public constants, and weighted tables keep a total
 * weight beside them.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

@Mod("peldalin")
public class PeldaLin {

    // ── UTILITY RECORDS ───────────────────────────────────────────────────────

    private record PrisonEntry(ServerLevel world, List<BlockPos> blocks, long expiry) {}

    /**
     * Refers to the villager by UUID rather than by entity reference, and pairs it with a
     * destination block, a deadline and the name of the user who started it.
     */
    private record EscortMission(UUID villagerUUID, BlockPos targetPos, long expiry, String username) {}
    /**
     * Unlike EscortMission, the chest-based missions keep the ServerLevel itself, so chestPos only
     * makes sense inside that level.
     */
    private record ChestHuntMission(ServerLevel world, BlockPos chestPos, long expiry, String gifter) {}
    private record TreasureMission(ServerLevel world, BlockPos chestPos, long expiry, String username) {}

    /**
     * Stores only a start time in milliseconds and a user, with no end time, so any countdown has
     * to be worked out from startMs.
     */
    private record TimeBomb(long startMs, String username) {}

    /**
     * Holds a label and an integer weight. The sum over LOTTERY_TABLE is a separate field,
     * LOTTERY_TOTAL_WEIGHT, and is not computed in this record.
     */
    private record LotteryEntry(String label, int weight) {}

    /**
     * One queued event with everything needed to handle it later: user, type, month count,
     * recipient, tier, reward command text and the number of gifts it carried.
     */
    private record SubEvent(String username, String type, int months, String recipient, String tier, String rewardCmds, int giftCount) {}

    /**
     * Delayed events store the absolute moment in milliseconds, not a delay, so the trigger time
     * is fixed when the record is built.
     */
    private record DelayedApocalypse(long triggerAtMs, String username) {}
    private record DelayedMeteor(long triggerAtMs, String username) {}
    /**
     * Records are immutable, so the outcome is fixed when the spin is created, and revealAtMs only
     * sets when it becomes due.
     */
    private record RouletteSpin(long revealAtMs, String username, int outcome) {}

    /**
     * Refers to the player by UUID and keeps N and totalSize as separate sizes, together with the
     * origin, the exit position and the gifter's name.
     */
    private record MazeMission(UUID playerUUID, ServerLevel world, BlockPos origin, int N, int totalSize, long expiry, String gifter, BlockPos exitPos) {}

    /**
     * Keeps a direct entity reference, not a UUID, together with the wall-clock millisecond at
     * which it is due for removal.
     */
    private record ScareEntity(net.minecraft.world.entity.Entity entity, long removeAtMs) {}

    // ── NUOVI EVENTI STATE ────────────────────────────────────────

    private static final class PurgatorioState {
        /**
         * The phase counter starts at 1, unlike EventPlayerState.phase, which starts at 0.
         */
        int phase = 1;
        BlockPos pos1, pos2, pos3;
        ServerLevel world;
        /**
         * A concurrent key set, so positions can be added and removed from more than one thread
         * without an outer lock.
         */
        Set<BlockPos> placed = ConcurrentHashMap.newKeySet();
        /**
         * Main inventory, armor and offhand are saved in three separate fields.
         */
        List<net.minecraft.world.item.ItemStack> savedInv = new ArrayList<>();
        List<net.minecraft.world.item.ItemStack> savedArmor = new ArrayList<>();
        /**
         * Starts as ItemStack.EMPTY instead of null, so an unset offhand still holds a valid
         * stack.
         */
        net.minecraft.world.item.ItemStack savedOffhand = net.minecraft.world.item.ItemStack.EMPTY;
        long expiry;
        long chestOpenMs = 0L;
        /**
         * Starts as the identity mapping, where index i holds i+1 (0→1, 1→2, 2→3). The
         * selectedChoice of 0 below lies outside the values 1..3 that this array holds.
         */
        int[] choiceMap = {1, 2, 3};
        int selectedChoice = 0;
    }
    private static final class PurgatorioEmergency {
        java.util.List<net.minecraft.world.item.ItemStack> inv = new ArrayList<>();
        /**
         * A second copy of inventory, armor and offhand with its own expiry, held independently of
         * any PurgatorioState.
         */
        java.util.List<net.minecraft.world.item.ItemStack> armor = new ArrayList<>();
        net.minecraft.world.item.ItemStack offhand = net.minecraft.world.item.ItemStack.EMPTY;
        long expiry;
    }

    /**
     * Pairs the block state recorded as original with two separate timestamps, one for placement
     * and one for removal.
     */
    private record LavaBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState original, long placeAtMs, long removeAtMs) {}


    /**
     * Each cleanup entry keeps its ServerLevel next to the positions, so the same coordinates in
     * another dimension are never confused with them.
     */
    private record WebEntry(ServerLevel world, List<BlockPos> positions, long expiry) {}
    private record LavaEntry(ServerLevel world, BlockPos pos, long expiry) {}

    /**
     * Captures exact coordinates, yaw, pitch and level, so a player can be returned to the same
     * spot facing the same way.
     */
    private record DimReturnEntry(UUID playerUUID, ServerLevel world, double x, double y, double z, float yaw, float pitch, long expiry) {}


    private record MineralEntry(Item item, int weight, String name) {}

    // ── FALLING OBJECTS ───────────────────────────────────────────

    private static final ConcurrentLinkedQueue<int[]> fallingObjPending = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by BlockPos with Integer values. As a ConcurrentHashMap it rejects null keys and null
     * values.
     */
    private static final ConcurrentHashMap<BlockPos, Integer> fallingObjIndicators = new ConcurrentHashMap<>();

    /**
     * Starts as null. This is one static snapshot, not one per player as in
     * EventPlayerState.savedInventory, so only one saved inventory exists here at a time no matter
     * how many entries fallingObjPlayers holds.
     */
    private static net.minecraft.world.item.ItemStack[] fallingObjSavedInventory = null;
    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> fallingObjSavedEffects = new ArrayList<>();
    /**
     * The level is stored as a ResourceKey, not a ServerLevel reference, together with the
     * position and facing below.
     */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> fallingObjReturnWorld = null;
    private static double fallingObjReturnX = 0, fallingObjReturnY = 0, fallingObjReturnZ = 0;
    private static float  fallingObjReturnYaw = 0, fallingObjReturnPitch = 0;

    // ── SNIPE EVENT ───────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingSnipe = new ConcurrentLinkedQueue<>();
    /**
     * The only snipe flag that is not private, so other classes in the package can read or set it.
     * volatile makes a write on one thread visible to the next read on another.
     */
    static volatile boolean snipeActive = false;
    /**
     * The snipe window and spawn schedule are measured in server ticks, not in milliseconds like
     * most other deadlines here.
     */
    private static volatile int snipeStartTick = 0;
    private static volatile int snipeEndTick = 0;
    private static volatile int snipeScore = 0;
    private static volatile int snipeMissed = 0;
    private static volatile int snipeNextSpawnTick = 0;
    /**
     * Maps each target's UUID to an Integer, one entry per tracked target.
     */
    private static final ConcurrentHashMap<UUID, Integer> snipeTargets = new ConcurrentHashMap<>();
    /**
     * A fixed world Y level used as the floor height for the snipe event.
     */
    private static final int SNIPE_FLOOR_Y = 64;

    /**
     * The defaults 20 and 5.0F are a full hunger bar and the vanilla starting saturation.
     */
    private static int eventSavedFood = 20;
    private static float eventSavedSaturation = 5.0F;

    // ── STATICS: new events ───────────────────────────────────────

    static final class EventPlayerState {
        /**
         * The return level is stored as a ResourceKey rather than a ServerLevel.
         */
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> returnWorld;
        double returnX, returnY, returnZ;
        float returnYaw, returnPitch;
        net.minecraft.world.item.ItemStack[] savedInventory;
        final java.util.List<MobEffectInstance> savedEffects = new ArrayList<>();
        int savedFood = 20;
        float savedSaturation = 5.0f;
        /**
         * Generic counters that every minigame shares, each giving them its own meaning. Lives
         * start at 3.
         */
        int score = 0, score2 = 0, lives = 3;
        int endTick = 0, startTick = 0, phase = 0;
        /**
         * Four millisecond slots whose meaning depends on the minigame. The fixed length allows at
         * most four such timers.
         */
        long[] msTimers = new long[4];
        final java.util.List<int[]> rings = new ArrayList<>();
        /**
         * The only concurrent collection in this class. rings and chain are plain ArrayLists with
         * no synchronization.
         */
        final Set<BlockPos> ownedBlocks = ConcurrentHashMap.newKeySet();
        int areaIndex = 0;
        final java.util.List<BlockPos> chain = new ArrayList<>();
        /**
         * Null until a parkour block has been recorded.
         */
        BlockPos parkourLastBlock = null;
    }

    /**
     * One map per minigame, each keyed by player UUID, so a player's state in one minigame is
     * separate from the others. Nothing here stops the same UUID from appearing in several maps at
     * once.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> sumoPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> dropperPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> spleefPlayers   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> elytraPlayers   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> minefieldPlayers= new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> squidPlayers      = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> simonPlayers      = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> colorRunPlayers   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> memoryPlayers     = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> labyrinthPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> dodgeballPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> fallingObjPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> snipePlayers       = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> parkourPlayers    = new ConcurrentHashMap<>();

    // Color Run: wool palette and zone layout
    private static final Block[] COLOR_RUN_WOOL = {
        Blocks.RED_WOOL, Blocks.ORANGE_WOOL, Blocks.YELLOW_WOOL,
        Blocks.GREEN_WOOL, Blocks.BLUE_WOOL, Blocks.PURPLE_WOOL
    };
    /**
     * Index-aligned with COLOR_RUN_WOOL: entry i names wool i, so index 0 is red wool and ROSSO.
     * The zone origins below step by 5 in x (-7, -2, 3) across two rows at z -5 and z 0.
     * colorRunZoneColors maps each of the six zones to a colour index and starts as the identity.
     */
    private static final String[] COLOR_RUN_NAMES = {
        "§c§lROSSO", "§6§lARANCIO", "§e§lGIALLO", "§2§lVERDE", "§9§lBLU", "§5§lVIOLA"
    };
    // 6 zones: x, z origin of each zone
    private static final int[][] COLOR_RUN_ZONE_ORIGINS = {
        {-7,-5}, {-2,-5}, {3,-5},
        {-7, 0}, {-2, 0}, {3, 0}
    };
    // Current round color order
    private static int[] colorRunZoneColors = {0, 1, 2, 3, 4, 5};

    // ── VIP ARMATURA CASUALE ──────────────────────────────────────

    private record VipEntry(UUID playerUUID, ItemStack[] originalArmor, long expiry) {}
    /**
     * Each entry keeps the player's original armor array and an expiry, beside the UUID.
     */
    private static final ConcurrentLinkedQueue<VipEntry> activeVip = new ConcurrentLinkedQueue<>();

    /**
     * One armor set with its selection weight and a § code for the colour of its displayed name.
     */
    private record ArmorTier(String name, Item helmet, Item chest, Item legs, Item boots, int weight, String color) {}

    /**
     * The weights 40, 25, 15, 10, 7 and 3 add up to 100, so a pick by weight gives each tier its
     * weight as a percentage: leather 40 %, netherite 3 %.
     */
    private static final ArmorTier[] VIP_TIERS = {
        new ArmorTier("Cuoio",     Items.LEATHER_HELMET,    Items.LEATHER_CHESTPLATE,    Items.LEATHER_LEGGINGS,    Items.LEATHER_BOOTS,    40, "§7"),
        new ArmorTier("Oro",       Items.GOLDEN_HELMET,     Items.GOLDEN_CHESTPLATE,     Items.GOLDEN_LEGGINGS,     Items.GOLDEN_BOOTS,     25, "§6"),
        new ArmorTier("Chainmail", Items.CHAINMAIL_HELMET,  Items.CHAINMAIL_CHESTPLATE,  Items.CHAINMAIL_LEGGINGS,  Items.CHAINMAIL_BOOTS,  15, "§8"),
        new ArmorTier("Ferro",     Items.IRON_HELMET,       Items.IRON_CHESTPLATE,       Items.IRON_LEGGINGS,       Items.IRON_BOOTS,       10, "§f"),
        new ArmorTier("Diamante",  Items.DIAMOND_HELMET,    Items.DIAMOND_CHESTPLATE,    Items.DIAMOND_LEGGINGS,    Items.DIAMOND_BOOTS,     7, "§b"),
        new ArmorTier("Netherite", Items.NETHERITE_HELMET,  Items.NETHERITE_CHESTPLATE,  Items.NETHERITE_LEGGINGS,  Items.NETHERITE_BOOTS,   3, "§5"),
    };

    /**
     * Computed from VIP_TIERS when the class is initialized, so it follows any change to the
     * tiers. It is 100 at present.
     */
    private static final int VIP_TOTAL_WEIGHT = java.util.Arrays.stream(VIP_TIERS).mapToInt(ArmorTier::weight).sum();

    // ── NUOVI EVENTI: data structures ────────────────────────────
    private static final java.util.Map<Item, Item> UPGRADE_MAP;

    /**
     * Maps an item to another item, the counterpart of UPGRADE_MAP.
     */
    private static final java.util.Map<Item, Item> DOWNGRADE_MAP;

    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>  confusionExpiry;
    private static int confusionTick;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>  invertHealthExpiry;
    /**
     * Holds a float health value per player, next to the expiry map keyed by the same UUIDs.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Float> invertHealthLastHp;
    /**
     * Holds only a UUID, so the entity has to be looked up again to be used.
     */
    private static volatile UUID cameramanEntityId;
    private static volatile long cameramanExpiry;
    private static volatile long timeTrialExpiry;
    /**
     * Neither final nor volatile, unlike timeTrialExpiry and timeTrialUsername beside it.
     */
    private static Map<Item, Integer> timeTrialTargets;
    private static volatile String    timeTrialUsername;

    // ── NUOVI EVENTI: state ──────────────────────────────────────

    private static final java.util.concurrent.ConcurrentLinkedQueue<PrisonEntry>       activePrisons;
    /**
     * At most one escort at a time. A new mission replaces the field, and volatile makes the
     * replacement visible across threads.
     */
    private static volatile EscortMission activeEscort;
    private static int escortNavTick;
    private static volatile ChestHuntMission activeChestHunt;
    private static volatile TreasureMission   activeTreasure;
    /**
     * A plain long, holding the time of the last hint in milliseconds.
     */
    private static long    treasureLastHintMs;
    private static final java.util.concurrent.ConcurrentLinkedQueue<TimeBomb> activeTimeBombs;
    /**
     * Holds a whole second as an int.
     */
    private static int timebombLastSecond;

    // ── NUOVE MECHANIC: sub scaling ───────────────────────────

    private static final LotteryEntry[] LOTTERY_TABLE;
    /**
     * Stored apart from LOTTERY_TABLE, so it has to equal the sum of the table's weights.
     */
    private static final int LOTTERY_TOTAL_WEIGHT;

    private static final ConcurrentLinkedQueue<SubEvent> pendingSubEvents;

    private static final ConcurrentLinkedQueue<DelayedApocalypse> pendingDelayedApocalypse;

    // Gift Sub / Gift Bomb / Cheer thresholds
    public static final int DIZZY_GIFT_THRESHOLD        = 5;   // Gift Sub: nausea
    /**
     * The gift thresholds rise from 5 to 100. Each one is the gift count for the event named in
     * its comment.
     */
    public static final int MAZE_GIFT_THRESHOLD         = 8;   // Maze Mission
    public static final int MAGNET_GIFT_THRESHOLD       = 9;   // Magneti
    public static final int CHEST_HUNT_GIFT_THRESHOLD  = 10;  // Chest Hunt
    public static final int APOCALYPSE_GIFT_THRESHOLD  = 20;  // Gift Bomb 20: Apocalisse
    public static final int BOSS_EVENT_GIFT_THRESHOLD  = 30;  // Gift Bomb 30: Boss Event
    public static final int BLACK_HOLE_GIFT_THRESHOLD  = 40;  // Gift Bomb 40: Buco Nero
    public static final int CHAOS_GIFT_THRESHOLD        = 50;  // Gift Bomb 50: è sempre Apocalisse
    public static final int ROULETTE_FATE_GIFT_THRESHOLD= 60;  // Gift Bomb 60: Roulette del Fato
    public static final int METEOR_GIFT_THRESHOLD       = 100; // Gift Bomb 100: Pioggia di Meteore
    public static final int TREASURE_BITS_THRESHOLD     = 1000;// Cheer 1000: Caccia al Tesoro
    public static final int CHAOS_BITS_THRESHOLD        = 10000;// Cheer 10000: CHAOS MODE
    public static final long CHAOS_DURATION_MS          = 300000L; // 5 minuti
    // ── EVENTI SPECIALI ────────────────────
    public static volatile long     tickTimeMs;
    /**
     * A tick counter that the tick-based deadlines such as snipeEndTick and
     * EventPlayerState.endTick can be compared with.
     */
    public static volatile int      currentServerTick;
    public static volatile long    chaosModeExpiry;   // ms; 0 = inattivo
    /**
     * volatile, so a request raised on another thread is seen on the next read.
     */
    private static volatile boolean pendingChaosStart;
    /**
     * A plain boolean with no volatile, unlike the chaos fields around it.
     */
    private static boolean             chaosPreviouslyActive;
    private static volatile long    blackHoleExpiry;
    /**
     * The black hole centre is kept as three doubles, not as a BlockPos, so it can lie between
     * block positions.
     */
    private static double          blackHoleX, blackHoleY, blackHoleZ;
    private static int             blackHoleTick;
    private static final java.util.concurrent.ConcurrentLinkedQueue<DelayedMeteor> pendingDelayedMeteor;
    private static final java.util.concurrent.ConcurrentLinkedQueue<RouletteSpin> pendingRouletteSpin;
    private static final String[] ROULETTE_LABELS;
    // Dizzy gift sub (nausea)
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> dizzyExpiry;
    private static int dizzyTick;
    // Maze Mission state
    private static volatile MazeMission activeMaze;
    // Gift Bomb sub reward commands
    public static volatile String subRewardCommands;
    // ── NUOVI EVENTI (redemption-only) ──────────────────────────────
    public static volatile long invertExpiry;  // Invert Controls
    /**
     * Both this and invertExpiry are public, so code outside this class can read and set them.
     */
    public static volatile long possessedExpiry;  // Possessed (ghost mode)
    private static final ConcurrentLinkedQueue<String> pendingPossessed;
    // Keep Inventory toggle
    private static volatile boolean keepInventoryActive;
    private static volatile long    keepInventoryExpiry;
    /**
     * A flag kept apart from keepInventoryActive and keepInventoryExpiry.
     */
    private static volatile boolean keepInventoryPersistent;
    private static boolean          keepInventoryWasEnabled; // pre-event state
    // Bounce entity physics
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>    bouncyExpiry;
    /**
     * Holds a Boolean per player UUID, alongside bouncyExpiry.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Boolean> bouncyWasOnGround;
    // Reverse Healing
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>  reverseHealExpiry;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Float> reverseHealLastHp;
    /**
     * A plain List, not a concurrent collection like most pending state here.
     */
    private static final java.util.List<ScareEntity> pendingScareEntities;
    // Keep Moving
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>     keepMovingExpiry;
    private static long keepMovingCheckMs;
    /**
     * Stores the last position per player as a double array.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, double[]> keepMovingLastPos;
    // Size effect (gigante o nano)

    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> sizeExpiry;
    // Drunk effect
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> drunkExpiry;
    private static long drunkEffectMs;
    // Hot Potato
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>     hotPotatoExpiry;
    /**
     * Holds a millisecond value as a plain long.
     */
    private static long hotPotatoCheckMs;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>     hotPotatoStill;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, double[]> hotPotatoLastPos;
    // Purgatorio Privato
    private static final java.util.concurrent.ConcurrentHashMap<UUID, PurgatorioState> purgatorioPlayers;
    private static final java.util.Set<UUID> purgatorioPendingKills;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, PurgatorioEmergency> purgatorioEmergencies;
    // Emergency inventory backup for events
    private static final java.util.concurrent.ConcurrentHashMap<UUID, net.minecraft.world.item.ItemStack[]> eventEmergencyInv;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>                          eventEmergencyExpiry;
    // Floor is Lava
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long>     floorIsLavaExpiry;
    private static final java.util.concurrent.ConcurrentHashMap<UUID, BlockPos> floorIsLavaLastPos;
    /**
     * A plain List of LavaBlock entries, with no concurrent wrapper.
     */
    private static final java.util.List<LavaBlock> activeLavaBlocks;
    // Fly Commands
    private static final java.util.concurrent.ConcurrentHashMap<UUID, long[]> flyTimers;
    // Disable Regeneration
    private static final java.util.concurrent.ConcurrentHashMap<UUID, long[]> regenBlocked;
    // Dimension Return
    private static final ConcurrentLinkedQueue<DimReturnEntry> pendingDimReturn;
    // Manutentore Nether
    private static final java.util.concurrent.ConcurrentHashMap<UUID, long[]>     xrayTimers;
    // Pending cleanup of placed cobwebs
    private static final ConcurrentLinkedQueue<WebEntry>  pendingWebCleanup;
    // Pending cleanup of placed lava
    private static final ConcurrentLinkedQueue<LavaEntry> pendingLavaCleanup;
    // Event flags
    private static volatile long    discoExpiry;
    /**
     * Like the other *Tick fields, a plain int counter beside its volatile expiry.
     */
    private static int             discoTick;
    private static volatile long    fastTimeExpiry;
    // Extended event state
    private static volatile long    tntRainExpiry;
    private static int             tntRainTick;
    private static volatile long    anvilRainExpiry;
    private static int             anvilRainTick;
    private static volatile long    apocalypseExpiry;
    private static int             apocalypseTick;
    private static volatile String  apocalypseUsername;
    private static volatile long    arrowRainExpiry;
    private static int             arrowRainTick;
    private static volatile int     lightningStormCount;
    private static int             lightningStormTick;
    private static volatile long    scavaExpiry;

    /**
     * actionbarTick, autoEventTick and autoBackupNextTick are plain int counters. The backup
     * inventory and its time are volatile.
     */
    private static int          actionbarTick;
    private static int          autoEventTick;
    private static volatile ItemStack[] autoBackupInv;
    private static volatile long        autoBackupTime;
    private static int          autoBackupNextTick;
    private static CustomBossEvent    twitchBossBar;
    // Written from another thread, read from SERVER_TICK → volatile
    private static volatile String      pendingBossBarText;

    // ── MINERALS ──────────────────────────────────────────────────

    private static final MineralEntry[] MINERALS;
    /**
     * A literal, not computed from MINERALS like VIP_TOTAL_WEIGHT is from VIP_TIERS, so it stays
     * 143 whatever weights the MINERALS entries hold.
     */
    private static final int TOTAL_WEIGHT = 143;
    /**
     * A radius of 30 blocks.
     */
    private static final int SEARCH_RADIUS = 30;
    /**
     * A cap of 50 on TNT.
     */
    private static final int MAX_TNT = 50;

    // ── DURABILITY ────────────────────────────────────────────────

    private static final Map<String, Integer> customDurability;
    /**
     * A plain int counter next to the customDurability map, whose keys are strings.
     */
    private static int durabilityTickCount;

    // ── SUMMON MOBS ───────────────────────────────────────────────

    private static final EntityType<?>[] BABY_MOBS;

    /**
     * BABY_MOBS and RANDOM_MOBS are arrays of entity types.
     */
    private static final EntityType<?>[] RANDOM_MOBS;

    /**
     * An array of equipment slots.
     */
    private static final EquipmentSlot[] INV_ARMOR_SLOTS;

    // ── LABYRINTH ─────────────────────────────────────────────────

    private static final String LAB_INV_FILENAME = "PeldaLin/labyrinth_inv.dat";
    /**
     * LAB_INV_FILENAME above is a relative path with a forward slash, one directory level deep.
     */
    private static final Block[] ELYTRA_RING_BLOCKS;
}
