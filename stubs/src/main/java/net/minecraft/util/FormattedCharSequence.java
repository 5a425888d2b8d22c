// Stand-in for the game's interface (Minecraft 1.21.1): a line of styled text ready to draw (e.g. from Font.split).
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** The stand-in keeps the plain text of the line, which is what a recorded draw call prints. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String getString();

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (FormattedCharSequence p : parts) sb.append(p.getString());
            return sb.toString();
        };
    }
}
