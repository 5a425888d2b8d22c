// Stand-in for the game's interface (Minecraft 1.21.1): a registry mapping ids to values (see MappedRegistry).
package net.minecraft.core;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** The entry for a value, if the value is registered here. */
    Optional<Holder.Reference<T>> getHolderFor(T value);

    Set<ResourceLocation> keySet();

    Stream<Holder.Reference<T>> holders();

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default ResourceLocation getKey(T value) { return getHolderFor(value).map(h -> h.key().location()).orElse(null); }

    default Optional<ResourceKey<T>> getResourceKey(T value) { return getHolderFor(value).map(Holder.Reference::key); }

    default T get(ResourceLocation id) { return getHolder(id).filter(Holder::isBound).map(Holder::value).orElse(null); }

    default T get(ResourceKey<T> key) { return get(key.location()); }

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    default T getOrThrow(ResourceKey<T> key) {
        T v = get(key);
        // Here a missing entry throws NoSuchElementException. The game's Registry.getOrThrow
        // throws IllegalStateException, so code that catches that type will not catch this.
        if (v == null) throw new NoSuchElementException("Missing key in " + key() + ": " + key);
        return v;
    }

    default boolean containsKey(ResourceLocation id) { return getHolder(id).isPresent(); }

    /** The registered holder for a value, or a direct holder when it is not registered. */
    default Holder<T> wrapAsHolder(T value) {
        return getHolderFor(value).<Holder<T>>map(h -> h).orElseGet(() -> Holder.direct(value));
    }

    default Stream<T> stream() { return holders().filter(Holder::isBound).map(Holder::value); }

    @Override default java.util.Iterator<T> iterator() { return stream().iterator(); }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registerForHolder(registry, id, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
