// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher: the renderers by entity type (players by skin model), the camera, and render calls handed to them.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** camera */
    public Camera f_114358_;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();
    private ItemInHandRenderer itemInHandRenderer;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;

    /** Host: the renderers made from the registered providers. */
    public void setRenderers(Map<EntityType<?>, EntityRenderer<?>> byType, Map<String, EntityRenderer<? extends AbstractClientPlayer>> players,
            ItemInHandRenderer itemInHand) {
        renderers.clear();
        renderers.putAll(byType);
        playerRenderers.clear();
        playerRenderers.putAll(players);
        this.itemInHandRenderer = itemInHand;
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends AbstractClientPlayer> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** shouldRender: whether the entity's renderer draws it from this camera */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** render: the entity's renderer at an offset from the camera */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        // The renderer's render offset is not added and no fire, shadow or hitbox is drawn, unlike
        // Minecraft.
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /** setRenderShadow */
    public void m_114468_(boolean shadows) {
        this.shouldRenderShadow = shadows;
    }

    /** overrideCameraOrientation */
    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    /** getItemInHandRenderer */
    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }
}
