/*
 * Shows a client-side recipe book with one page per gem type, paged by previous and next buttons
 * and closed by a third. The page field indexes the cached gem array; the buttons only change that
 * index, and render redraws the whole panel from it each frame. init and render both centre a W by
 * H panel on the current window, so buttons and text stay aligned. Each page shows the gem, the
 * mineral count that makes it, its effect without colour codes, and what it applies to.
 */
package com.peldalin;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Ricettario leggibile dal client: una pagina per gemma, con pulsanti di navigazione.
 */
@OnlyIn(Dist.CLIENT)
public class GemForgeBookScreen extends Screen {

    // ── Dimensioni ───────────────────────────────────────────────────────────
    private static final int W = 204;
    /**
     * Panel size in pixels; text wrapping uses W - 22, which is 182.
     */
    private static final int H = 244;

    // ── Colori ───────────────────────────────────────────────────────────────
    private static final int C_BG      = 0xFF1A1A1A;
    private static final int C_PANEL   = 0xFF252525;
    private static final int C_BORDER  = 0xFF4A3A6A;
    private static final int C_GOLD    = 0xFFFFCC44;
    private static final int C_TEXT    = 0xFFDDDDDD;
    private static final int C_DIM     = 0xFF888888;
    private static final int C_DIV     = 0xFF363636;
    private static final int C_EFFECT  = 0xFF88FFAA;

    /**
     * Enum order sets the page order; GemType has exactly eight constants, as the exhaustive
     * switch below requires, so pages run 0 to 7.
     */
    private static final GemType[] GEMS = GemType.values();

    // ── Stato ─────────────────────────────────────────────────────────────────
    private int page = 0;

