/*
 * Mode-change ability whose action returns SnapPowers.cycle's result for the holding entity,
 * replacing the parent's behaviour.
 */
package com.veldeno.eternity.stones;

import anvil.infinity.abilities.AbilityChangeSnap;

import net.minecraft.entity.EntityLivingBase;

/** Cycles the snap mode through SnapPowers. */
public class AbilitySnapMode extends AbilityChangeSnap {

    public AbilitySnapMode(EntityLivingBase entity) {
        super(entity);
    }

    @Override
    public boolean action() {
        return SnapPowers.cycle(entity);
    }
}
