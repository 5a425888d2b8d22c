/*
 * Creates on demand, and later drops, an extra server dimension keyed peldalin:color_run whose
 * flat generator has no block layers. getOrCreate returns the level already held in the server's
 * level map, or builds one with create. create resolves a dimension type and the void biome from
 * the registries, constructs a ServerLevel on the overworld's level data and seed, and inserts it
 * into that map through MinecraftServerAccessor. unload removes the same key from the map, then
 * saves and closes the level. Both public methods change the server's level map directly.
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
 * Dimensione vuota per il gioco Color Run.
 * Creata al volo su richiesta e scaricabile dal registro in memoria.
 */
public final class ColorRunDimension {

    /**
     * The single key used for lookup, insertion and removal; because the map is keyed by it, at
     * most one color_run level is held there at a time.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("peldalin", "color_run")
    );

    /**
     * Only static methods; the class is never instantiated.
     */
    private ColorRunDimension() {}

    /**
     * Restituisce la ServerLevel della minigame, creandola se non esiste.
     * Deve essere chiamata dal server thread.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // A call after a successful creation finds the registered level; if create returned the
        // overworld instead, nothing was registered, so the next call tries again.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /**
     * Scarica la dimensione dal registro in memoria.
     * Deve essere chiamata dal server thread.
     */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Calling unload when the dimension is absent does nothing.
        if (level == null) return;
        try {
            // Out of the map the server no longer saves or closes the level, so both are done here.
            // Any failure is logged and not rethrown.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] ColorRun dimension scaricata.");
        } catch (Exception e) {
            // Depending on which step threw, the level may already be out of the map when this is
            // logged.
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento color_run dimension: {}", e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────────────────

    private static ServerLevel create(MinecraftServer server) {
        try {
            // Tipo di dimensione: usa il type registrato in data/peldalin/dimension_type/custom_void.json.
            // Fallback a THE_END se non trovato.
            Holder<DimensionType> dimType;
            try {
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                        ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                // If this lookup also throws, control reaches the outer catch and the overworld is
                // returned.
                dimType = server.registryAccess()
                    .registryOrThrow(Registries.DIMENSION_TYPE)
                    .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] ColorRunDimension: custom_void non trovato, fallback a THE_END.");
            }

            // Biome: VOID piatto → nessun blocco generato
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                .registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.THE_VOID);

            // FlatLevelSource con layers vuoti → mondo completamente vuoto
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                Optional.empty(),
                voidBiome,
                Collections.emptyList()
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);
            LevelStem levelStem = new LevelStem(dimType, generator);

            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The cast requires the overworld data to be a PrimaryLevelData; the new level is
            // given that same object rather than a separate one.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // NoopChunkProgressListener
            ChunkProgressListener noop = new ChunkProgressListener() {
                public void updateSpawnPos(ChunkPos spawnPos) {}
                public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                public void start() {}
                public void stop() {}
            };

            // Uses the same storage source and seed as the overworld, with an empty spawner list
            // and a progress listener that ignores every event.
            ServerLevel level = new ServerLevel(
                server,
                Util.backgroundExecutor(),
                accessor.getStorageSource(),
                props,
                WORLD_KEY,
                levelStem,
                noop,
                false,                               // isDebug
                server.overworld().getSeed(),        // seed
                ImmutableList.of(),                  // customSpawners
                false,                               // tickTime
                null                                 // randomSequences
            );

            // This insertion is what lets getLevel find the level later and unload remove it.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] ColorRun dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            // Any failure, including a failed THE_END lookup, yields the overworld, so callers get
            // a level that is not necessarily the color_run one; its dimension key tells the two
            // apart.
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare color_run dimension: {}", e.getMessage(), e);
            return server.overworld(); // fallback
        }
    }
}
