package com.veldeno.eternity.lib.lucraft.util.helper;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityStrength;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public final class LCEntityHelper
{
	private LCEntityHelper()
	{
	}
	
	public static boolean isStrongEnough(LivingEntity entity, double weight)
	{
		// A player for whom m_7500_ is true always passes, whatever its strength.
		return entity instanceof Player player && player.m_7500_() || getStrength(entity) >= weight;
	}
	
	/**
	 * Starts at 2.0. Operation 0 adds, operation 1 values are summed and applied once, and each
	 * operation 2 multiplies in turn. Other operations are ignored. Example: 2 + 3 = 5, two
	 * operation 1 values of 0.5 give * 2 = 10, and one operation 2 value of 1.0 gives * 2 = 20.
	 */
	public static double getStrength(LivingEntity entity)
	{
		double total = 2.0;
		List<AbilityStrength> list = Ability.getAbilitiesFromClass(Ability.getAbilities(entity), AbilityStrength.class);
		list.sort((a1, a2) -> Integer.compare(a1.getOperation(), a2.getOperation()));

		double multiplicate = 0.0;
		for (AbilityStrength strength : list)
		{
			if (strength.getOperation() == 0)
				total += strength.getAmount();
			else if (strength.getOperation() == 1)
				multiplicate += strength.getAmount();
		}
		total *= 1.0 + multiplicate;
		for (AbilityStrength strength : list)
		{
			if (strength.getOperation() == 2)
				total *= 1 + strength.getAmount();
		}
		
		return total;
	}
	
	/**
	 * @param level Dimension instance.
	 * @param pos Location to check for block breaks.
	 * @param entity This is responsible for the block break. Can be null, in which case the block can't be destroyed.
	 * @return Are we allowed to delete the block.
	 */
	public static boolean canDestroyBlock(Level level, BlockPos pos, @Nullable LivingEntity entity)
	{
		// A block reporting -1.0F here, or a null entity, always gives false.
		if (level.m_8055_(pos).m_60800_(level, pos) != -1.0F && entity != null)
		{
			if (entity instanceof Player player)
			{
				// The break is refused when the posted BreakEvent is cancelled, because post then
				// returns true.
				return player.m_36326_() // mayBuild()
						&& !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
							level, pos, level.m_8055_(pos), player));
			}
			else
			{
				// Non-player entities fire no break event; only the game rule decides.
				return level.m_46469_().m_46207_(GameRules.f_46132_); // mobGriefing
			}
		}
		return false;
	}
}
