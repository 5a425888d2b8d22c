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

    // Read straight from the inventory, so the items show whatever menu the player has open.
    @Override protected void renderSlots(GuiGraphics g) {
        for (int i = 0; i < inventory.getContainerSize(); i++) g.renderItem(inventory.getItem(i), leftPos, topPos);
    }
}
