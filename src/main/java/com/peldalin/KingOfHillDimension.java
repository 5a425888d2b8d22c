/*
 * Creates at runtime, and later removes, an extra server dimension keyed peldalin:kingofhill that
 * generates no blocks. A new ServerLevel is built with an empty flat generator and the void biome,
 * then put straight into the server's level map through a mixin accessor; unloading removes that
 * map entry, then saves and closes the level. getOrCreate returns the registered level while one
 * exists. Creation falls back to the overworld on any failure, so callers always receive a level.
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

public final class KingOfHillDimension {

    /**
     * The dimension key used both to look up the level and to register it in the server's level
     * map.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "kingofhill")
    );

    private KingOfHillDimension() {}

    /** Restituisce la dimensione esistente oppure ne crea una nuova (void). */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        ServerLevel existing = server.getLevel(WORLD_KEY);
        return existing != null ? existing : create(server);
    }

    /** Scarica la dimensione dal server. */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Does nothing when the dimension is not currently registered.
        if (level == null) return;
        try {
            // Out of the map the server no longer saves or closes the level, so both are done here;
            // any exception is logged with its message.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] KingOfHill dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento kingofhill dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            Holder<DimensionType> dimType;
            // Prefers the peldalin:custom_void dimension type; if the registry lacks it, the
            // built-in END type is used instead.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] KingOfHillDimension: custom_void non trovato, fallback a THE_END.");
            }

            Holder.Reference<Biome> voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);
            // No structure overrides, the void biome, and an empty layer list: the flat generator
            // places no blocks at all.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    voidBiome,
                    Collections.emptyList()
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The new level shares the overworld's level data rather than having its own
            // properties.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // Progress listener that ignores every callback, since no chunk-loading progress is
            // reported for this level.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // After the listener come: not a debug world, the overworld seed for biome zoom, no
            // custom spawners, tickTime false, and no random sequences.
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

            // Once in the map, server.getLevel(WORLD_KEY) returns this level, so later getOrCreate
            // calls reuse it.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] KingOfHill dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare kingofhill dimension: {}", e.getMessage(), e);
            // Any failure returns the overworld, so callers never get null.
            return server.overworld();
        }
    }
}
