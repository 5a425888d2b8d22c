// Stand-in for NeoForge: what a payload handler knows about its delivery (who, and the game thread).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player, on the client the local player. */
    Player player();

    /** Runs the task on the receiving side's game thread at its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
