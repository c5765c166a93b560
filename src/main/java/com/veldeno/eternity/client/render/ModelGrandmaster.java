package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityGrandmaster;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Model for the grandmaster.
 *
 * <p>Animation is split into pure pose routines that write a frame of 35 joint
 * values (plus live mane/tail state) - no GL anywhere - while rotation angles
 * are assigned exactly once per frame from {@link #setRotationAngles}.
 */
@OnlyIn(Dist.CLIENT)
public class ModelGrandmaster extends LegacyModel {

    /**
     * These are indices into the pose frame, and N is its length. A new joint needs an index below
     * N, with N raised to match, because the entity's poseFrom and poseLast arrays are read and
     * written for N entries.
     */
    static final int LEAN  = 0, TWIST = 1, TILT = 2, DROP = 3,
            WAIST_X = 4, WAIST_Y = 5, CHEST_X = 6, CHEST_Y = 7, CHEST_Z = 8,
            HEAD_X = 9, HEAD_Y = 10, HEAD_Z = 11,
            RA_X = 12, RA_Y = 13, RA_Z = 14, R_ELBOW = 15,
            LA_X = 16, LA_Y = 17, LA_Z = 18, L_ELBOW = 19,
            RL_X = 20, RL_Y = 21, RL_Z = 22, R_KNEE = 23,
            LL_X = 24, LL_Y = 25, LL_Z = 26, L_KNEE = 27,
            LOOK = 28, R_WRIST = 29, L_WRIST = 30,
            R_CURL = 31, L_CURL = 32, R_FORE_Y = 33, L_FORE_Y = 34, N = 35;

    private static final float PI = (float) Math.PI;

    public final LegacyModelPart root, abdomen, chest, head;
    public final LegacyModelPart rArm, rFore, rHand, rFinger;
    public final LegacyModelPart lArm, lFore, lHand, lFinger;
    public final LegacyModelPart rLeg, rShin, lLeg, lShin;
    public final LegacyModelPart lockR, lockL;
    public final LegacyModelPart keyRing, keyA, keyB;
    public final LegacyModelPart[] mane = new LegacyModelPart[3];
    public final LegacyModelPart[] tails = new LegacyModelPart[3];

    /**
     * This frame is reused every frame and zeroed at the start of setRotationAngles.
     */
    private final float[] pose = new float[N];
    private float partial;

    public ModelGrandmaster() {
        textureWidth = 128;
        textureHeight = 128;

        root = new LegacyModelPart(this);
        root.setRotationPoint(0, 12, 0);

        // abdomen + belt with the buckle at the front
        abdomen = box(root, 28, 16, -4, -5, -2, 8, 5, 4);
        LegacyModelPart belt = box(abdomen, 52, 16, -4.5f, -1.5f, -2.5f, 9, 2, 5);
        box(belt, 112, 0, -1, -1.6f, -3.1f, 2, 2, 1);          // buckle plate
        keyRing = box(belt, 122, 0, -1, 0, -0.5f, 2, 2, 1);    // key ring hanging from the belt
        keyRing.setRotationPoint(2.6f, 0.2f, -2.7f);
        keyA = box(keyRing, 118, 0, -0.5f, 0, -0.5f, 1, 3, 1); // keys hang below the ring
        keyA.setRotationPoint(-0.4f, 1.6f, 0);
        keyB = box(keyRing, 118, 0, -0.5f, 0, -0.5f, 1, 3, 1);
        keyB.setRotationPoint(0.6f, 1.6f, 0.1f);
        // three tail segments chained off the belt, each a child of the last
        LegacyModelPart parent = belt;
        // Tail segments widen by one each (10, 11, 12). After the first, each hangs 5 units below
        // its parent, the height of one segment.
        int[][] uv = {{0, 50}, {22, 50}, {46, 50}};
        for (int i = 0; i < tails.length; i++) {
            int w = 10 + i;
            tails[i] = box(parent, uv[i][0], uv[i][1], -w / 2f, 0, -0.5f, w, 5, 1);
            tails[i].setRotationPoint(0, i == 0 ? 0.2f : 5, i == 0 ? 2.6f : 0);
            parent = tails[i];
        }

        // chest
        chest = box(abdomen, 0, 16, -4.5f, -7, -2.5f, 9, 7, 5);
        chest.setRotationPoint(0, -5, 0);
        // front chest panel
        box(chest, 102, 30, -4, -6.6f, -3.1f, 8, 6, 1);
        // collar at the back of the neck, tilted back
        LegacyModelPart collar = box(chest, 28, 25, -5, -4, 0, 10, 4, 1);
        collar.setRotationPoint(0, -6.4f, 1.9f);
        collar.rotateAngleX = -0.32f;

        // collar flaps rising from the shoulders, angled outward
        LegacyModelPart collarR = box(chest, 110, 16, -0.5f, -5, 0, 1, 5, 6);
        collarR.setRotationPoint(-4.6f, -6.3f, -0.8f);
        collarR.rotateAngleZ = 0.22f;
        collarR.rotateAngleY = -0.42f;
        collarR.rotateAngleX = -0.2f;
        LegacyModelPart collarL = box(chest, 96, 16, -0.5f, -5, 0, 1, 5, 6);
        collarL.setRotationPoint(4.6f, -6.3f, -0.8f);
        collarL.rotateAngleZ = -0.22f;
        collarL.rotateAngleY = 0.42f;
        collarL.rotateAngleX = -0.2f;

        // head
        head = box(chest, 0, 0, -4, -8, -4, 8, 8, 8);
        head.setRotationPoint(0, -7.0f, -0.3f);
        // hat brim covering the top of the head
        LegacyModelPart crown = box(head, 32, 0, -4.5f, -1.2f, -3.9f, 9, 2, 9);
        crown.setRotationPoint(0, -7.6f, 0);
        crown.rotateAngleX = -0.16f;
        box(head, 68, 0, -4.5f, -8.6f, 3.0f, 9, 5, 2);               // back of the hat
        // side locks of hair
        lockR = box(head, 80, 16, -0.5f, 0, -1.5f, 1, 8, 3);
        lockR.setRotationPoint(-4.4f, -6.5f, -0.6f);
        lockL = box(head, 88, 16, -0.5f, 0, -1.5f, 1, 8, 3);
        lockL.setRotationPoint(4.4f, -6.5f, -0.6f);
        // mane segments chained down the back of the head
        int[][] maneUv = {{90, 0}, {90, 7}, {68, 7}};
        int[] maneW = {10, 9, 7}, maneH = {6, 6, 5};
        parent = head;
        for (int i = 0; i < mane.length; i++) {
            mane[i] = box(parent, maneUv[i][0], maneUv[i][1], -maneW[i] / 2f, 0, -0.5f, maneW[i], maneH[i], 1);
            // Each mane segment starts at the bottom of the previous one, offset by that segment's
            // height.
            mane[i].setRotationPoint(0, i == 0 ? -4.2f : maneH[i - 1], i == 0 ? 4.6f : 0);
            parent = mane[i];
        }

        // right arm; the arms are 3 pixels wide
        rArm = box(chest, 0, 30, -2, -1.5f, -1.5f, 3, 6, 3);
        rArm.setRotationPoint(-5.4f, -5.6f, 0);
        rFore = box(rArm, 24, 30, -1.5f, 0, -1.5f, 3, 6, 3);
        rFore.setRotationPoint(-0.5f, 4.5f, 0);
        box(rFore, 48, 30, -2, 0.6f, -2, 4, 4, 4);  // sleeve around the forearm
        rHand = box(rFore, 52, 23, -1.5f, 0, -1, 3, 3, 2);
        rHand.setRotationPoint(0, 6, 0);
        // fingertip
        rFinger = box(rHand, 110, 7, -0.5f, -0.5f, -0.5f, 1, 3, 1);
        rFinger.setRotationPoint(-0.8f, 2.6f, -0.4f);

        // left arm
        lArm = box(chest, 12, 30, -1, -1.5f, -1.5f, 3, 6, 3);
        lArm.setRotationPoint(5.4f, -5.6f, 0);
        // pad attached to the upper arm so it follows the arm
        LegacyModelPart lPad = box(lArm, 80, 30, -1.6f, -2.8f, -3.0f, 5, 3, 6);
        lPad.rotateAngleZ = -0.22f;
        lFore = box(lArm, 36, 30, -1.5f, 0, -1.5f, 3, 6, 3);
        lFore.setRotationPoint(0.5f, 4.5f, 0);
        box(lFore, 64, 30, -2, 4, -2, 4, 2, 4);  // cuff at the wrist end of the forearm
        lHand = box(lFore, 62, 23, -1.5f, 0, -1, 3, 3, 2);
        lHand.setRotationPoint(0, 6, 0);
        lFinger = box(lHand, 114, 7, -0.5f, -0.5f, -0.5f, 1, 3, 1);
        lFinger.setRotationPoint(0.8f, 2.6f, -0.4f);

        // legs, with boots on the shins
        rLeg = box(root, 0, 40, -2, 0, -2, 4, 6, 4);
        rLeg.setRotationPoint(-2, 0, 0);
        rShin = box(rLeg, 32, 40, -2, 0, -2, 4, 6, 4);
        rShin.setRotationPoint(0, 6, 0);
        box(rShin, 64, 40, -2.5f, 3, -2.9f, 5, 3, 5);
        lLeg = box(root, 16, 40, -2, 0, -2, 4, 6, 4);
        lLeg.setRotationPoint(2, 0, 0);
        lShin = box(lLeg, 48, 40, -2, 0, -2, 4, 6, 4);
        lShin.setRotationPoint(0, 6, 0);
        box(lShin, 84, 40, -2.5f, 3, -2.9f, 5, 3, 5);
    }

    /**
     * The part is added as a child of parent, so it moves with every part above it in the chain.
     */
    private LegacyModelPart box(LegacyModelPart parent, int u, int v,
                                float x, float y, float z, int w, int h, int d) {
        LegacyModelPart part = new LegacyModelPart(this, u, v);
        part.addBox(x, y, z, w, h, d);
        parent.addChild(part);
        return part;
    }

    /** Stores the partial tick used to interpolate the entity's animation state. */
    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing,
                                    float limbSwingAmount, float partialTicks) {
        // This must run before setRotationAngles in the same frame. Otherwise every interpolation
        // uses the previous frame's partial tick.
        this.partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount,
                       float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        root.render(scale);
    }

    /** Render the current posed root directly, without recomputing the pose. */
    public void renderPose(float scale) {
        // This uses the angles left by the last setRotationAngles call.
        root.render(scale);
    }

    /** Apply the parent transforms from the root down to the given hand. */
    public void toHand(boolean right, float scale) {
        // The order root, abdomen, chest, arm, forearm, hand follows the part hierarchy and must
        // match it. The pose must already be applied. The final translate moves 2.2 units along
        // the hand's Y axis.
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
        (right ? rArm : lArm).postRender(scale);
        (right ? rFore : lFore).postRender(scale);
        (right ? rHand : lHand).postRender(scale);

        LegacyGL.translate(0.0F, 2.2F * scale, 0.0F);
    }

    /** Apply the parent transforms from the root down to the given fingertip. */
    public void toFingertip(boolean right, float scale) {
        // The same chain as toHand, plus the finger, then 3 units along the finger's Y axis.
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
        (right ? rArm : lArm).postRender(scale);
        (right ? rFore : lFore).postRender(scale);
        (right ? rHand : lHand).postRender(scale);
        (right ? rFinger : lFinger).postRender(scale);
        LegacyGL.translate(0.0F, 3.0F * scale, 0.0F);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
        // Any other entity leaves every part at the angles of the last grandmaster posed with this
        // model.
        if (!(entity instanceof EntityGrandmaster g)) {
            return;
        }

        // t is in ticks since the entity's client state began, plus the partial tick, so all
        // routine timings below count from the start of the state.
        float t = g.clientStateTicks + partial;
        // Every routine writes into a zeroed frame. idle and lie set only some joints and rely on
        // the rest being 0.
        Arrays.fill(pose, 0);

        EntityGrandmaster.State state = g.getState();
        animate(g, state, t, ageInTicks, pose);
        // smoothstep crossfade from the entity's stored starting pose into the new state
        float blend = smooth(t / blendTicks(state));
        if (blend < 1) {
            for (int i = 0; i < N; i++) {
                pose[i] = g.poseFrom[i] + (pose[i] - g.poseFrom[i]) * blend;
            }
        }
        // keep the blended frame on the entity
        System.arraycopy(pose, 0, g.poseLast, 0, N);

        // walking and broken-posture offsets go onto a working copy so the stored
        // frame stays untouched
        float[] p = pose.clone();
        float gait = g.prevGait + (g.gait - g.prevGait) * partial;
        // Walking offsets are skipped below 0.01 gait, and in the states where the legs are posed
        // by the state itself.
        if (gait > 0.01F && state != EntityGrandmaster.State.FALL && state != EntityGrandmaster.State.LIE
                && state != EntityGrandmaster.State.FADE && state != EntityGrandmaster.State.LIFTED) {
            stroll(p, g.prevStride + (g.stride - g.prevStride) * partial, gait, state);
        }
        float broken = g.getBroken();
        // Broken posture is ignored up to 0.05 and while lying or fading. The tremor is at most
        // 0.012 times broken, and it goes with opposite signs onto chest and head and onto the two
        // arms, so they shake against each other.
        if (broken > 0.05F && state != EntityGrandmaster.State.LIE && state != EntityGrandmaster.State.FADE) {
            float tremor = Mth.m_14031_(ageInTicks * 2.3F) * 0.012F * broken;
            p[CHEST_X] += 0.10F * broken + tremor;
            p[HEAD_X] += 0.08F * broken - tremor;
            p[RA_Z] += tremor;
            p[LA_Z] -= tremor;
        }
        // the head follows the look direction, weighted by LOOK
        p[HEAD_Y] += netHeadYaw * 0.017453292F * p[LOOK];
        p[HEAD_X] += headPitch * 0.017453292F * p[LOOK];

        apply(p, g);
    }

    /** Walk cycle layered on the pose: legs swing in opposition, knees bend, body bobs over each step. */
    private static void stroll(float[] p, float stride, float gait, EntityGrandmaster.State state) {
        // The right knee bends only while c is negative and the left only while it is positive, so
        // the knees alternate. The body uses the absolute value of c, so it rises twice per cycle,
        // once per step.
        float s = Mth.m_14031_(stride), c = Mth.m_14089_(stride);
        p[RL_X] += s * 0.62F * gait;
        p[LL_X] -= s * 0.62F * gait;
        p[R_KNEE] += Math.max(0, -c) * 0.85F * gait;
        p[L_KNEE] += Math.max(0, c) * 0.85F * gait;
        p[DROP] -= Math.abs(c) * 0.55F * gait;
        p[WAIST_Y] += s * 0.08F * gait;
        p[CHEST_Y] -= s * 0.1F * gait;
        // Arm swing is added only in IDLE and THINK.
        if (state == EntityGrandmaster.State.IDLE || state == EntityGrandmaster.State.THINK) {
            p[RA_X] -= s * 0.06F * gait;
            p[LA_X] += s * 0.06F * gait;
        }
    }

    /** Single application point for the frame's transforms; assignment, never accumulation. */
    private void apply(float[] p, EntityGrandmaster g) {
        // The root pivot sits 12 units down, and larger Y is lower in model space, so a positive
        // DROP lowers the whole body. lie's 9.6 puts the pivot at 21.6.
        root.rotationPointY = 12 + p[DROP];
        root.rotateAngleX = p[LEAN];
        root.rotateAngleY = p[TWIST];
        root.rotateAngleZ = p[TILT];

        abdomen.rotateAngleX = p[WAIST_X];
        abdomen.rotateAngleY = p[WAIST_Y];
        chest.rotateAngleX = p[CHEST_X];
        chest.rotateAngleY = p[CHEST_Y];
        chest.rotateAngleZ = p[CHEST_Z];
        // Pitch and yaw are clamped after the look direction has been added, so large look input
        // cannot turn the head past these limits.
        head.rotateAngleX = Mth.m_14036_(p[HEAD_X], -1.3F, 1.1F);
        head.rotateAngleY = Mth.m_14036_(p[HEAD_Y], -1.2F, 1.2F);
        head.rotateAngleZ = p[HEAD_Z];

        rArm.rotateAngleX = p[RA_X];
        rArm.rotateAngleY = p[RA_Y];
        rArm.rotateAngleZ = p[RA_Z];
        // The elbow is clamped to 0 or below, so forearms bend only one way and any positive elbow
        // value is dropped.
        rFore.rotateAngleX = Math.min(0, p[R_ELBOW]);
        rFore.rotateAngleY = p[R_FORE_Y];
        rHand.rotateAngleX = p[R_WRIST];
        // Curl 0 keeps the fingertip straight, and curl 1 bends it by -1.6 radians.
        rFinger.rotateAngleX = -p[R_CURL] * 1.6F;

        lArm.rotateAngleX = p[LA_X];
        lArm.rotateAngleY = p[LA_Y];
        lArm.rotateAngleZ = p[LA_Z];
        lFore.rotateAngleX = Math.min(0, p[L_ELBOW]);
        lFore.rotateAngleY = p[L_FORE_Y];
        lHand.rotateAngleX = p[L_WRIST];
        lFinger.rotateAngleX = -p[L_CURL] * 1.6F;

        rLeg.rotateAngleX = p[RL_X];
        rLeg.rotateAngleY = p[RL_Y];
        rLeg.rotateAngleZ = p[RL_Z];
        // Knees are clamped to 0 or above; negative knee values from any routine are dropped.
        rShin.rotateAngleX = Math.max(0, p[R_KNEE]);
        lLeg.rotateAngleX = p[LL_X];
        lLeg.rotateAngleY = p[LL_Y];
        lLeg.rotateAngleZ = p[LL_Z];
        lShin.rotateAngleX = Math.max(0, p[L_KNEE]);

        // mane segments follow the entity's interpolated mane state, each relative to
        // its parent; the first one counters the body and head tilt so the mane hangs
        float upright = p[LEAN] + p[WAIST_X] + p[CHEST_X];
        // This uses head.rotateAngleX after its clamp, so the head must be assigned above before
        // it is computed.
        float headTilt = upright + head.rotateAngleX;
        float previous = 0;
        // Mane state holds an absolute angle per segment, but each segment rotates relative to its
        // parent, so the previous segment's angle is subtracted. Example: states 0.2, 0.3 and 0.5
        // give rotations 0.2, 0.1 and 0.2, before the first segment's offset.
        for (int i = 0; i < mane.length; i++) {
            float angle = g.prevMane[i] + (g.mane[i] - g.prevMane[i]) * partial;
            // The first segment adds 0.12 and subtracts the total body and head tilt, so it keeps
            // hanging however the body leans.
            mane[i].rotateAngleX = angle - previous + (i == 0 ? 0.12f - headTilt : 0);
            mane[i].rotateAngleZ = i == 0 ? (g.prevSway + (g.sway - g.prevSway) * partial) * 0.4f : 0;
            previous = angle;
        }
        // the side locks counter the head tilt and sway with the hair
        float lock = g.prevMane[0] + (g.mane[0] - g.prevMane[0]) * partial;
        float sway = g.prevSway + (g.sway - g.prevSway) * partial;
        lockR.rotateAngleX = lock * 0.4f - headTilt * 0.9f;
        lockR.rotateAngleZ = 0.08f + Math.max(0, sway) * 0.5f;
        lockL.rotateAngleX = lock * 0.4f - headTilt * 0.9f;
        lockL.rotateAngleZ = -0.08f + Math.min(0, sway) * 0.5f;

        // each tail segment follows its own interpolated state
        previous = 0;
        // hips is the summed pitch of the root and the abdomen, the parents of the belt that
        // carries the tail and the key ring.
        float hips = p[LEAN] + p[WAIST_X];
        for (int i = 0; i < tails.length; i++) {
            float angle = g.prevTails[i] + (g.tails[i] - g.prevTails[i]) * partial;
            // the first segment counters the body lean and is pushed aside by the legs
            tails[i].rotateAngleX = angle - previous + (i == 0
                    ? Math.max(-p[LEAN] * 0.6F, 0)
                        + Math.max(p[RL_X], p[LL_X]) * -0.45F
                        + Math.max(0, -Math.min(p[RL_X], p[LL_X])) * 0.20F
                        + 0.04F
                        - Math.min(0, hips) * 0.3F
                    : 0);
            tails[i].rotateAngleZ = i == 0 ? sway * 0.3F : 0;
            previous = angle;
        }

        // the key ring and keys swing from interpolated entity state; the ring
        // counters the hip rotation
        float key = g.prevKeys[0] + (g.keys[0] - g.prevKeys[0]) * partial;
        float key2 = g.prevKeys[1] + (g.keys[1] - g.prevKeys[1]) * partial;
        float keySway = g.prevKeySway + (g.keySway - g.prevKeySway) * partial;
        // Key angles are absolute. Subtracting hips keeps the ring hanging as the body leans, and
        // the keys subtract the ring's angle because they are its children.
        keyRing.rotateAngleX = key - hips;
        keyRing.rotateAngleZ = keySway;
        keyA.rotateAngleX = key2 - key;
        keyA.rotateAngleZ = keySway * 0.5F + 0.1F;
        keyB.rotateAngleX = (key2 - key) * 1.2F;
        keyB.rotateAngleZ = keySway * 0.7F - 0.12F;
    }

    // ===== state animation routines (all write into a pre-zeroed frame) =====

    /** Crossfade length in ticks when entering the given state. */
    private static float blendTicks(EntityGrandmaster.State state) {
        // Every duration must stay above 0, since t is divided by it.
        switch (state) {
            case WINCE: return 1.5F;
            case POINT: case CLAP: return 4.0F;
            case FALL: case AFRAID: return 3.0F;
            case LIFTED: return 2.0F;
            case IDLE: case THINK: return 10.0F;
            default: return 6.0F;
        }
    }

    static void animate(EntityGrandmaster g, EntityGrandmaster.State state, float t, float age, float[] p) {
        // LIE and FADE share one pose. A state with no case here leaves the frame all zero.
        switch (state) {
            case WINCE: wince(p, t, age); break;
            case POINT: point(p, t, age); break;
            case CLAP: clap(p, t, age); break;
            case FALL: fall(p, t, age); break;
            case AFRAID: afraid(p, t, age); break;
            case LIFTED: lifted(p, t, age); break;
            case IDLE: idle(p, age); break;
            case THINK: think(p, t, age); break;
            case ARRIVE: arrive(p, t, age); break;
            case PRESENT: present(p, t, age); break;
            case SHUFFLE: shuffle(p, t, age); break;
            case CONDUCT: conduct(p, t, age); break;
            case LAUGH: laugh(p, t, age); break;
            case LIE: case FADE: lie(p, age); break;
            case BOW: bow(p, t, age); break;
        }
    }

    /** Standing with both hands held behind the back. */
    private static void idle(float[] p, float age) {
        float breath = Mth.m_14031_(age * 0.07F);
        float shift = Mth.m_14031_(age * 0.021F);
        p[TILT] = shift * 0.035F;            // weight shifted onto one foot
        p[WAIST_Y] = shift * 0.05F;
        p[CHEST_X] = -0.06F + breath * 0.02F;
        p[CHEST_Z] = -shift * 0.03F;
        p[HEAD_Z] = 0.1F + Mth.m_14031_(age * 0.017F + 1) * 0.07F; // slow head tilt
        p[HEAD_X] = -0.05F;
        // both hands behind the back
        behindBack(p, true, 1);
        behindBack(p, false, 1);
        p[RA_X] += breath * 0.02F;           // breathing moves the arms
        p[LA_X] -= breath * 0.02F;
        // the right fingers now and then curl in bursts
        p[R_CURL] = 0.6F + Math.max(0, Mth.m_14031_(age * 0.9F)) * 0.4F * Math.max(0, Mth.m_14031_(age * 0.05F));
        p[L_CURL] = 0.7F;
        p[RL_Z] = 0.04F + shift * 0.03F;     // weight on one foot
        p[LL_Z] = -0.04F + shift * 0.03F;
        p[L_KNEE] = Math.max(0, shift) * 0.16F; // ...and a bend in the other leg
        p[R_KNEE] = Math.max(0, -shift) * 0.16F;
        // an occasional slow dip
        float rock = Math.max(0, Mth.m_14031_(age * 0.031F));
        // The fourth power keeps rock near 0 except around the peaks, so the dips are occasional.
        // For example, 0.5 becomes 0.0625.
        rock = rock * rock * rock * rock;
        p[DROP] = -rock * 0.6F + breath * 0.15F;
        p[LEAN] = -rock * 0.04F;
        p[LOOK] = 1;
    }

    /**
     * An f of 1 places the arm fully behind the back; a smaller f blends toward that from the
     * current frame.
     */
    private static void behindBack(float[] p, boolean right, float f) {
        set(p, right ? RA_X : LA_X, 0.62F, f);
        set(p, right ? RA_Y : LA_Y, 0, f);
        set(p, right ? RA_Z : LA_Z, right ? 0.06F : -0.06F, f); // small outward angle, not flat behind
        set(p, right ? R_ELBOW : L_ELBOW, -1.45F, f); // elbows tuck the hands up behind the back
        set(p, right ? R_FORE_Y : L_FORE_Y, right ? -1.5F : 1.5F, f); // forearms turned
        set(p, right ? R_CURL : L_CURL, 0.8F, f);    // fingers curled
    }

    /**
     * Entrance: rises from a crouch below the floor, throws the arms wide, then
     * settles into the presenting pose.
     */
    private static void arrive(float[] p, float t, float age) {
        // hidden is 1 until t 18 and 0 from t 24. At 1, DROP lowers her by 4 units.
        float hidden = 1 - smooth((t - 18) / 6);                       // 18-24: rising out of hiding
        float burst = outBack(clamp((t - 20) / 8)) * (1 - smooth((t - 44) / 18)); // 20-28: arms out, fading from 44 to 62
        p[DROP] = 4 * hidden;                            // lowered, then rising
        p[WAIST_X] = 0.5F * hidden;                      // bent at the waist while crouched
        p[CHEST_X] = 0.25F * hidden - 0.25F * burst;     // crouched, then opens upright
        p[HEAD_X] = 0.5F * hidden - 0.55F * burst;
        // legs crouched while hidden
        p[RL_X] = -0.9F * hidden;
        p[R_KNEE] = 1.4F * hidden;
        p[LL_X] = -0.6F * hidden;
        p[L_KNEE] = 1.2F * hidden;
        // arms folded while hidden, flung wide on the burst
        p[RA_X] = -1.7F * hidden - 0.2F * burst;
        p[RA_Y] = -0.7F * hidden;
        p[R_ELBOW] = -1.6F * hidden;
        p[RA_Z] = 1.9F * burst;
        p[LA_X] = -1.7F * hidden - 0.2F * burst;
        p[LA_Y] = 0.7F * hidden;
        p[L_ELBOW] = -1.6F * hidden;
        p[LA_Z] = -1.9F * burst;
        p[R_WRIST] = -0.4F * burst;
        p[L_WRIST] = -0.4F * burst;
        // ...then she settles into the presenting pose
        float[] rest = new float[N];
        // The rest pose is present() frozen at t 30. There its arms are fully open and the nod is
        // about 0.87 of its peak.
        present(rest, 30, age);
        float settle = smooth((t - 46) / 20);            // 46-66: the arms come down
        for (int i = 0; i < N; i++) {
            p[i] += (rest[i] - p[i]) * settle;
        }
        // LOOK is set after the settle blend, so the rest pose's LOOK does not carry over.
        p[LOOK] = smooth((t - 40) / 12);                 // head tracking returns as she settles
    }

    /** Both arms open out to the sides, palms up, with a nod partway through. */
    private static void present(float[] p, float t, float age) {
        // Joints that present() sets are left at idleBase's values wherever open is 0.
        idleBase(p, age);
        // the arms open with an overshoot (outBack) and ease back out from t 36 to 44
        float open = outBack(clamp(t / 9)) * (1 - smooth((t - 44 + 8) / 8));
        // right arm opens out to the side
        set(p, RA_X, -0.55F, open);
        set(p, RA_Y, 0, open);
        set(p, RA_Z, 1.05F, open);     // raised out to the side
        set(p, R_ELBOW, -0.35F, open);
        set(p, R_FORE_Y, -0.9F, open);  // palm turned up
        // left arm mirrors it
        set(p, LA_X, -0.55F, open);
        set(p, LA_Y, 0, open);
        set(p, LA_Z, -1.05F, open);
        set(p, L_ELBOW, -0.35F, open);
        set(p, L_FORE_Y, 0.9F, open);
        set(p, R_WRIST, -0.5F, open);
        set(p, L_WRIST, -0.5F, open);
        set(p, R_CURL, 0, open);
        set(p, L_CURL, 0, open);
        p[CHEST_X] -= 0.14F * open;
        p[HEAD_X] -= 0.12F * open;
        // a nod between t 22 and 34
        float nod = Mth.m_14031_(clamp((t - 22) / 12) * PI);
        p[HEAD_X] += 0.3F * nod * open;
        p[WAIST_X] += 0.12F * nod * open;
        p[LOOK] = 1 - 0.3F * nod;
    }

    /**
     * Relaxed standing pose with breathing, a slow weight shift and the arms
     * hanging loosely at the sides; the base for most states.
     */
    private static void idleBase(float[] p, float age) {
        float breath = Mth.m_14031_(age * 0.07F);
        float shift = Mth.m_14031_(age * 0.021F);
        p[TILT] = shift * 0.03F;
        p[CHEST_X] = -0.05F + breath * 0.02F;
        p[HEAD_Z] = 0.06F;
        // arms hang loosely, just a touch out from the body with the elbows slightly bent
        p[RA_X] = -0.05F;
        p[LA_X] = -0.05F;
        p[RA_Z] = 0.12F;
        p[LA_Z] = -0.12F;
        p[R_ELBOW] = -0.3F;
        p[L_ELBOW] = -0.3F;
        p[R_CURL] = 0.5F; // hands half open (curl 0 = fully open)
        p[L_CURL] = 0.5F;
        p[RL_Z] = 0.04F;
        p[LL_Z] = -0.04F;
        p[L_KNEE] = Math.max(0, shift) * 0.14F;
        p[R_KNEE] = Math.max(0, -shift) * 0.14F;
        p[DROP] = breath * 0.15F;
        p[LOOK] = 1;
    }

    /** Both hands raised in front, the wrists flicking quickly. */
    private static void shuffle(float[] p, float t, float age) {
        idleBase(p, age);
        // in fades out between t 39 and 46.
        float in = smooth(t / 7) * (1 - smooth((t - 46 + 7) / 7));
        float flick = Mth.m_14031_(t * 1.9F);
        // right arm raised near the chest, wrist flicking
        set(p, RA_X, -1.15F + flick * 0.03F, in);
        set(p, RA_Y, -0.3F, in);
        set(p, RA_Z, 0.12F, in);
        set(p, R_ELBOW, -1.05F, in);
        set(p, R_WRIST, -0.4F + flick * 0.12F, in);
        set(p, R_CURL, 0.35F, in);
        // left arm raised lower, wrist flicking in the opposite direction
        set(p, LA_X, -0.75F, in);
        set(p, LA_Y, 0.45F, in);
        set(p, LA_Z, -0.05F, in);
        set(p, L_ELBOW, -1.15F, in);
        set(p, L_WRIST, 0.2F - flick * 0.08F, in);
        set(p, L_CURL, 0.5F, in);
        // head tilt, a slow chest turn and a bounce
        p[HEAD_Z] += 0.06F * in;
        p[CHEST_Y] += Mth.m_14031_(t * 0.25F) * 0.04F * in;
        p[DROP] += Mth.m_14031_(t * 0.95F) * 0.12F * in;
    }

    /**
     * Right arm winds up briefly, then points forward while the left hand goes
     * behind the back.
     */
    private static void point(float[] p, float t, float age) {
        idleBase(p, age);
        float out = outBack(clamp((t - 3) / 5)) * (1 - smooth((t - 34 + 8) / 8));
        // coil ramps in over t 0-3 and out over t 3-6, and out starts at t 3, so the wind-up hands
        // straight over to the point. out fades from t 26 to 34. Its RA_X and R_ELBOW sets run
        // after coil's, so the pointing target wins.
        float coil = smooth(t / 3) * (1 - smooth((t - 3) / 3));
        // short wind-up
        set(p, RA_X, 0.3F, coil);
        set(p, R_ELBOW, -1.2F, coil);
        // arm swings up and forward to point
        set(p, RA_X, -1.55F, out);
        set(p, RA_Y, -0.08F, out);
        set(p, RA_Z, 0, out);
        set(p, R_ELBOW, -0.04F, out);
        set(p, R_WRIST, 0.05F, out);
        set(p, R_CURL, 0, out);   // finger straightens, overriding the idle curl
        set(p, R_FORE_Y, 0, out);
        p[CHEST_Y] -= 0.3F * out;
        p[LEAN] += 0.06F * out;
        p[HEAD_X] += 0.06F * out;
        behindBack(p, false, out); // off hand folds back behind her
        p[LOOK] = 1;
    }

    /** Right hand beats time in the air while the left stays behind the back. */
    private static void conduct(float[] p, float t, float age) {
        idleBase(p, age);
        float up = outBack(clamp(t / 6));
        float weave = Mth.m_14031_(t * 0.32F);
        // right hand weaves in the air over her shoulder
        set(p, RA_X, -1.85F + weave * 0.12F, up);
        set(p, RA_Y, -0.25F + weave * 0.18F, up);
        set(p, RA_Z, 0.1F, up);
        set(p, R_ELBOW, -0.25F, up);
        set(p, R_WRIST, -0.7F + Mth.m_14031_(t * 0.5F) * 0.15F, up);
        set(p, R_CURL, 0, up);
        set(p, R_FORE_Y, -0.6F + weave * 0.3F, up);
        behindBack(p, false, up); // off hand rests behind her back
        p[CHEST_Y] -= 0.22F * up;
        p[CHEST_X] -= 0.08F * up;
        p[HEAD_X] += 0.05F * up;
        p[TILT] -= 0.04F * up;
        p[DROP] -= 0.3F * up; // rises slightly while leading
        p[LL_X] = 0.18F * up;  // left leg forward...
        p[L_KNEE] = 0.3F * up; // ...with the knee bent
        p[LOOK] = 1;
    }

    /** Laughing: leaning back and shaking, the right hand slapping. */
    private static void laugh(float[] p, float t, float age) {
        idleBase(p, age);
        // in overshoots on entry and fades out between t 36 and 46.
        float in = outBack(clamp(t / 5)) * (1 - smooth((t - 46 + 10) / 10));
        // the shaking weakens over the course of the laugh
        float shake = Mth.m_14031_(t * 1.45F) * (1 - clamp(t / 46) * 0.6F);
        p[HEAD_X] -= (0.45F + shake * 0.08F) * in;   // head tipped back, shaking
        p[CHEST_X] -= (0.35F + shake * 0.06F) * in;    // chest leans back, shaking
        p[WAIST_X] -= 0.08F * in;
        p[DROP] += shake * 0.25F * in;
        // left hand raised toward the body
        set(p, LA_X, -0.55F, in);
        set(p, LA_Y, 0.9F, in);
        set(p, L_ELBOW, -1.3F, in);
        set(p, L_CURL, 0.3F, in);
        // the right hand slaps down rhythmically
        float slap = Math.max(0, Mth.m_14031_(t * 0.5F));
        set(p, RA_X, -0.35F + slap * 0.5F, in);
        set(p, RA_Z, 0.18F, in);
        set(p, R_ELBOW, -0.55F, in);
        set(p, R_WRIST, -0.3F * slap, in);
        set(p, R_CURL, 0.2F, in);
        p[LOOK] = 1 - 0.7F * in;
    }

    /** Clapping in front of the chest. */
    private static void clap(float[] p, float t, float age) {
        idleBase(p, age);
        float in = smooth(t / 5) * (1 - smooth((t - 44 + 8) / 8));
        // beat runs from 0 to 1 every 10 ticks. together rises over the first 3.5 ticks, falls
        // over the other 6.5, and peaks at beat 0.35.
        float beat = t % 10 / 10;                 // one clap every 10 ticks
        float together = beat < 0.35F ? smooth(beat / 0.35F) : 1 - smooth((beat - 0.35F) / 0.65F);
        // the arms stay raised; only their swing inward brings the palms together
        set(p, RA_X, -1.15F, in);
        set(p, RA_Y, -0.35F - 0.45F * together, in);
        set(p, R_ELBOW, -0.75F, in);
        set(p, R_FORE_Y, 0.6F, in);
        set(p, R_CURL, 0, in);      // open palms, not fists
        set(p, LA_X, -1.15F, in);
        set(p, LA_Y, 0.35F + 0.45F * together, in); // mirrors the right arm
        set(p, L_ELBOW, -0.75F, in);
        set(p, L_FORE_Y, -0.6F, in);
        set(p, L_CURL, 0, in);
        p[HEAD_Z] += 0.08F * in;
        p[CHEST_X] -= 0.06F * in;
    }

    /** Thinking: right hand raised toward the face, left arm folded across, fingers tapping. */
    private static void think(float[] p, float t, float age) {
        idleBase(p, age);
        float in = smooth(t / 10);
        float tap = Math.max(0, Mth.m_14031_(age * 0.8F)) * Math.max(0, Mth.m_14031_(age * 0.07F));
        // right arm raised and tightly bent
        set(p, RA_X, -1.25F, in);
        set(p, RA_Y, -0.55F, in);
        set(p, RA_Z, 0, in);
        set(p, R_ELBOW, -2.1F, in);
        set(p, R_WRIST, -0.25F, in);
        set(p, R_CURL, 0.3F - tap * 0.3F, in); // fingers open on each tap
        set(p, R_FORE_Y, 0.2F, in);
        // left arm folded across the body
        set(p, LA_X, -0.75F, in);
        set(p, LA_Y, 0.95F, in);
        set(p, L_ELBOW, -1.45F, in);
        set(p, L_CURL, 0.8F, in);
        p[HEAD_X] += 0.12F * in;           // head dips and tilts
        p[HEAD_Z] += 0.12F * in;
        p[CHEST_X] += 0.05F * in;
        p[WAIST_Y] += 0.06F * in;
    }

    /** Flinch from a hit, settling back by about 24 ticks. */
    private static void wince(float[] p, float t, float age) {
        idleBase(p, age);
        float hit = outCubic(clamp(t / 2)) * (1 - smooth((t - 8) / 16)); // the one flinch, settling by ~24t
        p[CHEST_X] += 0.32F * hit;   // torso hunches
        p[WAIST_X] += 0.18F * hit;
        p[HEAD_X] += 0.25F * hit;    // head drops ...
        p[HEAD_Z] -= 0.12F * hit;    // ... and tilts
        p[DROP] += 1.2F * hit;       // knees give
        p[R_KNEE] += 0.5F * hit;
        p[RL_X] -= 0.25F * hit;
        // left arm raised to guard, right arm out to the side
        set(p, LA_X, -1.05F, hit);
        set(p, LA_Y, 0.75F, hit);
        set(p, L_ELBOW, -1.6F, hit);
        set(p, L_CURL, 0.1F, hit);
        set(p, RA_Z, 0.55F, hit);
        set(p, RA_X, -0.25F, hit);
        set(p, R_CURL, 0, hit);
        p[LOOK] = 1 - hit * 0.6F;
    }

    /** Drops to the knees, then topples over into the lying pose. */
    private static void fall(float[] p, float t, float age) {
        idleBase(p, age);
        float kneel = outCubic(clamp(t / 10));
        // over folds the body into lie from t 26 to 48, well after kneeling completes at t 10.
        float over = smooth((t - 26) / 22);
        float[] down = new float[N];
        lie(down, age); // the pose she ends in
        // drops onto both knees
        set(p, RL_X, -1.5F, kneel);
        set(p, R_KNEE, 1.55F, kneel); // bent far: shin down, thigh up
        set(p, LL_X, -0.2F, kneel);
        set(p, L_KNEE, 1.9F, kneel); // tucked almost fully
        // This matches set(p, DROP, 5.2, kneel): idleBase's breathing survives only until kneel
        // reaches 1.
        p[DROP] = 5.2F * kneel + p[DROP] * (1 - kneel);
        // left arm raised, right arm out to the side as she goes down
        set(p, LA_X, -1.0F, kneel);
        set(p, LA_Y, 0.8F, kneel);
        set(p, L_ELBOW, -1.6F, kneel);
        set(p, RA_X, 0.1F, kneel);
        set(p, RA_Z, 0.35F, kneel);
        p[CHEST_X] += 0.25F * kneel;
        p[HEAD_X] += 0.3F * kneel;
        for (int i = 0; i < N; i++) { // then the whole body folds into the lie()
            p[i] += (down[i] - p[i]) * over;
        }
        // LOOK eases from 0.3 while kneeling to lie's 0.6.
        p[LOOK] = 0.3F * (1 - over) + down[LOOK] * over;
    }

    /** Lying on the ground, still breathing. */
    private static void lie(float[] p, float age) {
        float breath = Mth.m_14031_(age * 0.11F);
        p[LEAN] = -1.5F;       // body laid back ...
        p[DROP] = 9.6F;       // ... and lowered to the ground
        p[HEAD_X] = -0.15F;    // head tipped back
        p[CHEST_X] = breath * 0.03F;
        // left arm bent up
        p[LA_X] = -1.10F;
        p[LA_Y] = 0.8F;
        p[L_ELBOW] = -1.4F;
        p[L_CURL] = 0.2F;
        // right arm lies out to the side
        p[RA_X] = -0.15F;
        p[RA_Z] = 0.55F;
        p[R_ELBOW] = -0.25F;
        p[R_CURL] = 0.3F;
        p[R_WRIST] = 0.2F;
        p[RL_X] = 0.05F;
        p[R_KNEE] = 0.35F;     // right knee slightly bent
        p[RL_Z] = 0.12F;       // rolled out a touch
        p[LL_X] = 0.20F;
        p[L_KNEE] = 0.1F;      // left leg almost straight
        p[LL_Z] = -0.05F;
        p[LOOK] = 0.6F;
    }

    /** Bow: the body folds forward between t 4 and 28 while the arms sweep into position. */
    private static void bow(float[] p, float t, float age) {
        idleBase(p, age);
        float in = smooth(t / 8) * (1 - smooth((t - 36 + 9) / 9));   // arms in by t 8, out from t 27 to 36
        float down = smooth((t - 4) / 8) * (1 - smooth((t - 18) / 10)); // down t4-12, hold, up t18-28
        // right arm folded across the front, left arm out to the side
        set(p, RA_X, -0.9F, in);
        set(p, RA_Y, -0.9F, in);
        set(p, R_ELBOW, -1.6F, in);
        set(p, R_CURL, 0, in);
        set(p, LA_X, -0.3F, in);
        set(p, LA_Z, -1.25F, in);
        set(p, L_ELBOW, -0.2F, in);
        set(p, L_WRIST, -0.4F, in);
        set(p, L_CURL, 0, in);
        p[WAIST_X] += 0.65F * down;       // folds forward at the waist
        p[CHEST_X] += 0.15F * down;
        p[HEAD_X] += 0.15F * down;         // head down with it
        p[RL_X] -= 0.10F * in;
        p[LL_X] += 0.25F * in;
        p[L_KNEE] += 0.20F * in;
        p[LOOK] = 1 - down;                // no head tracking at the bottom
    }

    /** Startled: a quick flinch, then cowering with both hands raised and trembling. */
    private static void afraid(float[] p, float t, float age) {
        idleBase(p, age);
        // flinch peaks at t 2 and is gone by t 14. up starts at t 2 and overshoots.
        float flinch = outCubic(clamp(t / 2)) * (1 - smooth((t - 4) / 10)); // one quick hard start
        float up = outBack(clamp((t - 2) / 6));
        // hands rise to chest height, palms out, trembling
        float shake = Mth.m_14031_(age * 2.1F) * 0.02F + Mth.m_14031_(age * 3.7F) * 0.012F;
        set(p, RA_X, -1.0F + shake, up);
        set(p, RA_Y, -0.2F, up);
        set(p, RA_Z, 0.28F, up);        // out to the side, not against her chest
        set(p, R_ELBOW, -1.15F, up);
        set(p, R_FORE_Y, -0.5F, up);
        set(p, R_WRIST, -0.75F, up);
        set(p, R_CURL, 0, up);
        set(p, LA_X, -1.0F - shake, up);
        set(p, LA_Y, 0.2F, up);
        set(p, LA_Z, -0.28F, up);
        set(p, L_ELBOW, -1.15F, up);
        set(p, L_FORE_Y, 0.5F, up);
        set(p, L_WRIST, -0.75F, up);
        set(p, L_CURL, 0, up);
        // trembling and leaning back, head flinching up
        p[LEAN] -= 0.10F * up + 0.12F * flinch;  // body rocks back as it cowers
        p[CHEST_X] += 0.16F * up + shake;
        p[HEAD_X] += 0.10F * up - 0.20F * flinch; // head snaps up on the flinch
        p[HEAD_Z] -= 0.10F * up;
        p[DROP] += 0.7F * up + 0.9F * flinch; // a quick duck
        p[RL_X] -= 0.15F * up;
        p[LL_X] -= 0.15F * up;
        p[R_KNEE] += 0.3F * up;   // knees bent to cower
        p[L_KNEE] += 0.3F * up;
        p[LOOK] = 1;
    }

    /** Held in the air: arms pulled up, head braced down, legs hanging and now and then kicking. */
    private static void lifted(float[] p, float t, float age) {
        idleBase(p, age);
        float jerk = outCubic(clamp(t / 3)) * (1 - smooth((t - 3) / 9)); // the initial jerk, settling by ~12
        float in = smooth(t / 5);
        // both arms pulled up tight, fingers clawing
        float claw = Mth.m_14031_(age * 1.3F) * 0.08F;
        // kick changes sign, so the knees bend on alternate halves of the cycle. The slow factor
        // is 0 or above, so kicks come in bursts.
        float kick = Mth.m_14031_(age * 0.6F) * Math.max(0, Mth.m_14031_(age * 0.09F));
        set(p, RA_X, -1.1F + claw, in);
        set(p, RA_Y, -0.62F, in);
        set(p, RA_Z, 0.05F, in);
        set(p, R_ELBOW, -2.2F, in);      // tight fold
        set(p, R_WRIST, -0.3F, in);
        set(p, R_CURL, 0.7F + claw, in);
        set(p, LA_X, -1.1F - claw, in);
        set(p, LA_Y, 0.62F, in);
        set(p, LA_Z, -0.05F, in);
        set(p, L_ELBOW, -2.2F, in);
        set(p, L_WRIST, -0.3F, in);
        set(p, L_CURL, 0.7F - claw, in);
        // These joints are assigned rather than added, so idleBase's breathing, tilt and drop are
        // dropped for them while held.
        p[HEAD_X] = -0.55F * in - 0.20F * jerk;
        p[HEAD_Z] = 0;
        p[CHEST_X] = -0.10F * in;
        p[TILT] = 0;
        p[DROP] = 0;
        // legs hang close together, kicking in bursts
        p[RL_X] = 0.08F + kick * 0.3F + 0.3F * jerk;
        p[LL_X] = -0.05F - kick * 0.3F + 0.2F * jerk;
        p[RL_Z] = 0.02F;
        p[LL_Z] = -0.02F;
        p[R_KNEE] = 0.25F + Math.max(0, kick) * 0.4F;
        p[L_KNEE] = 0.25F + Math.max(0, -kick) * 0.4F;
        p[LOOK] = 0.2F;
    }

    /**
     * Moves p[i] toward value by the fraction f. An f of 0 leaves it, 1 lands on value, and an
     * outBack f above 1 overshoots past it. Example: p[i] 0.2, value -1.0 and f 0.5 give -0.4.
     * Later calls on the same index blend from whatever earlier calls left, so call order matters.
     */
    private static void set(float[] p, int i, float value, float f) {
        p[i] += (value - p[i]) * f;
    }

    /**
     * Clamps to 0..1, so the timing formulas accept any t.
     */
    static float clamp(float x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    /**
     * Smoothstep: 0 up to x 0, 1 from x 1, 0.5 at x 0.5, and flat at both ends.
     */
    static float smooth(float x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    /**
     * Fast start and slow finish; x 0.5 gives 0.875.
     */
    static float outCubic(float x) {
        x = 1 - clamp(x);
        return 1 - x * x * x;
    }

    /**
     * Ease-out with overshoot. It gives 0 at x 0 and 1 at x 1, but peaks near 1.10 around x 0.58,
     * so a joint driven by it swings about 10% past its target before settling. The input is
     * clamped to 0..1 first.
     */
    static float outBack(float x) {
        x = clamp(x) - 1;
        return 1 + 2.70158F * x * x * x + 1.70158F * x * x;
    }
}
