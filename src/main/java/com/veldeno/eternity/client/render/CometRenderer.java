package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Draws the comet as a lumpy, cratered rock with a glowing core and a tail
 * made of thick dust, thin streamers, a straight ion beam and drifting glints.
 *
 * <p>The rock is a sphere with smooth hills, crater dents and fine pitting,
 * lit by a single fixed light, with a rim glow along its edge. Mineral veins
 * glow on the surface and open up as the rock loses integrity and cracks.
 *
 * <p>The surface is precomputed once and rotated about a fixed spin axis each
 * frame. Anything beyond the far plane is projected radially onto a fixed
 * distance and scaled down by the same factor, so it keeps its angular size.
 */
@OnlyIn(Dist.CLIENT)
public final class CometRenderer {

    private static final int STACKS = 24;
    private static final int SLICES = 36;

    /**
     * The extra row and column hold both poles and the duplicate seam column. Positions are
     * unscaled, with radii from 0.65 to 1.35.
     */
    private static final Vec3[][] SURFACE = new Vec3[STACKS + 1][SLICES + 1];
    private static final Vec3[][] NORMALS = new Vec3[STACKS + 1][SLICES + 1];
    private static final float[][] SHADE = new float[STACKS + 1][SLICES + 1];
    /**
     * Filled once during static initialisation and only read afterwards.
     */
    private static final List<Vec3[]> VEINS = new ArrayList<>();

    /**
     * Must stay unit length, because rotate assumes a unit axis.
     */
    private static final Vec3 SPIN_AXIS = new Vec3(0.3, 1.0, 0.2).m_82541_();
    /**
     * Fixed while the rock turns, so the lit side stays in one place on screen.
     */
    private static final Vec3 LIGHT = new Vec3(0.45, 0.75, 0.35).m_82541_();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    // Tail length in comet radii, and the ion beam's length relative to the tail size
    private static final double TRAIL = 3.5;
    private static final double ION_LENGTH = 120.0;

    static {
        // A fixed seed: the same rock on every launch and every client
        Random random = new Random(7331L);
        // Hills: a smooth relief made of raised mounds
        Vec3[] hillAxis = new Vec3[22];
        double[] hillHeight = new double[hillAxis.length];
        for (int h = 0; h < hillAxis.length; h++) {
            hillAxis[h] = randomUnit(random);
            // Heights range from −0.1575 to 0.2925, so most hills are raised.
            hillHeight[h] = (random.nextDouble() - 0.35) * 0.45;
        }
        // Craters: bowls with a raised rim ring
        Vec3[] craterAxis = new Vec3[10];
        double[] craterWidth = new double[craterAxis.length]; // radius in radians
        for (int c = 0; c < craterAxis.length; c++) {
            craterAxis[c] = randomUnit(random);
            // Crater radius ranges from 0.12 to 0.34 radians.
            craterWidth[c] = 0.12 + random.nextDouble() * 0.22;
        }
        for (int i = 0; i <= STACKS; i++) {
            double lat = Math.PI * i / STACKS - Math.PI / 2;
            for (int j = 0; j <= SLICES; j++) {
                // Taking j modulo SLICES makes the last column repeat column 0 exactly, closing
                // the sphere without a crack.
                double lon = 2 * Math.PI * (j % SLICES) / SLICES;
                Vec3 dir = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
                SURFACE[i][j] = dir.m_82490_(surfaceRadius(dir, hillAxis, hillHeight, craterAxis, craterWidth));
                // Per-vertex brightness ranges from 0.75 to 1.05.
                SHADE[i][j] = 0.75F + random.nextFloat() * 0.3F;
            }
            // Copy the seam column so the shading has no visible seam
            SHADE[i][SLICES] = SHADE[i][0];
        }
        // Normals from the bent surface, so the lighting follows the relief
        for (int i = 0; i <= STACKS; i++) {
            for (int j = 0; j <= SLICES; j++) {
                Vec3 out = SURFACE[i][j].m_82541_();
                // Each pole row collapses to a single point, so neighbour differences there would
                // be zero. The radial direction is used instead.
                if (i == 0 || i == STACKS) {
                    NORMALS[i][j] = out;
                    continue;
                }
                // The modulo wraps neighbours across the seam, so column 0 and the duplicate last
                // column get the same normal.
                Vec3 along = SURFACE[i][(j + 1) % SLICES].m_82546_(SURFACE[i][(j + SLICES - 1) % SLICES]);
                Vec3 across = SURFACE[i + 1][j].m_82546_(SURFACE[i - 1][j]);
                Vec3 normal = across.m_82537_(along);
                normal = normal.m_82556_() < 1.0E-10 ? out : normal.m_82541_();
                // Make sure normals point outward
                NORMALS[i][j] = normal.m_82526_(out) < 0.0 ? normal.m_82490_(-1.0) : normal;
            }
        }
        // Mineral veins glowing on the surface, each a meandering strand of
        // points just above the surface, turning with the rock
        for (int v = 0; v < 22; v++) {
            Vec3 point = randomUnit(random);
            Vec3 heading = tangent(point, randomUnit(random));
            Vec3[] vein = new Vec3[7 + random.nextInt(6)];
            for (int s = 0; s < vein.length; s++) {
                // Raised 1.5% above the surface so the rock's own depth values do not hide the
                // veins, which are drawn after it.
                vein[s] = point.m_82490_(surfaceRadius(point, hillAxis, hillHeight, craterAxis, craterWidth) * 1.015);
                heading = tangent(point, heading.m_82549_(randomUnit(random).m_82490_(0.6)));
                // Each step moves about 0.13 radians across the sphere before being pulled back
                // onto the unit sphere. A vein of 7 to 12 points spans roughly 0.8 to 1.4 radians.
                point = point.m_82549_(heading.m_82490_(0.13)).m_82541_();
            }
            VEINS.add(vein);
        }
    }

