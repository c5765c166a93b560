/*
 * Turns key press and release into the ability's enabled flag, giving it hold-to-use behaviour.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;

/**
 * An ability that runs while its key is held: pressing enables it (when it is unlocked and its
 * cooldown is over), releasing disables it, and the cooldown starts when it stops.
 * {@link #firstTick()}, {@link #updateTick()} and {@link #lastTick()} frame the run.
 */
public abstract class AbilityHeld extends Ability
{
	public AbilityHeld(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public AbilityType getAbilityType()
	{
		return AbilityType.HELD;
	}

	@Override
	public void onKeyPressed()
	{
		// A press while locked or cooling down is ignored. The matching release still calls
		// setEnabled(false), which leaves the ability off.
		if (isUnlocked() && getCooldown() == 0)
			setEnabled(true);
	}

	@Override
	public void onKeyReleased()
	{
		setEnabled(false);
	}
}
