// Stand-in for the game's enum (Minecraft 1.21.1): teleport coordinates taken as offsets from the current ones.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
