/*
 * Draws the chat feed from TwitchChatStore as text on the front of one or more adjacent chat
 * blocks with the same facing, treated as one panel. Each block entity's render first checks
 * whether it is the anchor (the top block at the end of its row) and returns otherwise, so the
 * text is drawn once per panel. The anchor counts the panel's width toward leftDir and its height
 * downward. It then sets a pose that maps font units onto the block face, wraps messages newest
 * first to fit the free lines, and draws them bottom-aligned under a header.
 */
package com.peldalin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * BER per il blocco TwitchChat.
 * Si estende su blocchi multipli: fino a 8 blocchi aggiuntivi in larghezza e 8 in altezza,
 * a partire dal blocco ancora (quello senza blocchi chat sopra né in direzione anchorOf(facing)).
 */
@OnlyIn(Dist.CLIENT)
public class TwitchChatBlockEntityRenderer implements BlockEntityRenderer<TwitchChatBlockEntity> {

    /**
     * Font units per block edge: the pose is scaled by 1/SCALE, so a one-block panel is 90 units
     * across and all text coordinates are multiples of it.
     */
    private static final float SCALE   = 90f;
    private static final float LINE_H  = 9f;
    private static final float MARGIN  = 2.5f; // margine del testo in unità scalate
    /**
     * These caps limit the panel to 9 by 9 blocks counting the anchor.
     */
    private static final int   MAX_W   = 8;    // max blocchi aggiuntivi in larghezza
    private static final int   MAX_H   = 8;    // max blocchi aggiuntivi in altezza
    private static final int   LIGHT   = 0xF000F0;

    public TwitchChatBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Espande il bounding box per includere l'area visiva del pannello,
     * così il frustum culling non scarta il BER quando il BlockPos è fuori vista.
     */
    @Override
    public AABB getRenderBoundingBox(TwitchChatBlockEntity be) {
        // Inflating by 9 blocks on every side covers the up to 8 extra blocks the panel can reach
        // from its anchor.
        return new AABB(be.getBlockPos()).inflate(9.0);
    }

    @Override
    public boolean shouldRenderOffScreen(TwitchChatBlockEntity be) {
        return true;
    }

