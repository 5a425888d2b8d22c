// Stand-in for the game's interface (Minecraft 1.21.1): a message from server to client or back.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
