// Stand-in for the game's interface (Minecraft 1.21.1): a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();

    default int getMaxStackSize() { return 99; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    default void startOpen(Player player) {}

    default void stopOpen(Player player) {}

    static boolean stillValidBlockEntity(BlockEntity be, Player player) {
        return stillValidBlockEntity(be, player, DEFAULT_DISTANCE_BUFFER);
    }

    /** Valid while the block entity is still the one at its position and the player is near it. */
    static boolean stillValidBlockEntity(BlockEntity be, Player player, float distance) {
        if (be.getLevel() == null || be.getLevel().getBlockEntity(be.getBlockPos()) != be) return false;
        double dx = player.getX() - (be.getBlockPos().getX() + 0.5);
        double dy = player.getY() - (be.getBlockPos().getY() + 0.5);
        double dz = player.getZ() - (be.getBlockPos().getZ() + 0.5);
        // This uses a fixed 4.5 reach from the feet to the block centre, while the game uses the
        // player's reach attribute, measured from the eyes to the block's box.
        double reach = 4.5 + distance;
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }
}
