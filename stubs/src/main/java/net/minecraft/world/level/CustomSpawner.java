// Stand-in for the game's interface (Minecraft 1.21.1): a level's extra mob spawner (phantoms, patrols...).
package net.minecraft.world.level;

public interface CustomSpawner {
}
