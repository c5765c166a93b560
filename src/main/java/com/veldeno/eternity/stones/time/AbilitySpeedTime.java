package com.veldeno.eternity.stones.time;

import net.minecraft.entity.EntityLivingBase;

/** Every use raises the dimension's rate by one step, up to 100. */
public class AbilitySpeedTime extends AbilityBendTime {
	public AbilitySpeedTime(EntityLivingBase entity) {
		// Direction +1, limit 100: a rate of 97 becomes 100, not 102.
		super(entity, "speed_time", 1.0F, 100.0F);
	}
}
