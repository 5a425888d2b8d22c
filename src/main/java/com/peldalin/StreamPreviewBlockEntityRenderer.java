/*
 * Draws a 16:9 panel, one block wide, just outside one face of each preview block, turned to
 * follow the block's horizontal facing. When StreamPreviewManager reports a ready texture and
 * PeldaLin.twitchIsOnline is set, the panel is one textured quad that samples the manager's
 * dynamic texture. Otherwise the pose is scaled down and font text is drawn instead. All
 * transforms are pushed and popped inside render.
 */
package com.peldalin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Renderer per {@link StreamPreviewBlock}.
 *
 * Ogni blocco renderizza la thumbnail del canale Twitch sulla sua faccia,
 * occupando tutta la larghezza del blocco (da −0.5 a +0.5 in X nello spazio locale).
 *
 * Rapporto fisso 16:9: altezza = larghezza × 9/16 = 0.5625 blocchi.
 */
@OnlyIn(Dist.CLIENT)
public class StreamPreviewBlockEntityRenderer implements BlockEntityRenderer<StreamPreviewBlockEntity> {

    // ── Dimensioni schermo: 16:9 ──────────────────────────────────────────────
    private static final float IMG_W     = 1.0f;                     // larghezza: 1 blocco intero
    /**
     * 1.0 × 9 / 16 = 0.5625; the half-sizes below span the quad symmetrically around the centred
     * origin.
     */
    private static final float IMG_H     = IMG_W * 9f / 16f;        // altezza: 0.5625 blocchi
    private static final float HALF_W    = IMG_W * 0.5f;             // 0.5
    private static final float HALF_H    = IMG_H * 0.5f;             // 0.28125

    /** Scala testo offline: 1 unità Minecraft ≈ 20 pixel di font → 1/20 = 0.05 */
    private static final float SCALE_TEXT = 0.05f;

    public StreamPreviewBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(StreamPreviewBlockEntity blockEntity,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight,
                       int packedOverlay) {

        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        poseStack.pushPose();

        // ── Centra nel blocco e allinea alla facing ───────────────────────────
        poseStack.translate(0.5, 0.5, 0.5);

        // Each angle turns local +Z toward the front face: 180° maps +Z to north, -90° maps it to
        // west and 90° maps it to east; the default case keeps the south orientation.
        float yaw = switch (facing) {
            case SOUTH -> 0f;
            case WEST  -> -90f;
            case NORTH -> 180f;
            case EAST  -> 90f;
            default    -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        // ── Spingi appena fuori dalla faccia Z+ del blocco ────────────────────
        // 0.502 = leggermente oltre 0.5 per evitare z-fighting
        poseStack.translate(0, 0, 0.502);
        // Together these two half-turns equal a 180° turn about X, so X is kept, Y points down and
        // Z points back into the block. This matches the font's downward Y and the quad's v=0 on
        // its top edge.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180f));

        // Taken before any text scaling, so the quad is laid out in block units.
        Matrix4f mx = poseStack.last().pose();

        // ── Contenuto: thumbnail o testo offline ──────────────────────────────
        if (StreamPreviewManager.isReady() && PeldaLin.twitchIsOnline) {
            drawPreviewQuad(mx, bufferSource, packedLight);
        } else {
            // The scale of 0.05 makes 20 font units one block wide, so text drawn at y=-8 sits 0.4
            // block above the centre.
            poseStack.scale(SCALE_TEXT, SCALE_TEXT, SCALE_TEXT);
            Matrix4f mxText = poseStack.last().pose();
            drawOfflineOverlay(mxText, bufferSource, packedLight);
        }

        poseStack.popPose();
    }

    // ── Quad con la thumbnail ─────────────────────────────────────────────────

    private static void drawPreviewQuad(Matrix4f mx,
                                        MultiBufferSource bufferSource,
                                        int light) {
        // Bound to the fixed location from StreamPreviewManager, so each fetch that replaces the
        // pixels shows up here without a new render type.
        VertexConsumer vc = bufferSource.getBuffer(
                RenderType.text(StreamPreviewManager.getTextureLocation()));
        float xL = -HALF_W, xR = HALF_W;
        float yT = -HALF_H, yB = HALF_H;

        // The vertices go top-left, bottom-left, bottom-right, top-right, with matching UV
        // corners, so the whole image maps unflipped under the Y-down pose. White vertex colour
        // leaves the texels unchanged.
        vc.addVertex(mx, xL, yT, 0).setColor(255, 255, 255, 255).setUv(0, 0).setLight(light);
        vc.addVertex(mx, xL, yB, 0).setColor(255, 255, 255, 255).setUv(0, 1).setLight(light);
        vc.addVertex(mx, xR, yB, 0).setColor(255, 255, 255, 255).setUv(1, 1).setLight(light);
        vc.addVertex(mx, xR, yT, 0).setColor(255, 255, 255, 255).setUv(1, 0).setLight(light);
    }

    // ── Testo offline ─────────────────────────────────────────────────────────

    private static void drawOfflineOverlay(Matrix4f mx,
                                           MultiBufferSource buf,
                                           int light) {
        Font font = Minecraft.getInstance().font;

        // This branch is reached when the stream is online but the texture has not been registered
        // yet.
        if (PeldaLin.twitchIsOnline) {
            drawCentered(font, "⏳ Loading...", -4f, 0xFF888888, mx, buf, light);
        } else {
            drawCentered(font, "OFFLINE", -8f, 0xFF555555, mx, buf, light);
            String ch = PeldaLin.getChannel();
            // The channel line is skipped when the channel is unset or blank.
            if (ch != null && !ch.isEmpty()) {
                drawCentered(font, "♫ " + ch, 4f, 0xFF662299, mx, buf, light);
            }
        }
    }

    private static void drawCentered(Font font, String text,
                                     float y, int color,
                                     Matrix4f mx,
                                     MultiBufferSource buf,
                                     int light) {
        // An x of minus half the width centres the text on the origin; a 40-unit string starts at
        // -20. There is no shadow, and the background colour is 0.
        font.drawInBatch(text, -font.width(text) / 2f, y,
                color, false, mx, buf, Font.DisplayMode.NORMAL, 0, light);
    }
}
