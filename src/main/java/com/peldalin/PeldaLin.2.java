package com.peldalin;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

@Mod("peldalin")
public class PeldaLin {
    private static final ConcurrentLinkedQueue<String> pendingFloorIsLava = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingKeepMoving = new ConcurrentLinkedQueue<>();
    // Keep Inventory event
    private static final ConcurrentLinkedQueue<String> pendingKeepInventory = new ConcurrentLinkedQueue<>();
    // Drunk
    private static final ConcurrentLinkedQueue<String> pendingDrunk = new ConcurrentLinkedQueue<>();
    // Hot Potato
    private static final ConcurrentLinkedQueue<String> pendingHotPotato = new ConcurrentLinkedQueue<>();
    // Purgatorio
    private static final ConcurrentLinkedQueue<String> pendingPurgatorio = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingRestorePurgatorio = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingRestoreEvent = new ConcurrentLinkedQueue<>();
    // Bouncy event
    private static final ConcurrentLinkedQueue<String> pendingBouncy = new ConcurrentLinkedQueue<>();
    // Clone Army event
    private static final ConcurrentLinkedQueue<String> pendingCloneArmy = new ConcurrentLinkedQueue<>();

    // Reverse Heal event
    private static final ConcurrentLinkedQueue<String> pendingReverseHeal = new ConcurrentLinkedQueue<>();

    // Scare event
    private static final ConcurrentLinkedQueue<String> pendingScare = new ConcurrentLinkedQueue<>();

    // Lottery event
    private static final ConcurrentLinkedQueue<String> pendingLottery = new ConcurrentLinkedQueue<>();

    // Russian Roulette event
    private static final ConcurrentLinkedQueue<String> pendingRussianRoulette = new ConcurrentLinkedQueue<>();

    // Shrine event
    private static final ConcurrentLinkedQueue<String> pendingShrine = new ConcurrentLinkedQueue<>();

    // Repair event
    private static final ConcurrentLinkedQueue<String> pendingRepair = new ConcurrentLinkedQueue<>();

    // Wolf event
    private static final ConcurrentLinkedQueue<String> pendingWolf = new ConcurrentLinkedQueue<>();

    // VIP event
    private static final ConcurrentLinkedQueue<String> pendingVip = new ConcurrentLinkedQueue<>();

    // Confusion event
    private static final ConcurrentLinkedQueue<String> pendingConfusion = new ConcurrentLinkedQueue<>();

    // Invert Health
    private static final ConcurrentLinkedQueue<String> pendingInvertHealth = new ConcurrentLinkedQueue<>();

    // Cameraman
    private static final ConcurrentLinkedQueue<String> pendingCameraman = new ConcurrentLinkedQueue<>();

    // Time Trial
    private static final ConcurrentLinkedQueue<String> pendingTimeTrial = new ConcurrentLinkedQueue<>();

    // Prison event
    private static final ConcurrentLinkedQueue<String> pendingPrison = new ConcurrentLinkedQueue<>();

    // Overheal
    private static final ConcurrentLinkedQueue<String> pendingOverheal = new ConcurrentLinkedQueue<>();

    // Haste
    private static final ConcurrentLinkedQueue<String> pendingHaste = new ConcurrentLinkedQueue<>();

    // Potion
    private static final ConcurrentLinkedQueue<String> pendingPotion = new ConcurrentLinkedQueue<>();

    // Feast
    private static final ConcurrentLinkedQueue<String> pendingFeast = new ConcurrentLinkedQueue<>();

