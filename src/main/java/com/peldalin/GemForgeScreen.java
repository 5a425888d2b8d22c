/*
 * Client-only screen that draws the gem forge GUI from filled rectangles instead of a texture.
 * Each 18-pixel slot frame sits one pixel above and to the left of the matching menu slot
 * position, so the 16-pixel item lands inside the frame. The layout matches the menu: a create
 * row, an apply row, then the player inventory and hotbar. Labels are placed relative to the GUI
 * origin.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GemForgeScreen extends AbstractContainerScreen<GemForgeMenu> {

    /**
     * Colours are ARGB; the 0xFF alpha makes them fully opaque.
     */
    private static final int C_BG        = 0xFF2A2A2A;
    private static final int C_PANEL     = 0xFF383838;
    private static final int C_SLOT_IN   = 0xFF181818;
    private static final int C_SLOT_BRD  = 0xFF606060;
    private static final int C_DIV       = 0xFF505050;
    private static final int C_ARROW     = 0xFFFF9900;
    private static final int C_LABEL     = 0xFFDDDDDD;
    private static final int C_INV_LABEL = 0xFF888888;
    private static final int C_OUTER     = 0xFF1A1A1A;
    private static final int C_SEP       = 0xFF444444;

    public GemForgeScreen(GemForgeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth  = 176;
        this.imageHeight = 166;
        // renderLabels works out its own centred x from the real text width, so only titleLabelY
        // is read there.
        this.titleLabelX = (this.imageWidth - 50) / 2;
        this.titleLabelY = 4;
        this.inventoryLabelX = 8;
        // Places the inventory label between the apply panel and the divider at y = 79, just above
        // the first inventory row at 84.
        this.inventoryLabelY = 74;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the dimmed background first, so the panel and slots render on top of it.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int lx = this.leftPos, ty = this.topPos;

        g.fill(lx, ty, lx + imageWidth, ty + imageHeight, C_BG);
        drawBorder(g, lx, ty, imageWidth, imageHeight, C_OUTER);

        // ── SEZIONE CREA GEMMA (Sopra) ────────────────────────────────────
        g.fill(lx + 7, ty + 14, lx + 93, ty + 41, C_PANEL);
        // Menu slot (15, 19) drawn as a frame at (14, 18); the same one-pixel offset holds for
        // every drawSlot call.
        drawSlot(g, lx + 14, ty + 18); // Minerale
        drawArrow(g, lx + 35, ty + 24);
        drawSlot(g, lx + 54, ty + 18); // Gemma Uscita

        g.fill(lx + 7, ty + 43, lx + 169, ty + 44, C_DIV);

        // ── SEZIONE APPLICA GEMMA (Sotto - Centrata) ──────────────────────
        g.fill(lx + 7, ty + 46, lx + 136, ty + 73, C_PANEL);
        drawSlot(g, lx + 14, ty + 54); // Slot Oggetto
        drawSlot(g, lx + 50, ty + 54); // Slot Gemma
        drawArrow(g, lx + 72, ty + 60);
        drawSlot(g, lx + 106, ty + 54); // Slot Risultato

        g.fill(lx + 7, ty + 79, lx + 169, ty + 80, C_DIV);

        // ── INVENTARIO ────────────────────────────────────────────────────
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlot(g, lx + 7 + col * 18, ty + 83 + row * 18);

        g.fill(lx + 7, ty + 138, lx + 169, ty + 139, C_SEP);
        // Hotbar frames at y = 141 match the menu's hotbar slots at y = 142.
        for (int col = 0; col < 9; col++) drawSlot(g, lx + 7 + col * 18, ty + 141);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Centratura Titolo
        int titleW = font.width(this.title);
        // Coordinates here are relative to the GUI's top-left corner, so (imageWidth - titleW) / 2
        // centres the title within the panel.
        g.drawString(font, this.title, (this.imageWidth - titleW) / 2, this.titleLabelY, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("gemforge.peldalin.create"),  8, 14, C_LABEL, false);
        g.drawString(font, Component.translatable("gemforge.peldalin.apply"),   8, 46, C_LABEL, false);
        g.drawString(font, Component.translatable("gemforge.peldalin.inventory"), this.inventoryLabelX, this.inventoryLabelY, C_INV_LABEL, false);
    }

    /**
     * Draws an 18x18 frame: four one-pixel border strips plus a 16x16 dark interior from x+1 to
     * x+17.
     */
    private void drawSlot(GuiGraphics g, int x, int y) {
        g.fill(x, y,              x + 18, y + 1,  C_SLOT_BRD);
        g.fill(x, y + 17,         x + 18, y + 18, C_SLOT_BRD);
        g.fill(x, y + 1,          x + 1,  y + 17, C_SLOT_BRD);
        g.fill(x + 17, y + 1,     x + 18, y + 17, C_SLOT_BRD);
        g.fill(x + 1, y + 1,      x + 17, y + 17, C_SLOT_IN);
    }

    /**
     * Draws a right-pointing arrow 18 pixels wide: a 12-pixel shaft 3 pixels tall, then head
     * columns 7, 5 and 3 pixels tall that narrow toward the tip.
     */
    private void drawArrow(GuiGraphics g, int x, int y) {
        g.fill(x, y + 3, x + 12, y + 6, C_ARROW);
        g.fill(x + 12, y + 1, x + 14, y + 8, C_ARROW);
        g.fill(x + 14, y + 2, x + 16, y + 7, C_ARROW);
        g.fill(x + 16, y + 3, x + 18, y + 6, C_ARROW);
    }

    /**
     * Draws a one-pixel outline on the inside edge of the w x h rectangle; the side strips skip
     * the corner pixels that the top and bottom strips already cover.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }
}
