/*
 * Clips model geometry against the cradle's cut plane and draws a glowing lattice over the body's
 * boxes as the cut moves. Clip sits between a model and its real vertex consumer: it buffers each
 * quad, cuts it at the plane and passes on what is left as quads. For the lattice, traces builds
 * and caches a fixed set of polylines per cube. Placed maps one polyline through a Box's matrices
 * each frame, trace adds its revealed stretch to a Batch as camera-facing ribbons, and slice gives
 * the box's cross-section for Batch.fan. A Batch collects triangles between begin and draw and
 * submits them all in one call.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * The regeneration cradle's print: a half-space clip for model geometry split at the cut plane,
 * and the traced lattice (box edges, circuits, wires, muscle fibres) drawn over the body's boxes
 * as it is revealed along the bed. Body-z (bz) is the cradle-frame z in pixels, the axis the cut
 * moves along.
 */
@OnlyIn(Dist.CLIENT)
public final class CradlePrint {

    private CradlePrint() {
    }

    /// Clip ///

    /**
     * A vertex consumer that passes on only the part of each quad on the near side of a plane:
     * whatever lies on the side the normal points to is cut away, and cut quads are closed along
     * the plane. One Clip is reused by each wrap call.
     */
    public static final class Clip implements VertexConsumer {

        // Floats a vertex: position 3, colour 4, uv 2, overlay 2 and normal 3. A quad takes 56.
        private static final int STRIDE = 14;

        /**
         * Set by wrap, and every finished quad goes here, so one Clip serves a single consumer at
         * a time.
         */
        private VertexConsumer out;
        private final Vector3f point = new Vector3f();
        private final Vector3f normal = new Vector3f();
        private final float[] quad = new float[4 * STRIDE];
        /**
         * The number of vertices gathered into quad so far, 0 to 3; wrap sets it back to 0 and
         * drops any quad that was half built.
         */
        private int count;
        /**
         * The vertex being built; an attribute not set for a vertex keeps the previous vertex's
         * value.
         */
        private final float[] current = new float[STRIDE];
        /**
         * While set, each finished vertex takes defaultColor instead of its own colour.
         */
        private boolean defaulted;
        private final float[] defaultColor = new float[4];

        /** Wraps out so geometry on the normal's side of the plane through point is dropped. */
        public VertexConsumer wrap(VertexConsumer out, Vector3f point, Vector3f normal) {
            this.out = out;
            this.point.set(point);
            this.normal.set(normal);
            this.count = 0;
            return this;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            // This entry point takes the whole vertex at once: everything is unpacked into current
            // and the vertex is ended straight away.
            float[] c = current;
            c[0] = x; c[1] = y; c[2] = z;
            c[3] = r; c[4] = g; c[5] = b; c[6] = a;
            c[7] = u; c[8] = v;
            // The overlay's 16-bit halves, u low and v high: 0x000A0003 is u 3, v 10.
            c[9] = overlay & 0xFFFF; c[10] = overlay >> 16 & 0xFFFF;
            c[11] = nx; c[12] = ny; c[13] = nz;
            // Light is kept once for the whole clip rather than per vertex, and put writes it on
            // every vertex it passes on.
            this.light = light;
            m_5752_();
        }

        /** Packed light of the vertices being passed on; the model uses one value per draw. */
        private int light;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Only the position is set here; the vertex is not finished until m_5752_.
            current[0] = (float) x;
            current[1] = (float) y;
            current[2] = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Bytes to 0..1: 255 is 1.0 and 128 about 0.5.
            current[3] = r / 255.0F;
            current[4] = g / 255.0F;
            current[5] = b / 255.0F;
            current[6] = a / 255.0F;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            current[7] = u;
            current[8] = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Stored as given, unlike the packed path; put packs both forms back the same way.
            current[9] = u;
            current[10] = v;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // Packed as the model packs it, block light low and sky light high: (240, 240) is
            // 0x00F000F0.
            light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            current[11] = x;
            current[12] = y;
            current[13] = z;
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // Stays in force until m_141991_ clears it.
            defaulted = true;
            defaultColor[0] = r / 255.0F;
            defaultColor[1] = g / 255.0F;
            defaultColor[2] = b / 255.0F;
            defaultColor[3] = a / 255.0F;
        }

