// Stand-in for Minecraft 1.20.1's LivingEntityRenderer: poses its model from the entity and runs its layers, as vanilla does; vertices are dropped.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /**
     * Unlike vanilla, Forge's RenderLivingEvent.Pre and Post are never posted, and there is no
     * scale hook between the flip and the shift below.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        f_115290_.f_102609_ = entity.m_20159_();
        f_115290_.f_102610_ = entity.m_6162_();
        // A plain lerp, where vanilla uses rotLerp, so a turn across the ±180° seam sweeps the
        // long way round.
        float bodyRot = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTick;
        float headRot = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTick;
        float netHeadYaw = headRot - bodyRot;
        float headPitch = entity.m_146909_();
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, ageInTicks, bodyRot, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        if (entity.m_6162_()) limbSwing *= 3.0F;
        if (limbSwingAmount > 1.0F) limbSwingAmount = 1.0F;
        f_115290_.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        boolean bodyVisible = m_5933_(entity);
        // Glowing is always passed as false, so no outline type is ever chosen where vanilla would
        // choose one.
        RenderType type = m_7225_(entity, bodyVisible, !bodyVisible && !entity.m_20177_(net.minecraft.client.Minecraft.m_91087_().f_91074_), false);
        if (type != null) {
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, bodyVisible ? 1.0F : 0.15F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** getRenderType */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (translucent) return RenderType.m_110473_(texture);
        return bodyVisible ? f_115290_.m_103119_(texture) : null;
    }

    /** isBodyVisible */
    protected boolean m_5933_(T entity) {
        return !entity.m_20145_();
    }

    /** setupRotations */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyRot, float partialTick) {
        // Only the body yaw is applied, while vanilla also tips over a dying entity and turns
        // sleeping or upside-down-named ones.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
    }

    /** getOverlayCoords: red while hurt or dying */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.m_118093_((int) (whiteOverlay * 15.0F), entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10);
    }
}
