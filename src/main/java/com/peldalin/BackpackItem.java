package com.peldalin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Zaino: usandolo si apre il {@link BackpackMenu}. Il contenuto viaggia con lo stack stesso,
 * quindi lo zaino si può passare, buttare o mettere in una cassa senza perdere nulla.
 */
public class BackpackItem extends Item {

    public BackpackItem() {
        // One per slot: each backpack stack holds its own contents.
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack backpack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new BackpackMenu(id, inv, backpack), backpack.getHoverName()));
        }
        return InteractionResultHolder.success(backpack);
    }
}
