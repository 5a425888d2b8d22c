// Stand-in for the game's class (Minecraft 1.21.1): a level run by the server (time, weather, spawn, players).
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * The generator in the stem is kept but never run: a new level is empty (all air) until blocks are
 * set. Levels made with the overworld's data share its time and weather.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final LevelStem stem;
    private final long seed;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progressListener, boolean isDebug, long seed,
                       List<CustomSpawner> customSpawners, boolean tickTime, RandomSequences randomSequences) {
        super(dimension, false, (PrimaryLevelData) levelData, server.registryAccess());
        this.server = server;
        this.stem = stem;
        this.seed = seed;
    }

    @Override public MinecraftServer getServer() { return server; }
    public LevelStem getStem() { return stem; }
    public long getSeed() { return seed; }
    public BlockPos getSharedSpawnPos() { return levelData.spawnPos; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { levelData.spawnPos = pos; }
    public void setDayTime(long time) { levelData.dayTime = time; }

    /** As /weather does: clear for {@code clearTime} ticks, or rain (and thunder) for {@code weatherTime}. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.raining = raining;
        levelData.thundering = thundering;
        levelData.rainTime = raining ? weatherTime : 0;
        levelData.thunderTime = thundering ? weatherTime : 0;
    }

    /** Saves the level's chunks and data; the stand-in keeps no level on disk (the server's save writes none). */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {}

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, null, p -> true);
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
