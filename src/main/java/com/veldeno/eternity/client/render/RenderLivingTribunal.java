/*
 * Draws the Tribunal entity without a texture through its own ModelTribunal, with no shadow and
 * with frustum culling disabled. Each frame, doRender maps the entity state to a pose, a progress
 * value t, an eye brightness and a shrink factor. It then places, turns and scales the model and
 * calls model.draw. State-local progress comes from clientStateTicks, while the continuous
 * animation time comes from f_19797_.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.entity.EntityLivingTribunal;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RenderLivingTribunal extends LegacyRender<EntityLivingTribunal>
{
    private final ModelTribunal model = new ModelTribunal();

    public RenderLivingTribunal(EntityRendererProvider.Context manager)
    {
        super(manager);
        this.shadowSize = 0f;
    }

    @Override
    public void doRender(EntityLivingTribunal entity, double x, double y, double z, float entityYaw, float partialTicks)
    {
        // Here, ticks measures progress within the current state and drives t. Meanwhile, time
        // keeps running across state changes and goes to draw for the ongoing animation.
        float ticks = entity.clientStateTicks + partialTicks;
        float time = entity.f_19797_ + partialTicks;

        EntityLivingTribunal.State state = entity.getState();
        ModelTribunal.Pose pose;
        float t = 0f;
        float eyes = 0.6f;
        float shrink = 1f;
        // Each case spreads its progress over its own tick count. For example, GAVEL at 27.5 ticks
        // gives 27.5 / 55 = 0.5 before Mth.m_14036_. States without a case get IDLE with t at 0
        // and eyes at 0.6.
        switch (state)
        {
            case GAZE -> { pose = ModelTribunal.Pose.GAZE; eyes = 1f; }
            case SENTENCE, EXILE, ERASURE ->
            { pose = ModelTribunal.Pose.REACH; t = Mth.m_14036_(ticks / 15f, 0f, 1f); eyes = 1f; }
            case GAVEL -> { pose = ModelTribunal.Pose.GAVEL; t = Mth.m_14036_(ticks / 55f, 0f, 1f); }
            case PILLARS, WEIGHT -> { pose = ModelTribunal.Pose.GAVEL; t = Mth.m_14036_(ticks / 70f, 0f, 1f); }
            case ECHOES -> { pose = ModelTribunal.Pose.GAVEL; t = Mth.m_14036_(ticks / 75f, 0f, 1f); eyes = 1f; }
            case STORM, SCALES, CONVERGENCE, VERDICT -> { pose = ModelTribunal.Pose.CAST; eyes = 0.9f; }
            case ABSORBING ->
            { pose = ModelTribunal.Pose.KNEEL; t = 1f; eyes = 1f;
              /* shrink away while being absorbed */
              float p = Mth.m_14036_(ticks / 140f, 0f, 1f);
              // After 70 of the 140 ticks, p is 0.5 and shrink is 1 - 0.97 * 0.25 = 0.7575. At the
              // end, shrink is 0.03, so the model never quite reaches zero.
              shrink = 1f - 0.97f * p * p; }
            case DOWNED ->
            { pose = ModelTribunal.Pose.KNEEL; t = Mth.m_14036_(ticks / 15f, 0f, 1f); eyes = 0.1f; }
            case RISING ->
            { pose = ModelTribunal.Pose.KNEEL; t = 1f - Mth.m_14036_(ticks / 60f, 0f, 1f);
              // While rising, t runs from 1 down to 0 over 60 ticks as the model leaves the kneel,
              // and the eyes brighten from 0.3 to 1. At t = 0.5, the eyes are 0.65.
              eyes = 0.3f + 0.7f * (1f - t); }
            default -> pose = ModelTribunal.Pose.IDLE;
        }

        // Interpolates the yaw between f_19859_ and m_146908_() by partialTicks, through
        // Mth.m_14177_ applied to their difference.
        float yaw = entity.f_19859_
                + Mth.m_14177_(entity.m_146908_() - entity.f_19859_) * partialTicks;
        float scale = 1.2f * shrink;
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        /* offset the draw by half the height lost while shrinking */
        LegacyGL.translate(x, y + (1f - shrink) * 49f * 1.2f * 0.5f, z);
        LegacyGL.rotate(-yaw, 0f, 1f, 0f);
        // The negative y and z scales flip the model's axes as it is drawn.
        LegacyGL.scale(scale, -scale, -scale);

        this.model.draw(pose, t, eyes, time);

        LegacyGL.popMatrix();
        // Fog was turned off before the push, and it and lighting are turned back on here after
        // the pop.
        LegacyGL.enableLighting();
        LegacyGL.enableFog();
    }

    @Override
    public boolean m_5523_(EntityLivingTribunal entity, Frustum camera, double x, double y, double z)
    {
        /* never frustum-culled */
        return true;
    }

    @Override
    @Nullable
    protected ResourceLocation getEntityTexture(EntityLivingTribunal entity)
    {
        // Returns null because this renderer never binds an entity texture.
        return null;
    }
}
