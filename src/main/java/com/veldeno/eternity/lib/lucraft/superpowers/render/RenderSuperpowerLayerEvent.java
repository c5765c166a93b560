/*
 * A client-only event that carries what a superpower layer needs to draw over a player for one
 * frame: the renderer, the legacy model and the pose values. It is a plain value holder; every
 * field is final and set once in the constructor, so one event describes exactly one render call.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.render;

import com.veldeno.eternity.client.gl.LegacyModelPlayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the Forge bus by {@link SuperpowerRenderer}'s layer while a player renders, so
 * superpowers can draw over the player with the legacy model, posed like the player's.
 */
@OnlyIn(Dist.CLIENT)
public class RenderSuperpowerLayerEvent extends Event
{
	private final RenderPlayerView renderPlayer;
	private final AbstractClientPlayer player;
	/**
	 * The pose values as given for this frame, so another model can be posed the same way.
	 */
	private final float limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale;

	public RenderSuperpowerLayerEvent(RenderPlayerView renderPlayer, AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
			float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, float scale)
	{
		this.renderPlayer = renderPlayer;
		this.player = player;
		this.limbSwing = limbSwing;
		this.limbSwingAmount = limbSwingAmount;
		this.ageInTicks = ageInTicks;
		this.netHeadYaw = netHeadYaw;
		this.headPitch = headPitch;
		this.scale = scale;
	}

	/**
	 * Listeners reach the renderer and the model through this one view instead of through separate
	 * getters on the event.
	 */
	public RenderPlayerView getRenderPlayer()
	{
		return renderPlayer;
	}

	public AbstractClientPlayer getPlayer()
	{
		return player;
	}

	public float getLimbSwing()
	{
		return limbSwing;
	}

	public float getLimbSwingAmount()
	{
		return limbSwingAmount;
	}

	public float getAgeInTicks()
	{
		return ageInTicks;
	}

	public float getNetHeadYaw()
	{
		return netHeadYaw;
	}

	public float getHeadPitch()
	{
		return headPitch;
	}

	/** Model units per block: 1/16. */
	public float getScale()
	{
		return scale;
	}

	/** The player renderer and the legacy model posed like the player's. */
	public static class RenderPlayerView
	{
		/**
		 * The renderer and its legacy model travel together, so a listener draws with the same
		 * pose the player model has.
		 */
		private final PlayerRenderer renderer;
		private final LegacyModelPlayer mainModel;

		public RenderPlayerView(PlayerRenderer renderer, LegacyModelPlayer mainModel)
		{
			this.renderer = renderer;
			this.mainModel = mainModel;
		}

		public PlayerRenderer getRenderer()
		{
			return renderer;
		}

		public LegacyModelPlayer getMainModel()
		{
			return mainModel;
		}
	}
}
