/*
 * Lets the player choose which log sessions to send, showing a five-row scrolling window over the
 * list that LogSender.listSessions returns. A checked array parallel to sessions holds the choices
 * by index, and every scroll, arrow or select-all action calls rebuild, which clears all widgets
 * and reruns init, rereading the session list each time. Sending copies the checked sessions, runs
 * LogSender.sendSessions on a daemon thread and posts the result back through Minecraft.execute,
 * where the status text and send button are updated.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * LogSelectScreen — scelta dei log che il giocatore vuole inviare.
 *
 * Elenca le sessioni disponibili: il giocatore spunta quali inviare
 * (di default solo la corrente), poi "Invia" le manda via LogSender.
 * Se nessuna riga è spuntata viene mostrato un avviso e non si invia nulla.
 */
public class LogSelectScreen extends Screen {

    private static final int VISIBLE_ROWS = 5;
    /**
     * Rows are 20 pixels tall, so a 22-pixel step leaves a 2-pixel gap between them.
     */
    private static final int ROW_H = 22;

    private final Screen parent;
    private List<LogSender.SessionFile> sessions = new ArrayList<>();
    /**
     * Same length and order as sessions; a check is tied to a position, not to a particular file.
     */
    private boolean[] checked = new boolean[0];
    /** Bottoni delle righe VISIBILI della pagina corrente (al massimo VISIBLE_ROWS). */
    private final List<Button> rowButtons = new ArrayList<>();
    /** Indice della prima riga mostrata (scorrimento della lista). */
    private int scroll = 0;
    /**
     * Shown above the bottom controls only when not empty.
     */
    private String status = "";
    /**
     * This flag, not the button state, blocks a second send, because a rebuild during sending
     * recreates the send button enabled.
     */
    private boolean sending = false;
    private Button sendBtn;
    private Button upBtn;
    private Button downBtn;
    /**
     * Set in init and read by render to place the page indicator.
     */
    private int listTop;

