/*
 * Runs a four-step first-run setup that collects a chat channel and nick, app credentials, an
 * optional bot nick and an optional weather city. Each step is a separate screen instance. Buttons
 * build a new SetupWizardScreen for the next or previous step and pass the values gathered so far
 * through the private constructor. Step 2 is where ModConfig.saveSetup first writes the settings
 * and returns the config object that steps 3 and 4 update. Step 4 ends the wizard by starting the
 * Twitch connection and closing the screen. The init and render methods branch on the same step
 * number and use matching offsets, so labels drawn by render line up with the fields init placed.
 */
package com.peldalin;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Wizard di configurazione guidata in quattro step.
 * Step 1 — Impostazioni della chat (canale + nick).
 * Step 2 — Credenziali Twitch App (Client ID + Secret) da dev.twitch.tv.
 * Step 3 — Nick del bot (opzionale).
 * Step 4 — Meteo per città (opzionale).
 */
public class SetupWizardScreen extends Screen {

    /**
     * Step number fixed at construction; in both init and render any value other than 1, 2 or 3
     * falls into the weather branch.
     */
    private final int step;
    /**
     * Channel and nick accepted on step 1, trimmed and non-empty once past it; the public
     * constructor starts them empty so step 1 opens with blank boxes.
     */
    private final String savedChannel;
    private final String savedNick;
    /**
     * Config returned by ModConfig.saveSetup on step 2; null on steps 1 and 2, and read only by
     * steps 3 and 4.
     */
    private final ModConfig savedConfig;
    /**
     * Screen bounds of the clickable link text, rewritten by every step 2 render and read by
     * mouseClicked, so a click is tested against where the link was last drawn.
     */
    private int linkX1, linkX2, linkY1, linkY2;
    /**
     * Input boxes are rebuilt by each init; field2 is assigned only on steps 1 and 2, while steps
     * 3 and 4 use field1 alone.
     */
    private EditBox field1;
    private EditBox field2;

    /**
     * Entry point that opens step 1 with blank channel and nick and no config.
     */
    public SetupWizardScreen() {
        this(1, "", "", null);
    }

