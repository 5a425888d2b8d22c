// Stand-in for the game's class (Minecraft 1.21.1): the text font; measures with a fixed 6-pixel advance and records what is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Measures every visible character as 6 pixels wide after stripping § codes, unlike the game's
 * font, which uses each glyph's own advance; drawing renders nothing here and only records the
 * plain text through GuiGraphics, returning x plus that width.
 */
public class Font {
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** Stand-in helper: the visible characters of a string, component or wrapped line, without the § codes. */
    public static String plain(Object text) {
        String s = text instanceof FormattedText t ? t.getString()
                : text instanceof FormattedCharSequence f ? f.getString() : String.valueOf(text);
        return s.replaceAll("§.", "");
    }

    public int width(String text) { return plain(text).length() * 6; }

    public int width(FormattedText text) { return width(plain(text)); }

    /** Word-wraps the text to maxWidth pixels; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / 6);
        for (String para : plain(text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) { lines.add(wrapped(line.toString())); line.setLength(0); }
                    lines.add(wrapped(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(wrapped(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(wrapped(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence wrapped(String text) { return FormattedCharSequence.forward(text, Style.EMPTY); }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        GuiGraphics.record(plain(text));
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }
}
