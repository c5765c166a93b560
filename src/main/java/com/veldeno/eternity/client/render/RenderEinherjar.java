/*
 * Draws the einherjar with its model scaled to 0.95 and turned by yaw alone, with no pitch or
 * roll. It gives a zero colour multiplier, and brightness is handled by the base renderer only
 * while f_20919_ is 0.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.entity.EntityEinherjar;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RenderEinherjar extends LegacyRenderLiving<EntityEinherjar> {

    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/einherjar.png");

    private static final float SCALE = 0.95F;

    public RenderEinherjar(EntityRendererProvider.Context manager) {
        // The final argument, 0.45, is passed to the base renderer alongside the model.
        super(manager, new ModelEinherjar(), 0.45F);
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityEinherjar entity) {
        return SKIN;
    }

    @Override
    protected void preRenderCallback(EntityEinherjar entity, float partialTickTime) {
        LegacyGL.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected void applyRotations(EntityEinherjar entity, float ageInTicks, float rotationYaw, float partialTicks) {
        LegacyGL.rotate(180.0F - rotationYaw, 0.0F, 1.0F, 0.0F);
    }

    @Override
    protected int getColorMultiplier(EntityEinherjar entity, float lightBrightness, float partialTickTime) {
        // A zero multiplier is returned for every entity and brightness.
        return 0;
    }

    @Override
    protected boolean setBrightness(EntityEinherjar entity, float partialTicks, boolean combineTextures) {
        // Short-circuits: when f_20919_ is nonzero, super.setBrightness is never called and false
        // is returned.
        return entity.f_20919_ == 0 && super.setBrightness(entity, partialTicks, combineTextures);
    }
}
