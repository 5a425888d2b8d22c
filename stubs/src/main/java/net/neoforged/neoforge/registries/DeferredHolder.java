// Stand-in for NeoForge: a registry entry known by key now and bound to its value when the registry event runs.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private R value;

    DeferredHolder(ResourceKey<R> key) { this.key = key; }

    void bind(R value) { this.value = value; }

    public ResourceLocation getId() { return key.location(); }

    @Override
    public R value() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() { return (T) value(); }

    @Override public boolean isBound() { return value != null; }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
}
