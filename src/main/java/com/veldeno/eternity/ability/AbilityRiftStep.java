/*
 * Rift Step ability with icon textures/abilities/rift_step.png; use() returns
 * CosmicPowers.INSTANCE.riftStep(entity), which AbilityCosmic reaches only server-side for
 * players.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilityRiftStep extends AbilityCosmic {

    public AbilityRiftStep(LivingEntity entity) {
        super(entity, "rift_step");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.riftStep(entity);
    }
}