        @Override
        public void m_141991_() {
            defaulted = false;
        }

        /** Collects four vertices, then clips the quad and passes on what is left. */
        @Override
        public void m_5752_() {
            if (defaulted) {
                // Copied in when the vertex ends, so it replaces any colour set for that vertex.
                System.arraycopy(defaultColor, 0, current, 3, 4);
            }

            // The fourth vertex fills quad up to index 55.
            System.arraycopy(current, 0, quad, count * STRIDE, STRIDE);

            if (++count == 4) {
                count = 0;
                emit();
            }
        }

        /** Distance past the plane times the normal's length: above 0 is cut away, 0 or less kept. */
        private float side(int i) {
            // The normal need not be unit length: scaling it scales every side value alike, which
            // changes neither the signs nor the crossing fractions that emit takes from them.
            return (quad[i * STRIDE] - point.x) * normal.x + (quad[i * STRIDE + 1] - point.y) * normal.y
                    + (quad[i * STRIDE + 2] - point.z) * normal.z;
        }

        private void emit() {
            // Sutherland-Hodgman against one plane: a quad becomes at most a pentagon.
            float[][] kept = new float[5][];
            int n = 0;

            for (int i = 0; i < 4; i++) {
                // Edge i runs to j and wraps from corner 3 back to 0; a kept corner is added
                // before its edge's crossing, so the winding order is kept.
                int j = (i + 1) % 4;
                float si = side(i);
                float sj = side(j);

                // A point exactly on the plane counts as kept.
                if (si <= 0.0F) {
                    kept[n++] = Arrays.copyOfRange(quad, i * STRIDE, (i + 1) * STRIDE);
                }

                // Where the sides differ, the crossing is added: si -1 and sj 3 put it a quarter of
                // the way from i to j.
                if (si <= 0.0F != sj <= 0.0F) {
                    // The ends lie on opposite sides here, so si − sj is never 0 and t falls
                    // between 0 and 1.
                    float t = si / (si - sj);
                    float[] v = new float[STRIDE];

                    // All fourteen floats, colour, uv and normal included, are blended by the same
                    // t.
                    for (int k = 0; k < STRIDE; k++) {
                        v[k] = quad[i * STRIDE + k] + (quad[j * STRIDE + k] - quad[i * STRIDE + k]) * t;
                    }

                    // Overlay coordinates are whole numbers; take them from the kept end.
                    int src = si <= 0.0F ? i : j;
                    v[9] = quad[src * STRIDE + 9];
                    v[10] = quad[src * STRIDE + 10];
                    kept[n++] = v;
                }
            }

            // Under 3 points left, the whole quad was cut away.
            if (n < 3) {
                return;
            }

            // Out as quads: a triangle repeats its last corner, a pentagon splits in two.
            put(kept[0]);
            put(kept[1]);
            put(kept[2]);
            // Example: with only corner 2 beyond the plane, kept is 0, 1, the crossing on edge
            // 1-2, the crossing on edge 2-3, and 3; that pentagon goes out as (0, 1, c12, c23) and
            // (0, c23, 3, 3).
            put(n > 3 ? kept[3] : kept[2]);

            if (n == 5) {
                put(kept[0]);
                put(kept[3]);
                put(kept[4]);
                put(kept[4]);
            }
        }