    private CometRenderer() {
    }

    /** Draws the comet. {@code rel} is its position from the camera, {@code heading} its flight direction. */
    public static void render(Vec3 rel, Vec3 heading, float radius, float integrity, float cracking, float fade, float time) {
        double[] p = project(rel);
        Vec3 c = new Vec3(p[0], p[1], p[2]);
        double size = radius * p[3];
        // The tail trails behind the flight, tilted slightly upward
        Vec3 back = heading.m_82556_() < 1.0E-8 ? new Vec3(0.3, -0.15, 1.0) : heading.m_82490_(-1.0);
        // Tilting after normalising keeps the upward lift at 0.12 of the tail direction, whatever
        // the heading's length.
        back = back.m_82541_().m_82520_(0, 0.12, 0).m_82541_();
        float wound = 1.0F - integrity;
        // In radians: a full turn every 2π / 0.004 ≈ 1571 time units.
        float angle = time * 0.004F;

        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.disableAlpha();
        LegacyGL.enableBlend();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        // A full lightmap value, so block and sky light do not darken the glows.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240, 240);

        additive();
        LegacyGL.disableTexture2D();
        tails(c, back, radius * TRAIL * tailScale(rel, radius), fade, time);

        Vec3[] basis = basis(c);
        // The pulse ranges from 0.84 to 1.0.
        float pulse = 0.92F + 0.08F * Mth.m_14031_(time * 0.07F);
        // The burning core behind the rock
        halo(c, basis, size * 6.0, 0.3F, 0.6F, 1.0F, 0.18F * fade);
        halo(c, basis, size * 3.0, 0.5F, 0.85F, 1.0F, (0.35F + cracking * 0.4F) * fade * pulse);
        halo(c, basis, size * 1.6, 0.8F, 1.0F, 1.0F, 0.5F * fade * pulse);
        // The rock switches to normal blending and writes depth. The halos drawn before it sit
        // behind the rock, and the rim and veins drawn after it are depth-tested against it.
        rock(c, size, angle, fade, wound, cracking);

        // Must come again here, because rock() left normal blending and depth writes on.
        additive();
        LegacyGL.disableTexture2D();
        // A shell a hair bigger than the rock, glowing along its edge
        rim(transform(c, size * 1.04, angle), c, fade, wound, cracking);
        veins(c, size, angle, wound, cracking, fade, time);

        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.popMatrix();
    }

    /**
     * Position of a point at {@code rel} from the camera, pulled in radially
     * if it lies beyond a fraction of {@link RiftRenderer#farPlane()}. Returns
     * {x, y, z, scale}: scale shrinks sizes by the same factor, so everything
     * drawn with it keeps its angular size.
     */
    private static double[] project(Vec3 rel) {
        // The 0.55 factor must match tailScale, or the tail and the rock would shrink by different
        // amounts. Example: with a far plane of 200 the limit is 110, and a comet 220 away is
        // drawn at 110 with scale 0.5.
        double limit = RiftRenderer.farPlane() * 0.55;
        double dist = rel.m_82553_();
        if (dist <= limit) {
            return new double[] {rel.f_82479_, rel.f_82480_, rel.f_82481_, 1.0};
        }
        double k = limit / dist;
        return new double[] {rel.f_82479_ * k, rel.f_82480_ * k, rel.f_82481_ * k, k};
    }

    /**
     * Scale for the tail when the comet is pulled in: shrinks with the
     * projection, and never lets the ion beam reach past the far plane.
     */
    private static double tailScale(Vec3 rel, double radius) {
        double far = RiftRenderer.farPlane();
        double limit = far * 0.55;
        double dist = rel.m_82553_();
        if (dist <= limit) {
            return 1.0;
        }
        // The second term caps the ion beam at 0.75 far-plane lengths. The beam starts at the
        // projected centre, 0.55 far-plane lengths away, so its tip stays within 1.3 far-plane
        // lengths of the camera. Closer than the limit there is no cap.
        return Math.min(limit / dist, (far * 1.3 - limit) / (radius * TRAIL * ION_LENGTH));
    }

