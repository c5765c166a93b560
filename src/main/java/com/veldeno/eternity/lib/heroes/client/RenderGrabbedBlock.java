/*
 * Renders a grabbed block entity by tessellating the block's baked model at the entity's position.
 * Drawing happens only when the state has the MODEL render shape and differs from the state the
 * level holds at the entity's block position. Each render type the model reports is mapped to its
 * moving-block variant, and the block is tessellated into that buffer. The model seed comes from
 * the entity's origin.
 */
package com.veldeno.eternity.lib.heroes.client;

import com.veldeno.eternity.lib.heroes.entities.EntityGrabbedBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;

@OnlyIn(Dist.CLIENT)
public class RenderGrabbedBlock extends EntityRenderer<EntityGrabbedBlock> {

	private final BlockRenderDispatcher dispatcher;

	public RenderGrabbedBlock(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.5F;
		this.dispatcher = context.m_234597_();
	}

	@Override
	public void m_7392_(EntityGrabbedBlock entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int packedLight) {
		BlockState state = entity.blockState;
		if (state != null && state.m_60799_() == RenderShape.MODEL) {
			Level level = entity.m_9236_();
			// If the level already holds the same state at this position, nothing is drawn, not
			// even the super rendering.
			if (state != level.m_8055_(entity.m_20183_())) {

				pose.m_85836_();
				// The world position is taken from the entity's x and z and from f_82292_ of its
				// bounding box.
				BlockPos pos = BlockPos.m_274561_(entity.m_20185_(), entity.m_20191_().f_82292_, entity.m_20189_());
				// A block model spans 0 to 1, so shifting by -0.5 on x and z centres it on the
				// entity.
				pose.m_85837_(-0.5D, 0.0D, -0.5D);
				BakedModel model = this.dispatcher.m_110910_(state);
				// The seed comes from origin rather than the current position, so the model's
				// random variant stays fixed while the entity moves.
				long seed = state.m_60726_(entity.origin);
				// The same seed feeds both the render-type lookup here and tessellateBlock below.
				for (RenderType layer : model.getRenderTypes(state, RandomSource.m_216335_(seed), ModelData.EMPTY)) {
					RenderType movingType = RenderTypeHelper.getMovingBlockRenderType(layer);
					VertexConsumer consumer = buffer.m_6299_(movingType);
					this.dispatcher.m_110937_().tesselateBlock(level, model, state, pos, pose, consumer, false, RandomSource.m_216327_(), seed, OverlayTexture.f_118083_, ModelData.EMPTY, movingType);
				}

				pose.m_85849_();
				// super runs only when the block itself was drawn, inside both checks.
				super.m_7392_(entity, entityYaw, partialTicks, pose, buffer, packedLight);
			}
		}
	}

	@Override
	public ResourceLocation m_5478_(EntityGrabbedBlock entity) {
		return InventoryMenu.f_39692_;
	}

}
