/*
 * Shows a full-screen scrolling message: an optional photo loaded from the config folder, then
 * wrapped paragraphs and three large centred lines, with a scroll bar that can be clicked and
 * dragged. render measures the content height once, clamps scrollOffset into range and draws
 * everything shifted up by that offset. The wheel and drag handlers only change scrollOffset, so
 * the next frame repositions the content. The texture and its size are static, so all instances
 * share one registered image. Closing returns to the screen that opened this one.
 */
package com.peldalin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Schermo bonus.
 * Testo scorrevole + foto centrata + barra di scroll cliccabile e trascinabile.
 */
public class MartyScreen extends Screen {

    /**
     * An empty string adds one blank line of height instead of wrapped text; renderContent and
     * measureContentH both depend on this rule.
     */
    private static final String[] PARAGRAPHS = {
        "Ciao Noemi ♥  Te lo scrivo in una mod perché si. perché è speciale e perché penso sia raro che un cretino come me faccia una cosa del genere xD",
        "Dunque ti ho conosciuta in un periodo un po brutto, dove tutto andava male..... Dove tutto era triste.... Sei arrivata così dal nulla ma ci hai messo 5 minuti a riempirmi il cuore... Da quel che poteva essere una delle tante live che apro e poi chiudo è diventata una di quelle che apro e non vorrei mai chiudere. Sei la mia compagnia, il mio sottofondo, la mia distrazione, la mia forza, il mio sorriso.... Ma soprattutto sei una cara amica per me.",
        "Mi hai fatto passare pomeriggi/serate tranquille ogni volta che ne avevo bisogno... ogni volta che ero giù riuscivi sempre a sapere cosa dirmi e anche se ho millemila difetti tu mi vuoi bene lo stesso.",
        "Ti ringrazio di cuore perché se prima sentivo freddo ora sono piu al calduccio.",
        "Ti ringrazio perché le piccole cose che fai contano davvero.",
        "E soprattutto ti ringrazio perché se ho ancora la forza di riderre è merito tuo.",
        "",
        "Perciò."
    };

    private static final String BIG1 = "GRAZIE MILLE.";
    private static final String BIG2 = "TI VOGLIO BENE!";
    private static final String BIG3 = "-Kiro";

    /**
     * scrollOffset is in screen pixels and is clamped to 0..maxScroll on every frame and every
     * scroll or drag; a totalContentH of 0 means the content has not been measured yet.
     */
    private int scrollOffset = 0;
    private int totalContentH = 0;

    // Drag della barra di scroll
    private boolean draggingBar = false;
    /**
     * Mouse Y and offset captured when the bar is pressed; each drag event is measured from these,
     * not from the previous event.
     */
    private double dragStartY = 0;
    private int dragStartOff = 0;

    private final Screen parent;

    /**
     * Static, so after a successful load the image is read and registered only once; it stays null
     * if the file is missing or unreadable, and the screen then simply has no photo.
     */
    private static ResourceLocation martyTexture = null;
    private static int martyTexWidth = 0;
    private static int martyTexHeight = 0;

    public MartyScreen(Screen parent) {
        super(Component.literal("Noemi ♥"));
        this.parent = parent;
    }

    @Override protected void init() {
        // Resetting totalContentH forces the next render to measure again with the current width
        // and height.
        loadTexture();
        scrollOffset = 0;
        totalContentH = 0;
    }

    private static void loadTexture() {
        if (martyTexture != null) return;
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("PeldaLin");
            // The folder is created even when the image is absent, and a missing file only logs a
            // warning; because martyTexture stays null, the next init tries again.
            Files.createDirectories(dir);
            Path file = dir.resolve("noemi.png");
            if (!Files.exists(file)) { PeldaLin.LOGGER.warn("[PeldaLin] noemi.png non trovata in: {}", file.toAbsolutePath()); return; }
            try (InputStream is = Files.newInputStream(file)) {
                NativeImage img = NativeImage.read(is);
                // The size is kept before the image is handed to DynamicTexture; the scale and
                // blit calls need it.
                martyTexWidth = img.getWidth(); martyTexHeight = img.getHeight();
                DynamicTexture tex = new DynamicTexture(img);
                martyTexture = ResourceLocation.fromNamespaceAndPath("peldalin", "noemi_photo");
                Minecraft.getInstance().getTextureManager().register(martyTexture, tex);
            }
        } catch (Exception e) { PeldaLin.LOGGER.error("[PeldaLin] Errore noemi.png: {}", e.getMessage()); }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The parent's background goes first, so it cannot cover what follows.
        super.render(guiGraphics, mouseX, mouseY, delta);

