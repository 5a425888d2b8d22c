/*
 * Defines a horizontally facing block that carries a ViewerCountBlockEntity; placement turns its
 * front toward the placer, and a right-click on the server cycles the entity's display mode and
 * tells the player the new mode's name.
 */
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

public class ViewerCountBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<ViewerCountBlock> CODEC = simpleCodec(ViewerCountBlock::new);

    /**
     * Indexed by the entity's display mode, so entry i names mode i (0 full, 1 channel, 2 viewers,
     * 3 status, as in the renderer's switch); a mode outside 0..3 would make the lookup throw.
     */
    private static final String[] MODE_NAMES = {
        "§fCompleto §7(LIVE + viewer + canale)",
        "§d♫ Canale §7(solo nome, testo grande)",
        "§6👁 Viewer §7(solo contatore, testo grande)",
        "§aStato §7(solo LIVE / OFFLINE, testo grande)"
    };

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public ViewerCountBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING must be registered in createBlockStateDefinition for this setValue to work; SOUTH
        // is the default.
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
        // Uses the opposite of the direction the player looks, so a player facing north places a
        // block whose front faces south, toward them.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ViewerCountBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!level.isClientSide) {
            if (level.getBlockEntity(pos) instanceof ViewerCountBlockEntity vcbe) {
                vcbe.cycleMode();
                int mode = vcbe.getDisplayMode();
                player.sendSystemMessage(Component.literal(
                    "§d[Display] §eModalità → " + MODE_NAMES[mode]));
            }
        }
        // Reports success on both sides, while only the server changes the mode and sends the
        // message.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
