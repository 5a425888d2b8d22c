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
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * Gestisce la dimensione "dropper".
 *
 * La dimensione utilizza il dimension type {@code custom_void} (con fallback a
 * the_end) e un generatore di mondo piatto con biome {@code the_void},
 * esattamente come la dimensione Dodgeball.
 *
 * Resource key: peldalin:dropper
 */
public final class DropperDimension {

    /**
     * Holds the peldalin:dropper dimension, built lazily and registered in the server's level map
     * through MinecraftServerAccessor.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "dropper")
    );

    private DropperDimension() {}

    /** Ritorna la dimensione dropper, creandola se non esiste ancora. */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // A level already in the server map is returned as is, so repeated calls reuse one
        // instance until unload removes the entry.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /** Rimuove la dimensione dalla tabella livelli del server. */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        if (level == null) return;
        // Out of the map the server no longer saves or closes the level, so both are done here, and
        // exceptions are logged instead of propagated.
        try {
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] Dropper dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento dropper dimension: {}", e.getMessage());
        }
    }

    /**
     * Every exception is caught and the overworld is returned instead, so the result is never null
     * but can be a level other than the dropper.
     */
    private static ServerLevel create(MinecraftServer server) {
        try {
            // ── Dimension type: custom_void (cielo stellato) ──────────────────
            // Fallback a minecraft:the_end se il dimension type non è disponibile
            Holder<net.minecraft.world.level.dimension.DimensionType> dimType;
            // getHolderOrThrow throws when custom_void is not registered, and that exception is
            // what switches to the END type.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] DropperDimension: custom_void non trovato, fallback a THE_END.");
            }

            // ── Generatore piatto con biome the_void ──────────────────────────
            Holder.Reference<net.minecraft.world.level.biome.Biome> voidBiome =
                    server.registryAccess()
                            .registryOrThrow(Registries.BIOME)
                            .getHolderOrThrow(Biomes.THE_VOID);

            // With no layers the generator produces empty chunks, so this dimension has no terrain
            // of its own.
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(),          // strutture (nessuna)
                    voidBiome,                 // biome
                    Collections.emptyList()    // nessun layer di blocchi
            );
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            // ── LevelStem ─────────────────────────────────────────────────────
            LevelStem levelStem = new LevelStem(dimType, generator);

            // ── ServerLevel ───────────────────────────────────────────────────
            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // This casts the overworld data to PrimaryLevelData and shares it, so level properties
            // are common with the overworld.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // A listener that does nothing, because no loading progress is shown for this level.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos pos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // The overworld seed is passed as the biome zoom seed; with no custom spawners, debug
            // off and tickTime false, this level does not advance its own time.
            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,                          // isDebug
                    server.overworld().getSeed(),   // biomeZoomSeed
                    ImmutableList.of(),             // customSpawners
                    false,                          // tickTime
                    null                            // randomSequences
            );

            // Registering in the map is what makes getLevel and a later unload see this dimension.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] Dropper dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare dropper dimension: {}", e.getMessage(), e);
            return server.overworld();
        }
    }
}
