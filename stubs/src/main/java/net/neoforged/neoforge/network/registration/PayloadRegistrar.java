// Stand-in for NeoForge: records which handler receives each payload type, by direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_SERVER = new ConcurrentHashMap<>();

    // Client and server share the process, so the codec is never needed to cross a wire.
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type, handler);
        return this;
    }

    /** The handler registered for this payload's type in that direction; sending an unregistered one is an error. */
    @SuppressWarnings("unchecked")
    public static IPayloadHandler<CustomPacketPayload> handlerFor(CustomPacketPayload payload, boolean toServer) {
        IPayloadHandler<?> handler = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + (toServer ? "to the server" : "to the client"));
        return (IPayloadHandler<CustomPacketPayload>) handler;
    }
}
