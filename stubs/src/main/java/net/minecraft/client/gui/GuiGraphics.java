// Stand-in for the game's class (Minecraft 1.21.1): 2D drawing; records the text, images and items drawn instead of rendering.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    // One recorder for every drawing call (screens, HUD, block entities): the launcher prints and clears it.
    private static final List<Drawn> RECORDED = new ArrayList<>();

    /** Stand-in helper: one recorded line; text and items drawn on a screen also keep where they are (x, y, width, height). */
    public record Drawn(String line, int x, int y, int width, int height, int repeats) {
        public boolean placed() { return width > 0; }
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private String tint = "";

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Stand-in helper: adds one drawn line; an identical line right after it counts as a repeat. */
    public static void record(String line) { record(line, 0, 0, 0, 0); }

    /** Stand-in helper: a line drawn at a place on the screen (GUI coordinates, after the pose). */
    public static synchronized void record(String line, int x, int y, int width, int height) {
        if (line.isBlank()) return;
        int last = RECORDED.size() - 1;
        if (last >= 0 && RECORDED.get(last).line().equals(line) && width == 0) {
            Drawn d = RECORDED.get(last);
            RECORDED.set(last, new Drawn(line, d.x(), d.y(), d.width(), d.height(), d.repeats() + 1));
        } else {
            RECORDED.add(new Drawn(line, x, y, width, height, 1));
        }
    }

    /** Stand-in helper: everything drawn since the last call, one line each, then clears it. */
    public static List<String> takeRecorded() {
        return takeDrawn().stream().map(d -> d.line() + (d.repeats() > 1 ? " x" + d.repeats() : "")).toList();
    }

    /** Stand-in helper: as takeRecorded, with the place of each line that has one. */
    public static synchronized List<Drawn> takeDrawn() {
        List<Drawn> out = new ArrayList<>(RECORDED);
        RECORDED.clear();
        return out;
    }

    /** Stand-in helper: a texture id plus its size when a dynamic texture is registered under it. */
    public static String describeTexture(ResourceLocation id) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(id);
        if (tex instanceof DynamicTexture d && d.getPixels() != null) {
            return id + " (" + d.getPixels().getWidth() + "x" + d.getPixels().getHeight() + ")";
        }
        return id.toString();
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public void setColor(float r, float g, float b, float a) {
        boolean white = r == 1f && g == 1f && b == 1f;
        tint = white ? "" : String.format(" tint #%02X%02X%02X", (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) { scissors.push(new int[] {x1, y1, x2, y2}); }

    public void disableScissor() { scissors.poll(); }

    /**
     * Plain fills are panels and frames: nothing to read, so only one over the whole screen (a
     * backdrop, which hides what was drawn before it) is recorded.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (wholeScreen(x1, y1, x2, y2)) record(String.format("[fill] #%08X", color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        if (wholeScreen(x1, y1, x2, y2)) record(String.format("[fill] #%08X to #%08X", colorFrom, colorTo));
    }

    private boolean wholeScreen(int x1, int y1, int x2, int y2) {
        Vector3f from = at(x1, y1), to = at(x2, y2);
        return from.x() <= 0 && from.y() <= 0 && to.x() >= guiWidth() && to.y() >= guiHeight();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (inside(x, y)) {
            Vector3f p = at(x, y);
            record(Font.plain(text), (int) p.x(), (int) p.y(), Math.max(1, font.width(text)), font.lineHeight);
        }
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
        if (inside(x, y)) record("[image] " + describeTexture(texture) + tint);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        if (inside(x, y)) record("[sprite] " + sprite + tint);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty() || !inside(x, y)) return;
        Vector3f p = at(x, y);
        record("[item] " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount(), (int) p.x(), (int) p.y(), 16, 16);
    }

    private Vector3f at(int x, int y) { return pose.last().pose().transformPosition(x, y, 0, new Vector3f()); }

    // Text and images outside the innermost scissor box are clipped away, as the game would.
    private boolean inside(int x, int y) {
        int[] box = scissors.peek();
        if (box == null) return true;
        Vector3f p = at(x, y);
        return p.x() >= box[0] && p.x() < box[2] && p.y() >= box[1] && p.y() < box[3];
    }
}
