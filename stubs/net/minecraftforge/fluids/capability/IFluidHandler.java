// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

/** Something that holds fluid. */
public interface IFluidHandler {
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    /**
     * Forge also declares fill, getTankCapacity, isFluidValid and drain by amount.
     */
    int getTanks();

    FluidStack getFluidInTank(int tank);

    /** Drains up to the given stack's amount of its fluid; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);
}