    /** The tail, as a fan of plumes: dust, thin streamers, an ion beam and drifting glints. */
    private static void tails(Vec3 c, Vec3 back, double size, float fade, float time) {
        // Perpendicular to both the tail and world up. When the tail points straight up or down
        // the product vanishes, so a fixed axis is used.
        Vec3 side = back.m_82537_(UP);
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 lift = side.m_82537_(back).m_82541_();

        // Thick dust
        double dust = size * 85;
        Vec3 fanDir = back.m_82549_(side.m_82490_(0.28)).m_82541_();
        tail(c, fanDir, side.m_82490_(0.18), dust, size * 1.2, dust * 0.24, 1.0F, 0.8F, 0.86F, 0.5F, 0.55F, 0.88F, 0.32F * fade, time, 0.9F);
        tail(c, fanDir, side.m_82490_(0.12), dust * 0.55, size, dust * 0.1, 1.0F, 0.88F, 0.92F, 0.75F, 0.7F, 0.95F, 0.3F * fade, time, 0.9F);
        // Streamers: thin, swaying strands within the dust fan
        Random strands = new Random(97);
        for (int s = 0; s < 22; s++) {
            double spread = strands.nextDouble() * 0.6;
            float sway = Mth.m_14031_(time * 0.006F + s * 1.3F);
            Vec3 dir = back.m_82549_(side.m_82490_(spread)).m_82541_();
            double length = dust * (0.55 + strands.nextDouble() * 0.6);
            Vec3 bend = side.m_82490_(0.1 + spread * 0.3 + sway * 0.03)
                    .m_82549_(lift.m_82490_((strands.nextDouble() - 0.5) * 0.08));
            tail(c, dir, bend, length, size * 0.3, length * 0.03, 1.0F, 0.86F, 0.92F, 0.45F, 0.5F, 0.88F,
                    (0.07F + strands.nextFloat() * 0.09F) * fade, time + s * 31, 0.7F);
        }
        // Ion beam: long, straight, thin and blue
        double ion = size * ION_LENGTH;
        Vec3 ionDir = back.m_82546_(side.m_82490_(0.04)).m_82541_();
        tail(c, ionDir, Vec3.f_82478_, ion, size * 0.5, size * 4, 0.5F, 0.72F, 1.0F, 0.15F, 0.3F, 0.95F, 0.6F * fade, time, 0.8F);
        // Filaments along the beam, each flickering out of step with the others
        for (int fil = 0; fil < 6; fil++) {
            float t = time * 0.01F + fil * 1.7F;
            Vec3 dir = ionDir.m_82549_(side.m_82490_((fil - 2.5) * 0.01)).m_82541_();
            Vec3 bend = side.m_82490_(Mth.m_14031_(t) * 0.015).m_82549_(lift.m_82490_(Mth.m_14089_(t * 0.7F) * 0.015));
            tail(c, dir, bend, ion * (0.7 + fil * 0.06), size * 0.1, size * 0.9, 0.65F, 0.85F, 1.0F, 0.2F, 0.4F, 1.0F,
                    0.3F * fade, time + fil * 50, 0.55F);
        }
        // A short bright plume straight behind the rock
        tail(c, back, Vec3.f_82478_, size * 10, size * 0.35, size * 1.6, 0.9F, 0.97F, 1.0F, 0.4F, 0.7F, 1.0F, 0.65F * fade, time, 0.85F);
        // Glints: motes drifting down the dust tail, fading in quickly at the
        // rock and fading out as they travel
        Random glints = new Random(1234);
        // Fixed seed as with the strands: each glint keeps its speed, phase and spread from frame
        // to frame. The order of the draws below must stay the same.
        for (int g = 0; g < 70; g++) {
            float speed = 0.0012F + glints.nextFloat() * 0.002F;
            // u loops from 0 to 1 along the tail, each glint starting at its own random phase.
            float u = (glints.nextFloat() + time * speed) % 1.0F;
            double spread = glints.nextDouble() * 0.55;
            double glintSize = size * (0.12 + glints.nextDouble() * 0.22);
            Vec3 dir = back.m_82549_(side.m_82490_(spread)).m_82549_(lift.m_82490_((glints.nextDouble() - 0.5) * 0.1)).m_82541_();
            // The sideways offset grows with u², so motes curve outward as they drift.
            Vec3 at = c.m_82549_(dir.m_82490_(dust * u)).m_82549_(side.m_82490_(dust * 0.15 * u * u));
            // Fades in over the first 5% of the path, then out as (1 − u)^1.5.
            float a = 0.7F * (float) Math.pow(1.0F - u, 1.5) * Math.min(1.0F, u * 20) * fade;
            halo(at, basis(at), glintSize * (1.0 - u * 0.5), 0.85F, 0.93F, 1.0F, a);
        }
    }

    /** One plume: a ribbon riding a curved path away from the comet, flickering along its length. */
    private static void tail(Vec3 c, Vec3 dir, Vec3 bend, double length, double w0, double w1,
                             float r0, float g0, float b0, float r1, float g1, float b1,
                             float alpha, float time, float calm) {
        int n = 48;
        Vec3[] points = new Vec3[n + 1];
        for (int p = 0; p <= n; p++) {
            double u = (double) p / n;
            points[p] = c.m_82549_(dir.m_82490_(length * u)).m_82549_(bend.m_82490_(length * u * u));
        }
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Two strips, one on each side of the spine. The spine vertices carry the alpha and the
        // edge vertices carry zero, so the plume is brightest along its middle.
        for (int flip = -1; flip <= 1; flip += 2) {
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            for (int p = 0; p <= n; p++) {
                float u = (float) p / n;
                // The last point has no successor, so it reuses the previous step's direction.
                Vec3 ds = p < n ? points[p + 1].m_82546_(points[p]) : points[p].m_82546_(points[p - 1]);
                // The path is camera-relative, so the camera sits at the origin. Crossing the path
                // step with the point's own position gives a width direction across both the path
                // and the view ray, so the ribbon faces the camera.
                Vec3 side = ds.m_82537_(points[p]);
                side = side.m_82556_() < 1.0E-10 ? UP : side.m_82541_();
                // The square root widens the ribbon quickly near the head and slowly toward the
                // tip.
                double width = w0 + (w1 - w0) * Math.sqrt(u);
                // Flow swings between 2 × calm − 1 and 1. For example, calm 0.55 gives 0.1 to 1
                // and calm 0.9 gives 0.8 to 1.
                float flow = calm + (1.0F - calm) * Mth.m_14031_(u * 26 - time * 0.12F);
                // Starts at 20% at the head and reaches full strength by about u = 0.057, then
                // fades to zero at the tip.
                float a = alpha * (float) Math.pow(1.0F - u, 1.2) * flow * Math.min(1.0F, 0.2F + u * 14);
                float r = r0 + (r1 - r0) * u;
                float g = g0 + (g1 - g0) * u;
                float b = b0 + (b1 - b0) * u;
                Vec3 edge = points[p].m_82549_(side.m_82490_(width * flip));
                buffer.pos(points[p].f_82479_, points[p].f_82480_, points[p].f_82481_).color(r, g, b, a).endVertex();
                buffer.pos(edge.f_82479_, edge.f_82480_, edge.f_82481_).color(r, g, b, 0).endVertex();
            }
            tessellator.draw();
        }
    }

