// Stand-in for the game's interface (Minecraft 1.21.1): every registry of a running game, built-in and data-driven.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantments;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * The one registry access of the stand-in (the server's and the client's registryAccess() return it):
     * every BuiltInRegistries registry plus the data-driven ones (dimension types, biomes, enchantments),
     * which start with the vanilla enchantments; dimension types and biomes are registered into it by
     * whoever defines them (Registry.register(BUILTIN.registryOrThrow(Registries.BIOME), id, biome)).
     */
    Frozen BUILTIN = Builtin.create();

    Stream<RegistryEntry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return registries().filter(e -> e.key().equals(key)).findFirst().map(e -> (Registry<E>) e.value());
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return registry(key); }

    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}

    final class Builtin implements Frozen {
        private final List<RegistryEntry<?>> entries;

        private Builtin(List<RegistryEntry<?>> entries) { this.entries = entries; }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Frozen create() {
            List<RegistryEntry<?>> list = new java.util.ArrayList<>();
            BuiltInRegistries.REGISTRY.forEach(r -> list.add(new RegistryEntry(r.key(), r)));
            MappedRegistry enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
            Enchantments.bootstrap(enchantments);
            list.add(new RegistryEntry(Registries.ENCHANTMENT, enchantments));
            list.add(new RegistryEntry(Registries.DIMENSION_TYPE, new MappedRegistry<>(Registries.DIMENSION_TYPE)));
            list.add(new RegistryEntry(Registries.BIOME, new MappedRegistry<>(Registries.BIOME)));
            return new Builtin(List.copyOf(list));
        }

        @Override public Stream<RegistryEntry<?>> registries() { return entries.stream(); }
    }
}
