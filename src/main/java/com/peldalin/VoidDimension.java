/*
 * Creates at runtime a server level under peldalin:void whose flat generator has no layers and
 * uses the void biome. It takes the custom_void dimension type, or the End's type if custom_void
 * is not registered. The level is put straight into the server's level map through
 * MinecraftServerAccessor, so getOrCreate finds it on later calls and returns that same instance;
 * unload takes it back out, saves it and closes it. If creation fails, the overworld is returned
 * instead and nothing is stored, so the next call tries again.
 */
package com.peldalin;

import com.google.common.collect.ImmutableList;
import com.peldalin.mixin.MinecraftServerAccessor;

import java.util.Collections;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * Gestisce la dimensione void — un mondo piatto senza layer con bioma THE_VOID.
 * Usa "custom_void" come DimensionType,
 * con fallback su THE_END se il dimension type non è disponibile.
 */
public final class VoidDimension {

    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "void"));

    /**
     * Only static members; never instantiated.
     */
    private VoidDimension() {}

    /**
     * Restituisce il ServerLevel della void dimension, creandolo se necessario.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // server.getLevel reads the same map that create and unload edit, so a loaded void level
        // is reused rather than built twice.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /**
     * Rimuove la void dimension dalla lista dei livelli attivi, forzando la
     * rigenerazione alla prossima chiamata a getOrCreate().
     */
    @SuppressWarnings("unused")
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Nothing to do when the level was never created or has already been unloaded.
        if (level == null) return;
        try {
            // Out of the map the server no longer saves or closes the level, so both are done here.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // Saved with a null progress listener and flushing on, then closed; if either step
            // throws, the level has already left the map and the error is only logged.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] Void dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento void dimension: {}", e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Creazione interna
    // -----------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    private static ServerLevel create(MinecraftServer server) {
        try {
            // Prova custom_void, fallback su THE_END se non disponibile
            Holder<DimensionType> dimType;
            // getHolderOrThrow throws when custom_void is absent from the registry, which sends
            // control to the End fallback.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(
                                ResourceKey.create(Registries.DIMENSION_TYPE,
                                        ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] VoidDimension: custom_void non trovato, fallback a THE_END.");
            }

            // Biome void
            var voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);

            // Generator piatto senza layer
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(),   // no structure overrides
                    voidBiome,
                    Collections.emptyList()
            );
            // The empty layer list means the generator places no blocks, leaving every chunk empty
            // apart from the void biome.
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The overworld's own PrimaryLevelData instance is passed rather than a separate one,
            // so this level works on the same world properties object.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // A progress listener that ignores every callback, since nothing here reports chunk
            // loading.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // Seeded with the overworld's seed; the unlabelled false is the tick-time flag, so
            // this level does not advance the day time itself.
            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,                  // no debug world
                    server.overworld().getSeed(),
                    ImmutableList.of(),     // no custom spawner
                    false,
                    null);                  // no random sequences

            // Putting the level in the map is what makes getLevel return it and makes it one of
            // the server's levels.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] Void dimension creata (custom_void, cielo stellato).");
            return level;
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare void dimension: {}", e.getMessage(), e);
            // Callers get the overworld on failure, so they cannot assume the returned level has
            // WORLD_KEY.
            return server.overworld();
        }
    }
}
