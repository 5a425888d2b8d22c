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
 * BlockEntity del display viewer: ricorda la modalità scelta col click destro.
 * La modalità viene salvata col blocco e mandata al client, che la legge nel renderer.
 */
public class ViewerCountBlockEntity extends BlockEntity {

    /** One mode per case of the renderer and per entry of ViewerCountBlock.MODE_NAMES. */
    private static final int MODES = 4;

    private int displayMode = 0;

    public ViewerCountBlockEntity(BlockPos pos, BlockState state) {
        super(PeldaLin.VIEWER_COUNT_BE_TYPE.get(), pos, state);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /** Passa alla modalità successiva (0 → 1 → 2 → 3 → 0). */
    public void cycleMode() {
        displayMode = (displayMode + 1) % MODES;
        setChanged();
        // Only the server cycles; the block update (flags 3, as everywhere in the mod) sends the
        // new mode to the clients, whose renderer would otherwise keep drawing the old one.
        if (getLevel() != null) getLevel().sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("DisplayMode", displayMode);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // floorMod keeps a damaged or edited value inside 0..3, so MODE_NAMES[mode] cannot throw.
        displayMode = Math.floorMod(tag.getInt("DisplayMode"), MODES);
    }

    // The chunk data and the update packet both carry this tag; the client reads it back through
    // loadAdditional.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DisplayMode", displayMode);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
