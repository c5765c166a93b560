package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.DestroyerBody;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.entity.EntityDestroyerArmor;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Model of the Destroyer and its armor, posed from a flat array of joint values indexed by the constants below. **/
@OnlyIn(Dist.CLIENT)
public class ModelDestroyer extends LegacyModel {
    /**
     * Indices into the pose array, with N as its length. A new joint takes the next index and N
     * grows with it. DROP is the slot written elsewhere as p[2], and CHEST_X the one written as
     * p[5].
     */
    static final int LEAN = 0, TWIST = 1, DROP = 2, WAIST_X = 3, WAIST_Y = 4, CHEST_X = 5, CHEST_Y = 6,
                     CHEST_Z = 7, NECK_X = 8, HEAD_X = 9, HEAD_Y = 10, HEAD_Z = 11, RA_X = 12, RA_Y = 13,
                     RA_Z = 14, R_ELBOW = 15, LA_X = 16, LA_Y = 17, LA_Z = 18, L_ELBOW = 19, RL_X = 20,
                     RL_Z = 21, R_KNEE = 22, LL_X = 23, LL_Z = 24, L_KNEE = 25, LOOK = 26, WALK = 27,
                     TILT = 28, CROWN = 29, R_WRIST = 30, L_WRIST = 31, N = 32;

    private final VaultBoxes.Sheet sheet = VaultBoxes.DESTROYER;

    public final LegacyModelPart root;
    public final LegacyModelPart abdomen;
    public final LegacyModelPart chest;
    public final LegacyModelPart backR, backL;
    public final LegacyModelPart trapR, trapL;
    public final LegacyModelPart neck;
    public final LegacyModelPart head;
    public final LegacyModelPart faceR, faceL;
    public final LegacyModelPart crownR, crownL;
    public final LegacyModelPart rShoulder;
    public final LegacyModelPart rArm;
    public final LegacyModelPart rFore;
    public final LegacyModelPart rFist;
    public final LegacyModelPart lShoulder;
    public final LegacyModelPart lArm;
    public final LegacyModelPart lFore;
    public final LegacyModelPart lFist;
    public final LegacyModelPart rLeg;
    public final LegacyModelPart rShin;
    public final LegacyModelPart lLeg;
    public final LegacyModelPart lShin;

    private final LegacyModelPart[] plug;
    private final LegacyModelPart cavity;

    private final float[] pose = new float[N];
    /**
     * Set in setLivingAnimations and read here for the state clock, the hurt timer and the
     * entity's face, back and flight values. That call must come before render for the value to
     * belong to the frame being drawn.
     */
    private float partial;

    public ModelDestroyer() {
        textureWidth = sheet.width;
        textureHeight = sheet.height;

        root = part("pelvis", null, 0, 11, 0);
        abdomen = part("abdomen", root, 0, -1F, 0);
        part("abdomenR", abdomen, 0, 0, 0);
        part("abdomenL", abdomen, 0, 0, 0);
        chest = part("chest", abdomen, 0, -6.5F, 0);
        part("chestR", chest, 0, 0, 0);
        part("chestL", chest, 0, 0, 0);

        plug = new LegacyModelPart[] {
                part("plug", chest, 0, 0, 0),
                part("plugR", chest, 0, 0, 0),
                part("plugL", chest, 0, 0, 0)
        };
        cavity = part("cavity", chest, 0, 0, 0);
        // Closed by default, matching hollow(false).
        cavity.isHidden = true;

        backR = part("backR", chest, -5.5F, -5.5F, 4.5F);
        backL = part("backL", chest, 5.5F, -5.5F, 4.5F);
        trapR = part("trapR", chest, -2, -12.4F, 0.2F);
        // The trap angles are fixed here; apply never changes them.
        trapR.rotateAngleZ = -0.5f;
        trapL = part("trapL", chest, 2, -12.4F, 0.2F);
        trapL.rotateAngleZ = 0.5f;
        neck = part("neck", chest, 0, -8.8F, -1.4F);

        head = part("head", neck, 0, -2, -0.6F);
        part("headR", head, 0, 0, 0);
        part("headL", head, 0, 0, 0);
        part("core", head, 0, 0, 0);
        faceR = part("faceR", head, -3, 0, -3);
        faceL = part("faceL", head, 3, 0, -3);
        crownR = part("crownR", head, 0, -9.2F, 0);
        crownL = part("crownL", head, 0, -9.2F, 0);

        rShoulder = part("shoulderR", chest, -7.5F, -7.5F, 0);
        rArm = part("upperR", rShoulder, -1, 2.5F, 0);
        rFore = part("foreR", rArm, 0, 8, 0);
        rFist = part("fistR", rFore, 0, 8, 0);
        lShoulder = part("shoulderL", chest, 7.5F, -7.5F, 0);
        lArm = part("upperL", lShoulder, 1, 2.5F, 0);
        lFore = part("foreL", lArm, 0, 8, 0);
        lFist = part("fistL", lFore, 0, 8, 0);
        rLeg = part("thighR", root, -3, 0, 0);
        rShin = part("shinR", rLeg, 0, 7, 0);
        lLeg = part("thighL", root, 3, 0, 0);
        lShin = part("shinL", lLeg, 0, 7, 0);
    }

