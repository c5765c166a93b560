/*
 * Draws the client-side ambience of a vault hall: swaying banners, brazier fires, a glowing
 * triple-triangle sigil, rising embers, two rotating glyph rings and glyphs drifting near the
 * viewer. tick advances two shared static particle lists once per update: embers spawned at
 * braziers and glyphs spawned around the viewer. render reads those lists and uses the partial
 * tick pt to extrapolate positions between updates. render draws the banners with opaque, fogged,
 * lightmapped state, then switches to additive blending with depth writes off, first untextured
 * and then with the glyph texture, and restores culling, alpha test, normal blending and depth
 * writes at the end. All geometry is given in camera-relative coordinates.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.world.OdinsVault;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class VaultHall {

    private static final ResourceLocation BANNER =
            new ResourceLocation("eternity", "textures/entity/vault_banner.png");
    private static final ResourceLocation GLYPHS =
            new ResourceLocation("eternity", "textures/entity/vault_glyphs.png");

    /**
     * Both position lists are read from OdinsVault once, when the class initializes, and are
     * iterated on every tick and render.
     */
    private static final List<BlockPos> BRAZIERS = OdinsVault.braziers();
    private static final List<Vec3> BANNERS = OdinsVault.banners();

    /**
     * RGB triples: SEIDR tints every glyph and ring, EMBER sets the starting green and blue of
     * embers, and POOL colors the flat light patch under each brazier.
     */
    private static final float[] SEIDR = {0.35F, 0.72F, 1.0F};
    private static final float[] EMBER = {1.0F, 0.62F, 0.22F};
    private static final float[] POOL = {1.0F, 0.55F, 0.2F};

    /**
     * Target count of live drifting glyphs; tick tops the list up toward it with at most four
     * spawn attempts per call.
     */
    private static final int RUNES = 26;

    // {x, y, z, vx, vy, vz, age, lifetime}
    private static final List<double[]> embers = new ArrayList<>();
    // {x, y, z, rise, age, lifetime, glyph, phase}
    private static final List<double[]> drifting = new ArrayList<>();

    private VaultHall() {
    }

    /**
     * Empties both particle lists; drifting glyphs are refilled gradually by later ticks, at most
     * four attempts each.
     */
    public static void clear() {
        embers.clear();
        drifting.clear();
    }

    /**
     * Advances every particle by one update step. It dereferences mc.f_91074_ and mc.f_91073_
     * without checks, so both must be present when it is called.
     */
    public static void tick(Minecraft mc, Random rand) {
        Vec3 me = mc.f_91074_.m_20182_();

        // Distances are compared as squares, so braziers farther than 48 blocks (2304 squared)
        // neither spawn embers nor play sound.
        for (BlockPos b : BRAZIERS) {
            double d = me.m_82531_(b.m_123341_() + 0.5, b.m_123342_(), b.m_123343_() + 0.5);
            if (d > 48 * 48) {
                continue;
            }

            // With a one-in-three chance per tick, each nearby brazier spawns an ember above its
            // block. The ember is jittered about 0.2 horizontally, rises 0.035 to 0.075 per tick
            // and lives 30 to 79 ticks.
            if (rand.nextInt(3) == 0) {
                embers.add(new double[]{
                        b.m_123341_() + 0.5 + rand.nextGaussian() * 0.2,
                        b.m_123342_() + 1.0,
                        b.m_123343_() + 0.5 + rand.nextGaussian() * 0.2,
                        rand.nextGaussian() * 0.010,
                        0.035 + rand.nextDouble() * 0.04,
                        rand.nextGaussian() * 0.010,
                        0,
                        30 + rand.nextInt(50)});
            }

            // Within 10 blocks, roughly once every 90 ticks, a sound plays at the brazier with
            // volume 0.35 to 0.65 and pitch 0.6 to 1.0.
            if (d < 10 * 10 && rand.nextInt(90) == 0) {
                mc.f_91073_.m_7785_(
                        b.m_123341_() + 0.5, b.m_123342_() + 1.0, b.m_123343_() + 0.5,
                        SoundEvents.f_11936_, SoundSource.BLOCKS,
                        0.35F + rand.nextFloat() * 0.3F, 0.6F + rand.nextFloat() * 0.4F, false);
            }
        }

        // Position moves before velocity changes, and render extrapolates with the updated
        // velocity. Horizontal drift random-walks, and the rise loses 1.5% per tick. Age is
        // incremented before the test, so an ember with lifetime 30 is removed on its 31st update.
        Iterator<double[]> it = embers.iterator();
        while (it.hasNext()) {
            double[] e = it.next();
            e[0] += e[3];
            e[1] += e[4];
            e[2] += e[5];
            e[3] += rand.nextGaussian() * 0.003;
            e[5] += rand.nextGaussian() * 0.003;
            e[4] *= 0.985;
            if (++e[6] > e[7]) {
                it.remove();
            }
        }

        // Drifting glyphs only rise. They are removed when their age passes their lifetime or when
        // they are more than 24 blocks from the viewer horizontally; vertical distance is ignored.
        it = drifting.iterator();
        while (it.hasNext()) {
            double[] r = it.next();
            r[1] += r[3];
            if (++r[4] > r[5]
                    || (r[0] - me.f_82479_) * (r[0] - me.f_82479_)
                            + (r[2] - me.f_82481_) * (r[2] - me.f_82481_) > 24 * 24) {
                it.remove();
            }
        }

        // Candidates are scattered with a Gaussian spread of 9 blocks horizontally and 0 to 8
        // blocks above the viewer. A rejected spot is not retried this tick, so an empty pool
        // needs at least seven ticks to reach 26.
        for (int tries = 0; drifting.size() < RUNES && tries < 4; tries++) {
            double x = me.f_82479_ + rand.nextGaussian() * 9.0;
            double y = me.f_82480_ + 0.0 + rand.nextDouble() * 8.0;
            double z = me.f_82481_ + rand.nextGaussian() * 9.0;
            BlockPos at = BlockPos.m_274561_(x, y, z);
            // A glyph spawns only where the m_46859_ check passes and block light exceeds 4. It
            // gets a lifetime of 140 to 299, a sheet index of 0 to 15 and a sway phase of up to
            // about 2π.
            if (mc.f_91073_.m_46859_(at)
                    && mc.f_91073_.m_45517_(LightLayer.BLOCK, at) > 4) {
                drifting.add(new double[]{
                        x, y, z,
                        0.006 + rand.nextDouble() * 0.01,
                        0,
                        140 + rand.nextInt(160),
                        rand.nextInt(16),
                        rand.nextDouble() * 6.28});
            }
        }
    }

    /**
     * pt is the partial tick used to extrapolate particles, and t is the animation clock that
     * drives every sine. Banners are drawn first because they need depth writes and the alpha
     * test, which the effects after them turn off.
     */
    public static void render(Level world, Vec3 camera, float pt, float t) {
        banners(world, camera, t);

        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        // Additive blending (destination factor ONE) makes overlapping flames and glows brighten
        // each other. With depth writes off, these translucent layers don't hide one another.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.disableFog();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        LegacyGL.disableAlpha();
        // 33986 is the lightmap texture unit (GL_TEXTURE2)
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
        // Fires, sigil and embers use vertex color only, so texturing stays off until the glyph
        // passes.
        LegacyGL.disableTexture2D();

        fires(camera, t);
        sigil(camera, t);
        embers(camera, pt);

        LegacyGL.enableTexture2D();
        LegacyGL.bindTexture(GLYPHS);

        circles(camera, t);
        drifting(camera, pt, t);

        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.enableAlpha();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.enableCull();
    }

    /**
     * Each banner within 96 blocks is one quad strip of 16 rows spanning 8 blocks down from its
     * top point. Each row has two vertices at z−1 and z+1, making the banner 2 blocks wide. Each
     * row is lit from the world at that height.
     */
    private static void banners(Level world, Vec3 camera, float t) {
        Minecraft.m_91087_();
        LegacyGL.enableTexture2D();
        LegacyGL.enableDepth();
        LegacyGL.depthMask(true);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.alphaFunc(516, 0.1F);
        LegacyGL.disableCull();
        LegacyGL.disableLighting();
        LegacyGL.enableFog();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);

        LegacyGL.enableLightmap();
        LegacyGL.bindTexture(BANNER);

        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int rows = 16;
        double width = 0.6;

        for (Vec3 top : BANNERS) {
            if (top.m_82557_(camera) > 96 * 96) {
                continue;
            }

            // Banners with x above 0.5 hang out toward −x and the others toward +x. The +x side
            // also gets 2 added to its phase, so the two walls don't sway in step.
            double out = top.f_82479_ > 0.5 ? -1.0 : 1.0;
            float phase = (float) (top.f_82481_ * 0.7 + (out > 0 ? 2 : 0));

            buf.begin(GL11.GL_QUAD_STRIP, LegacyFormat.BLOCK);

            for (int i = 0; i <= rows; i++) {
                double v = (double) i / rows;
                double y = top.f_82480_ - v * 8.0;

                // Both terms scale with v, so the top row (v=0) stays fixed. At v=0.5 the sway is
                // 0.025 to 0.0375, and at the bottom row it reaches up to 0.15 plus a ripple of at
                // most 0.025.
                double sway = v * v * (0.10 + 0.05 * Math.sin(t * 0.045F + phase + v * 2.4));
                double ripple = 0.025 * v * Math.sin(t * 0.11F + v * 9 + phase);
                double x = top.f_82479_ + out * (sway + ripple) - camera.f_82479_;

                // Light is sampled 0.6 blocks outward from the hanging line rather than at the
                // swaying x, so the lighting does not flicker with the motion.
                pos.m_122169_(top.f_82479_ + out * width, y, top.f_82481_);
                int light = LevelRenderer.m_109541_(world, pos);
                // The packed value holds sky light in the high 16 bits and block light in the low
                // 16, which the vertex takes as separate lightmap coordinates.
                int sky = (light >> 16) & 0xffff;
                int block = light & 0xffff;

                float shade = 0.82F + 0.18F * (float) Math.cos(v * 7 + phase + t * 0.03F);

                for (int side = -1; side <= 1; side += 2) {
                    buf.pos(x, y - camera.f_82480_, top.f_82481_ + side - camera.f_82481_)
                            .color(shade, shade, shade, 1.0F)
                            .tex((side < 0) == (out < 0) ? 0.0 : 1.0, v)
                            .lightmap(sky, block)
                            .endVertex();
                }
            }

            tess.draw();
        }

        LegacyGL.disableLightmap();
        LegacyGL.disableFog();
    }

    /**
     * Draws each brazier within 64 blocks whose box, inflated by 3.5, passes LegacyGL.visible.
     * Each one gets six flame tongues on a 0.2 ring, two stacked cores, two glows and a flat pool
     * of light.
     */
    private static void fires(Vec3 camera, float t) {
        for (BlockPos b : BRAZIERS) {
            Vec3 c = new Vec3(b.m_123341_() + 0.5, b.m_123342_() + 0.88, b.m_123343_() + 0.5)
                    .m_82546_(camera);
            if (c.m_82556_() > 64 * 64
                    || !LegacyGL.visible(new AABB(b).m_82400_(3.5))) {
                continue;
            }

            // Java's remainder keeps the sign, so negative coordinates give a negative seed; for
            // example x=−1, z=0 gives −7.
            float seed = (b.m_123341_() * 7 + b.m_123343_() * 13) % 17;
            // Two sines add ±0.10 and ±0.05 to 0.85, so breathe stays within 0.70 to 1.00.
            float breathe = 0.85F + 0.10F * Mth.m_14031_(t * 0.21F + seed)
                    + 0.05F * Mth.m_14031_(t * 0.67F + seed * 2.0F);

            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3 + seed;
                float flick = 0.7F + 0.22F * Mth.m_14031_(t * 0.37F + k * 1.7F + seed)
                        + 0.12F * Mth.m_14031_(t * 0.93F + k * 2.3F);
                Vec3 base = c.m_82520_(Math.cos(a) * 0.2, 0.0, Math.sin(a) * 0.2);
                // The remainder picks 0, 1 or 2, giving base heights of 0.55, 0.65 or 0.75 before
                // flicker and breathe. A negative seed can make the remainder negative, which
                // lowers the base instead.
                double height = (0.55 + 0.2 * ((k * 5 + (int) seed) % 3) / 2.0) * flick * breathe;
                Vec3 tip = base.m_82520_(Math.sin(t * 0.13F + k) * 0.1, height,
                        Math.cos(t * 0.11F + k * 1.3F) * 0.1);
                WarlockFx.strip(base, tip, 0.20, 0.02, VaultFx.ORANGE, VaultFx.RED, 0.5F, 0.0F);
            }

            Vec3 heart = c.m_82520_(0.0, 0.48 * breathe, 0.0);
            WarlockFx.strip(c, heart, 0.24, 0.04, VaultFx.YELLOW, VaultFx.ORANGE, 0.7F, 0.0F);
            WarlockFx.strip(c, c.m_82520_(0.0, 0.26, 0.0), 0.13, 0.03, VaultFx.WHITE, VaultFx.YELLOW,
                    0.65F, 0.0F);

            WarlockFx.glow(c.m_82520_(0.0, 0.35, 0.0), 1.1, VaultFx.ORANGE, 0.24F * breathe);
            WarlockFx.glow(c.m_82520_(0.0, 0.40, 0.0), 2.8, VaultFx.RED, 0.07F * breathe);

            // c sits 0.88 above the block's base, so the pool lies 0.02 above the block's bottom
            // face.
            WarlockFx.flat(c.m_82520_(0.0, -0.86, 0.0), 3.2, POOL, 0.06F * breathe);
        }
    }

    /**
     * Draws, within 110 blocks of a fixed point, three equilateral triangles of circumradius 3 in
     * a vertical plane of constant z. Their centres are 1.44 out from that point at 120° steps
     * starting at 120°. Each edge is layered as three strips, and a bright spot travels along the
     * edges.
     */
    private static void sigil(Vec3 camera, float t) {
        Vec3 c = new Vec3(0.5, 82.5, -59.95).m_82546_(camera);
        if (c.m_82556_() > 110 * 110) {
            return;
        }

        float breathe = 0.8F + 0.2F * Mth.m_14031_(t * 0.03F);
        WarlockFx.glow(c, 7.0, VaultFx.GOLD, 0.10F * breathe);

        double size = 3.0;
        for (int tri = 0; tri < 3; tri++) {
            double off = Math.PI * 2 * tri / 3 + Math.PI / 2 + Math.PI / 6;
            Vec3 o = c.m_82520_(Math.cos(off) * size * 0.48, Math.sin(off) * size * 0.48, 0.0);
            Vec3[] p = new Vec3[3];
            for (int k = 0; k < 3; k++) {
                double a = Math.PI / 2 + Math.PI * 2 * k / 3;
                p[k] = o.m_82520_(Math.cos(a) * size, Math.sin(a) * size, 0.0);
            }

            for (int k = 0; k < 3; k++) {
                Vec3 a = p[k];
                Vec3 b = p[(k + 1) % 3];
                WarlockFx.strip(a, b, 0.32, VaultFx.ORANGE, 0.22F * breathe);
                WarlockFx.strip(a, b, 0.11, VaultFx.GOLD, 0.75F * breathe);
                WarlockFx.strip(a, b, 0.04, VaultFx.WHITE, 0.8F * breathe);

                // The integer part of round picks the edge, and the fraction places the spot along
                // it; the tri/3 term staggers the triangles by a third of a cycle. For example,
                // t=100 with tri=0 gives 2.4, so the spot is on edge 2, 40% of the way from p[2]
                // to p[0].
                double round = ((t * 0.008) + tri / 3.0) % 1.0 * 3.0;
                if ((int) round == k) {
                    WarlockFx.glow(a.m_82549_(b.m_82546_(a).m_82490_(round - k)), 0.45,
                            VaultFx.WHITE, 0.45F);
                }
            }
        }
    }

    /**
     * Each ember is two crossed diamonds, one facing z and one facing x, so it reads from any
     * horizontal angle. It fades and reddens with life=age/lifetime: at life 0.5, alpha is 0.675,
     * green is 0.434 and blue is 0, and the size is down to 0.02625.
     */
    private static void embers(Vec3 camera, float pt) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (double[] e : embers) {
            double x = e[0] + e[3] * pt - camera.f_82479_;
            double y = e[1] + e[4] * pt - camera.f_82480_;
            double z = e[2] + e[5] * pt - camera.f_82481_;
            float life = (float) (e[6] / e[7]);
            float a = Math.min(1.0F, (1.0F - life) * 1.5F) * 0.9F;
            float g = EMBER[1] * (1.0F - life * 0.6F);
            float bl = EMBER[2] * (1.0F - life);
            double s = 0.035 * (1.0 - life * 0.5);

            buf.pos(x - s, y, z).color(1.0F, g, bl, a).endVertex();
            buf.pos(x, y + s, z).color(1.0F, g, bl, a).endVertex();
            buf.pos(x + s, y, z).color(1.0F, g, bl, a).endVertex();
            buf.pos(x, y - s, z).color(1.0F, g, bl, a).endVertex();

            buf.pos(x, y, z - s).color(1.0F, g, bl, a).endVertex();
            buf.pos(x, y + s, z).color(1.0F, g, bl, a).endVertex();
            buf.pos(x, y, z + s).color(1.0F, g, bl, a).endVertex();
            buf.pos(x, y - s, z).color(1.0F, g, bl, a).endVertex();
        }

        tess.draw();
    }

    private static void circles(Vec3 camera, float t) {
        // The inner ring has 14 glyphs and the outer ring 20; they spin in opposite directions at
        // different rates, just above floor height.
        circle(new Vec3(0.5, 65.03, -38.5).m_82546_(camera), 2.4, 14, t * 0.004F, 0.5F, t);
        circle(new Vec3(0.5, 65.03, -58.5).m_82546_(camera), 3.6, 20, -t * 0.0025F, 0.4F, t);
    }

    /**
     * Lays count glyphs flat in the horizontal plane, since both the tangent and radial extents
     * have no y part. The glyphs are spaced evenly around the ring, and the ring is skipped beyond
     * 72 blocks.
     */
    private static void circle(Vec3 c, double radius, int count, float spin, float alpha, float t) {
        if (c.m_82556_() > 72 * 72) {
            return;
        }

        float pulse = 0.75F + 0.25F * Mth.m_14031_(t * 0.05F);

        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);

        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count + spin;
            Vec3 at = c.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
            Vec3 along = new Vec3(-Math.sin(a), 0.0, Math.cos(a)).m_82490_(0.22);
            Vec3 up = new Vec3(Math.cos(a), 0.0, Math.sin(a)).m_82490_(0.3);

            float shimmer = 0.6F + 0.4F * Mth.m_14031_(t * 0.08F - i * 0.9F);
            // i*7%16 steps through the sheet non-sequentially; for example, i=3 picks glyph 5.
            // Subtracting i*0.9 in the shimmer phase makes the brightness travel around the ring.
            glyph(buf, at, along, up, i * 7 % 16, SEIDR, alpha * pulse * shimmer);
        }

        tess.draw();

        // The two bounding rings are untextured, so texturing is switched off only around them and
        // back on for the drifting glyphs that follow.
        LegacyGL.disableTexture2D();
        WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), radius + 0.45, 0.05, SEIDR, 0.5F * alpha * pulse);
        WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), radius - 0.45, 0.04, SEIDR, 0.4F * alpha * pulse);
        LegacyGL.enableTexture2D();
    }

    /**
     * Billboards each drifting glyph around the vertical axis. right=(z,0,−x) is perpendicular to
     * the horizontal direction toward the glyph and is scaled to a half-width of 0.10, with a
     * half-height of 0.13.
     */
    private static void drifting(Vec3 camera, float pt, float t) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);

        for (double[] r : drifting) {
            double sway = Math.sin((r[4] + pt) * 0.04 + r[7]) * 0.15;
            Vec3 at = new Vec3(r[0] + sway, r[1] + r[3] * pt,
                    r[2] + Math.cos((r[4] + pt) * 0.03 + r[7]) * 0.15).m_82546_(camera);

            double dist = at.m_82553_();
            // Glyphs within 1 block are skipped, as are glyphs almost straight above or below the
            // camera, where right would be near zero and could not be normalized.
            if (dist < 1.0) {
                continue;
            }

            Vec3 right = new Vec3(at.f_82481_, 0.0, -at.f_82479_);
            if (right.m_82556_() < 1.0E-6) {
                continue;
            }

            right = right.m_82541_().m_82490_(0.10);

            float life = (float) ((r[4] + pt) / r[5]);
            // Alpha fades in over the first 20% of life and out over the last third, peaking at
            // 0.5. It is also scaled by a proximity fade that runs from 0 at 1.5 blocks to 1 at
            // 4.5; at a distance of 3 that factor is 0.5.
            float a = Math.min(1.0F, life * 5.0F) * Math.min(1.0F, (1.0F - life) * 3.0F) * 0.5F
                    * (float) Mth.m_14008_((dist - 1.5) / 3.0, 0.0, 1.0);

            glyph(buf, at, right, new Vec3(0.0, 0.13, 0.0), (int) r[6], SEIDR, a);
        }

        tess.draw();
    }

    /**
     * The glyph sheet is read as 8 columns by 2 rows. For example, which=11 maps to u 0.375 to 0.5
     * and v 0.5 to 1.0. u and v are half-extents, and the c−u+v corner gets (u0, v0).
     */
    private static void glyph(LegacyBuffer buf, Vec3 c, Vec3 u, Vec3 v, int which,
            float[] col, float alpha) {
        double u0 = (which % 8) / 8.0;
        double v0 = (which / 8) / 2.0;
        double u1 = u0 + 0.125;
        double v1 = v0 + 0.5;

        buf.pos(c.f_82479_ - u.f_82479_ + v.f_82479_, c.f_82480_ - u.f_82480_ + v.f_82480_,
                c.f_82481_ - u.f_82481_ + v.f_82481_).tex(u0, v0).color(col[0], col[1], col[2], alpha)
                .endVertex();
        buf.pos(c.f_82479_ + u.f_82479_ + v.f_82479_, c.f_82480_ + u.f_82480_ + v.f_82480_,
                c.f_82481_ + u.f_82481_ + v.f_82481_).tex(u1, v0).color(col[0], col[1], col[2], alpha)
                .endVertex();
        buf.pos(c.f_82479_ + u.f_82479_ - v.f_82479_, c.f_82480_ + u.f_82480_ - v.f_82480_,
                c.f_82481_ + u.f_82481_ - v.f_82481_).tex(u1, v1).color(col[0], col[1], col[2], alpha)
                .endVertex();
        buf.pos(c.f_82479_ - u.f_82479_ - v.f_82479_, c.f_82480_ - u.f_82480_ - v.f_82480_,
                c.f_82481_ - u.f_82481_ - v.f_82481_).tex(u0, v1).color(col[0], col[1], col[2], alpha)
                .endVertex();
    }
}
