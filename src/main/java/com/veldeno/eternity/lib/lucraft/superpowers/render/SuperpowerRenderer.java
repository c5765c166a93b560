/*
 * Attaches a Layer to every player renderer so that extra parts can be drawn on top of the player
 * model. On each frame the Layer copies the pose state of the vanilla player model into its own
 * LegacyModelPlayer. It then opens LegacyGL with that frame's pose stack, buffers and light, and
 * posts RenderSuperpowerLayerEvent so listeners can draw through a view holding the renderer and
 * that model. LegacyGL is closed again even if a listener throws.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModelBiped;
import com.veldeno.eternity.client.gl.LegacyModelPlayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Adds a layer to player renderers that lets superpowers render extra parts through RenderSuperpowerLayerEvent.
 */
@OnlyIn(Dist.CLIENT)
public final class SuperpowerRenderer
{
	public static boolean overrideSkin = true;

	private SuperpowerRenderer()
	{
	}

	public static void addLayers(EntityRenderersEvent.AddLayers event)
	{
		for (String skin : event.getSkins())
		{
			// Only PlayerRenderer instances get a layer; other renderers are skipped. The skin
			// name "slim" builds the slim-armed legacy model, and every other skin name builds the
			// default one.
			if ((Object) event.getSkin(skin) instanceof PlayerRenderer player)
				player.m_115326_(new Layer(player, "slim".equals(skin)));
		}
	}

	public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
	{
		/**
		 * Kept so the event view can hand the renderer to listeners.
		 */
		private final PlayerRenderer renderer;
		/**
		 * One legacy model per layer, reused on every frame and overwritten with the current
		 * vanilla state before each event post.
		 */
		private final LegacyModelPlayer model;

		public Layer(PlayerRenderer renderer, boolean slim)
		{
			super((RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer);
			this.renderer = renderer;
			this.model = new LegacyModelPlayer(0.0F, slim);
		}

		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
						 float partialTicks, float ageInTicks, float netHeadYaw, float headPitch)
		{
			// The fields read here are refreshed by vanilla before layers run, so copying them
			// each frame keeps the legacy model's swing, riding, child, sneak and arm poses in
			// step with what is drawn.
			PlayerModel<AbstractClientPlayer> vanilla = m_117386_();
			this.model.swingProgress = vanilla.f_102608_;
			this.model.isRiding = vanilla.f_102609_;
			this.model.isChild = vanilla.f_102610_;
			this.model.isSneak = vanilla.f_102817_;
			this.model.leftArmPose = pose(vanilla.f_102815_);
			this.model.rightArmPose = pose(vanilla.f_102816_);
			
			// begin and end must pair, so end sits in the finally block; a listener throwing would
			// otherwise leave LegacyGL bound to this frame's buffers.
			LegacyGL.begin(pose, buffers, light);
			try
			{
				final RenderSuperpowerLayerEvent.RenderPlayerView view = new RenderSuperpowerLayerEvent.RenderPlayerView(this.renderer, this.model);
				MinecraftForge.EVENT_BUS.post(new RenderSuperpowerLayerEvent(view, player, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, 0.0625F));
			}
			finally
			{
				LegacyGL.end();
			}
		}

		/**
		 * EMPTY, BLOCK and BOW_AND_ARROW map to the legacy constants of the same name. Every other
		 * vanilla pose, ITEM included, collapses to ITEM, because the legacy enum has fewer cases.
		 */
		private static LegacyModelBiped.ArmPose pose(HumanoidModel.ArmPose pose)
		{
			switch (pose)
			{
				case EMPTY:
					return LegacyModelBiped.ArmPose.EMPTY;
				case BLOCK:
					return LegacyModelBiped.ArmPose.BLOCK;
				case BOW_AND_ARROW:
					return LegacyModelBiped.ArmPose.BOW_AND_ARROW;
				default:
					return LegacyModelBiped.ArmPose.ITEM;
			}
		}
	}
}
