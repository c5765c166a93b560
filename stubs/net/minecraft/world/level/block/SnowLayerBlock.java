// Stand-in for Minecraft 1.20.1 (the host): layers of snow (SnowLayerBlock), a plain block with its state properties, written from the mod's callers.
// Each layer is two pixels deep, and a body sinks one layer in (a single layer stops nothing), as the game's snow.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = IntegerProperty.m_61631_("layers", 1, 8);

    public SnowLayerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(f_56581_); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return layers(state.m_61143_(f_56581_)); }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return layers(state.m_61143_(f_56581_) - 1); }

    private static VoxelShape layers(int layers) { return layers == 0 ? Shapes.m_83040_() : Block.m_49796_(0, 0, 0, 16, layers * 2, 16); }
}
