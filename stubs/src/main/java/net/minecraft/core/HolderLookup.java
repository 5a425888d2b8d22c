// Stand-in for the game's interface (Minecraft 1.21.1): read access to registries, passed along when saving and loading.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** What saving and loading are handed; the stand-in's only one is RegistryAccess.BUILTIN. */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    }
}
