// Stand-in for the game's class (Minecraft 1.21.1): a mining tool (pickaxe, axe, shovel, hoe); which blocks it mines is not modelled.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Properties properties) { super(tier, properties); }
}
