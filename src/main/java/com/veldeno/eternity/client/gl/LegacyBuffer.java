/*
 * Collects vertices in parallel arrays, one per attribute, with a current slot at index count that
 * the chained setters fill and endVertex commits. begin opens a build and finishDrawing closes it.
 * Each begin or endVertex resets the next slot to defaults, so attributes a caller skips keep
 * predictable values. Finished buffers can be joined with canMerge and concat, or copied with
 * copyTransformed, which returns a separate buffer whose positions and normals are moved by a
 * matrix.
 */
package com.veldeno.eternity.client.gl;

import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class LegacyBuffer {

    int glMode;
    LegacyFormat format = LegacyFormat.POSITION_COLOR;
    /**
     * count is both the number of committed vertices and the index of the slot being built.
     */
    int count;

    /**
     * All fourteen attribute arrays share one length, starting at 256 and doubling in ensure.
     * concat and copyTransformed produce arrays sized exactly to their count.
     */
    double[] x = new double[256];
    double[] y = new double[256];
    double[] z = new double[256];
    float[] u = new float[256];
    float[] v = new float[256];
    float[] r = new float[256];
    float[] g = new float[256];
    float[] b = new float[256];
    float[] a = new float[256];
    int[] lu = new int[256];
    int[] lv = new int[256];
    float[] nx = new float[256];
    float[] ny = new float[256];
    float[] nz = new float[256];

    private boolean drawing;
    /**
     * Offset added in every later pos call. begin does not reset it, so it stays until the next
     * setTranslation.
     */
    private double offsetX, offsetY, offsetZ;

    public void begin(int glMode, LegacyFormat format) {
        // Nested begin calls are rejected, so finishDrawing must come first.
        if (drawing) {
            throw new IllegalStateException("Already building!");
        }
        this.drawing = true;
        this.glMode = glMode;
        this.format = format;
        this.count = 0;
        clearCurrent();
    }

    public boolean isDrawing() {
        return drawing;
    }

    void finishDrawing() {
        if (!drawing) {
            throw new IllegalStateException("Not building!");
        }
        this.drawing = false;
    }

    /**
     * Rewinds count without touching the drawing flag or reinitialising slot 0.
     */
    void reset() {
        count = 0;
    }

    public void setTranslation(double x, double y, double z) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetZ = z;
    }

    public int getVertexCount() {
        return count;
    }

    private void ensure() {
        // Grows only once count reaches the array length; count 256 with length 256 doubles every
        // array to 512.
        if (count < x.length) {
            return;
        }
        int n = x.length * 2;
        x = Arrays.copyOf(x, n);
        y = Arrays.copyOf(y, n);
        z = Arrays.copyOf(z, n);
        u = Arrays.copyOf(u, n);
        v = Arrays.copyOf(v, n);
        r = Arrays.copyOf(r, n);
        g = Arrays.copyOf(g, n);
        b = Arrays.copyOf(b, n);
        a = Arrays.copyOf(a, n);
        lu = Arrays.copyOf(lu, n);
        lv = Arrays.copyOf(lv, n);
        nx = Arrays.copyOf(nx, n);
        ny = Arrays.copyOf(ny, n);
        nz = Arrays.copyOf(nz, n);
    }

    /**
     * Sets defaults for the slot being built: texture coordinates 0, opaque white, lightmap 240 in
     * both channels and a normal along +z. It calls ensure so the setters below, which write at
     * count without their own check, have a slot to write to.
     */
    private void clearCurrent() {
        ensure();
        u[count] = v[count] = 0;
        r[count] = g[count] = b[count] = a[count] = 1;
        lu[count] = lv[count] = 240;
        nx[count] = ny[count] = 0;
        nz[count] = 1;
    }

    public LegacyBuffer pos(double x, double y, double z) {
        ensure();
        // The translation is applied here, when the position is recorded, not at draw time.
        this.x[count] = x + offsetX;
        this.y[count] = y + offsetY;
        this.z[count] = z + offsetZ;
        return this;
    }

    public LegacyBuffer tex(double u, double v) {
        this.u[count] = (float)u;
        this.v[count] = (float)v;
        return this;
    }

    public LegacyBuffer color(float r, float g, float b, float a) {
        this.r[count] = r;
        this.g[count] = g;
        this.b[count] = b;
        this.a[count] = a;
        return this;
    }

    public LegacyBuffer color(int r, int g, int b, int a) {
        // Divides by 255, so 255 becomes 1.0 and 128 about 0.502. Values outside 0..255 are not
        // clamped.
        return color(r / 255F, g / 255F, b / 255F, a / 255F);
    }

    public LegacyBuffer lightmap(int lu, int lv) {
        this.lu[count] = lu;
        this.lv[count] = lv;
        return this;
    }

    public LegacyBuffer normal(float nx, float ny, float nz) {
        this.nx[count] = nx;
        this.ny[count] = ny;
        this.nz[count] = nz;
        return this;
    }

    public void endVertex() {
        // Commits the slot and prepares the next one. clearCurrent leaves x, y and z alone, so a
        // vertex without a pos call keeps whatever position its slot held.
        count++;
        clearCurrent();
    }

    static boolean canMerge(LegacyBuffer first, LegacyBuffer second) {
        // Formats are compared by reference, so two LegacyFormat constants with the same flags do
        // not merge.
        if (first.glMode != second.glMode || first.format != second.format) {
            return false;
        }
        int stride = switch (first.glMode) {
            case GL11.GL_QUADS -> 4;
            case GL11.GL_TRIANGLES -> 3;
            case GL11.GL_LINES -> 2;
            case GL11.GL_POINTS -> 1;
            default -> 0;
        };
        // Both counts must hold whole primitives, so quad buffers of 8 and 12 vertices merge but 8
        // and 7 do not. Modes outside the four listed give stride 0 and never merge.
        return stride > 0 && (first.count % stride == 0) && (second.count % stride == 0);
    }

    static LegacyBuffer concat(LegacyBuffer first, LegacyBuffer second) {
        // The result takes its mode and format from first, holds first's vertices followed by
        // second's, and is not in the drawing state.
        LegacyBuffer c = new LegacyBuffer();
        c.glMode = first.glMode;
        c.format = first.format;
        c.count = first.count + second.count;
        c.x = join(first.x, first.count, second.x, second.count);
        c.y = join(first.y, first.count, second.y, second.count);
        c.z = join(first.z, first.count, second.z, second.count);
        c.u = join(first.u, first.count, second.u, second.count);
        c.v = join(first.v, first.count, second.v, second.count);
        c.r = join(first.r, first.count, second.r, second.count);
        c.g = join(first.g, first.count, second.g, second.count);
        c.b = join(first.b, first.count, second.b, second.count);
        c.a = join(first.a, first.count, second.a, second.count);
        c.lu = join(first.lu, first.count, second.lu, second.count);
        c.lv = join(first.lv, first.count, second.lv, second.count);
        c.nx = join(first.nx, first.count, second.nx, second.count);
        c.ny = join(first.ny, first.count, second.ny, second.count);
        c.nz = join(first.nz, first.count, second.nz, second.count);
        return c;
    }

    private static double[] join(double[] first, int firstCount, double[] second, int secondCount) {
        // copyOf trims first to firstCount and zero-pads up to the total, then arraycopy fills the
        // tail from second.
        double[] out = Arrays.copyOf(first, firstCount + secondCount);
        System.arraycopy(second, 0, out, firstCount, secondCount);
        return out;
    }

    private static float[] join(float[] first, int firstCount, float[] second, int secondCount) {
        float[] out = Arrays.copyOf(first, firstCount + secondCount);
        System.arraycopy(second, 0, out, firstCount, secondCount);
        return out;
    }

    private static int[] join(int[] first, int firstCount, int[] second, int secondCount) {
        int[] out = Arrays.copyOf(first, firstCount + secondCount);
        System.arraycopy(second, 0, out, firstCount, secondCount);
        return out;
    }

    LegacyBuffer copyTransformed(Matrix4f m) {
        LegacyBuffer c = new LegacyBuffer();
        c.glMode = glMode;
        c.format = format;
        c.count = count;
        c.x = new double[count];
        c.y = new double[count];
        c.z = new double[count];
        c.u = Arrays.copyOf(u, count);
        c.v = Arrays.copyOf(v, count);
        c.r = Arrays.copyOf(r, count);
        c.g = Arrays.copyOf(g, count);
        c.b = Arrays.copyOf(b, count);
        c.a = Arrays.copyOf(a, count);
        c.lu = Arrays.copyOf(lu, count);
        c.lv = Arrays.copyOf(lv, count);
        c.nx = new float[count];
        c.ny = new float[count];
        c.nz = new float[count];
        // Normals use the inverse transpose of the upper-left 3x3 so they stay perpendicular under
        // non-uniform scale. If that block is near singular, the plain 3x3 is used instead.
        // Results are not renormalised, so a uniform scale by 2 turns a unit normal into one of
        // length 0.5.
        Matrix3f n = new Matrix3f(m);
        if (Math.abs(n.determinant()) > 1.0E-12F) {
            n.invert().transpose();
        }
        Vector4f p = new Vector4f();
        Vector3f q = new Vector3f();
        for (int i = 0; i < count; i++) {
            // Positions are narrowed to float for the multiply with w set to 1. The transformed x,
            // y and z are stored without dividing by w.
            p.set((float)x[i], (float)y[i], (float)z[i], 1.0F);
            m.transform(p);
            c.x[i] = p.x;
            c.y[i] = p.y;
            c.z[i] = p.z;
            q.set(nx[i], ny[i], nz[i]);
            n.transform(q);
            c.nx[i] = q.x;
            c.ny[i] = q.y;
            c.nz[i] = q.z;
        }
        return c;
    }
}
