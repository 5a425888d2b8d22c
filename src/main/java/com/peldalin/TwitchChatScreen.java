/*
 * Draws a right-hand chat panel over the running game, showing the messages from TwitchChatStore
 * with the newest at the bottom, plus a text box for sending a reply. Each render call rebuilds
 * the wrapped lines from a fresh store snapshot, stores their total height in totalContentH and
 * clamps scrollOffset. The wheel and drag handlers reuse that cached height to clamp their own
 * changes. scrollOffset counts pixels scrolled up from the bottom, so 0 shows the newest messages.
 * Escape or Tab closes the panel, and Enter sends the trimmed input.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Schermata chat Twitch overlay.
 * Contenuto ancorato in basso; scroll per navigare verso messaggi più vecchi.
 */
public class TwitchChatScreen extends Screen {

    /**
     * The panel is a fixed 300 pixel strip anchored to the right edge; the other sizes are pixel
     * measurements shared by init and render.
     */
    private static final int PANEL_W      = 300;
    private static final int HEADER_H     = 22;
    private static final int PADDING      = 6;
    private static final int SCROLLBAR_W  = 5;
    private static final int INPUT_H      = 18;
    private static final int INPUT_PAD    = 5;

    /**
     * Pixels the view is shifted up from the newest line; render and both mouse handlers clamp it
     * to 0..maxScroll.
     */
    private int scrollOffset  = 0;
    /**
     * Height of all wrapped lines as of the last render; the mouse handlers rely on it, so before
     * the first frame they see 0 and cannot scroll.
     */
    private int totalContentH = 0;
    private boolean dragging  = false;
    /**
     * Mouse y and scrollOffset captured by the click that started a drag, so each drag step is
     * measured from the start rather than accumulated.
     */
    private int dragStartY    = 0;
    private int dragStartScroll = 0;
    private EditBox inputBox;

