/*
 * Builds and tears down a server level under peldalin:dodgeball at runtime. getOrCreate returns
 * the level already registered under WORLD_KEY, or else create builds an empty flat world from the
 * peldalin:custom_void dimension type (falling back to the End type) and the_void biome. create
 * then puts it into the server's level map, reached through MinecraftServerAccessor. unload
 * reverses this by removing the map entry, then saving and closing the level. The level map is the
 * only shared state, and WORLD_KEY ties all three methods to the same entry.
 */
package com.peldalin;

import com.google.common.collect.ImmutableList;
import com.peldalin.mixin.MinecraftServerAccessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.LevelStem;

public final class DodgeballDimension {

    /**
     * Used both for server.getLevel lookups and as the key stored in the accessor's level map; the
     * two must match or getOrCreate would build a new level on every call.
     */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "dodgeball")
    );

    private DodgeballDimension() {}

    /** Ritorna la dimensione dodgeball, creandola se non esiste ancora. */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // A non-null result means the key is already registered, so no second ServerLevel is built
        // for it.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        // When creation fails, create hands back the overworld, so callers can receive a level
        // whose dimension is not WORLD_KEY.
        return create(server);
    }

    /** Rimuove la dimensione dalla tabella livelli del server. */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Returning here when the key is absent makes repeated or early calls harmless.
        if (level == null) return;
        // Out of the map the server no longer saves or closes the ServerLevel, so both are done
        // here, and any failure is logged rather than thrown.
        try {
            // The entry is removed first, so server lookups stop finding the level before it is
            // saved and closed.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] Dodgeball dimension scaricata.");
        } catch (Exception e) {
            // Only the message is logged, without the stack trace that the creation error
            // includes.
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento dodgeball dimension: {}", e.getMessage());
        }
    }

    private static ServerLevel create(MinecraftServer server) {
        try {
            net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimType;
            // getOrThrow-style lookups throw when the registry entry peldalin:custom_void is
            // absent, and the inner catch turns that into the End type.
            try {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                PeldaLin.LOGGER.warn("[PeldaLin] DodgeballDimension: custom_void non trovato, fallback a THE_END.");
            }
            // Unlike the dimension type, a missing the_void biome has no fallback, so it sends
            // control to the outer catch.
            var voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);

            // With no structure overrides and an empty layer list, the flat generator places no
            // blocks at all.
            net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings flatSettings =
                    new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings(
                            java.util.Optional.empty(), voidBiome, java.util.Collections.emptyList());
            net.minecraft.world.level.levelgen.FlatLevelSource generator =
                    new net.minecraft.world.level.levelgen.FlatLevelSource(flatSettings);

            LevelStem levelStem = new LevelStem(dimType, generator);
            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // The new level is given the overworld's level data rather than its own, and the cast
            // requires that data to be a PrimaryLevelData.
            net.minecraft.world.level.storage.PrimaryLevelData props =
                    (net.minecraft.world.level.storage.PrimaryLevelData) server.getWorldData().overworldData();
            // Chunk progress events are discarded because all four callbacks do nothing.
            net.minecraft.server.level.progress.ChunkProgressListener noop =
                    new net.minecraft.server.level.progress.ChunkProgressListener() {
                        @Override public void updateSpawnPos(net.minecraft.world.level.ChunkPos spawnPos) {}
                        @Override public void onStatusChange(net.minecraft.world.level.ChunkPos pos,
                                net.minecraft.world.level.chunk.status.ChunkStatus status) {}
                        @Override public void start() {}
                        @Override public void stop() {}
                    };

            ServerLevel level = new ServerLevel(
                    server,
                    net.minecraft.Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,                           // isDebug
                    server.overworld().getSeed(),    // biomeZoomSeed
                    ImmutableList.of(),              // customSpawners
                    false,                           // tickTime
                    null                             // randomSequences
            );

            // This registration is what lets later server.getLevel(WORLD_KEY) calls in getOrCreate
            // and unload find the level.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] Dodgeball dimension creata (custom_void, cielo stellato).");
            return level;
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare dodgeball dimension: {}", e.getMessage(), e);
            // On any failure nothing is registered, so the next getOrCreate call tries to build
            // the dimension again.
            return server.overworld();
        }
    }
}
