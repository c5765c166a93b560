package com.veldeno.eternity.item;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Forge energy view of an Astral Regulator stack. It stores nothing: every value is derived
 * from {@link ItemAstralRegulator#energyPerTick} of the stack.
 */
public class RegulatorEnergy implements IEnergyStorage, ICapabilityProvider {
    private final ItemStack stack;
    /**
     * One LazyOptional is reused for every capability request.
     */
    private final LazyOptional<IEnergyStorage> holder = LazyOptional.of(() -> this);

    public RegulatorEnergy(ItemStack stack) {
        this.stack = stack;
    }

    /** Extraction-only: nothing feeds the regulator. */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Always 0, whether simulated or not.
        return 0;
    }

    /** Stateless: yields up to the current per-tick output, never below zero. */
    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Simulate is ignored, since nothing is drawn down. Example: output 50, maxExtract 80
        // gives 50; a negative output gives 0.
        return Math.max(0, Math.min(maxExtract, ItemAstralRegulator.energyPerTick(stack)));
    }

    @Override
    public int getEnergyStored() {
        return getMaxEnergyStored(); /* always reports full */
    }

    @Override
    public int getMaxEnergyStored() {
        // Reports 1000 ticks of output. The long product avoids int overflow: 5,000,000 per tick
        // gives 5e9, capped to 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, ItemAstralRegulator.energyPerTick(stack) * 1000L);
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return false;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing) {
        // Only the energy capability is answered, from any side or with no side.
        return ForgeCapabilities.ENERGY.orEmpty(capability, holder);
    }
}
