// Stand-in for the game's class (Minecraft 1.21.1): a widget with bounds, a label and click handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** The label and value are listed by the screen print, so drawing a widget records nothing. */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** A left click inside an active, visible widget runs onClick. */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {}

    @Override public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override public boolean isFocused() { return focused; }

    /** Stand-in helper: how the screen print shows this widget, e.g. `button "Done"`. */
    public String describe() { return "widget \"" + message.getString() + "\""; }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setPosition(int x, int y) { this.x = x; this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }
}
