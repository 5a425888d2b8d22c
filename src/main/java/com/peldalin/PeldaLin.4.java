/*
 * Mod entry class for the id "peldalin". It holds the shared state for timed chat-driven effects,
 * missions and delayed events, along with fixed lookup tables built once when the class loads.
 * Per-player effects are keyed by UUID, and each stores an expiry value, sometimes with a
 * last-seen health or position beside it. Single missions sit in one volatile reference, where
 * null means none is running. Queued events wait in ConcurrentLinkedQueues. The constructor must
 * run its steps in order: register content, load config, then start the Twitch setup on a daemon
 * thread, so that state is shared across threads.
 */
package com.peldalin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge builds this class once at load and passes the mod event bus to the constructor.
 */
@Mod("peldalin")
public class PeldaLin {

    // ─────────────────────────────────────────────────────────────────────
    //  Eventi effetto
    // ─────────────────────────────────────────────────────────────────────
    private static final Map<Item, Item> UPGRADE_MAP;
    /**
     * Built by inverting UPGRADE_MAP, so every upgrade step has a matching downgrade. For example,
     * IRON_SWORD upgrades to GOLDEN_SWORD and downgrades to STONE_SWORD.
     */
    private static final Map<Item, Item> DOWNGRADE_MAP;
    static {
        // Each tool chain runs wooden, stone, iron, golden, diamond, netherite. Golden sits
        // between iron and diamond, so an iron tool upgrades to gold. Wooden items have no
        // downgrade, and netherite items have no upgrade, because they never appear as a value or
        // a key.
        Map<Item,Item> up = new HashMap<>();
        up.put(Items.WOODEN_SWORD, Items.STONE_SWORD);
        up.put(Items.STONE_SWORD, Items.IRON_SWORD);
        up.put(Items.IRON_SWORD, Items.GOLDEN_SWORD);
        up.put(Items.GOLDEN_SWORD, Items.DIAMOND_SWORD);
        up.put(Items.DIAMOND_SWORD, Items.NETHERITE_SWORD);
        up.put(Items.WOODEN_PICKAXE, Items.STONE_PICKAXE);
        up.put(Items.STONE_PICKAXE, Items.IRON_PICKAXE);
        up.put(Items.IRON_PICKAXE, Items.GOLDEN_PICKAXE);
        up.put(Items.GOLDEN_PICKAXE, Items.DIAMOND_PICKAXE);
        up.put(Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE);
        up.put(Items.WOODEN_AXE, Items.STONE_AXE);
        up.put(Items.STONE_AXE, Items.IRON_AXE);
        up.put(Items.IRON_AXE, Items.GOLDEN_AXE);
        up.put(Items.GOLDEN_AXE, Items.DIAMOND_AXE);
        up.put(Items.DIAMOND_AXE, Items.NETHERITE_AXE);
        up.put(Items.WOODEN_SHOVEL, Items.STONE_SHOVEL);
        up.put(Items.STONE_SHOVEL, Items.IRON_SHOVEL);
        up.put(Items.IRON_SHOVEL, Items.GOLDEN_SHOVEL);
        up.put(Items.GOLDEN_SHOVEL, Items.DIAMOND_SHOVEL);
        up.put(Items.DIAMOND_SHOVEL, Items.NETHERITE_SHOVEL);
        up.put(Items.WOODEN_HOE, Items.STONE_HOE);
        up.put(Items.STONE_HOE, Items.IRON_HOE);
        up.put(Items.IRON_HOE, Items.GOLDEN_HOE);
        up.put(Items.GOLDEN_HOE, Items.DIAMOND_HOE);
        up.put(Items.DIAMOND_HOE, Items.NETHERITE_HOE);
        // Armor chains start at leather and pass through chainmail, with the same
        // golden-after-iron order as the tools.
        up.put(Items.LEATHER_HELMET,     Items.CHAINMAIL_HELMET);
        up.put(Items.CHAINMAIL_HELMET,   Items.IRON_HELMET);
        up.put(Items.IRON_HELMET,        Items.GOLDEN_HELMET);
        up.put(Items.GOLDEN_HELMET,      Items.DIAMOND_HELMET);
        up.put(Items.DIAMOND_HELMET,     Items.NETHERITE_HELMET);
        up.put(Items.LEATHER_CHESTPLATE, Items.CHAINMAIL_CHESTPLATE);
        up.put(Items.CHAINMAIL_CHESTPLATE, Items.IRON_CHESTPLATE);
        up.put(Items.IRON_CHESTPLATE,    Items.GOLDEN_CHESTPLATE);
        up.put(Items.GOLDEN_CHESTPLATE,  Items.DIAMOND_CHESTPLATE);
        up.put(Items.DIAMOND_CHESTPLATE, Items.NETHERITE_CHESTPLATE);
        up.put(Items.LEATHER_LEGGINGS,   Items.CHAINMAIL_LEGGINGS);
        up.put(Items.CHAINMAIL_LEGGINGS, Items.IRON_LEGGINGS);
        up.put(Items.IRON_LEGGINGS,      Items.GOLDEN_LEGGINGS);
        up.put(Items.GOLDEN_LEGGINGS,    Items.DIAMOND_LEGGINGS);
        up.put(Items.DIAMOND_LEGGINGS,   Items.NETHERITE_LEGGINGS);
        up.put(Items.LEATHER_BOOTS,      Items.CHAINMAIL_BOOTS);
        up.put(Items.CHAINMAIL_BOOTS,    Items.IRON_BOOTS);
        up.put(Items.IRON_BOOTS,         Items.GOLDEN_BOOTS);
        up.put(Items.GOLDEN_BOOTS,       Items.DIAMOND_BOOTS);
        up.put(Items.DIAMOND_BOOTS,      Items.NETHERITE_BOOTS);
        // The unmodifiable wrapper makes any later put throw UnsupportedOperationException. The
        // table is fixed after class init.
        UPGRADE_MAP = Collections.unmodifiableMap(up);
        
        Map<Item,Item> down = new HashMap<>();
        // Each upgrade target appears exactly once as a value, so swapping key and value never
        // overwrites an entry. The downgrade map has the same 45 entries.
        up.forEach((k,v) -> down.put(v, k));
        DOWNGRADE_MAP = Collections.unmodifiableMap(down);
    }

