// Stand-in for the game's class (Minecraft 1.21.1): a mob; no AI runs in the stand-in.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }

    private boolean baby;

    /** Only the kinds that grow up (zombies, piglins...) have a baby form in the game; here any mob keeps the flag. */
    public void setBaby(boolean baby) { this.baby = baby; }

    @Override public boolean isBaby() { return baby; }
}
