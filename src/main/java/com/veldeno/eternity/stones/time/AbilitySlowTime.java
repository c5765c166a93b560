package com.veldeno.eternity.stones.time;

import net.minecraft.entity.EntityLivingBase;

/** Every use lowers the dimension's rate by one step, down to 1. */
public class AbilitySlowTime extends AbilityBendTime {
	public AbilitySlowTime(EntityLivingBase entity) {
		// Direction -1, limit 1: a rate of 4 becomes 1, not -1.
		super(entity, "slow_time", -1.0F, 1.0F);
	}
}
