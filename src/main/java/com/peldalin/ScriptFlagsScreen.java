/*
 * Shows an ON/OFF toggle for each script flag, edits only a local copy, and writes the whole copy
 * back on save. The constructor snapshots each flag's enabled state into pending; the toggles flip
 * pending entries; Save pushes every entry to ScriptedCommands, saves, and, in single-player with
 * KubeJS loaded, reloads the server scripts. init and render compute the same layout so that
 * labels drawn in render line up with the buttons placed in init.
 */
package com.peldalin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * GUI toggle dei flag degli script.
 */
public class ScriptFlagsScreen extends Screen {

    private final Screen parent;
    private final List<ScriptedCommands.ScriptFlag> flags;
    /**
     * Flag id to edited state; nothing here reaches ScriptedCommands until Save, and Back never
     * writes it.
     */
    private final Map<String, Boolean> pending = new HashMap<>();
    private int titleY = 8;
    private String status = "";

    public ScriptFlagsScreen(Screen parent) {
        super(Component.translatable("scriptflags.peldalin.title"));
        this.parent = parent;
        this.flags = ScriptedCommands.listFlags();
        for (ScriptedCommands.ScriptFlag f : flags) {
            pending.put(f.id(), ScriptedCommands.isEnabled(f.id()));
        }
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int rowW = 300;
        int gap = 28;
        // Each row takes 28 px, plus room for the two buttons; with 3 flags totalH = 84 + 52 =
        // 136, and on a 240 px screen startY = 120 - 68 = 52, never less than 40. An empty list
        // still reserves one row.
        int rows = Math.max(1, flags.size());
        int totalH = gap * rows + 8 + 40 + 4;
        int startY = Math.max(40, height / 2 - totalH / 2);
        // render draws the title at this position.
        titleY = startY - 20;
        int y = startY;

        for (ScriptedCommands.ScriptFlag f : flags) {
            final String id = f.id();
            Button toggle = Button.builder(toggleLabel(id), btn -> {
                // A missing id counts as on, the same default toggleLabel uses.
                boolean v = pending.getOrDefault(id, true);
                pending.put(id, !v);
                btn.setMessage(toggleLabel(id));
            }).bounds(cx + rowW / 2 - 70, y, 70, 20).build();
            addRenderableWidget(toggle);
            y += gap;
        }

        // Salva
        addRenderableWidget(Button.builder(Component.translatable("scriptflags.peldalin.save"), btn -> {
            // Every flag is written back, changed or not.
            for (Map.Entry<String, Boolean> e : pending.entrySet()) {
                ScriptedCommands.setFlag(e.getKey(), e.getValue());
            }
            ScriptedCommands.saveFlags();
            reloadServerScripts();
            status = Component.translatable("scriptflags.peldalin.saved").getString();
        }).bounds(cx - 110, y + 8, 220, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("opt.peldalin.back"),
                btn -> minecraft.setScreen(parent))
                .bounds(cx - 60, y + 8 + 24, 120, 20).build());
    }

    private Component toggleLabel(String id) {
        boolean on = pending.getOrDefault(id, true);
        return Component.literal(on ? "§a✔ ON" : "§c✘ OFF");
    }

    /** Ricarica gli script del server singleplayer via /kubejs reload server_scripts (se mod attivo). */
    private static void reloadServerScripts() {
        IntegratedServer srv = Minecraft.getInstance().getSingleplayerServer();
        if (srv == null) return;
        if (!ModList.get().isLoaded("kubejs")) return;
        // execute queues the command on the server thread; its output is suppressed.
        srv.execute(() -> {
            srv.getCommands().performPrefixedCommand(
                    srv.createCommandSourceStack().withSuppressedOutput(),
                    "kubejs reload server_scripts");
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);
        g.drawCenteredString(font, this.title, width / 2, titleY, 0xFFFFFF);

        int cx = width / 2;
        int rowW = 300;
        int gap = 28;
        int rows = Math.max(1, flags.size());
        int totalH = gap * rows + 8 + 40 + 4;
        // Must repeat init's arithmetic, otherwise the labels drift away from their buttons.
        int startY = Math.max(40, height / 2 - totalH / 2);

        if (flags.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("scriptflags.peldalin.empty1"),
                    cx, startY + 2, 0xAAAAAA);
            g.drawCenteredString(font, Component.translatable("scriptflags.peldalin.empty2"),
                    cx, startY + 14, 0x888888);
        } else {
            int y = startY;
            for (ScriptedCommands.ScriptFlag f : flags) {
                g.drawString(font, Component.literal("§f" + f.label()),
                        cx - rowW / 2, y + 6, 0xFFFFFF);
                g.drawString(font, Component.literal("§8" + f.id()),
                        cx - rowW / 2, y + 6 + 10, 0x666666);
                y += gap;
            }
        }

        if (!status.isEmpty()) {
            // The saved message is drawn 10 px below the title.
            g.drawCenteredString(font, Component.literal("§a" + status), cx, titleY + 10, 0x55FF55);
        }
    }

    @Override
    public boolean isPauseScreen() { return true; }
}
