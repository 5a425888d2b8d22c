// Stand-in for the game's class (Minecraft 1.21.1): the world's game rules (only the ones the mod reads).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", () -> new BooleanValue(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    /** As level.dat keeps them: each rule's value as text under its id. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        // Here the tag holds only rules already fetched through getRule, so a fresh GameRules
        // gives an empty tag, unlike the game, which writes every rule.
        rules.forEach((key, value) -> tag.putString(key.getId(), value.toString()));
        return tag;
    }

    public void loadFromTag(CompoundTag tag) {
        // Here only keepInventory is read back, unlike the game, which loads every rule found in
        // the tag.
        for (Key<?> key : List.of(RULE_KEEPINVENTORY))
            if (tag.contains(key.getId())) getRule(key).deserialize(tag.getString(key.getId()));
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() { return id; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        abstract void deserialize(String value);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() { return value; }

        public void set(boolean value, MinecraftServer server) { this.value = value; }

        @Override void deserialize(String value) { this.value = Boolean.parseBoolean(value); }

        @Override public String toString() { return String.valueOf(value); }
    }
}
