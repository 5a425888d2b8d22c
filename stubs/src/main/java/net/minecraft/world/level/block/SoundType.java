// Stand-in for the game's class (Minecraft 1.21.1): the sound set of a block (identity only).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
}
