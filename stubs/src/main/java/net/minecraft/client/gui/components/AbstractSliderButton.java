// Stand-in for the game's class (Minecraft 1.21.1): a slider holding a value 0..1; a click sets it from the x position.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override public void onClick(double mouseX, double mouseY) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    /** Stand-in helper (private in the game): clamps, then applies and relabels when the value changed. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    public double getValue() { return value; }

    @Override public String describe() {
        return "slider \"" + getMessage().getString() + "\" = " + String.format(java.util.Locale.ROOT, "%.2f", value);
    }
}
