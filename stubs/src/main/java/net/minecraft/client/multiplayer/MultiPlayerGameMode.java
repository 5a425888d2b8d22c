// Stand-in for the game's class (Minecraft 1.21.1): the client's view of the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }

    public GameType getPlayerMode() { return localPlayerMode; }

    /** Survival and adventure players take damage, so the HUD shows their hearts. */
    public boolean canHurtPlayer() { return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE; }

    public boolean hasExperience() { return canHurtPlayer(); }
}
