// Stand-in for the game's class (Minecraft 1.21.1): the options menu with its usual buttons.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(I18n.vanilla("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override protected void init() {
        // Unlike the game's screen, which also has a field-of-view slider and more buttons above
        // these, only these ten buttons, two per row, and Done are added.
        String[] keys = {"options.skinCustomisation", "options.sounds", "options.video", "options.controls",
                "options.language", "options.chat", "options.resourcepack", "options.accessibility",
                "options.telemetry", "options.credits_and_attribution"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            addRenderableWidget(Button.builder(I18n.vanilla(key), b -> open(key))
                    .bounds(width / 2 - 155 + (i % 2) * 160, 48 + (i / 2) * 24, 150, 20).build());
        }
        addRenderableWidget(Button.builder(I18n.vanilla("gui.done"), b -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    // Only the sub-menus the mod looks into open; the others do nothing here.
    private void open(String key) {
        if (key.equals("options.sounds")) minecraft.setScreen(new SoundOptionsScreen(this, options));
        if (key.equals("options.credits_and_attribution")) minecraft.setScreen(new CreditsAndAttributionScreen(this));
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
