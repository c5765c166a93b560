// Stand-in for Minecraft 1.20.1 (the host): a block facing one of the four horizontal directions (HorizontalDirectionalBlock); subclasses add FACING to their states, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Has no rotate or mirror handling, unlike Minecraft's version.
 */
public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty f_54117_ = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    public HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
}
