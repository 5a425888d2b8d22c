/*
 * Builds a centred column of nine option buttons plus a smaller back button, each opening a
 * sub-screen or starting an action. `init` computes one layout from the screen size and stores the
 * title position in `titleY`. `render` reads `titleY` to draw the heading above the first button.
 * Two labels are chosen when `init` runs: the bot nick and the configured weather city. They
 * refresh only when the screen is re-initialised, such as on reopening or resizing.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PeldaLinOptionsScreen extends Screen {

    /**
     * Screen restored by the back button; most sub-screens receive `this` as their own parent, so
     * returning from them lands here.
     */
    private final Screen parent;

    public PeldaLinOptionsScreen(Screen parent) {
        super(Component.literal("PeldaLin — Opzioni"));
        this.parent = parent;
    }

    /**
     * Holds 8 only until `init` runs; `init` then places it 16 pixels above the first button.
     */
    private int titleY = 8;

    @Override
    protected void init() {
        int cx   = this.width / 2;
        int btnW = 240;
        int btnX = cx - btnW / 2;
        int gap  = 23;
        int btnH = 20;
        // Total panel: 9 buttons + 1 back button
        int totalH = gap * 9 + 8 + btnH;
        // The column height is `totalH` = 23*9+8+20 = 235. On a screen 480 high, startY = 240-117
        // = 123 and the title sits at 107. On a screen 240 high, 120-117 = 3 is raised to 34, so
        // the title stays at 18 and the back button may run past the bottom edge.
        int startY = Math.max(34, this.height / 2 - totalH / 2);
        titleY = startY - 16;

        // 0 — Cooldown
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.cooldown"),
                btn -> this.minecraft.setScreen(new CooldownEditorScreen(this))
        ).bounds(btnX, startY, btnW, btnH).build());

        // 1 — Durabilità
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.durability"),
                btn -> this.minecraft.setScreen(new DurabilityEditorScreen(this))
        ).bounds(btnX, startY + gap, btnW, btnH).build());

        // 2 — XoxoBot
        {
            // An empty nick selects the plain configure label; otherwise the nick is inserted into
            // the translated label.
            String botNick = TwitchIRCClient.getBotNick();
            Component botLabel = botNick.isEmpty()
                ? Component.translatable("opt.peldalin.bot_config")
                : Component.translatable("opt.peldalin.bot_set", botNick);
            this.addRenderableWidget(Button.builder(
                    botLabel,
                    btn -> this.minecraft.setScreen(new BotConfigScreen(this))
            ).bounds(btnX, startY + gap * 2, btnW, btnH).build());
        }

        // 3 — Audio YouTube
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.youtube"),
                btn -> this.minecraft.setScreen(new YouTubeAudioSetupScreen(this))
        ).bounds(btnX, startY + gap * 3, btnW, btnH).build());

        // 4 — Configurazione guidata
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.rerun_setup"),
                btn -> this.minecraft.setScreen(new SetupWizardScreen())
        ).bounds(btnX, startY + gap * 4, btnW, btnH).build());

        // 5 — Rinnova token
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.renew_token"),
                btn -> {
                    // Reauthorisation runs off the render thread, so the menu stays responsive. As
                    // a daemon thread it does not keep the JVM alive on exit.
                    Thread t = new Thread(() -> PeldaLin.requestReauth(), "PeldaLin-Reauth");
                    t.setDaemon(true);
                    t.start();
                    // Passing null closes all screens straight away, without waiting for the
                    // reauth thread.
                    this.minecraft.setScreen(null);
                }
        ).bounds(btnX, startY + gap * 5, btnW, btnH).build());

        // 6 — Meteo
        {
            ModConfig wxCfg = PeldaLin.currentConfig;
            // The city is shown only when a config is loaded, weather sync is on and the city is
            // non-empty; otherwise the generic label is used.
            Component wxLabel = (wxCfg != null && wxCfg.getWeatherSyncFlag() && !wxCfg.getWeatherCity().isEmpty())
                    ? Component.translatable("opt.peldalin.weather_set", wxCfg.getWeatherCity())
                    : Component.translatable("opt.peldalin.weather");
            this.addRenderableWidget(Button.builder(
                    wxLabel,
                    btn -> this.minecraft.setScreen(new WeatherConfigScreen(this))
            ).bounds(btnX, startY + gap * 6, btnW, btnH).build());
        }

        // 7 — Invio log
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.send_logs"),
                btn -> {
                    // Users without prior consent see the consent screen first and reach log
                    // selection only after it.
                    if (LogConsentScreen.hasConsent()) {
                        this.minecraft.setScreen(new LogSelectScreen(this));
                    } else {
                        this.minecraft.setScreen(new LogConsentScreen(this));
                    }
                }
        ).bounds(btnX, startY + gap * 7, btnW, btnH).build());

        // 8 — Script
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.scripts"),
                btn -> this.minecraft.setScreen(new ScriptFlagsScreen(this))
        ).bounds(btnX, startY + gap * 8, btnW, btnH).build());

        // 9 — Indietro
        this.addRenderableWidget(Button.builder(
                Component.translatable("opt.peldalin.back"),
                btn -> this.minecraft.setScreen(parent)
        ).bounds(cx - 60, startY + gap * 9 + 6, 120, btnH).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // super.render() renders the background and all widgets
        super.render(guiGraphics, mouseX, mouseY, delta);
        // Drawn after `super.render`, so the title appears on top of the background and widgets.
        guiGraphics.drawCenteredString(this.font,
                Component.literal("§d§lPeldaLin"),
                this.width / 2, titleY, 0xFFFFFF);
    }

    /**
     * Returning true makes the game pause while this screen is open in single-player.
     */
    @Override
    public boolean isPauseScreen() { return true; }
}
