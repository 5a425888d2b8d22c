// Stand-in for the game's record (Minecraft 1.21.1): a set of structures to generate (type only).
package net.minecraft.world.level.levelgen.structure;

public record StructureSet() {
}
