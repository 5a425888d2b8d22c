/*
 * Draws a block entity's display face each frame from the shared PeldaLin viewer count, online
 * flag and channel, so every such block shows the same stream data. render moves the pose onto the
 * block face given by FACING and scales it by the entity's display mode. It then hands the final
 * matrix to one of four draw methods, each of which places centred lines through drawCentered. The
 * pose is pushed and popped around all of this so the transforms never leak to other renderers.
 */
package com.peldalin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class ViewerCountBlockEntityRenderer implements BlockEntityRenderer<ViewerCountBlockEntity> {

    // Fattore di scala = 1 / SCALE: più piccolo → testo più grande
    private static final float SCALE_FULL     = 45f;
    private static final float SCALE_CHANNEL  = 14f;  // testo grande
    private static final float SCALE_VIEWERS  = 12f;  // testo grande
    private static final float SCALE_STATUS   = 10f;  // testo molto grande

    /**
     * No per-instance state is kept; the context is unused, and the font is fetched from the
     * client on each render.
     */
    public ViewerCountBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ViewerCountBlockEntity entity, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int combinedLight, int combinedOverlay) {

        BlockState state  = entity.getBlockState();
        Direction facing  = state.getValue(HorizontalDirectionalBlock.FACING);
        int mode          = entity.getDisplayMode();
        int count         = PeldaLin.twitchViewerCount;
        boolean online    = PeldaLin.twitchIsOnline;
        String channel    = PeldaLin.getChannel();

        Font font = Minecraft.getInstance().font;

        poseStack.pushPose();

        // Moving to the block centre first makes the later rotation turn about the middle of the
        // block.
        poseStack.translate(0.5, 0.5, 0.5);

        // Rotation about Y that points +Z toward the facing side; the default branch covers the
        // vertical directions, which this horizontal FACING property never holds.
        float yRot = switch (facing) {
            case SOUTH -> 0f;
            case NORTH -> 180f;
            case EAST  -> 90f;
            case WEST  -> -90f;
            default    -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot));
        // 0.502 puts the text just 0.002 block outside the face, so it does not fight the block's
        // own surface for depth.
        poseStack.translate(0, 0, 0.502);

        // Ruota di 180° attorno a Y (schiena → facciata) e poi 180° attorno a Z (specchia il testo verso il giocatore)
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180));

        // A smaller factor means bigger text: mode 0 uses 1/45 block per font unit, so its top
        // line at y -23 sits about 0.51 block from centre, while mode 3 uses 1/10.
        float fsScale = switch (mode) {
            case 1 -> SCALE_CHANNEL;
            case 2 -> SCALE_VIEWERS;
            case 3 -> SCALE_STATUS;
            default -> SCALE_FULL;
        };
        float s = 1.0f / fsScale;
        poseStack.scale(s, s, s);

        // Captured after every transform; the draw methods use only this matrix and never touch
        // poseStack.
        Matrix4f mx = poseStack.last().pose();

        switch (mode) {
            case 1 -> drawChannel (font, mx, bufferSource, combinedLight, channel);
            case 2 -> drawViewers (font, mx, bufferSource, combinedLight, count, online);
            case 3 -> drawStatus  (font, mx, bufferSource, combinedLight, online);
            default -> drawFull   (font, mx, bufferSource, combinedLight, count, online, channel);
        }

        poseStack.popPose();
    }

    // -----------------------------------------------------------------------
    // Modalità 0 — Completo: LIVE / numero viewers / canale
    // -----------------------------------------------------------------------
    private static void drawFull(Font font, Matrix4f mx, MultiBufferSource buf,
                                  int light, int count, boolean online, String channel) {
        if (online) {
            drawCentered(font, "● LIVE",       -23f, 0xFF44FF44, mx, buf, light);
            drawCentered(font, formatCount(count), -13f, 0xFFFFAA00, mx, buf, light);
            drawCentered(font, "viewers",        -3f, 0xFFBBBBBB, mx, buf, light);
        } else {
            drawCentered(font, "OFFLINE",         -8f, 0xFF666666, mx, buf, light);
        }
        if (channel != null && !channel.isEmpty()) {
            // Names over 14 characters keep their first 13 and gain an ellipsis, so a 20 character
            // name becomes 14 characters; mode 1 draws the full name.
            String ch = channel.length() > 14 ? channel.substring(0,13) + "…" : channel;
            drawCentered(font, "♫ " + ch, 9f, 0xFFAA55FF, mx, buf, light);
        }
    }

    // -----------------------------------------------------------------------
    // Modalità 1 — Canale: solo nome, testo grande, una riga centrata
    // -----------------------------------------------------------------------
    private static void drawChannel(Font font, Matrix4f mx, MultiBufferSource buf,
                                     int light, String channel) {
        // A null or empty channel shows a placeholder instead of a lone symbol.
        if (channel == null || channel.isEmpty()) {
            drawCentered(font, "§7(nessun canale)", -4f, 0xFF888888, mx, buf, light);
            return;
        }
        drawCentered(font, "♫ " + channel, -4f, 0xFFCC77FF, mx, buf, light);
    }

    // -----------------------------------------------------------------------
    // Modalità 2 — Viewer: solo numero + "viewers", testo grande
    // -----------------------------------------------------------------------
    private static void drawViewers(Font font, Matrix4f mx, MultiBufferSource buf,
                                     int light, int count, boolean online) {
        // When offline the count is hidden entirely and only OFFLINE is shown.
        if (online) {
            drawCentered(font, formatCount(count), -5f, 0xFFFFAA00, mx, buf, light);
            drawCentered(font, "viewers",             3f, 0xFF999999, mx, buf, light);
        } else {
            drawCentered(font, "OFFLINE",            -4f, 0xFF666666, mx, buf, light);
        }
    }

    // -----------------------------------------------------------------------
    // Modalità 3 — Stato: solo "LIVE" o "OFFLINE", molto grande
    // -----------------------------------------------------------------------
    private static void drawStatus(Font font, Matrix4f mx, MultiBufferSource buf,
                                    int light, boolean online) {
        if (online) {
            drawCentered(font, "● LIVE",    -4f, 0xFF44FF44, mx, buf, light);
        } else {
            drawCentered(font, "OFFLINE",   -4f, 0xFF555555, mx, buf, light);
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    private static void drawCentered(Font font, String text, float y, int color,
                                      Matrix4f mx, MultiBufferSource buf, int light) {
        // Half the width, negated, centres the string horizontally on the face's origin.
        float x = -font.width(text) / 2f;
        // No shadow, zero background colour and the block's packed light, so the text is lit like
        // the block it sits on.
        font.drawInBatch(text, x, y, color, false, mx, buf, Font.DisplayMode.NORMAL, 0, light);
    }

    private static String formatCount(int n) {
        // Examples: 1,234,567 gives 1.2M, 15,300 gives 15.3K and 999 stays 999; String.format uses
        // the default locale, so the decimal separator may differ.
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }
}
