// Stand-in for the game's interface (Minecraft 1.21.1): text that can be shown.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