        // Sfondo
        guiGraphics.fill(0, 0, width, height, 0xFF0D0D0D);

        final int SCROLLBAR_W = 6;
        final int PADDING     = 8;
        // Leaves room for margins and the bar, capped at 500; for width 400, 400-60-6-4 = 330, so
        // contentX = (400-330)/2 = 35.
        int contentW = Math.min(width - 60 - SCROLLBAR_W - 4, 500);
        int contentX = (width - contentW) / 2;
        Font font = this.font;

        // Misura altezza contenuto (una volta sola)
        if (totalContentH == 0) totalContentH = measureContentH(font, contentW);
        // 16 is the 8-pixel margin at the top plus 8 at the bottom; for content 600 high on a 240
        // screen, maxScroll = 600-240+16 = 376.
        int maxScroll = Math.max(0, totalContentH - height + 16);
        scrollOffset  = Math.max(0, Math.min(scrollOffset, maxScroll));

        // ── Contenuto scrollabile ──
        guiGraphics.enableScissor(0, 0, width, height);
        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        // Shifting the whole pose up lets renderContent lay out from y = PADDING without knowing
        // about scrolling.
        pose.translate(0, -scrollOffset, 0);
        renderContent(guiGraphics, font, contentX, contentW, PADDING);
        pose.popPose();
        guiGraphics.disableScissor();

