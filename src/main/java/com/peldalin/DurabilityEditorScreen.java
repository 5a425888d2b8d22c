/*
 * Lets the user view, add, edit inline and delete integer durability values keyed by item id, then
 * optionally store them. init copies PeldaLin.getCustomDurability into pending, and rows is a
 * key-sorted snapshot of pending that buildRows must refresh after every change, because render
 * and mouseClicked index into rows. New entries come from the two EditBox fields through doAdd.
 * Inline edits of one row live in editingKey and editingText, fed by charTyped and keyPressed,
 * until commitEdit writes them into pending. Only doSave passes pending to
 * PeldaLin.saveDurabilityConfig. render, mouseClicked and mouseDragged each recompute the layout
 * from width and height with the same formulas, so they must change together.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Editor della durabilità personalizzata.
 * I campi di aggiunta sono EditBox registrati con addRenderableWidget.
 * La modifica inline dei valori è gestita in render, charTyped e keyPressed (backspace).
 */
public class DurabilityEditorScreen extends Screen {

    /**
     * Pixel sizes. The list height is panelH minus HEADER_H and FOOTER_H: on a 240 px tall screen
     * panelH is 200 and the list is 200 - 34 - 62 = 104 px, enough for 6.5 rows of ROW_H.
     */
    private static final int PANEL_W  = 420;
    private static final int ROW_H    = 16;
    private static final int HEADER_H = 34;
    private static final int FOOTER_H = 62;
    private static final int PAD      = 10;
    private static final int SBAR_W   = 5;
    private static final int VAL_W    = 56;
    private static final int DEL_W    = 14;

    private final Screen parent;
    /**
     * Working copy of the values. The LinkedHashMap keeps insertion order, but display order comes
     * from rows.
     */
    private final Map<String, Integer> pending = new LinkedHashMap<>();
    /**
     * Stale until buildRows runs. Row indices used for striping and hit testing refer to this
     * list.
     */
    private List<Map.Entry<String, Integer>> rows = new ArrayList<>();

    /**
     * Key of the row being edited inline, or null when none. editingText holds its digits, not yet
     * parsed.
     */
    private String editingKey = null;
    private String editingText = "";
    private int scrollOffset = 0;
    /**
     * The mouse Y and scrollOffset captured at press, so mouseDragged derives the offset from the
     * total drag distance rather than per-event deltas.
     */
    private boolean draggingScrollbar = false;
    private int dragStartY = 0, dragStartScroll = 0;

    private EditBox newKeyField;
    private EditBox newValField;

