/*
 * On a server player only, resets the rate of the player's current dimension through
 * TimeStoneRates and plays the time stone sound at the player; the icon reuses AbilityBendTime's
 * shared texture helper.
 */
package com.veldeno.eternity.stones.time;

import com.veldeno.eternity.EternitySounds;

import lucraft.mods.lucraftcore.superpowers.abilities.AbilityAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Resets your dimension's rate and plays the stone sound. */
public class AbilityResetTime extends AbilityAction {
	private static final ResourceLocation ICON = new ResourceLocation("eternity", "textures/abilities/reset_time.png");

	public AbilityResetTime(EntityLivingBase entity) {
		super(entity);
	}

	@Override
	public boolean action() {
		// Any entity that is not a server player gets false, so nothing changes.
		if (!(entity instanceof EntityPlayerMP))
			return false;

		EntityPlayerMP player = (EntityPlayerMP) entity;
		TimeStoneRates.resetRate(player, player.field_71093_bK);
		// A null first argument excludes no player, so the user hears it too.
		player.field_70170_p.func_184148_a(null, player.field_70165_t, player.field_70163_u, player.field_70161_v,
				EternitySounds.STONES_TIME, SoundCategory.PLAYERS, 1.0F, 1.0F);
		// Unlike AbilityBendTime, no TimeStoneCharge check runs first, so a server player's reset
		// always succeeds.
		return true;
	}

	@SideOnly(Side.CLIENT)
	@Override
	public void drawIcon(Minecraft mc, Gui gui, int x, int y) {
		AbilityBendTime.drawTexture(mc, ICON, x, y);
	}
}
