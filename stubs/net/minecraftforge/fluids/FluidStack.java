// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (in millibuckets) of one fluid. */
public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /** The fluid; null for EMPTY. */
    public Fluid getFluid() {
        // Forge's getFluid never gives null; an empty stack gives the empty fluid.
        return fluid;
    }

    /** None of no fluid or of the empty one. */
    public int getAmount() {
        return fluid == null || fluid == Fluids.f_76191_ ? 0 : amount;
    }

    public boolean isEmpty() {
        return getAmount() <= 0;
    }
}
