// Stand-in for Minecraft 1.20.1's EntityRenderer: keeps its dispatcher, font and shadow; drawing the name tag does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    /** shadowRadius */
    protected float f_114477_;
    /** shadowStrength */
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** shouldRender: when the entity's box is in view */
    public boolean m_5523_(T entity, Frustum camera, double camX, double camY, double camZ) {
        // Only the frustum is tested, unlike Minecraft, which first drops entities beyond their
        // render distance, always keeps no-culling ones and keeps leashed mobs whose holder is
        // visible.
        return camera.m_113029_(entity.m_20191_().m_82400_(0.5));
    }

    /** getRenderOffset */
    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /** render: the name tag when it shows */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.m_5446_(), pose, buffers, light);
    }

    /** shouldShowName */
    protected boolean m_6512_(T entity) {
        return entity.m_6052_() && entity.m_8077_();
    }

    /** renderNameTag: draws nothing */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** getFont */
    public Font m_114481_() {
        return font;
    }
}
