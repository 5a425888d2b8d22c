// Stand-in for the game's enum (Minecraft 1.21.1): the vanilla tool materials.
package net.minecraft.world.item;

/**
 * Unlike the game's tiers, these keep no enchantability, repair ingredient or tag of blocks the
 * tier cannot mine.
 */
public enum Tiers implements Tier {
    WOOD(59, 2.0f, 0.0f), STONE(131, 4.0f, 1.0f), IRON(250, 6.0f, 2.0f), DIAMOND(1561, 8.0f, 3.0f),
    GOLD(32, 12.0f, 0.0f), NETHERITE(2031, 9.0f, 4.0f);

    private final int uses;
    private final float speed;
    private final float damage;

    Tiers(int uses, float speed, float damage) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
    }

    @Override public int getUses() { return uses; }

    @Override public float getSpeed() { return speed; }

    @Override public float getAttackDamageBonus() { return damage; }
}
