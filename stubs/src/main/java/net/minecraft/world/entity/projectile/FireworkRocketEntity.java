// Stand-in for the game's class (Minecraft 1.21.1): a launched firework rocket.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Rises for its flight time and bursts; a rocket without stars, as here, hurts nobody. */
public class FireworkRocketEntity extends Projectile {
    private int life;
    private int lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        setPos(getX(), getY() + 1, getZ());
        if (++life < lifetime) return;
        if (!level().players().isEmpty()) System.out.println("[sound] minecraft:entity.firework_rocket.blast");
        discard();
    }
}
