package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The cards Grandmaster throws.
 *
 * Each card is a thin two-sided quad. The texture holds a row of
 * 16 pixel wide card faces, each taking the top three quarters of
 * its column; face 0 is the card back.
 */
@OnlyIn(Dist.CLIENT)
public final class Cards
{
    /**
     * The texture is 128 by 64 pixels: eight 16 px columns, with cards using the top 48 px of
     * each.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("eternity", "textures/entity/grandmaster_cards.png");

    public static final double WIDTH  = 0.26; // along the card
    public static final double HEIGHT = 0.39; // along up

    private Cards() {}

    public static void bind()
    {
        LegacyGL.bindTexture(TEXTURE);
    }

    public static void begin()
    {
        // Every four vertices make one card side, and each vertex must give
        // position, texture and colour in that order.
        LegacyTessellator.getInstance().getBuffer().begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
    }

    public static void end()
    {
        LegacyTessellator.getInstance().draw();
    }

    /**
     * Appends one two-sided card quad centred on c, sized by scale;
     * called between begin() and end().
     */
    public static void card(Vec3 c, Vec3 up, Vec3 across, int face, float alpha, double scale)
    {
        LegacyBuffer b = LegacyTessellator.getInstance().getBuffer();

        // These are half extents, so the quad spans HEIGHT by WIDTH times scale around c.
        Vec3 u = up.m_82490_(HEIGHT * 0.5 * scale);
        Vec3 a = across.m_82490_(WIDTH * 0.5 * scale);
        // Card thickness, along the card's own face normal
        Vec3 normal = across.m_82537_(up).m_82541_().m_82490_(0.004 * scale);

        // Face 3 gives u from 0.375 to 0.5. Face 8 and above wrap around, so face 8 lands on the
        // back in column 0.
        float faceU0 = ((face % 8) * 16f) / 128f;
        float faceU1 = faceU0 + 16f / 128f;
        float backU0 = 0;
        float backU1 = 16f / 128f;
        float v0 = 0;
        float v1 = 48f / 64f;

        // Face
        Vec3 f = c.m_82549_(normal);
        vertex(b, f.m_82546_(a).m_82549_(u), faceU0, v0, alpha);
        vertex(b, f.m_82546_(a).m_82546_(u), faceU0, v1, alpha);
        vertex(b, f.m_82549_(a).m_82546_(u), faceU1, v1, alpha);
        vertex(b, f.m_82549_(a).m_82549_(u), faceU1, v0, alpha);

        // Back, mirrored
        Vec3 k = c.m_82546_(normal);
        // The back runs its corners in the reverse horizontal order, so it winds the other way and
        // faces opposite the front.
        vertex(b, k.m_82549_(a).m_82549_(u), backU0, v0, alpha);
        vertex(b, k.m_82549_(a).m_82546_(u), backU0, v1, alpha);
        vertex(b, k.m_82546_(a).m_82546_(u), backU1, v1, alpha);
        vertex(b, k.m_82546_(a).m_82549_(u), backU1, v0, alpha);
    }

    private static void vertex(LegacyBuffer b, Vec3 p, float u, float v, float alpha)
    {
        b.pos(p.f_82479_, p.f_82480_, p.f_82481_).tex(u, v).color(1f, 1f, 1f, alpha).endVertex();
    }

    // ============ ORIENTATION ============

    /**
     * Card frame spun by angle around axis: returns { up, across },
     * with up perpendicular to the axis.
     */
    public static Vec3[] spun(Vec3 axis, double angle)
    {
        // A near-zero axis falls back to +x so the frame is still defined.
        Vec3 n = axis.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : axis.m_82541_();
        // The reference is kept away from the axis so the projection below cannot collapse to
        // zero.
        Vec3 ref = Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 up0 = ref.m_82546_(n.m_82490_(ref.m_82526_(n))).m_82541_();
        Vec3 side0 = n.m_82537_(up0).m_82541_();
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        Vec3 up = up0.m_82490_(c).m_82549_(side0.m_82490_(s));
        Vec3 across = n.m_82537_(up).m_82541_();
        return new Vec3[] { up, across };
    }

    /**
     * Tumble frame: up turns on two slow angles, across rolls around it.
     * Seeded per card so the deck does not move in lockstep.
     */
    public static Vec3[] tumbling(long seed, float time)
    {
        // Each seed picks a start angle and a speed; seed 10 gives a = 3.7 + 0.125 t. Negative
        // seeds give negative remainders, which only shift the angles.
        double a = (seed % 997) * 0.37 + time * (0.08 + (seed % 7) * 0.015);
        double b = (seed % 571) * 0.53 + time * (0.05 + (seed % 5) * 0.02);
        Vec3 up = new Vec3(Math.cos(a) * Math.cos(b), Math.sin(b), Math.sin(a) * Math.cos(b));
        Vec3 ref = Math.abs(up.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 across = up.m_82537_(ref).m_82541_();
        // Roll spins across around up, staying perpendicular to it
        double roll = time * 0.11 + seed;
        across = across.m_82490_(Math.cos(roll))
                .m_82549_(up.m_82537_(across).m_82490_(Math.sin(roll))).m_82541_();
        return new Vec3[] { up, across };
    }

    /** Card face 1 to 7. Stable for a given seed. */
    public static int face(long seed)
    {
        // floorMod keeps the result in 0..6 even for negative or overflowing seeds, and the +1
        // skips face 0, the back. Seed 0 gives face 1.
        return 1 + (int) Math.floorMod(seed * 31L + 7L, 7L);
    }

    /** Clamps to [0, 1]. */
    static float clamp(float x)
    {
        return Mth.m_14036_(x, 0, 1);
    }
}
