// Stand-in for Minecraft 1.20.1's LevelRenderer: light packing for a position; renderLevel draws the level's sky (through the
// dimension's special effects), its entities and block entities through their renderers, and posts Forge's render stages
// between them, and its fog colour and fog events before the sky and the terrain (chunks, particles, weather and fog draw nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    private int ticks;

    /** getLightColor: sky light in the high half, block light in the low half */
    public static int m_109541_(LevelReader level, BlockPos pos) {
        // The block state's own light emission is not consulted, unlike Minecraft, which gives
        // emissive blocks full brightness.
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    /** tick */
    public void m_109823_() {
        ticks++;
    }

    /** renderLevel: the sky, the entities in view, the block entities, with the render stages posted after each part */
    public void m_109599_(PoseStack pose, float partialTick, long finishNanoTime, boolean renderBlockOutline, Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        Vec3 at = camera.m_90583_();
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        frustum.m_113002_(at.f_82479_, at.f_82480_, at.f_82481_);

        // A fixed base colour goes in, unlike Minecraft, which derives the fog colour from the
        // sky, the biome fog and the time of day.
        Vec3 fog = level.m_104583_().m_5927_(new Vec3(0.75, 0.85, 1.0), 1.0F);
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, (float) fog.f_82479_, (float) fog.f_82480_,
                (float) fog.f_82481_));
        fog(FogRenderer.FogMode.FOG_SKY, camera, partialTick);
        level.m_104583_().renderSky(level, ticks, partialTick, pose, camera, projection,
                level.m_104583_().m_5781_((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_)), () -> { });
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, partialTick, camera, frustum);
        fog(FogRenderer.FogMode.FOG_TERRAIN, camera, partialTick);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        EntityRenderDispatcher entities = minecraft.m_91290_();
        entities.f_114358_ = camera;
        for (Entity entity : level.m_104735_()) {
            if (!entities.m_114397_(entity, frustum, at.f_82479_, at.f_82480_, at.f_82481_)) continue;
            if (entity == camera.m_90592_() && !camera.m_90594_()) continue;
            if (entity instanceof LocalPlayer && camera.m_90592_() != entity) continue;
            double x = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
            double y = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
            double z = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;
            float yaw = entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick;
            entities.m_114384_(entity, x - at.f_82479_, y - at.f_82480_, z - at.f_82481_, yaw, partialTick, pose, buffers,
                    m_109541_(level, entity.m_20183_()));
        }
        for (BlockEntity blockEntity : level.blockEntities())
            minecraft.m_167982_().m_112267_(blockEntity, partialTick, pose, buffers, at);
        buffers.m_109911_();
        // Minecraft also posts the block-layer, entity, block-entity and particle stages between
        // these, which this stub never does.
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, projection, partialTick, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, partialTick, camera, frustum);
    }

    /** setupFog: Forge's ViewportEvent.RenderFog, over 12 chunks (the fog is drawn by nothing) */
    private void fog(FogRenderer.FogMode mode, Camera camera, float partialTick) {
        // Minecraft takes the render distance instead; at this fixed 192, terrain fog starts at
        // 192 - 19.2 = 172.8.
        float far = 12 * 16;
        float near = mode == FogRenderer.FogMode.FOG_SKY ? 0.0F : far - Math.min(Math.max(far / 10.0F, 4.0F), 64.0F);
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mode, Minecraft.m_91087_().f_91063_, camera, partialTick, near, far));
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partialTick, Camera camera,
            Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, projection, ticks, partialTick, camera, frustum));
    }

    /** renderChunkLayer: draws nothing */
    public void m_172993_(RenderType type, PoseStack pose, double camX, double camY, double camZ, Matrix4f projection) {
    }

    /** setBlocksDirty */
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
