/*
 * Draws a two-sided cloth cape as an 11 by 18 vertex grid, keeping a small spring state per UUID
 * key between frames. Each frame, render measures the elapsed time, works out a target hanging
 * direction from gravity and the entity's own motion, advances the springs in short substeps, and
 * passes the result to draw. draw builds the grid positions, normals, per-vertex colours and
 * alpha, then emits every cell once for the outer face and once, with reversed winding and flipped
 * normals, for the inner face. prune drops state for keys that have not been rendered recently.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The synthezoid's cape. A grid of cloth whose hanging direction follows a
 * damped spring toward gravity and the wind of the entity's own motion, with
 * travelling ripples, pleats and a drifting sheen layered on top. Both faces
 * are drawn, each with its own colour.
 */
@OnlyIn(Dist.CLIENT)
public final class SynthCape
{
    /**
     * Sampled across the whole grid: u runs along the columns from 0 to 1, and v runs along the
     * rows from 0 to 1.
     */
    private static final ResourceLocation SILK = new ResourceLocation("eternity",
            "textures/models/synth_cape_silk.png");

    /**
     * 11 by 18 gives 198 vertices and 17 row segments, so each row sits LENGTH / 17, about 1.29
     * px, below the one above.
     */
    private static final int COLS = 11;
    private static final int ROWS = 18;
    private static final float LENGTH = 22.0F;   // model px, shoulder to hem
    private static final float TOP_W = 10.0F;    // width at the shoulders
    private static final float HEM_W = 14.5F;    // width at the hem
    /**
     * Together with HANG_Z this is where the top row starts, before the spread across the width is
     * added.
     */
    private static final float HANG_Y = 0.1F;    // top edge offset, model px
    private static final float HANG_Z = 2.9F;    // top edge offset, model px
    /**
     * The spring uses stiffness FOLLOW² = 30.25 and damping 2·FOLLOW = 11, which is critical
     * damping, so it settles without oscillating.
     */
    private static final float FOLLOW = 5.5F;    // hang-direction spring rate

    private static final float SWELL = 3.0F;

    /**
     * Keyed by the caller's UUID so each cape keeps its own springs and wave phase from frame to
     * frame. Entries are created on demand and removed only by prune.
     */
    private static final Map<UUID, Shape> SHAPES = new HashMap<>();
    private static long lastPrune;

    private static final class Shape
    {
        /**
         * This is only a placeholder: the first render overwrites it with the current target.
         */
        final Vector3f dir = new Vector3f(0.0F, 1.0F, 0.1F);
        final Vector3f dirV = new Vector3f();
        float speed;
        float speedV;
        float time;   // wave phase, sped up with movement
        /**
         * Timestamp of the previous render, in the same units that dt divides by 1e9, so
         * nanoseconds.
         */
        long last;
        /**
         * Refreshed on every render that draws; prune removes the shape once this is more than 5 s
         * old.
         */
        long seen;
        boolean started;
    }

    private SynthCape() {}

