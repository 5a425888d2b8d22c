// Stand-in for the game's class (Minecraft 1.21.1): a block-state property holding a facing direction.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Direction... values) {
        super(name, Direction.class, Arrays.asList(values));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }

    /** The four horizontal facings, as HorizontalDirectionalBlock and chests use. */
    public static DirectionProperty horizontal(String name) {
        return create(name, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    }
}
