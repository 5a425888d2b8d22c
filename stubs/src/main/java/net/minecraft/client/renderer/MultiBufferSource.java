// Stand-in for the game's interface (Minecraft 1.21.1): hands out vertex buffers per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Stand-in helper: a buffer source that records each textured quad batch as an image line. */
    static MultiBufferSource recorder() {
        return type -> {
            GuiGraphics.record("[image] " + GuiGraphics.describeTexture(type.texture()));
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setUv2(int u, int v) { return this; }
            };
        };
    }
}
