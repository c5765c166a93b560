/*
 * Builds the Eternity figure as a tree of box parts and poses it each frame. The constructor links
 * every part to its parent and loads each part's boxes from EternityBoxes under the part's name.
 * pose() has EternityPose fill a 44-slot array and may blend it from the entity's earlier pose. It
 * then adds hurt and look offsets to a copy, which apply() turns into part rotations, reading the
 * entity's crest, panel and cape values interpolated by the stored partial tick. The to* methods
 * return root-to-part chains that into() and locate() walk to place effects at hands, head, crest
 * tips and hems.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelBox;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityEternity;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Eternity's figure, built from named box parts. All of the motion is read off a single pose array animated by
 * {@link EternityPose}.
 */
@OnlyIn(Dist.CLIENT)
public class ModelEternity extends LegacyModel
{
    /**
     * The pelvis is the only part without a parent, so rendering it draws every other part through
     * their child links.
     */
    public final LegacyModelPart root;
    public final LegacyModelPart abdomen;
    public final LegacyModelPart chest;
    public final LegacyModelPart neck;
    public final LegacyModelPart head;
    public final LegacyModelPart hood;

    // per side: 0 = right, 1 = left
    public final LegacyModelPart[] upper = new LegacyModelPart[2]; // shoulder joint
    public final LegacyModelPart[] fore = new LegacyModelPart[2];  // elbow
    public final LegacyModelPart[] hand = new LegacyModelPart[2];  // wrist
    public final LegacyModelPart[][] finger = new LegacyModelPart[2][5]; // index 4 is the thumb
    /**
     * fingerTip[s][f] is always the child of finger[s][f], so both arrays share the same side and
     * finger indices.
     */
    public final LegacyModelPart[][] fingerTip = new LegacyModelPart[2][5];
    public final LegacyModelPart[] thigh = new LegacyModelPart[2];
    public final LegacyModelPart[] shin = new LegacyModelPart[2];
    public final LegacyModelPart[] foot = new LegacyModelPart[2];
    /** The crest root on each side, carrying an upper and a lower chain of segments. */
    public final LegacyModelPart[] crest = new LegacyModelPart[2];
    /**
     * Each segment is the child of the one before it, and segment 0 hangs off the crest root;
     * crestDown is built the same way.
     */
    public final LegacyModelPart[][] crestUp = new LegacyModelPart[2][6];
    public final LegacyModelPart[][] crestDown = new LegacyModelPart[2][4];
    /**
     * Its length of 5 sets the loop bounds in the constructor, in apply() and in toHem().
     */
    public final LegacyModelPart[] cape = new LegacyModelPart[5];
    /** Three chained panels per side, hanging from the chest. */
    public final LegacyModelPart[][] panel = new LegacyModelPart[2][3];

    /**
     * Slots 13 to 28 are arms, 29 to 38 are legs, 39 to 41 drive crest, panels and cape, 42
     * weights head follow and 43 is glow. The blend loop and arraycopy use this length for
     * entity.poseFrom and entity.poseLast as well.
     */
    private final float[] pose = new float[44];

    /**
     * Set at the start of pose() and read by lerp() while apply() runs inside the same call.
     */
    private float partial;

    /** Resting roll of each crest segment. */
    private static final float[] UP_REST = {0.12F, -0.06F, -0.08F, -0.75F, -0.85F, -0.7F};
    /**
     * apply() indexes UP_REST and DOWN_REST by segment, so their lengths must match crestUp's 6
     * and crestDown's 4.
     */
    private static final float[] DOWN_REST = {0.1F, 0.55F, 0.7F, 0.65F};

