/*
 * Draws a list of recent Twitch command log entries in the bottom-left of the HUD after the
 * vanilla HUD has rendered. Rows come from TwitchCommandLog.getVisible() in list order and are
 * stacked upward from just above the hotbar. Each row is coloured by the entry's age, dimming in
 * three steps.
 */
package com.peldalin.mixin;

import com.peldalin.CooldownOverlayScreen;
import com.peldalin.TwitchChatScreen;
import com.peldalin.TwitchCommandLog;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class InGameHudMixin {

    @Inject(method = "render", at = @At("TAIL"))
    private void xoxoRenderLastCommands(GuiGraphics guiGraphics, float partialTick, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a loaded world.
        if (mc.level == null) return;
        // Show on chat screen, command overlay screen, or gameplay
        if (mc.screen != null
                && !(mc.screen instanceof TwitchChatScreen)
                && !(mc.screen instanceof CooldownOverlayScreen)) return;

        List<TwitchCommandLog.Entry> visible = TwitchCommandLog.getVisible();
        if (visible.isEmpty()) return;

        long now = System.currentTimeMillis();
        int lineH = 11;
        int x = 4;
        int scaledH = mc.getWindow().getGuiScaledHeight();
        // Rows end just above the hotbar
        int baseY = scaledH - 48 - visible.size() * lineH;

        for (int i = 0; i < visible.size(); i++) {
            TwitchCommandLog.Entry e = visible.get(i);
            // Age is wall-clock milliseconds since the entry's timestamp.
            long age = now - e.timestampMs();

            int userColor, cmdColor, bgColor;
            // Rows are bright under 5 s, dimmed from 5 to 6.5 s, and faintest after that.
            if (age < 5000) {
                userColor = 0xFFAA55FF;
                cmdColor  = 0xFFFFFFFF;
                bgColor   = 0x50000000;
            } else if (age < 6500) {
                userColor = 0xFF7744BB;
                cmdColor  = 0xFFAAAAAA;
                bgColor   = 0x30000000;
            } else {
                userColor = 0xFF443366;
                cmdColor  = 0xFF666666;
                bgColor   = 0x18000000;
            }

            int y = baseY + i * lineH;
            // Width covers the username, two spaces and the command, plus 4 pixels of padding.
            int rowW = mc.font.width(e.username() + "  " + e.cmd()) + 4;
            // Background starts 2 pixels left of the text and spans the 9-pixel text height plus
            // one pixel above.
            guiGraphics.fill(x - 2, y - 1, x + rowW, y + 9, bgColor);
            guiGraphics.drawString(mc.font, Component.literal(e.username()), x, y, userColor, true);
            // The command is drawn right after the username, so its x is offset by the username's
            // width.
            int uw = mc.font.width(e.username());
            guiGraphics.drawString(mc.font, Component.literal("  " + e.cmd()), x + uw, y, cmdColor, true);
        }
    }
}
