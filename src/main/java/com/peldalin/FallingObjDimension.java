/*
 * Gives on demand a server level under the peldalin:fallingobj key, generated flat with no blocks
 * over the void biome, and can unload it again. getOrCreate reuses whatever the server already has
 * under that key and otherwise calls create, which builds the ServerLevel and puts it in the
 * server's level map via the accessor. unload removes it from that map, saves it and closes it. If
 * building throws, the error is logged and the overworld is returned, so the caller may get a
 * level with another key.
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

public final class FallingObjDimension {

    /**
     * Registration and lookup key; create puts the level under it, so later lookups return the
     * same instance.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("peldalin", "fallingobj")
    );

    private FallingObjDimension() {}

    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        // Returned as is, whatever generator it was created with.
        if (existing != null) return existing;
        return create(server);
    }

    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        if (level == null) return;

        try {
            // Out of the map the server no longer saves or closes the level, so both are done here.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // Flush is on and saving is not skipped; close then frees the level.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] FallingObj dimension scaricata.");
        } catch (Exception e) {
            // Failures here are logged by message only, with no stack trace.
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento fallingobj dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            Holder<DimensionType> dimType;
            try {
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                        ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                // Used when peldalin:custom_void is not registered; if END lookup also fails, the
                // outer catch applies.
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] FallingObjDimension: custom_void non trovato, fallback a THE_END.");
            }

            // The void biome is the sole biome of the flat generator.
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                .registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.THE_VOID);

            // With no layers added, the flat generator produces empty chunks; structure overrides
            // and the list are both empty.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                Optional.empty(), voidBiome, Collections.emptyList()
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);
            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // Shares the overworld's level data object rather than a separate one; a failed cast
            // is caught by the outer catch.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // Seed copied from the overworld; the empty list means no custom spawners, and the
            // second false turns off time advancement for this level.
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

            // Without this put the server would not find the level, and every getOrCreate would
            // build a new one.
            accessor.getLevels().put(WORLD_KEY, level);

            PeldaLin.LOGGER.info("[PeldaLin] FallingObj dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare fallingobj dimension: {}", e.getMessage(), e);
            // Callers get the overworld instead of null when creation fails.
            return server.overworld();
        }
    }
}