    public LogSelectScreen(Screen parent) {
        super(Component.literal("Seleziona log da inviare"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        sessions = LogSender.listSessions();
        // Mantiene le scelte fatte se ci si rientra; di default solo la corrente.
        if (checked.length != sessions.size()) {
            checked = new boolean[sessions.size()];
            // By default only the current session is checked.
            for (int i = 0; i < sessions.size(); i++) checked[i] = sessions.get(i).current();
        }

        rowButtons.clear();
        int cx = width / 2;
        int rowW = 300;
        int rowX = cx - rowW / 2;
        listTop = height / 2 - 56;

        if (sessions.isEmpty()) {
            addRenderableWidget(Button.builder(Component.translatable("opt.peldalin.back"),
                    b -> minecraft.setScreen(parent))
                    .bounds(cx - 60, height - 40, 120, 20).build());
            // With no sessions, only the back button is added and the list, scroll and send
            // controls are skipped.
            return;
        }

        // Clamps scroll to 0..maxScroll; with 8 sessions maxScroll is 3, so rows 3 to 7 are the
        // last page.
        int maxScroll = Math.max(0, sessions.size() - VISIBLE_ROWS);
        scroll = Math.min(scroll, maxScroll);
        scroll = Math.max(scroll, 0);

        // --- Righe visibili della pagina (scorrimento con mouse / frecce) ---
        int rowsToShow = Math.min(VISIBLE_ROWS, sessions.size());
        for (int r = 0; r < rowsToShow; r++) {
            // Row r shows session scroll + r; with scroll 3 the five buttons cover sessions 3
            // through 7.
            final int idx = scroll + r;
            if (idx >= sessions.size()) break;
            // A click flips only this entry and relabels this button, with no rebuild.
            Button row = Button.builder(rowLabel(idx), b -> {
                checked[idx] = !checked[idx];
                b.setMessage(rowLabel(idx));
            }).bounds(rowX, listTop + r * ROW_H, rowW - 24, 20).build();
            rowButtons.add(row);
            addRenderableWidget(row);
        }

        // ▲ / ▼ — solo se le sessioni non entrano tutte in una pagina.
        boolean scrollable = sessions.size() > VISIBLE_ROWS;
        int scrollX = rowX + rowW - 20;
        // Both arrows are always built but added only when the list is scrollable; each one moves
        // scroll by one row within the maxScroll captured in this init, then rebuilds.
        upBtn = Button.builder(Component.literal("▲"), b -> {
            scroll = Math.max(0, scroll - 1);
            rebuild();
        }).bounds(scrollX, listTop, 20, 20).build();
        downBtn = Button.builder(Component.literal("▼"), b -> {
            scroll = Math.min(maxScroll, scroll + 1);
            rebuild();
        }).bounds(scrollX, listTop + 4 * ROW_H, 20, 20).build();
        if (scrollable) {
            // Arrows are disabled at the ends of the list.
            upBtn.active = scroll > 0;
            downBtn.active = scroll < maxScroll;
            addRenderableWidget(upBtn);
            addRenderableWidget(downBtn);
        }

        // --- Controlli in basso ---
        int by = height - 64;
        addRenderableWidget(Button.builder(Component.translatable("logselect.peldalin.select_all"), b -> {
            for (int i = 0; i < checked.length; i++) checked[i] = true;
            // A rebuild is needed here so every row label shows the new check state.
            rebuild();
        }).bounds(cx - 162, by, 158, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("logselect.peldalin.deselect_all"), b -> {
            for (int i = 0; i < checked.length; i++) checked[i] = false;
            rebuild();
        }).bounds(cx + 4, by, 158, 20).build());

        sendBtn = Button.builder(Component.translatable("logselect.peldalin.send"),
                b -> doSend()).bounds(cx - 162, by + 24, 158, 20).build();
        addRenderableWidget(sendBtn);

        addRenderableWidget(Button.builder(Component.translatable("logselect.peldalin.back_red"),
                b -> minecraft.setScreen(parent))
                .bounds(cx + 4, by + 24, 158, 20).build());
    }

    /**
     * Recreates every widget from the current fields, which is how scroll and check changes reach
     * the screen.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    /** Rotella del mouse = scorri le sessioni (su/giù di una riga). */
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (sessions.size() > VISIBLE_ROWS) {
            int maxScroll = Math.max(0, sessions.size() - VISIBLE_ROWS);
            // Wheel up (dy > 0) lowers scroll by one row; for example scroll 2 with dy 1 gives 1,
            // clamped to 0..maxScroll.
            int newScroll = (int) Math.max(0, Math.min(maxScroll, scroll - Math.signum(dy)));
            // The event is consumed only when scroll actually changes; otherwise it goes to the
            // default handling.
            if (newScroll != scroll) { scroll = newScroll; rebuild(); return true; }
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    private Component rowLabel(int idx) {
        LogSender.SessionFile s = sessions.get(idx);
        // Checked rows get a green box and unchecked ones a gray box, using section-sign
        // formatting codes.
        String box = checked[idx] ? "§a☑" : "§7☐";
        Component name = s.current()
                ? Component.translatable("logselect.peldalin.row_current")
                : Component.literal("§f" + s.label());
        return Component.literal(box + " §r").append(name)
                .append(Component.literal(" §8(" + fmtSize(s.sizeBytes()) + ")"));
    }

    private static String fmtSize(long bytes) {
        // Sizes are truncated to whole KB below 1 MiB: 1536 bytes gives "1 KB", while 1572864
        // gives "1.5 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    private void doSend() {
        if (sending) return;
        List<LogSender.SessionFile> sel = new ArrayList<>();
        // Copies the selection before the thread starts, so later toggles do not change what is
        // sent.
        for (int i = 0; i < sessions.size(); i++) if (checked[i]) sel.add(sessions.get(i));
        if (sel.isEmpty()) {
            status = Component.translatable("logselect.peldalin.status_select").getString();
            return;
        }
        sending = true;
        status = Component.translatable("logselect.peldalin.status_sending").getString();
        if (sendBtn != null) sendBtn.active = false;

        Thread t = new Thread(() -> {
            LogSender.Result r = LogSender.sendSessions(sel);
            // The result is applied on the client thread, since the worker must not touch the
            // screen's fields or widgets directly.
            Minecraft.getInstance().execute(() -> {
                status = (r.ok() ? "§a" : "§c") + r.message();
                sending = false;
                if (sendBtn != null) sendBtn.active = true;
            });
        }, "PeldaLin-LogSend");
        // As a daemon, the thread does not keep the game process alive on exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);
        int cx = width / 2;
        g.drawCenteredString(font, Component.translatable("logselect.peldalin.title"),
                cx, height / 2 - 92, 0xFFFFFF);
        if (sessions.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("logselect.peldalin.empty"),
                    cx, height / 2 - 20, 0xAAAAAA);
        } else {
            g.drawCenteredString(font,
                    Component.translatable("logselect.peldalin.subtitle"),
                    cx, height / 2 - 78, 0x888888);
            if (sessions.size() > VISIBLE_ROWS) {
                // Page label example: with 8 sessions and scroll 3, the first row is 4 and the
                // last is min(8, 8) = 8.
                int first = scroll + 1;
                int last = Math.min(scroll + VISIBLE_ROWS, sessions.size());
                g.drawCenteredString(font,
                        Component.translatable("logselect.peldalin.page", first, last, sessions.size()),
                        cx, listTop + VISIBLE_ROWS * ROW_H - 4, 0x777777);
            }
        }
        if (!status.isEmpty()) {
            // Drawn at height - 84, just above the bottom controls that start at height - 64.
            g.drawCenteredString(font, Component.literal(status), cx, height - 84, 0xFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() { return true; }
}