    public GemForgeBookScreen() {
        super(Component.literal("Ricettario GemForge"));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No-op: render draws the flat translucent dim under the panel itself, and super.render
        // would call this again over the panel.
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Centres the panel: on a 480 by 270 window lx is 138 and ty is 13.
        int lx = (width  - W) / 2;
        int ty = (height - H) / 2;

        addRenderableWidget(Button.builder(Component.literal("◀"), btn -> {
            // Both buttons clamp, so page stays between 0 and GEMS.length - 1.
            if (page > 0) page--;
        }).bounds(lx + 8, ty + H - 26, 26, 20).build());

        addRenderableWidget(Button.builder(Component.literal("▶"), btn -> {
            if (page < GEMS.length - 1) page++;
        }).bounds(lx + W - 34, ty + H - 26, 26, 20).build());

        addRenderableWidget(Button.builder(Component.literal("✕"), btn -> onClose())
            .bounds(lx + W - 22, ty + 5, 16, 14).build());
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Translucent black over the whole screen, drawn first so the panel covers it.
        g.fill(0, 0, width, height, 0x88000000);

        int lx = (width  - W) / 2;
        int ty = (height - H) / 2;

        // ── Sfondo libro ──────────────────────────────────────────────────────
        g.fill(lx, ty, lx + W, ty + H, C_BG);
        drawBorder(g, lx, ty, W, H, C_BORDER);
        drawBorder(g, lx + 2, ty + 2, W - 4, H - 4, 0xFF3A2A5A);

        // ── Header ────────────────────────────────────────────────────────────
        g.fill(lx + 1, ty + 1, lx + W - 1, ty + 22, C_PANEL);
        g.fill(lx + 4, ty + 22, lx + W - 4, ty + 23, C_DIV);
        g.drawCenteredString(font, Component.translatable("gemforge.peldalin.book_title"), lx + W / 2, ty + 7, C_GOLD);

        // ── Indicatore pagina ─────────────────────────────────────────────────
        String pageStr = (page + 1) + " / " + GEMS.length;
        // Sits between the two navigation buttons; the first page reads "1 / 8".
        g.drawCenteredString(font, pageStr, lx + W / 2, ty + H - 20, C_DIM);

        // ── Contenuto per la gemma corrente ───────────────────────────────────
        GemType gem = GEMS[page];
        // cy is a running y cursor: each block draws at cy and then advances it, so the gem icon
        // is at ty+28, the name at ty+48 and the first divider at ty+62.
        int cy = ty + 28;

        // Usiamo renderItem per mostrare la gemma
        ItemStack gemStack = new ItemStack(PeldaLin.getGemItem(gem));
        g.renderItem(gemStack, lx + W / 2 - 8, cy);
        cy += 20;

        // Nome gemma
        g.drawCenteredString(font, Component.translatable("gem.peldalin.name_" + gem.getId()), lx + W / 2, cy, C_GOLD);
        cy += 14;

        // Divider
        g.fill(lx + 10, cy, lx + W - 10, cy + 1, C_DIV);
        cy += 6;

        // Sezione produzione
        g.drawString(font, Component.translatable("gemforge.peldalin.book_production"), lx + 10, cy, C_DIM, false);
        cy += 12;

        // Ingrediente: icona + testo
        ItemStack mineralStack = new ItemStack(gem.getMineral());
        // Icon drawn 2 pixels above cy and text 2 below, to line the 16-pixel icon up with the
        // text.
        g.renderItem(mineralStack, lx + 12, cy - 2);
        // The translation receives the required mineral count and the mineral's display name as
        // arguments.
        Component ingLine = Component.translatable("gemforge.peldalin.book_ingline", gem.getCount(), gem.getMineral().getDefaultInstance().getHoverName());
        g.drawString(font, ingLine, lx + 32, cy + 2, C_TEXT, false);
        cy += 20;

        // Divider
        g.fill(lx + 10, cy, lx + W - 10, cy + 1, C_DIV);
        cy += 6;

        // Sezione effetto
        g.drawString(font, Component.translatable("gemforge.peldalin.book_effect"), lx + 10, cy, C_DIM, false);
        cy += 12;

        // Effetto (wrap su più righe se necessario)
        String effectRaw = stripFormatting(gem.getEffectDescription());
        // Wrapped to 182 pixels; each resulting line advances cy by 11, so long effects push the
        // sections below further down.
        List<FormattedCharSequence> effectLines = font.split(Component.literal(effectRaw), W - 22);
        for (FormattedCharSequence line : effectLines) {
            g.drawString(font, line, lx + 12, cy, C_EFFECT, false);
            cy += 11;
        }
        cy += 5;

        // Divider
        g.fill(lx + 10, cy, lx + W - 10, cy + 1, C_DIV);
        cy += 6;

        // Sezione applicabilità
        g.drawString(font, Component.translatable("gemforge.peldalin.book_applicable"), lx + 10, cy, C_DIM, false);
        cy += 12;

        String applicable = getApplicableDescription(gem);
        List<FormattedCharSequence> appLines = font.split(Component.literal(applicable), W - 22);
        for (FormattedCharSequence line : appLines) {
            g.drawString(font, line, lx + 12, cy, C_TEXT, false);
            cy += 11;
        }

        // Called last so the buttons are drawn over the panel.
        super.render(g, mx, my, pt);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String getApplicableDescription(GemType gem) {
        // A switch expression with no default: adding a GemType constant fails to compile until it
        // gets a case here.
        String key = switch (gem) {
            case NERA, FERROSA -> "gemforge.peldalin.applicable_dmg";
            case DORATA, SMERALDINA -> "gemforge.peldalin.applicable_boots";
            case AZZURRA -> "gemforge.peldalin.applicable_digger";
            case RAME, ADAMANTINA, OSCURA -> "gemforge.peldalin.applicable_weapontool";
        };
        // Resolved to plain text so it can be wrapped like the effect description.
        return Component.translatable(key).getString();
    }

    /** Rimuove i codici colore Minecraft §X. */
    private static String stripFormatting(String s) {
        // Removes § plus one lowercase code character, then trims; "§aFire §lburst" becomes "Fire
        // burst", while uppercase codes such as §A are left.
        return s.replaceAll("§[0-9a-fk-or]", "").trim();
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Top and bottom rows span the full width; the two side columns skip the corner pixels
        // those rows already cover.
        g.fill(x,         y,     x + w,     y + 1,     color);
        g.fill(x,         y + h - 1, x + w, y + h,    color);
        g.fill(x,         y + 1, x + 1,     y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w,     y + h - 1, color);
    }
}
