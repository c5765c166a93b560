/*
 * An attribute-modifier ability whose only part is naming Attributes.f_22276_ as its target; the
 * base class does the modifying.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** More maximum health. */
public class AbilityHealth extends AbilityAttributeModifier
{
	public AbilityHealth(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public Attribute getAttribute()
	{
		return Attributes.f_22276_;
	}
}
