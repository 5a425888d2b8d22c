// Stand-in for the game's launcher (Minecraft 1.21.1 with NeoForge): loads the mod, starts single player and reads console lines.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import dev.latvian.mods.kubejs.KubeJS;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Usage: {@code Launcher [--gameDir run] [--username Dev] [-Dname=value ...]}; -D arguments become
 * system properties (the settings that point the mod at the service stand-ins). The main thread is
 * the game thread: it ticks server and client 20 times a second and runs console lines between ticks.
 */
public final class Launcher {
    private static final String MOD_PACKAGE = "com/peldalin";
    // Registries are filled in the game's order: blocks before the items and block entities that use them.
    private static final List<String> REGISTRY_ORDER = List.of("data_component_type", "sound_event", "mob_effect",
            "block", "entity_type", "item", "particle_type", "block_entity_type", "attribute", "menu", "creative_mode_tab");
    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    private static IntegratedServer server;
    private static ServerPlayer player;
    private static boolean running = true;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        String username = "Dev";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--username")) username = args[++i];
            else if (args[i].startsWith("-D") && args[i].contains("="))
                System.setProperty(args[i].substring(2, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        boot(gameDir, username);
        Thread console = new Thread(Launcher::readConsole, "Console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        try {
            while (running) {
                tick();
                // One line a tick, as a player types: each line sees what the ticks made of the one before.
                String line = LINES.poll();
                if (line != null) runLine(line);
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                else next = System.nanoTime();
            }
        } catch (Throwable t) {
            // An error inside a tick ends the game, as the game's crash does.
            System.out.println("[launcher] crash: " + t);
            t.printStackTrace();
            System.exit(1);
        }
        // The mod's service threads may not be daemons; leaving the game ends them all.
        System.exit(0);
    }

    /** Everything up to the player standing in the world; returns the running server. */
    public static IntegratedServer boot(Path gameDir, String username) throws Exception {
        // The event bus logs through log4j, whose implementation the game ships; its simple logger stands in.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null) continue;
            try {
                c.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + mod.value() + " failed to construct", e.getCause());
            }
            for (Class<?> s : classes) {
                EventBusSubscriber sub = s.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
                if (!sub.modid().isEmpty() && !sub.modid().equals(mod.value())) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(s);
            }
        }
        // KubeJS, the game's other mod: it creates the plugins mods list and runs the server scripts at server start.
        new KubeJS();
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparingInt(r -> {
            int i = REGISTRY_ORDER.indexOf(r.key().location().getPath());
            return i < 0 ? REGISTRY_ORDER.size() : i;
        }));
        for (Registry<?> r : registries) modBus.post(new RegisterEvent(r));
        modBus.post(new RegisterPayloadHandlersEvent());
        Minecraft mc = Minecraft.getInstance();
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        mc.setScreen(new TitleScreen());
        // The client's end of the connection: a menu the server opened gets its screen, on the game thread.
        ServerGamePacketListenerImpl.clientReceiver = (to, packet) -> {
            if (packet instanceof ClientboundOpenScreenPacket open) mc.execute(() -> {
                if (!MenuScreens.open(open.menu().getType(), open.menu(), mc.player.getInventory(), open.title()))
                    System.out.println("[launcher] no screen registered for menu " + open.menu().getType());
            });
        };

        // "Singleplayer": the world lives in saves/world of the game directory.
        server = new IntegratedServer(gameDir.resolve("saves").resolve("world"), 0L);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Only ServerStartingEvent is posted at start here, whereas NeoForge also posts
        // ServerAboutToStartEvent before it and ServerStartedEvent once the server is running.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        player = new ServerPlayer(server, server.overworld(), username);
        server.getPlayerList().placeNewPlayer(player);
        mc.setWorld(player, server);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Joining closes the title screen; a screen the mod put in its place (the setup wizard) stays open.
        if (mc.screen instanceof TitleScreen) mc.setScreen(null);
        return server;
    }

    /** One game tick: the server's queued tasks and tick between ServerTickEvent.Pre and .Post, then the client's. */
    public static void tick() {
        server.runQueuedTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        Minecraft.getInstance().tick();
    }

    // `wait` and end of input are the console's own business; every other line goes to the game thread.
    private static void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (!line.startsWith("wait ")) {
                    if (!line.isEmpty()) LINES.add(line);
                    continue;
                }
                // The wait starts once the lines before it have run.
                while (!LINES.isEmpty()) Thread.sleep(10);
                try {
                    Thread.sleep((long) (Double.parseDouble(line.substring(5).strip()) * 1000));
                } catch (NumberFormatException e) {
                    System.out.println("[launcher] wait <seconds>");
                }
            }
        } catch (Exception e) {
            System.out.println("[launcher] console: " + e);
        }
        LINES.add("quit");
    }

    /** One console line, run on the game thread; errors are reported and the game goes on. */
    public static void runLine(String line) {
        String[] a = line.split(" +");
        Minecraft mc = Minecraft.getInstance();
        ServerLevel level = player.serverLevel();
        try {
            switch (a[0].startsWith("/") ? "/" : a[0]) {
                case "/" -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                case "chat" -> {
                    String text = rest(line, 1);
                    // The text is broadcast as a system message and ServerChatEvent is never
                    // posted, whereas the game sends it as a player chat message that NeoForge's
                    // ServerChatEvent can change or cancel.
                    if (!NeoForge.EVENT_BUS.post(new ClientChatEvent(text)).isCanceled())
                        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getScoreboardName() + "> " + text), false);
                }
                case "screen" -> mc.describeScreen().forEach(System.out::println);
                case "click" -> check(mc.click(rest(line, 1)), "no such widget");
                case "type" -> check(mc.type(a[1], rest(line, 2)), "no such widget");
                case "key" -> check(mc.pressKey(a[1]), "unknown key");
                case "scroll" -> check(mc.scroll(Double.parseDouble(a[1])), "no screen");
                case "open" -> mc.setScreen(screen(mc, a[1]));
                case "hud" -> mc.renderHud().forEach(System.out::println);
                case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
                case "place" -> place(a[1], pos(a, 2));
                case "use" -> use(pos(a, 1));
                case "useitem" -> {
                    // The client uses the item first on its own level (an item may open a screen there), then the server.
                    player.getMainHandItem().getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
                    InteractionResultHolder<ItemStack> r = player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
                    player.setItemInHand(InteractionHand.MAIN_HAND, r.getObject());
                    System.out.println("[launcher] useitem: " + r.getResult());
                }
                case "break" -> breakBlock(pos(a, 1));
                case "hurt" -> player.hurt(player.damageSources().generic(), Float.parseFloat(a[1]));
                case "die" -> player.kill();
                case "respawn" -> {
                    if (!player.isDeadOrDying()) throw new IllegalStateException("the player is alive");
                    // The same player object is kept and the result of respawn is ignored, whereas
                    // the game's PlayerList.respawn replaces the player with a new ServerPlayer.
                    server.getPlayerList().respawn(player, false);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
                }
                case "status" -> status();
                case "quit" -> {
                    // Only ServerStoppingEvent is posted on quit; NeoForge also posts
                    // ServerStoppedEvent once the server has shut down.
                    NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
                    server.saveEverything();
                    running = false;
                }
                default -> System.out.println("[launcher] unknown: " + a[0]
                        + " (/<command>, chat, screen, click, type, key, scroll, open, hud, give, place, use, useitem, break, hurt, die, respawn, status, wait, quit)");
            }
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            System.out.println("[launcher] " + line + ": " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[launcher] " + line + ": " + e);
            e.printStackTrace();
        }
    }

    // The text after the first n words, spaces kept.
    private static String rest(String line, int n) {
        String[] parts = line.split(" +", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static void check(boolean ok, String otherwise) {
        if (!ok) System.out.println("[launcher] " + otherwise);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Screen screen(Minecraft mc, String name) {
        return switch (name) {
            case "title" -> new TitleScreen();
            case "pause" -> new PauseScreen(true);
            case "options" -> new OptionsScreen(mc.screen, mc.options);
            case "sound" -> new SoundOptionsScreen(mc.screen, mc.options);
            case "inventory" -> new InventoryScreen(mc.player);
            case "credits" -> new CreditsAndAttributionScreen(mc.screen);
            default -> throw new IllegalArgumentException("open title|pause|options|sound|inventory|credits");
        };
    }

    private static void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        System.out.println("[launcher] gave " + count + " " + id);
    }

    // As a player placing the block's item against the block below: placement state, then EntityPlaceEvent.
    private static void place(String id, BlockPos pos) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        ServerLevel level = player.serverLevel();
        BlockState old = level.getBlockState(pos);
        // The block is placed without taking any item from the player's inventory, unlike the
        // game, where placing uses up one of the held block item outside creative mode.
        BlockState state = block.getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, new ItemStack(block), hitTop(pos.below())));
        level.setBlock(pos, state, 3);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
            level.setBlock(pos, old, 3);
            System.out.println("[launcher] place: cancelled");
        }
    }

    // The player aims at the middle of the block's top face.
    private static BlockHitResult hitTop(BlockPos pos) {
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
    }

    // Right click: RightClickBlock first; then the block's own use, then the held item's use on the block.
    private static void use(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos)).isCanceled()) {
            System.out.println("[launcher] use: cancelled");
            return;
        }
        BlockHitResult hit = hitTop(pos);
        // The client's own level sees the click first (a block may open a screen there), then the server's.
        Minecraft mc = Minecraft.getInstance();
        // Only the block's useWithoutItem and the item's useOn run here; the game first tries the
        // block's useItemOn with the held item and reaches useWithoutItem only when that passes.
        mc.level.getBlockState(pos).useWithoutItem(mc.level, mc.player, hit);
        InteractionResult r = level.getBlockState(pos).useWithoutItem(level, player, hit);
        if (!r.consumesAction() && !player.getMainHandItem().isEmpty())
            r = player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        System.out.println("[launcher] use: " + r);
    }

    // Mining with the bare hand's speed as NeoForge asks it (BreakSpeed), then BreakEvent, then the block goes.
    private static void breakBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        // The speed starts at a fixed 1.0 whatever is held, and the block goes at once, unlike the
        // game, which derives the speed from the tool and effects and needs mining time.
        PlayerEvent.BreakSpeed speed = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, 1.0f));
        if (state.isAir() || speed.isCanceled() || speed.getNewSpeed() <= 0) {
            System.out.println("[launcher] break: nothing to break");
        } else if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            System.out.println("[launcher] break: cancelled");
        } else {
            // Drops here depend only on game mode; the game also requires the correct tool for
            // blocks that need one.
            level.destroyBlock(pos, !player.isCreative(), player);
            System.out.println("[launcher] break: done, speed " + speed.getNewSpeed());
        }
    }

    private static void status() {
        System.out.printf("[status] %s in %s at %.1f %.1f %.1f, health %.1f/%.1f, food %d, %s, flying %s%n",
                player.getScoreboardName(), player.level().dimension().location(), player.getX(), player.getY(), player.getZ(),
                player.getHealth(), player.getMaxHealth(), player.getFoodData().getFoodLevel(),
                player.gameMode.getGameModeForPlayer(), player.getAbilities().flying);
        for (MobEffectInstance e : player.getActiveEffects())
            System.out.println("[status] effect " + e.getEffect().getRegisteredName() + " " + (e.getAmplifier() + 1) + " " + e.getDuration() / 20 + "s");
        List<ItemStack> items = new ArrayList<>(player.getInventory().items);
        items.addAll(player.getInventory().armor);
        items.addAll(player.getInventory().offhand);
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty())
                System.out.println("[status] slot " + i + (i == player.getInventory().selected ? " (held)" : "") + ": "
                        + s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()));
        }
        for (ServerLevel l : server.getAllLevels()) {
            Map<String, Integer> blocks = new TreeMap<>();
            l.getBlocks().values().forEach(s -> blocks.merge(String.valueOf(BuiltInRegistries.BLOCK.getKey(s.getBlock())), 1, Integer::sum));
            Map<String, Integer> entities = new TreeMap<>();
            for (Entity e : l.getAllEntities()) entities.merge(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())), 1, Integer::sum);
            System.out.println("[status] " + l.dimension().location() + ": blocks " + blocks + ", entities " + entities);
        }
    }

    // Every class under com/peldalin on the class path (folders or jars), loaded without running it.
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MOD_PACKAGE))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            Path dir = Path.of(uri);
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String rel = dir.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                    try {
                        found.add(Class.forName(MOD_PACKAGE.replace('/', '.') + "." + rel.substring(0, rel.length() - 6), false, loader));
                    } catch (LinkageError | ClassNotFoundException e) {
                        System.out.println("[launcher] skipped " + rel + ": " + e);
                    }
                }
            }
        }
        return found;
    }
}
