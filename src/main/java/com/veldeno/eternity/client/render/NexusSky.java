/*
 * Draws a layered animated sky each frame. render first calls build, which compiles any missing
 * display lists and recompiles the dome once the level time has moved far enough. It then draws,
 * in order: the dome, a cosmic layer, additive nebula arms, the loops, four orbiting planets (one
 * with a ring), the moon and an optional gray veil, and finally restores GL state. The list ids
 * start at -1 and are shared between build and render, so build must always run before any
 * callList.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.NexusClient;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The Nexus sky: a gradient dome, a cosmic layer, animated spiral nebula
 * arms, two loops, four orbiting planets (one ringed) and a geodesic moon.
 * Static geometry is compiled into display lists.
 */
@OnlyIn(Dist.CLIENT)
public final class NexusSky {

    /**
     * The one shared instance keeps the compiled list ids alive across frames.
     */
    public static final NexusSky INSTANCE = new NexusSky();

    /** Compiled dome; rebuilt rarely to animate the drift hue. */
    private int domeList = -1;
    /**
     * Level time at which the dome list was last compiled; build compares the current time against
     * it.
     */
    private float domeBuilt;
    /**
     * Only moonList is checked in build, so the moon, planet, ring and loops lists are all
     * compiled in the same pass.
     */
    private int moonList = -1;
    private int planetList = -1;
    private int ringList = -1;
    private int loopsList = -1;

    public void render(float partialTicks, ClientLevel world, PoseStack stack) {
        LegacyGL.begin(stack);
        // Adding the partial tick makes every time-driven angle move smoothly between game ticks.
        float time = world.m_46467_() + partialTicks;
        // On the first frame every list id is still -1, so this call must come before any callList
        // below.
        build(time);

        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableAlpha();
        LegacyGL.disableCull();
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // Sets the standard alpha blend for the dome and cosmic layer.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // GL_SMOOTH
        LegacyGL.shadeModel(7425);

        // Smooth shading, set just above, lets each dome quad interpolate between its lower and
        // upper row colours.
        LegacyGL.callList(domeList);
        // Cosmic layer over the dome.
        Cosmic.draw(() -> FxRenderer.skySphere(95), 6, 0.0F, 1.3F, 1.0F, 0.85F, 1.0F, false);

        // Nebula: additive spiral arms.
        LegacyGL.depthMask(false);
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        nebula(time);

        // Loops.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // GL_FLAT
        LegacyGL.shadeModel(7424);
        // Flat shading is fine here because every vertex in a loop pass has the same colour.
        LegacyGL.callList(loopsList);

        // Orbiting planets (the third one ringed), then the moon.
        for (int i = 0; i < 4; i++) {
            // Each planet has a fixed phase offset, and its speed grows with its index: planet 0
            // turns 0.0002 rad per tick and planet 3 turns 0.0008. For example, at time 10000
            // planet 1 sits at 1.7 + 10000 × 0.0004 = 5.7 rad.
            double a = i * 1.7 + time * 0.0002 * (i + 1);
            // Planet radii are 4, 5.5, 7 and 8.5.
            float radius = 4.0F + i * 1.5F;
            LegacyGL.pushMatrix();
            // The planets orbit on a circle of radius 75 in x and z, at heights -20, -6, 8 and 22.
            LegacyGL.translate(Math.cos(a) * 75, -20 + i * 14, Math.sin(a) * 75);
            // The scale applies to both the unit-radius planet list and the ring list, so the ring
            // bounds are multiples of the planet radius.
            LegacyGL.scale(radius, radius, radius);
            NexusRenderer.outsideOnly(() -> LegacyGL.callList(planetList));
            // For planet 2 (radius 7), the ring spans 1.6 × 7 = 11.2 to 2.3 × 7 = 16.1.
            if (i == 2) {
                LegacyGL.callList(ringList);
            }
            LegacyGL.popMatrix();
        }
        NexusRenderer.outsideOnly(() -> LegacyGL.callList(moonList));

        float neutral = NexusClient.INSTANCE.neutrality();
        // Values at or below 0.01 skip the veil entirely.
        if (neutral > 0.01F) {
            // The nexus grays out by drawing a neutral veil over the dome.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // At neutrality 1 the veil alpha is 0.95. Its sphere of radius 90 lies inside the dome
            // (100) and the cosmic layer (95).
            LegacyGL.color(0.5F, 0.5F, 0.52F, 0.95F * neutral);
            FxRenderer.skySphere(90);
            LegacyGL.color(1, 1, 1, 1);
        }

        // Depth writes are restored, and the blend function is reset to the usual alpha blend
        // before blending is disabled, so later code that enables blend gets that function.
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableAlpha();
        LegacyGL.popMatrix();
        LegacyGL.end();
    }

