// Stand-in for Minecraft 1.20.1 (the host): a dead bush (DeadBushBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Any soil passes, unlike Minecraft's dead bush.
 */
public class DeadBushBlock extends BushBlock {

    public DeadBushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
