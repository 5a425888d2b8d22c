// Stand-in for the game's class (Minecraft 1.21.1): the client's view of the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }

    public GameType getPlayerMode() { return localPlayerMode; }

    /** Survival and adventure players take damage, so the HUD shows their hearts. */
    public boolean canHurtPlayer() { return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE; }

    public boolean hasExperience() { return canHurtPlayer(); }

    /** A click in a container screen, sent to the server: its player's open menu takes it, if it is still the same one. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer sp = ((LocalPlayer) player).getServerPlayer();
        if (sp.containerMenu.containerId == containerId) sp.containerMenu.clicked(slotId, button, type, sp);
    }
}
