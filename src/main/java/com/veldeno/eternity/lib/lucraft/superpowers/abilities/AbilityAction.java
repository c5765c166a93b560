/*
 * Turns a key press into one call of action(), gated by unlock and cooldown; onUpdate never runs
 * the tick hooks for this type and only counts its cooldown down.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;

/**
 * An ability that does one thing per key press. The full cooldown starts only when
 * {@link #action()} reports that it did something.
 */
public abstract class AbilityAction extends Ability
{
	public AbilityAction(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public AbilityType getAbilityType()
	{
		return AbilityType.ACTION;
	}

	/** Does the ability's thing; true when it was done and the cooldown is due. */
	public abstract boolean action();

	@Override
	public void onKeyPressed()
	{
		// Short-circuit order: action() is not called while locked or cooling down, and the
		// cooldown is set only after it succeeded.
		if (isUnlocked() && !isCoolingdown() && action() && hasCooldown())
			setCooldown(getMaxCooldown());
	}
}
