// Stand-in for the game's class (Minecraft 1.21.1): a byte buffer with the game's extra read/write helpers.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** Packed into one long, as the game sends it. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
}
