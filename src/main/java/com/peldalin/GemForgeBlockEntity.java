package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Layout slot:
 *   0  →  Slot minerale   (inserisci i minerali grezzi)
 *   1  →  Slot OUTPUT     (ottieni la gemma — estraibile)
 *   2  →  Slot item       (inserisci item da potenziare)
 *   3  →  Slot gemma      (inserisci gemma da applicare)
 *   4  →  Slot OUTPUT     (item con gemma — estraibile)
 */
public class GemForgeBlockEntity extends BlockEntity implements Container, MenuProvider {

    /** 5 slot: 0=minerale IN, 1=gemma OUT, 2=item IN, 3=gemma IN, 4=output apply */
    final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    /**
     * Reentrancy guard: updateOutputSlots writes slots itself, and this flag stops a nested call
     * from recomputing while a recomputation is already in progress.
     */
    private boolean updating = false;

    public GemForgeBlockEntity(BlockPos pos, BlockState state) {
        super(PeldaLin.GEM_FORGE_BE_TYPE.get(), pos, state);
    }

    // ── MenuProvider ──────────────────────────────────────────────────────

    @Override public Component getDisplayName() {
        return Component.translatable("block.peldalin.gem_forge_block");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int windowId, Inventory playerInv, Player player) {
        return new GemForgeMenu(windowId, playerInv, this);
    }

    // ── Container ─────────────────────────────────────────────────────────

    @Override public int getContainerSize()               { return items.size(); }
    @Override public boolean isEmpty()                    { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot)          { return items.get(slot); }

    @Override
    public void clearContent() { items.clear(); }

    /** Slot di input (0=minerale, 2=item, 3=gemma) che possono essere modificati dal giocatore */
    private static boolean isInputSlot(int slot) {
        return slot == 0 || slot == 2 || slot == 3;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        // Outputs are recomputed only when an input slot actually lost items; taking from output
        // slots 1 or 4 leaves the other output untouched.
        if (!result.isEmpty() && isInputSlot(slot)) updateOutputSlots();
        setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(items, slot);
        // Same rule as removeItem, but setChanged is not called, matching the no-update contract.
        if (!result.isEmpty() && isInputSlot(slot)) updateOutputSlots();
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is stored first and then clamped in place, so the stored reference holds at
        // most getMaxStackSize items.
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        if (isInputSlot(slot)) updateOutputSlots();
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    // ── Logica output ─────────────────────────────────────────────────────

    public void updateOutputSlots() {
        // Returns at once if a recomputation is already under way.
        if (updating) return;
        updating = true;
        try {
            // Gem output — in base al minerale inserito
            ItemStack mineral = items.get(0);
            GemType gemType = GemType.fromMineral(mineral.getItem());
            // A gem is offered only when the mineral slot holds at least gemType.getCount() items;
            // for example, with a count of 4, three minerals leave slot 1 empty.
            if (gemType != null && mineral.getCount() >= gemType.getCount()) {
                Item gemItem = PeldaLin.getGemItem(gemType);
                // The output is a preview stack of one gem; the minerals are charged only by
                // consumeGemIngredient.
                items.set(1, new ItemStack(gemItem));
            } else {
                items.set(1, ItemStack.EMPTY);
            }

            // Apply output
            ItemStack itemIn = items.get(2);
            ItemStack gemIn  = items.get(3);
            // Slot 4 is filled only when slot 3 holds a GemItem whose type accepts the item in
            // slot 2; every other case clears it.
            if (!itemIn.isEmpty() && !gemIn.isEmpty() && gemIn.getItem() instanceof GemItem gi) {
                GemType gt = gi.getGemType();
                if (gt.canApplyTo(itemIn)) {
                    items.set(4, gt.applyToItem(itemIn));
                } else {
                    items.set(4, ItemStack.EMPTY);
                }
            } else {
                items.set(4, ItemStack.EMPTY);
            }
        } finally {
            // Reset in finally so an exception during recomputation cannot leave updates blocked
            // for good.
            updating = false;
        }
        setChanged();
    }

    /**
     * Charges the recipe's mineral count from slot 0, then recomputes the outputs, so what is left
     * offers the next gem at once.
     */
    public void consumeGemIngredient() {
        ItemStack mineral = items.get(0);
        GemType gt = GemType.fromMineral(mineral.getItem());
        if (gt != null) {
            mineral.shrink(gt.getCount());
        }
        updateOutputSlots();
    }

    /**
     * Applying a gem uses up the whole item and one gem of the stack, and clears the result
     * preview.
     */
    public void consumeApplyIngredients() {
        items.set(2, ItemStack.EMPTY);
        items.get(3).shrink(1);
        items.set(4, ItemStack.EMPTY);
        setChanged();
    }

    // ── NBT ───────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Slots 1 and 4 are written as empty, so output previews never persist and cannot be
        // duplicated through a reload.
        super.saveAdditional(tag, registries);
        // Salva solo slot input (output vengono ricalcolati al load)
        NonNullList<ItemStack> toSave = NonNullList.withSize(5, ItemStack.EMPTY);
        toSave.set(0, items.get(0));
        toSave.set(2, items.get(2));
        toSave.set(3, items.get(3));
        ContainerHelper.saveAllItems(tag, toSave, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Every slot is reset before loading so slots missing from the tag do not keep old
        // contents.
        items.clear();
        for (int i = 0; i < 5; i++) items.set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // Rebuilds the output previews from the loaded inputs.
        updateOutputSlots();
    }
}
