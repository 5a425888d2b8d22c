// Stand-in for the game's class (Minecraft 1.21.1): the client singleton with its player, level, screen, HUD and task queue; also the launcher's handle on the client.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread gameThread;
    private volatile boolean running = true;
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Queued for the game thread; runs at the next runQueuedTasks. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Launcher: runs the queued tasks; the calling thread becomes the game thread. */
    public void runQueuedTasks() {
        gameThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Launcher: the player joined (client level, player mirror and game mode made from it); null leaves the world. */
    public void setWorld(ServerPlayer serverPlayer, IntegratedServer server) {
        singleplayerServer = server;
        level = serverPlayer == null ? null : new ClientLevel(serverPlayer.level());
        player = serverPlayer == null ? null : new LocalPlayer(level, serverPlayer);
        gameMode = serverPlayer == null ? null : new MultiPlayerGameMode();
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** Closes the old screen and opens the new one; with no world, closing brings back the title screen. */
    public void setScreen(Screen newScreen) {
        if (newScreen == null && level == null) newScreen = new TitleScreen();
        if (screen != null && screen != newScreen) screen.removed();
        screen = newScreen;
        if (newScreen == null) return;
        System.out.println("[screen] " + newScreen.getTitle().getString());
        newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Launcher: one client tick (tasks, movement input, open screen, vanilla keys, then ClientTickEvent.Post). */
    public void tick() {
        runQueuedTasks();
        if (player != null) {
            // The client's view follows the server player into another dimension.
            if (player.getServerPlayer().level() != level.getServerLevel()) {
                level = new ClientLevel(player.getServerPlayer().level());
                player.setLevel(level);
            }
            player.syncFromServer();
            gameMode.setLocalMode(player.getServerPlayer().gameMode.getGameModeForPlayer());
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
        }
        if (screen != null) screen.tick();
        while (options.keyInventory.consumeClick()) {
            if (screen == null && player != null) setScreen(new InventoryScreen(player));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Launcher `key <name>`: a key name ("TAB", "C", "ESCAPE") or a key mapping name
     * ("key.peldalin.openchat"). An open screen gets the key; otherwise Escape opens the pause
     * menu and the mappings bound to the key count a click. False if the name is unknown.
     */
    public boolean pressKey(String name) {
        int code = InputConstants.keyCode(name);
        for (KeyMapping m : options.keyMappings) {
            if (m.getName().equals(name)) code = m.getKeyCode();
        }
        if (code < 0) return false;
        if (screen != null) {
            screen.keyPressed(code, 0, 0);
        } else if (code == 256) {
            setScreen(new PauseScreen(true));
        } else {
            for (KeyMapping m : options.keyMappings) {
                if (m.getKeyCode() == code) m.click();
            }
        }
        return true;
    }

    /** Launcher `click <index|label>`: clicks the middle of the widget; false if none matches. */
    public boolean click(String indexOrLabel) {
        AbstractWidget w = findWidget(indexOrLabel);
        if (w == null) return false;
        double x = w.getX() + w.getWidth() / 2.0;
        double y = w.getY() + w.getHeight() / 2.0;
        Screen s = screen;
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
        return true;
    }

    /**
     * Launcher `type <index> <text>`: a slider takes the text as its value 0..1; any other widget
     * gets the focus and each character is typed into the screen.
     */
    public boolean type(String indexOrLabel, String text) {
        AbstractWidget w = findWidget(indexOrLabel);
        if (w == null) return false;
        if (w instanceof AbstractSliderButton slider) {
            slider.setValue(Double.parseDouble(text));
            return true;
        }
        screen.setFocused(w);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return true;
    }

    /** Launcher `screen`: the open screen with its widgets and the text one frame draws. */
    public List<String> describeScreen() {
        return screen == null ? List.of("[screen] (none)") : screen.describe();
    }

    /**
     * Launcher `hud`: one HUD frame (vanilla layers and the mod's GUI events), then each block
     * entity with a renderer within 64 blocks of the player, as recorded lines.
     */
    public List<String> renderHud() {
        GuiGraphics.takeRecorded();
        gui.render(new GuiGraphics(this));
        List<String> out = new ArrayList<>(GuiGraphics.takeRecorded());
        if (player == null || level == null) return out;
        for (BlockEntity be : level.getBlockEntities()) {
            BlockPos p = be.getBlockPos();
            double dx = p.getX() + 0.5 - player.getX(), dy = p.getY() + 0.5 - player.getY(), dz = p.getZ() + 0.5 - player.getZ();
            if (dx * dx + dy * dy + dz * dz > 64 * 64 || !BlockEntityRenderers.render(be)) continue;
            out.add("[block] " + be.getClass().getSimpleName() + " at " + p.getX() + " " + p.getY() + " " + p.getZ());
            for (String line : GuiGraphics.takeRecorded()) out.add("  | " + line);
        }
        return out;
    }

    // A widget by its index in the screen's children, else by its label (case-insensitive, first match).
    private AbstractWidget findWidget(String indexOrLabel) {
        if (screen == null) return null;
        List<? extends GuiEventListener> children = new ArrayList<>(screen.children());
        if (indexOrLabel.matches("\\d+")) {
            int i = Integer.parseInt(indexOrLabel);
            return i < children.size() && children.get(i) instanceof AbstractWidget w ? w : null;
        }
        for (GuiEventListener c : children) {
            if (c instanceof AbstractWidget w && w.visible
                    && Font.plain(w.getMessage().getString()).equalsIgnoreCase(indexOrLabel)) return w;
        }
        return null;
    }
}
