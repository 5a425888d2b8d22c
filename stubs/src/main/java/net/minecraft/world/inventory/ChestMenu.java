// Stand-in for the game's class (Minecraft 1.21.1): the menu of a chest-like container, rows of 9 slots over the player inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adds rows times 9 container slots first, then the 27 player inventory slots and the 9 hotbar
 * slots, so quick-move splits at index rows times 9; only six-row factories exist here, while the
 * game also has them for one to five rows.
 */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(playerInventory.player);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        int top = (rows - 4) * 18;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + top));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, 161 + top));
    }

    public static ChestMenu sixRows(int containerId, Inventory playerInventory) {
        return new ChestMenu(MenuType.GENERIC_9x6, containerId, playerInventory, new SimpleContainer(54), 6);
    }

    public static ChestMenu sixRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x6, containerId, playerInventory, container, 6);
    }

    public Container getContainer() { return container; }

    public int getRowCount() { return containerRows; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    /** Shift-click: chest slots go to the player inventory (from the end), player slots into the chest. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        int chestSlots = containerRows * 9;
        if (index < chestSlots ? !moveItemStackTo(stack, chestSlots, slots.size(), true) : !moveItemStackTo(stack, 0, chestSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
