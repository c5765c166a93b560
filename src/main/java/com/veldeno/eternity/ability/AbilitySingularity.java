/*
 * Singularity ability with icon textures/abilities/singularity.png; use() returns
 * CosmicPowers.INSTANCE.singularity(entity), reached only server-side for players through
 * AbilityCosmic.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.world.entity.LivingEntity;

public class AbilitySingularity extends AbilityCosmic {

    public AbilitySingularity(LivingEntity entity) {
        super(entity, "singularity");
    }

    @Override
    protected boolean use() {
        return CosmicPowers.INSTANCE.singularity(entity);
    }
}
