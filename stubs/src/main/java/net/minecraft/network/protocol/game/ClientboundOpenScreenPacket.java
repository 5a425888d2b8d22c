// Stand-in for the game's packet (Minecraft 1.21.1): tells the client to show a container menu's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Client and server share one process, so the packet carries the server's menu itself, plus the
 * extra data NeoForge's openMenu wrote for the client-side menu factory.
 */
public record ClientboundOpenScreenPacket(int containerId, AbstractContainerMenu menu, Component title,
                                          RegistryFriendlyByteBuf extraData) implements Packet<ClientGamePacketListener> {
}
