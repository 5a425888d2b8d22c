// Stand-in for the game's class (Minecraft 1.21.1): the players logged in to the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    /** Read from the mod's other threads too, so it never throws while the game thread changes it. */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Log-in: the player joins the overworld at its spawn. The launcher posts PlayerLoggedInEvent after. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        moveToSpawn(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game"), false);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removeEntity(player);
    }

    /** Brings a dead player back at the world spawn (the same object, unlike the game). */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        player.restoreAfterRespawn();
        moveToSpawn(player);
        return player;
    }

    private void moveToSpawn(ServerPlayer player) {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        if (player.level() != overworld) player.level().removeEntity(player);
        overworld.addFreshEntity(player);
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.displayClientMessage(message, overlay);
    }
}