    /**
     * Maps a player UUID to the time the confusion effect ends. A player without an entry is
     * unaffected.
     */
    private static final ConcurrentHashMap<UUID, Long> confusionExpiry    = new ConcurrentHashMap<>();
    private static int confusionTick = 0;
    private static final ConcurrentHashMap<UUID, Long> invertHealthExpiry = new ConcurrentHashMap<>();
        /**
         * The last recorded health for each player under the inverted-health effect, kept beside
         * invertHealthExpiry under the same UUID.
         */
        private static final ConcurrentHashMap<UUID, Float> invertHealthLastHp= new ConcurrentHashMap<>();
    /**
     * The cameraman effect tracks one entity at a time. cameramanExpiry applies to that single
     * target.
     */
    private static volatile UUID                    cameramanEntityId = null;
    private static volatile long                    cameramanExpiry   = 0;
    private static volatile long                    timeTrialExpiry   = 0;
    /**
     * Target item counts for the running time trial. This field is not volatile, unlike its
     * neighbours.
     */
    private static          Map<Item,Integer>       timeTrialTargets  = null;
    private static volatile String                  timeTrialUsername = "";

    /**
     * Each prison remembers its level and the exact block positions it placed, so the same blocks
     * can be found again at expiry.
     */
    private static final ConcurrentLinkedQueue<PrisonEntry>                 activePrisons         = new ConcurrentLinkedQueue<>();
    /**
     * Only one escort mission exists at a time. Starting another replaces this reference.
     */
    private static volatile EscortMission                                    activeEscort      = null;
    private static int                                                       escortNavTick       = 0;
    private static volatile ChestHuntMission                                 activeChestHunt   = null;
    private static volatile TreasureMission                                  activeTreasure    = null;
    private static long treasureLastHintMs = 0;

