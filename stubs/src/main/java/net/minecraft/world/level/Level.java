// Stand-in for the game's class (Minecraft 1.21.1): a world that keeps block states, block entities and entities.
package net.minecraft.world.level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    /** Lowest block row; an empty column's surface is reported here, as in the game. */
    public static final int MIN_Y = -64;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final PrimaryLevelData levelData;
    private final RegistryAccess registryAccess;
    private DamageSources damageSources;
    /** Only non-air states are stored; any other position reads as air. */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, PrimaryLevelData levelData,
                    RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.levelData = levelData;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public PrimaryLevelData getLevelData() { return levelData; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return levelData.gameRules; }
    public long getGameTime() { return levelData.gameTime; }
    public long getDayTime() { return levelData.dayTime; }
    public boolean isRaining() { return levelData.raining; }
    public boolean isThundering() { return levelData.raining && levelData.thundering; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ── Blocks ────────────────────────────────────────────────────────────

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state; a change of block drops the old block entity and makes the new block's one. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        BlockEntity be = blockEntities.get(key);
        if (old.getBlock() != state.getBlock()) {
            if (be != null) removeBlockEntity(key);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity created = eb.newBlockEntity(key, state);
                if (created != null) setBlockEntity(created);
            }
        } else if (be != null) {
            be.setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block; with drop set, the block's item is left as an item entity. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && state.getBlock().asItem() != null) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(state.getBlock())));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Every stored (non-air) block, by position. */
    public Map<BlockPos, BlockState> getBlocks() { return Collections.unmodifiableMap(blocks); }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        int top = MIN_Y - 1;
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > top) top = p.getY();
        }
        return new BlockPos(pos.getX(), top + 1, pos.getZ());
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Iterable<BlockEntity> getBlockEntities() { return new ArrayList<>(blockEntities.values()); }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /** Tells clients a block changed; here they read the same level, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ── Entities ──────────────────────────────────────────────────────────

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called by Entity when it is removed or leaves for another level. */
    public void removeEntity(Entity entity) { entities.remove(entity.getUUID()); }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, null, p -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Entities of the class whose position lies in the box (a null box matches everywhere). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!type.isInstance(e) || e.isRemoved()) continue;
            if (box != null && !box.contains(e.getX(), e.getY(), e.getZ())) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    // ── Sounds ────────────────────────────────────────────────────────────

    /** Prints the sound once if any player other than {@code except} is in this level to hear it. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        for (Player p : players()) {
            if (p != except) {
                System.out.println("[sound] " + sound.getLocation());
                return;
            }
        }
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /**
     * A plain explosion: unless {@code interaction} is NONE, breakable blocks within the radius go;
     * living things within twice the radius are hurt less the farther they stand.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        int r = (int) radius;
        for (int dx = -r; dx <= r && interaction != ExplosionInteraction.NONE; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && getBlockState(p).getDestroySpeed() >= 0) {
                        removeBlock(p, false);
                    }
                }
        double reach = radius * 2;
        AABB box = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, box)) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z));
            if (d < reach) e.hurt(damageSources().explosion(source, source), (float) ((1 - d / reach) * radius * 5));
        }
        if (!players().isEmpty()) System.out.println("[sound] minecraft:entity.generic.explode");
    }

    /** Releases what the level holds, as the game closes its chunk and entity storage: nothing stays loaded. */
    public void close() throws IOException {
        blockEntities.values().forEach(BlockEntity::setRemoved);
        blockEntities.clear();
        blocks.clear();
        entities.clear();
    }

    /** One game tick: every entity still in the level ticks once. */
    public void tick() {
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
    }
}
