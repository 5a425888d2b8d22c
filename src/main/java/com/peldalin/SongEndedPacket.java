package com.peldalin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Pacchetto senza contenuto che segnala la fine di una canzone.
 */
public record SongEndedPacket() implements CustomPacketPayload {

    /**
     * The id must be the same on both sides of the connection, or the payload is not recognised.
     */
    public static final Type<SongEndedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("peldalin", "song_ended"));

    // Pacchetto senza payload — StreamCodec.unit non scrive alcun byte
    public static final StreamCodec<ByteBuf, SongEndedPacket> CODEC =
            StreamCodec.unit(new SongEndedPacket());

    /**
     * Ties each instance to the shared TYPE used for registration.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