    private static final ConcurrentLinkedQueue<TimeBomb> activeTimeBombs = new ConcurrentLinkedQueue<>();
    private static int timebombLastSecond = -1;

    /**
     * Outcomes weighted from best to worst. The weights are fixed here, and their total is
     * computed below.
     */
    private static final LotteryEntry[] LOTTERY_TABLE = {
        new LotteryEntry("\uD83D\uDC8E JACKPOT",         1),
        new LotteryEntry("\uD83C\uDFC6 Grande vittoria",  4),
        new LotteryEntry("\u2728 Vittoria",                10),
        new LotteryEntry("\uD83C\uDF81 Piccola vittoria",  20),
        new LotteryEntry("\uD83D\uDE10 Nulla",             15),
        new LotteryEntry("\uD83D\uDCB8 Tassa",             18),
        new LotteryEntry("\uD83D\uDC80 Maledizione",       15),
        new LotteryEntry("\u2620\uFE0F Disastro",          12),
        new LotteryEntry("\uD83C\uDF0B Apocalisse",         8),
        new LotteryEntry("\uD83D\uDCA3 ROVINA TOTALE",      3),
    };
    /**
     * Summed once during class init. This needs LOTTERY_TABLE to be built first, which holds
     * because static initializers run in text order. The total is 1+4+10+20+15+18+15+12+8+3 = 106,
     * so an entry of weight 20 holds 20 of the 106 shares, about 19%.
     */
    private static final int LOTTERY_TOTAL_WEIGHT = Arrays.stream(LOTTERY_TABLE).mapToInt(LotteryEntry::weight).sum();

    /**
     * Subscription and gift events wait here, each with its months, tier, reward commands and gift
     * count.
     */
    private static final ConcurrentLinkedQueue<SubEvent>          pendingSubEvents                = new ConcurrentLinkedQueue<>();
    /**
     * Apocalypses scheduled for a later moment, each carrying its trigger time and the username
     * that caused it.
     */
    private static final ConcurrentLinkedQueue<DelayedApocalypse> pendingDelayedApocalypse        = new ConcurrentLinkedQueue<>();

    /**
     * Public and volatile, so other classes can read the latest tick time and tick count without
     * locking.
     */
    public static volatile long tickTimeMs = 0;
    public static volatile int currentServerTick = 0;

    public static volatile long chaosModeExpiry = 0;
    /**
     * A start request is flagged here and handled later. chaosPreviouslyActive remembers the last
     * observed state, so a change between active and inactive can be detected.
     */
    private static volatile boolean pendingChaosStart = false;
    private static boolean chaosPreviouslyActive = false;

    private static volatile long blackHoleExpiry = 0;
    /**
     * Centre of the current black hole, which is valid only while blackHoleExpiry is in effect.
     */
    private static double blackHoleX = 0, blackHoleY = 0, blackHoleZ = 0;
    private static int blackHoleTick = 0;

    private static final ConcurrentLinkedQueue<DelayedMeteor> pendingDelayedMeteor  = new ConcurrentLinkedQueue<>();
    /**
     * Each spin stores when to reveal it and an integer outcome picked in advance.
     */
    private static final ConcurrentLinkedQueue<RouletteSpin>  pendingRouletteSpin   = new ConcurrentLinkedQueue<>();
    /**
     * Eight labels, so valid indexes run from 0 to 7.
     */
    private static final String[] ROULETTE_LABELS = {
        "\u2600\uFE0F BENEDIZIONE", "\uD83D\uDC8E RICCHEZZA",      "\u2708\uFE0F DECOLLO",
        "\u26A1 STORDITO",    "\uD83D\uDC80 CONDANNATO",    "\uD83C\uDF0B ERUZIONE",
        "\uD83C\uDFF9 BOMBARDAMENTO", "\uD83D\uDC7B EVOCAZIONE"
    };

