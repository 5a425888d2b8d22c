// Stand-in for the game's interface (Minecraft 1.21.1): told how far a level save has gone; no caller passes one.
package net.minecraft.util;

public interface ProgressListener {
}
