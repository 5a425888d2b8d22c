// Stand-in for the game's class (Minecraft 1.21.1): an RGB text colour.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }

    public int getValue() { return value; }

    public String formatValue() { return String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    /**
     * Always hex; the game names legacy colours, such as red.
     */
    @Override public String toString() { return formatValue(); }
}
