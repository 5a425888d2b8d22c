/*
 * Registers the mod's blocks, items, block entity types, menu types, sound and creative tab
 * through NeoForge DeferredRegisters, each entry held as a DeferredHolder whose get() resolves
 * only after its registry event has run. Block items and block entity types look up their blocks
 * inside suppliers because the block registry is filled before the item and block entity type
 * registries. Below the registrations sit static fields shared across threads: volatile viewer and
 * music state, a music request deque, atomic flags and many lock-free queues through which one
 * thread can hand work to another.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader builds this class as the mod entry point for the id given here, which is also the
 * namespace every DeferredRegister below uses, so each entry's full id reads as peldalin:name.
 */
@Mod("peldalin")
public class PeldaLin {

    public static final String MOD_ID = "PeldaLin";
    /**
     * LogUtils.getLogger() names the logger after the calling class, so every use of this shared
     * static logs under PeldaLin.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // ── Sound Events ──────────────────────────────────────────────────────
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "peldalin");

    // Suono del blocco marty_block
    public static final DeferredHolder<SoundEvent, SoundEvent> MARTY_BLOCK_SOUND = SOUNDS.register(
            "marty_block", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("peldalin", "marty_block"))
    );

    // ── Registri generali ─────────────────────────────────────────────────
    public static final DeferredRegister<Block>                BLOCKS              = DeferredRegister.create(BuiltInRegistries.BLOCK,               "peldalin");
    /**
     * Block items go here and not in BLOCKS, so each block below needs one entry in each register,
     * usually under the same path.
     */
    public static final DeferredRegister<Item>                 ITEMS               = DeferredRegister.create(BuiltInRegistries.ITEM,                "peldalin");
    public static final DeferredRegister<BlockEntityType<?>>   BLOCK_ENTITY_TYPES  = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE,  "peldalin");
    /**
     * Unlike the others, this register is built from a registry key rather than a registry object,
     * which DeferredRegister.create accepts in either form.
     */
    public static final DeferredRegister<CreativeModeTab>      CREATIVE_TABS       = DeferredRegister.create(Registries.CREATIVE_MODE_TAB,          "peldalin");

    // ── Blocchi ───────────────────────────────────────────────────────────
    public static final DeferredHolder<Block, Block> MARTY_BLOCK = BLOCKS.register("marty_block",
            () -> new MartyBlock(BlockBehaviour.Properties.of()
                    .strength(2.0f, 6.0f).lightLevel(s -> 7).sound(SoundType.AMETHYST)));

    /**
     * The block lookup happens inside the supplier; calling MARTY_BLOCK.get() at class load would
     * throw, because the holder is not yet bound.
     */
    public static final DeferredHolder<Item, Item> MARTY_BLOCK_ITEM = ITEMS.register("marty_block",
            () -> new BlockItem(MARTY_BLOCK.get(), new Item.Properties()));

    /**
     * Typing the holder as ViewerCountBlock lets callers get the subclass without a cast, and
     * noOcclusion stops the block from hiding its neighbours' faces, which a model smaller than a
     * full cube needs.
     */
    public static final DeferredHolder<Block, ViewerCountBlock> VIEWER_COUNT_BLOCK = BLOCKS.register("viewer_count_block",
            () -> new ViewerCountBlock(BlockBehaviour.Properties.of()
                    .strength(1.5f, 6.0f).lightLevel(s -> 4).sound(SoundType.METAL).noOcclusion()));

    /**
     * Same deferred lookup as the other block items: the supplier runs during item registration,
     * when the block holder is already bound.
     */
    public static final DeferredHolder<Item, Item> VIEWER_COUNT_BLOCK_ITEM = ITEMS.register("viewer_count_block",
            () -> new BlockItem(VIEWER_COUNT_BLOCK.get(), new Item.Properties()));

    /**
     * A block entity type is only valid in the blocks listed in of(...), so placing
     * ViewerCountBlockEntity anywhere but in VIEWER_COUNT_BLOCK is refused by the game.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ViewerCountBlockEntity>> VIEWER_COUNT_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("viewer_count_block",
                    () -> BlockEntityType.Builder.of(ViewerCountBlockEntity::new, VIEWER_COUNT_BLOCK.get()).build(null));

    // ── Stream Preview Block ──────────────────────────────────────────────
    public static final DeferredHolder<Block, StreamPreviewBlock> STREAM_PREVIEW_BLOCK =
            BLOCKS.register("stream_preview_block",
                    () -> new StreamPreviewBlock(BlockBehaviour.Properties.of()
                            .strength(1.5f, 6.0f).sound(SoundType.METAL).noOcclusion()));

    /**
     * Registered under the same path as its block so the item and the block share the id
     * peldalin:stream_preview_block.
     */
    public static final DeferredHolder<Item, Item> STREAM_PREVIEW_BLOCK_ITEM = ITEMS.register("stream_preview_block",
            () -> new BlockItem(STREAM_PREVIEW_BLOCK.get(), new Item.Properties()));

    /**
     * Ties StreamPreviewBlockEntity to STREAM_PREVIEW_BLOCK alone; the block must register before
     * this supplier runs, which the registry order ensures.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StreamPreviewBlockEntity>> STREAM_PREVIEW_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("stream_preview_block",
                    () -> BlockEntityType.Builder.of(StreamPreviewBlockEntity::new, STREAM_PREVIEW_BLOCK.get()).build(null));

    // ── Clock Block ───────────────────────────────────────────────────────
    public static final DeferredHolder<Block, ClockBlock> CLOCK_BLOCK =
            BLOCKS.register("clock_block",
                    () -> new ClockBlock(BlockBehaviour.Properties.of()
                            .strength(1.5f, 6.0f).sound(SoundType.METAL).noOcclusion()));

    /**
     * Item form of CLOCK_BLOCK, resolved lazily like the other block items.
     */
    public static final DeferredHolder<Item, Item> CLOCK_BLOCK_ITEM = ITEMS.register("clock_block",
            () -> new BlockItem(CLOCK_BLOCK.get(), new Item.Properties()));

    /**
     * ClockBlockEntity::new is the factory the game calls whenever a clock block's entity is
     * created or loaded from disk.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ClockBlockEntity>> CLOCK_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("clock_block",
                    () -> BlockEntityType.Builder.of(ClockBlockEntity::new, CLOCK_BLOCK.get()).build(null));

    // ── Gem Forge Block ────────────────────────────────────────────────────
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(BuiltInRegistries.MENU, "peldalin");

    /**
     * requiresCorrectToolForDrops makes the block drop nothing when broken without a suitable
     * tool; strength 2.5 is hardness and 6.0 is blast resistance.
     */
    public static final DeferredHolder<Block, GemForgeBlock> GEM_FORGE_BLOCK =
            BLOCKS.register("gem_forge_block",
                    () -> new GemForgeBlock(BlockBehaviour.Properties.of()
                            .strength(2.5f, 6.0f).sound(SoundType.STONE).requiresCorrectToolForDrops()));

    /**
     * Item form of GEM_FORGE_BLOCK, placed through BlockItem's normal placement logic.
     */
    public static final DeferredHolder<Item, Item> GEM_FORGE_BLOCK_ITEM = ITEMS.register("gem_forge_block",
            () -> new BlockItem(GEM_FORGE_BLOCK.get(), new Item.Properties()));

    /**
     * Valid only inside GEM_FORGE_BLOCK, so the forge's entity cannot exist in any other block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GemForgeBlockEntity>> GEM_FORGE_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("gem_forge_block",
                    () -> BlockEntityType.Builder.of(GemForgeBlockEntity::new, GEM_FORGE_BLOCK.get()).build(null));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives the
     * extra buffer the server sends when opening, so GemForgeMenu::new must accept that buffer as
     * its third argument.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GemForgeMenu>> GEM_FORGE_MENU_TYPE =
            MENU_TYPES.register("gem_forge_menu",
                    () -> IMenuTypeExtension.create(GemForgeMenu::new));

    /**
     * The bare constructor reference works as the supplier only because GemForgeBookItem has a
     * no-argument constructor that sets its own properties.
     */
    public static final DeferredHolder<Item, GemForgeBookItem> GEM_FORGE_BOOK =
            ITEMS.register("gem_forge_book", GemForgeBookItem::new);

    /**
     * Like the book, BackpackItem builds its own properties, so nothing is configured at this
     * registration.
     */
    public static final DeferredHolder<Item, BackpackItem> BACKPACK =
            ITEMS.register("backpack", BackpackItem::new);

    /**
     * Opened with extra client data in the same way as the gem forge menu, so BackpackMenu::new
     * must take the buffer argument too.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BackpackMenu>> BACKPACK_MENU_TYPE =
            MENU_TYPES.register("backpack_menu",
                    () -> IMenuTypeExtension.create(BackpackMenu::new));

    /**
     * The block class supplies its own properties through a no-argument constructor, unlike the
     * blocks above, which receive theirs here.
     */
    public static final DeferredHolder<Block, SpotifyJukeboxBlock> SPOTIFY_JUKEBOX_BLOCK =
            BLOCKS.register("spotify_jukebox", SpotifyJukeboxBlock::new);

    /**
     * Item form of the jukebox block, registered under the same path spotify_jukebox.
     */
    public static final DeferredHolder<Item, Item> SPOTIFY_JUKEBOX_BLOCK_ITEM =
            ITEMS.register("spotify_jukebox",
                    () -> new BlockItem(SPOTIFY_JUKEBOX_BLOCK.get(), new Item.Properties()));

    /**
     * Binds SpotifyJukeboxBlockEntity to the jukebox block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpotifyJukeboxBlockEntity>> SPOTIFY_JUKEBOX_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("spotify_jukebox",
                    () -> BlockEntityType.Builder.of(SpotifyJukeboxBlockEntity::new, SPOTIFY_JUKEBOX_BLOCK.get()).build(null));

    /**
     * The field name and the registry path differ; the path chat_display_block is what saved
     * worlds store, so changing that string orphans blocks already placed, while the field can be
     * renamed freely.
     */
    public static final DeferredHolder<Block, TwitchChatBlock> TWITCH_CHAT_BLOCK =
            BLOCKS.register("chat_display_block",
                    () -> new TwitchChatBlock(BlockBehaviour.Properties.of()
                            .strength(1.5f, 6.0f).lightLevel(s -> 3).sound(SoundType.METAL).noOcclusion()));

    /**
     * Uses the same path as the block, keeping item and block ids paired.
     */
    public static final DeferredHolder<Item, Item> TWITCH_CHAT_BLOCK_ITEM =
            ITEMS.register("chat_display_block",
                    () -> new BlockItem(TWITCH_CHAT_BLOCK.get(), new Item.Properties()));

    /**
     * The block entity type also takes the path chat_display_block and is valid only inside
     * TWITCH_CHAT_BLOCK.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TwitchChatBlockEntity>> TWITCH_CHAT_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("chat_display_block",
                    () -> BlockEntityType.Builder.of(TwitchChatBlockEntity::new, TWITCH_CHAT_BLOCK.get()).build(null));

    // ── Gemme ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, GemItem> GEM_NERA       = ITEMS.register("gem_nera",       () -> new GemItem(GemType.NERA));
    /**
     * Each gem is a separate item bound to one GemType constant; getGemItem below must stay in
     * step with this list.
     */
    public static final DeferredHolder<Item, GemItem> GEM_RAME       = ITEMS.register("gem_rame",       () -> new GemItem(GemType.RAME));
    public static final DeferredHolder<Item, GemItem> GEM_FERROSA    = ITEMS.register("gem_ferrosa",    () -> new GemItem(GemType.FERROSA));
    public static final DeferredHolder<Item, GemItem> GEM_DORATA     = ITEMS.register("gem_dorata",     () -> new GemItem(GemType.DORATA));
    public static final DeferredHolder<Item, GemItem> GEM_AZZURRA    = ITEMS.register("gem_azzurra",     () -> new GemItem(GemType.AZZURRA));
    public static final DeferredHolder<Item, GemItem> GEM_SMERALDINA = ITEMS.register("gem_smeraldina", () -> new GemItem(GemType.SMERALDINA));
    public static final DeferredHolder<Item, GemItem> GEM_ADAMANTINA = ITEMS.register("gem_adamantina", () -> new GemItem(GemType.ADAMANTINA));
    public static final DeferredHolder<Item, GemItem> GEM_OSCURA     = ITEMS.register("gem_oscura",      () -> new GemItem(GemType.OSCURA));

    /**
     * Maps a GemType to its registered item through the exhaustive switch below, so it works only
     * after item registration; for example, DORATA returns GEM_DORATA.get().
     */
    public static Item getGemItem(GemType type) {
        // With no default branch the compiler insists every GemType constant is covered, so adding
        // a constant fails the build until a case is added here; a null type throws
        // NullPointerException.
        return switch (type) {
            case NERA       -> GEM_NERA.get();
            case RAME       -> GEM_RAME.get();
            case FERROSA    -> GEM_FERROSA.get();
            case DORATA     -> GEM_DORATA.get();
            case AZZURRA    -> GEM_AZZURRA.get();
            case SMERALDINA -> GEM_SMERALDINA.get();
            case ADAMANTINA -> GEM_ADAMANTINA.get();
            case OSCURA     -> GEM_OSCURA.get();
        };
    }

    // ── Tab creativa ──────────────────────────────────────────────────────
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PELDALIN_TAB = CREATIVE_TABS.register(
            "peldalin_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.literal("PeldaLin"))
                    .icon(() -> new ItemStack(VIEWER_COUNT_BLOCK.get()))
                    .displayItems((params, output) -> {
                        // Items appear in the creative tab in exactly the order they are accepted
                        // here, blocks first, then the book, the gems, the backpack and the
                        // remaining block items.
                        output.accept(MARTY_BLOCK_ITEM.get());
                        output.accept(VIEWER_COUNT_BLOCK_ITEM.get());
                        output.accept(STREAM_PREVIEW_BLOCK_ITEM.get());
                        output.accept(CLOCK_BLOCK_ITEM.get());
                        output.accept(GEM_FORGE_BLOCK_ITEM.get());
                        output.accept(GEM_FORGE_BOOK.get());
                        output.accept(GEM_NERA.get());
                        output.accept(GEM_RAME.get());
                        output.accept(GEM_FERROSA.get());
                        output.accept(GEM_DORATA.get());
                        output.accept(GEM_AZZURRA.get());
                        output.accept(GEM_SMERALDINA.get());
                        output.accept(GEM_ADAMANTINA.get());
                        output.accept(GEM_OSCURA.get());
                        // Each accept adds one default stack, and accepting the same item twice
                        // would make the tab builder throw, so every item may appear only once.
                        output.accept(BACKPACK.get());
                        output.accept(SPOTIFY_JUKEBOX_BLOCK_ITEM.get());
                        output.accept(TWITCH_CHAT_BLOCK_ITEM.get());
                    })
                    .build()
    );

    // ── Stato Twitch (volatile = thread-safe) ─────────────────────────────
    public static volatile int    twitchViewerCount   = 0;

    /**
     * Volatile makes each write visible to the next read on any thread, but a read followed by a
     * write is not atomic, so these fields suit single-writer flags and snapshots.
     */
    public static volatile boolean twitchIsOnline     = false;
    public static volatile String  twitchThumbnailUrl = "";
    /**
     * Null means no play request is pending; volatile covers only the array reference, so the
     * array has to be filled before it is assigned and left untouched afterwards.
     */
    public static volatile String[] pendingMusicPlay      = null;
    /**
     * Each of these request flags starts false and carries one pending signal; two sets before one
     * read count as a single request.
     */
    public static volatile boolean pendingMusicStop        = false;
    public static volatile boolean pendingMusicSkip        = false;
    public static volatile boolean pendingMusicQueueClear  = false;
    /**
     * Starts as an empty string rather than null, so it can be shown without a null check.
     */
    public static volatile String  musicCurrentQuery       = "";
    public static volatile String  musicCurrentRequester   = "";
    public static volatile boolean musicCurrentlyPlaying   = false;

    /**
     * Lock-free deque that any thread can add to or take from at either end; poll methods return
     * null when it is empty, and size() walks the whole deque.
     */
    public static final ConcurrentLinkedDeque<String[]> serverMusicQueue = new ConcurrentLinkedDeque<>();
    /**
     * Being atomic, a compareAndSet(false, true) on it succeeds for only one caller until it is
     * set back to false.
     */
    public static final AtomicBoolean songEndHandled = new AtomicBoolean(false);

    /**
     * Private and volatile, so its value can only be changed inside this class, and other threads
     * see each change.
     */
    private static volatile boolean  ircConnected = false;
    private static String            twitchChannel = "";
    /**
     * Null until a config is assigned, so every reader must handle the null case.
     */
    public  static volatile ModConfig currentConfig = null;
    /**
     * False until something sets it; volatile so a change made on one thread is seen on the
     * others.
     */
    public  static volatile boolean   setupNeeded = false;

    // ── Meccanica blocchi extra ───────────────────────────────────────────
    private static final AtomicInteger  blockMultiplier  = new AtomicInteger(0);
    /**
     * Both start at zero and false; the atomic types let a read-and-update, such as getAndSet or
     * incrementAndGet, happen as one step across threads.
     */
    private static final AtomicBoolean  isExtraBreaking  = new AtomicBoolean(false);

    // Comandi a coda
    private static final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Entries are untyped Object arrays, so the code that adds an entry and the code that reads it
     * must agree on element order and types, and a mismatch shows up only as a ClassCastException
     * at runtime.
     */
    private static final ConcurrentLinkedQueue<Object[]> pendingTnt = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Object[]> pendingMobSpawn = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Object[]> pendingTime  = new ConcurrentLinkedQueue<>();
    /**
     * These queues are unbounded and lock-free: offer never blocks, and poll returns null once the
     * queue is empty, so a loop polling until null drains each queue in FIFO order.
     */
    private static final ConcurrentLinkedQueue<String> pendingGift = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSetHP = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSteal = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingVision = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingTP = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFly = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingShuffle = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingEnchant = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLightning = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFire = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingHungry = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLevitate = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingWeb = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingItemDamage = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingAnvil = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLava = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingCreeper = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingHeal = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFeed = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingWeather = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingDisco = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFastTime = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingCurse = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingNausea = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingWeakness = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingDrop = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingKnockback = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSpeed = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingBaby = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingGlowing = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingMiningFat = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingInvisible = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFillSlots = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingTntRain = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingAnvilRain = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSandTrap = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingExplode = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingHorse = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSlimeArmy = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingApocalypse = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingArrowRain = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingBatArmy = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingPhantom = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingWarden = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFirework = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingArmorStrip = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingXray = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingDigDown = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingPotionShower = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLaunch = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSwapDim = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLootDrop = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingInvert = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingHotswap = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingUnenchant = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingDurabilityZero = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingTotem = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLightningStorm = new ConcurrentLinkedQueue<>();
    /**
     * The last queue follows the same rules as the ones above, and entries stay in it until they
     * are polled, since nothing limits its size.
     */
    private static final ConcurrentLinkedQueue<String> pendingHero = new ConcurrentLinkedQueue<>();
}