    // ── PAC-MAN EVENT ─────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingPacman = new ConcurrentLinkedQueue<>();
    private static volatile boolean pacmanActive = false;
    private static volatile long pacmanExpiry = 0L;
    private static volatile long pacmanLastWave = 0L;
    private static volatile String pacmanUsername = null;
    private static final AtomicInteger pacmanKills = new AtomicInteger(0);
    // UUID dei mob spawnati durante l'evento
    private static final Set<java.util.UUID> pacmanMobIds = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<double[]> pacmanDropCleaner = new ConcurrentLinkedQueue<>();
    // Mob types
    private static final net.minecraft.world.entity.EntityType<?>[] PACMAN_MOBS = {
            net.minecraft.world.entity.EntityType.ZOMBIE,
            net.minecraft.world.entity.EntityType.SKELETON,
            net.minecraft.world.entity.EntityType.SPIDER,
            net.minecraft.world.entity.EntityType.CREEPER,
            net.minecraft.world.entity.EntityType.HUSK,
            net.minecraft.world.entity.EntityType.STRAY,
            net.minecraft.world.entity.EntityType.DROWNED,
            net.minecraft.world.entity.EntityType.PILLAGER,
            net.minecraft.world.entity.EntityType.CAVE_SPIDER
    };

    // Time Bomb
    private static final ConcurrentLinkedQueue<String> pendingTimebomb = new ConcurrentLinkedQueue<>();

    // Freeze
    private static final ConcurrentLinkedQueue<String> pendingFreeze = new ConcurrentLinkedQueue<>();

    // Size
    private static final ConcurrentLinkedQueue<String> pendingSize = new ConcurrentLinkedQueue<>();

    // Double or Nothing
    private static final ConcurrentLinkedQueue<String> pendingDoubleOrNothing = new ConcurrentLinkedQueue<>();

    // Golem Army
    private static final ConcurrentLinkedQueue<String> pendingGolem = new ConcurrentLinkedQueue<>();

    // Escort
    private static final ConcurrentLinkedQueue<String> pendingEscort = new ConcurrentLinkedQueue<>();

    // Upgrade / Downgrade
    private static final ConcurrentLinkedQueue<String> pendingUpgrade = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingDowngrade = new ConcurrentLinkedQueue<>();

    // Chest Hunt
    private static final ConcurrentLinkedQueue<String> pendingChestHunt = new ConcurrentLinkedQueue<>();

    // Dizzy
    private static final ConcurrentLinkedQueue<String> pendingDizzy = new ConcurrentLinkedQueue<>();

    // Maze
    private static final ConcurrentLinkedQueue<String> pendingMaze = new ConcurrentLinkedQueue<>();

    // Magnet
    private static final ConcurrentLinkedQueue<String> pendingMagnet = new ConcurrentLinkedQueue<>();

    // Boss Event
    private static final ConcurrentLinkedQueue<String> pendingBossEvent = new ConcurrentLinkedQueue<>();

    // Black Hole
    private static final ConcurrentLinkedQueue<String> pendingBlackHole = new ConcurrentLinkedQueue<>();

    // Roulette Fate
    private static final ConcurrentLinkedQueue<String> pendingRouletteFate = new ConcurrentLinkedQueue<>();

    // Meteor
    private static final ConcurrentLinkedQueue<String> pendingMeteor = new ConcurrentLinkedQueue<>();

    // Treasure
    private static final ConcurrentLinkedQueue<String> pendingTreasure = new ConcurrentLinkedQueue<>();

    // Follow
    private static final ConcurrentLinkedQueue<String> pendingFollow = new ConcurrentLinkedQueue<>();

    // ── PARKOUR EVENT ────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingParkour = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingParkourFF = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSumo = new ConcurrentLinkedQueue<>();

    private static volatile boolean parkourActive = false;
    private static volatile String parkourUsername = null;
    private static volatile boolean parkourNoHungerActive = false;
    private static volatile long parkourNoFallExpiry = 0L;
    private static volatile long parkourImmortalExpiry = 0L;
    private static final int[] MILESTONE_SCORES = { 10, 30, 50, 75, 100, 125, 150, 175, 200 };