    /** The solid rock: a full sphere lit by one light, with a little ambient so the back stays readable. */
    private static void rock(Vec3 c, double size, float angle, float fade, float wound, float cracking) {
        TextureAtlasSprite stone = stone();
        LegacyGL.bindTexture(TextureAtlas.f_118259_);
        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.depthMask(true); // a body: it hides whatever is behind it
        // Glow ranges from 0.12 when intact to 0.84 when fully wounded and cracking.
        float glow = 0.12F + wound * 0.12F + cracking * 0.6F;

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        Vec3[][] verts = transform(c, size, angle);
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                rockVertex(buffer, verts, i, j, stone.m_118409_(), stone.m_118411_(), angle, glow, fade);
                rockVertex(buffer, verts, i, j + 1, stone.m_118410_(), stone.m_118411_(), angle, glow, fade);
                rockVertex(buffer, verts, i + 1, j + 1, stone.m_118410_(), stone.m_118412_(), angle, glow, fade);
                rockVertex(buffer, verts, i + 1, j, stone.m_118409_(), stone.m_118412_(), angle, glow, fade);
            }
        }
        tessellator.draw();
    }

    private static void rockVertex(LegacyBuffer buffer, Vec3[][] verts, int i, int j,
                                   double u, double v, float angle, float glow, float fade) {
        Vec3 at = verts[i][j];
        // The normal is turned by the same angle as the vertices, while the light stays fixed, so
        // the lit side stays put as the rock spins.
        float light = (float) Math.max(0.0, rotate(NORMALS[i][j], angle).m_82526_(LIGHT));
        // The 0.22 floor is the ambient term: an unlit face keeps 22% of its shade.
        float shade = SHADE[i][j] * (0.22F + 0.78F * light);
        // Core seeping through: a blue glow added on top of the lit stone
        float r = Math.min(1.0F, 0.38F * shade + 0.06F * glow);
        float g = Math.min(1.0F, 0.50F * shade + 0.25F * glow);
        float b = Math.min(1.0F, 0.78F * shade + 0.55F * glow);
        buffer.pos(at.f_82479_, at.f_82480_, at.f_82481_).tex(u, v).color(r, g, b, fade).endVertex();
    }

    /** A glow along the silhouette of the rock. */
    private static void rim(Vec3[][] verts, Vec3 c, float fade, float wound, float cracking) {
        // Pale blue, warming toward white as the rock is damaged and cracks
        float heat = Math.min(1.0F, wound * 0.3F + cracking);
        float r = 0.35F + 0.6F * heat;
        float g = 0.65F + 0.3F * heat;
        float b = 1.0F;
        float glow = cracking * 0.35F;
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                rimVertex(buffer, verts[i][j], c, r, g, b, glow, fade);
                rimVertex(buffer, verts[i][j + 1], c, r, g, b, glow, fade);
                rimVertex(buffer, verts[i + 1][j + 1], c, r, g, b, glow, fade);
                rimVertex(buffer, verts[i + 1][j], c, r, g, b, glow, fade);
            }
        }
        tessellator.draw();
    }

    private static void rimVertex(LegacyBuffer buffer, Vec3 v, Vec3 c, float r, float g, float b, float glow, float fade) {
        Vec3 normal = v.m_82546_(c).m_82541_();
        // v is camera-relative, so its direction is the view ray. The absolute value counts back
        // faces too, since culling is off.
        double facing = Math.abs(normal.m_82526_(v.m_82541_()));
        // Bright where the surface is seen edge-on, fading quickly toward the
        // parts that face the camera
        float edge = (float) ((1.0 - facing) * (1.0 - facing) * (1.0 - facing));
        buffer.pos(v.f_82479_, v.f_82480_, v.f_82481_)
                .color(r, g, b, Math.min(1.0F, edge * 0.9F + glow) * fade).endVertex();
    }

    /** Glowing mineral veins across the surface, with bright arcs bursting out of them once the rock cracks. */
    private static void veins(Vec3 c, double size, float angle, float wound, float cracking, float fade, float time) {
        // Example: intact, ceil(22 × 0.35) = 8 veins glow. Every vein shows once wound reaches
        // about 0.77, or as soon as cracking is above zero. VEINS has a fixed order, so the same
        // veins always open first.
        int open = cracking > 0 ? VEINS.size() : (int) Math.ceil(VEINS.size() * (0.35F + 0.65F * Math.min(1.0F, wound * 1.3F)));
        float hot = Math.min(1.0F, wound * 0.6F + cracking);
        for (int v = 0; v < open; v++) {
            Vec3[] vein = VEINS.get(v);
            float flicker = 0.8F + 0.2F * Mth.m_14031_(time * 0.15F + v * 1.7F);
            float bright = Math.min(1.0F, (0.45F + wound * 0.55F + cracking) * flicker) * fade;
            double width = size * (0.025 + 0.045 * cracking);
            Vec3 prev = null;
            for (Vec3 point : vein) {
                Vec3 at = c.m_82549_(rotate(point, angle).m_82490_(size));
                if (prev != null) {
                    // Soft blue bloom under the vein itself
                    ribbon(prev, at, width * 3.0, 0.2F, 0.45F, 1.0F, 0.35F * bright);
                    // The vein: pale blue, turning white as it heats up
                    ribbon(prev, at, width, 0.6F + 0.4F * hot, 0.85F + 0.15F * hot, 1.0F, bright);
                }
                prev = at;
            }
            // Once cracking, a spark shoots outward from the middle of each vein
            if (cracking > 0) {
                Vec3 mid = c.m_82549_(rotate(vein[vein.length / 2], angle).m_82490_(size));
                Vec3 out = mid.m_82546_(c).m_82541_();
                ribbon(mid, mid.m_82549_(out.m_82490_(size * (0.5 + 4.0 * cracking))), size * 0.12 * cracking,
                        0.85F, 0.95F, 1.0F, cracking * fade);
            }
        }
    }

    /** A lens flare around the comet: glows, rays, a streak and ghost reflections, drawn over everything. */
    public static void flare(Vec3 rel, Vec3 look, float radius, float intensity, float time) {
        double[] p = project(rel);
        Vec3 c = new Vec3(p[0], p[1], p[2]);
        double d = c.m_82553_();
        // A point straight ahead at the comet's distance. Ghosts are placed along the line from
        // the comet to this point.
        Vec3 middle = look.m_82541_().m_82490_(d);
        Vec3[] basis = basis(c);
        float i = intensity;
        LegacyGL.pushMatrix();
        // Depth is off, so the flare draws over terrain and everything else.
        LegacyGL.disableDepth();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.disableAlpha();
        LegacyGL.disableTexture2D();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        additive();

        // Glows and slowly turning rays
        halo(c, basis, d * 0.22 * i, 0.35F, 0.6F, 1.0F, 0.35F * i);
        halo(c, basis, d * 0.07 * (0.6 + i), 0.8F, 0.92F, 1.0F, 0.8F * i);
        halo(c, basis, d * 0.025 * (0.6 + i), 1.0F, 1.0F, 1.0F, 1.0F * i);
        for (int k = 0; k < 8; k++) {
            // Eight rays 45° apart, alternating long and short, turning slowly with time.
            double a = Math.PI * k / 4 + time * 0.002;
            double length = d * (k % 2 == 0 ? 0.30 : 0.16) * i;
            Vec3 ray = basis[0].m_82490_(Math.cos(a) * length).m_82549_(basis[1].m_82490_(Math.sin(a) * length));
            ribbon(c.m_82546_(ray), c.m_82549_(ray), d * 0.004, 0.85F, 0.93F, 1.0F, 0.55F * i);
        }
        // A long horizontal streak
        Vec3 streak = basis[0].m_82490_(d * 0.9 * i);
        ribbon(c.m_82546_(streak), c.m_82549_(streak), d * 0.006, 0.45F, 0.65F, 1.0F, 0.6F * i);

        // Ghost reflections along the line from the comet through the view centre
        float[][] ghosts = {{0.45F, 0.020F, 0.4F, 0.7F, 1.0F}, {0.80F, 0.035F, 0.6F, 0.5F, 1.0F},
                {1.25F, 0.015F, 0.5F, 1.0F, 0.8F}, {1.60F, 0.050F, 0.3F, 0.5F, 1.0F}, {2.10F, 0.030F, 0.8F, 0.6F, 1.0F}};
        for (float[] g : ghosts) {
            // g[0] is the fraction of the way from the comet to the view centre. Values above 1
            // put the ghost past the centre, on the opposite side. The other entries are the size
            // factor and the colour.
            Vec3 at = c.m_82549_(middle.m_82546_(c).m_82490_(g[0]));
            halo(at, basis(at), d * g[1] * (0.7 + i * 0.6), g[2], g[3], g[4], 0.16F * i);
        }

        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableDepth();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    /**
     * Marks the relic: a vertical beam of light through its position with a
     * glow at the centre, and, when far away, a spinning orb on top.
     */
    public static void relic(Vec3 rel, float time) {
        double dist = rel.m_82553_();
        double[] p = project(rel);
        Vec3 c = new Vec3(p[0], p[1], p[2]);
        float pulse = 0.8F + 0.2F * Mth.m_14031_(time * 0.12F);

        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.disableAlpha();
        LegacyGL.disableTexture2D();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240, 240);
        additive();

        // The beam: a wide blue-white glow around a thin white core, growing
        // longer and wider with distance so it stays visible
        Vec3 up = UP.m_82490_(Math.max(60.0, dist * 0.6) * p[3]);
        ribbon(c.m_82546_(up), c.m_82549_(up), Math.max(0.6, dist * 0.004) * p[3], 0.5F, 0.8F, 1.0F, 0.45F * pulse);
        ribbon(c.m_82546_(up), c.m_82549_(up), Math.max(0.15, dist * 0.001) * p[3], 1.0F, 1.0F, 1.0F, 0.8F * pulse);
        // The beam above is depth-tested, so terrain can hide it. The centre glow below is not.
        LegacyGL.disableDepth();

        // The glow at the relic's position, drawn over terrain
        Vec3[] basis = basis(c);
        halo(c, basis, (3.0 + dist * 0.02) * p[3], 0.45F, 0.75F, 1.0F, 0.45F * pulse);
        halo(c, basis, (1.2 + dist * 0.006) * p[3], 0.9F, 0.97F, 1.0F, 0.9F * pulse);
        LegacyGL.enableDepth();

        // The spinning orb, only drawn when the relic is farther away
        if (dist > 40) {
            // Translate and rotate only affect the orb, and popMatrix undoes them.
            LegacyGL.translate(c.f_82479_, c.f_82480_, c.f_82481_);
            LegacyGL.rotate(time * 1.5F, 0, 1, 0);
            // The orb keeps size 0.5 up to distance 120, then grows linearly, reaching 1.0 at 240.
            OrbRenderer.draw((float) (0.5 * Math.max(1.0, dist / 120.0) * p[3]), time, 0);
        }

        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.popMatrix();
    }

    /**
     * The burst: tumbling stone shards flying out from the centre, slowing
     * down as they go, each trailing a glow that fades over the effect.
     */
    public static class Shards extends FxRenderer.Fx {

        final Vec3 centre;
        final double radius;
        final Vec3[] dirs;
        final double[] reach;
        final double[] sizes;
        final Vec3[][] shapes;
        final Vec3[] axes;
        final float[] spins;

        public Shards(Vec3 centre, double radius) {
            super(260);
            this.centre = centre;
            this.radius = radius;
            // Unseeded, so each burst looks different.
            Random random = new Random();
            int n = 56;
            dirs = new Vec3[n];
            reach = new double[n];
            sizes = new double[n];
            shapes = new Vec3[n][];
            axes = new Vec3[n];
            spins = new float[n];
            for (int i = 0; i < n; i++) {
                dirs[i] = randomUnit(random);
                reach[i] = radius * (2.0 + random.nextDouble() * 7.0);
                sizes[i] = radius * (0.08 + random.nextDouble() * 0.22);
                axes[i] = randomUnit(random);
                // Spin rates lie within ±0.15 radians per unit of age.
                spins[i] = (random.nextFloat() - 0.5F) * 0.30F;
                // An irregular tetrahedron
                Vec3[] shape = new Vec3[4];
                for (int v = 0; v < 4; v++) {
                    shape[v] = randomUnit(random).m_82490_(0.6 + random.nextDouble() * 0.6);
                }
                shapes[i] = shape;
            }
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Full strength until p = 2/3, then linear down to zero at the end.
            float fade = Math.min(1.0F, (1.0F - p) * 3.0F);
            // Pulled in to the render sphere, same as everything else - the
            // radius shrinks with it, so the burst scales as a whole
            double[] pr = project(centre.m_82546_(camera));
            Vec3 c = new Vec3(pr[0], pr[1], pr[2]);
            double s = pr[3];
            // Fast at the start, slowing as the shards reach their full distance
            double travel = 1.0 - Math.pow(1.0 - p, 2.5);
            float age = this.age + partialTicks;
            int n = dirs.length;
            Vec3[] positions = new Vec3[n];
            for (int i = 0; i < n; i++) {
                positions[i] = c.m_82549_(dirs[i].m_82490_(reach[i] * travel * s));
            }
            TextureAtlasSprite stone = stone();
            LegacyGL.bindTexture(TextureAtlas.f_118259_);
            LegacyGL.enableTexture2D();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.depthMask(true);
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_TEX_COLOR);
            for (int i = 0; i < n; i++) {
                Vec3[] q = new Vec3[4];
                for (int v = 0; v < 4; v++) {
                    q[v] = positions[i].m_82549_(rotate(shapes[i][v], axes[i], age * spins[i]).m_82490_(sizes[i] * s));
                }
                // Faceted stone, each face with its own fixed brightness
                float cool = 0.25F + 0.75F * (1.0F - p);
                // The four faces of the tetrahedron, each with a fixed brightness that stands in
                // for lighting.
                shardFace(buffer, stone, q[0], q[1], q[2], 0.50F, cool, fade);
                shardFace(buffer, stone, q[0], q[1], q[3], 0.35F, cool, fade);
                shardFace(buffer, stone, q[0], q[2], q[3], 0.65F, cool, fade);
                shardFace(buffer, stone, q[1], q[2], q[3], 0.45F, cool, fade);
            }
            tessellator.draw();

            // A glowing trail and halo around every shard, fading as they cool
            additive();
            LegacyGL.disableTexture2D();
            float glow = (1.0F - p) * (1.0F - p);
            for (int i = 0; i < n; i++) {
                // The trail is six shard sizes long and shrinks to nothing as the burst ends.
                Vec3 trail = positions[i].m_82546_(dirs[i].m_82490_(sizes[i] * s * 6.0 * (1.0 - p)));
                ribbon(trail, positions[i], sizes[i] * s * 0.6, 0.4F, 0.7F, 1.0F, 0.5F * glow);
                halo(positions[i], basis(positions[i]), sizes[i] * s * 2.5, 0.5F, 0.8F, 1.0F, 0.5F * glow);
            }
        }

        private static void shardFace(LegacyBuffer buffer, TextureAtlasSprite stone,
                                      Vec3 a, Vec3 b, Vec3 c, float light, float glow, float fade) {
            // The stone texture carries only shade: the core's glow tints it
            float r = 0.38F * light + 0.05F * glow;
            float g = 0.50F * light + 0.20F * glow;
            float bl = 0.78F * light + 0.45F * glow;
            buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).tex(stone.m_118409_(), stone.m_118411_()).color(r, g, bl, fade).endVertex();
            buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).tex(stone.m_118410_(), stone.m_118411_()).color(r, g, bl, fade).endVertex();
            buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).tex(stone.m_118410_(), stone.m_118412_()).color(r, g, bl, fade).endVertex();
        }
    }

    /** A cloud of coloured glows that expands from the centre and slowly fades. */
    public static class Nebula extends FxRenderer.Fx {

        final Vec3 centre;
        final double radius;
        final Vec3[] puffs;
        final float[][] colours;

        public Nebula(Vec3 centre, double radius) {
            super(900);
            this.centre = centre;
            this.radius = radius;
            Random random = new Random();
            float[][] palette = {{0.4F, 0.6F, 1.0F}, {0.7F, 0.85F, 1.0F}, {0.55F, 0.45F, 1.0F}, {1.0F, 0.82F, 0.88F}};
            puffs = new Vec3[18];
            colours = new float[puffs.length][];
            for (int i = 0; i < puffs.length; i++) {
                // The radius is drawn uniformly, so puffs crowd toward the centre of the ball.
                puffs[i] = randomUnit(random).m_82490_(random.nextDouble());
                colours[i] = palette[random.nextInt(palette.length)];
            }
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            double grow = 1.0 - Math.pow(1.0 - p, 3.0);
            // Fades in over the first 5%, then out as (1 − p)^1.5.
            float alpha = Math.min(1.0F, p * 20.0F) * (float) Math.pow(1.0F - p, 1.5);
            double[] pr = project(centre.m_82546_(camera));
            Vec3 c = new Vec3(pr[0], pr[1], pr[2]);
            double s = pr[3];
            halo(c, basis(c), radius * (3.0 + grow * 9.0) * s, 0.7F, 0.85F, 1.0F, 0.45F * alpha);
            for (int i = 0; i < puffs.length; i++) {
                Vec3 at = c.m_82549_(puffs[i].m_82490_(radius * (1.5 + grow * 7.0) * s));
                float[] col = colours[i];
                halo(at, basis(at), radius * (1.0 + grow * 3.5) * s, col[0], col[1], col[2], 0.28F * alpha);
            }
        }
    }

    /** A flickering vertical beam with a white glow at the centre, fading in fast and out slowly. */
    public static class Reveal extends FxRenderer.Fx {

        final Vec3 centre;
        final double radius;

        public Reveal(Vec3 centre, double radius) {
            super(500);
            this.centre = centre;
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float time = age + partialTicks;
            // Fades in over the first 10%, then out linearly, with a flicker between 0.85 and 1.0.
            float alpha = Math.min(1.0F, p * 10.0F) * (1.0F - p) * (0.85F + 0.15F * Mth.m_14031_(time * 0.3F));
            double[] pr = project(centre.m_82546_(camera));
            Vec3 c = new Vec3(pr[0], pr[1], pr[2]);
            double s = pr[3];
            Vec3 up = UP.m_82490_(radius * 8.0 * s);
            ribbon(c.m_82546_(up), c.m_82549_(up), radius * 0.35 * s, 0.6F, 0.85F, 1.0F, 0.5F * alpha);
            ribbon(c.m_82546_(up), c.m_82549_(up), radius * 0.08 * s, 1.0F, 1.0F, 1.0F, 1.0F * alpha);
            halo(c, basis(c), radius * 1.6 * s, 1.0F, 1.0F, 1.0F, 0.7F * alpha);
        }
    }

    private static TextureAtlasSprite stone() {
        return Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(new ResourceLocation("block/stone"));
    }

    /**
     * Adding light with no depth writes lets overlapping glows sum in any order without hiding
     * each other.
     */
    private static void additive() {
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
    }

    private static Vec3[] basis(Vec3 at) {
        // Both axes are perpendicular to the view ray, so halos face the camera. Fixed fallbacks
        // cover a point at the camera and a point straight above or below it.
        Vec3 forward = at.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : at.m_82541_();
        Vec3 right = forward.m_82537_(UP);
        right = right.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        return new Vec3[] {right, right.m_82537_(forward).m_82541_()};
    }

    /** A translucent round glow. */
    private static void halo(Vec3 c, Vec3[] basis, double radius, float r, float g, float b, float alpha) {
        // Near-invisible glows are skipped entirely.
        if (alpha <= 0.002F) {
            return;
        }
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(r, g, b, alpha).endVertex();
        // 25 rim vertices. The last one repeats the first, which closes the fan.
        for (int i = 0; i <= 24; i++) {
            double a = 2 * Math.PI * i / 24;
            Vec3 edge = c.m_82549_(basis[0].m_82490_(Math.cos(a) * radius)).m_82549_(basis[1].m_82490_(Math.sin(a) * radius));
            buffer.pos(edge.f_82479_, edge.f_82480_, edge.f_82481_).color(r, g, b, 0).endVertex();
        }
        tessellator.draw();
    }

    /** A plain fading ribbon between two points, the same colour at both ends. */
    private static void ribbon(Vec3 a, Vec3 b, double width, float r, float g, float bl, float alpha) {
        if (alpha <= 0.002F) {
            return;
        }
        // Perpendicular to the segment and to the view ray through its midpoint. When the segment
        // lies along that ray, world up is used instead.
        Vec3 side = b.m_82546_(a).m_82537_(a.m_82549_(b).m_82490_(0.5));
        side = side.m_82556_() < 1.0E-10 ? UP.m_82490_(width) : side.m_82541_().m_82490_(width);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        for (int flip = -1; flip <= 1; flip += 2) {
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buffer.pos(a.f_82479_ + side.f_82479_ * flip, a.f_82480_ + side.f_82480_ * flip, a.f_82481_ + side.f_82481_ * flip).color(r, g, bl, 0).endVertex();
            buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, bl, alpha).endVertex();
            buffer.pos(b.f_82479_ + side.f_82479_ * flip, b.f_82480_ + side.f_82480_ * flip, b.f_82481_ + side.f_82481_ * flip).color(r, g, bl, 0).endVertex();
            buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(r, g, bl, alpha).endVertex();
            tessellator.draw();
        }
    }

    /** The whole shape in world space: centre, size, then the spin. */
    private static Vec3[][] transform(Vec3 c, double size, float angle) {
        // New arrays are allocated on every call.
        Vec3[][] out = new Vec3[STACKS + 1][SLICES + 1];
        for (int i = 0; i <= STACKS; i++) {
            for (int j = 0; j <= SLICES; j++) {
                out[i][j] = c.m_82549_(rotate(SURFACE[i][j], angle).m_82490_(size));
            }
        }
        return out;
    }

    /** Rodrigues' formula about the fixed spin axis, so everything tumbles the same way. */
    private static Vec3 rotate(Vec3 v, float angle) {
        return rotate(v, SPIN_AXIS, angle);
    }

    private static Vec3 rotate(Vec3 v, Vec3 axis, float angle) {
        // Rodrigues' formula needs a unit-length axis. SPIN_AXIS is normalised, and shard axes
        // come from randomUnit.
        double cos = Mth.m_14089_(angle);
        double sin = Mth.m_14031_(angle);
        Vec3 cross = axis.m_82537_(v);
        double dot = axis.m_82526_(v);
        return v.m_82490_(cos).m_82549_(cross.m_82490_(sin)).m_82549_(axis.m_82490_(dot * (1.0 - cos)));
    }

    /** Unit radius 1 perturbed so the silhouette is lumpy rather than a ball. */
    private static double surfaceRadius(Vec3 dir, Vec3[] hillAxis, double[] hillHeight, Vec3[] craterAxis, double[] craterWidth) {
        double r = 1.0;
        for (int h = 0; h < hillAxis.length; h++) {
            // A narrow power keeps each hill a bump, not a wall
            double d = Math.max(0.0, dir.m_82526_(hillAxis[h]));
            // Fourth power of the cosine: half height 30° from the axis (0.5625), and almost none
            // at 60° (0.0625).
            r += hillHeight[h] * d * d * d * d;
        }
        for (int c = 0; c < craterAxis.length; c++) {
            // Angle from the crater's centre, in crater widths: bowl within,
            // a raised ring just beyond it
            double angle = Math.acos(Mth.m_14008_(dir.m_82526_(craterAxis[c]), -1.0, 1.0)) / craterWidth[c];
            if (angle < 1.0) {
                // The bowl is 0.09 deep at the centre and zero at the edge.
                r -= 0.09 * (1.0 - angle * angle);
            } else if (angle < 1.4) {
                // The rim ring spans 1.0 to 1.4 crater widths and peaks at +0.03 at 1.2.
                r += 0.03 * Math.sin((angle - 1.0) / 0.4 * Math.PI);
            }
        }
        // Fine pitting over the whole surface, so even the flat patches aren't smooth
        r += 0.04 * Math.sin(dir.f_82479_ * 13) * Math.sin(dir.f_82480_ * 11) * Math.sin(dir.f_82481_ * 17);
        r += 0.02 * Math.sin(dir.f_82479_ * 31 + dir.f_82481_ * 7) * Math.sin(dir.f_82480_ * 29);
        // The clamp keeps the radius between 0.65 and 1.35, so the rock never inverts or grows
        // past 1.35 × size.
        return Mth.m_14008_(r, 0.65, 1.35);
    }

    private static Vec3 tangent(Vec3 normal, Vec3 v) {
        // Removes v's component along normal, which assumes normal is unit length.
        Vec3 t = v.m_82546_(normal.m_82490_(v.m_82526_(normal)));
        return t.m_82556_() < 1.0E-8 ? normal.m_82537_(UP).m_82541_() : t.m_82541_();
    }

    /** Uniform point on the unit sphere, by rejection sampling. */
    private static Vec3 randomUnit(Random random) {
        Vec3 v;
        do {
            v = new Vec3(random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1);
        } while (v.m_82556_() > 1.0 || v.m_82556_() < 1.0E-4);
        return v.m_82541_();
    }
}
