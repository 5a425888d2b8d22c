// Stand-in for the game's class (Minecraft 1.21.1): the kinds of surface height a level reports.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE
    }
}
