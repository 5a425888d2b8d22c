// Stand-in for the game's record (Minecraft 1.21.1): an enchantment (data-driven in the game; see Enchantments).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() { return maxLevel; }

    /** The name with its level, e.g. "enchantment.minecraft.power 5" when the lang file lacks the key. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent c = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().maxLevel() != 1) c.append(" ").append(String.valueOf(level));
        return c;
    }
}
