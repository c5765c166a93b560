/*
 * Contract for layers drawn on a living entity, taking the usual animation values and scale, plus
 * a flag for combining textures.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public interface LegacyLayerRenderer<T extends LivingEntity> {

    void doRenderLayer(T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, float scale);

    boolean shouldCombineTextures();

}
