/*
 * Builds, on demand, a server level under the peldalin:elytra key whose flat generator places no
 * blocks in the void biome, and later unloads it. getOrCreate builds only when the server has no
 * level under that key. Building registers the level in the server's level map through the
 * accessor, and unload takes it back out before saving and closing it. A failed build is logged
 * and yields the overworld.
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
 * Dimensione vuota (custom_void, con fallback a THE_END) creata e scaricata a runtime.
 */
public final class ElytraDimension {

    /**
     * Key checked by both public methods and used to register the created level, so a second
     * getOrCreate finds the first instance.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("peldalin", "elytra")
    );

    private ElytraDimension() {}

    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Unloading twice, or before any creation, ends here.
        if (level == null) return;

        try {
            // Out of the map the server no longer saves or closes the level, so both are done here;
            // players still inside it are not moved.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // Saved with flushing on and no progress listener, then closed to release the level's
            // resources.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] Elytra dimension scaricata.");
        } catch (Exception e) {
            // Only the message is logged, without the stack trace the creation error includes.
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento elytra dimension: {}", e.getMessage());
        }
    }

    // ── Privati ────────────────────────────────────────────────────────────

    private static ServerLevel create(MinecraftServer server) {
        try {
            Holder<DimensionType> dimType;
            try {
                // getHolderOrThrow throws when peldalin:custom_void is not registered, which
                // routes control to the END type fallback.
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                        ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] ElytraDimension: custom_void non trovato, fallback a THE_END.");
            }

            Holder.Reference<Biome> voidBiome = server.registryAccess()
                .registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.THE_VOID);

            // No structure overrides and an empty list are given, and no layers are added, so
            // generated chunks hold no blocks.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                Optional.empty(), voidBiome, Collections.emptyList()
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);
            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The overworld's own level data object becomes this level's data, so both read the
            // same time and weather; a failing cast lands in the outer catch.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // Discards every chunk generation progress event.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // After the listener: not a debug world, the overworld seed, no custom spawners, time
            // advancement off and no random sequences.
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

            // Only this registration lets server.getLevel, and so getOrCreate, find the level
            // afterwards.
            accessor.getLevels().put(WORLD_KEY, level);

            PeldaLin.LOGGER.info("[PeldaLin] Elytra dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare elytra dimension: {}", e.getMessage(), e);
            return server.overworld();
        }
    }
}
