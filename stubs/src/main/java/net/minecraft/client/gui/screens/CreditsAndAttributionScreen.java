// Stand-in for the game's class (Minecraft 1.21.1): the credits and attribution menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;

public class CreditsAndAttributionScreen extends Screen {
    private final Screen lastScreen;

    public CreditsAndAttributionScreen(Screen lastScreen) {
        super(I18n.vanilla("credits_and_attribution.screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override protected void init() {
        int x = width / 2 - 100;
        int y = height / 4;
        // These three buttons do nothing here; in the game they open the credits roll and the
        // attribution and licence pages.
        addRenderableWidget(Button.builder(I18n.vanilla("credits_and_attribution.button.credits"), b -> {})
                .bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("credits_and_attribution.button.attribution"), b -> {})
                .bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("credits_and_attribution.button.licenses"), b -> {})
                .bounds(x, y + 48, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("gui.done"), b -> onClose())
                .bounds(x, height - 27, 200, 20).build());
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
