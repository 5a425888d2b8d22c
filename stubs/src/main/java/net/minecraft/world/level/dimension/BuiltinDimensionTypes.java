// Stand-in for the game's class (Minecraft 1.21.1): keys of the built-in dimension types.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> END = key("the_end");

    /** The vanilla types are data-driven in the game; here each is registered when its key is made. */
    private static ResourceKey<DimensionType> key(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        Registry.register(RegistryAccess.BUILTIN.registryOrThrow(Registries.DIMENSION_TYPE), id, new DimensionType());
        return ResourceKey.create(Registries.DIMENSION_TYPE, id);
    }
}
