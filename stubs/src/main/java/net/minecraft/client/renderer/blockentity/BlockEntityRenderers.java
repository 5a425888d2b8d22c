// Stand-in for the game's class (Minecraft 1.21.1): the renderer registered for each block entity type, and one frame of a block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    /**
     * Stand-in helper: draws one frame of the block entity into the GuiGraphics recorder; false
     * when no renderer is registered for its type. The renderer is made once per type, as the game does.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> boolean render(T blockEntity) {
        BlockEntityRendererProvider<?> provider = PROVIDERS.get(blockEntity.getType());
        if (provider == null) return false;
        BlockEntityRenderer<T> renderer = (BlockEntityRenderer<T>) RENDERERS.computeIfAbsent(blockEntity.getType(),
                t -> provider.create(new BlockEntityRendererProvider.Context()));
        renderer.render(blockEntity, 0f, new PoseStack(), MultiBufferSource.recorder(), 0xF000F0, 0);
        return true;
    }
}
