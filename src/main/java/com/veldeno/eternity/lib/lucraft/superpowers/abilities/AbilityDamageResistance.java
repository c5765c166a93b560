/*
 * Gives an ability a single target attribute, Attributes.f_22284_, by overriding getAttribute; the
 * AbilityAttributeModifier base class works with whatever attribute is returned.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Damage resistance, as armor. */
public class AbilityDamageResistance extends AbilityAttributeModifier
{
	public AbilityDamageResistance(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public Attribute getAttribute()
	{
		return Attributes.f_22284_;
	}
}