    private void build(float time) {
        // The dome is rebuilt on the first call or once time is more than 400 ticks from
        // domeBuilt, in either direction. For example, if it was built at 1000, it is rebuilt
        // after time passes 1400 or drops below 600.
        if (domeList < 0 || Math.abs(time - domeBuilt) > 400) {
            if (domeList >= 0) {
                // The old list is deleted before being replaced; otherwise each rebuild would
                // leave one more list allocated.
                LegacyGL.glDeleteLists(domeList, 1);
            }
            // The drift hue is baked in at build time, so between rebuilds the dome colour stays
            // fixed.
            domeList = NexusRenderer.compile(() -> dome(time));
            domeBuilt = time;
        }
        if (moonList < 0) {
            moonList = NexusRenderer.compile(NexusSky::geodesicMoon);
            planetList = NexusRenderer.compile(
                    () -> NexusRenderer.sphereGeometry(Vec3.f_82478_, 1, 14, 10,
                            n -> BANDS[Math.floorMod((int) Math.floor((n.f_82480_ + 1) * 4), 3)]));
            ringList = NexusRenderer.compile(() -> ring(1.6, 2.3));
            loopsList = NexusRenderer.compile(() -> {
                // Each call takes a centre, half-extents a and b, spin and tilt in radians, and
                // ribbon width.
                loop(new Vec3(-55, 25, 50), 26, 16, 0.3, 0.6, 2.6);
                loop(new Vec3(40, -10, 70), 20, 30, -0.9, -0.4, 2.2);
            });
        }
    }

    /**
     * Pink planet stripe palette, indexed by the band rule in build.
     */
    private static final float[][] BANDS = {
            {1.0F, 0.45F, 0.75F}, {0.85F, 0.25F, 0.6F}, {1.0F, 0.65F, 0.8F}};

