// Stand-in for the game's class (Minecraft 1.21.1): colour and decorations of a component (immutable).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public boolean isItalic() { return Boolean.TRUE.equals(italic); }

    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }

    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    /**
     * A format without a colour returns this style unchanged; the game's withColor clears the
     * colour in that case.
     */
    public Style withColor(ChatFormatting f) { return f.getColor() == null ? this : withColor(f.getColor()); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i, underlined, strikethrough); }

    public Style withUnderlined(Boolean u) { return new Style(color, bold, italic, u, strikethrough); }

    public Style withStrikethrough(Boolean s) { return new Style(color, bold, italic, underlined, s); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> this;
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.strikethrough, strikethrough);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough); }
}
