// Stand-in for the game's class (Minecraft 1.21.1): a block together with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values,
                      Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
        super(owner, values, table);
    }
}