    public ModelEternity()
    {
        textureWidth = 128;
        textureHeight = 128;

        // Pivots are relative to the parent. apply() later resets the root's Y to 1.5 plus pose
        // slot 3.
        this.root = part(null, "pelvis", 0.0F, 1.5F, 0.0F);
        this.abdomen = part(this.root, "abdomen", 0.0F, -1.5F, 0.0F);
        this.chest = part(this.abdomen, "chest", 0.0F, -5.5F, 0.0F);
        this.neck = part(this.chest, "neck", 0.0F, -9.5F, 0.0F);
        this.head = part(this.neck, "head", 0.0F, -2.8F, -0.3F);
        // headR and headL add boxes to the head part itself, so they move with it and add no
        // parts.
        extra(this.head, "headR");
        extra(this.head, "headL");
        this.hood = part(this.chest, "hood", 0.0F, -9.5F, 0.5F);
        extra(this.hood, "hoodR");
        extra(this.hood, "hoodL");

        for (int side = 0; side < 2; ++side)
        {
            String tag = side == 0 ? "R" : "L";
            // s mirrors the sides: the right side gets negative X offsets, and apply() uses s to
            // flip rotation signs.
            float s = side == 0 ? -1.0F : 1.0F;

            // The crest root, carrying an upward and a downward chain of segments.
            this.crest[side] = part(this.hood, "crest" + tag, s * 5.5F, -9.5F, 1.5F);
            LegacyModelPart parent = this.crest[side];
            for (int seg = 0; seg < 6; ++seg)
            {
                // Segment 0 sits at the crest root, shifted sideways by 4.5. Each later segment
                // moves up by a table length minus a 0.4 overlap, e.g. segment 1 gives -(4 - 0.4)
                // = -3.6 and segment 3 gives -2.6.
                float sy = seg == 0 ? 0.0F : -(new int[]{4, 4, 3, 3, 3, 2}[seg - 1] - 0.4F);
                this.crestUp[side][seg] = part(parent, "crestUp" + seg + tag, seg == 0 ? s * 4.5F : 0.0F, sy, 0.0F);
                parent = this.crestUp[side][seg];
            }
            parent = this.crest[side];
            for (int seg = 0; seg < 4; ++seg)
            {
                // The downward chain uses positive Y: segment 1 is 3.6 below the one above it,
                // segments 2 and 3 are 2.6 below.
                float sy = seg == 0 ? 0.0F : (new int[]{4, 3, 3}[seg - 1] - 0.4F);
                this.crestDown[side][seg] = part(parent, "crestDown" + seg + tag, seg == 0 ? s * 4.5F : 0.0F, sy, 0.0F);
                parent = this.crestDown[side][seg];
            }

            // The shoulder part also carries the upper arm's geometry.
            LegacyModelPart shoulder = part(this.chest, "shoulder" + tag, s * 6.3F, -8.3F, 0.0F);
            this.upper[side] = shoulder;
            extra(shoulder, "upper" + tag);
            this.fore[side] = part(shoulder, "fore" + tag, 0.0F, 9.5F, 0.0F);
            this.hand[side] = part(this.fore[side], "hand" + tag, 0.0F, 8.8F, 0.0F);

            for (int f = 0; f < 4; ++f)
            {
                // The four fingers are spaced 0.73 apart in Z from -1.1, giving Z of -1.1, -0.37,
                // 0.36 and 1.09.
                this.finger[side][f] = part(this.hand[side], "finger" + f + tag, 0.0F, 2.6F, -1.1F + f * 0.73F);
                this.fingerTip[side][f] = part(this.finger[side][f], "fingerTip" + f + tag, 0.0F, 2.55F, 0.0F);
            }
            // The thumb fills finger slot 4, so toFinger(side, 4) reaches it.
            this.finger[side][4] = part(this.hand[side], "thumb" + tag, -s * 0.35F, 0.8F, -1.2F);
            this.fingerTip[side][4] = part(this.finger[side][4], "thumbTip" + tag, 0.0F, 2.6F, 0.0F);

            this.thigh[side] = part(this.root, "thigh" + tag, s * 2.3F, 0.0F, 0.0F);
            this.shin[side] = part(this.thigh[side], "shin" + tag, 0.0F, 10.5F, 0.0F);
            this.foot[side] = part(this.shin[side], "foot" + tag, 0.0F, 10.5F, 0.0F);

            // Three panels, each hinged to the one above.
            parent = this.chest;
            for (int p = 0; p < 3; ++p)
            {
                // The first panel pivots on the chest beside the cape, and each later one hangs
                // 6.6 below its parent.
                this.panel[side][p] = part(parent, "panel" + p + tag, p == 0 ? s * 5.6F : 0.0F, p == 0 ? -9.2F : 6.6F, p == 0 ? 2.6F : 0.0F);
                parent = this.panel[side][p];
            }
        }

        LegacyModelPart parent = this.chest;
        for (int seg = 0; seg < this.cape.length; ++seg)
        {
            // Segment 0 pivots at the back of the chest (Z 3.1), and each next segment hangs 5.7
            // below the previous one.
            this.cape[seg] = part(parent, "cape" + seg, 0.0F, seg == 0 ? -9.1F : 5.7F, seg == 0 ? 3.1F : 0.0F);
            parent = this.cape[seg];
        }
    }

