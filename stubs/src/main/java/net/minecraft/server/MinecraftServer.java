// Stand-in for the game's class (Minecraft 1.21.1): the server with its levels, players, commands and task queue.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * Driven by the launcher's game thread: {@link #tickServer()} once per tick and
 * {@link #runQueuedTasks()} for what {@link #execute} queued. The thread that last ticked (at first,
 * the one that made the server) is the server thread.
 */
public abstract class MinecraftServer {
    /** Read and written by reflection in the mod (MinecraftServerAccessor): the name must stay. */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /** Read by reflection in the mod (MinecraftServerAccessor): the name must stay. */
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final CustomBossEvents customBossEvents = new CustomBossEvents();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    /**
     * Makes the overworld and the nether (empty: all air) with their save folder at {@code worldDirectory},
     * and takes back the game rules its level.dat kept.
     */
    protected MinecraftServer(Path worldDirectory, long seed) {
        this.storageSource = new LevelStorageSource.LevelStorageAccess(worldDirectory);
        try {
            CompoundTag data = NbtIo.read(getWorldPath(LevelResource.LEVEL_DATA_FILE));
            if (data != null) worldData.getGameRules().loadFromTag(data.getCompound("GameRules"));
        } catch (IOException e) {
            System.err.println("Failed to load level.dat: " + e);
        }
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER))
            levels.put(key, new ServerLevel(this, Runnable::run, storageSource, worldData, key,
                    null, null, false, seed, List.of(), true, null));
    }

    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.BUILTIN; }
    public WorldData getWorldData() { return worldData; }
    public GameRules getGameRules() { return worldData.getGameRules(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public CustomBossEvents getCustomBossEvents() { return customBossEvents; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelDirectory().resolve(resource.getId()); }

    /** At the stop: the players, then level.dat with the game rules (the levels' blocks are not saved). */
    public void saveEverything() {
        playerList.saveAll();
        CompoundTag data = new CompoundTag();
        data.put("GameRules", getGameRules().createTag());
        try {
            Files.createDirectories(storageSource.getLevelDirectory());
            NbtIo.write(data, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        } catch (IOException e) {
            System.err.println("Failed to save level.dat: " + e);
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4, false);
    }

    // ── Game thread ───────────────────────────────────────────────────────

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the game thread; it runs at the next runQueuedTasks, even from that thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued so far; tasks they queue wait for the next call. */
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task on the server thread: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One server tick: the tick counter and the world clock advance, then every level ticks its entities. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        worldData.tick();
        for (ServerLevel level : getAllLevels()) level.tick();
    }
}
