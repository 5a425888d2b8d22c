/*
 * Builds a settings screen where the user enters a bot nickname, starts an authorization for it or
 * removes the stored bot, then returns to the screen that opened it. init places every widget
 * relative to the screen centre and reads the current nick once from TwitchIRCClient to prefill
 * the field and enable the remove button. render re-reads the connection state and nick on every
 * frame to build the status line. Button handlers report feedback through showStatus, and render
 * draws that message until its expiry time passes.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Schermata di configurazione del Bot Twitch.
 * Permette di autorizzare o rimuovere l'account bot via OAuth.
 */
public class BotConfigScreen extends Screen {

    /**
     * Screen restored by the back button and by onClose, which Escape also reaches.
     */
    private final Screen parent;

    private EditBox botNickField;

    /**
     * Transient feedback: text, colour and the wall-clock millisecond after which render stops
     * drawing it; the empty text and zero expiry keep anything from showing until showStatus runs.
     */
    private String statusMsg    = "";
    private int    statusColor  = 0xAAAAAA;
    private long   statusExpiry = 0;

    public BotConfigScreen(Screen parent) {
        super(Component.literal("PeldaLin — Configurazione Bot"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Positions are offsets from the centre, so the layout stays centred at any window size;
        // on an 854-wide screen cx is 427 and btnX is 427 - 120 = 307.
        int cx   = width / 2;
        int btnW = 240;
        int btnX = cx - btnW / 2;
        int midY = height / 2;

        String botHint = Component.translatable("botcfg.peldalin.hint").getString();

        // ── Campo nickname bot ───────────────────────────────────────────
        botNickField = new EditBox(font, cx - 100, midY - 24, 200, 20,
            Component.translatable("botcfg.peldalin.field"));
        botNickField.setMaxLength(64);

        String currentNick = TwitchIRCClient.getBotNick();
        // A stored nick prefills the field with no grey hint; otherwise the hint is shown as a
        // suggestion, and the responder hides it once text is typed and brings it back when the
        // field is emptied.
        if (!currentNick.isEmpty()) {
            botNickField.setValue(currentNick);
            botNickField.setSuggestion("");
        } else {
            botNickField.setSuggestion(botHint);
            botNickField.setResponder(t ->
                botNickField.setSuggestion(t.isEmpty() ? botHint : ""));
        }
        addRenderableWidget(botNickField);

        // ── Pulsante Autorizza via OAuth ─────────────────────────────────
        addRenderableWidget(Button.builder(Component.translatable("botcfg.peldalin.authorize"), btn -> {
            // The nick is trimmed, so input made only of spaces counts as empty and shows the red
            // error instead of starting authorization.
            String nick = botNickField.getValue().trim();
            if (nick.isEmpty()) {
                showStatus(Component.translatable("botcfg.peldalin.need_nick").getString(), 0xFF5555);
                return;
            }
            // The yellow message is set before startBotOAuth is called, so it appears whatever
            // that call then does.
            showStatus(Component.translatable("botcfg.peldalin.oauth_started").getString(), 0xFFFF55);
            PeldaLin.startBotOAuth(nick);
        }).bounds(btnX, midY + 14, btnW, 20).build());

        // ── Pulsante Rimuovi (attivo solo se configurato) ────────────────
        String nick = TwitchIRCClient.getBotNick();
        // Removing clears the field, restores the hint and disables this same button through the
        // btn reference.
        Button removeBtn = Button.builder(Component.translatable("botcfg.peldalin.remove"), btn -> {
            PeldaLin.removeBotConfig();
            botNickField.setValue("");
            botNickField.setSuggestion(botHint);
            showStatus(Component.translatable("botcfg.peldalin.removed").getString(), 0x55FF55);
            btn.active = false;
        }).bounds(btnX, midY + 40, btnW, 20).build();
        // The enabled state comes from the nick read when init runs; nothing else in this class
        // turns the button back on.
        removeBtn.active = !nick.isEmpty();
        addRenderableWidget(removeBtn);

        // Indietro
        addRenderableWidget(Button.builder(Component.translatable("opt.peldalin.back"), btn -> minecraft.setScreen(parent))
            .bounds(cx - 60, midY + 76, 120, 20).build());
    }

    private void showStatus(String msg, int color) {
        statusMsg = msg; statusColor = color;
        // Each call replaces the previous message and restarts a six-second window; after it
        // passes, statusMsg keeps the text but render no longer draws it.
        statusExpiry = System.currentTimeMillis() + 6000;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Widgets are drawn by super first, so the text drawn below is layered on top of them.
        super.render(guiGraphics, mouseX, mouseY, delta);
        int cx   = width / 2;
        int midY = height / 2;

        // Titolo
        guiGraphics.drawCenteredString(font,
            Component.translatable("botcfg.peldalin.title"),
            cx, midY - 90, 0xFFFFFF);

        // Stato attuale
        boolean connected = TwitchIRCClient.isBotConnected();
        String  botNick   = TwitchIRCClient.getBotNick();
        Component statusLine;
        int statusLineColor;
        // Connection wins over configuration: green with the nick when connected, yellow when a
        // nick is stored but not connected, and grey when neither holds.
        if (connected) {
            statusLine = Component.translatable("botcfg.peldalin.connected", botNick);
            statusLineColor = 0x55FF55;
        } else if (!botNick.isEmpty()) {
            statusLine = Component.translatable("botcfg.peldalin.configured", botNick);
            statusLineColor = 0xFFFF55;
        } else {
            statusLine = Component.translatable("botcfg.peldalin.none");
            statusLineColor = 0xAAAAAA;
        }
        guiGraphics.drawCenteredString(font, statusLine, cx, midY - 68, statusLineColor);

        // Separatore
        guiGraphics.fill(cx - 120, midY - 54, cx + 120, midY - 53, 0x44FFFFFF);

        // Label campo nickname
        guiGraphics.drawString(font,
            Component.translatable("botcfg.peldalin.label_field"),
            cx - 100, midY - 38, 0xFFFFFF, true);

        // Info
        guiGraphics.drawCenteredString(font,
            Component.translatable("botcfg.peldalin.info"),
            cx, midY + 4, 0xAAAAAA);

        // Note OAuth
        guiGraphics.drawCenteredString(font,
            Component.translatable("botcfg.peldalin.oauth1"),
            cx, midY + 52, 0xAAAAAA);
        guiGraphics.drawCenteredString(font,
            Component.translatable("botcfg.peldalin.oauth2"),
            cx, midY + 62, 0xAAAAAA);

        // Status
        if (!statusMsg.isEmpty() && System.currentTimeMillis() < statusExpiry)
            guiGraphics.drawCenteredString(font, Component.literal(statusMsg), cx, midY + 100, statusColor);
    }

    /**
     * The screen pauses a single-player game while open, and Escape goes through onClose back to
     * the parent.
     */
    @Override public boolean isPauseScreen()    { return true; }
    @Override public boolean shouldCloseOnEsc() { return true; }
    @Override public void onClose()             { minecraft.setScreen(parent); }
}