    /**
     * The parent may be null only for the root. Every other part is added as a child, so its
     * transform stacks on its parent's.
     */
    private LegacyModelPart part(@Nullable LegacyModelPart parent, String name, float px, float py, float pz)
    {
        LegacyModelPart part = new LegacyModelPart(this, name);
        part.setRotationPoint(px, py, pz);
        extra(part, name);
        if (parent != null)
        {
            parent.addChild(part);
        }

        return part;
    }

    private void extra(LegacyModelPart part, String name)
    {
        for (EternityBoxes.Box box : EternityBoxes.of(name))
        {
            // Each box gets its texture offset, origin, size and inflate delta from the named
            // table.
            part.cubeList.add(new LegacyModelBox(part, box.u, box.v, box.x, box.y, box.z, box.w, box.h, box.d, box.delta, false));
        }
    }

    public void renderAll(float scale)
    {
        // Draws the whole tree, including the pieces renderBody hides.
        this.root.render(scale);
    }

    /**
     * Renders the model with the first cape segment and the top panel on each side hidden, then shows them again.
     */
    public void renderBody(float scale)
    {
        // The flags are set back right after the render, so a later renderAll draws these parts
        // again.
        this.cape[0].showModel = false;
        for (int side = 0; side < 2; ++side)
        {
            this.panel[side][0].showModel = false;
        }
        this.root.render(scale);
        this.cape[0].showModel = true;
        for (int side = 0; side < 2; ++side)
        {
            this.panel[side][0].showModel = true;
        }
    }

    public float glow()
    {
        // Reads the pose after blending but before the hurt and look offsets, which only go to a
        // copy.
        return this.pose[43];
    }

    /**
     * Applies the transform of each part in the chain, in order.
     */
    public void into(float scale, LegacyModelPart... chain)
    {
        // Each postRender stacks on the one before it, so the chain must run parent to child from
        // the root, as the to* methods build it.
        for (LegacyModelPart part : chain)
        {
            part.postRender(scale);
        }
    }

    public LegacyModelPart[] toHand(int side)
    {
        // Side 0 is the right side, 1 the left; the chain ends at the wrist.
        return new LegacyModelPart[]{this.root, this.abdomen, this.chest, this.upper[side], this.fore[side], this.hand[side]};
    }

    public LegacyModelPart[] toHead()
    {
        return new LegacyModelPart[]{this.root, this.abdomen, this.chest, this.neck, this.head};
    }

    public LegacyModelPart[] toChest()
    {
        return new LegacyModelPart[]{this.root, this.abdomen, this.chest};
    }

    /** The path out to the end of a crest chain, for following its tip. */
    public LegacyModelPart[] toCrestTip(int side, boolean up)
    {
        LegacyModelPart[] tips = up ? this.crestUp[side] : this.crestDown[side];
        // The chain is 11 parts long for the upper chain and 9 for the lower one.
        LegacyModelPart[] chain = new LegacyModelPart[5 + tips.length];
        chain[0] = this.root;
        chain[1] = this.abdomen;
        chain[2] = this.chest;
        chain[3] = this.hood;
        chain[4] = this.crest[side];
        System.arraycopy(tips, 0, chain, 5, tips.length);

        return chain;
    }

