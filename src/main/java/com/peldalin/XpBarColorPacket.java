package com.peldalin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying one ARGB int for the XP bar colour, sent on the peldalin:xp_bar_color channel.
 */
public record XpBarColorPacket(int argb) implements CustomPacketPayload {

    /**
     * ARGB color of the XP bar; volatile since it is shared between threads.
     */
    public static volatile int clientColor = 0;

    public static final Type<XpBarColorPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("peldalin", "xp_bar_color"));

    /**
     * The wire format is a single int, so encode and decode must keep that one field and its
     * order.
     */
    public static final StreamCodec<ByteBuf, XpBarColorPacket> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.INT, XpBarColorPacket::argb,
            XpBarColorPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
