/*
 * Hides an entity in three ways while the toggle is on. It sets the entity invisible each tick. A
 * common listener drops mob targets, and a client listener cancels player rendering. Both
 * listeners ask isInvisible, which scans the entity's abilities for an unlocked, enabled instance
 * of this class.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A toggle: while on, its entity is invisible, mobs lose sight of it unless it hurt them, and
 * other players' clients draw nothing of it (no armour, no held items).
 */
public class AbilityInvisibility extends Ability
{
	public AbilityInvisibility(LivingEntity entity)
	{
		super(entity);
	}

	@Override
	public AbilityType getAbilityType()
	{
		return AbilityType.TOGGLE;
	}

	@Override
	public void updateTick()
	{
		// The flag is reapplied on every tick the ability runs. lastTick clears it
		// unconditionally, even if another source had made the entity invisible.
		this.entity.m_6842_(true);
	}

	@Override
	public void lastTick()
	{
		this.entity.m_6842_(false);
	}

	/** Whether the entity has an unlocked invisibility switched on. */
	public static boolean isInvisible(LivingEntity entity)
	{
		// One matching ability is enough; an entity with none gives false.
		for (AbilityInvisibility ability : getAbilitiesFromClass(getAbilities(entity), AbilityInvisibility.class))
		{
			if (ability.isUnlocked() && ability.isEnabled())
				return true;
		}
		return false;
	}

	/** Forge-bus handlers of both sides. */
	public static class Events
	{
		@SubscribeEvent
		public void onTarget(LivingChangeTargetEvent event)
		{
			// A mob the unseen entity has hurt still knows where it is.
			if (event.getNewTarget() != null && event.getEntity().m_21188_() != event.getNewTarget() && isInvisible(event.getNewTarget()))
				event.setNewTarget(null);
		}
	}

	/** Client Forge-bus handler: an unseen player is not drawn for others. */
	@OnlyIn(Dist.CLIENT)
	public static class Renderer
	{
		@SubscribeEvent
		public void onRenderPlayer(RenderPlayerEvent.Pre event)
		{
			// The local player is exempt, so a player is still drawn on its own client.
			if (event.getEntity() != Minecraft.m_91087_().f_91074_ && isInvisible(event.getEntity()))
				event.setCanceled(true);
		}
	}
}
