// Stand-in for Minecraft 1.20.1 (the host): a crop with an age (CropBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Soil is not limited to farmland here, unlike Minecraft's crop.
 */
public class CropBlock extends BushBlock {
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(f_52244_); }

    protected IntegerProperty ageProperty() { return f_52244_; }
    public int m_7419_() { return 7; }
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(ageProperty(), age); }
}
