/*
 * Lets the user edit per-command cooldown values, shown with an "s" (seconds) suffix, in a
 * scrolling list, and save them through TwitchIRCClient.saveCooldownConfig. init copies
 * TwitchIRCClient.COOLDOWNS into the pending map and builds a flat list of header rows and value
 * rows. render, mouseClicked and mouseDragged each recompute the same panel geometry from the
 * screen size, so a layout change must be made in all of them. Clicking a value box starts an
 * edit, typed digits collect in editingText, and commitEdit parses them into pending and rebuilds
 * the rows. Save writes pending and returns to the parent screen, while Cancel or closing returns
 * without writing.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

// ══════════════════════════════════════════════════════════════════════════════
// SCHERMATA EDITOR COOLDOWN
// ══════════════════════════════════════════════════════════════════════════════
public class CooldownEditorScreen extends Screen {

    /**
     * Layout sizes in pixels. The list width works out to PANEL_W minus both PADs, the scrollbar
     * and a 3 px gap, which is 372 px, and the value box sits at the list's right edge.
     */
    private static final int PANEL_W      = 400;
    private static final int ROW_H        = 16;
    private static final int HEADER_H     = 34;
    private static final int FOOTER_H     = 36;
    private static final int CAT_H        = 14;
    private static final int PAD          = 10;
    private static final int SCROLLBAR_W  = 5;
    private static final int VALUE_W      = 56;

    /**
     * Fixed display order of the editable keys. Keys in the cooldown map but not listed here are
     * appended after the last category, with no header of their own.
     */
    private static final List<String> ORDERED = List.of(
        "auto_event_interval", "backup_interval",
        "user_cd_lt10", "user_cd_10_19", "user_cd_20_49", "user_cd_50plus",
        "!scava",
        "!apocalypse", "!lottery", "!russian_roulette", "!repair",
        "!wolf", "!vip", "!time_trial", "!durability_zero", "!warden",
        "!tnt_rain", "!anvil_rain", "!swap_dimension", "!disco",
        "!keepinventory", "!shrine", "!arrow_rain", "!fillslots",
        "!enchant", "!totem", "!lootdrop", "!unenchant", "!itemdamage",
        "!steal", "!phantom", "!horse", "!invisible", "!tp", "!swap",
        "!hero",
        "!floor_is_lava", "!keepmoving", "!bouncy", "!clone_army", "!reverse_heal",
        "!inverthealth", "!confusion", "!cameraman", "!lightning_storm", "!fly",
        "!xray", "!mining_fatigue", "!vision", "!vampire", "!glass_cannon",
        "!gravity", "!gamble", "!earthquake", "!quicksand", "!juggernaut",
        "!butterfingers", "!luckyblock", "!roulette_inventory",
        "!spawn", "!gift", "!shuffle", "!curse",
        "!weakness", "!speed", "!baby", "!slime_army",
        "!bat_army", "!potion_shower", "!heal", "!feed",
        "!hungry", "!lava", "!sand_trap", "!setime",
        "!fasttime", "!invert", "!hotswap", "!boom", "!sethp",
        "!armor_strip", "!creeper", "!nausea", "!glowing", "!levitate",
        "!web", "!dig_down", "!scare", "!knockback", "!launch", "!drop",
        "!explode", "!anvil", "!weather", "!random", "!fire", "!lightning", "!firework",
        "!feedpet"
    );

    /**
     * Maps the non-command system keys to translation keys for their labels. Any key missing here
     * is drawn as its raw name.
     */
    private static final Map<String, String> DISPLAY_NAMES = new LinkedHashMap<>();
    static {
        DISPLAY_NAMES.put("auto_event_interval", "cdedit.peldalin.dn_auto_event");
        DISPLAY_NAMES.put("backup_interval", "cdedit.peldalin.dn_backup");
        DISPLAY_NAMES.put("user_cd_lt10", "cdedit.peldalin.dn_ucd_lt10");
        DISPLAY_NAMES.put("user_cd_10_19", "cdedit.peldalin.dn_ucd_10_19");
        DISPLAY_NAMES.put("user_cd_20_49", "cdedit.peldalin.dn_ucd_20_49");
        DISPLAY_NAMES.put("user_cd_50plus", "cdedit.peldalin.dn_ucd_50plus");
    }

    /**
     * A category header row is inserted just before each key listed here, so every key here must
     * also appear in ORDERED or its header never shows.
     */
    private static final Map<String, String> CAT_BEFORE = new LinkedHashMap<>();
    static {
        CAT_BEFORE.put("auto_event_interval", "cdedit.peldalin.cat_system");
        CAT_BEFORE.put("!scava",                "cdedit.peldalin.cat_extreme");
        CAT_BEFORE.put("!shrine",               "cdedit.peldalin.cat_high");
        CAT_BEFORE.put("!spawn",                "cdedit.peldalin.cat_mod");
        CAT_BEFORE.put("!scare",                "cdedit.peldalin.cat_low");
    }

    /**
     * Header rows carry a translation key in label, a null cmd and value 0. Value rows use the key
     * as both label and cmd, and keep a snapshot of the value taken when the rows were built.
     */
    private record Row(boolean isHeader, String label, String cmd, int value) {}

    private final Screen parent;
    /**
     * Working copy of every cooldown being edited. It only reaches saveCooldownConfig, so nothing
     * outside this screen changes until Save.
     */
    private final Map<String, Integer> pending = new LinkedHashMap<>();

    /**
     * Key of the row whose box is being edited, or null when no edit is open. editingText holds
     * the digits typed so far for that row.
     */
    private String editingCmd  = null;
    private String editingText = "";

    private List<Row> rows = new ArrayList<>();

    /**
     * Pixel offset of the list. mouseScrolled only bounds it below, and render clamps it to the
     * maximum on every frame.
     */
    private int  scrollOffset = 0;
    private boolean draggingScrollbar = false;
    /**
     * Mouse y and scroll offset captured when a scrollbar drag starts, so a drag maps total
     * movement from that point rather than per-event deltas.
     */
    private int  dragStartY   = 0;
    private int  dragStartScroll = 0;

    public CooldownEditorScreen(Screen parent) {
        super(Component.literal("Editor Cooldown"));
        this.parent = parent;
    }

    @Override
    public void init() {
        // Reloads from the live map on every init, which discards any unsaved values held in
        // pending.
        pending.clear();
        pending.putAll(TwitchIRCClient.COOLDOWNS);
        buildRows();

        // The panel is 40 px shorter than the screen and centered, leaving a 20 px margin at top
        // and bottom.
        int panelX = (width - PANEL_W) / 2;
        int panelH = height - 40;
        int panelY = (height - panelH) / 2;

        // Centers the 20 px buttons in the 36 px footer, 8 px below its top. Each button is
        // (400-20-10)/2 = 185 px wide, with a 10 px gap between them.
        int btnY = panelY + panelH - FOOTER_H + (FOOTER_H - 20) / 2;
        int btnW = (PANEL_W - PAD * 2 - 10) / 2;

        addRenderableWidget(Button.builder(
            Component.translatable("cdedit.peldalin.save"),
            b -> doSave())
            .bounds(panelX + PAD, btnY, btnW, 20).build());

        addRenderableWidget(Button.builder(
            Component.translatable("cdedit.peldalin.cancel"),
            b -> doClose())
            .bounds(panelX + PAD + btnW + 10, btnY, btnW, 20).build());
    }

    private void buildRows() {
        rows = new ArrayList<>();
        for (String cmd : ORDERED) {
            if (CAT_BEFORE.containsKey(cmd))
                rows.add(new Row(true, CAT_BEFORE.get(cmd), null, 0));
            // The value comes from pending, then the live map, then 0. Because pending was just
            // filled from the live map, the fallbacks only apply to keys in ORDERED that are
            // missing from both.
            int val = pending.getOrDefault(cmd, TwitchIRCClient.COOLDOWNS.getOrDefault(cmd, 0));
            rows.add(new Row(false, cmd, cmd, val));
        }
        // Iterates pending in insertion order, which after init follows the live map's iteration
        // order.
        for (var e : pending.entrySet()) {
            if (!ORDERED.contains(e.getKey()))
                rows.add(new Row(false, e.getKey(), e.getKey(), e.getValue()));
        }
    }

    private void commitEdit() {
        if (editingCmd == null) return;
        try {
            // With charTyped allowing at most six digits, this fails only on empty text. For
            // example, "0042" parses to 42; on failure, the earlier pending value is kept.
            int val = Integer.parseInt(editingText.trim());
            pending.put(editingCmd, Math.max(0, val));
        } catch (NumberFormatException ignored) {}
        // Clears the edit state and rebuilds the rows so their snapshotted values match pending.
        editingCmd = null; editingText = "";
        buildRows();
    }

    private void doSave() {
        // Commits any open edit first, so a value still being typed is included in the save.
        commitEdit();
        TwitchIRCClient.saveCooldownConfig(pending);
        doClose();
    }

    private void doClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        int panelX = (width - PANEL_W) / 2;
        int panelH = height - 40;
        int panelY = (height - panelH) / 2;
        int listTop = panelY + HEADER_H;
        int listH   = panelH - HEADER_H - FOOTER_H;
        // Maximum scroll is the content height minus the visible list height, or 0 when everything
        // fits. For example, 1000 px of rows in a 200 px list gives 800.
        int maxScr  = Math.max(0, totalHeight() - listH);
        scrollOffset = Math.clamp(scrollOffset, 0, maxScr);

        g.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xEE0E0E0E);
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + 2, 0xFFAA55FF);
        g.fill(panelX, panelY + panelH - 2, panelX + PANEL_W, panelY + panelH, 0xFFAA55FF);
        g.drawCenteredString(font, Component.translatable("cdedit.peldalin.title"),
            width / 2, panelY + 6, 0xFFFFFF);
        g.drawCenteredString(font, Component.translatable("cdedit.peldalin.hint"),
            width / 2, panelY + 18, 0xFFFFFF);
        g.fill(panelX + PAD, listTop - 1, panelX + PANEL_W - PAD, listTop, 0xFF333333);

        int listX = panelX + PAD;
        int listW = PANEL_W - PAD * 2 - SCROLLBAR_W - 3;

        // The scissor clips rows that are scrolled partly past the top or bottom of the list area.
        g.enableScissor(listX, listTop, listX + listW + SCROLLBAR_W + 3, listTop + listH);
        int y = listTop - scrollOffset;

        for (int i = 0; i < rows.size(); i++) {
            Row row  = rows.get(i);
            int rowH = row.isHeader() ? CAT_H : ROW_H;

            // Only rows overlapping the visible band are drawn, but y advances for every row so
            // positions stay correct.
            if (y + rowH > listTop && y < listTop + listH) {
                if (row.isHeader()) {
                    g.fill(listX, y, listX + listW, y + CAT_H, 0xFF1A1A2A);
                    g.drawString(font, Component.translatable(row.label()), listX + 2, y + 3, 0xFFFFFF, true);
                } else {
                    boolean editing = row.cmd().equals(editingCmd);
                    // Stripes follow the index in rows, which counts headers too, so the pattern
                    // can shift after each header.
                    if (i % 2 == 0) g.fill(listX, y, listX + listW, y + ROW_H, 0x0CFFFFFF);

                    String dnKey = DISPLAY_NAMES.get(row.cmd());
                    Component label = dnKey != null ? Component.translatable(dnKey) : Component.literal(row.cmd());
                    g.drawString(font, label, listX + 4, y + 4, 0xFFCC99FF, true);

                    // The value box is 56 px wide, 2 px in from the list's right edge.
                    // mouseClicked hit-tests the same boxX and bounds.
                    int boxX = listX + listW - VALUE_W - 2;
                    int borderColor = editing ? 0xFFAA55FF : 0xFF444444;
                    int bgColor     = editing ? 0xFF2A1840 : 0xFF1A1A1A;
                    // Fills the background, then draws four 1 px edges over it as the border.
                    g.fill(boxX - 1, y + 2, boxX + VALUE_W + 1, y + ROW_H - 2, bgColor);
                    g.fill(boxX - 1, y + 2, boxX + VALUE_W + 1, y + 3, borderColor);
                    g.fill(boxX - 1, y + ROW_H - 3, boxX + VALUE_W + 1, y + ROW_H - 2, borderColor);
                    g.fill(boxX - 1, y + 2, boxX, y + ROW_H - 2, borderColor);
                    g.fill(boxX + VALUE_W, y + 2, boxX + VALUE_W + 1, y + ROW_H - 2, borderColor);

                    // While editing, the raw typed text is shown even when empty. Otherwise the
                    // pending value takes precedence over the row's snapshot.
                    String displayVal = editing ? editingText
                        : String.valueOf(pending.getOrDefault(row.cmd(), row.value()));
                    // The caret blinks every 500 ms and shows when the millisecond clock divided
                    // by 500 is even. The § sequences are Minecraft color formatting codes.
                    String cursor = editing && (System.currentTimeMillis() / 500) % 2 == 0 ? "§d|" : "";
                    String suffix = editing ? cursor : "§8s";
                    g.drawString(font, Component.literal("§f" + displayVal + suffix), boxX + 3, y + 4, 0xFFFFFF, true);
                }
            }
            y += rowH;
        }
        g.disableScissor();

        int footerTop = panelY + panelH - FOOTER_H;
        g.fill(panelX + PAD, footerTop, panelX + PANEL_W - PAD, footerTop + 1, 0xFF333333);

        if (maxScr > 0) {
            int sbX = listX + listW + 2;
            // Thumb height scales with the visible fraction, with a minimum of 14 px. For example,
            // a 200 px list over 1000 px of content gives 200*200/1000 = 40.
            int thumbH = Math.max(14, listH * listH / Math.max(1, totalHeight()));
            // The thumb top moves linearly from listTop at offset 0 to listTop+listH-thumbH at
            // maxScr. The long cast keeps the product from overflowing.
            int thumbY = listTop + (maxScr > 0 ? (int)((long)scrollOffset * (listH - thumbH) / maxScr) : 0);
            g.fill(sbX, listTop, sbX + SCROLLBAR_W, listTop + listH, 0xFF111111);
            g.fill(sbX, thumbY,  sbX + SCROLLBAR_W, thumbY + thumbH,  0xFF666666);
        }

        // super draws the Save and Cancel buttons over the panel.
        super.render(g, mx, my, delta);
    }

    /**
     * Sums the row heights, 14 px per header and 16 px per value row, for the scroll limit and the
     * thumb size.
     */
    private int totalHeight() {
        int h = 0;
        for (Row r : rows) h += r.isHeader() ? CAT_H : ROW_H;
        return h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int panelX = (width - PANEL_W) / 2;
        int panelH = height - 40;
        int panelY = (height - panelH) / 2;
        int listTop = panelY + HEADER_H;
        int listH   = panelH - HEADER_H - FOOTER_H;
        int listX   = panelX + PAD;
        int listW   = PANEL_W - PAD * 2 - SCROLLBAR_W - 3;
        int sbX     = listX + listW + 2;

        // A press anywhere in the scrollbar track starts a drag from the current offset; it does
        // not jump to the click point.
        if (mx >= sbX && mx <= sbX + SCROLLBAR_W && my >= listTop && my <= listTop + listH) {
            draggingScrollbar = true;
            dragStartY = (int) my; dragStartScroll = scrollOffset;
            return true;
        }
        // Walks the rows with the same y arithmetic as render to find which value box, if any, was
        // hit.
        if (my >= listTop && my <= listTop + listH) {
            int y = listTop - scrollOffset;
            for (Row row : rows) {
                int rowH = row.isHeader() ? CAT_H : ROW_H;
                if (!row.isHeader()) {
                    int boxX = listX + listW - VALUE_W - 2;
                    if (my >= y + 2 && my <= y + rowH - 2 && mx >= boxX - 1 && mx <= boxX + VALUE_W + 1) {
                        // Commits the previous edit before switching, so moving between boxes
                        // keeps typed values. The new edit starts from the current value as text.
                        commitEdit();
                        editingCmd  = row.cmd();
                        editingText = String.valueOf(pending.getOrDefault(row.cmd(), row.value()));
                        return true;
                    }
                }
                y += rowH;
            }
        }
        // A click elsewhere while editing commits and is consumed, so it never reaches the
        // buttons. Pressing Save or Cancel then takes a second click.
        if (editingCmd != null) { commitEdit(); return true; }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        // Each wheel notch moves three rows (48 px). Only the lower bound is enforced here; render
        // clamps the upper one.
        scrollOffset = Math.max(0, scrollOffset - (int)(vScroll * ROW_H * 3));
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (draggingScrollbar) {
            int panelH = height - 40;
            int listH  = panelH - HEADER_H - FOOTER_H;
            // Maps track pixels to scroll pixels in the ratio maxScr/listH. For example, with
            // maxScr 800 and listH 200, moving 50 px scrolls 200. The floor of 1 keeps the ratio
            // nonzero when the content fits.
            int maxScr = Math.max(1, totalHeight() - listH);
            int moved  = (int)(my - dragStartY);
            scrollOffset = Math.clamp(dragStartScroll + moved * maxScr / listH, 0, maxScr);
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Any button release ends a scrollbar drag, wherever the pointer is.
        draggingScrollbar = false;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // While editing, every key is consumed. Enter commits, Escape drops the typed text and
        // keeps the old value, and Backspace removes the last character.
        if (editingCmd != null) {
            switch (key) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { commitEdit(); return true; }
                case GLFW.GLFW_KEY_ESCAPE -> { editingCmd = null; editingText = ""; return true; }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (!editingText.isEmpty()) editingText = editingText.substring(0, editingText.length() - 1);
                    return true;
                }
            }
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    public boolean charTyped(char chr, int mod) {
        if (editingCmd != null) {
            // Accepts only digits, at most six, so the parsed value always stays within int range.
            if (Character.isDigit(chr) && editingText.length() < 6) editingText += chr;
            return true;
        }
        return super.charTyped(chr, mod);
    }

    @Override public boolean isPauseScreen()   { return true; }
    @Override public boolean shouldCloseOnEsc() { return true; }

    /**
     * Skips the default background, so only what render fills is drawn.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void onClose() {
        // A close request during an edit cancels the edit instead of leaving the screen.
        if (editingCmd != null) { editingCmd = null; editingText = ""; return; }
        doClose();
    }
}
