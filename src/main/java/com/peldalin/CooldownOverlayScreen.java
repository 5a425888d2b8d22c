/*
 * Lists every command in TwitchIRCClient.COOLDOWNS with its total cooldown and, for those still
 * running, a progress bar and the time left, worked out from TwitchIRCClient.lastUsed and the wall
 * clock. render rebuilds the entry list each frame through buildEntries, so order and counts
 * update live, and sizes the panel to fit the rows up to the screen height. mouseClicked and
 * mouseDragged recompute that same panel height from a fresh entry list to find the scrollbar and
 * turn drag distance into a scroll offset. The screen only displays data and writes to neither
 * map.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// ══════════════════════════════════════════════════════════════════════════════
// SCHERMATA OVERLAY COOLDOWN  —  TUTTI i comandi, stile mod
// ══════════════════════════════════════════════════════════════════════════════
public class CooldownOverlayScreen extends Screen {

    /**
     * Layout sizes in pixels. Rows are 14 px high, and the list sits below a 38 px header with a
     * 10 px bottom margin.
     */
    private static final int PANEL_W       = 440;
    private static final int ROW_H         = 14;
    private static final int HEADER_H      = 38;
    private static final int PAD           = 10;
    private static final int SCROLLBAR_W   = 5;

    // Col offsets specifici del design
    private static final int COL_CMD        = 0;    // x dal left del row (nome cmd)
    /**
     * x offsets from the row's left edge. The bar spans 160 to 230, leaving 8 px before the time
     * column.
     */
    private static final int COL_TOTAL      = 108;  // durata totale
    private static final int COL_BAR        = 160;  // inizio barra
    private static final int BAR_W          = 70;   // larghezza barra in px
    private static final int COL_TIME       = 238;  // tempo rimanente

    /**
     * Scroll offset in pixels, plus the mouse y and offset captured when a scrollbar drag starts.
     */
    private int    scrollOffset      = 0;
    private boolean draggingScrollbar = false;
    private int    dragStartY        = 0;
    private int    dragStartScroll   = 0;

    public CooldownOverlayScreen() {
        super(Component.literal("Cooldown"));
    }

    @Override public boolean isPauseScreen()    { return false; }
    @Override public boolean shouldCloseOnEsc()  { return true; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // ── Costruisce la lista: prima quelli attivi, poi tutti gli altri ────────────
    private List<CdEntry> buildEntries() {
        long now = System.currentTimeMillis();
        List<CdEntry> onCd  = new ArrayList<>();
        List<CdEntry> ready = new ArrayList<>();

        for (Map.Entry<String, Integer> e : TwitchIRCClient.COOLDOWNS.entrySet()) {
            String cmd   = e.getKey();
            int    total = e.getValue();
            Long   last  = TwitchIRCClient.lastUsed.get(cmd);
            // Remaining ms is last use plus total seconds minus now, clamped at 0; a never-used
            // command counts as ready. For example, a 60 s cooldown used 20 s ago leaves 40000 ms.
            // total*1000L widens to long before multiplying.
            long   remain = last != null ? Math.max(0, last + total * 1000L - now) : 0;
            (remain > 0 ? onCd : ready).add(new CdEntry(cmd, total, remain));
        }

        // Attivi in ordine di tempo rimanente (più lunghi in cima)
        onCd.sort((a, b) -> Long.compare(b.remainMs(), a.remainMs()));
        // Pronti in ordine alfabetico
        ready.sort((a, b) -> a.cmd().compareTo(b.cmd()));

        // Running cooldowns come first, longest remaining on top, followed by ready ones in
        // alphabetical order.
        List<CdEntry> all = new ArrayList<>(onCd);
        all.addAll(ready);
        return all;
    }

    /**
     * remainMs is 0 for ready entries, and render treats remainMs > 0 as the test for an active
     * cooldown.
     */
    private record CdEntry(String cmd, int totalSec, long remainMs) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        List<CdEntry> entries = buildEntries();
        int total = entries.size();

        int panelX = (width - PANEL_W) / 2;
        int maxPanelH = height - 40;
        // The panel shrinks to fit: header, 14 px per entry and 20 px slack, capped at 40 px less
        // than the screen. When everything fits, listH is total*14+10, so maxScr is 0 and no
        // scrollbar shows.
        int panelH = Math.min(maxPanelH, HEADER_H + total * ROW_H + 20);
        int panelY = (height - panelH) / 2;
        int listH  = panelH - HEADER_H - PAD;
        int maxScr = Math.max(0, total * ROW_H - listH);
        // Clamps the offset set by mouseScrolled, which only bounds it below.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScr));

        // Overlay scuro semitrasparente
        g.fill(0, 0, width, height, 0xBB000000);
        // Sfondo pannello
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xFF161616);
        // Bordo viola
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + 2, 0xFFAA55FF);

        // The two counts for the header always add up to the entry count, since remainMs is never
        // negative.
        long onCdCount  = entries.stream().filter(e -> e.remainMs() > 0).count();
        long readyCount = entries.stream().filter(e -> e.remainMs() == 0).count();

        // Header
        g.drawCenteredString(font, Component.translatable("cdoverlay.peldalin.title"),
            width / 2, panelY + 6, 0xFFFFFF);
        // Intestazione: attivi | pronti | tasto
        String boundKey = PeldaLinClient.cooldownKey != null
            ? PeldaLinClient.cooldownKey.getTranslatedKeyMessage().getString() : "C";
        // Shows both counts and the current key binding's name, or "C" when no binding is set.
        g.drawCenteredString(font, Component.translatable("cdoverlay.peldalin.header", onCdCount, readyCount, boundKey),
            width / 2, panelY + 18, 0xFFFFFF);

        // Separatore
        g.fill(panelX + PAD, panelY + HEADER_H - 1, panelX + PANEL_W - PAD, panelY + HEADER_H, 0xFF2A2A2A);

        int listX = panelX + PAD;
        int y     = panelY + HEADER_H;
        int listW = PANEL_W - PAD * 2 - SCROLLBAR_W - 3;

        // The scissor clips rows that are scrolled partly outside the list area.
        g.enableScissor(listX, y, listX + listW + SCROLLBAR_W + 3, y + listH);
        int ry = y - scrollOffset;

        for (CdEntry e : entries) {
            // Only visible rows are drawn, but ry advances for every entry.
            if (ry + ROW_H > y && ry < y + listH) {
                boolean active = e.remainMs() > 0;

                // Righe pari evidenziate
                if (entries.indexOf(e) % 2 == 0)
                    g.fill(listX, ry, listX + listW, ry + ROW_H, 0x11FFFFFF);

                // ── Colonna 1: pallino colorato ──────────────────────────────────
                int dot = active ? 0xFFFF4444 : 0xFF44FF44;
                g.fill(listX + COL_CMD, ry + 4, listX + COL_CMD + 4, ry + 10, dot);

                // ── Colonna 2: comando ───────────────────────────────────────────
                int nameColor = active ? 0xFFFF7777 : 0xFF77FF77;
                g.drawString(font, Component.literal(e.cmd()), listX + COL_CMD + 7, ry + 3, nameColor, true);

                // ── Colonna 3: durata totale ─────────────────────────────────────
                String totalStr = e.totalSec() == 0 ? "§8∞"
                    : "§8" + (e.totalSec() >= 60 ? (e.totalSec()/60) + "m" + (e.totalSec()%60 != 0 ? (e.totalSec()%60) + "s" : "") : e.totalSec() + "s");
                // Total duration: 0 shows ∞, 45 shows 45s, 90 shows 1m30s and 120 shows 2m, all in
                // gray.
                g.drawString(font, Component.literal(totalStr), listX + COL_TOTAL, ry + 3, 0xFFFFFF, true);

                // ── Colonna 4: barra ─────────────────────────────────────────────
                if (active) {
                    // Fraction of the cooldown elapsed. For example, 30000 ms left of 60 s gives
                    // 0.5 and a 35 px fill; the clamp keeps the fill within the 0 to 70 px range.
                    double pct = 1.0 - (double) e.remainMs() / ((long) e.totalSec() * 1000L);
                    int filled = (int)(BAR_W * Math.max(0, Math.min(1, pct)));
                    int barX   = listX + COL_BAR;
                    g.fill(barX, ry + 4, barX + BAR_W, ry + 10, 0xFF2A2A2A);
                    g.fill(barX, ry + 4, barX + filled, ry + 10, 0xFF992222);
                    // Draws a 1 px bright marker at the edge of the fill.
                    g.fill(barX + filled, ry + 4, barX + filled + 1, ry + 10, 0xFFFF4444);
                }

                // ── Colonna 5: tempo / stato ─────────────────────────────────────
                if (active) {
                    // Rounds up to whole seconds, so a running cooldown never reads 0s. For
                    // example, 59500 ms gives 60, shown as 1:00, and 500 ms gives 1s.
                    long s  = e.remainMs() / 1000 + 1;
                    String timeStr = s >= 60
                        ? "§c" + (s / 60) + ":" + String.format("%02d", s % 60)
                        : "§c" + s + "s";
                    g.drawString(font, Component.literal(timeStr), listX + COL_TIME, ry + 3, 0xFFFFFF, true);
                } else {
                    g.drawString(font, Component.translatable("cdoverlay.peldalin.ready"), listX + COL_TIME, ry + 3, 0xFFFFFF, true);
                }
            }
            ry += ROW_H;
        }
        g.disableScissor();

        // Scrollbar
        if (maxScr > 0) {
            int sbX    = panelX + PANEL_W - PAD - SCROLLBAR_W;
            // Thumb height is proportional to the visible fraction, with a minimum of 16 px. The
            // division cannot be by zero here, because maxScr > 0 requires at least one entry.
            int thumbH = Math.max(16, listH * listH / (total * ROW_H));
            // The thumb moves from the list top at offset 0 to listH-thumbH below it at maxScr.
            int thumbY = y + (int)((long) scrollOffset * (listH - thumbH) / maxScr);
            g.fill(sbX, y, sbX + SCROLLBAR_W, y + listH, 0xFF1E1E1E);
            g.fill(sbX, thumbY, sbX + SCROLLBAR_W, thumbY + thumbH, 0xFF555555);
        }

        super.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        // Each wheel notch moves three rows (42 px). render clamps the upper bound.
        scrollOffset = Math.max(0, scrollOffset - (int)(vScroll * ROW_H * 3));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int panelX  = (width - PANEL_W) / 2;
        // Must repeat render's panel-height formula; the entries are rebuilt here only for their
        // count.
        int panelH  = Math.min(height - 40, HEADER_H + buildEntries().size() * ROW_H + 20);
        int panelY  = (height - panelH) / 2;
        int listTop = panelY + HEADER_H;
        int listH   = panelH - HEADER_H - PAD;

        int scrollbarX = panelX + PANEL_W - PAD - SCROLLBAR_W;
        // A press in the track starts a drag from the current offset rather than jumping to the
        // click point.
        if (mx >= scrollbarX && mx <= scrollbarX + SCROLLBAR_W && my >= listTop && my <= listTop + listH) {
            draggingScrollbar = true; dragStartY = (int)my; dragStartScroll = scrollOffset;
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (draggingScrollbar) {
            int panelH = Math.min(height - 40, HEADER_H + buildEntries().size() * ROW_H + 20);
            int listH  = panelH - HEADER_H - PAD;
            // The drag moves the offset in the ratio maxScr/listH to mouse movement. The floor of
            // 1 keeps the ratio nonzero when the content fits.
            int maxScr = Math.max(1, buildEntries().size() * ROW_H - listH);
            int moved  = (int)(my - dragStartY);
            scrollOffset = Math.max(0, Math.min(maxScr, dragStartScroll + moved * maxScr / listH));
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int btn) {
        // Any button release ends a scrollbar drag.
        draggingScrollbar = false; return super.mouseReleased(mx, my, btn);
    }
}
