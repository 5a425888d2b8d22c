// Stand-in for the game's class (Minecraft 1.21.1): the title screen with its usual buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.resources.language.I18n;

public class TitleScreen extends Screen {
    public TitleScreen() { super(I18n.vanilla("narrator.screen.title")); }

    @Override protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Singleplayer leaves the menu for the world the launcher has loaded (back here if none).
        addRenderableWidget(Button.builder(I18n.vanilla("menu.singleplayer"), b -> minecraft.setScreen(null))
                .bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.multiplayer"), b -> {}).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.online"), b -> {}).bounds(x, y + 48, 200, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.options"),
                b -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 84, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.quit"), b -> minecraft.stop())
                .bounds(x + 102, y + 84, 98, 20).build());
    }

    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override public boolean isPauseScreen() { return false; }
}
