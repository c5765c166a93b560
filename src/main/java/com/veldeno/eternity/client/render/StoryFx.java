/*
 * Draws client-side story effects with additive-blended geometry: a ward scene (a spinning cube
 * with light shafts, a broken floor ring and beams) and short-lived bursts of five kinds. A caller
 * queues bursts with burst, ages them once per tick with tick, and draws them each frame with
 * bursts; clear drops them all, and every method shares the one static BURSTS list. Both drawing
 * entry points wrap their quads in begin and end, which set and then restore the blend, depth and
 * culling state. Quads come from the shared tessellator buffer, each opened with begin and sent
 * with draw.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class StoryFx {
    /**
     * Colour triples, read as red, green and blue by the color calls below.
     */
    static final float[] WARD = {0.55F, 0.75F, 1.0F};
    static final float[] AETHER = {0.85F, 0.06F, 0.08F};
    static final float[] WHITE = {1.0F, 0.97F, 0.92F};
    static final float[] RUNE = {0.6F, 0.85F, 1.0F};
    private static final TesseractRenderer CUBE = new TesseractRenderer();

    /**
     * Burst kinds; burst picks a lifetime from these, and bursts switches on them to choose the
     * drawing.
     */
    public static final int WARD_OUT = 0;
    public static final int AETHER_TAKEN = 1;
    public static final int FLAME_SET = 2;
    public static final int RUNE_LIT = 3;
    public static final int RUNE_FAIL = 4;

    /**
     * One queued effect: pos is in world space, entity is an id looked up again each frame, life
     * is the tick count after which tick removes it, and age is the ticks counted so far.
     */
    private static final class Burst {
        final int kind;
        final Vec3 pos;
        final int entity;
        final int life;
        int age;

        Burst(int kind, Vec3 pos, int entity, int life) {
            this.kind = kind;
            this.pos = pos;
            this.entity = entity;
            this.life = life;
        }
    }

    private static final List<Burst> BURSTS = new ArrayList<>();

    private StoryFx() {
    }

    public static void burst(int kind, Vec3 at, int entity) {
        // Lifetimes in ticks: 50, 70 and 90 for the first three kinds; any other kind, including
        // both rune kinds, gets 30.
        int life = kind == WARD_OUT ? 50 : kind == AETHER_TAKEN ? 70 : kind == FLAME_SET ? 90 : 30;
        BURSTS.add(new Burst(kind, at, entity, life));
    }

    public static void tick() {
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            // Age is raised before the test, so a burst with life 50 is drawn with ages 0 to 50
            // and is removed on the 51st tick.
            if (++b.age > b.life) it.remove();
        }
    }

    public static void clear() {
        BURSTS.clear();
    }

    /**
     * Must be paired with end, which pops the matrix pushed here and puts back the blend, depth
     * and texture state.
     */
    private static void begin() {
        LegacyGL.pushMatrix();
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        // Depth writes are turned off so overlapping translucent quads do not hide each other.
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(7425);
        // Additive blending: each quad adds its colour scaled by alpha, so glows brighten what
        // lies under them.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
    }

    private static void end() {
        // Restores standard alpha blending so later rendering is not left additive.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.depthMask(true);
        LegacyGL.enableAlpha();
        LegacyGL.enableCull();
        LegacyGL.enableTexture2D();
        LegacyGL.enableLighting();
        LegacyGL.disableBlend();
        LegacyGL.popMatrix();
    }

    /**
     * Draws the spinning cube with flickering light shafts, a floor ring and beams around it.
     */
    public static void ward(Vec3 cube, Vec3 floor, double radius, float age) {
        // The cube uses its own matrix push and pop and is drawn before begin, so it does not get
        // the additive state.
        LegacyGL.pushMatrix();
        LegacyGL.translate(cube.f_82479_, cube.f_82480_ + 0.06 * Mth.m_14031_(age * 0.05F), cube.f_82481_);
        LegacyGL.rotate(age * 0.6F, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(14.0F, 1.0F, 0.0F, 1.0F);
        LegacyGL.scale(0.55F, 0.55F, 0.55F);
        CUBE.draw(age);
        LegacyGL.popMatrix();

        begin();
        // Seeded from age / 3, so the random white glow below keeps the same on-or-off choice for
        // three age units before it can change.
        Random rand = new Random((long) (age / 3.0F));
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();

        // vertical light shafts at eight points around the ring
        for (int i = 0; i < 8; i++) {
            // Eight angles a quarter turn of pi apart, shifted by pi/8: 22.5, 67.5, 112.5 degrees
            // and so on.
            double angle = Math.PI * i / 4.0D + Math.PI / 8.0D;
            Vec3 base = floor.m_82520_(Math.cos(angle) * radius, 0.9D, Math.sin(angle) * radius);
            float gutter = flicker(age, i);
            // Shafts whose flicker has nearly dropped out are skipped entirely rather than drawn
            // invisibly faint.
            if (gutter <= 0.02F) continue;
            // Height runs from about 1.69 at the 0.02 cutoff up to 2.4 at full flicker.
            float height = 2.4F * (0.7F + 0.3F * gutter);
            shaft(buf, tess, base, 0.14D, height, WARD, 0.32F * gutter);
            WarlockFx.glow(base, 0.5D, WARD, 0.22F * gutter);
        }

        // the ring on the floor, with gaps
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // Forty-eight segments, each 7.5 degrees wide, spanning a band from radius - 0.12 to
        // radius + 0.12.
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            // The scaled age and the index mapping i * 7 + 3 give the ring its own flicker
            // pattern, separate from the shafts.
            float hold = flicker(age * 0.8F, i * 7 + 3);
            if (hold < 0.15F) continue;
            double angle0 = Math.PI * 2.0D * i / segments;
            double angle1 = Math.PI * 2.0D * (i + 1) / segments;
            double inner = radius - 0.12D;
            double outer = radius + 0.12D;
            float alpha = 0.5F * hold;
            // The inner edge carries the alpha and the outer edge carries zero, so each segment
            // fades outward; segments with hold below 0.15 leave gaps.
            buf.pos(floor.f_82479_ + Math.cos(angle0) * inner, floor.f_82480_ + 0.03D, floor.f_82481_ + Math.sin(angle0) * inner).color(WARD[0], WARD[1], WARD[2], alpha).endVertex();
            buf.pos(floor.f_82479_ + Math.cos(angle0) * outer, floor.f_82480_ + 0.03D, floor.f_82481_ + Math.sin(angle0) * outer).color(WARD[0], WARD[1], WARD[2], 0.0F).endVertex();
            buf.pos(floor.f_82479_ + Math.cos(angle1) * outer, floor.f_82480_ + 0.03D, floor.f_82481_ + Math.sin(angle1) * outer).color(WARD[0], WARD[1], WARD[2], 0.0F).endVertex();
            buf.pos(floor.f_82479_ + Math.cos(angle1) * inner, floor.f_82480_ + 0.03D, floor.f_82481_ + Math.sin(angle1) * inner).color(WARD[0], WARD[1], WARD[2], alpha).endVertex();
        }
        tess.draw();

        // flickering beams from above the shafts to the cube
        for (int i = 0; i < 8; i++) {
            // Uses the same flicker call as the shaft with the same index, so a beam shows only
            // while its shaft is bright (0.4 or more).
            float hold = flicker(age, i);
            if (hold < 0.4F) continue;
            double angle = Math.PI * i / 4.0D + Math.PI / 8.0D;
            // Beams start 2.2 above the floor at the shaft angles, near the shafts' upper portion,
            // and end at the cube.
            Vec3 from = floor.m_82520_(Math.cos(angle) * radius, 2.2D, Math.sin(angle) * radius);
            beam(buf, tess, from, cube, 0.03D, WARD, 0.18F * hold);
        }

        WarlockFx.glow(cube, 1.6D, WARD, 0.12F + 0.06F * Mth.m_14031_(age * 0.11F));
        // occasional faint white glow around the cube
        if (rand.nextInt(6) == 0) WarlockFx.glow(cube, 2.6D, WHITE, 0.1F);
        end();
    }

    /**
     * Irregular flicker in [0, 1]; now and then it drops almost to nothing.
     */
    private static float flicker(float age, int i) {
        // The slow term sets the base level; the fast product adds jitter weighted by 0.35.
        float slow = 0.5F + 0.5F * Mth.m_14031_(age * 0.045F + i * 2.3F);
        float fast = Mth.m_14031_(age * 0.9F + i * 5.1F) * Mth.m_14031_(age * 0.37F + i);
        float v = slow * 0.8F + fast * 0.35F;
        // When this third term passes 0.72 the value is cut to 5%, giving the brief drop-outs that
        // callers test against their thresholds.
        if (Mth.m_14031_(age * 0.07F + i * 1.7F) > 0.72F) v *= 0.05F;
        return Mth.m_14036_(v, 0.0F, 1.0F);
    }

    /**
     * Draws the active bursts relative to the camera, each kind in its own way.
     */
    public static void bursts(Vec3 camera, float pt) {
        // Returns before begin, so no GL state is touched when nothing is queued.
        if (BURSTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        begin();
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        for (Burst burst : BURSTS) {
            // The partial tick pt smooths progress between ticks; it runs from 0 up to slightly
            // over 1 on the last drawn tick.
            float progress = (burst.age + pt) / burst.life;
            // Positions are made camera-relative, matching the camera-relative vectors built from
            // the host entity below.
            Vec3 center = burst.pos.m_82546_(camera);
            switch (burst.kind) {
                case WARD_OUT -> {
                    // expanding white flash over a shrinking ward glow
                    float flash = (1.0F - progress) * (1.0F - progress);
                    WarlockFx.glow(center, 1.0D + 5.0D * progress, WHITE, 0.6F * flash);
                    WarlockFx.glow(center, 3.0D * (1.0D - progress), WARD, 0.4F * flash);
                }
                case AETHER_TAKEN -> {
                    // curved red streaks travelling from the burst point to the entity
                    Entity host = mc.f_91073_.m_6815_(burst.entity);
                    Vec3 to = host != null
                            ? host.m_20299_(pt).m_82520_(0.0D, -0.4D, 0.0D).m_82546_(camera)
                            : center;
                    WarlockFx.glow(center, 0.8D + 1.6D * progress, AETHER, 0.4F * (1.0F - progress));
                    // Reseeded with the same value every frame, so each streak keeps the same bend
                    // for the whole burst.
                    Random rand = new Random(burst.entity * 31L);
                    for (int i = 0; i < 9; i++) {
                        float lag = i * 0.05F;
                        // Streak i starts after a lag of i * 0.05 and is drawn only while progress
                        // lies between that lag and lag + 0.55; the last streak, lag 0.4, ends at
                        // 0.95.
                        float local = Mth.m_14036_((progress - lag) / 0.55F, 0.0F, 1.0F);
                        if (local <= 0.0F || local >= 1.0F) continue;
                        Vec3 bend = new Vec3(rand.nextGaussian() * 0.9D, 0.6D + rand.nextDouble(), rand.nextGaussian() * 0.9D);
                        Vec3 head = curve(center, to, bend, local);
                        // The tail trails the head by 0.25 of the path, so each streak is a short
                        // moving segment.
                        Vec3 tail = curve(center, to, bend, Math.max(0.0F, local - 0.25F));
                        beam(buf, tess, tail, head, 0.05D, AETHER, 0.7F);
                        WarlockFx.glow(head, 0.22D, AETHER, 0.6F);
                    }
                    if (progress > 0.5F)
                        WarlockFx.glow(to, 1.2D, AETHER, 0.5F * (1.0F - progress) * 2.0F);
                }
                case FLAME_SET -> {
                    // a bolt from the entity to the burst point, followed by a flare there
                    Entity host = mc.f_91073_.m_6815_(burst.entity);
                    Vec3 from = host != null
                            ? host.m_20299_(pt).m_82520_(0.0D, -0.4D, 0.0D).m_82546_(camera)
                            : center;
                    // The bolt crosses from the entity to the burst point during the first 45% of
                    // progress, as a segment 0.3 of the path long.
                    float draw = Mth.m_14036_(progress / 0.45F, 0.0F, 1.0F);
                    if (draw < 1.0F)
                        beam(buf, tess, from.m_82549_(center.m_82546_(from).m_82490_(Math.max(0.0F, draw - 0.3F))),
                                from.m_82549_(center.m_82546_(from).m_82490_(draw)), 0.08D, AETHER, 0.75F);
                    // The flare rises as progress goes from 0.4 to 0.55 and then falls away over
                    // the next 0.35.
                    float flare = Mth.m_14036_((progress - 0.4F) / 0.15F, 0.0F, 1.0F)
                            * (1.0F - Mth.m_14036_((progress - 0.55F) / 0.35F, 0.0F, 1.0F));
                    WarlockFx.glow(center, 0.6D + 2.4D * flare, WHITE, 0.8F * flare);
                    WarlockFx.glow(center, 0.5D, AETHER, 0.6F * flare);
                }
                // Radius grows from 0.8 at the start to 2.4 at the end while the alpha fades to
                // zero.
                case RUNE_LIT -> WarlockFx.glow(center, 1.6D * (0.5D + progress), RUNE, 0.35F * (1.0F - progress));
                case RUNE_FAIL -> WarlockFx.glow(center, 2.0D, new float[]{1.0F, 0.25F, 0.15F}, 0.5F * (1.0F - progress));
                default -> {
                }
            }
        }
        end();
    }

    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 bend, float s) {
        // The control point is the midpoint of a and b offset by bend, which lifts the path off
        // the straight line.
        Vec3 mid = a.m_82549_(b).m_82490_(0.5D).m_82549_(bend);
        double inv = 1.0D - s;
        // Weights (1 - s)^2, 2(1 - s)s and s^2 always sum to one; at s = 0.5 they are 0.25, 0.5
        // and 0.25.
        return a.m_82490_(inv * inv).m_82549_(mid.m_82490_(2.0D * inv * s))
                .m_82549_(b.m_82490_(s * s));
    }

    private static void shaft(LegacyBuffer buf, LegacyTessellator tess, Vec3 base, double width, double height, float[] col, float alpha) {
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // Two crossing quads, one along x and one along z, so the shaft shows from any side,
        // bright at the base and fading to zero at the top.
        for (int i = 0; i < 2; i++) {
            double dx = i == 0 ? width : 0.0D;
            double dz = i == 0 ? 0.0D : width;
            buf.pos(base.f_82479_ - dx, base.f_82480_, base.f_82481_ - dz).color(col[0], col[1], col[2], alpha).endVertex();
            buf.pos(base.f_82479_ + dx, base.f_82480_, base.f_82481_ + dz).color(col[0], col[1], col[2], alpha).endVertex();
            buf.pos(base.f_82479_ + dx, base.f_82480_ + height, base.f_82481_ + dz).color(col[0], col[1], col[2], 0.0F).endVertex();
            buf.pos(base.f_82479_ - dx, base.f_82480_ + height, base.f_82481_ - dz).color(col[0], col[1], col[2], 0.0F).endVertex();
        }
        tess.draw();
    }

    private static void beam(LegacyBuffer buf, LegacyTessellator tess, Vec3 from, Vec3 to, double width, float[] col, float alpha) {
        Vec3 along = to.m_82546_(from);
        Vec3 mid = from.m_82549_(to).m_82490_(0.5D);
        Vec3 side = along.m_82537_(mid);
        // A side vector this close to zero, such as when from equals to, would give no width, so
        // nothing is drawn.
        if (side.m_82556_() < 1.0E-8D) return;
        side = side.m_82541_().m_82490_(width);
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // The from end gets 40% of the alpha, so a beam brightens toward its target.
        buf.pos(from.f_82479_ - side.f_82479_, from.f_82480_ - side.f_82480_, from.f_82481_ - side.f_82481_).color(col[0], col[1], col[2], alpha * 0.4F).endVertex();
        buf.pos(from.f_82479_ + side.f_82479_, from.f_82480_ + side.f_82480_, from.f_82481_ + side.f_82481_).color(col[0], col[1], col[2], alpha * 0.4F).endVertex();
        buf.pos(to.f_82479_ + side.f_82479_, to.f_82480_ + side.f_82480_, to.f_82481_ + side.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        buf.pos(to.f_82479_ - side.f_82479_, to.f_82480_ - side.f_82480_, to.f_82481_ - side.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        tess.draw();
    }
}
