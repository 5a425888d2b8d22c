/*
 * Builds an empty dimension keyed peldalin:squidgame at runtime and places it directly in the
 * server's level map through MinecraftServerAccessor, where server.getLevel then finds it. create
 * resolves the dimension type, wraps a layerless void-biome flat generator in a LevelStem and
 * constructs the ServerLevel with the overworld's data and seed; getOrCreate calls it only when
 * the map has no entry. unload removes the entry first, then saves and closes the level.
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
 * Gestione della dimensione vuota dedicata a Squid Game.
 * Usa il dimension type "peldalin:custom_void", con fallback a THE_END.
 */
public final class SquidGameDimension {

    /**
     * The same key is read by getLevel and is also the entry written and removed in the level map.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame")
    );

    private SquidGameDimension() {}

    /** Restituisce il ServerLevel della squidgame dimension, creandolo se necessario. */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // A present entry is reused; after a failed create nothing was stored, so creation is
        // attempted again.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /** Rimuove la squidgame dimension dalla mappa dei livelli del server. */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Nothing happens when no level is in the map, so a second unload call does nothing.
        if (level == null) return;

        try {
            // Out of the map the server no longer saves or closes the ServerLevel, so both are done
            // here; players still inside keep a reference to a level the server no longer lists.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            // save runs with a null progress listener and flush on, before close, while the level
            // can still write its chunks.
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] SquidGame dimension scaricata.");
        } catch (Exception e) {
            // Logs the message alone, not the trace; the entry was removed before the failing
            // call, so it stays gone.
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento squidgame dimension: {}", e.getMessage());
        }
    }

    // --- Creazione della dimensione --------------------------------------------------

    private static ServerLevel create(MinecraftServer server) {
        try {
            // Fallback a minecraft:the_end se custom_void non è registrato.
            Holder<DimensionType> dimType;
            try {
                // When custom_void is not registered, getHolderOrThrow throws and the catch
                // switches to the END type; a failure there propagates to the outer catch.
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] SquidGameDimension: custom_void non trovato, fallback a THE_END.");
            }

            // Flat world completamente vuoto — nessun blocco generato
            Holder.Reference<Biome> voidBiome =
                    server.registryAccess().registryOrThrow(Registries.BIOME)
                            .getHolderOrThrow(Biomes.THE_VOID);

            // No structure set overrides and no layers, with the void biome as the only biome, so
            // every chunk generated here is empty.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    voidBiome,
                    Collections.emptyList()
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);
            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // A ClassCastException here, for overworld data of another ServerLevelData type, leads
            // to the overworld fallback; the same data object, not a copy, goes to the new level.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // The constructor needs a listener; this one ignores spawn position, chunk status,
            // start and stop calls.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos)                 {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status)  {}
                @Override public void start()                                            {}
                @Override public void stop()                                             {}
            };

            // Reuses the overworld seed, and the empty list means no custom spawners tick in this
            // level.
            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,                              // debug
                    server.overworld().getSeed(),
                    ImmutableList.of(),
                    false,                              // tickTime
                    null                                // randomSequences
            );

            // Reached only after construction succeeds, so a thrown exception never leaves a
            // half-built level in the map.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] SquidGame dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare squidgame dimension: {}", e.getMessage(), e);
            // Returning the overworld hands callers a usable level; comparing its dimension with
            // WORLD_KEY shows whether creation failed.
            return server.overworld(); // fallback all'overworld
        }
    }
}
