/*
 * Applies flight every tick while the toggle is on and undoes it on the last tick. Players are
 * handled through their abilities object; other entities have their motion set directly.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A toggle: while on, a player may fly as in creative, and any other entity glides along its
 * look without falling.
 */
public class AbilityFlight extends Ability
{
	public AbilityFlight(LivingEntity entity)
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
		if (this.entity instanceof Player player)
		{
			// Checking the flag first means m_6885_ runs only on the tick the flag changes, not on
			// every tick.
			if (!player.m_150110_().f_35936_)
			{
				player.m_150110_().f_35936_ = true;
				player.m_6885_();
			}
		}
		else
		{
			this.entity.m_20256_(this.entity.m_20154_().m_82490_(0.5));
			this.entity.f_19789_ = 0;
		}
	}

	@Override
	public void lastTick()
	{
		// Creative and spectator players keep their own flight.
		if (this.entity instanceof Player player && !player.m_7500_() && !player.m_5833_())
		{
			player.m_150110_().f_35936_ = false;
			player.m_150110_().f_35935_ = false;
			player.m_6885_();
		}
		else if (!(this.entity instanceof Player))
		{
			// A non-player's motion is set to Vec3.f_82478_, so the motion forced in updateTick
			// stops with the ability.
			this.entity.m_20256_(Vec3.f_82478_);
		}
	}
}
