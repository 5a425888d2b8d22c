/*
 * Menu of the backpack: 27 slots over the player's 36. On the server the slots sit on a copy of
 * the contents read from the backpack stack's custom data, and every change is written back to
 * that same stack, so the items go wherever the stack goes. The backpack itself can be neither
 * moved while open nor put inside a backpack, so its contents can never be copied or lost.
 */
package com.peldalin;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public class BackpackMenu extends AbstractContainerMenu {

    /** Menu slots 0 to 26 are the backpack, 27 to 62 the player inventory (exclusive end 63). */
    static final int SIZE = 27;
    private static final int INV_END = SIZE + 36;

    /** The open backpack on the server; null on the client, which only mirrors the slots. */
    @Nullable private final ItemStack backpack;
    private final Player player;
    private final SimpleContainer contents;
    /** Stays false while the slots are filled from the stack, so loading does not write back. */
    private boolean loaded = false;

    /**
     * Used on the client; the opening sends no extra data, so the buffer may be empty or null.
     */
    public BackpackMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, (ItemStack) null);
    }

    public BackpackMenu(int id, Inventory playerInv, @Nullable ItemStack backpack) {
        super(PeldaLin.BACKPACK_MENU_TYPE.get(), id);
        this.backpack = backpack;
        this.player = playerInv.player;
        this.contents = new SimpleContainer(SIZE) {
            @Override public void setChanged() { super.setChanged(); save(); }
        };
        if (backpack != null) load();
        loaded = true;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // No backpack inside a backpack: its contents would leave the reach of this menu.
                addSlot(new Slot(contents, col + row * 9, 8 + col * 18, 18 + row * 18) {
                    @Override public boolean mayPlace(ItemStack s) { return !(s.getItem() instanceof BackpackItem); }
                });
            }
        }
        // Player inventory: main grid (indices 9 to 35), then the hotbar (0 to 8), as in GemForgeMenu.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(playerSlot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(playerSlot(playerInv, col, 8 + col * 18, 142));
    }

    /**
     * Taking the open backpack would hand the player a copy of its contents made at that moment,
     * so the slot that holds it refuses to give it up.
     */
    private Slot playerSlot(Inventory inv, int index, int x, int y) {
        return new Slot(inv, index, x, y) {
            @Override public boolean mayPickup(Player p) { return backpack == null || getItem() != backpack; }
        };
    }

    private void load() {
        CompoundTag tag = backpack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, player.registryAccess());
        for (int i = 0; i < SIZE; i++) contents.setItem(i, items.get(i));
    }

    /** Writes the slots into the stack's custom data, keeping any other keys already there. */
    private void save() {
        if (!loaded || backpack == null) return;
        NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int i = 0; i < SIZE; i++) items.set(i, contents.getItem(i));
        CompoundTag tag = backpack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ContainerHelper.saveAllItems(tag, items, player.registryAccess());
        backpack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes as soon as the opened stack is no longer in a hand (swapped away, dropped, used up).
        return backpack == null || player.getMainHandItem() == backpack || player.getOffhandItem() == backpack;
    }

    /** Shift-click: backpack → inventory (from the end, like a chest), inventory → backpack. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        boolean moved = index < SIZE
                ? this.moveItemStackTo(stack, SIZE, INV_END, true)
                : this.moveItemStackTo(stack, 0, SIZE, false);
        // EMPTY tells the caller nothing moved, which ends its repeat loop.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
