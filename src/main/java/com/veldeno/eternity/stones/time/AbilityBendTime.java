package com.veldeno.eternity.stones.time;

import com.veldeno.eternity.EternitySounds;

import lucraft.mods.lucraftcore.superpowers.abilities.AbilityAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Shared body for the two rate abilities: each use moves the dimension's rate by STEP in the
 *  subclass's direction, clamped at its limit, and plays the stone sound. Refused when
 *  {@link TimeStoneCharge} refuses the player. The icon is drawn with a charge bar underneath. */
public abstract class AbilityBendTime extends AbilityAction {
	private static final float STEP = 5.0F;

	private final ResourceLocation icon;
	private final float direction;
	private final float limit;

	protected AbilityBendTime(EntityLivingBase entity, String icon, float direction, float limit) {
		super(entity);
		this.icon = new ResourceLocation("eternity", "textures/abilities/" + icon + ".png");
		this.direction = direction;
		this.limit = limit;
	}

	@Override
	public boolean action() {
		// Rates change only for server-side players. Any other entity returns false without a
		// sound.
		if (!(entity instanceof EntityPlayerMP))
			return false;

		EntityPlayerMP player = (EntityPlayerMP) entity;
		// Checked before any rate change or sound, so a refused use leaves the rate untouched and
		// returns false.
		if (TimeStoneCharge.refuse(player))
			return false;

		// Example: rate 98 with direction +1 gives 103, which clamps to limit 100. Rate 3 with
		// direction -1 gives -2, which clamps to limit 1.
		float next = TimeStoneRates.getRate(player.field_71093_bK) + STEP * direction;
		TimeStoneRates.applyRate(player, player.field_71093_bK,
				direction < 0 ? Math.max(limit, next) : Math.min(limit, next));

		player.field_70170_p.func_184148_a(null, player.field_70165_t, player.field_70163_u, player.field_70161_v,
				EternitySounds.STONES_TIME, SoundCategory.PLAYERS, 1.0F, 1.0F);
		return true;
	}

	@SideOnly(Side.CLIENT)
	@Override
	public void drawIcon(Minecraft mc, Gui gui, int x, int y) {
		drawTexture(mc, icon, x, y);
		float charge = TimeStoneCharge.clientCharge();
		// charge bar along the bottom of the slot: black track, colored fill
		Gui.func_73734_a(x, y + 14, x + 16, y + 16, 0xFF000000);
		// A charge of 0.5 gives an 8-pixel fill. At width 0 only the black track shows. Fill is
		// green above 0.5, yellow above 0.25, otherwise orange.
		int width = (int) (charge * 16);
		if (width > 0)
			Gui.func_73734_a(x, y + 14, x + width, y + 16,
					charge > 0.5F ? 0xFF00FF00 : charge > 0.25F ? 0xFFFFFF00 : 0xFFFF4400);
	}

	/** Draws a full 16x16 texture at (x, y). */
	@SideOnly(Side.CLIENT)
	static void drawTexture(Minecraft mc, ResourceLocation texture, int x, int y) {
		// The push and blend enable are paired with the disable and pop at the end. Keep them
		// paired.
		GlStateManager.func_179094_E();
		GlStateManager.func_179147_l();
		GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
		mc.func_110434_K().func_110577_a(texture);
		Gui.func_146110_a(x, y, 0, 0, 16, 16, 16, 16);
		GlStateManager.func_179084_k();
		GlStateManager.func_179121_F();
	}
}
