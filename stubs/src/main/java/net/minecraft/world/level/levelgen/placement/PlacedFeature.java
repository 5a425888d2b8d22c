// Stand-in for the game's record (Minecraft 1.21.1): a placed world-generation feature (type only).
package net.minecraft.world.level.levelgen.placement;

public record PlacedFeature() {
}
