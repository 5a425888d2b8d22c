// Stand-in for the game's class (Minecraft 1.21.1): an item, a count and the components changed from the item's defaults.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/**
 * Stores an item, a count and a patch holding only components that differ from the item's
 * defaults, with a marker for removed ones; reads fall back to the defaults, and NBT writes only
 * the patch.
 */
public final class ItemStack {
    /** Marks a default component removed from this stack. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    /**
     * Item stacks as NBT: {id:"minecraft:bow",count:1,components:{"minecraft:damage":3,...}}; only the
     * components that differ from the item's defaults are written ("!id" marks a removed one).
     * The count must be 1..99 and the id a registered item.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty ItemStack");
            try {
                return DataResult.success(NbtOps.INSTANCE.convertTo(ops, stack.saveTag()));
            } catch (RuntimeException e) {
                return DataResult.error(e::toString);
            }
        }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(load(ops.convertTo(NbtOps.INSTANCE, input)));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a valid item stack: " + e.getMessage());
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, new LinkedHashMap<>()); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    /** Takes up to n items off into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack s = copyWithCount(taken);
        shrink(taken);
        return s;
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, new LinkedHashMap<>(patch)); }

    public ItemStack copyAndClear() {
        ItemStack s = copy();
        setCount(0);
        return s;
    }

    // ── components ──

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) {
            Object v = patch.get(type);
            return v == REMOVED ? null : (T) v;
        }
        return item == null ? null : (T) item.getDefaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (value == null) {
            remove(type);
            return old;
        }
        if (item != null && Objects.equals(item.getDefaultComponent(type), value)) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (item != null && item.getDefaultComponent(type) != null) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    /**
     * Ignores the unbreakable component, which in the game makes a stack count as not damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    /** Wears the item down; when the damage reaches the maximum one item of the stack breaks. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // This stub ignores the slot, the side, creative mode and unbreaking; the game damages
        // only on the server, spares creative players, lets unbreaking reduce the amount and
        // reports the break for the slot.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public Component getHoverName() {
        // The game falls back to the item_name component before the item's own name; this stub
        // skips it.
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    /** Adds the enchantment, keeping a higher level already there. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    /**
     * This stub gives the item's rarity unchanged; the game reads the rarity component and raises
     * it one step for enchanted stacks (common and uncommon to rare, rare to epic).
     */
    public Rarity getRarity() { return getItem().getRarity(); }

    /** The name, the item's own lines, then the enchantments. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Far shorter than the game's tooltip, which also styles the name by rarity and adds lore,
        // attribute modifiers and, in advanced mode, the item id; the durability line here is
        // literal English, not a translated key.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        getEnchantments().entrySet().forEach(e -> lines.add(Enchantment.getFullname(e.getKey(), e.getValue())));
        if (flag.isAdvanced() && isDamaged()) lines.add(Component.literal("Durability: " + (getMaxDamage() - getDamageValue()) + " / " + getMaxDamage()));
        return lines;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    // ── NBT ──

    /** Writes the stack into the given compound (or a new one); the stack must not be empty. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        // The registries argument is unused here; the game encodes components through it.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return prefix instanceof CompoundTag c ? c.merge(saveTag()) : saveTag();
    }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** An empty stack gives an empty compound. */
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        try {
            return Optional.of(load(tag));
        } catch (RuntimeException e) {
            System.err.println("Tried to load invalid item: " + e.getMessage());
            return Optional.empty();
        }
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!patch.isEmpty()) {
            CompoundTag comps = new CompoundTag();
            patch.forEach((type, value) -> {
                String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                if (value == REMOVED) comps.put("!" + id, new CompoundTag());
                else comps.put(id, ((DataComponentType) type).encode(value));
            });
            tag.put("components", comps);
        }
        return tag;
    }

    private static ItemStack load(Tag raw) {
        if (!(raw instanceof CompoundTag tag)) throw new IllegalArgumentException("Not a compound: " + raw);
        ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("Unknown or empty item '" + id + "'");
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        if (count < 1 || count > 99) throw new IllegalArgumentException("Value must be within range [1;99]: " + count);
        ItemStack stack = new ItemStack(item, count);
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.parse(removed ? key.substring(1) : key);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) throw new IllegalArgumentException("Unknown component '" + typeId + "'");
            if (removed) stack.remove(type);
            else stack.patch.put(type, type.decode(comps.get(key)));
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
