// Stand-in for Minecraft 1.20.1 (the host): beetroots (BeetrootBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Gives beetroots their own age property, 0 to 3, with 3 as the grown age.
 */
public class BeetrootBlock extends CropBlock {
    public static final IntegerProperty f_49657_ = IntegerProperty.m_61631_("age", 0, 3);

    public BeetrootBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_49657_); }

    @Override protected IntegerProperty ageProperty() { return f_49657_; }
    @Override public int m_7419_() { return 3; }
}
