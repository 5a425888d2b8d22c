// Stand-in for the game's class (Minecraft 1.21.1): the game window, reduced to its GUI-scaled size.
package com.mojang.blaze3d.platform;

public class Window implements AutoCloseable {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }

    @Override public void close() {}
}
