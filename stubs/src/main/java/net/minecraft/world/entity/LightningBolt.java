// Stand-in for the game's class (Minecraft 1.21.1): a lightning strike that hurts what stands near it.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** Strikes on its first tick (5 damage within 3 blocks, as the game's bolt) and is gone on the next. */
    @Override
    public void tick() {
        if (struck || level().isClientSide) {
            discard();
            return;
        }
        struck = true;
        if (!level().players().isEmpty()) System.out.println("[sound] minecraft:entity.lightning_bolt.thunder");
        AABB box = new AABB(getX() - 3, getY() - 3, getZ() - 3, getX() + 3, getY() + 6, getZ() + 3);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box)) e.hurt(damageSources().generic(), 5.0F);
    }
}
