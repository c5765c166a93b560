// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items. */
public interface IItemHandler {
    /**
     * Forge's interface also has insert, extract, limit and validity methods.
     */
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
