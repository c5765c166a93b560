// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

public class FluidUtil {
    /** The fluid handler of a one-item copy of the stack. */
    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        // Asks the given stack itself; Forge's version asks a one-item copy.
        return itemStack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM);
    }

    /** The fluid in the stack: its handler's first tank, if not empty. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.m_41619_()) return Optional.empty();
        ItemStack copy = container.m_41777_();
        copy.m_41764_(1);
        return getFluidHandler(copy).map(handler -> handler.getTanks() > 0 ? handler.getFluidInTank(0) : FluidStack.EMPTY)
                .filter(fluid -> !fluid.isEmpty());
    }
}