        /** Passes one vertex on, its overlay halves packed back as they came. */
        private void put(float[] v) {
            // The overlay halves were stored as whole-number floats, and the cast and masks
            // rebuild the packed value that m_5954_ split.
            out.m_5954_(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8],
                    (int) v[9] & 0xFFFF | ((int) v[10] & 0xFFFF) << 16, light, v[11], v[12], v[13]);
        }
    }

    /// Boxes and traces ///

    /**
     * One model box as drawn: world maps its pixel coordinates into the cradle frame (blocks),
     * cam into the camera-relative space the print is drawn in.
     */
    public record Box(ModelPart.Cube cube, float inflate, Matrix4f world, Matrix4f cam) {
    }

    /** How strongly a trace shows at a body-z. */
    @FunctionalInterface
    public interface Shade {
        /**
         * trace treats any value below 0 as 0.
         */
        float at(float bz);
    }

    /**
     * How far a layer grown up to {@code to} covers body-z {@code bz}: 1 well inside, 0 beyond,
     * over a one-pixel edge. dir is 1 for a layer growing toward +z, -1 for one growing toward -z
     * (whose reach is then given negated).
     */
    public static float covered(float bz, float to, float dir) {
        // The half pixel centres the edge on to: growing toward +z, bz = to is half covered, and
        // half a pixel either side of it is fully covered or not at all.
        float c = to - dir * bz + 0.5F;
        // With dir -1 and to 3, bz -2 is fully covered, -3 half covered and -4 not covered.
        return c <= 0.0F ? 0.0F : c >= 1.0F ? 1.0F : c;
    }

    /** a blended toward b: t 0 gives a, 1 gives b and 0.25 a quarter of the way. */
    public static float[] mix(float[] a, float[] b, float t) {
        // The result is sized by a, so b must be at least as long; neither input is changed.
        float[] c = new float[a.length];

        for (int i = 0; i < a.length; i++) {
            c[i] = a[i] + (b[i] - a[i]) * t;
        }

        return c;
    }

    /**
     * A polyline on a box's surface in its pixel coordinates: kind 0 is a box edge, 1 a circuit,
     * 2 a wire line (carries signal pulses), 3 a muscle fibre. arc holds the running length at
     * each point; seed, in 0..1, keeps traces out of step.
     */
    public static final class Trace {
        public final int kind;
        public final float seed;
        public final float[] arc;
        /**
         * Flat x, y, z triples in the box's pixel coordinates, so there are pts.length / 3 points.
         */
        final float[] pts;

        Trace(int kind, float seed, float[] pts) {
            this.kind = kind;
            this.seed = seed;
            this.pts = pts;
            int n = pts.length / 3;
            this.arc = new float[n];

            // Running sums of the segment lengths: (0, 0, 0), (3, 4, 0), (3, 4, 2) give 0, 5 and 7.
            for (int i = 1; i < n; i++) {
                float dx = pts[i * 3] - pts[i * 3 - 3];
                float dy = pts[i * 3 + 1] - pts[i * 3 - 2];
                float dz = pts[i * 3 + 2] - pts[i * 3 - 1];
                arc[i] = arc[i - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }

        public float length() {
            // This is the last running sum, which is 0 for a one-point trace; a trace with no
            // points has no entry to read.
            return arc[arc.length - 1];
        }
    }

    /** A trace placed on its box this frame: body-z and camera position of each point. */
    public static final class Placed {
        // Room for 8 points to start, grown when a longer trace comes.
        public float[] bz = new float[8];
        public float[] cam = new float[24];
        public int n;

        private final Vector3f scratch = new Vector3f();

        public void place(Box box, Trace tr) {
            // Only the first n entries are valid, and the arrays grow when too small but never
            // shrink, so one Placed can serve each trace in turn.
            n = tr.pts.length / 3;

            if (bz.length < n) {
                bz = new float[n];
                cam = new float[n * 3];
            }

            for (int i = 0; i < n; i++) {
                // Each point goes through both matrices of the same box, so bz and cam match index
                // for index.
                box.world().transformPosition(tr.pts[i * 3], tr.pts[i * 3 + 1], tr.pts[i * 3 + 2], scratch);
                // The cradle frame is in blocks; 16 turns its z into pixels.
                bz[i] = scratch.z * 16.0F;
                box.cam().transformPosition(tr.pts[i * 3], tr.pts[i * 3 + 1], tr.pts[i * 3 + 2], scratch);
                cam[i * 3] = scratch.x;
                cam[i * 3 + 1] = scratch.y;
                cam[i * 3 + 2] = scratch.z;
            }
        }
    }

    /** Traces are built once per box shape and kept while the cube lives. */
    private static final Map<ModelPart.Cube, List<Trace>> TRACES = new WeakHashMap<>();

    public static Iterable<Trace> traces(ModelPart.Cube cube, float inflate) {
        // Only the first call for a cube builds the list, so its inflate decides the lattice, and
        // later calls get that list whatever inflate they pass.
        List<Trace> list = TRACES.get(cube);

        if (list == null) {
            list = build(cube.f_104335_ - inflate, cube.f_104336_ - inflate, cube.f_104337_ - inflate,
                    cube.f_104338_ + inflate, cube.f_104339_ + inflate, cube.f_104340_ + inflate);
            TRACES.put(cube, list);
        }

        return list;
    }

    private static List<Trace> build(float x0, float y0, float z0, float x1, float y1, float z1) {
        List<Trace> list = new ArrayList<>();
        // lo and hi are indexed by axis: 0 for x, 1 for y and 2 for z.
        float[] lo = {x0, y0, z0};
        float[] hi = {x1, y1, z1};
        // Seeded by the box's bounds, so one shape always gets the same lattice.
        Random random = new Random(Float.floatToIntBits(x0) * 31L + Float.floatToIntBits(y1) * 17L
                + Float.floatToIntBits(z0) * 7L + Float.floatToIntBits(x1 + z1));

        // The twelve edges: for each axis, the four edges running along it.
        for (int axis = 0; axis < 3; axis++) {
            // a and b are the other two axes; a corner's two bits pick lo or hi on each, so corner 3
            // is hi on both.
            int a = (axis + 1) % 3, b = (axis + 2) % 3;

            for (int corner = 0; corner < 4; corner++) {
                float[] p = new float[6];
                // Example: along z (axis 2), a is x and b is y, so corner 3 gives the edge from
                // (hi x, hi y, lo z) to (hi x, hi y, hi z).
                p[a] = p[3 + a] = (corner & 1) == 0 ? lo[a] : hi[a];
                p[b] = p[3 + b] = (corner & 2) == 0 ? lo[b] : hi[b];
                p[axis] = lo[axis];
                p[3 + axis] = hi[axis];
                // This is where the random sequence starts; adding, removing or reordering any
                // random call changes every draw after it and so the whole lattice.
                list.add(new Trace(0, random.nextFloat(), p));
            }
        }

        // The longest axis carries the wires and fibres; the other two span each face.
        int main = 0;

        for (int axis = 1; axis < 3; axis++) {
            // Ties keep the lower axis, so x wins over a y of equal length.
            if (hi[axis] - lo[axis] > hi[main] - lo[main]) {
                main = axis;
            }
        }

        for (int face = 0; face < 6; face++) {
            // face / 2 is the axis the face looks along and face % 2 its side: face 3 is the high y
            // face.
            int normal = face / 2;

            // The two faces across the main axis are its ends, and they get no fibres or circuits.
            if (normal == main) {
                continue;
            }

            float level = face % 2 == 0 ? lo[normal] : hi[normal];
            // The axes 0, 1 and 2 sum to 3, so the third is 3 less the other two.
            int across = 3 - normal - main;
            float width = hi[across] - lo[across];
            // Example for an 8 × 12 × 4 box: y is main, and each x face has z across with width 4
            // and length 12, which gives 2 fibres and 1 circuit.
            float length = hi[main] - lo[main];

            // A face under a pixel across or along gets no lattice.
            if (width < 1.0F || length < 1.0F) {
                continue;
            }

            // Fibres: close parallel strands along the main axis with a gentle wave.
            // One strand per 1.5 pixels of width, each in the middle of its share: a 4-wide face
            // gets 2.
            int fibres = Math.max(1, (int) (width / 1.5F));

            for (int i = 0; i < fibres; i++) {
                // With 2 fibres on a 4-wide face, they sit 1 and 3 pixels in from the low edge.
                float at = lo[across] + width * (i + 0.5F) / fibres;
                // A point every 2 pixels, at least 2 segments: a 12-long face gets 6. The wave
                // starts anywhere in its turn (2π).
                int steps = Math.max(2, (int) (length / 2.0F));
                float[] p = new float[(steps + 1) * 3];
                float phase = random.nextFloat() * 6.2831855F;

                for (int s = 0; s <= steps; s++) {
                    p[s * 3 + normal] = level;
                    p[s * 3 + main] = lo[main] + length * s / steps;
                    // 0.25 either side, 1.3 radians further through the wave at each point, kept
                    // on the face.
                    p[s * 3 + across] = clamp(at + 0.25F * (float) Math.sin(phase + s * 1.3F), lo[across], hi[across]);
                }

                list.add(new Trace(3, random.nextFloat(), p));
            }

            // Circuits: right-angled paths stepping along the face; every other one is a wire.
            // One per 40 square pixels, 1 to 4 of them: an 8 by 12 face gets 2.
            int circuits = Math.max(1, Math.min(4, (int) (width * length / 40.0F)));

            for (int i = 0; i < circuits; i++) {
                List<float[]> path = new ArrayList<>();
                // It starts across the middle 60% of the face, in the first 10% of its length.
                float u = lo[across] + width * (0.2F + 0.6F * random.nextFloat());
                float v = lo[main] + length * 0.1F * random.nextFloat();
                path.add(point(normal, level, across, u, main, v));

                // Each step adds at least a pixel, so the loop ends, and the last point is clamped
                // to the face's far end.
                while (v < hi[main] - 0.5F) {
                    // A step is 1 pixel plus up to 30% of the length: 1 to 4.6 on a 12-long face.
                    v = Math.min(hi[main], v + 1.0F + random.nextFloat() * length * 0.3F);
                    path.add(point(normal, level, across, u, main, v));

                    // Half the time it then turns aside up to 30% of the width either way, kept 0.3
                    // in from the edges.
                    if (random.nextBoolean()) {
                        u = clamp(u + (random.nextFloat() - 0.5F) * width * 0.6F, lo[across] + 0.3F, hi[across] - 0.3F);
                        path.add(point(normal, level, across, u, main, v));
                    }
                }

                float[] p = new float[path.size() * 3];

                for (int k = 0; k < path.size(); k++) {
                    System.arraycopy(path.get(k), 0, p, k * 3, 3);
                }

                // A path that never stepped is left out, and it draws no seed.
                if (path.size() > 1) {
                    // Circuits 0 and 2 are wires (kind 2), 1 and 3 plain circuits (kind 1).
                    list.add(new Trace(i % 2 == 0 ? 2 : 1, random.nextFloat(), p));
                }
            }
        }

        // The same list is handed to every caller through TRACES, so it cannot be changed.
        return Collections.unmodifiableList(list);
    }

    /**
     * normal, across and main are three different axes, so each coordinate is set exactly once.
     */
    private static float[] point(int normal, float level, int across, float u, int main, float v) {
        float[] p = new float[3];
        p[normal] = level;
        p[across] = u;
        p[main] = v;
        return p;
    }

    private static float clamp(float x, float lo, float hi) {
        return x < lo ? lo : x > hi ? hi : x;
    }

    /**
     * Draws the revealed part of a trace, where dir times body-z is within reach, coloured base
     * and turning hot toward the front, each piece faded by shade at its body-z. Returns the
     * camera position of the front where it crosses the trace, or null when the trace is wholly
     * hidden or wholly revealed.
     */
    @Nullable
    public static float[] trace(Batch b, Trace tr, Placed pl, float reach, float dir, float width, float[] base,
                                float[] hot, float alpha, Shade shade) {
        // A reach of -∞ reveals nothing yet.
        if (reach == Float.NEGATIVE_INFINITY || pl.n < 2) {
            return null;
        }

        // Only the first segment the front crosses sets this, so a trace that crosses it twice
        // reports the earlier crossing in point order.
        float[] front = null;

        for (int i = 0; i + 1 < pl.n; i++) {
            // Multiplying by dir puts both growth directions on one scale, where a smaller value
            // is revealed first.
            float s0 = dir * pl.bz[i];
            float s1 = dir * pl.bz[i + 1];
            // Revealed once dir × bz is within reach: growing toward -z, bz -3 shows at a reach of 3.
            boolean in0 = s0 <= reach;
            boolean in1 = s1 <= reach;

            if (!in0 && !in1) {
                continue;
            }

            // The revealed stretch of this segment, as fractions from point i.
            float t0 = 0.0F;
            float t1 = 1.0F;

            // A segment that is wholly revealed keeps 0 to 1 and does not set front.
            if (in0 != in1) {
                // s0 2, s1 6 and a reach of 3 put the front a quarter of the way along.
                float t = (reach - s0) / (s1 - s0);

                if (in0) {
                    t1 = t;
                } else {
                    t0 = t;
                }

                if (front == null) {
                    front = lerp(pl.cam, i, t);
                }
            }

            float[] a = lerp(pl.cam, i, t0);
            float[] c = lerp(pl.cam, i, t1);
            float bzA = pl.bz[i] + (pl.bz[i + 1] - pl.bz[i]) * t0;
            float bzC = pl.bz[i] + (pl.bz[i + 1] - pl.bz[i]) * t1;
            // These use the body-z of the drawn ends rather than of the whole segment, and a shade
            // below 0 counts as 0.
            float alphaA = alpha * Math.max(0.0F, shade.at(bzA));
            float alphaC = alpha * Math.max(0.0F, shade.at(bzC));

            // Pieces under 0.002 alpha would not show.
            if (alphaA <= 0.002F && alphaC <= 0.002F) {
                continue;
            }

            // reach − dir × bz is how far behind the front an end lies, 0 at the front and growing
            // inward, and heat turns that distance into colour.
            b.line(a[0], a[1], a[2], c[0], c[1], c[2], width, heat(base, hot, reach - dir * bzA), alphaA,
                    heat(base, hot, reach - dir * bzC), alphaC);
        }

        return front;
    }

    /** Colour a distance behind the front: hot at the front, base from about three pixels back. */
    private static float[] heat(float[] base, float[] hot, float behind) {
        // A reach of +∞ gives an infinite distance, so a fully revealed trace is drawn in base.
        if (Float.isInfinite(behind) || Float.isNaN(behind)) {
            return base;
        }

        // All hot at the front, 37% hot 1.5 pixels back and 14% at 3.
        return mix(base, hot, (float) Math.exp(-Math.max(0.0F, behind) / 1.5F));
    }

    private static float[] lerp(float[] cam, int i, float t) {
        // t is the fraction along the segment from point i to point i + 1, and a and c index the x
        // of those two points.
        int a = i * 3, c = a + 3;
        return new float[]{cam[a] + (cam[c] - cam[a]) * t, cam[a + 1] + (cam[c + 1] - cam[a + 1]) * t,
                cam[a + 2] + (cam[c + 2] - cam[a + 2]) * t};
    }

    /**
     * The box's cross-section at body-z cut, as camera positions round its rim, or null when the
     * plane misses the box.
     */
    @Nullable
    public static List<float[]> slice(Box box, float cut) {
        ModelPart.Cube cube = box.cube();
        float f = box.inflate();
        // These are the same inflated bounds that traces builds from.
        float[] lo = {cube.f_104335_ - f, cube.f_104336_ - f, cube.f_104337_ - f};
        float[] hi = {cube.f_104338_ + f, cube.f_104339_ + f, cube.f_104340_ + f};
        float[] bz = new float[8];
        float[][] cam = new float[8][];
        Vector3f v = new Vector3f();

        // The corners by bits, x 1, y 2 and z 4, each with its body-z in pixels.
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? lo[0] : hi[0];
            float y = (i & 2) == 0 ? lo[1] : hi[1];
            float z = (i & 4) == 0 ? lo[2] : hi[2];
            bz[i] = box.world().transformPosition(x, y, z, v).z * 16.0F;
            box.cam().transformPosition(x, y, z, v);
            cam[i] = new float[]{v.x, v.y, v.z};
        }

        List<float[]> rim = new ArrayList<>();

        // The twelve edges join corners that differ in one bit.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                // Setting a bit that is already set gives i back, so each of the twelve edges is
                // taken once, from its lower corner.
                int j = i | bit;

                // Cut where its ends lie either side of the plane; an edge lying in it is skipped.
                if (j == i || (bz[i] - cut) * (bz[j] - cut) > 0.0F || bz[i] == bz[j]) {
                    continue;
                }

                // t runs from 0 to 1 along the edge, and equal ends were skipped above, so this
                // never divides by zero.
                float t = (cut - bz[i]) / (bz[j] - bz[i]);
                rim.add(new float[]{cam[i][0] + (cam[j][0] - cam[i][0]) * t, cam[i][1] + (cam[j][1] - cam[i][1]) * t,
                        cam[i][2] + (cam[j][2] - cam[i][2]) * t});
            }
        }

        // A plane that only touches an edge or a corner cuts no area.
        if (rim.size() < 3) {
            return null;
        }

        // Order the points round their centre, in the plane they share.
        float[] c = new float[3];

        for (float[] p : rim) {
            for (int k = 0; k < 3; k++) {
                // The centre is the average of the rim points, which lies inside the convex
                // section.
                c[k] += p[k] / rim.size();
            }
        }

        Vector3f u = new Vector3f(rim.get(0)[0] - c[0], rim.get(0)[1] - c[1], rim.get(0)[2] - c[2]);
        Vector3f n = new Vector3f();

        for (int i = 1; i < rim.size() && n.lengthSquared() < 1.0e-12F; i++) {
            // n is the first nonzero (p − c) × u, the section's normal; its sign, and so the
            // direction the sort runs, depends on which rim point came first.
            new Vector3f(rim.get(i)[0] - c[0], rim.get(i)[1] - c[1], rim.get(i)[2] - c[2]).cross(u, n);
        }

        // A point within 1e-6 of the centre, or a rim all in a line, gives no plane to sort in.
        if (u.lengthSquared() < 1.0e-12F || n.lengthSquared() < 1.0e-12F) {
            return null;
        }

        // w = n × u lies in the plane at right angles to u; neither is unit length, which distorts
        // the angles but keeps their order round c.
        Vector3f w = new Vector3f(n).cross(u);
        rim.sort((p, q) -> Float.compare(angle(p, c, u, w), angle(q, c, u, w)));
        return rim;
    }

    /** The angle round c from -π to π, with u at 0 and w at π / 2. */
    private static float angle(float[] p, float[] c, Vector3f u, Vector3f w) {
        float dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
        // The dot products with u and w are the point's coordinates in the section's plane.
        return (float) Math.atan2(dx * w.x + dy * w.y + dz * w.z, dx * u.x + dy * u.y + dz * u.z);
    }

    /// Drawing ///

    /**
     * Coloured triangles in camera-relative space (the camera at the origin), gathered between
     * begin and draw and sent as one batch with whatever blend state is current.
     */
    public static final class Batch {

        // 7 floats a vertex (position and RGBA), room for 256 triangles; doubled when full.
        private float[] data = new float[7 * 3 * 256];
        /**
         * The number of floats used so far, a multiple of 7 after each whole vertex.
         */
        private int size;

        public void begin() {
            size = 0;
        }

        public void draw() {
            // An empty batch sends nothing; afterwards size is 0, but data keeps the capacity it
            // grew to.
            if (size == 0) {
                return;
            }

            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

            for (int i = 0; i < size; i += 7) {
                buffer.pos(data[i], data[i + 1], data[i + 2]).color(data[i + 3], data[i + 4], data[i + 5], data[i + 6])
                        .endVertex();
            }

            tessellator.draw();
            size = 0;
        }

        private void vertex(float x, float y, float z, float[] col, float alpha) {
            if (size + 7 > data.length) {
                // A single doubling is always enough, because a vertex needs 7 floats and data
                // never holds fewer than 5376.
                data = Arrays.copyOf(data, data.length * 2);
            }

            data[size++] = x;
            data[size++] = y;
            data[size++] = z;
            data[size++] = col[0];
            data[size++] = col[1];
            data[size++] = col[2];
            data[size++] = alpha;
        }

        /** A filled polygon: alpha a0 at the centre c fading to a1 at the closed rim. */
        public void fan(float[] c, List<float[]> rim, float[] col, float a0, float a1) {
            // One triangle per rim point, with the last joining back to the first, so a 4-point
            // rim gives 4 triangles.
            for (int i = 0; i < rim.size(); i++) {
                float[] p = rim.get(i);
                float[] q = rim.get((i + 1) % rim.size());
                vertex(c[0], c[1], c[2], col, a0);
                vertex(p[0], p[1], p[2], col, a1);
                vertex(q[0], q[1], q[2], col, a1);
            }
        }

        /** A ribbon of the given width between two points, turned to face the camera. */
        public void line(float x0, float y0, float z0, float x1, float y1, float z1, float width, float[] colA,
                         float alphaA, float[] colB, float alphaB) {
            float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
            // Across the line and across the view: (dir) x (midpoint, the view ray).
            float mx = (x0 + x1) / 2, my = (y0 + y1) / 2, mz = (z0 + z1) / 2;
            // With the camera at the origin, the midpoint is the view ray, so s is at right angles
            // to both the line and the eye's direction and the ribbon lies flat toward the eye.
            float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);

            // A line seen end-on has no side to widen along.
            if (len < 1.0e-9F) {
                return;
            }

            // Half the width each side: a width of 0.2 puts the edges 0.1 out. Then two triangles,
            // (0-, 0+, 1+) and (0-, 1+, 1-).
            float k = width / 2 / len;
            sx *= k;
            sy *= k;
            sz *= k;
            vertex(x0 - sx, y0 - sy, z0 - sz, colA, alphaA);
            vertex(x0 + sx, y0 + sy, z0 + sz, colA, alphaA);
            vertex(x1 + sx, y1 + sy, z1 + sz, colB, alphaB);
            vertex(x0 - sx, y0 - sy, z0 - sz, colA, alphaA);
            vertex(x1 + sx, y1 + sy, z1 + sz, colB, alphaB);
            vertex(x1 - sx, y1 - sy, z1 - sz, colB, alphaB);
        }

        /** A soft round spot of the given size facing the camera, bright at its centre. */
        public void dot(float x, float y, float z, float size, float[] col, float alpha) {
            // The size parameter hides the batch's size field here; vertex still advances the
            // field.
            float len = (float) Math.sqrt(x * x + y * y + z * z);

            // At the eye itself it faces no way.
            if (len < 1.0e-6F) {
                return;
            }

            Vector3f view = new Vector3f(x / len, y / len, z / len);
            // Built from the world's up, or from x when the view is within about 26 degrees of
            // straight up or down (|y| of 0.9 or more).
            Vector3f u = new Vector3f(Math.abs(view.y) < 0.9F ? 0 : 1, Math.abs(view.y) < 0.9F ? 1 : 0, 0).cross(view).normalize();
            // view and u are unit length and at right angles, so w is unit length too and the spot
            // stays round.
            Vector3f w = new Vector3f(view).cross(u);
            // Ten slices of 36 degrees, each fading to 0 alpha at the rim.
            int sides = 10;

            for (int i = 0; i < sides; i++) {
                double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
                float c0 = (float) Math.cos(a0) * size, s0 = (float) Math.sin(a0) * size;
                float c1 = (float) Math.cos(a1) * size, s1 = (float) Math.sin(a1) * size;
                // All ten triangles share the centre at full alpha, and their rim points at 0
                // alpha fade the spot out.
                vertex(x, y, z, col, alpha);
                vertex(x + u.x * c0 + w.x * s0, y + u.y * c0 + w.y * s0, z + u.z * c0 + w.z * s0, col, 0.0F);
                vertex(x + u.x * c1 + w.x * s1, y + u.y * c1 + w.y * s1, z + u.z * c1 + w.z * s1, col, 0.0F);
            }
        }
    }
}
