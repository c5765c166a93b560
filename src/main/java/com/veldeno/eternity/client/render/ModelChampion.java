/*
 * Builds a humanoid model of boxes with a chained mane and poses it each frame for an
 * EntityChampion. setRotationAngles reads the entity's state, state clock, rage and walk values,
 * interpolated by the partial tick that setLivingAnimations stored. It has animate write the
 * target pose vector for the state, layers footwork over it and blends from the entity's poseFrom.
 * The blended vector is copied into the entity's poseLast, then flinch, tremble and head-follow
 * overlays go onto a copy, and apply writes that onto the parts and sets the mane from the
 * entity's segment angles. Most state routines build their pose from weighted set calls and easing
 * envelopes on the state clock, so a later layer overrides earlier ones as its weight rises.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelBox;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityChampion;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Posable champion model. Each entity state writes a pose vector (see the slot
 * constants) through {@link #animate}; walking is layered on top by
 * {@link #footwork}, and a new state blends in from the entity's stored
 * {@link EntityChampion#poseFrom} over {@link #blendTicks}. The mane is a chain
 * of segments driven by the entity's simulated angles.
 */
@OnlyIn(Dist.CLIENT)
public class ModelChampion extends LegacyModel {


    /* Pose vector slots. DROP is a vertical offset of the root, LOOK weights the head-follow, the rest are rotations (radians). */
    static final int LEAN = 0, TWIST = 1, TILT = 2, DROP = 3, WAIST_X = 4, WAIST_Y = 5;
    static final int CHEST_X = 6, CHEST_Y = 7, CHEST_Z = 8, HEAD_X = 9, HEAD_Y = 10, HEAD_Z = 11;
    static final int RA_X = 12, RA_Y = 13, RA_Z = 14, R_ELBOW = 15;
    static final int LA_X = 16, LA_Y = 17, LA_Z = 18, L_ELBOW = 19;
    static final int RL_X = 20, RL_Y = 21, RL_Z = 22, R_KNEE = 23;
    static final int LL_X = 24, LL_Y = 25, LL_Z = 26, L_KNEE = 27;
    /**
     * Slots come in groups of four per limb: X, Y and Z, then the elbow or knee bend. N is the
     * vector length, so every pose array here is new float[N] and the largest index, LOOK, is 28.
     */
    static final int LOOK = 28, N = 29;

    private static final float PI = (float) Math.PI;

    public final LegacyModelPart root;
    public final LegacyModelPart abdomen;
    public final LegacyModelPart chest;
    public final LegacyModelPart head;

    public final LegacyModelPart rArm;
    public final LegacyModelPart rFore;
    public final LegacyModelPart lArm;
    public final LegacyModelPart lFore;
    public final LegacyModelPart rLeg;
    public final LegacyModelPart rShin;
    public final LegacyModelPart lLeg;
    public final LegacyModelPart lShin;

    /** Mane segments from root to tip, each parented to the previous one; the last two are narrower. */
    public final LegacyModelPart[] mane = new LegacyModelPart[8];

    /**
     * Its showModel flag is refreshed from wearsStone() on every setRotationAngles call for a
     * champion.
     */
    private final LegacyModelPart stone;
    /**
     * Scratch vector held by the model instance, not the entity. It is zero-filled and rebuilt on
     * each setRotationAngles call, and the per-entity result goes into the entity's poseLast
     * instead.
     */
    private final float[] pose = new float[N];
    /** Partial tick captured in {@link #setLivingAnimations}. */
    private float partial;

