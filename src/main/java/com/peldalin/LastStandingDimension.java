/*
 * Creates on demand, and later unloads, a server level for the peldalin:laststanding dimension
 * whose flat generator has no layers and uses the void biome, leaving empty space. getOrCreate
 * returns the level already present in the server's level map and calls create only when the key
 * is absent. create builds the level and puts it into that map through the accessor, which is how
 * later getOrCreate calls find it; unload takes it out, saves it and closes it. Errors during
 * creation are logged, and the overworld is returned in place of the new level.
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
 * Gestisce la dimensione peldalin:laststanding.
 * Cielo stellato, generatore vuoto.
 */
public final class LastStandingDimension {

    /**
     * Key shared by lookup, registration in the server's level map and removal in unload.
     */
    public static final ResourceKey<Level> WORLD_KEY =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("peldalin", "laststanding"));

    private LastStandingDimension() {}

    /**
     * A failed build returns the overworld, so the result should be checked against this key when
     * the dimension itself is required.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /**
     * Removes the entry from the server's level map, then saves and closes the level, which the
     * server no longer does once it is out of the map.
     * Does nothing when no level is registered.
     */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        if (level == null) return;
        try {
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // When saving throws, the map entry is already gone and close does not run; only the
            // exception message is logged.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] LastStanding dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento laststanding dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            Holder<DimensionType> dimType;
            // getHolderOrThrow throws when custom_void is not in the dimension type registry, and
            // the End dimension type takes its place.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] LastStandingDimension: custom_void non trovato, fallback a THE_END.");
            }

            // An exception here is not handled locally; it reaches the outer catch and the
            // overworld is returned.
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);

            // Empty structure overrides and no layers mean chunks are generated without blocks,
            // all in the void biome.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(), voidBiome, Collections.emptyList());
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The overworld's level data is shared with the new level; a non-PrimaryLevelData
            // value makes the cast throw and leads to the overworld fallback.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // The listener ignores every progress callback, so chunk loading for this level
            // reports nothing.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos p) {}
                @Override public void onStatusChange(ChunkPos p, ChunkStatus s) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // Uses the server's storage access, the overworld's seed and an empty list of extra
            // spawners.
            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,
                    server.overworld().getSeed(),
                    ImmutableList.of(),
                    false,
                    null
            );

            // Without this put, server.getLevel would not see the level, and every getOrCreate
            // call would build another one.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] LastStanding dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            // The stack trace is logged and the overworld is handed back, so callers always get a
            // level.
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare laststanding dimension: {}", e.getMessage(), e);
            return server.overworld();
        }
    }
}
