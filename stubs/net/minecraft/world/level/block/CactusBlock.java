// Stand-in for Minecraft 1.20.1 (the host): a cactus (CactusBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lacks Minecraft's cactus age property.
 */
public class CactusBlock extends Block {

    public CactusBlock(BlockBehaviour.Properties properties) { super(properties); }
}
