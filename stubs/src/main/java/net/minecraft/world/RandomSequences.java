// Stand-in for the game's class (Minecraft 1.21.1): per-level named random sequences (callers pass null).
package net.minecraft.world;

public class RandomSequences {
}
