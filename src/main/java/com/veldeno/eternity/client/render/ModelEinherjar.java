/*
 * Builds and poses a client-side humanoid model with a ringed, horned helmet, a spear, a shield
 * and a four-segment cape, driven by an EntityEinherjar's state. Each frame, render calls
 * setRotationAngles, which fills a shared 32-slot pose array from the entity's current state, or
 * from a fall pose while f_20919_ is positive. It blends that pose in from the entity's poseFrom
 * and stores the result in poseLast. Walk, hurt and look offsets are then added to a copy, and
 * apply writes every channel into part rotations. setLivingAnimations must run first so that
 * partial holds the current partial tick.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityEinherjar;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelEinherjar extends LegacyModel {
    /**
     * Slot indices into the pose array, one per animated channel; N is the array length, and every
     * index here is below it.
     */
    static final int LEAN = 0, TWIST = 1, DROP = 2, WAIST_X = 3, WAIST_Y = 4;
    static final int CHEST_X = 5, CHEST_Y = 6, CHEST_Z = 7, HEAD_X = 8, HEAD_Y = 9, HEAD_Z = 10;
    static final int RA_X = 11, RA_Y = 12, RA_Z = 13, R_ELBOW = 14;
    static final int LA_X = 15, LA_Y = 16, LA_Z = 17, L_ELBOW = 18;
    static final int RL_X = 19, RL_Z = 20, R_KNEE = 21, LL_X = 22, LL_Z = 23, L_KNEE = 24;
    static final int LOOK = 25, SPEAR = 26, SPEAR_Z = 27, SHIELD_Y = 28, SHIELD_X = 29;
    static final int WALK = 30, TILT = 31, N = 32;

    private static final float PI = (float) Math.PI;
    private static final float RING_RADIUS = 3.2F;
    private static final float RING_Y = -15.3F;

    /**
     * Texture sheet shared by every part; its width and height size the model's texture space in
     * the constructor.
     */
    private final VaultBoxes.Sheet sheet = VaultBoxes.EINHERJAR;

    public final LegacyModelPart root;
    public final LegacyModelPart tassetF, tassetB;
    public final LegacyModelPart abdomen, chest, head;
    public final LegacyModelPart rArm, rFore, lArm, lFore;
    public final LegacyModelPart rLeg, rShin, lLeg, lShin;
    public final LegacyModelPart spear, shield;
    public final LegacyModelPart[] cape = new LegacyModelPart[4];

    /**
     * Reused scratch buffer for the untouched state pose; it is rewritten in full each frame and
     * copied to the entity before any offsets are added.
     */
    private final float[] pose = new float[N];
    /**
     * Partial tick stored by setLivingAnimations and read by setRotationAngles and apply, so a
     * stale value is used if that call is skipped for a frame.
     */
    private float partial;

    public ModelEinherjar() {
        this.textureWidth = sheet.width;
        this.textureHeight = sheet.height;

        // Pelvis is the single root; every other part hangs from it through parent links, so
        // rotating it carries the whole body.
        root = part("pelvis", null, 0F, 12.0F, 0F);
        tassetF = part("tassetF", root, 0F, 0.6F, -2.7F);
        tassetB = part("tassetB", root, 0F, 0.6F, 2.7F);
        part("tassetR", root, 0F, 0F, 0F);
        part("tassetL", root, 0F, 0F, 0F);
        abdomen = part("abdomen", root, 0F, -2.0F, 0F);
        chest = part("chest", abdomen, 0F, -5.0F, 0F);
        part("claspR", chest, 0F, 0F, 0F);
        part("claspL", chest, 0F, 0F, 0F);
        head = part("head", chest, 0F, -8.0F, 0F);
        part("crestStem", head, 0F, -9.6F, 0F);
        part("crestBlade", head, 0F, -10.0F, 0F);

        // Nine helmet ring segments are spread evenly from 45 to 315 degrees, 33.75 degrees apart
        // (45 + i*270/8), leaving a 90-degree gap where the unused arc would be.
        int n = 9;
        for (int i = 0; i < n; i++) {
            float a = (float) Math.toRadians(45.0 + i * 270.0 / (n - 1));
            LegacyModelPart seg = part("ring" + i, head, RING_RADIUS * Mth.m_14031_(a),
                    RING_Y - RING_RADIUS * Mth.m_14089_(a), 0F);
            // Turns each segment by its own angle minus a quarter turn, so a segment at 45 degrees
            // gets -45 degrees.
            seg.rotateAngleZ = a - PI / 2F;
        }
        // side -1 places the right horn at 315 degrees and side +1 places the left horn at 45
        // degrees. Both sit 0.4 beyond the ring radius and 0.3 lower, and they tilt ±0.75 radians.
        for (int side = -1; side <= 1; side += 2) {
            float a = (float) Math.toRadians(side < 0 ? 315.0 : 45.0);
            LegacyModelPart horn = part(side < 0 ? "hornR" : "hornL", head, (RING_RADIUS + 0.4F) * Mth.m_14031_(a),
                    RING_Y - (RING_RADIUS + 0.4F) * Mth.m_14089_(a) + 0.3F, 0F);
            horn.rotateAngleZ = 0.75F * side;
        }

        rArm = part("upperR", chest, -5.5F, -6.6F, 0F);
        part("pauldronR", rArm, 0F, 0F, 0F);
        rFore = part("foreR", rArm, -0.5F, 4.5F, 0F);
        spear = part("spear", rFore, 0F, 6.4F, 0F);
        lArm = part("upperL", chest, 5.5F, -6.6F, 0F);
        part("pauldronL", lArm, 0F, 0F, 0F);
        lFore = part("foreL", lArm, 0.5F, 4.5F, 0F);
        shield = part("shield", lFore, 2.1F, 3.0F, 0F);

        rLeg = part("thighR", root, -2.0F, 0F, 0F);
        rShin = part("shinR", rLeg, 0F, 6.0F, 0F);
        lLeg = part("thighL", root, 2.0F, 0F, 0F);
        lShin = part("shinL", lLeg, 0F, 6.0F, 0F);

        // Chains the cape so that each segment is the child of the one before it; apply depends on
        // this when it turns absolute angles into relative ones. The first segment sits behind and
        // above the chest, and each later one sits 6.0 below its parent.
        LegacyModelPart parent = chest;
        for (int i = 0; i < cape.length; i++) {
            cape[i] = part("cape" + i, parent, 0F, i == 0 ? -7.4F : 6.0F, i == 0 ? 3.1F : 0F);
            parent = cape[i];
        }
    }

    /**
     * Every part is built by VaultParts with this model's sheet, so parts never come from another
     * texture.
     */
    private LegacyModelPart part(String name, LegacyModelPart parent, float x, float y, float z) {
        return VaultParts.part(this, sheet, name, parent, x, y, z);
    }

    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
        partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        // Poses are recomputed on every render, so nothing from the previous frame's part angles
        // carries over.
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        root.render(scale);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
        // Any other entity type leaves the parts exactly as last posed.
        if (!(entity instanceof EntityEinherjar e)) return;
        // Time since the state began, in ticks, plus the fraction of the current tick.
        float t = e.clientStateTicks + partial;

        // Zeroing first means channels that a state function never sets read 0, and a state that
        // animate does not handle leaves the whole pose at zero.
        Arrays.fill(pose, 0F);
        // The fall pose bypasses state animation and blending and is driven by f_20919_ plus
        // partial instead of state time.
        if (e.f_20919_ > 0) {
            fall(pose, e.f_20919_ + partial, ageInTicks);
        } else {
            animate(e.getState(), t, ageInTicks, pose);
            // Blends from the pose saved at the state change into the new pose over blendTicks.
            // For example, THRUST at t = 1.5 passes smooth(0.5) and reaches the full new pose by t
            // = 3.
            float blend = VaultParts.smooth(t / blendTicks(e.getState()));
            if (blend < 1.0F) {
                for (int i = 0; i < N; i++) pose[i] = e.poseFrom[i] + (pose[i] - e.poseFrom[i]) * blend;
            }
        }
        // poseLast receives the blended pose before the walk, hurt and look offsets are added, so
        // those offsets are not copied to the entity.
        System.arraycopy(pose, 0, e.poseLast, 0, N);

        // Offsets go onto a clone so that pose stays the raw state value.
        float[] angles = pose.clone();

        // The WALK channel scales leg motion: states set it near 0 during strikes to pin the feet,
        // and the gate skips the trig when the result is negligible.
        float swing = limbSwingAmount * angles[WALK];
        if (swing > 0.01F) {
            float s = Mth.m_14089_(limbSwing * 0.6662F);
            float c = Mth.m_14031_(limbSwing * 0.6662F);
            angles[RL_X] += s * 0.75F * swing;
            angles[LL_X] -= s * 0.75F * swing;
            // Each knee bends only on its own half of the stride; negative halves are cut off by
            // Math.max, so the legs flex alternately. DROP rises on both halves.
            angles[R_KNEE] += Math.max(0F, -c) * 0.8F * swing;
            angles[L_KNEE] += Math.max(0F, c) * 0.8F * swing;
            angles[DROP] += Math.abs(c) * 0.5F * swing;
            angles[CHEST_Y] += s * 0.08F * swing;
        }

        // Hurt weight comes from f_20916_ minus partial over 10 and is squared, so it fades out
        // quickly. For example, 5 with partial 0 gives 0.5, then 0.25, and tips the chest back by
        // 0.05 radians. It is skipped while falling.
        float hurt = e.f_20916_ > 0 ? (e.f_20916_ - partial) / 10.0F : 0F;
        if (hurt > 0F && e.f_20919_ == 0) {
            hurt = hurt * hurt;
            angles[CHEST_X] -= 0.2F * hurt;
            angles[HEAD_X] -= 0.3F * hurt;
            angles[LEAN] -= 0.08F * hurt;
        }

        // Converts the degree inputs to radians, and LOOK controls how far the head follows: fully
        // when it is 1, not at all when it is 0.
        angles[HEAD_Y] += netHeadYaw * (0.017453292F) * angles[LOOK];
        angles[HEAD_X] += headPitch * (0.017453292F) * angles[LOOK];

        apply(angles, e);
    }

    private void apply(float[] angles, EntityEinherjar e) {
        // DROP lowers the whole body by moving the pelvis pivot down from its rest height of 12.
        root.rotationPointY = 12.0F + angles[DROP];
        root.rotateAngleX = angles[LEAN];
        root.rotateAngleY = angles[TWIST];
        root.rotateAngleZ = angles[TILT];

        abdomen.rotateAngleX = angles[WAIST_X];
        abdomen.rotateAngleY = angles[WAIST_Y];

        chest.rotateAngleX = angles[CHEST_X];
        chest.rotateAngleY = angles[CHEST_Y];
        chest.rotateAngleZ = angles[CHEST_Z];

        // Head pitch and yaw pass through Mth.m_14036_ with fixed bounds, -1.0 to 0.9 for pitch
        // and ±1.10 for yaw.
        head.rotateAngleX = Mth.m_14036_(angles[HEAD_X], -1.0F, 0.9F);
        head.rotateAngleY = Mth.m_14036_(angles[HEAD_Y], -1.10F, 1.10F);
        head.rotateAngleZ = angles[HEAD_Z];

        rArm.rotateAngleX = angles[RA_X];
        rArm.rotateAngleY = angles[RA_Y];
        rArm.rotateAngleZ = angles[RA_Z];
        // Elbows are limited to values at or below zero and knees to values at or above zero, so
        // joints only bend one way whatever the channels hold.
        rFore.rotateAngleX = Math.min(0F, angles[R_ELBOW]);

        lArm.rotateAngleX = angles[LA_X];
        lArm.rotateAngleY = angles[LA_Y];
        lArm.rotateAngleZ = angles[LA_Z];
        lFore.rotateAngleX = Math.min(0F, angles[L_ELBOW]);

        rLeg.rotateAngleX = angles[RL_X];
        rLeg.rotateAngleZ = angles[RL_Z];
        rShin.rotateAngleX = Math.max(0F, angles[R_KNEE]);
        lLeg.rotateAngleX = angles[LL_X];
        lLeg.rotateAngleZ = angles[LL_Z];
        lShin.rotateAngleX = Math.max(0F, angles[L_KNEE]);

        // Subtracts every X rotation inherited through pelvis, abdomen, chest, upper arm and
        // forearm, using the same limited elbow value as rFore. SPEAR therefore behaves as the
        // spear's pitch relative to the pelvis frame instead of being tied to the arm.
        spear.rotateAngleX = angles[SPEAR] - (angles[LEAN] + angles[WAIST_X] + angles[CHEST_X] + angles[RA_X] + Math.min(0F, angles[R_ELBOW]));
        spear.rotateAngleZ = angles[SPEAR_Z];
        shield.rotateAngleY = angles[SHIELD_Y];
        shield.rotateAngleX = angles[SHIELD_X];

        // The front plate cancels body lean and partly follows the waist, and it swings forward
        // with whichever thigh is raised most (the most negative RL_X or LL_X). The back plate
        // follows the thigh pushed furthest back.
        tassetF.rotateAngleX = -angles[LEAN] - angles[WAIST_X] * 0.3F + Math.min(0F, Math.min(angles[RL_X], angles[LL_X])) * 0.7F;
        tassetB.rotateAngleX = -angles[LEAN] + Math.max(0F, Math.max(angles[RL_X], angles[LL_X])) * 0.6F;

        float previous = 0F;
        for (int i = 0; i < cape.length; i++) {
            // Interpolates the entity's cape angles by partial. Each segment gets its angle minus
            // its parent's, because child parts add to their parents' rotations.
            float angle = e.prevCape[i] + (e.cape[i] - e.prevCape[i]) * partial;
            cape[i].rotateAngleX = angle - previous;
            // Only the top segment sways sideways, at half the interpolated capeSway.
            cape[i].rotateAngleZ = i == 0 ? (e.prevCapeSway + (e.capeSway - e.prevCapeSway) * partial) * 0.5F : 0F;
            previous = angle;
        }
        // Undoes the chest chain's pitch so that the cape hangs by its own angles, then lifts it
        // when a leg swings back.
        cape[0].rotateAngleX -= angles[LEAN] + angles[WAIST_X] + angles[CHEST_X];
        cape[0].rotateAngleX += Math.max(0F, Math.max(angles[RL_X], angles[LL_X])) * 0.35F;
    }

    /**
     * Blend lengths in ticks: attack states snap in over 3, STAGGER over 2, POST settles over 10,
     * and all others over 6.
     */
    private static float blendTicks(EntityEinherjar.State state) {
        switch (state) {
            case THRUST:
            case JAB:
            case SWEEP:
            case BASH:
                return 3.0F;
            case STAGGER:
                return 2.0F;
            case POST:
                return 10.0F;
            default:
                return 6.0F;
        }
    }

    /**
     * Dispatches to one pose function per state; ADVANCE uses the plain ready stance, and
     * unhandled states leave the array as given.
     */
    static void animate(EntityEinherjar.State state, float t, float age, float[] angles) {
        switch (state) {
            case THRUST:
                thrust(angles, t, age);
                break;
            case JAB:
                jab(angles, t, age);
                break;
            case SWEEP:
                sweep(angles, t, age);
                break;
            case BASH:
                bash(angles, t, age);
                break;
            case STAGGER:
                stagger(angles, t, age);
                break;
            case POST:
                post(angles, age);
                break;
            case CHALLENGE:
                challenge(angles, t, age);
                break;
            case ADVANCE:
                ready(angles, age);
                break;
            case GUARD:
                guard(angles, t, age);
                break;
            default:
                break;
        }
    }

    /**
     * Relaxed standing pose with a slow breathing sway on the chest, a lowered spear and almost no
     * head follow (LOOK 0.15).
     */
    private static void post(float[] angles, float age) {
        float breath = Mth.m_14031_(age * 0.07F);
        angles[CHEST_X] = -0.03F + breath * 0.012F;
        angles[RA_X] = -0.32F;
        angles[RA_Z] = 0.10F;
        angles[R_ELBOW] = -1.05F;
        angles[SPEAR] = 0.0F;
        angles[LA_X] = 0.04F;
        angles[LA_Z] = -0.12F;
        angles[L_ELBOW] = -0.18F;
        angles[SHIELD_Y] = 0.10F;
        angles[LOOK] = 0.15F;
        angles[WALK] = 1.0F;
    }

    /**
     * Combat crouch that most attack poses start from; the breathing term bobs DROP between 0.80
     * and 1.00 and nudges the spear angle.
     */
    private static void ready(float[] angles, float age) {
        float breath = Mth.m_14031_(age * 0.12F);
        angles[DROP] = 0.90F + breath * 0.10F;
        angles[LEAN] = 0.10F;
        angles[CHEST_Y] = -0.18F;

        angles[RA_X] = -0.55F;
        angles[RA_Y] = 0.12F;
        angles[RA_Z] = 0.18F;
        angles[R_ELBOW] = -0.90F;
        angles[SPEAR] = 1.42F + breath * 0.02F;

        angles[LA_X] = -1.10F;
        angles[LA_Y] = 1.25F;
        angles[LA_Z] = 0.0F;
        angles[L_ELBOW] = -0.47F;
        angles[SHIELD_Y] = 0.30F;

        angles[LL_X] = -0.32F;
        angles[L_KNEE] = 0.38F;
        angles[RL_X] = 0.26F;
        angles[R_KNEE] = 0.28F;

        angles[HEAD_X] = 0.05F;
        angles[LOOK] = 0.85F;
        angles[WALK] = 1.0F;
    }

    /**
     * Runs from post to ready in three phases. The arm lifts until the lift weight is cut off from
     * t = 12 over 2 ticks. The slam ramps linearly over t = 12 to 14 and fades from t = 18 over 6
     * ticks. Everything then eases into ready from t = 20 over 12 ticks, while LOOK rises from 0.6
     * to 1.0.
     */
    private static void challenge(float[] angles, float t, float age) {
        post(angles, age);
        float lift = VaultParts.smooth(t / 8.0F) * (1.0F - VaultParts.smooth((t - 14.0F + 2.0F) / 2.0F));
        VaultParts.set(angles, RA_X, -0.75F, lift);
        VaultParts.set(angles, R_ELBOW, -1.55F, lift);
        VaultParts.set(angles, HEAD_X, -0.12F, lift);
        angles[CHEST_X] -= 0.08F * lift;
        float slam = VaultParts.clamp((t - 14.0F + 2.0F) / 2.0F) * (1.0F - VaultParts.smooth((t - 14.0F - 4.0F) / 6.0F));
        VaultParts.set(angles, RA_X, -0.18F, slam);
        VaultParts.set(angles, R_ELBOW, -0.90F, slam);
        angles[DROP] += 0.60F * slam;
        angles[R_KNEE] += 0.15F * slam;
        // A fresh zeroed array keeps the ready target separate from the pose being built.
        float[] ready = new float[N];
        ready(ready, age);
        float into = VaultParts.smooth((t - 20.0F) / 12.0F);
        for (int i = 0; i < N; i++) angles[i] += (ready[i] - angles[i]) * into;
        angles[LOOK] = 0.6F + 0.4F * into;
    }

    private static void thrust(float[] angles, float t, float age) {
        ready(angles, age);
        // The wind-up weight rises over t/10 and is cut off from t = 10 over 2 ticks. The lunge is
        // then handed to VaultParts.strike with 10, 13 and 21.
        int hit = 13;
        float wind = VaultParts.smooth(t / (hit - 3.0F)) * (1.0F - VaultParts.smooth((t - hit + 3.0F) / 2.0F));
        VaultParts.set(angles, RA_X, 0.30F, wind);
        VaultParts.set(angles, RA_Y, 0.30F, wind);
        VaultParts.set(angles, R_ELBOW, -1.45F, wind);
        VaultParts.set(angles, SPEAR, 1.48F, wind);
        VaultParts.set(angles, CHEST_Y, 0.45F, wind);
        angles[WAIST_Y] += 0.15F * wind;
        angles[DROP] += 0.40F * wind;
        VaultParts.set(angles, LL_X, -0.45F, wind);
        VaultParts.set(angles, LA_X, -1.00F, wind);

        float lunge = VaultParts.strike(t, hit - 3.0F, hit, 21.0F);
        VaultParts.set(angles, RA_X, -1.50F, lunge);
        VaultParts.set(angles, RA_Y, -0.05F, lunge);
        VaultParts.set(angles, RA_Z, 0.05F, lunge);
        VaultParts.set(angles, R_ELBOW, -0.04F, lunge);
        VaultParts.set(angles, SPEAR, 1.60F, lunge);
        VaultParts.set(angles, CHEST_Y, -0.42F, lunge);
        VaultParts.set(angles, LEAN, 0.32F, lunge);
        VaultParts.set(angles, RL_X, 0.78F, lunge);
        VaultParts.set(angles, R_KNEE, 0.18F, lunge);
        VaultParts.set(angles, LL_X, -0.80F, lunge);
        VaultParts.set(angles, L_KNEE, 0.75F, lunge);
        VaultParts.set(angles, LA_X, -0.95F, lunge);
        VaultParts.set(angles, LA_Y, 1.05F, lunge);
        angles[DROP] += 1.20F * lunge;
        // Legs stop walking in proportion to whichever phase is stronger, so the feet stay planted
        // for the whole attack.
        angles[WALK] = 1.0F - Math.max(wind, lunge);
    }

    private static void jab(float[] angles, float t, float age) {
        ready(angles, age);
        // Two jabs with separate timings; taking the larger weight lets the same arm pose serve
        // both.
        float a = VaultParts.strike(t, 3.5F, 6.0F, 9.0F);
        float b = VaultParts.strike(t, 10.5F, 13.0F, 17.0F);
        float jab = Math.max(a, b);
        VaultParts.set(angles, RA_X, -1.25F, jab);
        VaultParts.set(angles, RA_Y, 0.0F, jab);
        VaultParts.set(angles, R_ELBOW, -0.20F, jab);
        VaultParts.set(angles, SPEAR, 1.57F, jab);
        angles[CHEST_Y] -= 0.22F * jab;
        angles[LEAN] += 0.10F * jab;
        angles[WALK] = 1.0F - jab;
    }

    private static void sweep(float[] angles, float t, float age) {
        ready(angles, age);
        // Same wind-up timing as thrust, but the arm swings across to the other side. The swing
        // passes 10, 14 and 22 to strike, and SPEAR_Z adds a cut angle.
        int hit = 13;
        float wind = VaultParts.smooth(t / (hit - 3.0F)) * (1.0F - VaultParts.smooth((t - hit + 3.0F) / 2.0F));
        VaultParts.set(angles, RA_X, -1.20F, wind);
        VaultParts.set(angles, RA_Y, 1.05F, wind);
        VaultParts.set(angles, R_ELBOW, -0.15F, wind);
        VaultParts.set(angles, SPEAR, 1.57F, wind);
        VaultParts.set(angles, CHEST_Y, 0.65F, wind);
        angles[DROP] += 0.50F * wind;

        float swing = VaultParts.strike(t, hit - 3.0F, hit + 1.0F, 22.0F);
        VaultParts.set(angles, RA_X, -1.30F, swing);
        VaultParts.set(angles, RA_Y, -1.05F, swing);
        VaultParts.set(angles, R_ELBOW, -0.10F, swing);
        VaultParts.set(angles, SPEAR, 1.60F, swing);
        VaultParts.set(angles, CHEST_Y, -0.70F, swing);
        VaultParts.set(angles, LEAN, 0.18F, swing);
        VaultParts.set(angles, SPEAR_Z, -0.25F, swing);
        VaultParts.set(angles, RL_X, 0.50F, swing);
        VaultParts.set(angles, LL_X, -0.55F, swing);
        VaultParts.set(angles, L_KNEE, 0.60F, swing);
        angles[DROP] += 0.70F * swing;
        angles[WALK] = 1.0F - Math.max(wind, swing);
    }

    private static void bash(float[] angles, float t, float age) {
        ready(angles, age);
        // Shorter attack: the coil builds over t/6 and is cut off from t = 6 over 2 ticks, then
        // the shield drives forward using strike with 6, 8 and 16.
        int hit = 8;
        float coil = VaultParts.smooth(t / (hit - 2.0F)) * (1.0F - VaultParts.smooth((t - hit + 2.0F) / 2.0F));
        VaultParts.set(angles, CHEST_Y, 0.35F, coil);
        VaultParts.set(angles, LA_X, -0.95F, coil);
        angles[DROP] += 0.60F * coil;

        float drive = VaultParts.strike(t, hit - 2.0F, hit, 16.0F);
        VaultParts.set(angles, CHEST_Y, -0.55F, drive);
        VaultParts.set(angles, LA_X, -1.30F, drive);
        VaultParts.set(angles, LA_Y, 1.15F, drive);
        VaultParts.set(angles, L_ELBOW, -0.30F, drive);
        VaultParts.set(angles, SHIELD_Y, 0.45F, drive);
        VaultParts.set(angles, LEAN, 0.32F, drive);
        VaultParts.set(angles, LL_X, -0.75F, drive);
        VaultParts.set(angles, L_KNEE, 0.70F, drive);
        VaultParts.set(angles, RL_X, 0.60F, drive);
        angles[DROP] += 0.80F * drive;
        angles[WALK] = 1.0F - drive;
    }

    private static void guard(float[] angles, float t, float age) {
        ready(angles, age);
        // Raises the guard over the first 5 ticks and lowers it from t = 35 over 5 ticks. Walking
        // is only damped to 40% at full guard.
        float in = VaultParts.smooth(t / 5.0F) * (1.0F - VaultParts.smooth((t - 40.0F + 5.0F) / 5.0F));
        // A small age-driven term is added to the shield arm target so the raised shield wavers
        // slightly.
        float tremor = Mth.m_14031_(age * 0.9F) * 0.010F;
        angles[DROP] += 1.60F * in;
        VaultParts.set(angles, LEAN, 0.20F, in);

        VaultParts.set(angles, LA_X, -1.20F + tremor, in);
        VaultParts.set(angles, LA_Y, 1.30F, in);
        VaultParts.set(angles, L_ELBOW, -0.40F, in);
        VaultParts.set(angles, SHIELD_Y, 0.30F, in);

        VaultParts.set(angles, RA_X, -2.45F, in);
        VaultParts.set(angles, RA_Y, 0.15F, in);
        VaultParts.set(angles, RA_Z, 0.10F, in);
        VaultParts.set(angles, R_ELBOW, -0.75F, in);
        VaultParts.set(angles, SPEAR, 1.78F, in);

        VaultParts.set(angles, HEAD_X, 0.15F, in);
        VaultParts.set(angles, L_KNEE, 0.70F, in);
        VaultParts.set(angles, R_KNEE, 0.60F, in);
        angles[WALK] = 1.0F - in * 0.6F;
    }

    private static void stagger(float[] angles, float t, float age) {
        ready(angles, age);
        // Recoil uses outCubic of a linear ramp over the first 3 ticks and recovers from t = 8
        // over 10 ticks. WALK drops as hit rises.
        float hit = VaultParts.outCubic(VaultParts.clamp(t / 3.0F)) * (1.0F - VaultParts.smooth((t - 8.0F) / 10.0F));
        VaultParts.set(angles, LEAN, -0.25F, hit);
        VaultParts.set(angles, HEAD_X, -0.40F, hit);
        VaultParts.set(angles, CHEST_X, -0.30F, hit);
        VaultParts.set(angles, LA_X, -0.40F, hit);
        VaultParts.set(angles, LA_Y, 0.0F, hit);
        VaultParts.set(angles, LA_Z, -0.90F, hit);
        VaultParts.set(angles, SHIELD_Y, 0.0F, hit);
        VaultParts.set(angles, RA_Z, 0.60F, hit);
        VaultParts.set(angles, SPEAR, 0.60F, hit);
        VaultParts.set(angles, RL_X, -0.40F, hit);
        VaultParts.set(angles, LL_X, 0.40F, hit);
        angles[WALK] = 1.0F - hit;
    }

    /**
     * Death pose in two stages: a kneel eased by outBack over 10 ticks, then from t = 18 a 10-tick
     * topple that adds lean and drop. WALK and LOOK are zeroed so neither walk cycle nor head
     * tracking disturbs it.
     */
    private static void fall(float[] angles, float t, float age) {
        ready(angles, age);
        float kneel = VaultParts.outBack(VaultParts.clamp(t / 10.0F));
        VaultParts.set(angles, DROP, 6.50F, kneel);
        VaultParts.set(angles, RL_X, 0.20F, kneel);
        VaultParts.set(angles, R_KNEE, 1.55F, kneel);
        VaultParts.set(angles, LL_X, -1.30F, kneel);
        VaultParts.set(angles, L_KNEE, 1.50F, kneel);
        VaultParts.set(angles, HEAD_X, 0.45F, kneel);
        VaultParts.set(angles, CHEST_X, 0.25F, kneel);
        VaultParts.set(angles, SPEAR, 0.25F, kneel);

        VaultParts.set(angles, RA_X, -0.70F, kneel);
        VaultParts.set(angles, R_ELBOW, -0.50F, kneel);
        VaultParts.set(angles, LA_X, 0.10F, kneel);
        VaultParts.set(angles, LA_Y, 0.0F, kneel);
        VaultParts.set(angles, LA_Z, -0.30F, kneel);
        VaultParts.set(angles, SHIELD_Y, 0.0F, kneel);

        float topple = VaultParts.smooth((t - 18.0F) / 10.0F);
        angles[LEAN] += 1.45F * topple;
        angles[DROP] += 3.00F * topple;
        VaultParts.set(angles, RA_X, -2.60F, topple);
        VaultParts.set(angles, LA_X, -2.40F, topple);
        VaultParts.set(angles, HEAD_X, -0.30F, topple);
        VaultParts.set(angles, SPEAR, 1.50F, topple);
        angles[WALK] = 0.0F;
        angles[LOOK] = 0.0F;
    }
}
