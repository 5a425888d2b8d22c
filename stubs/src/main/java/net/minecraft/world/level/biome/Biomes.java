// Stand-in for the game's class (Minecraft 1.21.1): keys of the built-in biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
    public static final ResourceKey<Biome> THE_VOID = key("the_void");

    /** Biomes are data-driven in the game; here each is registered when its key is made. */
    private static ResourceKey<Biome> key(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        Registry.register(RegistryAccess.BUILTIN.registryOrThrow(Registries.BIOME), id, new Biome());
        return ResourceKey.create(Registries.BIOME, id);
    }
}
