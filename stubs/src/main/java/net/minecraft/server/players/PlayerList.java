// Stand-in for the game's class (Minecraft 1.21.1): the players logged in to the server.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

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

    /**
     * Log-in: the player comes back where the last stop saved them, else joins the overworld at its
     * spawn. The launcher posts PlayerLoggedInEvent after.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        // Unlike the game, which can spread new players within the spawnRadius game rule, this
        // stub puts a player with no saved data on the exact centre of the spawn block.
        if (!load(player)) moveToSpawn(player);
        // This is a literal English line, where the game sends the yellow translatable
        // multiplayer.player.joined.
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game"), false);
    }

    /**
     * At the server's stop: each player's level, position, inventory, health and lasting attribute
     * modifiers (a mod's -5 hearts), in the world's playerdata folder.
     */
    public void saveAll() {
        for (ServerPlayer player : players) {
            // This writes far fewer fields than the game's player save, which also keeps effects,
            // experience, hunger and game mode.
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", player.level().dimension().location().toString());
            tag.putDouble("X", player.getX());
            tag.putDouble("Y", player.getY());
            tag.putDouble("Z", player.getZ());
            ListTag items = new ListTag();
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).isEmpty()) continue;
                CompoundTag slot = new CompoundTag();
                // The slot byte is the raw container index, while the game's inventory save
                // numbers armour from 100 and the offhand from 150.
                slot.putByte("Slot", (byte) i);
                items.add(inv.getItem(i).save(server.registryAccess(), slot));
            }
            tag.put("Inventory", items);
            tag.putFloat("Health", player.getHealth());
            ListTag modifiers = new ListTag();
            for (AttributeInstance attribute : player.getAttributes().getInstances()) {
                for (AttributeModifier m : attribute.getPermanentModifiers()) {
                    CompoundTag t = new CompoundTag();
                    t.putString("Attribute", attribute.getAttribute().getRegisteredName());
                    t.putString("Id", m.id().toString());
                    t.putDouble("Amount", m.amount());
                    t.putString("Operation", m.operation().name());
                    modifiers.add(t);
                }
            }
            tag.put("Modifiers", modifiers);
            try {
                Files.createDirectories(dataFile(player).getParent());
                NbtIo.write(tag, dataFile(player));
            } catch (IOException e) {
                System.err.println("Failed to save player data for " + player.getScoreboardName() + ": " + e);
            }
        }
    }

    // A level the mods no longer make sends the player to the overworld, as the game does.
    private boolean load(ServerPlayer player) {
        CompoundTag tag;
        try {
            tag = NbtIo.read(dataFile(player));
        } catch (IOException e) {
            System.err.println("Failed to load player data for " + player.getScoreboardName() + ": " + e);
            return false;
        }
        if (tag == null) return false;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension"))));
        (level != null ? level : server.overworld()).addFreshEntity(player);
        player.moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++)
            player.getInventory().setItem(items.getCompound(i).getByte("Slot"), ItemStack.parseOptional(server.registryAccess(), items.getCompound(i)));
        ListTag modifiers = tag.getList("Modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < modifiers.size(); i++) {
            CompoundTag t = modifiers.getCompound(i);
            player.getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(t.getString("Attribute"))).orElseThrow())
                    .addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.parse(t.getString("Id")),
                            t.getDouble("Amount"), AttributeModifier.Operation.valueOf(t.getString("Operation"))));
        }
        player.setHealth(tag.getFloat("Health"));
        return true;
    }

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    public void remove(ServerPlayer player) {
        // Unlike the game's remove, this saves nothing, so a player who leaves before the stop
        // keeps no data.
        players.remove(player);
        player.level().removeEntity(player);
    }

    /** Brings a dead player back at the world spawn (the same object, unlike the game). */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        // This ignores keepAllPlayerData and any set bed or respawn anchor, all of which the game
        // honours.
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