    public ModelChampion() {
        // The texture sheet is 128 by 128; the box texture offsets below, up to u 120, fall inside
        // it.
        this.textureWidth = 128;
        this.textureHeight = 128;

        root = new LegacyModelPart(this);
        // The root pivot sits 12 units down. apply resets rotationPointY to 12 plus the DROP slot
        // every frame, so this is the height at zero DROP.
        root.setRotationPoint(0.0F, 12.0F, 0.0F);

        // The abdomen hangs off the root and the chest off the abdomen. Root, abdomen, chest and
        // head therefore form the chain that toFist and toBrow replay with postRender.
        abdomen = box(root, 0, 16, -4.5F, -5.0F, -2.5F, 9, 5, 5);
        box(abdomen, 28, 16, -5.0F, -2.0F, -3.0F, 10, 3, 6);
        box(abdomen, 114, 16, -2.0F, -2.6F, -3.7F, 4, 3, 1);

        chest = box(abdomen, 0, 0, -6.0F, -8.0F, -3.5F, 12, 8, 7);
        // The chest pivot is 5 units above the abdomen pivot, at the top of the 5-high abdomen
        // box, so the WAIST and CHEST slots bend at separate joints.
        chest.setRotationPoint(0.0F, -5.0F, 0.0F);
        box(chest, 60, 16, -6.0F, -7.8F, -4.3F, 12, 4, 1);
        box(chest, 60, 21, -4.0F, -9.3F, -1.6F, 8, 2, 4);
        LegacyModelPart latR = box(chest, 86, 16, -7.6F, -7.4F, -2.0F, 2, 5, 5);
        // The two side pieces are tilted by mirrored ±0.12 rad about Z. apply never writes these
        // parts, so they move only with the chest, like the collar pieces below.
        latR.rotateAngleZ = -0.12F;
        LegacyModelPart latL = box(chest, 86, 16, 5.6F, -7.4F, -2.0F, 2, 5, 5);
        latL.rotateAngleZ = 0.12F;

        // Collar pieces around the neck.
        LegacyModelPart collar = box(chest, 98, 0, -5.0F, -5.0F, 0.0F, 10, 5, 1);
        collar.setRotationPoint(0.0F, -8.0F, 2.4F);
        collar.rotateAngleX = -0.3F;
        LegacyModelPart collarR = box(chest, 114, 6, -0.5F, -4.0F, -2.5F, 1, 4, 5);
        collarR.setRotationPoint(-4.4F, -8.0F, 0.4F);
        collarR.rotateAngleZ = 0.32F;
        LegacyModelPart collarL = box(chest, 114, 6, -0.5F, -4.0F, -2.5F, 1, 4, 5);
        collarL.setRotationPoint(4.4F, -8.0F, 0.4F);
        collarL.rotateAngleZ = -0.32F;

        head = box(chest, 38, 0, -3.5F, -7.0F, -3.5F, 7, 7, 7);
        // The head pivot is 8.6 up and 0.8 back from the chest pivot, near the top of the 8-high
        // chest box; HEAD_X, HEAD_Y and HEAD_Z rotate around this point.
        head.setRotationPoint(0.0F, -8.6F, -0.8F);
        box(head, 98, 6, -3.5F, -5.2F, -4.1F, 7, 1, 1);
        // Brow stone, shown only while the champion wears it.
        stone = new LegacyModelPart(this, 120, 0);
        // The stone box is built directly with an inflate of 0.2, so it draws slightly larger than
        // its 1-unit size. As a plain head child it follows every head rotation.
        stone.cubeList.add(new LegacyModelBox(stone, 120, 0, -0.5F, -6.5F, -4.3F, 1, 1, 1, 0.2F));
        head.addChild(stone);
        LegacyModelPart crown = box(head, 66, 0, -4.0F, -1.6F, -4.4F, 8, 3, 8);
        crown.setRotationPoint(0.0F, -7.2F, 0.3F);
        crown.rotateAngleX = -0.16F;
        box(head, 100, 16, -4.5F, -7.0F, -2.0F, 1, 5, 6);
        box(head, 100, 16, 3.5F, -7.0F, -2.0F, 1, 5, 6);
        // The mane: a chain of segments, the first rooted on the head, each following hung from the previous.
        LegacyModelPart parent = head;
        // Each segment is 3 units tall, and every segment after the first hangs 2.3 units below
        // its parent's pivot. Consecutive segments therefore overlap by 0.7, and the chain bends
        // at each joint when apply sets its X angle.
        for (int i = 0; i < mane.length; i++) {
            // With 8 segments, indices 6 and 7 are the tip: width 8 from texture u 24 instead of
            // width 10 from u 0. The x origin -width/2 keeps each box centred, for example -5 for
            // width 10.
            boolean tip = i >= mane.length - 2;
            int width = tip ? 8 : 10;
            mane[i] = box(parent, tip ? 24 : 0, 42, -width / 2.0F, 0.0F, -1.0F, width, 3, 2);
            // Only the first segment uses the head-relative pivot (0, -7.4, 3.4), near the top
            // back of the 7-unit head; the rest use the offset from their parent.
            mane[i].setRotationPoint(0.0F, i == 0 ? -7.4F : 2.3F, i == 0 ? 3.4F : 0.0F);
            // Advancing parent makes each new segment a child of the last one, so a rotation on
            // one segment carries every segment after it.
            parent = mane[i];
        }

        rArm = box(chest, 0, 30, -2.5F, -1.5F, -2.5F, 5, 7, 5);
        // The shoulder pivots at x -8.2, y -6.6 on the chest; lArm mirrors it at x +8.2.
        rArm.setRotationPoint(-8.2F, -6.6F, 0.0F);
        box(rArm, 84, 30, -3.0F, -2.5F, -3.0F, 6, 3, 6);
        rFore = box(rArm, 20, 30, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        // The forearm pivot is 5 units down the upper arm. The elbow slot rotates the forearm
        // here, and toFist measures its further 7.6 units from this point.
        rFore.setRotationPoint(0.0F, 5.0F, 0.0F);
        box(rFore, 40, 30, -3.0F, 2.6F, -3.0F, 6, 3, 6);
        box(rFore, 64, 30, -2.5F, 5.6F, -2.5F, 5, 3, 5);

        lArm = box(chest, 0, 30, -2.5F, -1.5F, -2.5F, 5, 7, 5);
        lArm.setRotationPoint(8.2F, -6.6F, 0.0F);
        box(lArm, 84, 30, -3.0F, -2.5F, -3.0F, 6, 3, 6);
        lFore = box(lArm, 20, 30, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        lFore.setRotationPoint(0.0F, 5.0F, 0.0F);
        box(lFore, 40, 30, -3.0F, 2.6F, -3.0F, 6, 3, 6);
        box(lFore, 64, 30, -2.5F, 5.6F, -2.5F, 5, 3, 5);

        // Legs hang from the root, not the abdomen. WAIST and CHEST rotations bend only the upper
        // body, while the legs follow the root's LEAN, TWIST, TILT and DROP.
        rLeg = box(root, 44, 42, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        rLeg.setRotationPoint(-2.7F, 0.0F, 0.0F);
        rShin = box(rLeg, 64, 42, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        // The shin pivot is at 6 units, the bottom of the 6-high thigh box; the knee slot rotates
        // it.
        rShin.setRotationPoint(0.0F, 6.0F, 0.0F);
        box(rShin, 84, 42, -3.0F, 2.0F, -3.0F, 6, 4, 6);
        box(rShin, 28, 25, -3.0F, 4.0F, -5.0F, 6, 2, 2);

        lLeg = box(root, 44, 42, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        lLeg.setRotationPoint(2.7F, 0.0F, 0.0F);
        lShin = box(lLeg, 64, 42, -2.5F, 0.0F, -2.5F, 5, 6, 5);
        lShin.setRotationPoint(0.0F, 6.0F, 0.0F);
        box(lShin, 84, 42, -3.0F, 2.0F, -3.0F, 6, 4, 6);
        box(lShin, 28, 25, -3.0F, 4.0F, -5.0F, 6, 2, 2);
    }

    /** Creates a part with one box at the given texture offset and attaches it to {@code parent}. */
    private LegacyModelPart box(LegacyModelPart parent, int u, int v, float x, float y, float z, int w, int h, int d) {
        // The part is created with the texture offset so addBox maps its faces from (u, v).
        // Returning it lets callers set pivots and angles or hang further parts from it.
        LegacyModelPart part = new LegacyModelPart(this, u, v);
        part.addBox(x, y, z, w, h, d);
        parent.addChild(part);
        return part;
    }

    /**
     * Stores only the partial tick. setRotationAngles and apply read this field for all
     * interpolation, so if this call does not come first in a frame, the previous frame's value is
     * used.
     */
    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
        partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        // For a champion, the pose is recomputed from the entity on every render, so angles set on
        // the parts beforehand are overwritten; renderPose is the path that keeps them.
        this.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        root.render(scale);
    }

    /** Renders the hierarchy with whatever pose was last applied via {@link #setRotationAngles}. */
    public void renderPose(float scale) {
        // Draws from the root only; every other part is reached through the child links built in
        // the constructor.
        root.render(scale);
    }

    /** Moves the current transform to the chosen fist. */
    public void toFist(boolean right, float scale) {
        // Replays the parent transforms in hierarchy order from the root down to the forearm, so
        // the angles from the last apply must still be on the parts. The final offset is in model
        // units, hence the multiply by scale.
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
        (right ? rArm : lArm).postRender(scale);
        (right ? rFore : lFore).postRender(scale);
        // 7.6 units down the forearm lies inside its lowest box, which spans 5.6 to 8.6 from the
        // forearm pivot.
        LegacyGL.translate(0.0F, 7.6F * scale, 0.0F);
    }

    /** Moves the current transform to the brow. */
    public void toBrow(float scale) {
        root.postRender(scale);
        abdomen.postRender(scale);
        chest.postRender(scale);
        head.postRender(scale);
        // The point lands 6 up and 4.6 forward of the head pivot, near the front of the inflated
        // stone box at y -6.5 to -5.5, z -4.3.
        LegacyGL.translate(0.0F, -6.0F * scale, -4.6F * scale);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
        // For any other entity nothing is posed, and the parts keep the angles, and the stone
        // flag, from the last champion posed.
        if (!(entity instanceof EntityChampion c)) {
            return;
        }
        // The flag is on the shared stone part, not on the entity, so it has to be set before each
        // champion is drawn.
        stone.showModel = c.wearsStone();

        // State clock in ticks, scaled by the entity's tempo.
        float t = (c.clientStateTicks + partial) * c.getTempo();
        // headPitch arrives in degrees and is turned into radians with the π/180 factor
        // 0.017453292; netHeadYaw is converted with the same factor further down.
        float pitch = headPitch * 0.017453292F;
        // rage, walk and phase are interpolated from the previous-tick to the current-tick value
        // by the partial tick; for example, prev 0.2, current 0.6 and partial 0.25 give 0.3.
        float rage = c.prevShownRage + (c.shownRage - c.prevShownRage) * partial;
        float walk = c.prevWalkAmount + (c.walkAmount - c.prevWalkAmount) * partial;
        float phase = c.prevWalkPhase + (c.walkPhase - c.prevWalkPhase) * partial;

        // Target pose for the current state plus walking, blended in from the pose the previous
        // state left behind; the result is stored on the entity for the next handoff.
        Arrays.fill(pose, 0.0F);
        // The zero fill just before this matters. Routines such as impact, knockdown, drift and
        // snared assign only some slots, and others add to what is there, so without it values
        // would carry over from the previous entity or frame.
        animate(c, c.getState(), t, ageInTicks, pitch, rage, pose);
        // Walking is added after the state pose, so it shifts the state's leg and body values
        // instead of replacing them.
        footwork(c.getState(), pose, walk, phase, t);
        // t already includes tempo, so a faster tempo also shortens the blend. For example, IDLE
        // blends over 7 ticks, and at t 3.5 smooth(0.5) gives 0.5, halfway from poseFrom to the
        // new pose.
        float blend = smooth(t / blendTicks(c.getState()));
        // At t 0 the result equals poseFrom exactly; once blend reaches 1 the loop is skipped and
        // the target pose is used as is.
        if (blend < 1.0F) {
            for (int i = 0; i < N; i++) {
                pose[i] = c.poseFrom[i] + (pose[i] - c.poseFrom[i]) * blend;
            }
        }
        // poseLast receives the blended pose before the flinch, tremble and head-follow overlays,
        // so those overlays never enter the stored pose.
        System.arraycopy(pose, 0, c.poseLast, 0, N);
        // The overlays work on this copy, so pose keeps the blended vector.
        float[] p = pose.clone();

        // Hurt flinch.
        float hurt = c.f_20916_ > 0 ? (c.f_20916_ - partial) / 10.0F : 0.0F;
        // hurt is f_20916_ minus the partial tick, divided by 10 and then squared, so the flinch
        // fades quadratically. At f_20916_ 10 and partial 0 it is 1 and moves CHEST_X by -0.12; at
        // 5 it is 0.25.
        if (hurt > 0.0F) {
            hurt *= hurt;
            p[CHEST_X] -= 0.12F * hurt;
            p[HEAD_X] -= 0.25F * hurt;
            p[HEAD_Z] += 0.1F * hurt;
        }

        // Tremble at high rage.
        if (rage > 0.6F && c.getState() != EntityChampion.State.DRIFT
                && c.getState() != EntityChampion.State.KNOCKDOWN) {
            // Above the 0.6 threshold the amplitude grows linearly: rage 0.8 gives 0.012 rad and
            // rage 1 gives 0.024. Each part uses its own rate, so they do not shake in step.
            float shake = (rage - 0.6F) * 0.06F;
            p[CHEST_Z] += Mth.m_14031_(ageInTicks * 2.9F) * shake;
            p[HEAD_Z] += Mth.m_14031_(ageInTicks * 3.7F) * shake;
            p[RA_Z] += Mth.m_14031_(ageInTicks * 3.3F) * shake;
            p[LA_Z] -= Mth.m_14031_(ageInTicks * 3.1F) * shake;
        }

        /* Head follows the look direction, weighted by the pose's LOOK slot. */
        p[HEAD_Y] += netHeadYaw * 0.017453292F * p[LOOK];
        // LOOK 0 turns head-follow off and 0.5 halves it. These adds come after the other overlays
        // and before apply bounds HEAD_X and HEAD_Y.
        p[HEAD_X] += pitch * p[LOOK];

        apply(p, c);
    }

    /** Writes a pose vector onto the hierarchy, clamping the head and keeping elbows and knees bending one way. */
    private void apply(float[] p, EntityChampion c) {
        // DROP is added to the 12-unit rest height of the root pivot, so it moves the whole body,
        // legs included, along the model's Y axis. guard at rage 0 with no bounce gives 0.6.
        root.rotationPointY = 12.0F + p[DROP];
        root.rotateAngleX = p[LEAN];
        root.rotateAngleY = p[TWIST];
        root.rotateAngleZ = p[TILT];

        abdomen.rotateAngleX = p[WAIST_X];
        abdomen.rotateAngleY = p[WAIST_Y];
        chest.rotateAngleX = p[CHEST_X];
        chest.rotateAngleY = p[CHEST_Y];
        chest.rotateAngleZ = p[CHEST_Z];
        // Only the head's X and Y are bounded here, with m_14036_ and the limits -1.2..1.0 and
        // ±1.1. The mane correction below reads the unbounded p[HEAD_X].
        head.rotateAngleX = Mth.m_14036_(p[HEAD_X], -1.2F, 1.0F);
        head.rotateAngleY = Mth.m_14036_(p[HEAD_Y], -1.1F, 1.1F);
        head.rotateAngleZ = p[HEAD_Z];

        rArm.rotateAngleX = p[RA_X];
        rArm.rotateAngleY = p[RA_Y];
        rArm.rotateAngleZ = p[RA_Z];
        // Math.min keeps forearm X at zero or below, and the knees below use Math.max to keep shin
        // X at zero or above. A pose or footwork sum that crosses zero stops at straight instead
        // of bending the other way.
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

        // Mane: the entity stores absolute segment angles; each child part gets the difference
        // to its parent. Only the root segment carries the sideways sway.
        float previous = 0.0F;
        for (int i = 0; i < mane.length; i++) {
            // Each segment's absolute angle is interpolated from prevMane to mane by the partial
            // tick. Subtracting the previous segment's absolute angle gives the local rotation a
            // child part needs; for example, absolute 0.3, 0.5 and 0.6 become 0.3, 0.2 and 0.1.
            float angle = c.prevMane[i] + (c.mane[i] - c.prevMane[i]) * partial;
            mane[i].rotateAngleX = angle - previous;
            // The sway is interpolated the same way and scaled by 0.4; every later segment gets Z
            // 0.
            mane[i].rotateAngleZ = i == 0 ? (c.prevManeSway + (c.maneSway - c.prevManeSway) * partial) * 0.4F : 0.0F;
            // Carrying the absolute angle forward is what makes the next segment's value relative.
            // Afterwards, the first segment alone takes the 0.85 counter-rotation of the summed
            // body pitch.
            previous = angle;
        }
        // Largely cancel the body's forward rotation so the mane keeps hanging.
        mane[0].rotateAngleX -= (p[HEAD_X] + p[CHEST_X] + p[WAIST_X] + p[LEAN]) * 0.85F;
    }

    /** Ticks over which a state blends in from the previous pose. */
    private static float blendTicks(EntityChampion.State state) {
        // Slow transitions get long blends (IDLE 7 ticks, DRIFT 14), and GUARD and SLIP snap in
        // over 1.5. Any state not listed, such as BOARD, TEAR or RISE, uses 5. Every value is
        // positive, so the division in setRotationAngles never divides by zero.
        switch (state) {
            case GUARD:
            case SLIP:
                return 1.5F;
            case JAB_CROSS:
            case HOOK:
            case UPPERCUT:
                return 3.0F;
            case IMPACT:
            case KNOCKDOWN:
                return 2.0F;
            case IDLE:
                return 7.0F;
            case DRIFT:
                return 14.0F;
            case SNARED:
                return 3.0F;
            default:
                return 5.0F;
        }
    }

    /**
     * Writes the pose for {@code state} at state time {@code t} into {@code p}.
     * Most moves start from the guard and layer weighted keyframes over it.
     */
    static void animate(EntityChampion c, EntityChampion.State state, float t, float age, float pitch, float rage, float[] p) {
        // The routines are static and write only into p, which lets rise and tear build poses from
        // other routines on scratch arrays. GUARD maps to block and IDLE to the plain guard pose.
        // An unlisted state leaves p as it was passed in, all zeros from setRotationAngles.
        switch (state) {
            case GUARD: block(p, t, age, rage); break;
            // The slip side comes from the parity of c.m_19879_(): even gives 1 and odd gives -1,
            // so a given entity slips the same way every time.
            case SLIP: slip(p, t, age, rage, c.m_19879_() % 2 == 0 ? 1.0F : -1.0F); break;
            case JAB_CROSS: jabCross(p, t, age, pitch, rage); break;
            case HOOK: hook(p, t, age, rage); break;
            case UPPERCUT: uppercut(p, t, age, rage); break;
            case IMPACT: impact(p, t, age); break;
            case KNOCKDOWN: knockdown(p, t, age); break;
            case IDLE: guard(p, age, rage); break;
            case DRIFT: drift(p, age); break;
            case BOARD: board(p, t, age); break;
            case SNARED: snared(p, t, age); break;
            case STRAIN: strain(p, t, age); break;
            case TEAR: tear(p, t, age); break;
            case CHALLENGE: challenge(p, t, age, pitch); break;
            case FLEX: flex(p, t, age); break;
            case HAYMAKER: haymaker(p, t, age, rage); break;
            // Holding is forced true for the first 10 ticks, so the miss branch can show only from
            // the reach at tick 10 on, and only while getHeld() is negative.
            case GRAB: grab(p, t, age, rage, c.getHeld() >= 0 || t < 10.0F); break;
            case RUSH: rush(p, t, age, rage); break;
            case POUND: pound(p, t, age, rage); break;
            // since is the counter's own clock: the state ticks elapsed since counterTick, scaled
            // by tempo like t but without the partial tick. -1 means the counter has not
            // triggered.
            case COUNTER: counter(p, t, age, rage, c.counterTick >= 0 ? (c.clientStateTicks - c.counterTick) * c.getTempo() : -1.0F); break;
            case ROAR: roar(p, t, age, rage); break;
            case HAMMER: hammer(p, t, age, rage); break;
            case BREAKER: breaker(p, t, age); break;
            case RISE: rise(p, t, age); break;
            default: break;
        }
    }

    /**
     * Walk cycle layered over the current pose: leg swing, knee bend, bob and
     * a little torso counter-rotation. Rushing takes longer strides and swings
     * the left arm.
     */
    private static void footwork(EntityChampion.State state, float[] p, float walk, float phase, float t) {
        // Below 0.01 the walk is skipped outright and the state pose is left untouched.
        if (walk < 0.01F) {
            return;
        }
        // walk is capped at 1.2, so faster movement cannot exaggerate the cycle further.
        float w = Math.min(1.2F, walk);
        float s = Mth.m_14031_(phase);
        float co = Mth.m_14089_(phase);
        float stride = state == EntityChampion.State.RUSH ? 0.95F : 0.6F;
        // The two legs get opposite signs of the same value, so one swings forward as the other
        // goes back. RUSH strides 0.95 instead of 0.6.
        p[RL_X] += s * stride * w;
        p[LL_X] -= s * stride * w;
        // Each knee takes one half of a phase-shifted wave through Math.max, so the knees bend in
        // turn and only ever add bend.
        p[R_KNEE] += Math.max(0.0F, -Mth.m_14031_(phase + 0.6F)) * 0.9F * w;
        p[L_KNEE] += Math.max(0.0F, Mth.m_14031_(phase + 0.6F)) * 0.9F * w;
        // At w 1 the bob is 0.9 times |co| minus 0.3; for example, co 0 gives -0.3 and co 0.5
        // gives 0.15.
        p[DROP] += (Math.abs(co) * 0.9F - 0.3F) * w;
        // Chest and waist twist against each other with the leg swing, and TILT follows co.
        p[CHEST_Y] += s * 0.08F * w;
        p[WAIST_Y] -= s * 0.06F * w;
        p[TILT] += co * 0.03F * w;
        if (state == EntityChampion.State.RUSH) {
            p[LA_X] -= s * 0.5F * w;
        }
    }

    /* ------------------------------------------------------------------
     * The rest pose: a fighting guard with a slow bounce and breath.
     * Rage lowers the stance and quickens the rhythm.
     * ------------------------------------------------------------------ */

    static void guard(float[] p, float age, float rage) {
        // abs folds the bounce to non-negative values, so it only ever adds DROP and knee bend.
        // Rage raises the bounce rate from 0.16 to 0.24 and the breath rate from 0.08 to 0.14.
        float bounce = Math.abs(Mth.m_14031_(age * (0.16F + 0.08F * rage)));
        float breath = Mth.m_14031_(age * (0.08F + 0.06F * rage));

        // For example, rage 0.5 with a bounce of 0.5 gives 0.6 + 0.35 + 0.4 = 1.35.
        p[DROP] = 0.6F + bounce * 0.7F + rage * 0.8F;
        p[LEAN] = 0.08F + 0.06F * rage;
        p[WAIST_X] = 0.10F + 0.06F * rage;
        p[WAIST_Y] = -0.10F;
        p[CHEST_X] = 0.04F + breath * (0.03F + 0.03F * rage) + 0.08F * rage;
        p[CHEST_Y] = -0.22F;
        p[HEAD_X] = 0.14F + 0.06F * rage;
        p[HEAD_Y] = 0.18F;

        // Both guard elbows are strongly negative, -2.15 and -1.95, inside the zero-or-below range
        // apply keeps for forearms; breath moves the two arms' X in opposite directions.
        p[RA_X] = -0.72F + breath * 0.03F;
        p[RA_Y] = -0.38F;
        p[RA_Z] = 0.12F;
        p[R_ELBOW] = -2.15F;
        p[LA_X] = -0.95F - breath * 0.03F;
        p[LA_Y] = 0.32F;
        p[LA_Z] = -0.12F;
        p[L_ELBOW] = -1.95F;

        p[LL_X] = -0.32F;
        // The knees deepen with the bounce, by 0.15 times its value.
        p[L_KNEE] = 0.42F + bounce * 0.15F;
        p[LL_Z] = -0.06F;
        p[RL_X] = 0.28F;
        p[R_KNEE] = 0.34F + bounce * 0.15F;
        p[RL_Z] = 0.08F;
        p[RL_Y] = 0.25F;

        p[LOOK] = 0.85F;
    }

    /** Challenge: stand tall, point, beat the chest, then throw the arms wide. */
    private static void challenge(float[] p, float t, float age, float pitch) {
        // Built on a rage-0 guard, so the opening stance ignores rage. Windows: tall 0 to 10 in
        // and 64 to 72 out; point 10 to 15 in and 28 to 34 out; chest beats 32 to 37 in and 54 to
        // 58 out; arms wide 54 to 60 in and 66 to 72 out.
        guard(p, age, 0.0F);
        // Stand tall, arms at the sides.
        float tall = smooth(t / 10.0F) * (1.0F - smooth((t - 64.0F) / 8.0F));
        set(p, DROP, -0.4F, tall);
        set(p, LEAN, -0.05F, tall);
        set(p, CHEST_X, -0.14F, tall);
        set(p, CHEST_Y, 0.0F, tall);
        set(p, WAIST_Y, 0.0F, tall);
        set(p, HEAD_X, -0.12F, tall);
        set(p, HEAD_Y, 0.0F, tall);
        set(p, LL_X, -0.10F, tall);
        set(p, RL_X, 0.10F, tall);
        set(p, RL_Y, 0.0F, tall);
        set(p, L_KNEE, 0.10F, tall);
        set(p, R_KNEE, 0.10F, tall);
        set(p, RA_X, 0.05F, tall);
        set(p, RA_Y, 0.0F, tall);
        set(p, RA_Z, 0.25F, tall);
        set(p, R_ELBOW, -0.30F, tall);
        set(p, LA_X, 0.05F, tall);
        set(p, LA_Y, 0.0F, tall);
        set(p, LA_Z, -0.25F, tall);
        set(p, L_ELBOW, -0.30F, tall);

        // Point with the right arm, aimed by the head pitch.
        float point = outBack(clamp((t - 10.0F) / 5.0F)) * (1.0F - smooth((t - 28.0F) / 6.0F));
        set(p, RA_X, -1.52F + pitch, point);
        set(p, RA_Y, -0.10F, point);
        set(p, RA_Z, 0.0F, point);
        set(p, R_ELBOW, -0.04F, point);
        // These two slots are nudged with += instead of set, so they add to whatever the tall
        // layer left.
        p[CHEST_Y] -= 0.25F * point;
        p[HEAD_X] += 0.06F * point;

        // Chest beats: left fist at 42, right at 50.
        float beat = smooth((t - 32.0F) / 5.0F) * (1.0F - smooth((t - 54.0F) / 4.0F));
        // Each pulse peaks at its tick and is 0 from three ticks either side. At the peak the
        // elbow goes from -1.9 to -1.55, and each pulse adds up to 0.08 of chest pitch.
        float left = pulse(t, 42.0F);
        float right = pulse(t, 50.0F);
        set(p, RA_X, -1.15F, beat);
        set(p, RA_Y, -0.95F, beat);
        set(p, RA_Z, 0.0F, beat);
        set(p, R_ELBOW, -1.55F - 0.35F * (1.0F - right), beat);
        set(p, LA_X, -1.15F, beat);
        set(p, LA_Y, 0.95F, beat);
        set(p, LA_Z, 0.0F, beat);
        set(p, L_ELBOW, -1.55F - 0.35F * (1.0F - left), beat);
        p[CHEST_X] += (left + right) * 0.08F * beat;
        p[HEAD_X] -= (left + right) * 0.05F * beat;

        // Both arms wide, head back.
        float wide = outBack(clamp((t - 54.0F) / 6.0F)) * (1.0F - smooth((t - 66.0F) / 6.0F));
        set(p, RA_X, -0.30F, wide);
        set(p, RA_Y, 0.0F, wide);
        set(p, RA_Z, 1.15F, wide);
        set(p, R_ELBOW, -0.40F, wide);
        set(p, LA_X, -0.30F, wide);
        set(p, LA_Y, 0.0F, wide);
        set(p, LA_Z, -1.15F, wide);
        set(p, L_ELBOW, -0.40F, wide);
        set(p, HEAD_X, -0.32F, wide);
        set(p, CHEST_X, -0.22F, wide);
        // LOOK falls from 1 to 0.4 as the arms spread, so the head follows the player less while
        // thrown back.
        p[LOOK] = 1.0F - 0.6F * wide;
    }

    /** Flex: a double biceps pose, then a hunched crunch. */
    private static void flex(float[] p, float t, float age) {
        // Windows: arms up 2 to 10 in with overshoot and 30 to 36 out; crunch 32 to 38 in and 58
        // to 66 out. The two overlap between 32 and 36, where the crunch, applied later, wins as
        // it rises.
        guard(p, age, 0.0F);
        // Arms up and out, forearms raised.
        float up = outBack(clamp((t - 2.0F) / 8.0F)) * (1.0F - smooth((t - 30.0F) / 6.0F));
        // tremor is added on one arm and subtracted on the other for the same axis, so the arms
        // quiver in opposite directions.
        float tremor = Mth.m_14031_(age * 2.6F) * 0.025F;
        set(p, DROP, -0.3F, up);
        set(p, LEAN, -0.04F, up);
        set(p, CHEST_X, -0.20F, up);
        set(p, CHEST_Y, 0.0F, up);
        set(p, WAIST_Y, 0.0F, up);
        set(p, HEAD_X, -0.10F, up);
        set(p, HEAD_Y, 0.0F, up);
        set(p, RA_X, -1.57F + tremor, up);
        set(p, RA_Y, 1.38F, up);
        set(p, RA_Z, 0.1F, up);
        set(p, R_ELBOW, -1.95F - tremor, up);
        set(p, LA_X, -1.57F - tremor, up);
        set(p, LA_Y, -1.38F, up);
        set(p, LA_Z, -0.1F, up);
        set(p, L_ELBOW, -1.95F + tremor, up);
        set(p, LL_X, -0.05F, up);
        set(p, LL_Z, -0.18F, up);
        set(p, RL_X, 0.05F, up);
        set(p, RL_Z, 0.18F, up);
        set(p, RL_Y, 0.0F, up);
        set(p, L_KNEE, 0.15F, up);
        set(p, R_KNEE, 0.15F, up);

        // The crunch: body drops and hunches forward, arms pulled in.
        float crunch = smooth((t - 32.0F) / 6.0F) * (1.0F - smooth((t - 58.0F) / 8.0F));
        set(p, DROP, 1.4F, crunch);
        set(p, LEAN, 0.22F, crunch);
        set(p, WAIST_X, 0.2F, crunch);
        set(p, CHEST_X, 0.25F + tremor, crunch);
        set(p, HEAD_X, 0.05F, crunch);
        set(p, RA_X, -0.55F, crunch);
        set(p, RA_Y, -0.65F, crunch);
        set(p, RA_Z, 0.35F + tremor, crunch);
        set(p, R_ELBOW, -1.35F, crunch);
        set(p, LA_X, -0.55F, crunch);
        set(p, LA_Y, 0.65F, crunch);
        set(p, LA_Z, -0.35F - tremor, crunch);
        set(p, L_ELBOW, -1.35F, crunch);
        set(p, L_KNEE, 0.5F, crunch);
        set(p, R_KNEE, 0.5F, crunch);

        // Forced to 1 after all layers, replacing the guard's 0.85.
        p[LOOK] = 1.0F;
    }

    /* ------------------------------------------------------------------
     * Attacks: windup, strike and recovery on the state clock.
     * ------------------------------------------------------------------ */

    private static void jabCross(float[] p, float t, float age, float pitch, float rage) {
        // Timeline: the jabs are strike(t, 5, 7, 10) and strike(t, 11, 13, 16), and the cross is
        // strike(t, 18.5, 21, 25). Each blow ramps in over 2 or 2.5 ticks, holds for one and fades
        // out by two ticks past its end argument.
        guard(p, age, rage);
        // aim takes 0.6 of the head pitch, so the punches follow a look up or down more gently
        // than the head.
        float aim = pitch * 0.6F;

        // Two left jabs, contacting at 7 and 13.
        for (float contact : new float[]{7.0F, 13.0F}) {
            float jab = strike(t, contact - 2.0F, contact, contact + 3.0F);
            set(p, LA_X, -1.58F + aim, jab);
            set(p, LA_Y, 0.06F, jab);
            set(p, LA_Z, 0.0F, jab);
            set(p, L_ELBOW, -0.04F, jab);
            // The body offsets use +=, so each jab adds its twist on top of the guard and takes it
            // away again as its envelope falls.
            p[CHEST_Y] += 0.3F * jab;
            p[WAIST_Y] += 0.08F * jab;
            p[LEAN] += 0.06F * jab;
            p[HEAD_Y] -= 0.15F * jab;
        }

        // Right cross, contacting at 21 after a short load.
        int cross = 21;
        // The load rises from tick 15 to 18 and falls from 19 to 21, overlapping the cross's start
        // at 18.5. It drops the body by up to 0.6 and turns CHEST_Y positive before the cross
        // swings it by -0.5 times hit.
        float load = smooth((t - cross + 6.0F) / 3.0F) * (1.0F - smooth((t - cross + 2.0F) / 2.0F));
        p[CHEST_Y] += 0.25F * load;
        p[DROP] += 0.6F * load;

        float hit = strike(t, cross - 2.5F, cross, cross + 4.0F);
        set(p, RA_X, -1.58F + aim, hit);
        set(p, RA_Y, -0.06F, hit);
        set(p, RA_Z, 0.0F, hit);
        set(p, R_ELBOW, -0.03F, hit);
        p[CHEST_Y] -= 0.5F * hit;
        p[WAIST_Y] -= 0.16F * hit;
        p[LEAN] += 0.16F * hit;
        p[HEAD_Y] += 0.2F * hit;
        set(p, RL_Y, -0.35F, hit); // The cross pivots on the rear foot.
        p[R_KNEE] += 0.25F * hit;
        p[LL_X] -= 0.2F * hit;
        set(p, LA_X, -0.85F, hit); // Lead fist pulls back to guard.
        set(p, LA_Y, 0.55F, hit);
        set(p, L_ELBOW, -2.2F, hit);
    }

    private static void hook(float[] p, float t, float age, float rage) {
        // dip rises over ticks 0 to 7 and eases out from 21 to 29. wind rises from 4 to 10 and
        // releases between 12 and 14, just as the whip, strike(t, 12, 15, 20), starts.
        guard(p, age, rage);
        // Left hook contacting at 15.
        int hit = 15;
        float dip = smooth(t / 7.0F) * (1.0F - smooth((t - hit - 6.0F) / 8.0F));
        p[DROP] += 2.2F * dip;
        p[WAIST_X] += 0.25F * dip;
        p[L_KNEE] += 0.5F * dip;
        p[R_KNEE] += 0.4F * dip;
        p[TILT] -= 0.12F * dip;

        // Left arm winds back.
        float wind = smooth((t - 4.0F) / 6.0F) * (1.0F - smooth((t - hit + 3.0F) / 2.0F));
        set(p, LA_X, -0.9F, wind);
        set(p, LA_Y, -0.7F, wind);
        set(p, LA_Z, -0.5F, wind);
        set(p, L_ELBOW, -1.6F, wind);
        p[CHEST_Y] += 0.32F * wind;
        p[WAIST_Y] += 0.12F * wind;

        // The hook swings across.
        float whip = strike(t, hit - 3.0F, hit, hit + 5.0F);
        set(p, LA_X, -1.15F, whip);
        set(p, LA_Y, 0.85F, whip);
        set(p, LA_Z, -0.2F, whip);
        set(p, L_ELBOW, -1.5F, whip);
        p[CHEST_Y] -= 0.48F * whip;
        p[WAIST_Y] -= 0.16F * whip;
        p[HEAD_Y] += 0.25F * whip;
        set(p, LL_Y, 0.4F, whip);
        // Set last, so this 0.7 holds for the whole hook.
        p[LOOK] = 0.7F;
    }

    private static void uppercut(float[] p, float t, float age, float rage) {
        // coil runs 0 to 8 in and 10.5 to 12.5 out. The drive starts at 10.5, reaches its pose by
        // 13 with outBack's overshoot, then fades from 20 to 26.
        guard(p, age, rage);
        // Right uppercut contacting at 13 out of a deep coil.
        int hit = 13;
        float coil = smooth(t / 8.0F) * (1.0F - smooth((t - hit + 2.5F) / 2.0F));
        p[DROP] += 3.0F * coil;
        p[WAIST_X] += 0.3F * coil;
        p[R_KNEE] += 0.75F * coil;
        p[L_KNEE] += 0.55F * coil;
        set(p, RA_X, 0.35F, coil);
        set(p, RA_Y, -0.15F, coil);
        set(p, RA_Z, 0.25F, coil);
        set(p, R_ELBOW, -1.6F, coil);
        p[CHEST_Y] += 0.3F * coil;
        p[CHEST_Z] -= 0.12F * coil;

        // Drive up: arm swings high, body rises and leans back.
        float up = outBack(clamp((t - hit + 2.5F) / 2.5F)) * (1.0F - smooth((t - hit - 7.0F) / 6.0F));
        set(p, RA_X, -2.7F, up);
        set(p, RA_Y, -0.3F, up);
        set(p, RA_Z, 0.0F, up);
        set(p, R_ELBOW, -0.75F, up);
        p[CHEST_Y] -= 0.45F * up;
        p[CHEST_X] -= 0.22F * up;
        p[LEAN] -= 0.18F * up;
        // The drive subtracts from DROP, LEAN and the others as deltas, so it lifts the body
        // relative to what the coil left, by 1.6 units at full weight.
        p[DROP] -= 1.6F * up;
        p[HEAD_X] -= 0.35F * up;
        set(p, R_KNEE, 0.05F, up);
        set(p, RL_X, 0.45F, up);
        // LOOK drops to 0.5 at the top of the uppercut.
        p[LOOK] = 1.0F - 0.5F * up;
    }

    private static void haymaker(float[] p, float t, float age, float rage) {
        // Three layers: the crouch (0 to 9 in, 12 to 14 out), the air pose only for 12 ≤ t < 28.5,
        // and the landing from 28 on. Between 28 and 28.5 both air and landing apply, with the
        // landing last.
        guard(p, age, rage);
        // Leap at 12, land at 28.
        int leap = 12;
        int land = 28;
        float crouch = smooth(t / 9.0F) * (1.0F - smooth((t - leap) / 2.0F));
        // Deep crouch before the leap.
        set(p, DROP, 4.2F, crouch);
        set(p, WAIST_X, 0.4F, crouch);
        set(p, LEAN, 0.3F, crouch);
        set(p, RA_X, 0.75F, crouch);
        set(p, RA_Z, 0.35F, crouch);
        set(p, R_ELBOW, -1.1F, crouch);
        set(p, LA_X, -1.3F, crouch);
        set(p, L_ELBOW, -0.6F, crouch);
        set(p, LL_X, -0.9F, crouch);
        set(p, L_KNEE, 1.4F, crouch);
        set(p, RL_X, 0.25F, crouch);
        set(p, R_KNEE, 1.3F, crouch);
        p[CHEST_Y] += 0.35F * crouch;

        // In the air: right arm raised high overhead.
        if (t >= leap && t < land + 0.5F) {
            // fly ramps over the first three airborne ticks, and LOOK 0 below stops the head
            // following the player in the air.
            float fly = smooth((t - leap) / 3.0F);
            set(p, RA_X, -3.0F, fly);
            set(p, RA_Y, 0.0F, fly);
            set(p, RA_Z, 0.05F, fly);
            set(p, R_ELBOW, -0.02F, fly);
            set(p, LA_X, 0.35F, fly);
            set(p, LA_Z, -0.25F, fly);
            set(p, L_ELBOW, -0.4F, fly);
            set(p, LEAN, 0.0F, fly);
            set(p, WAIST_X, 0.0F, fly);
            set(p, DROP, 0.0F, fly);
            set(p, CHEST_Y, -0.3F, fly);
            set(p, HEAD_X, -0.9F, fly);
            set(p, RL_X, 0.25F, fly);
            set(p, R_KNEE, 0.2F, fly);
            set(p, LL_X, 0.05F, fly);
            set(p, L_KNEE, 1.1F, fly);
            p[LOOK] = 0.0F;
        }

        // Landing: the fist driven down, held low before recovering.
        if (t >= land) {
            // lunge falls from 1 at landing to 0.4 four ticks later and stays there, while out
            // fades from 36 to 46. For example, t 30 gives k = 0.5·0.6 + 0.4 = 0.7.
            float lunge = (1.0F - clamp((t - land) / 4.0F)) * 0.6F + 0.4F;
            float out = 1.0F - smooth((t - land - 8.0F) / 10.0F);
            float k = lunge * out;
            set(p, DROP, 4.5F, k);
            set(p, LEAN, 0.32F, k);
            set(p, WAIST_X, 0.3F, k);
            set(p, RA_X, -1.45F, k);
            set(p, RA_Y, 0.0F, k);
            set(p, R_ELBOW, -0.05F, k);
            set(p, LA_X, 0.5F, k);
            set(p, LA_Z, -0.4F, k);
            set(p, L_ELBOW, -0.3F, k);
            set(p, CHEST_Y, -0.6F, k);
            set(p, HEAD_X, 0.1F, k);
            set(p, LL_X, -1.1F, k);
            set(p, L_KNEE, 1.5F, k);
            set(p, RL_X, 0.85F, k);
            set(p, R_KNEE, 0.6F, k);
            // LOOK comes back toward 0.6 as k falls; for example, 0.18 at k 0.7.
            p[LOOK] = 0.6F * (1.0F - k);
        }
    }

    private static void grab(float[] p, float t, float age, float rage, boolean holding) {
        // Windows: lunge 0 to 6 in and 12 to 16 out; a miss fades in from 10 to 13 and out from 20
        // to 28; the lift ramps 10 to 22 and releases 28 to 30 into the throw, strike(t, 28, 30,
        // 36).
        guard(p, age, rage);
        // Reach at 10, throw at 30.
        int reach = 10;
        int toss = 30;
        // Both arms reach forward.
        float lunge = smooth(t / 6.0F) * (1.0F - smooth((t - reach - 2.0F) / 4.0F));
        set(p, RA_X, -1.35F, lunge);
        set(p, RA_Y, 0.45F, lunge);
        set(p, RA_Z, 0.0F, lunge);
        set(p, R_ELBOW, -0.35F, lunge);
        set(p, LA_X, -1.35F, lunge);
        set(p, LA_Y, -0.45F, lunge);
        set(p, LA_Z, 0.0F, lunge);
        set(p, L_ELBOW, -0.35F, lunge);
        set(p, LEAN, 0.32F, lunge);
        set(p, CHEST_Y, 0.0F, lunge);
        set(p, WAIST_Y, 0.0F, lunge);
        p[DROP] += 1.2F * lunge;

        // The early return means a missed grab never runs the lift or throw layers and leaves LOOK
        // at the guard's 0.85.
        if (!holding) {
            // Missed: arms close on nothing and the body stumbles forward.
            float miss = smooth((t - reach) / 3.0F) * (1.0F - smooth((t - reach - 10.0F) / 8.0F));
            set(p, RA_Y, -0.55F, miss);
            set(p, LA_Y, 0.55F, miss);
            set(p, R_ELBOW, -0.9F, miss);
            set(p, L_ELBOW, -0.9F, miss);
            set(p, LEAN, 0.4F, miss);
            p[HEAD_X] += 0.2F * miss;
            p[LL_X] -= 0.5F * miss;
            p[L_KNEE] += 0.4F * miss;
            return;
        }

        // Holding: lift the victim overhead.
        float lift = smooth((t - reach) / 12.0F) * (1.0F - smooth((t - toss + 2.0F) / 2.0F));
        set(p, RA_X, -2.95F, lift);
        set(p, RA_Y, -0.2F, lift);
        set(p, R_ELBOW, -0.55F, lift);
        set(p, LA_X, -2.95F, lift);
        set(p, LA_Y, 0.2F, lift);
        set(p, L_ELBOW, -0.55F, lift);
        set(p, CHEST_X, -0.3F, lift);
        set(p, HEAD_X, -0.45F, lift);
        set(p, LL_Z, -0.2F, lift);
        set(p, RL_Z, 0.2F, lift);
        set(p, DROP, 1.0F, lift);
        set(p, LEAN, -0.12F, lift);
        // LOOK sinks to 0 while the victim is fully overhead.
        p[LOOK] = 0.3F * (1.0F - lift);

        // The throw, released at 30.
        float throwing = strike(t, toss - 2.0F, toss, toss + 6.0F);
        set(p, RA_X, -0.95F, throwing);
        set(p, RA_Y, -0.2F, throwing);
        set(p, R_ELBOW, -0.05F, throwing);
        set(p, LA_X, -0.95F, throwing);
        set(p, LA_Y, 0.2F, throwing);
        set(p, L_ELBOW, -0.05F, throwing);
        set(p, LEAN, 0.4F, throwing);
        set(p, WAIST_X, 0.3F, throwing);
        set(p, CHEST_X, 0.15F, throwing);
        set(p, HEAD_X, 0.15F, throwing);
        p[DROP] += 1.5F * throwing;
    }

    private static void rush(float[] p, float t, float age, float rage) {
        // The charge layer, held in a local float named set alongside the set method, rises over 0
        // to 6 and releases 30 to 33. Pawing runs only before tick 10, and the skid covers 30 to
        // 32 in and 36 to 41 out.
        guard(p, age, rage);
        int go = 10;
        int stop = 30;
        // Charging lean, right shoulder leading.
        float set = smooth(t / 6.0F) * (1.0F - smooth((t - stop) / 3.0F));
        set(p, LEAN, 0.48F, set);
        set(p, WAIST_X, 0.25F, set);
        set(p, CHEST_Y, -0.5F, set);
        set(p, WAIST_Y, -0.15F, set);
        set(p, HEAD_X, 0.35F, set);
        set(p, HEAD_Y, 0.55F, set);
        set(p, RA_X, -0.65F, set);
        set(p, RA_Y, -0.9F, set);
        set(p, RA_Z, 0.0F, set);
        set(p, R_ELBOW, -1.7F, set);
        set(p, LA_X, 0.25F, set);
        set(p, LA_Y, 0.0F, set);
        set(p, LA_Z, -0.3F, set);
        set(p, L_ELBOW, -1.1F, set);
        // Pawing the ground with the right foot before the charge starts.
        float paw = t < go ? Mth.m_14031_(t * 0.9F) * smooth(t / 3.0F) : 0.0F;
        // Only the positive half of paw is used, so the leg lifts forward and returns without
        // swinging back. The smooth(t / 3) factor eases the pawing in.
        p[RL_X] += 0.35F * Math.max(0.0F, paw);
        p[R_KNEE] += 0.4F * Math.max(0.0F, paw);

        // Skidding stop at 30, arms thrown out for balance.
        float skid = smooth((t - stop) / 2.0F) * (1.0F - smooth((t - stop - 6.0F) / 5.0F));
        set(p, LEAN, -0.18F, skid);
        set(p, LL_X, -0.7F, skid);
        set(p, L_KNEE, 0.4F, skid);
        set(p, RL_X, 0.5F, skid);
        set(p, R_KNEE, 0.9F, skid);
        p[DROP] += 1.6F * skid;
        set(p, RA_Z, 0.6F, skid);
        set(p, LA_Z, -0.6F, skid);
    }

    private static void pound(float[] p, float t, float age, float rage) {
        // raise climbs with outCubic over ticks 0 to 7 and releases 15 to 17.5. The slam comes in
        // from 15.5 to 18 and fades from 26 to 35.
        guard(p, age, rage);
        // Both fists raised, then slammed down at 18.
        int hit = 18;
        float raise = outCubic(clamp(t / 7.0F)) * (1.0F - smooth((t - hit + 3.0F) / 2.5F));
        set(p, RA_X, -2.95F, raise);
        set(p, RA_Y, -0.45F, raise);
        set(p, RA_Z, 0.0F, raise);
        set(p, R_ELBOW, -0.45F, raise);
        set(p, LA_X, -2.95F, raise);
        set(p, LA_Y, 0.45F, raise);
        set(p, LA_Z, 0.0F, raise);
        set(p, L_ELBOW, -0.45F, raise);
        set(p, LEAN, -0.15F, raise);
        set(p, CHEST_X, -0.25F, raise);
        set(p, CHEST_Y, 0.0F, raise);
        set(p, HEAD_X, -0.2F, raise);
        set(p, RL_X, -0.55F, raise);
        set(p, R_KNEE, 1.1F, raise);
        set(p, LL_X, -0.3F, raise);
        set(p, L_KNEE, 0.9F, raise);

        // The slam: fists down, deep crouch on spread legs.
        float slam = outCubic(clamp((t - hit + 2.5F) / 2.5F)) * (1.0F - smooth((t - hit - 8.0F) / 9.0F));
        set(p, RA_X, -1.05F, slam);
        set(p, RA_Y, -0.35F, slam);
        set(p, R_ELBOW, -0.05F, slam);
        set(p, LA_X, -1.05F, slam);
        set(p, LA_Y, 0.35F, slam);
        set(p, L_ELBOW, -0.05F, slam);
        set(p, LEAN, 0.3F, slam);
        set(p, WAIST_X, 0.45F, slam);
        set(p, CHEST_X, 0.12F, slam);
        set(p, HEAD_X, -0.15F, slam);
        set(p, DROP, 3.4F, slam);
        set(p, RL_X, -1.05F, slam);
        set(p, R_KNEE, 1.5F, slam);
        set(p, LL_X, -0.2F, slam);
        set(p, L_KNEE, 1.3F, slam);
        set(p, RL_Z, 0.25F, slam);
        set(p, LL_Z, -0.25F, slam);
        // LOOK is 1 − slam, so with no slam it is 1, above the guard's 0.85, and the head stops
        // following at the slam's peak.
        p[LOOK] = 1.0F - slam;
    }

    private static void counter(float[] p, float t, float age, float rage, float since) {
        // open rises 0 to 6 and falls 56 to 62. beckon is the absolute value of a slow wave, so
        // the left elbow bends past -1.0 by 0.65 times beckon while open.
        guard(p, age, rage);
        // Open stance, beckoning with the left hand; since >= 0 once the counter has triggered.
        float open = smooth(t / 6.0F) * (1.0F - smooth((t - 62.0F + 6.0F) / 6.0F));
        float beckon = Math.abs(Mth.m_14031_(age * 0.35F));
        set(p, RA_X, 0.05F, open);
        set(p, RA_Y, 0.0F, open);
        set(p, RA_Z, 0.45F, open);
        set(p, R_ELBOW, -0.35F, open);
        set(p, LA_X, -1.25F, open);
        set(p, LA_Y, 0.15F, open);
        set(p, LA_Z, -0.1F, open);
        set(p, L_ELBOW, -1.0F - 0.65F * beckon, open);
        set(p, CHEST_X, -0.18F, open);
        set(p, CHEST_Y, 0.0F, open);
        set(p, HEAD_X, -0.25F, open);
        set(p, HEAD_Z, 0.12F, open);
        set(p, LEAN, -0.04F, open);
        p[DROP] -= 0.4F * open;

        // Before the trigger since is -1 and this branch is skipped. After it, turn completes in 2
        // ticks and the answering straight is strike(since, 2, 4, 10), gone by since 12.
        if (since >= 0.0F) {
            // Snap back to guard, then answer with a right straight.
            float turn = smooth(since / 2.0F);
            float hit = strike(since, 2.0F, 4.0F, 10.0F);
            set(p, LA_X, -0.85F, turn);
            set(p, LA_Y, 0.55F, turn);
            set(p, L_ELBOW, -2.1F, turn);
            set(p, HEAD_X, 0.12F, turn);
            set(p, HEAD_Z, 0.0F, turn);
            set(p, CHEST_X, 0.05F, turn);
            set(p, RA_X, -1.85F, hit);
            set(p, RA_Y, -0.15F, hit);
            set(p, RA_Z, 0.0F, hit);
            set(p, R_ELBOW, -0.08F, hit);
            p[CHEST_Y] -= 0.5F * hit;
            p[WAIST_Y] -= 0.16F * hit;
            p[LEAN] += 0.22F * hit;
            p[DROP] += 1.0F * hit;
        }
    }

    private static void roar(float[] p, float t, float age, float rage) {
        // inhale rises 0 to 10 and falls 14 to 16; the bellow comes in from 14 to 17 with
        // overshoot and fades 44 to 54.
        guard(p, age, rage);
        // Inhale until 14, then the roar.
        int go = 14;
        float inhale = smooth(t / 10.0F) * (1.0F - smooth((t - go) / 2.0F));
        set(p, CHEST_X, -0.3F, inhale);
        set(p, HEAD_X, -0.45F, inhale);
        set(p, RA_X, 0.35F, inhale);
        set(p, RA_Y, 0.0F, inhale);
        set(p, RA_Z, 0.5F, inhale);
        set(p, R_ELBOW, -0.7F, inhale);
        set(p, LA_X, 0.35F, inhale);
        set(p, LA_Y, 0.0F, inhale);
        set(p, LA_Z, -0.5F, inhale);
        set(p, L_ELBOW, -0.7F, inhale);
        set(p, DROP, -0.5F, inhale);

        // The roar: crouched wide, arms flung out, head back, trembling.
        float bellow = outBack(clamp((t - go) / 3.0F)) * (1.0F - smooth((t - go - 30.0F) / 10.0F));
        // tremor is already scaled by bellow and then passes through set with weight bellow, so
        // its effect grows with bellow squared.
        float tremor = Mth.m_14031_(age * 3.4F) * 0.04F * bellow;
        set(p, CHEST_X, 0.12F + tremor, bellow);
        set(p, CHEST_Y, 0.0F, bellow);
        set(p, WAIST_Y, 0.0F, bellow);
        set(p, HEAD_X, -0.55F + tremor, bellow);
        set(p, HEAD_Y, 0.0F, bellow);
        set(p, RA_X, -0.15F, bellow);
        set(p, RA_Y, 0.2F, bellow);
        set(p, RA_Z, 0.85F + tremor, bellow);
        set(p, R_ELBOW, -1.2F, bellow);
        set(p, LA_X, -0.15F, bellow);
        set(p, LA_Y, -0.2F, bellow);
        set(p, LA_Z, -0.85F - tremor, bellow);
        set(p, L_ELBOW, -1.2F, bellow);
        set(p, LEAN, 0.1F, bellow);
        set(p, DROP, 2.2F, bellow);
        set(p, LL_X, -0.45F, bellow);
        set(p, L_KNEE, 0.8F, bellow);
        set(p, RL_X, 0.4F, bellow);
        set(p, R_KNEE, 0.8F, bellow);
        set(p, LL_Z, -0.22F, bellow);
        set(p, RL_Z, 0.22F, bellow);
        // LOOK 1 − bellow lets the head track the player only outside the roar.
        p[LOOK] = 1.0F - bellow;
    }

    private static void hammer(float[] p, float t, float age, float rage) {
        // The crouch runs 0 to 4 in and 5 to 7 out, overlapping the arms' rise from 4 to 8. The
        // rise releases 17.5 to 20 as the blow arrives over the same span, and the blow fades 28
        // to 38.
        guard(p, age, rage);
        // Double-fist hammer landing at 20.
        int hit = 20;
        // Short crouch before rising.
        float crouch = smooth(t / 4.0F) * (1.0F - smooth((t - 5.0F) / 2.0F));
        p[DROP] += 2.5F * crouch;
        p[R_KNEE] += 0.7F * crouch;
        p[L_KNEE] += 0.7F * crouch;
        float up = smooth((t - 4.0F) / 4.0F) * (1.0F - smooth((t - hit + 2.5F) / 2.5F));
        set(p, RA_X, -3.05F, up); // Fists high over the head.
        set(p, RA_Y, -0.55F, up);
        set(p, RA_Z, 0.0F, up);
        set(p, R_ELBOW, -0.25F, up);
        set(p, LA_X, -3.05F, up);
        set(p, LA_Y, 0.55F, up);
        set(p, LA_Z, 0.0F, up);
        set(p, L_ELBOW, -0.25F, up);
        set(p, LEAN, -0.3F, up);
        set(p, CHEST_X, -0.28F, up);
        set(p, CHEST_Y, 0.0F, up);
        set(p, HEAD_X, -0.3F, up);
        set(p, RL_X, -0.9F, up);
        set(p, R_KNEE, 1.4F, up);
        set(p, LL_X, -0.6F, up);
        set(p, L_KNEE, 1.5F, up);

        // The blow comes down into a deep crouch.
        float down = outCubic(clamp((t - hit + 2.5F) / 2.5F)) * (1.0F - smooth((t - hit - 8.0F) / 10.0F));
        set(p, RA_X, -0.95F, down);
        set(p, RA_Y, -0.5F, down);
        set(p, R_ELBOW, -0.05F, down);
        set(p, LA_X, -0.95F, down);
        set(p, LA_Y, 0.5F, down);
        set(p, L_ELBOW, -0.05F, down);
        set(p, LEAN, 0.36F, down);
        set(p, WAIST_X, 0.5F, down);
        set(p, CHEST_X, 0.15F, down);
        set(p, HEAD_X, -0.1F, down);
        set(p, DROP, 3.8F, down);
        set(p, RL_X, -1.15F, down);
        set(p, R_KNEE, 1.6F, down);
        set(p, LL_X, -0.1F, down);
        set(p, L_KNEE, 1.4F, down);
        p[LOOK] = 0.5F * (1.0F - down);
    }

    private static void breaker(float[] p, float t, float age) {
        // Breaker always uses the guard at full rage, whatever the entity's rage. gather spans 0
        // to 14 in and 40 to 42 out.
        guard(p, age, 1.0F);
        // Leap at 40, hang around the apex at 64, dive at 84.
        int leap = 40;
        int apex = 64;
        int dive = 84;
        // Gathering crouch, shaking harder as the leap nears.
        float gather = smooth(t / 14.0F) * (1.0F - smooth((t - leap) / 2.0F));
        // The shake amplitude grows linearly to 0.06 as t nears the leap at 40; for example, 0.03
        // at t 20.
        float shake = Mth.m_14031_(age * 3.6F) * 0.06F * clamp(t / leap);
        set(p, DROP, 4.0F, gather);
        set(p, LEAN, 0.18F, gather);
        set(p, WAIST_X, 0.45F, gather);
        set(p, CHEST_X, 0.2F + shake, gather);
        set(p, CHEST_Y, 0.0F, gather);
        set(p, WAIST_Y, 0.0F, gather);
        set(p, HEAD_X, 0.35F, gather);
        set(p, HEAD_Y, 0.0F, gather);
        set(p, RA_X, 0.4F, gather);
        set(p, RA_Y, 0.0F, gather);
        set(p, RA_Z, 0.4F + shake, gather);
        set(p, R_ELBOW, -1.3F, gather);
        set(p, LA_X, 0.4F, gather);
        set(p, LA_Y, 0.0F, gather);
        set(p, LA_Z, -0.4F - shake, gather);
        set(p, L_ELBOW, -1.3F, gather);
        set(p, RL_X, -0.55F, gather);
        set(p, R_KNEE, 1.2F, gather);
        set(p, LL_X, -0.4F, gather);
        set(p, L_KNEE, 1.2F, gather);
        set(p, RL_Z, 0.3F, gather);
        set(p, LL_Z, -0.3F, gather);
        p[HEAD_X] -= 0.7F * smooth((t - leap + 10.0F) / 6.0F) * (1.0F - smooth((t - leap) / 2.0F)); // Looks up just before the leap.

        // Airborne: both arms straight up.
        if (t >= leap) {
            // The airborne branch has no end tick and applies for as long as the state runs: hang
            // comes in from 60 to 66 and goes out from 84 to 87, while the dive comes in over the
            // same 84 to 87.
            float up = smooth((t - leap) / 3.0F);
            set(p, RA_X, -3.05F, up);
            set(p, RA_Y, -0.3F, up);
            set(p, RA_Z, 0.0F, up);
            set(p, R_ELBOW, -0.05F, up);
            set(p, LA_X, -3.05F, up);
            set(p, LA_Y, 0.3F, up);
            set(p, LA_Z, 0.0F, up);
            set(p, L_ELBOW, -0.05F, up);
            set(p, DROP, -0.8F, up);
            set(p, LEAN, 0.0F, up);
            set(p, WAIST_X, 0.0F, up);
            set(p, CHEST_X, -0.1F, up);
            set(p, HEAD_X, -0.3F, up);
            set(p, RL_X, 0.1F, up);
            set(p, R_KNEE, 0.15F, up);
            set(p, LL_X, 0.05F, up);
            set(p, L_KNEE, 0.35F, up);
            set(p, RL_Z, 0.02F, up);
            set(p, LL_Z, -0.02F, up);

            // Hang at the apex: arched back, legs tucked.
            float hang = smooth((t - apex + 4.0F) / 6.0F) * (1.0F - smooth((t - dive) / 3.0F));
            set(p, CHEST_X, -0.4F, hang);
            set(p, WAIST_X, -0.25F, hang);
            set(p, HEAD_X, -0.6F, hang);
            set(p, RA_Y, -0.5F, hang);
            set(p, LA_Y, 0.5F, hang);
            set(p, R_ELBOW, -0.45F, hang);
            set(p, L_ELBOW, -0.45F, hang);
            set(p, RL_X, -0.9F, hang);
            set(p, R_KNEE, 1.6F, hang);
            set(p, LL_X, -0.4F, hang);
            set(p, L_KNEE, 1.4F, hang);

            // The dive: body straightens, arms lead.
            float down = smooth((t - dive) / 3.0F);
            set(p, RA_Y, -0.4F, down);
            set(p, LA_Y, 0.4F, down);
            set(p, R_ELBOW, -0.02F, down);
            set(p, L_ELBOW, -0.02F, down);
            set(p, HEAD_X, -0.5F, down);
            set(p, CHEST_X, 0.0F, down);
            set(p, WAIST_X, 0.0F, down);
            set(p, RL_X, 0.05F, down);
            set(p, R_KNEE, 0.1F, down);
            set(p, LL_X, 0.1F, down);
            set(p, L_KNEE, 0.25F, down);
            // LOOK stays 0 for the whole flight.
            p[LOOK] = 0.0F;
        }
    }

    /* Reactions: being hit and knocked down.                          */

    private static void impact(float[] p, float t, float age) {
        // Driven down into a crouch, arms low, head bowed and slowly rising.
        float squash = 1.0F - clamp(t / 5.0F);
        // squash falls from 1 at t 0 to 0 at t 5, so DROP eases from 5.6 to 4.4 quadratically.
        // impact does not call guard, so slots it leaves out stay zero.
        p[DROP] = 4.4F + 1.2F * squash * squash;
        p[LEAN] = 0.18F;
        p[WAIST_X] = 0.55F + 0.15F * squash;
        p[CHEST_X] = 0.15F;
        p[RA_X] = -0.85F;
        p[RA_Y] = -0.35F;
        p[R_ELBOW] = -0.05F;
        p[LA_X] = -0.85F;
        p[LA_Y] = 0.35F;
        p[L_ELBOW] = -0.05F;
        p[LL_X] = -1.45F;
        p[L_KNEE] = 1.55F;
        p[LL_Z] = -0.15F;
        p[RL_X] = 0.15F;
        p[R_KNEE] = 1.85F;
        p[RL_Z] = 0.12F;
        // look ramps from t 30 to 60, moving HEAD_X from 0.5 toward -0.5 and letting the slow
        // HEAD_Y sway in.
        float look = smooth((t - 30.0F) / 30.0F);
        p[HEAD_X] = 0.5F - 1.0F * look + Mth.m_14031_(age * 0.2F) * 0.02F;
        p[HEAD_Y] = Mth.m_14031_(age * 0.05F) * 0.3F * look;
        p[LOOK] = 0.0F;
    }

    private static void block(float[] p, float t, float age, float rage) {
        // up holds at 1 until tick 6 and falls to 0 by 10. jolt starts at 1 and fades over the
        // first 4 ticks, so the lean back is strongest at the start.
        guard(p, age, rage);
        // Forearms snap up in front of the face, with a short jolt back.
        float up = 1.0F - smooth((t - 6.0F) / 4.0F);
        float jolt = (1.0F - clamp(t / 4.0F)) * up;
        set(p, 12, -1.05F, up); // RA_X
        set(p, 13, -0.62F, up); // RA_Y
        set(p, 15, -2.4F, up); // R_ELBOW
        set(p, 16, -1.1F, up); // LA_X
        set(p, 17, 0.62F, up); // LA_Y
        set(p, 19, -2.4F, up); // L_ELBOW
        set(p, 9, 0.3F, up); // HEAD_X
        set(p, 7, 0.0F, up); // CHEST_Y
        p[LEAN] -= 0.14F * jolt;
        p[CHEST_X] -= 0.1F * jolt;
        // DROP is added, not set, so the block crouch is 0.8 on top of the guard's own DROP.
        p[DROP] += 0.8F * up;
    }

    private static void slip(float[] p, float t, float age, float rage, float side) {
        // dip comes in fast via outCubic over ticks 0 to 3 and fades from 5 to 10. side flips the
        // tilt, the chest and head roll, and the chest twist together.
        guard(p, age, rage);
        // Quick duck to one side.
        float dip = outCubic(clamp(t / 3.0F)) * (1.0F - smooth((t - 5.0F) / 5.0F));
        p[DROP] += 3.0F * dip;
        p[WAIST_X] += 0.35F * dip;
        p[TILT] += 0.32F * side * dip;
        p[CHEST_Z] += 0.18F * side * dip;
        p[HEAD_Z] += 0.15F * side * dip;
        p[L_KNEE] += 0.6F * dip;
        p[R_KNEE] += 0.6F * dip;
        p[CHEST_Y] += 0.2F * side * dip;
    }

    private static void knockdown(float[] p, float t, float age) {
        // Falls onto the back over 11 ticks.
        float fall = clamp(t / 11.0F);
        // Squaring makes the fall accelerate: at t 5.5 fall is 0.25, giving LEAN -0.37 and DROP
        // 2.3; from t 11 it is 1.
        fall *= fall;
        // Small rebound after hitting the ground.
        float bounce = t > 11.0F && t < 17.0F ? Mth.m_14031_((t - 11.0F) / 6.0F * PI) * 0.12F : 0.0F;
        // The bounce applies only between t 11 and 17, added to LEAN, with a peak of 0.12 times
        // the Mth term.
        p[LEAN] = -1.48F * fall + bounce;
        p[DROP] = 9.2F * fall;
        p[HEAD_X] = 0.35F * fall;
        p[RA_X] = -0.6F * (1.0F - fall) - 0.4F * fall;
        p[RA_Z] = 0.3F + 0.9F * fall;
        p[R_ELBOW] = -0.6F * fall;
        p[LA_X] = -0.5F * (1.0F - fall) - 0.3F * fall;
        p[LA_Z] = -0.3F - 0.95F * fall;
        p[L_ELBOW] = -0.5F * fall;
        p[RL_X] = -0.5F * fall;
        p[R_KNEE] = 0.9F * fall;
        p[LL_X] = -0.1F * fall;
        p[L_KNEE] = 0.3F * fall;
        p[RL_Z] = 0.25F * fall;
        p[LL_Z] = -0.2F * fall;
        // Laughing on the ground between 32 and 52.
        float laugh = smooth((t - 32.0F) / 3.0F) * (1.0F - smooth((t - 52.0F) / 6.0F));
        // laugh rises from 32 to 35 and fades from 52 to 58. Besides the shaking term, at full
        // weight it tips the chest by -0.15 and the head by -0.35.
        p[CHEST_X] += Mth.m_14031_(age * 1.8F) * 0.08F * laugh - 0.15F * laugh;
        p[HEAD_X] -= 0.35F * laugh;
        p[LOOK] = 0.0F;
    }

    /* Recovery and idle floating.                                     */

    /**
     * Getting up: blends from the settled knockdown pose through a kneel into
     * a standing roar pose.
     */
    private static void rise(float[] p, float t, float age) {
        // Three key poses are rebuilt each frame on fresh arrays: knockdown at t 60 (fallen, laugh
        // over), impact at t 60 with HEAD_X overridden to -0.3 (the kneel), and roar at t 22 with
        // rage 0.5 (full bellow, inhale gone).
        float[] down = new float[N];
        knockdown(down, 60.0F, age);
        float[] kneel = new float[N];
        impact(kneel, 60.0F, age);
        kneel[HEAD_X] = -0.3F;
        float[] stand = new float[N];
        roar(stand, 22.0F, age, 0.5F);
        // a moves to the kneel over ticks 0 to 14 and b moves that result to standing over 16 to
        // 28, so the kneel holds from 14 to 16. For example, at t 22 b is 0.5 and the pose lies
        // halfway between kneel and stand.
        float a = smooth(t / 14.0F);
        float b = smooth((t - 16.0F) / 12.0F);
        for (int i = 0; i < N; i++) {
            float first = down[i] + (kneel[i] - down[i]) * a;
            p[i] = first + (stand[i] - first) * b;
        }
        // Set after the loop, so the interpolated LOOK from the key poses is discarded.
        p[LOOK] = b * 0.5F;
    }

    // Slow floating drift with loosely swaying limbs and an occasional reach of the right arm.
    private static void drift(float[] p, float age) {
        // a and b are two slow waves with different rates and a phase offset, so the limbs drift
        // out of step; only their positive parts bend the elbows further.
        float a = Mth.m_14031_(age * 0.045F);
        float b = Mth.m_14031_(age * 0.037F + 1.3F);
        p[RA_X] = -0.6F + a * 0.5F;
        p[RA_Z] = 0.9F + b * 0.25F;
        p[R_ELBOW] = -0.6F - Math.max(0.0F, a) * 0.6F;
        p[LA_X] = -0.4F - b * 0.5F;
        p[LA_Z] = -0.9F - a * 0.25F;
        p[L_ELBOW] = -0.6F - Math.max(0.0F, b) * 0.6F;
        p[RL_X] = -0.3F + b * 0.25F;
        p[R_KNEE] = 0.5F + a * 0.2F;
        p[RL_Z] = 0.25F;
        p[LL_X] = 0.1F - a * 0.25F;
        p[LL_Z] = -0.25F;
        p[L_KNEE] = 0.6F - b * 0.2F;
        p[CHEST_X] = -0.1F + Mth.m_14031_(age * 0.06F) * 0.05F;
        p[HEAD_X] = -0.1F;
        // reach is zero until the slow wave passes 0.55 and full once it reaches about 0.883,
        // where (v − 0.55)·3 hits 1.
        float reach = smooth((Mth.m_14031_(age * 0.021F) - 0.55F) * 3.0F);
        set(p, 12, -1.55F, reach); // RA_X
        set(p, 14, 0.15F, reach); // RA_Z
        set(p, 15, -0.15F, reach); // R_ELBOW
        p[LOOK] = 0.7F;
    }

    /** Climbing: the drift pose with both arms reaching up alternately. */
    private static void board(float[] p, float t, float age) {
        // k ramps the climb in over 8 ticks. r alternates, and the right elbow bends on positive r
        // and the left on negative r, so the reaches take turns.
        drift(p, age);
        float k = smooth(t / 8.0F);
        float r = Mth.m_14031_(t * 0.3F);
        set(p, 12, -2.5F + r * 0.5F, k); // RA_X
        set(p, 14, 0.2F, k); // RA_Z
        set(p, 15, -0.5F - Math.max(0.0F, r) * 0.6F, k); // R_ELBOW
        set(p, 16, -2.5F - r * 0.5F, k); // LA_X
        set(p, 18, -0.2F, k); // LA_Z
        set(p, 19, -0.5F - Math.max(0.0F, -r) * 0.6F, k); // L_ELBOW
        set(p, 9, -0.4F, k); // HEAD_X
        set(p, 20, 0.3F, k); // RL_X
        set(p, 24, 0.4F, k); // LL_X
        // Replaces drift's 0.7 so the head stops following during the climb.
        p[LOOK] = 0.0F;
    }

    /** Bound: arms pinned to the sides, a short jolt on capture, then looking around. */
    private static void snared(float[] p, float t, float age) {
        float breath = Mth.m_14031_(age * 0.09F);
        // jolt is an oscillation that has faded to nothing by tick 12.
        float jolt = (1.0F - smooth(t / 12.0F)) * Mth.m_14031_(t * 0.9F);
        p[DROP] = 0.25F + 0.4F * jolt;
        p[LEAN] = 0.03F + 0.05F * jolt;
        p[WAIST_X] = 0.04F;
        p[CHEST_X] = 0.06F + breath * 0.02F;
        // pin is mirrored onto the two arms, with a small quiver that eases in over 10 ticks.
        float pin = 0.32F + 0.04F * Mth.m_14031_(age * 1.9F) * smooth(t / 10.0F);
        p[RA_X] = 0.12F;
        p[RA_Z] = pin;
        p[R_ELBOW] = -0.3F;
        p[LA_X] = 0.12F;
        p[LA_Z] = -pin;
        p[L_ELBOW] = -0.3F;
        p[RL_Z] = 0.02F;
        p[LL_Z] = -0.02F;
        p[R_KNEE] = 0.12F;
        p[L_KNEE] = 0.12F;
        // The head looks down over t 8 to 22, and only after 22 does the slow HEAD_Y sweep start;
        // HEAD_Z follows it at -0.15.
        float look = smooth((t - 8.0F) / 14.0F);
        p[HEAD_X] = 0.55F * look - 0.1F * jolt;
        p[HEAD_Y] = Mth.m_14031_(Math.max(0.0F, t - 22.0F) * 0.05F) * 0.55F * look;
        p[HEAD_Z] = -p[HEAD_Y] * 0.15F;
        p[LOOK] = 0.0F;
    }

    /** Strain intensity over a repeating 40-tick cycle: rises, holds, then falls. */
    static float heave(float t) {
        // Java's float % keeps the sign of t. For t ≥ 0, for example t 50 gives b 10 and about
        // 0.93 while rising. The value holds at 1 between b 12 and 24, falls to 0 by 34 and rests
        // until the cycle restarts at 40.
        float b = t % 40.0F;
        return smooth(b / 12.0F) * (1.0F - smooth((b - 24.0F) / 10.0F));
    }

    /** Straining against the bonds in repeated heaves, panting in between. */
    private static void strain(float[] p, float t, float age) {
        // snared at t 30 is the settled bound pose, with no jolt and the head fully lowered.
        // strain then overwrites most slots but keeps snared's LOOK 0.
        snared(p, 30.0F, age);
        float h = heave(t);
        float tremor = Mth.m_14031_(age * 3.1F) * 0.04F * h;
        // pant shows only between heaves, since it is scaled by 1 − h.
        float pant = (1.0F - h) * Mth.m_14031_(age * 0.35F) * 0.04F;
        p[DROP] = 0.25F + 0.9F * h;
        p[LEAN] = 0.03F + 0.08F * h;
        p[WAIST_X] = 0.04F + 0.1F * h;
        p[CHEST_X] = 0.12F - 0.3F * h + pant;
        p[CHEST_Z] = tremor;
        p[RA_X] = 0.12F - 0.3F * h;
        p[RA_Z] = 0.32F + 0.42F * h + tremor;
        p[R_ELBOW] = -0.3F - 0.75F * h;
        p[LA_X] = 0.12F - 0.3F * h;
        p[LA_Z] = -0.32F - 0.42F * h - tremor;
        p[L_ELBOW] = -0.3F - 0.75F * h;
        p[R_KNEE] = 0.12F + 0.45F * h;
        p[L_KNEE] = 0.12F + 0.45F * h;
        p[RL_X] = -0.1F * h;
        p[LL_X] = -0.1F * h;
        p[RL_Z] = 0.02F + 0.1F * h;
        p[LL_Z] = -0.02F - 0.1F * h;
        // HEAD_X swings from 0.45 at rest to -0.4 at full heave, throwing the head back, with pant
        // doubled on top.
        p[HEAD_X] = 0.45F - 0.85F * h + pant * 2.0F;
        p[HEAD_Y] = 0.0F;
        p[HEAD_Z] = tremor * 1.5F;
    }

    /**
     * Breaking free: gathers until 16, bursts outward with arms flung wide,
     * then settles back into the guard from 48.
     */
    private static void tear(float[] p, float t, float age) {
        // strain at t 0 has heave 0, so the base is the relaxed bound pose. gather rises 0 to 13
        // and falls 15 to 17; the burst comes in from 15 to 19 with overshoot and fades from 46 to
        // 60.
        strain(p, 0.0F, age);
        int rip = 16;
        float tremor = Mth.m_14031_(age * 3.4F) * 0.05F;
        // Gathering: hunched, arms drawn in.
        float gather = smooth(t / (rip - 3.0F)) * (1.0F - smooth((t - rip + 1.0F) / 2.0F));
        set(p, DROP, 1.7F, gather);
        set(p, LEAN, 0.25F, gather);
        set(p, WAIST_X, 0.2F, gather);
        set(p, CHEST_X, 0.32F + tremor, gather);
        set(p, HEAD_X, 0.35F, gather);
        set(p, RA_X, -1.15F, gather);
        set(p, RA_Y, -0.85F, gather);
        set(p, RA_Z, 0.1F + tremor, gather);
        set(p, R_ELBOW, -1.7F, gather);
        set(p, LA_X, -1.15F, gather);
        set(p, LA_Y, 0.85F, gather);
        set(p, LA_Z, -0.1F - tremor, gather);
        set(p, L_ELBOW, -1.7F, gather);
        set(p, R_KNEE, 0.75F, gather);
        set(p, L_KNEE, 0.75F, gather);

        // The burst: upright, chest out, arms flung wide.
        float out = outBack(clamp((t - rip + 1.0F) / 4.0F)) * (1.0F - smooth((t - 46.0F) / 14.0F));
        // shake eases in from 20 to 26, after the burst has landed.
        float shake = Mth.m_14031_(age * 2.7F) * 0.04F * smooth((t - rip - 4.0F) / 6.0F);
        set(p, DROP, -0.5F, out);
        set(p, LEAN, -0.1F, out);
        set(p, WAIST_X, -0.08F, out);
        set(p, CHEST_X, -0.4F + shake, out);
        set(p, HEAD_X, -0.75F, out);
        set(p, HEAD_Y, 0.0F, out);
        set(p, RA_X, -0.55F, out);
        set(p, RA_Y, 0.0F, out);
        set(p, RA_Z, 1.45F + shake, out);
        set(p, R_ELBOW, -0.25F, out);
        set(p, LA_X, -0.55F, out);
        set(p, LA_Y, 0.0F, out);
        set(p, LA_Z, -1.45F - shake, out);
        set(p, L_ELBOW, -0.25F, out);
        set(p, RL_Z, 0.22F, out);
        set(p, LL_Z, -0.22F, out);
        set(p, R_KNEE, 0.15F, out);
        set(p, L_KNEE, 0.15F, out);

        // Settle back into the guard.
        float back = smooth((t - 48.0F) / 12.0F);
        // From 48 to 60 the result is moved toward a fresh rage-0 guard on its own array, so by 60
        // every slot but LOOK matches that guard.
        if (back > 0.0F) {
            float[] g = new float[N];
            guard(g, age, 0.0F);
            for (int i = 0; i < N; i++) {
                p[i] += (g[i] - p[i]) * back;
            }
        }
        // LOOK equals back, so head-follow returns as the guard settles in.
        p[LOOK] = back;
    }

    /* Interpolation helpers; inputs are clamped to the unit interval.  */

    /** Moves slot {@code i} toward {@code value} by weight {@code f}. */
    private static void set(float[] p, int i, float value, float f) {
        // f 0 leaves the slot, f 1 replaces it and values between interpolate. outBack weights
        // above 1 overshoot past the target; for example, from 0 toward -1.0 at f 1.09 gives
        // -1.09.
        p[i] += (value - p[i]) * f;
    }

    /** Strike envelope: eases in until contact, holds one tick, then eases out by the end. */
    private static float strike(float t, float start, float contact, float end) {
        // Outside start to end+2 the envelope is 0, and the ease-out reaches 0 exactly at end+2.
        // For example, with start 5, contact 7 and end 10: t 6 gives outCubic(0.5) = 0.875, t 7 to
        // 8 gives 1, and t 9.5 gives about 0.68.
        if (t < start || t > end + 2.0F) {
            return 0.0F;
        }
        if (t < contact) {
            return outCubic((t - start) / (contact - start));
        }
        return t < contact + 1.0F ? 1.0F : 1.0F - smooth((t - contact - 1.0F) / (end - contact + 1.0F));
    }

    /** 1 at tick {@code at}, easing to 0 over 3 ticks either side. */
    private static float pulse(float t, float at) {
        float d = Math.abs(t - at);
        // For example, 1.5 ticks away gives 1 − smooth(0.5) = 0.5.
        return d > 3.0F ? 0.0F : 1.0F - smooth(d / 3.0F);
    }

    static float clamp(float x) {
        // Limits x to 0..1. The easing helpers below call it first, so windows outside their span
        // hold at 0 or 1.
        return x < 0.0F ? 0.0F : (x > 1.0F ? 1.0F : x);
    }

    /** Smoothstep ease-in-out. */
    static float smooth(float x) {
        x = clamp(x);
        // For example, 0.25 gives 0.15625 and 0.5 gives 0.5, with zero slope at both ends.
        return x * x * (3.0F - 2.0F * x);
    }

    /** Cubic ease-out: fast start, slow settle. */
    static float outCubic(float x) {
        x = 1.0F - clamp(x);
        // For example, 0.5 gives 1 − 0.125 = 0.875.
        return 1.0F - x * x * x;
    }

    /** Ease-out with a slight overshoot before settling. */
    static float outBack(float x) {
        x = clamp(x) - 1.0F;
        // 0 at x 0 and 1 at x 1, rising above 1 in between; for example, x 0.5 gives about 1.088,
        // which is what overshoots set targets in the outBack windows.
        return 1.0F + 2.70158F * x * x * x + 1.70158F * x * x;
    }
}
