// Stand-in for the game's class (Minecraft 1.21.1): a server player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSurvival() { return gameMode == GameType.SURVIVAL || gameMode == GameType.ADVENTURE; }

    /**
     * Unlike the game, the previous mode is not kept and other players are not told of the change.
     */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        mode.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }
}
