/*
 * Builds a horse body (barrel root with neck, head, tail chain and four mirrored leg pairs)
 * carrying a seated rider (hips, torso, horned helm, arms, spear, cape chain), all hung from one
 * root part. Each frame, setRotationAngles fills a pose vector from the entity's current clip
 * through animate. It blends that vector from the entity's poseFrom, copies the result into
 * poseLast, then adds hurt recoil, head yaw, gait cycle and wind sway on a copy, and apply writes
 * the part angles. setLivingAnimations stores the partial tick that this pass reads. renderPose
 * and toLeftHand reuse whatever angles the last pass left.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityOdin;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelOdin extends LegacyModel {

    private static final float PI = (float) Math.PI;
    /**
     * Every part is created through part(), which hands this sheet and the part name to
     * VaultParts.part; the texture size is also taken from it.
     */
    private final VaultBoxes.Sheet sheet = OdinBoxes.SHEET;

    /**
     * Indices into the pose vector, with N as its length. Most channels are radians added to part
     * angles, but H_DROP is added to the root's rotationPointY, STRIDE gates the gait cycle, LOOK
     * scales head yaw and PAW scales fore-leg pawing. A clip writes only some channels and the
     * rest stay zero.
     */
    static final int H_PITCH = 0, H_DROP = 1, H_ROLL = 2,
            NECK_X = 3, NECK_Y = 4, HHEAD_X = 5,
            TAIL_X = 6, TAIL_Y = 7,
            FORE_LIFT = 8, FORE_FOLD = 9, HIND_BEND = 10, STRIDE = 11,
            R_LEAN = 12, R_TWIST = 13, R_HEAD_X = 14, R_HEAD_Y = 15,
            RA_X = 16, RA_Y = 17, RA_Z = 18, R_ELBOW = 19,
            LA_X = 20, LA_Y = 21, LA_Z = 22, L_ELBOW = 23,
            SPEAR_PITCH = 24, SPEAR_YAW = 25, CAPE_LIFT = 26, LOOK = 27, PAW = 28, N = 29;

    public final LegacyModelPart root, neck, horseHead;
    public final LegacyModelPart hips, abdomen, chest, head, beard, beardTip, helm;
    public final LegacyModelPart rArm, rFore, lArm, lFore;
    public final LegacyModelPart rThigh, rShin, lThigh, lShin;
    public final LegacyModelPart gungnir;

    /**
     * Tail and cape are chains in which each link is parented to the previous one, so a link's
     * rotation carries every later link. up and low are indexed [leg][side], with side 0 the right
     * (negative x) side.
     */
    private final LegacyModelPart[] tail = new LegacyModelPart[4];
    private final LegacyModelPart[] cape = new LegacyModelPart[4];
    private final LegacyModelPart[][] up = new LegacyModelPart[4][2];
    private final LegacyModelPart[][] low = new LegacyModelPart[4][2];

    /**
     * Scratch vector reused every frame; it is zeroed before each clip writes into it.
     */
    private final float[] pose = new float[N];
    private float partial;

    public ModelOdin() {
        this.textureWidth = this.sheet.width;
        this.textureHeight = this.sheet.height;

        // Root of the whole hierarchy: rendering or postRendering it covers every part below,
        // rider included.
        this.root = part("barrel", null, 0.0F, 4.0F, 12.0F);
        this.neck = part("neck", this.root, 0.0F, -1.0F, -23.0F);
        this.horseHead = part("horseHead", this.neck, 0.0F, -12.0F, -0.5F);
        part("earR", this.horseHead, -1.6F, -4.0F, -1.5F).rotateAngleZ = -0.25F;
        part("earL", this.horseHead, 1.6F, -4.0F, -1.5F).rotateAngleZ = 0.25F;

        // The first tail link sits 3 up and 1.5 back from the barrel pivot. The second hangs 5 and
        // the third and fourth hang 6 along the previous link's local y.
        LegacyModelPart parent = this.root;
        for (int i = 0; i < tail.length; i++) {
            tail[i] = part("tail" + i, parent, 0.0F,
                    i == 0 ? -3.0F : i == 1 ? 5.0F : 6.0F, i == 0 ? 1.5F : 0.0F);
            parent = tail[i];
        }

        // apply treats leg indices 0 and 1 as fore legs, so OdinBoxes.LEGS must list the two 'F'
        // legs first. Otherwise the geometry chosen here and the animation chosen there disagree.
        for (int l = 0; l < 4; l++) {
            String leg = OdinBoxes.LEGS[l];
            boolean fore = leg.charAt(0) == 'F';
            for (int s = 0; s < 2; s++) {
                String side = s == 0 ? "R" : "L";
                // The right side negates the LEG_AT half-spacing, e.g. 3.6 becomes -3.6 for the
                // right fore leg.
                float x = LEG_AT[l][0] * (s == 0 ? -1.0F : 1.0F);
                this.up[l][s] = part("up" + leg + side, this.root, x, 4.0F, LEG_AT[l][1]);
                this.low[l][s] = part("low" + leg + side, this.up[l][s], 0.0F, fore ? 7.0F : 8.0F, 0.0F);
                part("hoof" + leg + side, this.low[l][s], 0.0F, fore ? 7.0F : 6.0F, 0.0F);
            }
        }

        // The rider hangs from the horse root, so horse pitch tilts the rider; apply cancels part
        // of it on the hips.
        this.hips = part("hips", this.root, 0.0F, -7.4F, -12.5F);
        part("fauldR", this.hips, -4.6F, -1.4F, 0.0F);
        part("fauldL", this.hips, 4.6F, -1.4F, 0.0F);
        this.rThigh = part("thighR", this.hips, -2.6F, -0.5F, 0.0F);
        this.rShin = part("shinR", this.rThigh, 0.0F, 7.0F, 0.0F);
        this.lThigh = part("thighL", this.hips, 2.6F, -0.5F, 0.0F);
        this.lShin = part("shinL", this.lThigh, 0.0F, 7.0F, 0.0F);

        this.abdomen = part("abdomen", this.hips, 0.0F, -2.0F, 0.0F);
        this.chest = part("chest", this.abdomen, 0.0F, -5.0F, 0.0F);
        part("claspR", this.chest, -3.3F, -7.0F, -3.6F);
        part("claspL", this.chest, 3.3F, -7.0F, -3.6F);

        this.head = part("head", this.chest, 0.0F, -8.6F, 0.0F);
        this.beard = part("beard", this.head, 0.0F, 0.0F, -4.0F);
        this.beardTip = part("beardTip", this.beard, 0.0F, 5.5F, 0.0F);
        this.helm = part("helm", this.head, 0.0F, 0.0F, 0.0F);
        part("cheekR", this.helm, -4.6F, -5.0F, -1.7F);
        part("cheekL", this.helm, 4.6F, -5.0F, -1.7F);

        // Each row is {Z angle, X angle} for one horn segment. flip mirrors the Z angle and the x
        // offset for the left horn, but the X angle is shared. Example: right horn0 sits at x -4.4
        // with Z -1.05, left at x 4.4 with Z 1.05.
        float[][] horn = {{-1.05F, 0.0F}, {0.55F, -0.1F}, {0.45F, -0.2F}, {0.4F, -0.25F}};
        for (int s = 0; s < 2; s++) {
            String side = s == 0 ? "R" : "L";
            float flip = s == 0 ? 1.0F : -1.0F;
            LegacyModelPart hornPart = part("horn0" + side, this.helm, 4.4F * -flip, -7.4F, 0.3F);
            hornPart.rotateAngleZ = horn[0][0] * flip;
            for (int i = 1; i < 4; i++) {
                hornPart = part("horn" + i + side, hornPart, 0.0F, i == 1 ? -1.5F : -5.0F, 0.0F);
                hornPart.rotateAngleZ = horn[i][0] * flip;
                hornPart.rotateAngleX = horn[i][1];
            }
        }

        this.rArm = part("upperR", this.chest, -5.6F, -6.4F, 0.0F);
        part("pauldronR", this.rArm, 0.0F, 0.0F, 0.0F);
        this.rFore = part("foreR", this.rArm, -1.0F, 4.5F, 0.0F);
        // The spear inherits the whole right-arm chain's rotation, which apply subtracts again
        // through its carried sum.
        this.gungnir = part("gungnir", this.rFore, 0.0F, 6.3F, 0.0F);
        this.lArm = part("upperL", this.chest, 5.6F, -6.4F, 0.0F);
        part("pauldronL", this.lArm, 0.0F, 0.0F, 0.0F);
        this.lFore = part("foreL", this.lArm, 1.0F, 4.5F, 0.0F);

        // The cape starts at the top back of the chest (7.6 up, 3.4 back), and each later link
        // hangs 7 below the previous one.
        parent = this.chest;
        for (int i = 0; i < cape.length; i++) {
            cape[i] = part("cape" + i, parent, 0.0F,
                    i == 0 ? -7.6F : 7.0F, i == 0 ? 3.4F : 0.0F);
            parent = cape[i];
        }
    }

    private LegacyModelPart part(String name, LegacyModelPart parent, float x, float y, float z) {
        return VaultParts.part(this, this.sheet, name, parent, x, y, z);
    }

    /** Stash partial ticks for the rotation pass. */
    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
        // setRotationAngles reads this value; if this method is not called first, the previous
        // frame's value is used.
        this.partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
        // The angles are recomputed before drawing because all parts share one set of angle
        // fields.
        this.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        this.root.render(scale);
    }

    /** Renders the current pose without recomputing the angles. */
    public void renderPose(float scale) {
        // Valid only after a setRotationAngles pass has set the angles wanted for this draw.
        this.root.render(scale);
    }

    /** Moves the matrix along the part chain down to the left hand. */
    public void toLeftHand(float scale) {
        // The calls follow the parent chain from root to left forearm in order; skipping or
        // reordering one leaves the matrix at a different joint.
        this.root.postRender(scale);
        this.hips.postRender(scale);
        this.abdomen.postRender(scale);
        this.chest.postRender(scale);
        this.lArm.postRender(scale);
        this.lFore.postRender(scale);
        // Moves 6.5 model units down the forearm's local y, scaled the same way as the parts.
        LegacyGL.translate(0.0F, 6.5F * scale, 0.0F);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
        // For other entities nothing is written, so the angles from the previous call remain.
        if (!(entity instanceof EntityOdin o)) return;

        // Clip time in ticks with the partial tick added, used both for the clip curves and for
        // the blend-in.
        float t = o.clientPoseTicks + this.partial;

        // Without zeroing, channels set by an earlier clip but not by the current one would leak
        // into this frame.
        Arrays.fill(pose, 0.0F);
        animate(o.pose(), t, ageInTicks, pose);

        // Blend from the previous pose toward the current clip's pose.
        float blend = smooth(t / blendTicks(o.pose()));
        if (blend < 1.0F) {
            for (int i = 0; i < N; i++) {
                pose[i] = o.poseFrom[i] + (pose[i] - o.poseFrom[i]) * blend;
            }
        }
        // poseLast receives the blended clip pose before the hurt, look and gait overlays below.
        System.arraycopy(pose, 0, o.poseLast, 0, N);

        // The overlays work on a copy so that pose and poseLast stay free of them.
        float[] p = pose.clone();
        // The counter minus the partial tick over 10 is squared so the recoil fades quickly.
        // Example: f_20916_ 5 at partial 0 gives 0.5, squared 0.25, so HHEAD_X drops by 0.0875.
        float hurt = o.f_20916_ > 0 ? (o.f_20916_ - this.partial) / 10.0F : 0.0F;
        if (hurt > 0.0F) {
            hurt *= hurt;
            p[HHEAD_X] -= 0.35F * hurt;
            p[NECK_X] -= 0.2F * hurt;
            p[R_LEAN] -= 0.15F * hurt;
        }
        // netHeadYaw is passed through Mth.m_14036_ with -60 and 60, converted from degrees to
        // radians and scaled by LOOK. A clip with LOOK 0 therefore ignores head yaw.
        p[R_HEAD_Y] += Mth.m_14036_(netHeadYaw, -60.0F, 60.0F) * 0.017453292F * p[LOOK];

        // Running, gait and body pitch are interpolated from their previous tick values by the
        // partial tick; body pitch is also converted from degrees to radians.
        float running = o.prevRunning + (o.running - o.prevRunning) * this.partial;
        float gait = o.prevGait + (o.gait - o.prevGait) * this.partial;
        float pitch = (o.prevBodyPitch + (o.bodyPitch - o.prevBodyPitch) * this.partial) * 0.017453292F;
        double speed = Math.sqrt(o.velX * o.velX + o.velY * o.velY + o.velZ * o.velZ);
        // Clips that leave STRIDE at 0 (rear, stomp, call, slam, descend through its own values)
        // give run 0 and freeze the gait motion. wind is speed times 1.4 capped at 1, e.g. speed
        // 0.5 gives 0.7.
        apply(p, running * Math.max(p[STRIDE], 0.0F), gait, pitch,
                (float) Math.min(1.0, speed * 1.4), ageInTicks, o.hasSpear());
    }

    /**
     * Writes every animated angle from the pose vector plus gait and wind terms. Parts not touched
     * here (ears, horns, clasps) keep the angles set at construction.
     */
    private void apply(float[] p, float run, float gait, float pitch, float wind, float age, boolean spear) {
        float bob = Mth.m_14031_(gait * 2.0F) * 0.9F * run;
        this.root.rotationPointY = 4.0F + p[H_DROP] + bob;
        this.root.rotateAngleX = p[H_PITCH] + pitch + Mth.m_14031_(gait) * 0.07F * run;
        this.root.rotateAngleZ = p[H_ROLL];
        // 0.55 and 0.75 are the rest angles of neck and horse head, and clip channels are added to
        // them. Running lowers the head by 0.15 and raises the neck by 0.3.
        this.neck.rotateAngleX = 0.55F + p[NECK_X] + 0.3F * run + Mth.m_14031_(gait + 0.6F) * 0.12F * run;
        this.neck.rotateAngleY = p[NECK_Y];
        this.horseHead.rotateAngleX = 0.75F + p[HHEAD_X] - 0.15F * run;

        for (int l = 0; l < 4; l++) {
            boolean fore = l < 2;
            for (int s = 0; s < 2; s++) {
                // LEG_PHASE shifts each leg's gait phase, so the legs of a pair and the fore and
                // hind pairs do not move together.
                float phase = gait + LEG_PHASE[l][s];
                float swing = Mth.m_14031_(phase) * (fore ? 0.95F : 0.8F) * run;
                // max(0, ...) allows only one direction of knee bend; fore knees then add it and
                // hind knees subtract it, so the two pairs bend opposite ways.
                float flex = Math.max(0.0F, Mth.m_14031_(phase + 1.3F)) * (fore ? 1.3F : 0.9F) * run;
                float x, knee;
                if (fore) {
                    float paw = p[PAW] * Mth.m_14031_(age * 0.55F + s * 1.7F + l * 0.6F);
                    // Lifted fore legs cancel part of the root pitch. Example: FORE_LIFT 0.45 with
                    // root pitch -0.95 adds 0.95 * 0.45 * 0.3, about 0.128, to x.
                    x = swing - p[FORE_LIFT] + paw * 0.45F
                            - this.root.rotateAngleX * Math.min(1.0F, p[FORE_LIFT]) * 0.3F;
                    knee = flex + p[FORE_FOLD] * (0.9F + 0.3F * paw);
                } else {
                    // The share of root pitch cancelled grows with the bend, e.g. HIND_BEND 0.35
                    // removes 0.7 of the root pitch.
                    x = swing + p[HIND_BEND] - this.root.rotateAngleX * Math.min(1.0F, Math.abs(p[HIND_BEND]) * 2.0F);
                    knee = -flex - p[HIND_BEND] * 0.9F;
                }
                this.up[l][s].rotateAngleX = x;
                this.low[l][s].rotateAngleX = knee;
            }
        }

        // Only the first tail link gets the base lift (0.35 plus TAIL_X plus wind). Later links
        // add 0.12 * wind each, and wind also enlarges the sway.
        float lift = 0.35F + p[TAIL_X] + 1.0F * wind;
        for (int i = 0; i < tail.length; i++) {
            tail[i].rotateAngleX = (i == 0 ? lift : 0.12F * wind)
                    + Mth.m_14031_(age * 0.2F + i * 0.9F) * (0.05F + 0.08F * wind);
            tail[i].rotateAngleY = (i == 0 ? p[TAIL_Y] : 0.0F)
                    + Mth.m_14031_(age * 0.13F + i) * 0.06F;
        }

        // The hips cancel 0.55 of the horse's pitch. Twist is split 0.4 to the hips and 0.6 to the
        // abdomen, 1.0 in total, and R_TWIST is subtracted from head yaw.
        this.hips.rotateAngleX = p[R_LEAN] - this.root.rotateAngleX * 0.55F;
        this.hips.rotateAngleY = p[R_TWIST] * 0.4F;
        this.abdomen.rotateAngleY = p[R_TWIST] * 0.6F;
        this.chest.rotateAngleX = 0.0F;
        // The head pitch is passed through Mth.m_14036_ with bounds -1 and 0.9, and the head yaw
        // with -1 and 1.
        this.head.rotateAngleX = Mth.m_14036_(p[R_HEAD_X] + this.root.rotateAngleX * 0.4F, -1.0F, 0.9F);
        this.head.rotateAngleY = Mth.m_14036_(p[R_HEAD_Y] - p[R_TWIST], -1.0F, 1.0F);
        this.beard.rotateAngleX = -this.head.rotateAngleX * 0.5F + 0.15F * wind + Mth.m_14031_(age * 0.25F) * 0.04F;
        this.beardTip.rotateAngleX = 0.1F * wind;

        // The rider's legs hold a fixed seated pose; the thighs follow 0.3 of the hip lean.
        this.rThigh.rotateAngleX = -1.25F - this.hips.rotateAngleX * 0.3F;
        this.rThigh.rotateAngleZ = 0.5F;
        this.rShin.rotateAngleX = 1.2F;
        this.rShin.rotateAngleZ = -0.3F;
        this.lThigh.rotateAngleX = -1.25F - this.hips.rotateAngleX * 0.3F;
        this.lThigh.rotateAngleZ = -0.5F;
        this.lShin.rotateAngleX = 1.2F;
        this.lShin.rotateAngleZ = 0.3F;

        this.rArm.rotateAngleX = p[RA_X];
        this.rArm.rotateAngleY = p[RA_Y];
        this.rArm.rotateAngleZ = p[RA_Z];
        // Elbows use only the non-positive part of their channel, so a positive R_ELBOW leaves the
        // forearm straight.
        this.rFore.rotateAngleX = Math.min(0.0F, p[R_ELBOW]);
        this.lArm.rotateAngleX = p[LA_X];
        this.lArm.rotateAngleY = p[LA_Y];
        this.lArm.rotateAngleZ = p[LA_Z];
        this.lFore.rotateAngleX = Math.min(0.0F, p[L_ELBOW]);

        // The sum of the X angles above the spear lets SPEAR_PITCH act as a pitch against the
        // horse's frame rather than the hand. Example: root 0.1, hips -0.05, arm -0.25 and forearm
        // -0.7 give -0.9, so SPEAR_PITCH 0.06 becomes 0.96.
        float carried = this.root.rotateAngleX + this.hips.rotateAngleX + this.rArm.rotateAngleX + this.rFore.rotateAngleX;
        this.gungnir.rotateAngleX = p[SPEAR_PITCH] - carried;
        this.gungnir.rotateAngleY = p[SPEAR_YAW];
        this.gungnir.showModel = spear;

        // dangle cancels the hip angle and half the root pitch so the cape keeps hanging. The
        // first link takes 0.55 of the lift and each later link 0.22.
        float capeLift = p[CAPE_LIFT] + 0.75F * wind, dangle = 0.12F - this.hips.rotateAngleX - this.root.rotateAngleX * 0.5F;
        for (int i = 0; i < cape.length; i++) {
            cape[i].rotateAngleX = (i == 0 ? dangle : 0.0F) + capeLift * (i == 0 ? 0.55F : 0.22F)
                    + Mth.m_14031_(age * (0.18F + 0.25F * wind) + i * 0.9F) * (0.05F + 0.1F * wind);
        }
    }

    private static float blendTicks(EntityOdin.Pose pose) {
        // STOMP and THROW blend in over 3 ticks, every other clip over 7.
        return pose == EntityOdin.Pose.STOMP || pose == EntityOdin.Pose.THROW ? 3.0F : 7.0F;
    }

    /**
     * Each clip writes its channels into p; an unlisted pose leaves p as it came in. GALLOP and
     * CHARGE share gallop, and CHARGE switches on the lance hold.
     */
    static void animate(EntityOdin.Pose pose, float t, float age, float[] p) {
        switch (pose) {
            case STAND -> stand(p, t, age);
            case GALLOP -> gallop(p, age, false);
            case CHARGE -> gallop(p, age, true);
            case DESCEND -> descend(p, age);
            case REAR -> rear(p, t, age);
            case STOMP -> stomp(p, t, age);
            case THROW -> throwing(p, t, age);
            case CATCH -> caught(p, t, age);
            case CALL -> call(p, t, age);
            case SLAM -> slam(p, t, age);
            case POINT -> point(p, t, age);
            case CRADLE -> cradle(p, age);
            default -> {}
        }
    }

    /** The seated base every rider pose derives from. */
    private static void rider(float[] p, float age) {
        // A slow breathing wave moves the lean by up to 0.015. LOOK 1 lets head yaw through for
        // every clip built on this base.
        float breath = Mth.m_14031_(age * 0.06F);
        p[R_LEAN] = -0.04F + breath * 0.015F;
        p[RA_X] = -0.25F;
        p[RA_Z] = 0.18F;
        p[R_ELBOW] = -0.7F;
        p[SPEAR_PITCH] = 0.06F;
        p[LA_X] = -0.65F;
        p[LA_Z] = -0.1F;
        p[L_ELBOW] = -0.85F;
        p[R_HEAD_X] = -0.05F;
        p[LOOK] = 1.0F;
    }

    private static void stand(float[] p, float t, float age) {
        rider(p, age);
        float breath = Mth.m_14031_(age * 0.07F);
        p[H_DROP] = breath * 0.25F;
        p[NECK_X] = Mth.m_14031_(age * 0.05F) * 0.06F;
        p[NECK_Y] = Mth.m_14031_(age * 0.031F) * 0.12F;
        // toss is nonzero only where the wave passes 0.85, e.g. 0.95 gives 0.4 and HHEAD_X -0.12.
        float toss = Math.max(0.0F, Mth.m_14031_(age * 0.045F) - 0.85F) * 4.0F;
        p[HHEAD_X] = -0.3F * toss;
        p[TAIL_Y] = Mth.m_14031_(age * 0.09F) * 0.3F;
        p[STRIDE] = 1.0F;
    }

    private static void gallop(float[] p, float age, boolean lance) {
        rider(p, age);
        p[STRIDE] = 1.0F;
        // The lance variant leans further forward and raises SPEAR_PITCH to 1.45 to level the
        // spear.
        p[R_LEAN] = lance ? 0.38F : 0.18F;
        p[LA_X] = -0.95F;
        p[L_ELBOW] = -0.55F;
        p[CAPE_LIFT] = 0.5F;
        if (lance) {
            p[RA_X] = -0.45F;
            p[RA_Y] = -0.15F;
            p[RA_Z] = 0.1F;
            p[R_ELBOW] = -1.15F;
            p[SPEAR_PITCH] = 1.45F;
            p[SPEAR_YAW] = 0.08F;
            p[R_HEAD_X] = -0.15F;
        } else {
            p[RA_X] = -0.4F;
            p[R_ELBOW] = -1.1F;
            p[SPEAR_PITCH] = 0.28F;
        }
    }

    private static void descend(float[] p, float age) {
        // Starts from the plain gallop, then overrides the arm, spear, cape and lean channels with
        // the downward pose.
        gallop(p, age, false);
        p[H_PITCH] = 0.15F;
        p[R_LEAN] = -0.25F;
        p[RA_X] = -2.55F;
        p[RA_Z] = 0.15F;
        p[R_ELBOW] = -0.25F;
        p[SPEAR_PITCH] = -0.15F;
        p[CAPE_LIFT] = 1.4F;
        p[R_HEAD_X] = 0.2F;
    }

    private static void rear(float[] p, float t, float age) {
        rider(p, age);
        // The rear ramps over 10 ticks. STRIDE stays 0, so the gait motion is frozen while
        // rearing.
        float up = outBack(clamp(t / 10.0F));
        p[H_PITCH] = -0.95F * up;
        p[H_DROP] = -1.5F * up;
        p[FORE_LIFT] = 0.45F * up;
        p[FORE_FOLD] = 1.25F * up;
        p[PAW] = up;
        p[HIND_BEND] = 0.35F * up;
        p[NECK_X] = -0.55F * up;
        p[HHEAD_X] = -0.35F * up;
        p[TAIL_X] = 0.6F * up;
        p[R_LEAN] = 0.5F * up;
        p[RA_X] = -0.25F - 2.4F * up;
        p[RA_Z] = 0.18F + 0.1F * up;
        p[R_ELBOW] = -0.7F + 0.45F * up;
        p[SPEAR_PITCH] = -0.25F * up;
        p[CAPE_LIFT] = 0.6F * up;
        p[R_HEAD_X] = -0.2F * up;
    }

    private static void stomp(float[] p, float t, float age) {
        // Evaluating rear at t = 30 clamps its ramp to the end, giving the fully reared pose as
        // the starting point.
        rear(p, 30.0F, age);
        float down = smooth(t / 8.0F);
        float settle = smooth((t - 8.0F - 2.0F) / 10.0F);
        // jolt decays from the moment the hooves land at tick 8, e.g. at tick 10.5 it is exp(-1),
        // about 0.37. settle starts at tick 10 and releases the extra fore-leg dip.
        float jolt = t > 8.0F ? (float) Math.exp(-(t - 8.0F) * 0.4F) : 0.0F;
        // k moves the pose from reared to seated over 8 ticks; each channel mixes its reared value
        // with (1 - k) and its seated value with k.
        float k = down * 1.0F;
        p[H_PITCH] = -0.95F * (1.0F - k) + 0.12F * jolt;
        p[H_DROP] = -1.5F * (1.0F - k) + 1.2F * jolt;
        p[FORE_LIFT] = 0.45F * (1.0F - k) - 0.25F * jolt * (1.0F - settle);
        p[FORE_FOLD] = 1.25F * (1.0F - k);
        p[PAW] = 1.0F - k;
        p[HIND_BEND] = 0.35F * (1.0F - k) + 0.2F * jolt;
        p[NECK_X] = -0.55F * (1.0F - k) + 0.35F * jolt;
        p[HHEAD_X] = -0.35F * (1.0F - k);
        p[R_LEAN] = 0.5F * (1.0F - k) + 0.25F * jolt;
        p[RA_X] = -2.65F * (1.0F - k) - 0.25F * k;
        p[R_ELBOW] = -0.25F * (1.0F - k) - 0.7F * k;
        p[SPEAR_PITCH] = -0.25F * (1.0F - k) + 0.06F * k;
    }

    private static void throwing(float[] p, float t, float age) {
        rider(p, age);
        float back = smooth(t / 11.0F);
        float whip = strike(t, 11.0F, 13.0F, 26.0F);
        float after = smooth((t - 13.0F) / 10.0F);
        // drawn rises over 11 ticks and falls once the follow-through starts at tick 13.
        // SPEAR_PITCH uses back alone, so the spear stays pitched after the release.
        float drawn = back * (1.0F - after);
        p[R_TWIST] = 0.55F * drawn - 0.45F * whip;
        p[R_LEAN] = -0.15F * drawn + 0.35F * whip;
        p[RA_X] = -0.25F - 2.55F * drawn - 1.1F * whip * (1.0F - drawn);
        p[RA_Z] = 0.18F + 0.25F * drawn;
        p[R_ELBOW] = -0.7F - 0.6F * drawn + 0.6F * whip;
        p[SPEAR_PITCH] = 0.06F + 1.45F * back;
        p[LA_X] = -0.65F - 0.7F * drawn;
        p[LA_Y] = 0.4F * drawn;
        p[STRIDE] = 1.0F;
        p[R_HEAD_X] = -0.1F;
    }

    private static void caught(float[] p, float t, float age) {
        rider(p, age);
        // The arm is held at full height, then starts lowering after tick 2, spread over 10 ticks.
        float up = 1.0F - smooth((t - 2.0F) / 10.0F);
        p[RA_X] = -0.25F - 2.0F * up;
        p[R_ELBOW] = -0.7F + 0.4F * up;
        p[SPEAR_PITCH] = 0.06F + 0.3F * up;
        p[STRIDE] = 1.0F;
    }

    private static void call(float[] p, float t, float age) {
        rider(p, age);
        float up = outCubic(clamp(t / 10.0F));
        float tremor = Mth.m_14031_(age * 2.7F) * 0.015F * up;
        p[RA_X] = -0.25F - 2.8F * up + tremor;
        p[RA_Z] = 0.18F - 0.06F * up;
        p[R_ELBOW] = -0.7F + 0.62F * up;
        p[SPEAR_PITCH] = 0.06F - 0.06F * up;
        p[R_HEAD_X] = -0.45F * up;
        // As the arm rises, LOOK falls to 0, so head yaw fades out while calling.
        p[LOOK] = 1.0F - up;
        p[H_PITCH] = -0.22F * up;
        p[FORE_LIFT] = 0.12F * up;
        p[FORE_FOLD] = 0.5F * up;
        p[PAW] = 0.3F * up;
        p[NECK_X] = -0.25F * up;
        p[TAIL_X] = 0.3F * up;
        p[CAPE_LIFT] = 0.3F * up;
    }

    private static void slam(float[] p, float t, float age) {
        // Evaluating call at t = 30 gives its fully raised pose as the start of the slam.
        call(p, 30.0F, age);
        float down = strike(t, 0.0F, 9.0F, 24.0F);
        float k = smooth(t / 9.0F);
        p[RA_X] = -3.05F * (1.0F - k) - 0.35F * k;
        p[RA_Z] = 0.12F + 0.25F * k;
        p[R_ELBOW] = -0.08F * (1.0F - k);
        // The spear turns through PI as k goes from 0 to 1, while LOOK comes back with k.
        p[SPEAR_PITCH] = PI * k;
        p[R_LEAN] = 0.45F * down;
        p[R_HEAD_X] = -0.45F * (1.0F - k) + 0.25F * down;
        p[LOOK] = k;
        p[H_PITCH] = -0.22F * (1.0F - k) + 0.06F * down;
        p[H_DROP] = 1.6F * down;
        p[FORE_LIFT] = 0.12F * (1.0F - k);
        p[FORE_FOLD] = 0.5F * (1.0F - k);
        p[HIND_BEND] = 0.2F * down;
    }

    private static void point(float[] p, float t, float age) {
        rider(p, age);
        // The arm reaches its pointing pose over 8 ticks and the spear levels as it goes.
        float out = outCubic(clamp(t / 8.0F));
        p[RA_X] = -0.25F - 1.3F * out;
        p[RA_Y] = -0.1F * out;
        p[RA_Z] = 0.18F - 0.18F * out;
        p[R_ELBOW] = -0.7F + 0.65F * out;
        p[SPEAR_PITCH] = 0.06F + 1.5F * out;
        p[R_TWIST] = -0.2F * out;
        p[R_LEAN] = 0.1F * out;
        p[STRIDE] = 1.0F;
    }

    private static void cradle(float[] p, float age) {
        // stand ignores its t argument, so passing 0 only supplies the standing base before the
        // left arm is set to hold.
        stand(p, 0.0F, age);
        p[LA_X] = -1.15F;
        p[LA_Y] = 0.55F;
        p[LA_Z] = 0.15F;
        p[L_ELBOW] = -1.3F;
        p[R_HEAD_X] = 0.15F;
    }

    /**
     * These wrappers pass straight through to VaultParts so the clip code can call them
     * unqualified.
     */
    static float clamp(float x) { return VaultParts.clamp(x); }

    static float smooth(float x) { return VaultParts.smooth(x); }

    static float outCubic(float x) { return VaultParts.outCubic(x); }

    static float outBack(float x) { return VaultParts.outBack(x); }

    static float strike(float t, float start, float contact, float end) { return VaultParts.strike(t, start, contact, end); }

    /**
     * Per leg: x half-spacing (negated on the right) and z offset from the barrel. Rows 0 and 1
     * sit forward (z -21.5 and -19), rows 2 and 3 at the rear.
     */
    private static final float[][] LEG_AT = {{3.6F, -21.5F}, {1.4F, -19.0F}, {3.4F, -2.0F}, {1.3F, 0.5F}};
    /**
     * Gait phase offset per leg and side. The fore rows lead the hind rows by about 2.6 to 2.8,
     * and the left leg of each pair trails the right by 0.35.
     */
    private static final float[][] LEG_PHASE = {{2.6F, 2.95F}, {2.78F, 3.13F}, {0.0F, 0.35F}, {0.18F, 0.53F}};
}
