/*
 * Shows the local player's diet values as colored bars, with a bonus line and the experience level
 * below, and a button back to the inventory. The values come from ScriptedCommands.getDietDisplay,
 * looked up by player UUID and fetched again on every data() call. The panel size in rows(),
 * panelTop() and panelBottom() follows the current label count, but init() places the button only
 * when the screen is built.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

public class DietScreen extends Screen {
    private static final int BAR_W = 160;
    private static final int BAR_H = 8;
    private static final int ROW_H = 22;

    public DietScreen() {
        super(Component.translatable("diet.peldalin.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("opt.peldalin.back"),
                b -> minecraft.setScreen(new InventoryScreen(minecraft.player)))
                .bounds(this.width / 2 - 60, panelBottom() + 10, 120, 20).build());
    }

    /**
     * Null when there is no client or player; render() then shows the no-data text and rows()
     * counts two rows.
     */
    private ScriptedCommands.DietDisplay data() {
        return (minecraft != null && minecraft.player != null)
                ? ScriptedCommands.getDietDisplay(minecraft.player.getUUID()) : null;
    }

    private int rows() {
        ScriptedCommands.DietDisplay d = data();
        return (d == null) ? 2 : d.labels().size() + 2; // pilastri + bonus + livello
    }

    private int panelTop() {
        // Centers the panel vertically but never above y 40; e.g. 3 labels give 5 rows, h = 140,
        // and a 240-high screen gives top 120 - 70 = 50.
        int h = rows() * ROW_H + 30;
        return Math.max(40, (this.height / 2) - (h / 2));
    }

    private int panelBottom() {
        return panelTop() + rows() * ROW_H + 24;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int cx = this.width / 2;
        int top = panelTop();
        g.drawCenteredString(this.font, this.title, cx, top - 18, 0xFFFFFF);

        ScriptedCommands.DietDisplay d = data();
        if (d == null) {
            g.drawCenteredString(this.font, Component.translatable("diet.peldalin.no_data"), cx, top + 8, 0xAAAAAA);
            return;
        }

        int y = top;
        // Stops at the shorter list, so unmatched labels or values are skipped.
        for (int i = 0; i < d.labels().size() && i < d.values().size(); i++) {
            // Clamped to 0..100; the bar is green at or above soglia, yellow from 30, red below.
            int v = Math.max(0, Math.min(100, d.values().get(i)));
            int c = v >= d.soglia() ? 0xFF55FF55 : v >= 30 ? 0xFFFFFF55 : 0xFFFF5555;
            g.drawString(this.font, Component.literal("§f" + d.labels().get(i)),
                    cx - BAR_W / 2 - 60, y + 1, 0xFFFFFF);
            int bx = cx - BAR_W / 2 + 30;
            g.fill(bx - 1, y - 1, bx + BAR_W + 1, y + BAR_H + 1, 0xFF333333);
            g.fill(bx, y, bx + BAR_W, y + BAR_H, 0xFF111111);
            // Multiplies before dividing; v = 45 fills 160 * 45 / 100 = 72 pixels.
            g.fill(bx, y, bx + BAR_W * v / 100, y + BAR_H, c);
            // threshold marker
            int sx = bx + BAR_W * d.soglia() / 100;
            g.fill(sx, y - 2, sx + 1, y + BAR_H + 2, 0xFFFFFFFF);
            g.drawString(this.font, Component.literal((v >= d.soglia() ? "§a" : "§7") + v + "%"),
                    bx + BAR_W + 6, y + 1, 0xFFFFFF);
            y += ROW_H;
        }

        // Any tier other than 1 or 2 shows bonus0 with soglia as its argument.
        Component bonus = switch (d.tierAttivo()) {
            case 1 -> Component.translatable("diet.peldalin.bonus1");
            case 2 -> Component.translatable("diet.peldalin.bonus2");
            default -> Component.translatable("diet.peldalin.bonus0", d.soglia());
        };
        g.drawCenteredString(this.font, bonus, cx, y + 2, 0xFFFFFF);
        y += ROW_H;
        g.drawCenteredString(this.font,
                Component.translatable("diet.peldalin.level", minecraft.player.experienceLevel),
                cx, y + 2, 0xAAAAAA);
    }

    /**
     * Returning false means opening the screen does not pause the game.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
