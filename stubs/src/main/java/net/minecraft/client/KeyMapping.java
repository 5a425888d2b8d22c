// Stand-in for the game's class (Minecraft 1.21.1): a named key binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Comparator;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final String category;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
    }

    /** True once per press not yet consumed, so a tick handler can drain the presses. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in helper: one press of the bound key, as the keyboard handler records it. */
    public void click() { clickCount++; }

    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKeyCode() { return key; }

    public Component getTranslatedKeyMessage() { return Component.literal(InputConstants.keyName(key)); }

    @Override public int compareTo(KeyMapping o) {
        return Comparator.comparing(KeyMapping::getCategory).thenComparing(KeyMapping::getName).compare(this, o);
    }
}
