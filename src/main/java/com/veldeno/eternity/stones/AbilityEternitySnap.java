/*
 * Snap ability whose action returns SnapPowers.snap's result for the holding entity in place of
 * the parent's behaviour.
 */
package com.veldeno.eternity.stones;

import anvil.infinity.abilities.AbilitySnap;

import net.minecraft.entity.EntityLivingBase;

public class AbilityEternitySnap extends AbilitySnap {

    public AbilityEternitySnap(EntityLivingBase entity) {
        super(entity);
    }

    @Override
    public boolean action() {
        return SnapPowers.snap(entity);
    }
}
