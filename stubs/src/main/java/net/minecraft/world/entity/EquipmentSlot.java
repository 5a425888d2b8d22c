// Stand-in for the game's enum (Minecraft 1.21.1): the hand and armour slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0), OFFHAND(Type.HAND, 1), FEET(Type.ARMOR, 0), LEGS(Type.ARMOR, 1),
    CHEST(Type.ARMOR, 2), HEAD(Type.ARMOR, 3);

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type getType() { return type; }
    /** Index within its type: the hand number, or the armour slot (feet 0 .. head 3). */
    public int getIndex() { return index; }
    public boolean isArmor() { return type == Type.ARMOR; }

    public enum Type { HAND, ARMOR }
}
