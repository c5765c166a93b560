/*
 * Unmake ability with icon textures/abilities/unmake.png; use() returns
 * CosmicPowers.INSTANCE.unmake(entity), reached only server-side for players through
 * AbilityCosmic.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilityUnmake extends AbilityCosmic {

    public AbilityUnmake(LivingEntity entity) {
        super(entity, "unmake");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.unmake(entity);
    }
}
