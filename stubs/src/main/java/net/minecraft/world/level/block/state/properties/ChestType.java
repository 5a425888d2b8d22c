// Stand-in for the game's enum (Minecraft 1.21.1): whether a chest is single or half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
