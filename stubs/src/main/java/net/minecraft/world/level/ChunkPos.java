// Stand-in for the game's class (Minecraft 1.21.1): the x/z of a 16x16 chunk column.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
