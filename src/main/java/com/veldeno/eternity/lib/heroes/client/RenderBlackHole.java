/*
 * Draws the black hole entity as two sphere layers: an opaque black core, then a translucent blue
 * shell 1.2 times larger. doRender centres the drawing on the entity and passes in a size
 * interpolated between the previous and current tick. renderBlackHole compiles two sphere display
 * lists on its first call and replays them on every later call. The list ids are static, so every
 * renderer instance shares them.
 */
package com.veldeno.eternity.lib.heroes.client;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.client.gl.LegacySphere;
import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.lucraft.util.helper.LCRenderHelper;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderBlackHole extends LegacyRender<EntityBlackHole> {

	/**
	 * -1 means "not built yet". Only this id is checked, so both lists must always be built
	 * together.
	 */
	private static int sphereIdOutside = -1;
	private static int sphereIdInside = -1;

	public RenderBlackHole(EntityRendererProvider.Context manager) {
		super(manager);
	}

	@Override
	public void doRender(EntityBlackHole entity, double x, double y, double z, float entityYaw, float partialTicks) {
		LegacyGL.pushMatrix();

		LegacyGL.translate(x, y + entity.m_20206_() / 2d, z);
		// Blends prevSize toward getSize by partialTicks and divides by 100, so the maximum size
		// 120 gives a scale of 1.2. Example: prevSize 50, size 49, partialTicks 0.5 gives 49.5 /
		// 100 = 0.495.
		float s = (float) (entity.prevSize + (entity.getSize() - entity.prevSize) * partialTicks) / 100F;
		renderBlackHole(s);

		LegacyGL.popMatrix();
	}

	public static void renderBlackHole(float s) {
		// Both lists hold a sphere of radius 0.5 with 32 by 32 subdivisions; they differ only in
		// the last flag passed to LegacySphere.draw.
		if (sphereIdOutside < 0) {
			sphereIdOutside = LegacyGL.glGenLists(1);
			LegacyGL.glNewList(sphereIdOutside, 4864);
			LegacySphere.draw(0.5F, 32, 32, false);
			LegacyGL.glEndList();

			sphereIdInside = LegacyGL.glGenLists(1);
			LegacyGL.glNewList(sphereIdInside, 4864);
			LegacySphere.draw(0.5F, 32, 32, true);
			LegacyGL.glEndList();
		}

		LegacyGL.pushMatrix();
		LegacyGL.scale(s, s, s);

		LegacyGL.disableTexture2D();
		LegacyGL.disableLighting();
		LCRenderHelper.setLightmapTextureCoords(240F, 240F);
		LegacyGL.enableBlend();
		LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		LegacyGL.alphaFunc(GL11.GL_GREATER, 0.003921569F);

		// Each layer replays both compiled sphere variants.
		LegacyGL.color(0F, 0F, 0F, 1F);
		LegacyGL.callList(sphereIdOutside);
		LegacyGL.callList(sphereIdInside);

		// This scale multiplies the earlier scale by s, so the blue shell is 1.2 times the core.
		// Its alpha of 0.2, with the blend function set above, makes it translucent.
		LegacyGL.scale(1.2F, 1.2F, 1.2F);
		LegacyGL.color(0F, 0F, 1F, 0.2F);
		LegacyGL.callList(sphereIdOutside);
		LegacyGL.callList(sphereIdInside);

		// Undoes the state changes made above, so later rendering sees blending, lightmap,
		// lighting and texturing as they were.
		LegacyGL.disableBlend();
		LCRenderHelper.restoreLightmapTextureCoords();
		LegacyGL.enableLighting();
		LegacyGL.enableTexture2D();

		LegacyGL.popMatrix();
	}

	@Nullable
	@Override
	protected ResourceLocation getEntityTexture(EntityBlackHole entity) {
		// No texture is needed because both spheres are drawn with texturing disabled.
		return null;
	}

}
