// Stand-in for the game's interface (Minecraft 1.21.1): the client side that handles game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
