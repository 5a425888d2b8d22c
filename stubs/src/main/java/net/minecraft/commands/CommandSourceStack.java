// Stand-in for the game's class (Minecraft 1.21.1): who runs a command, with what permission, and where output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Feedback goes to the player as chat, or for the server itself to standard output as {@code [server] }. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String name, int permissionLevel, boolean silent) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }
    public boolean isPlayer() { return player != null; }
    public String getTextName() { return name; }
    public Component getDisplayName() { return Component.literal(name); }
    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.overworld(); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, name, permissionLevel, true);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, player, name, level, silent);
    }

    /**
     * The second argument is ignored here; in the game, true also relays the message to operators,
     * and a game rule can turn such feedback off.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[server] " + message.getString());
    }
}
