// Stand-in for the game's class (Minecraft 1.21.1): the item form of a block; using it on a block places the block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        registerBlockItem(block, this);
    }

    public Block getBlock() { return block; }

    /** "block.peldalin.gem_forge_block": a block item is named like its block. */
    @Override public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id == null ? super.getDescriptionId() : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** Places the block next to the clicked face (or into the clicked spot if it is air) and uses up one item. */
    @Override public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext ctx = new BlockPlaceContext(context);
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(ctx);
        if (state == null || !ctx.getLevel().setBlock(ctx.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        ctx.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide());
    }
}
