package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.world.LoadedEntities;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The depths beneath the Abyssal Nexus, drawn as immediate-mode geometry: a dark floor sheet,
 * layered drifting mist, sparse eyes, and arms of flesh rising from below. Placement is hashed
 * from fixed patches of the floor, so nothing is stored between frames.
 */
@OnlyIn(Dist.CLIENT)
final class NexusAbyss
{
    /** The abyss floor's world height, and the spacing of the limbs growing from it. */
    private static final double FLOOR = 6.0D;
    /**
     * Side of a square patch in blocks. Features sit at least one block inside their patch, so two
     * never touch across a border.
     */
    private static final int PATCH = 9;

    /**
     * Features beyond RANGE blocks horizontally are skipped. Within DETAIL, arms get 7 segments
     * and 6 sides instead of 3 and 4.
     */
    private static final double RANGE = 112.0D;
    private static final double DETAIL = 56.0D;

    /** Horizontal and vertical reach within which arms turn toward the camera. */
    private static final double SENSE = 44.0D;
    private static final double SENSE_UP = 72.0D;

    /**
     * tube compares these by identity, so they must be passed as these exact arrays.
     */
    private static final double[] UP = {0.0D, 1.0D, 0.0D};
    private static final double[] ACROSS = {1.0D, 0.0D, 0.0D};
    /**
     * Unit length, so a facet's dot product with it stays within [-1, 1].
     */
    private static final double[] LIGHT = normalise(new double[] {0.3D, 0.8D, 0.5D});
    /**
     * These split a near finger's length over its three joints. They sum to 1, so near and far
     * fingers are equally long. The array needs at least as many entries as joints when near.
     */
    private static final double[] JOINTS = {0.45D, 0.33D, 0.22D};
    /**
     * One grabbing arm per entry, each closing at that fraction of the entity's height.
     */
    private static final double[] HOLDS = {0.9D, 0.6D, 0.8D, 0.4D, 0.95D};
    /**
     * Lower holds, used when grabbers is called with self true.
     */
    private static final double[] SELF_HOLDS = {0.7D, 0.5D, 0.65D, 0.35D, 0.75D};

    /** Colour at the root end of a tube's gradient. */
    private static final float[] DEEP = {0.04F, 0.015F, 0.06F};
    /** Colour toward the tip end of a tube's gradient. */
    private static final float[] SKIN = {0.30F, 0.21F, 0.31F};

    private NexusAbyss()
    {
    }

    /**
     * All vertices are camera-relative: world position minus camera. The method ends with flat
     * shading, depth writes on and standard alpha blending.
     */
    static void render(Vec3 camera, float time)
    {
        /* 7425 = GL_SMOOTH, 7424 = GL_FLAT */
        LegacyGL.shadeModel(7425);

        floor(camera);

        LegacyGL.shadeModel(7424);

        double[] target = {camera.f_82479_, camera.f_82480_ + 1.2D, camera.f_82481_};
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // floorDiv keeps negative coordinates in the right patch: -120 gives patch -14, where
        // plain division would give -13.
        int x0 = Math.floorDiv(Mth.m_14107_(camera.f_82479_ - RANGE), PATCH);
        int x1 = Math.floorDiv(Mth.m_14107_(camera.f_82479_ + RANGE), PATCH);
        int z0 = Math.floorDiv(Mth.m_14107_(camera.f_82481_ - RANGE), PATCH);
        int z1 = Math.floorDiv(Mth.m_14107_(camera.f_82481_ + RANGE), PATCH);

        for (int px = x0; px <= x1; px++)
        {
            for (int pz = z0; pz <= z1; pz++)
            {
                int h = hash(px, pz);

                /** Each patch holds at most one feature, placed at a hashed spot inside it. */
                double bx = px * PATCH + 1.0D + unit(h, 0) * (PATCH - 2);
                double bz = pz * PATCH + 1.0D + unit(h, 1) * (PATCH - 2);

                double dx = bx - camera.f_82479_;
                double dz = bz - camera.f_82481_;
                double dist = dx * dx + dz * dz;

                if (dist > RANGE * RANGE)
                {
                    continue;
                }

                // The low two bits choose an arm in three patches of four. Of the rest, bits two
                // and three choose eyes one time in four, so eyes fill 1/16 of patches and 3/16
                // stay empty.
                if ((h & 3) != 0)
                {
                    arm(buffer, bx, bz, h, target, camera, time, dist < DETAIL * DETAIL);
                }
                else if ((h >>> 2 & 3) == 0)
                {
                    eyes(buffer, bx, bz, h, camera, time);
                }
            }
        }

        // Partial tick, used to interpolate entity positions between ticks.
        float pt = Minecraft.m_91087_().m_91296_();

        for (Entity entity : LoadedEntities.of(Minecraft.m_91087_().f_91073_))
        {
            if (entity instanceof LivingEntity living && sinking(entity)
                    && entity.m_20275_(camera.f_82479_, camera.f_82480_, camera.f_82481_) < 96.0D * 96.0D)
            {
                grabbers(buffer, living, pt, camera, time, entity == Minecraft.m_91087_().m_91288_()
                        && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_());
            }
        }

        // Arms, eyes and grabbers share this one quad batch, so every emitter must add whole
        // groups of four vertices.
        tessellator.draw();

        LegacyGL.shadeModel(7425);
        // Mist blends additively without writing depth, so overlapping sheets never hide one
        // another. The blend and mask are restored afterwards.
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        mist(camera, time);

        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.depthMask(true);
        LegacyGL.shadeModel(7424);
    }