    private static final ConcurrentHashMap<UUID, Long> dizzyExpiry = new ConcurrentHashMap<>();
    private static int dizzyTick = 0;
    /**
     * The active maze, or null when no maze is running. The MazeMission record keeps its origin,
     * size values and exit position.
     */
    private static volatile MazeMission activeMaze = null;

    /**
     * A comma-separated default. The constructor overwrites it with the value from the loaded
     * config.
     */
    public static volatile String subRewardCommands = "!heal,!gift";

    public static volatile long  invertExpiry            = 0;
    /**
     * Public so that other classes can check whether the invert and possessed effects are still
     * running.
     */
    public static volatile long  possessedExpiry         = 0;
    private static final ConcurrentLinkedQueue<String>   pendingPossessed = new ConcurrentLinkedQueue<>();

    /**
     * keepInventoryActive marks the effect as on. The expiry value bounds it in time, and the
     * persistent flag marks the non-timed form.
     */
    private static volatile boolean keepInventoryActive     = false;
    private static volatile long    keepInventoryExpiry     = 0;
    private static volatile boolean keepInventoryPersistent = false;

    /**
     * Remembers whether keep-inventory was already enabled, so it can be restored when the effect
     * ends.
     */
    private static boolean keepInventoryWasEnabled = false;

    private static final ConcurrentHashMap<UUID, Long> bouncyExpiry          = new ConcurrentHashMap<>();

    /**
     * Records the previous on-ground state for each player, so landing can be told apart from
     * staying on the ground.
     */
    private static final ConcurrentHashMap<UUID, Boolean> bouncyWasOnGround  = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<UUID, Long>  reverseHealExpiry  = new ConcurrentHashMap<>();
    /**
     * Last known health for each player under reverse heal, compared against the current value to
     * spot healing.
     */
    private static final ConcurrentHashMap<UUID, Float> reverseHealLastHp  = new ConcurrentHashMap<>();

    /**
     * A plain ArrayList, unlike the concurrent collections around it. Each entry pairs a spawned
     * entity with the time it should be removed.
     */
    private static final List<ScareEntity> pendingScareEntities = new ArrayList<>();
    private record ScareEntity(Entity entity, long removeAtMs) {}

    private static final ConcurrentHashMap<UUID, Long>     keepMovingExpiry  = new ConcurrentHashMap<>();

    private static long keepMovingCheckMs = 0;
    /**
     * Last sampled position for each player as a double array, compared at each check time set by
     * keepMovingCheckMs.
     */
    private static final ConcurrentHashMap<UUID, double[]> keepMovingLastPos = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<UUID, Long> sizeExpiry  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> drunkExpiry = new ConcurrentHashMap<>();
    private static long drunkEffectMs = 0;

    private static final ConcurrentHashMap<UUID, Long> hotPotatoExpiry  = new ConcurrentHashMap<>();
    private static long hotPotatoCheckMs = 0;

    /**
     * hotPotatoStill tracks per player since when they have stood still. hotPotatoLastPos holds
     * the position used for that comparison.
     */
    private static final ConcurrentHashMap<UUID, Long>     hotPotatoStill   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, double[]> hotPotatoLastPos = new ConcurrentHashMap<>();

    /**
     * Purgatory progress for each player, including the items taken from them. The state lives
     * until the entry is removed.
     */
    private static final ConcurrentHashMap<UUID, PurgatorioState>     purgatorioPlayers      = new ConcurrentHashMap<>();

    /**
     * A concurrent set, so marking the same player twice leaves a single entry.
     */
    private static final Set<UUID> purgatorioPendingKills = ConcurrentHashMap.newKeySet();

