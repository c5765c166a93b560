/*
 * Poses the Adam Warlock entity's jointed client model for rendering. The constructor builds a
 * tree of boxes under root, with a chained four-segment cape hanging from the chest. Each frame,
 * setRotationAngles asks animate for one state's pose, written into a fixed array of joint values
 * indexed by the constants below. It then blends that pose from the entity's poseFrom, adds hurt
 * recoil and head look to a copy, and apply writes the result onto the parts. setLivingAnimations
 * must run first, because partial is read by both setRotationAngles and apply.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityAdamWarlock;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelAdamWarlock extends LegacyModel {
    // Indices into the pose array
    static final int LEAN = 0, TWIST = 1, TILT = 2, DROP = 3;
    static final int WAIST_X = 4, WAIST_Y = 5, CHEST_X = 6, CHEST_Y = 7, CHEST_Z = 8;
    static final int HEAD_X = 9, HEAD_Y = 10, HEAD_Z = 11;
    static final int RA_X = 12, RA_Y = 13, RA_Z = 14, R_ELBOW = 15;
    static final int LA_X = 16, LA_Y = 17, LA_Z = 18, L_ELBOW = 19;
    static final int RL_X = 20, RL_Y = 21, RL_Z = 22, R_KNEE = 23;
    static final int LL_X = 24, LL_Y = 25, LL_Z = 26, L_KNEE = 27;
    /**
     * LOOK scales how far the head follows the viewer's yaw and pitch: 0 ignores them, 1 follows
     * fully. N is the slot count, and every pose array here is sized N.
     */
    static final int LOOK = 28, N = 29;
    private static final float PI = (float) Math.PI;

    public final LegacyModelPart root, abdomen, chest;
    public final LegacyModelPart head, rArm, rFore, lArm, lFore, rLeg, rShin, lLeg, lShin;
    /**
     * Four segments, each made a child of the one before it in the constructor.
     */
    public final LegacyModelPart[] cape = new LegacyModelPart[4];

    /**
     * Scratch array reused every frame. It is zeroed before each state fills it.
     */
    private final float[] pose = new float[N];
    /**
     * Set by setLivingAnimations and read by setRotationAngles and apply to interpolate between
     * ticks.
     */
    private float partial;

    /**
     * Box offsets are relative to each part's own rotation point, which is relative to its parent.
     * The root pivot sits at y 12, and apply later adds DROP to it.
     */
    public ModelAdamWarlock() {
        textureWidth = 128;
        textureHeight = 128;

        root = new LegacyModelPart(this);
        root.setRotationPoint(0.0F, 12.0F, 0.0F);

        abdomen = box(root, 28, 16, -4F, -5F, -2F, 8, 5, 4);
        LegacyModelPart belt = box(abdomen, 52, 16, -4.5F, -1.5F, -2.5F, 9, 2, 5);
        box(belt, 80, 16, -1F, -1.8F, -3.1F, 2, 2, 1);

        chest = box(abdomen, 0, 16, -4.5F, -7F, -2.5F, 9, 7, 5);
        // Pivot y -5 is the top face of the abdomen box, which spans y -5 to 0, so the chest bends
        // at the waist seam.
        chest.setRotationPoint(0.0F, -5.0F, 0.0F);
        LegacyModelPart collar = box(chest, 90, 10, -5F, -4F, 0F, 10, 5, 1);
        collar.setRotationPoint(0.0F, -6.5F, 1.8F);
        collar.rotateAngleX = -0.38F;

        head = box(chest, 0, 0, -4F, -8F, -4F, 8, 8, 8);
        // Pivot -7 is the top of the chest box, which spans -7 to 0, so the head turns at the
        // neck.
        head.setRotationPoint(0.0F, -7.0F, -0.2F);
        box(head, 32, 0, -4.5F, -9F, -4.5F, 9, 2, 9);
        LegacyModelPart quiff = box(head, 68, 0, -4F, -1.8F, -4.3F, 8, 3, 4);
        quiff.setRotationPoint(0.0F, -8.5F, -0.4F);
        quiff.rotateAngleX = -0.2F;
        box(head, 68, 7, -4.5F, -8.8F, 3.0F, 9, 5, 2);
        box(head, 90, 0, -4.6F, -8.4F, -2F, 1, 4, 6);
        box(head, 104, 0, 3.6F, -8.4F, -2F, 1, 4, 6);
        box(head, 118, 0, -0.5F, -6F, -4.45F, 1, 1, 1);

        rArm = box(chest, 0, 32, -3F, -1.5F, -2F, 4, 6, 4);
        rArm.setRotationPoint(-5.5F, -5.5F, 0.0F);
        LegacyModelPart rPad = box(rArm, 0, 44, -3.6F, -2.7F, -3F, 6, 3, 6);
        rPad.rotateAngleZ = 0.18F;
        rFore = box(rArm, 32, 32, -2F, 0.0F, -2F, 4, 7, 4);
        // The upper arm box spans y -1.5 to 4.5, so the forearm hinges at its bottom edge.
        rFore.setRotationPoint(-1.0F, 4.5F, 0.0F);
        box(rFore, 64, 32, -2.5F, 0.4F, -2.5F, 5, 4, 5);

        lArm = box(chest, 16, 32, -1F, -1.5F, -2F, 4, 6, 4);
        lArm.setRotationPoint(5.5F, -5.5F, 0.0F);
        LegacyModelPart lPad = box(lArm, 24, 44, -2.4F, -2.7F, -3F, 6, 3, 6);
        lPad.rotateAngleZ = -0.18F;
        lFore = box(lArm, 48, 32, -2F, 0.0F, -2F, 4, 7, 4);
        lFore.setRotationPoint(1.0F, 4.5F, 0.0F);
        box(lFore, 84, 32, -2.5F, 0.4F, -2.5F, 5, 4, 5);

        // Legs hang from root rather than the abdomen, so waist and chest angles never move them.
        rLeg = box(root, 48, 44, -2F, 0.0F, -2F, 4, 6, 4);
        rLeg.setRotationPoint(-2.0F, 0.0F, 0.0F);
        rShin = box(rLeg, 80, 44, -2F, 0.0F, -2F, 4, 6, 4);
        // Shin pivot 6 is the bottom of the thigh box, which spans 0 to 6.
        rShin.setRotationPoint(0.0F, 6.0F, 0.0F);
        box(rShin, 0, 56, -2.5F, 2.0F, -2.9F, 5, 4, 5);
        box(rShin, 28, 66, -2F, -1.2F, -2.6F, 4, 3, 1);

        lLeg = box(root, 64, 44, -2F, 0.0F, -2F, 4, 6, 4);
        lLeg.setRotationPoint(2.0F, 0.0F, 0.0F);
        lShin = box(lLeg, 96, 44, -2F, 0.0F, -2F, 4, 6, 4);
        lShin.setRotationPoint(0.0F, 6.0F, 0.0F);
        box(lShin, 20, 56, -2.5F, 2.0F, -2.9F, 5, 4, 5);
        box(lShin, 38, 66, -2F, -1.2F, -2.6F, 4, 3, 1);

        // Cape segments are chained, each hanging from the previous one
        int[][] uvs = {{40, 56},{62, 56},{86, 56},{0, 66}};
        // The first segment hangs from the chest's back at (0, -6.6, 2.5). Each later one pivots
        // at y 6, the bottom of the previous 6-high box. Widths grow 10, 11, 12, 13, and x =
        // -width / 2 centres each one; width 11 starts at -5.5.
        LegacyModelPart skirt = chest;
        for (int i = 0; i < cape.length; i++) {
            int width = 10 + i;
            cape[i] = box(skirt, uvs[i][0], uvs[i][1], -width / 2.0F, 0.0F, 0.0F, width, 6, 1);
            cape[i].setRotationPoint(0.0F, i == 0 ? -6.6F : 6.0F, i == 0 ? 2.5F : 0.0F);
            skirt = cape[i];
        }
    }

    /**
     * Every box in the model goes through this helper. It creates a part at texture offset (u, v),
     * adds a w×h×d box at (x, y, z), and attaches the part to parent.
     */
    private LegacyModelPart box(LegacyModelPart parent, int u, int v, float x, float y, float z,
                                int w, int h, int d) {
        LegacyModelPart part = new LegacyModelPart(this, u, v);
        part.addBox(x, y, z, w, h, d);
        parent.addChild(part);
        return part;
    }

    /**
     * Only records the partial tick for later use; no angles are set here.
     */
    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                    float partialTicks) {
        partial = partialTicks;
    }

    /**
     * Recomputes every angle from the entity before drawing the tree from root.
     */
    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        root.render(scale);
    }

    /**
     * Draws with whatever angles the last setRotationAngles call left, without recomputing them.
     */
    public void renderPose(float scale) {
        root.render(scale);
    }

    /**
     * Applies the same parent chain as the tree, root through abdomen, chest, arm and forearm, in
     * that order. It then moves 7.2 units down, just past the 7-high forearm box, so later drawing
     * lands at the hand.
     */
    public void toFist(boolean right, float scale) {
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
        (right ? rArm : lArm).postRender(scale);
        (right ? rFore : lFore).postRender(scale);
        LegacyGL.translate(0.0F, 7.2F * scale, 0.0F);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
        // Any other entity returns at once and leaves the parts posed as they were.
        if (!(entity instanceof EntityAdamWarlock warlock)) return;
        // t is the state's clientStateTicks plus the frame fraction, so state timelines run
        // smoothly between ticks. headPitch arrives in degrees and is converted to radians.
        float t = warlock.clientStateTicks + partial;
        float pitchRad = headPitch * (float) (Math.PI / 180.0);

        // Each state writes only some slots, so the rest must start at zero.
        Arrays.fill(pose, 0.0F);
        // The portrait case shows a DOWNED warlock in the HOVER pose, skips blending and leaves
        // poseLast untouched.
        boolean portrait = RenderAdamWarlock.portrait
                && warlock.getState() == EntityAdamWarlock.State.DOWNED;
        animate(warlock, portrait ? EntityAdamWarlock.State.HOVER : warlock.getState(),
                t, ageInTicks, pitchRad, pose);

        // Blend from the previous state's last pose into the new one
        float blend = portrait ? 1.0F : smooth(t / blendTicks(warlock.getState()));
        // The blend length comes from the current state. For HOVER (9 ticks) at t = 4.5,
        // smooth(0.5) = 0.5, so every slot lies halfway between poseFrom and the new pose. From t
        // = 9 on, blend is 1 and the loop is skipped.
        if (blend < 1.0F) {
            for (int i = 0; i < N; i++) pose[i] = warlock.poseFrom[i]
                    + (pose[i] - warlock.poseFrom[i]) * blend;
        }
        // poseLast receives the blended pose before the hurt and look offsets below, which go onto
        // a clone so they never reach pose or poseLast.
        if (!portrait) System.arraycopy(pose, 0, warlock.poseLast, 0, N);

        float[] p = pose.clone();
        // With f_20916_ = 5 and partial 0, hurt = 0.5, squared to 0.25, so the chest pitches by
        // -0.075 and the head by -0.1.
        float hurt = warlock.f_20916_ > 0 ? (warlock.f_20916_ - partial) / 10.0F : 0.0F;
        if (hurt > 0.0F) {
            hurt *= hurt;
            p[CHEST_X] -= 0.30F * hurt;
            p[HEAD_X] -= 0.40F * hurt;
            p[WAIST_X] -= 0.12F * hurt;
            p[RA_Z] += 0.25F * hurt;
            p[LA_Z] -= 0.25F * hurt;
        }
        // Yaw is converted from degrees and, like pitch, scaled by LOOK, so states with LOOK 0
        // keep the head fixed.
        p[HEAD_Y] += netHeadYaw * (float) (Math.PI / 180.0) * p[LOOK];
        p[HEAD_X] += pitchRad * p[LOOK];
        apply(p, warlock);
    }

    /**
     * Head pitch and yaw pass through Mth.m_14036_ with the bounds -1.4 to 1.1 and -1.2 to 1.2.
     * Elbows take only values ≤ 0 and knees only values ≥ 0, so a pose never bends them the other
     * way.
     */
    private void apply(float[] p, EntityAdamWarlock warlock) {
        root.rotationPointY = 12.0F + p[DROP];
        root.rotateAngleX = p[LEAN];
        root.rotateAngleY = p[TWIST];
        root.rotateAngleZ = p[TILT];
        abdomen.rotateAngleX = p[WAIST_X];
        abdomen.rotateAngleY = p[WAIST_Y];
        chest.rotateAngleX = p[CHEST_X];
        chest.rotateAngleY = p[CHEST_Y];
        chest.rotateAngleZ = p[CHEST_Z];
        head.rotateAngleX = Mth.m_14036_(p[HEAD_X], -1.4F, 1.1F);
        head.rotateAngleY = Mth.m_14036_(p[HEAD_Y], -1.2F, 1.2F);
        head.rotateAngleZ = p[HEAD_Z];
        rArm.rotateAngleX = p[RA_X];
        rArm.rotateAngleY = p[RA_Y];
        rArm.rotateAngleZ = p[RA_Z];
        rFore.rotateAngleX = Math.min(0.0F, p[R_ELBOW]);
        lArm.rotateAngleX = p[LA_X];
        lArm.rotateAngleY = p[LA_Y];
        lArm.rotateAngleZ = p[LA_Z];
        lFore.rotateAngleX = Math.min(0.0F, p[L_ELBOW]);
        rLeg.rotateAngleX = p[RL_X];
        rLeg.rotateAngleY = p[RL_Y];
        rLeg.rotateAngleZ = p[RL_Z];
        rShin.rotateAngleX = Math.max(0.0F, p[R_KNEE]);
        lLeg.rotateAngleX = p[LL_X];
        lLeg.rotateAngleY = p[LL_Y];
        lLeg.rotateAngleZ = p[LL_Z];
        lShin.rotateAngleX = Math.max(0.0F, p[L_KNEE]);
        // Cape angles are absolute, so each segment is rotated relative to its parent
        float prev = 0.0F;
        for (int i = 0; i < cape.length; i++) {
            // Each cape angle is interpolated between prevCape and cape by partial. If the
            // absolute angles are 0.2 and 0.5, the second segment gets 0.3 relative to its parent.
            // Only the first segment takes sway, at half strength.
            float angle = warlock.prevCape[i] + (warlock.cape[i] - warlock.prevCape[i]) * partial;
            cape[i].rotateAngleX = angle - prev;
            cape[i].rotateAngleZ = i == 0 ? (warlock.prevCapeSway
                    + (warlock.capeSway - warlock.prevCapeSway) * partial) * 0.5F : 0.0F;
            prev = angle;
        }
        // The top segment turns back by 60% of the waist and chest pitch, so the cape does not
        // follow the torso's bend fully.
        cape[0].rotateAngleX -= p[WAIST_X] * 0.6F + p[CHEST_X] * 0.6F;
    }

    /**
     * States without a case blend over 6 ticks.
     */
    private static float blendTicks(EntityAdamWarlock.State from) {
        return switch (from) {
            case DOWNED -> 2.0F;
            case STAGGER, EMERGE, FLYBY -> 2.5F;
            case SLAM -> 1.5F;
            case COMBO, DIVE -> 3.0F;
            case FLARE, HELD, WINDUP -> 4.0F;
            case HOVER -> 9.0F;
            default -> 6.0F;
        };
    }

    /**
     * Dispatches to one state's timeline, which writes into p. A state with no case leaves p as
     * passed in, all zeros from setRotationAngles.
     */
    static void animate(EntityAdamWarlock warlock, EntityAdamWarlock.State state, float t, float age,
                        float pitch, float[] p) {
        switch (state) {
            case HOVER -> hover(p, age, warlock.isEvolved());
            case FLYBY -> flyby(p, age);
            case ARRIVE -> arrive(p, t, age);
            case TAUNT -> taunt(p, t, age, pitch);
            case WINDUP -> windup(p, t, age, warlock);
            case RISE -> rise(p, t, age);
            case TURN -> turn(p, t, age);
            case DIVE -> dive(p, age);
            case COMBO -> combo(p, t, age);
            case VOLLEY -> volley(p, t, age, pitch, warlock.volleyBolts());
            case FLARE -> flare(p, t, age);
            case BEAM -> beam(p, t, age, pitch);
            case SLAM -> slam(p, t, age);
            case STAGGER -> stagger(p, t, age);
            case DOWNED -> downed(p, t, age);
            case RETREAT -> retreat(p, t, age);
            case CARRY -> carry(p, age);
            case STAND -> stand(p, age);
            case WALK -> walk(p, age);
            case KNEEL -> kneel(p, t, age);
            case CAUGHT -> caught(p, t, age);
            case HELD -> held(p, t, age);
            case COCOON -> cocoon(p, t, age);
            case EMERGE -> emerge(p, t, age);
        }
    }

    /**
     * bob drives both DROP and the right arm, so they rise and fall together. evolved widens both
     * arms' outward z angle by 0.1.
     */
    private static void hover(float[] p, float age, boolean evolved) {
        float bob = Mth.m_14031_(age * 0.1F);
        p[DROP] = bob * 0.6F;
        p[CHEST_X] = -0.06F + Mth.m_14031_(age * 0.1F + 0.6F) * 0.03F;
        p[HEAD_X] = -0.06F;
        p[RA_X] = -0.12F + bob * 0.035F;
        p[RA_Y] = 0.05F;
        p[RA_Z] = evolved ? 0.30F : 0.20F;
        p[R_ELBOW] = -0.38F;
        p[LA_X] = -0.04F + Mth.m_14031_(age * 0.1F + 1.0F) * 0.035F;
        p[LA_Z] = evolved ? -0.28F : -0.18F;
        p[L_ELBOW] = -0.26F;
        p[RL_X] = -0.34F + Mth.m_14031_(age * 0.08F) * 0.05F;
        p[R_KNEE] = 0.60F;
        p[RL_Z] = 0.04F;
        p[LL_X] = 0.12F + Mth.m_14031_(age * 0.08F + 1.4F) * 0.05F;
        p[L_KNEE] = 0.26F;
        p[LL_Z] = -0.05F;
        p[LOOK] = 1.0F;
    }

    /**
     * buffet adds to the right arm and left leg and subtracts from the left arm, so the limbs
     * jitter against each other.
     */
    private static void flyby(float[] p, float age) {
        float buffet = Mth.m_14031_(age * 1.7F) * 0.03F;
        p[RA_X] = -2.95F + buffet;
        p[RA_Z] = 0.10F;
        p[R_ELBOW] = -0.04F;
        p[LA_X] = 0.32F - buffet;
        p[LA_Z] = -0.14F;
        p[L_ELBOW] = -0.22F;
        p[CHEST_Y] = -0.20F;
        p[HEAD_X] = -1.00F;
        p[RL_X] = 0.06F;
        p[R_KNEE] = 0.10F;
        p[RL_Z] = 0.02F;
        p[LL_X] = 0.16F + buffet;
        p[L_KNEE] = 0.55F;
        p[LL_Z] = -0.03F;
    }

    /**
     * For the first 14 ticks this is flyby. Afterwards it mixes a fully braked turn pose (t = 10
     * gives k = 1) into a hover rest pose from t = 20 over 14 ticks. jolt is 1 at t = 14 (DROP +3,
     * waist +0.3) and reaches 0 at t = 20.
     */
    private static void arrive(float[] p, float t, float age) {
        if (t < 14.0F) {
            flyby(p, age);
            return;
        }
        float[] brake = new float[N];
        turn(brake, 10.0F, age);
        float[] rest = new float[N];
        hover(rest, age, false);
        rest[HEAD_X] = -0.18F;
        rest[HEAD_Z] = 0.08F;
        mix(p, brake, rest, smooth((t - 14.0F - 6.0F) / 14.0F));
        float jolt = 1.0F - clamp((t - 14.0F) / 6.0F);
        p[DROP] += 3.0F * jolt * jolt;
        p[WAIST_X] += 0.30F * jolt;
        p[LOOK] = smooth((t - 20.0F) / 10.0F);
    }

    /**
     * fold ramps in over ticks 0–10 and releases over 34–40, with a head roll between ticks 18 and
     * 30. point then overshoots in over 36–41 and releases over 50–56, aiming the right arm at
     * -1.5 plus the view pitch.
     */
    private static void taunt(float[] p, float t, float age, float pitch) {
        hover(p, age, false);
        float fold = smooth(t / 10.0F) * (1.0F - smooth((t - 34.0F) / 6.0F));
        set(p, RA_X, -0.40F, fold);
        set(p, RA_Y, -0.90F, fold);
        set(p, RA_Z, 0.0F, fold);
        set(p, R_ELBOW, -1.25F, fold);
        set(p, LA_X, -0.50F, fold);
        set(p, LA_Y, 0.85F, fold);
        set(p, LA_Z, 0.0F, fold);
        set(p, L_ELBOW, -1.15F, fold);
        set(p, HEAD_X, -0.22F, fold);
        p[CHEST_X] -= 0.06F * fold;
        float roll = clamp((t - 18.0F) / 12.0F);
        p[HEAD_Z] = (0.12F + Mth.m_14031_(roll * PI * 2.0F) * 0.22F * Mth.m_14031_(roll * PI)) * fold;

        float point = outBack(clamp((t - 36.0F) / 5.0F))
                * (1.0F - smooth((t - 50.0F) / 6.0F));
        set(p, RA_X, -1.50F + pitch, point);
        set(p, RA_Y, -0.12F, point);
        set(p, RA_Z, 0.0F, point);
        set(p, R_ELBOW, -0.04F, point);
        set(p, LA_X, 0.08F, point);
        set(p, LA_Y, 0.0F, point);
        set(p, LA_Z, -0.20F, point);
        set(p, L_ELBOW, -0.35F, point);
        p[CHEST_Y] -= 0.22F * point;
        p[HEAD_X] += 0.08F * point;
        p[LOOK] = 1.0F;
    }

    /**
     * The coil length is 9 ticks after TURN, 11 when evolved and 16 otherwise. The coil completes
     * at 55% of that, 8.8 ticks for 16. rear runs from 70% to 100% (ticks 11.2–16), and the hover
     * bob in DROP fades as coil grows.
     */
    private static void windup(float[] p, float t, float age, EntityAdamWarlock warlock) {
        hover(p, age, warlock.isEvolved());
        float length = warlock.previousState == EntityAdamWarlock.State.TURN ? 9.0F
                : warlock.isEvolved() ? 11.0F : 16.0F;
        float coil = outCubic(clamp(t / (length * 0.55F)));
        float tremor = Mth.m_14031_(age * 2.7F) * 0.04F * coil;

        set(p, CHEST_Y, -0.50F, coil);
        set(p, WAIST_X, 0.22F, coil);
        set(p, RA_X, 0.55F + tremor, coil);
        set(p, RA_Z, 0.28F, coil);
        set(p, R_ELBOW, -2.05F, coil);
        set(p, LA_X, -1.35F - tremor, coil);
        set(p, LA_Y, 0.25F, coil);
        set(p, LA_Z, -0.10F, coil);
        set(p, L_ELBOW, -0.15F, coil);
        set(p, RL_X, -1.05F, coil);
        set(p, R_KNEE, 1.65F, coil);
        set(p, LL_X, -0.45F, coil);
        set(p, L_KNEE, 1.25F, coil);
        set(p, HEAD_X, 0.12F, coil);
        p[CHEST_Y] += tremor;

        float rear = smooth((t - length * 0.7F) / (length * 0.3F));
        p[LEAN] = -0.22F * rear;
        p[DROP] = p[DROP] * (1.0F - coil) - 1.2F * rear;
        p[LOOK] = 0.8F;
    }

    /**
     * k completes over 10 ticks, and the buffet amplitude shrinks as k approaches 1.
     */
    private static void turn(float[] p, float t, float age) {
        float k = smooth(t / 10.0F);
        float buffet = Mth.m_14031_(age * 1.3F) * 0.04F * (1.0F - k);
        p[RA_X] = -0.50F + buffet;
        p[RA_Z] = 0.6F + 0.5F * k;
        p[R_ELBOW] = -0.40F;
        p[LA_X] = -0.45F - buffet;
        p[LA_Z] = -0.6F - 0.5F * k;
        p[L_ELBOW] = -0.45F;
        p[RL_X] = -0.75F * k;
        p[R_KNEE] = 0.3F + 0.6F * k;
        p[LL_X] = -0.35F * k + 0.15F;
        p[L_KNEE] = 0.4F + 0.25F * k;
        p[CHEST_X] = -0.16F;
        p[LOOK] = smooth((t - 4.0F) / 10.0F);
    }

    /**
     * One timeline of strikes: a jab contacts at t = 6 and a cross at 12, then a dip from 15 and
     * an uppercut from 18. After 27.5, both arms rise from 27 and slam down from 30.5 over 2
     * ticks, easing out over 37–44.
     */
    private static void combo(float[] p, float t, float age) {
        p[DROP] = Mth.m_14031_(age * 0.2F) * 0.3F;
        p[HEAD_X] = 0.10F;
        p[RA_X] = -1.15F;
        p[RA_Y] = -0.45F;
        p[RA_Z] = 0.25F;
        p[R_ELBOW] = -1.95F;
        p[LA_X] = -1.25F;
        p[LA_Y] = 0.45F;
        p[LA_Z] = -0.25F;
        p[L_ELBOW] = -1.90F;
        p[RL_X] = -0.45F;
        p[R_KNEE] = 0.6F;
        p[LL_X] = 0.30F;
        p[L_KNEE] = 0.50F;
        p[WAIST_X] = 0.12F;
        p[LOOK] = 0.9F;

        p[LEAN] = 0.25F * (1.0F - smooth((t - 2.0F) / 4.0F));

        float jab = strike(t, 4.0F, 6.0F, 9.0F);
        set(p, LA_X, -1.62F, jab);
        set(p, LA_Y, 0.08F, jab);
        set(p, L_ELBOW, -0.02F, jab);
        p[CHEST_Y] += 0.42F * jab;
        p[WAIST_Y] += 0.12F * jab;

        float cross = strike(t, 10.0F, 12.0F, 15.0F);
        set(p, RA_X, -1.62F, cross);
        set(p, RA_Y, -0.08F, cross);
        set(p, R_ELBOW, -0.02F, cross);
        p[CHEST_Y] -= 0.55F * cross;
        p[WAIST_Y] -= 0.20F * cross;
        p[LEAN] += 0.12F * cross;
        p[LL_X] += 0.25F * cross;

        float dip = smooth((t - 15.0F) / 3.0F) * (1.0F - smooth((t - 18.5F) / 2.0F));
        p[DROP] += 2.5F * dip;
        set(p, RA_X, 0.35F, dip);
        set(p, RA_Y, -0.10F, dip);
        set(p, R_ELBOW, -1.65F, dip);
        p[WAIST_X] += 0.25F * dip;
        p[R_KNEE] += 0.50F * dip;
        p[CHEST_Y] -= 0.25F * dip;

        float upper = outBack(clamp((t - 18.0F) / 3.0F)) * (1.0F - smooth((t - 24.0F) / 3.0F));
        set(p, RA_X, -2.75F, upper);
        set(p, RA_Y, -0.20F, upper);
        set(p, R_ELBOW, -0.55F, upper);
        p[CHEST_Y] -= 0.35F * upper;
        p[CHEST_X] -= 0.20F * upper;
        p[LEAN] -= 0.25F * upper;
        p[DROP] -= 2.0F * upper;
        p[LL_X] += 0.40F * upper;
        p[HEAD_X] -= 0.35F * upper;

        if (t > 27.5F) {
            float raise = smooth((t - 27.0F) / 3.0F);
            float slam = outCubic(clamp((t - 30.5F) / 2.0F));
            float ease = 1.0F - smooth((t - 37.0F) / 7.0F);
            float up = raise * (1.0F - slam);
            float down = slam * ease;
            set(p, RA_X, -2.90F, up);
            set(p, RA_Y, -0.55F, up);
            set(p, RA_Z, 0.10F, up);
            set(p, R_ELBOW, -0.50F, up);
            set(p, LA_X, -2.90F, up);
            set(p, LA_Y, 0.55F, up);
            set(p, LA_Z, -0.10F, up);
            set(p, L_ELBOW, -0.50F, up);
            set(p, RL_X, -0.90F, up);
            set(p, R_KNEE, 1.30F, up);
            set(p, LL_X, -0.60F, up);
            set(p, L_KNEE, 1.40F, up);
            p[LEAN] -= 0.35F * up;
            p[HEAD_X] += 0.35F * up;
            set(p, RA_X, -0.95F, down);
            set(p, RA_Y, -0.45F, down);
            set(p, R_ELBOW, -0.10F, down);
            set(p, LA_X, -0.95F, down);
            set(p, LA_Y, 0.45F, down);
            set(p, L_ELBOW, -0.10F, down);
            set(p, RL_X, 0.35F, down);
            set(p, R_KNEE, 0.50F, down);
            set(p, LL_X, 0.25F, down);
            set(p, L_KNEE, 0.70F, down);
            p[LEAN] += 0.30F * down;
            p[WAIST_X] += 0.25F * down;
            p[HEAD_X] += 0.12F * down;
            p[LOOK] = 0.5F;
        }
    }

    /**
     * The arms gather over ticks 0–8 and release over 11–14 while firing ramps in. Firing ends 4
     * ticks after the last bolt slot (14 + bolts × 7) and fades over 8 ticks.
     */
    private static void volley(float[] p, float t, float age, float pitch, int bolts) {
        hover(p, age, true);
        float gather = smooth(t / 8.0F) * (1.0F - smooth((t - 14.0F + 3.0F) / 3.0F));
        set(p, RA_X, 0.45F, gather);
        set(p, RA_Z, 0.4F, gather);
        set(p, R_ELBOW, -0.70F, gather);
        set(p, LA_X, 0.45F, gather);
        set(p, LA_Z, -0.4F, gather);
        set(p, L_ELBOW, -0.70F, gather);
        p[CHEST_X] -= 0.15F * gather;

        float firing = smooth((t - 14.0F + 3.0F) / 3.0F)
                * (1.0F - smooth((t - 14.0F - bolts * 7 - 4.0F) / 8.0F));
        if (firing <= 0.0F) return;

        set(p, RA_X, -0.75F, firing);
        set(p, RA_Z, 0.25F, firing);
        set(p, R_ELBOW, -1.50F, firing);
        set(p, LA_X, -0.75F, firing);
        set(p, LA_Z, -0.25F, firing);
        set(p, L_ELBOW, -1.50F, firing);

        // One bolt every 7 ticks, alternating arms
        float since = t - 14.0F;
        // k comes from since / 7 with the range 0 to bolts - 1 passed to Mth.m_14045_. Even k
        // fires the right arm, odd k the left.
        int k = Mth.m_14045_(Mth.m_14143_(since / 7.0F), 0, bolts - 1);
        float local = since - k * 7;
        // local is the time inside the current 7-tick slot. Thrust eases in over 1.5 ticks, holds
        // until 2, then relaxes by 80% over 5. At local = 1.5, smooth(-0.1) = 0, so thrust = 1.
        float thrust = (local < 0.0F ? 0.0F
                : local < 1.5F ? outCubic(local / 1.5F)
                : 1.0F - 0.8F * smooth((local - 2.0F) / 5.0F)) * firing;

        boolean right = k % 2 == 0;
        set(p, right ? RA_X : LA_X, -1.57F + pitch, thrust);
        set(p, right ? RA_Y : LA_Y, right ? -0.15F : 0.15F, thrust);
        set(p, right ? RA_Z : LA_Z, 0.0F, thrust);
        set(p, right ? R_ELBOW : L_ELBOW, -0.03F, thrust);
        p[CHEST_Y] += (right ? -0.35F : 0.35F) * thrust;
        p[LEAN] -= 0.07F * (local < 3.0F && local >= 0.0F ? 1.0F - local / 3.0F : 0.0F) * firing;
        p[LOOK] = 1.0F;
    }

    /**
     * The charge lasts 26 ticks and the beam ends at 66. Cupped hands release over 26–29 as fire
     * overshoots in. The leg brace holds until 66 and lets go over 10 ticks. LOOK drops to 0.5
     * while cupping or firing.
     */
    private static void beam(float[] p, float t, float age, float pitch) {
        hover(p, age, false);
        int charge = 26, end = charge + 40;
        float cup = smooth(t / 10.0F) * (1.0F - smooth((t - charge) / 3.0F));
        float tremor = Mth.m_14031_(age * 3.1F) * 0.045F * clamp(t / charge);
        set(p, RA_X, -1.00F + tremor, cup);
        set(p, RA_Y, -0.75F, cup);
        set(p, RA_Z, 0.0F, cup);
        set(p, R_ELBOW, -1.20F, cup);
        set(p, LA_X, -1.00F - tremor, cup);
        set(p, LA_Y, 0.75F, cup);
        set(p, LA_Z, 0.0F, cup);
        set(p, L_ELBOW, -1.20F, cup);
        set(p, LEAN, -0.12F, cup);
        set(p, WAIST_X, 0.15F, cup);
        set(p, HEAD_X, 0.18F, cup);

        float brace = smooth(t / 10.0F) * (1.0F - smooth((t - end) / 10.0F));
        set(p, RL_X, -0.55F, brace);
        set(p, R_KNEE, 0.75F, brace);
        set(p, RL_Z, 0.16F, brace);
        set(p, LL_X, 0.35F, brace);
        set(p, L_KNEE, 0.45F, brace);
        set(p, LL_Z, -0.16F, brace);

        float fire = outBack(clamp((t - charge) / 3.0F))
                * (1.0F - smooth((t - end) / 6.0F));
        float shake = Mth.m_14031_(age * 3.3F) * 0.05F;
        set(p, RA_X, -1.57F + pitch + shake, fire);
        set(p, RA_Y, -0.30F, fire);
        set(p, R_ELBOW, -0.05F, fire);
        set(p, LA_X, -1.57F + pitch - shake, fire);
        set(p, LA_Y, 0.30F, fire);
        set(p, L_ELBOW, -0.05F, fire);
        set(p, LEAN, 0.10F, fire);
        set(p, CHEST_X, -0.10F, fire);

        float spent = smooth((t - end) / 6.0F);
        p[CHEST_X] += Mth.m_14031_(age * 0.5F) * 0.07F * spent;
        p[HEAD_X] += 0.20F * spent;
        p[LOOK] = 1.0F - 0.5F * Math.max(cup, fire);
    }

    /**
     * apex ramps in over ticks 16–20 and tuck begins at 22 over 5 ticks. Spread limbs exist only
     * between them, since spread = apex × (1 - tuck).
     */
    private static void rise(float[] p, float t, float age) {
        flyby(p, age);
        p[HEAD_X] = -0.55F;
        float apex = smooth((t - 16.0F) / 4.0F);
        float tuck = smooth((t - 28.0F + 6.0F) / 5.0F);
        float spread = apex * (1.0F - tuck);
        set(p, RA_X, -0.35F, spread);
        set(p, RA_Z, 1.2F, spread);
        set(p, LA_X, -0.35F, spread);
        set(p, LA_Z, -1.2F, spread);
        set(p, L_ELBOW, -0.30F, spread);
        set(p, RL_X, -0.20F, spread);
        set(p, R_KNEE, 0.40F, spread);
        set(p, HEAD_X, 0.75F, apex);
        set(p, LEAN, 0.30F, apex);

        set(p, RA_X, -2.90F, tuck);
        set(p, RA_Z, 0.0F, tuck);
        set(p, RA_Y, -0.15F, tuck);
        set(p, LA_X, -2.90F, tuck);
        set(p, LA_Z, 0.0F, tuck);
        set(p, LA_Y, 0.15F, tuck);
        set(p, R_KNEE, 0.90F, tuck);
        set(p, L_KNEE, 1.10F, tuck);
        set(p, LEAN, 0.60F, tuck);
    }

    private static void dive(float[] p, float age) {
        flyby(p, age);
        // Copying the right arm's raised angle makes both arms reach forward together.
        p[LA_X] = p[RA_X];
        p[RA_Y] = -0.16F;
        p[LA_Z] = -0.10F;
        p[LA_Y] = 0.16F;
        p[L_ELBOW] = -0.04F;
        p[CHEST_Y] = 0.0F;
        p[L_KNEE] = 0.30F;
    }

    /**
     * squash takes DROP from 6.9 at t = 0 to 5.3 at t = 4; at t = 2, squash = 0.5 gives 5.7. The
     * head lifts over ticks 10–16, and from 18 over 8 ticks DROP and the waist bend shrink by up
     * to 60%.
     */
    private static void slam(float[] p, float t, float age) {
        float squash = 1.0F - clamp(t / 4.0F);
        p[DROP] = 5.3F + 1.6F * squash * squash;
        p[WAIST_X] = 0.68F + 0.15F * squash;
        p[CHEST_X] = 0.05F;
        p[LL_X] = -1.45F;
        p[L_KNEE] = 1.50F;
        p[LL_Z] = -0.12F;
        p[RL_X] = -0.15F;
        p[R_KNEE] = 1.60F;
        p[RL_Z] = 0.08F;
        p[RA_X] = -0.50F;
        p[RA_Z] = 0.12F;
        p[R_ELBOW] = -0.10F;
        p[LA_X] = 0.95F;
        p[LA_Z] = -0.40F;
        p[L_ELBOW] = -0.30F;

        float up = smooth((t - 10.0F) / 6.0F);
        p[HEAD_X] = 0.45F - 1.05F * up + Mth.m_14031_(age * 0.3F) * 0.02F;
        p[LOOK] = 0.35F * up;

        float rise = smooth((t - 26.0F + 8.0F) / 8.0F);
        p[DROP] *= 1.0F - rise * 0.6F;
        p[WAIST_X] *= 1.0F - rise * 0.6F;
    }

    private static void cocoon(float[] p, float t, float age) {
        // The spasm overshoots in over 4 ticks and fades over ticks 6–12, as the curl into a ball
        // runs from 6 to 24.
        float spasm = outBack(clamp(t / 4.0F)) * (1.0F - smooth((t - 6.0F) / 6.0F));
        p[RA_Z] = 1.3F * spasm;
        p[LA_Z] = -1.3F * spasm;
        p[RA_X] = -0.3F * spasm;
        p[LA_X] = -0.3F * spasm;
        p[HEAD_X] = -0.55F * spasm;
        p[CHEST_X] = -0.30F * spasm;

        float curl = smooth((t - 6.0F) / 18.0F);
        float breath = Mth.m_14031_(age * 0.12F) * 0.04F * curl;
        set(p, RL_X, -1.95F, curl);
        set(p, R_KNEE, 2.30F, curl);
        set(p, LL_X, -1.85F, curl);
        set(p, L_KNEE, 2.35F, curl);
        set(p, RA_X, -1.05F + breath, curl);
        set(p, RA_Y, -0.60F, curl);
        set(p, R_ELBOW, -1.35F, curl);
        set(p, LA_X, -1.05F - breath, curl);
        set(p, LA_Y, 0.60F, curl);
        set(p, L_ELBOW, -1.35F, curl);
        set(p, WAIST_X, 0.45F + breath, curl);
        set(p, HEAD_X, 0.70F, curl);
        p[DROP] = -3.0F * curl;
    }

    /**
     * burst overshoots in over 7 ticks and settle runs over 30–48. Since hold = burst × (1 -
     * settle), every spread term reaches 0 by t = 48 while the evolved hover pose is added in
     * full, so the state ends exactly in hover.
     */
    private static void emerge(float[] p, float t, float age) {
        float burst = outBack(clamp(t / 7.0F));
        float settle = smooth((t - 30.0F) / 18.0F);
        float hold = burst * (1.0F - settle);
        float tremor = Mth.m_14031_(age * 2.9F) * 0.03F * hold;
        p[RA_X] = -0.40F * hold;
        p[RA_Z] = 2.20F * hold + tremor;
        p[R_ELBOW] = -0.20F * hold;
        p[LA_X] = -0.40F * hold;
        p[LA_Z] = -2.20F * hold - tremor;
        p[L_ELBOW] = -0.20F * hold;
        p[HEAD_X] = -0.70F * hold;

        p[CHEST_X] = -0.35F * hold;
        p[LEAN] = -0.15F * hold;
        p[RL_Z] = 0.30F * hold;
        p[LL_Z] = -0.30F * hold;
        p[R_KNEE] = 0.15F * hold;
        p[L_KNEE] = 0.15F * hold;

        float[] after = new float[N];
        hover(after, age, true);
        for (int i = 0; i < N; i++) p[i] += after[i] * settle;
        p[LOOK] = settle;
    }

    private static void stagger(float[] p, float t, float age) {
        // hit peaks by t = 3 and fades over 6–16, while the dazed sway grows over 8–18.
        float hit = outCubic(clamp(t / 3.0F)) * (1.0F - smooth((t - 6.0F) / 10.0F));
        float dazed = smooth((t - 8.0F) / 10.0F);
        p[HEAD_X] = -0.75F * hit + (0.45F + Mth.m_14031_(age * 0.15F) * 0.05F) * dazed;
        p[HEAD_Z] = Mth.m_14031_(age * 0.11F) * 0.10F * dazed;
        p[CHEST_X] = -0.40F * hit + 0.20F * dazed;
        p[LEAN] = -0.40F * hit + 0.05F * dazed;
        p[RA_X] = -1.60F * hit + 0.10F * dazed;
        p[RA_Z] = 0.70F * hit + 0.12F * dazed;
        p[R_ELBOW] = -0.50F * hit - 0.20F * dazed;
        p[LA_X] = -1.30F * hit + 0.05F * dazed;
        p[LA_Z] = -0.80F * hit - 0.10F * dazed;
        p[L_ELBOW] = -0.50F * hit - 0.15F * dazed;
        p[RL_X] = -0.80F * hit - 0.10F * dazed;
        p[R_KNEE] = 0.80F * hit + 0.30F * dazed;
        p[LL_X] = -0.50F * hit + 0.05F * dazed;
        p[L_KNEE] = 0.80F * hit + 0.20F * dazed;
        p[DROP] = Mth.m_14031_(age * 0.09F) * 0.5F * dazed;
        p[LOOK] = 0.2F * dazed;
    }

    private static void retreat(float[] p, float t, float age) {
        // From tick 50 on, this is flyby with the head raised.
        if (t >= 50.0F) {
            flyby(p, age);
            p[HEAD_X] = -0.50F;
            return;
        }
        float heave = Mth.m_14031_(age * 0.35F);
        p[LA_X] = -0.55F;
        p[LA_Y] = 0.95F;
        p[L_ELBOW] = -1.50F;
        p[RA_X] = 0.05F;
        p[RA_Z] = 0.22F;
        p[R_ELBOW] = -0.45F;
        p[WAIST_X] = 0.28F;
        p[CHEST_X] = heave * 0.07F;
        p[HEAD_X] = -0.12F;
        p[RL_X] = -0.50F;
        p[R_KNEE] = 0.90F;
        p[LL_X] = 0.10F;
        p[L_KNEE] = 0.40F;
        p[DROP] = heave * 0.4F;
        p[LOOK] = 1.0F;
    }

    private static void carry(float[] p, float age) {
        float breath = Mth.m_14031_(age * 0.12F);
        p[LEAN] = 0.32F;
        p[WAIST_X] = 0.30F;
        p[DROP] = breath * 0.3F;
        p[RA_X] = -0.55F + breath * 0.03F;
        p[RA_Y] = -0.10F;
        p[RA_Z] = 0.18F;
        p[R_ELBOW] = -0.30F;
        p[LA_X] = -0.55F - breath * 0.03F;
        p[LA_Y] = 0.10F;
        p[LA_Z] = -0.18F;
        p[L_ELBOW] = -0.30F;
        p[HEAD_X] = 0.55F;
        p[RL_X] = 0.35F;
        p[R_KNEE] = 0.70F;
        p[LL_X] = 0.55F;
        p[L_KNEE] = 0.90F;
        p[LOOK] = 0.2F;
    }

    /**
     * The arm angles equal taunt's folded-arms targets.
     */
    private static void stand(float[] p, float age) {
        float breath = Mth.m_14031_(age * 0.08F);
        p[CHEST_X] = breath * 0.025F;
        p[RA_X] = -0.40F;
        p[RA_Y] = -0.90F;
        p[R_ELBOW] = -1.25F;
        p[LA_X] = -0.50F;
        p[LA_Y] = 0.85F;
        p[L_ELBOW] = -1.15F;
        p[HEAD_X] = 0.08F;
        p[TILT] = 0.03F;
        p[RL_Z] = 0.05F;
        p[LL_X] = -0.10F;
        p[L_KNEE] = 0.18F;
        p[LL_Z] = -0.04F;
        p[LOOK] = 1.0F;
    }

    /**
     * The legs swing in opposite phase, and each knee bends only on its half of the cycle. Because
     * DROP uses the absolute cosine, the body dips twice per stride.
     */
    private static void walk(float[] p, float age) {
        float s = Mth.m_14031_(age * 0.42F);
        float c = Mth.m_14089_(age * 0.42F);
        p[RL_X] = s * 0.55F;
        p[LL_X] = -s * 0.55F;
        p[R_KNEE] = Math.max(0.0F, -c) * 0.7F + 0.05F;
        p[L_KNEE] = Math.max(0.0F, c) * 0.7F + 0.05F;
        p[RA_X] = -s * 0.32F;
        p[LA_X] = s * 0.32F;
        p[RA_Z] = 0.06F;
        p[LA_Z] = -0.06F;
        p[R_ELBOW] = -0.20F;
        p[L_ELBOW] = -0.20F;
        p[DROP] = Math.abs(c) * -0.35F;
        p[CHEST_Y] = s * 0.06F;
        p[HEAD_X] = 0.30F;
        p[LOOK] = 0.3F;
    }

    /**
     * The coil ramps in over 12 ticks and snaps out over 26–29. Shake grows from 0.03 to 0.09 by
     * tick 26 and falls to 30% after tick 50. The roar overshoots in over 26–30 and gives way to
     * the after pose over 48–56.
     */
    private static void flare(float[] p, float t, float age) {
        hover(p, age, true);
        int burst = 26;
        float coil = smooth(t / 12.0F) * (1.0F - outCubic(clamp((t - burst) / 3.0F)));
        float shake = Mth.m_14031_(age * 3.4F)
                * (0.03F + 0.06F * clamp(t / burst))
                * (t < burst + 24 ? 1.0F : 0.3F);

        set(p, WAIST_X, 0.45F, coil);
        set(p, CHEST_X, 0.30F, coil);
        set(p, HEAD_X, 0.50F, coil);
        set(p, RA_X, 0.25F + shake, coil);
        set(p, RA_Y, 0.20F, coil);
        set(p, RA_Z, 0.35F, coil);
        set(p, R_ELBOW, -1.60F, coil);
        set(p, LA_X, 0.25F - shake, coil);
        set(p, LA_Y, -0.20F, coil);
        set(p, LA_Z, -0.35F, coil);
        set(p, L_ELBOW, -1.60F, coil);
        set(p, RL_X, -1.20F, coil);
        set(p, R_KNEE, 1.80F, coil);
        set(p, LL_X, -1.10F, coil);
        set(p, L_KNEE, 1.90F, coil);
        p[DROP] += -2.0F * coil;

        float roar = outBack(clamp((t - burst) / 4.0F))
                * (1.0F - smooth((t - burst - 22.0F) / 8.0F));
        set(p, WAIST_X, -0.10F, roar);
        set(p, CHEST_X, -0.45F, roar);
        set(p, HEAD_X, -0.85F, roar);
        set(p, RA_X, 0.35F + shake, roar);
        set(p, RA_Y, 0.00F, roar);
        set(p, RA_Z, 0.75F, roar);
        set(p, R_ELBOW, -0.15F, roar);
        set(p, LA_X, 0.35F - shake, roar);
        set(p, LA_Y, 0.00F, roar);
        set(p, LA_Z, -0.75F, roar);
        set(p, L_ELBOW, -0.15F, roar);
        set(p, RL_X, 0.10F, roar);
        set(p, RL_Z, 0.22F, roar);
        set(p, R_KNEE, 0.15F, roar);
        set(p, LL_X, 0.10F, roar);
        set(p, LL_Z, -0.22F, roar);
        set(p, L_KNEE, 0.15F, roar);
        p[CHEST_Y] += shake * roar;

        float after = smooth((t - burst - 22.0F) / 8.0F);
        set(p, RA_X, 0.10F + shake * 0.5F, after);
        set(p, RA_Z, 0.42F, after);
        set(p, R_ELBOW, -0.55F, after);
        set(p, LA_X, 0.10F - shake * 0.5F, after);
        set(p, LA_Z, -0.42F, after);
        set(p, L_ELBOW, -0.55F, after);
        set(p, CHEST_X, -0.12F, after);
        set(p, HEAD_X, 0.12F, after);
        p[LOOK] = after;
    }

    private static void downed(float[] p, float t, float age) {
        float impact = 1.0F - clamp(t / 4.0F);
        // LEAN of -1.5708 rotates the whole body a quarter turn about x. DROP settles from 8.3 to
        // 9.5 over 4 ticks.
        p[LEAN] = -1.5708F;
        p[DROP] = 9.5F - 1.2F * impact * impact;
        float breath = Mth.m_14031_(age * 0.3F);
        p[CHEST_X] = breath * 0.04F;

        p[RA_X] = -0.20F;
        p[RA_Z] = 1.10F;
        p[R_ELBOW] = -0.35F;
        p[LA_X] = 0.15F;
        p[LA_Z] = -0.55F;
        p[L_ELBOW] = -0.60F;
        p[RL_X] = -0.75F;
        p[R_KNEE] = 1.20F;
        p[RL_Z] = 0.15F;
        p[LL_X] = 0.05F;
        p[L_KNEE] = 0.15F;
        p[LL_Z] = -0.08F;

        p[HEAD_Y] = 0.50F;
        p[HEAD_X] = -0.10F;

        // Every 70 ticks after the first 30, try to push up briefly
        float cycle = (t - 30.0F) % 70.0F;
        // Before t = 30 the remainder would be negative, so rise is forced to 0. At t = 44, cycle
        // 14 gives rise 1; by t = 64, cycle 34 gives 0 again until t = 100 restarts it.
        float rise = t < 30.0F ? 0.0F : smooth(cycle / 14.0F) * (1.0F - smooth((cycle - 24.0F) / 10.0F));
        p[WAIST_X] += 0.45F * rise;
        p[CHEST_X] += 0.25F * rise;
        p[HEAD_Y] *= 1.0F - rise;
        p[HEAD_X] += 0.45F * rise;
        set(p, LA_X, 0.65F, rise);
        set(p, LA_Z, -0.25F, rise);
        set(p, L_ELBOW, -0.20F, rise);
        p[LOOK] = 0.6F * rise;
    }

    private static void kneel(float[] p, float t, float age) {
        // The sob fades over ticks 50–65, while rage builds over 50–75. Its shake grows from 40%
        // to full over 70–95, and the scream overshoots in from tick 95 over 6 ticks.
        float sob = Mth.m_14031_(age * 0.5F) * 0.03F
                * (1.0F - smooth((t - 50.0F) / 15.0F));
        p[DROP] = 4.6F;
        p[RL_X] = -0.05F;
        p[R_KNEE] = 1.57F;
        p[RL_Z] = 0.08F;
        p[LL_X] = -0.05F;
        p[L_KNEE] = 1.57F;
        p[LL_Z] = -0.08F;

        p[WAIST_X] = 0.32F;
        p[CHEST_X] = 0.30F + sob;
        p[HEAD_X] = 0.65F;
        p[RA_X] = -0.25F;
        p[RA_Z] = 0.05F;
        p[R_ELBOW] = -0.50F;
        p[LA_X] = -0.20F;
        p[LA_Z] = -0.05F;
        p[L_ELBOW] = -0.55F;

        float rage = smooth((t - 50.0F) / 25.0F);
        float shake = Mth.m_14031_(age * 3.3F) * 0.05F * rage
                * (0.4F + 0.6F * smooth((t - 70.0F) / 25.0F));
        set(p, RA_X, 0.35F + shake, rage);
        set(p, RA_Z, 0.30F, rage);
        set(p, R_ELBOW, -0.35F, rage);
        set(p, LA_X, 0.35F - shake, rage);
        set(p, LA_Z, -0.30F, rage);
        set(p, L_ELBOW, -0.35F, rage);
        set(p, HEAD_X, 0.30F, rage);
        set(p, WAIST_X, 0.12F, rage);
        p[CHEST_Y] += shake;

        float scream = outBack(clamp((t - 95.0F) / 6.0F));
        set(p, HEAD_X, -0.95F, scream);
        set(p, CHEST_X, -0.40F, scream);
        set(p, WAIST_X, -0.15F, scream);
        set(p, RA_X, 0.55F + shake, scream);
        set(p, RA_Z, 0.60F, scream);
        set(p, R_ELBOW, -0.10F, scream);
        set(p, LA_X, 0.55F - shake, scream);
        set(p, LA_Z, -0.60F, scream);
        set(p, L_ELBOW, -0.10F, scream);
        p[LOOK] = 0.0F;
    }

    private static void caught(float[] p, float t, float age) {
        // strain reaches full over 6 ticks, and the head pitches 0.3 further over ticks 10–18.
        float strain = smooth(t / 6.0F);
        float shake = Mth.m_14031_(age * 3.6F) * 0.05F * strain;
        p[LEAN] = 0.45F - 0.15F * strain;
        p[CHEST_Y] = -0.45F;
        p[WAIST_Y] = -0.15F;
        p[RA_X] = -1.60F + shake;
        p[RA_Y] = -0.05F;
        p[R_ELBOW] = -0.05F;
        p[LA_X] = 0.55F - shake;
        p[LA_Z] = -0.35F;
        p[L_ELBOW] = -0.90F;
        p[RL_X] = 0.45F;
        p[R_KNEE] = 0.60F;
        p[LL_X] = -0.20F;
        p[L_KNEE] = 0.90F;
        p[HEAD_X] = 0.10F;
        p[LOOK] = 0.8F;

        float dawning = smooth((t - 10.0F) / 8.0F);
        p[HEAD_X] -= 0.30F * dawning;
    }

    private static void held(float[] p, float t, float age) {
        // Kicking and clawing weaken from tick 40 over 60 ticks to 25% strength. From 70 over 30
        // ticks, the right arm moves 60% of the way toward a hanging pose.
        float fading = 1.0F - 0.75F * smooth((t - 40.0F) / 60.0F);
        float kick = Mth.m_14031_(age * 0.45F) * 0.3F * fading;
        float claw = Mth.m_14031_(age * 0.9F) * 0.08F * fading;

        p[HEAD_X] = -0.55F;
        p[CHEST_X] = -0.12F;
        p[RA_X] = -2.35F + claw;
        p[RA_Y] = -0.55F;
        p[RA_Z] = -0.15F;
        p[R_ELBOW] = -1.50F;
        p[LA_X] = -2.35F - claw;
        p[LA_Y] = 0.55F;
        p[LA_Z] = 0.15F;
        p[L_ELBOW] = -1.50F;
        p[RL_X] = 0.12F + kick;
        p[R_KNEE] = 0.35F + Math.max(0.0F, kick);
        p[LL_X] = 0.12F - kick;
        p[L_KNEE] = 0.35F + Math.max(0.0F, -kick);
        p[RL_Z] = 0.05F;
        p[LL_Z] = -0.05F;
        float slip = smooth((t - 70.0F) / 30.0F);
        set(p, RA_X, -0.40F, slip * 0.6F);
        set(p, R_ELBOW, -0.60F, slip * 0.6F);
        p[LOOK] = 0.0F;
    }

    // Moves p[i] toward value by fraction f
    static void set(float[] p, int i, float value, float f) {
        // f = 0 keeps p[i] and f = 1 replaces it; an outBack factor above 1 overshoots the target.
        // With p[i] = 0.2, value -0.4 and f = 0.5, the result is -0.1.
        p[i] += (value - p[i]) * f;
    }

    static void mix(float[] out, float[] a, float[] b, float f) {
        // Each index is read before it is written, so out may be the same array as a or b.
        for (int i = 0; i < N; i++) out[i] = a[i] + (b[i] - a[i]) * f;
    }

    // Strike envelope: ease in until contact, hold one tick, then ease back out
    static float strike(float t, float start, float contact, float end) {
        // Zero outside start to end + 2. The ease-out lasts end - contact + 1 ticks and finishes
        // at end + 2. For (4, 6, 9) at t = 5, outCubic(0.5) = 0.875.
        if (t < start || t > end + 2.0F) return 0.0F;
        if (t < contact) return outCubic((t - start) / (contact - start));
        return t < contact + 1.0F ? 1.0F : 1.0F - smooth((t - contact - 1.0F) / (end - contact + 1.0F));
    }

    static float clamp(float x) {
        // Bounds x to 0..1, so every easing below treats times before a phase as 0 and after it as
        // 1.
        return x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
    }

    static float smooth(float x) {
        x = clamp(x);
        // 3x² - 2x³ rises with zero slope at both ends: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return x * x * (3.0F - 2.0F * x);
    }

    static float outCubic(float x) {
        x = 1.0F - clamp(x);
        // Fast start, slow finish: 0.5 gives 1 - 0.125 = 0.875.
        return 1.0F - x * x * x;
    }

    static float outBack(float x) {
        x = clamp(x) - 1.0F;
        // 0 at x = 0 and 1 at x = 1, but it exceeds 1 on the way: x = 0.5 gives about 1.088, so
        // set pushes slightly past targets before settling.
        return 1.0F + 2.70158F * x * x * x + 1.70158F * x * x;
    }
}
