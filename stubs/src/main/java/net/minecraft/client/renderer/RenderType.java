// Stand-in for the game's class (Minecraft 1.21.1): a render type, reduced to its name and texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType text(ResourceLocation texture) { return new RenderType("text", texture); }

    public ResourceLocation texture() { return texture; }

    @Override public String toString() { return name + "(" + texture + ")"; }
}
