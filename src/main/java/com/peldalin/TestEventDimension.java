/*
 * Creates, reuses and removes a void test dimension while the server runs, by putting a
 * ServerLevel straight into the server's level map through an accessor. getOrCreate looks the
 * level up by WORLD_KEY and calls create only when the server has none. create picks a dimension
 * type, builds a flat generator over the void biome, wraps both in a level stem and stores the new
 * level. unload takes the entry out of the map, then saves and closes the level. Both paths catch
 * exceptions and log them instead of throwing.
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
 * Gestisce la creazione e la rimozione della dimensione vuota "peldalin:test_event".
 *
 * La dimensione usa il tipo peldalin:custom_void, con fallback a THE_END se non è registrato.
 */
public final class TestEventDimension {

    /**
     * The same key is used to look the level up, store it in the server map and remove it again.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "test_event"));

    /**
     * This is the preferred dimension type; create falls back to the built-in end type when the
     * registry lacks it.
     */
    private static final ResourceKey<DimensionType> CUSTOM_TYPE_KEY = ResourceKey.create(
            Registries.DIMENSION_TYPE,
            ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void"));

    private TestEventDimension() {}

    /**
     * While the level stays in the map, repeated calls return the same instance. When create
     * fails, nothing is stored, so the next call tries to build the level again.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // A level that was never created or is already unloaded leaves nothing to do, so a second
        // unload just returns.
        if (level == null) return;
        try {
            // Removing the level from the server's map stops the server ticking, returning, saving
            // and closing it, so it is saved and closed here; a later getOrCreate builds a new one.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // The save is made with no progress listener; the two flags ask for a flush and do not
            // skip the save.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] TestEvent dimension scaricata.");
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell a failed unload
            // from a successful one.
            PeldaLin.LOGGER.error("[PeldaLin] Errore scaricamento test_event dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            // Prova a usare il tipo custom peldalin:custom_void
            Holder<DimensionType> dimType = null;
            try {
                // getHolderOrThrow throws when the key is absent, and that exception is what sends
                // control into the fallback branch.
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(CUSTOM_TYPE_KEY);
                PeldaLin.LOGGER.info("[PeldaLin] TestEvent: usando tipo custom peldalin:custom_void ✓");
            } catch (Exception ex) {
                // Fallback: usa THE_END se il tipo custom non è registrato
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] TestEvent: tipo custom non trovato, fallback a THE_END. "
                        + "Riavvia il mondo per registrare peldalin:custom_void.");
            }

            // Flat generator: tutto vuoto
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);

            // The settings hold no structure overrides, the void biome and an empty layer list, so
            // generated chunks contain no blocks.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(), voidBiome, Collections.emptyList());
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The overworld's level data object is reused rather than a separate one, so the new
            // level reads and writes that same data.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // This listener ignores every callback, so the level reports no chunk-loading
            // progress.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // Both the debug and time-ticking flags are false, the overworld seed is reused, no
            // custom spawners are given and the random sequences are null.
            var level = new ServerLevel(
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
                    null);

            // Once the level is in the map, getLevel finds it, so later getOrCreate calls return
            // it and unload can remove it.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] TestEvent dimension creata.");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare test_event dimension: {}", e.getMessage(), e);
            // Returning the overworld instead of null gives the caller a usable level, but it may
            // not be the test dimension.
            return server.overworld();
        }
    }
}
