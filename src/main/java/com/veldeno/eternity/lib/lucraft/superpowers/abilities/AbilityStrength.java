/*
 * An attribute-modifier ability whose only part is naming Attributes.f_22281_ as its target; the
 * base class applies the modifier.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** More attack damage. */
public class AbilityStrength extends AbilityAttributeModifier
{
	public AbilityStrength(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public Attribute getAttribute()
	{
		return Attributes.f_22281_;
	}
}
