// Stand-in for Forge 1.20.1 (fluids): the fluid handler of a bucket's stack (FluidBucketWrapper), written from the mod's callers.
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.core.Direction;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/** One tank holding a bucket (1000 mB) of the bucket's fluid; drained whole, the stack becomes an empty bucket. */
public class FluidBucketWrapper implements IFluidHandlerItem, ICapabilityProvider {
    private final LazyOptional<IFluidHandlerItem> holder = LazyOptional.of(() -> this);
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() { return container; }

    @Override
    public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) {
        // Milk reads as empty here; Forge reports its milk fluid when that is enabled.
        return container.m_41720_() instanceof BucketItem bucket ? new FluidStack(bucket.getFluid(), 1000) : FluidStack.EMPTY;
    }

    // Only a single bucket, drained of a whole bucket of its own fluid.
    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < 1000) return FluidStack.EMPTY;
        FluidStack fluid = getFluidInTank(0);
        // Fluid identity only; Forge compares with isFluidEqual, which also checks tags.
        if (fluid.isEmpty() || fluid.getFluid() != resource.getFluid()) return FluidStack.EMPTY;
        if (action.execute()) this.container = new ItemStack(Items.f_42446_);
        return fluid;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return ForgeCapabilities.FLUID_HANDLER_ITEM.orEmpty(capability, holder);
    }
}
