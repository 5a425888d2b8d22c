package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity dell'orologio: ricorda se mostrare l'ora reale (0) o l'ora di gioco (1).
 * La modalità viene salvata col blocco e mandata al client, che la legge nel renderer.
 */
public class ClockBlockEntity extends BlockEntity {

    private int mode = 0;

    public ClockBlockEntity(BlockPos pos, BlockState state) {
        super(PeldaLin.CLOCK_BE_TYPE.get(), pos, state);
    }

    public int getMode() {
        return mode;
    }

    /** Alterna ora reale e ora di gioco. */
    public void cycleMode() {
        mode = 1 - mode;
        setChanged();
        // Same as the viewer display: the block update carries the new mode to the renderer.
        if (getLevel() != null) getLevel().sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Mode", mode);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Any value but 1 reads as real time, so cycleMode always stays within 0 and 1.
        mode = tag.getInt("Mode") == 1 ? 1 : 0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Mode", mode);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
