/*
 * Shatter ability with icon textures/abilities/shatter.png; use() returns
 * CosmicPowers.INSTANCE.shatter(entity), passed back unchanged as the action() result.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilityShatter extends AbilityCosmic {

    public AbilityShatter(LivingEntity entity) {
        super(entity, "shatter");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.shatter(entity);
    }
}