    // ── AUTO-EVENTS ───────────────────────────────────────────────────────────
    public static volatile int skipCharges = 0;
    public static volatile String skipPendingCmd = null;
    public static volatile String skipPendingUser = null;
    public static volatile long skipPendingExpiry = 0L;
    public static volatile long postEventLockout = 0L;
    public static final int AUTO_EVENT_INTERVAL_TICKS = 36000; // 30 min
    public static volatile int autoEventNextTick = 0;
    private static volatile int autoEventSavedRemainingTicks = 0;
    private static volatile boolean autoEventWarn5 = false;
    private static volatile boolean autoEventWarn1 = false;
    private static volatile String autoEventChosen = null;
    private static volatile int autoEventCountdownNextTick = 0;
    private static volatile boolean autoEventPendingReset = false;
    public static final String[] AUTO_EVENT_POOL = {
            "parkour", "sumo", "dropper", "spleef", "elytra", "minefield",
            "squidgame", "simon_says", "color_run", "memory",
            "impostor", "labyrinth", "dodgeball", "fallingobj", "snipe"
    };

    // ── SUMO EVENT ────────────────────────────────────────────────────────────────
    public static volatile boolean sumoActive = false;
    private static volatile long sumoLostHeartsExpiry = 0L;
    private static volatile int sumoStartTick = 0;
    private static volatile int sumoRing = 6;
    private static volatile int sumoNextShrinkTick = 0;

    // Posizione fissa dell'arena
    private static final int SUMO_BASE_X = 5500;
    private static final int SUMO_BASE_Z = 5000;
    private static final int SUMO_FLOOR_Y = 64;
    private static final int SUMO_SHRINK_INTERVAL = 360; // 18 secondi

    private static final Set<BlockPos> sumoBlocks = ConcurrentHashMap.newKeySet();
    // Cooldown per giocatore
    public static final ConcurrentHashMap<String, Long> sumoUserCooldowns = new ConcurrentHashMap<>();

    // Posizione di ritorno
    private static ResourceKey<Level> sumoReturnWorld = null;
    private static double sumoReturnX = 0, sumoReturnY = 0, sumoReturnZ = 0;
    private static float sumoReturnYaw = 0, sumoReturnPitch = 0;
    private static final List<MobEffectInstance> sumoSavedEffects = new ArrayList<>();
    private static ItemStack[] sumoSavedInventory = null;

    // ── DROPPER EVENT ─────────────────────────────────────────────────────────────
    private static volatile boolean dropperActive = false;
    private static volatile int dropperStartTick = 0;
    private static volatile int dropperScore = 0;
    private static volatile int dropperNextRing = 0;
    private static volatile long dropperPenaltyExpiry = 0L;

    // 7 anelli
    private static final int[] DROPPER_RING_Y = { 180, 162, 144, 126, 108, 90, 72 };
    private static final int DROPPER_X = 0, DROPPER_Z = 0;

    private static final Set<BlockPos> dropperBlocks = ConcurrentHashMap.newKeySet();
    private static final List<MobEffectInstance> dropperSavedEffects = new ArrayList<>();
    private static ItemStack[] dropperSavedInventory = null;
    private static ResourceKey<Level> dropperReturnWorld = null;
    private static double dropperReturnX = 0, dropperReturnY = 0, dropperReturnZ = 0;
    private static float dropperReturnYaw = 0, dropperReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingDropper = new ConcurrentLinkedQueue<>();

    // ── SPLEEF EVENT ──────────────────────────────────────────────────────────────
    public static volatile boolean spleefActive = false;
    private static volatile int spleefStartTick = 0;
    private static volatile int spleefNextRemovalTick = 0;
    private static volatile boolean spleefGracePeriod = false;
    private static volatile int spleefGraceEndTick = 0;
    private static volatile long spleefNoFallExpiry = 0L;
    private static volatile long spleefPenaltyExpiry = 0L;