    /**
     * point maps cape-local model space into the pose. alpha scales the cape's opacity, and parent
     * is not read.
     */
    public static void render(UUID key, EntitySynthezoid entity, Matrix4f point, Vec3 parent,
                              PoseStack stack, MultiBufferSource source, int light, float alpha)
    {
        // An early return leaves seen and last untouched, so a cape hidden for more than 5 s can
        // be pruned, and a cape that reappears sooner gets its dt clamped to 0.1.
        if (alpha <= 0.01F)
        {
            return;
        }

        long now = Util.m_137569_();
        prune(now);

        Shape s = SHAPES.computeIfAbsent(key, k -> new Shape());
        s.seen = now;
        // The first frame has dt 0. After that the gap is in seconds, capped at 0.1, so a 0.25 s
        // stall counts as 0.1 s.
        float dt = s.started ? Mth.m_14036_((now - s.last) / 1.0E9F, 0.0F, 0.1F) : 0.0F;
        s.last = now;

        // With dt at zero the substep loop does nothing, so the springs and wave phase freeze
        // while the cloth is still drawn.
        if (Minecraft.m_91087_().m_91104_())
        {
            dt = 0.0F;
        }

        // The inverse carries world directions into the cape's local frame. transformDirection
        // ignores translation.
        Matrix4f inv = new Matrix4f(point).invert();

        // gravity in the body's local frame
        Vector3f down = inv.transformDirection(new Vector3f(0.0F, -1.0F, 0.0F)).normalize();

        // Position minus previous position is the movement in one tick; multiplying by 20 gives
        // units per second at twenty ticks a second.
        Vec3 velocity = new Vec3(entity.m_20185_() - entity.f_19854_, entity.m_20186_() - entity.f_19855_,
                entity.m_20189_() - entity.f_19856_).m_82490_(20.0D);
        float speedTarget = (float) velocity.m_82553_();
        // The drag points against the motion, like oncoming air, expressed in the local frame.
        Vector3f drag = inv.transformDirection(new Vector3f((float) -velocity.f_82479_,
                (float) -velocity.f_82480_, (float) -velocity.f_82481_));

        // Gravity plus 0.11 of the drag, plus a constant 0.22 lean along +z.
        Vector3f target = new Vector3f(down).add(drag.mul(0.11F)).add(0.0F, 0.0F, 0.22F);
        // never belly out in front of the body, no matter how hard the drag pushes it
        float len = target.length();
        // For example, a target of length 1 with z = -0.3 is raised to z = 0.18 before
        // normalising.
        if (target.z < len * 0.18F)
        {
            target.z = len * 0.18F;
        }
        target.normalize();

        // Movement speed mapped onto 0..1: 7 units per second gives 0.5, and anything from 14 up
        // gives 1.
        float target01 = Mth.m_14036_(speedTarget / 14.0F, 0.0F, 1.0F);

        // Snapping to the target on first use stops a new cape from swinging in from the
        // placeholder direction.
        if (!s.started)
        {
            s.dir.set(target);
            s.speed = target01;
            s.started = true;
        }

        // substep the springs so a long frame cannot make them overshoot
        float remaining = dt;

        while (remaining > 1.0E-5F)
        {
            // Steps are at most 1/120 s, so the largest dt of 0.1 s runs as 12 substeps.
            float step = Math.min(remaining, 1.0F / 120.0F);
            spring(s.dir, s.dirV, target, FOLLOW, step);
            // Stiffness 9 with damping 6 = 2·√9 is also critically damped, so speed follows
            // target01 smoothly.
            s.speedV += (9.0F * (target01 - s.speed) - 6.0F * s.speedV) * step;
            s.speed += s.speedV * step;
            // the wave phase advances faster the quicker the body moves
            s.time += step * (1.0F + 1.6F * Mth.m_14036_(s.speed, 0.0F, 1.0F));
            remaining -= step;
        }

        // The springs can overshoot the target clamp, so z is floored again, here at 0.15.
        Vector3f dir = new Vector3f(s.dir).normalize();
        if (dir.z < 0.15F)
        {
            dir.z = 0.15F;
            dir.normalize();
        }

        draw(s, entity, dir, Mth.m_14036_(s.speed, 0.0F, 1.0F), point, stack, source, light, alpha);
    }

    /**
     * Damped spring integrated with semi-implicit Euler: velocity is updated first, then the
     * position moves by the new velocity. w is the natural frequency.
     */
    private static void spring(Vector3f p, Vector3f v, Vector3f target, float w, float dt)
    {
        float k = w * w;
        float d = 2.0F * w;
        v.x += (k * (target.x - p.x) - d * v.x) * dt;
        v.y += (k * (target.y - p.y) - d * v.y) * dt;
        v.z += (k * (target.z - p.z) - d * v.z) * dt;
        p.add(v.x * dt, v.y * dt, v.z * dt);
    }

