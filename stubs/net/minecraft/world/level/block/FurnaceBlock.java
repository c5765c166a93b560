// Stand-in for Minecraft 1.20.1 (the host): a furnace (FurnaceBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class FurnaceBlock extends Block {
    public static final DirectionProperty f_48683_ = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    public FurnaceBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Has no lit property, unlike Minecraft's furnace.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(f_48683_); }
}