    public LegacyModelPart[] toFinger(int side, int f)
    {
        // f is 0 to 3 for the fingers and 4 for the thumb.
        return new LegacyModelPart[]{this.root, this.abdomen, this.chest, this.upper[side], this.fore[side], this.hand[side], this.finger[side][f], this.fingerTip[side][f]};
    }

    /** The chain down the cape for 0, or down the panels of side {@code which - 1} otherwise. */
    public LegacyModelPart[] toHem(int which)
    {
        if (which == 0)
        {
            LegacyModelPart[] chain = new LegacyModelPart[3 + this.cape.length];
            chain[0] = this.root;
            chain[1] = this.abdomen;
            chain[2] = this.chest;
            System.arraycopy(this.cape, 0, chain, 3, this.cape.length);

            return chain;
        }
        // which 1 gives the right panels and 2 the left.
        int side = which - 1;

        return new LegacyModelPart[]{this.root, this.abdomen, this.chest, this.panel[side][0], this.panel[side][1], this.panel[side][2]};
    }

    public static int kind(EntityEternity.State state, @Nullable EntityEternity.Attack attack)
    {
        // Returns the animation index EternityPose uses: 1 to 5 for states, 6 to 10 for channeled
        // attacks and 0 otherwise. CHANNEL with no attack returns 3, the same as HUNT, and an
        // unlisted attack returns 10.
        switch (state)
        {
            case EMERGE:
                return 1;
            case STARE:
                return 2;
            case HUNT:
                return 3;
            case DEPART:
                return 4;
            case DYING:
                return 5;
            case CHANNEL:
                if (attack == null)
                {
                    return 3;
                }
                switch (attack)
                {
                    case UNMAKE:
                        return 6;
                    case SINGULARITY:
                        return 7;
                    case LANCES:
                        return 8;
                    case STARFALL:
                        return 9;
                    default:
                        return 10;
                }
            default:
                return 0;
        }
    }

    /**
     * Animates the figure, blends in from the entity's previous pose and applies the result to the parts.
     */
    public void pose(@Nullable EntityEternity entity, EntityEternity.State state, @Nullable EntityEternity.Attack attack,
                     float ticks, float age, float headYaw, float headPitch, float partialTicks)
    {
        this.partial = partialTicks;
        if (entity != null && state == EntityEternity.State.CHANNEL)
        {
            // While channeling, the entity's current attack replaces the passed one. That attack
            // also supplies the ticks given to animate.
            attack = entity.getAttack();
        }

        int kind = kind(state, state == EntityEternity.State.CHANNEL ? attack : null);
        // Converts pitch from degrees to radians and passes it through Mth.m_14036_ with -0.8 and
        // 0.8. The result is reused for the head offsets below.
        float pitch = Mth.m_14036_(headPitch * 0.017453292F, -0.8F, 0.8F);

        EternityPose.animate(kind, ticks, attack != null ? attack.ticks : 0.0F, age, pitch, this.pose);

        if (entity != null)
        {
            // blend rises with ticks over the kind's blend length. Below 1, each slot mixes from
            // poseFrom, e.g. from 0 toward 1 at blend 0.25 gives 0.25. At 1 or more the animated
            // pose is used as is.
            float blend = EternityPose.smooth(ticks / EternityPose.blendTicks(kind));
            if (blend < 1.0F)
            {
                for (int i = 0; i < this.pose.length; ++i)
                {
                    this.pose[i] = entity.poseFrom[i] + (this.pose[i] - entity.poseFrom[i]) * blend;
                }
            }
            // poseLast gets the blended pose every frame, without the hurt or look offsets.
            System.arraycopy(this.pose, 0, entity.poseLast, 0, this.pose.length);
        }

        // Working on a copy keeps the offsets out of pose, glow() and poseLast.
        float[] values = this.pose.clone();
        if (entity != null && entity.f_20916_ > 0)
        {
            // hurt = ((f_20916_ - partial) / 10) squared, e.g. 10 with partial 0 gives 1 and 5
            // gives 0.25, so the offsets fade quadratically.
            float hurt = (entity.f_20916_ - this.partial) / 10.0F;
            hurt *= hurt;
            values[6] -= 0.25F * hurt;
            values[10] -= 0.35F * hurt;
            values[0] -= 0.12F * hurt;
            values[15] += 0.25F * hurt;
            values[23] += 0.25F * hurt;
            values[20] += 0.4F * hurt;
            values[28] += 0.4F * hurt;
        }

        // Add the look direction, weighted by the pose's head-follow factor.
        values[11] += Mth.m_14036_(headYaw * 0.017453292F, -1.1F, 1.1F) * values[42];
        values[10] += pitch * 0.7F * values[42];

        apply(values, entity, age);
    }