    /**
     * fly is the smoothed speed in 0..1. All geometry is built in model pixels and scaled to
     * blocks only when drawing.
     */
    private static void draw(Shape s, EntitySynthezoid entity, Vector3f dir, float fly, Matrix4f point,
                             PoseStack stack, MultiBufferSource source, int light, float alpha)
    {
        float[] cx = new float[ROWS * COLS];
        float[] cy = new float[ROWS * COLS];
        float[] cz = new float[ROWS * COLS];

        float step = LENGTH / (ROWS - 1);
        // The top rows start close to this fixed direction and blend into dir further down, so the
        // shoulders stay put while the lower cloth swings.
        Vector3f lastDir = new Vector3f(0.0F, 1.0F, 0.06F).normalize();
        float rx = 0.0F, ry = HANG_Y, rz = HANG_Z;
        float t = s.time;

        for (int r = 0; r < ROWS; r++)
        {
            float lt = r / (float) (ROWS - 1);
            // Smoothstep of 1.7·lt reaches 1 at lt = 10/17, so from row 10 down each segment
            // follows dir completely.
            float blend = smooth(Mth.m_14036_(lt * 1.7F, 0.0F, 1.0F));
            Vector3f d = new Vector3f(lastDir).lerp(dir, blend).normalize();

            if (r > 0)
            {
                rx += d.x * step;
                ry += d.y * step;
                rz += d.z * step;
            }

            // Perpendicular to both the x axis and the segment direction; for d = (0,1,0) this
            // gives (0,0,1). The ripple, pleat and flare offsets all move along this vector.
            Vector3f side = new Vector3f(1.0F, 0.0F, 0.0F).cross(d).normalize();
            // The cape widens linearly toward the hem and flares further with speed: at the hem
            // with fly = 1 it is 14.5 + 2.5 = 17 px.
            float width = Mth.m_14179_(lt, TOP_W, HEM_W) + 2.5F * fly * lt;

            // the billow: always present, growing toward the hem
            float wave = (0.35F + 1.6F * fly) * lt * lt;

            for (int c = 0; c < COLS; c++)
            {
                float u = c / (float) (COLS - 1);
                float across = (u - 0.5F) * width;

                // two ripples travelling down the cape
                float flutter = wave * Mth.m_14031_(lt * 6.5F - t * 3.2F + u * 1.4F)
                              + wave * 0.4F * Mth.m_14031_(lt * 11.0F - t * 4.7F - u * 2.1F);
                // vertical pleats, flattened as the cape fills at speed
                float fold = (0.25F + 0.55F * lt) * Mth.m_14089_(u * (float) Math.PI * 4.0F) * (1.0F - 0.6F * fly);
                // the outer corners flare back toward the hem
                float pull = (u - 0.5F) * (u - 0.5F) * 2.2F * lt;

                // At a top corner every term is 0 except the pleat. At a hem corner, pull alone is
                // 0.25 · 2.2 = 0.55 px.
                float out = flutter + fold + pull;

                int i = r * COLS + c;
                // The spread across the width goes straight along x, while the combined offset
                // goes along side.
                cx[i] = rx + across + side.x * out;
                cy[i] = ry + side.y * out;
                cz[i] = rz + side.z * out;
            }
        }

        // Variant picks the palette here; when caped is false, the alpha further down is
        // multiplied by wash.
        boolean caped = entity.getVariant().caped;
        boolean vision = entity.getVariant() == EntitySynthezoid.Variant.WHITE_VISION;

        int inner = vision ? 0xE6E9F0 : 0xD8B866;
        int edge = vision ? 0x3A3D46 : 0x7C1A30;
        int glyph = vision ? 0xF6FAFF : 0xFFF0C4;
        int novaInner = 0xDCA43A;
        int novaEdge = 0xA8721C;
        int novaGlyph = 0xFFEDB0;

        // how far down the cape the Nova colours have spread
        float effect = RenderSynthezoid.shift(entity).nova;
        // Near the ends the front is pushed to ±99, so wash saturates fully to 1 or 0 instead of
        // calling front.
        float nova = effect >= 0.999F ? 99.0F : (effect <= 0.001F ? -99.0F : RenderSynthezoid.Nova.front(effect));

        // Base opacity of the cloth; phasing drops it to 0.82 · 0.45 ≈ 0.37 of alpha.
        float fall = 0.82F * alpha;

        if (entity.isPhasing())
        {
            edge = 0xCFEFFF;
            inner = 0xCFEFFF;
            novaEdge = 0xCFEFFF;
            novaInner = 0xCFEFFF;
            fall *= 0.45F;
        }
        else if (entity.isDense())
        {
            // brighten by -0.55 multiplies each channel by 0.45.
            inner = brighten(inner, -0.55F);
            edge = brighten(edge, -0.55F);
            novaInner = brighten(novaInner, -0.55F);
            novaEdge = brighten(novaEdge, -0.55F);
        }

        float[] nx = new float[ROWS * COLS];
        float[] ny = new float[ROWS * COLS];
        float[] nz = new float[ROWS * COLS];

        for (int r = 0; r < ROWS; r++)
        {
            for (int c = 0; c < COLS; c++)
            {
                // Neighbour indices are clamped to the grid, so the differences are central inside
                // and one-sided on the borders.
                int il = r * COLS + Math.max(0, c - 1);
                int ir = r * COLS + Math.min(COLS - 1, c + 1);
                int iu = Math.max(0, r - 1) * COLS + c;
                int id = Math.min(ROWS - 1, r + 1) * COLS + c;

                float tx = cx[ir] - cx[il], ty = cy[ir] - cy[il], tz = cz[ir] - cz[il];
                float ux = cx[id] - cx[iu], uy = cy[id] - cy[iu], uz = cz[id] - cz[iu];

                // The normal is the cross product of the across tangent and the down tangent.
                float fx = ty * uz - tz * uy, fy = tz * ux - tx * uz, fz = tx * uy - ty * ux;
                float length = Mth.m_14116_(fx * fx + fy * fy + fz * fz);

                int i = r * COLS + c;
                // A near-zero cross product would divide by almost nothing, so those vertices fall
                // back to (0,0,1).
                if (length < 1.0E-4F)
                {
                    nz[i] = 1.0F;
                    continue;
                }

                nx[i] = fx / length;
                ny[i] = fy / length;
                nz[i] = fz / length;
            }
        }

        // per-vertex colour for both faces: sheen band, shimmer and the Nova blend
        int[][] rgb = new int[2][ROWS * COLS];
        int[] a8 = new int[ROWS * COLS];

        for (int i = 0; i < ROWS * COLS; i++)
        {
            int r = i / COLS;
            int c = i % COLS;

            float u = c / (float) (COLS - 1);
            float v = r / (float) (ROWS - 1);

            // wandering sheen, like the coat: a soft band drifting down
            float sheen = Math.max(0.0F, Mth.m_14031_(v * 4.6F - t * 0.9F + u * 1.5F));
            // These three steps raise the clamped sine to the eighth power, making a thin band: a
            // sine of 0.9 becomes about 0.43.
            sheen = sheen * sheen;
            sheen *= sheen;
            sheen *= sheen;

            // Small high-frequency flicker of ±3.5% brightness, applied to both faces.
            float glint = 0.035F * Mth.m_14031_(u * 29.0F + v * 13.0F + t * 2.2F);

            // The row's height in blocks is compared with nova over a 0.2-block ramp; a row
            // exactly at the front gets 0.5.
            float wash = Mth.m_14036_((nova - (HANG_Y + v * LENGTH) / 16.0F) / 0.2F + 0.5F, 0.0F, 1.0F);

            int o = mix(inner, novaInner, wash);
            int l = mix(edge, novaEdge, wash);
            int sh = mix(glyph, novaGlyph, wash);

            // The sheen shows at 40% on the outer face but only 15% on the inner face.
            int outer = mix(o, sh, sheen * 0.4F);
            int under = mix(l, sh, sheen * 0.15F);

            rgb[0][i] = brighten(outer, glint);
            rgb[1][i] = brighten(under, glint);

            // Edge columns are 20% more transparent, and opacity fades 28% toward the hem; the top
            // centre at full alpha stores 0.82 · 255 = 209.
            float clip = (c == 0 || c == COLS - 1) ? 0.8F : 1.0F;
            a8[i] = (int) (Mth.m_14036_(fall * clip * (1.0F - 0.28F * v)
                    * (caped ? 1.0F : wash), 0.0F, 1.0F) * 255.0F);
        }

        stack.m_85836_();
        stack.m_252931_(point);
        // The normal matrix is multiplied by the 3x3 part of point so normals turn with the
        // geometry.
        stack.m_85850_().m_252943_().mul(new Matrix3f(point));
        // A scale of 1/16 turns model pixels into blocks.
        stack.m_85841_(0.0625F, 0.0625F, 0.0625F);

        Matrix4f pose = stack.m_85850_().m_252922_();
        Matrix3f normal = stack.m_85850_().m_252943_();

        float[] x = new float[ROWS * COLS], y = new float[ROWS * COLS], z = new float[ROWS * COLS];
        float[] auxX = new float[ROWS * COLS], auxY = new float[ROWS * COLS], auxZ = new float[ROWS * COLS];
        float[][] fr = new float[2][ROWS * COLS], fg = new float[2][ROWS * COLS], fb = new float[2][ROWS * COLS];
        float[] fa = new float[ROWS * COLS];

        Vector3f scratch = new Vector3f();

        for (int i = 0; i < ROWS * COLS; i++)
        {
            pose.transformPosition(cx[i], cy[i], cz[i], scratch);
            x[i] = scratch.x;
            y[i] = scratch.y;
            z[i] = scratch.z;

            normal.transform(nx[i], ny[i], nz[i], scratch);
            auxX[i] = scratch.x;
            auxY[i] = scratch.y;
            auxZ[i] = scratch.z;

            for (int side = 0; side < 2; side++)
            {
                int color = rgb[side][i];
                // Adding 0.5 maps each byte to the centre of its 1/255 step.
                fr[side][i] = (((color >> 16) & 0xFF) + 0.5F) / 255.0F;
                fg[side][i] = (((color >> 8) & 0xFF) + 0.5F) / 255.0F;
                fb[side][i] = ((color & 0xFF) + 0.5F) / 255.0F;
            }

            fa[i] = (a8[i] + 0.5F) / 255.0F;
        }

        VertexConsumer consumer = source.m_6299_(RenderType.m_110470_(SILK));

        int[] tri = new int[4];

        for (int side = 0; side < 2; side++)
        {
            // Side 0 is the outer face, drawn with the outer colours and the normals as computed.
            boolean aboutFace = side == 0;
            float[] r = fr[side];
            float[] g = fg[side];
            float[] b = fb[side];
            float sign = aboutFace ? 1.0F : -1.0F;

            for (int r0 = 0; r0 < ROWS - 1; r0++)
            {
                for (int c = 0; c < COLS - 1; c++)
                {
                    // Corners of the cell: a is top-left, bb top-right, d bottom-right and e
                    // bottom-left.
                    int a = r0 * COLS + c;
                    int bb = a + 1;
                    int d = a + COLS + 1;
                    int e = a + COLS;

                    // The inner face swaps bb and e, which reverses the winding so each face is
                    // seen from its own side.
                    tri[0] = a;
                    tri[1] = aboutFace ? bb : e;
                    tri[2] = d;
                    tri[3] = aboutFace ? e : bb;

                    for (int v : tri)
                    {
                        // UV comes back from the index: column / 10 and row / 17.
                        consumer.m_5954_(x[v], y[v], z[v], r[v], g[v], b[v], fa[v], (v % COLS) / (float) (COLS - 1), (v / COLS) / (float) (ROWS - 1),
                                OverlayTexture.f_118083_, light,
                                auxX[v] * sign, auxY[v] * sign, auxZ[v] * sign);
                    }
                }
            }
        }

        // Restores the pose stack to what it was before the push above.
        stack.m_85849_();
    }

    private static float smooth(float t)
    {
        // Smoothstep: 0 at 0, 1 at 1, and zero slope at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Runs at most once every 2 s and removes shapes that have not been drawn for more than 5 s.
     */
    private static void prune(long now)
    {
        if (now - lastPrune < 2000000000L)
        {
            return;
        }

        lastPrune = now;
        Iterator<Shape> it = SHAPES.values().iterator();

        while (it.hasNext())
        {
            if (now - it.next().seen > 5000000000L)
            {
                it.remove();
            }
        }
    }

    /**
     * Per-channel linear blend with t clamped to 0..1; each channel is truncated to an integer.
     */
    private static int mix(int a, int b, float t)
    {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Scales each channel by 1 + by and clamps to 0..255, so a negative by darkens; for example
     * 0.5 turns 200 into 255.
     */
    private static int brighten(int c, float by)
    {
        float v = 1.0F + by;
        int r = Mth.m_14045_((int) (((c >> 16) & 0xFF) * v), 0, 255);
        int g = Mth.m_14045_((int) (((c >> 8) & 0xFF) * v), 0, 255);
        int b = Mth.m_14045_((int) ((c & 0xFF) * v), 0, 255);
        return (r << 16) | (g << 8) | b;
    }
}
