/*
 * Limits when the living renderer shows a mob's name tag; the model and all drawing come from the
 * base class.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Port of {@code RenderLiving}: the living renderer for mobs, which shows a name tag only when it
 * is set to always show, or for a named mob under the crosshair.
 */
@OnlyIn(Dist.CLIENT)
public abstract class LegacyRenderLiving<T extends Mob> extends LegacyRenderLivingBase<T> {

    protected LegacyRenderLiving(EntityRendererProvider.Context rendererManager, LegacyModel modelBase, float shadowSize) {
        super(rendererManager, modelBase, shadowSize);
    }

    @Override
    protected boolean canRenderName(T entity) {
        // Because && binds tighter than ||, this reads as super and (m_6052_ or (m_8077_ and
        // pointed at)), so the super check must pass in every case.
        return super.canRenderName(entity)
                && (entity.m_6052_() || entity.m_8077_() && entity == this.renderManager.pointedEntity);
    }
}