    @Override
    public void render(TwitchChatBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {

        BlockState state  = be.getBlockState();
        Direction facing  = state.getValue(HorizontalDirectionalBlock.FACING);
        Level level       = be.getLevel();
        BlockPos pos      = be.getBlockPos();

        Direction anchor   = anchorOf(facing);   // lato in cui non deve esserci un altro blocco chat
        Direction leftDir  = anchor.getOpposite(); // il pannello si espande qui

        // ── Solo il blocco ancora renderizza ──────────────────────────────────────
        // Se c'è un blocco chat in direzione anchor nella stessa riga, non siamo l'ancora
        if (level != null) {
            // Only a chat block with the same facing counts, so blocks facing different ways next
            // to each other never merge into one panel.
            BlockState anchorSideState = level.getBlockState(pos.relative(anchor));
            if (anchorSideState.getBlock() == PeldaLin.TWITCH_CHAT_BLOCK.get()
                    && anchorSideState.getValue(HorizontalDirectionalBlock.FACING) == facing) return;
        }
        // Se c'è un blocco chat sopra, non siamo l'ancora (l'ancora è nella riga più in alto)
        if (level != null) {
            BlockState aboveState = level.getBlockState(pos.relative(Direction.UP));
            if (aboveState.getBlock() == PeldaLin.TWITCH_CHAT_BLOCK.get()
                    && aboveState.getValue(HorizontalDirectionalBlock.FACING) == facing) return;
        }

        // ── Larghezza totale ──────────────────────────────────────────────────────
        int panelW = 1;
        if (level != null) {
            // Counts contiguous same-facing chat blocks toward leftDir and stops at the first gap,
            // e.g. three in a row gives panelW 3; width is taken only from the anchor's row and
            // height only from its column.
            for (int i = 1; i <= MAX_W; i++) {
                BlockState ns = level.getBlockState(pos.relative(leftDir, i));
                if (ns.getBlock() == PeldaLin.TWITCH_CHAT_BLOCK.get()
                        && ns.getValue(HorizontalDirectionalBlock.FACING) == facing) panelW++;
                else break;
            }
        }

        // ── Altezza totale ────────────────────────────────────────────────────────
        int panelH = 1;
        if (level != null) {
            for (int i = 1; i <= MAX_H; i++) {
                BlockState ns = level.getBlockState(pos.relative(Direction.DOWN, i));
                if (ns.getBlock() == PeldaLin.TWITCH_CHAT_BLOCK.get()
                        && ns.getValue(HorizontalDirectionalBlock.FACING) == facing) panelH++;
                else break;
            }
        }

        // ── Render con MC Font batching (niente scissor, niente clipping) ────────
        Font font = Minecraft.getInstance().font;

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        // Turns the pose toward the facing; SOUTH uses the default 0.
        float yaw = switch (facing) {
            case NORTH -> 180f;
            case EAST  -> 90f;
            case WEST  -> -90f;
            default    -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Moves just past the face at 0.5 from the center so the text sits in front of the block
        // surface.
        poseStack.translate(0, 0, 0.502);
        // With the two half turns, font +x and downward +y land on the face upright and not
        // mirrored.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180f));
        poseStack.scale(1f / SCALE, 1f / SCALE, 1f / SCALE);

        Matrix4f mx = poseStack.last().pose();

        // Area testo: il pannello si estende a sinistra e in basso dal blocco ancora
        float sideM    = MARGIN;
        // Worked example with panelW 3 and panelH 1: textLeft -222.5, textRight 42.5, textW 265,
        // textTop -42.5, textBot 42.5.
        float textLeft  =  -(panelW - 0.5f) * SCALE + sideM;
        float textRight =   0.5f * SCALE - sideM;
        float textTop   =  -0.5f * SCALE + sideM;
        float textBot   =   (panelH - 0.5f) * SCALE - sideM;
        float textW     =   textRight - textLeft;

        // Intestazione
        font.drawInBatch("§d💬 §5Twitch Chat",
                textLeft, textTop, 0xFFCC88FF, false, mx, bufferSource,
                Font.DisplayMode.NORMAL, 0, LIGHT);

        // Zona messaggi: sotto l'intestazione (+1 px di gap) fino al fondo
        float yStart        = textTop + LINE_H + 1f;
        float yEnd          = textBot;
        // For one block, yStart is -32.5 and yEnd is 42.5, so 75 / 9 gives 8 lines.
        int availLines      = (int)((yEnd - yStart) / LINE_H);
        // The pose must be popped on every early return so the caller's stack stays balanced.
        if (availLines <= 0) {
            poseStack.popPose();
            return;
        }

        List<TwitchChatStore.ChatMessage> messages = TwitchChatStore.getAll();
        if (messages.isEmpty()) {
            // The placeholder goes on the bottom line, where the newest message would appear.
            font.drawInBatch("§d💬 §fin attesa di messaggi...",
                    textLeft, yEnd - LINE_H, 0xFFDDDDDD, false, mx, bufferSource,
                    Font.DisplayMode.NORMAL, 0, LIGHT);
            poseStack.popPose();
            return;
        }

        // Raccolta e wrapping dei messaggi, dai più recenti
        List<String> allLines = new ArrayList<>();
        // Messages and their wrapped lines are walked newest and last first, so when the line
        // budget runs out the oldest lines are the ones dropped; the reverse below restores
        // reading order.
        for (int i = messages.size() - 1; i >= 0 && allLines.size() < availLines; i--) {
            List<String> wrapped = wrapMessage(messages.get(i), font, textW);
            for (int j = wrapped.size() - 1; j >= 0 && allLines.size() < availLines; j--) {
                allLines.add(wrapped.get(j));
            }
        }
        Collections.reverse(allLines);

        // Righe allineate in basso
        float contentH = allLines.size() * LINE_H;
        // Bottom-aligned, e.g. three lines start at yEnd - 27 and end exactly at yEnd.
        float y = yEnd - contentH;

        for (String part : allLines) {
            font.drawInBatch(part,
                    textLeft, y, 0xFFFFFFFF, false, mx, bufferSource,
                    Font.DisplayMode.NORMAL, 0, LIGHT);
            y += LINE_H;
        }

        poseStack.popPose();
    }

    /** Restituisce la direzione "ancora" in base alla facing. */
    private static Direction anchorOf(Direction facing) {
        // Gives the facing turned counter-clockwise; the default branch only covers UP and DOWN,
        // which a horizontal FACING does not hold.
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case EAST  -> Direction.NORTH;
            case WEST  -> Direction.SOUTH;
            case SOUTH -> Direction.EAST;
            default    -> Direction.EAST;
        };
    }

    // ── Wrapping messaggio ────────────────────────────────────────────────────────

    private static List<String> wrapMessage(TwitchChatStore.ChatMessage msg, Font font, float maxWidth) {
        String prefix   = "§d" + msg.username() + "§7: §f";
        String contPfx  = "§8 · §f";
        String text     = msg.text();

        String full = prefix + text;
        // Fast path: the whole message fits on one line with its prefix.
        if (font.width(full) <= maxWidth) return List.of(full);

        List<String> result = new ArrayList<>();
        // Limit -1 keeps empty tokens; an empty token adds only a separator, so runs of spaces
        // inside a line are kept.
        String[] words = text.split(" ", -1);
        StringBuilder current = new StringBuilder();
        boolean isFirstLine = true;

        for (String word : words) {
            String pfx     = isFirstLine ? prefix : contPfx;
            String sep     = current.length() == 0 ? "" : " ";
            String candidate = current + sep + word;
            if (font.width(pfx + candidate) <= maxWidth) {
                current.append(sep).append(word);
            } else if (current.length() > 0) {
                // current may be one word carried down from the line before and wider than a
                // line on its own: it is cut as in the branch below.
                result.add(truncate(font, pfx + current, maxWidth));
                isFirstLine = false;
                current = new StringBuilder(word);
            } else {
                result.add(truncate(font, pfx + word, maxWidth));
                isFirstLine = false;
                current = new StringBuilder();
            }
        }

        if (current.length() > 0) {
            result.add(truncate(font, (isFirstLine ? prefix : contPfx) + current, maxWidth));
        } else if (result.isEmpty()) {
            result.add(prefix);
        }
        return result;
    }

    /** Tronca la stringa alla larghezza massima senza spezzare i codici colore §. */
    private static String truncate(Font font, String s, float maxWidth) {
        // Shrinks one character at a time, stepping back past a trailing § or a § plus its code so
        // no format marker is left open, e.g. "ab§c" drops to "ab"; returns the empty string if
        // nothing fits.
        if (font.width(s) <= maxWidth) return s;
        int len = s.length();
        while (len > 0) {
            if (len >= 1 && s.charAt(len - 1) == '§') { len--; continue; }
            if (len >= 2 && s.charAt(len - 2) == '§') { len -= 2; continue; }
            if (font.width(s.substring(0, len)) <= maxWidth) break;
            len--;
        }
        return s.substring(0, Math.max(0, len));
    }
}
