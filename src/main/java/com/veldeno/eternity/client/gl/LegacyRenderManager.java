package com.veldeno.eternity.client.gl;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Substitute for the old {@code RenderManager} singleton: holds the current viewer pose and
 * helper shortcuts, and dispatches entity rendering through the {@link EntityRenderDispatcher}.
 */
@OnlyIn(Dist.CLIENT)
public final class LegacyRenderManager {

    public float playerViewX;
    public float playerViewY;
    public double viewerPosX;
    public double viewerPosY;
    public double viewerPosZ;
    public double renderPosX;
    public double renderPosY;
    public double renderPosZ;
    @Nullable
    public Entity renderViewEntity;
    @Nullable
    public Entity pointedEntity;
    public Options options;
    public TextureManager renderEngine;
    @Nullable
    public Level world;
    private final EntityRenderDispatcher dispatcher;
    @Nullable
    private static LegacyRenderManager current;

    LegacyRenderManager(EntityRenderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        refresh();
    }

    /** Returns the shared render manager instance, refreshed from the game on each call after the first. */
    public static LegacyRenderManager current() {
        // Created on first use. The constructor already refreshes, so only later calls refresh
        // here.
        if (current == null) {
            current = new LegacyRenderManager(Minecraft.m_91087_().m_91290_());
        } else {
            current.refresh();
        }
        return current;
    }

    /** Pulls the latest camera/view state from the game. */
    void refresh() {
        Minecraft mc = Minecraft.m_91087_();
        this.options = mc.f_91066_;
        this.renderEngine = mc.m_91097_();
        this.world = mc.f_91073_;
        this.pointedEntity = mc.f_91076_;

        Camera camera = dispatcher.f_114358_;
        // With no camera, the view fields keep their previous values, which are zero or null
        // before the first camera.
        if (camera != null) {
            this.playerViewX = camera.m_90589_();
            this.playerViewY = camera.m_90590_();
            Vec3 pos = camera.m_90583_();
            // Viewer and render positions both take the camera position, so after a refresh they
            // are always equal.
            this.viewerPosX = this.renderPosX = pos.f_82479_;
            this.viewerPosY = this.renderPosY = pos.f_82480_;
            this.viewerPosZ = this.renderPosZ = pos.f_82481_;
            this.renderViewEntity = camera.m_90592_();
        }
    }

    public Font getFontRenderer() {
        return Minecraft.m_91087_().f_91062_;
    }

    public boolean isRenderShadow() {
        return this.options.m_231818_().m_231551_();
    }

    /**
     * Returns the squared distance, so compare it with a squared range: an offset of (3, 4, 0)
     * gives 25.
     */
    public double getDistanceToCamera(double x, double y, double z) {
        double dx = x - this.viewerPosX;
        double dy = y - this.viewerPosY;
        double dz = z - this.viewerPosZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isThirdPersonFrontal() {
        return !this.options.m_92176_().m_90612_() && this.options.m_92176_().m_90613_();
    }

    /**
     * Renders the entity at the given location/yaw at the given partial tick, flushing the
     * pending batches before and after the dispatch.
     */
    public void renderEntity(Entity entity, double x, double y, double z, float yaw, float partialTicks, boolean debug) {
        // Flushes before, so the caller's pending batches aren't mixed with the entity, and after,
        // so the entity is drawn before the caller goes on.
        LegacyGL.flush();
        this.dispatcher.m_114384_(entity, x, y, z, yaw, partialTicks, LegacyGL.pose(), LegacyGL.buffers(), LegacyGL.light());
        LegacyGL.flush();
    }

    public void setRenderShadow(boolean shadows) {
        this.dispatcher.m_114468_(shadows);
    }

    /** The dispatcher these helpers wrap, for direct renderer invocation. */
    public EntityRenderDispatcher dispatcher() {
        return this.dispatcher;
    }

    public void setPlayerViewY(float yaw) {
        this.playerViewY = yaw;
        // Rebuilds the dispatcher's rotation from the negated new yaw and the stored playerViewX,
        // both in radians, with no roll. Later changes to playerViewX take effect only when this
        // runs again.
        this.dispatcher.m_252923_(new Quaternionf().rotationYXZ(-yaw * (float) (Math.PI / 180.0), this.playerViewX * (float) (Math.PI / 180.0), 0.0f));
    }
}