    private LegacyModelPart part(String name, LegacyModelPart parent, float x, float y, float z) {
        return VaultParts.part(this, sheet, name, parent, x, y, z);
    }

    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
        partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        // Recomputes the pose and writes it back to the entity on every call. renderPose redraws
        // the last pose without doing either.
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        root.render(scale);
    }

    /** Shows the open cavity in place of the chest plugs when open. **/
    public void hollow(boolean open) {
        // Plugs and cavity are always opposite: open hides the plugs and shows the cavity.
        for (LegacyModelPart part : plug)
            part.isHidden = open;

        cavity.isHidden = !open;
    }

    /** Renders the current pose without recomputing it. **/
    public void renderPose(float scale) {
        root.render(scale);
    }

    /** Applies the transforms from the pelvis down to the chest. **/
    public void toChest(float scale) {
        // Same parent order as in the constructor. The caller needs the matrix the body renders
        // with and a pose already set by setRotationAngles, or attachments land off the body.
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
    }

    /** Applies the transforms from the pelvis down to the head, then moves to the face. **/
    public void toFace(float scale) {
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);

        neck.postRender(scale);
        head.postRender(scale); // the face slot lives on the head.
        // Offsets are multiplied by scale, so -7 and -4 are model units like the part offsets.
        LegacyGL.translate(0f, -7f * scale, -4f * scale);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
        // Each animation writes only some joints, and many add with += (p[2] is DROP), so the
        // buffer must start at zero every frame.
        Arrays.fill(pose, 0f);

        float blend;
        float[] from, into;

        if (entity instanceof EntityDestroyer d) {
            float clock = d.clientStateTicks + partial;
            animate(d, d.getState(), clock, ageInTicks, pose);
            // The clock counts ticks since the state began plus the partial tick. With PUNCH's 5
            // ticks, clock 2.5 passes 0.5 to smooth. Both blend-tick tables return at least 1,
            // which keeps this division finite.
            blend = VaultParts.smooth(clock / blendTicks(d.getState()));
            from = d.poseFrom;
            into = d.poseLast;
        }
        else if (entity instanceof EntityDestroyerArmor a) {
            float clock = a.clientStateTicks + partial;
            animateArmor(a.getState(), clock, ageInTicks, pose);
            blend = VaultParts.smooth(clock / armorBlendTicks(a.getState()));
            from = a.poseFrom;
            into = a.poseLast;
        }
        else return;

        // Eases from the previous pose into the new state's pose.

        if (blend < 1f) {
            // from and into are read and written for N entries, so the entity's arrays must hold
            // at least N floats.
            for (int i = 0; i < N; i++)
                pose[i] = from[i] + (pose[i] - from[i]) * blend;
        }

        // Stores the blended pose on the entity so the next state blends from it.

        System.arraycopy(pose, 0, into, 0, N);

        // Gait, flight, wounds, recoil, look and aim go only on this copy. The entity's array
        // keeps the eased state pose alone, so the next state blends from that and not from a
        // mid-stride or mid-flinch frame.
        float[] p = pose.clone();

        // Flight runs before the gait because it rewrites WALK. Full flight sets WALK to 0, and
        // landing scales it by 1 - open, which mutes the stride below.
        if (entity instanceof EntityDestroyerArmor armor)
            air(armor, p, ageInTicks);

        // Gait scaled by the walk weight, silent when idle.
        float walk = limbSwingAmount * p[WALK];
        // Below 0.01 the stride is skipped entirely.
        if (walk > 0.01f) {
            float t = limbSwing * 0.42f;
            float c = Mth.m_14089_(t), s = Mth.m_14031_(t);

            p[RL_X] += c * 0.55f * walk;
            p[LL_X] -= c * 0.55f * walk;
            // Each knee bends on one half of the stride only and adds nothing on the other.
            p[R_KNEE] += Math.max(0f, -s) * 0.7f * walk;
            p[L_KNEE] += Math.max(0f, s) * 0.7f * walk;

            // Hips roll toward the grounded leg.
            p[TILT] += c * 0.06f * walk;

            // Arms swing opposite the legs, the chest twisting with them.

            p[RA_X] -= c * 0.22f * walk;
            p[LA_X] += c * 0.22f * walk;
            p[CHEST_Y] += c * 0.09f * walk;

            // The body bobs twice per stride.

            p[2] += (1f - Math.abs(c)) * 0.60f * walk;
        }

        // Damage and recent hits distort the armor's pose.

        if (entity instanceof EntityDestroyerArmor armor)
            wounded(armor, p, limbSwing, limbSwingAmount * p[WALK], ageInTicks);

        // Recoil while the hurt timer runs.

        LivingEntity living = (LivingEntity) entity;
        // Only the two entity types reach this point. Both are cast to LivingEntity here and to
        // DestroyerBody below, so each must be both. Timer 10 at partial 0 gives hit 1 and full
        // recoil; timer 5 at partial 0.5 gives 0.45, squared to about 0.2.
        float hit = living.f_20916_ > 0 ? (living.f_20916_ - partial) / 10f : 0f;

        if (hit > 0f) {
            p[CHEST_X] -= 0.06f * hit * hit;
            p[HEAD_X] -= 0.10f * hit * hit;
        }

        // The head follows the look direction, scaled by LOOK.

        p[HEAD_Y] += netHeadYaw * 0.017453292f * p[LOOK];
        // 0.017453292 converts degrees to radians. LOOK at 0 (dormant, fall) turns tracking off.
        // apply clamps the summed head angles afterwards.
        p[HEAD_X] += headPitch * 0.017453292f * p[LOOK];

        // The sweep aims by sight, the head tracks the ray where the torso cannot.

        if (entity instanceof EntityDestroyer d && d.getState() == EntityDestroyer.State.SWEEP) {
            // Aim yaw is in degrees. 60% goes to the head and 40% to the chest, so together they
            // turn by the full aim.
            float aim = d.getAimYaw() * 0.017453292f;
            p[HEAD_Y] += aim * 0.6f;
            p[CHEST_Y] += aim * 0.4f;
        }

        // The hidden flags stay on the parts between frames, so they are reset each frame.
        // Anything but armor with CRADLE gets the plugs back.
        hollow(entity instanceof EntityDestroyerArmor a && a.has(ArmorUpgrade.CRADLE));

        DestroyerBody body = (DestroyerBody) entity;
        apply(p, body.faceOpen(partial), body.backOpen(partial));
    }

    /// The Wounds ///

    private static void wounded(EntityDestroyerArmor a, float[] p, float limbSwing, float walk, float age) {
        EntityDestroyerArmor.State s = a.getState();

        // No wounds while down, empty or rising, where the pose comes only from fall or empty.
        if (s == EntityDestroyerArmor.State.DOWN || s == EntityDestroyerArmor.State.EMPTY || s == EntityDestroyerArmor.State.RISE) return;

        // Uses the ordinal, so the order of the condition constants decides which stages limp.
        // Stage 2 weighs 0.55 and stage 3 weighs 1.
        int stage = a.condition().ordinal();

        // From the third condition stage on: a limp on the right leg and a sagging posture.

        if (stage >= 2) {
            float f = stage == 3 ? 1f : 0.55f;
            float t = limbSwing * 0.42f;
            float cos = Mth.m_14089_(t), sin = Mth.m_14031_(t);

            // Takes back part of the gait's right hip swing. At stage 3 the swing keeps 1 - 0.45 =
            // 55% (0.30 instead of 0.55 times c·walk); at stage 2 it keeps about 75%.
            p[RL_X] -= cos * 0.55f * walk * 0.45f * f;
            // At stage 3 the right knee keeps 40% of its gait bend.
            p[R_KNEE] -= Math.max(0f, -sin) * 0.7f * walk * 0.6f * f;
            p[TILT] += -0.03f * f - Math.max(0f, -cos) * walk * 0.09f * f;
            p[2] += Math.max(0f, -cos) * walk * 0.7f * f;
            p[HEAD_X] += 0.10f * f;

            p[RA_X] += 0.08f * f;
            p[RA_Z] += 0.05f * f;
        }

        // The worst stage trembles even at rest.
        if (stage == 3) {
            p[CHEST_Z] += Mth.m_14031_(age * 2.7f) * 0.008f;
            p[HEAD_Z] += Mth.m_14031_(age * 3.3f) * 0.012f;
        }

        // Flinch from the last hit, fading with the jolt.
        float flinch = a.jolt;
        if (flinch > 0.01f) {
            p[CHEST_X] -= flinch * 0.14f;
            p[HEAD_X] -= flinch * 0.3f * Mth.m_14031_(age * 3f);
            p[HEAD_Z] += flinch * 0.18f * Mth.m_14031_(age * 4.1f);
            p[RA_Z] -= flinch * 0.25f;
            p[LA_Z] += flinch * 0.25f;
            p[2] += flinch * 0.7f;
        }
    }

    /// Assembly ///

    private void apply(float[] p, float face, float back) {
        // 11 is the pelvis offset given to root in the constructor. DROP adds to it, so positive
        // DROP lowers the body in model units, as fall's 9 does for kneeling.
        root.rotationPointY = 11 + p[DROP];
        root.rotateAngleX = p[LEAN];
        root.rotateAngleY = p[TWIST];
        root.rotateAngleZ = p[TILT];

        abdomen.rotateAngleX = p[WAIST_X];
        abdomen.rotateAngleY = p[WAIST_Y];

        chest.rotateAngleX = p[CHEST_X];
        chest.rotateAngleY = p[CHEST_Y];
        chest.rotateAngleZ = p[CHEST_Z];

        neck.rotateAngleX = p[NECK_X];
        // Head pitch is limited to -0.90..0.80 rad and yaw to ±1.20 after every addition, look and
        // aim included.
        head.rotateAngleX = Mth.m_14036_(p[HEAD_X], -0.90f, 0.80f);
        head.rotateAngleY = Mth.m_14036_(p[HEAD_Y], -1.20f, 1.20f);
        head.rotateAngleZ = p[HEAD_Z];

        // Face plates swing open with a slight overshoot.
        float fh = VaultParts.outBack(face) * 1.35f;
        faceR.rotateAngleY = -0.22f + fh;
        faceL.rotateAngleY = 0.22f - fh;

        // Back doors swing outward.
        float bh = VaultParts.outBack(back) * 1.75f;
        backR.rotateAngleY = -bh;
        backL.rotateAngleY = bh;

        // Crown plates tilt outward and dip as the face opens.
        crownR.rotateAngleZ = 0.24f;
        crownL.rotateAngleZ = -0.24f;
        crownR.rotateAngleX = crownL.rotateAngleX = p[CROWN] - 0.35f * VaultParts.smooth(face);

        rArm.rotateAngleX = p[RA_X];
        rArm.rotateAngleY = p[RA_Y];
        rArm.rotateAngleZ = p[RA_Z];
        // Elbows here and knees below are cut to one side of zero: elbows to zero or less, knees
        // to zero or more. Animation values past that are dropped.
        rFore.rotateAngleX = Math.min(0f, p[R_ELBOW]);
        rFist.rotateAngleX = p[R_WRIST];
        lArm.rotateAngleX = p[LA_X];
        lArm.rotateAngleY = p[LA_Y];
        lArm.rotateAngleZ = p[LA_Z];
        lFore.rotateAngleX = Math.min(0f, p[L_ELBOW]);
        lFist.rotateAngleX = p[L_WRIST];

        rLeg.rotateAngleX = p[RL_X];
        rLeg.rotateAngleZ = p[RL_Z];
        rShin.rotateAngleX = Math.max(0f, p[R_KNEE]);
        lLeg.rotateAngleX = p[LL_X];
        lLeg.rotateAngleZ = p[LL_Z];
        lShin.rotateAngleX = Math.max(0f, p[L_KNEE]);
    }

    /// Ground States ///

    private static float blendTicks(EntityDestroyer.State s) {
        switch (s) {
            case PUNCH:
            case BACKHAND:
            case STOMP:
                return 5;
            case STAGGER:
                return 3;
            case WAKE:
            case DORMANT:
                return 1; // almost no easing into these.
            default:
                return 8;
        }
    }

    /**
     * There is no default. Any state without a case keeps the cleared pose, with every joint 0 and
     * LOOK and WALK at 0, so it gets no stride and no head tracking.
     */
    static void animate(EntityDestroyer d, EntityDestroyer.State s, float t, float age, float[] p) {

        switch (s) {
            case PUNCH:
                punch(p, t, age);
                break;
            case BACKHAND:
                backhand(p, t, age);
                break;
            case STOMP:
                stomp(p, t, age);
                break;
            case STAGGER:
                stagger(p, t, age);
                break;
            case WAKE:
                wake(p, t, age);
                break;
            case DORMANT:
                dormant(p);
                break;
            case STALK:
                stalk(p, age);
                break;
            case HAMMER:
                hammer(p, t, age, 25);
                break;
            case RAY:
                // RAY fires from tick 36 and ends at 96; SWEEP uses 32 and 76.
                ray(p, t, age, 36, 96);
                break;
            case SWEEP:
                ray(p, t, age, 32, 76);
                break;
            case FALL:
                fall(p, t);
                break;
            case WRECK:
                // WRECK is fall's frame at tick 70, held still.
                fall(p, 70);
                break;
        }
    }

    /// Armor States ///

    private static float armorBlendTicks(EntityDestroyerArmor.State s) {
        switch (s) {
            case PUNCH_R:
            case PUNCH_L:
                return 3; // a jab snaps out quickly.
            case RISE:
                return 1;
            case EMPTY:
            case DOWN:
                return 16; // slow settle into the empty and downed poses.
            default:
                return 8;
        }
    }

    static void animateArmor(EntityDestroyerArmor.State s, float t, float age, float[] p) {

        switch (s) {
            case PUNCH_R:
                jab(p, t, age, true);
                break;
            case PUNCH_L:
                jab(p, t, age, false);
                break;
            // RISE runs fall's clock backwards. t 0 gives fall at 70, t 35 gives 35, and from t 70
            // on fall stays at 0.
            case RISE:
                // The rise is the fall played in reverse.
                fall(p, 70 * (1f - VaultParts.clamp(t / 70f)));
                break;
            case EMPTY:
                empty(p);
                break;
            case DOWN:
                // Capped at tick 40, before fall's topple window opens at tick 50, so DOWN stays
                // kneeling.
                fall(p, Math.min(t, 40));
                break;
            case ENTER: {
                // Blends from empty into the ready stance.
                empty(p);
                float[] pose = new float[N];
                stalk(pose, age);
                // The pose stays empty until tick 30, then eases into the stance over 12 ticks.
                float ease = VaultParts.smooth((t - 30) / 12);
                for (int i = 0; i < N; i++)
                    p[i] += (pose[i] - p[i]) * ease;
                // A short drop and shake as the wearer settles in.
                float land = VaultParts.clamp((t - 30) / 2) * (1f - VaultParts.smooth((t - 30 - 2) / 8));
                // land rises over ticks 30 to 32 and fades over 32 to 40.
                p[2] += 0.6f * land;
                p[5] += Mth.m_14031_(age * 3.7f) * 0.030f * land;
                break;
            }
            case EXIT: {
                // Blends from the ready stance back to empty.
                stalk(p, age);
                float[] out = new float[N];
                empty(out);
                float fold = VaultParts.smooth(t / 14f);
                for (int i = 0; i < N; i++)
                    p[i] += (out[i] - p[i]) * fold;
                break;
            }
            case SLAM:
                hammer(p, t, age, 18);
                break;
            case RAY:
                // end is about a billion ticks away, so the brace and the fire never fade while
                // the state lasts.
                ray(p, t, age, 10, Integer.MAX_VALUE / 2);
                p[WALK] = 0.5f; // half the walk cycle while firing.
                break;
            case VENT:
                vent(p, t, age);
                break;
            case IMPLODE:
                // At 2.5 times speed the cap of 40 is reached at tick 16.
                fall(p, Math.min(t * 2.5f, 40)); // a faster fall.
                break;
            default:
                stalk(p, age);
                break;
        }
    }

    /// Flight ///

    /** Blends the pose toward the flight pose and the airborne landing pose.
        Attack states keep their arms. **/
    private void air(EntityDestroyerArmor a, float[] p, float age) {
        float w = a.flight(partial);
        float t = a.airborne(partial);

        if (w < 0.001f && t < 0.001f) return;

        EntityDestroyerArmor.State s = a.getState();

        // In these states the arms keep their attack pose: flight blending, the crouch and the
        // landing spread all skip the arm joints.
        boolean strike = s == EntityDestroyerArmor.State.PUNCH_R || s == EntityDestroyerArmor.State.PUNCH_L
                || s == EntityDestroyerArmor.State.SLAM || s == EntityDestroyerArmor.State.RAY
                || s == EntityDestroyerArmor.State.RAY_END;

        if (w > 0.001f) {
            float bank = a.bank(partial);
            float roll = a.climb(partial);
            float flap = a.lean(partial);

            // How far from hover toward the swept fast-flight pose.
            float swept = VaultParts.clamp((flap - 0.10f) / 1.0f);
            // swept runs from 0 at lean 0.10 to 1 at lean 1.10, clamped; hovered is its
            // complement.
            float hovered = 1f - swept;

            float[] f = new float[N];
            // f starts at zero, so every joint blends toward zero by w. LOOK and CROWN are the
            // exceptions, copied from p so they stay as they were.
            f[LOOK] = p[LOOK];
            f[CROWN] = p[CROWN];

            // Body leans and banks with the flight, the head kept level.
            f[LEAN] = flap;
            f[TILT] = bank;
            f[CHEST_Z] = bank * 0.15f;
            f[CHEST_X] = 0.05f - 0.12f * roll * hovered;
            f[NECK_X] = -0.30f * flap;
            f[HEAD_X] = -0.55f * flap;
            f[HEAD_Z] = -bank * 0.50f;
            f[2] = Mth.m_14031_(age * 0.10f) * 0.6f * hovered;

            float s2 = Mth.m_14031_(age * 1.7f) * 0.025f * swept; // flutter at speed.

            // Wrists bent at hover, straight at speed.
            f[R_WRIST] = lerp(0.35f, 0.00f, swept);
            f[L_WRIST] = lerp(0.35f, 0.00f, swept);

            // Arms swing back and close in toward the body at speed.
            f[RA_X] = lerp(-0.20f, 0.60f, swept) + 0.15f * roll * hovered;
            f[LA_X] = lerp(-0.20f, 0.60f, swept) + 0.15f * roll * hovered;
            f[RA_Z] = lerp(0.45f, 0.17f, swept) + s2;
            f[LA_Z] = -lerp(0.45f, 0.17f, swept) - s2;
            f[R_ELBOW] = lerp(-0.45f, -0.10f, swept);
            f[L_ELBOW] = lerp(-0.45f, -0.10f, swept);

            // Legs dangle and sway at hover, trail straighter at speed.
            float sway = Mth.m_14031_(age * 0.07f);
            f[RL_X] = lerp(-0.15f + 0.06f * sway, 0.12f, swept);
            f[LL_X] = lerp(0.12f + 0.06f * Mth.m_14031_(age * 0.07f + 1.5f), 0.06f, swept);
            f[R_KNEE] = lerp(0.55f, 0.12f, swept);
            f[L_KNEE] = lerp(0.28f, 0.08f, swept);
            f[RL_Z] = lerp(0.07f, 0.03f, swept);
            f[LL_Z] = -lerp(0.07f, 0.03f, swept);

            f[WALK] = 0.0f;

            // Each joint moves the fraction w toward the flight pose. At w 0.5, a joint at 0.4
            // with a target of 0.6 ends at 0.5.
            for (int i = 0; i < N; i++)
                if (!strike || !arm(i))
                    p[i] += (f[i] - p[i]) * w;

            // A single crouch while the flight weight ramps up, gone once fully airborne.

            float lift = Mth.m_14031_(3.1415927f * VaultParts.clamp(w * 1.4f)) * (w < 0.999f ? 1f : 0f);

            // lift is forced to 0 once w reaches 0.999, so the crouch shows only while flight
            // ramps up. clamp(w * 1.4) saturates at w ≈ 0.714.
            p[DROP] += 2.4f * lift;
            p[RL_X] -= 0.5f * lift;
            p[LL_X] -= 0.5f * lift;
            p[R_KNEE] += 0.9f * lift;
            p[L_KNEE] += 0.9f * lift;
            p[LEAN] += 0.3f * lift;

            if (!strike) {
                p[RA_X] += 0.5f * lift;
                p[LA_X] += 0.5f * lift;
            }
        }

        // Airborne outside flight: arms spread and legs bend for landing.
        if (t > 0.001f) {
            // With t 1 and w 0.25, the landing pose takes 75%; at full flight it is gone.
            float open = t * (1f - w);
            float fold = open;

            if (!strike) {
                p[RA_Z] += (0.7f - p[RA_Z]) * fold;
                p[LA_Z] += (-0.7f - p[LA_Z]) * fold;
                p[RA_X] += (-0.35f - p[RA_X]) * fold;
                p[LA_X] += (-0.35f - p[LA_X]) * fold;
            }

            p[R_KNEE] += (0.6f - p[R_KNEE]) * fold;
            p[L_KNEE] += (0.35f - p[L_KNEE]) * fold;
            p[RL_X] += (-0.35f - p[RL_X]) * fold;
            p[LL_X] += (0.10f - p[LL_X]) * fold;

            // WALK fades with open, so the stride stops when fully airborne outside flight.
            p[WALK] *= (1f - open);
        }
    }

    /**
     * Must list every arm joint. An arm slot missing here would still be pulled toward flight
     * during strikes.
     */
    private static boolean arm(int i) {
        return i == RA_X || i == RA_Y || i == RA_Z || i == R_ELBOW || i == R_WRIST || i == LA_X || i == LA_Y || i == LA_Z || i == L_ELBOW || i == L_WRIST;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /// Poses ///

    private static void empty(float[] p) {
        // Slack pose of an unoccupied suit.
        dormant(p);
        p[HEAD_X] = 0.15f;
        p[NECK_X] = 0.10f;

        p[RA_X] = -0.10f;
        p[RA_Z] = 0.22f;
        p[LA_X] = -0.10f;
        p[LA_Z] = -0.22f;
        p[R_KNEE] = 0.08f;
        p[L_KNEE] = 0.08f;

        p[DROP] = 0.3f;
    }

    private static void jab(float[] p, float t, float age, boolean right) {
        stalk(p, age);

        int hit = 6; // tick the jab lands.

        float s = right ? 1f : -1f;
        int u = right ? RA_X : LA_X, uy = right ? RA_Y : LA_Y, uz = right ? RA_Z : LA_Z;
        int el = right ? R_ELBOW : L_ELBOW;

        int guard = right ? LA_X : RA_X;
        int gel = right ? L_ELBOW : R_ELBOW;

        // jab rises over ticks 0 to 3 and fades over 3 to 5, as the lash starting at tick 3 takes
        // over.
        float jab = VaultParts.smooth(t / (hit - 3f)) * (1f - VaultParts.smooth((t - hit + 3f) / 2f));

        VaultParts.set(p, u, 0.25f, jab);
        VaultParts.set(p, uz, 0.40f * s, jab);

        VaultParts.set(p, el, -1.8f, jab);
        VaultParts.set(p, CHEST_Y, 0.40f * s, jab);

        // The strike.
        float lash = VaultParts.strike(t, hit - 3f, hit, 11);

        VaultParts.set(p, u, -1.55f, lash);
        VaultParts.set(p, uy, -0.12f * s, lash);
        VaultParts.set(p, uz, 0.05f * s, lash);
        VaultParts.set(p, el, -0.10f, lash);
        VaultParts.set(p, CHEST_Y, -0.45f * s, lash);
        VaultParts.set(p, LEAN, 0.12f, lash);

        // The guard arm holds while either phase is active.
        float brace = Math.max(jab, lash);
        VaultParts.set(p, guard, -0.55f, brace);
        VaultParts.set(p, gel, -1.4f, brace);

        p[2] += 0.5f * lash;
        // The stride is at most halved during a jab.
        p[WALK] = 1f - 0.5f * brace;
    }

    private static void vent(float[] p, float t, float age) {
        // Hunches forward and shudders while venting.
        stalk(p, age);

        // v rises over the first 8 ticks and fades between ticks 70 and 80.
        float v = VaultParts.smooth(t / 8f) * (1f - VaultParts.smooth((t - 80f + 10f) / 10f));

        float shudder = Mth.m_14031_(age * 2.9f) * 0.020f * v;

        VaultParts.set(p, CHEST_X, 0.30f, v);
        VaultParts.set(p, HEAD_X, 0.35f, v);

        VaultParts.set(p, RA_X, 0.05f, v);
        VaultParts.set(p, LA_X, 0.05f, v);

        VaultParts.set(p, R_ELBOW, -0.15f, v);
        VaultParts.set(p, L_ELBOW, -0.15f, v);
        p[CHEST_X] += shudder;

        // The arms tremble with the shudder.
        p[RA_Z] += shudder * 2f;
        p[LA_Z] -= shudder * 2f;
        p[2] += 0.6f * v;
    }

    private static void dormant(float[] p) {
        // Arms hang at the sides, inert.
        p[RA_Z] = 0.10f;
        p[LA_Z] = -0.10f;
        p[R_ELBOW] = -0.08f;
        p[L_ELBOW] = -0.08f;
        p[LOOK] = 0.00f; // no head tracking until woken.
    }

    private static void wake(float[] p, float t, float age) {
        // From dormant: shudder, lift the head, spread the arms, step up, then stand.
        dormant(p);

        // Shudder as power returns.
        float shudder = VaultParts.smooth((t - 4f) / 4f) * (1f - VaultParts.smooth((t - 18f) / 6f));
        float quiver = Mth.m_14031_(age * 3.7f) * 0.025f * shudder;
        p[CHEST_X] += quiver;
        p[RA_Z] += quiver * 2f;
        p[LA_Z] -= quiver * 2f;
        p[HEAD_Z] += quiver;

        // The head lifts.
        float rise = VaultParts.smooth((t - 18f) / 10f);

        p[HEAD_X] = -0.12f * rise;

        // Head tracking returns, then the elbows bend and the arms spread.
        p[LOOK] = VaultParts.smooth((t - 34f) / 14f);
        // Tracking returns over ticks 34 to 48, and the arms flare over ticks 40 to 48.
        float flare = VaultParts.smooth((t - 40f) / 8f);

        VaultParts.set(p, R_ELBOW, -0.35f, flare);
        VaultParts.set(p, L_ELBOW, -0.35f, flare);
        VaultParts.set(p, RA_Z, 0.18f, flare);
        VaultParts.set(p, LA_Z, -0.18f, flare);
        p[CHEST_X] += 0.05f * flare;

        // The right leg lifts before it plants.

        float lift = VaultParts.smooth((t - 52f + 10f) / 6f) * (1f - VaultParts.smooth((t - 52f + 1f) / 3f));
        // lift rises over ticks 42 to 48 and falls over 51 to 54, just before the plant at 52.
        p[RL_X] -= 0.55f * lift;
        p[R_KNEE] += 0.75f * lift;
        p[TILT] -= 0.04f * lift;

        // The body dips as the foot plants.
        float plant = VaultParts.smooth((t - 52f) / 3f) * (1f - VaultParts.smooth((t - 52f - 4f) / 10f));
        // The dip rises from tick 52 over 3 ticks and fades over ticks 56 to 66.
        p[2] += 0.8f * plant;

        // Then eases into the stalking stance.
        float[] hold = new float[N];
        stalk(hold, age);

        // From tick 56, over 16 ticks, the whole pose hands over to the stalk stance, so the wake
        // ends matching STALK.
        float final_ = VaultParts.smooth((t - 52f - 4f) / 16f);

        for (int i = 0; i < N; i++)
            p[i] += (hold[i] - p[i]) * final_;
    }

    private static void stalk(float[] p, float age) {
        // Chest leaned slightly forward.
        p[CHEST_X] = 0.07f;
        p[NECK_X] = 0.08f;
        p[HEAD_X] = 0.05f;

        p[RA_X] = -0.12f;
        p[RA_Z] = 0.20f;

        p[R_ELBOW] = -0.38f;
        p[LA_X] = -0.12f;
        p[LA_Z] = -0.20f;
        p[L_ELBOW] = -0.38f;

        // Legs spread slightly.
        p[RL_Z] = 0.03f;
        p[LL_Z] = -0.03f;

        p[LOOK] = 1.00f;

        p[WALK] = 1f; // full walk cycle.
    }

    private static void punch(float[] p, float t, float age) {
        stalk(p, age);

        int hit = 17; // tick the punch lands.

        // Wind-up: right fist drawn back, the body twisting and dipping, the left arm raised.

        float w = VaultParts.smooth(t / (hit - 4f)) * (1f - VaultParts.smooth((t - hit + 4f) / 3f));
        // The wind-up peaks by tick 13 and fades over ticks 13 to 16, as the blow from tick 13 to
        // 17 takes over.
        VaultParts.set(p, RA_X, 0.35f, w);
        VaultParts.set(p, RA_Z, 0.55f, w);
        VaultParts.set(p, R_ELBOW, -1.95f, w);
        VaultParts.set(p, CHEST_Y, 0.55f, w);
        p[WAIST_Y] += 0.2f * w;
        p[2] += 0.6f * w;
        VaultParts.set(p, LA_X, -0.60f, w);
        VaultParts.set(p, L_ELBOW, -1.10f, w);

        // The drive, a short arc that ends at the target.
        float blow = VaultParts.strike(t, hit - 4f, hit, 26);
        VaultParts.set(p, RA_X, -1.60f, blow);
        VaultParts.set(p, RA_Y, -0.10f, blow);
        VaultParts.set(p, RA_Z, 0.05f, blow);
        VaultParts.set(p, R_ELBOW, -0.10f, blow);
        VaultParts.set(p, CHEST_Y, -0.50f, blow);
        VaultParts.set(p, LEAN, 0.16f, blow); // leaning into the blow.

        // The legs brace for the blow.
        VaultParts.set(p, LL_X, -0.50f, blow);
        VaultParts.set(p, L_KNEE, 0.45f, blow);
        VaultParts.set(p, RL_X, 0.38f, blow);
        VaultParts.set(p, LA_X, 0.25f, blow);

        p[2] += 1.0f * blow;

        // The stride stops fully at the peak of either phase.
        p[WALK] = 1f - Math.max(w, blow);
    }

    private static void backhand(float[] p, float t, float age) {
        // A sweeping backhand with the left arm.
        stalk(p, age);

        int hit = 16;

        // Wind-up: the left arm swings across the body.

        float w = VaultParts.smooth(t / (hit - 4f)) * (1f - VaultParts.smooth((t - hit + 4f) / 3f));
        VaultParts.set(p, LA_X, -1.20f, w);
        VaultParts.set(p, LA_Y, 1.15f, w);
        VaultParts.set(p, L_ELBOW, -1.30f, w);
        VaultParts.set(p, CHEST_Y, 0.60f, w);
        p[2] += 0.5f * w;

        // The swing: the arm sweeps outward as the chest turns.

        float swing = VaultParts.strike(t, hit - 4f, hit + 1f, 26);
        VaultParts.set(p, LA_X, -1.45f, swing);
        VaultParts.set(p, LA_Y, -1.05f, swing);
        VaultParts.set(p, L_ELBOW, -0.12f, swing);
        VaultParts.set(p, CHEST_Y, -0.65f, swing);
        VaultParts.set(p, TILT, 0.08f, swing);
        VaultParts.set(p, RL_X, -0.30f, swing);
        VaultParts.set(p, LL_X, 0.25f, swing);

        p[WALK] = 1f - Math.max(w, swing);
    }

    private static void hammer(float[] p, float t, float age, int hit) {
        // A two-armed overhead slam.
        stalk(p, age);

        // The raise: both arms overhead, the body leaning back.

        float r = VaultParts.smooth(t / (hit - 6f)) * (1f - VaultParts.smooth((t - hit + 4f) / 3f));

        // For HAMMER's hit of 25, the raise peaks by tick 19 and fades over ticks 21 to 24. SLAM's
        // 18 moves all of it 7 ticks earlier.
        VaultParts.set(p, RA_X, -2.95f, r);
        VaultParts.set(p, RA_Y, -0.45f, r);
        VaultParts.set(p, RA_Z, 0.05f, r);
        VaultParts.set(p, R_ELBOW, -0.55f, r);

        VaultParts.set(p, LA_X, -2.95f, r);
        VaultParts.set(p, LA_Y, 0.45f, r);
        VaultParts.set(p, LA_Z, -0.05f, r);
        VaultParts.set(p, L_ELBOW, -0.55f, r);

        VaultParts.set(p, LEAN, -0.16f, r);
        VaultParts.set(p, HEAD_X, -0.25f, r);

        // Negative DROP lifts the body as the arms go up.
        p[2] -= 1.2f * r;

        // The slam, eased out cubically, then a slow recovery.

        float slam = VaultParts.outCubic(VaultParts.clamp((t - hit + 3f) / 3f)) * (1f - VaultParts.smooth((t - hit - 10f) / 12f));
        // The slam rises over hit-3 to hit, holds, then recovers from hit+10 over 12 ticks.
        VaultParts.set(p, RA_X, -0.85f, slam);
        VaultParts.set(p, RA_Y, -0.40f, slam);
        VaultParts.set(p, R_ELBOW, -0.05f, slam);
        VaultParts.set(p, LA_X, -0.85f, slam);
        VaultParts.set(p, LA_Y, 0.40f, slam);
        VaultParts.set(p, L_ELBOW, -0.05f, slam);

        VaultParts.set(p, LEAN, 0.42f, slam); // all the weight behind the strike.
        VaultParts.set(p, WAIST_X, 0.38f, slam);
        VaultParts.set(p, HEAD_X, 0.15f, slam);

        // The knees bend to absorb the slam.
        VaultParts.set(p, RL_X, -0.55f, slam);
        VaultParts.set(p, R_KNEE, 1.0f, slam);
        VaultParts.set(p, LL_X, -0.55f, slam);
        VaultParts.set(p, L_KNEE, 1.0f, slam);

        p[2] += 4f * slam;

        p[WALK] = 1f - Math.max(r, slam);
    }

    private static void stomp(float[] p, float t, float age) {
        // A high knee, then the foot stamped down.
        stalk(p, age);

        int hit = 14;

        // The raise of the right knee, arms spreading for balance.
        float w = VaultParts.smooth(t / (hit - 3f)) * (1f - VaultParts.smooth((t - hit + 3f) / 2f));
        // The knee peaks by tick 11 and fades over ticks 11 to 13, as the plant starts at tick 11.
        VaultParts.set(p, RL_X, -1.15f, w);
        VaultParts.set(p, R_KNEE, 1.4f, w);
        VaultParts.set(p, RA_Z, 0.65f, w);
        VaultParts.set(p, LA_Z, -0.65f, w);
        VaultParts.set(p, TILT, -0.07f, w);
        VaultParts.set(p, LEAN, -0.08f, w);
        p[2] -= 0.6f * w;

        // The plant, the foot landing flat.
        float plant = VaultParts.outCubic(VaultParts.clamp((t - hit + 3f) / 2f)) * (1f - VaultParts.smooth((t - hit - 4f) / 10f));
        VaultParts.set(p, RL_X, -0.25f, plant);
        VaultParts.set(p, R_KNEE, 0.25f, plant);
        VaultParts.set(p, LEAN, 0.15f, plant);
        VaultParts.set(p, LL_X, 0.10f, plant);
        VaultParts.set(p, L_KNEE, 0.40f, plant);
        p[2] += 1.4f * plant;

        p[WALK] = 1f - Math.max(w, plant);
    }

    private static void ray(float[] p, float t, float age, int fire, int end) {
        // A braced stance held while the beam fires.
        stalk(p, age);

        // The brace rises over 12 ticks and starts to fade 6 ticks after end.
        float set = VaultParts.smooth(t / 12f) * (1f - VaultParts.smooth((t - end - 6f) / 12f));

        // Legs spread and bent.
        VaultParts.set(p, RL_Z, 0.16f, set);
        VaultParts.set(p, LL_Z, -0.16f, set);
        VaultParts.set(p, R_KNEE, 0.35f, set);
        VaultParts.set(p, L_KNEE, 0.35f, set);
        VaultParts.set(p, RL_X, -0.15f, set);
        VaultParts.set(p, LL_X, 0.12f, set);

        // Upper body held steady, arms out to the sides.

        VaultParts.set(p, RA_X, 0.30f, set);
        VaultParts.set(p, LA_X, 0.30f, set);
        VaultParts.set(p, R_ELBOW, -0.70f, set);
        VaultParts.set(p, L_ELBOW, -0.70f, set);
        VaultParts.set(p, RA_Z, 0.50f, set);
        VaultParts.set(p, LA_Z, -0.50f, set);

        VaultParts.set(p, CHEST_X, -0.05f, set);
        VaultParts.set(p, NECK_X, 0.20f, set);

        p[2] += 0.9f * set;

        // While firing, a slight lean back and a small tremor.
        float fire_ = VaultParts.smooth((t - fire) / 2f) * (1f - VaultParts.smooth((t - end) / 4f));
        // The tremor weight; the look is forced back to full below.
        float micro = Mth.m_14031_(age * 2.9f) * 0.020f * fire_;

        p[LEAN] -= 0.07f * fire_;
        p[HEAD_X] += micro;
        p[CHEST_X] += micro * 0.5f;
        p[RA_Z] += 0.10f * fire_;
        p[LA_Z] -= 0.10f * fire_;
        p[LOOK] = 1f;
        p[WALK] = 1f - set; // plants with the brace.
    }

    private static void stagger(float[] p, float t, float age) {
        // Recoils backward from a heavy hit, then recovers.
        stalk(p, age);

        // The recoil lands within 4 ticks and recovers from tick 10 over 14 ticks.
        float hit = VaultParts.outCubic(VaultParts.clamp(t / 4f)) * (1f - VaultParts.smooth((t - 10f) / 14f));
        VaultParts.set(p, LEAN, -0.22f, hit);
        VaultParts.set(p, HEAD_X, -0.35f, hit);
        VaultParts.set(p, CHEST_X, -0.20f, hit);

        // Arms flung wide.
        VaultParts.set(p, RA_Z, 0.80f, hit);
        VaultParts.set(p, LA_Z, -0.80f, hit);
        VaultParts.set(p, RA_X, -0.50f, hit);
        VaultParts.set(p, LA_X, -0.40f, hit);

        // The right leg catches the weight.
        VaultParts.set(p, RL_X, -0.35f, hit);
        VaultParts.set(p, R_KNEE, 0.40f, hit);

        p[WALK] = 1f - hit;
    }

    private static void fall(float[] p, float t) {

        // Collapse to kneeling.
        dormant(p);

        // Kneeling settles over 22 ticks.
        float kneel = VaultParts.outBack(VaultParts.clamp(t / 22f)); // a settle with a slight overshoot.
        VaultParts.set(p, DROP, 9f, kneel);

        VaultParts.set(p, RL_X, -0.05f, kneel);
        VaultParts.set(p, R_KNEE, 1.55f, kneel);
        VaultParts.set(p, LL_X, -0.05f, kneel);
        VaultParts.set(p, L_KNEE, 1.55f, kneel);

        VaultParts.set(p, HEAD_X, 0.5f, kneel);
        VaultParts.set(p, CHEST_X, 0.20f, kneel);
        VaultParts.set(p, RA_Z, 0.25f, kneel);
        VaultParts.set(p, LA_Z, -0.25f, kneel);

        // The topple forward.
        float wreck = VaultParts.smooth((t - 70f + 20f) / 8f);

        // A small rebound after hitting the ground.
        float slam = wreck * Mth.m_14031_(VaultParts.clamp((t - 70f + 12f) / 6f) * 3.1415927f) * 0.06f;

        // The topple runs over ticks 50 to 58. The rebound window is ticks 58 to 64, and it takes
        // from the lean.
        p[LEAN] += 1.48f * wreck - slam;
        p[DROP] += 3.5f * wreck;

        VaultParts.set(p, RA_X, -2.8f, wreck);  // arms thrown forward past the head.
        VaultParts.set(p, RA_Z, 0.40f, wreck);
        VaultParts.set(p, LA_X, -2.6f, wreck);
        VaultParts.set(p, LA_Z, -0.50f, wreck);

        VaultParts.set(p, HEAD_X, 0.0f, wreck); // the head straightens and turns to the side.
        VaultParts.set(p, HEAD_Y, 0.5f, wreck);

        // Fixed at zero, so there is no head tracking and no stride while down.
        p[LOOK] = 0.0f;
        p[WALK] = 0.0f;
    }
}
