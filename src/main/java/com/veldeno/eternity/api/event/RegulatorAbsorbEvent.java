package com.veldeno.eternity.api.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when a regulator absorbs a being. Not cancelable.
 */
public class RegulatorAbsorbEvent extends Event {

    /**
     * The stack is kept as passed in, without a copy, so handlers see the same instance the firer
     * holds.
     */
    private final ItemStack regulator;
    private final String being;

    /**
     * Neither argument is checked for null.
     */
    public RegulatorAbsorbEvent(ItemStack regulator, String being) {
        this.regulator = regulator;
        this.being = being;
    }

    /** The regulator stack doing the absorbing. */
    public ItemStack getRegulator() { return regulator; }

    /** The identifier of the absorbed being. */
    public String getBeing() { return being; }
}