        // ── Barra di scroll ──
        if (maxScroll > 0) {
            int barX = width - SCROLLBAR_W - 2;
            int trackH = height - 16;
            // The thumb is proportional to the visible share, at least 20 px; with height 240 and
            // content 600, trackH = 224 and barH = 224*240/600 = 89.
            int barH   = Math.max(20, trackH * height / totalContentH);
            // Long arithmetic guards the product; at offset 188 of 376, barY = 8 + 135*188/376 = 8
            // + 67 = 75.
            int barY   = 8 + (int)((long)(trackH - barH) * scrollOffset / maxScroll);
            // Track
            guiGraphics.fill(barX, 8, barX + SCROLLBAR_W, 8 + trackH, 0x55FFFFFF);
            // Thumb
            boolean hovered = mouseX >= barX && mouseX <= barX + SCROLLBAR_W
                           && mouseY >= barY && mouseY <= barY + barH;
            int thumbColor = draggingBar ? 0xFFFFFFFF : (hovered ? 0xFFFFFFFF : 0xFFAAAAAA);
            guiGraphics.fill(barX, barY, barX + SCROLLBAR_W, barY + barH, thumbColor);
        }
    }

    private void renderContent(GuiGraphics guiGraphics, Font font, int contentX, int contentW, int pad) {
        int y = pad;
        // Foto
        if (martyTexture != null && martyTexWidth > 0 && martyTexHeight > 0) {
            // The photo fits within half the content width and 38% of the screen height, keeping
            // its aspect ratio; with contentW 330 and height 240, a 512x512 image uses scale
            // 91/512 and is drawn about 91 px square.
            int maxImgW = contentW / 2, maxImgH = height * 38 / 100;
            float scale = Math.min((float) maxImgW / martyTexWidth, (float) maxImgH / martyTexHeight);
            int drawW = (int)(martyTexWidth * scale), drawH = (int)(martyTexHeight * scale);
            int imgX = (width - drawW) / 2;
            PoseStack pose = guiGraphics.pose();
            // Scaling the pose lets blit draw the full texture at its native size while it appears
            // at drawW by drawH.
            pose.pushPose(); pose.translate(imgX, y, 0); pose.scale(scale, scale, 1f);
            guiGraphics.blit(martyTexture, 0, 0, 0, 0, martyTexWidth, martyTexHeight, martyTexWidth, martyTexHeight);
            pose.popPose();
            y += drawH + 12;
        }
        // Paragrafi
        int bodyColor = 0xFFEEDDCC;
        for (String para : PARAGRAPHS) {
            if (para.isEmpty()) { y += font.lineHeight; continue; }
            // Each wrapped line takes lineHeight+1 px, and each paragraph ends with a 4 px gap.
            for (var line : font.split(Component.literal(para), contentW)) {
                guiGraphics.drawString(font, line, contentX, y, bodyColor, true);
                y += font.lineHeight + 1;
            }
            y += 4;
        }
        y += font.lineHeight + 4;
        // At 2x scale each big line takes twice lineHeight, plus 4 px of spacing.
        drawBigCentered(guiGraphics, font, BIG1, width, y, 0xFFFFD700, 2.0f); y += font.lineHeight * 2 + 4;
        drawBigCentered(guiGraphics, font, BIG2, width, y, 0xFFFF6EB4, 2.0f); y += font.lineHeight * 2 + 4;
        drawBigCentered(guiGraphics, font, BIG3, width, y, 0xFFFFFFFF, 2.0f);
    }

    /**
     * Must follow renderContent step for step, starting at the same 8 px padding and ending with
     * an extra 8 px below the last line; if either changes alone, maxScroll will cut content off
     * or overshoot.
     */
    private int measureContentH(Font font, int contentW) {
        int h = 8;
        if (martyTexture != null && martyTexWidth > 0 && martyTexHeight > 0) {
            int maxImgW = contentW / 2, maxImgH = height * 38 / 100;
            float scale = Math.min((float) maxImgW / martyTexWidth, (float) maxImgH / martyTexHeight);
            h += (int)(martyTexHeight * scale) + 12;
        }
        for (String para : PARAGRAPHS) {
            if (para.isEmpty()) { h += font.lineHeight; continue; }
            h += font.split(Component.literal(para), contentW).size() * (font.lineHeight + 1) + 4;
        }
        h += font.lineHeight + 4;
        h += font.lineHeight * 2 + 4;
        h += font.lineHeight * 2 + 4;
        h += font.lineHeight * 2 + 8;
        return h;
    }

    private static void drawBigCentered(GuiGraphics guiGraphics, Font font, String text,
                                         int screenW, int y, int color, float scale) {
        // The width is scaled before centring because the text is drawn scaled from the translated
        // origin; text 60 wide at 2x gives 120, so on a 400-wide screen x = 140.
        int textW = (int)(font.width(text) * scale);
        int x = (screenW - textW) / 2;
        PoseStack pose = guiGraphics.pose();
        pose.pushPose(); pose.translate(x, y, 0); pose.scale(scale, scale, 1f);
        guiGraphics.drawString(font, text, 0, 0, color, true);
        pose.popPose();
    }

    // ── Scroll con rotella ──
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        int maxScroll = Math.max(0, totalContentH - height + 16);
        // One wheel notch (vAmt 1) moves 15 px toward the top, and the result is clamped to
        // 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(vAmt * 15)));
        return true;
    }

    // ── Drag della barra di scroll ──
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            final int SCROLLBAR_W = 6;
            int barX = width - SCROLLBAR_W - 2;
            // Only the column is tested, not mouseY, so a left click anywhere in the bar's column
            // starts a drag from the current offset.
            if (mouseX >= barX && mouseX <= barX + SCROLLBAR_W) {
                draggingBar = true; dragStartY = mouseY; dragStartOff = scrollOffset; return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dX, double dY) {
        if (draggingBar) {
            int maxScroll = Math.max(0, totalContentH - height + 16);
            int trackH = height - 16;
            double ratio = (mouseY - dragStartY) / trackH;
            // Movement is taken as a fraction of the track and applied to the whole content
            // height; dragging 56 px on a 224 px track gives ratio 0.25, adding 150 px to a 600 px
            // content.
            scrollOffset = Math.max(0, Math.min(maxScroll, (int)(dragStartOff + ratio * totalContentH)));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dX, dY);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends the drag.
        draggingBar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Returns to the screen that opened this one instead of leaving the menus.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
}
