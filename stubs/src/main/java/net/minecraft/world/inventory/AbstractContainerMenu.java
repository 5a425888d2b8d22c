// Stand-in for the game's class (Minecraft 1.21.1): an open menu: its slots, the stack on the cursor, clicks and shift-clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    public Slot getSlot(int index) { return slots.get(index); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> l = NonNullList.create();
        for (Slot s : slots) l.add(s.getItem());
        return l;
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int min) {
        if (data.getCount() < min) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + min);
    }

    /** Client and server share the menu object here, so there is nothing to send. */
    public void broadcastChanges() {}

    public void sendAllDataToRemote() {}

    public void slotsChanged(Container container) { broadcastChanges(); }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    /** Closing the menu gives the stack on the cursor back to the player (or drops it). */
    public void removed(Player player) {
        // The game does this only on the server, and drops the whole stack when the player is
        // removed or disconnected. This stub tries the inventory in every case.
        if (!carried.isEmpty() && !player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }

    /** A click on a slot: PICKUP (button 0 = whole stack, 1 = half / one item) and QUICK_MOVE (shift-click). */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Other click types (SWAP, CLONE, THROW, PICKUP_ALL, QUICK_CRAFT) change nothing here,
        // while the game handles each of them.
        if (type == ClickType.QUICK_MOVE && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
        } else if (type == ClickType.PICKUP && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (carried.isEmpty()) {
                if (here.isEmpty()) return;
                int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    carried = taken;
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried) && (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried))) {
                if (button == 0) {
                    carried = slot.safeInsert(carried);
                } else {
                    ItemStack rest = slot.safeInsert(carried.split(1));
                    carried.grow(rest.getCount());
                }
            } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = here;
                slot.onTake(player, here);
            } else if (!slot.mayPlace(carried) && slot.mayPickup(player) && ItemStack.isSameItemSameComponents(here, carried)
                    && carried.getCount() + here.getCount() <= carried.getMaxStackSize()) {
                // An output slot: take its stack onto the one already held.
                slot.tryRemove(here.getCount(), Integer.MAX_VALUE, player).ifPresent(taken -> {
                    // Reached only when the whole output stack fits on the held one, whereas the
                    // game takes as much as fits by passing the room left as tryRemove's limit.
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        broadcastChanges();
    }

    /**
     * Moves the stack into slots start (inclusive) to end (exclusive), first topping up stacks of the
     * same item, then into the first empty slot that accepts it. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int step = reverse ? -1 : 1;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += step) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int max = slot.getMaxStackSize(here);
                int total = here.getCount() + stack.getCount();
                if (total <= max) {
                    stack.setCount(0);
                    here.setCount(total);
                    slot.setChanged();
                    moved = true;
                } else if (here.getCount() < max) {
                    stack.shrink(max - here.getCount());
                    here.setCount(max);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += step) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
