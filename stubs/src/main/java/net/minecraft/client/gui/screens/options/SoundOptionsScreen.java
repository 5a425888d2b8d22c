// Stand-in for the game's class (Minecraft 1.21.1): the music and sound menu, one volume slider per category.
package net.minecraft.client.gui.screens.options;

import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class SoundOptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(I18n.vanilla("options.sounds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /**
     * Only volume sliders and Done appear, without the game's subtitle and directional audio
     * options; the first entry gets a full-width row, and later ones pair up below it.
     */
    @Override protected void init() {
        int i = 0;
        for (Map.Entry<String, Double> e : options.soundVolumes.entrySet()) {
            int x = i == 0 ? width / 2 - 155 : width / 2 - 155 + ((i + 1) % 2) * 160;
            int y = 32 + ((i + 1) / 2) * 24;
            addRenderableWidget(new AbstractSliderButton(x, y, i == 0 ? 310 : 150, 20, label(e.getKey(), e.getValue()), e.getValue()) {
                @Override protected void updateMessage() { setMessage(label(e.getKey(), value)); }
                @Override protected void applyValue() { e.setValue(value); }
            });
            i++;
        }
        addRenderableWidget(Button.builder(I18n.vanilla("gui.done"), b -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    private static Component label(String category, double volume) {
        return I18n.vanilla("soundCategory." + category).append(Component.literal(": " + Math.round(volume * 100) + "%"));
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