    /**
     * A fallback copy of inventory, armor and offhand with its own expiry, kept apart from the
     * purgatory state.
     */
    private static final ConcurrentHashMap<UUID, PurgatorioEmergency> purgatorioEmergencies  = new ConcurrentHashMap<>();

    /**
     * Stored inventory for each player, with eventEmergencyExpiry giving how long it is kept.
     */
    private static final ConcurrentHashMap<UUID, ItemStack[]> eventEmergencyInv    = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long>         eventEmergencyExpiry = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<UUID, Long>     floorIsLavaExpiry  = new ConcurrentHashMap<>();

    /**
     * The last block position seen for each player under floor-is-lava, used to detect moving onto
     * a new block.
     */
    private static final ConcurrentHashMap<UUID, BlockPos> floorIsLavaLastPos = new ConcurrentHashMap<>();
    /**
     * Each entry keeps the replaced BlockState and both a place time and a remove time, so the
     * original block can be restored.
     */
    private static final List<LavaBlock>                   activeLavaBlocks   = new ArrayList<>();

    private static final ConcurrentHashMap<UUID, long[]> flyTimers = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<UUID, long[]> regenBlocked = new ConcurrentHashMap<>();

    /**
     * Return points that hold position, yaw and pitch, paired with an expiry after which the
     * player is sent back.
     */
    private static final ConcurrentLinkedQueue<DimReturnEntry> pendingDimReturn = new ConcurrentLinkedQueue<>();

    private static final ConcurrentHashMap<UUID, long[]> xrayTimers = new ConcurrentHashMap<>();

    /**
     * Cobweb positions grouped per placement. The whole list for a placement shares one expiry.
     */
    private static final ConcurrentLinkedQueue<WebEntry> pendingWebCleanup = new ConcurrentLinkedQueue<>();

    private static final ConcurrentLinkedQueue<LavaEntry> pendingLavaCleanup = new ConcurrentLinkedQueue<>();

    /**
     * A single expiry value with a tick counter, so the disco effect is server-wide rather than
     * per player.
     */
    private static volatile long discoExpiry = 0;
    private static int discoTick = 0;

    private static volatile long fastTimeExpiry = 0;
    private static volatile long tntRainExpiry  = 0;

