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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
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
    /** Stand-in: where the launcher's clicks left the mouse (-1 before any), and Shift while a click holds it. */
    public int mouseX = -1, mouseY = -1;
    public boolean shiftDown;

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
            // The movement keys pressed since the last tick are held for this one (none while a screen is open).
            player.input.forwardImpulse = held(options.keyUp) - held(options.keyDown);
            player.input.leftImpulse = held(options.keyLeft) - held(options.keyRight);
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
            player.walk();
        }
        if (screen != null) screen.tick();
        while (options.keyInventory.consumeClick()) {
            if (screen == null && player != null) setScreen(new InventoryScreen(player));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private int held(KeyMapping key) {
        boolean down = false;
        while (key.consumeClick()) down = true;
        return down && screen == null ? 1 : 0;
    }

    /**
     * Launcher `key <name>`: a key name ("TAB", "C", "ESCAPE", "7") or a key mapping name
     * ("key.peldalin.openchat"). An open screen gets the key first (a letter, digit or space also as
     * the character it types); a key it does not use, unless a text box has the focus, goes on to
     * the mappings bound to it, which count a click (with no screen, Escape opens the pause menu).
     * False if the name is unknown.
     */
    public boolean pressKey(String name) {
        int code = InputConstants.keyCode(name);
        for (KeyMapping m : options.keyMappings) {
            if (m.getName().equals(name)) code = m.getKeyCode();
        }
        if (code < 0) return false;
        if (screen != null) {
            Screen s = screen;
            boolean used = s.keyPressed(code, 0, 0);
            if (code == 32 || code >= '0' && code <= '9' || code >= 'A' && code <= 'Z') s.charTyped(Character.toLowerCase((char) code), 0);
            if (used || s.getFocused() instanceof EditBox) return true;
        } else if (code == 256) {
            setScreen(new PauseScreen(true));
            return true;
        }
        for (KeyMapping m : options.keyMappings) {
            if (m.getKeyCode() == code) m.click();
        }
        return true;
    }

    /**
     * Launcher `click <target>`: a left click on the middle of the target, the mouse then stays
     * there. Targets: a widget's index or label, "x,y" (a point of the screen), "slot N" (a slot of
     * a container screen) or a text the screen draws; "shift <target>" holds Shift. False if none matches.
     */
    public boolean click(String target) {
        boolean shift = target.startsWith("shift ");
        int[] at = point(shift ? target.substring(6).strip() : target);
        if (at == null) return false;
        Screen s = screen;
        mouseX = at[0];
        mouseY = at[1];
        shiftDown = shift;
        try {
            s.mouseClicked(mouseX, mouseY, 0);
            s.mouseReleased(mouseX, mouseY, 0);
        } finally {
            shiftDown = false;
        }
        return true;
    }

    /**
     * Launcher `type <target> <text>`: a slider takes the text as its value 0..1; any other widget
     * gets the focus, any other target a click, then each character is typed into the screen.
     */
    public boolean type(String target, String text) {
        AbstractWidget w = findWidget(target);
        if (w instanceof AbstractSliderButton slider) {
            slider.setValue(Double.parseDouble(text));
            return true;
        }
        if (w != null) screen.setFocused(w);
        else if (!click(target)) return false;
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return true;
    }

    /** Launcher `scroll <notches>`: the mouse wheel where the mouse is (the middle at first); up is positive. */
    public boolean scroll(double notches) {
        if (screen == null) return false;
        double x = mouseX < 0 ? screen.width / 2.0 : mouseX, y = mouseY < 0 ? screen.height / 2.0 : mouseY;
        screen.mouseScrolled(x, y, 0, notches);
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

    // Where a click target is: the middle of a widget, a point "x,y", a slot, or the first drawn text that reads so.
    private int[] point(String target) {
        if (screen == null) return null;
        AbstractWidget w = findWidget(target);
        if (w != null) return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
        if (target.matches("\\d+,\\d+")) {
            String[] xy = target.split(",");
            return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        }
        if (target.matches("slot \\d+") && screen instanceof AbstractContainerScreen<?> c) return c.slotMiddle(Integer.parseInt(target.substring(5)));
        for (GuiGraphics.Drawn d : screen.drawFrame()) {
            if (d.placed() && d.line().strip().equalsIgnoreCase(target)) return new int[] {d.x() + d.width() / 2, d.y() + d.height() / 2};
        }
        return null;
    }
}
