// Stand-in for the game's class (Minecraft 1.21.1): a wolf that a player can tame.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Wolf extends Mob {
    private UUID owner;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** Makes the player its owner, as feeding it a bone does. */
    public void tame(Player player) { owner = player.getUUID(); }

    public UUID getOwnerUUID() { return owner; }
}
