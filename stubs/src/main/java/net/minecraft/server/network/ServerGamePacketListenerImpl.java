// Stand-in for the game's class (Minecraft 1.21.1): the server end of a player's connection.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * No network: titles are printed ({@code [title]}, {@code [subtitle]}); the title timing is not
 * shown. Any other packet goes to {@link #clientReceiver}, which the launcher points at the client.
 */
public class ServerGamePacketListenerImpl {
    public static BiConsumer<ServerPlayer, Packet<?>> clientReceiver = (player, packet) -> {};
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) System.out.println("[title] " + p.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) System.out.println("[subtitle] " + p.text().getString());
        else if (!(packet instanceof ClientboundSetTitlesAnimationPacket)) clientReceiver.accept(player, packet);
    }
}
