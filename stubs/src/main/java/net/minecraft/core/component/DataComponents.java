// Stand-in for the game's class (Minecraft 1.21.1): the item components the mod and the stand-in use, registered as minecraft:<name>.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    private static final Map<DataComponentType<?>, String> NAMES = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            CustomData::copyTag, t -> CustomData.of((CompoundTag) t));
    /** Saved as its plain text: a reloaded name keeps its words (and § codes), not its style. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));
    /**
     * Loading accepts any int for these three components. The game's codecs require a max stack
     * size from 1 to 99, a positive max damage and a non-negative damage.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", IntTag::valueOf, DataComponents::asInt);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", IntTag::valueOf, DataComponents::asInt);
    public static final DataComponentType<Integer> DAMAGE = register("damage", IntTag::valueOf, DataComponents::asInt);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
            DataComponents::saveModifiers, DataComponents::loadModifiers);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            DataComponents::saveEnchantments, DataComponents::loadEnchantments);

    static {
        // Registered only once every field is set: the registry's start-up loads Items, whose
        // properties read these fields.
        NAMES.forEach((type, name) -> Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type));
    }

    private static <T> DataComponentType<T> register(String name, java.util.function.Function<T, Tag> enc, java.util.function.Function<Tag, T> dec) {
        DataComponentType<T> type = DataComponentType.of(enc, dec);
        NAMES.put(type, name);
        return type;
    }

    private static Integer asInt(Tag t) { return ((NumericTag) t).getAsInt(); }

    private static Tag saveModifiers(ItemAttributeModifiers m) {
        ListTag list = new ListTag();
        for (ItemAttributeModifiers.Entry e : m.modifiers()) {
            CompoundTag c = new CompoundTag();
            c.putString("type", e.attribute().getRegisteredName());
            c.putString("id", e.modifier().id().toString());
            c.putDouble("amount", e.modifier().amount());
            c.putString("operation", e.modifier().operation().name().toLowerCase(java.util.Locale.ROOT));
            c.putString("slot", e.slot().name().toLowerCase(java.util.Locale.ROOT));
            list.add(c);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("modifiers", list);
        if (!m.showInTooltip()) tag.putBoolean("show_in_tooltip", false);
        return tag;
    }

    private static ItemAttributeModifiers loadModifiers(Tag t) {
        CompoundTag tag = (CompoundTag) t;
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            Holder<Attribute> attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(c.getString("type")))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown attribute " + c.getString("type")));
            AttributeModifier mod = new AttributeModifier(ResourceLocation.parse(c.getString("id")), c.getDouble("amount"),
                    AttributeModifier.Operation.valueOf(c.getString("operation").toUpperCase(java.util.Locale.ROOT)));
            // An entry without a slot makes valueOf("") throw here. The game's codec treats a
            // missing slot as "any".
            b.add(attribute, mod, EquipmentSlotGroup.valueOf(c.getString("slot").toUpperCase(java.util.Locale.ROOT)));
        }
        ItemAttributeModifiers m = b.build();
        return tag.contains("show_in_tooltip") && !tag.getBoolean("show_in_tooltip") ? m.withTooltip(false) : m;
    }

    /** {levels:{"minecraft:power":5}}, the shape the game uses (and the mod's SNBT item strings). */
    private static Tag saveEnchantments(ItemEnchantments e) {
        CompoundTag levels = new CompoundTag();
        e.entrySet().forEach(en -> levels.putInt(en.getKey().getRegisteredName(), en.getValue()));
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    private static ItemEnchantments loadEnchantments(Tag t) {
        CompoundTag levels = ((CompoundTag) t).getCompound("levels");
        // Enchantments always resolve against RegistryAccess.BUILTIN here. The game resolves them
        // through the registries handed to loading.
        Registry<Enchantment> reg = RegistryAccess.BUILTIN.registryOrThrow(Registries.ENCHANTMENT);
        Map<Holder<Enchantment>, Integer> map = new LinkedHashMap<>();
        for (String key : levels.getAllKeys()) {
            Holder<Enchantment> h = reg.getHolder(ResourceLocation.parse(key))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + key));
            map.put(h, levels.getInt(key));
        }
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        map.forEach(m::set);
        return m.toImmutable();
    }
}