    private static final CopyOnWriteArrayList<BlockPos> spleefRemainingBlocks = new CopyOnWriteArrayList<>();
    private static final Set<BlockPos> spleefAllBlocks = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> spleefSavedEffects = new ArrayList<>();
    private static ItemStack[] spleefSavedInventory = null;
    private static ResourceKey<Level> spleefReturnWorld = null;
    private static double spleefReturnX = 0, spleefReturnY = 0, spleefReturnZ = 0;
    private static float spleefReturnYaw = 0, spleefReturnPitch = 0;

    // Ultimo countdown spleef
    private static int spleefLastCountdown = -1;

    // ── IMPOSTOR EVENT ────────────────────────────────────────────────────────────
    public static volatile boolean impostorActive = false;
    private static volatile int impostorEndTick = 0;
    private static volatile java.util.UUID impostorId = null;
    private static final Set<java.util.UUID> impostorSuspects = ConcurrentHashMap.newKeySet();
    private static volatile String impostorUsername = "";

    private static final ConcurrentLinkedQueue<String> pendingImpostor = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingImpostorResult = new ConcurrentLinkedQueue<>();

    private static final ConcurrentLinkedQueue<String> pendingSpleef = new ConcurrentLinkedQueue<>();

    // ── ELYTRA EVENT ──────────────────────────────────────────────────────────────
    private static volatile boolean elytraActive = false;
    private static volatile int elytraEndTick = 0;
    private static volatile int elytraScore = 0;
    private static volatile int elytraAttempts = 0;
    private static volatile long elytraNextWind = 0L;
    private static volatile long elytraNextFallCheck = 0L;
    private static volatile int elytraGlassHits = 0;
    private static volatile long elytraLastGlassHit = 0L;

    private static final Set<BlockPos> elytraBlocks = ConcurrentHashMap.newKeySet();
    private static final List<int[]> elytraRings = new ArrayList<>();

    private static final List<MobEffectInstance> elytraSavedEffects = new ArrayList<>();
    private static ItemStack[] elytraSavedInventory = null;
    private static ResourceKey<Level> elytraReturnWorld = null;
    private static double elytraReturnX = 0, elytraReturnY = 0, elytraReturnZ = 0;
    private static float elytraReturnYaw = 0, elytraReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingElytra = new ConcurrentLinkedQueue<>();

    // ── MINEFIELD EVENT ───────────────────────────────────────────────────────────
    public static volatile boolean minefieldActive = false;
    private static volatile int minefieldEndTick = 0;
    private static volatile int minefieldDeaths = 0;
    private static volatile int minefieldDifficulty = 0;
    private static volatile long minefieldPenaltyExpiry = 0L;

    public static final Set<BlockPos> minefieldTntPositions = ConcurrentHashMap.newKeySet();
    public static final Set<BlockPos> minefieldAllBlocks = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> minefieldSavedEffects = new ArrayList<>();
    private static ItemStack[] minefieldSavedInventory = null;
    private static ResourceKey<Level> minefieldReturnWorld = null;
    private static double minefieldReturnX = 0, minefieldReturnY = 0, minefieldReturnZ = 0;
    private static float minefieldReturnYaw = 0, minefieldReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingMinefield = new ConcurrentLinkedQueue<>();

    // ── SQUID GAME EVENT ──────────────────────────────────────────────────────────
    public static volatile boolean squidgameActive = false;
    private static volatile int squidgameEndTick = 0;
    private static volatile int squidgameAttempts = 5;
    private static volatile long squidgamePenaltyExpiry = 0L;
    private static volatile long squidgameFakeInventoryExpiry = 0L;

    public static final Set<BlockPos> squidgameFragileBlocks = ConcurrentHashMap.newKeySet();
    public static final Set<BlockPos> squidgameAllBlocks = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> squidgameSavedEffects = new ArrayList<>();
    private static ItemStack[] squidgameSavedInventory = null;
    private static ItemStack[] squidgameFakeInventory = null;
    private static ResourceKey<Level> squidgameReturnWorld = null;
    private static double squidgameReturnX = 0, squidgameReturnY = 0, squidgameReturnZ = 0;
    private static float squidgameReturnYaw = 0, squidgameReturnPitch = 0;

