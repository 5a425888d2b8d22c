package com.peldalin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Aperta al posto dei crediti vanilla: un bottone porta alla dedica a Mei ({@link MeiScreen}),
 * chiudere (bottone o Esc) esegue l'azione di chiusura dei crediti.
 */
public class MeiLandingScreen extends Screen {

    /** The credits screen's own onClose, so leaving lands where the credits would have. */
    private final Runnable closeAction;

    public MeiLandingScreen(Runnable onClose) {
        super(Component.literal("PeldaLin ♥"));
        this.closeAction = onClose;
    }

    @Override
    protected void init() {
        int cx = width / 2, cy = height / 2;
        // MeiScreen gets this screen as parent, so its Escape comes back here.
        addRenderableWidget(Button.builder(Component.literal("§d♥ Mei"),
                btn -> minecraft.setScreen(new MeiScreen(this)))
                .bounds(cx - 100, cy, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Chiudi"), btn -> onClose())
                .bounds(cx - 100, cy + 24, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Background and buttons first, then the text, so the background cannot cover it.
        super.render(g, mouseX, mouseY, delta);
        g.drawCenteredString(font, title, width / 2, height / 2 - 40, 0xFFFFFF);
        g.drawCenteredString(font, Component.literal("§7Una dedica speciale, prima dei crediti."),
                width / 2, height / 2 - 24, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        closeAction.run();
    }
}
