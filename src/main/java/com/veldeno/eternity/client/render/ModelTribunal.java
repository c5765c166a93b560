/*
 * Models a robed figure with a head, a torso, two-segment arms and legs, four fingers on the right
 * hand and an optional throne, and draws it in one of several poses with glowing overlays. pose
 * writes rotation points and angles into the shared parts on each call, so it must run before
 * renderParts. auras then reads the head and body pivots that pose left behind to place its discs
 * and bolts. draw renders the skin, adds the glow texture additively, then draws untextured discs
 * and line bolts; drawGhost renders only a tinted additive pass.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class ModelTribunal extends LegacyModel {

    private static final ResourceLocation SKIN =
            new ResourceLocation("eternity", "textures/entity/tribunal.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("eternity", "textures/entity/tribunal_glow.png");

    private static final float HALF_PI = ((float) Math.PI) / 2.0F;
    /**
     * Shared by every instance and reseeded on each auras call, so bolt shapes depend only on
     * time, not on earlier calls.
     */
    private static final Random RANDOM = new Random();

    private final LegacyModelPart head;
    private final LegacyModelPart body;
    private final LegacyModelPart rightArm;
    private final LegacyModelPart rightForearm;
    private final LegacyModelPart leftArm;
    private final LegacyModelPart leftForearm;
    private final LegacyModelPart rightLeg;
    private final LegacyModelPart rightShin;
    private final LegacyModelPart leftLeg;
    private final LegacyModelPart leftShin;
    private final LegacyModelPart throne;

    /**
     * Filled in the constructor with children of the right forearm only; pose rewrites all four
     * angles on every call.
     */
    private final LegacyModelPart[] fingers = new LegacyModelPart[4];

    public ModelTribunal() {
        this.textureWidth = 128;
        this.textureHeight = 128;

        this.head = new LegacyModelPart(this);
        this.head.setTextureOffset(0, 0).addBox(-5.0F, -10.0F, -5.0F, 10, 10, 10);
        this.head.setTextureOffset(40, 0).addBox(-6.0F, -13.0F, -6.0F, 12, 3, 12);
        this.head.setTextureOffset(88, 0).addBox(-6.0F, -11.0F, 5.0F, 12, 13, 2);
        this.head.setTextureOffset(88, 15).addBox(-6.0F, -10.0F, -6.5F, 12, 2, 2);
        this.head.setTextureOffset(0, 20).addBox(-7.0F, -11.0F, -4.5F, 2, 13, 9);
        this.head.setTextureOffset(22, 20).addBox(5.0F, -11.0F, -4.5F, 2, 13, 9);
        this.head.setTextureOffset(44, 20).addBox(7.0F, -8.0F, -3.0F, 1, 6, 6);
        this.head.setTextureOffset(58, 20).addBox(8.0F, -5.0F, -0.5F, 1, 2, 1);
        this.head.setTextureOffset(62, 20).addBox(-8.0F, -9.0F, -3.0F, 1, 7, 6);
        this.head.setTextureOffset(76, 20).addBox(-9.0F, -6.0F, -0.5F, 1, 2, 1);

        this.body = new LegacyModelPart(this);
        this.body.setTextureOffset(36, 42).addBox(-5.0F, -6.0F, -2.5F, 10, 6, 5);
        this.body.setTextureOffset(0, 42).addBox(-6.0F, -18.0F, -3.0F, 12, 12, 6);

        this.rightArm = arm(false);
        // Forearms, shins and fingers are attached with addChild and are never passed to render by
        // renderParts, so they appear only through their parent part.
        this.rightForearm = forearm(rightArm, false);
        for (int i = 0; i < fingers.length; i++) {
            LegacyModelPart f = new LegacyModelPart(this);
            // Pivots step one unit across the hand: i = 0..3 gives x = -1.5, -0.5, 0.5 and 1.5,
            // centred on the forearm.
            f.setRotationPoint(-1.5F + i, 11.0F, -1.0F);
            f.setTextureOffset(112, 37).addBox(-0.5F, 0.0F, -0.5F, 1, 3, 1);
            rightForearm.addChild(f);
            fingers[i] = f;
        }
        this.leftArm = arm(true);
        this.leftForearm = forearm(leftArm, true);

        this.rightLeg = leg(false);
        this.rightShin = shin(rightLeg, false);
        this.leftLeg = leg(true);
        this.leftShin = shin(leftLeg, true);

        this.throne = new LegacyModelPart(this);
        this.throne.setTextureOffset(0, 64).addBox(-8.0F, -6.0F, -4.0F, 16, 6, 12);
        this.throne.setTextureOffset(0, 82).addBox(-11.0F, -34.0F, 8.0F, 22, 34, 3);
        this.throne.setTextureOffset(50, 100).addBox(-12.0F, -37.0F, 7.0F, 24, 3, 5);
        this.throne.setTextureOffset(56, 64).addBox(-12.0F, -14.0F, -6.0F, 5, 14, 14);
        this.throne.mirror = true;
        this.throne.setTextureOffset(56, 64).addBox(7.0F, -14.0F, -6.0F, 5, 14, 14);
    }

    private LegacyModelPart arm(boolean mirror) {
        LegacyModelPart arm = new LegacyModelPart(this);
        arm.mirror = mirror;
        arm.setTextureOffset(96, 24).addBox(-2.5F, -3.0F, -3.0F, 5, 5, 6);
        arm.setTextureOffset(80, 24).addBox(-2.0F, -1.0F, -2.0F, 4, 9, 4);
        return arm;
    }

    private LegacyModelPart forearm(LegacyModelPart arm, boolean mirror) {
        LegacyModelPart forearm = new LegacyModelPart(this);
        forearm.mirror = mirror;
        forearm.setRotationPoint(0.0F, 8.0F, 0.0F);
        forearm.setTextureOffset(80, 37).addBox(-2.0F, 0.0F, -2.0F, 4, 8, 4);
        forearm.setTextureOffset(96, 37).addBox(-2.0F, 8.0F, -2.0F, 4, 3, 4);
        arm.addChild(forearm);
        return forearm;
    }

    private LegacyModelPart leg(boolean mirror) {
        LegacyModelPart leg = new LegacyModelPart(this);
        leg.mirror = mirror;
        leg.setTextureOffset(66, 49).addBox(-2.5F, 0.0F, -2.5F, 5, 8, 5);
        return leg;
    }

    private LegacyModelPart shin(LegacyModelPart leg, boolean mirror) {
        LegacyModelPart shin = new LegacyModelPart(this);
        shin.mirror = mirror;
        shin.setRotationPoint(0.0F, 8.0F, 0.0F);
        shin.setTextureOffset(86, 49).addBox(-2.0F, 0.0F, -2.0F, 4, 8, 4);
        shin.setTextureOffset(102, 49).addBox(-2.0F, 6.0F, -4.0F, 4, 2, 6);
        leg.addChild(shin);
        return shin;
    }

    /**
     * SEATED is handled on its own and returns early; every other value starts from one standing
     * base before the switch adds its changes, and IDLE keeps that base unchanged.
     */
    public enum Pose {SEATED, REACH, IDLE, GAVEL, GAZE, CAST, KNEEL}

    /**
     * t weights REACH, GAVEL and KNEEL and the kneel offsets; time drives only the standing arm
     * sway. Both branches set the same rotation points and angles, so nothing from the previous
     * pose carries over.
     */
    private void pose(Pose pose, float t, float time) {
        if (pose == Pose.SEATED) {
            rightLeg.setRotationPoint(-3.0F, -8.0F, 3.0F);
            leftLeg.setRotationPoint(3.0F, -8.0F, 3.0F);
            leftLeg.rotateAngleX = rightLeg.rotateAngleX = -HALF_PI;
            leftShin.rotateAngleX = rightShin.rotateAngleX = HALF_PI;
            body.setRotationPoint(0.0F, -8.0F, 3.0F);
            body.rotateAngleX = 0.0F;
            rightArm.setRotationPoint(-8.5F, -24.0F, 3.0F);
            leftArm.setRotationPoint(8.5F, -24.0F, 3.0F);
            leftArm.rotateAngleX = rightArm.rotateAngleX = -0.1F;
            leftArm.rotateAngleZ = rightArm.rotateAngleZ = 0.0F;
            // -1.4707963 is -(HALF_PI - 0.1), so with the upper arm at -0.1 the two angles add up
            // to -HALF_PI.
            leftForearm.rotateAngleX = rightForearm.rotateAngleX = -1.4707963F;
            head.setRotationPoint(0.0F, -28.0F, 3.0F);
            head.rotateAngleX = 0.12F;
            for (LegacyModelPart finger : fingers) {
                finger.rotateAngleZ = 0.0F;
                finger.rotateAngleX = 1.1F;
            }
            return;
        }

        // Only KNEEL lowers the figure. For KNEEL at t = 1, drop = 7.4 and lean = 0.35, so the
        // legs and body pivot at y = -8.6 instead of -16.
        float sit = pose == Pose.KNEEL ? t : 0.0F;
        float drop = 7.4F * sit;
        float lean = 0.35F * sit;

        rightLeg.setRotationPoint(-3.0F, -16.0F + drop, 0.0F);
        leftLeg.setRotationPoint(3.0F, -16.0F + drop, 0.0F);
        leftLeg.rotateAngleX = rightLeg.rotateAngleX = -1.0F * sit;
        leftShin.rotateAngleX = rightShin.rotateAngleX = 2.0F * sit;

        body.setRotationPoint(0.0F, -16.0F + drop, 0.0F);
        body.rotateAngleX = lean;

        // At full kneel the shoulders sit at -32 + 7.4 + 1.5 = -23.1 and move 4 units toward -z,
        // and the head sits at -36 + 7.4 + 2 = -26.6 with z = -5; with sit = 0 they stay at -32
        // and -36.
        float shoulderY = -32.0F + drop + 1.5F * sit;
        float shoulderZ = -4.0F * sit;
        rightArm.setRotationPoint(-8.5F, shoulderY, shoulderZ);
        leftArm.setRotationPoint(8.5F, shoulderY, shoulderZ);
        head.setRotationPoint(0.0F, -36.0F + drop + 2.0F * sit, -5.0F * sit);

        // Both arms share this time-driven X swing, scaled by 0.04; any case below that sets arm X
        // replaces it.
        float sway = Mth.m_14031_(time * 0.05F) * 0.04F;
        leftArm.rotateAngleX = rightArm.rotateAngleX = sway;
        rightArm.rotateAngleZ = 0.06F;
        leftArm.rotateAngleZ = -0.06F;
        leftForearm.rotateAngleX = rightForearm.rotateAngleX = -0.15F;
        head.rotateAngleX = 0.0F;

        // Defaults for the finger loop: spread fans the four fingers apart and fingerCurl bends
        // them, and each case may override both.
        float spread = 0.15F;
        float fingerCurl = 0.0F;

        switch (pose) {
            case REACH:
                // At t = 1 the right arm is raised to -1.65 and the forearm straightened to 0; at
                // t = 0 only the forearm keeps a -0.2 bend. Over the same range spread grows from
                // 0.15 to 0.5.
                rightArm.rotateAngleX = -1.65F * t;
                rightArm.rotateAngleZ = 0.15F * t;
                rightForearm.rotateAngleX = -0.2F * (1.0F - t);
                head.rotateAngleX = 0.08F * t;
                spread = 0.15F + 0.35F * t;
                fingerCurl = -0.3F * t;
                break;

            case GAVEL: {
                // s is the swing amount. The argument to smooth rises from 0 to 1 as t goes from 0
                // to 0.5 (at t = 0.25 it is 0.5). The strike then runs a second ramp over only
                // 0.08 of t, and Math.min holds that argument at 1 once t passes 0.58.
                float s = t < 0.5F ? smooth(t / 0.5F) : 1.0F - smooth(Math.min(1.0F, (t - 0.5F) / 0.08F));
                // The extra -0.4 term applies only after the midpoint, so as s falls the arm ends
                // tilted toward -0.4 rather than 0; before the midpoint that term is zero.
                rightArm.rotateAngleX = -3.0F * s - 0.4F * (1.0F - s) * (t > 0.5F ? 1.0F : 0.0F);
                rightForearm.rotateAngleX = -0.4F * s;
                head.rotateAngleX = 0.25F * (1.0F - s);
                // Spread 0 makes every finger's Z angle 0, so the fingers curl to 1.2 without
                // fanning.
                fingerCurl = 1.2F;
                spread = 0.0F;
                break;
            }

            // GAZE and CAST use fixed angles and ignore t.
            case GAZE:
                head.rotateAngleX = 0.35F;
                rightArm.rotateAngleZ = 0.35F;
                leftArm.rotateAngleZ = -0.35F;
                break;

            case CAST:
                rightArm.rotateAngleX = leftArm.rotateAngleX = -2.2F;
                rightArm.rotateAngleZ = 0.6F;
                leftArm.rotateAngleZ = -0.6F;
                rightForearm.rotateAngleX = leftForearm.rotateAngleX = -0.3F;
                head.rotateAngleX = -0.25F;
                spread = 0.6F;
                break;

            case KNEEL:
                // Kneel scales the arms and head by t, on top of the lowered pivots computed
                // above.
                rightArm.rotateAngleX = leftArm.rotateAngleX = -0.35F * t;
                head.rotateAngleX = 0.55F * t;
                break;

            default:
                break;
        }

        for (int i = 0; i < fingers.length; i++) {
            fingers[i].rotateAngleX = fingerCurl;
            // (i - 1.5) is symmetric about the hand: with spread 0.15 the angles are -0.225,
            // -0.075, 0.075 and 0.225.
            fingers[i].rotateAngleZ = (i - 1.5F) * spread;
        }
    }

    /**
     * Returns the cubic c·c·(3 − 2c) of the value Mth.m_14036_ gives for x with bounds 0 and 1.
     * The cubic maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float smooth(float x) {
        float c = Mth.m_14036_(x, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }

    /**
     * Poses the model and renders the parts once, tinted warm with alpha 0.55 × alpha and blended
     * additively (SRC_ALPHA, ONE) without depth writes. No glow texture or auras are drawn, and
     * colour and culling are reset afterwards.
     */
    public void drawGhost(Pose pose, float t, float alpha, float time) {
        pose(pose, t, time);
        LegacyGL.pushMatrix();
        LegacyGL.enableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.enableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
        LegacyGL.color(1.0F, 0.85F, 0.55F, 0.55F * alpha);
        LegacyGL.bindTexture(SKIN);
        renderParts(pose == Pose.SEATED);
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.disableCull();
        LegacyGL.popMatrix();
    }

    /**
     * The throne is included only for the seated pose; limbs bring their attached children with
     * them.
     */
    private void renderParts(boolean seated) {
        if (seated) throne.render(1.0F);
        head.render(1.0F);
        body.render(1.0F);
        rightArm.render(1.0F);
        leftArm.render(1.0F);
        rightLeg.render(1.0F);
        leftLeg.render(1.0F);
    }

    /**
     * Draws in three passes inside one pushed matrix: opaque skin with blending off, the same
     * parts again with GLOW added at alpha e, then untextured auras. The closing block restores
     * depth writes, the SRC_ALPHA, ONE_MINUS_SRC_ALPHA blend, texturing and culling.
     */
    public void draw(Pose pose, float t, float eyes, float time) {
        boolean seated = pose == Pose.SEATED;
        pose(pose, t, time);

        Minecraft.m_91087_();
        LegacyGL.pushMatrix();
        LegacyGL.enableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.enableCull();
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
        LegacyGL.bindTexture(SKIN);
        renderParts(seated);

        float flicker = 0.85F + 0.15F * Mth.m_14031_(time * 0.6F);
        // eyes raises the glow from 0.4 at 0 to 1 at 1, and Math.min caps larger values at 1 (eyes
        // = 2 still gives 1) before flicker scales it.
        float e = Math.min(1.0F, 0.4F + 0.6F * eyes) * flicker;

        LegacyGL.bindTexture(GLOW);
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.color(1.0F, 1.0F, 1.0F, e);
        renderParts(seated);

        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.disableTexture2D();
        LegacyGL.disableCull();
        // Smooth shading lets each disc blend from its opaque centre to its transparent rim; flat
        // shading is restored right after.
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        auras(e, time);
        LegacyGL.shadeModel(GL11.GL_FLAT);

        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.popMatrix();
    }

    private void auras(float e, float time) {
        // The eye and chest discs are placed relative to the head and body pivots set by pose, so
        // they follow the kneeling and seated offsets.
        float eyeY = head.rotationPointY - 5.5F;
        float eyeZ = head.rotationPointZ - 5.2F;
        disc(-3.0F, eyeY, eyeZ, 2.4F, 0.75F, 0.92F, 1.0F, 0.5F * e);
        disc(3.0F, eyeY, eyeZ, 2.4F, 0.75F, 0.92F, 1.0F, 0.5F * e);

        float heartY = body.rotationPointY - 14.0F;
        float heartZ = body.rotationPointZ - 3.1F;
        disc(0.0F, heartY, heartZ, 5.0F, 0.85F, 0.97F, 1.0F, 0.55F * e);
        // The wide, faint halo shares the heart disc's centre but sits 0.05 further toward -z, so
        // the two fans are not at the same depth.
        disc(0.0F, heartY, heartZ - 0.05F, 11.0F, 0.5F, 0.75F, 1.0F, 0.22F * e);

        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        LegacyGL.glLineWidth(2.5F);
        // The cast applies before the multiply: time = 7.5 gives (long) 2.5 = 2 and seed 62. Every
        // time in [6, 9) gives the same seed, so the bolt pattern holds for three time units and
        // then jumps.
        RANDOM.setSeed((long) (time / 3.0F) * 31L);
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
        // Eight bolts of six segments each give 48 line segments, or 96 vertices, in one draw.
        for (int bolt = 0; bolt < 8; bolt++) {
            float x = (RANDOM.nextFloat() - 0.5F) * 20.0F;
            float y = body.rotationPointY - 2.0F - RANDOM.nextFloat() * 16.0F;
            float z = body.rotationPointZ + (RANDOM.nextFloat() - 0.5F) * 8.0F;
            for (int seg = 0; seg < 6; seg++) {
                float nx = x + (RANDOM.nextFloat() - 0.5F) * 5.0F;
                // Subtracting (r - 0.3) × 4 moves each step between 2.8 toward -y and 1.2 toward
                // +y, so bolts tend toward -y, the side where the head pivot sits.
                float ny = y - (RANDOM.nextFloat() - 0.3F) * 4.0F;
                float nz = z + (RANDOM.nextFloat() - 0.5F) * 4.0F;
                // Alpha falls per segment from e at seg 0 to e/6 at seg 5, and both ends of a
                // segment share it.
                float fade = (1.0F - seg / 6.0F) * e;
                buffer.pos(x, y, z).color(0.8F, 0.75F, 1.0F, fade).endVertex();
                buffer.pos(nx, ny, nz).color(0.8F, 0.75F, 1.0F, fade).endVertex();
                x = nx;
                y = ny;
                z = nz;
            }
        }
        // The line width is raised only for this draw and set back to 1.0 after it.
        tesselator.draw();
        LegacyGL.glLineWidth(1.0F);
    }

    /**
     * Emits a triangle fan: the centre at alpha a, then 25 rim points for i = 0..24, where i = 24
     * repeats angle 2π to close the ring. Rim alpha is 0, so the disc fades outward, and it lies
     * in the plane of constant z.
     */
    private static void disc(float x, float y, float z, float radius,
                             float r, float g, float b, float a) {
        LegacyTessellator tesselator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tesselator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(x, y, z).color(r, g, b, a).endVertex();
        for (int i = 0; i <= 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0;
            buffer.pos(x + Math.cos(angle) * radius, y + Math.sin(angle) * radius, z)
                    .color(r, g, b, 0.0F).endVertex();
        }
        tesselator.draw();
    }
}
