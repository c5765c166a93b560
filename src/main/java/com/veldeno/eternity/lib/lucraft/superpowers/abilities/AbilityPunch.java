/*
 * An attribute-modifier ability that targets LCAttributes.PUNCH_DAMAGE; the inherited modifier
 * logic applies the bonus to it.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import com.veldeno.eternity.lib.lucraft.util.attributes.LCAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** More damage from bare-handed punches. */
public class AbilityPunch extends AbilityAttributeModifier
{
	public AbilityPunch(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public Attribute getAttribute()
	{
		return LCAttributes.PUNCH_DAMAGE;
	}
}