    private void apply(float[] values, @Nullable EntityEternity entity, float age)
    {
        this.root.rotationPointY = 1.5F + values[3];
        set(this.root, values[0], values[1], values[2]);
        set(this.abdomen, values[4], values[5], 0.0F);
        set(this.chest, values[6], values[7], values[8]);
        // The neck takes 0.3 of the head pitch on top of slot 9, and the head takes 0.7.
        this.neck.rotateAngleX = values[9] + values[10] * 0.3F;
        set(this.head, Mth.m_14036_(values[10] * 0.7F, -1.2F, 1.0F), Mth.m_14036_(values[11], -1.1F, 1.1F), values[12]);

        set(this.hood, values[10] * 0.2F + values[9] * 0.5F, Mth.m_14036_(values[11], -1.1F, 1.1F) * 0.45F, values[12] * 0.4F);

        for (int side = 0; side < 2; ++side)
        {
            float s = side == 0 ? -1.0F : 1.0F;
            // Each arm reads 8 slots from its base: +0 to +2 shoulder, +3 elbow, +4 wrist, +5
            // forearm twist, +6 curl, +7 spread. Each leg reads 5 slots: thigh, then shin, then
            // foot.
            int arm = side == 0 ? 13 : 21;
            int leg = side == 0 ? 29 : 34;

            set(this.upper[side], values[arm], -s * values[arm + 1], -s * values[arm + 2]);
            // Only non-positive elbow values pass, so the forearm bends one way; the shin below is
            // held at zero or above.
            this.fore[side].rotateAngleX = Math.min(0.0F, values[arm + 3]);
            this.fore[side].rotateAngleY = -s * values[arm + 5];
            this.hand[side].rotateAngleZ = s * values[arm + 4];

            // Finger curl and spread, with a small idle ripple while the hand is open.
            float curl = values[arm + 6];
            float spread = 0.08F + values[arm + 7];
            for (int f = 0; f < 4; ++f)
            {
                // The ripple fades as curl nears 1: at curl 0 it swings ±0.07, and at curl 1 or
                // more it is 0. Fingers are offset in phase by 0.9 and sides by 2.0.
                float ripple = Mth.m_14031_(age * 0.07F + f * 0.9F + side * 2.0F) * 0.07F * (1.0F - Math.min(1.0F, curl));
                // Fingers fan out around the middle. At spread slot 0 the first gets -1.5 × (0.08
                // × 1.3 + 0.04) = -0.216 and the fourth +0.216.
                this.finger[side][f].rotateAngleX = (f - 1.5F) * (spread * 1.3F + 0.04F);
                this.finger[side][f].rotateAngleZ = s * (curl * (0.75F + f * 0.08F) + ripple);
                this.fingerTip[side][f].rotateAngleZ = s * (curl * 1.1F + ripple * 1.5F);
            }
            this.finger[side][4].rotateAngleX = -0.6F - spread;
            this.finger[side][4].rotateAngleZ = s * (0.35F + curl * 0.6F);
            this.fingerTip[side][4].rotateAngleZ = s * curl * 0.8F;

            set(this.thigh[side], values[leg], -s * values[leg + 1], -s * values[leg + 2]);
            this.shin[side].rotateAngleX = Math.max(0.0F, values[leg + 3]);
            this.foot[side].rotateAngleX = values[leg + 4];

            // Without an entity the crest has no spring and only flares and sways.
            float spring = entity != null ? lerp(entity.prevCrest[side], entity.crest[side]) : 0.0F;
            float sway = Mth.m_14031_(age * 0.031F + side * 1.7F) * 0.025F;
            set(this.crest[side], values[39] * 0.12F, 0.0F, -s * (values[39] * 0.18F + sway + spring * 0.4F));
            for (int seg = 0; seg < 6; ++seg)
            {
                float flare = seg >= 3 ? values[39] * 0.12F : 0.0F;
                // Segments 3 to 5 flare with slot 39, and spring bends each segment more the
                // further it is along the chain.
                this.crestUp[side][seg].rotateAngleZ = -s * (UP_REST[seg] + flare + spring * 0.15F * seg);
            }
            for (int seg = 0; seg < 4; ++seg)
            {
                this.crestDown[side][seg].rotateAngleZ = -s * (DOWN_REST[seg] + values[39] * 0.08F * seg - spring * 0.12F * seg);
            }

            // Each panel's angle is absolute; the lower ones get their difference to the panel above.
            float outward = Math.max(0.0F, values[arm + 2]) * 0.85F + values[40] * 0.2F;
            float swing = Math.min(0.0F, values[arm]) * 0.4F;
            for (int p = 0; p < 3; ++p)
            {
                // hang is the absolute panel angle. Without an entity the rest values are 0.08,
                // 0.13 and 0.18.
                float hang = entity != null ? lerp(entity.prevPanel[side][p], entity.panel[side][p]) : 0.08F + 0.05F * p;
                if (p == 0)
                {
                    // Follows the arm's swing and counters the torso's lean.
                    set(this.panel[side][p], swing + hang - values[6] * 0.5F - values[4] * 0.5F, 0.0F, -s * outward);
                }
                else
                {
                    // Subtracting the parent's hang gives the child only its relative rotation.
                    // Without an entity above is 0, so the lower panels use their rest angles
                    // directly.
                    float above = entity != null ? lerp(entity.prevPanel[side][p - 1], entity.panel[side][p - 1]) : 0.0F;
                    set(this.panel[side][p], hang - above, 0.0F, -s * outward * 0.15F);
                }
            }
        }

        // Each segment's angle is absolute; only the difference to the segment above is its own rotation.
        float previous = 0.0F;
        for (int seg = 0; seg < this.cape.length; ++seg)
        {
            // Without an entity the angle is 0.1 + 0.6 × slot 41 + 0.02 × seg. For example, with
            // slot 41 at 0, angles of 0.1 and 0.12 give segment 1 a rotation of 0.02.
            float angle = entity != null ? lerp(entity.prevCape[seg], entity.cape[seg]) : 0.1F + values[41] * 0.6F + 0.02F * seg;
            this.cape[seg].rotateAngleX = angle - previous;
            // Only the first segment sways sideways; the others follow through their parent.
            this.cape[seg].rotateAngleZ = seg == 0 && entity != null ? lerp(entity.prevCapeSway, entity.capeSway) * 0.5F : 0.0F;
            previous = angle;
        }
        // Counter the body's lean so the cape keeps hanging.
        this.cape[0].rotateAngleX -= values[4] * 0.6F + values[6] * 0.6F + values[0] * 0.6F;
    }

    private float lerp(float prev, float now)
    {
        // With partial 0.5, prev 0.2 and now 0.4, this returns 0.3.
        return prev + (now - prev) * this.partial;
    }

    private static void set(LegacyModelPart part, float x, float y, float z)
    {
        part.rotateAngleX = x;
        part.rotateAngleY = y;
        part.rotateAngleZ = z;
    }

    /** Applies the chain's transforms, then moves to the given point in model units. */
    public static void locate(float scale, LegacyModelPart[] chain, float x, float y, float z)
    {
        for (LegacyModelPart part : chain)
        {
            part.postRender(scale);
        }
        // The offset is applied in the last part's frame and scaled like the part pivots.
        LegacyGL.translate(x * scale, y * scale, z * scale);
    }
}
