// Stand-in for the game's class (Minecraft 1.21.1): the client's own player; client and server share the process, so it mirrors the server player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;

public class LocalPlayer extends AbstractClientPlayer {
    /** Movement keys of this tick; MovementInputUpdateEvent hands it to listeners. */
    public final Input input = new Input();
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getScoreboardName(), serverPlayer.getUUID());
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    public ServerPlayer getServerPlayer() { return serverPlayer; }

    /** Each client tick (Minecraft.tick): copies position and the synced fields, as the game's packets would. */
    public void syncFromServer() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        experienceLevel = serverPlayer.experienceLevel;
        experienceProgress = serverPlayer.experienceProgress;
        containerMenu = serverPlayer.containerMenu;
    }

    /**
     * One tick of walking with this tick's input, turned by where the player faces: a plain step
     * of walking speed (0.216 blocks a tick), with no collision, moved on the server player.
     */
    public void walk() {
        if (input.forwardImpulse == 0 && input.leftImpulse == 0) return;
        double yaw = Math.toRadians(getYRot()), step = 0.216;
        double dx = (input.leftImpulse * Math.cos(yaw) - input.forwardImpulse * Math.sin(yaw)) * step;
        double dz = (input.forwardImpulse * Math.cos(yaw) + input.leftImpulse * Math.sin(yaw)) * step;
        serverPlayer.moveTo(serverPlayer.getX() + dx, serverPlayer.getY(), serverPlayer.getZ() + dz, serverPlayer.getYRot(), serverPlayer.getXRot());
        syncFromServer();
    }

    /** Tells the server, which ends its open menu (removed gives back the cursor stack) and returns to the inventory. */
    @Override public void closeContainer() {
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) serverPlayer.containerMenu.removed(serverPlayer);
        serverPlayer.closeContainer();
        containerMenu = serverPlayer.containerMenu;
    }

    // Health, attributes, inventory, food and abilities are read straight from the server player.
    // The Player constructor already asks for an attribute, before serverPlayer is set.
    @Override public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return serverPlayer == null ? super.getAttribute(attribute) : serverPlayer.getAttribute(attribute);
    }

    @Override public float getHealth() { return serverPlayer.getHealth(); }

    @Override public Inventory getInventory() { return serverPlayer.getInventory(); }

    @Override public FoodData getFoodData() { return serverPlayer.getFoodData(); }

    @Override public Abilities getAbilities() { return serverPlayer.getAbilities(); }
}
