// Stand-in for the game's class (Minecraft 1.21.1): a biome (only its identity matters here).
package net.minecraft.world.level.biome;

public final class Biome {
}
