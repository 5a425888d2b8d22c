// Stand-in for the game's class (Minecraft 1.21.1): the enchantments on an item and their levels (immutable).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> enchantments;

    /**
     * Here the constructor checks no levels and keeps no show-in-tooltip flag, unlike the game's,
     * which rejects a level outside 0 to 255 with an IllegalArgumentException.
     */
    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return enchantments.entrySet(); }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }

    @Override public int hashCode() { return enchantments.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        enchantments.forEach((h, l) -> sb.append(sb.length() > 1 ? ", " : "").append(h.getRegisteredName()).append('=').append(l));
        return sb.append('}').toString();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments;

        public Mutable(ItemEnchantments from) { this.enchantments = new LinkedHashMap<>(from.enchantments); }

        /** Sets a level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.remove(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        /** Raises the level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

        public ItemEnchantments toImmutable() { return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(enchantments); }
    }
}
