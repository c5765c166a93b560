package com.veldeno.eternity.api;

import com.veldeno.eternity.ability.AbilityCosmic;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Public base for addon abilities built on {@link AbilityCosmic}. It adds nothing beyond an
 * accessible constructor.
 */
public abstract class CosmicAbility extends AbilityCosmic {

    /**
     * Adds no behaviour; the icon and entity go straight to AbilityCosmic.
     */
    protected CosmicAbility(final LivingEntity entity, final ResourceLocation icon) {
        super(entity, icon);
    }
}
