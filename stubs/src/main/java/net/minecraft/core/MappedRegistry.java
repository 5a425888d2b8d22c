// Stand-in for the game's class (Minecraft 1.21.1): the registry implementation, ids in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry; an id may be registered once. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // This stub has no frozen state, so it accepts new entries at any time. The game's
        // registry throws once it has been frozen.
        if (byId.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.location(), ref);
        // A value registered under a second id silently takes over the reverse lookup here, and a
        // null value is accepted. The game's registry rejects both: a duplicate value throws
        // IllegalStateException, and so does a null one.
        if (value != null) byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.location()));
    }

    @Override public synchronized Optional<Holder.Reference<T>> getHolderFor(T value) {
        return Optional.ofNullable(byValue.get(value));
    }

    @Override public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }

    @Override public synchronized Stream<Holder.Reference<T>> holders() { return java.util.List.copyOf(byId.values()).stream(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
