/*
 * Starfall ability with icon textures/abilities/starfall.png; use() returns
 * CosmicPowers.INSTANCE.starfall(entity), which AbilityCosmic hands back as the activation result.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilityStarfall extends AbilityCosmic {

    public AbilityStarfall(LivingEntity entity) {
        super(entity, "starfall");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.starfall(entity);
    }
}
