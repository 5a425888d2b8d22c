// Stand-in for the game's class (Minecraft 1.21.1): the vanilla blocks the mod uses, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    /**
     * Air is a plain Block here, not the game's AirBlock.
     */
    public static final Block AIR = register("air");
    public static final Block ANVIL = register("anvil", new Block(BlockBehaviour.Properties.of().strength(5.0F, 1200.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BLUE_CONCRETE = register("blue_concrete");
    public static final Block BLUE_STAINED_GLASS = register("blue_stained_glass");
    public static final Block BLUE_WOOL = register("blue_wool");
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().strength(4.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block CYAN_STAINED_GLASS = register("cyan_stained_glass");
    public static final Block EMERALD_BLOCK = register("emerald_block");
    public static final Block GLASS = register("glass");
    public static final Block GLOWSTONE = register("glowstone");
    public static final Block GOLD_BLOCK = register("gold_block");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block GREEN_STAINED_GLASS = register("green_stained_glass");
    public static final Block GREEN_WOOL = register("green_wool");
    public static final Block LANTERN = register("lantern");
    /**
     * Lava is a plain Block here, not one of the game's liquid blocks, though its strength matches
     * the game.
     */
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of().strength(100.0F)));
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete");
    public static final Block LIME_CONCRETE = register("lime_concrete");
    public static final Block LIME_STAINED_GLASS = register("lime_stained_glass");
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass");
    public static final Block MAGMA_BLOCK = register("magma_block");
    public static final Block ORANGE_STAINED_GLASS = register("orange_stained_glass");
    public static final Block ORANGE_WOOL = register("orange_wool");
    public static final Block PINK_STAINED_GLASS = register("pink_stained_glass");
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass");
    public static final Block PURPLE_WOOL = register("purple_wool");
    public static final Block QUARTZ_BLOCK = register("quartz_block");
    public static final Block QUARTZ_PILLAR = register("quartz_pillar");
    public static final Block RED_CONCRETE = register("red_concrete");
    public static final Block RED_STAINED_GLASS = register("red_stained_glass");
    public static final Block RED_WOOL = register("red_wool");
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block SEA_LANTERN = register("sea_lantern");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block SOUL_SAND = register("soul_sand");
    public static final Block STONE = register("stone");
    public static final Block STONE_BRICKS = register("stone_bricks");
    public static final Block WATER = register("water");
    public static final Block YELLOW_CONCRETE = register("yellow_concrete");
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass");
    public static final Block YELLOW_WOOL = register("yellow_wool");

    /**
     * Every block without its own entry gets destroy time 1.5 and resistance 6.0, the game's stone
     * values, where the game gives many of them other strengths, such as glass or wool.
     */
    private static Block register(String name) {
        return register(name, new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
