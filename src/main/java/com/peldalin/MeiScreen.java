/*
 * Shows a full-screen tribute page: an optional image read from config/PeldaLin/mei.png and
 * registered as a dynamic texture, then two wrapped paragraphs. The texture id and size are
 * static, so after one successful load later openings reuse it; while the file is missing, each
 * opening tries again. render stacks everything from a running y, so the image height pushes the
 * text down, and Escape returns to the screen that opened this one.
 */
package com.peldalin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Tribute screen for Mei, the author's cat. Renders an optional image followed
 * by a fixed text. The image is loaded with NativeImage + {@link DynamicTexture}.
 *
 * <p><b>Image:</b> put a png in the <code>config/PeldaLin/</code> folder with the
 * name <code>mei.png</code>. The image is scaled to fit the content column while
 * keeping its proportions. If the file is missing, only the text is shown.</p>
 */
public class MeiScreen extends Screen {

    /** Text always shown regardless of the image. */
    private static final String TRIBUTE =
            "Volevo condividere con te che hai cliccato questo bottone "
            + "l'amore della mia vita. Mei. Quando sentivo che tutto era perso "
            + "che non c'era più posto per me, che non volevo piu fare nulla ecc. "
            + "Lei è riuscita a salvarmi da un vuoto che sembrava incolmabile. "
            + "Oggi non c'è più. Ma nel mio cuore è ancora viva e non andrà mai via!";

    private static final String TRIBUTE2 ="Questo è il motivo per cui io amo i gatti, perché " +
            "più delle persone sanno capirti e se hai un cuore grande da donare loro sono pronti " +
            "a ricambiare. <3";

    private final Screen parent;

    /** Registered texture of the loaded image and its size. */
    private static ResourceLocation meiTexture = null;
    /**
     * Source image size in pixels; render draws the image only when both are above zero and the
     * texture is set.
     */
    private static int meiTexWidth = 0;
    private static int meiTexHeight = 0;

    public MeiScreen(Screen parent) {
        super(Component.literal("Mei ♥"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs on every opening and resize; loadTexture returns at once after the first
        // success.
        loadTexture();
    }

    /** Loads the configured image with NativeImage + DynamicTexture. */
    private static void loadTexture() {
        if (meiTexture != null) return;
        try {
            java.nio.file.Path meiDir = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("PeldaLin");
            // Creates the folder even when there is no image, so the player has a place to drop
            // it.
            java.nio.file.Files.createDirectories(meiDir);
            java.nio.file.Path meiFile = meiDir.resolve("mei.png");

            if (!java.nio.file.Files.exists(meiFile)) {
                PeldaLin.LOGGER.warn("[PeldaLin] Immagine Mei non trovata. Mettila in: {}", meiFile.toAbsolutePath());
                return;
            }

            // The stream is closed by try-with-resources; the decoded NativeImage is handed to the
            // DynamicTexture.
            try (java.io.InputStream is = java.nio.file.Files.newInputStream(meiFile)) {
                com.mojang.blaze3d.platform.NativeImage img = com.mojang.blaze3d.platform.NativeImage.read(is);
                meiTexWidth = img.getWidth();
                meiTexHeight = img.getHeight();

                DynamicTexture tex = new DynamicTexture(img);
                // Fixed id peldalin:mei_cat, which render passes to blit.
                meiTexture = ResourceLocation.fromNamespaceAndPath("peldalin", "mei_cat");
                Minecraft.getInstance().getTextureManager().register(meiTexture, tex);

                PeldaLin.LOGGER.info("[PeldaLin] Immagine Mei caricata ({}x{})", meiTexWidth, meiTexHeight);
            }
        } catch (Exception e) {
            // Errors are only logged; the page still opens and shows the text.
            PeldaLin.LOGGER.error("[PeldaLin] Errore caricamento immagine Mei: {}", e.getMessage());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Called before the custom drawing, so the parent's background cannot cover it.
        super.render(guiGraphics, mouseX, mouseY, delta);

        // Opaque background.
        guiGraphics.fill(0, 0, width, height, 0xFF0D0D0D);

        int screenW = this.width;
        // Column width is the screen width minus 30-pixel margins, capped at 500; a width of 427
        // gives 367 at x 30.
        int contentW = Math.min(screenW - 60, 500); // text/image column width
        int contentX = (screenW - contentW) / 2;

        int currentY = 12;

        // --- Image ---
        if (meiTexture != null && meiTexWidth > 0 && meiTexHeight > 0) {
            // The image may use 55% of the height left after reserving 90 pixels; a height of 240
            // gives 82.
            int maxImgH = (this.height - 90) * 55/100;
            int maxImgW = contentW;
            // The smaller ratio keeps the aspect and fits both limits; for example 1000x800 in
            // 367x82 gives scale 0.1025 and draws 102x82.
            float scale = Math.min((float) maxImgW / meiTexWidth, (float) maxImgH / meiTexHeight);
            int drawW = (int) (meiTexWidth * scale);
            int drawH = (int) (meiTexHeight * scale);
            int imgX = (screenW - drawW) / 2;

            // Draw the scaled image directly, without any border.
            com.mojang.blaze3d.vertex.PoseStack pose = guiGraphics.pose();
            pose.pushPose();
            // Translate, then scale, so blit can draw the whole texture at native size from 0,0
            // and land scaled at imgX, currentY.
            pose.translate(imgX, currentY, 0);
            pose.scale(scale, scale, 1f);

            guiGraphics.blit(meiTexture, 0, 0,
                    0f, 0f, meiTexWidth, meiTexHeight, meiTexWidth, meiTexHeight);

            // Restores the pose so the text is not scaled or shifted.
            pose.popPose();
            currentY += drawH + 10;
        }

        // --- First text ---
        net.minecraft.client.gui.Font font = this.font;
        for (net.minecraft.util.FormattedCharSequence line :
                font.split(Component.literal(TRIBUTE), contentW)) {
            guiGraphics.drawString(font, line, contentX, currentY, 0xFFFFFF, true);
            // One pixel of extra spacing per wrapped line.
            currentY += font.lineHeight + 1;
        }

        // Small spacing between the two blocks of text
        currentY += font.lineHeight;

        // Second text, wrapped to the content column.
        for (net.minecraft.util.FormattedCharSequence line :
                font.split(Component.literal(TRIBUTE2), contentW)) {
            guiGraphics.drawString(font, line, contentX, currentY, 0xFFEEAA, true); // warm tint
            currentY += font.lineHeight + 1;
        }
    }

    @Override
    public void onClose() {
        // Escape goes back to the opening screen instead of leaving the menus entirely.
        minecraft.setScreen(parent);
    }
}
