// Stand-in for the game's class (Minecraft 1.21.1): the world renderer, reduced to its camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
