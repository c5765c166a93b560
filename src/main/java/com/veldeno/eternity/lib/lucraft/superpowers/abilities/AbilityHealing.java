/*
 * A constant ability that keeps its frequency and amount in its data manager, synced to everyone.
 * Each instance can therefore carry values other than the defaults registered in the constructor.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.EnumSync;

import net.minecraft.world.entity.LivingEntity;

/** A constant ability that heals its entity by {@link #AMOUNT} every {@link #FREQUENCY} ticks. */
public class AbilityHealing extends Ability
{
	public static final AbilityData<Integer> FREQUENCY = AbilityData.ofInteger("frequency", EnumSync.EVERYONE);
	public static final AbilityData<Float> AMOUNT = AbilityData.ofFloat("amount", EnumSync.EVERYONE);

	public AbilityHealing(LivingEntity entity)
	{
		super(entity);
		// Half a heart a second.
		this.dataManager.register(FREQUENCY, 20);
		this.dataManager.register(AMOUNT, 1F);
	}

	@Override
	public AbilityType getAbilityType()
	{
		return AbilityType.CONSTANT;
	}

	@Override
	public void updateTick()
	{
		// Heals when ticks is a multiple of frequency; for example, frequency 20 heals on ticks 0,
		// 20, 40 and so on. A frequency of zero or less turns healing off and also avoids a modulo
		// by zero.
		int frequency = this.dataManager.get(FREQUENCY);
		// Health is the server's to change.
		if (!this.entity.m_9236_().f_46443_ && frequency > 0 && this.ticks % frequency == 0
				&& this.entity.m_21223_() < this.entity.m_21233_())
			this.entity.m_5634_(this.dataManager.get(AMOUNT));
	}
}
