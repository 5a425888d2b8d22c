// Stand-in for the game's class (Minecraft 1.21.1): an item kind with its default components (stack size, durability).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Copies the builder's component map at construction, and stacks read their size and durability
 * defaults from it; rarity and fire resistance stay plain fields here, whereas the game stores
 * them as components too.
 */
public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final Rarity rarity;
    private final boolean fireResistant;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
    }

    /** The BlockItem of a block, or null (Block.asItem() can use it). */
    public static Item byBlock(Block block) { return BY_BLOCK.get(block); }

    static void registerBlockItem(Block block, Item item) { BY_BLOCK.put(block, item); }

    @Override public Item asItem() { return this; }

    /** A default component (MAX_STACK_SIZE, MAX_DAMAGE, DAMAGE...) or null; an ItemStack falls back to these. */
    public Object getDefaultComponent(DataComponentType<?> type) { return components.get(type); }

    public int getDefaultMaxStackSize() { return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public Rarity getRarity() { return rarity; }

    public boolean isFireResistant() { return fireResistant; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** "item.minecraft.diamond" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    /** Right-click in the air; by default nothing happens. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes here, while the game's default starts eating when the item has a food
        // component and the player can eat.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** Right-click on a block; by default nothing happens. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, 64); }

        public Properties stacksTo(int max) {
            if (components.containsKey(DataComponents.MAX_DAMAGE)) throw new RuntimeException("Unable to have damage AND stack.");
            components.put(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        /** A damageable item: stacks to 1 and starts undamaged. */
        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.MAX_STACK_SIZE, 1);
            components.put(DataComponents.DAMAGE, 0);
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> RegistryAccess.BUILTIN;

        HolderLookup.Provider registries();
    }
}