    private static volatile long squidgameStartTime = 0L;

    private static final ConcurrentLinkedQueue<String> pendingSquidgame = new ConcurrentLinkedQueue<>();

    // ── SIMON SAYS EVENT ──────────────────────────────────────────────────────────
    private static volatile boolean simonActive = false;
    private static volatile int simonCmdEndTick = 0;
    private static volatile int simonResultEndTick = 0;
    private static volatile long simonPenaltyExpiry = 0L;
    private static volatile int simonRound = 0;
    private static volatile int simonErrors = 0;
    private static volatile String simonCurrentCmd = "";
    private static volatile String simonCurrentText = "";
    private static volatile boolean simonJumped = false;
    private static volatile double simonLastY = 0;
    private static ItemStack simonTargetItem = null;
    private static ItemStack[] simonSavedInventory = null;
    private static ResourceKey<Level> simonReturnWorld = null;
    private static double simonReturnX = 0, simonReturnY = 0, simonReturnZ = 0;
    private static float simonReturnYaw = 0, simonReturnPitch = 0;
    private static final java.util.List<MobEffectInstance> simonSavedEffects = new java.util.ArrayList<>();

    private static final net.minecraft.world.item.Item[] SIMON_ITEMS = {
            Items.DIAMOND_SWORD, Items.DIAMOND_PICKAXE, Items.BREAD,
            Items.GOLD_BLOCK, Items.COMPASS, Items.BOOK,
            Items.BOW, Items.APPLE, Items.DIRT, Items.ARROW,
            Items.CLOCK, Items.EMERALD, Items.COOKED_CHICKEN, Items.OAK_LOG
    };

    private static final ConcurrentLinkedQueue<String> pendingSimon = new ConcurrentLinkedQueue<>();

    // ── COLOR RUN EVENT ───────────────────────────────────────────────────────────
    private static volatile boolean colorRunActive = false;
    private static volatile int colorRunRound = 0;
    private static volatile int colorRunMistakes = 0;
    private static volatile int colorRunCurrentColor = -1;
    private static volatile int colorRunNextCheckTick = 0; // tick del prossimo controllo

    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> colorRunReturnWorld = null;
    private static double colorRunReturnX = 0, colorRunReturnY = 0, colorRunReturnZ = 0;
    private static float colorRunReturnYaw = 0, colorRunReturnPitch = 0;

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> colorRunSavedEffects = new java.util.ArrayList<>();

    // Blocchi dell'arena
    private static final Set<net.minecraft.core.BlockPos> colorRunBlocks = ConcurrentHashMap.newKeySet();

    private static final ConcurrentLinkedQueue<String> pendingColorRun = new ConcurrentLinkedQueue<>();

    // ── MEMORY EVENT ──────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingMemory = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLabyrinth = new ConcurrentLinkedQueue<>();
    private static volatile boolean memoryActive = false;
    private static volatile int memoryStartTick = 0;
    private static volatile int memoryRound = 0;
    private static volatile int memoryLives = 3;
    private static volatile int memoryBestRound = 0;
    private static volatile int memoryPhase = 0;
    private static volatile int memoryShowStep = 0;
    private static volatile boolean memoryGlowOn = false;
    private static volatile int memoryNextActionTick = 0;
    private static volatile int memoryInputStep = 0;
    private static volatile int memoryLastPlatform = -1;
    private static volatile int memoryInputTimeoutTick = 0;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> memoryReturnWorld = null;
    private static double memoryReturnX = 0, memoryReturnY = 0, memoryReturnZ = 0;
    private static float memoryReturnYaw = 0, memoryReturnPitch = 0;

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> memorySavedEffects = new java.util.ArrayList<>();
    private static final java.util.List<Integer> memorySequence = new java.util.ArrayList<>();
    private static final Set<net.minecraft.core.BlockPos> memoryBlocks = ConcurrentHashMap.newKeySet();

