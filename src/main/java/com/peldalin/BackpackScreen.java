/*
 * Client-only screen of the backpack, drawn from filled rectangles like GemForgeScreen (the mod
 * ships no GUI texture): three rows of backpack slots, then the player inventory and hotbar. Each
 * 18-pixel frame sits one pixel above and left of its menu slot.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BackpackScreen extends AbstractContainerScreen<BackpackMenu> {

    private static final int C_BG       = 0xFF2A2A2A;
    private static final int C_OUTER    = 0xFF1A1A1A;
    private static final int C_SLOT_IN  = 0xFF181818;
    private static final int C_SLOT_BRD = 0xFF606060;
    private static final int C_SEP      = 0xFF444444;
    private static final int C_LABEL    = 0xFFDDDDDD;
    private static final int C_INV_LABEL = 0xFF888888;

    public BackpackScreen(BackpackMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth  = 176;
        this.imageHeight = 166;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        // Between the last backpack row (ends at y = 72) and the first inventory row at 84.
        this.inventoryLabelY = 73;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render already draws the background and renderBg; the tooltip of the hovered
        // item comes last so it lies above the slots.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int lx = this.leftPos, ty = this.topPos;
        g.fill(lx, ty, lx + imageWidth, ty + imageHeight, C_OUTER);
        g.fill(lx + 1, ty + 1, lx + imageWidth - 1, ty + imageHeight - 1, C_BG);

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlot(g, lx + 7 + col * 18, ty + 17 + row * 18);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlot(g, lx + 7 + col * 18, ty + 83 + row * 18);
        g.fill(lx + 7, ty + 138, lx + 169, ty + 139, C_SEP);
        for (int col = 0; col < 9; col++) drawSlot(g, lx + 7 + col * 18, ty + 141);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Light colours, since the default dark grey labels would vanish on the dark panel.
        g.drawString(font, this.title, this.titleLabelX, this.titleLabelY, C_LABEL, false);
        g.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, C_INV_LABEL, false);
    }

    /** An 18x18 frame: one-pixel border around a 16x16 dark interior. */
    private void drawSlot(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, C_SLOT_BRD);
        g.fill(x + 1, y + 1, x + 17, y + 17, C_SLOT_IN);
    }
}
