// Stand-in for the game's interface (Minecraft 1.21.1): the saved data of the whole world.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();
}
