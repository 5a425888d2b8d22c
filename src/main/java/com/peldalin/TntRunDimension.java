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
 * Gestisce il ciclo di vita della dimensione privata "tntrun" di PeldaLin.
 *
 * <ul>
 *   <li>{@link #getOrCreate(MinecraftServer)} – crea la dimensione alla prima invocazione,
 *       nelle successive restituisce la {@link ServerLevel} già in cache.</li>
 *   <li>{@link #unload(MinecraftServer)} – scarica la dimensione dal server
 *       al termine dell'evento.</li>
 * </ul>
 *
 * <h3>Implementazione</h3>
 * La dimensione usa la dimension-type {@code custom_void} (cielo stellato)
 * con il void biome ({@link Biomes#THE_VOID}).
 * Viene creata tramite la costruzione diretta di {@link ServerLevel}.
 */
public final class TntRunDimension {

    /** Chiave di registro univoca per la dimensione TNT Run. */
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("peldalin", "tntrun")
    );

    /**
     * This class only holds static members and is never instantiated.
     */
    private TntRunDimension() {}

    // ── API pubblica ──────────────────────────────────────────────────────────

    /**
     * Restituisce la {@link ServerLevel} della dimensione TNT Run.
     * Se non ancora creata la genera al volo.
     */
    public static ServerLevel getOrCreate(MinecraftServer server) {
        // Creation is idempotent: once the level is in the server's level map, later calls return
        // that same instance.
        ServerLevel existing = server.getLevel(WORLD_KEY);
        if (existing != null) return existing;
        return create(server);
    }

    /**
     * Rimuove la dimensione TNT Run dalle dimensioni del server attraverso
     * il {@link MinecraftServerAccessor}.
     * Da chiamare al termine dell'evento.
     */
    public static void unload(MinecraftServer server) {
        ServerLevel level = server.getLevel(WORLD_KEY);
        // Calling this when the dimension was never created, or was already removed, does nothing.
        if (level == null) return;
        try {
            // Removing the entry from the server's level map stops the level being ticked, looked
            // up, saved and closed by the server, so it is saved and closed here.
            MinecraftServerAccessor.of(server).getLevels().remove(WORLD_KEY);
            level.save(null, true, false);
            level.close();
            PeldaLin.LOGGER.info("[PeldaLin] TntRun dimension scaricata.");
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore durante scaricamento tntrun dimension: {}", e.getMessage());
        }
    }

    // ── Creazione ─────────────────────────────────────────────────────────────

    private static ServerLevel create(MinecraftServer server) {
        // Any failure during construction is logged and the overworld is returned, so callers
        // always get a non-null level.
        try {
            // Dimension-type con cielo stellato; fallback a The End se il custom non è registrato
            Holder<DimensionType> dimType;
            try {
                // This lookup throws if the custom dimension type is missing from the registry,
                // which leads to the End type fallback below.
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.fromNamespaceAndPath("peldalin", "custom_void")));
            } catch (Exception ex) {
                // Fallback: usa THE_END (effects:the_end, niente ciclo luce)
                dimType = server.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(BuiltinDimensionTypes.END);
                // The End type is built in, so this fallback lookup is expected to succeed.
                PeldaLin.LOGGER.warn("[PeldaLin] TntRunDimension: custom_void non trovato, fallback a THE_END.");
            }

            // Biome: THE_VOID
            Holder.Reference<Biome> voidBiome = server.registryAccess()
                    .registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(Biomes.THE_VOID);

            // ChunkGenerator: FlatLevelSource con layer vuoto → void totale
            FlatLevelGeneratorSettings flatSettings = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    voidBiome,
                    Collections.emptyList()
            );
            // The settings have no layers and no structure overrides, so every chunk generates
            // empty apart from the void biome.
            FlatLevelSource generator = new FlatLevelSource(flatSettings);

            // LevelStem: associa dimension-type + generator
            LevelStem levelStem = new LevelStem(dimType, generator);

            // Crea il ServerLevel con i mixin come accesso ai campi privati.
            MinecraftServerAccessor accessor = MinecraftServerAccessor.of(server);
            // This shares the overworld's level data, so time, weather and spawn settings are read
            // from the overworld.
            PrimaryLevelData props = (PrimaryLevelData) server.getWorldData().overworldData();

            // A listener that does nothing, because no progress is shown while this level loads.
            ChunkProgressListener noop = new ChunkProgressListener() {
                @Override public void updateSpawnPos(ChunkPos spawnPos) {}
                @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                @Override public void start() {}
                @Override public void stop() {}
            };

            // The seed is taken from the overworld so generation stays consistent. An empty
            // special spawner list means no natural phantoms, patrols or cats are spawned.
            ServerLevel level = new ServerLevel(
                    server,
                    Util.backgroundExecutor(),
                    accessor.getStorageSource(),
                    props,
                    WORLD_KEY,
                    levelStem,
                    noop,
                    false,               // isDebug
                    server.overworld().getSeed(),
                    ImmutableList.of(),
                    false,               // tickTime
                    null                 // no random sequences
            );

            // The level is ticked and returned by getLevel only after it is added to the map,
            // which also makes later getOrCreate calls reuse it.
            accessor.getLevels().put(WORLD_KEY, level);
            PeldaLin.LOGGER.info("[PeldaLin] TntRun dimension creata (custom_void, cielo stellato).");
            return level;

        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Impossibile creare tntrun dimension: {}", e.getMessage(), e);
            // The fallback puts callers in the overworld instead of failing, so a teleport there
            // still has a valid target.
            return server.overworld();
        }
    }
}
