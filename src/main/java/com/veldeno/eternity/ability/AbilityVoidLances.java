/*
 * Void Lances ability, key and icon void_lances; use() calls the differently named
 * CosmicPowers.INSTANCE.lances(entity) and returns its boolean.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilityVoidLances extends AbilityCosmic {

    public AbilityVoidLances(LivingEntity entity) {
        super(entity, "void_lances");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.lances(entity);
    }
}
