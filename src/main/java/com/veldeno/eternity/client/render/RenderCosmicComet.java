/*
 * Renderer for EntityCosmicComet with no shadow, no texture, and an m_5523_ that returns false for
 * every call.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.entity.EntityCosmicComet;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RenderCosmicComet extends LegacyRender<EntityCosmicComet> {

    public RenderCosmicComet(EntityRendererProvider.Context manager) {
        super(manager);
        // Zero shadow size means no shadow is drawn under the comet.
        this.shadowSize = 0.0F;
    }

    // The comet is never drawn by this renderer.
    @Override
    public boolean m_5523_(EntityCosmicComet entity, Frustum camera, double x, double y, double z) {
        return false;
    }

    @Override
    @Nullable
    protected ResourceLocation getEntityTexture(EntityCosmicComet entity) {
        // Returns null, as the @Nullable allows.
        return null;
    }
}
