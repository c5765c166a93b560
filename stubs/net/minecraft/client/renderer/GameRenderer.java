// Stand-in for Minecraft 1.20.1's GameRenderer: keeps the main camera, the light texture and the loaded post effect; pick finds
// what the crosshair is on; renderLevel sets the camera up on the camera entity (its field of view and angles as Forge's events
// leave them), has the level renderer draw the level from it, then the held items in first person.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance positionTexShader = new ShaderInstance("position_tex");
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private PostChain postEffect;

    /** getPositionTexShader */
    public static ShaderInstance m_172820_() {
        return positionTexShader;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** loadEffect */
    public void m_109128_(ResourceLocation location) {
        postEffect = new PostChain(location);
    }

    /** shutdownEffect */
    public void m_109086_() {
        postEffect = null;
    }

    /**
     * pick: the hit result is what the camera entity looks at: the nearest entity that can be aimed at within 3 blocks, or
     * else the block (or a miss) within the player's reach (forge:block_reach); a block in between hides an entity. A living
     * entity hit is the crosshair's pick entity too.
     */
    public void m_109087_(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity camera = minecraft.m_91288_();
        minecraft.f_91076_ = null;
        if (minecraft.f_91073_ == null || camera == null || minecraft.f_91074_ == null) return;
        Vec3 eye = camera.m_20299_(partialTick);
        Vec3 look = camera.m_20252_(partialTick);
        double reach = minecraft.f_91074_.m_21133_(ForgeMod.BLOCK_REACH.get());
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        double nearest = hit.m_6662_() == HitResult.Type.MISS ? 9.0 : Math.min(9.0, hit.m_82450_().m_82557_(eye));
        // Entity reach is fixed at 3 here, unlike Forge, which reads forge:entity_reach and adds
        // to it in creative.
        Vec3 end = eye.m_82549_(look.m_82490_(3.0));
        AABB around = camera.m_20191_().m_82363_(look.f_82479_ * 3.0, look.f_82480_ * 3.0, look.f_82481_ * 3.0).m_82400_(1.0);
        for (Entity entity : minecraft.f_91073_.m_45933_(camera, around)) {
            if (entity.m_5833_() || !entity.m_6087_()) continue;
            AABB box = entity.m_20191_().m_82400_(entity.m_6143_());
            Vec3 at = box.m_82390_(eye) ? eye : box.m_82371_(eye, end).orElse(null);
            if (at == null || at.m_82557_(eye) >= nearest) continue;
            nearest = at.m_82557_(eye);
            hit = new EntityHitResult(entity, at);
        }
        minecraft.f_91077_ = hit;
        // Only a living entity becomes the pick entity; Minecraft also picks item frames.
        if (hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living) minecraft.f_91076_ = living;
    }

    /**
     * renderLevel: the camera's projection (the options' field of view times the player's modifier, 12 chunks deep) and
     * rotation, as Forge's ComputeFovModifierEvent, ViewportEvent.ComputeFov and ViewportEvent.ComputeCameraAngles leave them,
     * then the level
     */
    public void m_109089_(float partialTick, long finishNanoTime, PoseStack pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) return;
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !minecraft.f_91066_.m_92176_().m_90612_(),
                minecraft.f_91066_.m_92176_().m_90613_(), partialTick);
        // It starts at 1 here, not from flying, movement speed or a drawn bow as Minecraft's
        // modifier does.
        float modifier = 1.0F;
        if (minecraft.f_91074_ != null) {
            ComputeFovModifierEvent fovModifier = new ComputeFovModifierEvent(minecraft.f_91074_, modifier);
            MinecraftForge.EVENT_BUS.post(fovModifier);
            modifier = fovModifier.getNewFovModifier();
        }
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(this, mainCamera, partialTick,
                minecraft.f_91066_.m_231837_().m_231551_() * modifier, true);
        MinecraftForge.EVENT_BUS.post(fov);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        Window window = minecraft.m_91268_();
        // The depth is fixed at 12 chunks, unlike Minecraft, which uses the render distance set in
        // the options.
        Matrix4f projection = new Matrix4f().perspective((float) fov.getFOV() * ((float) Math.PI / 180F),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, 12 * 16 * 4.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        // No view bobbing or hurt tilt is added here, unlike Minecraft.
        pose.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        pose.m_252781_(Axis.f_252529_.m_252977_(angles.getPitch()));
        pose.m_252781_(Axis.f_252436_.m_252977_(angles.getYaw() + 180.0F));
        minecraft.f_91060_.m_109599_(pose, partialTick, finishNanoTime, false, mainCamera, this, lightTexture, projection);
        // Hands are drawn at full brightness, unlike Minecraft, which uses the light at the
        // player's position.
        if (minecraft.f_91066_.m_92176_().m_90612_() && !minecraft.f_91066_.f_92062_ && minecraft.f_91074_ != null)
            minecraft.m_91290_().m_234586_().m_109314_(partialTick, new PoseStack(), minecraft.m_91269_().m_110104_(), minecraft.f_91074_,
                    LightTexture.FULL_BRIGHT);
    }
}
