package com.peldalin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Segnala la fine di una canzone: query è la ricerca del brano finito, come l'ha mandata il server.
 */
public record SongEndedPacket(String query) implements CustomPacketPayload {

    /**
     * The id must be the same on both sides of the connection, or the payload is not recognised.
     */
    public static final Type<SongEndedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("peldalin", "song_ended"));

    // The query tells the server which song ended, so a late signal for a song it has already
    // moved past is known.
    public static final StreamCodec<ByteBuf, SongEndedPacket> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SongEndedPacket::query, SongEndedPacket::new);

    /**
     * Ties each instance to the shared TYPE used for registration.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
