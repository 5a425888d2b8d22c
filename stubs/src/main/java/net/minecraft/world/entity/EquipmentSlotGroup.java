// Stand-in for the game's enum (Minecraft 1.21.1): the slots an item's attribute modifiers apply in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR -> slot.isArmor();
            default -> name().equals(slot.name());
        };
    }
}
