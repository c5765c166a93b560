package com.veldeno.eternity.stones.time;

import lucraft.mods.lucraftcore.superpowers.abilities.AbilityToggle;

import me.guichaguri.tickratechanger.api.TickrateAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Toggle that keeps the owner's client tickrate at the normal rate while enabled, re-sending it
 *  whenever the rates go out again. When it ends, the client gets the dimension's rate back. */
public class AbilityTimeUnlocker extends AbilityToggle {
	private static final ResourceLocation LOCKED = new ResourceLocation("eternity", "textures/abilities/time_locked.png");
	private static final ResourceLocation UNLOCKED = new ResourceLocation("eternity", "textures/abilities/time_unlocked.png");

	private int lastSeen = -1; // the rate broadcast last seen; -1 = not tracking

	public AbilityTimeUnlocker(EntityLivingBase entity) {
		super(entity);
	}

	@Override
	public void firstTick() {
		// Only the server-side instance sends a tickrate. On the client this does nothing.
		if (entity instanceof EntityPlayer && !entity.field_70170_p.field_72995_K) {
			TickrateAPI.changeClientTickrate((EntityPlayer) entity, TimeStoneRates.normal());
			// Records the current broadcast, so updateTick re-sends only after the next one.
			lastSeen = TimeStoneRates.broadcasts();
		}
	}

	@Override
	public void updateTick() {
		// Does nothing while disabled, for non-players, or on the client side.
		if (!isEnabled() || !(entity instanceof EntityPlayer) || entity.field_70170_p.field_72995_K)
			return;
		// A broadcast resends the owner a dimension's rate, even an unchanged one, so normal() is
		// sent again after each broadcast, not on every tick.
		int sent = TimeStoneRates.broadcasts();
		if (sent != lastSeen) {
			TickrateAPI.changeClientTickrate((EntityPlayer) entity, TimeStoneRates.normal());
			lastSeen = sent;
		}
	}

	@Override
	public void lastTick() {
		if (entity instanceof EntityPlayer && !entity.field_70170_p.field_72995_K) {
			// restore the dimension's actual rate on the client
			TickrateAPI.changeClientTickrate((EntityPlayer) entity, TimeStoneRates.getRate(entity.field_71093_bK));
			// Set back to -1 so firstTick begins tracking again on the next enable.
			lastSeen = -1;
		}
	}

	@SideOnly(Side.CLIENT)
	@Override
	public void drawIcon(Minecraft mc, Gui gui, int x, int y) {
		AbilityBendTime.drawTexture(mc, isEnabled() ? UNLOCKED : LOCKED, x, y);
	}
}
