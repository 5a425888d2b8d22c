/*
 * Gives the server a "peldalin:memory" level that is built only when first asked for and can be
 * dropped again while the server runs. getOrCreate returns the level already in the server's level
 * map, or builds one from a dimension type looked up by key (falling back to the built-in End
 * type) and a flat generator with no layers in the void biome. The new level shares the
 * overworld's level data, storage source and seed, and is put into the level map through
 * MinecraftServerAccessor. unload takes it out of that map, then saves and closes it. If building
 * fails, the overworld is returned instead of null.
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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * Gestisce il ciclo di vita della dimensione "peldalin:memory".
 * Crea la dimensione al volo su richiesta e la rimuove
 * dalla mappa dei livelli del server.
 */
public final class MemoryDimension {

    public static final ResourceKey<Level> WORLD_KEY =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("peldalin", "memory"));

    private MemoryDimension() {}

    /**
     * Repeated calls return the same level while it stays in the map; after unload the next call
     * builds a new one.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /**
     * A no-op when the level is not loaded; failures during removal, save or close are logged
     * rather than thrown.
     */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        if (level == null) return;

        try {
            // Removes the level from the server's level map; outside it the server no longer saves or
            // closes the level, so both are done here.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // Null progress listener, flush on and saving not skipped, so the chunks are written
            // before close.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] Memory dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento memory dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            Holder<DimensionType> dimType;
            // getHolderOrThrow throws when the key is absent from the registry, which is what
            // sends control to the End fallback below.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] MemoryDimension: custom_void non trovato, fallback a THE_END.");
            }

            // Mondo flat senza strati, bioma void
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);
            // An empty layer list generates no blocks, so every chunk is empty void biome.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(), voidBiome, Collections.emptyList());
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The overworld's own level data object is reused, not a separate one for this
            // dimension.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();
            // Discards every chunk progress event.
            ChunkProgressListener noop = new ChunkProgressListener() {
                public void updateSpawnPos(ChunkPos spawnPos) {}
                public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                public void start() {}
                public void stop() {}
            };

            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,                          // isDebug
                    server.overworld().getSeed(),   // riutilizza il seed dell'overworld
                    ImmutableList.of(),             // nessuno spawner personalizzato
                    false,
                    null
            );

            // Until this put the server does not know the level exists; getOrCreate and unload
            // both find it by this key.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] Memory dimension creata (custom_void, cielo stellato).");
            return level;
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare memory dimension: {}", e.getMessage(), e);
            // Callers that need the memory level itself must compare the result with WORLD_KEY's
            // level, since failure hands back the overworld.
            return server.overworld();
        }
    }
}
