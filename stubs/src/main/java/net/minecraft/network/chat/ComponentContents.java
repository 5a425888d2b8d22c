// Stand-in for the game's interface (Minecraft 1.21.1): what a chat component says (literal text, a translation...).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents alone, without the component's siblings. */
    String text();
}
