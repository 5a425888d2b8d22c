// Stand-in for the game's class (Minecraft 1.21.1): superflat settings (structures, biome, features).
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;

    /**
     * Structure overrides and lakes are ignored here, unlike the game, which keeps them.
     */
    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome,
                                      List<Holder<PlacedFeature>> lakes) {
        this.biome = biome;
    }

    public Holder<Biome> getBiome() { return biome; }
}