    /**
     * The abyss floor: a flat triangle fan centred under the camera, reaching past the render
     * distance.
     */
    private static void floor(Vec3 camera)
    {
        // Render distance in chunks times 16 blocks, half again wider: 12 chunks gives a 288-block
        // radius.
        double far = Minecraft.m_91087_().f_91066_.m_193772_() * 16.0D * 1.5D;
        double y = FLOOR - camera.f_82480_;

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);

        buffer.pos(0.0D, y, 0.0D).color(0.015F, 0.0F, 0.03F, 1.0F).endVertex();

        // 33 rim vertices, the last repeating the first to close the fan.
        for (int i = 0; i <= 32; i++)
        {
            double a = Math.PI * 2.0D * i / 32.0D;

            buffer.pos(Math.cos(a) * far, y, Math.sin(a) * far).color(0.05F, 0.01F, 0.04F, 1.0F).endVertex();
        }

        tessellator.draw();
    }

    /**
     * Additive haze: three sheets stacked above the floor, each higher one fainter, fading out
     * with distance from the camera.
     */
    private static void mist(Vec3 camera, float time)
    {
        // 16-block cells, 9 each side of the camera's cell. That makes 18 by 18 quads per sheet,
        // 972 in all, fading out at 144 blocks.
        int step = 16;
        int cells = 9;

        int gx = Math.floorDiv(Mth.m_14107_(camera.f_82479_), step);
        int gz = Math.floorDiv(Mth.m_14107_(camera.f_82481_), step);
        double reach = step * cells;

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (int layer = 0; layer < 3; layer++)
        {
            /** Each sheet sits higher and fainter than the one below it. */
            double y = FLOOR + 0.6D + layer * layer * 2.5D + layer * 0.5D - camera.f_82480_;
            // Strengths 0.40, 0.16 and 0.10 go with heights 0.6, 3.6 and 11.6 above the floor.
            float strength = 0.40F / (1.0F + layer * 1.5F);

            for (int i = -cells; i < cells; i++)
            {
                for (int j = -cells; j < cells; j++)
                {
                    double ax = (gx + i) * step;
                    double az = (gz + j) * step;

                    // Corner alpha depends only on world position, so neighbouring quads agree on
                    // shared corners and the sheet shows no seams.
                    haze(buffer, ax, az, y, layer, strength, reach, camera, time);
                    haze(buffer, ax + step, az, y, layer, strength, reach, camera, time);
                    haze(buffer, ax + step, az + step, y, layer, strength, reach, camera, time);
                    haze(buffer, ax, az + step, y, layer, strength, reach, camera, time);
                }
            }
        }

        tessellator.draw();
    }

    private static void haze(LegacyBuffer buffer, double x, double z, double y, int layer,
            float strength, double reach, Vec3 camera, float time)
    {
        double dx = x - camera.f_82479_;
        double dz = z - camera.f_82481_;
        // Linear fade: 1 at the camera, 0 from reach outward.
        double fade = Math.max(0.0D, 1.0D - Math.sqrt(dx * dx + dz * dz) / reach);

        /** Each sheet drifts on its own slow currents so the cloud roils rather than hanging still. */
        double drift = 0.5D + 0.5D * Math.sin(x * 0.045D + time * 0.004D + layer * 2.0D) * Math.cos(z * 0.05D - time * 0.003D + layer);

        // drift lies in [0, 1], so alpha ranges from 35% to 100% of strength times fade.
        float alpha = (float)(strength * (0.35D + 0.65D * drift) * fade);

        buffer.pos(dx, y, dz).color(0.50F, 0.04F, 0.22F, alpha).endVertex();
    }

    /** A pair of red eyes lying on the floor that slowly open and close. */
    private static void eyes(LegacyBuffer buffer, double x, double z, int h, Vec3 camera, float time)
    {
        double phase = unit(h, 2) * 50.0D;
        // The eyes stay closed while the sine is below -0.2 and are fully open from 0.3 up. A
        // closed pair emits nothing.
        double open = Mth.m_14008_((Math.sin(time * 0.006D + phase) + 0.2D) * 2.0D, 0.0D, 1.0D);

        if (open <= 0.0D)
        {
            return;
        }

        // Half a turn covers every direction because the pair is symmetric.
        double yaw = unit(h, 3) * Math.PI;
        double ux = Math.cos(yaw);
        double uz = Math.sin(yaw);
        double y = FLOOR + 0.3D - camera.f_82480_;

        for (int side = -1; side <= 1; side += 2)
        {
            double cx = x + ux * side * 0.8D - camera.f_82479_;
            double cz = z + uz * side * 0.8D - camera.f_82481_;
            double w = 0.55D;
            double t = 0.22D * open;

            // A flat diamond with ends 0.55 out along the pair's axis and sides t out across it,
            // so it narrows to a line as it closes.
            buffer.pos(cx - ux * w, y, cz - uz * w).color(0.9F, 0.08F, 0.05F, 1.0F).endVertex();
            buffer.pos(cx - uz * t, y, cz + ux * t).color(1.0F, 0.30F, 0.15F, 1.0F).endVertex();
            buffer.pos(cx + ux * w, y, cz + uz * w).color(0.9F, 0.08F, 0.05F, 1.0F).endVertex();
            buffer.pos(cx + uz * t, y, cz - ux * t).color(1.0F, 0.30F, 0.15F, 1.0F).endVertex();
        }
    }

    /**
     * Emits one arm rising from below the floor and ending in a hand. It sways and bends toward
     * the target when the camera is close; near arms get more segments and sides.
     */
    private static void arm(LegacyBuffer buffer, double bx, double bz, int h, double[] target, Vec3 camera, float time, boolean near)
    {
        // Height runs 7 to 20 blocks and thickness 0.45 to 0.9.
        double height = 7.0D + unit(h, 2) * 13.0D;
        double phase = unit(h, 3) * 10.0D;
        double thick = 0.45D + unit(h, 4) * 0.45D;

        /** Each arm leans at its own fixed angle and amount. */
        double leanAngle = unit(h, 5) * Math.PI * 2.0D;
        double lean = 0.15D + unit(h, 6) * 0.35D;

        double by = FLOOR - 2.0D;

        /** How strongly the arm reaches toward the target: full up close, eased to nothing at the
         *  edge of the sense range. */
        double tx = target[0] - bx;
        double ty = target[1] - by;
        double tz = target[2] - bz;

        // This is the product of two factors. The horizontal one is 1 at the arm and 0 at SENSE.
        // The vertical one is 1 with the target at floor height and 0 at SENSE_UP above it. A
        // target 22 blocks away at floor height gives 0.5 before easing.
        double want = Mth.m_14008_(1.0D - Math.sqrt(tx * tx + tz * tz) / SENSE, 0.0D, 1.0D)
                * Mth.m_14008_(1.0D - (target[1] - FLOOR) / SENSE_UP, 0.0D, 1.0D);
        // Smoothstep easing: 0.5 stays 0.5, and 0.25 becomes about 0.16.
        want = want * want * (3.0D - 2.0D * want);

        // The 0.001 floor keeps the division below finite when the target sits on the root.
        double tl = Math.max(0.001D, Math.sqrt(tx * tx + ty * ty + tz * tz));

        tx /= tl;
        ty /= tl;
        tz /= tl;

        int segments = near ? 7 : 3;
        // A reaching arm stops 1.5 short of the target but never drops below a minimum. Height 10,
        // want 1 and tl 8 give min(20, max(8, 6.5)) = 8.
        double length = Math.min(height * (1.0D + 0.8D * want) + 2.0D, Math.max(height * 0.6D + 2.0D, tl - 1.5D));

        double[][] spine = new double[segments + 1][];
        double[] radius = new double[segments + 1];

        spine[0] = new double[] {bx, by, bz};

        /** The idle shape is the lean plus a slow sway, which quickens while reaching. */
        double lx = Math.cos(leanAngle) * lean;
        double lz = Math.sin(leanAngle) * lean;
        double sway = time * (0.018D + 0.030D * want) + phase;

        /** The pull toward the target grows along the arm, so the root stays upright and the tip
         *  bends toward it. */
        for (int i = 0; i < segments; i++)
        {
            double s = (i + 0.5D) / segments;

            double wx = lx * s + Math.sin(sway + s * 2.2D) * 0.22D * s + Math.sin(time * 0.3D + i * 1.7D + phase) * 0.08D * want;
            double wz = lz * s + Math.cos(sway * 1.2D + s * 1.7D) * 0.22D * s + Math.cos(time * 0.27D + i * 1.3D + phase) * 0.08D * want;
            // The pull reaches its full strength want at s = 0.625 and holds it to the tip.
            double reach = want * Math.min(1.0D, s * 1.6D);

            double[] d = normalise(new double[] {
                    wx * (1.0D - reach) + tx * reach,
                    1.0D - reach + ty * reach,
                    wz * (1.0D - reach) + tz * reach
            });

            double[] p = spine[i];

            spine[i + 1] = new double[] {p[0] + d[0] * length / segments, p[1] + d[1] * length / segments, p[2] + d[2] * length / segments};
        }

        for (int i = 0; i <= segments; i++)
        {
            /** Thick at the root, tapering toward the tip. */
            radius[i] = thick * (1.25D - 0.5D * i / segments);
        }

        /** The reference axis is chosen away from the arm's overall direction. */
        double[] overall = normalise(sub(spine[segments], spine[0]));

        // Passing the same radius array for both half-axes makes the cross-section round.
        tube(buffer, spine, radius, radius, near ? 6 : 4, Math.abs(overall[1]) > 0.7D ? ACROSS : UP, camera, 0.0D, 0.8D);

        double[] dir = normalise(sub(spine[segments], spine[segments - 1]));
        // The 0.95 cut keeps ref far enough from dir for the hand's cross product to stay usable.
        double[] ref = Math.abs(dir[1]) > 0.95D ? ACROSS : UP;
        // Grip swings around 0.5, by 0.3 at rest and by 0.5 at full want, staying within [0, 1].
        double grip = 0.5D + (0.30D + 0.20D * want) * Math.sin(time * (0.025D + 0.07D * want) + phase * 3.0D);

        hand(buffer, spine[segments], dir, ref, radius[segments], grip, camera, near);
    }

    /** True for a non-spectator whose feet are at or below the floor but not yet sunk out of reach. */
    private static boolean sinking(Entity entity)
    {
        // Feet must be below FLOOR + 0.05 and no more than height plus 1.5 under the floor.
        // Spectating players are excluded.
        return entity.m_20186_() < FLOOR + 0.05D && entity.m_20186_() > FLOOR - entity.m_20206_() - 1.5D
                && !(entity instanceof Player player && player.m_5833_());
    }

    /**
     * Arms that rise around a sinking entity, arc up and close their hands on it at several
     * heights.
     */
    private static void grabbers(LegacyBuffer buffer, LivingEntity entity, float pt, Vec3 camera, float time, boolean self)
    {
        // Interpolates from f_19790_, f_19791_ and f_19792_ to the current position by pt.
        double ex = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * pt;
        double ey = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * pt;
        double ez = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * pt;

        /** The ring of arms scales with the entity's width. */
        double w = Math.max(0.3D, entity.m_20205_() * 0.5D);

        double[] heights = self ? SELF_HOLDS : HOLDS;
        int n = 6;

        for (int i = 0; i < heights.length; i++)
        {
            // Arms are evenly spaced around the entity and turned by its m_19879_ so neighbours
            // differ, with a wobble of at most 0.1 radians.
            double a = Math.PI * 2.0D * i / heights.length + entity.m_19879_() * 0.7D + Math.sin(time * 0.01D + i) * 0.1D;
            double ca = Math.cos(a);
            double sa = Math.sin(a);

            /** Varied distances so the grasp wraps the sides rather than walling one flat ring. */
            double out = w + 1.4D + 0.4D * (i % 3);

            // Roots sit 1.5 below the floor; hands close 0.55 outside the entity's half width.
            double[] base = {ex + ca * out, FLOOR - 1.5D, ez + sa * out};
            double[] hold = {ex + ca * (w + 0.55D), ey + entity.m_20206_() * heights[i], ez + sa * (w + 0.55D)};
            // The control point is 30% of the way in and at least one block above both ends, so
            // the arm arcs up and over before closing.
            double[] lift = {base[0] + (hold[0] - base[0]) * 0.3D, Math.max(base[1], hold[1]) + 1.0D + 0.3D * Math.sin(time * 0.05D + i),
                    base[2] + (hold[2] - base[2]) * 0.3D};

            double[][] spine = new double[n + 1][];
            double[] radius = new double[n + 1];

            for (int k = 0; k <= n; k++)
            {
                double t = (double)k / n;
                double u = 1.0D - t;

                // Quadratic Bézier: k = 0 lands on base and k = n exactly on hold.
                spine[k] = new double[] {
                        u * u * base[0] + 2.0D * u * t * lift[0] + t * t * hold[0],
                        u * u * base[1] + 2.0D * u * t * lift[1] + t * t * hold[1],
                        u * u * base[2] + 2.0D * u * t * lift[2] + t * t * hold[2]
                };

                // Radius tapers from 0.425 to 0.255.
                radius[k] = 0.34D * (1.25D - 0.5D * t);
            }

            double[] overall = normalise(sub(hold, base));

            tube(buffer, spine, radius, radius, 6, Math.abs(overall[1]) > 0.7D ? ACROSS : UP, camera, 0.0D, 0.8D);

            double[] dir = normalise(sub(spine[n], spine[n - 1]));
            // Grip stays between 0.7 and 0.9, a nearly closed hand.
            double grip = 0.8D + 0.1D * Math.sin(time * 0.12D + i * 1.3D);

            hand(buffer, spine[n], dir, Math.abs(dir[1]) > 0.95D ? ACROSS : UP, radius[n], grip, camera, true);
        }
    }

    /**
     * A hand at an arm's tip: a palm, four fingers curled by the grip, and a thumb when near.
     */
    private static void hand(LegacyBuffer buffer, double[] wrist, double[] dir, double[] ref, double r, double grip, Vec3 camera, boolean near)
    {
        // u and v form an orthonormal frame with dir. v needs no normalising because u is
        // perpendicular to dir.
        double[] u = normalise(cross(dir, ref));
        double[] v = cross(u, dir);

        /** The palm runs from the wrist to the knuckles. */
        double palm = r * 2.2D;
        double[] knuckles = add(wrist, dir, palm);

        // Unequal half-axes flatten the palm: it widens along u from 1.2r to 1.6r and thins along
        // v from 0.8r to 0.5r.
        tube(buffer, new double[][] {wrist, knuckles}, new double[] {r * 1.2D, r * 1.6D}, new double[] {r * 0.8D, r * 0.5D}, near ? 6 : 4, ref, camera, 0.8D, 0.9D);

        /** Relative finger lengths; splay spreads the fingers as the grip opens. */
        double[] lengths = {0.9D, 1.0D, 0.95D, 0.75D};
        int joints = near ? 3 : 1;

        for (int k = 0; k < 4; k++)
        {
            // Fingers sit at -1.5, -0.5, 0.5 and 1.5 times 0.95r across the knuckles.
            double[] base = add(knuckles, u, (k - 1.5D) * r * 0.95D);
            // Splay is zero at full grip, so a closed hand's fingers run parallel.
            double splay = (k - 1.5D) * 0.2D * (1.0D - grip);
            double total = r * 3.2D * lengths[k];

            double[][] finger = new double[joints + 1][];
            double[] radii = new double[joints + 1];

            finger[0] = base;
            radii[0] = r * 0.30D;

            double bend = 0.0D;

            for (int j = 0; j < joints; j++)
            {
                /** Curl toward the palm: the first joint bends least, and a single far joint takes a
                 *  larger curl at once. */
                bend += grip * (j == 0 ? 0.6D : 1.0D) * (near ? 1.0D : 1.6D);

                double[] d = normalise(new double[] {
                        dir[0] * Math.cos(bend) + v[0] * Math.sin(bend) + u[0] * splay,
                        dir[1] * Math.cos(bend) + v[1] * Math.sin(bend) + u[1] * splay,
                        dir[2] * Math.cos(bend) + v[2] * Math.sin(bend) + u[2] * splay
                });

                finger[j + 1] = add(finger[j], d, total * (near ? JOINTS[j] : 1.0D));
                // The last joint ends at radius 0.02, nearly a point.
                radii[j + 1] = j == joints - 1 ? 0.02D : r * (0.26D - 0.06D * j);
            }

            tube(buffer, finger, radii, radii, near ? 4 : 3, ref, camera, 0.9D, 1.0D);
        }

        /** A thumb, up close, hooking out of the heel of the palm. */
        if (near)
        {
            double[] base = add(add(wrist, dir, palm * 0.35D), u, -r * 1.3D);
            double[] reach = normalise(new double[] {dir[0] * 0.55D - u[0] * 0.6D + v[0] * 0.35D,
                    dir[1] * 0.55D - u[1] * 0.6D + v[1] * 0.35D, dir[2] * 0.55D - u[2] * 0.6D + v[2] * 0.35D});

            double[] mid = add(base, reach, r * 1.3D);
            double[] across = normalise(new double[] {reach[0] + (v[0] + u[0] * 0.7D) * grip,
                    reach[1] + (v[1] + u[1] * 0.7D) * grip, reach[2] + (v[2] + u[2] * 0.7D) * grip});
            double[] tip = add(mid, across, r * 1.1D);

            tube(buffer, new double[][] {base, mid, tip}, new double[] {r * 0.36D, r * 0.28D, 0.02D}, new double[] {r * 0.36D, r * 0.28D, 0.02D}, 4, ref, camera, 0.9D, 1.0D);
        }
    }

    /**
     * Sweeps an elliptical ring with half-axes ru and rv around each point and joins neighbouring
     * rings with quads, shaded per facet and coloured along the gradient from f0 to f1.
     */
    private static void tube(LegacyBuffer buffer, double[][] points, double[] ru, double[] rv, int sides, double[] ref, Vec3 camera, double f0, double f1)
    {
        // Fewer than two points emit nothing. Tangents use the neighbours on both sides, one-sided
        // at the ends.
        int n = points.length;
        double[][] previous = null;
        float[] previousColour = null;

        for (int i = 0; i < n; i++)
        {
            double[] tangent = normalise(sub(points[Math.min(n - 1, i + 1)], points[Math.max(0, i - 1)]));
            double[] side = cross(tangent, ref);

            // A squared length under 0.04 means the tangent lies within about 11.5 degrees of ref,
            // where the cross product is too short to give a steady ring frame.
            if (side[0] * side[0] + side[1] * side[1] + side[2] * side[2] < 0.04D)
            {
                // ref is compared by identity, so only the shared UP and ACROSS arrays switch
                // correctly here; any other reference array falls back to UP.
                side = cross(tangent, ref == UP ? ACROSS : UP);
            }

            double[] u = normalise(side);
            double[] v = cross(tangent, u);

            // The ring has sides + 1 entries, the last at a full turn, so index j + 1 closes the
            // seam without wrapping.
            double[][] ring = new double[sides + 1][];

            for (int j = 0; j <= sides; j++)
            {
                double a = Math.PI * 2.0D * j / sides;
                double cu = Math.cos(a) * ru[i];
                double cv = Math.sin(a) * rv[i];

                ring[j] = new double[] {
                        points[i][0] + u[0] * cu + v[0] * cv - camera.f_82479_,
                        points[i][1] + u[1] * cu + v[1] * cv - camera.f_82480_,
                        points[i][2] + u[2] * cu + v[2] * cv - camera.f_82481_
                };
            }

            // max(1, n - 1) keeps a single point from dividing by zero.
            float f = (float)(f0 + (f1 - f0) * i / Math.max(1, n - 1));

            float[] colour = {DEEP[0] + (SKIN[0] - DEEP[0]) * f, DEEP[1] + (SKIN[1] - DEEP[1]) * f, DEEP[2] + (SKIN[2] - DEEP[2]) * f};

            if (previous != null)
            {
                for (int j = 0; j < sides; j++)
                {
                    /** The quad centre's outward direction decides how lit the whole facet is. */
                    double a = Math.PI * 2.0D * (j + 0.5D) / sides;

                    // The current ring's frame lights the whole facet, so each quad gets one
                    // shade.
                    double light = (u[0] * Math.cos(a) + v[0] * Math.sin(a)) * LIGHT[0]
                            + (u[1] * Math.cos(a) + v[1] * Math.sin(a)) * LIGHT[1]
                            + (u[2] * Math.cos(a) + v[2] * Math.sin(a)) * LIGHT[2];

                    // Shade runs from 0.55 in shadow to 1.0 facing the light.
                    float shade = 0.55F + 0.45F * (float)Math.max(0.0D, light);

                    put(buffer, previous[j], previousColour, shade);
                    put(buffer, previous[j + 1], previousColour, shade);
                    put(buffer, ring[j + 1], colour, shade);
                    put(buffer, ring[j], colour, shade);
                }
            }

            previous = ring;
            previousColour = colour;
        }
    }

    private static void put(LegacyBuffer buffer, double[] p, float[] c, float shade)
    {
        buffer.pos(p[0], p[1], p[2]).color(c[0] * shade, c[1] * shade, c[2] * shade, 1.0F).endVertex();
    }

    /** A stable integer hash per patch, so the whole depth is reproducible rather than rolled. */
    private static int hash(int x, int z)
    {
        // int multiplications wrap on overflow, and the result is the same for a patch every
        // frame.
        int h = x * 73856093 ^ z * 83492791 ^ 0x2545F491;

        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        h *= 0x27D4EB2D;

        return h ^ h >>> 16;
    }

    /** A well-scattered value in [0, 1) derived from the hash and an independent salt. */
    private static double unit(int h, int salt)
    {
        int k = h * (0x9E3779B1 + salt * 0x6A09E667) + salt * 0x3C6EF372;

        k ^= k >>> 15;
        k *= 0x85EBCA6B;
        k ^= k >>> 13;

        // The top 24 bits divided by 2^24 give a value in [0, 1) in steps of 1/16777216.
        return (k >>> 8) / 16777216.0D;
    }

    private static double[] sub(double[] a, double[] b)
    {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] add(double[] a, double[] d, double scale)
    {
        return new double[] {a[0] + d[0] * scale, a[1] + d[1] * scale, a[2] + d[2] * scale};
    }

    private static double[] cross(double[] a, double[] b)
    {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] normalise(double[] a)
    {
        double len = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);

        // Near-zero vectors become straight up rather than dividing by almost nothing. The result
        // is always a new array, never UP itself.
        return len < 1.0e-9D ? new double[] {0.0D, 1.0D, 0.0D} : new double[] {a[0] / len, a[1] / len, a[2] / len};
    }
}
