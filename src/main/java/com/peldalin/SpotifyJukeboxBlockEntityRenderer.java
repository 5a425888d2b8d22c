package com.peldalin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Renderer 3D che disegna il testo del jukebox
 * direttamente sopra il SpotifyJukeboxBlock nel mondo.
 *
 * Il testo è ruotato per stare sempre fronte-camera (billboard) e aggiornato
 * ogni frame tramite la stringa restituita da SpotifyJukeboxBlockEntity.
 */
@OnlyIn(Dist.CLIENT)
public class SpotifyJukeboxBlockEntityRenderer
        implements BlockEntityRenderer<SpotifyJukeboxBlockEntity> {

    /**
     * The context is not needed because all state comes from the block entity on every frame.
     */
    public SpotifyJukeboxBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SpotifyJukeboxBlockEntity be, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {

        String rawText = be.getDisplayText();
        // getDisplayText never returns an empty string, so this check only guards against future
        // changes.
        if (rawText.isEmpty()) return;

        Minecraft mc   = Minecraft.getInstance();
        Font font      = mc.font;

        // Every transform below must be undone by the matching popPose, otherwise it leaks into
        // the other block entities rendered in the same frame.
        poseStack.pushPose();

        // Centro del blocco, 1.6 blocchi sopra la base
        poseStack.translate(0.5D, 1.6D, 0.5D);

        // Billboard: ruota il testo verso la camera
        poseStack.mulPose(mc.gameRenderer.getMainCamera().rotation());

        // Inverti l'asse Y per leggere correttamente il testo e riduci la scala
        float scale = 0.025F;
        // The camera rotation already turns the text toward the viewer, so only the negative Y
        // flips it, as font y grows downward; 0.025 makes a pixel of the font one fortieth of a
        // block.
        poseStack.scale(scale, -scale, scale);

        // Centra il testo orizzontalmente sull'origine
        Component comp = Component.literal(rawText);
        int textW      = font.width(comp);
        // Example: text 120 px wide gives x = -60, so it is centred on the block's axis.
        float x        = -textW / 2.0F;
        float y        = -(float) font.lineHeight / 2.0F;

        // Captured after every transform, so it includes translation, rotation and scale.
        Matrix4f matrix = poseStack.last().pose();

        // SEE_THROUGH: visibile anche attraverso i blocchi; colore nero semitrasparente come sfondo
        font.drawInBatch(
                comp,
                x, y,
                0xFFFFFFFF,                  // testo bianco pieno
                false,                       // no drop shadow
                matrix,
                bufferSource,
                Font.DisplayMode.SEE_THROUGH,
                0x55000000,                  // sfondo trasparente (nero al 33%)
                packedLight
        );

        poseStack.popPose();
    }

    /**
     * Mostra il testo fino a 64 blocchi di distanza.
     */
    @Override
    public int getViewDistance() { return 64; }
}
