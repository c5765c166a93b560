/*
 * Draws the vault's relic models and their light effects on the client, working in camera-relative
 * coordinates. tick runs once per game tick and eases the Warlock's Eye towards a nearby viewer,
 * keeping the previous angles so that render can blend them with partialTicks. render saves the GL
 * state, then draws in order: a lit textured pass over each relic in range, the casket, an
 * additive glow pass over the same relics, and finally the untextured flame and glow sprites. It
 * ends by restoring the saved state.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.StoryClient;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.world.OdinsVault;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import static org.lwjgl.opengl.GL11.GL_FLAT;
import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_SMOOTH;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL13.GL_TEXTURE2;

/**
 * Holds only static members. The eye angles are shared state: tick writes them and render reads
 * them.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultTreasures {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("eternity", "textures/entity/vault_relics.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("eternity", "textures/entity/vault_relics_glow.png");
    private static final float PX = 1 / 16F;

    private static final ModelVaultRelics MODEL = new ModelVaultRelics();

    /**
     * Eye yaw and pitch, in radians and relative to the eye's own facing.
     */
    private static float eyeYaw;
    private static float eyePitch;
    private static float prevEyeYaw;
    private static float prevEyePitch;

    private VaultTreasures() {
    }

    public static void tick(Minecraft mc) {
        // Save the current angles before updating, so render can blend from the previous tick to
        // this one.
        prevEyeYaw = eyeYaw;
        prevEyePitch = eyePitch;
        Entity viewer = mc.f_91074_;
        if (viewer == null) return;
        Vec3 eye = at(OdinsVault.Relic.WARLOCKS_EYE, 21.5);
        Vec3 toViewer = viewer.m_20299_(1F).m_82546_(eye);
        // Rotate the viewer offset into the eye's local frame
        double cos = Math.cos(Math.toRadians(OdinsVault.Relic.WARLOCKS_EYE.yaw()));
        double sin = Math.sin(Math.toRadians(OdinsVault.Relic.WARLOCKS_EYE.yaw()));
        double vx = -(toViewer.f_82479_ * cos - toViewer.f_82481_ * sin);
        double vy = -toViewer.f_82480_;
        double vz = toViewer.f_82479_ * sin + toViewer.f_82481_ * cos;
        // Yaw is clamped to ±0.65 rad, so the eye turns at most about 37° either side.
        float wantYaw = Mth.m_14036_((float) Math.atan2(-vx, -vz), -0.65F, 0.65F);
        float wantPitch = (float) Math.atan2(vy, Math.sqrt(vx * vx + vz * vz));
        // The eye only follows a viewer within 28 blocks; otherwise both targets become 0.
        boolean near = toViewer.m_82553_() < 28.0;
        // Ease towards the viewer when close, otherwise back to rest
        eyeYaw += Mth.m_14177_((float) Math.toDegrees((near ? wantYaw : 0F) - eyeYaw))
                * 0.017453292F * 0.06F;
        // Pitch is clamped to ±0.5 rad and eased at the same 6% rate, without wrapping.
        eyePitch += ((near ? Mth.m_14036_(wantPitch, -0.5F, 0.5F) : 0F) - eyePitch) * 0.06F;
    }

    public static void render(Level level, Vec3 camera, float partialTicks, boolean casket) {
        float age = level.m_46467_() + partialTicks;
        Minecraft.m_91087_();
        // Blend last tick's angles with this tick's. With partialTicks 0.5, prev 0.1 and current
        // 0.2, this gives 0.15.
        MODEL.look(prevEyeYaw + (eyeYaw - prevEyeYaw) * partialTicks,
                prevEyePitch + (eyePitch - prevEyePitch) * partialTicks);
        MODEL.ring(age, 1F);

        // Snapshot the GL state first so that restore at the end undoes every change made below.
        GlSnapshot snap = GlSnapshot.take();
        LegacyGL.pushMatrix();
        LegacyGL.enableDepth();
        LegacyGL.depthMask(true);
        LegacyGL.enableTexture2D();
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.enableCull();
        LegacyGL.enableRescaleNormal();
        LegacyGL.color(1F, 1F, 1F, 1F);

        LegacyRenderHelper.enableStandardItemLighting();
        LegacyGL.bindTexture(TEXTURE);
        for (OdinsVault.Relic r : OdinsVault.Relic.values()) {
            if (near(r, camera)) {
                int light = LevelRenderer.m_109541_(level,
                        BlockPos.m_274446_(r.base()).m_6630_(r.height));
                // The packed light value is split into its low and high 16-bit halves to give the
                // two lightmap coordinates.
                LegacyGL.setLightmapTextureCoords(GL_TEXTURE2, light % 65536, light / 65536);
                draw(r, camera, casket);
            }
        }
        LegacyRenderHelper.disableStandardItemLighting();

        // The casket's contents are drawn separately, with light sampled one block above its
        // height.
        if (casket && near(OdinsVault.Relic.CASKET, camera)) {
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274446_(OdinsVault.Relic.CASKET.base()).m_6630_(OdinsVault.Relic.CASKET.height + 1));
            LegacyGL.setLightmapTextureCoords(GL_TEXTURE2, light % 65536, light / 65536);
            Vec3 p = at(OdinsVault.Relic.CASKET, 17).m_82546_(camera);
            LegacyGL.pushMatrix();
            LegacyGL.translate(p.f_82479_, p.f_82480_, p.f_82481_);
            LegacyGL.rotate(OdinsVault.Relic.CASKET.yaw(), 0F, 1F, 0F);
            CasketRenderer.INSTANCE.draw(age, 0F);
            LegacyGL.popMatrix();
        }

        LegacyGL.disableLighting();
        LegacyGL.enableBlend();
        // Additive blending makes the glow texture brighten what is beneath it.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Depth writes are turned off so the glow never hides anything. LEQUAL lets the redrawn
        // geometry pass the depth test at exactly the depth the first pass wrote.
        LegacyGL.depthMask(false);
        LegacyGL.depthFunc(GL_LEQUAL);
        // 240/240 gives full brightness, so the glow ignores world light.
        LegacyGL.setLightmapTextureCoords(GL_TEXTURE2, 240F, 240F);
        LegacyGL.bindTexture(GLOW);
        for (OdinsVault.Relic r : OdinsVault.Relic.values()) {
            if (near(r, camera)) {
                // Alpha pulses between 0.5 and 1.0, and each relic's ordinal shifts the phase by
                // 1.7 rad so they don't pulse together.
                float a = 0.75F + 0.25F * Mth.m_14031_(age * 0.05F + r.ordinal() * 1.7F);
                LegacyGL.color(1F, 1F, 1F, a);
                draw(r, camera, casket);
            }
        }
        LegacyGL.color(1F, 1F, 1F, 1F);

        LegacyGL.disableTexture2D();
        LegacyGL.disableCull();
        LegacyGL.shadeModel(GL_SMOOTH);

        Vec3 flame = at(OdinsVault.Relic.ETERNAL_FLAME, 34.5).m_82546_(camera);
        // Once the flame is spent, its triangles and flame glows are skipped, but the other glows
        // are still drawn.
        if (!StoryClient.INSTANCE.flameSpent()) {
            flame(flame, age);
        }
        WarlockFx.glow(at(OdinsVault.Relic.TUNING_FORK, 27).m_82546_(camera),
                1.1, new float[]{1F, 0.85F, 0.5F}, 0.06F + 0.04F * Mth.m_14031_(age * 0.21F));
        Vec3 eye = at(OdinsVault.Relic.WARLOCKS_EYE, 21.5).m_82546_(camera);
        WarlockFx.glow(eye, 0.6, new float[]{0.85F, 1F, 0.8F},
                0.1F + 0.04F * Mth.m_14031_(age * 0.07F));
        WarlockFx.glow(at(OdinsVault.Relic.WARLOCKS_EYE, 12.5).m_82546_(camera),
                0.32, new float[]{1F, 0.95F, 0.85F}, 0.45F);
        WarlockFx.glow(at(OdinsVault.Relic.GAUNTLET, 19).m_82546_(camera),
                0.9, new float[]{1F, 0.85F, 0.55F}, 0.08F);

        LegacyGL.shadeModel(GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.disableRescaleNormal();
        LegacyGL.popMatrix();
        snap.restore();
    }

    /**
     * Model scale for each relic. at() and draw() both use it, so the effect positions keep
     * matching the models.
     */
    public static float scale(OdinsVault.Relic r) {
        switch (r) {
            case CASKET:
                return 1.0F;
            case GAUNTLET:
                return 1.6F;
            case TABLET:
                return 1.6F;
            case TUNING_FORK:
                return 1.35F;
            case CROWN:
                return 0.95F;
            case WARLOCKS_EYE:
                return 1.0F;
            case ETERNAL_FLAME:
            case MJOLNIR:
            case TESSERACT:
            default:
                return 1.0F;
        }
    }

    /**
     * Turns a height in model pixels into a world point above the relic's base. For example,
     * TUNING_FORK at 27 px gives 27 × 1/16 × 1.35 ≈ 2.28 blocks.
     */
    public static Vec3 at(OdinsVault.Relic r, double topPx) {
        return r.base().m_82520_(0, topPx * PX * scale(r), 0);
    }

    /**
     * Passes only if the base is closer than 96 blocks (9216 squared) and a box 3 blocks wide each
     * way and height + 4 tall is visible.
     */
    private static boolean near(OdinsVault.Relic r, Vec3 c) {
        Vec3 b = r.base();
        return b.m_82557_(c) < 96.0 * 96.0
                && LegacyGL.visible(new AABB(b, b).m_82377_(3, 0, 3)
                .m_82363_(0, r.height + 4, 0));
    }

    private static void draw(OdinsVault.Relic r, Vec3 camera, boolean casket) {
        Vec3 p = r.base().m_82546_(camera);
        LegacyGL.pushMatrix();
        LegacyGL.translate(p.f_82479_, p.f_82480_, p.f_82481_);
        // The casket's pedestal always uses a fixed 180° turn, while its contents in render use
        // the relic's yaw.
        LegacyGL.rotate(r == OdinsVault.Relic.CASKET ? 180F : r.yaw(), 0F, 1F, 0F);
        float s = scale(r);
        // Negative X and Y scaling mirrors both axes, which is the same as a 180° turn about Z.
        LegacyGL.scale(-s, -s, s);
        switch (r) {
            case WARLOCKS_EYE:
                MODEL.eye.render(PX);
                break;
            case GAUNTLET:
                MODEL.gauntlet.render(PX);
                break;
            case TUNING_FORK:
                MODEL.fork.render(PX);
                break;
            case CROWN:
                MODEL.crown.render(PX);
                break;
            case TABLET:
                MODEL.tablet.render(PX);
                break;
            case CASKET:
                MODEL.pedestal.render(PX);
                break;
            case ETERNAL_FLAME:
                MODEL.flame.render(PX);
                break;
            case MJOLNIR:
                MODEL.plinth.render(PX);
                break;
            case TESSERACT:
                MODEL.plinth.render(PX);
                MODEL.cradle.render(PX);
                break;
        }
        LegacyGL.popMatrix();
    }

    /**
     * base is relative to the camera, so its negation points from the flame towards the camera.
     */
    private static void flame(Vec3 base, float age) {
        Vec3 toCamera = base.m_82490_(-1);
        // side is horizontal and at right angles to the view, so each flame tongue faces the
        // camera. When the camera is straight above, side has no length, so it falls back to the X
        // axis.
        Vec3 side = new Vec3(toCamera.f_82481_, 0, -toCamera.f_82479_);
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();
        // A fixed seed gives the same spread and phases every frame, so only age moves the flame.
        Random rand = new Random(7L);
        // Each row holds red, green, blue, root alpha and a size factor. The rows run from a wide
        // dim red outer layer to a small bright core.
        float[][] layers = {
                {0.9F, 0.18F, 0.04F, 0.28F, 1.0F},
                {1.0F, 0.5F, 0.1F, 0.40F, 0.78F},
                {1.0F, 0.82F, 0.35F, 0.55F, 0.55F},
                {1.0F, 0.97F, 0.85F, 0.70F, 0.30F},
        };
        for (float[] layer : layers) {
            b.begin(GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i < 9; i++) {
                // u runs from -1 to 1 across the 9 tongues.
                double u = (i - 4) / 4.0;
                double along = u * 0.32 * layer[4] + (rand.nextDouble() - 0.5) * 0.08;
                float phase = rand.nextFloat() * 10F;
                // Tongues get shorter towards the edges: for the outer layer, along 0.32 cuts the
                // height by a factor of 0.552.
                double height = (0.55 + 0.45 * rand.nextDouble()) * layer[4]
                        * (0.9 + 0.25 * Math.sin(age * 0.37F + phase))
                        * (1 - Math.abs(along) * 1.4) * 1.35;
                double half = (0.11 * layer[4] + 0.04);
                double sway = Math.sin(age * 0.23F + phase) * 0.08 * height;
                Vec3 root = base.m_82549_(side.m_82490_(along));
                Vec3 tip = root.m_82549_(side.m_82490_(sway)).m_82520_(0, height, 0);
                b.pos(root.f_82479_ - side.f_82479_ * half, root.f_82480_, root.f_82481_ - side.f_82481_ * half)
                        .color(layer[0], layer[1], layer[2], layer[3]).endVertex();
                b.pos(root.f_82479_ + side.f_82479_ * half, root.f_82480_, root.f_82481_ + side.f_82481_ * half)
                        .color(layer[0], layer[1], layer[2], layer[3]).endVertex();
                // The tip's alpha is 0, so each tongue fades out towards its top.
                b.pos(tip.f_82479_, tip.f_82480_, tip.f_82481_)
                        .color(layer[0], layer[1], layer[2], 0F).endVertex();
            }
            t.draw();
        }
        WarlockFx.glow(base.m_82520_(0, 0.3, 0), 0.9,
                VaultFx.ORANGE, 0.14F + 0.04F * Mth.m_14031_(age * 0.6F));
        WarlockFx.glow(base.m_82520_(0, 0.15, 0), 0.45,
                VaultFx.YELLOW, 0.25F);
    }
}
