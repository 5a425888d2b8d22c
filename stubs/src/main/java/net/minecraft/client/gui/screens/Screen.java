// Stand-in for the game's class (Minecraft 1.21.1): a GUI screen that keeps its widgets, focus and size.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public abstract class Screen implements Renderable, GuiEventListener {
    public static final ResourceLocation MENU_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/menu_background.png");
    public static final ResourceLocation INWORLD_MENU_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/inworld_menu_background.png");
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called on open and on resize: rebuilds the widgets, then posts ScreenEvent.Init.Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }

    /** The blurred world (or title panorama) under the menu background texture; render draws it before the widgets. */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBlurredBackground(partialTick);
        renderMenuBackground(g);
    }

    /** Stand-in: the blur pass is recorded, not run. */
    protected void renderBlurredBackground(float partialTick) { GuiGraphics.record("[blur]"); }

    protected void renderMenuBackground(GuiGraphics g) {
        g.blit(minecraft.level == null ? MENU_BACKGROUND : INWORLD_MENU_BACKGROUND, 0, 0, 0f, 0f, width, height, 32, 32);
    }

    /** The translucent dim over the world that container screens draw instead of the blur. */
    public void renderTransparentBackground(GuiGraphics g) { g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
        if (focused == listener) setFocused(null);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    // Widgets added by ScreenEvent.Init listeners are drawn and clicked like the screen's own.
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.add(r);
        children.add(listener);
    }

    public List<? extends GuiEventListener> children() { return children; }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    /** The first child that takes the click gets the focus. */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Shift is held while the launcher clicks with `click shift <target>`. */
    public static boolean hasShiftDown() { return Minecraft.getInstance().shiftDown; }

    /** The lines of an item's tooltip; NeoForge's ItemTooltipEvent lets mods add to them, as they are shown. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, minecraft.player, lines));
        return lines;
    }

    /**
     * Stand-in helper for the launcher's `screen` command: the title, each child with its index
     * and place (hidden and inactive widgets marked), then the text one frame draws with its place.
     */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("[screen] " + title.getString() + " (" + getClass().getSimpleName() + ")");
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener c = children.get(i);
            String text = c instanceof AbstractWidget w ? w.describe() + " @" + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight()
                    + (w.visible ? "" : " [hidden]") + (w.active ? "" : " [inactive]") : c.getClass().getSimpleName();
            out.add("  #" + i + " " + text + (c == focused ? " [focused]" : ""));
        }
        for (GuiGraphics.Drawn d : drawFrame()) {
            out.add("  | " + d.line() + (d.placed() ? " @" + d.x() + "," + d.y() : d.repeats() > 1 ? " x" + d.repeats() : ""));
        }
        return out;
    }

    /** Stand-in helper: what one frame draws, the mouse where the launcher last left it. */
    public List<GuiGraphics.Drawn> drawFrame() {
        GuiGraphics.takeDrawn();
        render(new GuiGraphics(minecraft), minecraft.mouseX, minecraft.mouseY, 0f);
        return GuiGraphics.takeDrawn();
    }
}
