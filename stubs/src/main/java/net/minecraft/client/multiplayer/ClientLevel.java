// Stand-in for the game's class (Minecraft 1.21.1): the client's level; in this single process it is a view of the server level the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level serverLevel;

    // Shares the server level's data (time, weather) and reads its blocks, as a synced client would see them.
    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true, serverLevel.getLevelData(), serverLevel.registryAccess());
        this.serverLevel = serverLevel;
    }

    public Level getServerLevel() { return serverLevel; }

    @Override public BlockState getBlockState(BlockPos pos) { return serverLevel.getBlockState(pos); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return serverLevel.getBlockEntity(pos); }

    @Override public Iterable<BlockEntity> getBlockEntities() { return serverLevel.getBlockEntities(); }
}
