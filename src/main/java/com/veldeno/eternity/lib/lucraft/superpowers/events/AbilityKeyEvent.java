package com.veldeno.eternity.lib.lucraft.superpowers.events;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the Forge bus before an ability's key press or release reaches it; cancelling it
 * keeps the key from the ability.
 */
@Cancelable
public abstract class AbilityKeyEvent extends Event
{
	private final Ability ability;
	private final boolean pressed;

	protected AbilityKeyEvent(Ability ability, boolean pressed)
	{
		this.ability = ability;
		this.pressed = pressed;
	}

	public Ability getAbility()
	{
		return ability;
	}

	/** True for a press, false for a release. */
	public boolean isPressed()
	{
		return pressed;
	}

	/** The key as the server gets it, for the entity whose ability it is. */
	@Cancelable
	public static class Server extends AbilityKeyEvent
	{
		private final LivingEntity entity;

		public Server(Ability ability, LivingEntity entity, boolean pressed)
		{
			super(ability, pressed);
			this.entity = entity;
		}

		public LivingEntity getEntity()
		{
			return entity;
		}
	}
}
