/*
 * Container menu that joins a five-slot gem forge block entity with the player's 36 inventory
 * slots, in two sections: a mineral slot with a gem output, and an item slot plus a gem slot with
 * a result. Outputs are read-only; taking from them asks the block entity to consume its
 * ingredients. On the server, any slot change makes the block entity recompute both outputs.
 * Shift-clicks route items by kind: gems to the gem slot, known minerals to the mineral slot,
 * anything else to the item slot.
 */
package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GemForgeMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices: 0 to 4 are the forge, 5 to 40 the player inventory (32 to 40 its hotbar);
     * INV_END is the exclusive upper bound that moveItemStackTo expects (5 + 36 = 41).
     */
    private static final int MINERAL_SLOT = 0;
    private static final int GEM_OUT_SLOT = 1;
    private static final int ITEM_IN_SLOT = 2;
    private static final int GEM_IN_SLOT  = 3;
    private static final int RESULT_SLOT  = 4;
    private static final int INV_START    = 5;
    private static final int HOTBAR_START = 32;
    private static final int INV_END      = 41;

    final GemForgeBlockEntity be;

    /**
     * Used on the client, where the opening packet carries the forge's block position.
     */
    public GemForgeMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, resolveBlockEntity(playerInv, buf));
    }

    /**
     * A packed BlockPos is one long, so fewer than 8 readable bytes means no position was sent. If
     * reading fails, or the position holds no forge, a detached block entity at BlockPos.ZERO is
     * returned so the menu can still be built.
     */
    private static GemForgeBlockEntity resolveBlockEntity(Inventory inv, FriendlyByteBuf buf) {
        if (buf.readableBytes() >= Long.BYTES) {
            try {
                BlockPos pos = buf.readBlockPos();
                if (inv.player.level().getBlockEntity(pos) instanceof GemForgeBlockEntity forge) {
                    return forge;
                }
            } catch (Exception ignored) {}
        }
        // Nessuna posizione valida nel buffer: block entity temporanea
        return new GemForgeBlockEntity(BlockPos.ZERO, PeldaLin.GEM_FORGE_BLOCK.get().defaultBlockState());
    }

    public GemForgeMenu(int id, Inventory playerInv, GemForgeBlockEntity be) {
        super(PeldaLin.GEM_FORGE_MENU_TYPE.get(), id);
        this.be = be;
        // Throws if the block entity has fewer than 5 slots, since the slot indices below assume 0
        // to 4.
        checkContainerSize(be, 5);

        // CREAZIONE GEMMA (Minerale + Uscita)
        addSlot(new Slot(be, MINERAL_SLOT, 15, 19));
        // Nothing can be placed here; taking the gem first tells the block entity to use up the
        // mineral, then runs the normal take logic.
        addSlot(new Slot(be, GEM_OUT_SLOT, 55, 19) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
            @Override public void onTake(Player p, ItemStack s) { be.consumeGemIngredient(); super.onTake(p, s); }
        });

        // APPLICAZIONE GEMMA (Item + Gemma In + Risultato)
        addSlot(new Slot(be, ITEM_IN_SLOT, 15, 55));
        // Only GemItem stacks are accepted, and shift-click routing relies on the same test.
        addSlot(new Slot(be, GEM_IN_SLOT,  51, 55) {
            @Override public boolean mayPlace(ItemStack s) { return s.getItem() instanceof GemItem; }
        });
        // Same pattern as the gem output: read-only, and taking it consumes the item and gem
        // inputs.
        addSlot(new Slot(be, RESULT_SLOT, 107, 55) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
            @Override public void onTake(Player p, ItemStack s) { be.consumeApplyIngredients(); super.onTake(p, s); }
        });

        // Inventario principale
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 are the main grid, on an 18-pixel pitch; e.g.
                // row 1, col 2 maps to index 20, drawn at (44, 102).
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Hotbar
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 become menu slots 32 to 40, in a row below the main grid.
            addSlot(new Slot(playerInv, col, 8 + col * 18, 142));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        // Outputs are computed only on the server; the client receives them through normal slot
        // syncing.
        if (be.getLevel() != null && !be.getLevel().isClientSide()) {
            be.updateOutputSlots();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(be, player);
    }

    /**
     * Returning EMPTY tells the caller that nothing more can move, which ends its repeat loop.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();

            // Outputs fill the inventory from the end (reverse), and onQuickCraft reports the
            // amount taken.
            if (index == RESULT_SLOT || index == GEM_OUT_SLOT) {
                if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
                slot.onQuickCraft(stack, result);
            } else if (index < INV_START) {
                if (!this.moveItemStackTo(stack, INV_START, INV_END, false)) return ItemStack.EMPTY;
            } else {
                // When its forge slot is taken the stack goes between the main inventory and the
                // hotbar, as the game's furnace does: merged into a range holding its own slot, the
                // stack would be added to itself and doubled.
                int from = index < HOTBAR_START ? HOTBAR_START : INV_START;
                int to = index < HOTBAR_START ? INV_END : HOTBAR_START;
                if (stack.getItem() instanceof GemItem) {
                    // The range 3 to 4 is exclusive at the top, so this targets only GEM_IN_SLOT.
                    if (!this.moveItemStackTo(stack, GEM_IN_SLOT, RESULT_SLOT, false)) {
                        if (!this.moveItemStackTo(stack, from, to, false)) return ItemStack.EMPTY;
                    }
                } else if (GemType.fromMineral(stack.getItem()) != null) {
                    // Minerals that GemType recognises go only into slot 0.
                    if (!this.moveItemStackTo(stack, MINERAL_SLOT, GEM_OUT_SLOT, false)) {
                        if (!this.moveItemStackTo(stack, from, to, false)) return ItemStack.EMPTY;
                    }
                } else {
                    // Any other item tries only ITEM_IN_SLOT (range 2 to 3).
                    if (!this.moveItemStackTo(stack, ITEM_IN_SLOT, GEM_IN_SLOT, false)) {
                        if (!this.moveItemStackTo(stack, from, to, false)) return ItemStack.EMPTY;
                    }
                }
                // A stack merged into one already in a forge slot grows in place, which setItem
                // never sees, so the outputs are recomputed here.
                slotsChanged(be);
            }

            if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
            // No change in count means nothing moved, so EMPTY is returned to stop the caller from
            // retrying.
            if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
            // As a plain click does: taking an output this way must use up its ingredients too,
            // or the gem or gemmed item would come out while the inputs stay in the forge.
            slot.onTake(player, stack);
        }
        return result;
    }
}
