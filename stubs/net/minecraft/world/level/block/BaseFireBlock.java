// Stand-in for Minecraft 1.20.1 (the host): fire (BaseFireBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Here m_49245_ always gives plain fire, where the game gives soul fire above soul fire base
 * blocks.
 */
public class BaseFireBlock extends Block {

    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }

    public static BlockState m_49245_(BlockGetter level, BlockPos pos) { return Blocks.f_50083_.m_49966_(); }
}
