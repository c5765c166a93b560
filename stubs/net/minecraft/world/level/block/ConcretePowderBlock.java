// Stand-in for Minecraft 1.20.1 (the host): concrete powder (ConcretePowderBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Not a falling block, unlike Minecraft's.
 */
public class ConcretePowderBlock extends Block {

    public ConcretePowderBlock(BlockBehaviour.Properties properties) { super(properties); }
}
