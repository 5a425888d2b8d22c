/*
 * Defines each kind of gem: the mineral that makes it, a count, its gem item id, and the string id
 * stored on upgraded items. A stack counts as gemmed when its CUSTOM_DATA holds "peldalin_gem"
 * with a known id, and canApplyTo refuses such stacks, so one item gets at most one gem. Applying
 * a gem copies the stack, writes that marker and the pre-bonus max damage, then raises durability
 * or adds attribute modifiers built from the stack's existing ones.
 */
package com.peldalin;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public enum GemType {
    /**
     * Arguments per constant: the id written to custom data, the source mineral, a count, and the
     * gem item id.
     */
    NERA      ("nera",       Items.COAL,            32, "gem_nera"),
    RAME      ("rame",       Items.COPPER_INGOT,    16, "gem_rame"),
    FERROSA   ("ferrosa",    Items.IRON_INGOT,      16, "gem_ferrosa"),
    DORATA    ("dorata",     Items.GOLD_INGOT,      4,  "gem_dorata"),
    AZZURRA   ("azzurra",    Items.LAPIS_LAZULI,    32, "gem_azzurra"),
    SMERALDINA("smeraldina", Items.EMERALD,         16, "gem_smeraldina"),
    ADAMANTINA("adamantina", Items.DIAMOND,         16, "gem_adamantina"),
    OSCURA    ("oscura",     Items.NETHERITE_INGOT, 8,  "gem_oscura");

    private final String id;
    private final Item   mineral;
    private final int    count;
    private final String gemItemId;

    GemType(String id, Item mineral, int count, String gemItemId) {
        this.id = id;
        this.mineral = mineral;
        this.count = count;
        this.gemItemId = gemItemId;
    }

    public String getId()          { return id; }
    public Item   getMineral()     { return mineral; }
    public int    getCount()       { return count; }
    public String getGemItemId()   { return gemItemId; }

    public static GemType fromMineral(Item item) {
        // Linear scan comparing Item instances by identity; returns null when the item is not a
        // gem mineral.
        for (GemType g : values()) if (g.mineral == item) return g;
        return null;
    }

    /**
     * Returns null for an empty stack, a missing marker, or a marker whose id matches no constant.
     */
    public static GemType fromStack(ItemStack stack) {
        if (stack.isEmpty()) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains("peldalin_gem")) return null;
        String name = tag.getString("peldalin_gem");
        for (GemType g : values()) if (g.id.equals(name)) return g;
        return null;
    }

    public boolean canApplyTo(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // An item that already carries a recognised gem marker is rejected.
        if (fromStack(stack) != null) return false;
        return switch (this) {
            case NERA       -> stack.isDamageableItem();
            case FERROSA    -> stack.isDamageableItem();
            case RAME       -> isWeaponOrTool(stack);
            case ADAMANTINA -> isWeaponOrTool(stack);
            case OSCURA     -> isWeaponOrTool(stack);
            case DORATA     -> isBoots(stack);
            case SMERALDINA -> isBoots(stack);
            case AZZURRA    -> isDigger(stack);
        };
    }

    // Applica la gemma: salva tipo e durabilità originale nel CUSTOM_DATA, poi aggiunge il bonus.
    public ItemStack applyToItem(ItemStack stack) {
        // Works on a copy, so the caller's stack is never modified.
        ItemStack result = stack.copy();
        CustomData existing = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existing.copyTag();
        tag.putString("peldalin_gem", this.id);
        // Recorded before any bonus is applied, so it holds the pre-gem max damage.
        tag.putInt("peldalin_gem_orig_durability", result.getMaxDamage());
        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        switch (this) {
            // e.g. NERA on an item with max damage 250 gives (int)(250 * 1.2) = 300.
            case NERA       -> applyDurabilityBonus(result, 1.2f);
            case RAME       -> addReachDistance(result, 0.2);
            case FERROSA    -> applyDurabilityBonus(result, 1.5f);
            case DORATA     -> addMovementSpeed(result, 0.05);
            case SMERALDINA -> addMovementSpeed(result, 0.075);
            case ADAMANTINA -> addAttackDamage(result, 2.0);
            case OSCURA     -> {
                applyDurabilityBonus(result, 1.45f);
                addAttackDamage(result, 4.0);
            }
            // AZZURRA only gets the marker; no stat is changed here.
            case AZZURRA    -> {}
        }
        return result;
    }

    // Durabilità base: valore da config se presente, altrimenti il max-damage attuale.
    private static void applyDurabilityBonus(ItemStack stack, float multiplier) {
        // A configured durability for this item's registry id, when present, is used as the base
        // instead of the stack's current max damage.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        Integer configMax = PeldaLin.getCustomDurability().get(itemId);
        int orig = (configMax != null) ? configMax : stack.getMaxDamage();
        // Math.max guarantees at least +1: base 3 times 1.2 gives 3.6, which truncates to 3, so 4
        // is used; base 1561 times 1.45 gives 2263.
        int newMax = Math.max(orig + 1, (int)(orig * multiplier));
        stack.set(DataComponents.MAX_DAMAGE, newMax);
    }

    /**
     * ItemAttributeModifiers is rebuilt rather than edited: every existing entry is copied into a
     * new builder and one main-hand ADD_VALUE attack-damage modifier with id peldalin:gem_attack
     * is appended. If the component is absent, the copy starts from EMPTY.
     */
    private static void addAttackDamage(ItemStack stack, double amount) {
        ItemAttributeModifiers existing = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        existing.modifiers().forEach(e -> builder.add(e.attribute(), e.modifier(), e.slot()));
        builder.add(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "gem_attack"),
                        amount,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    /**
     * Same rebuild as addAttackDamage, but it adds a flat movement-speed bonus (e.g. 0.05 for
     * DORATA) that applies only while the item is worn on the feet.
     */
    private static void addMovementSpeed(ItemStack stack, double amount) {
        ItemAttributeModifiers existing = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        existing.modifiers().forEach(e -> builder.add(e.attribute(), e.modifier(), e.slot()));
        builder.add(
                Attributes.MOVEMENT_SPEED,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "gem_speed"),
                        amount,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.FEET);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    // Rame: range di interazione (blocchi + entità) aumentato tenendo in mano l'item.
    private static void addReachDistance(ItemStack stack, double multiplier) {
        ItemAttributeModifiers existing = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        existing.modifiers().forEach(e -> builder.add(e.attribute(), e.modifier(), e.slot()));
        builder.add(
                Attributes.BLOCK_INTERACTION_RANGE,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "gem_block_reach"),
                        multiplier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                EquipmentSlotGroup.MAINHAND);
        builder.add(
                Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("peldalin", "gem_entity_reach"),
                        multiplier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                EquipmentSlotGroup.MAINHAND);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    public static boolean isBoots(ItemStack stack) {
        // True only for armour items whose equipment slot is FEET.
        return stack.getItem() instanceof ArmorItem ai && ai.getEquipmentSlot() == EquipmentSlot.FEET;
    }

    public static boolean isDigger(ItemStack stack) {
        return stack.getItem() instanceof DiggerItem;
    }

    /**
     * Accepts swords and any DiggerItem (the same class isDigger tests).
     */
    public static boolean isWeaponOrTool(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof SwordItem || item instanceof DiggerItem;
    }

    public String getEffectKey() {
        // e.g. NERA yields "gem.peldalin.effect_nera".
        return "gem.peldalin.effect_" + id;
    }

    public String getEffectDescription() {
        return Component.translatable(getEffectKey()).getString();
    }
}
