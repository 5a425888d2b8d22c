// Stand-in for the game's class (Minecraft 1.21.1): textures by id, kept in memory.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) { textures.put(id, texture); }

    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }
}
