// Stand-in for the game's interface (Minecraft 1.21.1): hears how far chunk loading around spawn has got.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface ChunkProgressListener {
    void updateSpawnPos(ChunkPos center);

    void onStatusChange(ChunkPos chunkPosition, ChunkStatus chunkStatus);

    void start();

    void stop();
}
