/*
 * Draws the base infinity-stone rendering, then adds a burst of light rays while the tesseract's
 * break timer is positive. The ray count, length and width all grow with the timer. A Random with
 * a fixed seed replays the same rotations and sizes every frame, so the burst holds still and only
 * changes with progress. Each ray is a triangle fan whose outer points are fully transparent,
 * drawn with SRC_ALPHA/ONE blending and depth writes off. All state changes are undone before
 * LegacyGL.end closes the block that LegacyGL.begin opened.
 */
package com.veldeno.eternity.lib.heroes.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.lucraft.infinity.render.RenderEntityInfinityStone;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderEntityTesseract extends RenderEntityInfinityStone<EntityTesseract> {

	public RenderEntityTesseract(EntityRendererProvider.Context renderManager) {
		super(renderManager);
	}

	@Override
	public void m_7392_(EntityTesseract entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int packedLight) {
		// The base stone is always drawn; rays are added only when breakTimer is above zero.
		super.m_7392_(entity, entityYaw, partialTicks, pose, buffer, packedLight);

		int breakTimer = entity.getBreakTimer();
		if (breakTimer <= 0)
			return;

		// begin receives the pose, buffer and packed light. It is paired with end at the bottom of
		// the method, and every push in between has a matching pop before that.
		LegacyGL.begin(pose, buffer, packedLight);

		LegacyGL.pushMatrix();
		LegacyGL.translate(0.0D, 0.25D, 0.2F);
		final float scale = 0.1f;
		LegacyGL.scale(scale, scale, scale);

		LegacyTessellator tessellator = LegacyTessellator.getInstance();
		LegacyBuffer vertexBuffer = tessellator.getBuffer();
		LegacyRenderHelper.disableStandardItemLighting();
		// progress is the break timer in hundredths. fade stays 0 until progress passes 0.8, then
		// rises to 1 at progress = 1.0.
		float progress = (breakTimer + partialTicks) / 100f;
		float fade = progress > 0.8F ? (progress - 0.8F) / 0.2F : 0.0F;
		// With the same seed each frame, ray i always gets the same random rotations, length and
		// width.
		Random random = new Random(432L);
		LegacyGL.disableTexture2D();
		LegacyGL.shadeModel(GL11.GL_SMOOTH);
		LegacyGL.enableBlend();
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		LegacyGL.disableAlpha();
		LegacyGL.enableCull();
		// Depth writes are switched off for the translucent rays and switched back on after the
		// loop.
		LegacyGL.depthMask(false);
		LegacyGL.pushMatrix();
		LegacyGL.translate(0.0F, -1.0F, -2.0F);

		// The ray count grows with progress. At 0.5 the limit is (0.5 + 0.25) / 2 * 60 = 22.5,
		// giving 23 rays; at 1.0 it gives 60.
		for (int i = 0; i < (progress + progress * progress) / 2.0F * 60.0F; ++i) {
			// No matrix is pushed inside the loop, so these rotations accumulate: each ray starts
			// from the orientation left by the previous ray.
			LegacyGL.rotate(random.nextFloat() * 360.0F, 1.0F, 0.0F, 0.0F);
			LegacyGL.rotate(random.nextFloat() * 360.0F, 0.0F, 1.0F, 0.0F);
			LegacyGL.rotate(random.nextFloat() * 360.0F, 0.0F, 0.0F, 1.0F);
			LegacyGL.rotate(random.nextFloat() * 360.0F, 1.0F, 0.0F, 0.0F);
			LegacyGL.rotate(random.nextFloat() * 360.0F, 0.0F, 1.0F, 0.0F);
			// The progress * 90 term spins the whole set as progress rises.
			LegacyGL.rotate(random.nextFloat() * 360.0F + progress * 90.0F, 0.0F, 0.0F, 1.0F);
			// With fade at 0, length ranges from 5 to 25 and width from 1 to 3. At fade 1, both
			// ranges shift up, by 10 and by 2.
			float rayLength = random.nextFloat() * 20.0F + 5.0F + fade * 10.0F;
			float rayWidth = random.nextFloat() * 2.0F + 1.0F + fade * 2.0F;
			vertexBuffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
			// The centre fades as fade grows while outer points have zero alpha, so each ray fades
			// toward its tip. The fifth vertex repeats the first outer one to close the shape.
			vertexBuffer.pos(0.0D, 0.0D, 0.0D).color(255, 255, 255, (int) (255.0F * (1.0F - fade))).endVertex();
			vertexBuffer.pos(-0.866D * rayWidth, rayLength, (-0.5F * rayWidth)).color(0, 255, 255, 0).endVertex();
			vertexBuffer.pos(0.866D * rayWidth, rayLength, (-0.5F * rayWidth)).color(0, 255, 255, 0).endVertex();
			vertexBuffer.pos(0.0D, rayLength, (1.0F * rayWidth)).color(0, 255, 255, 0).endVertex();
			vertexBuffer.pos(-0.866D * rayWidth, rayLength, (-0.5F * rayWidth)).color(0, 0, 255, 0).endVertex();
			tessellator.draw();
		}

		// Pops the matrix pushed before the loop and restores state. The outer pop then balances
		// the push made after begin.
		LegacyGL.popMatrix();
		LegacyGL.depthMask(true);
		LegacyGL.disableCull();
		LegacyGL.disableBlend();
		LegacyGL.shadeModel(GL11.GL_FLAT);
		LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
		LegacyGL.enableTexture2D();
		LegacyGL.enableAlpha();
		LegacyRenderHelper.enableStandardItemLighting();

		LegacyGL.popMatrix();

		LegacyGL.end();
	}

}
