/*
 * Declares a block with strength 1.5 that needs the correct tool to drop, creates a
 * SpotifyJukeboxBlockEntity wherever it is placed, draws its normal model, and passes on
 * empty-handed right clicks.
 */
package com.peldalin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Spotify Jukebox — Blocco 3D nel mondo.
 * Il suo block entity fornisce il testo mostrato sopra il blocco.
 */
public class SpotifyJukeboxBlock extends BaseEntityBlock {

    /**
     * The codec ignores any decoded properties and builds a block with the fixed properties set in
     * the constructor.
     */
    public static final MapCodec<SpotifyJukeboxBlock> CODEC = simpleCodec(p -> new SpotifyJukeboxBlock());

    @Override
    public MapCodec<SpotifyJukeboxBlock> codec() { return CODEC; }

    public SpotifyJukeboxBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(1.5f)
                .requiresCorrectToolForDrops());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpotifyJukeboxBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the
        // block's model to draw.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
