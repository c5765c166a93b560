/*
 * Adapts entity renderers written against the legacy calls to the inherited m_7392_ override. Each
 * call refreshes its LegacyRenderManager and copies shadowSize times shadowScale, along with
 * shadowOpaque, into two inherited fields. It then works out the entity's camera-relative position
 * and opens LegacyGL with the supplied pose, buffer and light. It hands that position to doRender
 * and closes LegacyGL in a finally block. Subclasses supply the texture; a null texture makes
 * m_5478_ fall back to MISSING, while bindEntityTexture binds nothing.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public abstract class LegacyRender<T extends Entity> extends EntityRenderer<T> {

    private static final ResourceLocation MISSING = MissingTextureAtlasSprite.m_118071_();

    protected final LegacyRenderManager renderManager;

    protected float shadowSize;
    protected float shadowOpaque = 1.0F;
    protected boolean renderOutlines;

    protected LegacyRender(EntityRendererProvider.Context context) {
        super(context);
        renderManager = new LegacyRenderManager(context.m_174022_());
    }

    @Override
    public final void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        renderManager.refresh();
        f_114477_ = shadowSize * shadowScale(entity);
        f_114478_ = shadowOpaque;

        Vec3 camera = f_114476_.f_114358_.m_90583_();
        // x, y and z come from Mth.m_14139_ applied to partialTicks and the entity's two readings
        // of each axis, less the camera position. An entity at x 10 with the camera at 4 gives 6.
        double x = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_()) - camera.m_7096_();
        double y = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_()) - camera.m_7098_();
        double z = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_()) - camera.m_7094_();
        // The shifted values add cameraOffset from m_7860_. With an offset of 0.5, the pose below
        // is moved by -6.5 while doRender still receives 6.
        Vec3 cameraOffset = m_7860_(entity, partialTicks);
        double shiftedX = x + cameraOffset.m_7096_();
        double shiftedY = y + cameraOffset.m_7098_();
        double shiftedZ = z + cameraOffset.m_7094_();
        LegacyGL.begin(pose, buffer, light);

        try {
            // Undo the camera-relative pose so legacy code can draw at the passed coordinates
            LegacyGL.translate(-shiftedX, -shiftedY, -shiftedZ);
            doRender(entity, x, y, z, entityYaw, partialTicks);
        } finally {
            LegacyGL.end();
        }
    }

    public void doRender(T entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // The base draws only the name, and skips it while renderOutlines is set.
        if (!renderOutlines) {
            renderName(entity, x, y, z);
        }
    }

    @Nullable
    protected abstract ResourceLocation getEntityTexture(T entity);

    @Override
    public ResourceLocation m_5478_(T entity) {
        ResourceLocation texture = getEntityTexture(entity);
        // m_5478_ never returns null.
        return texture != null ? texture : MISSING;
    }

    protected boolean bindEntityTexture(T entity) {
        ResourceLocation texture = getEntityTexture(entity);
        // With a null texture nothing is bound, and the caller is told so by false.
        if (texture == null) {
            return false;
        } else {
            bindTexture(texture);
            return true;
        }
    }

    public void bindTexture(ResourceLocation location) {
        LegacyGL.bindTexture(location);
    }

    @Override
    public boolean m_5523_(T entity, Frustum camera, double camX, double camY, double camZ) {
        return super.m_5523_(entity, camera, camX, camY, camZ);
    }

    protected float shadowScale(T entity) {
        // The shadow value written on each call is shadowSize times this value.
        return 1.0F;
    }

    public void doRenderShadowAndFire(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
    }

    protected void renderName(T entity, double x, double y, double z) {
        if (canRenderName(entity)) {
            renderLivingLabel(entity, entity.m_5446_().getString(), x, y, z, 64);
        }
    }

    protected boolean canRenderName(T entity) {
        return entity.m_6052_() && entity.m_8077_();
    }

    protected void renderEntityName(T entity, double x, double y, double z, String name, double distanceSq) {
        renderLivingLabel(entity, name, x, y, z, 64);
    }

    protected void renderLivingLabel(T entity, String name, double x, double y, double z, int maxDistance) {
        Entity viewer = renderManager.renderViewEntity;
        // Without a view entity the distance counts as 0, so the label is drawn. Otherwise the
        // squared distance is compared with maxDistance squared, which is 4096 for the usual 64.
        double distanceSq = viewer == null ? 0.0D : entity.m_20280_(viewer);
        if (distanceSq > maxDistance * maxDistance) {
            return;
        }

        boolean sneaking = entity.m_6047_();
        // The label sits 0.5 above entity.m_20206_(), and 0.25 lower while sneaking, so 1.8 gives
        // 2.3, or 2.05 when sneaking. One specific name gets an extra shift of -10.
        float height = entity.m_20206_() + 0.5F - (sneaking ? 0.25F : 0.0F);
        int shift = "deadmau5".equals(name) ? -10 : 0;
        LegacyRenderHelper.drawNameplate(getFontRendererFromRenderManager(), name, (float) x,
                (float) y + height, (float) z, shift, renderManager.playerViewY, renderManager.playerViewX,
                renderManager.isThirdPersonFrontal(), sneaking);
    }

    public Font getFontRendererFromRenderManager() {
        return m_114481_();
    }

    public LegacyRenderManager getRenderManager() {
        return renderManager;
    }

}
