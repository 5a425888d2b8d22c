package com.peldalin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Istruzione musicale dal server ai client: action è PLAY, PLAY_NEXT, QUEUE_ADD, QUEUE_CLEAR o
 * qualsiasi altra stringa per fermare; query è la ricerca YouTube, requestedBy chi l'ha chiesta.
 * Actions that need no song (stop, clear) carry "" in both strings.
 */
public record MusicSyncPacket(String action, String query, String requestedBy) implements CustomPacketPayload {

    public static final Type<MusicSyncPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("peldalin", "music_sync"));

    /**
     * Three strings in a fixed order: both sides must read them back as action, query,
     * requestedBy.
     */
    public static final StreamCodec<ByteBuf, MusicSyncPacket> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MusicSyncPacket::action,
            ByteBufCodecs.STRING_UTF8, MusicSyncPacket::query,
            ByteBufCodecs.STRING_UTF8, MusicSyncPacket::requestedBy,
            MusicSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
