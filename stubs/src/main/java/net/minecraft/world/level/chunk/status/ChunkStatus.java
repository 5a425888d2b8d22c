// Stand-in for the game's class (Minecraft 1.21.1): a step of chunk generation, passed to progress listeners.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
