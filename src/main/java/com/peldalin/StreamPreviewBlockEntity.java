package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity minimale per {@link StreamPreviewBlock}.
 *
 * Non memorizza dati: la facing è già nello {@link net.minecraft.world.level.block.state.BlockState}.
 * Serve solo come ancora per lo {@link StreamPreviewBlockEntityRenderer}.
 */
public class StreamPreviewBlockEntity extends BlockEntity {

    /**
     * The block entity type is looked up from the registry holder at construction, so it must
     * already be registered before any block of this kind is placed or loaded.
     */
    public StreamPreviewBlockEntity(BlockPos pos, BlockState state) {
        super(PeldaLin.STREAM_PREVIEW_BE_TYPE.get(), pos, state);
    }
}
