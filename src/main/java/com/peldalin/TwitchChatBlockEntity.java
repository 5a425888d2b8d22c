package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity minimale del display chat Twitch.
 *
 * Non memorizza dati: i messaggi arrivano da {@link TwitchChatStore} e la facing è nel
 * BlockState. Serve solo come ancora per il {@link TwitchChatBlockEntityRenderer}.
 */
public class TwitchChatBlockEntity extends BlockEntity {

    public TwitchChatBlockEntity(BlockPos pos, BlockState state) {
        super(PeldaLin.TWITCH_CHAT_BE_TYPE.get(), pos, state);
    }
}
