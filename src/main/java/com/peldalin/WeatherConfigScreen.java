/*
 * Lets the player switch weather sync on or off and type a city, then writes both to the shared
 * ModConfig held in PeldaLin.currentConfig. The toggle only flips a local flag, and nothing
 * reaches the config until Save passes its checks: it refuses when there is no config, and when
 * sync is on but the city is blank. Each Save outcome goes through showStatus, and render draws
 * that message below the buttons for six seconds.
 */
package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Minimal weather configuration screen.
 *
 * Only shows the weather sync toggle and city field.
 */
public class WeatherConfigScreen extends Screen {

    /**
     * Screen restored by the Back button.
     */
    private final Screen parent;
    private EditBox cityField;
    private Button   toggleBtn;

    /**
     * Working copy of the sync flag, seeded from the config in the constructor; the toggle changes
     * only this until Save is pressed.
     */
    private boolean enabled;

    // Status message after save
    private String statusMsg   = "";
    private int    statusColor = 0xAAAAAA;
    /**
     * Epoch milliseconds after which the status text stops drawing; the initial 0 keeps anything
     * from showing before the first save.
     */
    private long   statusExpiry = 0;

    public WeatherConfigScreen(Screen parent) {
        super(Component.literal("PeldaLin — Meteo reale"));
        this.parent  = parent;
        ModConfig cfg = PeldaLin.currentConfig;
        // A missing config makes the toggle start in the off state.
        this.enabled = cfg != null && cfg.getWeatherSyncFlag();
    }

    @Override
    protected void init() {
        int cx   = this.width / 2;
        int btnW = 240;
        // Centres the wide buttons, e.g. width 400 gives cx 200 and btnX 80, so they span 80 to
        // 320.
        int btnX = cx - btnW / 2;
        int midY = this.height / 2;

        // ── City field ────────────────────────────────────────────────────
        cityField = new EditBox(this.font, cx - 100, midY - 24, 200, 20,
                Component.translatable("setup.peldalin.city_field"));
        cityField.setMaxLength(64);
        ModConfig cfg = PeldaLin.currentConfig;
        String currentCity = cfg != null ? cfg.getWeatherCity() : "";
        if (!currentCity.isEmpty()) {
            cityField.setValue(currentCity);
        } else {
            String cityHint = Component.translatable("setup.peldalin.city_hint").getString();
            cityField.setSuggestion(cityHint);
            // The hint is only a suggestion, so it is reshown whenever the text is cleared and
            // hidden while anything is typed; this only happens when no city was saved.
            cityField.setResponder(t -> cityField.setSuggestion(t.isEmpty() ? cityHint : ""));
        }
        addRenderableWidget(cityField);

        this.toggleBtn = Button.builder(this.toggleLabel(), btn -> {
            // Updates the label at once, but the config is untouched until Save.
            this.enabled = !this.enabled;
            btn.setMessage(this.toggleLabel());
        }).bounds(btnX, midY + 14, btnW, 20).build();
        addRenderableWidget(this.toggleBtn);

        // Save button
        addRenderableWidget(Button.builder(Component.translatable("wxcfg.peldalin.save"), btn -> {
            ModConfig c = PeldaLin.currentConfig;
            if (c == null) { this.showStatus(Component.translatable("wxcfg.peldalin.no_config").getString(), 0xFF5555); return; }
            // Trimming makes a whitespace-only city count as empty, and the saved city is the
            // trimmed one.
            String city = this.cityField.getValue().trim();
            // Turning sync off with an empty city is allowed.
            if (this.enabled && city.isEmpty()) {
                this.showStatus(Component.translatable("wxcfg.peldalin.need_city").getString(), 0xFF5555); return;
            }
            c.saveWeatherSettings(this.enabled, city);
            if (this.enabled) {
                this.showStatus(Component.translatable("wxcfg.peldalin.saved", city).getString(), 0x55FF55);
            } else {
                this.showStatus(Component.translatable("wxcfg.peldalin.disabled").getString(), 0xAAAAAA);
            }
        }).bounds(btnX, midY + 38, btnW, 20).build());

        // Back button
        addRenderableWidget(Button.builder(Component.translatable("opt.peldalin.back"), btn -> this.minecraft.setScreen(parent))
                .bounds(cx - 60, midY + 66, 120, 20).build());
    }

    private Component toggleLabel() {
        return Component.translatable(this.enabled ? "wxcfg.peldalin.toggle_on" : "wxcfg.peldalin.toggle_off");
    }

    private void showStatus(String msg, int color) {
        this.statusMsg   = msg;
        this.statusColor = color;
        // Six seconds; a newer status replaces the text and restarts the timer.
        this.statusExpiry = System.currentTimeMillis() + 6000;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first so the labels below sit on top of them.
        super.render(g, mouseX, mouseY, delta);

        int cx   = this.width / 2;
        int midY = this.height / 2;

        // Title
        g.drawCenteredString(this.font, Component.translatable("wxcfg.peldalin.title"), cx, midY - 70, 0xFFFFFF);
        g.drawCenteredString(this.font, Component.translatable("wxcfg.peldalin.desc"), cx, midY - 56, 0xAAAAAA);

        // City label
        g.drawCenteredString(this.font, Component.translatable("wxcfg.peldalin.city_label"), cx, midY - 38, 0xFFFFFF);

        // Status message
        if (!this.statusMsg.isEmpty() && System.currentTimeMillis() < this.statusExpiry) {
            // An expired message stays in the fields but is no longer drawn.
            g.drawCenteredString(this.font, Component.literal(this.statusMsg), cx, midY + 94, this.statusColor);
        }
    }

    /**
     * Pauses the game while this screen is open.
     */
    @Override public boolean isPauseScreen() { return true; }
}
