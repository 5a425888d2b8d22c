/*
 * Replaces the vanilla health-heart rendering on the in-game HUD with a simplified version. It
 * injects at the start of the heart-drawing routine and always cancels it, so only this code draws
 * hearts. It draws ten empty containers, then full or half hearts from the supplied health value.
 */
package com.peldalin.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class InGameHudHeartMixin {

    private static final ResourceLocation SPR_CONTAINER =
            ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation SPR_FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation SPR_HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/half");

    private static final int[] LAP_RGB = {
        0xFF2222, 0xFF8C00, 0xFFFF00, 0x55FF55, 0x55FFFF, 0xAA55FF
    };

    /**
     * Runs at the start of renderHearts; cancellable is required for the ci.cancel() call at the
     * end.
     */
    @Inject(method = "renderHearts", at = @At("HEAD"), cancellable = true)
    private void customRenderHealthBar(GuiGraphics guiGraphics, Player player,
                                       int x, int y, int lines, int regeneratingHeartIndex,
                                       float maxHealth, int lastHealth, int health, int absorption,
                                       boolean blinking, CallbackInfo ci) {
        // Rounds up so an odd max health still gets its last half heart, e.g. 19 health gives 10
        // hearts.
        int maxHearts = (int) Math.ceil(player.getMaxHealth() / 2.0f);

        // Always ten containers, whatever maxHearts is.
        for (int col = 0; col < 10; col++) {
            guiGraphics.blitSprite(SPR_CONTAINER, x + col * 8, y, 9, 9);
        }

        for (int i = 0; i < maxHearts; i++) {
            // Hearts past the tenth wrap onto the same ten columns at the same y.
            int col = i % 10;
            int hx  = x + col * 8;
            // For health 7 and i = 3, full needs 8 and fails, while half needs 7 and succeeds.
            boolean isFull = health >= (i + 1) * 2;
            boolean isHalf = !isFull && health >= i * 2 + 1;
            if (isFull) {
                guiGraphics.blitSprite(SPR_FULL, hx, y, 9, 9);
            } else if (isHalf) {
                guiGraphics.blitSprite(SPR_HALF, hx, y, 9, 9);
            }
        }

        // Skips the vanilla heart rendering entirely.
        ci.cancel();
    }
}
