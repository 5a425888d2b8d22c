// Stand-in for the game's class (Minecraft 1.21.1): render state switches; nothing is rendered, so they do nothing.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void enableBlend() {}

    public static void disableBlend() {}
}
