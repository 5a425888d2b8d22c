// Stand-in for the game's class (Minecraft 1.21.1): the pause menu with its usual button grid.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.resources.language.I18n;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(I18n.vanilla(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    @Override protected void init() {
        if (!showPauseMenu) return;
        int left = width / 2 - 102;
        int right = width / 2 + 4;
        int y = height / 4 + 8;
        // In the game this button also grabs the mouse again.
        addRenderableWidget(Button.builder(I18n.vanilla("menu.returnToGame"), b -> minecraft.setScreen(null))
                .bounds(left, y, 204, 20).build());
        // The advancements, statistics, feedback, bug-report and LAN buttons do nothing in this
        // stub, whereas the game opens their screens or links.
        addRenderableWidget(Button.builder(I18n.vanilla("gui.advancements"), b -> {}).bounds(left, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("gui.stats"), b -> {}).bounds(right, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.sendFeedback"), b -> {}).bounds(left, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.reportBugs"), b -> {}).bounds(right, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.options"),
                b -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(left, y + 72, 98, 20).build());
        addRenderableWidget(Button.builder(I18n.vanilla("menu.shareToLan"), b -> {}).bounds(right, y + 72, 98, 20).build());
        // The launcher's world keeps running; leaving only brings the title screen back.
        addRenderableWidget(Button.builder(I18n.vanilla("menu.returnToMenu"),
                b -> minecraft.setScreen(new TitleScreen())).bounds(left, y + 96, 204, 20).build());
    }
}
