package com.peldalin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Orologio a muro: la facing orienta il quadrante, il click destro alterna ora reale e ora di gioco.
 */
public class ClockBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<ClockBlock> CODEC = simpleCodec(ClockBlock::new);

    /** Indexed by ClockBlockEntity's mode, in the order of the renderer's two branches. */
    private static final String[] MODE_NAMES = {
        "§bOra reale §7(ora e data del PC)",
        "§aOra di gioco §7(giorno/notte del mondo)"
    };

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public ClockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the player's look direction, so the dial faces the player who placed it.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ClockBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // As with the viewer display, only the server switches the mode and the client just swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ClockBlockEntity clock) {
            clock.cycleMode();
            player.sendSystemMessage(Component.literal(
                "§d[Orologio] §eModalità → " + MODE_NAMES[clock.getMode()]));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
