/*
 * Draws the clock text on one face of each clock block, showing either the real local time and
 * date or the in-game time of day, as chosen by the block entity's mode. render builds a single
 * transform from the block's FACING so the text lands just outside that face at 1/22 block per
 * font unit. It then passes the resulting matrix to drawRealTime or drawGameTime. Both modes lay
 * out their lines around x = 0, which after the transform is the middle of the face, and read the
 * clock again on every frame.
 */
package com.peldalin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.Locale;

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

/**
 * Renderer per {@link ClockBlockEntity}.
 *
 * <p>Usa {@code HorizontalDirectionalBlock.FACING} del BlockState per orientare
 * il testo sul lato corretto dell'orologio a muro.
 *
 * <p>Layout (in unità di blocco, dopo scala 1/22):
 * <ul>
 *   <li>Orario HH:MM — il separatore pulsa ogni 500ms</li>
 *   <li>":SS  LUN 07/04" — secondi + giorno + data, sotto</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class ClockBlockEntityRenderer implements BlockEntityRenderer<ClockBlockEntity> {

    // ── Scala world-space ─────────────────────────────────────────────────────
    private static final float SCALE = 1f / 22f;

    // ── Colori ────────────────────────────────────────────────────────────────
    private static final int COL_TIME_REAL   = 0xFF00CCFF;
    /**
     * Colour paired with the blank separator during the off half-second.
     */
    private static final int COL_TIME_DIM    = 0xFF4499BB;
    private static final int COL_SEC_DATE    = 0xFF556677;
    private static final int COL_DAY_LABEL   = 0xFFFFAA00;
    private static final int COL_NIGHT_LABEL = 0xFF8899CC;
    private static final int COL_TIME_MC     = 0xFFDDEEFF;
    private static final int COL_DAY_COUNT   = 0xFF556677;

    /**
     * Keeps no state; the font is fetched from Minecraft on every render call.
     */
    public ClockBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(ClockBlockEntity entity, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int combinedLight, int combinedOverlay) {

        // Legge la direzione FACING dal BlockState
        BlockState state = entity.getBlockState();
        // The block state must have FACING, since getValue throws if the property is absent.
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        // Every transform below is undone by the matching popPose, so the caller's stack is left
        // as it was.
        poseStack.pushPose();

        // Centro del blocco
        poseStack.translate(0.5, 0.5, 0.5);

        // Ruota per allineare il testo al lato della faccia
        float yaw = switch (facing) {
            // Yaw per face is NORTH 180, EAST 90 and WEST -90; SOUTH, and any other value, keeps
            // 0.
            case NORTH -> 180f;
            case EAST  ->  90f;
            case WEST  -> -90f;
            default    ->   0f;   // SOUTH
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        // Porta il piano di scrittura leggermente fuori dal modello 3D
        // Spostamento di +Z applicato prima della rotazione testo → sempre verso l'esterno
        poseStack.translate(0, 0, 0.502);

        // Testo non specchiato: ruota 180° su Y
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));

        // Flip verticale: senza questo il testo appare capovolto.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180f));

        // After scaling, one font unit is 1/22 of a block, so a line at the standard 9-unit font
        // height is about 0.41 block tall.
        poseStack.scale(SCALE, SCALE, SCALE);

        // The matrix is taken after all transforms, so every drawInBatch call below inherits
        // position, rotation and scale.
        Matrix4f mx = poseStack.last().pose();
        Font font   = Minecraft.getInstance().font;

        // Mode 0 shows real time; any other value shows game time.
        if (entity.getMode() == 0) {
            drawRealTime(font, mx, bufferSource, combinedLight);
        } else {
            drawGameTime(font, mx, bufferSource, combinedLight);
        }

        poseStack.popPose();
    }

    // ── Modalità: tempo reale ─────────────────────────────────────────────────
    private static void drawRealTime(Font font, Matrix4f mx,
                                     MultiBufferSource buf, int light) {
        LocalTime now   = LocalTime.now();
        LocalDate date  = LocalDate.now();

        int h = now.getHour();
        int m = now.getMinute();
        int s = now.getSecond();

        // Separatore lampeggiante: ON per 500ms, OFF per 500ms
        boolean colonOn = (System.currentTimeMillis() / 500) % 2 == 0;
        // Example: at 1250 ms since the epoch, 1250 / 500 is 2, which is even, so the colon is on;
        // at 1700 ms the quotient is 3 and a blank is drawn.
        String  sep     = colonOn ? ":" : " ";
        int     colSep  = colonOn ? COL_TIME_REAL : COL_TIME_DIM;

        // ── Colore per-carattere: separatore diverso dal resto ──
        // Calcoliamo l'offset X di ogni parte dall'inizio
        String hh = String.format("%02d", h);
        String mm = String.format("%02d", m);
        float hhW  = font.width(hh);
        float sepW = font.width(sep);
        float mmW  = font.width(mm);
        float totalW = hhW + sepW + mmW;
        // The three pieces are centred as one run: with widths 11, 2 and 11, totalW is 24, so the
        // hours start at -12, the separator at -1 and the minutes at 1.
        float startX = -totalW / 2f;

        // Three separate draws let the separator take its own colour while the digits keep the
        // bright one.
        font.drawInBatch(hh,  startX,             -10f, COL_TIME_REAL, false, mx, buf, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(sep, startX + hhW,        -10f, colSep,        false, mx, buf, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(mm,  startX + hhW + sepW, -10f, COL_TIME_REAL, false, mx, buf, Font.DisplayMode.NORMAL, 0, light);

        // The short day name always comes from the Italian locale and is upper-cased, whatever the
        // game language.
        String dayAbbr = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ITALIAN).toUpperCase(Locale.ITALIAN);
        // Seconds, day name and day/month share the second line; for example, 5 seconds on 7 April
        // gives a line that starts with :05 and ends with 07/04.
        String sub = String.format(":%02d  %s %02d/%02d", s, dayAbbr, date.getDayOfMonth(), date.getMonthValue());
        drawCentered(font, sub, 2f, COL_SEC_DATE, mx, buf, light);
    }

    // ── Modalità: tempo MC ────────────────────────────────────────────────────
    private static void drawGameTime(Font font, Matrix4f mx,
                                     MultiBufferSource buf, int light) {

        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded there is no game time to read, so a grey placeholder is
        // drawn instead.
        if (mc.level == null) {
            drawCentered(font, "§7(no world)", -4f, 0xFF666666, mx, buf, light);
            return;
        }

        // A day is 24000 ticks and dayCount starts at 1, so a day time of 30000 gives tick 6000 of
        // day 2.
        long dayTicks = mc.level.getDayTime() % 24000L;
        long dayCount = mc.level.getDayTime() / 24000L + 1L;

        // Tick 0 maps to 06:00; tick 13500 gives hour (13 + 6) % 24 = 19 and minute 500 * 60 /
        // 1000 = 30, which is 19:30, and tick 18000 wraps to 00:00.
        int gameHour = (int) ((dayTicks / 1000L + 6L) % 24L);
        int gameMin  = (int) ((dayTicks % 1000L) * 60L / 1000L);

        // Checked in order, ticks 11000–13999 and 22000–23999 get the orange twilight label,
        // 0–10999 the day label, and 14000–21999 the night label.
        boolean isDay  = dayTicks < 13000L || dayTicks >= 23000L;
        boolean isDusk = dayTicks >= 11000L && dayTicks < 14000L;
        boolean isDawn = dayTicks >= 22000L && dayTicks < 24000L;

        String phaseLabel; int phaseColor;
        if (isDawn || isDusk) { phaseLabel = "~ TRAMONTO ~"; phaseColor = 0xFFFF8844; }
        else if (isDay)        { phaseLabel = "GIORNO";         phaseColor = COL_DAY_LABEL;   }
        else                   { phaseLabel = "NOTTE";          phaseColor = COL_NIGHT_LABEL; }

        drawCentered(font, phaseLabel, -10f, phaseColor, mx, buf, light);

        String timeTxt = String.format("%02d:%02d", gameHour, gameMin);
        drawCentered(font, timeTxt, -1f, COL_TIME_MC, mx, buf, light);

        drawCentered(font, "Giorno " + dayCount, 8f, COL_DAY_COUNT, mx, buf, light);
    }

    // ── Helper ────────────────────────────────────────────────────────────────
    private static void drawCentered(Font font, String text, float y, int color,
                                     Matrix4f mx, MultiBufferSource buf, int light) {
        // Starting at minus half the text width centres the text on x = 0.
        font.drawInBatch(text, -font.width(text) / 2f, y, color,
            false, mx, buf, Font.DisplayMode.NORMAL, 0, light);
    }
}
