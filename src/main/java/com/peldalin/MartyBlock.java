package com.peldalin;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Marty Block — premio degli eventi. Cliccandolo suona il suo jingle e si apre la pagina di Noemi.
 * Forza, luce e suono dei passi arrivano dalla registrazione in PeldaLin.
 */
public class MartyBlock extends Block {

    public MartyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            Client.openScreen();
        } else {
            // A null player sends the sound to everyone nearby, the clicking player included.
            level.playSound(null, pos, PeldaLin.MARTY_BLOCK_SOUND.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Loaded only when a client-side level calls it, so a dedicated server never loads the screen
     * classes this refers to.
     */
    private static final class Client {
        static void openScreen() {
            // No parent: closing the page returns to the game.
            Minecraft.getInstance().setScreen(new MartyScreen(null));
        }
    }
}
