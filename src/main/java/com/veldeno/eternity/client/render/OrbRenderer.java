/*
 * Draws a glowing crystal orb with immediate-mode GL calls on the client. A static initializer
 * builds one shared mesh once: an icosahedron subdivided a single time and pushed onto the unit
 * sphere, stored as vertex, face and edge tables that every helper scales by a radius. The public
 * draw sets blend, depth and cull state, then layers the optional nebula core, glowing inner
 * spheres, a bead ring, a two-pass translucent shell, sheen, a wireframe and, in tribunal mode,
 * extra decorations, before resetting state to fixed values and popping its matrix. Each helper
 * begins and finishes its own batch on the shared tessellator, so batches never nest.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class OrbRenderer
{
    /**
     * Unit-length vertex positions: the 12 icosahedron corners first, then one shared midpoint per
     * icosahedron edge, 42 in all.
     */
    private static final float[][] VERTICES;
    /**
     * Index triples into VERTICES, 80 triangles from splitting each of the 20 icosahedron faces
     * into four; each child keeps its parent's winding, which the front/back culling passes in
     * draw rely on.
     */
    private static final int[][] FACES;
    /**
     * Every undirected mesh edge exactly once as a {low, high} index pair, 120 pairs, so the
     * wireframe never draws a line twice.
     */
    private static final int[][] EDGES;
    /**
     * Fixed light direction, normalized so dot with a unit normal gives the cosine directly.
     */
    private static final float[] LIGHT = normalize(new float[]{ 0.4F, 0.8F, 0.45F });

    static
    {
        // Golden ratio; the three orthogonal rectangles with sides ±1 and ±t give the 12 corners
        // of a regular icosahedron.
        float t = (1.0F + (float) Math.sqrt(5.0D)) / 2.0F;

        List<float[]> verts = new ArrayList<>();
        float[][] base = {
            { -1, t, 0 }, { 1, t, 0 }, { -1, -t, 0 }, { 1, -t, 0 },
            { 0, -1, t }, { 0, 1, t }, { 0, -1, -t }, { 0, 1, -t },
            { t, 0, -1 }, { t, 0, 1 }, { -t, 0, -1 }, { -t, 0, 1 }
        };
        for (float[] v : base)
        {
            verts.add(normalize(v));
        }

        int[][] ico = {
            { 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 },
            { 1, 5, 9 }, { 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 },
            { 3, 9, 4 }, { 3, 4, 2 }, { 3, 2, 6 }, { 3, 6, 8 }, { 3, 8, 9 },
            { 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 }, { 9, 8, 1 }
        };

        // Midpoint cache keyed by edge: two faces share each edge, and without the cache each
        // would append its own copy of the same midpoint, inflating VERTICES and doubling
        // wireframe lines.
        Map<Long, Integer> midpoints = new HashMap<>();
        List<int[]> faces = new ArrayList<>();
        for (int[] f : ico)
        {
            int a = midpoint(f[0], f[1], verts, midpoints);
            int b = midpoint(f[1], f[2], verts, midpoints);
            int c = midpoint(f[2], f[0], verts, midpoints);
            // Three corner triangles plus the central triangle a, b, c replace the parent face.
            faces.add(new int[]{ f[0], a, c });
            faces.add(new int[]{ f[1], b, a });
            faces.add(new int[]{ f[2], c, b });
            faces.add(new int[]{ a, b, c });
        }

        Set<Long> edges = new LinkedHashSet<>();
        for (int[] f : faces)
        {
            for (int i = 0; i < 3; i++)
            {
                int p = f[i];
                int q = f[(i + 1) % 3];
                // Smaller index goes in the high 32 bits and larger in the low bits, so (5, 0) and
                // (0, 5) both give key 5 and the set drops the repeat; indices are non-negative,
                // so the OR never sign-extends.
                edges.add(((long) Math.min(p, q) << 32) | Math.max(p, q));
            }
        }

        VERTICES = verts.toArray(new float[0][]);
        FACES = faces.toArray(new int[0][]);
        EDGES = new int[edges.size()][];
        int i = 0;
        for (long e : edges)
        {
            // Reverses the key: the shift recovers the low index and the int cast keeps the high
            // index.
            EDGES[i++] = new int[]{ (int) (e >> 32), (int) e };
        }
    }
    private OrbRenderer()
    {}
    
    public static void draw(float radius, float time, float charge)
    {
        // Defaults to drawing the heart without tribunal styling.
        draw(radius, time, charge, true);
    }

    public static void draw(float radius, float time, float charge, boolean heart)
    {
        draw(radius, time, charge, heart, false);
    }

    public static void draw(float radius, float time, float charge, boolean heart, boolean tribunal)
    {
        LegacyGL.pushMatrix();
        LegacyGL.disableLighting();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.shadeModel(7425);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        // Pulse varies with time and scales most alphas below, making the glow breathe.
        float pulse = 0.85F + 0.15F * Mth.m_14031_(time * 0.15F);

        // Cosmic nebula core. Tribunal mode uses golden hues, otherwise a pale nebula palette.
        if (heart && charge > 0.01F)
        {
            // Culling is off for the nebula pass and switched back on before the glow spheres.
            LegacyGL.disableCull();
            if (tribunal)
            {
                // Warm gold/white-hot nebula.
                Cosmic.draw(() -> sphere(radius * 0.62F), 10, charge, charge * 1.9F, 1.0F, 0.80F, 0.35F, false);
            }
            else
            {
                Cosmic.draw(() -> sphere(radius * 0.62F), 10, charge,
                    charge * 1.6F, 0.90F, 0.60F, 1.0F, false);
            }
        }

        LegacyGL.disableTexture2D();
        LegacyGL.depthMask(false);
        // Additive blending with depth writes off, so the glow spheres only brighten what is
        // behind them and never hide later layers.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        LegacyGL.enableCull();
        if (heart && tribunal)
        {
            // Golden heart — warm gold cores and a soft amber bloom.
            LegacyGL.color(1.0F, 0.88F, 0.50F, 0.90F * pulse);
            sphere(radius * 0.36F);
            LegacyGL.color(1.0F, 0.70F, 0.25F, 0.40F * pulse);
            sphere(radius * 0.52F);
            LegacyGL.color(1.0F, 0.95F, 0.80F, 0.15F * pulse);
            sphere(radius * 0.70F);
        }
        else if (heart)
        {
            // Inner bright core (charge shifts its colour and lowers its alpha)
            LegacyGL.color(0.8F + 0.2F * charge, 0.95F - 0.3F * charge, 1.0F, (0.85F - 0.35F * charge) * pulse);
            sphere(radius * 0.38F);

            // Soft cyan bloom
            LegacyGL.color(0.6F, 0.85F, 1.0F, 0.25F * pulse);
            sphere(radius * 0.55F);
        }
        // The beads are opaque octahedra (alpha 1), so normal blending and depth writes return for
        // them, then depth writes go off again for the translucent shell.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.depthMask(true);

        // Ring of drifting star specks around the crystal.
        beads(radius * 0.80F, radius * 0.06F, time);
        LegacyGL.depthMask(false);

        // Translucent crystal fill — never fully opaque: a darker back shell backs a
        // brighter front shell so the crystal stays see-through.
        // Tribunal mode stays warm gold.
        float r = tribunal ? 1.0F  : 0.70F - 0.10F * charge;
        float g = tribunal ? 0.88F : 0.93F - 0.20F * charge;
        float b = tribunal ? 0.60F : 1.0F;
        LegacyGL.enableCull();
        // Culling front faces first draws the far half of the shell at alpha 0.16, then culling
        // back faces draws the near half at 0.30 over it; swapping the passes would blend the far
        // faces over the near ones.
        LegacyGL.cullFace(LegacyGL.CullFace.FRONT);
        facets(radius, r, g, b, 0.16F);
        LegacyGL.cullFace(LegacyGL.CullFace.BACK);
        facets(radius, r, g, b, 0.30F);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Slightly larger radius keeps the additive glints just outside the facets so the two do
        // not z-fight; the edges sit further out at 1.002.
        sheen(radius * 1.001F);

        // Glassy facet outlines
        LegacyGL.disableCull();
        LegacyGL.glLineWidth(1.6F);
        if (tribunal)
        {
            edges(radius * 1.002F, 1.0F, 0.85F, 0.40F, pulse);
            judgement(radius, time, pulse);
        }
        else
        {
            edges(radius * 1.002F, 0.85F, 1.0F - 0.2F * charge, 1.0F, 0.9F * pulse);
        }

        LegacyGL.depthMask(true);
        LegacyGL.enableCull();
        // Ends in a fixed state (texture, alpha, lighting and cull on, white colour) instead of
        // whatever the caller had before.
        LegacyGL.shadeModel(7424);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.enableTexture2D();
        LegacyGL.enableAlpha();
        LegacyGL.enableLighting();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.popMatrix();
    }

    /**
     * Tribunal decorations: tilted golden orbit rings, a rotating spray of fading
     * beams, and orbiting embers around the crystal.
     */
    private static void judgement(float radius, float time, float pulse)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Culling stays off so rings and beams show from both sides.
        LegacyGL.disableCull();

        // --- orbit rings of golden light ---
        float[][] tilts = {
            { 70.0F, 0.0F, 0.30F },
            {-55.0F, 1.0F, 0.20F },
            { 15.0F, 0.40F, 1.0F }
        };
        for (int k = 0; k < tilts.length; k++)
        {
            LegacyGL.pushMatrix();
            LegacyGL.rotate(tilts[k][0], tilts[k][1], 0.0F, tilts[k][2]);
            // Even rings spin one way at 1.4, odd rings the other at 1.1, each scaled by 1 + 0.3k;
            // ring 2 turns at 2.24 times time.
            LegacyGL.rotate(time * (k % 2 == 0 ? 1.4F : -1.1F) * (1.0F + k * 0.3F), 0.0F, 1.0F, 0.0F);

            // Ring radii are 1.25, 1.33 and 1.41 times the crystal radius, with a band 0.05 radius
            // wide.
            float ring = radius * (1.25F + 0.08F * k);
            float width = radius * 0.025F;
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);

            // Running i up to 48 inclusive emits 49 vertex pairs; the last pair lands on the first
            // angle and closes the strip.
            for (int i = 0; i <= 48; i++)
            {
                double a = 2.0D * Math.PI * i / 48.0D;
                // Brightness never falls below 0.4 because negative values from Mth.m_14031_ are
                // clamped to zero.
                float run = 0.4F + 0.6F * Math.max(0.0F, Mth.m_14031_((float) a * 2.0F - time * 0.15F));
                float c = (float) Math.cos(a);
                float s = (float) Math.sin(a);
                buffer.pos(c * (ring - width), 0.0D, s * (ring - width))
                    .color(1.0F, 0.82F, 0.35F, 0.7F * run * pulse).endVertex();
                buffer.pos(c * (ring + width), 0.0D, s * (ring + width))
                    .color(1.0F, 0.95F, 0.7F, 0.7F * run * pulse).endVertex();
            }

            tessellator.draw();

            // small octahedra stationed along the ring
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            // Six octahedra at 60° steps, placed inside the ring's rotated frame so they orbit
            // with it.
            for (int i = 0; i < 6; i++)
            {
                double a = 2.0D * Math.PI * i / 6.0D;
                octahedron(buffer, (float) Math.cos(a) * ring, 0.0F, (float) Math.sin(a) * ring,
                    radius * 0.045F, 1.0F, 0.95F * pulse, 0.6F * pulse);
            }

            tessellator.draw();
            LegacyGL.popMatrix();
        }

        // --- beams that lance outward and fade to nothing ---
        LegacyGL.pushMatrix();
        LegacyGL.rotate(time * 0.6F, 0.2F, 1.0F, 0.1F);
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < 12; i++)
        {
            double a = 2.0D * Math.PI * i / 12.0D;
            // Tilt cycles -0.5, 0, 0.5 radians for i % 3 = 0, 1, 2, spreading the beams above and
            // below the ring plane.
            double tilt = (i % 3 - 1) * 0.5D;
            float length = radius * (1.5F + 0.25F * Mth.m_14031_(time * 0.12F + i * 1.7F));
            float spread = radius * 0.07F;

            // a slab: near-opaque at the crystal, dissolving to a point
            float dx = (float) (Math.cos(a) * Math.cos(tilt));
            float dy = (float) Math.sin(tilt);
            float dz = (float) (Math.sin(a) * Math.cos(tilt));
            // Horizontal offset perpendicular to the beam direction; the base edge spans twice the
            // spread.
            float sx = -(float) Math.sin(a) * spread;
            float sz = (float) Math.cos(a) * spread;
            // Beam bases start at 0.9 radius, just inside the crystal surface.
            float base = radius * 0.9F;

            buffer.pos(dx * base + sx, dy * base, dz * base + sz).color(1.0F, 0.9F, 0.55F, 0.6F * pulse).endVertex();
            buffer.pos(dx * base - sx, dy * base, dz * base - sz).color(1.0F, 0.9F, 0.55F, 0.6F * pulse).endVertex();
            // Tip alpha is 0, so blending fades each beam to nothing along its length.
            buffer.pos(dx * length, dy * length, dz * length).color(1.0F, 0.8F, 0.4F, 0.0F).endVertex();
        }
        tessellator.draw();
        LegacyGL.popMatrix();

        // --- orbiting golden embers ---
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < 10; i++)
        {
            // Each ember gets its own angular speed 0.025 + 0.004i and starting phase 2.4i, so
            // they drift apart over time.
            float a = time * (0.025F + i * 0.004F) + i * 2.4F;
            // Orbit radius depends only on i, so each ember keeps a fixed distance from the axis.
            float orbit = radius * (1.35F + 0.2F * Mth.m_14031_(i * 1.3F));
            float y = radius * 0.6F * Mth.m_14031_(a * 1.3F + i);
            float glow = 0.6F + 0.4F * Mth.m_14031_(time * 0.3F + i);
            octahedron(buffer, Mth.m_14089_(a) * orbit, y, Mth.m_14031_(a) * orbit,
                radius * 0.035F, glow, 0.85F * glow, 0.4F * glow);
        }
        tessellator.draw();
        LegacyGL.enableCull();
    }

    /* The faceted solid, shaded per face by its normal against a fixed light. */
    private static void facets(float radius, float r, float g, float b, float alpha)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        for (int[] f : FACES)
        {
            float[] n = faceNormal(f);
            // Flat shading from 0.55 on faces turned away from the light up to 1.0 facing it; all
            // three vertices share the value.
            float shade = 0.55F + 0.45F * Math.max(0.0F, dot(n, LIGHT));
            for (int i = 0; i < 3; i++)
            {
                float[] v = VERTICES[f[i]];
                buffer.pos(v[0] * radius, v[1] * radius, v[2] * radius)
                    .color(r * shade, g * shade, b * shade, alpha).endVertex();
            }
        }

        tessellator.draw();
    }

    /* Glassy specular glints: bright on faces facing the fixed light, fading to
     * nothing elsewhere. */
    private static void sheen(float radius)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        for (int[] f : FACES)
        {
            float d = Math.max(0.0F, dot(faceNormal(f), LIGHT));
            // The fourth power narrows the highlight: d = 0.8 gives about 0.143, d = 0.5 only
            // about 0.022.
            float glint = d * d * d * d * 0.35F;
            for (int i = 0; i < 3; i++)
            {
                float[] v = VERTICES[f[i]];
                buffer.pos(v[0] * radius, v[1] * radius, v[2] * radius)
                    .color(1.0F, 1.0F, 1.0F, glint).endVertex();
            }
        }

        tessellator.draw();
    }

    /* One line batch for the sphere's wireframe. */
    private static void edges(float radius, float r, float g, float b, float alpha)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        // Two vertices per edge, 240 in one GL_LINES batch.
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

        for (int[] e : EDGES)
        {
            float[] p = VERTICES[e[0]];
            float[] q = VERTICES[e[1]];
            buffer.pos(p[0] * radius, p[1] * radius, p[2] * radius).color(r, g, b, alpha).endVertex();
            buffer.pos(q[0] * radius, q[1] * radius, q[2] * radius).color(r, g, b, alpha).endVertex();
        }

        tessellator.draw();
    }

    /* A tilted, rotating ring of tiny glowing octahedra. */
    private static void beads(float ring, float size, float time)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        LegacyGL.pushMatrix();
        LegacyGL.rotate(20.0F, 1.0F, 0.0F, 0.4F);
        // Applied after the tilt, so the spin turns the ring about its own axis within the tilted
        // frame.
        LegacyGL.rotate(time * 0.8F, 0.0F, 1.0F, 0.0F);
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        int count = 22;
        for (int i = 0; i < count; i++)
        {
            double a = 2.0D * Math.PI * i / count;
            float cx = (float) Math.cos(a) * ring;
            float cz = (float) Math.sin(a) * ring;
            float glow = 0.75F + 0.25F * Mth.m_14031_(time * 0.2F + i);
            octahedron(buffer, cx, 0.0F, cz, size, 1.0F * glow, 0.78F * glow, 0.25F * glow);
        }

        tessellator.draw();
        LegacyGL.popMatrix();
    }

    /**
     * Appends 24 vertices to a GL_TRIANGLES POSITION_COLOR batch the caller has already begun; it
     * neither begins nor draws.
     */
    private static void octahedron(LegacyBuffer buffer, float x, float y, float z,
        float s, float r, float g, float b)
    {
        float[][] p = {
            { x + s, y, z }, { x - s, y, z }, { x, y + s, z },
            { x, y - s, z }, { x, y, z + s }, { x, y, z - s }
        };
        int[][] tris = {
            { 0, 2, 4 }, { 4, 2, 1 }, { 1, 2, 5 }, { 5, 2, 0 },
            { 4, 3, 0 }, { 1, 3, 4 }, { 5, 3, 1 }, { 0, 3, 5 }
        };

        for (int i = 0; i < tris.length; i++)
        {
            // The first four triangles all use the top point (index 2) at full colour; the four
            // using the bottom point are dimmed to 0.65, giving a top-lit look.
            float shade = i < 4 ? 1.0F : 0.65F;
            for (int k : tris[i])
            {
                buffer.pos(p[k][0], p[k][1], p[k][2]).color(r * shade, g * shade, b * shade, 1.0F).endVertex();
            }
        }
    }

    /**
     * Positions only, so callers set the colour beforehand with LegacyGL.color, as draw does.
     */
    public static void sphere(float radius)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION);

        for (int[] f : FACES)
        {
            for (int i = 0; i < 3; i++)
            {
                float[] v = VERTICES[f[i]];
                buffer.pos(v[0] * radius, v[1] * radius, v[2] * radius).endVertex();
            }
        }

        tessellator.draw();
    }

    /**
     * Returns the index of the unit-length midpoint between a and b, appending it on the first
     * request; uses the same edge key as EDGES.
     */
    private static int midpoint(int a, int b, List<float[]> verts, Map<Long, Integer> cache)
    {
        long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
        Integer cached = cache.get(key);
        if (cached != null)
        {
            return cached;
        }

        float[] p = verts.get(a);
        float[] q = verts.get(b);
        verts.add(normalize(new float[]{ (p[0] + q[0]) / 2.0F, (p[1] + q[1]) / 2.0F, (p[2] + q[2]) / 2.0F }));
        cache.put(key, verts.size() - 1);
        return verts.size() - 1;
    }

    /**
     * Vertices lie on a unit sphere around the origin, so the normalized sum of the corners points
     * outward from the face whatever its winding, with no cross product.
     */
    private static float[] faceNormal(int[] f)
    {
        float[] a = VERTICES[f[0]];
        float[] b = VERTICES[f[1]];
        float[] c = VERTICES[f[2]];
        return normalize(new float[]{ a[0] + b[0] + c[0], a[1] + b[1] + c[1], a[2] + b[2] + c[2] });
    }

    private static float dot(float[] a, float[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Callers pass nonzero vectors; a zero vector would yield NaN components.
     */
    private static float[] normalize(float[] v)
    {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new float[]{ v[0] / len, v[1] / len, v[2] / len };
    }
}
