// Stand-in for the game's class (Minecraft 1.21.1): a chunk generator; the stand-in generates nothing.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
