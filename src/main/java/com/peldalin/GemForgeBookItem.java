package com.peldalin;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Ricettario della forgia: usandolo si apre {@link GemForgeBookScreen} sul client.
 */
public class GemForgeBookItem extends Item {

    public GemForgeBookItem() {
        // A book is read, not spent, so one per slot is enough.
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) Client.openScreen();
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }

    /**
     * Loaded only when a client-side level calls it, so a dedicated server never loads the screen
     * class.
     */
    private static final class Client {
        static void openScreen() {
            Minecraft.getInstance().setScreen(new GemForgeBookScreen());
        }
    }
}
