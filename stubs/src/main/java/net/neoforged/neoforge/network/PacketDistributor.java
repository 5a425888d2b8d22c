// Stand-in for NeoForge: sends payloads between server and client, which here share one process.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** To the player's client: the one local client, as in single player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(payload, payloads);
    }

    /** From the local client to the integrated server, received as its player with the same UUID. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getUUID().equals(mc.player.getUUID())).findFirst().orElse(null);
        if (sender == null) return;
        deliver(true, new Context(sender, server::execute), payload, payloads);
    }

    private static void toClient(CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        Minecraft mc = Minecraft.getInstance();
        // No local player means no client is connected: the payload reaches nobody.
        if (mc.player == null) return;
        deliver(false, new Context(mc.player, mc::execute), payload, payloads);
    }

    private static void deliver(boolean toServer, Context context, CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        PayloadRegistrar.handlerFor(payload, toServer).handle(payload, context);
        for (CustomPacketPayload p : payloads) PayloadRegistrar.handlerFor(p, toServer).handle(p, context);
    }

    private record Context(Player player, Executor gameThread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, gameThread);
        }
    }
}