    // Initial values for the remaining event state and the lookup tables
    static {
        tntRainTick = 0;
        anvilRainExpiry = 0L;
        anvilRainTick = 0;
        apocalypseExpiry = 0L;
        apocalypseTick = 0;
        apocalypseUsername = "";
        arrowRainExpiry = 0L;
        arrowRainTick = 0;
        lightningStormCount = 0;
        lightningStormTick = 0;
        scavaExpiry = 0L;
        actionbarTick = 0;
        autoEventTick = 0;
        autoBackupInv = null;
        autoBackupTime = 0L;
        autoBackupNextTick = 0;
        twitchBossBar = null;
        pendingBossBarText = null;
        // Mineral weights sum to 40+30+25+15+12+10+7+3+1 = 143. Coal holds 40 of those shares and
        // netherite holds 1. The third field is the Italian display name.
        MINERALS = new MineralEntry[]{
            new MineralEntry(Items.COAL,            40, "Carbone"),
            new MineralEntry(Items.IRON_INGOT,      30, "Ferro"),
            new MineralEntry(Items.COPPER_INGOT,    25, "Rame"),
            new MineralEntry(Items.GOLD_INGOT,      15, "Oro"),
            new MineralEntry(Items.LAPIS_LAZULI,    12, "Lapislazzuli"),
            new MineralEntry(Items.REDSTONE,        10, "Redstone"),
            new MineralEntry(Items.EMERALD,          7, "Smeraldo"),
            new MineralEntry(Items.DIAMOND,          3, "Diamante"),
            new MineralEntry(Items.NETHERITE_INGOT,  1, "Netherite")
        };
        // A mutable HashMap refilled by loadDurabilityConfig in the constructor.
        customDurability = new HashMap<>();
        durabilityTickCount = 0;
        // Five mob types, and RANDOM_MOBS below lists fifteen. Code that picks from either must
        // stay within the array length.
        BABY_MOBS = new EntityType[]{
            EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER,
            EntityType.PIGLIN
        };
        RANDOM_MOBS = new EntityType[]{
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER,
            EntityType.WITCH, EntityType.PILLAGER, EntityType.HUSK, EntityType.STRAY, EntityType.DROWNED,
            EntityType.ENDERMAN, EntityType.CAVE_SPIDER, EntityType.PHANTOM, EntityType.SLIME,
            EntityType.SILVERFISH, EntityType.VINDICATOR
        };
        // The order is feet, legs, chest, head, which is bottom to top.
        INV_ARMOR_SLOTS = new EquipmentSlot[]{
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
        };
        // Ten stained glass colours used when building elytra rings.
        ELYTRA_RING_BLOCKS = new Block[]{
            Blocks.LIME_STAINED_GLASS, Blocks.CYAN_STAINED_GLASS,
            Blocks.BLUE_STAINED_GLASS, Blocks.PURPLE_STAINED_GLASS, Blocks.MAGENTA_STAINED_GLASS,
            Blocks.PINK_STAINED_GLASS, Blocks.RED_STAINED_GLASS, Blocks.ORANGE_STAINED_GLASS,
            Blocks.YELLOW_STAINED_GLASS, Blocks.GREEN_STAINED_GLASS
        };
    }

    /**
     * The fields are the level, the placed block positions and the expiry.
     */
    private record PrisonEntry(ServerLevel world, List<BlockPos> blocks, long expiry) {}
    private record EscortMission(UUID villagerUUID, BlockPos targetPos, long expiry, String username) {}
    private record ChestHuntMission(ServerLevel world, BlockPos chestPos, long expiry, String gifter) {}
    private record TreasureMission(ServerLevel world, BlockPos chestPos, long expiry, String username) {}
    private record TimeBomb(long startMs, String username) {}
    private record LotteryEntry(String label, int weight) {}
    private record SubEvent(String username, String type, int months, String recipient, String tier,
                             String rewardCmds, int giftCount) {}
    private record DelayedApocalypse(long triggerAtMs, String username) {}
    private record DelayedMeteor(long triggerAtMs, String username) {}
    /**
     * The outcome is stored when the spin is created, so the result is fixed before the reveal
     * time.
     */
    private record RouletteSpin(long revealAtMs, String username, int outcome) {}
    /**
     * A maze mission with its player, world, origin, the N and totalSize values, expiry, gifter
     * and exit position.
     */
    private record MazeMission(UUID playerUUID, ServerLevel world,
                                BlockPos origin, int N, int totalSize,
                                long expiry, String gifter,
                                BlockPos exitPos) {}
    /**
     * Holds everything needed to put the player back at their old position and facing.
     */
    private record DimReturnEntry(UUID playerUUID, ServerLevel world, double x, double y, double z, float yaw, float pitch, long expiry) {}
    private record WebEntry(ServerLevel world, List<BlockPos> positions, long expiry) {}
    private record LavaEntry(ServerLevel world, BlockPos pos, long expiry) {}

    /**
     * Mutable per-player purgatory state. The phase starts at 1, and choiceMap starts as {1, 2,
     * 3}. The saved inventory, armor and offhand hold what the player carried.
     */
    private static final class PurgatorioState {
        int phase = 1;
        BlockPos pos1, pos2, pos3;
        ServerLevel world;
        Set<BlockPos> placed = ConcurrentHashMap.newKeySet();
        List<ItemStack> savedInv   = new ArrayList<>();
        List<ItemStack> savedArmor = new ArrayList<>();
        ItemStack savedOffhand = ItemStack.EMPTY;
        long expiry;
        /**
         * Zero means no chest opening has been recorded yet.
         */
        long chestOpenMs = 0L;
        int[] choiceMap = {1, 2, 3};
        /**
         * Zero means nothing is selected yet, since the choices in choiceMap start at 1.
         */
        int selectedChoice = 0;
    }