    /** Sunset gradient dome with a slow hue drift baked in. */
    private static void dome(float time) {
        // The drift moves all three hues by at most ±0.05.
        float drift = (float) Math.sin(time * 0.0003) * 0.05F;
        float[] top = NexusRenderer.hue(0.78F + drift, 0.85F, 0.30F);
        float[] horizon = NexusRenderer.hue(0.90F + drift, 0.75F, 0.85F);
        float[] bottom = NexusRenderer.hue(0.90F + drift, 0.80F, 0.05F);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // The stacks run from -π/2 to π/2, so the dome covers the full sphere, including below the
        // horizon.
        int stacks = 16;
        int slices = 24;
        double radius = 100;
        // GL_QUADS
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < stacks; i++) {
            double t0 = -Math.PI / 2 + Math.PI * i / stacks;
            double t1 = -Math.PI / 2 + Math.PI * (i + 1) / stacks;
            // Each stack row takes one colour from the sine of its latitude, giving a value in
            // [-1, 1].
            float[] c0 = blend(Math.sin(t0), top, horizon, bottom);
            float[] c1 = blend(Math.sin(t1), top, horizon, bottom);
            for (int j = 0; j < slices; j++) {
                double p0 = 2 * Math.PI * j / slices;
                double p1 = 2 * Math.PI * (j + 1) / slices;
                vertex(buffer, t0, p0, radius, c0);
                vertex(buffer, t0, p1, radius, c0);
                vertex(buffer, t1, p1, radius, c1);
                vertex(buffer, t1, p0, radius, c1);
            }
        }
        tessellator.draw();
    }

    private static float[] blend(double height, float[] top, float[] horizon, float[] bottom) {
        // A height of exactly 0 picks bottom, but t is 0 there, so the result is still the horizon
        // colour.
        float[] far = height > 0 ? top : bottom;
        // t saturates at |height| ≥ 0.625. For example, height 0.3 gives t = 0.48, and height 0.8
        // gives t = 1.
        float t = (float) Math.min(1, Math.abs(height) * 1.6);
        return new float[]{
                horizon[0] + (far[0] - horizon[0]) * t,
                horizon[1] + (far[1] - horizon[1]) * t,
                horizon[2] + (far[2] - horizon[2]) * t};
    }

    private static void vertex(LegacyBuffer buffer, double theta, double phi,
            double r, float[] c) {
        // Converts latitude theta and longitude phi to a point on a sphere with y as up.
        double cos = Math.cos(theta);
        buffer.pos(cos * Math.cos(phi) * r, Math.sin(theta) * r,
                        cos * Math.sin(phi) * r)
                .color(c[0], c[1], c[2], 1).endVertex();
    }

    /** Additive spiral-arm nebula drawn as ribbons fading towards their inner edge. */
    private static void nebula(float time) {
        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        double spin = time * 0.0006;
        for (int arm = 0; arm < 4; arm++) {
            float[] colour = NexusRenderer.hue(arm * 0.23F + time * 0.0001F, 0.7F, 1.0F);
            // GL_TRIANGLE_STRIP
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            // Each arm is one strip of 41 vertex pairs.
            for (int i = 0; i <= 40; i++) {
                double s = i / 40.0;
                // The arms start 90° apart and each winds 1.5 turns (3π) while the whole set spins
                // with time.
                double a = arm * Math.PI / 2 + s * Math.PI * 3 + spin;
                // The outer radius grows from 4 to 74 and the width from 2 to 14; the inner edge
                // sits at r - w.
                double r = 4 + s * 70;
                double w = 2 + s * 12;
                // Alpha is 0 at both ends of the arm and peaks at 0.3 midway. The inner vertex
                // always has alpha 0, so each ribbon fades towards its inner edge.
                float alpha = 0.30F * (float) Math.sin(s * Math.PI);
                double x1 = Math.cos(a) * (r - w);
                double z1 = Math.sin(a) * (r - w);
                double x2 = Math.cos(a) * r;
                double z2 = Math.sin(a) * r;
                // The arm descends from height 80 at its centre to 50 at its tip.
                double y = 80 - s * 30;
                buffer.pos(x1, y, z1).color(colour[0], colour[1], colour[2], 0).endVertex();
                buffer.pos(x2, y, z2)
                        .color(colour[0], colour[1], colour[2], alpha).endVertex();
            }
            tesselator.draw();
        }
    }

    /** One rounded-square loop: a wide ribbon plus a thinner, lighter, lifted strand. */
    private static void loop(Vec3 centre, double a, double b, double spin,
            double tilt, double width) {
        // u and v span the loop's plane; spin and tilt orient it.
        Vec3 u = new Vec3(Math.cos(spin), Math.sin(tilt) * Math.sin(spin), Math.sin(spin));
        Vec3 v = new Vec3(0, Math.cos(tilt), Math.sin(tilt) * 0.5).m_82541_();
        // lift is built from v and u, scaled by 0.3, and is added only to the thin strand in pass
        // 1.
        Vec3 lift = v.m_82537_(u).m_82490_(0.3);
        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws the full-width ribbon; pass 1 draws a strand at 30% width with larger
            // green and blue values.
            double w = pass == 0 ? width : width * 0.3;
            float r = 1.0F;
            float g = pass == 0 ? 0.55F : 0.85F;
            float bl = pass == 0 ? 0.2F : 0.45F;
            // GL_QUAD_STRIP
            buffer.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i <= 80; i++) {
                double t = 2 * Math.PI * i / 80;
                // Raising |cos| and |sin| to the power 0.4 pushes the ellipse towards a rounded
                // square, while signum keeps the quadrant. At t = π/4, 0.707 becomes about 0.87,
                // so the corners bulge out.
                double pu = Math.signum(Math.cos(t)) * Math.pow(Math.abs(Math.cos(t)), 0.4);
                double pv = Math.signum(Math.sin(t)) * Math.pow(Math.abs(Math.sin(t)), 0.4);
                // a and b are the half-extents along u and v.
                Vec3 p = centre.m_82549_(u.m_82490_(pu * a)).m_82549_(v.m_82490_(pv * b));
                Vec3 out = u.m_82490_(pu * a).m_82549_(v.m_82490_(pv * b)).m_82541_();
                Vec3 offset = pass == 1 ? lift : Vec3.f_82478_;
                // Each step emits two vertices, half the width to either side of p along out,
                // forming the strip's edges.
                buffer.pos(p.f_82479_ - out.m_82490_(w * 0.5).f_82479_ + offset.f_82479_,
                                p.f_82480_ - out.m_82490_(w * 0.5).f_82480_ + offset.f_82480_,
                                p.f_82481_ - out.m_82490_(w * 0.5).f_82481_ + offset.f_82481_)
                        .color(r, g, bl, 1).endVertex();
                buffer.pos(p.f_82479_ + out.m_82490_(w * 0.5).f_82479_ + offset.f_82479_,
                                p.f_82480_ + out.m_82490_(w * 0.5).f_82480_ + offset.f_82480_,
                                p.f_82481_ + out.m_82490_(w * 0.5).f_82481_ + offset.f_82481_)
                        .color(r, g, bl, 1).endVertex();
            }
            tesselator.draw();
        }
    }

    private static void ring(double inner, double outer) {
        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        // GL_QUAD_STRIP
        buffer.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i <= 48; i++) {
            double a = 2 * Math.PI * i / 48;
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            // The y component is scaled by 0.3, which tilts the ring against the planet. The inner
            // edge is brighter and more opaque than the outer edge.
            buffer.pos(cos * inner, sin * inner * 0.3, sin * inner)
                    .color(1.0F, 0.8F, 0.4F, 0.8F).endVertex();
            buffer.pos(cos * outer, sin * outer * 0.3, sin * outer)
                    .color(1.0F, 0.6F, 0.3F, 0.5F).endVertex();
        }
        tesselator.draw();
    }

    /** Geodesic moon: a pale sphere with a darker grid of lines and small knobs at the nodes. */
    private static void geodesicMoon() {
        // Unlike the planets, the moon's centre and radius are baked into its list in level
        // coordinates.
        Vec3 c = new Vec3(55, 45, -55);
        double r = 24;
        NexusRenderer.sphereGeometry(c, r, 14, 8, n -> new float[]{0.78F, 0.72F, 0.95F});
        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        // GL_LINES
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
        int s = 14;
        int st = 8;
        // Grid lines use radius 1.01 × r so they sit just above the sphere's surface.
        double rr = r * 1.01;
        // Latitude circles skip i = 0 and i = st, where they would collapse to the poles.
        for (int i = 1; i < st; i++) {
            double t = -Math.PI / 2 + Math.PI * i / st;
            for (int j = 0; j < s; j++) {
                line(buffer, c, rr, t, 2 * Math.PI * j / s, t, 2 * Math.PI * (j + 1) / s);
            }
        }
        // Each of the 14 meridians runs pole to pole in 8 segments.
        for (int j = 0; j < s; j++) {
            double p = 2 * Math.PI * j / s;
            for (int i = 0; i < st; i++) {
                line(buffer, c, rr, -Math.PI / 2 + Math.PI * i / st, p,
                        -Math.PI / 2 + Math.PI * (i + 1) / st, p);
            }
        }
        // The line batch is drawn before the knob spheres are emitted.
        tesselator.draw();
        // One knob goes at each interior grid crossing: 7 latitudes × 14 meridians = 98 knobs.
        for (int i = 1; i < st; i++) {
            double t = -Math.PI / 2 + Math.PI * i / st;
            for (int j = 0; j < s; j++) {
                double p = 2 * Math.PI * j / s;
                double cos = Math.cos(t);
                Vec3 node = c.m_82520_(cos * Math.cos(p) * rr, Math.sin(t) * rr, cos * Math.sin(p) * rr);
                NexusRenderer.sphereGeometry(node, 0.7, 6, 4, n -> new float[]{0.2F, 0.12F, 0.35F});
            }
        }
    }

    /**
     * Emits one GL_LINES segment between two latitude/longitude points on the sphere around c,
     * both in the same grid colour.
     */
    private static void line(LegacyBuffer buffer, Vec3 c, double r,
            double t0, double p0, double t1, double p1) {
        double c0 = Math.cos(t0);
        double c1 = Math.cos(t1);
        buffer.pos(c.f_82479_ + c0 * Math.cos(p0) * r, c.f_82480_ + Math.sin(t0) * r,
                        c.f_82481_ + c0 * Math.sin(p0) * r)
                .color(0.3F, 0.2F, 0.45F, 1).endVertex();
        buffer.pos(c.f_82479_ + c1 * Math.cos(p1) * r, c.f_82480_ + Math.sin(t1) * r,
                        c.f_82481_ + c1 * Math.sin(p1) * r)
                .color(0.3F, 0.2F, 0.45F, 1).endVertex();
    }
}