    private static final net.minecraft.world.level.block.Block[] MEMORY_PLATFORM_WOOL = {
            Blocks.RED_WOOL, Blocks.YELLOW_WOOL, Blocks.GREEN_WOOL, Blocks.BLUE_WOOL
    };
    private static final String[] MEMORY_PLATFORM_NAMES = {
            "§c§lROSSO", "§e§lGIALLO", "§a§lVERDE", "§9§lBLU"
    };
    private static final int[][] MEMORY_PLATFORM_ORIGINS = {
            { 0 - 5, 0 - 5 }, // rosso nord-ovest
            { 0 - 1, 0 - 5 }, // giallo nord-est
            { 0 - 5, 0 - 1 }, // verde sud-ovest
            { 0 - 1, 0 - 1 } // blu sud-est
    };
    // ── LABYRINTH EVENT ───────────────────────────────────────────────────────────
    private static volatile boolean labyrinthActive = false;
    private static volatile int labyrinthEndTick = 0;
    private static volatile int labyrinthStartTick = 0;
    private static volatile int labyrinthDifficulty = 0; // 0=easy,1=medium,2=hard
    private static final int[] MAZE_DIFF_SIZES = { 12, 24, 36 }; // celle per ogni difficoltà
    private static final int[] MAZE_DIFF_TICKS = { 3600, 6000, 7200 }; // 3min, 5min, 6min
    private static final String[] MAZE_DIFF_NAMES = {
            "§a🟢 FACILE", "§e🟡 MEDIO", "§c🔴 DIFFICILE"
    };

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> labyrinthSavedEffects = new java.util.ArrayList<>();
    private static final Set<net.minecraft.core.BlockPos> labyrinthAllBlocks = ConcurrentHashMap.newKeySet();
    private static int[][] labyrinthGrid = null;
    private static net.minecraft.world.item.ItemStack[] labyrinthSavedInventory = null;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> labyrinthReturnWorld = null;
    private static double labyrinthReturnX = 0, labyrinthReturnY = 0, labyrinthReturnZ = 0;
    private static float labyrinthReturnYaw = 0, labyrinthReturnPitch = 0;

    // Maze geometry (dynamic per difficulty)
    private static volatile int MAZE_ROWS = 12, MAZE_COLS = 12;
    private static final int MAZE_OX = 0, MAZE_OZ = 0;
    private static final int MAZE_FLOOR_Y = 64, MAZE_WALL_TOP = 67;
    private static volatile int MAZE_END_X = 23, MAZE_END_Z = 23;

    // ── DODGEBALL EVENT ───────────────────────────────────────────────────────────
    static volatile boolean dodgeballActive = false;
    private static volatile int dodgeballStartTick = 0;
    static volatile int dodgeballEndTick = 0;
    static volatile int dodgeballNextArrowTick = 0;
    private static final java.util.Set<net.minecraft.core.BlockPos> dodgeballAllBlocks = ConcurrentHashMap.newKeySet();
    private static net.minecraft.world.item.ItemStack[] dodgeballSavedInventory = null;
    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> dodgeballSavedEffects = new java.util.ArrayList<>();
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dodgeballReturnWorld = null;
    private static double dodgeballReturnX = 0, dodgeballReturnY = 0, dodgeballReturnZ = 0;
    private static float dodgeballReturnYaw = 0, dodgeballReturnPitch = 0;
    private static final ConcurrentLinkedQueue<String> pendingDodgeball = new ConcurrentLinkedQueue<>();

    // ── FALLING OBJECTS EVENT ─────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingFallingObj = new ConcurrentLinkedQueue<>();
    static volatile boolean fallingObjActive = false;
    private static volatile int fallingObjStartTick = 0;
    private static volatile int fallingObjEndTick = 0;
    private static volatile int fallingObjScore = 0;
    private static volatile int fallingObjNextSpawnTick = 0;

}
