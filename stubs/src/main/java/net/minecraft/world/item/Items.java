// Stand-in for the game's class (Minecraft 1.21.1): the vanilla items the mod uses, registered as minecraft:<name> with their vanilla durability.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Items that are blocks in the game (dirt, gold block...) are plain items here: placing goes through Blocks. */
public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Here the bow and the elytra are plain Items, with only durability and rarity set, unlike the
     * game, where the bow is a BowItem and the elytra an ElytraItem, and those classes carry
     * shooting and gliding.
     */
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).rarity(Rarity.UNCOMMON)));
    /**
     * Here swords and the other tools get no attack damage or attack speed attribute modifiers in
     * their properties, unlike the game, which builds each tool's properties with them.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties()));
    /**
     * Here shovels, pickaxes, axes and hoes are all plain DiggerItems, unlike the game, which uses
     * ShovelItem, PickaxeItem, AxeItem and HoeItem, and whose DiggerItem also takes the block tag
     * the tool mines quickly.
     */
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new DiggerItem(Tiers.WOOD, new Item.Properties()));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new DiggerItem(Tiers.WOOD, new Item.Properties()));
    public static final Item WOODEN_AXE = register("wooden_axe", new DiggerItem(Tiers.WOOD, new Item.Properties()));
    public static final Item WOODEN_HOE = register("wooden_hoe", new DiggerItem(Tiers.WOOD, new Item.Properties()));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties()));
    public static final Item STONE_SHOVEL = register("stone_shovel", new DiggerItem(Tiers.STONE, new Item.Properties()));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new DiggerItem(Tiers.STONE, new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new DiggerItem(Tiers.STONE, new Item.Properties()));
    public static final Item STONE_HOE = register("stone_hoe", new DiggerItem(Tiers.STONE, new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_SHOVEL = register("iron_shovel", new DiggerItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new DiggerItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_HOE = register("iron_hoe", new DiggerItem(Tiers.IRON, new Item.Properties()));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD, new Item.Properties()));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new DiggerItem(Tiers.GOLD, new Item.Properties()));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new DiggerItem(Tiers.GOLD, new Item.Properties()));
    public static final Item GOLDEN_AXE = register("golden_axe", new DiggerItem(Tiers.GOLD, new Item.Properties()));
    public static final Item GOLDEN_HOE = register("golden_hoe", new DiggerItem(Tiers.GOLD, new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new DiggerItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item DIAMOND_AXE = register("diamond_axe", new DiggerItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new DiggerItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new DiggerItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new DiggerItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_AXE = register("netherite_axe", new DiggerItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new DiggerItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorItem.Type.HELMET, 5, false);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorItem.Type.CHESTPLATE, 5, false);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorItem.Type.LEGGINGS, 5, false);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorItem.Type.BOOTS, 5, false);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorItem.Type.HELMET, 15, false);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorItem.Type.CHESTPLATE, 15, false);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorItem.Type.LEGGINGS, 15, false);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorItem.Type.BOOTS, 15, false);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorItem.Type.HELMET, 15, false);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorItem.Type.CHESTPLATE, 15, false);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorItem.Type.LEGGINGS, 15, false);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorItem.Type.BOOTS, 15, false);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorItem.Type.HELMET, 7, false);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorItem.Type.CHESTPLATE, 7, false);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorItem.Type.LEGGINGS, 7, false);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", ArmorItem.Type.BOOTS, 7, false);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorItem.Type.HELMET, 33, false);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorItem.Type.CHESTPLATE, 33, false);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorItem.Type.LEGGINGS, 33, false);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorItem.Type.BOOTS, 33, false);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorItem.Type.HELMET, 37, true);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorItem.Type.CHESTPLATE, 37, true);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorItem.Type.LEGGINGS, 37, true);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", ArmorItem.Type.BOOTS, 37, true);

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /** Armour durability is the piece's base times the material's multiplier (diamond 33: boots 429). */
    private static Item armor(String name, ArmorItem.Type type, int multiplier, boolean fireResistant) {
        Item.Properties p = new Item.Properties().durability(type.getDurability(multiplier));
        // This stub's ArmorItem takes only the slot type, unlike the game's, which also takes an
        // armour material (defence, toughness, repair ingredient, equip sound).
        return register(name, new ArmorItem(type, fireResistant ? p.fireResistant() : p));
    }
}
