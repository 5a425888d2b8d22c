// Stand-in for the game's record (Minecraft 1.21.1): a dimension's type (sky, light, height); no settings kept.
package net.minecraft.world.level.dimension;

public record DimensionType() {
}
