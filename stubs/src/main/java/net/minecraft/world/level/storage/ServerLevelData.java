// Stand-in for the game's interface (Minecraft 1.21.1): the saved data of a server level.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
}
