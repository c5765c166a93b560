/*
 * Draws a star-chamber sky each frame. It first draws a sky sphere through Cosmic.draw, then nine
 * faint light rays from one apex. The GL state changed at the start is set back in the closing
 * block, so the two blocks must stay paired.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class StarChamberSky {

	private StarChamberSky() {
	}

	public static void render(float partialTicks, ClientLevel world, PoseStack pose) {

		float time = world.m_46467_() + partialTicks;

		LegacyGL.begin(pose);

		LegacyGL.pushMatrix();

		LegacyGL.disableFog();
		LegacyGL.disableAlpha();
		LegacyGL.disableCull();
		// Depth writes stay off, so the sphere and rays never hide anything drawn later.
		LegacyGL.depthMask(false);
		LegacyGL.shadeModel(7425);

		Cosmic.draw(() -> FxRenderer.skySphere(100.0), 14, 1.0f, 1.7f, 0.95f, 0.6f, 1.0f, false);

		LegacyGL.disableTexture2D();
		LegacyGL.enableBlend();
		// Source-alpha-over-one blending adds the rays on top of the sky instead of covering it.
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		LegacyGL.depthMask(false);

		// Fixed seed so the rays keep the same layout every frame
		Random random = new Random(4242L);

		for (int i = 0; i < 9; ++i) {

			// Ray i sits at (i-4)*0.22, which spans -0.88..0.88, plus up to ±0.04 jitter. pulse
			// swings between 0.6 and 1.0.
			double spread = (i - 4) * 0.22 + (random.nextDouble() - 0.5) * 0.08;
			float pulse = 0.80f + 0.20f * (float) Math.sin(time * 0.010f + i);

			// Three random draws happen per ray in a fixed order: jitter, pitch, then alpha.
			// Changing that order changes the layout.
			ray(spread, 0.15 + random.nextDouble() * 0.50, 0.6f, 0.4f, 1.0f, (0.12f + random.nextFloat() * 0.10f) * pulse);
		}

		// Restores the default blend before turning blending off again.
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		LegacyGL.disableBlend();
		LegacyGL.enableTexture2D();
		LegacyGL.shadeModel(7424);
		LegacyGL.depthMask(true);
		LegacyGL.enableCull();
		LegacyGL.enableAlpha();

		LegacyGL.popMatrix();
		LegacyGL.end();
	}

	private static void ray(double yaw, double pitch, float r, float g, float b, float alpha) {

		LegacyTessellator tessellator = LegacyTessellator.getInstance();
		LegacyBuffer buffer = tessellator.getBuffer();
		double width = 0.05;

		// GL_TRIANGLES draws one triangle: an opaque apex and a far edge at alpha 0.
		buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
		buffer.pos(0.0, 6.0, -90.0).color(r, g, b, alpha).endVertex();
		// The far edge sits 0.05 either side of yaw. Its height is 90*sin(pitch+0.9); with pitch
		// in 0.15..0.65 that is about 78 to 90.
		buffer.pos(Math.sin(yaw - width) * 90.0, 90.0 * Math.sin(pitch + 0.9), -Math.cos(yaw - width) * 40.0).color(r, g, b, 0.0f).endVertex();
		buffer.pos(Math.sin(yaw + width) * 90.0, 90.0 * Math.sin(pitch + 0.9), -Math.cos(yaw + width) * 40.0).color(r, g, b, 0.0f).endVertex();
		tessellator.draw();
	}
}
