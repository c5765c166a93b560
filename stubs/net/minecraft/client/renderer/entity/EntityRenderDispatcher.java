// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher: the built renderers by entity type and player skin, the camera, and render by entity.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** renderers: host, filled with the renderers built from EntityRenderersEvent.RegisterRenderers */
    public final Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    /** playerRenderers, by model name ("default", "slim"): host-filled */
    public final Map<String, EntityRenderer<? extends Player>> f_114363_ = new HashMap<>();
    /** camera: host, the camera of the frame being drawn */
    public Camera f_114358_;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    // kept for the (no-op) drawing of name tags and shadows
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;

    /** getRenderer: a client player's by its skin model, any other entity's by its type */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = f_114363_.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : f_114363_.get("default"));
        }
        return (EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
    }

    /** render: the entity's renderer, moved to x, y, z plus its render offset */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        Vec3 offset = renderer.m_7860_(entity, partialTicks);
        pose.m_85836_();
        pose.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
        pose.m_85849_();
    }

    /** setRenderShadow */
    public void m_114468_(boolean shadows) {
        shouldRenderShadow = shadows;
    }

    /** overrideCameraOrientation */
    public void m_252923_(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    /** getItemInHandRenderer */
    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }
}
