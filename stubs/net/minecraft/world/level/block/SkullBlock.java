// Stand-in for Minecraft 1.20.1 (the host): a skull on the ground (SkullBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SkullBlock extends Block {
    public static final IntegerProperty f_56314_ = IntegerProperty.m_61631_("rotation", 0, 15);

    /**
     * Takes no skull type, unlike Minecraft's constructor.
     */
    public SkullBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(f_56314_); }
}
