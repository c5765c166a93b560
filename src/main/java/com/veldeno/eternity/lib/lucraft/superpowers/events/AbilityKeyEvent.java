/*
 * An abstract, cancellable event that carries the ability a key is meant for. The Server subclass
 * adds the entity that owns the ability, so listeners can judge the key per entity.
 */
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

	protected AbilityKeyEvent(Ability ability)
	{
		this.ability = ability;
	}

	public Ability getAbility()
	{
		return ability;
	}

	/** The key as the server gets it, for the entity whose ability it is. */
	@Cancelable
	public static class Server extends AbilityKeyEvent
	{
		/**
		 * Kept separately, because the base event only carries the ability.
		 */
		private final LivingEntity entity;

		public Server(Ability ability, LivingEntity entity, boolean pressed)
		{
			super(ability);
			this.entity = entity;
		}

		public LivingEntity getEntity()
		{
			return entity;
		}
	}
}