    public TwitchChatScreen() {
        super(Component.literal("Chat Twitch"));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void init() {
        int px       = this.width - PANEL_W;
        int inputY   = this.height - INPUT_PAD - INPUT_H;
        // Box width matches the message area in render: for the 300 pixel panel, 300 - 12 - 5 - 2
        // = 281 pixels.
        int inputW   = PANEL_W - PADDING * 2 - SCROLLBAR_W - 2;

        inputBox = new EditBox(this.font, px + PADDING, inputY, inputW, INPUT_H,
                Component.translatable("twitchchat.peldalin.input_field"));
        inputBox.setMaxLength(500);
        inputBox.setHint(Component.translatable("twitchchat.peldalin.input_hint"));
        inputBox.setBordered(true);
        addRenderableWidget(inputBox);
        // Focusing the box lets the player type immediately after opening.
        setInitialFocus(inputBox);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        int sw = this.width;
        int sh = this.height;
        int px = sw - PANEL_W;

        int inputAreaH   = INPUT_PAD + INPUT_H + INPUT_PAD; // altezza riservata all'input
        int contentY     = HEADER_H + PADDING;
        // Worked example: at height 240, inputAreaH is 28, contentY is 28 and contentH is 240 - 28
        // - 6 - 28 = 178, so contentAreaB is 206; mouseScrolled and mouseDragged reach the same
        // contentH by a different expression.
        int contentH     = sh - contentY - PADDING - inputAreaH;
        int contentAreaB = contentY + contentH;
        int msgAreaW     = PANEL_W - PADDING * 2 - SCROLLBAR_W - 2;
        int lineH        = this.font.lineHeight + 2;

        // ── Pannello semitrasparente ──────────────────────────────────────
        g.fill(px, 0, sw, sh, 0xE8000000);
        g.fill(px - 1, 0, px, sh, 0xFF6010A0);

        // ── Header ───────────────────────────────────────────────────────
        g.fill(px, 0, sw, HEADER_H, 0xFF9920CC);
        String channel = PeldaLin.getChannel();
        g.drawString(this.font,
                Component.literal("💬  twitch.tv/" + channel),
                px + PADDING, (HEADER_H - this.font.lineHeight) / 2,
                0xFFFFFF, true);
        g.drawString(this.font,
                Component.literal("Tab/ESC"),
                sw - SCROLLBAR_W - PADDING - this.font.width("Tab/ESC"),
                (HEADER_H - this.font.lineHeight) / 2,
                0xCCCCCC, false);

        // ── Costruisce le righe ───────────────────────────────────────────
        List<TwitchChatStore.ChatMessage> msgs = TwitchChatStore.getAll();
        List<FormattedCharSequence> lines = new ArrayList<>();

        for (TwitchChatStore.ChatMessage m : msgs) {
            // Name and text are styled separately, then split together to the area width so a long
            // message wraps over several lines; a blank spacer line follows each message.
            Component full = Component.literal(m.username() + ": ")
                    .withStyle(s -> s.withColor(0xCC88FF))
                    .append(Component.literal(m.text())
                            .withStyle(s -> s.withColor(0xDDDDDD)));
            lines.addAll(this.font.split(full, msgAreaW));
            lines.add(FormattedCharSequence.EMPTY);
        }
        // Drops the spacer after the last message so the newest line sits right at the bottom
        // edge; the identity check works because every spacer is the shared EMPTY instance.
        if (!lines.isEmpty() && lines.get(lines.size() - 1) == FormattedCharSequence.EMPTY)
            lines.remove(lines.size() - 1);

        totalContentH = lines.size() * lineH;
        int maxScroll = Math.max(0, totalContentH - contentH);
        // With lineH 11 and 30 lines, totalContentH is 330 and maxScroll is 330 - 178 = 152;
        // clamping again here also corrects an offset left too large after the window shrinks.
        scrollOffset  = Math.max(0, Math.min(scrollOffset, maxScroll));

        // ── Testo ancorato in basso, scissor sull'area messaggi ───────────
        int startY = contentAreaB - totalContentH + scrollOffset;
        g.enableScissor(px, contentY, sw - SCROLLBAR_W - 1, contentAreaB);
        for (int i = 0; i < lines.size(); i++) {
            int y = startY + i * lineH;
            // Lines wholly above the area are skipped, and the loop stops at the first line below
            // it because y only grows.
            if (y + lineH < contentY) continue;
            if (y > contentAreaB) break;
            if (lines.get(i) != FormattedCharSequence.EMPTY)
                g.drawString(this.font, lines.get(i), px + PADDING, y, 0xFFFFFF, false);
        }
        g.disableScissor();

        // ── Scrollbar ─────────────────────────────────────────────────────
        if (maxScroll > 0) {
            int barX   = sw - SCROLLBAR_W - 1;
            g.fill(barX, contentY, barX + SCROLLBAR_W, contentAreaB, 0x33FFFFFF);
            // Thumb height is proportional to the visible fraction, with an 18 pixel minimum; for
            // 178 visible out of 330 it is 178*178/330 = 96.
            int thumbH = Math.max(18, (contentH * contentH) / totalContentH);
            // t is 1 at offset 0 and 0 at maxScroll, so the thumb rests at the bottom of the track
            // while the newest messages are shown.
            float t    = (float)(maxScroll - scrollOffset) / (float) maxScroll;
            int thumbY = contentY + (int)(t * (contentH - thumbH));
            g.fill(barX, thumbY, barX + SCROLLBAR_W, thumbY + thumbH,
                    dragging ? 0xFFCC88FF : 0xAABB88FF);
        }

        // ── Freccia "salti avanti" se non siamo in fondo ──────────────────
        if (scrollOffset < maxScroll) {
            // Shows how many pixels of content lie below the current view, down to the newest
            // line.
            int skip = maxScroll - scrollOffset;
            g.drawString(this.font,
                    Component.literal("▲ " + skip + "px"),
                    px + PADDING, contentY + 2, 0x88FFFFFF, false);
        }

        // ── Separatore input ──────────────────────────────────────────────
        int sepY = sh - inputAreaH;
        g.fill(px, sepY, sw, sepY + 1, 0x55AA66FF);
        g.fill(px, sepY + 1, sw, sh, 0xDD111111);

        // ── EditBox (render nativo) ───────────────────────────────────────
        super.render(g, mx, my, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape and Tab both close the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_TAB) { onClose(); return true; }
        // Invia con Enter o KP_Enter
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter is always consumed, even with an empty box, so it never reaches the EditBox;
            // only non-blank trimmed text goes to TwitchIRCClient.sendToTwitchAsMain, after which
            // the box is cleared.
            if (inputBox != null) {
                String msg = inputBox.getValue().trim();
                if (!msg.isEmpty()) {
                    TwitchIRCClient.sendToTwitchAsMain(msg);
                    inputBox.setValue("");
                }
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horiz, double vert) {
        int inputAreaH = INPUT_PAD + INPUT_H + INPUT_PAD;
        int contentH   = this.height - HEADER_H - PADDING * 2 - inputAreaH;
        int maxScroll  = Math.max(0, totalContentH - contentH);
        // Each wheel notch moves 18 pixels; a positive vertical amount (wheel up) raises the
        // offset toward older messages.
        scrollOffset   = Math.max(0, Math.min(maxScroll, scrollOffset + (int)(vert * 18)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Any left click in the rightmost SCROLLBAR_W + 1 pixels starts a drag at any height and
        // is consumed, even when there is no scrollbar to move.
        if (button == 0 && mx >= this.width - SCROLLBAR_W - 1) {
            dragging   = true;
            dragStartY = (int) my;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            int inputAreaH = INPUT_PAD + INPUT_H + INPUT_PAD;
            int contentH   = this.height - HEADER_H - PADDING * 2 - inputAreaH;
            int maxScroll  = Math.max(0, totalContentH - contentH);
            if (maxScroll > 0) {
                // Converts mouse travel into content pixels at the ratio maxScroll / contentH:
                // with 152 and 178, dragging down 89 pixels lowers the offset by 76, toward the
                // newest line.
                float ratio  = (float) maxScroll / Math.max(1, contentH);
                int delta    = (int)((my - dragStartY) * ratio);
                scrollOffset = Math.max(0, Math.min(maxScroll, dragStartScroll - delta));
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing any button ends a drag.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }
}
