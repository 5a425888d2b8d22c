// Stand-in for the game's class (Minecraft 1.21.1): a player's 36 main slots, 4 armour slots and offhand.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Container slots: main 0-35 (hotbar 0-8), armour 36-39 (feet first), offhand 40. */
public class Inventory implements Container {
    /**
     * Caps every stack at 64 whatever the item, whereas the game also caps by the item's own
     * maximum stack size, so items that stack to 16 or 1 behave differently here.
     */
    private static final int MAX_STACK = 64;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() { return items.get(selected); }

    /**
     * Tops up stacks of the same item first, then takes the first empty main slot. What fits is
     * taken out of {@code stack}; false means some of it is left there.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (!stack.isDamageableItem()) {
            for (ItemStack held : items) {
                // Compares only the item, custom data and custom name, where the game requires all
                // components to match. The game also tries the selected slot and the offhand
                // before the other main slots.
                if (held.isEmpty() || held.getItem() != stack.getItem() || held.getCount() >= MAX_STACK
                        || !Objects.equals(held.get(DataComponents.CUSTOM_DATA), stack.get(DataComponents.CUSTOM_DATA))
                        || !Objects.equals(held.get(DataComponents.CUSTOM_NAME), stack.get(DataComponents.CUSTOM_NAME))) continue;
                int moved = Math.min(MAX_STACK - held.getCount(), stack.getCount());
                held.setCount(held.getCount() + moved);
                stack.shrink(moved);
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                // Puts the whole remainder into one slot with no cap, unlike the game.
                items.set(i, stack.copy());
                stack.setCount(0);
                return true;
            }
        }
        return false;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack held = getItem(slot);
        if (held.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = held.copy();
        taken.setCount(Math.min(amount, held.getCount()));
        held.shrink(taken.getCount());
        if (held.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack held = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return held;
    }

    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.replaceAll(s -> ItemStack.EMPTY);
    }
}
