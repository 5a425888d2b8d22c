// Stand-in for the game's interface (Minecraft 1.21.1): a tool material (durability, speed, damage bonus).
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
