// Stand-in for Minecraft 1.20.1's LivingEntityRenderer: poses its model from the entity each frame and runs its render layers; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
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

    /** getModel */
    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /**
     * render: sets the model's state, turns and flips the pose as Minecraft does, prepares and poses the model, hands
     * the body to its render type and runs every layer (not for spectators), then the name tag and RenderLivingEvent.Post.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        f_115290_.f_102608_ = entity.m_21324_(partialTicks);
        boolean riding = entity.m_20159_();
        f_115290_.f_102609_ = riding;
        f_115290_.f_102610_ = entity.m_6162_();
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_);
        float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        float ageInTicks = entity.f_19797_ + partialTicks;
        m_7523_(entity, pose, ageInTicks, bodyYaw, partialTicks);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSpeed = 0.0F;
        float limbPos = 0.0F;
        if (!riding && entity.m_6084_()) {
            limbSpeed = Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks));
            limbPos = entity.f_267362_.m_267590_(partialTicks);
            if (entity.m_6162_()) limbPos *= 3.0F;
        }
        f_115290_.m_6839_(entity, limbPos, limbSpeed, partialTicks);
        f_115290_.m_6973_(entity, limbPos, limbSpeed, ageInTicks, headYaw - bodyYaw, headPitch);
        Minecraft minecraft = Minecraft.m_91087_();
        boolean visible = m_5933_(entity);
        boolean translucent = !visible && minecraft.f_91074_ != null && !entity.m_20177_(minecraft.f_91074_);
        RenderType type = m_7225_(entity, visible, translucent, false);
        if (type != null) {
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, translucent ? 0.15F : 1.0F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, limbPos, limbSpeed, partialTicks, ageInTicks, headYaw - bodyYaw, headPitch);
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<T, M>(entity, this, partialTicks, pose, buffers, light));
    }

    /** getRenderType: see-through for a translucent body, the model's own type for a visible one, else none */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (translucent) return RenderType.m_110473_(texture);
        return bodyVisible ? f_115290_.m_103119_(texture) : null;
    }

    /** isBodyVisible */
    protected boolean m_5933_(T entity) {
        return !entity.m_20145_();
    }

    /** setupRotations: turned to the body's yaw, and tipped over while dying */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTicks) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
        if (entity.f_20919_ > 0) {
            float fall = Math.min(1.0F, Mth.m_14116_((entity.f_20919_ + partialTicks - 1.0F) / 20.0F * 1.6F));
            pose.m_252781_(Axis.f_252403_.m_252977_(fall * 90.0F));
        }
    }

    /** getOverlayCoords: the white flash and the red of a hurt or dying entity */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.m_118093_((int) (whiteOverlayProgress * 15.0F), entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10);
    }
}
