// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** The fluid handler of an item stack: the container may change (a bucket becomes empty). */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