    private SetupWizardScreen(int step, String channel, String nick, ModConfig savedConfig) {
        super(Component.literal("PeldaLin Setup"));
        this.step = step;
        this.savedChannel = channel;
        this.savedNick = nick;
        this.savedConfig = savedConfig;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click (button 0) on step 2 inside the link rectangle, edges included, opens
        // the developer console page in the system browser and consumes the click; every other
        // click goes to the normal widget handling.
        if (step == 2 && button == 0
                && mouseX >= linkX1 && mouseX <= linkX2
                && mouseY >= linkY1 && mouseY <= linkY2) {
            Util.getPlatform().openUri("https://dev.twitch.tv/console");
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void init() {
        // Everything is anchored on cx: 200-wide fields start at cx - 100, and paired buttons sit
        // at cx - 105 and cx + 5, so their 100-wide bodies leave a 10-pixel gap centred on cx.
        int cx = width / 2;

        if (step == 1) {
            // Schermata setup canale — 2 campi + bottone Avanti
            int fieldY1 = height / 2 - 20;
            // Rows are 38 pixels apart; for example a height of 240 puts the fields at y 100 and
            // 138 and the button at 176.
            int fieldY2 = fieldY1 + 38;
            int btnY    = fieldY2 + 38;

            // Resolved once to a plain string because setSuggestion takes text rather than a
            // Component.
            String chHint = Component.translatable("setup.peldalin.example_channel").getString();

            field1 = new EditBox(font, cx - 100, fieldY1, 200, 20,
                    Component.translatable("setup.peldalin.channel_field"));
            field1.setMaxLength(64);
            field1.setSuggestion(chHint);
            // The responder shows the grey suggestion only while the box is empty and clears it
            // once anything is typed.
            field1.setResponder(t -> field1.setSuggestion(t.isEmpty() ? chHint : ""));
            // Restores the channel carried back from step 2 by Back; it is empty on first open.
            field1.setValue(savedChannel);
            addRenderableWidget(field1);

            field2 = new EditBox(font, cx - 100, fieldY2, 200, 20,
                    Component.translatable("setup.peldalin.nick_field"));
            field2.setMaxLength(64);
            field2.setSuggestion(chHint);
            field2.setResponder(t -> field2.setSuggestion(t.isEmpty() ? chHint : ""));
            field2.setValue(savedNick);
            addRenderableWidget(field2);

            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.next"), btn -> {
                String ch = field1.getValue().trim();
                String nk = field2.getValue().trim();
                // Next does nothing unless both trimmed values are non-empty; step 2 receives them
                // trimmed and with no config yet.
                if (!ch.isEmpty() && !nk.isEmpty())
                    minecraft.setScreen(new SetupWizardScreen(2, ch, nk, null));
            }).bounds(cx - 50, btnY, 100, 20).build());

        } else if (step == 2) {
            // Schermata credenziali Twitch — 2 campi + Indietro + Avanti
            int fieldY1 = height / 2 - 10;
            // Step 2 rows sit 10 pixels lower than step 1's, below the link line and redirect text
            // that render draws at height / 2 - 58 and - 46.
            int fieldY2 = fieldY1 + 38;
            int btnY    = fieldY2 + 38;

            // Credential boxes always start empty; unlike step 1, nothing is restored into them.
            field1 = new EditBox(font, cx - 100, fieldY1, 200, 20, Component.literal("Client ID"));
            field1.setMaxLength(128);
            field1.setSuggestion("Client ID");
            field1.setResponder(t -> field1.setSuggestion(t.isEmpty() ? "Client ID" : ""));
            addRenderableWidget(field1);

            field2 = new EditBox(font, cx - 100, fieldY2, 200, 20, Component.literal("Client Secret"));
            field2.setMaxLength(128);
            field2.setSuggestion("Client Secret");
            field2.setResponder(t -> field2.setSuggestion(t.isEmpty() ? "Client Secret" : ""));
            addRenderableWidget(field2);

            // Back rebuilds step 1 from the carried channel and nick, so anything typed into the
            // credential boxes is discarded.
            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.back"), btn ->
                minecraft.setScreen(new SetupWizardScreen(1, savedChannel, savedNick, null))
            ).bounds(cx - 105, btnY, 100, 20).build());

            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.next"), btn -> {
                String cid = field1.getValue().trim();
                String cs  = field2.getValue().trim();
                // saveSetup runs only when both credentials are non-empty, and the config it
                // returns becomes the state shared by steps 3 and 4.
                if (!cid.isEmpty() && !cs.isEmpty()) {
                    ModConfig cfg = ModConfig.saveSetup(savedChannel, savedNick, cid, cs);
                    minecraft.setScreen(new SetupWizardScreen(3, savedChannel, savedNick, cfg));
                }
            }).bounds(cx + 5, btnY, 100, 20).build());

        } else if (step == 3) {
            // Schermata bot — 1 campo + Salta + Autorizza Bot
            int fieldY1 = height / 2 + 20;
            // Single-field layout: the field sits at height / 2 + 20 with the buttons 34 pixels
            // below, under the four text lines render draws between height / 2 - 62 and - 21.
            int btnSkipY = fieldY1 + 34;

            String botHint = Component.translatable("setup.peldalin.bot_hint").getString();
            field1 = new EditBox(font, cx - 100, fieldY1, 200, 20,
                    Component.translatable("setup.peldalin.bot_field"));
            field1.setMaxLength(64);
            field1.setSuggestion(botHint);
            field1.setResponder(t -> field1.setSuggestion(t.isEmpty() ? botHint : ""));
            addRenderableWidget(field1);

            // Skip moves on to step 4 with the config unchanged.
            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.skip"), btn ->
                minecraft.setScreen(new SetupWizardScreen(4, savedChannel, savedNick, savedConfig))
            ).bounds(cx - 105, btnSkipY, 100, 20).build());

            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.authorize_bot"), btn -> {
                String botNick = field1.getValue().trim();
                // The bot nick is written only when one was typed; with an empty box this button
                // behaves like Skip.
                if (!botNick.isEmpty()) savedConfig.saveBotNick(botNick);
                minecraft.setScreen(new SetupWizardScreen(4, savedChannel, savedNick, savedConfig));
            }).bounds(cx + 5, btnSkipY, 100, 20).build());

        } else {
            // Schermata meteo — 1 campo (città) + Salta + Abilita
            int fieldY1 = height / 2 + 20;
            int btnSkipY = fieldY1 + 34;

            String cityHint = Component.translatable("setup.peldalin.city_hint").getString();
            field1 = new EditBox(font, cx - 100, fieldY1, 200, 20,
                    Component.translatable("setup.peldalin.city_field"));
            field1.setMaxLength(64);
            field1.setSuggestion(cityHint);
            field1.setResponder(t -> field1.setSuggestion(t.isEmpty() ? cityHint : ""));
            addRenderableWidget(field1);

            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.skip"), btn -> {
                // Both step 4 buttons start Twitch with the config and then close the screen by
                // passing null; Skip leaves the weather settings untouched.
                PeldaLin.startTwitchAfterSetup(savedConfig);
                minecraft.setScreen(null);
            }).bounds(cx - 105, btnSkipY, 100, 20).build());

            addRenderableWidget(Button.builder(Component.translatable("setup.peldalin.enable_weather"), btn -> {
                String city = field1.getValue().trim();
                // Weather is enabled together with the city only when a city was entered; an empty
                // box ends the wizard exactly like Skip.
                if (!city.isEmpty()) savedConfig.saveWeatherSettings(true, city);
                PeldaLin.startTwitchAfterSetup(savedConfig);
                minecraft.setScreen(null);
            }).bounds(cx + 5, btnSkipY, 100, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The background fill goes first so the widgets drawn by super.render and the labels drawn
        // after it appear on top.
        guiGraphics.fill(0, 0, width, height, 0xFF0D0D0D);
        super.render(guiGraphics, mouseX, mouseY, delta);
        int cx = width / 2;

        guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.title"),
                cx, height / 2 - 90, 0xFFFFFF);
        // The step line passes the step number as the translation argument.
        guiGraphics.drawCenteredString(font,
                Component.translatable("setup.peldalin.step", step),
                cx, height / 2 - 75, 0xFFFFFF);

        if (step == 1) {
            // Recomputes init's step 1 rows so each label sits 12 pixels above its field.
            int fieldY1 = height / 2 - 20;
            int fieldY2 = fieldY1 + 38;
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.channel_label"),
                    cx - 100, fieldY1 - 12, 0xFFFFFF, true);
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.nick_label"),
                    cx - 100, fieldY2 - 12, 0xFFFFFF, true);

        } else if (step == 2) {
            // Messaggio con link cliccabile
            String prefix  = Component.translatable("setup.peldalin.create_app").getString();
            String linkText = "dev.twitch.tv/console";
            int prefW  = font.width(prefix);
            int linkW  = font.width(linkText);
            int lineY  = height / 2 - 58;
            // Centres prefix and link as one line. For example, with a prefix width of 100, a link
            // width of 120 and cx of 200, startX is 90, the link spans x 190 to 310, and the hit
            // box runs from lineY to lineY + 9.
            int startX = cx - (prefW + linkW) / 2;
            linkX1 = startX + prefW;
            linkX2 = linkX1 + linkW;
            linkY1 = lineY;
            linkY2 = lineY + 9;
            // Uses the same inclusive test as mouseClicked, so the highlight and the click area
            // always agree.
            boolean hovered = mouseX >= linkX1 && mouseX <= linkX2
                    && mouseY >= linkY1 && mouseY <= linkY2;
            int linkColor = hovered ? 0xFF55CCFF : 0xFF5599FF;
            // The §7 formatting code renders the prefix grey.
            guiGraphics.drawString(font, Component.literal("§7" + prefix), startX, lineY, 0xFFFFFF, false);
            guiGraphics.drawString(font, Component.literal(linkText), linkX1, lineY, linkColor, false);
            // A one-pixel underline just below the text, coloured to match the link's hover state.
            guiGraphics.fill(linkX1, lineY + 9, linkX2, lineY + 10, hovered ? 0xFF55CCFF : 0xFF5599FF);

            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.redirect"),
                    cx, height / 2 - 46, 0xFFFFFF);

            // Must match init's step 2 rows for the labels to sit 12 pixels above the fields.
            int fieldY1 = height / 2 - 10;
            int fieldY2 = fieldY1 + 38;
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.clientid_label"),
                    cx - 100, fieldY1 - 12, 0xFFFFFF, true);
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.clientsecret_label"),
                    cx - 100, fieldY2 - 12, 0xFFFFFF, true);

        } else if (step == 3) {
            int mid = height / 2;
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.bot_title"),
                    cx, mid - 62, 0xFFFFFF);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.bot_opt"),
                    cx, mid - 48, 0xAAAAAA);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.bot_l1"),
                    cx, mid - 33, 0xAAAAAA);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.bot_l2"),
                    cx, mid - 21, 0xAAAAAA);
            // The label at mid + 8 sits 12 pixels above the field init places at mid + 20.
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.bot_label"),
                    cx - 100, mid + 8, 0xFFFFFF, true);

        } else {
            int mid = height / 2;
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.weather_title"),
                    cx, mid - 62, 0xFFFFFF);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.weather_opt"),
                    cx, mid - 48, 0xAAAAAA);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.weather_l1"),
                    cx, mid - 33, 0xAAAAAA);
            guiGraphics.drawCenteredString(font, Component.translatable("setup.peldalin.weather_l2"),
                    cx, mid - 21, 0xAAAAAA);
            // The label at mid + 8 sits 12 pixels above the city field init places at mid + 20.
            guiGraphics.drawString(font, Component.translatable("setup.peldalin.city_label"),
                    cx - 100, mid + 8, 0xFFFFFF, true);
        }
    }
}
