// Stand-in for the game's class (Minecraft 1.21.1): the camera; it never turns, so its rotation is the identity.
package net.minecraft.client;

import org.joml.Quaternionf;

public class Camera {
    public Quaternionf rotation() { return new Quaternionf(); }
}
