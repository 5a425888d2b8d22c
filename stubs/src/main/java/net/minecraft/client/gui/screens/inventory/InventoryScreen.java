// Stand-in for the game's class (Minecraft 1.21.1): the player's inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private final Inventory inventory;

    public InventoryScreen(Player player) {
        super(player.containerMenu, player.getInventory(), I18n.vanilla("container.crafting"));
        this.inventory = player.getInventory();
        this.titleLabelX = 97;
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {}

    // Read straight from the inventory (its slot numbers, placed as the game does: hotbar, grid, armor, offhand),
    // so the items show whatever menu the player has open.
    @Override protected void renderSlots(GuiGraphics g) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).isEmpty()) continue;
            int x = i < 36 ? 8 + i % 9 * 18 : i < 40 ? 8 : 77;
            int y = i < 9 ? 142 : i < 36 ? 84 + (i / 9 - 1) * 18 : i < 40 ? 62 - (i - 36) * 18 : 62;
            renderStack("inventory " + i, inventory.getItem(i), leftPos + x, topPos + y);
        }
    }
}