    /**
     * A separate holder with inventory, armor, offhand and an expiry, but without the phase or
     * positions of PurgatorioState.
     */
    private static final class PurgatorioEmergency {
        List<ItemStack> inv   = new ArrayList<>();
        List<ItemStack> armor = new ArrayList<>();
        ItemStack offhand = ItemStack.EMPTY;
        long expiry;
    }

    /**
     * The record keeps the original block state so it can be put back at removeAtMs.
     */
    private record LavaBlock(BlockPos pos, BlockState original, long placeAtMs, long removeAtMs) {}

    // Backup interval from the "backup_interval" cooldown (seconds), at least one minute
    private static int autoBackupIntervalTicks() {
        int sec = TwitchIRCClient.COOLDOWNS.getOrDefault("backup_interval", 600).intValue();
        // With the default 600 seconds this gives 600 × 20 = 12000 ticks. A setting of 30 seconds
        // gives 600 ticks, which is raised to the 1200-tick floor. An int overflow from a huge
        // setting turns negative and also falls back to 1200.
        return Math.max(1200, sec * 20);
    }

    /**
     * One weighted entry in the MINERALS table, pairing an item, its weight and its display name.
     */
    private record MineralEntry(Item item, int weight, String name) {}

    public PeldaLin(IEventBus modEventBus) {
        // Installed before anything else, so later constructor steps can already log to the
        // session log.
        SessionLog.install();
        // Each registry is attached to the mod bus here, inside the constructor, so its entries
        // are added during the registration phase.
        SOUNDS.register(modEventBus);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
        ModConfig config = ModConfig.load();
        // Kept in a static field for use outside the constructor.
        currentConfig = config;
        twitchChannel = config.getChannel();
        extractBundledImages();
        loadDurabilityConfig();
        TwitchIRCClient.loadCooldownConfig();
        SpotifyManager.init();
        // Written only after the config, durability and cooldown settings have loaded.
        SessionLog.writeHeaderNow();
        subRewardCommands = config.getSubCommands();
        // With an invalid config, no Twitch thread starts and setupNeeded is raised instead.
        if (config.isValid()) {
            TwitchTokenManager tokenManager = new TwitchTokenManager(config);
            // Token setup and the IRC connection run off the main thread
            Thread setupThread = new Thread(() -> {
                try {
                    // The tokens are initialized before the client is built, so the client gets a
                    // ready token manager. If this throws, only the message is logged and no IRC
                    // thread starts.
                    tokenManager.initialize();
                    TwitchIRCClient client = new TwitchIRCClient(config, tokenManager);
                    Thread ircThread = new Thread(client, "TwitchIRC");
                    // setDaemon has to come before start, or Thread throws
                    // IllegalThreadStateException. A daemon thread does not keep the JVM alive at
                    // shutdown.
                    ircThread.setDaemon(true);
                    ircThread.start();
                } catch (Exception e) {
                    LOGGER.error("[PeldaLin] Errore inizializzazione Twitch: {}", e.getMessage());
                }
            }, "TwitchSetup");
            // Also a daemon thread, so setup does not block the JVM from exiting.
            setupThread.setDaemon(true);
            setupThread.start();
        } else {
            LOGGER.warn("[PeldaLin] Config non valida - verra mostrato il wizard di setup.");
            setupNeeded = true;
        }
        // Runs in both config branches, so this instance's game-event handlers are registered even
        // while setup is still needed.
        NeoForge.EVENT_BUS.register(this);
    }

}