    public DurabilityEditorScreen(Screen parent) {
        super(Component.literal("Editor Durabilit\u00e0 Custom"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // pending is refilled from the stored values every time init runs.
        pending.clear();
        pending.putAll(PeldaLin.getCustomDurability());
        buildRows();

        // Centres the panel horizontally and leaves 20 px above and below it.
        int x = (width - PANEL_W) / 2;
        int panelH = height - 40;
        int y = (height - panelH) / 2;

        int footerY = y + panelH - FOOTER_H + 6; // +6 lascia spazio alla label sopra

        // ── Riga di aggiunta ─────────────────────────────────────────────
        // field_key(211) + gap(4) + field_val(82) + gap(4) + bottone
        // da x+10 a x+410 (non sfora il pannello)
        int keyW = 211, valW = 82;
        newKeyField = new EditBox(font, x + PAD, footerY, keyW, 16,
                Component.literal("minecraft:iron_sword"));
        newKeyField.setMaxLength(80);
        newKeyField.setHint(Component.translatable("duredit.peldalin.hint_key"));
        addRenderableWidget(newKeyField);

        newValField = new EditBox(font, x + PAD + keyW + 4, footerY, valW, 16,
                Component.translatable("duredit.peldalin.field_val"));
        // Seven characters, like the inline cap in charTyped. This field accepts any characters,
        // and doAdd drops text that Integer.parseInt rejects.
        newValField.setMaxLength(7);
        newValField.setHint(Component.translatable("duredit.peldalin.hint_val"));
        addRenderableWidget(newValField);

        int bx = x + PAD + keyW + 4 + valW + 4;
        // The button takes the rest of the 400 px inner width: 400 - 211 - 82 - 8 = 99 px, ending
        // at x + 410.
        int bw = (PANEL_W - PAD * 2) - keyW - valW - 8;
        addRenderableWidget(Button.builder(Component.literal("§a＋"), b -> doAdd())
                .bounds(bx, footerY, bw, 16).build());

        // ── Bottoni Done / Cancel ────────────────────────────────────────
        int btnY = footerY + 16 + 6;
        // Two equal buttons with a 10 px gap: (420 - 20 - 10) / 2 = 195 px each.
        int bHalf = (PANEL_W - PAD * 2 - 10) / 2;
        addRenderableWidget(Button.builder(Component.translatable("duredit.peldalin.save"),
                b -> doSave())
                .bounds(x + PAD, btnY, bHalf, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("duredit.peldalin.cancel"),
                b -> doClose())
                .bounds(x + PAD + bHalf + 10, btnY, bHalf, 20).build());
    }

    private void buildRows() {
        // A fresh sorted list, so rows are ordered by key no matter when entries were added.
        rows = new ArrayList<>(pending.entrySet());
        rows.sort(Map.Entry.comparingByKey());
    }

    private void doAdd() {
        String k = newKeyField.getValue().trim();
        String v = newValField.getValue().trim();
        // A blank key or value is ignored without feedback, and an existing key is overwritten by
        // put.
        if (k.isEmpty() || v.isEmpty()) return;
        try {
            // Values below 1 become 1, so "0" or "-5" store 1. Text such as "12a", or a number
            // outside int range, throws and leaves both fields untouched.
            int n = Math.max(1, Integer.parseInt(v));
            pending.put(k, n);
            buildRows();
            newKeyField.setValue("");
            newValField.setValue("");
        } catch (NumberFormatException ignored) {}
    }

    private void doSave() {
        // A value still being typed inline is committed first, so Save includes it.
        commitEdit();
        PeldaLin.saveDurabilityConfig(pending);
        doClose();
    }

    private void doClose() {
        // Returns to the opening screen; this path does not store pending.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void commitEdit() {
        if (editingKey == null) return;
        try {
            // Empty or unparsable text keeps the previous value but still ends editing. Erasing
            // every digit leaves the old number.
            int n = Math.max(1, Integer.parseInt(editingText.trim()));
            pending.put(editingKey, n);
        } catch (NumberFormatException ignored) {}
        editingKey = null;
        editingText = "";
        buildRows();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        int x      = (width - PANEL_W) / 2;
        int panelH = height - 40;
        int y      = (height - panelH) / 2;
        int listTop = y + HEADER_H;
        int listH   = panelH - HEADER_H - FOOTER_H;
        int totalH  = totalHeight();
        int maxScroll = Math.max(0, totalH - listH);
        // The offset is clamped every frame because deletions or a resize can shrink the content
        // below it. For example, 20 rows (320 px) in a 104 px list give maxScroll 216.
        scrollOffset = Math.clamp(scrollOffset, 0, maxScroll);

        // Sfondo
        g.fill(x, y, x + PANEL_W, y + panelH, 0xEE0E0E0E);
        g.fill(x, y, x + PANEL_W, y + 2, 0xFF6644AA);
        g.fill(x, y + panelH - 2, x + PANEL_W, y + panelH, 0xFF6644AA);

        // Header
        g.drawCenteredString(font, Component.translatable("duredit.peldalin.title"), width / 2, y + 6, 0xFFFFFF);
        g.drawCenteredString(font, Component.translatable("duredit.peldalin.hint"),
                width / 2, y + 18, 0xFFFFFF);

        // Separatore
        g.fill(x + PAD, listTop - 1, x + PANEL_W - PAD, listTop, 0xFF333333);

        // ── Lista righe ──────────────────────────────────────────────────
        int listW = PANEL_W - PAD * 2 - SBAR_W - 3;
        // The scissor clips rows that are partly scrolled past the top or bottom of the list area.
        g.enableScissor(x + PAD, listTop, x + PAD + listW + SBAR_W + 3, listTop + listH);

        int ry = listTop - scrollOffset;
        for (int i = 0; i < rows.size(); i++) {
            Map.Entry<String, Integer> e = rows.get(i);
            // Only rows overlapping the visible band are drawn. ry still advances for every row,
            // so positions match mouseClicked's hit testing.
            if (ry + ROW_H > listTop && ry < listTop + listH) {
                renderRow(g, e, i, ry, x + PAD, listW, mx, my);
            }
            ry += ROW_H;
        }

        g.disableScissor();

        // Separatore footer, sopra la label
        int footerY = y + panelH - FOOTER_H;
        g.fill(x + PAD, footerY, x + PANEL_W - PAD, footerY + 1, 0xFF333333);
        g.drawString(font, Component.translatable("duredit.peldalin.add_entry"),
                x + PAD, footerY + 4, 0xFF888888, false);

        // Scrollbar
        if (maxScroll > 0) {
            int sbX = x + PAD + listW + 2;
            // The thumb is proportional to the visible fraction, with a 14 px minimum: 104 * 104 /
            // 320 = 33 px in the example above. thumbY maps 0..maxScroll onto the track, and the
            // long product keeps the multiplication from overflowing int.
            int thumbH = Math.max(14, listH * listH / Math.max(1, totalH));
            int thumbY = listTop + (int)((long)scrollOffset * (listH - thumbH) / maxScroll);
            g.fill(sbX, listTop, sbX + SBAR_W, listTop + listH, 0xFF111111);
            g.fill(sbX, thumbY, sbX + SBAR_W, thumbY + thumbH, 0xFF666666);
        }

        // Called last so the EditBoxes and buttons draw on top of the panel.
        super.render(g, mx, my, partialTick);
    }

    private void renderRow(GuiGraphics g, Map.Entry<String,Integer> e, int idx,
                           int ry, int lx, int listW, int mx, int my) {
        boolean editing = e.getKey().equals(editingKey);
        if (idx % 2 == 0) g.fill(lx, ry, lx + listW, ry + ROW_H, 0x0CFFFFFF);

        // Chiave — testo chiaro su sfondo scuro
        String keyStr = e.getKey();
        g.drawString(font, keyStr, lx + 4, ry + 4, 0xFFCC99FF, true);

        // The value box sits right-aligned, 6 px before the delete button. mouseClicked uses the
        // same formula for hit testing.
        int boxX = lx + listW - VAL_W - DEL_W - 6;

        // Input valore
        int borderColor = editing ? 0xFF9944FF : 0xFF444444;
        int bgColor     = editing ? 0xFF2A1840 : 0xFF1A1A1A;
        g.fill(boxX - 1, ry + 2, boxX + VAL_W + 1, ry + ROW_H - 2, bgColor);
        g.fill(boxX - 1, ry + 2, boxX + VAL_W + 1, ry + 3, borderColor);
        g.fill(boxX - 1, ry + ROW_H - 3, boxX + VAL_W + 1, ry + ROW_H - 2, borderColor);
        g.fill(boxX - 1, ry + 2, boxX, ry + ROW_H - 2, borderColor);
        g.fill(boxX + VAL_W, ry + 2, boxX + VAL_W + 1, ry + ROW_H - 2, borderColor);

        // While editing, the unparsed text is shown in place of the stored number.
        String displayVal = editing ? editingText : String.valueOf(pending.getOrDefault(e.getKey(), e.getValue()));
        // The cursor toggles every 500 ms, based on the system clock.
        String cursor = (editing && (System.currentTimeMillis() / 500) % 2 == 0) ? "§d|" : "";
        g.drawString(font, "§f" + displayVal + (editing ? cursor : ""), boxX + 3, ry + 4, 0xFFFFFF, true);

        // Bottone elimina — centrato con drawCenteredString
        int delX = lx + listW - DEL_W;
        boolean hoverDel = mx >= delX && mx <= delX + DEL_W && my >= ry && my <= ry + ROW_H;
        g.fill(delX, ry + 2, delX + DEL_W, ry + ROW_H - 2, hoverDel ? 0xFF882222 : 0xFF441111);
        g.drawCenteredString(font, "×", delX + DEL_W / 2, ry + 4, 0xFFFF6666);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int x       = (width - PANEL_W) / 2;
        int panelH  = height - 40;
        int y       = (height - panelH) / 2;
        int listTop = y + HEADER_H;
        int listH   = panelH - HEADER_H - FOOTER_H;
        int listX   = x + PAD;
        int listW   = PANEL_W - PAD * 2 - SBAR_W - 3;

        // Scrollbar drag
        int sbX = listX + listW + 2;
        // A press on the track starts a drag from the current offset; the thumb does not jump to
        // the click position.
        if (mx >= sbX && mx <= sbX + SBAR_W && my >= listTop && my <= listTop + listH) {
            draggingScrollbar = true; dragStartY = (int)my; dragStartScroll = scrollOffset; return true;
        }

        if (my >= listTop && my <= listTop + listH) {
            int ry = listTop - scrollOffset;
            for (int i = 0; i < rows.size(); i++) {
                Map.Entry<String, Integer> e = rows.get(i);
                if (my >= ry && my < ry + ROW_H) {
                    int delX = listX + listW - DEL_W;
                    if (mx >= delX && mx <= delX + DEL_W) {
                        // Dropping the edit for a deleted row stops commitEdit from re-inserting
                        // the removed key.
                        if (editingKey != null && editingKey.equals(e.getKey())) { editingKey = null; editingText = ""; }
                        pending.remove(e.getKey()); buildRows(); return true;
                    }
                    int boxX = listX + listW - VAL_W - DEL_W - 6;
                    // Any other row's edit is committed before this row starts editing, seeded
                    // with its current value.
                    if (mx >= boxX - 1 && mx <= boxX + VAL_W + 1) {
                        commitEdit();
                        editingKey = e.getKey();
                        editingText = String.valueOf(pending.getOrDefault(e.getKey(), e.getValue()));
                        return true;
                    }
                }
                ry += ROW_H;
            }
        }
        // A click that hits no row control ends any edit before the widgets receive the click.
        if (editingKey != null) commitEdit();
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // Each wheel notch scrolls three rows (48 px). Only the lower bound is applied here, and
        // render clamps the upper.
        scrollOffset = Math.max(0, scrollOffset - (int)(v * ROW_H * 3));
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (draggingScrollbar) {
            int panelH = height - 40;
            int listH   = panelH - HEADER_H - FOOTER_H;
            int maxScroll = Math.max(1, totalHeight() - listH);
            // Drag distance is scaled by maxScroll / listH, so dragging the whole list height
            // scrolls from top to bottom. With maxScroll 216 and listH 104, dragging 52 px down
            // adds 108. Math.max(1, ...) keeps the clamp range valid when nothing scrolls.
            scrollOffset = Math.clamp(dragStartScroll + (int)(my - dragStartY) * maxScroll / listH, 0, maxScroll);
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        draggingScrollbar = false;
        return super.mouseReleased(mx, my, btn);
    }

    private int totalHeight() {
        return rows.size() * ROW_H;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Editing inline
        if (editingKey != null) {
            // Escape cancels, Enter or keypad Enter commits, Backspace deletes; any other key is
            // swallowed while editing.
            return switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> { editingKey = null; editingText = ""; yield true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { commitEdit(); yield true; }
                case GLFW.GLFW_KEY_BACKSPACE -> { if (!editingText.isEmpty()) editingText = editingText.substring(0, editingText.length() - 1); yield true; }
                default -> true;
            };
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        if (editingKey != null) {
            // Only digits are accepted, at most seven, so the value stays at or below 9,999,999
            // and parseInt in commitEdit cannot overflow.
            if (Character.isDigit(chr) && editingText.length() < 7) editingText += chr;
            return true;
        }
        return super.charTyped(chr, mods);
    }

    @Override public boolean isPauseScreen() { return true; }
    @Override public boolean shouldCloseOnEsc() { return true; }
    /**
     * Left empty so no default background is drawn behind the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
    /**
     * When an inline edit is active, a close request only cancels it and keeps the screen open.
     */
    @Override public void onClose() {
        if (editingKey != null) { editingKey = null; editingText = ""; return; }
        doClose();
    }
}
