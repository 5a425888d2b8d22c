// Stand-in for the game's class (Minecraft 1.21.1): a block falling as an entity (sand, anvils...).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Drops one block a tick (no real physics) and becomes the block again on the first solid one below. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    private float fallDamagePerDistance;
    private int fallDamageMax;
    private int fallDistance;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block out of the level at pos and lets it fall from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    /** Anvils hurt what they land on: per block fallen, up to a cap. */
    public void setHurtsEntities(float fallDamagePerDistance, int fallDamageMax) {
        this.fallDamagePerDistance = fallDamagePerDistance;
        this.fallDamageMax = fallDamageMax;
    }

    public BlockState getBlockState() { return blockState; }

    @Override
    public void tick() {
        BlockPos here = blockPosition();
        if (level().getBlockState(here.below()).isAir() && here.getY() > Level.MIN_Y) {
            setPos(getX(), getY() - 1, getZ());
            fallDistance++;
            return;
        }
        int damage = Math.min((int) Math.floor((fallDistance - 1) * fallDamagePerDistance), fallDamageMax);
        if (damage > 0) {
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(here)))
                e.hurt(damageSources().anvil(this), damage);
        }
        if (level().getBlockState(here).isAir()) level().setBlock(here, blockState, 3);
        discard();
    }
}
