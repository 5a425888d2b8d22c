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

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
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
     *
     * Shared logger; onPlayerRespawn writes to it when a temporary keep-inventory is used up.
     *
     * Every message this class logs starts with "[PeldaLin]", so one filter on that prefix finds
     * all of them.
     *
     * Shared logger. Only the first few schedule methods write to it, so most requests leave no
     * log line at all.
     *
     * Shared logger, written to by scheduleRandom when a random effect is run.
     *
     * One logger shared by every static method in the class, used for arena build and match-end
     * summaries.
     *
     * Shared by every helper below; file, codec and restore failures are logged here instead of
     * being thrown to the caller.
     *
     * Shared by all games here, for both the event log and error reports such as a missing
     * dimension.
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
    /** Blocco speciale: resistenza 2, blast resistance 6, luce 7 */
    public static final DeferredHolder<Block, Block> MARTY_BLOCK = BLOCKS.register("marty_block",
            () -> new MartyBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).lightLevel(state -> 7)
            .sound(SoundType.AMETHYST)));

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
     * Comma-separated names of the players online, read by the IRC thread to check a chat
     * command's target and to answer !players; "" matches nobody.
     */
    public static volatile String  onlinePlayerNames  = "";
    /**
     * Id of the day's mutation (lang keys mutation.peldalin.<id>.name/.desc) shown by !mutazione;
     * -1 = none drawn yet. Mutation 9 cuts the chat cooldowns by a quarter.
     */
    public static volatile int     dailyMutation      = -1;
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
    // ─── Music Sync ───
    /**
     * Login sync sends the current track only when this is non-empty and musicCurrentlyPlaying is
     * true, so clearing either one stops new players from receiving it.
     *
     * Starts as an empty string rather than null, so it can be shown without a null check.
     *
     * Query corrente in riproduzione
     */
    public static volatile String musicCurrentQuery = "";  // query attualmente in riproduzione
    /** Chi ha richiesto la canzone corrente */
    public static volatile String musicCurrentRequester = "";
    /**
     * Set to true when a song starts (a !play with nothing playing, a skip, or the song-ended
     * handler's next song), and cleared with the query and requester when the music stops or the
     * queue runs out.
     */
    public static volatile boolean musicCurrentlyPlaying = false;

    /**
     * Each entry is a pair: index 0 goes out as the second MusicSyncPacket argument and index 1 as
     * the third, in the same order as the PLAY packet's query and requester.
     *
     * Lock-free deque that any thread can add to or take from at either end; poll methods return
     * null when it is empty, and size() walks the whole deque.
     *
     * Coda musicale globale — condivisa tra tutti i player.
     *  Ogni voce è [query, requester]. Auto-advance quando SongEndedPacket arriva.
     */
    public static final ConcurrentLinkedDeque<String[]> serverMusicQueue = new ConcurrentLinkedDeque<>();
    /**
     * Previene il doppio auto-advance: impostato a true dal primo SongEndedPacket,
     *  resettato a false quando inizia una nuova canzone.
     *
     * Being atomic, a compareAndSet(false, true) on it succeeds for only one caller until it is
     * set back to false.
     */
    public static final AtomicBoolean songEndHandled = new AtomicBoolean(false);

    /**
     * Written only through setIrcConnected; volatile so a write made on a background thread is
     * seen by other threads.
     *
     * Private and volatile, so its value can only be changed inside this class, and other threads
     * see each change.
     *
     * Together with twitchChannel, chooses the Twitch status message a player sees on login.
     */
    private static volatile boolean ircConnected = false;
    /**
     * Stays the empty string until startTwitchAfterSetup copies the channel from the config;
     * getChannel returns it as is.
     */
    private static String twitchChannel = "";
    // Stato setup
    /**
     * Null until a config is assigned, so every reader must handle the null case.
     */
    public  static volatile ModConfig currentConfig = null;
    /**
     * startTwitchAfterSetup clears this flag and sets currentConfig, and the reauth and bot
     * methods return early while currentConfig is still null.
     *
     * False until something sets it; volatile so a change made on one thread is seen on the
     * others.
     *
     * When true and Twitch is not connected, login sends no Twitch message at all instead of the
     * "connecting" notice.
     */
    public static volatile boolean    setupNeeded  = false;

    // ── Meccanica blocchi extra ───────────────────────────────────────────
    private static final AtomicInteger blockMultiplier = new AtomicInteger(0);
    /**
     * blockMultiplier caps how many extra blocks one break removes, and zero or less switches the
     * breaker off. isExtraBreaking is true only while onBlockBreak is destroying those extra
     * blocks.
     *
     * Both start at zero and false; the atomic types let a read-and-update, such as getAndSet or
     * incrementAndGet, happen as one step across threads.
     */
    private static final AtomicBoolean isExtraBreaking = new AtomicBoolean(false);

    // Comandi a coda
    // ── Messaggi da inviare ai giocatori ──────────────────────────────────────
    /**
     * Filled by addMessage; the concurrent queue lets callers on any thread add without locking.
     */
    private static final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    // ── Spawn TNT pendente — [quantita, username] ─────────────────────────────
    /**
     * Entries are untyped Object arrays, so the code that adds an entry and the code that reads it
     * must agree on element order and types, and a mismatch shows up only as a ClassCastException
     * at runtime.
     */
    private static final ConcurrentLinkedQueue<Object[]> pendingTnt = new ConcurrentLinkedQueue<>();
    // Coda mob spawn pendenti (count, username)
    private static final ConcurrentLinkedQueue<Object[]> pendingMobSpawn = new ConcurrentLinkedQueue<>();
    // Coda time change pendenti (time, username, label)
    private static final ConcurrentLinkedQueue<Object[]> pendingTime = new ConcurrentLinkedQueue<>();
    // Coda gift pendenti
    /**
     * These queues are unbounded and lock-free: offer never blocks, and poll returns null once the
     * queue is empty, so a loop polling until null drains each queue in FIFO order.
     */
    private static final ConcurrentLinkedQueue<String> pendingGift = new ConcurrentLinkedQueue<>();
    /**
     * Like the gift queue, these hold only the username, one entry per request. The same user
     * asking twice gives two entries. ConcurrentLinkedQueue is unbounded and non-blocking, so add
     * never waits and never fails for lack of capacity.
     */
    private static final ConcurrentLinkedQueue<String>   pendingSetHP      = new ConcurrentLinkedQueue<>();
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
    private static final ConcurrentLinkedQueue<String> pendingFloorIsLava = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingKeepMoving = new ConcurrentLinkedQueue<>();
    // Keep Inventory event
    private static final ConcurrentLinkedQueue<String> pendingKeepInventory = new ConcurrentLinkedQueue<>();
    // Drunk
    private static final ConcurrentLinkedQueue<String> pendingDrunk = new ConcurrentLinkedQueue<>();
    // Hot Potato
    private static final ConcurrentLinkedQueue<String> pendingHotPotato = new ConcurrentLinkedQueue<>();
    // ── Purgatorio ────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingPurgatorio = new ConcurrentLinkedQueue<>();
    /**
     * The three queues only receive usernames from the public schedule methods; concurrent queues
     * let any thread append without locking.
     */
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
    /**
     * Volatile so that a change made outside the event thread is seen by the next damage or death
     * event; while false, onLivingDeath does nothing and the Pacman fire rule is skipped.
     */
    private static volatile boolean pacmanActive = false;
    private static volatile long pacmanExpiry = 0L;
    private static volatile long pacmanLastWave = 0L;
    private static volatile String pacmanUsername = null;
    /**
     * Atomic counter of Pacman mobs killed by a player; reset when a game starts.
     */
    private static final java.util.concurrent.atomic.AtomicInteger pacmanKills = new java.util.concurrent.atomic.AtomicInteger(0);
    // UUID dei mob spawnati durante l'evento
    /**
     * Concurrent set of UUIDs of the mobs that belong to the Pacman game; an entity whose UUID is
     * not here is ignored by both Pacman rules.
     */
    private static final java.util.Set<java.util.UUID> pacmanMobIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Each entry is a three-element array {x, y, z} holding the position where a tracked Pacman
     * mob died.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<double[]> pacmanDropCleaner = new java.util.concurrent.ConcurrentLinkedQueue<>();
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

    // Super (!super dei sub)
    private static final ConcurrentLinkedQueue<String> pendingSuper = new ConcurrentLinkedQueue<>();

    // Raid invasion: {raider, viewers}
    private static final ConcurrentLinkedQueue<Object[]> pendingRaidInvasion = new ConcurrentLinkedQueue<>();

    // Swap: {username, name1, name2}; either name may be null
    private static final ConcurrentLinkedQueue<String[]> pendingSwap = new ConcurrentLinkedQueue<>();

    // Vampire, Glass Cannon, Gravity, Gamble, Roulette Inventory, Feed Pet, Lucky Block,
    // Earthquake, Quicksand, Juggernaut, Butterfingers
    private static final ConcurrentLinkedQueue<String> pendingVampire = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingGlassCannon = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingGravity = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingGamble = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingRouletteInventory = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingFeedPet = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLuckyBlock = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingEarthquake = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingQuicksand = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingJuggernaut = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingButterfingers = new ConcurrentLinkedQueue<>();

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
   // ── Parkour FF ────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingParkourFF = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingSumo = new ConcurrentLinkedQueue<>();

    // ── Eventi mini-game ──────────────────────────────────────────────────────
    /**
     * Gates the ff command. While it is false, no surrender request is ever queued.
     */
    private static volatile boolean parkourActive   = false; // parkour
    private static volatile String parkourUsername = null;
    // ── PARKOUR: buff esclusivi da score alto ────────────────────────────
    /**
     * Global rather than per-player, so any one player's death clears it for everyone.
     */
    private static volatile boolean parkourNoHungerActive = false;
    // ms: nessun fall damage
    /**
     * Buff expiry times are absolute milliseconds on the same clock as tickTimeMs; a buff counts
     * as active while tickTimeMs is below the stored value, so the initial 0L reads as already
     * expired.
     *
     * Compared against tickTimeMs with a strict greater-than, so a value of 0 turns the protection
     * off once the clock is at or above zero.
     */
    private static volatile long parkourNoFallExpiry = 0L;
    // ms: nessun danno
    private static volatile long parkourImmortalExpiry = 0L;
    private static final int[] MILESTONE_SCORES = { 10, 30, 50, 75, 100, 125, 150, 175, 200 };

    // ── Skip charges (guadagnate vincendo minigiochi) ─────────────────────────
    /**
     * Global pool of skip charges. Elytra scores of 5 and above add to it, and so do color runs
     * with fewer than 5 mistakes.
     *
     * Cariche skip disponibili.
     *
     * One counter for the whole server, not per player: every spleef and parkour reward adds to
     * the same pool.
     *
     * Skip charges: +1 for each impostor round won, -1 (never below 0) for each round lost.
     *
     * Shared reward counter that every game's end method raises: +1 or +2 per good result, never
     * lowered in this class.
     */
    public static volatile int skipCharges = 0;
    /**
     * The command currently open to cancellation. Null means there is nothing to skip, and the
     * skip command then keeps its charges.
     */
    public static volatile String skipPendingCmd  = null;
    /**
     * Always cleared together with skipPendingCmd when a skip is spent.
     */
    public static volatile String skipPendingUser = null;
    public static volatile long skipPendingExpiry = 0L;
    // Blocco dei nuovi eventi per un breve periodo dopo la fine di un evento
    /**
     * Absolute time in milliseconds on the same clock as tickTimeMs; endLabyrinth sets it 5
     * seconds past the current tickTimeMs whenever a player leaves the maze.
     *
     * Holds the moment, in tickTimeMs terms, until which new events stay blocked; endSpleef pushes
     * it 5000 ms past the current tick time.
     *
     * Set by endMemory to tickTimeMs plus 5000, so it is a deadline measured on the same clock as
     * tickTimeMs.
     *
     * Set by every end method to 5000 past tickTimeMs, so it marks a short window after any player
     * finishes a game.
     *
     * Istante (ms) fino al quale vale il lockout dopo la fine di un evento
     */
    public static volatile long postEventLockout = 0L;
    public static final int AUTO_EVENT_INTERVAL_TICKS = 36000; // 30 min
    // ── Auto-event ────────────────────────────────────────────────────────────
    /**
     * Absolute server tick at which the next automatic event is due; onServerStopping treats 0 or
     * less as nothing scheduled.
     */
    public  static volatile int autoEventNextTick        = 0;
    // Auto-event — ticks rimanenti da ripristinare al riavvio server
    /**
     * Filled at shutdown with how many ticks were still left, so the countdown can be set up again
     * relative to a new tick count after a restart.
     */
    private static volatile int autoEventSavedRemainingTicks = 0; // preservato dopo riavvio
    private static volatile boolean autoEventWarn5 = false;
    private static volatile boolean autoEventWarn1 = false;
    /**
     * Null until an event has been picked for the upcoming slot. nextevent shows it only when it
     * is set.
     */
    private static volatile String autoEventChosen = null;
    private static volatile int autoEventCountdownNextTick = 0;
    private static volatile boolean autoEventPendingReset = false;
    /**
     * Serves both as the list of valid names for the manual event command and as its tab
     * suggestions. A name missing here can't be started by hand.
     */
    public static final String[] AUTO_EVENT_POOL = {"parkour","sumo","dropper","spleef","elytra",
        "minefield","squidgame","simon_says","color_run","memory","impostor","labyrinth","dodgeball","fallingobj","snipe"};

    // ── SUMO EVENT ────────────────────────────────────────────────────────────────
    /**
     * The event flags are volatile so that a write on one thread is seen at once by threads
     * calling isAnyEventActive.
     *
     * endSumo clears this only when sumoPlayers holds at most one entry at the moment that
     * player's round ends.
     */
    public static volatile boolean sumoActive       = false; // sumo
    // Sumo / Dropper — scadenza in ms
    /**
     * One server-wide timestamp rather than a per-player one, so a later Sumo loss overwrites the
     * expiry set by an earlier one.
     */
    private static volatile long   sumoLostHeartsExpiry = 0L;
    private static volatile int sumoStartTick = 0;
    private static volatile int sumoRing = 6;
    private static volatile int sumoNextShrinkTick = 0;

    // Posizione fissa dell'arena
    private static final int SUMO_BASE_X = 5500;
    private static final int SUMO_BASE_Z = 5000;
    private static final int SUMO_FLOOR_Y = 64;
    private static final int SUMO_SHRINK_INTERVAL = 360; // 18 secondi

    /**
     * Union of every Sumo arena block across all players; it is filled alongside each player's
     * ownedBlocks and trimmed by shrinkSumoArena and endSumo.
     */
    private static final Set<BlockPos>                        sumoBlocks    = ConcurrentHashMap.newKeySet();
    // Cooldown per giocatore
    /**
     * Emptied all at once in endSumo when the last Sumo participant finishes, never per entry in
     * the code here.
     */
    public  static final ConcurrentHashMap<String, Long>      sumoUserCooldowns = new ConcurrentHashMap<>();

    // Posizione di ritorno
    private static ResourceKey<Level> sumoReturnWorld = null;
    private static double sumoReturnX = 0, sumoReturnY = 0, sumoReturnZ = 0;
    private static float sumoReturnYaw = 0, sumoReturnPitch = 0;
    private static final List<MobEffectInstance> sumoSavedEffects = new ArrayList<>();
    private static ItemStack[] sumoSavedInventory = null;

    // ── DROPPER EVENT ─────────────────────────────────────────────────────────────
    private static volatile boolean dropperActive   = false; // dropper
    private static volatile int dropperStartTick = 0;
    private static volatile int dropperScore = 0;
    private static volatile int dropperNextRing = 0;
    // Debuff dropper (0 punti: 5 cuori in meno per 5 minuti)
    /**
     * These expiries, like the keep-inventory and scava ones, are absolute milliseconds on the
     * tickTimeMs clock, and 0 means no penalty. savePersist stores max(0, expiry - now) for each
     * of them.
     */
    private static volatile long dropperPenaltyExpiry  = 0;

    // 7 anelli
    // Y di ogni anello del Dropper, dall'anello 0 (il più alto) all'anello 6
    private static final int[] DROPPER_RING_Y = {180, 162, 144, 126, 108, 90, 72};
    private static final int DROPPER_X = 0, DROPPER_Z = 0;

    /**
     * Cleared when the last dropper player is rescued, but unlike the player's own blocks these
     * positions are not set to air here.
     */
    private static final Set<BlockPos> dropperBlocks  = ConcurrentHashMap.newKeySet();
    private static final List<MobEffectInstance> dropperSavedEffects = new ArrayList<>();
    private static ItemStack[] dropperSavedInventory = null;
    private static ResourceKey<Level> dropperReturnWorld = null;
    private static double dropperReturnX = 0, dropperReturnY = 0, dropperReturnZ = 0;
    private static float dropperReturnYaw = 0, dropperReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingDropper = new ConcurrentLinkedQueue<>();

    // ── TNT RUN / LAST STANDING ────────────────────────────────────────────
    /**
     * The chat gate drops viewer commands while either is set. No event of this version starts
     * them (TntRunDimension and LastStandingDimension are not used), so both stay false.
     */
    public static volatile boolean tntRunActive       = false;
    public static volatile boolean lastStandingActive = false;

    // ── SPLEEF EVENT ──────────────────────────────────────────────────────────────
    public static volatile boolean spleefActive     = false; // spleef
    private static volatile int spleefStartTick = 0;
    private static volatile int spleefNextRemovalTick = 0;
    /**
     * A second flag next to spleefActive; endSpleef clears both once the last player has finished.
     */
    private static volatile boolean spleefGracePeriod = false;
    private static volatile int spleefGraceEndTick = 0;
    // ms: nessun fall damage
    private static volatile long spleefNoFallExpiry = 0L;
    private static volatile long spleefPenaltyExpiry = 0L;

    /**
     * Spleef keeps a list of remaining positions and a set of all positions, and both are emptied
     * together when the last spleef player is rescued.
     *
     * Snow positions still standing in the match, filled by buildSpleef; copy-on-write lets the
     * list be read while it changes.
     */
    private static final CopyOnWriteArrayList<BlockPos> spleefRemainingBlocks = new CopyOnWriteArrayList<>();
    /**
     * Every snow position ever placed, kept separately from the remaining list so teardown also
     * clears cells that were already broken.
     */
    private static final Set<BlockPos> spleefAllBlocks = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> spleefSavedEffects = new ArrayList<>();
    private static ItemStack[] spleefSavedInventory = null;
    private static ResourceKey<Level> spleefReturnWorld = null;
    private static double spleefReturnX = 0, spleefReturnY = 0, spleefReturnZ = 0;
    private static float spleefReturnYaw = 0, spleefReturnPitch = 0;

    // Ultimo countdown spleef
    private static int spleefLastCountdown = -1;

    // ── IMPOSTOR EVENT ────────────────────────────────────────────────────────────
    /** True while an !impostor round is active. */
    public static volatile boolean impostorActive   = false; // impostor
    /**
     * Server tick at which the impostor event stops counting as active; isAnyEventActive compares
     * it with server.getTickCount().
     */
    private static volatile int impostorEndTick     = 0;
    /** Impostor id for the current round. null when idle. */
    private static volatile UUID impostorId = null;
    /**
     * UUIDs of villagers made immune to all incoming damage; the isEmpty check in the damage
     * handler skips the lookup when the set is empty.
     *
     * UUIDs of all suspect entities spawned this round.
     */
    private static final java.util.Set<java.util.UUID> impostorSuspects =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Username shown in the round result messages. */
    private static volatile String impostorUsername = "";

    private static final ConcurrentLinkedQueue<String> pendingImpostor = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingImpostorResult = new ConcurrentLinkedQueue<>();

    private static final ConcurrentLinkedQueue<String> pendingSpleef = new ConcurrentLinkedQueue<>();

    // ── ELYTRA EVENT ──────────────────────────────────────────────────────────────
    private static volatile boolean             elytraActive  = false;
    private static volatile int elytraEndTick = 0;
    private static volatile int elytraScore = 0;
    private static volatile int elytraAttempts = 0;
    private static volatile long elytraNextWind = 0L;
    private static volatile long elytraNextFallCheck = 0L;
    private static volatile int elytraGlassHits = 0;
    private static volatile long elytraLastGlassHit = 0L;
    private static volatile long elytraPenaltyExpiry = 0L; // scadenza della penalità -3♥

    /**
     * Shared elytra sets, emptied together with elytraRings only when the last elytra player has
     * ended. Per-player course blocks live in each state's ownedBlocks instead.
     */
    private static final Set<BlockPos>          elytraBlocks   = ConcurrentHashMap.newKeySet();
    /**
     * Emptied together with elytraBlocks once no elytra players remain.
     */
    private static final List<int[]> elytraRings   = new ArrayList<>();

    private static final List<MobEffectInstance> elytraSavedEffects = new ArrayList<>();
    private static ItemStack[] elytraSavedInventory = null;
    private static ResourceKey<Level> elytraReturnWorld = null;
    private static double elytraReturnX = 0, elytraReturnY = 0, elytraReturnZ = 0;
    private static float elytraReturnYaw = 0, elytraReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingElytra = new ConcurrentLinkedQueue<>();

    // ── MINEFIELD EVENT ───────────────────────────────────────────────────────────
    public static volatile boolean minefieldActive  = false;   // minefield
    private static volatile int minefieldEndTick = 0;
    private static volatile int minefieldDeaths = 0;
    // Difficoltà minefield: 0, 1, 2 (quota di TNT crescente)
    private static volatile int minefieldDifficulty = 0;
    /**
     * Set to tickTimeMs + 300_000 when a minefield run is lost, which is five minutes after the
     * loss.
     */
    private static volatile long minefieldPenaltyExpiry = 0;  // scadenza della penalità -3 cuori

    // TNT e blocchi minefield
    // Posizioni blocchi TNT minefield e tutti i blocchi dell'arena
    /**
     * When the last minefield player is rescued, every position in minefieldAllBlocks is set to
     * air and then both sets are cleared.
     */
    public static final Set<BlockPos> minefieldTntPositions = ConcurrentHashMap.newKeySet();
    /**
     * Both sets are cleared at the start of every buildMinefield, so they describe only the latest
     * arena. TNT positions are recorded but never placed as blocks.
     *
     * Every position the minefield arena occupies; endMinefield sets each one to air when the last
     * player leaves, then empties both minefield sets.
     */
    public static final Set<BlockPos> minefieldAllBlocks    = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> minefieldSavedEffects = new ArrayList<>();
    private static ItemStack[] minefieldSavedInventory = null;
    private static ResourceKey<Level> minefieldReturnWorld = null;
    private static double minefieldReturnX = 0, minefieldReturnY = 0, minefieldReturnZ = 0;
    private static float minefieldReturnYaw = 0, minefieldReturnPitch = 0;

    private static final ConcurrentLinkedQueue<String> pendingMinefield = new ConcurrentLinkedQueue<>();

    // ── SQUID GAME EVENT ──────────────────────────────────────────────────────────
    /**
     * Stato Squid Game — attivo quando il minigioco è in corso
     */
    public static volatile boolean squidgameActive  = false;   // squidgame
    private static volatile int squidgameEndTick = 0;
    private static volatile int squidgameAttempts = 5;
    /**
     * Millisecond deadline on the tickTimeMs clock for the losing penalty, set to five minutes
     * past the current tick time when a player loses.
     */
    private static volatile long squidgamePenaltyExpiry = 0;
    /**
     * Millisecond deadline for the confiscated inventory, set to two minutes past the current tick
     * time on a timeout.
     */
    private static volatile long squidgameFakeInventoryExpiry = 0;

    /**
     * Only squidgameAllBlocks positions are set to air on cleanup, so every fragile position must
     * also be in the all-blocks set for it to be removed from the world.
     *
     * Blocchi di vetro fragile
     */
    public static final Set<BlockPos> squidgameFragileBlocks    = ConcurrentHashMap.newKeySet();
    /**
     * Filled by buildSquidGame with every block it places, so the whole bridge can be cleared; the
     * fragile set is a subset of it.
     *
     * Tutti i blocchi piazzati da squidgame — cleared quando squidPlayers è vuoto
     */
    public static final Set<BlockPos> squidgameAllBlocks = ConcurrentHashMap.newKeySet();

    private static final List<MobEffectInstance> squidgameSavedEffects = new ArrayList<>();
    private static ItemStack[] squidgameSavedInventory = null;
    // ─── SquidGame state (savedInventory vive in EventPlayerState; qui solo l'inventario confiscato) ───
    private static ItemStack[] squidgameFakeInventory = null;
    private static UUID squidgameFakeInventoryOwner = null; // a chi è stato confiscato
    private static ResourceKey<Level> squidgameReturnWorld = null;
    private static double squidgameReturnX = 0, squidgameReturnY = 0, squidgameReturnZ = 0;
    private static float squidgameReturnYaw = 0, squidgameReturnPitch = 0;

    private static volatile long squidgameStartTime = 0L;

    private static final ConcurrentLinkedQueue<String> pendingSquidgame = new ConcurrentLinkedQueue<>();

    // ── SIMON SAYS EVENT ──────────────────────────────────────────────────────────
    private static volatile boolean simonActive = false;
    /**
     * Server tick count at which the current round times out, set to the tick count + 100 (5 s at
     * 20 ticks per second).
     */
    private static volatile int simonCmdEndTick = 0;       // tick di scadenza round corrente
    private static volatile int simonResultEndTick = 0;
    private static volatile long simonPenaltyExpiry = 0L;
    private static volatile int simonRound = 0;
    private static volatile int simonErrors = 0;
    private static volatile String simonCurrentCmd = "";   // comando corrente da eseguire
    private static volatile String simonCurrentText = "";  // testo italiano del comando
    private static volatile boolean simonJumped = false;   // traccia se player ha saltato
    private static volatile double simonLastY = 0;         // Y precedente per jump detection
    /**
     * Stays null except in HOLD_ITEM rounds with a non-empty hotbar; checkSimonCommand treats null
     * as a failed round.
     */
    private static ItemStack simonTargetItem = null;  // oggetto da tenere per HOLD_ITEM round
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
    private static volatile boolean colorRunActive   = false;
    private static volatile int colorRunRound = 0;
    /**
     * Mistake count shared by all color run players. It is read once at the end to pick the reward
     * tier.
     */
    private static volatile int     colorRunMistakes = 0;
    private static volatile int colorRunCurrentColor = -1;
    private static volatile int colorRunNextCheckTick = 0; // tick del prossimo controllo
    private static volatile long colorRunPenaltyExpiry = 0L; // scadenza della penalità -3♥

    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> colorRunReturnWorld = null;
    private static double colorRunReturnX = 0, colorRunReturnY = 0, colorRunReturnZ = 0;
    private static float colorRunReturnYaw = 0, colorRunReturnPitch = 0;

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> colorRunSavedEffects = new java.util.ArrayList<>();

    // Blocchi dell'arena
    /**
     * Every position buildColorRun placed, so endColorRun can set them back to air once the arena
     * has no players left.
     */
    private static final Set<BlockPos> colorRunBlocks  = ConcurrentHashMap.newKeySet();

    private static final ConcurrentLinkedQueue<String> pendingColorRun = new ConcurrentLinkedQueue<>();

    // ── MEMORY EVENT ──────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingMemory = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingLabyrinth = new ConcurrentLinkedQueue<>();
    // MEMORY — logica del minigioco
    private static volatile boolean memoryActive = false;
    private static volatile int memoryStartTick = 0;
    private static volatile int memoryRound = 0;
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
    private static volatile int memoryInputTimeoutTick = 0;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> memoryReturnWorld = null;
    private static double memoryReturnX = 0, memoryReturnY = 0, memoryReturnZ = 0;
    private static float memoryReturnYaw = 0, memoryReturnPitch = 0;

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> memorySavedEffects = new java.util.ArrayList<>();
    /**
     * Platform indices 0 to 3, used directly as indexes into MEMORY_PLATFORM_ORIGINS and
     * MEMORY_PLATFORM_WOOL.
     *
     * Cleared together with memoryBlocks when the last memory player is rescued.
     */
    private static final List<Integer>          memorySequence = new ArrayList<>();
    /**
     * Every position buildMemory placed, including the floor, the wool platforms and the glass
     * walls.
     *
     * Arena blocks set to air when the last participant leaves, then forgotten.
     */
    private static final Set<BlockPos> memoryBlocks    = ConcurrentHashMap.newKeySet();

    // Lana di ciascuna piattaforma e angolo (x, z) della sua area 3x3 a Y=64
    /**
     * Wool for each memory platform. It is indexed in the same order as MEMORY_PLATFORM_ORIGINS,
     * so entry i colours the 3×3 square that starts at origin i.
     */
    private static final Block[] MEMORY_PLATFORM_WOOL = {
        Blocks.RED_WOOL, Blocks.YELLOW_WOOL, Blocks.GREEN_WOOL, Blocks.BLUE_WOOL
    };
    private static final String[] MEMORY_PLATFORM_NAMES = {
            "§c§lROSSO", "§e§lGIALLO", "§a§lVERDE", "§9§lBLU"
    };
    // Angoli sinistri delle 4 zone 3×3 originali (y=64): [0]=R,[1]=Yw,[2]=G,[3]=B
    /**
     * Parallel to MEMORY_PLATFORM_WOOL. Each platform covers x and z from origin to origin + 2, so
     * adjacent platforms are separated by a one-block gap at -2.
     */
    private static final int[][] MEMORY_PLATFORM_ORIGINS = {
            { 0 - 5, 0 - 5 }, // rosso nord-ovest
            { 0 - 1, 0 - 5 }, // giallo nord-est
            { 0 - 5, 0 - 1 }, // verde sud-ovest
            { 0 - 1, 0 - 1 } // blu sud-est
    };
    // ── LABYRINTH EVENT ───────────────────────────────────────────────────────────
    private static volatile boolean labyrinthActive = false;
    /**
     * Deadline as a server tick count; endLabyrinth subtracts server.getTickCount() from it, and
     * at 20 ticks per second 1200 ticks is one minute of time left.
     */
    private static volatile int       labyrinthEndTick  = 0;   // tick a cui scade
    private static volatile int labyrinthStartTick = 0;
    private static volatile long labyrinthPenaltyExpiry = 0L; // scadenza della penalità per tempo scaduto
    // 0=easy,1=medium,2=hard
    /**
     * Used directly as an index into MAZE_DIFF_NAMES, so any value outside 0..2 throws in
     * endLabyrinth, and that happens after the player has already been restored.
     */
    private static volatile int       labyrinthDifficulty = 0; // 0=Facile, 1=Medio, 2=Difficile
    private static final int[] MAZE_DIFF_SIZES = { 12, 24, 36 }; // celle per ogni difficoltà
    private static final int[] MAZE_DIFF_TICKS = { 3600, 6000, 7200 }; // 3min, 5min, 6min
    /**
     * Display names with § colour codes, indexed by labyrinthDifficulty for titles, chat
     * broadcasts and log lines.
     */
    private static final    String[]  MAZE_DIFF_NAMES   = { "§a🟢 FACILE", "§e🟡 MEDIO", "§c🔴 DIFFICILE" };

    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> labyrinthSavedEffects = new java.util.ArrayList<>();
    // ── MAZE TERRAIN CLEANUP ─────────────────────────────────────────────────
    /**
     * Positions of every floor, wall, exit and start block placed by buildLabyrinth. Columns
     * cleared to air are not recorded.
     */
    private static final Set<BlockPos> labyrinthAllBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Set back to null, with labyrinthAllBlocks cleared, once the last labyrinth player is
     * rescued.
     *
     * grid[row][col], bit0=N (row-1), bit1=E (col+1), bit2=S (row+1), bit3=W (col-1)
     */
    private static int[][] labyrinthGrid = null;
    private static net.minecraft.world.item.ItemStack[] labyrinthSavedInventory = null;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> labyrinthReturnWorld = null;
    private static double labyrinthReturnX = 0, labyrinthReturnY = 0, labyrinthReturnZ = 0;
    private static float labyrinthReturnYaw = 0, labyrinthReturnPitch = 0;

    // =========================================================================
    // LABIRINTO — stato mutabile
    // =========================================================================
    private static volatile int MAZE_ROWS   = 12;
    /**
     * Maze size in cells. The block grid is 2 * size + 1 on each axis, so 12 by 12 cells gives a
     * 25 by 25 block footprint.
     */
    private static volatile int MAZE_COLS   = 12;
    private static final int MAZE_OX = 0, MAZE_OZ = 0;
    private static final int MAZE_FLOOR_Y = 64, MAZE_WALL_TOP = 67;
    /**
     * Block coordinates of the exit. With 12 by 12 cells, 23 = 2 * 11 + 1 is the centre of the
     * last cell (11, 11), the far corner from the start cell at (1, 1).
     */
    private static volatile int MAZE_END_X  = 23;
    private static volatile int MAZE_END_Z  = 23;

    // ── DODGEBALL EVENT ───────────────────────────────────────────────────────────
    static volatile boolean dodgeballActive = false;
    /**
     * The elapsed time in endDodgeball is measured from this tick, and the reward tier is chosen
     * from that time.
     */
    private static volatile int    dodgeballStartTick = 0;
    static volatile int dodgeballEndTick = 0;
    static volatile int dodgeballNextArrowTick = 0;
    /**
     * Every block position placed for the dodgeball arena; endDodgeball turns each one to air
     * before clearing the set, so a placement missing from here would survive cleanup.
     */
    private static final java.util.Set<net.minecraft.core.BlockPos> dodgeballAllBlocks = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static net.minecraft.world.item.ItemStack[] dodgeballSavedInventory = null;
    private static final java.util.List<net.minecraft.world.effect.MobEffectInstance> dodgeballSavedEffects = new java.util.ArrayList<>();
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dodgeballReturnWorld = null;
    private static double dodgeballReturnX = 0, dodgeballReturnY = 0, dodgeballReturnZ = 0;
    private static float dodgeballReturnYaw = 0, dodgeballReturnPitch = 0;
    private static final ConcurrentLinkedQueue<String> pendingDodgeball = new ConcurrentLinkedQueue<>();
    private static volatile long dodgeballPenaltyExpiry = 0L; // scadenza della penalità −2♥

    // ── FALLING OBJECTS EVENT ─────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingFallingObj = new ConcurrentLinkedQueue<>();
    /**
     * Flipped true only by scheduleFallingObjInternal and false only when the last participant
     * leaves endFallingObj; scheduleFallingObj refuses to queue while it is true.
     */
    static volatile boolean        fallingObjActive   = false;
    /**
     * Set 40 ticks after the current tick when the game starts, which gives teleported players
     * about two seconds before play.
     */
    private static volatile int    fallingObjStartTick = 0;
    /**
     * 900 ticks after the start tick, which is 45 seconds at 20 ticks per second.
     */
    private static volatile int    fallingObjEndTick   = 0;
    /**
     * One score shared by all participants rather than one per player, so every player who ends
     * gets the same tier.
     */
    private static volatile int    fallingObjScore     = 0;
    /**
     * First spawn tick is start + 20, one second into the round.
     */
    private static volatile int    fallingObjNextSpawnTick = 0;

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

    // ── UTILITY RECORDS ───────────────────────────────────────────────────────

    /**
     * The fields are the level, the placed block positions and the expiry.
     */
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
     *
     * giftCount is 1 for single subscriptions; for mass gifts months is 0 and recipient is empty.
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
     * totalSize is 2*N+1 blocks per side for an N by N cell grid; exitPos is the opened wall block
     * at floor level, which cleanup uses to find the glowstone marker.
     *
     * Refers to the player by UUID and keeps N and totalSize as separate sizes, together with the
     * origin, the exit position and the gifter's name.
     *
     * A maze mission with its player, world, origin, the N and totalSize values, expiry, gifter
     * and exit position.
     */
    private record MazeMission(UUID playerUUID, ServerLevel world, BlockPos origin, int N, int totalSize, long expiry,
            String gifter, BlockPos exitPos) {}

    /**
     * Keeps a direct entity reference, not a UUID, together with the wall-clock millisecond at
     * which it is due for removal.
     */
    private record ScareEntity(net.minecraft.world.entity.Entity entity, long removeAtMs) {}

    // ── Purgatorio system ─────────────────────────────────────────────────────
    /**
     * Stato di una sessione Purgatorio per un singolo player.
     *
     * Mutable per-player purgatory state. The phase starts at 1, and choiceMap starts as {1, 2,
     * 3}. The saved inventory, armor and offhand hold what the player carried.
     *
     * Per-player purgatorio state, keyed by UUID in purgatorioPlayers. pos1 to pos3 are the
     * protected block positions that the break handler matches against. The saved inventory, armor
     * and offhand lists hold the player's gear, and choiceMap starts as the identity order 1, 2,
     * 3.
     *
     * Mutable record of one player's Purgatorio run: chest positions, world, placed blocks, gear
     * snapshot, deadline and reward mapping.
     */
    private static final class PurgatorioState {
        /**
         * onRightClickBlock moves a session from 1 to 2 when the owner clicks one of the three
         * chests, and ignores clicks on sessions already in phase 2.
         *
         * The phase counter starts at 1, unlike EventPlayerState.phase, which starts at 0.
         *
         * Starts at phase 1; the three positions and world record where the temporary Purgatorio
         * blocks were placed.
         */
        int phase = 1;                      // 1 = casse in attesa di scelta, 2 = cassa aperta
        /**
         * Compared with equals against the clicked position: a click at pos1 picks index 0, pos2
         * index 1 and pos3 index 2 in choiceMap.
         */
        BlockPos          pos1, pos2, pos3; // Posizioni delle 3 casse nel mondo
        ServerLevel world;
        /**
         * A concurrent key set, so adding and removing positions from different threads does not
         * need outside locking.
         *
         * Holds the six positions buildPurgatorioRoom places: three soul sand blocks and three
         * chests.
         *
         * Concurrent set of every temporary block, so cleanupPurgatorio can turn each one back
         * into air.
         */
        Set<BlockPos>     placed     = ConcurrentHashMap.newKeySet();
        /**
         * Main inventory, armor and offhand are saved in three separate fields.
         *
         * Copies of inventory slots 0 to 35 in slot order; savedArmor holds HEAD, CHEST, LEGS and
         * FEET in that order.
         *
         * Saved gear from before Purgatorio; openPurgatorioChestMenu and
         * restorePurgatorioInventory read it in the order armor, offhand, inventory.
         */
        List<ItemStack>          savedInv    = new ArrayList<>();
        List<ItemStack>          savedArmor  = new ArrayList<>();
        /**
         * Starts as ItemStack.EMPTY instead of null, so an unset offhand still holds a valid
         * stack.
         */
        ItemStack                savedOffhand = ItemStack.EMPTY;
        /**
         * Set to 0 as soon as a chest is opened.
         */
        long              expiry     = 0L;
        // 0 = chest non ancora aperta
        /**
         * Set to tickTimeMs at the moment the chest menu is opened.
         *
         * A value of 0 marks a chest that was never opened; any other value is the
         * tickTimeMs-style time of opening.
         */
        long              chestOpenMs = 0L;
        // shuffled: choiceMap[i] = real reward at chest i
        /**
         * Maps a chest index to a choice number; with the default {1, 2, 3} the chest at pos2
         * gives choice 2. Choice 3 sends the riches message, 1 the salvation message, and any
         * other value the sacrifice message.
         *
         * Starts as the identity mapping, where index i holds i+1 (0→1, 1→2, 2→3). The
         * selectedChoice of 0 below lies outside the values 1..3 that this array holds.
         *
         * mappa slot-chest → indice scelta (1=Salvezza, 2=Sacrificio, 3=Ricchezza)
         */
        int[]             choiceMap  = {1, 2, 3};
        // scelta letta alla chiusura della chest
        /**
         * Stays 0 until the owner picks a chest, then holds the value read from choiceMap.
         *
         * Zero means nothing is selected yet, since the choices in choiceMap start at 1.
         *
         * Stays 0 until a choice is recorded; endPurgatorioChestClosed acts only on 3, so 0, 1 and
         * 2 just remove the blocks.
         */
        int               selectedChoice = 0;
    }
    /**
     * A separate holder with inventory, armor, offhand and an expiry, but without the phase or
     * positions of PurgatorioState.
     *
     * Deep copy of a Ricchezza player's saved gear, kept until expiry so it can be rolled back.
     */
    private static final class PurgatorioEmergency {
        List<ItemStack> inv   = new ArrayList<>();
        /**
         * A second copy of inventory, armor and offhand with its own expiry, held independently of
         * any PurgatorioState.
         */
        List<ItemStack> armor = new ArrayList<>();
        ItemStack offhand = ItemStack.EMPTY;
        long expiry;
    }

    /**
     * Pairs the block state recorded as original with two separate timestamps, one for placement
     * and one for removal.
     *
     * The record keeps the original block state so it can be put back at removeAtMs.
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

    /**
     * One weighted entry in the MINERALS table, pairing an item, its weight and its display name.
     */
    private record MineralEntry(Item item, int weight, String name) {}

    // ── FALLING OBJECTS ───────────────────────────────────────────

    // Falling Objects — blocchi da spawnare
    /**
     * Both falling-object collections are emptied when no falling-object players remain, and the
     * arena floor is cleared separately.
     */
    private static final ConcurrentLinkedQueue<int[]> fallingObjPending = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by platform position with an integer value; emptied both when the platform is rebuilt
     * and when the last player leaves, so no entries carry over between rounds.
     *
     * Keyed by BlockPos with Integer values. As a ConcurrentHashMap it rejects null keys and null
     * values.
     */
    private static final java.util.concurrent.ConcurrentHashMap<BlockPos, Integer> fallingObjIndicators = new java.util.concurrent.ConcurrentHashMap<>();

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
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> pendingSnipe = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * The only snipe flag that is not private, so other classes in the package can read or set it.
     * volatile makes a write on one thread visible to the next read on another.
     *
     * Same lifecycle as fallingObjActive: true from scheduleSnipeInternal until the last snipe
     * participant is restored.
     */
    static volatile boolean snipeActive = false;
    /**
     * The snipe window and spawn schedule are measured in server ticks, not in milliseconds like
     * most other deadlines here.
     */
    private static volatile int snipeStartTick = 0;
    /**
     * Start + 1200 ticks, which is 60 seconds at 20 ticks per second.
     */
    private static volatile int       snipeEndTick       = 0;
    /**
     * snipeScore selects the reward tier in endSnipe, and snipeMissed is only logged.
     */
    private static volatile int snipeScore  = 0;
    private static volatile int snipeMissed = 0;
    private static volatile int snipeNextSpawnTick = 0;
    // bersagli attivi, per UUID dell'entità
    /**
     * Maps each spawned armor stand's UUID to the tick at which it expires; it is filled by
     * spawnSnipeTarget and wiped at each snipe start.
     *
     * Maps each target's UUID to an Integer, one entry per tracked target.
     *
     * Keys are entity UUIDs, and rescue cleanup looks each one up in the snipe dimension and
     * discards whatever entity it finds.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Integer> snipeTargets = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A fixed world Y level used as the floor height for the snipe event.
     */
    private static final int SNIPE_FLOOR_Y = 64;

    // Saved food state — locked at max during events
    /**
     * The defaults 20 and 5.0F are a full hunger bar and the vanilla starting saturation.
     */
    private static int eventSavedFood = 20;
    /**
     * These two static fields hold a single food snapshot for the whole server, not one per
     * player. A second saveFoodAndLock before restoreEventFood replaces the first values, and
     * restoreEventFood sets them back to 20 and 5.0f.
     */
    private static float eventSavedSaturation = 5.0f;

    // ── Stato giocatori durante eventi: salva e ripristina inventario ed effetti ──
    /**
     * Snapshot dello stato del player prima dell'ingresso in qualsiasi event room.
     *
     * Per-player record holding where to send the player back and what to restore (inventory,
     * effects, food), plus the event's progress. In the elytra code, score counts rings, lives
     * starts at 3, and ownedBlocks lists every block placed for this player so it can be erased.
     */
    static final class EventPlayerState {
        // Posizione di ritorno
        /**
         * The return level is stored as a ResourceKey rather than a ServerLevel.
         *
         * Dimension and exact position plus view angles the player is returned to when the event
         * ends.
         *
         * restorePlayerFromEvent looks this dimension key up on the server; if it is null or no
         * level matches it, the player is restored in place without a teleport.
         */
        ResourceKey<Level> returnWorld;
        /**
         * Absolute return coordinates, kept together with returnWorld so the player can be sent
         * back to the exact spot they left.
         *
         * Captured before any other change in savePlayerToEvent and passed unchanged to teleportTo
         * on restore.
         */
        double returnX, returnY, returnZ;
        /**
         * The view angles are saved as well as the position, so the player faces the same way on
         * return.
         */
        float returnYaw, returnPitch;
        // Sicurezza: inventario + effetti + fame
        /**
         * Stays null until the inventory is captured; the restore path relies on it holding the
         * pre-event contents.
         *
         * Indexed like the inventory container: 0..35 main, 36..39 armor through INV_ARMOR_SLOTS,
         * 40 offhand, which is the layout restoreInventory expects.
         */
        ItemStack[] savedInventory;
        /**
         * Filled with new MobEffectInstance objects built from effect, duration, amplifier and the
         * ambient and visible flags; restore adds them back after clearing the current effects.
         */
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * Defaults match a fresh vanilla player's full food bar, so a snapshot that is never
         * filled in still restores a normal hunger state.
         *
         * Defaults of 20 food and 5 saturation apply only until real values are copied in.
         *
         * The defaults of 20 and 5.0f are always overwritten by savePlayerToEvent before the state
         * is stored.
         */
        int    savedFood       = 20;
        /**
         * The default of 5.0 matches vanilla's starting saturation and pairs with savedFood.
         */
        float  savedSaturation = 5.0f;
        // punteggio generico / errori
        // Campi di gioco (usati da più engine, in base all'engine attivo)
        /**
         * Generic counters that every minigame shares, each giving them its own meaning. Lives
         * start at 3.
         */
        int    score      = 0;
        // punteggio generico secondario
        /**
         * Second score counter for engines that track two values. Its meaning depends on the
         * active engine.
         */
        int    score2     = 0;
        /**
         * Starts at 3. squidgameNextAttempt decrements it, and reaching 0 or below ends the run as
         * a loss.
         */
        int    lives      = 3;  // tentativi rimasti (squidgame)
        /**
         * The tick deadline is kept in game ticks, unlike the millisecond timers below.
         *
         * Tick counters marking when the event began and when it should stop for this player.
         */
        int    endTick    = 0;  // tick di scadenza
        /**
         * Start tick, which pairs with endTick to bound a round in game ticks.
         */
        int    startTick  = 0;  // tick di inizio
        // fase/livello del minigioco
        /**
         * The meaning of each phase value is defined by whichever engine uses the state.
         */
        int    phase      = 0;  // sottofase interna
        // Timer ms (cooldown interni al tick, non persistenti)
        /**
         * Four millisecond slots whose meaning depends on the minigame. The fixed length allows at
         * most four such timers.
         *
         * Absolute deadlines on the tickTimeMs clock; the Elytra respawn sets slot 0 to five
         * seconds ahead and slot 1 to three seconds ahead.
         *
         * Millisecond deadlines. loseElytraAttempt uses index 0 as a five-second cooldown and
         * index 1 as a three-second timer.
         */
        long[] msTimers   = new long[4];
        // Strutture di gioco opzionali
        final List<int[]>      rings         = new ArrayList<>();
        // Block tracking for cleanup
        /**
         * The only concurrent collection in this class. rings and chain are plain ArrayLists with
         * no synchronization.
         *
         * Every block placed for this player, so the blocks can all be set back to air on reset;
         * it is a concurrent set because it may be walked while another thread changes it.
         *
         * Concurrent set, so it can be iterated for block removal while another thread is adding
         * to it.
         */
        final Set<BlockPos>    ownedBlocks   = ConcurrentHashMap.newKeySet();
        // Sumo arena index for offset
        /**
         * Index into whatever list of areas the active engine walks through. It starts at the
         * first one.
         *
         * Picks the player's Parkour lane: the start block sits at x = 5000 + areaIndex * 200, so
         * index 2 gives x = 5400.
         *
         * Set to the map size just before insertion, so the first stored player gets 0 and the
         * second gets 1; the value depends on how many entries remain in the map at that moment.
         *
         * Selects the player's elytra lane: the course is built at X = areaIndex × 60. For
         * example, index 2 builds at X = 120, which keeps players' rings from overlapping.
         */
        int areaIndex  = 0;
        /**
         * Ordered block positions. A List is used instead of a Set because order matters here and
         * repeats are allowed.
         *
         * Ordered Parkour route; each entry after the first is made from the one before it.
         */
        final List<BlockPos> chain         = new ArrayList<>();
        /**
         * Null until the player lands on a first parkour block.
         */
        BlockPos parkourLastBlock = null;                                    // parkour
    }

    // Saved state per player in each event dimension
    /**
     * One map per minigame, each keyed by player UUID, so a player's state in one minigame is
     * separate from the others. Nothing here stops the same UUID from appearing in several maps at
     * once.
     *
     * Per-event maps keyed by player UUID; the end methods pass the matching map to
     * restorePlayerFromEvent.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> sumoPlayers     = new ConcurrentHashMap<>();
    /**
     * Each map holds the saved state, keyed by player UUID, for players taking part in one event,
     * and an empty map is what ends that event during rescue.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> dropperPlayers     = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, so one player can hold only one spleef entry; an empty map means
     * nobody is left in the match.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> spleefPlayers = new ConcurrentHashMap<>();
    /**
     * Players currently in each event. An empty map is the signal that the shared arena state for
     * that event can be reset.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> elytraPlayers   = new ConcurrentHashMap<>();
    /**
     * Minefield participants; the respawn handler adds to their death count.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, EventPlayerState>
        minefieldPlayers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Giocatori attualmente nello Squid Game. */
    private static final ConcurrentHashMap<UUID, EventPlayerState> squidPlayers = new ConcurrentHashMap<>();
    /**
     * A player counts as in Simon Says while present here; endSimon ends the game globally only
     * once the map is empty.
     */
    private static final ConcurrentHashMap<java.util.UUID, EventPlayerState> simonPlayers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> colorRunPlayers   = new ConcurrentHashMap<>();
    /**
     * Players currently in the memory event. endMemory tears the arena down only when this map is
     * empty after restorePlayerFromEvent runs.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> memoryPlayers = new ConcurrentHashMap<>();
    // ── LABYRINTH PLAYER TRACKING ─────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, EventPlayerState> labyrinthPlayers = new ConcurrentHashMap<>();
    /**
     * Per-game participant maps. Starts fill them through savePlayerToEvent, and ends hand them to
     * restorePlayerFromEvent; once a map is empty, its game's arena is torn down.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> dodgeballPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> fallingObjPlayers  = new ConcurrentHashMap<>();
    /**
     * snipeTargets is keyed by entity UUID so endSnipe can resolve and discard each target;
     * whether snipePlayers is empty decides whether the whole event is torn down.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState>  snipePlayers = new ConcurrentHashMap<>();
    /**
     * Unlike the other maps, the parkour entry is looked up with get during rescue and then
     * handed, with this map, to restorePlayerFromEvent.
     *
     * Parkour participants; without an entry, a death in Parkour does not rebuild anything or
     * teleport the player.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> parkourPlayers    = new ConcurrentHashMap<>();

    // =========================================================================
    // COSTANTI COLOR RUN
    // =========================================================================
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
    // Angoli sinistri delle 6 zone colore (3 col × 2 riga, zone 5×5)
    private static final int[][] COLOR_RUN_ZONE_ORIGINS = {
        {-7,-5},{-2,-5},{3,-5},
        {-7, 0},{-2, 0},{3, 0}
    };
    // Indice colore per ogni zona
    private static int[] colorRunZoneColors = {0,1,2,3,4,5};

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

    // ─────────────────────────────────────────────────────────────────────
    //  Eventi effetto
    // ─────────────────────────────────────────────────────────────────────
    private static final Map<Item, Item> UPGRADE_MAP;

    /**
     * Built by inverting UPGRADE_MAP, so every upgrade step has a matching downgrade. For example,
     * IRON_SWORD upgrades to GOLDEN_SWORD and downgrades to STONE_SWORD.
     *
     * Maps an item to another item, the counterpart of UPGRADE_MAP.
     */
    private static final Map<Item, Item> DOWNGRADE_MAP;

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
     *
     * Holds only a UUID, so the entity has to be looked up again to be used.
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
     * At most one escort at a time. A new mission replaces the field, and volatile makes the
     * replacement visible across threads.
     */
    private static volatile EscortMission                                    activeEscort      = null;
    private static int                                                       escortNavTick       = 0;
    private static volatile ChestHuntMission                                 activeChestHunt   = null;
    private static volatile TreasureMission                                  activeTreasure    = null;
    /**
     * A plain long, holding the time of the last hint in milliseconds.
     */
    private static long treasureLastHintMs = 0;
    private static final ConcurrentLinkedQueue<TimeBomb> activeTimeBombs = new ConcurrentLinkedQueue<>();
    /**
     * Holds a whole second as an int.
     */
    private static int timebombLastSecond = -1;

    // ── Sub scaling ───────────────────────────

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
     *
     * Stored apart from LOTTERY_TABLE, so it has to equal the sum of the table's weights.
     */
    private static final int LOTTERY_TOTAL_WEIGHT = Arrays.stream(LOTTERY_TABLE).mapToInt(LotteryEntry::weight).sum();

    /**
     * Subscription and gift events wait here, each with its months, tier, reward commands and gift
     * count.
     *
     * Filled by scheduleSubEvent and scheduleMassGiftEvent; each event carries the reward commands
     * that were current when it was queued.
     */
    private static final ConcurrentLinkedQueue<SubEvent>          pendingSubEvents                = new ConcurrentLinkedQueue<>();

    /**
     * Apocalypses scheduled for a later moment, each carrying its trigger time and the username
     * that caused it.
     */
    private static final ConcurrentLinkedQueue<DelayedApocalypse> pendingDelayedApocalypse        = new ConcurrentLinkedQueue<>();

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
    // ── Millisecond timer ─────────────────────────────────────────────────────
    /**
     * Public and volatile, so other classes can read the latest tick time and tick count without
     * locking.
     *
     * Millisecond clock value that the hot potato expiry times are compared against.
     *
     * Timestamp (ms) dell'ultimo tick del server
     *
     * Millisecond clock for every expiry here: Purgatorio uses tickTimeMs + 60000 and flight uses
     * tickTimeMs + 300000. It is volatile so a write on one thread is seen by others.
     *
     * Millisecond clock used for expiry checks; backupPurgatorioInventory adds the rollback window
     * to this value, not to the system clock.
     *
     * All lockout deadlines are computed from this value, so it must be updated before the end
     * methods run.
     */
    public static volatile long tickTimeMs = 0;
    /**
     * A tick counter that the tick-based deadlines such as snipeEndTick and
     * EventPlayerState.endTick can be compared with.
     */
    public static volatile int currentServerTick = 0;
    // ms; 0 = inattivo
    public static volatile long chaosModeExpiry = 0;
    /**
     * A start request is flagged here and handled later. chaosPreviouslyActive remembers the last
     * observed state, so a change between active and inactive can be detected.
     *
     * volatile, so a request raised on another thread is seen on the next read.
     */
    private static volatile boolean pendingChaosStart = false;
    /**
     * A plain boolean with no volatile, unlike the chaos fields around it.
     */
    private static boolean chaosPreviouslyActive = false;
    private static volatile long blackHoleExpiry = 0;
    /**
     * Centre of the current black hole, which is valid only while blackHoleExpiry is in effect.
     *
     * The black hole centre is kept as three doubles, not as a BlockPos, so it can lie between
     * block positions.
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
    // Dizzy gift sub (nausea)
    private static final ConcurrentHashMap<UUID, Long> dizzyExpiry = new ConcurrentHashMap<>();
    private static int dizzyTick = 0;
    // Maze Mission state
    /**
     * The active maze, or null when no maze is running. The MazeMission record keeps its origin,
     * size values and exit position.
     */
    private static volatile MazeMission activeMaze = null;
    // Gift Bomb sub reward commands
    /**
     * A comma-separated default. The constructor overwrites it with the value from the loaded
     * config.
     *
     * Comandi delle ricompense sub.
     *
     * Read only when an event is queued, so changing it later does not alter events already
     * waiting in pendingSubEvents.
     */
    public static volatile String subRewardCommands = "!heal,!gift";
    // ── EVENTI (redemption-only) ──────────────────────────────
    // Invert Controls
    public static volatile long  invertExpiry            = 0;
    // Possessed (ghost mode)
    /**
     * Public so that other classes can check whether the invert and possessed effects are still
     * running.
     *
     * Both this and invertExpiry are public, so code outside this class can read and set them.
     */
    public static volatile long  possessedExpiry         = 0;
    private static final ConcurrentLinkedQueue<String>   pendingPossessed = new ConcurrentLinkedQueue<>();
    // ── Keep Inventory su comando ─────────────────────────────────────────────
    /**
     * keepInventoryActive marks the effect as on. The expiry value bounds it in time, and the
     * persistent flag marks the non-timed form.
     *
     * The three keep-inventory flags are reset together in the purgatorio cheat path, along with
     * the game rule.
     *
     * KeepInventory temporaneo
     *
     * Whether the temporary keepInventory grant is in force. The timeout outcome reads it to
     * decide whether the game rule must be put back.
     */
    private static volatile boolean keepInventoryActive     = false;
    /**
     * Absolute tickTimeMs value at which the granted keep-inventory window ends. addKeepInventory
     * either pushes it later or restarts it from now.
     *
     * An absolute deadline on the tickTimeMs clock; loadPersist rebuilds it as now plus the saved
     * remaining milliseconds.
     *
     * Expiry of the temporary keepInventory; endPurgatorioChestClosed resets it to 0 together with
     * the other two flags.
     *
     * Millisecond deadline for keepInventory. The timeout outcome resets it to 0 along with the
     * active flag.
     */
    private static volatile long    keepInventoryExpiry     = 0;
    /**
     * Saved and restored together with the other keep-inventory fields, and only when the saved
     * state was still running.
     *
     * A flag kept apart from keepInventoryActive and keepInventoryExpiry.
     *
     * Set to true every time a keep-inventory window is granted.
     *
     * Marks a grant that is not bound to the expiry. The timeout outcome clears it too.
     */
    private static volatile boolean keepInventoryPersistent = false;
    // pre-event state
    /**
     * Value the keepInventory game rule had before a window switched it on. It is captured only
     * while no window is active, so a rule the event itself set to true is never mistaken for the
     * original setting.
     *
     * Whether the keepInventory game rule was already on before this feature; the one-shot path
     * only turns the rule back off when this is false.
     *
     * Records whether the keep-inventory gamerule was already on. When a saved timer has run out,
     * loadPersist sets the gamerule back to false only if this was false.
     *
     * The keepInventory game rule value from before the grant, written back to the rule when the
     * grant is cancelled.
     */
    private static boolean keepInventoryWasEnabled = false;
    // ── Bouncy (rimbalzo) ─────────────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, Long> bouncyExpiry          = new ConcurrentHashMap<>();
    /**
     * Records the previous on-ground state for each player, so landing can be told apart from
     * staying on the ground.
     */
    private static final ConcurrentHashMap<UUID, Boolean> bouncyWasOnGround  = new ConcurrentHashMap<>();
    // Reverse Healing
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
    // Keep Moving
    private static final ConcurrentHashMap<UUID, Long>     keepMovingExpiry  = new ConcurrentHashMap<>();
    private static long keepMovingCheckMs = 0;
    /**
     * Last sampled position for each player as a double array, compared at each check time set by
     * keepMovingCheckMs.
     */
    private static final ConcurrentHashMap<UUID, double[]> keepMovingLastPos = new ConcurrentHashMap<>();
    // Size effect (gigante o nano)

    private static final ConcurrentHashMap<UUID, Long> sizeExpiry  = new ConcurrentHashMap<>();
    // Drunk effect
    private static final ConcurrentHashMap<UUID, Long> drunkExpiry = new ConcurrentHashMap<>();
    private static long drunkEffectMs = 0;
    // ── Hot Potato ────────────────────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, Long> hotPotatoExpiry  = new ConcurrentHashMap<>();
    /**
     * Holds a millisecond value as a plain long.
     */
    private static long hotPotatoCheckMs = 0;
    /**
     * hotPotatoStill tracks per player since when they have stood still. hotPotatoLastPos holds
     * the position used for that comparison.
     */
    private static final ConcurrentHashMap<UUID, Long>     hotPotatoStill   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, double[]> hotPotatoLastPos = new ConcurrentHashMap<>();
    // ── Purgatorio — stato per-player ─────────────────────────────────────────
    /**
     * Purgatory progress for each player, including the items taken from them. The state lives
     * until the entry is removed.
     *
     * UUID del player → stato Purgatorio attivo. Più player possono averlo simultaneamente.
     *
     * One state per player UUID; cleanupPurgatorio removes the entry, so a second cleanup finds
     * null and does nothing.
     */
    private static final ConcurrentHashMap<UUID, PurgatorioState>     purgatorioPlayers      = new ConcurrentHashMap<>();
    /**
     * A concurrent set, so marking the same player twice leaves a single entry.
     *
     * A player's UUID is added here just before the forced purgatorio kill, so the kill is already
     * recorded when the death happens.
     *
     * UUID dei player i cui drop vanno annullati alla prossima morte.
     *
     * UUIDs whose next death was caused by the Ricchezza choice; the UUID is added just before the
     * fatal damage.
     */
    private static final Set<UUID> purgatorioPendingKills = ConcurrentHashMap.newKeySet();
    /**
     * A fallback copy of inventory, armor and offhand with its own expiry, kept apart from the
     * purgatory state.
     *
     * Backup inventario per il rollback
     */
    private static final ConcurrentHashMap<UUID, PurgatorioEmergency> purgatorioEmergencies  = new ConcurrentHashMap<>();
    // ── Emergency inventory backup ───────────────────────────────────────────
    /**
     * Stored inventory for each player, with eventEmergencyExpiry giving how long it is kept.
     */
    private static final ConcurrentHashMap<UUID, ItemStack[]> eventEmergencyInv    = new ConcurrentHashMap<>();
    /**
     * Keyed by the same player UUID as eventEmergencyInv; savePlayerToEvent always stores
     * Long.MAX_VALUE here.
     */
    private static final ConcurrentHashMap<UUID, Long>         eventEmergencyExpiry = new ConcurrentHashMap<>();
    // Floor is Lava
    private static final ConcurrentHashMap<UUID, Long>     floorIsLavaExpiry  = new ConcurrentHashMap<>();
    /**
     * The last block position seen for each player under floor-is-lava, used to detect moving onto
     * a new block.
     */
    private static final ConcurrentHashMap<UUID, BlockPos> floorIsLavaLastPos = new ConcurrentHashMap<>();
    /**
     * Each entry keeps the replaced BlockState and both a place time and a remove time, so the
     * original block can be restored.
     *
     * A plain List of LavaBlock entries, with no concurrent wrapper.
     */
    private static final List<LavaBlock>                   activeLavaBlocks   = new ArrayList<>();
    // Fly Commands
    /**
     * Per-player flight data as a two-element array; the roulette stores the flight expiry at
     * index 0 and 0 at index 1.
     */
    private static final ConcurrentHashMap<UUID, long[]> flyTimers = new ConcurrentHashMap<>();
    // Disable Regeneration
    private static final ConcurrentHashMap<UUID, long[]> regenBlocked = new ConcurrentHashMap<>();
    // Dimension Return
    /**
     * Return points that hold position, yaw and pitch, paired with an expiry after which the
     * player is sent back.
     */
    private static final ConcurrentLinkedQueue<DimReturnEntry> pendingDimReturn = new ConcurrentLinkedQueue<>();
    // Manutentore Nether
    private static final ConcurrentHashMap<UUID, long[]> xrayTimers = new ConcurrentHashMap<>();
    // Pending cleanup of placed cobwebs
    /**
     * Cobweb positions grouped per placement. The whole list for a placement shares one expiry.
     */
    private static final ConcurrentLinkedQueue<WebEntry> pendingWebCleanup = new ConcurrentLinkedQueue<>();
    // Pending cleanup of placed lava
    private static final ConcurrentLinkedQueue<LavaEntry> pendingLavaCleanup = new ConcurrentLinkedQueue<>();
    // Event flags
    /**
     * A single expiry value with a tick counter, so the disco effect is server-wide rather than
     * per player.
     */
    private static volatile long discoExpiry = 0;
    /**
     * Like the other *Tick fields, a plain int counter beside its volatile expiry.
     */
    private static int discoTick = 0;
    private static volatile long fastTimeExpiry = 0;
    // Extended event state
    private static volatile long tntRainExpiry  = 0;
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
    /** Scadenza SCAVA (in base a tickTimeMs) */
    private static volatile long scavaExpiry                = 0L;

    /**
     * actionbarTick, autoEventTick and autoBackupNextTick are plain int counters. The backup
     * inventory and its time are volatile.
     */
    private static int          actionbarTick;
    private static int          autoEventTick;
    // ── Auto-backup inventario ────────────────────────────────────────────────
    private static volatile ItemStack[] autoBackupInv;
    // Timestamp (ms) of the last backup read from file
    /**
     * Wall-clock milliseconds of the last backup, used only for the displayed timestamp.
     */
    private static volatile long autoBackupTime;
    /**
     * Server tick count at which the next automatic backup is due. The backup command turns the
     * remaining ticks into seconds.
     */
    private static int autoBackupNextTick;
    // ── Twitch Boss Bar ───────────────────────────────────────────────────────
    /**
     * Stays null until a bar exists, and login adds the player only when it is non-null.
     */
    private static CustomBossEvent twitchBossBar = null;
    // Written from another thread, read from SERVER_TICK → volatile
    /**
     * Holds one value only: each updateBossBar call overwrites it, so a text replaced before it is
     * read is lost.
     */
    private static volatile String pendingBossBarText;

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

    // ── Durabilità custom ─────────────────────────────────────────────────────
    /**
     * Its size is reported after tmreload, so the reply shows the entry count after the reload.
     */
    private static final Map<String, Integer> customDurability;
    /**
     * Ticks since tickCustomDurability last applied customDurability to the players' items.
     */
    private static int durabilityTickCount;

    // ── SUMMON MOBS ───────────────────────────────────────────────

    private static final EntityType<?>[] BABY_MOBS;

    /**
     * BABY_MOBS and RANDOM_MOBS are arrays of entity types.
     */
    private static final EntityType<?>[] RANDOM_MOBS;

    /**
     * The order of this array fixes which equipment slot maps to indices 36+i in captureInventory,
     * saveAndClearInventory and restoreInventory, so all three stay consistent only while they
     * share it.
     */
    private static final EquipmentSlot[] INV_ARMOR_SLOTS;

    // ── LABYRINTH ─────────────────────────────────────────────────

    private static final String LAB_INV_FILENAME = "PeldaLin/labyrinth_inv.dat";
    // =========================================================================
    // COSTANTI ELYTRA
    // =========================================================================
    /**
     * LAB_INV_FILENAME above is a relative path with a forward slash, one directory level deep.
     */
    private static final Block[] ELYTRA_RING_BLOCKS;

    /*
     * Mod entry class for the id "peldalin". It holds the shared state for timed chat-driven effects,
     * missions and delayed events, along with fixed lookup tables built once when the class loads.
     * Per-player effects are keyed by UUID, and each stores an expiry value, sometimes with a
     * last-seen health or position beside it. Single missions sit in one volatile reference, where
     * null means none is running. Queued events wait in ConcurrentLinkedQueues. The constructor must
     * run its steps in order: register content, load config, then start the Twitch setup on a daemon
     * thread, so that state is shared across threads.
     *
     * NeoForge builds this class once at load and passes the mod event bus to the constructor.
     */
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

    // Backup interval from the "backup_interval" cooldown (seconds), at least one minute
    private static int autoBackupIntervalTicks() {
        int sec = TwitchIRCClient.COOLDOWNS.getOrDefault("backup_interval", 600).intValue();
        // With the default 600 seconds this gives 600 × 20 = 12000 ticks. A setting of 30 seconds
        // gives 600 ticks, which is raised to the 1200-tick floor. An int overflow from a huge
        // setting turns negative and also falls back to 1200.
        return Math.max(1200, sec * 20);
    }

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

    /*
     * Mod entry class: the NeoForge event handlers here read static flags, expiry times and per-player
     * state maps that other code turns on and off to run the mini-game events. Mob deaths feed the
     * Pacman counters. Incoming damage runs through an ordered list of cancel rules. Respawn undoes
     * event health bonuses, moves the player back into whichever event is running, and uses up a
     * one-shot keep-inventory. Server start creates every event dimension before restoring saved
     * state, and server stop unloads them, records the auto-event countdown as ticks remaining, and
     * saves state.
     *
     * The annotation value is the mod id, and it matches the "peldalin" namespace used for the
     * attribute modifier ids below.
     */

    /**
     * Credits Pacman kills and records where a tracked mob's drops fell; players and untracked
     * entities are ignored.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        // Pacman: conta le uccisioni dei mob e segna la posizione dei drop da pulire
        if (!pacmanActive) return;
        if (entity instanceof ServerPlayer) return;
        // remove() returns false when the UUID was not tracked, so each mob is counted at most
        // once even if the death event fires again.
        if (!pacmanMobIds.remove(entity.getUUID())) return;
        // Only a player killer adds to the kill count, and that killer is healed to full health.
        if (source.getEntity() instanceof ServerPlayer killer) {
            pacmanKills.incrementAndGet();
            killer.setHealth(killer.getMaxHealth());
        }
        // The death position is queued whether or not a player made the kill.
        pacmanDropCleaner.add(new double[]{entity.getX(), entity.getY(), entity.getZ()});
    }

    /**
     * Rules are checked in a fixed order and the first match cancels the damage and returns, so
     * moving a rule can only change which rule catches a case, never whether it is caught.
     * Villager immunity comes first, then the player rules, then the Pacman fire rule.
     */
    @SubscribeEvent
    public void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();

        // Impostor: Villager segnalati come spie diventano invulnerabili
        if (!impostorSuspects.isEmpty() && entity instanceof net.minecraft.world.entity.npc.Villager
                && impostorSuspects.contains(entity.getUUID())) {
            // Il colpo di un player è l'accusa: il tick la risolve con endImpostor
            if (source.getEntity() instanceof ServerPlayer) pendingImpostorResult.add(entity.getUUID().toString());
            event.setCanceled(true);
            return;
        }

        // Every rule in this block applies to any server player, whatever dimension they are in,
        // whenever the matching flag or timer is active.
        if (entity instanceof ServerPlayer player) {
            long nowD = tickTimeMs;

            // Bouncy — cancella fall damage se ancora attivo
            Long bnExp = bouncyExpiry.get(player.getUUID());
            // The entry is a boxed Long and may be missing, so it is checked for null before the
            // comparison unboxes it.
            if (bnExp != null && bnExp > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Parkour — nessun fall damage
            if (parkourActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Cancella fall damage finché il timer è attivo (time-based)
            if (parkourNoFallExpiry > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Spleef — nessun fall damage
            if (spleefActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Spleef — cancella fall damage (time-based)
            if (spleefNoFallExpiry > nowD && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Elytra — cancella ogni damage
            if (elytraActive) {
                event.setCanceled(true); return;
            }

            // ColorRun — cancella fall damage
            if (colorRunActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Memory — cancella fall damage durante il gioco
            if (memoryActive && source.is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); return;
            }

            // Immortale (time-based) → annulla tutti i danni
            if (parkourImmortalExpiry > nowD) {
                event.setCanceled(true); return;
            }
        }
        // Pacman: i mob non prendono fire damage
        if (pacmanActive && pacmanMobIds.contains(entity.getUUID()) && source.is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
        }
    }

    /**
     * Raises mining speed by 25% when the main-hand item's custom data has the gem key with the
     * value "azzurra"; for example, a base speed of 4.0 becomes 5.0.
     */
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return;
        // getOrDefault with the EMPTY value means an item with no custom data still gives a tag to
        // read instead of null.
        CustomData cd = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = cd.copyTag();
        // The literal comes first in equals, so a missing key or a null result simply fails the
        // check.
        if ("azzurra".equals(tag.getString("peldalin_gem"))) {
            event.setNewSpeed(event.getOriginalSpeed() * 1.25f);
        }
    }

    // ── Respawn: reset e riposizionamento del player negli eventi attivi ────────
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        ServerPlayer newPlayer = (ServerPlayer) event.getEntity();
        // endConquered=true → uscita dall'End (vivo); respawn dopo morte → false
        boolean alive = event.isEndConquered();
        if (!alive) {
            // Log morte + keepInventory stato
            logEvent("MORTE [" + newPlayer.getName().getString() + "] — keepInventory=" + keepInventoryActive
                + " persistent=" + keepInventoryPersistent
                + (keepInventoryActive ? " (inventario mantenuto)" : " (inventario PERSO)"));
            // Resetta i modificatori HP degli eventi su qualsiasi morte
            net.minecraft.world.entity.ai.attributes.AttributeInstance
                attr = newPlayer.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "parkour_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "dropper_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "memory_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_bonus_hearts"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus"));
            if (attr != null) attr.removeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_bonus_hearts"));
            parkourNoHungerActive = false;
            parkourNoFallExpiry   = 0;
            parkourImmortalExpiry = 0;

            // ── Elytra: muovi i morti alla dimensione eventi ─────────────────
            if (elytraActive) {
                // If several events are active at once, each block below teleports the player in
                // turn, so the last active one (Parkour) decides where the player ends up.
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel ew = srv.getLevel(ElytraDimension.WORLD_KEY);
                    if (ew != null)
                        newPlayer.teleportTo(ew, 0.5, 102.0, 0.5, java.util.Set.of(), 0f, 0f);
                    // Re-give elytra e razzi dopo la morte
                    newPlayer.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ELYTRA));
                    // Overwrites hotbar slot 0 with 64 rockets, replacing whatever it held.
                    newPlayer.getInventory().setItem(0,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FIREWORK_ROCKET, 64));
                    // Pushes the changed chest slot and hotbar to the client straight away.
                    newPlayer.containerMenu.sendAllDataToRemote(); // sincronizza inventario al client
                    // Reset timer ms 0 e 1
                    EventPlayerState eps = elytraPlayers.get(newPlayer.getUUID());
                    if (eps != null) {
                        // Both deadlines start again from the current clock time, not from the
                        // time of death.
                        eps.msTimers[0] = tickTimeMs + 5_000L;
                        eps.msTimers[1] = tickTimeMs + 3_000L;
                    }
                }
            }

            // ── ColorRun: teleporta i morti alla dimensione eventi ─────────────
            if (colorRunActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel crW = srv.getLevel(ColorRunDimension.WORLD_KEY);
                    if (crW != null)
                        newPlayer.teleportTo(crW, 0.5, 66.0, -0.5, java.util.Set.of(), 0f, 0f);
                }
            }

            // ── Minefield: morto = void, reset inizio dal punto di partenza ──
            if (minefieldActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel mfw = srv.getLevel(MinefieldDimension.WORLD_KEY);
                    if (mfw != null) {
                        // Without a Minefield state the death count is not stored and the message
                        // shows 0.
                        EventPlayerState mfDeathS = minefieldPlayers.get(newPlayer.getUUID());
                        // Incrementa il contatore morti
                        if (mfDeathS != null) mfDeathS.score++;
                        int mfDeaths = mfDeathS != null ? mfDeathS.score : 0;
                        // Respawna al punto partenza (X=1006, Y=65, Z=1000)
                        newPlayer.teleportTo(mfw, 1006.5, 65.0, 1000.5, java.util.Set.of(), 0f, 0f);
                        newPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c💥 Sei caduto nel void! Morte " + mfDeaths + " — ricomincia dall'inizio!"));
                    }
                }
            }

            // ── Memory: morto nella mappa? Respawna all'inizio ────────────────
            if (memoryActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    ServerLevel mw = srv.getLevel(MemoryDimension.WORLD_KEY);
                    if (mw != null) {
                        newPlayer.teleportTo(mw, -2.0, 66.0, -2.0, java.util.Set.of(), 0f, 0f);
                    }
                }
            }

            // ── Parkour: morto = score azzerato, ricrea i 4 blocchi all'inizio ──
            if (parkourActive) {
                MinecraftServer srv = newPlayer.getServer();
                if (srv != null) {
                    // The route is only rebuilt when both the Parkour dimension and the player's
                    // state exist; otherwise the player keeps the normal respawn position.
                    ServerLevel pw = srv.getLevel(VoidDimension.WORLD_KEY);
                    EventPlayerState pkDS = parkourPlayers.get(newPlayer.getUUID());
                    if (pw != null && pkDS != null) {
                        // Pulisci blocchi vecchi
                        for (BlockPos bp : pkDS.ownedBlocks) {
                            pw.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        }
                        pkDS.ownedBlocks.clear();
                        pkDS.chain.clear();
                        pkDS.score = 0;
                        // Nuova catena inizio
                        int pkDX = 5000 + pkDS.areaIndex * 200;
                        BlockPos deathStart = new BlockPos(pkDX, 64, 5000);
                        pkDS.chain.add(deathStart);
                        pkDS.ownedBlocks.add(deathStart);
                        pw.setBlock(deathStart, net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                        // A new Random is made on each death, so the rebuilt route is not the same
                        // as the previous one.
                        Random rDeath = new Random();
                        // Places three bedrock blocks after the gold start, each made from the
                        // block before it, so the chain again holds four entries, with index 0
                        // being the start.
                        for (int i = 1; i < 4; i++) {
                            BlockPos nb = nextParkourBlock(pkDS.chain.get(i - 1), rDeath);
                            pkDS.chain.add(nb);
                            pkDS.ownedBlocks.add(nb);
                            pw.setBlock(nb, net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
                        }
                        // Progress goes back to the start block, which matches the score being set
                        // to 0.
                        pkDS.parkourLastBlock = deathStart;
                        // Teleport del player al punto di partenza
                        newPlayer.teleportTo(pw, pkDX + 0.5, 65.0, 5000.5, java.util.Set.of(), 0f, 0f);
                        newPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Parkour] Sei morto! Score azzerato. Ricomincia dall'inizio."));
                    }
                }
            }
        }
        // Runs only after a death. A persistent keep-inventory returns here unchanged; a temporary
        // one is switched off after this single use.
        if (keepInventoryActive && !alive) {
            // Persistente = attivo finché non si disattiva con comando
            if (keepInventoryPersistent) return;
            // Temporaneo: un singolo uso dopo la morte
            keepInventoryActive = false;
            keepInventoryExpiry = 0;
            // Turns the game rule back off only if it was off before the feature switched it on,
            // so a keepInventory that an operator had already set stays on.
            if (!keepInventoryWasEnabled) {
                newPlayer.getServer().getGameRules()
                    .getRule(GameRules.RULE_KEEPINVENTORY).set(false, newPlayer.getServer());
            }
            // Notifica in chat così si sa che l'utilità è stata usata
            newPlayer.getServer().getPlayerList().getPlayers()
                .forEach(p -> p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§a[Keep Inventory] §e✓ Inventario salvato dalla morte! L'effetto è terminato. 🛡")));
            LOGGER.info("[PeldaLin] !keepinventory consumato dopo la morte del player.");
            return;
        }
    }

    // ── Dimensioni e persistenza ──────────────────────────────────────────────

    @SubscribeEvent
    public void onServerStarted(ServerStartingEvent event) {
        // Creates every event dimension before the saved state is loaded, so the state can refer
        // to levels that already exist.
        MinecraftServer server = event.getServer();
        VoidDimension.getOrCreate(server);
        SumoDimension.getOrCreate(server);
        DropperDimension.getOrCreate(server);
        SpleefDimension.getOrCreate(server);
        ElytraDimension.getOrCreate(server);
        ColorRunDimension.getOrCreate(server);
        MemoryDimension.getOrCreate(server);
        MinefieldDimension.getOrCreate(server);
        SquidGameDimension.getOrCreate(server);
        SimonDimension.getOrCreate(server);
        LabyrinthDimension.getOrCreate(server);
        DodgeballDimension.getOrCreate(server);
        FallingObjDimension.getOrCreate(server);
        SnipeDimension.getOrCreate(server);
        LOGGER.info("[PeldaLin] Void + Sumo + Dropper + Spleef + Elytra + ColorRun + Memory + Minefield + SquidGame + Simon + Labyrinth + Dodgeball + FallingObj + Snipe dimension pre-caricate all'avvio.");
        // loadPersist turns the saved remaining times into expiries on the tick clock, which no
        // tick has set yet.
        tickTimeMs = System.currentTimeMillis();
        loadPersist(server);
        // Carica dati twitch e backup inventario da file
        TwitchIRCClient.loadLastUsed(lastUsedFilePath());
        // A null result keeps whatever backup is already in memory instead of clearing it.
        ItemStack[] fileBk = loadBackupFromFile(server);
        if (fileBk != null) autoBackupInv = fileBk;
        // Resetting to 0 makes the next auto-backup time start from the new server's tick count.
        autoBackupNextTick = 0;
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Unloads the same dimensions that were created at start-up.
        MinecraftServer server = event.getServer();
        VoidDimension.unload(server);
        SumoDimension.unload(server);
        DropperDimension.unload(server);
        SpleefDimension.unload(server);
        ElytraDimension.unload(server);
        ColorRunDimension.unload(server);
        MemoryDimension.unload(server);
        MinefieldDimension.unload(server);
        SquidGameDimension.unload(server);
        SimonDimension.unload(server);
        LabyrinthDimension.unload(server);
        DodgeballDimension.unload(server);
        FallingObjDimension.unload(server);
        SnipeDimension.unload(server);
        // Salva il countdown evento rimanente prima dello shutdown
        if (autoEventNextTick > 0) {
            autoEventSavedRemainingTicks = Math.max(0, autoEventNextTick - server.getTickCount());
            autoEventNextTick   = 0;
            autoEventWarn5      = false;
            autoEventWarn1      = false;
            autoEventChosen     = null;
        }
        // Rimuovi Twitch boss bar
        if (twitchBossBar != null) {
            twitchBossBar.removeAllPlayers();
            server.getCustomBossEvents().remove(twitchBossBar);
            twitchBossBar = null;
        }
        // Runs after the remaining ticks have been computed, so the new
        // autoEventSavedRemainingTicks value is already in the field when state is saved.
        savePersist();
        TwitchIRCClient.saveLastUsed(lastUsedFilePath());
    }

    // ── Server tick: orologio, code dai thread Twitch, timer ───────────────────
    /**
     * The one place where the queues filled from the IRC and chat threads are drained, on the
     * server thread. tickTimeMs is set first, so every expiry compared below and in the handlers
     * reads the same instant.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tickTimeMs = System.currentTimeMillis();
        currentServerTick = server.getTickCount();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        onlinePlayerNames = String.join(", ", players.stream().map(p -> p.getName().getString()).toList());

        // Righe di chat accodate con addMessage
        for (String msg; (msg = pendingMessages.poll()) != null; ) {
            Component line = Component.literal(msg);
            players.forEach(p -> p.sendSystemMessage(line));
        }
        // Boss bar Twitch: creata al primo testo, poi solo aggiornata
        String barText = pendingBossBarText;
        if (barText != null) {
            pendingBossBarText = null;
            if (twitchBossBar == null)
                twitchBossBar = server.getCustomBossEvents().create(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "twitch"), Component.literal(barText));
            else
                twitchBossBar.setName(Component.literal(barText));
            players.forEach(twitchBossBar::addPlayer);
        }

        // Finestra skip: scaduti i 20 s senza /skip, il comando parcheggiato parte davvero
        String parked = skipPendingCmd;
        if (parked != null && tickTimeMs >= skipPendingExpiry) {
            String user = skipPendingUser;
            skipPendingCmd  = null;
            skipPendingUser = null;
            TwitchIRCClient.executeScheduledCommand(parked, user);
            addMessage("§e[Skip] §fNessuno skip: §c" + parked + " §fdi §e" + user + " §fparte!");
        }

        // Chaos mode: annuncio d'inizio e fine alla scadenza
        if (pendingChaosStart) {
            pendingChaosStart = false;
            for (ServerPlayer p : players) {
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c§l⚡ CHAOS MODE ⚡")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§eCooldown dimezzati per 5 minuti!")));
            }
            chaosWasActive = true;
        }
        if (chaosWasActive && tickTimeMs >= chaosModeExpiry) {
            chaosWasActive = false;
            addMessage("§c[CHAOS] §fChaos mode terminato: cooldown tornati normali.");
        }

        tickAutoEvent(server, players);
        tickAutoBackup(server, players);
        tickCustomDurability(players);

        // Code con un metodo d'effetto già scritto
        for (String u; (u = pendingPurgatorio.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t != null && !purgatorioPlayers.containsKey(t.getUUID())) startPurgatorio(t, viewerOf(u), server);
        }
        for (String u; (u = pendingRepair.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t == null) continue;
            repairInventory(t);
            t.sendSystemMessage(Component.literal("§d[Twitch] §f" + viewerOf(u) + " §aha riparato tutto il tuo equipaggiamento! 🔧"));
        }
        for (String u; (u = pendingKeepInventory.poll()) != null; ) {
            addKeepInventory(600_000L, server);
            addMessage("§d[Twitch] §f" + viewerOf(u) + " §aha attivato KeepInventory per §e10 minuti§a! 🎒");
        }
        for (String u; (u = pendingRouletteFate.poll()) != null; ) {
            // L'esito è deciso subito, rivelato dopo 5 s di suspense
            pendingRouletteSpin.add(new RouletteSpin(tickTimeMs + 5000L, u, new Random().nextInt(ROULETTE_LABELS.length)));
            addMessage("§d§l🎰 " + u + " §eha fatto girare la Roulette del Fato... 🎰");
        }
        for (RouletteSpin spin : pendingRouletteSpin) {
            if (tickTimeMs < spin.revealAtMs()) continue;
            pendingRouletteSpin.remove(spin);
            applyRouletteFate(server, spin.outcome(), spin.username(), ROULETTE_LABELS[spin.outcome()]);
        }
        for (String u; (u = pendingRestoreEvent.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t == null) continue;
            ItemStack[] saved = eventEmergencyInv.remove(t.getUUID());
            Long until = eventEmergencyExpiry.remove(t.getUUID());
            if (saved != null && until != null && tickTimeMs < until) {
                restoreInventory(t, saved);
                t.sendSystemMessage(Component.literal("§a[Restore] §fInventario dell'evento ripristinato!"));
            } else {
                t.sendSystemMessage(Component.literal("§c[Restore] §fNessun backup evento disponibile."));
            }
        }
        for (String u; (u = pendingRestorePurgatorio.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t == null) continue;
            PurgatorioEmergency em = purgatorioEmergencies.remove(t.getUUID());
            if (em != null && tickTimeMs < em.expiry) {
                PurgatorioState st = new PurgatorioState();
                st.savedInv = em.inv; st.savedArmor = em.armor; st.savedOffhand = em.offhand;
                restorePurgatorioInventory(t, st);
                t.sendSystemMessage(Component.literal("§a[Purgatorio] §fInventario ripristinato!"));
            } else {
                t.sendSystemMessage(Component.literal("§c[Purgatorio] §fNessun backup del Purgatorio disponibile."));
            }
        }

        // Purgatorio: scelta non fatta in tempo, oppure cassa chiusa dopo la scelta
        for (Map.Entry<UUID, PurgatorioState> e : purgatorioPlayers.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue;
            PurgatorioState st = e.getValue();
            if (st.phase == 1 && st.expiry > 0 && tickTimeMs >= st.expiry) endPurgatorioTimeout(e.getKey(), p, server);
            else if (st.phase == 2 && p.containerMenu == p.inventoryMenu) endPurgatorioChestClosed(e.getKey(), p, server);
        }

        // KeepInventory a tempo: scaduto, la regola torna com'era
        if (keepInventoryActive && keepInventoryExpiry > 0 && tickTimeMs >= keepInventoryExpiry) {
            keepInventoryActive     = false;
            keepInventoryPersistent = false;
            keepInventoryExpiry     = 0;
            if (!keepInventoryWasEnabled)
                server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, server);
            addMessage("§e[KeepInventory] §fTempo scaduto: KeepInventory disattivato.");
        }

        drainChatEffects(server);
        tickTimedEffects(server);
        tickArenaEvents(server);
        tickChallengeEvents(server);
        tickMusic(server);
        ScriptedCommands.runQueued(server);
    }

    // ── Effetti chat one-shot ───────────────────────────────────────────────────
    /**
     * Does the one-shot chat effects queued from the IRC thread. Each entry names its viewer and,
     * for a targetable command, the player hit; a request whose player is offline is dropped, as
     * pendingRepair does. The lava and cobwebs placed here go away, and !size wears off, when
     * their time is up.
     */
    private static void drainChatEffects(MinecraftServer server) {
        Random rnd = new Random();
        // !boom, !spawn and !setime announced themselves when they were queued
        for (Object[] e; (e = pendingTnt.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, (String) e[1]);
            for (int i = 0; t != null && i < Math.min((Integer) e[0], MAX_TNT); i++) {
                fxTnt(t, (rnd.nextDouble() - 0.5) * 6, 1, (rnd.nextDouble() - 0.5) * 6, 40 + rnd.nextInt(40));
            }
        }
        for (Object[] e; (e = pendingMobSpawn.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, (String) e[1]);
            for (int i = 0; t != null && i < (Integer) e[0]; i++)
                spawnAround(t, RANDOM_MOBS[rnd.nextInt(RANDOM_MOBS.length)], 1, 5);
        }
        for (Object[] e; (e = pendingTime.poll()) != null; )
            for (ServerLevel l : server.getAllLevels()) l.setDayTime((Long) e[0]);
        for (ChatEffect fx : CHAT_EFFECTS) {
            for (String u; (u = fx.queue().poll()) != null; ) {
                ServerPlayer t = resolveTarget(server, u);
                if (t != null) addMessage("§d[Twitch] §f" + viewerOf(u) + " §e" + fx.effect().apply(t, rnd));
            }
        }

        // Only what is still there is taken away: a block changed since then stays
        for (LavaEntry e : pendingLavaCleanup) {
            if (tickTimeMs < e.expiry()) continue;
            pendingLavaCleanup.remove(e);
            if (e.world().getBlockState(e.pos()).is(Blocks.LAVA)) e.world().removeBlock(e.pos(), false);
        }
        for (WebEntry e : pendingWebCleanup) {
            if (tickTimeMs < e.expiry()) continue;
            pendingWebCleanup.remove(e);
            for (BlockPos p : e.positions())
                if (e.world().getBlockState(p).is(Blocks.COBWEB)) e.world().removeBlock(p, false);
        }
        // A player who left keeps the size until back online, since the modifiers stay on them
        for (Map.Entry<UUID, Long> e : sizeExpiry.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || tickTimeMs < e.getValue()) continue;
            sizeExpiry.remove(e.getKey());
            setSize(p, 0, 0);
        }
    }

    /** A one-shot chat effect: its queue, and what it does to the target, returning the rest of the announce line. */
    private record ChatEffect(ConcurrentLinkedQueue<String> queue,
                              java.util.function.BiFunction<ServerPlayer, Random, String> effect) {}

    /** One effect of a brew: how long it lasts in seconds and its amplifier (0 = level I). */
    private record Potion(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, int seconds, int amplifier) {}

    /** The effects a potion command gives together, under the name the chat line shows. */
    private record Brew(String name, Potion... effects) {
        String give(ServerPlayer p) {
            for (Potion e : effects) p.addEffect(new MobEffectInstance(e.effect(), e.seconds() * 20, e.amplifier()));
            return name;
        }
    }

    /** The potion commands; !potion gives one of these brews at random, !potion_shower five. */
    private static final Map<ConcurrentLinkedQueue<String>, Brew> BREWS = Map.ofEntries(
            Map.entry(pendingNausea,    new Brew("Nausea", new Potion(MobEffects.CONFUSION, 30, 0))),
            Map.entry(pendingWeakness,  new Brew("Debolezza", new Potion(MobEffects.WEAKNESS, 60, 1))),
            Map.entry(pendingSpeed,     new Brew("Velocità", new Potion(MobEffects.MOVEMENT_SPEED, 60, 2))),
            Map.entry(pendingGlowing,   new Brew("Luminescenza", new Potion(MobEffects.GLOWING, 60, 0))),
            Map.entry(pendingMiningFat, new Brew("Fatica da scavo", new Potion(MobEffects.DIG_SLOWDOWN, 60, 2))),
            Map.entry(pendingInvisible, new Brew("Invisibilità", new Potion(MobEffects.INVISIBILITY, 60, 0))),
            Map.entry(pendingLevitate,  new Brew("Levitazione", new Potion(MobEffects.LEVITATION, 5, 1))),
            Map.entry(pendingHaste,     new Brew("Rapidità", new Potion(MobEffects.DIG_SPEED, 60, 2))),
            Map.entry(pendingVision,    new Brew("Visione notturna", new Potion(MobEffects.NIGHT_VISION, 120, 0))),
            // Lentezza VII toglie tutta la velocità di camminata
            Map.entry(pendingFreeze,    new Brew("Congelamento", new Potion(MobEffects.MOVEMENT_SLOWDOWN, 10, 6))),
            // Assorbimento V: 10 cuori oltre il massimo
            Map.entry(pendingOverheal,  new Brew("Sovracura", new Potion(MobEffects.ABSORPTION, 120, 4))),
            Map.entry(pendingCurse,     new Brew("Maledizione", new Potion(MobEffects.WITHER, 10, 0),
                    new Potion(MobEffects.MOVEMENT_SLOWDOWN, 10, 1))),
            Map.entry(pendingHero,      new Brew("Eroe", new Potion(MobEffects.DAMAGE_BOOST, 60, 1),
                    new Potion(MobEffects.DAMAGE_RESISTANCE, 60, 0), new Potion(MobEffects.REGENERATION, 60, 0))));
    private static final List<Brew> BREW_POOL = List.copyOf(BREWS.values());

    private static final List<ChatEffect> CHAT_EFFECTS = new ArrayList<>();
    private static void fx(ConcurrentLinkedQueue<String> queue, java.util.function.BiFunction<ServerPlayer, Random, String> effect) {
        CHAT_EFFECTS.add(new ChatEffect(queue, effect));
    }

    static {
        BREWS.forEach((q, b) -> fx(q, (t, r) -> "ha lanciato §b" + b.give(t) + "§e su " + who(t) + "! 🧪"));
        fx(pendingPotion, (t, r) -> "ha lanciato una pozione a sorpresa su " + who(t) + ": §b"
                + BREW_POOL.get(r.nextInt(BREW_POOL.size())).give(t) + "§e! 🧪");
        fx(pendingPotionShower, (t, r) -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 5; i++) names.add(BREW_POOL.get(r.nextInt(BREW_POOL.size())).give(t));
            return "ha fatto piovere pozioni su " + who(t) + ": §b" + String.join(", ", names) + "§e! 🌧";
        });

        // ── Vita e fame ──
        fx(pendingHeal, (t, r) -> { t.setHealth(t.getMaxHealth()); return "ha curato " + who(t) + "! ❤"; });
        fx(pendingSetHP, (t, r) -> {
            int hp = 1 + r.nextInt((int) t.getMaxHealth());
            t.setHealth(hp);
            return "ha impostato la vita di " + who(t) + " a §c" + hp + " ❤§e!";
        });
        fx(pendingFeed, (t, r) -> {
            t.getFoodData().setFoodLevel(20);
            t.getFoodData().setSaturation(20f);
            return "ha sfamato " + who(t) + "! 🍗";
        });
        fx(pendingHungry, (t, r) -> {
            t.getFoodData().setFoodLevel(0);
            t.getFoodData().setSaturation(0f);
            return "ha fatto venire una fame da lupi a " + who(t) + "! 🍽";
        });
        fx(pendingFeast, (t, r) -> {
            giveOrDrop(t, new ItemStack(Items.COOKED_CHICKEN, 16));
            giveOrDrop(t, new ItemStack(Items.BREAD, 16));
            giveOrDrop(t, new ItemStack(Items.GOLDEN_APPLE, 2));
            return "ha offerto un banchetto a " + who(t) + "! 🍖";
        });
        fx(pendingRussianRoulette, (t, r) -> {
            // Un colpo nel tamburo da sei
            if (r.nextInt(6) > 0) return "ha puntato la roulette russa su " + who(t) + "... §a*click*§e, salvo! 🔫";
            t.kill();
            return "ha puntato la roulette russa su " + who(t) + "... §c§lBANG! 💀";
        });

        // ── Regali e inventario ──
        fx(pendingGift, (t, r) -> {
            MineralEntry m = rollMineral(r);
            int n = 1 + r.nextInt(5);
            giveOrDrop(t, new ItemStack(m.item(), n));
            return "ha regalato §b" + n + " " + m.name() + "§e a " + who(t) + "! 🎁";
        });
        fx(pendingTotem, (t, r) -> {
            giveOrDrop(t, new ItemStack(Items.TOTEM_OF_UNDYING));
            return "ha regalato un §6Totem dell'immortalità§e a " + who(t) + "!";
        });
        fx(pendingLootDrop, (t, r) -> {
            dropLoot(t.serverLevel(), t.getX(), t.getY() + 3, t.getZ(), 5, r);
            return "ha sganciato un lootdrop su " + who(t) + "! 📦";
        });
        fx(pendingShrine, (t, r) -> {
            // Un altare di quarzo accanto al giocatore, con le offerte sopra
            BlockPos c = t.blockPosition().offset(3, 0, 0);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    t.serverLevel().setBlockAndUpdate(c.offset(dx, -1, dz), Blocks.QUARTZ_BLOCK.defaultBlockState());
            t.serverLevel().setBlockAndUpdate(c, Blocks.GOLD_BLOCK.defaultBlockState());
            dropLoot(t.serverLevel(), c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5, 3, r);
            return "ha eretto un santuario accanto a " + who(t) + "! ⛩";
        });
        fx(pendingSteal, (t, r) -> {
            int slot = filledSlot(t.getInventory(), r);
            if (slot < 0) return "voleva derubare " + who(t) + ", ma non c'è niente da rubare!";
            ItemStack s = t.getInventory().removeItemNoUpdate(slot);
            return "ha rubato §c" + s.getCount() + " " + s.getHoverName().getString() + "§e a " + who(t) + "! 🦝";
        });
        fx(pendingDoubleOrNothing, (t, r) -> {
            Inventory inv = t.getInventory();
            int slot = inv.getSelected().isEmpty() ? filledSlot(inv, r) : inv.selected;
            if (slot < 0) return "voleva giocare a lascia o raddoppia, ma " + who(t) + " non ha niente da puntare!";
            ItemStack s = inv.getItem(slot);
            String what = s.getCount() + " " + s.getHoverName().getString();
            if (r.nextBoolean()) {
                giveOrDrop(t, s.copy());
                return "ha giocato a lascia o raddoppia: §a" + what + "§e raddoppiati per " + who(t) + "! 🎲";
            }
            inv.setItem(slot, ItemStack.EMPTY);
            return "ha giocato a lascia o raddoppia: §c" + what + "§e persi da " + who(t) + "! 🎲";
        });
        fx(pendingDrop, (t, r) -> {
            t.drop(t.getInventory().removeItemNoUpdate(t.getInventory().selected), false);
            return "ha fatto cadere l'oggetto in mano a " + who(t) + "!";
        });
        fx(pendingArmorStrip, (t, r) -> {
            var armor = t.getInventory().armor;
            for (int i = 0; i < armor.size(); i++) t.drop(armor.set(i, ItemStack.EMPTY), false);
            return "ha strappato l'armatura di dosso a " + who(t) + "! 🛡";
        });
        fx(pendingShuffle, (t, r) -> {
            Collections.shuffle(t.getInventory().items, r);
            return "ha mescolato l'inventario di " + who(t) + "! 🔀";
        });
        fx(pendingHotswap, (t, r) -> {
            // La hotbar si scambia con una delle tre file di sopra
            var items = t.getInventory().items;
            int row = 9 * (1 + r.nextInt(3));
            for (int i = 0; i < 9; i++) items.set(i, items.set(row + i, items.get(i)));
            return "ha scambiato la hotbar di " + who(t) + "! 🔄";
        });
        fx(pendingFillSlots, (t, r) -> {
            var items = t.getInventory().items;
            for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) items.set(i, new ItemStack(Items.DIRT, 64));
            return "ha riempito di terra l'inventario di " + who(t) + "! 🟫";
        });
        fx(pendingItemDamage, (t, r) -> {
            damageGear(t, s -> s.getDamageValue() + s.getMaxDamage() / 4);
            return "ha danneggiato l'equipaggiamento di " + who(t) + "! 🔨";
        });
        fx(pendingDurabilityZero, (t, r) -> {
            damageGear(t, ItemStack::getMaxDamage);
            return "ha azzerato la durabilità dell'equipaggiamento di " + who(t) + "! 💀";
        });
        fx(pendingEnchant, (t, r) -> {
            Inventory inv = t.getInventory();
            int slot = inv.getSelected().isEmpty() ? filledSlot(inv, r) : inv.selected;
            if (slot < 0) return "voleva incantare qualcosa, ma " + who(t) + " non ha niente!";
            var all = t.server.registryAccess().registryOrThrow(Registries.ENCHANTMENT).holders().toList();
            var ench = all.get(r.nextInt(all.size()));
            int level = 1 + r.nextInt(ench.value().getMaxLevel());
            ItemStack s = inv.getItem(slot);
            s.enchant(ench, level);
            return "ha incantato §b" + s.getHoverName().getString() + "§e di " + who(t) + " con §d"
                    + net.minecraft.world.item.enchantment.Enchantment.getFullname(ench, level).getString() + "§e! ✨";
        });
        fx(pendingUnenchant, (t, r) -> {
            Inventory inv = t.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) inv.getItem(i).remove(DataComponents.ENCHANTMENTS);
            return "ha tolto tutti gli incantesimi a " + who(t) + "! 🚫";
        });
        fx(pendingUpgrade, (t, r) -> "ha migliorato §a" + remapGear(t, UPGRADE_MAP) + "§e oggetti di " + who(t) + "! ⬆");
        fx(pendingDowngrade, (t, r) -> "ha peggiorato §c" + remapGear(t, DOWNGRADE_MAP) + "§e oggetti di " + who(t) + "! ⬇");

        // ── Mob ──
        fx(pendingBaby, (t, r) -> {
            for (int i = 0; i < 3; i++)
                spawnAround(t, BABY_MOBS[r.nextInt(BABY_MOBS.length)], 1, 5)
                        .forEach(m -> ((net.minecraft.world.entity.Mob) m).setBaby(true));
            return "ha evocato 3 mob bambini attorno a " + who(t) + "! 👶";
        });
        fx(pendingCreeper, (t, r) -> { spawnAround(t, EntityType.CREEPER, 1, 5); return "ha mandato un §aCreeper§e da " + who(t) + "! 💚"; });
        fx(pendingBatArmy, (t, r) -> { spawnAround(t, EntityType.BAT, 10, 5); return "ha liberato un esercito di pipistrelli su " + who(t) + "! 🦇"; });
        fx(pendingSlimeArmy, (t, r) -> { spawnAround(t, EntityType.SLIME, 8, 5); return "ha liberato un esercito di slime su " + who(t) + "! 🟩"; });
        fx(pendingPhantom, (t, r) -> { spawnAround(t, EntityType.PHANTOM, 3, 5); return "ha evocato 3 §bPhantom§e su " + who(t) + "! 👻"; });
        fx(pendingWarden, (t, r) -> { spawnAround(t, EntityType.WARDEN, 1, 5); return "ha risvegliato un §3§lWarden§e accanto a " + who(t) + "! 😱"; });
        fx(pendingHorse, (t, r) -> { spawnAround(t, EntityType.HORSE, 1, 5); return "ha regalato un cavallo a " + who(t) + "! 🐴"; });
        fx(pendingGolem, (t, r) -> { spawnAround(t, EntityType.IRON_GOLEM, 3, 5); return "ha mandato 3 Golem di ferro a difendere " + who(t) + "! 🗿"; });
        fx(pendingWolf, (t, r) -> {
            spawnAround(t, EntityType.WOLF, 3, 5).forEach(w -> w.tame(t));
            return "ha regalato 3 lupi addomesticati a " + who(t) + "! 🐺";
        });
        fx(pendingCloneArmy, (t, r) -> {
            // Zombie col nome e l'equipaggiamento del giocatore
            for (LivingEntity z : spawnAround(t, EntityType.ZOMBIE, 5, 5)) {
                z.setCustomName(t.getName());
                for (EquipmentSlot s : EquipmentSlot.values()) z.setItemSlot(s, t.getItemBySlot(s).copy());
            }
            return "ha creato un esercito di cloni di " + who(t) + "! 👥";
        });

        // ── Mondo e movimento ──
        fx(pendingLightning, (t, r) -> { fxStrike(t.serverLevel(), t.getX(), t.getY(), t.getZ()); return "ha fulminato " + who(t) + "! ⚡"; });
        fx(pendingFire, (t, r) -> { t.igniteForSeconds(10); return "ha dato fuoco a " + who(t) + "! 🔥"; });
        fx(pendingExplode, (t, r) -> {
            // Accanto al giocatore e senza rompere blocchi: è un effetto leggero (cooldown 30 s)
            double a = r.nextDouble() * Math.PI * 2;
            t.serverLevel().explode(null, t.getX() + Math.cos(a) * 3, t.getY(), t.getZ() + Math.sin(a) * 3,
                    2.0F, Level.ExplosionInteraction.NONE);
            return "ha fatto esplodere " + who(t) + "! 💥";
        });
        fx(pendingAnvil, (t, r) -> {
            // The game's anvil block sets the damage when it starts falling; fall() alone does not
            net.minecraft.world.entity.item.FallingBlockEntity.fall(t.serverLevel(), t.blockPosition().above(5),
                    Blocks.ANVIL.defaultBlockState()).setHurtsEntities(2.0F, 40);
            return "ha fatto cadere un'incudine in testa a " + who(t) + "! 🔨";
        });
        fx(pendingFirework, (t, r) -> {
            for (int i = 0; i < 5; i++)
                t.serverLevel().addFreshEntity(new net.minecraft.world.entity.projectile.FireworkRocketEntity(t.serverLevel(),
                        t.getX() + (r.nextDouble() - 0.5) * 6, t.getY(), t.getZ() + (r.nextDouble() - 0.5) * 6,
                        new ItemStack(Items.FIREWORK_ROCKET)));
            return "ha acceso i fuochi d'artificio per " + who(t) + "! 🎆";
        });
        fx(pendingLava, (t, r) -> {
            BlockPos p = t.blockPosition();
            if (t.serverLevel().getBlockState(p).isAir()) {
                t.serverLevel().setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
                pendingLavaCleanup.add(new LavaEntry(t.serverLevel(), p, tickTimeMs + 10_000L));
            }
            return "ha versato lava sotto i piedi di " + who(t) + "! 🌋";
        });
        fx(pendingWeb, (t, r) -> {
            pendingWebCleanup.add(new WebEntry(t.serverLevel(), fillAround(t, 2, Blocks.COBWEB.defaultBlockState()), tickTimeMs + 30_000L));
            return "ha intrappolato " + who(t) + " nelle ragnatele! 🕸";
        });
        fx(pendingSandTrap, (t, r) -> {
            fillAround(t, 3, Blocks.SAND.defaultBlockState());
            return "ha sepolto " + who(t) + " nella sabbia! ⏳";
        });
        fx(pendingDigDown, (t, r) -> {
            // Un pozzo di 20 blocchi sotto i piedi; la bedrock resta
            for (int dy = 1; dy <= 20; dy++) {
                BlockPos b = t.blockPosition().below(dy);
                if (t.serverLevel().getBlockState(b).is(Blocks.BEDROCK)) break;
                t.serverLevel().destroyBlock(b, false);
            }
            return "ha scavato una buca sotto i piedi di " + who(t) + "! ⛏";
        });
        fx(pendingTP, (t, r) -> {
            int x = t.getBlockX() + r.nextInt(401) - 200, z = t.getBlockZ() + r.nextInt(401) - 200;
            double y = findSafeY(t.serverLevel(), x, z);
            t.teleportTo(x + 0.5, y, z + 0.5);
            return "ha teletrasportato " + who(t) + " a §b" + x + " " + (int) y + " " + z + "§e! 🌀";
        });
        fx(pendingLaunch, (t, r) -> {
            t.setDeltaMovement(t.getDeltaMovement().add(0, 2.5, 0));
            t.hurtMarked = true;
            return "ha lanciato in aria " + who(t) + "! 🚀";
        });
        fx(pendingKnockback, (t, r) -> {
            double a = r.nextDouble() * Math.PI * 2;
            t.setDeltaMovement(Math.cos(a) * 2.5, 0.6, Math.sin(a) * 2.5);
            t.hurtMarked = true;
            return "ha scaraventato via " + who(t) + "! 💨";
        });
        fx(pendingSize, (t, r) -> {
            boolean giant = r.nextBoolean();
            setSize(t, giant ? 1.0 : -0.5, giant ? 20.0 : -10.0);
            sizeExpiry.put(t.getUUID(), tickTimeMs + 60_000L);
            return "ha trasformato " + who(t) + " in un " + (giant ? "§cgigante" : "§bnano") + "§e per 60 secondi!";
        });
        fx(pendingWeather, (t, r) -> {
            // Come /weather: cinque minuti di sereno, pioggia o temporale
            int w = r.nextInt(3);
            t.server.overworld().setWeatherParameters(w == 0 ? 6000 : 0, w == 0 ? 0 : 6000, w > 0, w == 2);
            return "ha cambiato il meteo: §b" + new String[]{"sereno", "pioggia", "temporale"}[w] + "§e! 🌦";
        });
    }

    private static String who(ServerPlayer p) { return "§f" + p.getScoreboardName() + "§e"; }

    /** n entities of the type 2 to radius blocks around the player, at the player's height. */
    private static <T extends Entity> List<T> spawnAround(ServerPlayer p, EntityType<T> type, int n, int radius) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            T e = type.create(p.serverLevel());
            if (e == null) continue;
            double a = FX_RAND.nextDouble() * Math.PI * 2, d = 2 + FX_RAND.nextDouble() * (radius - 2);
            e.moveTo(p.getX() + Math.cos(a) * d, p.getY(), p.getZ() + Math.sin(a) * d, FX_RAND.nextFloat() * 360f, 0f);
            p.serverLevel().addFreshEntity(e);
            out.add(e);
        }
        return out;
    }

    /** The block in each free cell of the 3x3 columns around the player, h high from the feet; returns where it went. */
    private static List<BlockPos> fillAround(ServerPlayer p, int h, BlockState state) {
        List<BlockPos> placed = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = 0; dy < h; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos b = p.blockPosition().offset(dx, dy, dz);
                    if (p.serverLevel().getBlockState(b).isAir() && p.serverLevel().setBlockAndUpdate(b, state)) placed.add(b);
                }
        return placed;
    }

    /** One MINERALS entry drawn by weight. */
    private static MineralEntry rollMineral(Random r) {
        int x = r.nextInt(TOTAL_WEIGHT);
        for (MineralEntry m : MINERALS) if ((x -= m.weight()) < 0) return m;
        return MINERALS[0];
    }

    /** n stacks drawn from MINERALS, dropped as items around the point. */
    private static void dropLoot(ServerLevel l, double x, double y, double z, int n, Random r) {
        for (int i = 0; i < n; i++)
            l.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(l, x + (r.nextDouble() - 0.5) * 4, y,
                    z + (r.nextDouble() - 0.5) * 4, new ItemStack(rollMineral(r).item(), 1 + r.nextInt(8))));
    }

    /** A slot of the whole inventory (armour and offhand too) that holds something, or -1. */
    private static int filledSlot(Inventory inv, Random r) {
        List<Integer> full = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) full.add(i);
        return full.isEmpty() ? -1 : full.get(r.nextInt(full.size()));
    }

    /** Sets every damageable stack's damage, always leaving one use so nothing breaks outright. */
    private static void damageGear(ServerPlayer p, java.util.function.ToIntFunction<ItemStack> damage) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isDamageableItem()) s.setDamageValue(Math.min(damage.applyAsInt(s), s.getMaxDamage() - 1));
        }
    }

    /** Swaps every stack the map knows for its next tier, same count and enchantments, undamaged; returns how many. */
    private static int remapGear(ServerPlayer p, Map<Item, Item> map) {
        Inventory inv = p.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            Item next = map.get(s.getItem());
            if (next == null) continue;
            ItemStack swapped = new ItemStack(next, s.getCount());
            swapped.set(DataComponents.ENCHANTMENTS, s.getEnchantments());
            inv.setItem(i, swapped);
            n++;
        }
        return n;
    }

    /** !size: scale and max health under the "size_cmd" id (the squid timeout also clears it); 0, 0 puts the player back. */
    private static void setSize(ServerPlayer p, double scale, double health) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("peldalin", "size_cmd");
        p.getAttribute(Attributes.SCALE).removeModifier(id);
        p.getAttribute(Attributes.MAX_HEALTH).removeModifier(id);
        if (scale != 0) {
            p.getAttribute(Attributes.SCALE).addPermanentModifier(new AttributeModifier(id, scale, AttributeModifier.Operation.ADD_VALUE));
            p.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(id, health, AttributeModifier.Operation.ADD_VALUE));
        }
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
    }

    // ── Effetti a tempo, missioni, eventi Twitch ───────────────────────────────
    /**
     * Drains the queues of the timed effects, missions and Twitch events and runs one step of
     * each: a timed effect acts while tickTimeMs is before its expiry and is undone once after it.
     */
    private static void tickTimedEffects(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        fxDailyMutation();
        fxPlayerEffects(server);
        fxWorldEffects(server, players);
        fxOneShots(server);
        fxMissions(server, players);
        fxTwitchEvents(server, players);
    }

    private static final Random FX_RAND = new Random();

    // Stato degli effetti senza campi propri: scadenza per giocatore
    private static final ConcurrentHashMap<UUID, Long> vampireExpiry       = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> glassCannonExpiry   = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> gravityExpiry       = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> juggernautExpiry    = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> butterfingersExpiry = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> earthquakeExpiry    = new ConcurrentHashMap<>();
    /** Pappe date al pet con !feedpet; il pet nasce con la prima. Letto da petInfo sul thread IRC. */
    private static volatile int petFeeds = 0;
    /** Chi ha aperto il voto subgift in corso: il comando che vince parte a suo nome. */
    private static volatile String subVoteGifter = "";
    /** The mutations this version knows (only 9 has an effect, in the chat cooldowns). */
    private static final int[] MUTATIONS = {9};
    private static long mutationDay = -1;

    /** Each queued value resolved to its player (encTarget), handed on with the viewer's name. */
    private static void fxEach(MinecraftServer server, Queue<String> q,
                               java.util.function.BiConsumer<ServerPlayer, String> fx) {
        for (String u; (u = q.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t != null) fx.accept(t, viewerOf(u));
        }
    }

    /** Starts a per-player timed effect: the expiry goes in its map, start does the rest. */
    private static void fxStart(MinecraftServer server, Queue<String> q, Map<UUID, Long> expiry, long ms,
                                String what, java.util.function.Consumer<ServerPlayer> start) {
        fxEach(server, q, (p, v) -> {
            if (expiry != null) expiry.put(p.getUUID(), tickTimeMs + ms);
            if (start != null) start.accept(p);
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + v + " §eti ha dato " + what + " §eper §c" + ms / 1000 + "s§e!"));
        });
    }

    /**
     * Steps a per-player timed effect while tickTimeMs is before its expiry and ends it once after.
     * A player who is offline keeps the entry, so the effect is undone when they are back.
     */
    private static <V> void fxTick(MinecraftServer server, Map<UUID, V> map, java.util.function.ToLongFunction<V> expiry,
                                   java.util.function.Consumer<ServerPlayer> step,
                                   java.util.function.Consumer<ServerPlayer> end, String endMsg) {
        for (Map.Entry<UUID, V> e : map.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue;
            if (tickTimeMs < expiry.applyAsLong(e.getValue())) {
                if (step != null) step.accept(p);
                continue;
            }
            map.remove(e.getKey());
            if (end != null) end.accept(p);
            p.sendSystemMessage(Component.literal(endMsg));
        }
    }

    /** Announces every request in q and returns the expiry they set, the old one if none came. */
    private static long fxStarted(Queue<String> q, long expiry, long ms, String what) {
        for (String u; (u = q.poll()) != null; ) {
            expiry = tickTimeMs + ms;
            addMessage("§d[Twitch] §f" + viewerOf(u) + " §eha attivato " + what + " §eper §c" + ms / 1000 + "s§e!");
        }
        return expiry;
    }

    /** A title that stays the given ticks, faded in and out quickly. */
    private static void fxTitle(ServerPlayer p, String title, String sub, int stay) {
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, stay, 10));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
        if (sub != null) p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(sub)));
    }

    private static void fxPush(Entity e, double dx, double dy, double dz) {
        e.setDeltaMovement(dx, dy, dz);
        // Without it the client never hears of the new motion
        e.hurtMarked = true;
    }

    /** Turns the player's view; the teleport to where they already stand is what reaches the client. */
    private static void fxLook(ServerPlayer p, float yaw, float pitch) {
        p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), Set.of(), yaw, pitch);
    }

    private static void fxStrike(ServerLevel w, double x, double y, double z) {
        Entity bolt = EntityType.LIGHTNING_BOLT.create(w);
        if (bolt == null) return;
        bolt.moveTo(x, y, z);
        w.addFreshEntity(bolt);
    }

    private static void fxTnt(ServerPlayer p, double dx, double dy, double dz, int fuse) {
        PrimedTnt t = new PrimedTnt(p.serverLevel(), p.getX() + dx, p.getY() + dy, p.getZ() + dz, null);
        t.setFuse(fuse);
        p.serverLevel().addFreshEntity(t);
    }

    /** Adds (or with amount 0 takes back) the peldalin:id multiplier on one attribute. */
    private static void fxModify(ServerPlayer p, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                 String id, double amount) {
        AttributeInstance a = p.getAttribute(attr);
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("peldalin", id);
        if (amount == 0) a.removeModifier(rl);
        else a.addOrUpdateTransientModifier(new AttributeModifier(rl, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
    }

    private static <T> T fxWeighted(T[] table, java.util.function.ToIntFunction<T> weight, int total) {
        int roll = FX_RAND.nextInt(total);
        for (T t : table) if ((roll -= weight.applyAsInt(t)) < 0) return t;
        return table[table.length - 1];
    }

    private static Entity fxFind(MinecraftServer server, UUID id) {
        for (ServerLevel w : server.getAllLevels()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    private static int fxCount(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    /** Turns the health change since the last tick around: a heal hurts and, with hitsHeal, a hit heals. */
    private static void fxInvertHp(ServerPlayer p, Map<UUID, Float> last, boolean hitsHeal) {
        float before = last.getOrDefault(p.getUUID(), p.getHealth()), d = p.getHealth() - before;
        // A heal turned into damage goes through hurt, so it can kill like any other damage
        if (d > 0) p.hurt(p.damageSources().magic(), 2 * d);
        else if (d < 0 && hitsHeal && p.isAlive()) p.setHealth(before - d);
        last.put(p.getUUID(), p.getHealth());
    }

    // ── Effetti a tempo per giocatore ──────────────────────────────────────────
    private static void fxPlayerEffects(MinecraftServer server) {
        Random r = FX_RAND;
        fxStart(server, pendingBouncy, bouncyExpiry, 30_000, "§a🦘 Bouncy", null);
        fxStart(server, pendingConfusion, confusionExpiry, 30_000, "§d😵 Confusione", null);
        fxStart(server, pendingInvertHealth, invertHealthExpiry, 20_000, "§c🔄 Vita invertita",
                p -> invertHealthLastHp.put(p.getUUID(), p.getHealth()));
        fxStart(server, pendingReverseHeal, reverseHealExpiry, 60_000, "§c💔 Cure al contrario",
                p -> reverseHealLastHp.put(p.getUUID(), p.getHealth()));
        fxStart(server, pendingKeepMoving, keepMovingExpiry, 30_000, "§e🏃 Muoviti o soffri", null);
        fxStart(server, pendingDrunk, drunkExpiry, 30_000, "§6🍺 Sbornia", null);
        fxStart(server, pendingHotPotato, hotPotatoExpiry, 30_000, "§c🥔 la Patata Bollente (non fermarti!)", p -> {
            ItemStack potato = new ItemStack(Items.MAGMA_BLOCK);
            potato.set(DataComponents.CUSTOM_NAME, Component.literal("🥔 HOT POTATO").withStyle(s -> s.withColor(0xFF5500).withItalic(false)));
            giveOrDrop(p, potato);
            hotPotatoStill.put(p.getUUID(), tickTimeMs);
        });
        fxStart(server, pendingFloorIsLava, floorIsLavaExpiry, 20_000, "§c🌋 Il pavimento è lava", null);
        fxStart(server, pendingDizzy, dizzyExpiry, 10_000, "§c😵 Dizzy", null);
        fxStart(server, pendingVampire, vampireExpiry, 60_000, "§4🧛 Vampiro (i colpi ti curano)", null);
        fxStart(server, pendingGlassCannon, glassCannonExpiry, 60_000, "§b💎 Glass Cannon (danno x2, vita /2)", p -> {
            fxModify(p, Attributes.ATTACK_DAMAGE, "glass_cannon", 1.0);
            fxModify(p, Attributes.MAX_HEALTH, "glass_cannon", -0.5);
        });
        fxStart(server, pendingGravity, gravityExpiry, 30_000, "§7🌙 Gravità lunare", p -> {
            fxModify(p, Attributes.JUMP_STRENGTH, "gravity", 1.5);
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0));
        });
        fxStart(server, pendingJuggernaut, juggernautExpiry, 60_000, "§8🛡 Juggernaut", p -> {
            fxModify(p, Attributes.MAX_HEALTH, "juggernaut", 1.0);
            p.setHealth(p.getMaxHealth());
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 1));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1200, 1));
        });
        fxStart(server, pendingButterfingers, butterfingersExpiry, 30_000, "§e🧈 Mani di burro", null);
        fxStart(server, pendingEarthquake, earthquakeExpiry, 10_000, "§6🌍 un Terremoto", null);
        fxStart(server, pendingFly, null, 60_000, "§b✈ il Volo", p -> {
            // Index 1 marks the 5-second warning as given (the roulette stores 0 there too)
            flyTimers.put(p.getUUID(), new long[]{tickTimeMs + 60_000, 0});
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
        });
        fxStart(server, pendingXray, null, 30_000, "§7👁 la Vista a raggi X", p -> {
            // Index 1 holds the next scan time
            xrayTimers.put(p.getUUID(), new long[]{tickTimeMs + 30_000, 0});
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0));
        });

        fxTick(server, bouncyExpiry, Long::longValue, p -> {
            boolean ground = p.onGround();
            // Only on landing: standing on the ground is not a new bounce every tick
            if (ground && !bouncyWasOnGround.getOrDefault(p.getUUID(), false)) fxPush(p, p.getDeltaMovement().x, 1.0, p.getDeltaMovement().z);
            bouncyWasOnGround.put(p.getUUID(), ground);
        }, p -> bouncyWasOnGround.remove(p.getUUID()), "§a🦘 Bouncy finito.");
        confusionTick++;
        fxTick(server, confusionExpiry, Long::longValue, p -> {
            if (confusionTick % 40 == 0) fxLook(p, r.nextFloat() * 360 - 180, r.nextFloat() * 120 - 60);
        }, null, "§a😵 La confusione è passata.");
        fxTick(server, invertHealthExpiry, Long::longValue, p -> fxInvertHp(p, invertHealthLastHp, true),
                p -> invertHealthLastHp.remove(p.getUUID()), "§a🔄 La vita torna normale.");
        fxTick(server, reverseHealExpiry, Long::longValue, p -> fxInvertHp(p, reverseHealLastHp, false),
                p -> reverseHealLastHp.remove(p.getUUID()), "§a💚 Le cure tornano a curare.");
        // Movement is sampled once every 2 s: less than a block since the last sample hurts
        boolean moveCheck = tickTimeMs >= keepMovingCheckMs;
        if (moveCheck) keepMovingCheckMs = tickTimeMs + 2000;
        fxTick(server, keepMovingExpiry, Long::longValue, p -> {
            if (!moveCheck) return;
            double[] was = keepMovingLastPos.put(p.getUUID(), new double[]{p.getX(), p.getY(), p.getZ()});
            if (was != null && p.distanceToSqr(was[0], was[1], was[2]) < 1) {
                p.hurt(p.damageSources().magic(), 2f);
                p.displayClientMessage(Component.literal("§c🏃 Muoviti!"), true);
            }
        }, p -> keepMovingLastPos.remove(p.getUUID()), "§a🏃 Puoi fermarti.");
        boolean sway = tickTimeMs >= drunkEffectMs;
        if (sway) drunkEffectMs = tickTimeMs + 1500;
        fxTick(server, drunkExpiry, Long::longValue, p -> {
            if (!sway) return;
            fxPush(p, r.nextGaussian() * 0.4, 0.1, r.nextGaussian() * 0.4);
            fxLook(p, p.getYRot() + r.nextFloat() * 60 - 30, p.getXRot());
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
        }, null, "§a🍺 La sbornia è passata.");
        boolean potatoCheck = tickTimeMs >= hotPotatoCheckMs;
        if (potatoCheck) hotPotatoCheckMs = tickTimeMs + 1000;
        fxTick(server, hotPotatoExpiry, Long::longValue, p -> {
            if (!potatoCheck) return;
            UUID id = p.getUUID();
            double[] was = hotPotatoLastPos.put(id, new double[]{p.getX(), p.getY(), p.getZ()});
            if (was == null || p.distanceToSqr(was[0], was[1], was[2]) >= 1) hotPotatoStill.put(id, tickTimeMs);
            else if (tickTimeMs - hotPotatoStill.getOrDefault(id, tickTimeMs) >= 3000) {
                // Still for 3 s: the potato burns until they move again
                p.hurt(p.damageSources().onFire(), 2f);
                p.displayClientMessage(Component.literal("§c🥔 La patata scotta! Corri! 🔥"), true);
            }
        }, p -> {
            removeHotPotato(p);
            hotPotatoStill.remove(p.getUUID());
            hotPotatoLastPos.remove(p.getUUID());
        }, "§a🥔 La patata si è raffreddata: sei salvo!");
        fxTick(server, floorIsLavaExpiry, Long::longValue, p -> {
            // LavaBlock keeps no level, so the floor turns to lava in the overworld only
            BlockPos under = p.blockPosition().below();
            if (p.level() != server.overworld() || under.equals(floorIsLavaLastPos.put(p.getUUID(), under))) return;
            BlockState st = p.level().getBlockState(under);
            if (!st.isAir() && st.getBlock() != Blocks.MAGMA_BLOCK)
                activeLavaBlocks.add(new LavaBlock(under, st, tickTimeMs + 1000, tickTimeMs + 6000));
        }, p -> floorIsLavaLastPos.remove(p.getUUID()), "§a🌋 Il pavimento non è più lava.");
        // A block left behind turns to magma a second later and is put back five seconds after
        ServerLevel ow = server.overworld();
        for (java.util.Iterator<LavaBlock> it = activeLavaBlocks.iterator(); it.hasNext(); ) {
            LavaBlock lb = it.next();
            Block now = ow.getBlockState(lb.pos()).getBlock();
            if (tickTimeMs >= lb.removeAtMs()) {
                if (now == Blocks.MAGMA_BLOCK) ow.setBlock(lb.pos(), lb.original(), 3);
                it.remove();
            } else if (tickTimeMs >= lb.placeAtMs() && now == lb.original().getBlock()) {
                ow.setBlock(lb.pos(), Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
            }
        }
        dizzyTick++;
        fxTick(server, dizzyExpiry, Long::longValue, p -> {
            if (dizzyTick % 2 == 0) fxLook(p, p.getYRot() + 30, p.getXRot());
        }, null, "§a😵 Le vertigini sono passate.");
        fxTick(server, vampireExpiry, Long::longValue, null, null, "§7🧛 Non sei più un vampiro.");
        fxTick(server, glassCannonExpiry, Long::longValue, null, p -> {
            fxModify(p, Attributes.ATTACK_DAMAGE, "glass_cannon", 0);
            fxModify(p, Attributes.MAX_HEALTH, "glass_cannon", 0);
        }, "§a💎 Glass Cannon finito.");
        fxTick(server, gravityExpiry, Long::longValue, null,
                p -> fxModify(p, Attributes.JUMP_STRENGTH, "gravity", 0), "§a🌙 La gravità torna normale.");
        fxTick(server, juggernautExpiry, Long::longValue, null,
                p -> fxModify(p, Attributes.MAX_HEALTH, "juggernaut", 0), "§7🛡 Juggernaut finito.");
        fxTick(server, butterfingersExpiry, Long::longValue, p -> {
            ItemStack held = p.getMainHandItem();
            // About once every 3 s the held item slips out
            if (held.isEmpty() || r.nextInt(60) != 0) return;
            p.drop(held.copy(), true);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p.displayClientMessage(Component.literal("§e🧈 Ops! Ti è scivolato di mano!"), true);
        }, null, "§a🧈 Presa salda di nuovo.");
        fxTick(server, earthquakeExpiry, Long::longValue, p -> {
            if (server.getTickCount() % 10 != 0) return;
            fxPush(p, r.nextGaussian() * 0.5, 0.3, r.nextGaussian() * 0.5);
            p.serverLevel().destroyBlock(p.blockPosition().offset(r.nextInt(9) - 4, -1 - r.nextInt(2), r.nextInt(9) - 4), true);
        }, null, "§a🌍 La terra smette di tremare.");
        fxTick(server, flyTimers, t -> t[0], p -> {
            long[] t = flyTimers.get(p.getUUID());
            if (t[1] != 0 || t[0] - tickTimeMs > 5000) return;
            t[1] = 1;
            p.displayClientMessage(Component.literal("§e✈ Il volo finisce tra 5 secondi!"), true);
        }, p -> {
            if (!p.isCreative() && !p.isSpectator()) {
                p.getAbilities().mayfly = false;
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
            // Whoever is still in the air comes down slowly instead of crashing
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
        }, "§e✈ Volo terminato.");
        fxTick(server, xrayTimers, t -> t[0], p -> {
            long[] t = xrayTimers.get(p.getUUID());
            if (tickTimeMs < t[1]) return;
            t[1] = tickTimeMs + 1000;
            // Everything alive nearby glows, so it shows through walls
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(SEARCH_RADIUS)))
                if (e != p) e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0));
        }, null, "§7👁 Vista a raggi X finita.");
    }

    /** !vampire: while it lasts, the damage a player deals heals them by half of it. */
    @SubscribeEvent
    public void onVampireHit(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer sp && vampireExpiry.getOrDefault(sp.getUUID(), 0L) > tickTimeMs)
            sp.heal(event.getAmount() / 2);
    }

    // ── Effetti a tempo su tutto il mondo ───────────────────────────────────────
    private static void fxWorldEffects(MinecraftServer server, List<ServerPlayer> players) {
        Random r = FX_RAND;
        ServerLevel ow = server.overworld();
        if (scavaExpiry > 0 && tickTimeMs >= scavaExpiry) {
            scavaExpiry = 0;
            blockMultiplier.set(0);
            addMessage("§7⛏ Scava terminato.");
        }

        invertExpiry = fxStarted(pendingInvert, invertExpiry, 30_000, "§5🔀 Comandi invertiti");
        if (invertExpiry > 0 && tickTimeMs >= invertExpiry) {
            invertExpiry = 0;
            addMessage("§a🔀 Comandi di nuovo normali.");
        }

        // Possessed: a ghost drives the streamer, pushing and turning them every half second
        possessedExpiry = fxStarted(pendingPossessed, possessedExpiry, 15_000, "§5👻 Posseduto");
        if (tickTimeMs < possessedExpiry) {
            if (server.getTickCount() % 10 == 0 && !players.isEmpty()) {
                ServerPlayer p = players.get(0);
                fxPush(p, r.nextGaussian() * 0.6, r.nextInt(4) == 0 ? 0.5 : 0, r.nextGaussian() * 0.6);
                fxLook(p, r.nextFloat() * 360 - 180, r.nextFloat() * 60 - 30);
            }
        } else if (possessedExpiry > 0) {
            possessedExpiry = 0;
            addMessage("§a👻 Il fantasma se n'è andato.");
        }

        discoExpiry = fxStarted(pendingDisco, discoExpiry, 30_000, "§d§l🪩 DISCO");
        if (tickTimeMs < discoExpiry) {
            if (++discoTick % 10 == 0) {
                ow.setDayTime(discoTick % 20 == 0 ? 18000 : 6000);
                for (ServerPlayer p : players) {
                    p.addEffect(new MobEffectInstance(MobEffects.GLOWING, 12, 0));
                    p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.5f + r.nextFloat());
                }
            }
        } else if (discoExpiry > 0) {
            discoExpiry = 0;
            ow.setDayTime(6000);
            addMessage("§d🪩 La disco ha chiuso.");
        }

        fastTimeExpiry = fxStarted(pendingFastTime, fastTimeExpiry, 30_000, "§e⏩ il Tempo veloce");
        if (tickTimeMs < fastTimeExpiry) ow.setDayTime(ow.getDayTime() + 100);
        else if (fastTimeExpiry > 0) {
            fastTimeExpiry = 0;
            addMessage("§e⏩ Il tempo torna normale.");
        }

        // Rains fall on every player online, one drop a second (TNT) or two (anvils, arrows)
        tntRainExpiry = fxStarted(pendingTntRain, tntRainExpiry, 15_000, "§c💣 la Pioggia di TNT");
        if (tickTimeMs < tntRainExpiry) {
            if (++tntRainTick % 20 == 0) for (ServerPlayer p : players) fxTnt(p, r.nextInt(11) - 5, 15, r.nextInt(11) - 5, 60 + r.nextInt(40));
        } else if (tntRainExpiry > 0) {
            tntRainExpiry = 0;
            addMessage("§a💣 La pioggia di TNT è finita.");
        }
        anvilRainExpiry = fxStarted(pendingAnvilRain, anvilRainExpiry, 15_000, "§7🔨 la Pioggia di incudini");
        if (tickTimeMs < anvilRainExpiry) {
            // A placed anvil falls by itself, as sand does
            if (++anvilRainTick % 10 == 0) for (ServerPlayer p : players) {
                BlockPos at = p.blockPosition().offset(r.nextInt(7) - 3, 12, r.nextInt(7) - 3);
                if (p.level().getBlockState(at).isAir()) p.level().setBlock(at, Blocks.ANVIL.defaultBlockState(), 3);
            }
        } else if (anvilRainExpiry > 0) {
            anvilRainExpiry = 0;
            addMessage("§a🔨 La pioggia di incudini è finita.");
        }
        arrowRainExpiry = fxStarted(pendingArrowRain, arrowRainExpiry, 60_000, "§6🏹 la Pioggia di frecce");
        if (tickTimeMs < arrowRainExpiry) {
            if (++arrowRainTick % 10 == 0) for (ServerPlayer p : players) {
                Entity a = EntityType.ARROW.create(p.level());
                if (a == null) continue;
                a.moveTo(p.getX() + r.nextInt(9) - 4, p.getY() + 20, p.getZ() + r.nextInt(9) - 4);
                a.setDeltaMovement(0, -3, 0);
                p.level().addFreshEntity(a);
            }
        } else if (arrowRainExpiry > 0) {
            arrowRainExpiry = 0;
            addMessage("§a🏹 La pioggia di frecce è finita.");
        }
        for (String u; (u = pendingLightningStorm.poll()) != null; ) {
            lightningStormCount += 10;
            addMessage("§d[Twitch] §f" + u + " §eha scatenato una §9⛈ Tempesta di fulmini§e!");
        }
        if (lightningStormCount > 0 && ++lightningStormTick % 30 == 0) {
            for (ServerPlayer p : players) fxStrike(p.serverLevel(), p.getX() + r.nextInt(13) - 6, p.getY(), p.getZ() + r.nextInt(13) - 6);
            if (--lightningStormCount == 0) addMessage("§a⛈ La tempesta è passata.");
        }

        // Apocalypse: five seconds of warning, then a minute of storm, mobs and lightning
        for (String u; (u = pendingApocalypse.poll()) != null; ) {
            pendingDelayedApocalypse.add(new DelayedApocalypse(tickTimeMs + 5000, u));
            for (ServerPlayer p : players) fxTitle(p, "§4§l💀 APOCALISSE", "§ctra 5 secondi... §7(" + u + ")", 70);
        }
        for (DelayedApocalypse d : pendingDelayedApocalypse) {
            if (tickTimeMs < d.triggerAtMs()) continue;
            pendingDelayedApocalypse.remove(d);
            apocalypseExpiry = tickTimeMs + 60_000;
            apocalypseUsername = d.username();
            ow.setWeatherParameters(0, 1200, true, true);
            addMessage("§4§l💀 L'APOCALISSE È INIZIATA! §r§7(" + d.username() + ") §c60 secondi!");
        }
        if (tickTimeMs < apocalypseExpiry) {
            if (++apocalypseTick % 40 == 0) for (ServerPlayer p : players) {
                spawnAround(p, r.nextBoolean() ? EntityType.ZOMBIE : EntityType.SKELETON, 1, 8);
                fxStrike(p.serverLevel(), p.getX() + r.nextInt(17) - 8, p.getY(), p.getZ() + r.nextInt(17) - 8);
            }
        } else if (apocalypseExpiry > 0) {
            apocalypseExpiry = 0;
            ow.setWeatherParameters(6000, 0, false, false);
            addMessage("§a☀ L'apocalisse di " + apocalypseUsername + " è finita.");
        }

        // Black hole: the centre keeps no level, so it opens in the overworld, above the target
        for (String u; (u = pendingBlackHole.poll()) != null; ) {
            ServerPlayer t = resolveTarget(server, u);
            if (t == null) continue;
            double a = r.nextDouble() * Math.PI * 2;
            blackHoleX = t.getX() + Math.cos(a) * 8;
            blackHoleY = t.getY() + 3;
            blackHoleZ = t.getZ() + Math.sin(a) * 8;
            blackHoleExpiry = tickTimeMs + 30_000;
            addMessage("§5§l🕳 BUCO NERO! §r§f" + u + " §eha aperto un buco nero a §f" + cardinalDir(t.getX(), t.getZ(), blackHoleX, blackHoleZ) + "§e! 30s");
        }
        if (tickTimeMs < blackHoleExpiry) {
            if (++blackHoleTick % 2 == 0) for (Entity e : ow.getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(
                    blackHoleX - 20, blackHoleY - 20, blackHoleZ - 20, blackHoleX + 20, blackHoleY + 20, blackHoleZ + 20))) {
                double dx = blackHoleX - e.getX(), dy = blackHoleY - e.getY(), dz = blackHoleZ - e.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // What reaches the centre is swallowed; a player there takes damage instead
                if (d < 1.5 && !(e instanceof Player)) { e.discard(); continue; }
                if (d < 2 && e instanceof ServerPlayer p && blackHoleTick % 20 == 0) p.hurt(p.damageSources().magic(), 2f);
                double s = 0.4 / Math.max(d, 1);
                fxPush(e, dx * s, dy * s, dz * s);
            }
        } else if (blackHoleExpiry > 0) {
            blackHoleExpiry = 0;
            addMessage("§5🕳 Il buco nero si è richiuso.");
        }

        for (String u; (u = pendingMeteor.poll()) != null; ) {
            pendingDelayedMeteor.add(new DelayedMeteor(tickTimeMs + 5000, u));
            for (ServerPlayer p : players) fxTitle(p, "§6§l☄ METEORA IN ARRIVO", "§eImpatto tra 5 secondi! §7(" + u + ")", 70);
        }
        for (DelayedMeteor m : pendingDelayedMeteor) {
            if (tickTimeMs < m.triggerAtMs()) continue;
            pendingDelayedMeteor.remove(m);
            ServerPlayer t = resolveTarget(server, m.username());
            if (t == null) continue;
            int x = t.getBlockX() + r.nextInt(21) - 10, z = t.getBlockZ() + r.nextInt(21) - 10;
            BlockPos hit = t.serverLevel().getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z));
            t.serverLevel().explode(null, x + 0.5, hit.getY(), z + 0.5, 6f, Level.ExplosionInteraction.TNT);
            addMessage("§6☄ La meteora di §f" + m.username() + " §6è caduta a §f" + x + " " + hit.getY() + " " + z + "§6!");
        }
    }

    // ── Effetti istantanei dei comandi nuovi ─────────────────────────────────────
    private static void fxOneShots(MinecraftServer server) {
        Random r = FX_RAND;
        fxEach(server, pendingGamble, (p, v) -> {
            boolean win = r.nextBoolean();
            var pool = win ? List.of(MobEffects.MOVEMENT_SPEED, MobEffects.DAMAGE_RESISTANCE, MobEffects.NIGHT_VISION)
                           : List.of(MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.BLINDNESS);
            var fx = pool.get(r.nextInt(pool.size()));
            p.addEffect(new MobEffectInstance(fx, 1200, 1));
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + v + " §eha scommesso su di te: "
                    + (win ? "§a§lVINTO" : "§c§lPERSO") + " §7(").append(fx.value().getDisplayName()).append(" §7per 60s)"));
        });
        fxEach(server, pendingRouletteInventory, (p, v) -> {
            List<Integer> full = new ArrayList<>();
            for (int i = 0; i < 36; i++) if (!p.getInventory().getItem(i).isEmpty()) full.add(i);
            if (full.isEmpty()) {
                p.sendSystemMessage(Component.literal("§7🎰 Roulette di " + v + ": inventario vuoto, niente da girare."));
                return;
            }
            int slot = full.get(r.nextInt(full.size()));
            ItemStack s = p.getInventory().getItem(slot);
            boolean win = r.nextBoolean();
            String name = s.getCount() + "x " + s.getHoverName().getString();
            if (win) giveOrDrop(p, s.copy());
            else p.getInventory().setItem(slot, ItemStack.EMPTY);
            addMessage("§d🎰 Roulette dell'inventario di §f" + v + "§d: " + (win ? "§a" + name + " raddoppiato!" : "§c" + name + " perso!"));
        });
        for (String u; (u = pendingFeedPet.poll()) != null; ) {
            petFeeds++;
            addMessage("§6🍖 §f" + u + " §eha dato da mangiare al pet! §7(" + petInfo() + ")");
        }
        fxEach(server, pendingLuckyBlock, (p, v) -> {
            String what = switch (r.nextInt(6)) {
                case 0 -> { giveOrDrop(p, new ItemStack(Items.DIAMOND, 5)); yield "§b5 diamanti"; }
                case 1 -> { giveOrDrop(p, new ItemStack(Items.GOLDEN_APPLE, 2)); yield "§62 mele d'oro"; }
                case 2 -> { giveOrDrop(p, new ItemStack(Items.TOTEM_OF_UNDYING)); yield "§eun totem"; }
                case 3 -> { fxTnt(p, 0, 0, 0, 40); yield "§cTNT!"; }
                case 4 -> { spawnAround(p, EntityType.ZOMBIE, 3, 4); yield "§c3 zombie"; }
                default -> { fxStrike(p.serverLevel(), p.getX(), p.getY(), p.getZ()); yield "§eun fulmine"; }
            };
            p.sendSystemMessage(Component.literal("§e🍀 Lucky Block di §f" + v + "§e: " + what + "§e!"));
        });
        fxEach(server, pendingQuicksand, (p, v) -> {
            // The ground under and around the target turns to soul sand, which drags them down
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                BlockPos b = p.blockPosition().offset(dx, -1, dz);
                if (!p.level().getBlockState(b).isAir() && p.level().getBlockEntity(b) == null)
                    p.level().setBlock(b, Blocks.SOUL_SAND.defaultBlockState(), 3);
            }
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 2));
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + v + " §eti ha messo nelle §6sabbie mobili§e!"));
        });
        fxEach(server, pendingMagnet, (p, v) -> {
            int n = 0;
            for (Entity e : p.level().getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(SEARCH_RADIUS),
                    e -> e instanceof net.minecraft.world.entity.Mob || e instanceof net.minecraft.world.entity.item.ItemEntity)) {
                e.teleportTo(p.getX() + r.nextInt(5) - 2, p.getY(), p.getZ() + r.nextInt(5) - 2);
                n++;
            }
            addMessage("§c🧲 §f" + v + " §eha attivato il Magnete: §c" + n + " §eentità attirate verso §f" + p.getName().getString() + "§e!");
        });
        fxEach(server, pendingBossEvent, (p, v) -> {
            for (LivingEntity boss : spawnAround(p, EntityType.ZOMBIE, 1, 6)) {
                boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
                boss.setHealth(200);
                boss.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(12);
                boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
                boss.setCustomName(Component.literal("§4☠ Boss di " + v));
                boss.setCustomNameVisible(true);
                boss.setGlowingTag(true);
                for (ServerPlayer o : server.getPlayerList().getPlayers()) fxTitle(o, "§4§l☠ BOSS EVENT", "§c" + v + " ha evocato un boss!", 70);
            }
        });
        fxEach(server, pendingScare, (p, v) -> {
            // Right behind the target, where they are not looking
            double yaw = Math.toRadians(p.getYRot());
            Entity e = EntityType.ENDERMAN.create(p.level());
            if (e == null) return;
            e.moveTo(p.getX() + Math.sin(yaw) * 2, p.getY(), p.getZ() - Math.cos(yaw) * 2, p.getYRot(), 0);
            if (e instanceof net.minecraft.world.entity.Mob m) m.setNoAi(true);
            e.setInvulnerable(true);
            p.level().addFreshEntity(e);
            pendingScareEntities.add(new ScareEntity(e, tickTimeMs + 3000));
            p.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1f, 0.5f);
            fxTitle(p, "§4👻 BU!", "§7" + v + " ti ha spaventato", 70);
        });
        for (java.util.Iterator<ScareEntity> it = pendingScareEntities.iterator(); it.hasNext(); ) {
            ScareEntity s = it.next();
            if (tickTimeMs < s.removeAtMs()) continue;
            s.entity().discard();
            it.remove();
        }
        for (String[] s; (s = pendingSwap.poll()) != null; ) {
            // No name: the streamer and someone else; one name: that player and the streamer
            List<ServerPlayer> ps = server.getPlayerList().getPlayers();
            ServerPlayer first = ps.isEmpty() ? null : ps.get(0);
            ServerPlayer a = s[1] != null ? server.getPlayerList().getPlayerByName(s[1]) : first;
            List<ServerPlayer> others = ps.stream().filter(o -> o != a).toList();
            ServerPlayer b = s[2] != null ? server.getPlayerList().getPlayerByName(s[2])
                    : others.isEmpty() ? null : others.contains(first) ? first : others.get(r.nextInt(others.size()));
            if (a == null || b == null || a == b) {
                addMessage("§c🔀 Swap di " + s[0] + ": servono due giocatori online.");
                continue;
            }
            ServerLevel wa = a.serverLevel();
            double ax = a.getX(), ay = a.getY(), az = a.getZ();
            float ayaw = a.getYRot(), apitch = a.getXRot();
            a.teleportTo(b.serverLevel(), b.getX(), b.getY(), b.getZ(), Set.of(), b.getYRot(), b.getXRot());
            b.teleportTo(wa, ax, ay, az, Set.of(), ayaw, apitch);
            addMessage("§d🔀 §f" + s[0] + " §eha scambiato di posto §f" + a.getName().getString() + " §ee §f" + b.getName().getString() + "§e!");
        }
        for (String u; (u = pendingSuper.poll()) != null; ) {
            addMessage("§6§l⭐ SUPER! §r§f" + u + " §escatena 3 effetti casuali!");
            for (int i = 0; i < 3; i++) scheduleRandom(u);
        }
        for (String u; (u = pendingLottery.poll()) != null; ) {
            ServerPlayer p = resolveTarget(server, u);
            if (p == null) continue;
            LotteryEntry won = fxWeighted(LOTTERY_TABLE, LotteryEntry::weight, LOTTERY_TOTAL_WEIGHT);
            addMessage("§6🎟 Lotteria di §f" + u + "§6: §l" + won.label());
            fxLottery(p, u, Arrays.asList(LOTTERY_TABLE).indexOf(won));
        }
    }

    /** The prize of each LOTTERY_TABLE row, from the jackpot down to total ruin. */
    private static void fxLottery(ServerPlayer p, String u, int row) {
        switch (row) {
            case 0 -> {
                giveOrDrop(p, new ItemStack(Items.DIAMOND, 32));
                giveOrDrop(p, new ItemStack(Items.NETHERITE_INGOT, 4));
                giveOrDrop(p, new ItemStack(Items.TOTEM_OF_UNDYING));
            }
            case 1 -> {
                giveOrDrop(p, new ItemStack(Items.DIAMOND, 10));
                giveOrDrop(p, new ItemStack(Items.GOLDEN_APPLE, 3));
            }
            case 2 -> giveOrDrop(p, new ItemStack(Items.IRON_INGOT, 16));
            case 3 -> giveOrDrop(p, new ItemStack(Items.BREAD, 8));
            case 5 -> p.getMainHandItem().shrink((p.getMainHandItem().getCount() + 1) / 2);
            case 6 -> {
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 1));
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1200, 1));
            }
            case 7 -> { for (int i = 0; i < 5; i++) fxTnt(p, FX_RAND.nextInt(7) - 3, 0, FX_RAND.nextInt(7) - 3, 40 + 10 * i); }
            case 8 -> scheduleApocalypse(u);
            case 9 -> p.getInventory().clearContent();
            default -> { } // Nulla
        }
    }

    // ── Missioni e giochi ───────────────────────────────────────────────────────
    private static void fxMissions(MinecraftServer server, List<ServerPlayer> players) {
        Random r = FX_RAND;
        fxEach(server, pendingPrison, (p, v) -> {
            // A glass shell around the target: only air is filled, and only those blocks are removed
            List<BlockPos> placed = new ArrayList<>();
            BlockPos f = p.blockPosition();
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -1; dz <= 1; dz++) {
                BlockPos b = f.offset(dx, dy, dz);
                if ((dx != 0 || dz != 0 || dy == -1 || dy == 2) && p.level().getBlockState(b).isAir()) {
                    p.level().setBlock(b, Blocks.GLASS.defaultBlockState(), 3);
                    placed.add(b);
                }
            }
            p.teleportTo(f.getX() + 0.5, f.getY(), f.getZ() + 0.5);
            activePrisons.add(new PrisonEntry(p.serverLevel(), placed, tickTimeMs + 30_000));
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + v + " §eti ha messo in §7🔒 prigione §eper §c30s§e!"));
        });
        for (PrisonEntry pe : activePrisons) {
            if (tickTimeMs < pe.expiry()) continue;
            activePrisons.remove(pe);
            for (BlockPos b : pe.blocks())
                if (pe.world().getBlockState(b).getBlock() == Blocks.GLASS) pe.world().removeBlock(b, false);
            addMessage("§a🔓 La prigione si è aperta.");
        }

        fxEach(server, pendingSwapDim, (p, v) -> {
            ServerLevel to = server.getLevel(p.level().dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
            if (to == null) return;
            pendingDimReturn.add(new DimReturnEntry(p.getUUID(), p.serverLevel(), p.getX(), p.getY(), p.getZ(),
                    p.getYRot(), p.getXRot(), tickTimeMs + 60_000));
            p.teleportTo(to, p.getBlockX() + 0.5, findSafeY(to, p.getBlockX(), p.getBlockZ()), p.getBlockZ() + 0.5,
                    Set.of(), p.getYRot(), p.getXRot());
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + v + " §eti ha spedito in un'altra dimensione per §c60s§e! 🌀"));
        });
        for (DimReturnEntry d : pendingDimReturn) {
            ServerPlayer p = server.getPlayerList().getPlayer(d.playerUUID());
            if (p == null || tickTimeMs < d.expiry()) continue;
            pendingDimReturn.remove(d);
            p.teleportTo(d.world(), d.x(), d.y(), d.z(), Set.of(), d.yaw(), d.pitch());
            p.sendSystemMessage(Component.literal("§a🌀 Sei tornato da dove eri partito."));
        }

        fxEach(server, pendingVip, (p, v) -> {
            // Already VIP: the armor to give back is the one saved the first time
            if (activeVip.stream().anyMatch(e -> e.playerUUID().equals(p.getUUID()))) return;
            ArmorTier t = fxWeighted(VIP_TIERS, ArmorTier::weight, VIP_TOTAL_WEIGHT);
            ItemStack[] old = new ItemStack[4];
            for (int i = 0; i < 4; i++) old[i] = p.getInventory().armor.get(i).copy();
            // Armor slots run from boots at 0 to helmet at 3
            Item[] set = {t.boots(), t.legs(), t.chest(), t.helmet()};
            for (int i = 0; i < 4; i++) p.getInventory().armor.set(i, new ItemStack(set[i]));
            activeVip.add(new VipEntry(p.getUUID(), old, tickTimeMs + 120_000));
            addMessage("§6👑 §f" + v + " §eha reso VIP §f" + p.getName().getString() + " §econ l'armatura " + t.color() + t.name() + " §eper 2 minuti!");
        });
        for (VipEntry e : activeVip) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.playerUUID());
            if (p == null || tickTimeMs < e.expiry()) continue;
            activeVip.remove(e);
            for (int i = 0; i < 4; i++) p.getInventory().armor.set(i, e.originalArmor()[i]);
            p.sendSystemMessage(Component.literal("§6👑 VIP scaduto: la tua armatura è tornata."));
        }

        for (String u; (u = pendingTimebomb.poll()) != null; ) {
            activeTimeBombs.add(new TimeBomb(tickTimeMs, u));
            timebombLastSecond = -1;
            addMessage("§c💣 §f" + u + " §cha innescato una bomba a tempo: §e10 secondi!");
        }
        for (TimeBomb b : activeTimeBombs) {
            ServerPlayer p = resolveTarget(server, b.username());
            int left = (int) ((b.startMs() + 10_999 - tickTimeMs) / 1000);
            if (p == null) { activeTimeBombs.remove(b); continue; }
            if (left > 0) {
                if (left != timebombLastSecond) {
                    timebombLastSecond = left;
                    fxTitle(p, "§c💣 " + left, null, 70);
                }
                continue;
            }
            activeTimeBombs.remove(b);
            p.serverLevel().explode(null, p.getX(), p.getY(), p.getZ(), 3f, Level.ExplosionInteraction.TNT);
            addMessage("§4💥 BOOM! La bomba di §f" + b.username() + " §4è esplosa.");
        }

        for (String u; (u = pendingTimeTrial.poll()) != null; ) {
            ServerPlayer p = resolveTarget(server, u);
            if (p == null || timeTrialTargets != null) continue;
            // Two of the three, each an amount that two minutes of gathering can reach
            List<Item> pool = new ArrayList<>(List.of(Items.DIRT, Items.OAK_LOG, Items.COAL));
            Collections.shuffle(pool, r);
            Map<Item, Integer> goal = new java.util.LinkedHashMap<>();
            for (Item it : pool.subList(0, 2)) goal.put(it, it == Items.DIRT ? 32 : it == Items.OAK_LOG ? 16 : 8);
            timeTrialTargets = goal;
            timeTrialUsername = u;
            timeTrialExpiry = tickTimeMs + 120_000;
            StringBuilder list = new StringBuilder();
            goal.forEach((it, n) -> list.append(" §f").append(n).append("x ").append(new ItemStack(it).getHoverName().getString()));
            fxTitle(p, "§e⏱ TIME TRIAL", "§fRaccogli in 2 minuti:" + list, 70);
            p.sendSystemMessage(Component.literal("§e⏱ Time Trial di §f" + u + "§e: raccogli" + list + " §eentro 2 minuti!"));
        }
        Map<Item, Integer> goal = timeTrialTargets;
        if (goal != null) {
            ServerPlayer p = resolveTarget(server, timeTrialUsername);
            if (p != null && goal.entrySet().stream().allMatch(e -> fxCount(p, e.getKey()) >= e.getValue())) {
                timeTrialTargets = null;
                giveOrDrop(p, new ItemStack(Items.DIAMOND, 5));
                addMessage("§a⏱ Time Trial superato! §b+5 diamanti");
            } else if (tickTimeMs >= timeTrialExpiry) {
                timeTrialTargets = null;
                addMessage("§c⏱ Time Trial fallito: tempo scaduto.");
            }
        }

        // Chest Hunt (60 s) and treasure (2 minutes, a hint every 20 s): reach the chest in time
        fxEach(server, pendingChestHunt, (p, v) -> {
            if (activeChestHunt != null) return;
            BlockPos c = fxMissionChest(p);
            activeChestHunt = new ChestHuntMission(p.serverLevel(), c, tickTimeMs + 60_000, v);
            fxTitle(p, "§6§l🎁 CHEST HUNT", "§eUna cassa a §f" + cardinalDir(p.getX(), p.getZ(), c.getX(), c.getZ()) + "§e: 60 secondi!", 70);
        });
        fxEach(server, pendingTreasure, (p, v) -> {
            if (activeTreasure != null) return;
            BlockPos c = fxMissionChest(p);
            activeTreasure = new TreasureMission(p.serverLevel(), c, tickTimeMs + 120_000, v);
            treasureLastHintMs = 0;
        });
        ChestHuntMission ch = activeChestHunt;
        if (ch != null && fxChestDone(ch.world(), ch.chestPos(), ch.expiry(), 3, "🎁 Chest Hunt di " + ch.gifter()))
            activeChestHunt = null;
        TreasureMission tm = activeTreasure;
        if (tm != null) {
            if (tickTimeMs - treasureLastHintMs >= 20_000) {
                treasureLastHintMs = tickTimeMs;
                for (ServerPlayer p : tm.world().players())
                    p.sendSystemMessage(Component.literal("§6💰 Il tesoro di §f" + tm.username() + " §6è a §f"
                            + cardinalDir(p.getX(), p.getZ(), tm.chestPos().getX(), tm.chestPos().getZ()) + "§6, a §f"
                            + (int) Math.sqrt(p.distanceToSqr(tm.chestPos().getX(), p.getY(), tm.chestPos().getZ())) + " §6blocchi!"));
            }
            if (fxChestDone(tm.world(), tm.chestPos(), tm.expiry(), 6, "💰 Tesoro di " + tm.username())) activeTreasure = null;
        }

        // Maze: built around the target, who starts in the middle cell and has 60 s to the exit
        fxEach(server, pendingMaze, (p, v) -> {
            if (activeMaze != null) return;
            int n = 7, mid = 1 + 2 * (n / 2);
            int ox = p.getBlockX() - mid, oy = p.getBlockY(), oz = p.getBlockZ() - mid;
            BlockPos exit = buildAndPlaceMaze(p.serverLevel(), ox, oy, oz, n, r);
            p.teleportTo(ox + mid + 0.5, oy, oz + mid + 0.5);
            activeMaze = new MazeMission(p.getUUID(), p.serverLevel(), new BlockPos(ox, oy, oz), n, 2 * n + 1,
                    tickTimeMs + 60_000, v, exit);
            fxTitle(p, "§d§l🧩 LABIRINTO", "§fTrova l'uscita entro 60 secondi! §7(" + v + ")", 70);
        });
        MazeMission mm = activeMaze;
        if (mm != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(mm.playerUUID());
            BlockPos ex = mm.exitPos();
            if (p != null && p.level() == mm.world() && p.distanceToSqr(ex.getX() + 0.5, ex.getY(), ex.getZ() + 0.5) < 2.25) {
                activeMaze = null;
                cleanupMaze(mm);
                giveOrDrop(p, new ItemStack(Items.DIAMOND, 3));
                addMessage("§a🧩 Uscita trovata! Il labirinto di §f" + mm.gifter() + " §aè battuto: §b+3 diamanti");
            } else if (tickTimeMs >= mm.expiry()) {
                activeMaze = null;
                cleanupMaze(mm);
                addMessage("§c🧩 Tempo scaduto: il labirinto di §f" + mm.gifter() + " §cha vinto.");
            }
        }

        // Escort: a villager who follows the streamer to a spot 40 blocks away within 2 minutes
        fxEach(server, pendingEscort, (p, v) -> {
            if (activeEscort != null) return;
            for (Entity vil : spawnAround(p, EntityType.VILLAGER, 1, 2)) {
                vil.setCustomName(Component.literal("§a🧑 Ospite di " + v));
                double a = r.nextDouble() * Math.PI * 2;
                BlockPos target = p.serverLevel().getHeightmapPos(Heightmap.Types.WORLD_SURFACE,
                        BlockPos.containing(p.getX() + Math.cos(a) * 40, 0, p.getZ() + Math.sin(a) * 40));
                activeEscort = new EscortMission(vil.getUUID(), target, tickTimeMs + 120_000, v);
                fxTitle(p, "§a§l🧑 ESCORT", "§fPorta l'ospite a §e" + cardinalDir(p.getX(), p.getZ(), target.getX(), target.getZ()) + " §f(40 blocchi) in 2 minuti!", 70);
            }
        });
        EscortMission em = activeEscort;
        if (em != null) {
            Entity vil = fxFind(server, em.villagerUUID());
            ServerPlayer p = resolveTarget(server, em.username());
            BlockPos t = em.targetPos();
            if (vil == null || !vil.isAlive()) {
                activeEscort = null;
                addMessage("§c🧑 Escort fallita: l'ospite di §f" + em.username() + " §cnon c'è più.");
            } else if (vil.distanceToSqr(t.getX() + 0.5, vil.getY(), t.getZ() + 0.5) <= 9) {
                activeEscort = null;
                vil.discard();
                if (p != null) giveOrDrop(p, new ItemStack(Items.EMERALD, 10));
                addMessage("§a🧑 Escort riuscita! L'ospite di §f" + em.username() + " §aè arrivato: §2+10 smeraldi");
            } else if (tickTimeMs >= em.expiry()) {
                activeEscort = null;
                vil.discard();
                addMessage("§c🧑 Escort fallita: tempo scaduto.");
            } else if (p != null && p.level() == vil.level() && ++escortNavTick % 10 == 0) {
                // Half a second per step: a block toward the streamer while more than 3 away
                double dx = p.getX() - vil.getX(), dz = p.getZ() - vil.getZ(), d = Math.sqrt(dx * dx + dz * dz);
                if (d > 3) vil.teleportTo(vil.getX() + dx / d, p.getY(), vil.getZ() + dz / d);
                p.displayClientMessage(Component.literal("§a🧑 Destinazione: §f" + cardinalDir(vil.getX(), vil.getZ(), t.getX(), t.getZ())
                        + " §7(" + (int) Math.sqrt(vil.distanceToSqr(t.getX(), vil.getY(), t.getZ())) + " blocchi)"), true);
            }
        }

        // Cameraman: circles the target and keeps their eyes on the camera
        for (String u; (u = pendingCameraman.poll()) != null; ) {
            ServerPlayer p = resolveTarget(server, u);
            if (p == null || cameramanEntityId != null) continue;
            for (Entity cam : spawnAround(p, EntityType.ARMOR_STAND, 1, 4)) {
                cam.setCustomName(Component.literal("§c🎥 Cameraman di " + u));
                cam.setCustomNameVisible(true);
                cam.setInvulnerable(true);
                cam.setNoGravity(true);
                cameramanEntityId = cam.getUUID();
                cameramanExpiry = tickTimeMs + 30_000;
                addMessage("§d[Twitch] §f" + u + " §eha mandato il §c🎥 Cameraman §eper §c30s§e!");
            }
        }
        if (cameramanEntityId != null) {
            Entity cam = fxFind(server, cameramanEntityId);
            ServerPlayer p = players.isEmpty() ? null : players.get(0);
            if (cam == null || p == null || tickTimeMs >= cameramanExpiry) {
                if (cam != null) cam.discard();
                cameramanEntityId = null;
                addMessage("§7🎥 Il cameraman se n'è andato.");
            } else {
                double a = server.getTickCount() * 0.05, cx = p.getX() + Math.cos(a) * 4, cz = p.getZ() + Math.sin(a) * 4;
                cam.teleportTo(p.serverLevel(), cx, p.getY() + 1, cz, Set.of(), 0, 0);
                if (server.getTickCount() % 10 == 0)
                    fxLook(p, (float) Math.toDegrees(Math.atan2(cz - p.getZ(), cx - p.getX())) - 90, 0);
            }
        }
    }

    /** A chest 15 to 30 blocks away from the player, on the ground. */
    private static BlockPos fxMissionChest(ServerPlayer p) {
        double a = FX_RAND.nextDouble() * Math.PI * 2, d = 15 + FX_RAND.nextInt(16);
        BlockPos c = p.serverLevel().getHeightmapPos(Heightmap.Types.WORLD_SURFACE,
                BlockPos.containing(p.getX() + Math.cos(a) * d, 0, p.getZ() + Math.sin(a) * d));
        p.level().setBlock(c, Blocks.CHEST.defaultBlockState(), 3);
        return c;
    }

    /**
     * True once a chest mission is over: a player within 3 blocks of the chest takes picks draws
     * from MINERALS, or the time ran out; either way the chest goes.
     */
    private static boolean fxChestDone(ServerLevel w, BlockPos c, long expiry, int picks, String name) {
        for (ServerPlayer p : w.players()) {
            if (p.distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5) > 9) continue;
            StringBuilder got = new StringBuilder();
            for (int i = 0; i < picks; i++) {
                MineralEntry m = fxWeighted(MINERALS, MineralEntry::weight, TOTAL_WEIGHT);
                int n = 1 + FX_RAND.nextInt(4);
                giveOrDrop(p, new ItemStack(m.item(), n));
                got.append(" §f").append(n).append(" ").append(m.name());
            }
            w.removeBlock(c, false);
            addMessage("§a" + name + " §atrovato da §f" + p.getName().getString() + "§a:" + got);
            return true;
        }
        if (tickTimeMs < expiry) return false;
        w.removeBlock(c, false);
        addMessage("§c" + name + "§c: tempo scaduto, la cassa è sparita.");
        return true;
    }

    // ── Eventi Twitch: sub, gift, voto, follow, raid, mutazione ──────────────────
    private static void fxTwitchEvents(MinecraftServer server, List<ServerPlayer> players) {
        for (SubEvent e; (e = pendingSubEvents.poll()) != null; ) {
            String u = e.username();
            switch (e.type()) {
                case "sub", "resub" -> {
                    for (ServerPlayer p : players)
                        fxTitle(p, "§d§l⭐ " + (e.months() > 1 ? "RESUB" : "NUOVO SUB"), "§f" + u + (e.months() > 1 ? " §7— " + e.months() + " mesi" : ""), 70);
                    // Sub scaling: tier 2 and tier 3 run the rewards two and three times
                    int times = "3000".equals(e.tier()) ? 3 : "2000".equals(e.tier()) ? 2 : 1;
                    for (int i = 0; i < times; i++) fxRewards(e);
                }
                case "subgift", "anonsubgift" -> {
                    addMessage("§d🎁 §f" + u + " §eha regalato un sub a §f" + e.recipient() + "§e!");
                    fxGiftVote(e);
                }
                default -> {
                    addMessage("§d§l🎁 GIFT BOMB! §r§f" + u + " §eha regalato §d" + e.giftCount() + " sub§e!");
                    if (!giftEvent(e.giftCount(), u)) fxGiftVote(e);
                }
            }
        }
        // The vote closes at its expiry; a tie (or no vote at all) goes to option 1
        if (TwitchIRCClient.subVoteActive && tickTimeMs >= TwitchIRCClient.subVoteExpiry) {
            TwitchIRCClient.subVoteActive = false;
            int v1 = TwitchIRCClient.subVoteCount1.get(), v2 = TwitchIRCClient.subVoteCount2.get();
            String win = v2 > v1 ? TwitchIRCClient.subVoteOpt2 : TwitchIRCClient.subVoteOpt1;
            addMessage("§d🗳 Voto chiuso: §f" + TwitchIRCClient.subVoteOpt1 + " §7(" + v1 + ") §evs §f"
                    + TwitchIRCClient.subVoteOpt2 + " §7(" + v2 + ") §e→ vince §a" + win);
            TwitchIRCClient.sendToTwitch("Voto chiuso! Vince " + win + " (" + Math.max(v1, v2) + " voti)");
            TwitchIRCClient.executeScheduledCommand(win, subVoteGifter);
        }
        for (String u; (u = pendingFollow.poll()) != null; ) {
            for (ServerPlayer p : players) fxTitle(p, "§d💜 NUOVO FOLLOWER", "§f" + u, 70);
            addMessage("§d💜 §f" + u + " §eora segue il canale! Grazie!");
        }
        for (Object[] raid; (raid = pendingRaidInvasion.poll()) != null; ) {
            String raider = (String) raid[0];
            int viewers = (Integer) raid[1];
            for (ServerPlayer p : players) fxTitle(p, "§c§l⚔ RAID!", "§f" + raider + " §earriva con §c" + viewers + " §espettatori!", 70);
            if (players.isEmpty()) continue;
            // One invader every 5 viewers, from 1 to 20, a vindicator every third
            for (int i = 0, n = Math.clamp(viewers / 5, 1, 20); i < n; i++) {
                for (Entity m : spawnAround(players.get(0), i % 3 == 2 ? EntityType.VINDICATOR : EntityType.PILLAGER, 1, 10))
                    m.setCustomName(Component.literal("§c⚔ " + raider));
            }
        }
    }

    /** The subRewardCommands captured with the event, run as chat would for its user. */
    private static void fxRewards(SubEvent e) {
        for (String c : e.rewardCmds().split(","))
            if (!c.isBlank()) TwitchIRCClient.executeScheduledCommand(c.trim().toLowerCase(), e.username());
    }

    /** A gifted sub opens the chat vote; while one is already open it runs the rewards instead. */
    private static void fxGiftVote(SubEvent e) {
        if (TwitchIRCClient.subVoteActive) { fxRewards(e); return; }
        subVoteGifter = e.username();
        TwitchIRCClient.startSubVote(e.username());
        addMessage("§d🗳 Voto in chat per il regalo di §f" + e.username() + "§d: §f1 = " + TwitchIRCClient.subVoteOpt1
                + " §7| §f2 = " + TwitchIRCClient.subVoteOpt2 + " §7(60s)");
    }

    /**
     * Sets off the event a gift bomb of n subs earns: only the highest threshold reached, as the
     * bits tiers do. False below the lowest one.
     */
    static boolean giftEvent(int n, String u) {
        if (n >= METEOR_GIFT_THRESHOLD) scheduleMeteor(u);
        else if (n >= ROULETTE_FATE_GIFT_THRESHOLD) scheduleRouletteFate(u);
        else if (n >= CHAOS_GIFT_THRESHOLD) {
            triggerChaosMode("[" + n + " gift] " + u);
            scheduleApocalypse(u);
        }
        else if (n >= BLACK_HOLE_GIFT_THRESHOLD) scheduleBlackHole(u);
        else if (n >= BOSS_EVENT_GIFT_THRESHOLD) scheduleBossEvent(u);
        else if (n >= APOCALYPSE_GIFT_THRESHOLD) scheduleApocalypse(u);
        else if (n >= CHEST_HUNT_GIFT_THRESHOLD) scheduleChestHunt(u);
        else if (n >= MAGNET_GIFT_THRESHOLD) scheduleMagnet(u);
        else if (n >= MAZE_GIFT_THRESHOLD) scheduleMaze(u);
        else if (n >= DIZZY_GIFT_THRESHOLD) scheduleDizzy(u);
        else return false;
        return true;
    }

    /** Draws the day's mutation on the first tick of each day, seeded by the date so a restart keeps it. */
    private static void fxDailyMutation() {
        long day = java.time.LocalDate.now().toEpochDay();
        if (day == mutationDay) return;
        mutationDay = day;
        dailyMutation = MUTATIONS[new Random(day).nextInt(MUTATIONS.length)];
        addMessage("§5🧬 Mutazione del giorno: §d" + Component.translatable("mutation.peldalin." + dailyMutation + ".name").getString()
                + " §7— " + Component.translatable("mutation.peldalin." + dailyMutation + ".desc").getString());
    }

    // ── Eventi: parkour, sumo, dropper, spleef, elytra, color run, memory ─────
    /**
     * Expires the timed sumo, dropper, spleef, elytra and color run penalties, starts the arena event waiting in its queue and
     * runs the rules of each running one. Every rule takes a player out through the event's own end
     * method, which restores them, removes the arena after the last one and hands out the reward.
     */
    private static void tickArenaEvents(MinecraftServer server) {
        int now = server.getTickCount();
        sumoLostHeartsExpiry = expireHealthPenalty(server, sumoLostHeartsExpiry, "sumo_penalty", "§a[Sumo] La penalità -5♥ è scaduta.");
        dropperPenaltyExpiry = expireHealthPenalty(server, dropperPenaltyExpiry, "dropper_penalty", "§a[Dropper] La penalità -5♥ è scaduta.");
        spleefPenaltyExpiry = expireHealthPenalty(server, spleefPenaltyExpiry, "spleef_penalty", "§a[Spleef] La penalità -3♥ è scaduta.");
        elytraPenaltyExpiry = expireHealthPenalty(server, elytraPenaltyExpiry, "elytra_penalty", "§a[Elytra] La penalità -3♥ è scaduta.");
        colorRunPenaltyExpiry = expireHealthPenalty(server, colorRunPenaltyExpiry, "colorrun_penalty", "§a[Color Run] La penalità -3♥ è scaduta.");
        startQueuedArenaEvent(server, now);
        // /ff non dice chi si arrende: la resa chiude il parkour
        if (pendingParkourFF.poll() != null) {
            pendingParkourFF.clear();
            forEachOnline(server, parkourPlayers, (p, s) -> endParkour(server, p, s));
        }
        if (parkourActive) tickParkour(server);
        if (sumoActive) tickSumo(server, now);
        if (dropperActive) tickDropper(server, now);
        if (spleefActive) tickSpleef(server, now);
        if (elytraActive) tickElytra(server, now);
        if (colorRunActive) tickColorRun(server, now);
        if (memoryActive) tickMemory(server, now);
    }

    private static final int DROPPER_LANE = 20;          // corsie dropper affiancate lungo X
    private static final int SPLEEF_GRACE_TICKS = 100;   // 5 s prima che la neve ceda
    private static final int SPLEEF_DECAY_TICKS = 30;    // un blocco di neve ogni 1,5 s
    private static final int ELYTRA_FALL_Y = 70;         // sotto l'anello più basso
    private static final int COLOR_RUN_ROUNDS = 20;
    private static final int MEMORY_STEP_TICKS = 100;    // 5 s per ogni passo della sequenza

    /**
     * One start per tick, and only while no event runs and the lockout after the last one is over:
     * a player saved into two events at once would get the first event's empty inventory back.
     * Requests that arrive meanwhile wait in their queue; repeated ones count once.
     */
    private static boolean eventMayStart(MinecraftServer server) {
        return tickTimeMs >= postEventLockout && !isAnyEventActive(server) && !server.getPlayerList().getPlayers().isEmpty();
    }

    private static void startQueuedArenaEvent(MinecraftServer server, int now) {
        if (!eventMayStart(server)) return;
        String u;
        if ((u = takeQueued(pendingParkour)) != null) {
            ServerLevel w = VoidDimension.getOrCreate(server);
            parkourUsername = u;
            parkourActive = startArenaEvent(server, u, "parkour", w, parkourPlayers, 0, "§a§l🏃 PARKOUR",
                    "§fPiù blocchi salti, più vinci! §7/ff per arrenderti", (p, s) -> {
                        BlockPos start = new BlockPos(5000 + s.areaIndex * 200, 64, 5000);
                        w.setBlock(start, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                        s.chain.add(start);
                        s.ownedBlocks.add(start);
                        s.parkourLastBlock = start;
                        layParkourAhead(w, s);
                        return start;
                    });
        } else if ((u = takeQueued(pendingSumo)) != null) {
            ServerLevel w = SumoDimension.getOrCreate(server);
            sumoRing = 6;
            sumoStartTick = now;
            sumoNextShrinkTick = now + SUMO_SHRINK_INTERVAL;
            sumoActive = startArenaEvent(server, u, "sumo", w, sumoPlayers, 0, "§6§l🥊 SUMO",
                    "§fResta sull'arena: si restringe ogni 18 secondi!", (p, s) -> {
                        int cx = SUMO_BASE_X + s.areaIndex * 40;
                        buildSumoArena(w, cx, SUMO_BASE_Z, sumoRing, s);
                        return new BlockPos(cx, SUMO_FLOOR_Y, SUMO_BASE_Z);
                    });
        } else if ((u = takeQueued(pendingDropper)) != null) {
            ServerLevel w = DropperDimension.getOrCreate(server);
            dropperStartTick = now;
            dropperActive = startArenaEvent(server, u, "dropper", w, dropperPlayers, 1200, "§b§l🎯 DROPPER",
                    "§fButtati e passa nei buchi dei 7 anelli!", (p, s) -> {
                        int baseX = DROPPER_X + s.areaIndex * DROPPER_LANE;
                        buildDropperAt(w, baseX, s);
                        dropperBlocks.addAll(s.ownedBlocks);
                        return new BlockPos(baseX, 200, DROPPER_Z);
                    });
        } else if ((u = takeQueued(pendingSpleef)) != null) {
            ServerLevel w = SpleefDimension.getOrCreate(server);
            if (w != null) buildSpleef(w);
            spleefStartTick = now;
            spleefGraceEndTick = now + SPLEEF_GRACE_TICKS;
            spleefNextRemovalTick = spleefGraceEndTick;
            spleefLastCountdown = -1;
            spleefActive = spleefGracePeriod = startArenaEvent(server, u, "spleef", w, spleefPlayers,
                    SPLEEF_GRACE_TICKS + 3600, "§b§l❄ SPLEEF", "§fLa neve si sgretola: resisti 180 secondi!",
                    (p, s) -> new BlockPos(0, 64, 0));
        } else if ((u = takeQueued(pendingElytra)) != null) {
            ServerLevel w = ElytraDimension.getOrCreate(server);
            elytraEndTick = now + 3600;
            elytraActive = startArenaEvent(server, u, "elytra", w, elytraPlayers, 3600, "§b§l✈ ELYTRA",
                    "§fVola attraverso i 10 anelli! §73 tentativi", (p, s) -> {
                        int baseX = s.areaIndex * 60;
                        buildElytraRingsAt(w, new Random(), baseX, s);
                        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
                        p.getInventory().setItem(0, new ItemStack(Items.FIREWORK_ROCKET, 64));
                        p.containerMenu.sendAllDataToRemote();
                        // Il tempo di decollare, come dopo un tentativo perso
                        s.msTimers[0] = tickTimeMs + 5000L;
                        return new BlockPos(baseX, 100, 0);
                    });
        } else if ((u = takeQueued(pendingColorRun)) != null) {
            ServerLevel w = ColorRunDimension.getOrCreate(server);
            if (w != null) buildColorRun(w);
            colorRunRound = 0;
            colorRunMistakes = 0;
            colorRunCurrentColor = -1;
            colorRunNextCheckTick = now + 60;
            colorRunActive = startArenaEvent(server, u, "color_run", w, colorRunPlayers, 0, "§6§l🎨 COLOR RUN",
                    "§fCorri sul colore chiamato! §7" + COLOR_RUN_ROUNDS + " round", (p, s) -> new BlockPos(0, 64, -1));
        } else if ((u = takeQueued(pendingMemory)) != null) {
            ServerLevel w = MemoryDimension.getOrCreate(server);
            if (w != null) buildMemory(w);
            memoryStartTick = now;
            memoryRound = 1;
            memoryLives = 3;
            memoryBestRound = 0;
            memorySequence.clear();
            memorySequence.add(new Random().nextInt(MEMORY_PLATFORM_WOOL.length));
            memoryPhase = memoryShowStep = memoryInputStep = 0;
            memoryGlowOn = false;
            memoryLastPlatform = -1;
            memoryNextActionTick = now + 60;
            memoryActive = startArenaEvent(server, u, "memory", w, memoryPlayers, 0, "§d§l🧠 MEMORY",
                    "§fRicorda le piattaforme che si accendono!", (p, s) -> new BlockPos(-2, 64, -2));
        }
    }

    private static String takeQueued(ConcurrentLinkedQueue<String> queue) {
        String u = queue.poll();
        queue.clear();
        return u;
    }

    /**
     * Shared start: every online player is saved into the event's map, gets its start and end
     * ticks, is set up by the event's arena step (per-player arenas are built there from
     * areaIndex) and stands on the block it returns. False without the event's level.
     */
    private static boolean startArenaEvent(MinecraftServer server, String trigger, String name, ServerLevel w,
            ConcurrentHashMap<UUID, EventPlayerState> map, int ticks, String title, String subtitle,
            java.util.function.BiFunction<ServerPlayer, EventPlayerState, BlockPos> arena) {
        if (w == null) { LOGGER.error("[PeldaLin] Dimensione dell'evento {} non disponibile.", name); return false; }
        int now = server.getTickCount();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            EventPlayerState s = savePlayerToEvent(p, map);
            s.startTick = now;
            s.endTick = now + ticks;
            BlockPos at = arena.apply(p, s);
            p.teleportTo(w, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, Set.of(), 0f, 0f);
            fxTitle(p, title, subtitle, 40);
        }
        addMessage("§e[" + trigger + "] §f" + title + " §favviato! " + subtitle);
        logEvent("START " + name + ": trigger=" + trigger);
        return true;
    }

    /**
     * Participants who are offline are left to the login rescue, and dead ones wait for their
     * respawn: restored before it, their inventory would go with the dead body.
     */
    private static void forEachOnline(MinecraftServer server, Map<UUID, EventPlayerState> map,
            java.util.function.BiConsumer<ServerPlayer, EventPlayerState> rule) {
        for (Map.Entry<UUID, EventPlayerState> e : map.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null && !p.isDeadOrDying()) rule.accept(p, e.getValue());
        }
    }

    /**
     * An event's lost hearts last 5 minutes; when the time is up the modifier goes, with the
     * message (if any) to whoever had it. Returns the expiry left: 0 once it has run out.
     */
    private static long expireHealthPenalty(MinecraftServer server, long expiry, String id, String msg) {
        if (expiry <= 0 || tickTimeMs < expiry) return expiry;
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("peldalin", id);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            AttributeInstance attr = p.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null && attr.removeModifier(rl) && msg != null) p.sendSystemMessage(Component.literal(msg));
        }
        return 0L;
    }

    /**
     * Landing on a later block of the route scores the blocks it skips; blocks behind or the same
     * one again score nothing. Three blocks always lie ahead of the last one reached.
     */
    private static void tickParkour(MinecraftServer server) {
        ServerLevel w = server.getLevel(VoidDimension.WORLD_KEY);
        forEachOnline(server, parkourPlayers, (p, s) -> {
            int from = s.chain.indexOf(s.parkourLastBlock);
            int at = p.level() == w ? s.chain.indexOf(p.blockPosition().below()) : -1;
            if (at <= from) return;
            int before = s.score;
            s.score += at - from;
            s.parkourLastBlock = s.chain.get(at);
            layParkourAhead(w, s);
            p.displayClientMessage(Component.literal("§a[Parkour] Score: §f" + s.score), true);
            // Oltre ogni traguardo scatta il premio successivo
            for (int m : MILESTONE_SCORES)
                if (before <= m && s.score > m)
                    addMessage("§6[Parkour] §f" + p.getName().getString() + " §eha superato §f" + m + " §eblocchi! 🏃");
        });
    }

    private static void layParkourAhead(ServerLevel w, EventPlayerState s) {
        Random rnd = new Random();
        while (s.chain.size() < s.chain.indexOf(s.parkourLastBlock) + 4) {
            BlockPos nb = nextParkourBlock(s.chain.get(s.chain.size() - 1), rnd);
            s.chain.add(nb);
            s.ownedBlocks.add(nb);
            w.setBlock(nb, Blocks.BEDROCK.defaultBlockState(), 3);
        }
    }

    /** Parkour has no time limit: a surrender ends the run with the reward for the score reached. */
    private static void endParkour(MinecraftServer server, ServerPlayer player, EventPlayerState s) {
        int score = s.score;
        logEvent("FINE parkour [" + player.getName().getString() + "]: score=" + score);
        ServerLevel w = server.getLevel(VoidDimension.WORLD_KEY);
        if (w != null)
            for (BlockPos bp : s.ownedBlocks) w.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
        s.ownedBlocks.clear();
        postEventLockout = tickTimeMs + 5000L;
        restorePlayerFromEvent(player, parkourPlayers, server);
        if (parkourPlayers.isEmpty()) { parkourActive = false; parkourUsername = null; }
        applyParkourReward(player, score, server);
    }

    /**
     * Every 18 seconds the outer ring of each arena goes; whoever drops below the floor or leaves
     * the level loses, whoever is still standing when only the gold centre is left wins.
     */
    private static void tickSumo(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(SumoDimension.WORLD_KEY);
        boolean shrink = now >= sumoNextShrinkTick;
        if (shrink) sumoNextShrinkTick = now + SUMO_SHRINK_INTERVAL;
        forEachOnline(server, sumoPlayers, (p, s) -> {
            if (p.level() != w || p.getY() < SUMO_FLOOR_Y) endSumo(server, p, w, false, s);
            else if (shrink && sumoRing <= 0) endSumo(server, p, w, true, s);
            else if (shrink) {
                shrinkSumoArena(w, s, sumoRing);
                p.displayClientMessage(Component.literal("§c[Sumo] L'arena si restringe!"), true);
            }
        });
        if (shrink && sumoRing > 0) sumoRing--;
    }

    /**
     * A ring counts when the player drops below it inside its square, which only its hole lets
     * through. Landing on glass or in the water, leaving the level or the time running out ends
     * the drop.
     */
    private static void tickDropper(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(DropperDimension.WORLD_KEY);
        forEachOnline(server, dropperPlayers, (p, s) -> {
            if (p.level() != w || now >= s.endTick) { endDropper(server, p, w, s); return; }
            boolean inside = Math.abs(p.getBlockX() - (DROPPER_X + s.areaIndex * DROPPER_LANE)) <= 5
                    && Math.abs(p.getBlockZ() - DROPPER_Z) <= 5;
            for (; s.phase < DROPPER_RING_Y.length && p.getY() < DROPPER_RING_Y[s.phase]; s.phase++) {
                if (!inside) continue;
                s.score++;
                p.displayClientMessage(Component.literal("§b[Dropper] §fAnello §e" + s.score + "§f/7!"), true);
            }
            if (p.getY() < 66 || (p.getY() < 199 && !w.getBlockState(p.blockPosition().below()).isAir()))
                endDropper(server, p, w, s);
        });
        // endDropper lascia la bandiera: la abbassa l'ultimo che esce
        if (dropperPlayers.isEmpty()) { dropperActive = false; dropperBlocks.clear(); }
    }

    /** Countdown in the grace period, then one random snow block goes at a time; falling ends the run. */
    private static void tickSpleef(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(SpleefDimension.WORLD_KEY);
        if (spleefGracePeriod) {
            int left = (spleefGraceEndTick - now + 19) / 20;
            if (left != spleefLastCountdown) {
                spleefLastCountdown = left;
                forEachOnline(server, spleefPlayers, (p, s) -> fxTitle(p, left > 0 ? "§b" + left : "§b§l❄ VIA!",
                        left > 0 ? "§fLa neve sta per cedere..." : "§fNon cadere!", 40));
            }
            spleefGracePeriod = left > 0;
        } else if (now >= spleefNextRemovalTick && !spleefRemainingBlocks.isEmpty()) {
            BlockPos gone = spleefRemainingBlocks.remove(new Random().nextInt(spleefRemainingBlocks.size()));
            w.setBlock(gone, Blocks.AIR.defaultBlockState(), 3);
            spleefNextRemovalTick = now + SPLEEF_DECAY_TICKS;
        }
        forEachOnline(server, spleefPlayers, (p, s) -> {
            if (p.level() != w || p.getY() < 64 || now >= s.endTick)
                endSpleef(server, p, w, Math.max(0, now - spleefGraceEndTick) * 50L, s);
        });
    }

    /**
     * The rings are judged in order as the player's z passes each one: through the 5×5 opening
     * scores. Dropping below the course costs an attempt; after the tenth ring or when time is up
     * the flight ends.
     */
    private static void tickElytra(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(ElytraDimension.WORLD_KEY);
        forEachOnline(server, elytraPlayers, (p, s) -> {
            if (now >= elytraEndTick || s.score2 >= s.rings.size()) { endElytra(server, p, w, s); return; }
            if (p.level() != w || tickTimeMs < s.msTimers[0]) return;
            int[] ring = s.rings.get(s.score2);
            if (p.getZ() >= ring[2]) {
                boolean through = Math.abs(p.getBlockX() - ring[0]) <= 2 && Math.abs(p.getBlockY() - ring[1]) <= 2;
                if (through) s.score++;
                s.score2++;
                p.displayClientMessage(Component.literal(through ? "§a✔ Anello " + s.score2 + "/10"
                        : "§c✗ Anello " + s.score2 + " mancato"), true);
            }
            if (p.getY() < ELYTRA_FALL_Y) loseElytraAttempt(p, w, server, "Sei caduto!", tickTimeMs, s);
        });
    }

    /**
     * Each round reshuffles the zones and calls a colour; 5 seconds later every player off that
     * wool adds a mistake to the shared count. After the last round everyone leaves through
     * endColorRun.
     */
    private static void tickColorRun(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(ColorRunDimension.WORLD_KEY);
        if (w == null || now < colorRunNextCheckTick) return;
        if (colorRunCurrentColor >= 0) {
            Block wanted = COLOR_RUN_WOOL[colorRunCurrentColor];
            forEachOnline(server, colorRunPlayers, (p, s) -> {
                if (p.level() == w && w.getBlockState(p.blockPosition().below()).getBlock() == wanted) {
                    p.displayClientMessage(Component.literal("§a✔ Giusto!"), true);
                } else {
                    colorRunMistakes++;
                    p.sendSystemMessage(Component.literal("§c[Color Run] Zona sbagliata! §7Errori: §f" + colorRunMistakes));
                }
            });
        }
        if (colorRunRound >= COLOR_RUN_ROUNDS) {
            colorRunCurrentColor = -1;
            forEachOnline(server, colorRunPlayers, (p, s) -> endColorRun(server, p, w));
            return;
        }
        colorRunRound++;
        reshuffleColorRunZones(w);
        colorRunCurrentColor = new Random().nextInt(COLOR_RUN_WOOL.length);
        forEachOnline(server, colorRunPlayers, (p, s) -> fxTitle(p, COLOR_RUN_NAMES[colorRunCurrentColor],
                "§fRound §e" + colorRunRound + "§7/" + COLOR_RUN_ROUNDS, 40));
        colorRunNextCheckTick = now + 100;
    }

    /**
     * The sequence is shown one platform at a time (glowstone for 15 ticks), then repeated by
     * stepping onto the platforms, 5 seconds a step. A wrong platform or a timeout costs a life
     * (loseMemoryLife replays the round or ends the game); a repeated sequence grows by one.
     */
    private static void tickMemory(MinecraftServer server, int now) {
        ServerLevel w = server.getLevel(MemoryDimension.WORLD_KEY);
        if (w == null) return;
        if (memoryPhase == 0 && now >= memoryNextActionTick) {
            memoryGlowOn = !memoryGlowOn;
            glowMemoryPlatform(w, memorySequence.get(memoryShowStep), memoryGlowOn);
            if (memoryGlowOn) memoryNextActionTick = now + 15;
            else if (++memoryShowStep < memorySequence.size()) memoryNextActionTick = now + 5;
            else {
                memoryPhase = 1;
                memoryInputStep = 0;
                memoryInputTimeoutTick = now + MEMORY_STEP_TICKS;
                forEachOnline(server, memoryPlayers, (p, s) -> fxTitle(p, "§e🧠 Tocca a te!",
                        "§fRipeti la sequenza: §e" + memorySequence.size() + " §fpiattaforme", 40));
            }
        }
        forEachOnline(server, memoryPlayers, (p, s) -> {
            // Conta solo il passo su una piattaforma nuova, anche mentre la sequenza è mostrata
            int idx = p.level() == w ? getMemoryPlatformIndex(p, w) : -1;
            boolean stepped = idx >= 0 && idx != memoryLastPlatform;
            memoryLastPlatform = idx;
            if (memoryPhase != 1 || memoryLives <= 0) return;
            if (stepped && idx != memorySequence.get(memoryInputStep)) {
                loseMemoryLife(p, w, server, now, "Piattaforma sbagliata!");
            } else if (!stepped) {
                if (now >= memoryInputTimeoutTick) loseMemoryLife(p, w, server, now, "Tempo scaduto!");
            } else if (++memoryInputStep < memorySequence.size()) {
                memoryInputTimeoutTick = now + MEMORY_STEP_TICKS;
            } else {
                memoryBestRound = memoryRound++;
                memorySequence.add(new Random().nextInt(MEMORY_PLATFORM_WOOL.length));
                memoryPhase = memoryShowStep = 0;
                memoryNextActionTick = now + 40;
                fxTitle(p, "§a✔ Round " + memoryBestRound + " superato!", "§fOra le piattaforme sono §e" + memorySequence.size(), 40);
            }
        });
        // Le vite sono di tutti: finite quelle, esce anche chi è rimasto
        if (memoryLives <= 0) forEachOnline(server, memoryPlayers, (p, s) -> endMemory(server, p, w));
    }

    // ── Eventi: minefield, squid game, simon, impostor, labyrinth, dodgeball, falling, snipe, pacman
    private static void tickChallengeEvents(MinecraftServer server) {
        final int now = server.getTickCount();
        // Avvii dalle code: /peldalin event, auto-event, !pacman. I giochi con una dimensione propria
        // aspettano come gli eventi arena (eventMayStart); un !pacman mentre è già in corso cade.
        String u;
        if (eventMayStart(server)) {
            if ((u = takeQueued(pendingMinefield)) != null) startMinefield(server, u);
            else if ((u = takeQueued(pendingSquidgame)) != null) startSquidgame(server, u);
            else if ((u = takeQueued(pendingSimon)) != null) startSimon(server, u);
            else if ((u = takeQueued(pendingImpostor)) != null) startImpostor(server, u);
            else if ((u = takeQueued(pendingLabyrinth)) != null) startLabyrinth(server, u);
            else if ((u = takeQueued(pendingDodgeball)) != null) startDodgeball(server, u);
        }
        if ((u = pendingPacman.poll()) != null && !pacmanActive) startPacman(server, u);

        // Minefield: una mina sotto i piedi uccide (il respawn conta la morte e riporta alla partenza), l'oro è il traguardo
        if (minefieldActive) {
            ServerLevel w = server.getLevel(MinefieldDimension.WORLD_KEY);
            forEachOnline(server, minefieldPlayers, (p, s) -> {
                if (now >= minefieldEndTick) { endMinefield(false, server, p, w, s); return; }
                if (p.level() != w) return;
                if (p.getBlockZ() >= 1012) endMinefield(true, server, p, w, s);
                else if (minefieldTntPositions.contains(new BlockPos(p.getBlockX(), 63, p.getBlockZ()))) {
                    w.explode(null, p.getBlockX() + 0.5, 63.5, p.getBlockZ() + 0.5, 4.0F, Level.ExplosionInteraction.NONE);
                    if (p.isAlive()) p.kill();
                }
            });
        }
        // Squid game: il vetro fragile cede sotto il player, chi cade perde un tentativo
        if (squidgameActive) {
            ServerLevel w = server.getLevel(SquidGameDimension.WORLD_KEY);
            forEachOnline(server, squidPlayers, (p, s) -> {
                BlockPos under = p.blockPosition().below();
                if (now >= squidgameEndTick) endSquidGame("timeout", server, p, w, s);
                else if (p.level() != w || p.getY() < 60) squidgameNextAttempt(server, p, w, s);
                else if (p.getBlockZ() >= 52) endSquidGame("win", server, p, w, s);
                else if (squidgameFragileBlocks.remove(under)) w.setBlock(under, Blocks.AIR.defaultBlockState(), 3);
            });
        }
        // Simon: 5 s per ogni comando; 10 round giusti vincono, 3 errori perdono
        if (simonActive) {
            forEachOnline(server, simonPlayers, (p, s) -> {
                if (p.getY() > simonLastY + 0.5) simonJumped = true;
                if (simonCmdEndTick == 0) {
                    if (now >= simonResultEndTick) nextSimonRound(p, server);
                    return;
                }
                boolean ok = checkSimonCommand(p);
                if (!ok && now < simonCmdEndTick) return;
                simonCmdEndTick = 0;
                simonResultEndTick = now + 40;
                if (ok) simonRound++; else simonErrors++;
                p.sendSystemMessage(Component.literal(ok ? "§d[Simon Says] §a✔ Giusto! §7(" + simonRound + "/10)"
                        : "§d[Simon Says] §c✗ Sbagliato! §7(errori " + simonErrors + "/3)"));
                if (simonRound >= 10) endSimon("win", server, p);
                else if (simonErrors >= 3) endSimon("lose", server, p);
            });
        }
        // Impostor: il colpo a un sospettato è l'accusa (messa in coda dal gestore dei danni)
        for (String id; impostorActive && (id = pendingImpostorResult.poll()) != null; )
            endImpostor(server, UUID.fromString(id).equals(impostorId));
        if (impostorActive && now >= impostorEndTick) endImpostor(server, false);
        // Labyrinth: l'uscita d'oro vince, il tempo scaduto perde
        if (labyrinthActive) {
            forEachOnline(server, labyrinthPlayers, (p, s) -> {
                if (now >= labyrinthEndTick) endLabyrinth(server, p, false);
                else if (p.getBlockX() == MAZE_END_X && p.getBlockZ() == MAZE_END_Z) endLabyrinth(server, p, true);
            });
        }
        // Dodgeball: frecce sempre più fitte (da 1 al secondo a 1 ogni 5 tick); il primo colpo subito o la caduta elimina
        if (dodgeballActive) {
            ServerLevel w = server.getLevel(DodgeballDimension.WORLD_KEY);
            boolean volley = now >= dodgeballNextArrowTick;
            if (volley) dodgeballNextArrowTick = now + Math.max(5, 20 - (now - dodgeballStartTick) / 80);
            forEachOnline(server, dodgeballPlayers, (p, s) -> {
                if (now >= dodgeballEndTick) endDodgeball(server, p, w, true);
                else if (p.level() != w || p.getY() < 60 || p.hurtTime > 0) endDodgeball(server, p, w, false);
                else if (volley) spawnDodgeballArrow(w, p);
            });
        }
        if (fallingObjActive) {
            ServerLevel w = server.getLevel(FallingObjDimension.WORLD_KEY);
            if (now >= fallingObjEndTick) forEachOnline(server, fallingObjPlayers, (p, s) -> endFallingObj(server, p, w));
            else tickFallingObj(w, now);
        }
        // Snipe: un bersaglio sparito prima della scadenza è stato colpito (la freccia rompe l'armor stand)
        if (snipeActive) {
            ServerLevel w = server.getLevel(SnipeDimension.WORLD_KEY);
            for (Map.Entry<UUID, Integer> t : snipeTargets.entrySet()) {
                Entity e = w.getEntity(t.getKey());
                if (e != null && e.isAlive() && now < t.getValue()) continue;
                snipeTargets.remove(t.getKey());
                if (e != null && e.isAlive()) { e.discard(); snipeMissed++; continue; }
                snipeScore++;
                w.players().forEach(p -> p.displayClientMessage(Component.literal("§e🎯 Colpito! §f" + snipeScore), true));
            }
            if (now >= snipeEndTick) forEachOnline(server, snipePlayers, (p, s) -> endSnipe(server, p, w));
            else if (now >= snipeNextSpawnTick) {
                spawnSnipeTarget(w, now + 100);
                snipeNextSpawnTick = now + 30;
            }
        }
        if (pacmanActive) tickPacman(server);

        // Penalità a tempo degli eventi: scadute, il malus di vita se ne va e l'inventario confiscato torna
        minefieldPenaltyExpiry = expireHealthPenalty(server, minefieldPenaltyExpiry, "minefield_penalty", null);
        squidgamePenaltyExpiry = expireHealthPenalty(server, squidgamePenaltyExpiry, "squidgame_penalty", null);
        simonPenaltyExpiry = expireHealthPenalty(server, simonPenaltyExpiry, "simon_penalty", null);
        labyrinthPenaltyExpiry = expireHealthPenalty(server, labyrinthPenaltyExpiry, "labyrinth_penalty", null);
        dodgeballPenaltyExpiry = expireHealthPenalty(server, dodgeballPenaltyExpiry, "dodgeball_penalty", null);
        ServerPlayer owner = squidgameFakeInventoryOwner == null ? null : server.getPlayerList().getPlayer(squidgameFakeInventoryOwner);
        if (squidgameFakeInventory != null && tickTimeMs >= squidgameFakeInventoryExpiry && owner != null) {
            for (ItemStack st : squidgameFakeInventory)
                if (!st.isEmpty()) giveOrDrop(owner, st);
            squidgameFakeInventory = null;
            owner.sendSystemMessage(Component.literal("§a[Squid Game] §fIl Front Man ti restituisce l'inventario."));
        }
    }

    /** Saves the player into the event's map (inventory, effects, food), sends them to the arena and shows the title. */
    private static EventPlayerState enterChallenge(ServerPlayer p, ConcurrentHashMap<UUID, EventPlayerState> map, ServerLevel w,
                                                   double x, double y, double z, String title, String subtitle) {
        EventPlayerState s = savePlayerToEvent(p, map);
        p.teleportTo(w, x, y, z, Set.of(), 0, 0);
        fxTitle(p, title, subtitle, 60);
        return s;
    }

    private static void startMinefield(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        ServerLevel w = MinefieldDimension.getOrCreate(server);
        if (p == null || w == null) return;
        // Nessuno sceglie la difficoltà: la sorte decide la quota di TNT
        minefieldDifficulty = new Random().nextInt(3);
        buildMinefield(w);
        EventPlayerState s = enterChallenge(p, minefieldPlayers, w, 1006.5, 65, 1000.5,
                "§a💣 MINEFIELD", "§eRaggiungi l'oro senza pestare le mine! §73 minuti");
        // endMinefield legge la difficoltà da phase e le morti da score
        s.phase = minefieldDifficulty;
        minefieldEndTick = server.getTickCount() + 3 * 60 * 20;
        minefieldActive = true;
        addMessage("§a[Minefield] §f💣 Campo minato avviato: §c" + minefieldTntPositions.size() + " mine §fnascoste, 3 minuti per attraversarlo!");
        logEvent("START minefield: trigger=" + u + " difficoltà=" + minefieldDifficulty);
    }

    private static void startSquidgame(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        ServerLevel w = SquidGameDimension.getOrCreate(server);
        if (p == null || w == null) return;
        buildSquidGame(w);
        enterChallenge(p, squidPlayers, w, 1.0, 65, 0.5, "§c🦑 SQUID GAME", "§eAttraversa il ponte di vetro! §73 tentativi, 3 minuti");
        squidgameStartTime = tickTimeMs;
        squidgameEndTick = server.getTickCount() + 3 * 60 * 20;
        squidgameActive = true;
        addMessage("§c[Squid Game] §fPonte di vetro avviato: un vetro per coppia è fragile. 3 tentativi, 3 minuti!");
        logEvent("START squidgame: trigger=" + u);
    }

    private static void startSimon(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        ServerLevel w = SimonDimension.getOrCreate(server);
        if (p == null || w == null) return;
        buildSimonArena(w);
        enterChallenge(p, simonPlayers, w, 0.5, 65, 0.5, "§d🎭 SIMON SAYS", "§eFai quello che dice Simon! §710 round, 3 errori");
        // HOLD_ITEM sceglie dall'hotbar: con l'inventario messo da parte sarebbe sempre vuota
        List<Item> items = new ArrayList<>(Arrays.asList(SIMON_ITEMS));
        Collections.shuffle(items);
        for (int i = 0; i < 9; i++) p.getInventory().setItem(i, new ItemStack(items.get(i)));
        simonRound = 0;
        simonErrors = 0;
        simonCmdEndTick = 0;
        simonResultEndTick = server.getTickCount() + 60;
        simonActive = true;
        addMessage("§d[Simon Says] §f🎭 Simon Says avviato: 10 round, al terzo errore si perde!");
        logEvent("START simon_says: trigger=" + u);
    }

    private static void startImpostor(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        if (p == null) return;
        ServerLevel w = p.serverLevel();
        impostorSuspects.clear();
        pendingImpostorResult.clear();
        // Cinque villager in cerchio attorno al player: uno solo è l'impostore
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            net.minecraft.world.entity.npc.Villager v = EntityType.VILLAGER.create(w);
            if (v == null) continue;
            double a = i * Math.PI * 2 / 5;
            v.moveTo(p.getX() + Math.cos(a) * 4, p.getY(), p.getZ() + Math.sin(a) * 4, (float) Math.toDegrees(a) + 90f, 0);
            w.addFreshEntity(v);
            ids.add(v.getUUID());
        }
        if (ids.isEmpty()) return;
        impostorSuspects.addAll(ids);
        impostorId = ids.get(new Random().nextInt(ids.size()));
        impostorUsername = viewerOf(u);
        impostorEndTick = server.getTickCount() + 60 * 20;
        impostorActive = true;
        // Resistenza piena per la durata del round: endImpostor la toglie a tutti
        for (ServerPlayer pl : server.getPlayerList().getPlayers())
            pl.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60 * 20, 4, false, false));
        fxTitle(p, "§c🕵 IMPOSTOR", "§eColpisci l'impostore tra i villager! §760 secondi", 60);
        addMessage("§d[Impostor] §f" + impostorUsername + " §eha nascosto un impostore tra i villager: un colpo per trovarlo, 60 secondi!");
        logEvent("START impostor: trigger=" + u);
    }

    private static void startLabyrinth(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        ServerLevel w = LabyrinthDimension.getOrCreate(server);
        if (p == null || w == null) return;
        int d = new Random().nextInt(3);
        labyrinthDifficulty = d;
        MAZE_ROWS = MAZE_DIFF_SIZES[d];
        MAZE_COLS = MAZE_DIFF_SIZES[d];
        // L'uscita è il centro dell'ultima cella, l'angolo opposto alla partenza (1, 1)
        MAZE_END_X = 2 * MAZE_DIFF_SIZES[d] - 1;
        MAZE_END_Z = MAZE_END_X;
        labyrinthGrid = generateMaze(MAZE_ROWS, MAZE_COLS, new Random());
        buildLabyrinth(w);
        EventPlayerState s = enterChallenge(p, labyrinthPlayers, w, 1.5, 65, 1.5,
                "§a🗺 LABYRINTH", MAZE_DIFF_NAMES[d] + " §f— trova l'uscita d'oro!");
        // Su disco: se il server si ferma a metà, il login lo ritrova
        persistLabyrinthInventory(s.savedInventory, server);
        labyrinthStartTick = server.getTickCount();
        labyrinthEndTick = labyrinthStartTick + MAZE_DIFF_TICKS[d];
        labyrinthActive = true;
        addMessage("§a[🗺 Labyrinth] §fLabirinto " + MAZE_DIFF_NAMES[d] + " §favviato: §e" + MAZE_DIFF_TICKS[d] / 1200 + " minuti §fper trovare l'uscita!");
        logEvent("START labyrinth: trigger=" + u + " difficoltà=" + d);
    }

    private static void startDodgeball(MinecraftServer server, String u) {
        ServerPlayer p = resolveTarget(server, u);
        ServerLevel w = DodgeballDimension.getOrCreate(server);
        if (p == null || w == null) return;
        buildDodgeball(w);
        enterChallenge(p, dodgeballPlayers, w, 0.5, 65, 0.5, "§c🎯 DODGE BALL", "§eSchiva le frecce per 60 secondi!");
        dodgeballStartTick = server.getTickCount();
        dodgeballEndTick = dodgeballStartTick + 60 * 20;
        dodgeballNextArrowTick = dodgeballStartTick + 60;
        dodgeballActive = true;
        addMessage("§c[Dodgeball] §f🎯 Dodge Ball avviato: una freccia e sei fuori. Resisti 60 secondi!");
        logEvent("START dodgeball: trigger=" + u);
    }

    /**
     * Falling objects: a coloured mark on the floor says where the next object lands, 1.5 s later.
     * Standing there when gold lands scores a point; magma (the red mark) burns.
     */
    private static void tickFallingObj(ServerLevel w, int now) {
        if (now >= fallingObjNextSpawnTick) {
            fallingObjNextSpawnTick = now + 15;
            Random r = new Random();
            int x = r.nextInt(13) - 6, z = r.nextInt(13) - 6, magma = r.nextInt(3) == 0 ? 1 : 0;
            BlockPos pos = new BlockPos(x, 64, z);
            if (fallingObjIndicators.putIfAbsent(pos, magma) == null) {
                w.setBlock(pos, (magma == 1 ? Blocks.RED_WOOL : Blocks.YELLOW_WOOL).defaultBlockState(), 3);
                fallingObjPending.add(new int[]{x, z, magma, now + 30});
            }
        }
        while (!fallingObjPending.isEmpty() && now >= fallingObjPending.peek()[3]) {
            int[] o = fallingObjPending.poll();
            BlockPos pos = new BlockPos(o[0], 64, o[1]);
            fallingObjIndicators.remove(pos);
            w.setBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            for (ServerPlayer p : w.players()) {
                if (p.getBlockX() != o[0] || p.getBlockZ() != o[1] || p.isDeadOrDying()) continue;
                if (o[2] == 1) { p.hurt(p.damageSources().hotFloor(), 4.0F); continue; }
                fallingObjScore++;
                p.displayClientMessage(Component.literal("§6⬇ +1 §7(" + fallingObjScore + ")"), true);
            }
        }
    }

    private static void startPacman(MinecraftServer server, String u) {
        pacmanUsername = viewerOf(u);
        pacmanKills.set(0);
        pacmanMobIds.clear();
        pacmanDropCleaner.clear();
        pacmanExpiry = tickTimeMs + 60_000L;
        pacmanLastWave = 0L;
        pacmanActive = true;
        addMessage("§e[Pac-Man] §f" + pacmanUsername + " §eha avviato PAC-MAN! §fOndate di mob per 60 secondi: ogni uccisione ti cura!");
        logEvent("START pacman: trigger=" + u);
    }

    /** Pac-Man: a wave of four mobs around the player every 15 s; kills are counted in onLivingDeath. */
    private static void tickPacman(MinecraftServer server) {
        ServerPlayer p = resolveTarget(server, pacmanUsername);
        if (p == null) return;
        ServerLevel w = p.serverLevel();
        // Il premio è la cura a ogni uccisione: i drop dei mob dell'evento spariscono
        for (double[] d; (d = pacmanDropCleaner.poll()) != null; )
            w.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(d[0] - 2, d[1] - 2, d[2] - 2, d[0] + 2, d[1] + 2, d[2] + 2)).forEach(Entity::discard);
        if (tickTimeMs >= pacmanExpiry) {
            pacmanActive = false;
            for (ServerLevel l : server.getAllLevels())
                for (UUID id : pacmanMobIds) { Entity e = l.getEntity(id); if (e != null) e.discard(); }
            pacmanMobIds.clear();
            addMessage("§e[Pac-Man] §fFine! Mob mangiati: §a" + pacmanKills.get() + "§f.");
            logEvent("FINE pacman: uccisioni=" + pacmanKills.get());
            return;
        }
        if (tickTimeMs - pacmanLastWave < 15_000L) return;
        pacmanLastWave = tickTimeMs;
        Random r = new Random();
        for (int i = 0; i < 4; i++) {
            Entity m = PACMAN_MOBS[r.nextInt(PACMAN_MOBS.length)].create(w);
            if (m == null) continue;
            double a = r.nextDouble() * Math.PI * 2, dist = 6 + r.nextDouble() * 4;
            double x = p.getX() + Math.cos(a) * dist, z = p.getZ() + Math.sin(a) * dist;
            m.moveTo(x, findSafeY(w, (int) Math.floor(x), (int) Math.floor(z)), z, r.nextFloat() * 360f, 0);
            w.addFreshEntity(m);
            pacmanMobIds.add(m.getUUID());
        }
        p.displayClientMessage(Component.literal("§e👻 Pac-Man: arriva un'ondata!"), true);
    }

    // ── Musica: richieste dalla chat, coda condivisa ──────────────────────────
    /**
     * Turns the chat's music requests into the shared queue and tells every client; from there the
     * first SongEndedPacket moves the queue on. Clear and stop are read before a play request, so
     * a song asked for in the same tick is not wiped out with them.
     */
    private static void tickMusic(MinecraftServer server) {
        if (pendingMusicQueueClear) {
            pendingMusicQueueClear = false;
            serverMusicQueue.clear();
            sendMusic("QUEUE_CLEAR", "", "");
        }
        if (pendingMusicStop) {
            pendingMusicStop = false;
            // Only a song end moves the queue on, and a stopped song never ends: a queue left
            // behind would never play, yet !queue would keep listing it. So the stop takes it too.
            serverMusicQueue.clear();
            sendMusic("QUEUE_CLEAR", "", "");
            endMusic();
        }
        if (pendingMusicSkip) {
            pendingMusicSkip = false;
            // The same head the !skip_song reply announced as the next song.
            String[] next = serverMusicQueue.poll();
            if (next != null) startMusic("PLAY_NEXT", next);
            else if (musicCurrentlyPlaying) endMusic();
        }
        String[] req = pendingMusicPlay;
        if (req != null) {
            pendingMusicPlay = null;
            // The !play reply promised a queue position whenever musicCurrentlyPlaying was set.
            if (musicCurrentlyPlaying) {
                serverMusicQueue.add(req);
                sendMusic("QUEUE_ADD", req[0], req[1]);
            } else {
                startMusic("PLAY", req);
            }
        }
    }

    private static void startMusic(String action, String[] song) {
        musicCurrentQuery     = song[0];
        musicCurrentRequester = song[1];
        musicCurrentlyPlaying = true;
        // The end of this song must be able to advance the queue again.
        songEndHandled.set(false);
        sendMusic(action, song[0], song[1]);
        LOGGER.info("[PeldaLin] [YouTube] {} → {} (richiesto da {})", action, song[0], song[1]);
    }

    private static void endMusic() {
        musicCurrentlyPlaying = false;
        musicCurrentQuery     = "";
        musicCurrentRequester = "";
        sendMusic("STOP", "", "");
    }

    private static void sendMusic(String action, String query, String requestedBy) {
        PacketDistributor.sendToAllPlayers(new MusicSyncPacket(action, query, requestedBy));
    }

    /** Flag per annunciare una sola volta la fine del chaos mode. */
    private static boolean chaosWasActive = false;

    /**
     * Auto events: armed from the saved countdown or the configured interval, warned at 5 and 1
     * minute, fired from AUTO_EVENT_POOL; an event already running moves it to the next round.
     */
    private static void tickAutoEvent(MinecraftServer server, List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        int now = server.getTickCount();
        if (autoEventNextTick == 0) {
            int wait = autoEventSavedRemainingTicks > 0 ? autoEventSavedRemainingTicks : autoEventIntervalTicks();
            autoEventSavedRemainingTicks = 0;
            autoEventNextTick = now + Math.max(1, wait);
            autoEventWarn5 = autoEventWarn1 = false;
            autoEventChosen = AUTO_EVENT_POOL[new Random().nextInt(AUTO_EVENT_POOL.length)];
            return;
        }
        int left = autoEventNextTick - now;
        if (!autoEventWarn5 && left <= 5 * 60 * 20 && left > 60 * 20) {
            autoEventWarn5 = true;
            addMessage("§6[AutoEvent] §fTra §e5 minuti§f parte " + autoEventDisplayName(autoEventChosen) + "§f!");
        }
        if (!autoEventWarn1 && left <= 60 * 20 && left > 0) {
            autoEventWarn1 = true;
            addMessage("§6[AutoEvent] §fTra §e1 minuto§f parte " + autoEventDisplayName(autoEventChosen) + "§f!");
        }
        if (left > 0) return;
        String chosen = autoEventChosen;
        autoEventNextTick = 0;
        if (isAnyEventActive(server))
            addMessage("§6[AutoEvent] §7Un evento è già in corso: " + autoEventDisplayName(chosen) + " §7salta questo giro.");
        else
            fireAutoEvent(chosen, server);
    }

    /** Backup periodico dell'inventario dello streamer, lo stesso di /peldalin backup save. */
    private static void tickAutoBackup(MinecraftServer server, List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        int now = server.getTickCount();
        if (autoBackupNextTick == 0) { autoBackupNextTick = now + autoBackupIntervalTicks(); return; }
        if (now < autoBackupNextTick) return;
        ServerPlayer p = players.get(0);
        autoBackupNextTick = now + autoBackupIntervalTicks();
        // In un evento l'inventario è il kit dell'evento, da morto è vuoto: il turno salta, così
        // il backup resta quello di prima e il prossimo arriva all'intervallo seguente.
        if (isPlayerInEventDim(p) || p.isDeadOrDying()) return;
        autoBackupInv  = captureInventory(p);
        autoBackupTime = System.currentTimeMillis();
        saveBackupToFile(p, autoBackupInv);
        LOGGER.info("[PeldaLin] Backup automatico dell'inventario di {}", p.getName().getString());
    }

    /**
     * Ogni secondo gli item elencati nell'editor durabilità prendono il max damage da config, così
     * si rompono dopo gli usi che il tooltip conta. Un item con gemma tiene il suo, che GemType ha
     * già calcolato da quel valore.
     */
    private static void tickCustomDurability(List<ServerPlayer> players) {
        if (++durabilityTickCount < 20) return;
        durabilityTickCount = 0;
        for (ServerPlayer p : players)
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack stack = p.getInventory().getItem(i);
                Integer max = customDurability.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                if (max != null && stack.isDamageableItem() && GemType.fromStack(stack) == null)
                    stack.set(DataComponents.MAX_DAMAGE, max);
            }
    }

    /** The viewer part of an encTarget value. */
    static String viewerOf(String enc) {
        int i = enc.indexOf(TARGET_SEP);
        return i < 0 ? enc : enc.substring(0, i);
    }

    /**
     * The player an encTarget value names, else the streamer's player: the first in the list,
     * the host in single player. Null while nobody is online or the named player left.
     */
    static ServerPlayer resolveTarget(MinecraftServer server, String enc) {
        int i = enc.indexOf(TARGET_SEP);
        if (i >= 0) return server.getPlayerList().getPlayerByName(enc.substring(i + 1));
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        return players.isEmpty() ? null : players.get(0);
    }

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
     *
     * Marks this class as the NeoForge mod entry point, with "peldalin" as the mod id.
     */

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
                        snW.setBlock(new BlockPos(x, SNIPE_FLOOR_Y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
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

    /*
     * Handles the mod's chat commands and its block break and place events, all sharing one set of
     * static fields. Most of those fields are volatile or concurrent collections, so other threads and
     * tick code can read and write them. Commands either change that shared state directly (surrender
     * queue, skip charges, backups) or hand off to scheduler and trigger methods that receive the
     * caller's name. The break handler runs three checks in order: purgatorio block protection, then a
     * blanket ban on breaking blocks in minigame dimensions, then forwarding to onBlockBreak. The
     * place handler stops a hot potato holder from getting rid of the potato by placing it.
     *
     * All state is static, so every handler and every caller sees the same values no matter which
     * instance receives the events.
     */

    // ── Slash commands ────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Every command below is registered on this dispatcher in a single pass.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // ff — arrendersi nel parkour
        dispatcher.register(Commands.literal("ff")
            .executes(ctx -> {
                // Refuse and return 0 when no parkour is running, so nothing is queued.
                if (!parkourActive) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§c[Parkour] Nessun parkour attivo."), false);
                    return 0;
                }
                // Every caller queues the same fixed token, so the consumer learns only that a
                // surrender was asked for, not who asked.
                pendingParkourFF.add("player");
                ctx.getSource().sendSuccess(() -> Component.literal("§e[Parkour] Resa in corso..."), false);
                return 1;
            }));

        // /skip — usa 1 skip charge per annullare l'ultimo comando Twitch in attesa
        dispatcher.register(Commands.literal("skip")
            .executes(ctx -> {
                // Charges are checked before the pending command, so a player with zero charges
                // gets the earn-more hint even when a command is waiting.
                if (skipCharges <= 0) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§c[Skip] Nessuna skip charge disponibile. Guadagnane con §e!parkour§c, §e!dropper §co §e!spleef§c!"), false);
                    return 0;
                }
                // With charges but nothing pending, the charge count is shown and nothing is
                // spent.
                if (skipPendingCmd == null) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§e[Skip] Hai §f" + skipCharges + " §echarges — aspetta il prossimo comando Twitch!"), false);
                    return 0;
                }
                // Decremented before the broadcast so the message shows the remaining count. For
                // example, 2 charges with a pending command become 1, and the message says 1.
                skipCharges--;
                // Copied before clearing so the broadcast can still name the cancelled command.
                String skipped = skipPendingCmd;
                skipPendingCmd = null;
                skipPendingUser = null;
                addMessage("§e[Skip] §fPlayer §eha usato uno skip charge in-game! §cComando §f" + skipped + " §cannullato! Rimasti: §f" + skipCharges + " §echarges.");
                return 1;
            }));

        // tmreload has no permission requirement, so any command source can run it. It reloads
        // durability first and cooldowns second, then replies with the counts after the reload.
        dispatcher.register(Commands.literal("tmreload")
            .executes(ctx -> {
                loadDurabilityConfig();
                TwitchIRCClient.loadCooldownConfig();
                ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §aConfig ricaricate! §7(durabilità: " + customDurability.size() + " voci, cooldown: " + TwitchIRCClient.getCooldownCount() + " voci)"), false);
                return 1;
            }));

        // comandi op manuali
        dispatcher.register(Commands.literal("peldalin")
            .then(Commands.literal("command")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("apocalypse")
                    .executes(ctx -> {
                        // The source's text name is passed to the scheduler as the requester. The
                        // sibling subcommands below follow the same pattern.
                        String who = ctx.getSource().getTextName();
                        scheduleApocalypse(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l!apocalypse §aavviato! 🌪️"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("chaos")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        // Chaos is triggered directly, not scheduled, and the name gets an "[op]"
                        // prefix.
                        triggerChaosMode("[op] " + who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l⚡ CHAOS MODE §aattivata! 5 minuti."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("chest_hunt")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleChestHunt(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §6§l🎁 Chest Hunt §aavviata!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("dizzy")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleDizzy(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l😵 Dizzy §aavviato! 10s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("maze")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMaze(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §d§l🧩 Maze §aavviato! 60s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("magnet")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMagnet(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l🧲 Magnet §aavviato!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("boss_event")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleBossEvent(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §4§l☠ Boss Event §aavviato!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("black_hole")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleBlackHole(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §5§l🕳️ Black Hole §aavviato! 30s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("roulette_of_fate")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleRouletteFate(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §d§l🎰 Roulette of Fate §aavviata!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("meteor")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMeteor(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §6§l☄️ Meteor §aavviato! Impatto in 5s."), false);
                        return 1;
                    })
                )
            )
            // ── Event command manuale (op-only) ──────────────────────────────
            .then(Commands.literal("event")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Suggestions come straight from AUTO_EVENT_POOL, so the tab list and the
                        // validation below always agree.
                        for (String e : AUTO_EVENT_POOL) builder.suggest(e);
                        return builder.buildFuture();
                    })
                    .executes(ctx -> {
                        // word() accepts one token with no spaces, so every pool entry,
                        // underscores included, can be typed as is.
                        String evName = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name");
                        MinecraftServer srv = ctx.getSource().getServer();
                        // Membership uses exact, case-sensitive equality. For example, "Sumo" is
                        // rejected while "sumo" is accepted.
                        if (!Arrays.asList(AUTO_EVENT_POOL).contains(evName)) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[AutoEvent] Evento non valido: §f" + evName + "\n§7Validi: §f" + String.join("§7, §f", AUTO_EVENT_POOL)), false);
                            return 0;
                        }
                        // Only one event may run at a time. A manual start is refused while
                        // isAnyEventActive reports one.
                        if (isAnyEventActive(srv)) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[AutoEvent] Un evento è già in corso!"), false);
                            return 0;
                        }
                        // The event is fired before the reply, so the confirmation only goes out
                        // after fireAutoEvent has returned.
                        fireAutoEvent(evName, srv);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §aEvento §e" + autoEventDisplayName(evName) + " §aavviato manualmente."), false);
                        return 1;
                    })
                )
            )
            // ── Backup comandi (op-only) ──────────────────────────────────
            .then(Commands.literal("backup")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // A null array means no backup has been captured yet, neither automatic nor
                    // manual.
                    if (autoBackupInv == null) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§7[Backup] Nessun backup disponibile."), false);
                    } else {
                        // Formatted in the server JVM's default time zone.
                        String ts = new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime));
                        // Remaining ticks divided by 20 ticks per second, truncated. For example,
                        // next 12400 and now 12000 give 400 ticks, which is 20s. Zero or less is
                        // shown as "soon".
                        long secLeft = (autoBackupNextTick - ctx.getSource().getServer().getTickCount()) / 20L;
                        // Counts only slots that hold a real item, skipping null and empty stacks.
                        int count = (int)Arrays.stream(autoBackupInv).filter(s -> s != null && !s.isEmpty()).count();
                        ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fUltimo backup: §e" + ts + " §7(" + count + " item) — prossimo tra §e" + (secLeft > 0 ? secLeft + "s" : "poco") + "§f. Usa §e/peldalin backup restore §fper ripristinare."), false);
                    }
                    return 1;
                })
                .then(Commands.literal("restore")
                    .requires(src -> src.hasPermission(2))
                    .executes(ctx -> {
                        // getPlayer gives null when the source is not a player, such as the
                        // console.
                        ServerPlayer target = ctx.getSource().getPlayer();
                        // The backup check comes first, so a console caller with no backup gets
                        // the no-backup reply, not the in-game one.
                        if (autoBackupInv == null) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Nessun backup disponibile — attendi il primo backup automatico."), false);
                            return 0;
                        }
                        if (target != null) {
                            // autoBackupInv is one shared array, not stored per player, so whoever
                            // runs restore receives that same captured inventory.
                            restoreInventory(target, autoBackupInv);
                            String ts = new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime));
                            ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fInventario ripristinato al backup delle §e" + ts + "§f!"), true);
                        } else {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Esegui in-game!"), false);
                        }
                        // Returns 1 even when run from the console without a player.
                        return 1;
                    })
                )
                .then(Commands.literal("save")
                    .requires(src -> src.hasPermission(2))
                    .executes(ctx -> {
                        ServerPlayer target = ctx.getSource().getPlayer();
                        if (target == null) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Esegui in-game!"), false);
                            return 0;
                        }
                        // Capture, timestamp and reschedule happen together, so a manual save also
                        // pushes the next automatic backup a full interval away.
                        autoBackupInv  = captureInventory(target);
                        autoBackupTime = System.currentTimeMillis();
                        autoBackupNextTick = ctx.getSource().getServer().getTickCount() + autoBackupIntervalTicks();
                        saveBackupToFile(target, autoBackupInv);
                        String ts = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(autoBackupTime));
                        ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fBackup manuale salvato alle §e" + ts + "§f!"), true);
                        return 1;
                    })
                )
            )
            // ── nextevent (op-only) ───────────────────────────────────────
            .then(Commands.literal("nextevent")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // Uses the same server tick counter that autoEventNextTick is measured on.
                    int nowTick = ctx.getSource().getServer().getTickCount();
                    // Zero is the not-started value, so no countdown can be computed yet.
                    if (autoEventNextTick == 0) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§7[AutoEvent] Il timer non è ancora iniziato (nessun tick server ricevuto)."), false);
                        return 0;
                    }
                    int ticksLeft = autoEventNextTick - nowTick;
                    if (ticksLeft <= 0) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§6[AutoEvent] L'evento sta per scattare..."), false);
                    } else {
                        // For example, 7300 ticks left become 365 seconds, shown as 6m 5s.
                        long totalSec = ticksLeft / 20L;
                        long min = totalSec / 60L;
                        long sec = totalSec % 60L;
                        // Adds the chosen event's display name only once a choice exists.
                        String chosen = autoEventChosen != null ? " §8— §fevento: §r" + autoEventDisplayName(autoEventChosen) : " §8(evento non ancora scelto)";
                        String msg = "§6[AutoEvent] §fProssimo evento tra §e" + min + "m " + sec + "s" + chosen;
                        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                    }
                    return 1;
                })
            )
        );
    }

    // ── Block events ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onBlockBreakBefore(BlockEvent.BreakEvent event) {
        // Cast to ServerLevel so dimension() and getBlockEntity can be used for the checks below.
        net.minecraft.server.level.ServerLevel world = (net.minecraft.server.level.ServerLevel) event.getLevel();
        ResourceKey<Level> key = world.dimension();

        // Purgatorio — protezione blocchi speciali
        if (!purgatorioPlayers.isEmpty() && event.getPlayer() instanceof ServerPlayer breaker) {
            BlockPos bp = event.getPos();
            UUID breakerUUID = breaker.getUUID();
            UUID ownerUUID = null;
            PurgatorioState ownerState = null;
            // Linear search over every purgatorio state to find whose special position was hit.
            // The first match wins.
            for (var entry : purgatorioPlayers.entrySet()) {
                var state = entry.getValue();
                if (bp.equals(state.pos1) || bp.equals(state.pos2) || bp.equals(state.pos3)) {
                    ownerUUID = entry.getKey();
                    ownerState = state;
                    break;
                }
            }
            if (ownerUUID != null) {
                // Breaking any special block is always cancelled. Non-owners simply can't break
                // it, and only the owner is punished.
                event.setCanceled(true);
                if (ownerUUID.equals(breakerUUID)) {
                    // Backup dell'inventario prima della pulizia
                    backupPurgatorioInventory(ownerUUID, ownerState);
                    cleanupPurgatorio(ownerUUID);
                    // Main inventory, the four armor slots and the offhand are all emptied, so the
                    // player ends up with no items.
                    breaker.getInventory().clearContent();
                    for (net.minecraft.world.entity.EquipmentSlot sl : new net.minecraft.world.entity.EquipmentSlot[]{
                            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
                        breaker.setItemSlot(sl, ItemStack.EMPTY);
                    breaker.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    // Disattiva keepInventory e uccide il giocatore
                    MinecraftServer srv = breaker.serverLevel().getServer();
                    // Both the mod's own keep-inventory flags and the overworld game rule are
                    // switched off, so neither path preserves items on this death.
                    keepInventoryActive     = false;
                    keepInventoryExpiry     = 0;
                    keepInventoryPersistent = false;
                    srv.overworld().getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY).set(false, srv);
                    // Recorded before the damage call so the UUID is already in the set when the
                    // death is processed.
                    purgatorioPendingKills.add(breakerUUID);
                    // Maximum-valued genericKill damage is used to make this a killing blow.
                    breaker.hurt(breaker.serverLevel().damageSources().genericKill(), Float.MAX_VALUE);
                    // Every online player is told about the attempt.
                    srv.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal(
                            "§4💀 [Purgatorio] §f" + breaker.getName().getString() + " §eha cercato di §c§lIMBROGLIARE§r§e... §c§lMORTO§r§e! ☠")));
                }
                // Returning here skips the dimension check and onBlockBreak for any hit on a
                // special block.
                return;
            }
        }

        // Non rompere blocchi negli eventi
        if (key == VoidDimension.WORLD_KEY       || key == SumoDimension.WORLD_KEY
         || key == DropperDimension.WORLD_KEY    || key == SpleefDimension.WORLD_KEY
         || key == ElytraDimension.WORLD_KEY     || key == ColorRunDimension.WORLD_KEY
         || key == MemoryDimension.WORLD_KEY     || key == MinefieldDimension.WORLD_KEY
         || key == SquidGameDimension.WORLD_KEY  || key == SimonDimension.WORLD_KEY
         || key == LabyrinthDimension.WORLD_KEY  || key == DodgeballDimension.WORLD_KEY
         || key == FallingObjDimension.WORLD_KEY || key == SnipeDimension.WORLD_KEY) {
            // Any break in a minigame dimension is cancelled outright, and onBlockBreak is never
            // reached.
            event.setCanceled(true);
            return;
        }
        // The block entity is read here, in the break handler, while the block is still in place,
        // and passed on with the state.
        if (event.getPlayer() instanceof ServerPlayer sp)
            onBlockBreak(world, sp, event.getPos(), event.getState(), world.getBlockEntity(event.getPos()));
    }

    /**
     * Cheap map and expiry checks run first so ordinary placements exit early, before any item
     * inspection.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Hot Potato — impedisce di piazzare la patata (magma block)
        if (hotPotatoExpiry.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long hpPlace = hotPotatoExpiry.get(player.getUUID());
        // The potato counts as held only while its expiry is later than tickTimeMs. For example,
        // expiry 5000 against 4000 is active, and 5000 against 5000 is not.
        if (hpPlace == null || hpPlace <= tickTimeMs) return;
        if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel)) return;
        // Only a magma block placement can be the potato.
        if (event.getState().getBlock() != Blocks.MAGMA_BLOCK) return;

        ItemStack main = player.getMainHandItem();
        ItemStack off  = player.getOffhandItem();
        boolean isHotPotato = false;
        // Both hands are checked, since the placed block can come from either. A magma block
        // counts only when its custom name contains "HOT POTATO".
        for (ItemStack s : new ItemStack[]{main, off}) {
            if (!s.isEmpty() && s.getItem() == Items.MAGMA_BLOCK) {
                Component cn = s.get(DataComponents.CUSTOM_NAME);
                if (cn != null && cn.getString().contains("HOT POTATO")) { isHotPotato = true; break; }
            }
        }
        if (!isHotPotato) return;

        // Cancel the placement, deal 3 damage (1.5 hearts) and hand over an extra potato with the
        // same name, so the caught check keeps matching it.
        event.setCanceled(true);
        player.hurt(player.serverLevel().damageSources().generic(), 3.0f);
        ItemStack extra = new ItemStack(Items.MAGMA_BLOCK);
        extra.set(DataComponents.CUSTOM_NAME, Component.literal("🥔 HOT POTATO").withStyle(s -> s.withColor(0xFF5500).withItalic(false)));
        // If the inventory is full, add() fails and the extra potato is dropped at the player
        // instead.
        if (!player.getInventory().add(extra)) player.drop(extra, false);
        // Resends the whole container so the client shows the real inventory after the cancelled
        // placement and the added item.
        player.containerMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal("§c🥔 Niente trucchi! §e-1.5♥ + patata extra! Corri! 🔥"));
    }

    /*
     * Holds the mod's shared static state for chat-driven effects and the handlers that act on it.
     * Requests from other threads go into concurrent queues and volatile fields: block multiplier,
     * pending chat messages, pending TNT and skip charges. Server event handlers read that state to
     * run the three-chest Purgatorio choice and to cancel drops on a marked death. Setup starts the
     * token and IRC work on daemon threads, reads and writes the durability properties file, and saves
     * timers as remaining milliseconds. Those timers are turned back into expiries against tickTimeMs,
     * so tickTimeMs must hold a current value before loadPersist runs.
     */

    /**
     * Cancella tutti i drop quando un player è in purgatorioPendingKills (e lo rimuove dal set).
     */
    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        // Only server players can be marked, so drops from any other entity are never touched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // remove returns true only if the UUID was in the set, so the check and the unmarking
        // happen in one step. One mark cancels the drops of one death; a later death drops
        // normally unless the player is added again.
        if (!purgatorioPendingKills.remove(player.getUUID())) return;
        // With the event cancelled the player's drops are never spawned.
        event.setCanceled(true);
    }

    // ── Purgatorio — rilevamento click destro sulle casse ────────────────────
    /**
     * Click destro su un blocco CHEST: se è una delle 3 casse di un Purgatorio attivo,
     * il proprietario della sessione apre la cassa corrispondente.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Cheap early exit: with no sessions running, ordinary chest clicks pass through
        // untouched.
        if (purgatorioPlayers.isEmpty()) return;
        // Client-side calls are skipped so that each click is handled once, on the server.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        // Only the plain chest block counts; clicks on any other block leave every session
        // unchanged.
        if (event.getLevel().getBlockState(pos).getBlock() != Blocks.CHEST) return;

        UUID playerUUID = player.getUUID();
        for (Map.Entry<UUID, PurgatorioState> entry : purgatorioPlayers.entrySet()) {
            UUID            owner = entry.getKey();
            PurgatorioState state = entry.getValue();
            // A session in phase 2 already has its chest open, so another click on its chests does
            // not pick again.
            if (state.phase != 1) continue;
            if (!pos.equals(state.pos1) && !pos.equals(state.pos2) && !pos.equals(state.pos3)) continue;

            // The click is cancelled before the owner check, so a non-owner cannot open a
            // session's chests either.
            event.setCanceled(true); // sopprime l'apertura normale della cassa

            // Any player other than the session's owner only gets the "not your turn" message.
            if (!owner.equals(playerUUID)) {
                player.sendSystemMessage(Component.literal(
                        "§7[Purgatorio] Non è il tuo turno."));
                // Returns after the first matching session, so one click never acts on two
                // sessions.
                return;
            }

            // The check above makes sure pos is one of the three, so anything that is neither pos1
            // nor pos2 is taken as pos3 (index 2).
            int chestIndex = pos.equals(state.pos1) ? 0 : pos.equals(state.pos2) ? 1 : 2;
            int choice = state.choiceMap[chestIndex];
            state.selectedChoice = choice;

            // The menu is opened before the state changes to phase 2, so the menu code still sees
            // phase 1 and the choice just stored in selectedChoice.
            openPurgatorioChestMenu(choice, player, state);
            state.phase       = 2;
            // Opening time on the tick clock.
            state.chestOpenMs = tickTimeMs;
            // The selection deadline is cleared, since the choice has now been made.
            state.expiry      = 0L;

            // Choice 3 and choice 1 have their own messages; every other value, including 2, falls
            // to the sacrifice message.
            String message = switch (choice) {
                case 3 -> "§c§l⚠ HAI SCELTO LA RICCHEZZA! §ePrendi quello che vuoi... §c§lma quando chiudi questa cassa → MUORI. §e🔥";
                case 1 -> "§a✅ Hai scelto la §aSALVEZZA§a! Tutto riparato + bonus! 🍎 §7(Chiudi la cassa per terminare)";
                default -> "§e⚠ Hai scelto il §eSACRIFICIO§e! Tutto quasi rotto... 💔 §7(Chiudi la cassa per terminare)";
            };
            player.sendSystemMessage(Component.literal(message));
            return;
        }
    }

    /**
     * Returns "" until startTwitchAfterSetup has run.
     */
    public static String getChannel() {
        return twitchChannel;
    }

    /**
     * Applica la config e avvia OAuth + IRC in un thread daemon.
     */
    public static void startTwitchAfterSetup(ModConfig config) {
        // All fields are assigned on the calling thread before the background thread starts.
        currentConfig = config;
        twitchChannel = config.getChannel();
        subRewardCommands = config.getSubCommands();
        setupNeeded   = false;
        // The token manager is built here, but its initialize call runs on the TwitchSetup thread.
        var tokenManager = new TwitchTokenManager(config);
        var setupThread = new Thread(() -> {
            try {
                // The IRC client is built and started only if initialize returns without throwing.
                // On an exception only the message is logged and no IRC thread is started.
                tokenManager.initialize();
                var ircClient = new TwitchIRCClient(config, tokenManager);
                var ircThread = new Thread(ircClient, "TwitchIRC");
                // Daemon threads do not keep the JVM running, so shutdown does not wait for them.
                ircThread.setDaemon(true);
                ircThread.start();
            } catch (Exception e) {
                LOGGER.error("[PeldaLin] Errore avvio Twitch post-setup: {}", e.getMessage());
            }
        }, "TwitchSetup");
        // The setup thread is a daemon for the same reason, so the method returns at once without
        // waiting for OAuth.
        setupThread.setDaemon(true);
        setupThread.start();
    }

    /**
     * Cancella i token salvati e rilancia il flusso OAuth con la config attiva.
     */
    public static void requestReauth() {
        // The volatile field is read once into a local, so the null check and the later calls see
        // the same config.
        ModConfig cfg = currentConfig;
        if (cfg == null) { LOGGER.warn("[PeldaLin] requestReauth: nessuna config attiva"); return; }
        // Tokens are cleared before startTwitchAfterSetup, so the new setup thread runs initialize
        // with no saved tokens. Every call starts a new TwitchSetup thread.
        cfg.clearTokens();
        startTwitchAfterSetup(cfg);
        LOGGER.info("[PeldaLin] Ri-autorizzazione OAuth avviata.");
    }

    /**
     * Salva il nome del bot in config, cancella gli eventuali token bot precedenti
     * e lancia il flusso OAuth per il nuovo bot.
     */
    public static void startBotOAuth(String botNick) {
        ModConfig cfg = currentConfig;
        if (cfg == null) { LOGGER.warn("[PeldaLin] startBotOAuth: nessuna config attiva"); return; }
        // The bot name is saved and the old bot tokens are cleared before the thread is built, so
        // the new manager starts from the new name. The old bot leaves at once: the chat's bot
        // filter already checks the new name, so its lines would count as a viewer's.
        TwitchIRCClient.stopBot();
        cfg.saveBotNick(botNick);
        cfg.clearBotTokens();
        Thread t = new Thread(() -> {
            try {
                // This manager is built with the extra true argument, unlike the one in
                // startTwitchAfterSetup.
                TwitchTokenManager mgr = new TwitchTokenManager(cfg, true);
                mgr.initialize();
                TwitchIRCClient.startBot(mgr);
                LOGGER.info("[PeldaLin] Bot OAuth completato per: {}", botNick);
            } catch (Exception e) {
                LOGGER.error("[PeldaLin] Errore OAuth bot: {}", e.getMessage());
            }
        }, "PeldaLin-BotOAuth");
        t.setDaemon(true);
        t.start();
        // Logged right after start, before the OAuth on the background thread has finished.
        LOGGER.info("[PeldaLin] Avviata autorizzazione OAuth per bot '{}'.", botNick);
    }

    /**
     * Rimuove la configurazione bot.
     */
    public static void removeBotConfig() {
        ModConfig cfg = currentConfig;
        // Does nothing before any config has been set.
        if (cfg == null) return;
        cfg.clearBotConfig();
        TwitchIRCClient.stopBot();
        LOGGER.info("[PeldaLin] Configurazione bot rimossa.");
    }

    /** Restituisce la mappa durabilità (riferimento diretto, non copia). */
    public static Map<String, Integer> getCustomDurability() {
        // Callers get the live map, so saveDurabilityConfig and loadDurabilityConfig change what
        // they already hold.
        return customDurability;
    }

    /**
     * Salva la mappa durabilità su disco e la applica alla sessione corrente.
     */
    public static void saveDurabilityConfig(Map<String, Integer> data) {
        // The same file that loadDurabilityConfig reads.
        Path path = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_durability.properties");
        try {
            Files.createDirectories(path.getParent());
            // newBufferedWriter with no options creates the file or truncates an existing one, so
            // the whole file is rewritten each time.
            try (PrintWriter w = new PrintWriter(
                    Files.newBufferedWriter(path))) {
                w.println("# PeldaLin — durabilità custom (item_id=valore)");
                // Sorting by key keeps the line order in the file the same from one save to the
                // next.
                data.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> w.println(e.getKey() + "=" + e.getValue()));
            }
            // The in-memory map is replaced only after the file has been written; if an
            // IOException is thrown first, the map keeps its old entries.
            customDurability.clear();
            customDurability.putAll(data);
            LOGGER.info("[PeldaLin] Durabilità salvate ({} voci)", customDurability.size());
        } catch (IOException e) {
            LOGGER.error("[PeldaLin] Errore salvataggio durabilità: {}", e.getMessage());
        }
    }

    // ── Persistenza stato (skipCharges + timers durevoli) ────────────────────

    private static Path persistFilePath() {
        // The file written by savePersist and read by loadPersist.
        return FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_persist.properties");
    }

    private static Path lastUsedFilePath() {
        return FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_lastused.properties");
    }

    /**
     * Salva su disco lo stato che deve sopravvivere ai riavvii:
     *   - skipCharges (contatore numerico)
     *   - autoEvent.remainingTicks (tick rimanenti fino al prossimo evento)
     *   - KeepInventory (active, ms rimanenti, persistent, wasEnabled)
     *   - Sumo/Dropper (ms rimanenti di penalità cuori)
     *
     * I timer vengono convertiti in ms rimanenti e salvati come valori relativi.
     * Al caricamento vengono trasformati in nuovi timestamp assoluti.
     */
    public static void savePersist() {
        // The file is created if missing and truncated if present, so each save fully replaces the
        // last one.
        Path path = persistFilePath();
        try (PrintWriter w = new PrintWriter(
                Files.newBufferedWriter(path,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING))) {
            // All remaining times are measured from one snapshot, so every timer in the file
            // refers to the same moment.
            long now = tickTimeMs; // ultimo tick noto
            w.println("# PeldaLin — stato persistente. Generato automaticamente. NON modificare.");
            w.println("# I timer sono salvati come millisecondi RIMANENTI (non timestamp assoluti).");
            w.println("# Il countdown riprende dall'ultimo valore al prossimo avvio del server.");
            w.println("skipCharges=" + skipCharges);
            // Stored as ticks, not milliseconds; loadPersist logs it divided by 20.
            w.println("autoEvent.remainingTicks=" + autoEventSavedRemainingTicks);

            // KeepInventory
            w.println("keepInventory.active="     + keepInventoryActive);
            // Example: expiry 150000 with now 90000 writes 60000; an expiry already in the past,
            // or 0, writes 0.
            w.println("keepInventory.remaining="  + Math.max(0, keepInventoryExpiry - now));
            w.println("keepInventory.persistent=" + keepInventoryPersistent);
            w.println("keepInventory.wasEnabled=" + keepInventoryWasEnabled);

            // Sumo e Dropper
            w.println("sumo.penaltyRemaining="    + Math.max(0, sumoLostHeartsExpiry - now));
            // The same max(0, expiry - now) rule as the sumo line above.
            w.println("dropper.penaltyRemaining=" + Math.max(0, dropperPenaltyExpiry - now));
            // The other events' lost hearts are saved with the player too, so their time left is kept.
            w.println("spleef.penaltyRemaining="    + Math.max(0, spleefPenaltyExpiry - now));
            w.println("elytra.penaltyRemaining="    + Math.max(0, elytraPenaltyExpiry - now));
            w.println("colorRun.penaltyRemaining="  + Math.max(0, colorRunPenaltyExpiry - now));
            w.println("minefield.penaltyRemaining=" + Math.max(0, minefieldPenaltyExpiry - now));
            w.println("squidgame.penaltyRemaining=" + Math.max(0, squidgamePenaltyExpiry - now));
            w.println("labyrinth.penaltyRemaining=" + Math.max(0, labyrinthPenaltyExpiry - now));

            // The log repeats the same remaining-time expressions, so it shows the values just
            // written.
            LOGGER.info("[PeldaLin] Stato persistente salvato — skipCharges={}, keepInv={}, sumoRem={}ms, dropRem={}ms.",
                    skipCharges, keepInventoryActive,
                    Math.max(0, sumoLostHeartsExpiry - now), Math.max(0, dropperPenaltyExpiry - now));
        } catch (Exception e) {
            // Any exception is only logged, and the fields in memory stay as they were.
            LOGGER.error("[PeldaLin] Errore salvataggio persist: {}", e.getMessage());
        }
    }

    /**
     * Carica lo stato persistente all'avvio del server.
     * I timer in ms rimanenti vengono convertiti in timestamp assoluti
     * partendo da tickTimeMs.
     */
    public static void loadPersist(MinecraftServer server) {
        Path path = persistFilePath();
        // With no file, all fields keep their current values.
        if (!Files.exists(path)) return;

        Properties props = new Properties();
        // If reading fails the method returns before changing any field.
        try (BufferedReader r = Files.newBufferedReader(path)) {
            props.load(r);
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Errore caricamento persist: {}", e.getMessage());
            return;
        }

        // Base per calcolare le scadenze assolute
        long now = tickTimeMs;

        // skipCharges — valore assoluto, nessuna conversione necessaria
        skipCharges = parseInt(props, "skipCharges", 0);

        // Auto-event — tick rimanenti
        int aeRemaining = parseInt(props, "autoEvent.remainingTicks", 0);
        // Only a positive value is stored; 0 or an unreadable value leaves the current field as it
        // was. Example: 2400 ticks logs 120 s.
        if (aeRemaining > 0) {
            autoEventSavedRemainingTicks = aeRemaining;
            LOGGER.info("[PeldaLin] Auto-event timer caricato — {}s rimanenti al riavvio.",
                    aeRemaining / 20);
        }

        // KeepInventory — converti ms rimanenti in timestamp assoluto
        boolean kiActive           = parseBool(props, "keepInventory.active",     false);
        // Keys that are missing or not numbers fall back to 0, the same as "no time left".
        long    kiRemaining        = parseLong(props, "keepInventory.remaining",  0);
        boolean kiPersistent       = parseBool(props, "keepInventory.persistent", false);
        boolean kiWas              = parseBool(props, "keepInventory.wasEnabled", false);

        // Sumo e Dropper
        long sumoRemaining  = parseLong(props, "sumo.penaltyRemaining",    0);
        long dropRemaining  = parseLong(props, "dropper.penaltyRemaining", 0);

        // Example: 45000 ms remaining with now at 1000000 gives an expiry of 1045000. If active is
        // false, none of the keep-inventory fields change.
        if (kiActive && kiRemaining > 0) {
            keepInventoryActive     = true;
            keepInventoryExpiry     = now + kiRemaining;
            keepInventoryPersistent = kiPersistent;
            keepInventoryWasEnabled = kiWas;
            LOGGER.info("[PeldaLin] KeepInventory ripristinato — {}s rimanenti.", kiRemaining / 1000);
        } else if (kiActive && kiRemaining == 0) {
            // Era attivo ma scaduto durante il downtime — resetta la gamerule
            keepInventoryActive = false;
            // The gamerule is turned off only if it was off before keep-inventory was started, so
            // an earlier setting of true is left alone.
            if (!kiWas) {
                server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, server);
            }
            LOGGER.info("[PeldaLin] KeepInventory scaduta — gamerule resettata.");
        }

        // A remaining value of 0 leaves the current expiry as it is.
        if (sumoRemaining > 0) {
            sumoLostHeartsExpiry = now + sumoRemaining;
            LOGGER.info("[PeldaLin] Penalità sumo ripristinata — {}s rimanenti.", sumoRemaining / 1000);
        }

        // Same rule as sumo: only a positive remaining time sets a new expiry.
        if (dropRemaining > 0) {
            dropperPenaltyExpiry = now + dropRemaining;
            LOGGER.info("[PeldaLin] Penalità dropper ripristinata — {}s rimanenti.", dropRemaining / 1000);
        }
        // The other events' penalties, by the same rule.
        long spleefRemaining    = parseLong(props, "spleef.penaltyRemaining",    0);
        if (spleefRemaining > 0)    spleefPenaltyExpiry    = now + spleefRemaining;
        long elytraRemaining    = parseLong(props, "elytra.penaltyRemaining",    0);
        if (elytraRemaining > 0)    elytraPenaltyExpiry    = now + elytraRemaining;
        long colorRunRemaining  = parseLong(props, "colorRun.penaltyRemaining",  0);
        if (colorRunRemaining > 0)  colorRunPenaltyExpiry  = now + colorRunRemaining;
        long minefieldRemaining = parseLong(props, "minefield.penaltyRemaining", 0);
        if (minefieldRemaining > 0) minefieldPenaltyExpiry = now + minefieldRemaining;
        long squidgameRemaining = parseLong(props, "squidgame.penaltyRemaining", 0);
        if (squidgameRemaining > 0) squidgamePenaltyExpiry = now + squidgameRemaining;
        long labyrinthRemaining = parseLong(props, "labyrinth.penaltyRemaining", 0);
        if (labyrinthRemaining > 0) labyrinthPenaltyExpiry = now + labyrinthRemaining;

        // Integer division, so 1999 ms is logged as 1 s.
        LOGGER.info("[PeldaLin] Persist caricato — skipCharges={}, kiRem={}s, sumoRem={}s, dropRem={}s.",
                skipCharges, kiRemaining / 1000, sumoRemaining / 1000, dropRemaining / 1000);
    }

    // ── Util parsing ─────────────────────────────────────────────────────────

    private static int parseInt(Properties p, String key, int def) {
        // A missing key parses the default's string; text that is not a number, such as "abc",
        // returns def.
        try { return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }

    private static long parseLong(Properties p, String key, long def) {
        // Same fallback as parseInt, for long values.
        try { return Long.parseLong(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }

    private static boolean parseBool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Only a missing key returns def; any value other than "true", in any letter case, gives
        // false, so "yes" is false.
        if (v == null) return def;
        return v.trim().equalsIgnoreCase("true");
    }

    // Estrae le immagini bundlate nel jar nella cartella config/PeldaLin/.
    // Salta l'estrazione se il file esiste già (non sovrascrive modifiche locali).
    private static void extractBundledImages() {
        // Cambia questo array per deployare nuove immagini
        String[] images = {"mei.png"};
        // Images go into config/PeldaLin under the game directory, which is created if absent.
        Path imgDir = FMLPaths.GAMEDIR.get()
                .resolve("config").resolve("PeldaLin");
        try {
            Files.createDirectories(imgDir);
            for (String name : images) {
                Path dest = imgDir.resolve(name);
                // An existing file is never overwritten, so a local copy with changes is kept.
                if (Files.exists(dest)) continue;
                try (InputStream in = PeldaLin.class
                        .getResourceAsStream("/assets/peldalin/images/" + name)) {
                    // A missing jar resource is logged and skipped, and the other names are still
                    // handled.
                    if (in == null) { LOGGER.warn("[PeldaLin] Immagine bundled non trovata: {}", name); continue; }
                    // With no copy options this would fail on an existing file; the exists check
                    // above avoids that.
                    Files.copy(in, dest);
                    LOGGER.info("[PeldaLin] Immagine estratta: {}", dest);
                }
            }
        } catch (IOException e) {
            // One IOException ends the whole loop, so any images after it are not extracted.
            LOGGER.error("[PeldaLin] Errore estrazione immagini: {}", e.getMessage());
        }
    }

    // Legge peldalin_durability.properties dalla cartella config.
    // Crea il file con valori di default al primo avvio (non sovrascrive modifiche locali).
    private static void loadDurabilityConfig() {
        // The same path that saveDurabilityConfig writes.
        var path = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("peldalin_durability.properties");

        // On the first run the template is written and the method returns, so the default values
        // are not put into customDurability until a later call reads the file.
        if (!Files.exists(path)) {
            // Primo avvio: crea il file con template e valori di default
            try {
                Files.createDirectories(path.getParent());
                try (var w = new PrintWriter(Files.newBufferedWriter(path))) {
                    w.println("# PeldaLin — Durabilità personalizzate");
                    w.println("# Formato: minecraft:id_item=valore");
                    w.println();

                    w.println("#Picconi");
                    // Tool defaults double with each tier: 120, 240, 480, 960, 1920, 3840.
                    w.println("minecraft:wooden_pickaxe=120");
                    w.println("minecraft:stone_pickaxe=240");
                    w.println("minecraft:iron_pickaxe=480");
                    w.println("minecraft:golden_pickaxe=960");
                    w.println("minecraft:diamond_pickaxe=1920");
                    w.println("minecraft:netherite_pickaxe=3840");
                    w.println();

                    w.println("#Zappa");
                    w.println("minecraft:wooden_hoe=120");
                    w.println("minecraft:stone_hoe=240");
                    w.println("minecraft:iron_hoe=480");
                    w.println("minecraft:golden_hoe=960");
                    w.println("minecraft:diamond_hoe=1920");
                    w.println("minecraft:netherite_hoe=3840");
                    w.println();

                    w.println("#Spada");
                    w.println("minecraft:wooden_sword=120");
                    w.println("minecraft:stone_sword=240");
                    w.println("minecraft:iron_sword=480");
                    w.println("minecraft:golden_sword=960");
                    w.println("minecraft:diamond_sword=1920");
                    w.println("minecraft:netherite_sword=3840");
                    w.println();

                    w.println("#Pala");
                    w.println("minecraft:wooden_shovel=120");
                    w.println("minecraft:stone_shovel=240");
                    w.println("minecraft:iron_shovel=480");
                    w.println("minecraft:golden_shovel=960");
                    w.println("minecraft:diamond_shovel=1920");
                    w.println("minecraft:netherite_shovel=3840");
                    w.println();

                    w.println("#Ascia");
                    w.println("minecraft:wooden_axe=120");
                    w.println("minecraft:stone_axe=240");
                    w.println("minecraft:iron_axe=480");
                    w.println("minecraft:golden_axe=960");
                    w.println("minecraft:diamond_axe=1920");
                    w.println("minecraft:netherite_axe=3840");
                    w.println();

                    w.println("#Elytra");
                    w.println("minecraft:elytra=4000");
                    w.println();

                    w.println("#Vari");
                    w.println("minecraft:fishing_rod=120");
                    w.println("minecraft:flint_and_steel=120");
                    w.println("minecraft:shears=480");
                    w.println("minecraft:trident=480");
                    w.println("minecraft:mace=480");
                    w.println("minecraft:bow=480");
                    w.println();

                    w.println("#Armature");
                    w.println("minecraft:shield=480");
                    // Armor uses its own scale: 60, 240, 480, 720, 960, 1200 from leather to
                    // netherite.
                    w.println("minecraft:leather_helmet=60");
                    w.println("minecraft:leather_chestplate=60");
                    w.println("minecraft:leather_leggings=60");
                    w.println("minecraft:leather_boots=60");
                    w.println("minecraft:chainmail_helmet=240");
                    w.println("minecraft:chainmail_chestplate=240");
                    w.println("minecraft:chainmail_leggings=240");
                    w.println("minecraft:chainmail_boots=240");
                    w.println("minecraft:iron_helmet=480");
                    w.println("minecraft:iron_chestplate=480");
                    w.println("minecraft:iron_leggings=480");
                    w.println("minecraft:iron_boots=480");
                    w.println("minecraft:golden_helmet=720");
                    w.println("minecraft:golden_chestplate=720");
                    w.println("minecraft:golden_leggings=720");
                    w.println("minecraft:golden_boots=720");
                    w.println("minecraft:diamond_helmet=960");
                    w.println("minecraft:diamond_chestplate=960");
                    w.println("minecraft:diamond_leggings=960");
                    w.println("minecraft:diamond_boots=960");
                    w.println("minecraft:netherite_helmet=1200");
                    w.println("minecraft:netherite_chestplate=1200");
                    w.println("minecraft:netherite_leggings=1200");
                    w.println("minecraft:netherite_boots=1200");
                }
                LOGGER.info("[PeldaLin] Config durabilità creata: {}", path);
            } catch (IOException e) {
                LOGGER.error("[PeldaLin] Impossibile creare config durabilità: {}", e.getMessage());
            }
            return;
        }

        // The map is cleared before reading, so a read error halfway through leaves only the
        // entries read so far.
        customDurability.clear();
        try (var reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # after trimming are skipped, so the
                // template's headings are ignored.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit of 2 splits at the first '=' only: "a=b=c" gives the value "b=c",
                // which fails to parse and is logged as a warning.
                var parts = line.split("=", 2);
                // A line with no '=' is dropped without a warning.
                if (parts.length != 2) continue;
                String key = parts[0].trim();
                try {
                        // A repeated key keeps the last value read, because put replaces the
                        // earlier one.
                        customDurability.put(key, Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    LOGGER.warn("[PeldaLin] Durabilità non valida per '{}': {}", key, parts[1]);
                }
            }
            LOGGER.info("[PeldaLin] Durabilità caricate: {}", customDurability);
        } catch (IOException e) {
            LOGGER.error("[PeldaLin] Errore lettura config durabilità: {}", e.getMessage());
        }
    }

    /**
     * The only writer of ircConnected.
     */
    public static void setIrcConnected(boolean connected) { ircConnected = connected; }

    /** Attiva il moltiplicatore scava per 2 minuti. */
    public static void setMultiplier(int count, String username) {
        // The count replaces any earlier multiplier instead of adding to it, and the deadline
        // restarts: now plus 120000 ms, which is 2 minutes on the tickTimeMs clock.
        blockMultiplier.set(count);
        scavaExpiry = tickTimeMs + 120_000L;
        LOGGER.info("[PeldaLin] {} ha attivato scava x{}", username, count);
        // Only queued here; the text is sent to players when the queue is drained.
        pendingMessages.add("§d[Twitch] §f" + username + " §eha attivato: §bscava x" + count + "§e per 2 minuti! ⛏️");
    }

    // ── Spawn TNT ─────────────────────────────────────────────────────────────

    /**
     * Accoda il messaggio e la TNT da spawnare (al massimo 50).
     */
    public static void scheduleBoom(int count, String username) {
        // Math.min caps large requests: 80 becomes 50, while smaller values pass through
        // unchanged.
        int capped = Math.min(count, MAX_TNT);
        LOGGER.info("[PeldaLin] {} ha spawnato {} TNT!", username, capped);
        pendingMessages.add("§d[Twitch] §f" + username + " §eha spawwnato §c" + capped + " TNT§e! 💣");
        // Each entry holds {Integer count, String username}, so whoever reads it must cast both
        // elements back.
        pendingTnt.add(new Object[]{capped, username});
    }

    /*
     * Collects in-game effect requests into static, thread-safe queues and answers status questions
     * about the timed event cycle. Each schedule method takes a requesting username, and for a few
     * effects extra values. Some methods log the request and queue a chat line in pendingMessages.
     * Every method then appends the request to the queue for its effect, so a caller on any thread can
     * submit work without touching game state. Minigame schedulers first read the shared active flags
     * and silently drop the request when a conflicting game is running. getNextEventStatus and
     * triggerChaosMode read and write the shared tick, timer and chaos fields, so their results are
     * only as current as those fields.
     */

    // Schedula uno spawn di mob
    public static void scheduleMobSpawn(int count, String username) {
        // Steps run in a fixed order: log, chat announcement, then the spawn request, so the
        // message is queued before the spawn it describes. The count is boxed as an Integer at
        // index 0 of the Object[], with the username at index 1. It is not range-checked, so zero
        // or negative values pass through unchanged.
        LOGGER.info("[PeldaLin] {} ha spawnato {} mob!", username, count);
        // The text uses § formatting codes to colour the prefix, name, count and wording
        // separately. The username and count are concatenated as given, with no escaping or
        // trimming.
        pendingMessages.add("\u00a7d[Twitch] \u00a7f" + username + " \u00a7eha spawnato \u00a7c" + count + " \u00a7emob casuali! \ud83d\udc7e");
        pendingMobSpawn.add(new Object[]{count, username});
    }

    // Schedula un cambio orario
    public static void scheduleSetTime(long time, String username, String label) {
        // Same log, announce, enqueue order as scheduleMobSpawn. The label is only shown to
        // players. The time travels as a boxed Long at index 0, the username at 1 and the label at
        // 2, so whoever reads the array must cast the elements in that order.
        LOGGER.info("[PeldaLin] {} ha impostato il tempo: {}", username, label);
        pendingMessages.add("\u00a7d[Twitch] \u00a7f" + username + " \u00a7eha impostato: \u00a7b" + label + "\u00a7e!");
        pendingTime.add(new Object[]{time, username, label});
    }

    // Schedula un regalo
    public static void scheduleGift(String username) {
        // Unlike the two methods above, this one queues no chat line. The only traces are a log
        // entry and the username in pendingGift.
        LOGGER.info("[PeldaLin] {} gift!", username);
        pendingGift.add(username);
    }

    /**
     * Logs, then queues the bare username. The result is handled the same way as gift, steal,
     * vision and TP, with no extra arguments.
     */
    public static void scheduleSetHP(String username) {
        LOGGER.info("[PeldaLin] {} setHP!", username);
        pendingSetHP.add(username);
    }

    public static void scheduleSteal(String username) {
        LOGGER.info("[PeldaLin] {} steal!", username);
        pendingSteal.add(username);
    }

    public static void scheduleVision(String username) {
        LOGGER.info("[PeldaLin] {} vision!", username);
        pendingVision.add(username);
    }

    public static void scheduleTP(String username) {
        LOGGER.info("[PeldaLin] {} TP!", username);
        pendingTP.add(username);
    }

    /**
     * From here on the schedule methods neither log nor announce; each just appends the name to
     * its own queue. A null username would make ConcurrentLinkedQueue.add throw
     * NullPointerException, and this holds for every queue in the class.
     */
    public static void scheduleFly(String username) { pendingFly.add(username); }
    public static void scheduleShuffle(String username) { pendingShuffle.add(username); }
    public static void scheduleEnchant(String username) { pendingEnchant.add(username); }
    public static void scheduleLightning(String username) { pendingLightning.add(username); }
    public static void scheduleFire(String username) { pendingFire.add(username); }
    public static void scheduleHungry(String username) { pendingHungry.add(username); }
    public static void scheduleLevitate(String username) { pendingLevitate.add(username); }
    public static void scheduleWeb(String username) { pendingWeb.add(username); }
    public static void scheduleItemDamage(String username) { pendingItemDamage.add(username); }
    public static void scheduleAnvil(String username) { pendingAnvil.add(username); }
    public static void scheduleLava(String username) { pendingLava.add(username); }
    public static void scheduleCreeper(String username) { pendingCreeper.add(username); }
    public static void scheduleHeal(String username) { pendingHeal.add(username); }
    public static void scheduleFeed(String username) { pendingFeed.add(username); }
    public static void scheduleWeather(String username) { pendingWeather.add(username); }
    public static void scheduleDisco(String username) { pendingDisco.add(username); }
    public static void scheduleFastTime(String username) { pendingFastTime.add(username); }
    public static void scheduleCurse(String username) { pendingCurse.add(username); }
    public static void scheduleNausea(String username) { pendingNausea.add(username); }
    public static void scheduleWeakness(String username) { pendingWeakness.add(username); }
    public static void scheduleDrop(String username) { pendingDrop.add(username); }
    public static void scheduleKnockback(String username) { pendingKnockback.add(username); }
    public static void scheduleSpeed(String username) { pendingSpeed.add(username); }
    public static void scheduleBaby(String username) { pendingBaby.add(username); }
    public static void scheduleGlowing(String username) { pendingGlowing.add(username); }
    public static void scheduleMiningFatigue(String username) { pendingMiningFat.add(username); }
    public static void scheduleInvisible(String username) { pendingInvisible.add(username); }
    public static void scheduleFillSlots(String username) { pendingFillSlots.add(username); }
    public static void scheduleTntRain(String username) { pendingTntRain.add(username); }
    public static void scheduleAnvilRain(String username) { pendingAnvilRain.add(username); }
    public static void scheduleSandTrap(String username) { pendingSandTrap.add(username); }
    public static void scheduleExplode(String username) { pendingExplode.add(username); }
    public static void scheduleHorse(String username) { pendingHorse.add(username); }
    public static void scheduleSlimeArmy(String username) { pendingSlimeArmy.add(username); }
    public static void scheduleApocalypse(String username) { pendingApocalypse.add(username); }
    public static void scheduleArrowRain(String username) { pendingArrowRain.add(username); }
    public static void scheduleBatArmy(String username) { pendingBatArmy.add(username); }
    public static void schedulePhantom(String username) { pendingPhantom.add(username); }
    public static void scheduleWarden(String username) { pendingWarden.add(username); }
    public static void scheduleFirework(String username) { pendingFirework.add(username); }
    public static void scheduleArmorStrip(String username) { pendingArmorStrip.add(username); }
    public static void scheduleXray(String username) { pendingXray.add(username); }
    public static void scheduleDigDown(String username) { pendingDigDown.add(username); }
    public static void schedulePotionShower(String username) { pendingPotionShower.add(username); }
    public static void scheduleLaunch(String username) { pendingLaunch.add(username); }
    public static void scheduleSwapDim(String username) { pendingSwapDim.add(username); }
    public static void scheduleLootDrop(String username) { pendingLootDrop.add(username); }
    public static void scheduleInvert(String username) { pendingInvert.add(username); }
    public static void scheduleHotswap(String username) { pendingHotswap.add(username); }
    public static void scheduleUnenchant(String username) { pendingUnenchant.add(username); }
    public static void scheduleDurabilityZero(String username) { pendingDurabilityZero.add(username); }
    public static void scheduleTotem(String username) { pendingTotem.add(username); }
    public static void scheduleLightningStorm(String username) { pendingLightningStorm.add(username); }
    public static void scheduleHero(String username) { pendingHero.add(username); }

    public static void scheduleFloorIsLava(String username) { pendingFloorIsLava.add(username); }
    public static void scheduleKeepMoving(String username) { pendingKeepMoving.add(username); }
    public static void scheduleKeepInventory(String username) { pendingKeepInventory.add(username); }
    public static void scheduleDrunk(String username) { pendingDrunk.add(username); }
    public static void scheduleHotPotato(String username) { pendingHotPotato.add(username); }
    public static void scheduleBouncy(String username) { pendingBouncy.add(username); }
    public static void scheduleCloneArmy(String username) { pendingCloneArmy.add(username); }
    public static void scheduleReverseHeal(String username) { pendingReverseHeal.add(username); }
    public static void scheduleScare(String username) { pendingScare.add(username); }
    public static void scheduleLottery(String username) { pendingLottery.add(username); }
    public static void scheduleRussianRoulette(String username) { pendingRussianRoulette.add(username); }
    public static void scheduleShrineCommand(String username) { pendingShrine.add(username); }
    public static void scheduleRepair(String username) { pendingRepair.add(username); }
    public static void scheduleWolf(String username) { pendingWolf.add(username); }
    public static void scheduleVip(String username) { pendingVip.add(username); }
    public static void scheduleConfusion(String username) { pendingConfusion.add(username); }
    public static void scheduleInvertHealth(String username) { pendingInvertHealth.add(username); }

    public static void scheduleCameraman(String username) { pendingCameraman.add(username); }
    public static void scheduleTimeTrial(String username) { pendingTimeTrial.add(username); }
    public static void schedulePrison(String username) { pendingPrison.add(username); }
    public static void scheduleOverheal(String username) { pendingOverheal.add(username); }
    public static void scheduleHaste(String username) { pendingHaste.add(username); }
    public static void schedulePotion(String username) { pendingPotion.add(username); }
    public static void scheduleFeast(String username) { pendingFeast.add(username); }
    /**
     * Pacman requests are dropped, not queued, while pacmanActive is set. The flag is read only at
     * this moment, so a request that arrived before the flag turned on stays in the queue.
     */
    public static void schedulePacman(String username) { if (!pacmanActive) pendingPacman.add(username); }
    /**
     * A time bomb is queued only when activeTimeBombs is empty. Otherwise the call does nothing
     * and gives no signal to the caller.
     */
    public static void scheduleTimebomb(String username) { if (activeTimeBombs.isEmpty()) pendingTimebomb.add(username); }
    public static void scheduleFreeze(String username) { pendingFreeze.add(username); }
    public static void scheduleSize(String username) { pendingSize.add(username); }
    public static void schedulePossessed(String username) { pendingPossessed.add(username); }
    public static void scheduleDoubleOrNothing(String username) { pendingDoubleOrNothing.add(username); }
    public static void scheduleGolem(String username) { pendingGolem.add(username); }
    public static void scheduleEscort(String username) { pendingEscort.add(username); }
    public static void scheduleUpgrade(String username) { pendingUpgrade.add(username); }
    public static void scheduleDowngrade(String username) { pendingDowngrade.add(username); }

    /**
     * Separates viewer and target in the values encTarget builds. Neither Twitch logins nor
     * player names can contain it, so the first one found is the split point.
     */
    public static final char TARGET_SEP = '@';

    /**
     * Packs a chat command's viewer and its optional target player into the one String the
     * targetable schedule methods queue: "viewer" alone, or "viewer@Target". The drain splits it
     * at TARGET_SEP; no target means the effect hits the streamer's player.
     */
    public static String encTarget(String viewer, String targetOrNull) {
        return (targetOrNull == null || targetOrNull.isEmpty()) ? viewer : viewer + TARGET_SEP + targetOrNull;
    }

    /**
     * Text for !pet: the pet is born with the first !feedpet and goes up a level every ten
     * feeds.
     */
    public static String petInfo() {
        int n = petFeeds;
        return n == 0 ? "nessun pet attivo" : "🐾 pet di livello " + (1 + n / 10) + " (" + n + (n == 1 ? " pappa)" : " pappe)");
    }

    public static void scheduleSuper(String username) { pendingSuper.add(username); }
    public static void scheduleRaidInvasion(String raider, int viewers) { pendingRaidInvasion.add(new Object[]{raider, viewers}); }
    public static void scheduleSwap(String username, String name1, String name2) { pendingSwap.add(new String[]{username, name1, name2}); }
    public static void scheduleVampire(String username) { pendingVampire.add(username); }
    public static void scheduleGlassCannon(String username) { pendingGlassCannon.add(username); }
    public static void scheduleGravity(String username) { pendingGravity.add(username); }
    public static void scheduleGamble(String username) { pendingGamble.add(username); }
    public static void scheduleRouletteInventory(String username) { pendingRouletteInventory.add(username); }
    public static void scheduleFeedPet(String username) { pendingFeedPet.add(username); }
    public static void scheduleLuckyBlock(String username) { pendingLuckyBlock.add(username); }
    public static void scheduleEarthquake(String username) { pendingEarthquake.add(username); }
    public static void scheduleQuicksand(String username) { pendingQuicksand.add(username); }
    public static void scheduleJuggernaut(String username) { pendingJuggernaut.add(username); }
    public static void scheduleButterfingers(String username) { pendingButterfingers.add(username); }

    /**
     * The parameter is named gifter in this group, but the value is queued exactly as username is
     * everywhere else.
     */
    public static void scheduleChestHunt(String gifter) { pendingChestHunt.add(gifter); }
    public static void scheduleDizzy(String gifter) { pendingDizzy.add(gifter); }

    public static void scheduleMaze(String gifter) { pendingMaze.add(gifter); }

    public static void scheduleMagnet(String gifter) { pendingMagnet.add(gifter); }
    public static void scheduleBossEvent(String gifter) { pendingBossEvent.add(gifter); }

    public static void scheduleBlackHole(String gifter) { pendingBlackHole.add(gifter); }
    public static void scheduleRouletteFate(String gifter) { pendingRouletteFate.add(gifter); }
    public static void scheduleMeteor(String gifter) { pendingMeteor.add(gifter); }

    public static void scheduleTreasure(String username) { pendingTreasure.add(username); }
    public static void scheduleFollow(String username) { pendingFollow.add(username); }

    public static void scheduleParkour(String username) {
        // Parkour checks only its own flag. Every later minigame scheduler from sumo through simon
        // also checks parkourActive, so a running parkour blocks all of them.
        if (!parkourActive) pendingParkour.add(username);
    }

    public static void scheduleParkourFF(String username) {
        // There is no active-flag check here, unlike scheduleParkour, so this request is queued
        // even while parkour is running.
        pendingParkourFF.add(username);
    }

    public static void scheduleSumo(String username) {
        // Example: with parkourActive true and sumoActive false, the negated test is false and the
        // request is discarded. The caller gets no return value either way.
        if (!sumoActive && !parkourActive) pendingSumo.add(username);
    }

    public static void scheduleDropper(String username) {
        // Dropper adds its own flag to the sumo checks, so sumo, parkour or another dropper each
        // block it.
        if (!dropperActive && !sumoActive && !parkourActive) pendingDropper.add(username);
    }

    public static void scheduleSpleef(String username) {
        // Spleef is blocked by spleef, dropper, sumo or parkour being active.
        if (!spleefActive && !dropperActive && !sumoActive && !parkourActive) pendingSpleef.add(username);
    }

    public static void scheduleImpostor(String username) {
        // Impostor checks only its own flag, so it can be queued while parkour, sumo or any other
        // minigame runs.
        if (!impostorActive) pendingImpostor.add(username);
    }

    public static void scheduleElytra(String username) {
        if (!elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingElytra.add(username);
    }

    public static void scheduleMinefield(String username) {
        // Minefield checks the elytra chain but not colorRunActive or memoryActive, so it can be
        // queued while either of those runs.
        if (!minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingMinefield.add(username);
    }

    /**
     * Color run checks the elytra chain but not minefieldActive, squidgameActive or simonActive.
     */
    public static void scheduleColorRun(String username) {
        if (!colorRunActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingColorRun.add(username);
    }

    public static void scheduleMemory(String username) {
        // Memory includes colorRunActive on top of the color-run checks, but not minefieldActive.
        if (!memoryActive && !colorRunActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingMemory.add(username);
    }

    public static void scheduleSquidgame(String username) {
        // Squid game includes minefieldActive but not colorRunActive or memoryActive.
        if (!squidgameActive && !minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingSquidgame.add(username);
    }

    public static void scheduleSimon(String username) {
        // Simon is the strictest of the chain. It is blocked by squid game, minefield, elytra,
        // spleef, dropper, sumo or parkour as well as its own flag.
        if (!simonActive && !squidgameActive && !minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingSimon.add(username);
    }

    public static void scheduleLabyrinth(String username) {
        // Labyrinth checks only its own flag, as does dodgeball below.
        if (!labyrinthActive) pendingLabyrinth.add(username);
    }

    public static void scheduleDodgeball(String username) {
        if (!dodgeballActive) pendingDodgeball.add(username);
    }

    /** Restituisce un messaggio human-readable sullo stato del prossimo evento automatico. */
    public static String getNextEventStatus() {
        // Se c'è un evento in corso, niente timer — mostra quello già attivo
        String activeEvent = null;
        // The flags are tested in this fixed order and the first one set wins. For example, with
        // both sumo and spleef active, the reply names only SUMO.
        if      (parkourActive    )             activeEvent = "\uD83C\uDFC3 PARKOUR";
        else if (sumoActive       )             activeEvent = "\uD83E\uDD4A SUMO";
        else if (dropperActive    )             activeEvent = "\uD83C\uDFAF DROPPER";
        else if (spleefActive     )             activeEvent = "\u2744 SPLEEF";
        else if (elytraActive     )             activeEvent = "\u2708 ELYTRA";
        else if (minefieldActive  )             activeEvent = "\uD83D\uDCA3 MINEFIELD";
        else if (squidgameActive  )             activeEvent = "\uD83C\uDFAD SQUID GAME";
        else if (simonActive      )             activeEvent = "\uD83C\uDFAD SIMON SAYS";
        else if (colorRunActive   )             activeEvent = "\uD83C\uDFA8 COLOR RUN";
        else if (memoryActive     )             activeEvent = "\uD83E\uDDE0 MEMORY";
        else if (labyrinthActive  )             activeEvent = "\uD83D\uDDFA LABYRINTH";
        else if (dodgeballActive  )             activeEvent = "\uD83C\uDFAF DODGEBALL";
        else if (fallingObjActive )             activeEvent = "\u2B07 FALLING OBJECTS";
        else if (snipeActive      )             activeEvent = "\uD83C\uDFAF SNIPE";
        else if (impostorActive   )             activeEvent = "\uD83D\uDD75 IMPOSTOR";

        // An active event short-circuits everything below, so no countdown is shown while any
        // listed flag is set.
        if (activeEvent != null)
            return "C'\u00e8 un evento in corso: " + activeEvent + "!";

        // Zero is taken to mean the timer has not started yet. A scheduled tick that really was 0
        // would give the same reply.
        if (autoEventNextTick == 0)
            return "Il timer degli eventi non \u00e8 ancora partito \u2014 riprova tra poco!";

        // Both values are server ticks. A zero or negative difference means the event is due or
        // overdue, and the reply says it is about to start.
        int ticksLeft = autoEventNextTick - currentServerTick;
        if (ticksLeft <= 0)
            return "Il prossimo evento sta per iniziare! \uD83C\uDF89";

        // Minecraft runs 20 ticks per second, and the integer division truncates. Example: 2450
        // ticks left gives 122 seconds, which is 2 minutes and 2 seconds.
        long secondsLeft = ticksLeft / 20L;
        long minutes     = secondsLeft / 60L;
        long seconds     = secondsLeft % 60L;

        // Con l'ultimo avviso si svela il tipo
        if (autoEventWarn1 && autoEventChosen != null) {
            // Once autoEventWarn1 is set and a type has been chosen, the reply names the event. It
            // uses only the seconds remainder and leaves the minutes out of the text.
            String displayName = autoEventDisplayName(autoEventChosen);
            return "\u23f3 Tra " + seconds + " secondi inizia: " + displayName + "! Preparati! \uD83C\uDFAE";
        }
        // Primo avviso: senza rivelare il tipo
        if (autoEventWarn5) {
            // This check runs after the last-warning case, so the type stays hidden until
            // autoEventWarn1 applies. Example: a minutes value of 1 gives "minuto", and any other
            // count, including 0, gives "minuti".
            return "\u23f3 Tra circa " + minutes + " minut" + (minutes == 1 ? "o" : "i") + " c'\u00e8 un evento a sorpresa! \uD83C\uDFB2";
        }
        // Timer normale
        if (minutes == 0)
            return "\u23f3 Il prossimo evento \u00e8 tra " + seconds + " secondi!";
        // Exact whole minutes drop the seconds clause. Example: 2400 ticks gives 120 seconds, so
        // minutes is 2 and seconds is 0.
        if (seconds == 0)
            return "\u23f3 Il prossimo evento \u00e8 tra " + minutes + " minut" + (minutes == 1 ? "o" : "i") + "!";
        // General case with both parts. Example: 2450 ticks reads as 2 minutes and 2 seconds.
        return "\u23f3 Il prossimo evento \u00e8 tra " + minutes + " minut" + (minutes == 1 ? "o" : "i") + " e " + seconds + " secondi!";
    }

    /** Avvia Chaos Mode per 5 minuti. Se già attiva non fa nulla. */
    public static void triggerChaosMode(String source) {
        // While the current time is still before the stored expiry, the call returns without
        // extending the window. Repeated triggers therefore never stack or prolong chaos mode.
        if (tickTimeMs < chaosModeExpiry) {
            return; // già attivo, il timer scade da solo
        }
        // Five minutes is 300000 ms added to tickTimeMs, so the expiry is on the same clock as
        // tickTimeMs.
        chaosModeExpiry = tickTimeMs + CHAOS_DURATION_MS;
        // This method only sets pendingChaosStart, marking start-up work for this activation as
        // outstanding. The source string is used only in the log line below.
        pendingChaosStart = true;
        LOGGER.info("[PeldaLin] Chaos Mode attivata: {}", source);
    }

    /*
     * Queues chat lines and Twitch subscription events from any thread into concurrent queues and
     * volatile fields, while the game-side helpers build and remove block structures and apply rewards
     * or punishments to players. The maze helpers carve a random labyrinth with a marked exit and
     * later remove only the block types they placed. The roulette shows a title to everyone, then
     * applies one numbered outcome to each online player. The Purgatorio helpers snapshot and wipe a
     * player's gear, place three chests ahead of them with shuffled rewards, and register that state
     * under the player's UUID. Every deadline is measured against tickTimeMs, not the system clock.
     */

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
        UUID uuid = player.getUUID();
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
        purgatorioPlayers.put(uuid, st);
        // Announce
        Component pTitle = Component.literal("⚔ PURGATORIO").withStyle(s -> s.withColor(0x9B59B6).withBold(true));
        Component pSub   = Component.literal(username + " ha deciso il tuo destino. Scegli.").withStyle(s -> s.withColor(0xFFAA00));
        // Fade in 10, stay 60 and fade out 20 ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(pTitle));
        player.connection.send(new ClientboundSetSubtitleTextPacket(pSub));
        server.getPlayerList().getPlayers().forEach(p -> {
            p.sendSystemMessage(Component.literal("§d[Twitch] §f" + username + " §eha aperto le porte del §5§l⚔ PURGATORIO§r§e!"));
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

    /*
     * Keeps a Minecraft server mod's shared state: chat-triggered effects, timed auto-events that take
     * players to event dimensions, and the Purgatorio flow, in which a player's saved inventory comes
     * back through a chest whose contents depend on one of three choices. Usernames are queued through
     * the public schedule methods, and volatile flags show which event is running. For Purgatorio,
     * per-player state in purgatorioPlayers holds the saved gear and the temporary blocks; the chest
     * is opened with a modified copy, and closing it or timing out ends the flow. Choice 3 also stores
     * a timed emergency backup before the player is killed.
     */

    /** Apre la chest con l'inventario salvato, modificato secondo la scelta. */
    private static void openPurgatorioChestMenu(int choice, ServerPlayer player, PurgatorioState st) {
        // Costruisce la lista ordinata di tutto (armor + offhand + inv)
        List<ItemStack> all = new ArrayList<>();
        // Armor goes first, then the offhand, then the main inventory; with 4 armor pieces the
        // inventory starts at chest slot 5, before empty entries are skipped.
        all.addAll(st.savedArmor);
        all.add(st.savedOffhand);
        all.addAll(st.savedInv);

        // Bonus in base alla scelta
        if (choice == 1) {
            // Salvezza adds one stack of 5 golden apples at the end of the list.
            all.add(new ItemStack(Items.GOLDEN_APPLE, 5));
        } else if (choice == 3) {
            // Ricchezza adds six stacks of 64, one per material, after the saved gear.
            for (Item mat : new Item[]{
                    Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
                    Items.NETHERITE_INGOT, Items.DIAMOND, Items.EMERALD}) {
                all.add(new ItemStack(mat, 64));
            }
        }

        // Costruisce il container 54 slot, saltando gli stack vuoti
        var container = new SimpleContainer(54);
        // Chest slots fill in order, and empty stacks take no slot. Entries after slot 53 are
        // skipped, so with a full inventory some bonus stacks may not fit.
        int slot = 0;
        for (ItemStack src : all) {
            if (src.isEmpty() || slot >= 54) continue;
            // Each entry is copied, so repairs and damage apply only to the chest contents and
            // never to the saved lists.
            ItemStack copy = src.copy();
            switch (choice) {
                // Salvezza repairs fully: damage 0 means full durability.
                case 1 -> { if (copy.isDamageableItem()) copy.setDamageValue(0); }
                // Sacrificio sets damage to max minus one, so one use is left; a max of 250 gives
                // damage 249.
                case 2 -> { if (copy.isDamageableItem()) copy.setDamageValue(copy.getMaxDamage() - 1); }
                // case 3 ricchezza: nessuna modifica
            }
            container.setItem(slot++, copy);
        }

        // The default branch covers choice 3 and any other value, so an unexpected choice shows
        // the Ricchezza title.
        Component title = switch (choice) {
            case 1 -> Component.literal("§a⚔ SALVEZZA §7— tutto riparato + bonus");
            case 2 -> Component.literal("§e⚔ SACRIFICIO §7— tutto con durabilità 1");
            default -> Component.literal("§c⚔ RICCHEZZA §7— prendi... poi muori");
        };

        // The container exists only inside this provider; what the player takes or leaves is not
        // written back to the state.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                title
        ));
    }

    /**
     * Pulisce lo stato purgatorio e rimuove i blocchi temporanei.
     * NON restituisce l'inventario.
     */
    private static void cleanupPurgatorio(UUID uid) {
        // Removing before clearing blocks means only the first caller gets the state, so blocks
        // are cleared once.
        PurgatorioState st = purgatorioPlayers.remove(uid);
        if (st == null) return;
        if (st.world != null) {
            // Flag 3 updates neighbors and sends the change to clients, so the blocks vanish
            // visibly.
            for (BlockPos b : st.placed) st.world.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Timeout — il player non ha scelto: chest sparisce + inventario perso. */
    private static void endPurgatorioTimeout(UUID uid, ServerPlayer player, MinecraftServer server) {
        // Only removes the blocks and the state; no inventory is restored or backed up here, which
        // matches the announced total loss.
        cleanupPurgatorio(uid);
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§c⏰ [Purgatorio] §f" + player.getName().getString() + " §enon ha scelto in tempo — §c§lHA PERSO TUTTO§r§e! ⚠")));
        player.sendSystemMessage(Component.literal("§c§l⏰ Tempo scaduto! §eL'indecisione ha un prezzo... il tuo inventario è SPARITO. ☠"));
    }

    /**
     * Chiusura della chest: rimuove i blocchi temporanei.
     * Ricchezza: l'inventario viene svuotato (con backup di emergenza) e il player muore.
     */
    private static void endPurgatorioChestClosed(UUID uid, ServerPlayer player, MinecraftServer server) {
        // Reads the state without removing it, because cleanupPurgatorio below must still find and
        // remove it.
        PurgatorioState st = purgatorioPlayers.get(uid);
        if (st == null) return;
        // The choice is copied before cleanup, because the state leaves the map at that point.
        int choice = st.selectedChoice;

        // The backup holds copies of the saved gear with a five-minute expiry, so the loss can be
        // undone later.
        if (choice == 3) {
            // Backup emergenza prima di uccidere
            backupPurgatorioInventory(uid, st);
        }

        // Rimuove tutti i blocchi temporanei
        cleanupPurgatorio(uid);

        // Choices 1 and 2 end here once the blocks are removed.
        if (choice == 3) {
            // ── Ricchezza: inventario perso → muore ──
            // Svuota l'inventario prima di uccidere per assicurarsi che non venga droppato
            player.getInventory().clearContent();
            for (var sl : new EquipmentSlot[]{
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET}) {
                player.setItemSlot(sl, ItemStack.EMPTY);
            }
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            // Spegne keepInventory
            keepInventoryActive     = false;
            keepInventoryExpiry     = 0;
            keepInventoryPersistent = false;
            GameRules.BooleanValue kiRule = server.overworld().getGameRules()
                    .getRule(GameRules.RULE_KEEPINVENTORY);
            kiRule.set(false, server);
            // Segna la morte come uccisione del Purgatorio
            purgatorioPendingKills.add(uid);
            // Float.MAX_VALUE with the generic kill source makes sure the damage is lethal.
            player.hurt(player.serverLevel().damageSources().genericKill(), Float.MAX_VALUE);
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                    Component.literal("§c💀 [Purgatorio] §f" + player.getName().getString()
                            + " §eha scelto la §c§lRICCHEZZA§r§e... e ora è §c§lMORTO§r§e! 🔥")));
        }
    }

    // ── Helpers purgatorio ────────────────────────────────────────────────────

    private static void restorePurgatorioInventory(ServerPlayer player, PurgatorioState st) {
        // The slot order matches the order of savedArmor: index 0 goes to HEAD and index 3 to
        // FEET; extra entries past four are ignored.
        var armorSlots = new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
        for (int i = 0; i < st.savedArmor.size() && i < armorSlots.length; i++)
            player.setItemSlot(armorSlots[i], st.savedArmor.get(i).copy());
        // The offhand is always overwritten, even with an empty stack.
        player.setItemSlot(EquipmentSlot.OFFHAND, st.savedOffhand.copy());
        // Saved inventory index i goes back to inventory slot i. Empty saved entries are skipped,
        // so whatever sits in those slots now stays there.
        for (int i = 0; i < st.savedInv.size(); i++) {
            ItemStack s = st.savedInv.get(i);
            if (!s.isEmpty()) player.getInventory().setItem(i, s.copy());
        }
        // Pushes the changed slots to the client so the restored items appear at once.
        player.containerMenu.sendAllDataToRemote();
    }

    /**
     * Each stack is copied, so later changes to the live state cannot change the backup.
     */
    private static void backupPurgatorioInventory(UUID uid, PurgatorioState st) {
        PurgatorioEmergency em = new PurgatorioEmergency();
        for (ItemStack s : st.savedInv)   em.inv.add(s.copy());
        for (ItemStack s : st.savedArmor) em.armor.add(s.copy());
        em.offhand = st.savedOffhand.copy();
        // The window is 300,000 ms, five minutes from the current tickTimeMs.
        em.expiry  = tickTimeMs + 300_000L; // 5 min finestra rollback
        purgatorioEmergencies.put(uid, em);
    }

    // ── Public schedulers ─────────────────────────────────────────────────────

    public static void schedulePurgatorio(String username)      { pendingPurgatorio.add(username); }
    /**
     * Both restore schedulers only queue the name, so the restore runs later on whichever code
     * drains the queue.
     */
    public static void scheduleRestorePurgatorio(String username) { pendingRestorePurgatorio.add(username); }
    public static void scheduleRestoreEvent(String username)     { pendingRestoreEvent.add(username); }

    /** Intervallo in tick tra eventi automatici. */
    private static int autoEventIntervalTicks() {
        // The config value is in seconds and is turned into ticks at 20 per second; the default of
        // 1800 s gives 36,000 ticks, that is 30 minutes.
        return TwitchIRCClient.COOLDOWNS.getOrDefault("auto_event_interval", 1800) * 20;
    }

    /**
     * Each entry is a deferred call, so only the picked effect runs. Every entry has the same
     * chance: with N entries each has probability 1/N.
     */
    public static void scheduleRandom(String username) {
        Random rand = new Random();
        // The Boom and MobSpawn amounts are drawn only when their entry is picked: 1 to 10 for
        // Boom and 1 to 5 for MobSpawn.
        List<Runnable> pool = List.of(
                () -> scheduleHungry(username),        () -> scheduleHeal(username),
                () -> scheduleFeed(username),           () -> scheduleLevitate(username),
                () -> scheduleWeb(username),            () -> scheduleItemDamage(username),
                () -> scheduleAnvil(username),          () -> scheduleLava(username),
                () -> scheduleCreeper(username),        () -> scheduleWeather(username),
                () -> scheduleDisco(username),          () -> scheduleCurse(username),
                () -> scheduleNausea(username),         () -> scheduleWeakness(username),
                () -> scheduleDrop(username),           () -> scheduleKnockback(username),
                () -> scheduleSpeed(username),          () -> scheduleBaby(username),
                () -> scheduleLightning(username),      () -> scheduleFire(username),
                () -> scheduleTP(username),             () -> scheduleFly(username),
                () -> scheduleShuffle(username),        () -> scheduleEnchant(username),
                () -> scheduleSteal(username),          () -> scheduleVision(username),
                () -> scheduleBoom(1 + rand.nextInt(10), username),
                () -> scheduleMobSpawn(1 + rand.nextInt(5), username),
                () -> scheduleGlowing(username),        () -> scheduleMiningFatigue(username),
                () -> scheduleInvisible(username),      () -> scheduleFillSlots(username),
                () -> scheduleTntRain(username),        () -> scheduleAnvilRain(username),
                () -> scheduleSandTrap(username),       () -> scheduleExplode(username),
                () -> scheduleHorse(username),          () -> scheduleSlimeArmy(username),
                () -> scheduleArrowRain(username),      () -> scheduleBatArmy(username),
                () -> schedulePhantom(username),        () -> scheduleWarden(username),
                () -> scheduleFirework(username),       () -> scheduleArmorStrip(username),
                () -> scheduleXray(username),           () -> scheduleDigDown(username),
                () -> schedulePotionShower(username),   () -> scheduleLaunch(username),
                () -> scheduleSwapDim(username),        () -> scheduleLootDrop(username),
                () -> scheduleInvert(username),         () -> scheduleHotswap(username),
                () -> scheduleUnenchant(username),      () -> scheduleLightningStorm(username),
                () -> scheduleHero(username),           () -> scheduleFloorIsLava(username),
                () -> scheduleKeepMoving(username),     () -> scheduleBouncy(username),
                () -> scheduleCloneArmy(username),
                () -> scheduleScare(username),          () -> scheduleLottery(username),
                () -> scheduleRussianRoulette(username),
                () -> scheduleShrineCommand(username),
                () -> scheduleRepair(username),         () -> scheduleWolf(username),
                () -> scheduleVip(username),
                () -> scheduleConfusion(username),      () -> scheduleInvertHealth(username),
                () -> scheduleCameraman(username),      () -> scheduleTimeTrial(username),
                () -> schedulePrison(username),
                () -> scheduleOverheal(username),       () -> scheduleTimebomb(username),
                () -> scheduleFreeze(username),         () -> scheduleDrunk(username),
                () -> scheduleHotPotato(username),      () -> scheduleSize(username),
                () -> scheduleDoubleOrNothing(username),() -> schedulePossessed(username)
        );
        // nextInt(size) gives an index from 0 to size minus 1, so every entry can be picked.
        pool.get(rand.nextInt(pool.size())).run();
        LOGGER.info("[PeldaLin] {} ha usato !random!", username);
    }

    // ── Auto-events pubblici ──────────────────────────────────────────────────

    public static String autoEventDisplayName(String event) {
        // Maps event ids to colored labels; an unknown id comes back as white raw text, so callers
        // never get null.
        return switch (event) {
            case "parkour"      -> "§6🏃 Parkour";
            case "sumo"         -> "§e🥊 Sumo";
            case "dropper"      -> "§b🎯 Dropper";
            case "spleef"       -> "§b❄ Spleef";
            case "elytra"       -> "§3✈ Elytra";
            case "minefield"    -> "§a💣 Minefield";
            case "squidgame"    -> "§e🦑 Squid Game";
            case "simon_says"   -> "§d🎭 Simon Says";
            case "color_run"    -> "§5🎨 Color Run";
            case "memory"       -> "§9🧠 Memory";
            case "impostor"     -> "§c🕵 Impostor";
            case "labyrinth"    -> "§a🗺 Labyrinth";
            case "dodgeball"    -> "§c🎯 Dodge Ball";
            case "fallingobj"   -> "§6⬇ Falling Objects";
            case "snipe"        -> "§e🎯 Snipe";
            default             -> "§f" + event;
        };
    }

    /**
     * Returns true if any event flag is set. Impostor counts only while the current tick is below
     * impostorEndTick, so a flag that was never reset stops blocking other events once that tick
     * has passed.
     */
    public static boolean isAnyEventActive(MinecraftServer server) {
        return parkourActive || sumoActive || dropperActive
                || spleefActive || elytraActive || minefieldActive || squidgameActive
                || simonActive || colorRunActive || memoryActive
                || labyrinthActive || dodgeballActive
                || fallingObjActive || snipeActive
                || (impostorActive && server.getTickCount() < impostorEndTick);
    }

    /** Restituisce true se il player è in una delle dimensioni evento. */
    private static boolean isPlayerInEventDim(ServerPlayer player) {
        // Compares the player's dimension key with each event dimension's key; any match counts,
        // and no event flag is checked.
        ResourceKey<Level> d = player.level().dimension();
        return d.equals(VoidDimension.WORLD_KEY)   || d.equals(SumoDimension.WORLD_KEY)
            || d.equals(DropperDimension.WORLD_KEY) || d.equals(SpleefDimension.WORLD_KEY)
            || d.equals(ElytraDimension.WORLD_KEY) || d.equals(MinefieldDimension.WORLD_KEY)
            || d.equals(SquidGameDimension.WORLD_KEY)
            || d.equals(SimonDimension.WORLD_KEY)   || d.equals(ColorRunDimension.WORLD_KEY)
            || d.equals(MemoryDimension.WORLD_KEY)  || d.equals(LabyrinthDimension.WORLD_KEY)
            || d.equals(DodgeballDimension.WORLD_KEY)
            || d.equals(FallingObjDimension.WORLD_KEY)
            || d.equals(SnipeDimension.WORLD_KEY);
    }

    /**
     * Avvia un auto-event: annuncia ai player e schedula l'evento.
     */
    public static void fireAutoEvent(String event, MinecraftServer server) {
        // The label is computed once and used for every player's subtitle and chat line.
        String display = autoEventDisplayName(event);

        // Annuncia a tutti i player
        server.getPlayerList().getPlayers().forEach(p -> {
            // Title timing in ticks: 5 to fade in, 80 to stay, 20 to fade out, about 5 seconds in
            // total.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 80, 20));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§6§l⚡ EVENTO!")));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(display + " §fsta iniziando!")));
            p.sendSystemMessage(Component.literal(
                    "§6[AutoEvent] §fL'evento " + display + " §fè iniziato! " +
                    "Prossimo evento tra §e30 minuti§f."));
        });
        // The announcement and the log entry happen before the switch, so an unknown event name is
        // still announced, but nothing gets scheduled for it.
        logEvent("AUTO-EVENT avviato: " + event);

        // Every branch passes the label "[AutoEvent]" as the requester; falling objects and snipe
        // also receive the server.
        switch (event) {
            case "parkour"   -> scheduleParkour("[AutoEvent]");
            case "sumo"      -> scheduleSumo("[AutoEvent]");
            case "dropper"   -> scheduleDropper("[AutoEvent]");
            case "spleef"    -> scheduleSpleef("[AutoEvent]");
            case "elytra"    -> scheduleElytra("[AutoEvent]");
            case "minefield" -> scheduleMinefield("[AutoEvent]");
            case "squidgame" -> scheduleSquidgame("[AutoEvent]");
            case "simon_says"-> scheduleSimon("[AutoEvent]");
            case "color_run" -> scheduleColorRun("[AutoEvent]");
            case "memory"    -> scheduleMemory("[AutoEvent]");
            case "impostor"  -> scheduleImpostor("[AutoEvent]");
            case "labyrinth" -> scheduleLabyrinth("[AutoEvent]");
            case "dodgeball"  -> scheduleDodgeball("[AutoEvent]");
            case "fallingobj" -> scheduleFallingObjInternal("[AutoEvent]", server);
            case "snipe"      -> scheduleSnipeInternal("[AutoEvent]", server);
        }
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    /** Trova un Y sicuro per (x, z): nel Nether cerca uno spazio libero di due blocchi sopra un blocco solido. */
    private static double findSafeY(ServerLevel world, int x, int z) {
        // The Nether has a roof, so a heightmap would return the top of it; here the code scans
        // down for a free spot instead.
        if (world.dimension() == Level.NETHER) {
            // Scans from y=80 down to y=10 and returns the first y with air at y and y+1 over a
            // non-air block at y-1. For example, air at 64 and 65 over netherrack at 63 gives 64.
            for (int y = 80; y >= 10; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (world.getBlockState(p).isAir()
                        && world.getBlockState(p.above()).isAir()
                        && !world.getBlockState(new BlockPos(x, y - 1, z)).isAir()) {
                    return y;
                }
            }
            // Falls back to y=32 if the column has no such spot; the block there is not checked.
            return 32;
        }
        // In other dimensions the result is one above the topmost non-air block from
        // WORLD_SURFACE, so a surface at 70 gives 71.
        return world.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY() + 1;
    }

    /**
     * Sceglie la prossima posizione del parkour.
     */
    private static BlockPos nextParkourBlock(BlockPos from, Random rnd) {
        // Dy: -1=scende, 0=piano, +1=sale — distribuzione uniforme
        int dy = rnd.nextInt(3) - 1;
        // Dz: laterale +/-
        int dz = rnd.nextInt(3) - 1;
        // Dx: 2 se sale con spostamento laterale, fino a 4 se dritto senza salire, altrimenti 2-3
        int dx = (dy > 0 && dz != 0) ? 2
                : (dy <= 0 && dz == 0) ? (2 + rnd.nextInt(3)) : (2 + rnd.nextInt(2));
        // Limita Y tra 59 e 70: fuori dai limiti resta alla stessa altezza
        int newY = from.getY() + dy;
        // A step that would go below 59 or above 70 keeps the old height instead of being clamped
        // to the limit. For example, from y=70 a dy of +1 gives 71, so the block stays at 70.
        if (newY < 59) newY = from.getY();
        if (newY > 70) newY = from.getY();
        // X always grows by 2 to 4 blocks, so the course only moves in the positive X direction.
        // Rising while moving sideways always takes exactly 2, the shortest gap.
        return new BlockPos(from.getX() + dx, newY, from.getZ() + dz);
    }

    /*
     * Builds per-player Dropper and Sumo arenas in a server world and pays out rewards or penalties
     * when a round ends. Each participant's EventPlayerState sits in sumoPlayers or dropperPlayers
     * under their UUID. Its ownedBlocks set records every placed block, so the end methods reset
     * exactly those positions to air. Sumo blocks are also tracked in the shared sumoBlocks set, and
     * shrinkSumoArena removes one square ring at a time. Lockouts and expiries are tickTimeMs plus a
     * millisecond offset, so they are only as current as tickTimeMs.
     *
     * The mod id "peldalin" is also the namespace used below for the max-health modifier ids.
     */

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
                BlockPos bp = new BlockPos(cx+dx, SUMO_FLOOR_Y, cz+dz);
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
                BlockPos pil = new BlockPos(cx+c[0], SUMO_FLOOR_Y+dy, cz+c[1]);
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
        int cx = SUMO_BASE_X + s.areaIndex * 40;
        int cz = SUMO_BASE_Z;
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

    /*
     * Builds a walled snow-block spleef arena around the world origin, then ends each player's spleef
     * run by handing out a reward tier based on seconds survived, and pays parkour rewards by score
     * tier. All event data lives in static fields shared by every player: volatile flags, millisecond
     * expiry timestamps compared against tickTimeMs, the global skipCharges counter and the
     * spleefPlayers map of per-player saved state. buildSpleef must run before a match, because
     * endSpleef tears down exactly the blocks recorded in spleefAllBlocks. The arena is removed only
     * after the last entry leaves spleefPlayers, so players who are still in the match keep their
     * floor.
     */

    /**
     * Rebuilds the arena from scratch in the given level; clearing both position sets first means
     * an earlier arena's cells are never counted twice.
     */
    private static void buildSpleef(ServerLevel world) {
        spleefRemainingBlocks.clear();
        spleefAllBlocks.clear();
        // Piattaforma neve 11×11 a y=64, centrata su (0,64,0)
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                BlockPos pos = new BlockPos(x, 64, z);
                // Flag 3 both notifies neighbouring blocks and sends the change to clients, so
                // players see the platform at once.
                world.setBlock(pos, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
                spleefRemainingBlocks.add(pos);
                spleefAllBlocks.add(pos);
            }
        }
        // Fondale pietra 13×13 a y=62 (copre la neve con margine 1 blocco)
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                BlockPos pos = new BlockPos(x, 62, z);
                world.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Muri di vetro: anello esterno della piattaforma, altezza y=63→66
        for (int y = 63; y <= 66; y++) {
            for (int i = -6; i <= 6; i++) {
                world.setBlock(new BlockPos(-6, y, i), Blocks.GLASS.defaultBlockState(), 3); // faccia -X
                world.setBlock(new BlockPos(6, y, i),  Blocks.GLASS.defaultBlockState(), 3); // faccia +X
                world.setBlock(new BlockPos(i, y, -6), Blocks.GLASS.defaultBlockState(), 3); // faccia -Z
                world.setBlock(new BlockPos(i, y, 6),  Blocks.GLASS.defaultBlockState(), 3); // faccia +Z
            }
        }
        // Logs the remaining count, which right after a build always equals the 121 placed snow
        // blocks.
        LOGGER.info("[PeldaLin] Arena spleef costruita: {} blocchi di neve.", spleefRemainingBlocks.size());
    }

    /** Fine spleef per un singolo player. */
    private static void endSpleef(MinecraftServer server, ServerPlayer player,
                                  ServerLevel spleefWorld, long elapsedMs, EventPlayerState s) {
        // Integer division truncates, so 30,999 ms counts as 30 s and still falls into the lowest
        // reward tier.
        long elapsedSec = elapsedMs / 1000L;
        logEvent("FINE spleef [" + player.getName().getString() + "]: tempo_sopravvissuto="
            + elapsedSec + "s (max 180s)");
        // Lockout post-evento di 5 secondi
        postEventLockout = tickTimeMs + 5000L;
        // The teardown check below depends on this call having run first with the shared map.
        restorePlayerFromEvent(player, spleefPlayers, server);
        // Quando tutti i player hanno terminato: rimuovi arena e pulisci tabelle
        if (spleefPlayers.isEmpty()) {
            spleefActive = false;
            spleefGracePeriod = false;
            // Without a level reference the blocks stay in the world, but the position sets are
            // still cleared.
            if (spleefWorld != null) {
                // Clears every snow cell ever placed, including ones already broken, using the
                // same flag 3 as the build.
                for (BlockPos bp : spleefAllBlocks)
                    spleefWorld.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                // Mirrors the build loops exactly: the 13×13 stone floor, then the four glass wall
                // rows from y=63 to y=66.
                for (int x = -6; x <= 6; x++)
                    for (int z = -6; z <= 6; z++)
                        spleefWorld.setBlock(new BlockPos(x, 62, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                for (int y = 63; y <= 66; y++)
                    for (int i = -6; i <= 6; i++) {
                        spleefWorld.setBlock(new BlockPos(-6, y, i), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos( 6, y, i), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos(i, y, -6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos(i, y,  6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
            }
            spleefRemainingBlocks.clear();
            spleefAllBlocks.clear();
        }
        // ── Ricompense SPLEEF scalate per durata di sopravvivenza (max 180s = 3 min) ────
        if (elapsedSec <= 30) {
            // SCONFITTO: -3 cuori fino alla prossima morte
            {
                // Max health is in half-hearts, so -6.0 removes three hearts; removing by id first
                // means repeated defeats leave a single modifier instead of stacking.
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    ResourceLocation penId = ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_penalty");
                    attr.removeModifier(penId);
                    attr.addOrReplacePermanentModifier(new AttributeModifier(
                        penId, -6.0, AttributeModifier.Operation.ADD_VALUE));
                    // Clamps current health so it cannot stay above the reduced maximum.
                    if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
                    // Shared expiry field, set 300,000 ms (5 minutes) past the current tick time,
                    // whichever player was defeated.
                    spleefPenaltyExpiry = tickTimeMs + 300000L; // 5min
                }
            }
            // Title timings are fade-in, stay and fade-out in ticks; 5, 60 and 15 show the title
            // for about four seconds at 20 ticks per second.
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§c❄ SCONFITTO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§c-3 cuori fino alla prossima morte!")));
            // Sent to every online player, not only the one who finished.
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §c[SPLEEF] §f" + player.getName().getString()
                    + " §ccaduto in §f" + elapsedSec + "s§c! Penalità -3♥ fino alla morte!")));
        } else if (elapsedSec <= 60) {
            // BENE: +1 skip + riparazione inventario + vita piena
            skipCharges++;
            repairInventory(player);
            // Heal uses the current maximum, so any health modifier already applied sets the
            // amount restored.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§a❄ BENE!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+1 skip · Riparazione · Vita piena")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §a[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +1 skip + riparazione + vita piena! ❄")));
        } else if (elapsedSec <= 90) {
            // OTTIMO: +1 skip + 1 Marty Block + 5min KeepInv + 5 cuori
            skipCharges++;
            ItemStack martyBlock = new ItemStack(MARTY_BLOCK.get());
            // If add returns false, whatever it could not place is dropped at the player's feet so
            // the reward is not lost.
            if (!player.getInventory().add(martyBlock)) player.drop(martyBlock, false);
            // +5 cuori (10 punti vita) — modificatore permanente
            {
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    // +10.0 half-hearts equals five hearts; its id differs from the penalty's, so
                    // both modifiers can exist on the same player and add together.
                    ResourceLocation bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_bonus_hearts");
                    attr.removeModifier(bonId);
                    attr.addOrReplacePermanentModifier(new AttributeModifier(
                        bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            // 300,000 ms is five minutes of keep-inventory, granted through the server-wide
            // helper.
            addKeepInventory(300000L, server); // 5 minuti
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§b❄ OTTIMO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+1 skip · Marty Block · +5♥ · KeepInv 5min")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §b[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +1 skip + Marty Block + +5♥ + KeepInv 5min! ❄")));
        } else if (elapsedSec <= 2*60) {
            // IMPRESSIONANTE: +2 skip + armatura + spada/piccone diamante
            skipCharges += 2;
            // The second argument is the tier value passed to the armor helper; the top tier
            // passes 3.
            giveArmorOrAlternative(player, 2, server);
            // spada e piccone diamante
            ItemStack diamondSword = new ItemStack(Items.DIAMOND_SWORD); if (!player.getInventory().add(diamondSword)) player.drop(diamondSword, false);
            ItemStack diamondPick  = new ItemStack(Items.DIAMOND_PICKAXE); if (!player.getInventory().add(diamondPick)) player.drop(diamondPick, false);
            // Ten minutes written into a global field, so it is not tied to this player.
            spleefNoFallExpiry = tickTimeMs + 600000L; // no fall damage 10 min
            // 6000 ticks is five minutes at 20 ticks per second; amplifier 0 is level I.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 0, false, true)); // Speed I 5 min
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§d❄ IMPRESSIONANTE!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+2 skip · Diamante · No fall 10min · Speed I 5min")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §d[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +2 skip + diamante + no fall 10min + Speed I! 💎❄")));
        } else if (elapsedSec <= 179) {
            // Covers 121 to 179 seconds; it gives the same skip count as the tier below but
            // netherite tools.
            skipCharges += 2;
            giveArmorOrAlternative(player, 2, server);
            ItemStack netheriteSword = new ItemStack(Items.NETHERITE_SWORD); if (!player.getInventory().add(netheriteSword)) player.drop(netheriteSword, false);
            ItemStack netheritePick  = new ItemStack(Items.NETHERITE_PICKAXE); if (!player.getInventory().add(netheritePick)) player.drop(netheritePick, false);
            // Amplifier 2 is level III; both effects last 6000 ticks, five minutes.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 2, false, true)); // Speed III
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6000, 0, false, true));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§6❄ LEGGENDARIO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+2 skip · Diamante + Netherite · Speed III · Slow Fall")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §6[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +2 skip + diamante/netherite + Speed III + Slow Falling! 🏆❄")));
        } else {
            // 180s+: SPLEEF MASTER — +3 skip + armatura + spada/piccone netherite + keepInv + night vision
            skipCharges += 3;
            giveArmorOrAlternative(player, 3, server);
            ItemStack netheriteSword = new ItemStack(Items.NETHERITE_SWORD); if (!player.getInventory().add(netheriteSword)) player.drop(netheriteSword, false);
            ItemStack netheritePick  = new ItemStack(Items.NETHERITE_PICKAXE); if (!player.getInventory().add(netheritePick)) player.drop(netheritePick, false);
            // 3,600,000 ms is one hour of keep-inventory.
            addKeepInventory(3600000L, server); // 1 ora
            // 36,000 ticks is 30 minutes; the final false makes the effect not visible.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 36000, 0, false, false));
            // Heals after the armor helper has run, using whatever maximum health the player has
            // at that point.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 100, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§e⭐ SPLEEF MASTER! ⭐")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§a+3 skip · Netherite · KeepInv 1h · Night Vision")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e§l⭐ [SPLEEF MASTER] §f" + player.getName().getString()
                    + " §eha resistito 180s! §a+3 skip §8· §fNetherite completo §8· §aKeepInv 1h §8· §eNight Vision! 🎉❄")));
        }
        // Runs for every tier, after teardown and rewards.
        LOGGER.info("[PeldaLin] Spleef terminato — {}s sopravvissuto.", elapsedSec);
    }

    // ── PARKOUR TIER BONUS ───────────────────────────────────────────
    /** Applica premio scalato al livello di score parkour raggiunto. */
    private static void applyParkourReward(ServerPlayer player, int score, MinecraftServer server) {
        // A null player gets nothing, and no shared buff is changed.
        if (player == null) return;
        // Bounds are inclusive: score 10 gets nothing and 11 gets the heal tier, and so on up
        // through 200.
        if (score <= 10) {  // 1 — niente
            player.sendSystemMessage(Component.literal("§e[Parkour] Score: §f" + score + "§e — Nessun premio. Allenati! 😅"));
        } else if (score <= 30) {  // 2 — cura piena
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §bcura completa + fame piena§a! 🎉"));
        } else if (score <= 50) {  // 3 — keep inventory 20 min
            // 1,200,000 ms is twenty minutes.
            addKeepInventory(1200000L, server);
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §eKeep Inventory +20 minuti§a! 🛡"));
        } else if (score <= 75) {  // 4 — golden armor
            ItemStack[] gold = {
                new ItemStack(Items.GOLDEN_HELMET), new ItemStack(Items.GOLDEN_CHESTPLATE),
                new ItemStack(Items.GOLDEN_LEGGINGS), new ItemStack(Items.GOLDEN_BOOTS),
                new ItemStack(Items.GOLDEN_SWORD),    new ItemStack(Items.GOLDEN_PICKAXE)
            };
            // Each piece is added on its own, and any piece that does not fit is dropped instead.
            for (ItemStack is : gold) {
                if (!player.getInventory().add(is))
                    player.drop(is, false);
            }
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §6armatura d'oro + spada + piccone§a! ⚔️"));
        } else if (score <= 100) { // 5 — cuori +10
            // 20.0 half-hearts is ten hearts, the amount named in the label.
            addParkourHearts(player, 20.0, "+10 cuori");
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §c+10 cuori permanenti§a! ❤"));
        } else if (score <= 125) { // 6 — fame illimitata permanente
            // Global flag, not per player, so it applies to whatever logic checks it for everyone.
            parkourNoHungerActive = true;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §bfame illimitata permanente§a! 🍗"));
        } else if (score <= 150) { // 7 — no fall damage 20 min
            // 1,200,000 ms past the current tick time gives twenty minutes.
            parkourNoFallExpiry = tickTimeMs + 1_200_000L;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §eno fall damage per 20 minuti§a! 🦘"));
        } else if (score <= 175) { // 8 — cuori +20
            // 40.0 half-hearts is twenty hearts.
            addParkourHearts(player, 40.0, "+20 cuori");
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §c+20 cuori permanenti§a! ❤❤"));
        } else if (score <= 200) { // 9 — immortalità 2 min
            // 120,000 ms is two minutes, stored in the shared expiry field.
            parkourImmortalExpiry = tickTimeMs + 120_000L;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §6immortale per 2 minuti§a! ⚡"));
        } else { // oltre 200 — PARKOUR MASTER
            addKeepInventory(3_600_000L, server);
            giveArmorOrAlternative(player, 2, server);
            // 100.0 half-hearts is fifty hearts.
            addParkourHearts(player, 100.0, "+50 cuori");
            skipCharges += 3;
            player.sendSystemMessage(Component.literal("§6§l[PARKOUR MASTER] §e200+ blocchi! §aKeepInv 1h + armatura diamante + §c+50 cuori §a+ §f3 skip charges§a! 🏆"));
        }
    }

    /*
     * Keeps players' inventories, effects, food and position aside while they take part in a
     * server-side event, and puts them back afterwards. savePlayerToEvent captures and clears a
     * player's state into an EventPlayerState held in a map the caller supplies, and also stores a
     * separate emergency copy of the inventory. restorePlayerFromEvent removes that entry, reapplies
     * the saved state and teleports the player back. Inventories can also be written to and read from
     * NBT files under the game directory's config folder, and minecraft-namespace items are
     * round-tripped through ItemStack.CODEC on load or restore. An impostor round tracks suspect
     * entity ids; ending it changes a global skip-charge counter and announces the result to every
     * online player.
     */

    /**
     * The active flag is cleared first. Resistance is then removed from every online player, and
     * each suspect id is looked up in that player's level, so a suspect is found through any
     * player standing in its level; null lookups are skipped.
     */
    private static void endImpostor(MinecraftServer server, boolean won) {
        impostorActive = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            // Remove all suspect entities
            if (p.level() instanceof ServerLevel sl) {
                for (UUID suspectId : impostorSuspects) {
                    Entity e = sl.getEntity(suspectId);
                    if (e != null) e.discard();
                }
            }
        }
        // The suspect set and impostor id are reset only after every player's level has been
        // searched.
        impostorSuspects.clear();
        impostorId = null;

        // On a win the counter is raised before any message is built, so a total of 2 becomes 3
        // and both the subtitle and the chat line show 3.
        if (won) {
            // +1 skip charge — no item given, just a counter
            skipCharges++;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Sets fade-in, stay and fade-out to 5, 60 and 20 ticks before the title and
                // subtitle texts are sent.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a🕵 CORRETTO!")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§e+1 skip charge! §7(" + skipCharges + " totali)")));
            }
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§d[Impostor] §a✔ §f" + impostorUsername
                    + "§e ha trovato l'impostore! §a+1 skip charge! §7(totali: §f" + skipCharges + "§7)")));
            LOGGER.info("[PeldaLin] !impostor vinto — +1 skip charge ({} totali).", skipCharges);
        } else {
            // Lose one skip charge (won't go below 0)
            boolean hadCharges = skipCharges > 0;
            if (skipCharges > 0) skipCharges--;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c🕵 SBAGLIATO!")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                    hadCharges
                        ? "§c-1 skip charge! §7(" + skipCharges + " rimaste)"
                        : "§7Nessuna charge da perdere!")));
            }
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§d[Impostor] §c✗ §f" + impostorUsername
                    + "§e" + (hadCharges
                        ? " perde 1 skip charge! §7(" + skipCharges + " rimaste)"
                        : " nessuna charge da perdere."))));
            LOGGER.info("[PeldaLin] !impostor perso — skipCharges ora: {}.", skipCharges);
        }
    }

    /** Repairs all damageable items in the player's inventory to full durability. */
    private static void repairInventory(ServerPlayer player) {
        // Walks every container slot, armor and offhand included, and resets the damage value of
        // each damageable stack to 0; sendAllDataToRemote then pushes the repaired stacks to the
        // client's open menu.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.isDamageableItem())
                stack.setDamageValue(0);
        }
        player.containerMenu.sendAllDataToRemote();
    }

    /** Read-only snapshot of the inventory; nothing is changed. */
    private static ItemStack[] captureInventory(ServerPlayer player) {
        // Each stack is copied, so later changes to the player's inventory never reach the
        // snapshot.
        Inventory inv = player.getInventory();
        // 41 slots: 36 main + 4 armor + 1 offhand
        int size = inv.getContainerSize();
        ItemStack[] snap = new ItemStack[size];
        // Main slots 0..35 come from the inventory, armor from INV_ARMOR_SLOTS into 36 onward, and
        // the offhand into index 40.
        for (int i = 0; i < 36; i++) snap[i] = inv.getItem(i).copy();
        for (int i = 0; i < INV_ARMOR_SLOTS.length; i++) snap[36 + i] = player.getItemBySlot(INV_ARMOR_SLOTS[i]).copy();
        snap[40] = player.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        return snap;
    }

    // ── Auto-backup to file ──────────────────────────────────────────────────

    /** Path: <gamedir>/config/PeldaLin/inventory_backup.dat */
    private static java.nio.file.Path backupFilePath() {
        // Resolved again on every call from the game directory, so save and load always point at
        // the same single file.
        return FMLPaths.GAMEDIR.get()
            .resolve("config").resolve("PeldaLin").resolve("inventory_backup.dat");
    }

    /** Salva il backup su disco in formato NBT (con ItemStack.save). */
    private static void saveBackupToFile(ServerPlayer player, ItemStack[] items) {
        // Each call overwrites the one backup file with a timestamp, the player's name and a list
        // of non-empty stacks tagged with their slot index; any failure is only logged, so callers
        // cannot tell whether the write succeeded.
        try {
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            root.putLong("timestamp", System.currentTimeMillis());
            root.putString("player", player.getName().getString());
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            RegistryAccess ra = player.registryAccess();
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null || items[i].isEmpty()) continue;
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.putInt("slot", i);
                net.minecraft.nbt.CompoundTag itemTag =
                    (net.minecraft.nbt.CompoundTag) items[i].save(ra, new net.minecraft.nbt.CompoundTag());
                tag.put("item", itemTag);
                list.add(tag);
            }
            root.put("items", list);
            java.nio.file.Path p = backupFilePath();
            java.nio.file.Files.createDirectories(p.getParent());
            // Written gzip-compressed, so the file has to be read with NbtIo.readCompressed as
            // loadBackupFromFile does.
            net.minecraft.nbt.NbtIo.writeCompressed(root, p);
        } catch (Exception e) {
            LOGGER.warn("[Backup] Errore salvataggio file: {}", e.getMessage());
        }
    }

    /** Carica il backup dal disco. Restituisce null se il file non esiste o in caso di errore. */
    private static ItemStack[] loadBackupFromFile(MinecraftServer server) {
        try {
            java.nio.file.Path p = backupFilePath();
            // A missing file returns null instead of an empty array, so callers can tell "no
            // backup" apart from "backup of an empty inventory".
            if (!java.nio.file.Files.exists(p)) return null;
            net.minecraft.nbt.CompoundTag root =
                net.minecraft.nbt.NbtIo.readCompressed(p, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // autoBackupTime is updated as a side effect before the items are parsed, so it
            // changes even if item parsing later fails.
            autoBackupTime = root.getLong("timestamp");
            net.minecraft.nbt.ListTag list = root.getList("items",
                net.minecraft.nbt.Tag.TAG_COMPOUND);
            ItemStack[] items = new ItemStack[41];
            RegistryAccess.Frozen ra = server.registryAccess();
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
                int idx = tag.getInt("slot");
                // Slot indices outside 0..40 are dropped, which keeps a malformed or foreign file
                // from writing past the 41-entry array.
                if (idx < 0 || idx >= items.length) continue;
                net.minecraft.nbt.CompoundTag itemTag = tag.getCompound("item");
                // A stack that fails to parse becomes EMPTY instead of stopping the whole load.
                ItemStack raw = ItemStack.parse(ra, itemTag).orElse(ItemStack.EMPTY);
                // Sanitizzazione (stessa logica di restoreInventory): re-passa gli item
                // "minecraft:*" attraverso il codec vanilla.
                if (!raw.isEmpty()) {
                    // Only items whose registry key is in the minecraft namespace are encoded and
                    // decoded again with ItemStack.CODEC; the result replaces the parsed stack
                    // only when encoding succeeds and decoding yields a non-empty stack.
                    String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(raw.getItem()).getNamespace();
                    if ("minecraft".equals(ns)) {
                        try {
                            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                                    server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
                            com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> enc =
                                ItemStack.CODEC.encodeStart(ops, raw);
                            if (!enc.isError()) {
                                java.util.Optional<ItemStack> back =
                                    ItemStack.CODEC.parse(ops, enc.getOrThrow()).result();
                                if (back.isPresent() && !back.get().isEmpty()) raw = back.get();
                            }
                        } catch (Exception ignored) { /* resta il parsed grezzo */ }
                    }
                }
                items[idx] = raw;
            }
            // Slots with no saved entry are filled with EMPTY, so a non-null result never contains
            // null elements.
            for (int i = 0; i < items.length; i++) if (items[i] == null) items[i] = ItemStack.EMPTY;
            LOGGER.info("[Backup] Backup caricato dal file ({})", new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime)));
            return items;
        } catch (Exception e) {
            LOGGER.warn("[Backup] Errore caricamento file: {}", e.getMessage());
            return null;
        }
    }

    /** Captures then wipes the inventory. Returns a copy of what was saved. */
    private static ItemStack[] saveAndClearInventory(ServerPlayer player) {
        // Copies every container slot and counts non-empty stacks. The log summary names only the
        // first ten; with 12 stacks it lists ten names followed by "..." but still reports 12.
        Inventory inv = player.getInventory();
        int size = inv.getContainerSize();
        ItemStack[] saved = new ItemStack[size];
        int count = 0;
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < size; i++) {
            saved[i] = inv.getItem(i).copy();
            if (!saved[i].isEmpty()) {
                count++;
                if (count <= 10) {
                    if (items.length() > 0) items.append(", ");
                    items.append(saved[i].getHoverName().getString());
                    if (saved[i].getCount() > 1) items.append("×").append(saved[i].getCount());
                } else if (count == 11) {
                    items.append("...");
                }
            }
        }
        // Clear main, armour and offhand slots
        for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
        for (EquipmentSlot slot : INV_ARMOR_SLOTS) player.setItemSlot(slot, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        logEvent("INV SALVATO [" + player.getName().getString() + "]: " + count + " oggetti — " + items);
        // Sends the now-empty inventory to the client so it does not keep showing the old items.
        player.containerMenu.sendAllDataToRemote();
        return saved;
    }

    private static void restoreInventory(ServerPlayer player, ItemStack[] saved) {
        // A null array is logged and the player's current inventory is left untouched.
        if (saved == null) {
            logEvent("INV RIPRISTINATO [" + player.getName().getString() + "]: ERRORE — saved=null, nessun ripristino!");
            return;
        }
        Inventory inv = player.getInventory();
        // Using the smaller length keeps the loop inside both the saved array and the live
        // container.
        int size = Math.min(saved.length, inv.getContainerSize());
        int count = 0;
        // Gli item "minecraft:*" vengono ri-passati attraverso il codec vanilla.
        // Best-effort: se fallisce, resta l'item grezzo.
        net.minecraft.server.MinecraftServer srv = player.getServer();
        for (int i = 0; i < size; i++) {
            // Each stack is copied before use, so the player never shares an ItemStack instance
            // with the saved array and it can be restored again.
            ItemStack raw = (saved[i] != null) ? saved[i].copy() : ItemStack.EMPTY;
            // Sanitising needs the server's registry access, so it is skipped when the player has
            // no server and the raw copy is placed as is.
            if (!raw.isEmpty() && srv != null) {
                String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(raw.getItem()).getNamespace();
                if ("minecraft".equals(ns)) {
                    try {
                        net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                                srv.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
                        com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> enc =
                            ItemStack.CODEC.encodeStart(ops, raw);
                        if (!enc.isError()) {
                            java.util.Optional<ItemStack> back =
                                ItemStack.CODEC.parse(ops, enc.getOrThrow()).result();
                            if (back.isPresent() && !back.get().isEmpty()) raw = back.get();
                        }
                    } catch (Exception se) {
                        // best-effort: se la re-serializzazione fallisce, l'item grezzo resta
                        LOGGER.warn("[PeldaLin] restoreInventory: sanitizzazione vanilla fallita su slot {} (mantenuto): {}", i, se.getMessage());
                    }
                }
            }
            // Sends indices 36..39 to armor through INV_ARMOR_SLOTS and 40 to the offhand,
            // matching the layout written by saveAndClearInventory.
            if (i >= 36 && i <= 39) {
                // Armor slots 36..39
                player.setItemSlot(INV_ARMOR_SLOTS[i - 36], raw);
            } else if (i == 40) {
                // Offhand slot
                player.setItemSlot(EquipmentSlot.OFFHAND, raw);
            } else {
                inv.setItem(i, raw);
            }
            if (!raw.isEmpty()) count++;
        }
        logEvent("INV RIPRISTINATO [" + player.getName().getString() + "]: " + count + " oggetti");
        // Marks the inventory as changed after all slots have been written.
        inv.setChanged();
    }

    /** Saves current food state and sets hunger+saturation to max. */
    private static void saveFoodAndLock(ServerPlayer player) {
        // Stores the current hunger and saturation in the shared static fields, then sets hunger
        // to 20 and saturation to 20.0f.
        FoodData food = player.getFoodData();
        eventSavedFood       = food.getFoodLevel();
        eventSavedSaturation = food.getSaturationLevel();
        food.setFoodLevel(20);
        food.setSaturation(20.0f);
    }

    /** Restores the food state saved at the last saveFoodAndLock call. */
    private static void restoreEventFood(ServerPlayer player) {
        FoodData food = player.getFoodData();
        food.setFoodLevel(eventSavedFood);
        food.setSaturation(eventSavedSaturation);
        eventSavedFood       = 20;
        eventSavedSaturation = 5.0f;
    }

    /** Saves state WITHOUT teleporting. */
    static EventPlayerState savePlayerToEvent(
            ServerPlayer player,
            java.util.concurrent.ConcurrentHashMap<UUID, EventPlayerState> map) {
        // Order matters: position and rotation are read first, effects are copied before
        // removeAllEffects, food is saved before being raised to 20 and 20.0f, and the inventory
        // is copied before it is cleared.
        EventPlayerState s = new EventPlayerState();
        s.returnWorld = player.level().dimension();
        s.returnX = player.getX(); s.returnY = player.getY(); s.returnZ = player.getZ();
        s.returnYaw = player.getYRot(); s.returnPitch = player.getXRot();
        for (MobEffectInstance e : player.getActiveEffects())
            s.savedEffects.add(new MobEffectInstance(
                e.getEffect(), e.getDuration(), e.getAmplifier(), e.isAmbient(), e.isVisible()));
        player.removeAllEffects();
        FoodData food = player.getFoodData();
        s.savedFood = food.getFoodLevel(); s.savedSaturation = food.getSaturationLevel();
        food.setFoodLevel(20); food.setSaturation(20.0f);
        s.savedInventory = saveAndClearInventory(player);
        // Copia separata per il backup d'emergenza
        ItemStack[] evEmergencyCopy = new ItemStack[s.savedInventory.length];
        for (int i = 0; i < s.savedInventory.length; i++)
            evEmergencyCopy[i] = s.savedInventory[i] != null ? s.savedInventory[i].copy() : ItemStack.EMPTY;
        eventEmergencyInv.put(player.getUUID(), evEmergencyCopy);
        // Long.MAX_VALUE as the expiry means this entry never passes a time-based expiry check.
        eventEmergencyExpiry.put(player.getUUID(), Long.MAX_VALUE);
        // Computed before the put, so it counts only players already in the map; put replaces any
        // earlier entry with the same UUID.
        s.areaIndex = map.size();
        map.put(player.getUUID(), s);
        return s;
    }

    static void restorePlayerFromEvent(
            ServerPlayer player,
            java.util.concurrent.ConcurrentHashMap<UUID, EventPlayerState> map,
            MinecraftServer server) {
        // The entry is removed before anything is restored, so a second call for the same player
        // finds nothing and only logs an error.
        EventPlayerState s = map.remove(player.getUUID());
        if (s == null) {
            logEvent("RESTORE [" + player.getName().getString() + "]: ERRORE — stato non trovato nella mappa!");
            return;
        }
        // Effects gained during the event are cleared before the saved ones are added back; the
        // emergency maps are not touched here.
        player.removeAllEffects();
        for (MobEffectInstance e : s.savedEffects) player.addEffect(e);
        player.getFoodData().setFoodLevel(s.savedFood);
        player.getFoodData().setSaturation(s.savedSaturation);
        restoreInventory(player, s.savedInventory);
        // Teleporting happens last, after effects, food and inventory are back, using the saved
        // coordinates and rotation with no relative movement flags.
        if (s.returnWorld != null) {
            ServerLevel retLvl = server.getLevel(s.returnWorld);
            if (retLvl != null)
                player.teleportTo(retLvl, s.returnX, s.returnY, s.returnZ, java.util.Set.of(), s.returnYaw, s.returnPitch);
        }
    }

    /**
     * Creates an item from an SNBT string using ItemStack.CODEC.
     * Returns EMPTY if parsing fails.
     */
    private static ItemStack makeEnchantedItem(String snbt, MinecraftServer server) {
        // SNBT syntax errors throw and are caught below, while a tag that the codec rejects gives
        // an empty result; both cases return EMPTY.
        try {
            net.minecraft.nbt.Tag nbt = net.minecraft.nbt.TagParser.parseTag(snbt);
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            return ItemStack.CODEC.parse(ops, nbt).result().orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.warn("[PeldaLin] makeEnchantedItem fallito ({}), restituisco EMPTY. SNBT: {}", e.getMessage(), snbt);
            return ItemStack.EMPTY;
        }
    }

    // ── Labyrinth inventory persistence ─────────────────────────────────────
    /** Persists the labyrinth's saved inventory to disk (synchronous write). */
    private static void persistLabyrinthInventory(ItemStack[] saved, MinecraftServer server) {
        // A null array writes nothing and leaves any earlier file in place.
        if (saved == null) return;
        try {
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.ListTag   list   = new net.minecraft.nbt.ListTag();
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            for (int i = 0; i < saved.length; i++) {
                if (saved[i] == null || saved[i].isEmpty()) continue;
                com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> result =
                    ItemStack.CODEC.encodeStart(ops, saved[i]);
                // Stacks the codec cannot encode are skipped without logging, so they are missing
                // from the file.
                if (result.result().isEmpty()) continue;
                net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
                entry.putInt("Slot", i);
                entry.put("Item", result.result().get());
                list.add(entry);
            }
            root.put("items", list);
            // The original array length is stored so the loader can rebuild an array of the same
            // size.
            root.putInt("size", saved.length);
            java.nio.file.Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat");
            java.nio.file.Files.createDirectories(f.getParent());
            // Written uncompressed, unlike the backup file, so it must be read with NbtIo.read as
            // loadLabyrinthInvFromDisk does.
            net.minecraft.nbt.NbtIo.write(root, f);
            LOGGER.info("[PeldaLin] Inventario labyrinth persistito su disco ({} item).", list.size());
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Impossibile persistere inventario labyrinth: {}", e.getMessage());
        }
    }

    /** Loads the persisted labyrinth inventory from disk. Returns null if file missing or unreadable. */
    private static ItemStack[] loadLabyrinthInvFromDisk(MinecraftServer server) {
        try {
            java.nio.file.Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat");
            if (!java.nio.file.Files.exists(f)) return null;
            net.minecraft.nbt.CompoundTag root = net.minecraft.nbt.NbtIo.read(f);
            if (root == null) return null;
            // Falls back to 46 entries when the file carries no size value.
            int size = root.contains("size") ? root.getInt("size") : 46;
            ItemStack[] stacks = new ItemStack[size];
            // Every slot starts as EMPTY, so slots without an entry and stacks that fail to parse
            // both end up empty rather than null.
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
            // Type 10 is the NBT compound tag id, so only compound entries are returned from the
            // list.
            net.minecraft.nbt.ListTag list = root.getList("items", 10);
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
                int slot = entry.getInt("Slot");
                // Entries with an out-of-range slot or without an Item tag are skipped.
                if (slot < 0 || slot >= stacks.length || !entry.contains("Item")) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, entry.get("Item")).result()
                    .orElse(ItemStack.EMPTY);
            }
            // The logged number is the count of stored entries, not the array size.
            LOGGER.info("[PeldaLin] Inventario labyrinth caricato da disco ({} slot).", list.size());
            return stacks;
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Impossibile caricare inventario labyrinth da disco: {}", e.getMessage());
            return null;
        }
    }

    /** Deletes the labyrinth persist file. */
    private static void deleteLabyrinthInvFile() {
        try {
            // A missing file is not an error, and any other failure is silently ignored.
            java.nio.file.Files.deleteIfExists(
                FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat"));
        } catch (Exception ignored) {}
    }

    // ── Parkour heart bonus ────────────────────────────────────────────────────
    /** Replaces the parkour max-health modifier with the given amount and heals the player to full. */
    private static void addParkourHearts(ServerPlayer player, double bonus, String reason) {
        // Returns without change when the player has no max-health attribute.
        AttributeInstance mh = player.getAttribute(Attributes.MAX_HEALTH);
        if (mh == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("peldalin", "parkour_hearts");
        // Removing the modifier by its fixed id before adding it again makes each call replace the
        // bonus instead of adding to it.
        mh.removeModifier(id);
        AttributeModifier mod = new AttributeModifier(id, bonus,
            AttributeModifier.Operation.ADD_VALUE);
        mh.addOrReplacePermanentModifier(mod);
        // Health is then set to the new maximum; with a base of 20 and a bonus of 4.0, max health
        // becomes 24 and the player is healed to 24.
        player.setHealth(player.getMaxHealth());
    }

    /*
     * Builds and tears down the arenas for three minigame events (elytra rings, color run and memory)
     * and hands out rewards or penalties when a player finishes. Per-player progress and a snapshot to
     * restore are kept in EventPlayerState records, in two maps keyed by UUID. Each end method follows
     * the same order. It clears the placed blocks and sets a five-second global lockout. It then
     * restores the player, and only if no player is left does it reset the shared event flags and
     * block sets. Last, it applies the reward. Rewards share static counters such as skipCharges and
     * the keep-inventory window. Timed max-health penalties are removed five minutes later by a daemon
     * thread that passes the work back to the server thread through server.execute.
     *
     * The mod id "peldalin" is also the namespace used below for the attribute modifier ids.
     */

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
            MinecraftServer server, String reason, long nowMs, EventPlayerState s) {
        // The scores are zeroed before the lives check. A final failure therefore reaches
        // endElytra with score 0, which selects the max-health penalty in applyElytraReward.
        s.score2 = 0;
        s.score  = 0;
        // 3s di timer dopo reset (msTimers[1])
        s.msTimers[1] = nowMs + 3000L;
        // 5s cooldown dopo reset (msTimers[0])
        s.msTimers[0] = nowMs + 5000L;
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
                // The server tick removes it from whoever is online then, so a relog or a respawn
                // does not matter, and savePersist keeps the time left across a restart.
                elytraPenaltyExpiry = tickTimeMs + 300_000L;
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

        // An effectively-final copy of prize is needed because the lambda below captures it.
        String fp = prize;
        server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§b[Elytra] §f"
                        + player.getName().getString() + " §eha completato §b"
                        + score + "§e/10 anelli! Premio: " + fp)));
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
                // Same timed removal as the elytra penalty, at its own expiry.
                colorRunPenaltyExpiry = tickTimeMs + 300_000L;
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

        // Effectively-final copy of prize for the broadcast lambda.
        String fp = prize;
        server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§6[Color Run] §f"
                        + player.getName().getString() + " §eha finito con §f"
                        + mistakes + "§e/20 errori! " + fp)));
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

    /*
     * Runs two server-side minigames from shared static state. The first is a memory game on four 3x3
     * wool platforms that light up as glowstone. getMemoryPlatformIndex reads which platform a player
     * stands on. A wrong step goes through loseMemoryLife, and losing the last life calls endMemory,
     * which restores the player, removes the arena once no participant is left, and grants a reward
     * tiered by the best round. The second is a maze: generateMaze builds a bitmask grid of cell
     * openings and buildLabyrinth turns labyrinthGrid into blocks, so a grid of MAZE_ROWS by MAZE_COLS
     * must be in place before building.
     */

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
    private static void loseMemoryLife(ServerPlayer pp, ServerLevel memWorld, MinecraftServer server, long nowTick,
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
            memoryNextActionTick = (int) nowTick + 40;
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
            // The worn diamond pieces are swapped for enchanted ones; a worn netherite piece stays
            // on and its enchanted diamond counterpart goes to the inventory.
            equipOrGive(player, EquipmentSlot.HEAD,
                    makeEnchantedItem("{id:\"minecraft:diamond_helmet\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            equipOrGive(player, EquipmentSlot.CHEST,
                    makeEnchantedItem("{id:\"minecraft:diamond_chestplate\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            equipOrGive(player, EquipmentSlot.LEGS,
                    makeEnchantedItem("{id:\"minecraft:diamond_leggings\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}",
                    server));
            equipOrGive(player, EquipmentSlot.FEET,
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

    // Indossa il premio nello slot vuoto o al posto dello stesso pezzo; un pezzo diverso resta
    // addosso e il premio va nell'inventario, come nel ramo pieno di giveArmorOrAlternative
    private static void equipOrGive(ServerPlayer player, EquipmentSlot slot, ItemStack reward) {
        ItemStack worn = player.getItemBySlot(slot);
        if (worn.isEmpty() || worn.is(reward.getItem())) player.setItemSlot(slot, reward);
        else giveOrDrop(player, reward);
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
                int wx = MAZE_OX + bx;
                int wz = MAZE_OZ + bz;
                var floorPos = new BlockPos(wx, MAZE_FLOOR_Y, wz);
                // Every position gets a floor at Y 64, passages included, so the maze has no
                // holes.
                world.setBlock(floorPos, floorBlock, 3);
                labyrinthAllBlocks.add(floorPos);
                if (!passage[bz][bx]) {
                    for (int y = 65; y <= MAZE_WALL_TOP; y++) {
                        var wallPos = new BlockPos(wx, y, wz);
                        world.setBlock(wallPos, wallBlock, 3);
                        labyrinthAllBlocks.add(wallPos);
                    }
                } else {
                    // Passage columns are cleared to air up to Y 67, which also removes walls left
                    // from an earlier layout at the same spot. These air blocks are not recorded
                    // in labyrinthAllBlocks.
                    for (int y = 65; y <= MAZE_WALL_TOP; y++)
                        world.setBlock(new BlockPos(wx, y, wz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Punto di uscita — oro + faro glowstone
        int ex = MAZE_OX + MAZE_END_X;
        int ez = MAZE_OZ + MAZE_END_Z;
        var exitFloor = new BlockPos(ex, MAZE_FLOOR_Y, ez);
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
        var startFloor = new BlockPos(1, MAZE_FLOOR_Y, 1);
        world.setBlock(startFloor, emeraldBlock, 3);
        labyrinthAllBlocks.add(startFloor);
        for (int y = 68; y <= 70; y++) {
            var startBeacon = new BlockPos(1, y, 1);
            world.setBlock(startBeacon, seaLanternBlock, 3);
            labyrinthAllBlocks.add(startBeacon);
        }
    }

    /*
     * Keeps server-wide state for timed events and handles how a labyrinth run ends and how the
     * dodgeball arena is built. That state is a skip-charge counter, a post-event lockout time, the
     * labyrinth's active flag, deadline tick and difficulty, the sets of placed blocks, and a map of
     * tracked labyrinth players. endLabyrinth runs once per player when that player exits or runs out
     * of time. It restores the player, removes the maze once no tracked player is left, then picks a
     * reward or penalty from the difficulty and the ticks left before the deadline. buildDodgeball
     * lays a floor and records every placed position, and spawnDodgeballArrow fires arrows at a player
     * from a ring around the arena.
     */

    /**
     * Finishes the run for one player. won selects a reward and !won selects a timeout outcome,
     * and the size of the reward depends on how many ticks were left before labyrinthEndTick.
     */
    private static void endLabyrinth(MinecraftServer server, ServerPlayer player, boolean won) {
        // The lockout is set before anything else, so it applies even if a later step throws.
        postEventLockout = tickTimeMs + 5_000L;

        // Effects are cleared before the restore, so potion effects from inside the maze are not
        // carried out with the player.
        player.removeAllEffects();
        restorePlayerFromEvent(player, labyrinthPlayers, server);

        // The maze is torn down only when the map is empty at this point, so the blocks stay in
        // place while any other tracked player is still inside.
        if (labyrinthPlayers.isEmpty()) {
            labyrinthActive = false;
            // Direct block cleanup
            net.minecraft.server.level.ServerLevel labWorldClean = server.getLevel(LabyrinthDimension.WORLD_KEY);
            // If the labyrinth dimension is not loaded, no blocks are reset, but the set is still
            // cleared below, so those positions are no longer tracked.
            if (labWorldClean != null) {
                // Flag 3 both notifies neighbouring blocks and sends the change to clients, so
                // players see the walls disappear.
                for (net.minecraft.core.BlockPos pos : labyrinthAllBlocks)
                    labWorldClean.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            labyrinthAllBlocks.clear();
            labyrinthGrid = null;
            // The saved-inventory file is removed only together with the rest of the maze
            // teardown, once no tracked player is left.
            deleteLabyrinthInvFile();
        }

        // Measured after the teardown. For example, with endTick 10000 at tick 7000 the result is
        // 3000 ticks (2.5 minutes); on Medio that fails the >3600 test, passes >1200 and earns +1
        // skip.
        int ticksRemaining = labyrinthEndTick - server.getTickCount();
        String pname = player.getName().getString();
        String diffName = MAZE_DIFF_NAMES[labyrinthDifficulty];

        // ── FACILE ───────────────────────────────────────────────────────────
        if (won && labyrinthDifficulty == 0) {
            // 2400 ticks is two minutes. Exactly 2400 counts as "per un pelo", because the test is
            // strict.
            if (ticksRemaining > 2400) {
                // >2 min → +1 Skip + vita + fame piene
                skipCharges++;
                // Health, food and saturation are each set to full; this step is repeated in every
                // winning branch.
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                // The timing packet (fade in 5, stay 70, fade out 20 ticks) is sent before the
                // title and subtitle text it governs.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l✅ USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fVita + fame piene · +1 skip")));
                // Broadcast to every online player, not only to the player who finished.
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§a[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! +1 skip + vita piena.")));
                // The log records the raw tick count, so the chosen bracket can be checked against
                // the thresholds.
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            } else {
                // Per un pelo → vita + fame piene
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo. Vita e fame piene.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " vita+fame");
            }
        // ── MEDIO ────────────────────────────────────────────────────────────
        } else if (won && labyrinthDifficulty == 1) {
            // Medio has three brackets: above 3600 ticks (three minutes), above 1200, and anything
            // at or below 1200.
            if (ticksRemaining > 3600) {
                // >3 min → Diamond armor + 2 skip
                giveArmorOrAlternative(player, 2, server);
                // Adds two charges to the server-wide counter, not to a per-player value.
                skipCharges += 2;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§b§l🏆 OTTIMO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fArmatura diamond · +2 skip · vita piena")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§b[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Armatura diamond + 2 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " diamond+skip2");
            } else if (ticksRemaining > 1200) {
                // 1-3 min → +1 Skip + vita piena
                skipCharges++;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l👍 BENE!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§f+1 skip · vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§e[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! +1 skip + vita piena.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            } else {
                // Per un pelo < 1 min → vita + fame piene
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo. Vita e fame piene.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " vita+fame");
            }
        // ── DIFFICILE ────────────────────────────────────────────────────────
        } else if (won) {
            // 4800 ticks is four minutes. The brackets below fall through at 2400 and 1200.
            if (ticksRemaining > 4800) {
                // >4 min → Netherite enchantato + spada + piccone + KeepInv 1h + 5 skip + 16 ingot + vita piena
                equipOrGive(player, EquipmentSlot.HEAD,   makeEnchantedItem("{id:\"minecraft:netherite_helmet\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                equipOrGive(player, EquipmentSlot.CHEST,  makeEnchantedItem("{id:\"minecraft:netherite_chestplate\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                equipOrGive(player, EquipmentSlot.LEGS,   makeEnchantedItem("{id:\"minecraft:netherite_leggings\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                equipOrGive(player, EquipmentSlot.FEET,   makeEnchantedItem("{id:\"minecraft:netherite_boots\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                // Weapons and tools go into the general inventory, not an equipment slot.
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:netherite_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":5,\"minecraft:looting\":3,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:netherite_pickaxe\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:efficiency\":5,\"minecraft:fortune\":3,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                ItemStack ingots = new ItemStack(Items.NETHERITE_INGOT, 16);
                player.getInventory().add(ingots);
                // 3_600_000 ms is one hour; the other brackets pass 1_800_000 (30 minutes) and
                // 900_000 (15 minutes).
                addKeepInventory(3_600_000L, server);
                skipCharges += 5;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                // The stay time is 80 ticks instead of 70, so the longer jackpot subtitle stays on
                // screen longer.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 80, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§6§l★ JACKPOT ASSOLUTO! ★")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fNetherite · Spada · Piccone · KeepInv §e1h §f· §d+5 skip §f· §716 ingot")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§6§l[🗺 Labyrinth] §f" + pname + " §eha DOMINATO il " + diffName + "§e! JACKPOT: netherite completo + KeepInv 1h + 5 skip + 16 ingot!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " JACKPOT netherite+spada+piccone+KeepInv1h+skip5+16ingot");
            } else if (ticksRemaining > 2400) {
                // 2-4 min → Netherite armor + diamond sword + KeepInv 30min + 3 skip + vita piena
                giveArmorOrAlternative(player, 3, server);
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":4,\"minecraft:looting\":2,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                addKeepInventory(1_800_000L, server);
                skipCharges += 3;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§b§l🏆 ECCELLENTE!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fNetherite · Spada diamond · KeepInv §e30min §f· §d+3 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§b[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Netherite + spada + KeepInv 30min + 3 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " netherite+spada+KeepInv30+skip3");
            } else if (ticksRemaining > 1200) {
                // 1-2 min → Diamond armor + KeepInv 15min + 2 skip + vita piena
                giveArmorOrAlternative(player, 2, server);
                // Keep-inventory time is granted through a server-wide helper, not stored on the
                // player.
                addKeepInventory(900_000L, server);
                skipCharges += 2;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l✅ BRAVISSIMO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fArmatura diamond · KeepInv §e15min §f· §d+2 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§e[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Diamond + KeepInv 15min + 2 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " diamond+KeepInv15+skip2");
            } else {
                // Per un pelo < 1 min → +1 skip + vita piena
                skipCharges += 1;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene · §d+1 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo! +1 skip + vita piena.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            }
        // ── LOSS PER TIMEOUT ─────────────────────────────────────────────────
        } else {
            // One fixed id is used to add, detect and later remove the penalty, so only one such
            // modifier can exist on a player.
            net.minecraft.resources.ResourceLocation penId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "labyrinth_penalty");
            if (labyrinthDifficulty == 0) {
                // Facile → nessuna penalità
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l⌛ TEMPO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Era facile... riprova!")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7non ha trovato l'uscita nel " + diffName + "§7. Nessuna penalità.")));
                logEvent("FINE labyrinth: TIMEOUT " + diffName + " (no penalità)");
            } else {
                // The max-health attribute counts half-hearts, so -6.0 is three hearts (Medio) and
                // -10.0 is five hearts (Difficile).
                double penHp = labyrinthDifficulty == 1 ? -6.0 : -10.0;
                String penMsg = labyrinthDifficulty == 1 ? "−3♥ per 5 minuti" : "−5♥ per 5 minuti";
                net.minecraft.world.entity.ai.attributes.AttributeModifier penalty =
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(penId, penHp,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                // If a penalty with this id is already present, nothing is added and no new timer
                // starts, so repeated timeouts do not stack or extend it.
                if (attr != null && !attr.hasModifier(penId)) {
                    // A permanent modifier is saved with the player, so it persists until the
                    // server tick removes it at the expiry; savePersist keeps the time left.
                    attr.addOrReplacePermanentModifier(penalty);
                    // Remove the max-health penalty after 5 minutes
                    labyrinthPenaltyExpiry = tickTimeMs + 300_000L;
                }
                // The penalty titles are shown even when the modifier was not re-added because one
                // was already active.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§c§l⌛ TEMPO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Non ce l'hai fatta... §c" + penMsg)));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§c[🗺 Labyrinth] §f" + pname + " §cnon ha trovato l'uscita nel " + diffName + "§c! " + penMsg + ".")));
                logEvent("FINE labyrinth: TIMEOUT " + diffName + " penalità=" + penMsg);
            }
        }
    }

    // ── DODGEBALL BUILD ───────────────────────────────────────────────────────
    private static void buildDodgeball(net.minecraft.server.level.ServerLevel world) {
        // Cleared first, so the set holds only the positions from this build.
        dodgeballAllBlocks.clear();
        // Fixed floor height; the arrow spawn height of 65 or a little more sits just above it.
        int floorY = 64;
        // Covers x and z from -8 to 8 inclusive, so the floor is 17 by 17 = 289 smooth stone
        // blocks around the world origin.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, floorY, z);
                world.setBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                dodgeballAllBlocks.add(pos);
            }
        // The bedrock under the centre is not added to dodgeballAllBlocks, so anything that clears
        // from that set leaves it in place.
        world.setBlock(new net.minecraft.core.BlockPos(0, floorY - 1, 0), Blocks.BEDROCK.defaultBlockState(), 3);
    }

    /**
     * Picks a random point on a circle of radius 14 around x=0, z=0 and launches an arrow toward a
     * jittered point near the player's chest.
     */
    private static void spawnDodgeballArrow(net.minecraft.server.level.ServerLevel world, ServerPlayer player) {
        // A new Random is created on each call; each arrow's path is independent of the ones
        // before.
        java.util.Random rand = new java.util.Random();
        double angle = rand.nextDouble() * Math.PI * 2;
        // With an angle of 0, fromX is 0 and fromZ is 14, so the arrow starts due +z of the
        // centre, outside the 17-wide floor.
        double fromX = Math.sin(angle) * 14;
        double fromZ = Math.cos(angle) * 14;
        double fromY = 65 + rand.nextDouble() * 0.5;
        // The target moves up to ±1.25 blocks on x and z and up to ±0.25 on y around the player's
        // feet plus 1.0, so not every arrow lands.
        double toX = player.getX() + (rand.nextDouble() - 0.5) * 2.5;
        double toY = player.getY() + 1.0 + (rand.nextDouble() - 0.5) * 0.5;
        double toZ = player.getZ() + (rand.nextDouble() - 0.5) * 2.5;
        // Example: start (0, 65, 14) and player at (0, 64, 0) with no jitter give d = (0, 0, -14)
        // and len 14, so the velocity is (0, 0, -1.8).
        double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Guards the division below when the start and target points coincide; in that case no
        // arrow is spawned.
        if (len < 0.001) return;
        // The speed is in blocks per tick and is applied to the unit direction vector.
        float speed = 1.8f;
        net.minecraft.world.entity.projectile.Arrow arrow =
                net.minecraft.world.entity.EntityType.ARROW.create(world);
        if (arrow == null) return;
        // Yaw and pitch are left at 0; only the velocity set next decides which way it flies.
        arrow.moveTo(fromX, fromY, fromZ, 0, 0);
        arrow.setDeltaMovement((dx/len)*speed, (dy/len)*speed, (dz/len)*speed);
        // Base damage is 2.0; the damage dealt on a hit also depends on the arrow's speed.
        arrow.setBaseDamage(2.0);
        // No shooter is set, so the arrow is not attributed to any entity.
        world.addFreshEntity(arrow);
    }

    /*
     * Runs timed minigames for every online player and ends each one per player with tiered rewards or
     * penalties. These are a dodgeball round, a falling-objects platform round and a bow target round
     * called snipe. A schedule method only queues a trigger name while its game is inactive, and the
     * matching Internal method does the actual start. That start records every online player's state
     * into a per-game map, teleports them to a dedicated level, builds a 13×13 platform once and sets
     * the start, end and next-spawn ticks. The end methods restore one player at a time and tear the
     * arena down only when that game's map is empty. Results feed the shared skipCharges counter and
     * postEventLockout.
     */

    /**
     * Ends dodgeball for one player. survived selects the full-win branch, and otherwise the
     * elapsed seconds pick one of three tiers. Shared arena cleanup happens only when this player
     * was the last participant.
     */
    static void endDodgeball(MinecraftServer server, ServerPlayer player, ServerLevel dbWorld, boolean survived) {
        // Returns early only when the game is already off and nobody is left to restore, so a
        // repeated call after full cleanup does nothing.
        if (!dodgeballActive && dodgeballPlayers.isEmpty()) return;
        logEvent("FINE dodgeball [" + player.getName().getString() + "]: survived=" + survived);
        // The lockout and effect removal come before the restore, so they apply to every ending
        // player, not only the last.
        postEventLockout = tickTimeMs + 5000;
        player.removeAllEffects();
        restorePlayerFromEvent(player, dodgeballPlayers, server);
        // Checked after this player is restored, so the block and arrow cleanup runs once, for the
        // final participant.
        if (dodgeballPlayers.isEmpty()) {
            dodgeballActive = false;
            if (dbWorld != null) {
                for (net.minecraft.core.BlockPos pos : dodgeballAllBlocks) {
                    dbWorld.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                // The centre support block under the platform is cleared separately, because it is
                // placed apart from the platform blocks.
                dbWorld.setBlock(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                // The box spans the full horizontal world border range and Y −512..512, so every
                // arrow in the dodgeball level is discarded, including ones that hit nothing.
                dbWorld.getEntitiesOfClass(net.minecraft.world.entity.projectile.Arrow.class,
                    new net.minecraft.world.phys.AABB(-30_000_000, -512, -30_000_000, 30_000_000, 512, 30_000_000), e -> true)
                    .forEach(net.minecraft.world.entity.Entity::discard);
            }
            dodgeballAllBlocks.clear();
        }

        // Clamped at zero in case the start tick lies ahead of the server tick. Integer division
        // then floors the seconds: 799 ticks gives 39 s, which lands in the middle tier.
        int ticksSurvived = Math.max(0, server.getTickCount() - dodgeballStartTick);
        int secsSurvived  = ticksSurvived / 20;

        if (!survived) {
            // Under 20 s costs −4 max health (two hearts). From 20 to 39 s gives a full heal and
            // feed. From 40 s it also gives a skip and buffs.
            if (secsSurvived < 20) {
                net.minecraft.resources.ResourceLocation penId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "dodgeball_penalty");
                net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(penId, -4.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                // The id check stops a second penalty from stacking while one is active. A
                // transient modifier is not saved with the player.
                if (attr != null && !attr.hasModifier(penId)) {
                    attr.addTransientModifier(modifier);
                    // Clamps current health to the new, lower maximum.
                    player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                    // The server tick removes the penalty after 3 minutes, from every online
                    // player at once; a later elimination moves that expiry on, so no player's
                    // penalty ends before its 3 minutes.
                    dodgeballPenaltyExpiry = tickTimeMs + 3 * 60 * 1000L;
                }
                // Title timings are fade-in, stay and fade-out in ticks: 5, 60, 20 is ¼ s, 3 s and
                // 1 s.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c💀 ELIMINATO")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Troppo lento! −2♥ per 3 minuti")));
                addMessage("§c[Dodgeball] Eliminato dopo §f" + secsSurvived + "s§c. Penalità −2♥ per 3 minuti.");
            } else if (secsSurvived < 40) {
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0f);
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e💫 QUASI!")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Sopravvissuto §f" + secsSurvived + "s §7— vita e fame piene")));
                addMessage("§e[Dodgeball] Sopravvissuto §f" + secsSurvived + "s§e. Vita e fame ripristinate.");
            } else {
                // 40s o più
                skipCharges++;
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0f);
                // Durations in ticks: 6000 is 5 min of Slow Falling, 3600 is 3 min of Speed and
                // 2400 is 2 min of Resistance, all at amplifier 0 (level I), matching the
                // subtitle.
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6000, 0, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600, 0, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 0, false, true));
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a👏 OTTIMO")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7" + secsSurvived + "s · §f+1 skip · §bSlow Fall 5m · §aSpeed 1 3m · §6Resist 2m")));
                addMessage("§a[Dodgeball] Sopravvissuto §f" + secsSurvived + "s§a! +1 skip · Slow Falling 5min · Speed I 3min · Resistance I 2min.");
            }

        } else {
            // 20 * 60 * 1000 = 1,200,000, the 20 minutes of KeepInventory announced below; the win
            // also grants two skip charges.
            addKeepInventory(20 * 60 * 1000L, server);
            skipCharges += 2;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⭐ VITTORIA!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§a60 secondi sopravvissuti! §f+2 skip · KeepInv 20min")));
            addMessage("§6[Dodgeball] ⭐ VITTORIA! §f60 secondi sopravvissuti! +2 skip · KeepInventory 20 minuti!");
        }
        logEvent("FINE dodgeball: survived=" + survived + " secs=" + secsSurvived);
    }

    /**
     * Lays the falling-objects floor from x,z −6..6 at Y=64, which is 169 blocks, then puts
     * bedrock at (0,63,0) below the centre. Flag 3 makes each change update neighbours and reach
     * clients. It also resets the indicator map so a new round starts with none.
     */
    private static void buildFallingObj(ServerLevel world) {
        fallingObjIndicators.clear();
        // Arena: piattaforma 13×13 a Y=64, centrata a (0,64,0)
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, 64, z);
                world.setBlock(pos, net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        // Bedrock sotto il centro
        world.setBlock(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
    }
    /**
     * Queues the trigger only while no round is running, so triggers during a round are dropped.
     * Nothing starts here.
     */
    static void scheduleFallingObj(String trigger) {
        if (!fallingObjActive) pendingFallingObj.add(trigger);
    }

    /**
     * Starts falling objects for everyone online. It does nothing when there is no server or no
     * player, and logs and stops if the dimension cannot be obtained.
     */
    static void scheduleFallingObjInternal(String trigger, MinecraftServer server) {
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        ServerLevel foWorldInit = FallingObjDimension.getOrCreate(server);
        if (foWorldInit == null) { LOGGER.error("[PeldaLin] FallingObjDimension null."); return; }
        // Participant, timer, score and pending state are all reset before active becomes true, so
        // an end call can never see values left over from the previous round.
        fallingObjPlayers.clear();
        fallingObjStartTick     = server.getTickCount() + 40;
        fallingObjEndTick       = fallingObjStartTick + 900; // 45 secondi
        fallingObjScore         = 0;
        fallingObjNextSpawnTick = fallingObjStartTick + 20;
        fallingObjPending.clear();
        fallingObjActive        = true;

        // The platform is built after the first teleport and only once, so every later player
        // lands on a floor that is already built.
        boolean builtFO = false; // costruisce la piattaforma una sola volta
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            savePlayerToEvent(player, fallingObjPlayers);
            // Each player lands at the platform centre one block above the floor (Y=65), with zero
            // yaw and pitch and no relative flags.
            player.teleportTo(foWorldInit, 0.5, 65, 0.5, java.util.Set.of(), 0, 0);
            if (!builtFO) { buildFallingObj(foWorldInit); builtFO = true; }
            player.removeAllEffects();
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⬇ FALLING OBJECTS")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§eCamminaci sopra! §cEvita il rosso!")));
        }
        addMessage("§6[" + trigger + "] §fFalling Objects avviato! §745 secondi — raccogli i blocchi d'oro, evita il magma!");
        logEvent("START fallingobj: trigger=" + trigger);
    }

    /**
     * Ends falling objects for one player. The shared score is read first and picks the reward
     * tier for this player, and the platform is removed only if this was the last participant.
     */
    static void endFallingObj(MinecraftServer server, ServerPlayer player, ServerLevel foWorld) {
        if (!fallingObjActive && fallingObjPlayers.isEmpty()) return;
        int score = fallingObjScore;
        logEvent("FINE fallingobj [" + player.getName().getString() + "]: score=" + score);
        postEventLockout = tickTimeMs + 5000;
        player.removeAllEffects();
        restorePlayerFromEvent(player, fallingObjPlayers, server);

        // Clears exactly the 13×13 floor and centre block that buildFallingObj placed, then drops
        // the indicators and pending spawns.
        if (fallingObjPlayers.isEmpty()) {
            fallingObjActive = false;
            if (foWorld != null) {
                for (int x = -6; x <= 6; x++)
                    for (int z = -6; z <= 6; z++)
                        foWorld.setBlock(new net.minecraft.core.BlockPos(x, 64, z),
                            net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                foWorld.setBlock(new net.minecraft.core.BlockPos(0, 63, 0),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
            fallingObjIndicators.clear();
            fallingObjPending.clear();
        }

        // Inclusive tiers: 0–4 gets nothing and 5–9 a heal. 10–15 adds a skip, 16–22 adds five
        // diamonds, and 23 or more gives two skips and 10 minutes of KeepInventory. For example, a
        // score of 16 fails the ≤15 test and gets diamonds.
        if (score <= 4) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c😅 DISASTROSO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Solo §f" + score + " §7blocchi... ci riprovi?")));
            addMessage("§c[FallingObjects] Score: §f" + score + "§c. Nessun premio.");
        } else if (score <= 9) {
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e😐 MEDIOCRE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi — vita e fame piene")));
            addMessage("§e[FallingObjects] Score: §f" + score + "§e. Vita e fame ripristinate.");
        } else if (score <= 15) {
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a👍 BRAVO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+1 skip · §avita piena")));
            addMessage("§a[FallingObjects] Score: §f" + score + "§a. +1 skip + vita piena!");
        } else if (score <= 22) {
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            net.minecraft.world.item.ItemStack diamonds = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND, 5);
            // If the inventory cannot take the whole stack, the stack is dropped at the player
            // instead of being lost.
            if (!player.getInventory().add(diamonds)) player.drop(diamonds, false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§b💎 OTTIMO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+1 skip · §b5 diamanti")));
            addMessage("§b[FallingObjects] Score: §f" + score + "§b. +1 skip + 5 diamanti!");
        } else {
            skipCharges += 2;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            // 10 * 60 * 1000 = 600,000, the 10 minutes given in the title.
            addKeepInventory(10 * 60 * 1000L, server);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⭐ LEGGENDARIO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+2 skip · §6KeepInv 10min")));
            addMessage("§6[FallingObjects] ⭐ LEGGENDARIO! Score: §f" + score + "§6! +2 skip + KeepInventory 10 min!");
        }
        logEvent("FINE fallingobj: score=" + score);
    }

    /**
     * Builds the same 13×13 stone floor and bedrock centre as the falling-objects arena, in the
     * snipe level.
     */
    private static void buildSnipe(ServerLevel world) {
        // 13×13 floor at Y=64
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                world.setBlock(new net.minecraft.core.BlockPos(x, SNIPE_FLOOR_Y, z),
                    net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        world.setBlock(new net.minecraft.core.BlockPos(0, 63, 0),
            net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
    }

    /**
     * Spawns one floating armor-stand target and records its expiry tick in snipeTargets.
     */
    private static void spawnSnipeTarget(ServerLevel world, int expireTick) {
        java.util.Random r = new java.util.Random();
        // Random position in air: radius 6–16, height Y=66–74
        double ang  = r.nextDouble() * 2 * Math.PI;
        double dist = 6 + r.nextDouble() * 10;
        double tx   = Math.cos(ang) * dist;
        double tz   = Math.sin(ang) * dist;
        double ty   = 66 + r.nextDouble() * 8;

        net.minecraft.world.entity.decoration.ArmorStand stand =
            net.minecraft.world.entity.EntityType.ARMOR_STAND.create(world);
        // If the entity cannot be created, the method returns before any tracking or sound.
        if (stand == null) return;
        stand.moveTo(tx, ty, tz, r.nextFloat() * 360f, 0);
        // No gravity keeps the target hovering where it spawned. The stand stays damageable so
        // arrows can hit it.
        stand.setNoGravity(true);
        stand.setInvulnerable(false);
        stand.setCustomName(Component.literal("§e🎯"));
        stand.setCustomNameVisible(true);
        // Glowing lasts 200 ticks (10 s) with no particles, so the target can be seen from a
        // distance.
        stand.addEffect(new MobEffectInstance(MobEffects.GLOWING, 10 * 20, 0, false, false));
        world.addFreshEntity(stand);
        snipeTargets.put(stand.getUUID(), expireTick);
        // A null player plays the sound to everyone nearby. The high pitch (1.6) gives an audible
        // cue where the target appeared.
        world.playSound(null, tx, ty, tz,
            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
            net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
    }

    /**
     * Like scheduleFallingObj, this only queues while snipe is inactive, and it never starts the
     * round itself.
     */
    static void scheduleSnipe(String trigger) {
        if (!snipeActive) pendingSnipe.add(trigger);
    }
    /**
     * Starts snipe for everyone online. It bails out with no players or no dimension, resets
     * targets, score and misses, then teleports, builds once and equips each player.
     */
    static void scheduleSnipeInternal(String trigger, MinecraftServer server) {
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        ServerLevel snWorldInit = SnipeDimension.getOrCreate(server);
        if (snWorldInit == null) { LOGGER.error("[PeldaLin] SnipeDimension null."); return; }
        snipePlayers.clear();
        snipeTargets.clear();
        snipeStartTick     = server.getTickCount() + 40;
        snipeEndTick       = snipeStartTick + 1200; // 60 seconds
        snipeScore         = 0;
        snipeMissed        = 0;
        // The first target is due at the start tick itself, with no extra delay.
        snipeNextSpawnTick = snipeStartTick;
        snipeActive        = true;

        boolean built = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            savePlayerToEvent(player, snipePlayers);
            player.teleportTo(snWorldInit, 0.5, 65, 0.5, Set.of(), 0, 0);
            if (!built) { buildSnipe(snWorldInit); built = true; }
            player.removeAllEffects();
            // Give enchanted bow (Power V, Infinity I) + 1 arrow
            net.minecraft.world.item.ItemStack bow = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW);
            makeSnipeBow(bow, server);
            if (!player.getInventory().add(bow)) player.drop(bow, false);
            // Exactly one arrow is given: Infinity lets a bow fire while at least one arrow is
            // held, without using it up.
            if (!player.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW, 1)))
                player.drop(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW, 1), false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e🎯 SNIPE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§fColpisci i bersagli! §660 secondi")));
        }
        addMessage("§e[" + trigger + "] §f🎯 SNIPE avviato! §760 secondi — colpisci più bersagli che puoi con l'arco!");
        logEvent("START snipe: trigger=" + trigger);
    }

    private static void makeSnipeBow(net.minecraft.world.item.ItemStack bow, MinecraftServer server) {
        try {
            net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> reg =
                server.registryAccess().registries()
                    .filter(e -> e.key().equals(net.minecraft.core.registries.Registries.ENCHANTMENT))
                    .map(e -> (net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment>)
                              (net.minecraft.core.Registry<?>) e.value())
                    .findFirst().orElse(null);
            if (reg == null) return;
            reg.getHolder(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENCHANTMENT,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("infinity")))
               .ifPresent(h -> bow.enchant(h, 1));
            reg.getHolder(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENCHANTMENT,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("power")))
               .ifPresent(h -> bow.enchant(h, 5));
        } catch (Exception ignored) {}
    }

    /*
     * Holds the server-wide static state for several minigames and implements three of them. endSnipe
     * closes the snipe event for one player, sets a post-event lockout from tickTimeMs, tears down
     * targets and platform once no player is left, and pays a reward chosen by score. onBlockBreak,
     * with findNearbyBlocks and addNeighbors, flood-fills face-connected blocks of the broken type and
     * destroys up to blockMultiplier of them. buildMinefield rebuilds a closed arena and records a
     * random set of TNT positions. All state lives in static volatile, atomic or concurrent fields, so
     * every instance and caller shares it.
     */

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
                    snWorld.setBlock(new BlockPos(x, SNIPE_FLOOR_Y, z), Blocks.AIR.defaultBlockState(), 3);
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
        int searchRadius = SEARCH_RADIUS;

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

    /*
     * Holds the server-wide state for three minigame events (a minefield crossing, a glass bridge and
     * Simon Says) in static fields and in per-game maps of player state keyed by UUID. The build
     * methods place arena blocks and record their positions in concurrent sets so the blocks can be
     * removed later. The end methods restore the player through restorePlayerFromEvent, set a
     * five-second lockout on new events and tear down the game once its map is empty. They also grant
     * skip charges, health, food or KeepInventory, or apply a max-health penalty whose expiry is
     * stored as a millisecond timestamp based on tickTimeMs. nextSimonRound must run before
     * checkSimonCommand, because it sets the command, target item and jump baseline that the check
     * reads.
     */

    private static void endMinefield(boolean won, MinecraftServer server, ServerPlayer player, ServerLevel mfWorld, EventPlayerState s) {
        // score holds the deaths and phase holds the difficulty (0, 1 or 2); phase indexes
        // diffNames below, so it must stay in that range.
        int deaths = s.score;
        int diff   = s.phase;
        logEvent("FINE minefield [" + player.getName().getString() + "]: won=" + won + " difficoltà=" + diff + " morti=" + deaths);
        player.removeAllEffects();
        // Blocks new events for 5 seconds after this one ends, measured from the last known tick
        // time.
        postEventLockout = tickTimeMs + 5000;
        // Restores and removes the player before the emptiness check below, so the arena is
        // cleared only after the last participant has left.
        restorePlayerFromEvent(player, minefieldPlayers, server);

        if (minefieldPlayers.isEmpty()) {
            minefieldActive = false;
            // Ultimo giocatore uscito: rimuove l'arena
            if (mfWorld != null) {
                for (BlockPos bp : minefieldAllBlocks) {
                    mfWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            minefieldTntPositions.clear();
            minefieldAllBlocks.clear();
        }

        // Indexed by difficulty: 0 easy, 1 medium, 2 brutal.
        String[] diffNames = {"§aFACILE", "§eMEDIO", "§cBRUTALE"};

        // A loss returns early, so no prize is given and the broadcast below only tells of the
        // penalty.
        if (!won) {
            // Tempo scaduto: titolo e penalità
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c💣 TEMPO SCADUTO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§e-3 ♥ per 5 minuti!")));

            // Vita max -6 punti (3 cuori) per 5 minuti
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                var penId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_penalty");
                // The old modifier with the same id is removed first, so repeated losses replace
                // the −6 (three hearts) rather than stacking it.
                attr.removeModifier(penId);
                attr.addOrReplacePermanentModifier(new AttributeModifier(penId, -6.0, AttributeModifier.Operation.ADD_VALUE));
            }
            minefieldPenaltyExpiry = tickTimeMs + 300_000;

            // Annuncio a tutti i giocatori
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§c[Minefield] §f" + player.getName().getString() + " §enon ha attraversato il campo minato in tempo! §c-3♥ per 5 min. 💣")));
            return;
        }

        // ── Premio in base a difficoltà e morti ──
        String prize = "niente";
        // Fewer deaths and higher difficulty give larger prizes; for example difficulty 1 with one
        // death gives +1 skip and full health and food, while difficulty 2 still gives full health
        // with four or more deaths.
        switch (diff) {

            // ── FACILE ──
            case 0 -> {
                // Easy mode gives no skip unless the run is perfect, and three or more deaths give
                // nothing.
                if (deaths == 0) {
                    // PERFETTO: +1 skip, vita e fame piene
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 1) {
                    // 1 morte: vita+fame piene solo
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else if (deaths == 2) {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                } else {
                    prize = "§7niente (prossima volta muori meno!)";
                }
            }

            // ── MEDIO ──
            case 1 -> {
                if (deaths == 0) {
                    // +2 skip, +5 cuori, vita+fame piene, KeepInventory 5min
                    skipCharges += 2;
                    // Bonus: +5 cuori vita massima
                    AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
                    // +10 max health (five hearts) under its own id is applied before setHealth,
                    // so "full health" includes the bonus.
                    if (attr != null) {
                        var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus");
                        attr.removeModifier(bonId);
                        attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                    }
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    // KeepInventory duration in milliseconds: 300_000 is 5 minutes.
                    addKeepInventory(300_000, server);
                    prize = "§b+2 skip§e, §c+5♥§e, vita+fame piene, KeepInventory 5min";
                } else if (deaths == 1) {
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 2) {
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else if (deaths == 3) {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                } else {
                    prize = "§7niente (prossima volta stai più attento!)";
                }
            }

            // ── BRUTALE ──
            case 2 -> {
                // Only a perfect brutal run calls giveArmorOrAlternative, passing 2 for this
                // difficulty, and grants 1_200_000 ms (20 minutes) of KeepInventory.
                if (deaths == 0) {
                    // +3 skip + armatura diamante + KeepInventory 20min
                    skipCharges += 3;
                    giveArmorOrAlternative(player, 2, server);
                    addKeepInventory(1_200_000, server);
                    prize = "§b+3 skip§e, §barmatura diamante§e, KeepInventory 20min";
                } else if (deaths == 1) {
                    skipCharges += 2;
                    // Same +10 max-health bonus as a perfect medium run, but health and food are
                    // not refilled here.
                    AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
                    if (attr != null) {
                        var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus");
                        attr.removeModifier(bonId);
                        attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                    }
                    prize = "§b+2 skip§e, §c+5♥ temporanei";
                } else if (deaths == 2) {
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 3) {
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                }
            }
        }

        // The win title stays 80 ticks, longer than the 60 used for a loss.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 80, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a✅ CAMPO ATTRAVERSATO!")));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
            "§eMorti: §c" + deaths + " §e— Premio: " + prize)));

        // Copied because prize is reassigned above, and a lambda may only capture effectively
        // final locals.
        String fp = prize;
        server.getPlayerList().getPlayers().forEach(p ->
            p.sendSystemMessage(Component.literal(
                "§a[Minefield] §f" + player.getName().getString() + " §eha attraversato il campo minato ("
                + diffNames[diff] + "§e) con §c" + deaths + " §emorte/i! Premio: " + fp)));

        LOGGER.info("[PeldaLin] Minefield terminato: won={}, diff={}, deaths={}, prize={}",
            won, diff, deaths, prize);
    }

    /**
     * Rebuilds the glass bridge around the origin at y=64: a walled start platform, 24 glass pairs
     * and a finish platform with a glowstone marker.
     */
    private static void buildSquidGame(ServerLevel world) {
        // Clearing first makes each build record only its own blocks and its own fragile layout.
        squidgameFragileBlocks.clear();
        squidgameAllBlocks.clear();
        var rng = new java.util.Random();

        // Zona partenza: grande piattaforma (x=-1..3, y=64, z=-1..2)
        for (int x = -1; x <= 3; x++) for (int z = -1; z <= 2; z++) {
            var bp = new BlockPos(x, 64, z);
            world.setBlock(bp, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            squidgameAllBlocks.add(bp);
        }
        // Side walls at x=−1 and x=3 run from z −2 to 3, past the platform at both ends; the next
        // loop adds the back wall at z=−2.
        for (int z = -2; z <= 3; z++) for (int y = 65; y <= 66; y++) {
            var lp = new BlockPos(-1, y, z); world.setBlock(lp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(lp);
            var rp = new BlockPos(3, y, z);  world.setBlock(rp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(rp);
        }
        for (int x = -1; x <= 3; x++) for (int y = 65; y <= 66; y++) {
            var bp = new BlockPos(x, y, -2); world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(bp);
        }

        // Ponte di vetro z=4..50, 24 coppie di blocchi (x=0 e x=2)
        for (int i = 0; i < 24; i++) {
            // Pairs sit at even z from 4 to 50 (i=23 gives 4+46); odd z rows and the x=1 column
            // are left empty, so the player must step across.
            int z = 4 + i * 2;
            // Exactly one block of each pair is marked fragile: true marks x=0, false marks x=2.
            boolean fragileIsLeft = rng.nextBoolean(); // quale lato è fragile in questa coppia?
            for (int x : new int[]{0, 2}) {
                var bp = new BlockPos(x, 64, z);
                world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                squidgameAllBlocks.add(bp);
                // fragile = lato sinistro (x=0) se fragileIsLeft, altrimenti lato destro
                if ((x == 0) == fragileIsLeft) squidgameFragileBlocks.add(bp);
            }
        }

        // Zona arrivo (z=52..55): piattaforma solida + colonna di glowstone
        for (int x = -1; x <= 3; x++) for (int z = 52; z <= 55; z++) {
            // Finish platform spans z 52..55, leaving z=51 empty after the last pair at z=50.
            var bp = new BlockPos(x, 64, z); world.setBlock(bp, Blocks.SMOOTH_STONE.defaultBlockState(), 3); squidgameAllBlocks.add(bp);
        }
        for (int y = 65; y <= 67; y++) {
            // Three glowstone blocks stacked at x=1, z=56, one block beyond the finish platform.
            var gp = new BlockPos(1, y, 56); world.setBlock(gp, Blocks.GLOWSTONE.defaultBlockState(), 3); squidgameAllBlocks.add(gp);
        }

        LOGGER.info("[PeldaLin] SquidGame arena costruita: {} blocchi fragili.", squidgameFragileBlocks.size());
    }

    /**
     * Starts a round: it picks a random command, resets the jump baseline, sets a 100-tick
     * deadline and shows a title with round simonRound + 1. It then plays a pling whose pitch
     * rises by 0.04 per round, so round index 5 plays at 1.0.
     */
    private static void nextSimonRound(ServerPlayer player, MinecraftServer server) {
        var rnd = new java.util.Random();
        // Ten commands with equal odds; HOLD_ITEM may fall back to JUMP below.
        java.util.List<String> pool = new java.util.ArrayList<>(java.util.Arrays.asList(
            "JUMP", "LOOK_NORTH", "LOOK_SOUTH", "LOOK_EAST", "LOOK_WEST",
            "SNEAK", "SPRINT", "LOOK_UP", "LOOK_DOWN", "HOLD_ITEM"
        ));
        simonCurrentCmd = pool.get(rnd.nextInt(pool.size()));
        simonJumped = false;
        // Clears the jump flag and stores the current Y as the baseline for detecting this round's
        // jump.
        simonLastY = player.getY();
        simonCmdEndTick = server.getTickCount() + 100; // 5 secondi per eseguire

        // Per HOLD_ITEM: sceglie un item casuale dall'hotbar
        simonTargetItem = null;
        // The switch also fixes the final command, because HOLD_ITEM with an empty hotbar rewrites
        // simonCurrentCmd to JUMP.
        String text = switch (simonCurrentCmd) {
            case "JUMP"       -> "§eSalta!";
            case "LOOK_NORTH" -> "§eGuarda a §bNord§e!";
            case "LOOK_SOUTH" -> "§eGuarda a §cSud§e!";
            case "LOOK_EAST"  -> "§eGuarda a §aEst§e!";
            case "LOOK_WEST"  -> "§eGuarda a §6Ovest§e!";
            case "SNEAK"      -> "§eSiediti! §7(tieni Shift)";
            case "SPRINT"     -> "§eCorri! §7(tieni W)";
            case "LOOK_UP"    -> "§eGuarda in §bsu§e!";
            case "LOOK_DOWN"  -> "§eGuarda in §cgiù§e!";
            case "HOLD_ITEM"  -> {
                // Leggi oggetti dall'hotbar, prendine uno casuale
                java.util.List<ItemStack> inv = new java.util.ArrayList<>();
                // Looks only at hotbar slots 0–8 and skips empty stacks, so the target is always
                // an item the player can select at once.
                for (int i = 0; i < 9; i++) {
                    var s = player.getInventory().getItem(i);
                    if (!s.isEmpty()) inv.add(s);
                }
                // With nothing in the hotbar the round becomes JUMP, and simonTargetItem stays
                // null.
                if (inv.isEmpty()) { // se hotbar vuota --> fallback su JUMP
                    simonCurrentCmd = "JUMP";
                    yield "§eSalta!";
                }
                // The stored stack is compared only by item type in checkSimonCommand, so count
                // and other stack data do not matter.
                simonTargetItem = inv.get(rnd.nextInt(inv.size()));
                yield "§eTieni in mano: §f" + simonTargetItem.getHoverName().getString() + "§e!";
            }
            default -> "§eSalta!";
        };
        // Kept with simonCurrentCmd so the text shown matches the command that is checked.
        simonCurrentText = text;

        // Titolo al centro dello schermo
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
        // The round number shown is one-based, while simonRound counts completed rounds from zero.
        player.connection.send(new ClientboundSetTitleTextPacket(
            Component.literal("§d🎭 Simon Says §8— §eRound " + (simonRound + 1))));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(text)));

        // Segnale audio
        player.serverLevel().playSound(null, player.blockPosition(),
            SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1f,
            0.8f + (simonRound * 0.04f));
    }

    /**
     * Tells whether the player is carrying out the current command right now; it reads only what
     * nextSimonRound and the jump tracking have set.
     */
    private static boolean checkSimonCommand(ServerPlayer player) {
        return switch (simonCurrentCmd) {

            case "JUMP" -> simonJumped;

            case "LOOK_NORTH" -> {
                // Maps any yaw into [0, 360): for example −90 gives (−90 + 360) % 360 = 270, which
                // falls in the east range 225–315; north is centred on 180.
                float yw = ((player.getYRot() % 360) + 360) % 360;
                yield yw > 135 && yw < 225;
            }
            case "LOOK_SOUTH" -> {
                float ys = ((player.getYRot() % 360) + 360) % 360;
                // South wraps around 0, so it needs an OR of two ranges; yaw 350 or 10 passes.
                yield ys < 45 || ys > 315;
            }
            case "LOOK_EAST" -> {
                float ye = ((player.getYRot() % 360) + 360) % 360;
                yield ye > 225 && ye < 315;
            }
            case "LOOK_WEST" -> {
                float yo = ((player.getYRot() % 360) + 360) % 360;
                // All four ranges are open, so exact yaws of 45, 135, 225 or 315 match no
                // direction.
                yield yo > 45 && yo < 135;
            }
            case "SNEAK"  -> player.isShiftKeyDown();
            case "SPRINT" -> player.isSprinting();
            // Pitch is negative when looking up; it must pass −60 or 60, so only a steep look
            // counts.
            case "LOOK_UP"   -> player.getXRot() < -60;  // guarda molto in su
            case "LOOK_DOWN" -> player.getXRot() > 60;   // guarda molto in giù
            case "HOLD_ITEM" -> {
                // A null target only happens if the round was not set up as a real HOLD_ITEM
                // round, and that is treated as a failure.
                if (simonTargetItem == null) yield false;
                ItemStack hand = player.getMainHandItem();
                yield !hand.isEmpty() && hand.getItem() == simonTargetItem.getItem();
            }
            default -> false;
        };
    }

    // ── SIMON: FINE (vittoria o sconfitta) ────────────────────────────────────

    private static void endSimon(String outcome, MinecraftServer server, ServerPlayer player) {
        // NOTA: outcome "win" = vittoria, qualsiasi altro valore = sconfitta
        logEvent("FINE simon_says [" + player.getName().getString() + "]: esito=" + outcome + " round=" + simonRound + "/10 errori=" + simonErrors);
        // Effects are cleared before restoring the player's saved state.
        player.removeAllEffects();
        postEventLockout = tickTimeMs + 5000;
        // Removing the player first lets the check below see whether anyone is still playing.
        restorePlayerFromEvent(player, simonPlayers, server);

        // The Simon round fields are not reset here; the next call to nextSimonRound overwrites
        // them.
        if (simonPlayers.isEmpty()) {
            simonActive    = false;
        }

        // Only the exact string "win" counts as a victory; any other outcome, including null,
        // takes the loss branch.
        if ("win".equals(outcome)) {
            // Vittoria: +2 skip + KeepInventory 10min
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§d[Simon Says] §f" + player.getName().getString() + " §eha completato tutti i 10 round! §a+2 skip + KeepInv 10 min 🎭")));
            // 600_000 ms is 10 minutes of KeepInventory, together with 2 skip charges.
            addKeepInventory(600_000, server); // 10 minuti KeepInventory
            skipCharges += 2;
            // Nessun malus
        } else {
            // Sconfitta (3 errori): -2 ♥ per 5 min
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§c[Simon Says] §f" + player.getName().getString() + " §eha sbagliato 3 volte (round §c" + simonRound + "§e)! −2♥ per 5 minuti 💀")));
            // −4 max health is two hearts, added as a transient modifier after removing any
            // earlier one with the same id, so losses do not stack.
            var attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                attr.removeModifier(ResourceLocation.fromNamespaceAndPath("peldalin", "simon_penalty"));
                attr.addTransientModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("peldalin", "simon_penalty"),
                    -4.0, AttributeModifier.Operation.ADD_VALUE));
            }
            // Lowers current health to the reduced maximum; with 20 max and full health, the
            // player drops to 16.
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            // The penalty lasts 300_000 ms (5 minutes) from the last known tick time.
            simonPenaltyExpiry = tickTimeMs + 300_000;
        }
    }

    // ── SIMON: costruzione arena ──
    private static void buildSimonArena(ServerLevel world) {
        // Piattaforma 11×11 al centro dell'arena
        int cx = 0, cz = 0, sy = 64, r = 5;
        // With r=5 the platform runs from −5 to 5 on both axes, an 11×11 square at y=64.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // Outer ring tiles are stone bricks and the inner 9×9 is smooth stone.
                boolean border = (x == cx-r || x == cx+r || z == cz-r || z == cz+r);
                world.setBlock(new BlockPos(x, sy, z),
                    border ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        }
        // Lanterne agli angoli
        world.setBlock(new BlockPos(cx-4, sy+1, cz-4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        // Lanterns sit one block inside the border at the ±4 corners, on top of the platform.
        world.setBlock(new BlockPos(cx+4, sy+1, cz-4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        world.setBlock(new BlockPos(cx-4, sy+1, cz+4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        world.setBlock(new BlockPos(cx+4, sy+1, cz+4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        // Blocchi di colore direzionali (riferimento visivo per LOOK_N/S/E/W)
        world.setBlock(new BlockPos(cx, sy+1, cz-r), Blocks.BLUE_CONCRETE.defaultBlockState(), 3);   // North
        // Coloured markers stand on the border midpoints at y=65; north is −z, which is the
        // direction the LOOK_NORTH yaw range checks.
        world.setBlock(new BlockPos(cx, sy+1, cz+r), Blocks.RED_CONCRETE.defaultBlockState(), 3);    // South
        world.setBlock(new BlockPos(cx+r, sy+1, cz), Blocks.LIME_CONCRETE.defaultBlockState(), 3);   // East
        world.setBlock(new BlockPos(cx-r, sy+1, cz), Blocks.YELLOW_CONCRETE.defaultBlockState(), 3); // West
    }

    /*
     * Holds the mod's server-wide static state and runs two features on it: a music queue shared by
     * every player, and the end of a Squid Game round for one player. Music moves as a play
     * instruction from server to clients and a song-ended signal from clients back to the server. The
     * first song-ended signal advances the global queue and sends the next song to every player. Squid
     * Game players are kept in a map of per-player snapshots. A fall spends a life in
     * squidgameNextAttempt, which either respawns the player or hands over to endSquidGame for
     * restore, cleanup and the reward or penalty of the outcome.
     */

    // ─── Packet Registration ───
    @EventBusSubscriber(modid = "peldalin", bus = EventBusSubscriber.Bus.MOD)
    public static class PacketRegistration {
        /**
         * Runs once on the mod bus while networking is set up. Both payloads must be registered
         * here before either side can send them.
         */
        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // The string passed to the registrar is the protocol version. Client and server
            // register against this same value.
            PayloadRegistrar registrar = event.registrar("1");
            // Server → Client : istruzione play/stop/queue
            registrar.playToClient(MusicSyncPacket.TYPE, MusicSyncPacket.CODEC,
                (packet, ctx) -> {
                    // Network handlers do not run on the game thread, so the audio work is queued
                    // onto the main client thread.
                    ctx.enqueueWork(() -> {
                        // Any action other than the four known strings, including a typo, falls to
                        // the default branch and stops playback.
                        switch (packet.action()) {
                            // The client queue is cleared first, so a direct play replaces
                            // whatever was waiting locally instead of playing after it.
                            case "PLAY"       -> {
                                YouTubeAudioPlayer.clearQueue();
                                YouTubeAudioPlayer.searchAndPlayQuery(packet.query(), packet.requestedBy());
                            }
                            // Used by the server's auto-advance, so each client plays the next
                            // song without clearing its own queue.
                            case "PLAY_NEXT"  -> YouTubeAudioPlayer.playFromQueue(packet.query(), packet.requestedBy());
                            case "QUEUE_ADD"  -> YouTubeAudioPlayer.addToQueue(packet.query(), packet.requestedBy());
                            case "QUEUE_CLEAR"-> YouTubeAudioPlayer.clearQueue();
                            default           -> YouTubeAudioPlayer.stop();
                        }
                    });
                });

            // Client → Server : riproduzione finita — viene gestito solo il PRIMO packet
            // (compareAndSet evita raffiche quando tutti i client mandano il packet)
            registrar.playToServer(SongEndedPacket.TYPE, SongEndedPacket.CODEC,
                (packet, ctx) -> {
                    // Every client sends the signal when its song ends. Only the call that flips
                    // the flag from false to true goes on, so a queue of [A, B] advances to A
                    // once, not once per client. A signal for another song than the current one
                    // comes from a client that ended a song the queue has already left: it moves
                    // nothing.
                    if (packet.query().equals(musicCurrentQuery) && songEndHandled.compareAndSet(false, true)) {
                        // The server is reached through the sending player, and the queue work is
                        // handed to the server thread with execute.
                        var srv = ctx.player().getServer();
                        if (srv != null) srv.execute(() -> {
                            // Emptiness is checked and the queue is polled inside the same
                            // server-thread task, so the poll returns an element when the queue is
                            // not empty.
                            if (!serverMusicQueue.isEmpty()) {
                                // Each entry is a two-element array: index 0 is the query and
                                // index 1 is who asked for it.
                                String[] next = serverMusicQueue.poll();
                                musicCurrentQuery     = next[0];
                                musicCurrentRequester = next[1];
                                musicCurrentlyPlaying = true;
                                // Reset per la prossima canzone
                                songEndHandled.set(false);
                                // One packet object is built and sent to every online player, so
                                // all clients start the same song.
                                MusicSyncPacket pkt = new MusicSyncPacket(
                                    "PLAY_NEXT", next[0], next[1]);
                                for (ServerPlayer mp : srv.getPlayerList().getPlayers()) {
                                    PacketDistributor.sendToPlayer(mp, pkt);
                                }
                                LOGGER.info("[YouTube] Auto-advance coda → {}", next[0]);
                            } else {
                                // With the queue empty, the current-song fields are cleared so
                                // that nothing reads as playing.
                                musicCurrentlyPlaying = false;
                                musicCurrentQuery     = "";
                                musicCurrentRequester = "";
                                // songEndHandled rimane true (coda vuota)
                                LOGGER.info("[YouTube] Coda vuota — fine riproduzione");
                            }
                        });
                    }
                });

            // Server → Client : colore della barra XP, letto dal layer HUD di PeldaLinClient
            // (0 = barra vanilla). Set on the client thread, where the HUD reads it.
            registrar.playToClient(XpBarColorPacket.TYPE, XpBarColorPacket.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> XpBarColorPacket.clientColor = packet.argb()));
        }
    }

    /**
     * Handles one fall of a Squid Game player. For example, with lives at 3 the player drops to 2
     * and is respawned at the start. With lives at 1 the count reaches 0 and the run ends as a
     * loss.
     */
    private static void squidgameNextAttempt(net.minecraft.server.MinecraftServer server,
                                              net.minecraft.server.level.ServerPlayer player,
                                              net.minecraft.server.level.ServerLevel world,
                                              EventPlayerState s) {
        // The life is decremented before the check, so the last life is spent by the fall that
        // ends the run.
        s.lives--;
        if (s.lives <= 0) {
            endSquidGame("lose", server, player, world, s); // endSquidGame gestisce il restore
            return;
        }
        // Health is refilled to the current maximum, so damage from the fall does not carry into
        // the next attempt.
        player.setHealth(player.getMaxHealth());
        // The empty relative-movement set makes the coordinates absolute. Yaw and pitch 0 reset
        // the view at the fixed start point.
        player.teleportTo(world, 1.0, 65.0, 0.5, java.util.Set.of(), 0f, 0f);
        // Timings are in ticks: 5 to fade in, 50 to stay, 10 to fade out. They are sent before the
        // title text so they apply to it.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 50, 10));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                net.minecraft.network.chat.Component.literal("§c💥 SEI CADUTO!")));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                net.minecraft.network.chat.Component.literal("§eTentativi rimanenti: §c" + s.lives
                + " §7— I blocchi rotti rimangono!")));
        // The chat message repeats the remaining attempts, so the count is still readable after
        // the title fades.
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "§c[Squid Game] Sei caduto! §eTentativi rimanenti: §c" + s.lives
                + " §e— Ricordati dove sono i blocchi sicuri!"));
    }

    /**
     * Ends the run for one player. It logs the run, strips effects, sets a lockout, restores the
     * snapshot, and cleans the world when no participant is left. It then applies the outcome:
     * "win", "lose" or "timeout". Any other outcome string restores and cleans but changes nothing
     * else.
     */
    private static void endSquidGame(String outcome,
                                      net.minecraft.server.MinecraftServer server,
                                      net.minecraft.server.level.ServerPlayer player,
                                      net.minecraft.server.level.ServerLevel world,
                                      EventPlayerState s) {
        // The snapshot may be null, and in that case 0 remaining attempts are logged.
        int attemptsLeft = (s != null) ? s.lives : 0;
        logEvent("FINE squidgame [" + player.getName().getString() + "]: esito=" + outcome
                + " tentativi_rimasti=" + attemptsLeft);

        // Effects are cleared before the restore, so moving this after it would also wipe anything
        // the restore puts back.
        player.removeAllEffects(); // rimuovi gli effetti prima del restore

        // Starts a lockout of 5000 ms, which is 5 seconds past the current tick time.
        postEventLockout = tickTimeMs + 5000L;

        // Restore player
        restorePlayerFromEvent(player, squidPlayers, server);

        // Cleanup globale quando nessun player rimane
        if (squidPlayers.isEmpty()) {
            // The flag goes off only when no participant remains, so one player finishing does not
            // end the game for the others still playing.
            squidgameActive = false;
            // Pulisci tutti i blocchi piazzati da squidgame nel mondo
            if (world != null) {
                // Every tracked block is set to air with flag 3, which updates neighbours and
                // sends the change to clients. With a null world the sets are still cleared
                // without touching the world.
                for (BlockPos bp : squidgameAllBlocks) {
                    world.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
            // Both sets are cleared after the loop, so positions are only forgotten once their
            // blocks have been removed.
            squidgameFragileBlocks.clear();
            squidgameAllBlocks.clear();
        }

        switch (outcome) {

            case "win" -> {
                // 60 * 60 * 1000 = 3,600,000 ms, which is one hour of keepInventory.
                addKeepInventory(60 * 60 * 1000L, server);
                skipCharges += 3;
                // The old bonus is removed first, so winning again keeps a single +20 modifier
                // instead of stacking.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_bonus_hearts");
                    attr.removeModifier(bonId);
                    // +20 max health is 10 hearts, matching the "+10♥" shown to players.
                    attr.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        bonId, 20.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
                // Health is filled after the modifier, so it reaches the new, higher maximum.
                player.setHealth(player.getMaxHealth());
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 100, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§a🏆 HAI VINTO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§eKeepInv 1h · +3 skip · +10♥ fino alla prossima morte")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§a[Squid Game] §f" + player.getName().getString() + " §eha attraversato tutti i vetri! §aVittoria! 🏆 +3 skip · KeepInv 1h · +10♥")));
            }

            case "lose" -> {
                // The penalty modifier is replaced in the same way, so repeated losses keep it at
                // -4 instead of adding up.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    var penId = ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_penalty");
                    attr.removeModifier(penId);
                    // -4 max health is 2 hearts, which is the "-2♥" in the messages.
                    attr.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        penId, -4.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
                // 300,000 ms is five minutes on the tickTimeMs clock.
                squidgamePenaltyExpiry = tickTimeMs + 300_000L;
                // Health is clamped because lowering the maximum can leave current health above
                // it.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 80, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§c💀 ELIMINATO")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§e-2♥ per 5 minuti")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Squid Game] §f" + player.getName().getString() + " §eè stato eliminato! §c-2♥ per 5 minuti. 💀")));
            }

            // The harshest outcome: the keepInventory grant, all bonus and penalty health
            // modifiers, and half of the skip charges are taken, and the inventory is confiscated.
            case "timeout" -> {
                // Rimuovi keepInventory se attivo
                if (keepInventoryActive) {
                    keepInventoryActive = false; keepInventoryExpiry = 0;
                    keepInventoryPersistent = false;
                    boolean wasEnabled = keepInventoryWasEnabled;
                    // The game rule is set back to its value from before the grant, not forced to
                    // false.
                    server.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY).set(wasEnabled, server);
                }
                // Rimuovi tutti gli effetti e i modificatori di salute degli eventi
                player.removeAllEffects();
                // Every known event modifier id is removed, including those of other minigames and
                // "size_cmd". Removing an id that is not present changes nothing.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    String[] modIds = {
                        "squidgame_penalty","squidgame_bonus_hearts","sumo_penalty",
                        "dropper_penalty","spleef_penalty","dropper_bonus_hearts","spleef_bonus_hearts",
                        "elytra_penalty","minefield_penalty","minefield_bonus",
                        "colorrun_penalty","memory_penalty","size_cmd"
                    };
                    for (String mid : modIds) {
                        attr.removeModifier(ResourceLocation.fromNamespaceAndPath("peldalin", mid));
                    }
                }
                // Removing bonus hearts can lower the maximum, so health is clamped to it.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                // Integer division rounds down: 5 charges become 2, and 1 becomes 0.
                skipCharges /= 2;
                // The confiscated items are kept in one static field, so a later timeout replaces
                // the earlier stored inventory.
                squidgameFakeInventory = saveAndClearInventory(player);
                squidgameFakeInventoryOwner = player.getUUID();
                // 120,000 ms is the two-minute confiscation announced to players.
                squidgameFakeInventoryExpiry = tickTimeMs + 120_000L;
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 100, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§c🎭 IL FRONT MAN TI PUNISCE")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§eTutti i bonus rimossi · Inventario confiscato per 2 min")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Squid Game] §f" + player.getName().getString() + " §eha esaurito il tempo! §cTutti i bonus rimossi · inventario confiscato per 2 minuti! 🎭")));
            }
        }
        // Logged for every outcome string, including ones that matched no case.
        LOGGER.info("[PeldaLin] SquidGame terminato: outcome={}", outcome);
    }
}
