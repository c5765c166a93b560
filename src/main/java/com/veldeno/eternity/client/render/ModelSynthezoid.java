/*
 * Poses a humanoid model and decides which of its parts are visible; the bones and boxes come from
 * the SynthezoidParts table. createLayer builds the mesh from that table, and the constructor
 * resolves the same names back into parts. m_6973_ does one of two things: for a worn shell it
 * hands off to disguised, which poses the model from the player wearing it, and otherwise it fills
 * a 24-slot pose array. That array takes the vanilla solver's pose while idle, or a keyed curve
 * per state from pose, hang and the move helpers; it is then blended from the last drawn pose over
 * BLEND ticks and written to the bones by apply. Box visibility follows a letter code per box, V,
 * W or U for the body and N for nova parts: setLook sets it, and asBody swaps it for one draw. The
 * gloves, brow mount, cape plates, hatch and socket are then overridden on each call. Pose history
 * and cape angles live on each entity, so the model itself keeps only the current look, a few
 * flags and a scratch pose.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.soul.client.ClientSouls;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.pugmeowla.infinity.gauntlet.Gauntlet;
import net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry;

/**
 * Synthezoid model.
 */
@OnlyIn(Dist.CLIENT)
public class ModelSynthezoid extends HumanoidModel<EntitySynthezoid>
{
    /**
     * Layer key for this model. The root given to the constructor must be baked from createLayer's
     * mesh, because the constructor resolves every bone and box of the SynthezoidParts table by
     * name from it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("eternity", "synthezoid"), "main");

    /** how many cape plates ride the back */
    public static final int CAPE = 4;

    /** slots of the pose array */
    static final int HEAD_X = 0;
    /**
     * Each limb owns three consecutive slots in X, Y, Z order, and read and apply copy them one to
     * one to the matching bone. The exception is the two arm Y slots, which hold yaw relative to
     * BODY_Y.
     */
    static final int HEAD_Y = 1;
    static final int HEAD_Z = 2;
    static final int BODY_X = 3;
    static final int BODY_Y = 4;
    static final int BODY_Z = 5;
    static final int RA_X = 6;
    static final int RA_Y = 7;
    static final int RA_Z = 8;
    static final int LA_X = 9;
    static final int LA_Y = 10;
    static final int LA_Z = 11;
    static final int RL_X = 12;
    static final int RL_Y = 13;
    static final int RL_Z = 14;
    static final int LL_X = 15;
    static final int LL_Y = 16;
    static final int LL_Z = 17;
    /** whole robot sinks toward feet */
    static final int DROP = 18;
    /** whole robot shifts along z */
    static final int LEAN = 19;
    /** forearm bends */
    static final int RE = 20;
    /**
     * LE is the left forearm's bend. apply writes RE and LE only to the forearm bones' f_104203_,
     * the same field the X slots go to.
     */
    static final int LE = 21;
    /** shin bends */
    static final int RK = 22;
    /**
     * LK bends the left shin; like RK, it goes only to the shin's f_104203_.
     */
    static final int LK = 23;
    /**
     * Slot count. pose, want and the entity's poseFrom and poseLast are copied N entries at a
     * time, so the entity's arrays must hold at least N entries, and a new slot needs N raised
     * with it.
     */
    static final int N = 24;

    /** ticks the body spends stepping from where it stood when a move changed */
    private static final float BLEND = 6F;

    /** forearm and shin bones */
    public final ModelPart rightFore;
    public final ModelPart leftFore;
    public final ModelPart rightShin;
    public final ModelPart leftShin;

    /** the back plates, each turned relative to the one before */
    private final ModelPart[] cape = new ModelPart[CAPE];

    /**
     * socket and mount are boxes found by the ids socket and h_mount. If the table lacks either,
     * the field stays null and the first write to its visibility throws.
     */
    private final ModelPart hatch, socket, mount;

    /** the glove plates on real hands, and whether each is the right side */
    private final List<ModelPart> gloves = new ArrayList<>();
    /**
     * Kept index for index with gloves: entry i says whether glove i belongs to the right hand,
     * read from an id ending in _r.
     */
    private final List<Boolean> gloveRight = new ArrayList<>();

    /**
     * Absolute x offset of the table's right_leg bone. The hips are placed at -legX and +legX, so
     * both legs sit mirrored whatever sign the table uses.
     */
    private final float legX;
    /**
     * One entry per table box, in table order. bodies holds the matching box's letter code, and
     * GlowMask receives the same list, so all three must stay aligned index for index.
     */
    private final List<ModelPart> parts = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    /**
     * Scratch for the blended pose of the entity being drawn. The history between calls is kept on
     * the entity, so one model instance can pose many entities without mixing them.
     */
    private final float[] pose = new float[N];

    /** every bone and box by name, for checking what is shown along a path */
    private final Map<String, ModelPart> named = new HashMap<>();

    /** glow mask built from the parts table */
    final GlowMask glowMask;

    /**
     * Null before the constructor's setVariant and again after lying. setLook compares against it
     * to skip work, and key maps null to 'U'.
     */
    private EntitySynthezoid.Variant variant;
    /**
     * bare remembers the last bareBrow argument so asBody can recompute the mount. nova is whether
     * the N-coded boxes belong to the current look.
     */
    private boolean bare, nova;
    /**
     * cloth hides the cape plates in m_6973_, and firstPerson keeps Palladium animations off a
     * worn shell; nothing in this class assigns either one.
     */
    public boolean cloth, firstPerson;

    /**
     * Resolves the baked root back into named parts in three steps: bones first, then one part per
     * box, then the special parts picked out by id. It ends with setVariant, so every box starts
     * with the VISION look.
     */
    public ModelSynthezoid(ModelPart root)
    {
        super(root);

        SynthezoidParts spec = SynthezoidParts.get();

        Map<String, ModelPart> bones = new HashMap<>();
        bones.put("root", root);

        // A parent is looked up in the map when its child is reached, so the table's iteration
        // order must put every parent before its children; otherwise bones.get returns null and
        // the call on it throws.
        for (SynthezoidParts.Bone bone : spec.bones.values())
            bones.put(bone.name(), bones.get(bone.parent()).m_171324_(bone.name()));

        // named gets the bones here and the boxes in the loop below, so a box id equal to a bone
        // name replaces that bone's entry.
        named.putAll(bones);

        rightFore = bones.get("right_fore");
        leftFore = bones.get("left_fore");
        rightShin = bones.get("right_shin");
        leftShin = bones.get("left_shin");

        // The table must name the bones cape0 to cape3; a missing one leaves a null that the cape
        // loops later dereference.
        for (int i = 0; i < CAPE; i++)
            cape[i] = bones.get("cape" + i);

        hatch = bones.get("hatch");

        ModelPart socketPart = null;

        // Each box becomes a child part of its bone, in table order. This keeps parts, bodies and
        // the GlowMask built from spec.boxes on the same indices.
        for (SynthezoidParts.Box box : spec.boxes)
        {
            ModelPart part = bones.get(box.bone).m_171324_(box.id);
            parts.add(part);
            named.put(box.id, part);
            bodies.add(box.bodies);

            // Ids starting with f_glove become gloves, and each glove's side comes from a trailing
            // _r; any other ending counts as left.
            if (box.id.equals("socket")) socketPart = part;
            else if (box.id.startsWith("f_glove"))
            {
                gloves.add(part);
                gloveRight.add(box.id.endsWith("_r"));
            }
        }

        socket = socketPart;

        mount = named.get("h_mount");
        legX = Math.abs(spec.bones.get("right_leg").px());
        glowMask = new GlowMask(parts, spec.boxes);
        // variant is still null here, so setLook's early return cannot fire and every box gets its
        // VISION visibility.
        setVariant(EntitySynthezoid.Variant.VISION);
    }

    /**
     * Builds the mesh the constructor later expects, from the same table and with the same
     * parent-before-child order. Each bone is added under its parent with its table offset and
     * angles, then each box is added as its own child of its bone.
     */
    public static LayerDefinition createLayer()
    {
        SynthezoidParts spec = SynthezoidParts.get();

        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> bones = new HashMap<>();
        bones.put("root", mesh.m_171576_());

        // Table angles are in degrees; 0.017453292 is pi/180 and turns them into radians.
        for (SynthezoidParts.Bone bone : spec.bones.values())
            bones.put(bone.name(), bones.get(bone.parent()).m_171599_(bone.name(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(bone.px(), bone.py(), bone.pz(), bone.rx() * 0.017453292F, bone.ry() * 0.017453292F, bone.rz() * 0.017453292F)));

        for (SynthezoidParts.Box box : spec.boxes)
        {
            // One cube per part, built from the row's u, v, x, y, z, w, h, d and inflate values,
            // so a shape that needs several cubes takes several table rows.
            CubeListBuilder cube = CubeListBuilder.m_171558_().m_171514_(box.u, box.v)
                    .m_171488_(box.x, box.y, box.z, box.w, box.h, box.d, new CubeDeformation(box.inflate));

            // Only rows flagged turned get their own offset and angles. The rest share
            // PartPose.f_171404_, and their px to rz values go unused.
            PartPose at = box.turned ? PartPose.m_171423_(box.px, box.py, box.pz,
                    box.rx * 0.017453292F, box.ry * 0.017453292F, box.rz * 0.017453292F) : PartPose.f_171404_;

            bones.get(box.bone).m_171599_(box.id, cube, at);
        }

        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * A plain look never includes the N-coded boxes.
     */
    public void setVariant(EntitySynthezoid.Variant variant)
    {
        setLook(variant, false);
    }

    /**
     * Recomputes every box's visibility, but only when the variant or the nova flag changed. A box
     * shows when its code holds the variant's letter, or holds N while nova is on: a box coded VW
     * shows for VISION and WHITE_VISION, and one coded N shows only with nova. Glove visibility
     * set afterwards is overwritten on the next change, so callers set such parts after calling
     * this.
     */
    public void setLook(EntitySynthezoid.Variant variant, boolean nova)
    {
        if (this.variant == variant && this.nova == nova) return;

        this.variant = variant;
        this.nova = nova;

        char key = key(variant);

        for (int i = 0; i < parts.size(); i++)
        {
            String code = bodies.get(i);
            parts.get(i).f_104207_ = code.indexOf(key) >= 0 || (nova && code.indexOf('N') >= 0);
        }

        // Cape plates are bones, not boxes, so the loop above never reaches them. After a change
        // they are forced visible, and callers that need them hidden set that afterwards.
        for (ModelPart cap : cape) cap.f_104207_ = true;
    }

    /**
     * Null after lying until the next setLook.
     */
    public EntitySynthezoid.Variant getVariant()
    {
        return variant;
    }

    /** posed from the wearer while a player wears the shell */
    private void disguised(EntitySynthezoid entity, Player wearer, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch)
    {
        // Repeats the caller's setLook with the same arguments, so it returns at once unless the
        // answers changed in between.
        setLook(RenderSynthezoid.shape(entity), RenderSynthezoid.drawnNew(entity));
        // f_102817_ is copied from entity.m_6047_() before the super call. Below, it decides the
        // shoulder shift and the extra cape angle.
        f_102817_ = entity.m_6047_();
        // These fields are zeroed before the solver, so any the solver leaves alone start at zero
        // rather than at what apply wrote in an earlier call.
        f_102808_.f_104205_ = 0F;
        f_102810_.f_104205_ = 0F;
        f_102814_.f_104205_ = f_102813_.f_104205_ = 0F;
        f_102814_.f_104204_ = f_102813_.f_104204_ = 0F;
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // apply places the hips at -legX and +legX. This puts them back there after the solver,
        // with the right leg at -legX.
        f_102813_.f_104200_ = -legX;
        f_102814_.f_104200_ = legX;

        // While f_102817_ is set, both shoulders move to a point 2 units along the body's tilt
        // from the body's own position, and each arm's X field gains the tilt less 0.52. Example:
        // a tilt of 0.5 gives cos 0.878 and sin 0.479, so the shoulders sit 1.76 and 0.96 past the
        // body's y and z, and each arm gains -0.02.
        if (f_102817_)
        {
            float lean = f_102810_.f_104203_;
            float sy = f_102810_.f_104201_ + 2F * Mth.m_14089_(lean);
            float sz = f_102810_.f_104202_ + 2F * Mth.m_14031_(lean);
            f_102811_.f_104201_ = f_102812_.f_104201_ = sy;
            f_102811_.f_104202_ = f_102812_.f_104202_ = sz;
            f_102811_.f_104203_ += lean - 0.4F - 0.12F;
            f_102812_.f_104203_ += lean - 0.4F - 0.12F;
            // The clamps keep the right arm's Z at 0.06 or more and the left's at -0.06 or less,
            // so neither crosses zero.
            f_102811_.f_104205_ = Math.max(f_102811_.f_104205_, 0.06F);
            f_102812_.f_104205_ = Math.min(f_102812_.f_104205_, -0.06F);
        }

        // The superclass solver has no forearm or shin bones, so their bends are zeroed here.
        // Otherwise the last bends apply wrote would stay on a worn shell.
        rightFore.f_104203_ = rightFore.f_104204_ = rightFore.f_104205_ = 0F;
        leftFore.f_104203_ = leftFore.f_104204_ = leftFore.f_104205_ = 0F;
        rightShin.f_104203_ = rightShin.f_104204_ = rightShin.f_104205_ = 0F;
        leftShin.f_104203_ = leftShin.f_104204_ = leftShin.f_104205_ = 0F;

        f_102809_.m_104315_(f_102808_);

        // A worn shell always shows its hatch closed and hides the socket, whatever state the
        // entity is in.
        hatch.f_104207_ = true;
        hatch.f_104203_ = 0F;
        socket.f_104207_ = false;

        // a glove is hidden on a hand covered by a held or worn gauntlet
        HumanoidArm main = wearer.m_5737_();
        // offHeld tests the item from m_21206_, and the check below tests the item from m_21205_.
        // For a wearer whose m_5737_ is RIGHT, a gauntlet from m_21205_ covers the right glove and
        // one from m_21206_ covers the left; for any other arm value the sides swap.
        boolean offHeld = Gauntlet.is(wearer.m_21206_());
        boolean rightCovered = false;
        boolean leftCovered = false;

        if (Gauntlet.is(wearer.m_21205_()))
        {
            rightCovered = main == HumanoidArm.RIGHT;
            leftCovered = !rightCovered;
        }

        // The worn gauntlet is checked only when the m_21206_ item is not a gauntlet, and only if
        // Gauntlet.visible agrees; it then covers the arm Gauntlet.arm names.
        if (offHeld)
        {
            rightCovered |= main != HumanoidArm.RIGHT;
            leftCovered |= main == HumanoidArm.RIGHT;
        }
        else if (Gauntlet.is(Gauntlet.active(wearer)) && Gauntlet.visible(wearer))
        {
            boolean right = Gauntlet.arm(wearer) == HumanoidArm.RIGHT;
            rightCovered |= right;
            leftCovered |= !right;
        }

        // Glove i hides when its own side is covered, and Ultron hides every glove regardless.
        for (int i = 0; i < gloves.size(); i++)
        {
            boolean covered = gloveRight.get(i) ? rightCovered : leftCovered;
            gloves.get(i).f_104207_ = !covered && variant != EntitySynthezoid.Variant.ULTRON;
        }
        // the cape swings with the wearer's horizontal speed, a little more while flying
        Vec3 velocity = wearer.m_20184_();
        // Only the f_82479_ and f_82481_ components enter the length. sweep is 4 times that speed
        // capped at 1.1: a speed of 0.2 gives 0.8, and anything from 0.275 up gives 1.1. The
        // m_150110_() flag then adds 0.25 on top of the cap.
        float speed = (float) Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        float sweep = Mth.m_14036_(speed * 4F, 0F, 1.1F) + (wearer.m_150110_().f_35935_ ? 0.25F : 0F);
        // sway is a slow swing of plus or minus 0.04 driven by age, on the same period as HOVER's
        // bob.
        float sway = Mth.m_14031_(ageInTicks * 0.09F) * 0.04F;

        // Plates are turned relative to the one above, so angles add up down the cape. Example:
        // sweep 0.8 with zero sway gives 0.77 on the first plate and 0.096 on each of the other
        // three, 1.058 in total at the last plate.
        for (int i = 0; i < CAPE; i++) cape[i].f_104203_ = (i == 0 ? 0.05F + sweep * 0.9F + sway : sweep * 0.12F + sway * 0.5F);
        // The same 0.4 extra on the first plate that the unworn path adds while f_102817_ is set.
        if (f_102817_) cape[0].f_104203_ += 0.4F;

        // Palladium animations go on top, except in first person
        if (!firstPerson && wearer instanceof AbstractClientPlayer client)
        {
            try
            {
                // The last argument is the fraction of the current tick: an age of 105.3 passes
                // 0.3.
                PalladiumAnimationRegistry.applyAnimations(
                        this, client, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, ageInTicks - (int) ageInTicks);
                f_102809_.m_104315_(f_102808_);
            }
            catch (RuntimeException ignored)
            {
                // a failed animation leaves the pose as it was
            }
        }
    }

    /**
     * Sets the look, brow and cape visibility first, then hands a worn shell to disguised.
     * Otherwise it shows gloves for non-Ultron bodies, builds a target pose in want, blends it and
     * applies it. The hatch, socket and cape plates come last, because apply does not touch them.
     */
    @Override
    public void m_6973_(EntitySynthezoid entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch)
    {
        // a worn shell is posed from its wearer
        Player wearer = ClientSouls.wearer(entity);

        setLook(RenderSynthezoid.shape(entity), RenderSynthezoid.drawnNew(entity));
        // The brow is bare when the entity's stone fails ItemInfinityStone.is. bareBrow runs after
        // setLook, so it is the last writer of the mount's visibility.
        bareBrow(!ItemInfinityStone.is(entity.getStone()));

        // cloth hides all cape plates on both the worn and unworn paths.
        for (ModelPart cap : cape) cap.f_104207_ = !cloth;

        if (wearer != null)
        {
            // disguised does all the remaining work for a worn shell, so none of the blending
            // below runs and the entity's pose history stays untouched.
            disguised(entity, wearer, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            return;
        }

        // Resets glove visibility on each unworn call, undoing any hiding left by an earlier worn
        // call; Ultron never shows gloves.
        for (ModelPart glove : gloves) glove.f_104207_ = variant != EntitySynthezoid.Variant.ULTRON;

        // Same arguments as the earlier call, so it returns at once unless RenderSynthezoid.shape
        // or drawnNew answers differently in between.
        setLook(RenderSynthezoid.shape(entity), RenderSynthezoid.drawnNew(entity));

        f_102817_ = entity.m_6047_();

        // Fraction of the current tick: an age of 200.75 gives 0.75. t adds it to the whole ticks
        // spent in the state, so moves advance smoothly between ticks.
        float partial = ageInTicks - (int) ageInTicks;
        EntitySynthezoid.State state = entity.getState();
        float t = entity.stateAge + partial;

        // A fresh array on every call, so any slot no later step sets stays 0, including DROP and
        // LEAN in moves that don't use them.
        float[] want = new float[N];

        // Idle takes the vanilla pose as its base and adds to it. Every other state starts from
        // hang, and pose then overwrites the slots that move cares about.
        if (state == EntitySynthezoid.State.IDLE)
        {
            boolean airborne = !entity.m_20096_();

            // the vanilla solver sets the base pose, with the limb swing held still while airborne
            super.m_6973_(entity, limbSwing, airborne ? 0F : limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

            // read copies the solved bones into want, making arm yaw relative to the body and
            // setting DROP to 3.2 while f_102817_ is set.
            read(want);

            // hang applies only while airborne and f_102608_ is not positive. Otherwise stand
            // bends knees and elbows on top of the solved swing.
            if (airborne && f_102608_ <= 0F) hang(want, ageInTicks, RenderSynthezoid.shape(entity));
            else stand(want, ageInTicks);
        }
        else
        {
            // during a move the head still follows the look, the yaw damped and clamped
            want[HEAD_X] = headPitch * 0.017453292F;
            // Yaw is clamped to 50 degrees either way, converted, then scaled by 0.6. A yaw of 80
            // becomes 50 degrees, which is 0.873 radians and 0.524 after scaling. HEAD_X takes the
            // full pitch.
            want[HEAD_Y] = Mth.m_14036_(netHeadYaw, -50F, 50F) * 0.017453292F * 0.6F;

            // hang writes body, arm and leg slots but never the head or the Y slots, so the look
            // set above survives unless the move overwrites it.
            hang(want, ageInTicks, RenderSynthezoid.shape(entity));
            pose(entity, state, t, ageInTicks, headPitch, want);
        }

        // on a state change, blend from the last drawn pose
        if (entity.previousState != state || !entity.hasPoseFrom)
        {
            // On the first call there is no last pose, so the target itself is copied and the
            // blend has no distance to cover. After that, the start is the pose drawn last, even
            // if that was mid-blend, so a state change mid-blend continues from where the body
            // stood.
            System.arraycopy(entity.hasPoseFrom ? entity.poseLast : want, 0, entity.poseFrom, 0, N);
            entity.hasPoseFrom = true;
            entity.previousState = state;
        }

        // blend eases from 0 to 1 over the state's first BLEND ticks: t = 1.5 gives 0.156, t = 3
        // gives 0.5, and from t = 6 the target is used as is.
        float blend = smooth(t / BLEND);

        for (int i = 0; i < N; i++)
            pose[i] = blend >= 1F ? want[i] : entity.poseFrom[i] + (want[i] - entity.poseFrom[i]) * blend;

        // The drawn pose is saved on the entity so the next state change can start from it.
        System.arraycopy(pose, 0, entity.poseLast, 0, N);

        apply(pose);

        f_102809_.m_104315_(f_102808_);

        // the hatch opens over the socket while offline and early in boot
        boolean open = state == EntitySynthezoid.State.OFFLINE || (state == EntitySynthezoid.State.BOOT && t < 12F);
        // The hatch always stays visible. When open, it swings to -1.25 on its f_104203_ and the
        // socket shows; it is open during OFFLINE and the first 12 ticks of BOOT.
        hatch.f_104207_ = true;
        socket.f_104207_ = open;
        hatch.f_104203_ = open ? -1.25F : 0F;

        // the entity keeps absolute cape angles; each plate is turned relative to the one before
        float last = 0F;

        for (int i = 0; i < CAPE; i++)
        {
            // Each plate's absolute angle is interpolated by m_14179_ between the entity's
            // previous and current values using the tick fraction, then stored as the step from
            // the plate above. Example: absolute 0.5, 0.7, 0.8, 0.8 become 0.5, 0.2, 0.1, 0.0.
            float value = Mth.m_14179_(partial, entity.prevCape[i], entity.cape[i]);
            cape[i].f_104203_ = i == 0 ? value : value - last;
            last = value;
        }

        // Added after the loop, so only the first plate's relative angle grows and the whole cape
        // tilts by 0.4.
        if (f_102817_) cape[0].f_104203_ += 0.4F;
    }

    /**
     * Loose floating pose with a slow breath and drift, used airborne and as the
     * base under every move.
     */
    private static void hang(float[] p, float age, EntitySynthezoid.Variant variant)
    {
        // breath and drift are slow sine waves in -1 to 1 with different periods, so arms and legs
        // do not move in step.
        float breath = Mth.m_14031_(age * 0.06F);
        float drift = Mth.m_14031_(age * 0.037F);

        boolean ultron = variant == EntitySynthezoid.Variant.ULTRON;

        // Only the body X, leg X and Z, arm X and Z, and elbow and knee slots are written; head
        // and Y slots keep whatever the caller put there.
        p[BODY_X] = -0.03F + breath * 0.012F;

        p[RL_X] = 0.05F + drift * 0.03F;
        p[RK] = 0.16F + drift * 0.03F;
        p[LL_X] = 0.14F - drift * 0.03F;
        p[LK] = 0.42F - drift * 0.04F;

        p[RL_Z] =  0.03F;
        p[LL_Z] = -0.02F;

        p[RA_X] = 0.06F + breath * 0.02F;
        p[LA_X] = 0.03F - breath * 0.02F;

        // Ultron holds its arms wider and its elbows more bent: 0.22 and -0.35 against 0.10 and
        // -0.22.
        p[RA_Z] = ultron ?  0.22F :  0.10F;
        p[LA_Z] = ultron ? -0.22F : -0.10F;

        p[RE] = ultron ? -0.35F : -0.22F;
        p[LE] = ultron ? -0.30F : -0.17F;
    }

    /**
     * Standing on the ground, on top of the vanilla walk pose.
     */
    private static void stand(float[] p, float age)
    {
        float breath = Mth.m_14031_(age * 0.06F);

        // the knees bend with the thigh swing
        p[RK] = Mth.m_14036_(p[RL_X] * 0.9F + 0.04F, 0F, 1.2F);
        // Example: a thigh X of 0.5 gives a knee of 0.49, while one of -0.5 gives -0.41, which the
        // clamp raises to 0; a knee never goes below 0 or past 1.2.
        p[LK] = Mth.m_14036_(p[LL_X] * 0.9F + 0.04F, 0F, 1.2F);

        // the elbows bend further as the arm swings forward
        p[RE] = -0.10F - Math.max(0F, -p[RA_X]) * 0.5F;
        // An arm X of -0.6 adds 0.3 to the bend, giving -0.40; any positive arm X leaves the base
        // -0.10.
        p[LE] = -0.10F - Math.max(0F, -p[LA_X]) * 0.5F;

        // These add to the solved Z, spreading both arms 0.05 further than the solver put them.
        p[RA_Z] += 0.05F;
        p[LA_Z] -= 0.05F;

        // A breath of plus or minus 0.01 on top of the solved body X.
        p[BODY_X] += breath * 0.01F;
    }

    /**
     * Writes one move's target into p, which arrives holding hang's pose and the head that follows
     * the look. Each case overwrites only the slots it names, and everything else keeps hang's
     * values. t is ticks into the state plus the tick fraction, age drives the fast tremble, and
     * most cases shape time with smooth or key.
     */
    private void pose(EntitySynthezoid e, EntitySynthezoid.State state, float t, float age, float headPitch, float[] p)
    {
        boolean ultron = variant == EntitySynthezoid.Variant.ULTRON;
        boolean white = variant == EntitySynthezoid.Variant.WHITE_VISION;

        // tremble swings between -1 and 1 about every 3.3 ticks; cases scale it down to a few
        // hundredths to shake a limb.
        float tremble = Mth.m_14031_(age * 1.9F);

        switch (state)
        {
            case STUDY:
            {
                // in eases from 0 to 1 over 10 ticks, reaching 0.5 at t = 5. WHITE_VISION is
                // checked before ULTRON, and every other body takes the last branch.
                float in = smooth(t / 10F);
                p[HEAD_Z] = 0.24F * in;

                if (white)
                {
                    // both arms turned in, the forearms raised
                    p[RA_X] = 0.45F * in;
                    p[LA_X] = 0.45F * in;
                    p[RA_Y] = -0.5F * in;
                    p[LA_Y] = 0.5F * in;
                    p[RE] = -1.3F * in;
                    p[LE] = -1.3F * in;
                    p[RA_Z] = 0.05F;
                    p[LA_Z] = -0.05F;
                    p[BODY_X] = -0.06F * in;
                }
                else if (ultron)
                {
                    // arms spread from the sides, the head tipped back
                    p[RA_Z] =  0.2F + 0.75F * in;
                    p[LA_Z] = -0.2F - 0.75F * in;
                    p[RA_X] = -0.35F * in;
                    p[LA_X] = -0.35F * in;
                    p[RE] = -0.9F * in;
                    p[LE] = -0.9F * in;
                    p[BODY_X] = -0.12F * in;
                    p[HEAD_X] -= 0.15F * in;
                }
                else
                {
                    // right hand raised with the elbow bent, the left arm across
                    p[RA_X] = -0.95F * in;
                    p[RA_Y] = -0.45F * in;
                    p[RE] = -2.1F * in;
                    p[RA_Z] = 0.05F;
                    p[LA_X] = -0.55F * in;
                    p[LA_Y] = 0.6F * in;
                    p[LE] = -1.35F * in;
                    p[BODY_Y] = 0.1F * in;
                    p[HEAD_X] += 0.12F * in;
                }
                break;
            }
            case WINDUP:
            {
                // the right arm draws back while the left reaches forward
                float in = smooth(t / 8F);
                // in eases over 8 ticks, and the head keeps 0.4 of the look pitch on top of the
                // windup tilt.
                p[BODY_X] = 0.45F * in;
                p[HEAD_X] = -0.35F * in + headPitch * 0.017453292F * 0.4F;

                p[RA_X] = 0.85F * in + tremble * 0.03F * in;
                p[LA_X] = -1.25F * in;
                p[RE] = -1.4F * in;
                p[LE] = -0.25F * in;
                p[RA_Z] = 0.3F * in;
                p[LA_Z] = -0.1F;

                // knees bent into a crouch
                p[RL_X] = 0.35F * in;
                p[RK] = 0.7F * in;
                p[LL_X] = 0.75F * in;
                p[LK] = 0.95F * in;

                // the body sinks and shifts into the windup
                p[DROP] = 1.2F * in;
                // apply moves every pivot by DROP and LEAN. At full windup the body sinks by 1.2
                // and shifts -0.8 along z, and the head shifts -1.2 because apply scales LEAN by
                // 1.5 for it.
                p[LEAN] = -0.8F * in;
                break;
            }
            case VOLLEY:
            {
                volley(t, p);
                break;
            }
            // DASH and RUSH share one held pose with no timing, so the blend into it takes the
            // full BLEND ticks.
            case DASH:
            case RUSH:
                // the right arm thrown out ahead, the head down behind it
                p[RA_X] = -3F;
                p[RE] = -0.05F;
                p[RA_Z] = 0.05F;
                p[LA_X] = 0.25F;
                p[LE] = -0.15F;
                p[LA_Z] = -0.12F;

                p[RL_X] = 0.08F;
                p[RK] = 0.12F;
                p[LL_X] = 0.25F;
                p[LK] = 0.45F;

                p[HEAD_X] = -1.1F;
                break;
            case COMBO:
            {
                combo(t, p);
                break;
            }
            case BACKHAND:
            {
                // key eases between keyed ticks. At t = 4.5 the body yaw is halfway from -1.3 at
                // tick 3 to 0.95 at tick 6, giving -0.175, and the head turns the other way by 0.7
                // of that.
                p[BODY_Y] = key(t, 0F, -0.9F, 3F, -1.3F, 6F, 0.95F, 10F, 0.6F, 16F, 0F);
                p[HEAD_Y] = -p[BODY_Y] * 0.7F;

                // the right arm swings out and across as the body turns through the blow
                p[RA_Z] = key(t, 0F, 0.3F, 3F, 0.4F, 6F, 1.45F, 10F, 1.2F, 16F, 0.2F);
                // The arm yaw slot is relative to the body, so apply adds this swing to the body's
                // turn.
                p[RA_Y] = key(t, 0F, 0.8F, 6F, -0.3F, 12F, 0F);

                p[RA_X] = key(t, 0F, -0.3F, 6F, -0.15F, 14F, -0.3F);
                p[RE] = key(t, 0F, -1.6F, 4F, -1.2F, 6F, -0.05F, 12F, -0.3F, 16F, -0.8F);

                p[LA_X] = key(t, 0F, -0.6F, 6F, 0.3F, 14F, -0.3F);
                p[LE] = -0.9F;
                p[LA_Z] = -0.3F;

                // one step into the blow and back
                p[RL_X] = key(t, 0F, 0.3F, 6F, -0.25F, 14F, 0.1F);
                p[RK] = key(t, 0F, 0.4F, 6F, 0.2F, 14F, 0.35F);
                p[LL_X] = key(t, 0F, 0.1F, 6F, 0.5F, 14F, 0.25F);
                p[LK] = key(t, 0F, 0.3F, 6F, 0.8F, 14F, 0.5F);

                p[BODY_X] = key(t, 0F, 0.2F, 6F, -0.1F, 14F, 0F);
                break;
            }
            case CHARGE:
            {
                // the charge builds over 24 ticks
                float in = smooth(t / 24F);

                // An Ultron whose e.stone() is null holds both arms forward instead of spreading
                // them.
                if (ultron && e.stone() == null)
                {
                    p[RA_X] = -1.5F * in;
                    p[LA_X] = -1.5F * in;
                    p[RA_Y] = -0.3F * in;
                    p[LA_Y] = 0.3F * in;
                    p[RE] = -0.2F * in;
                    p[LE] = -0.2F * in;
                }
                else
                {
                    p[RA_X] = 0.45F * in;
                    p[LA_X] = 0.45F * in;
                    p[RA_Z] = 0.15F + 0.85F * in;
                    p[LA_Z] = -0.15F - 0.85F * in;
                    p[RE] = -0.35F * in;
                    p[LE] = -0.35F * in;
                    p[HEAD_X] = -0.35F * in;
                }

                // The shaking grows with in, reaching plus or minus 0.03 at full charge.
                p[BODY_X] = -0.25F * in + tremble * 0.03F * in;

                // feet planted, knees giving a little
                p[RL_X] = 0.25F;
                p[RK] = 0.4F;
                p[LL_X] = -0.10F;
                p[LK] = 0.30F;
                break;
            }
            case BEAM:
            {
                if (ultron && e.stone() == null)
                {
                    // an empty-handed Ultron holds both arms forward
                    p[RA_X] = -1.55F + tremble * 0.05F;
                    p[LA_X] = -1.55F - tremble * 0.05F;
                    p[RA_Y] = -0.3F;
                    p[LA_Y] = 0.3F;
                    p[RE] = -0.1F;
                    p[LE] = -0.1F;
                }
                else
                {
                    // arms thrown out to the sides, the head following the aim
                    p[HEAD_X] = headPitch * 0.017453292F - 0.1F + tremble * 0.03F;

                    // The head follows the look pitch converted to radians, less 0.1, with a small
                    // tremble.
                    p[RA_X] = 0.55F;
                    p[LA_X] = 0.55F;
                    p[RA_Z] = 1.1F + tremble * 0.04F;
                    p[LA_Z] = -1.1F - tremble * 0.04F;
                    p[RE] = -0.5F;
                    p[LE] = -0.5F;
                }

                p[BODY_X] = 0.1F;

                p[RL_X] = 0.35F;
                p[RK] = 0.5F;
                p[LL_X] = -0.25F;
                p[LK] = 0.20F;
                break;
            }
            case TECHNIQUE:
            {
                technique(e, t, tremble, p);
                break;
            }
            case HURL:
            {
                hurl(t, p);
                break;
            }
            case SIGNATURE:
            {
                signature(e, t, tremble, p);
                break;
            }
            case EVADE:
            {
                // tipped to one side by the body roll, arms out
                float side = e.bodyRoll >= 0F ? 1F : -1F;
                // A bodyRoll of exactly 0 counts as positive and tips the body to -0.35.
                p[BODY_Z] = -0.35F * side;
                p[RA_Z] = 0.75F;
                p[LA_Z] = -0.75F;
                p[RA_X] = -0.3F;
                p[LA_X] = -0.3F;
                p[RE] = -0.5F;
                p[LE] = -0.5F;
                p[RL_Z] =  0.2F;
                p[LL_Z] = -0.2F;
                p[RK] = 0.3F;
                p[LK] = 0.45F;
                break;
            }
            case STAGGER:
            {
                // knocked back, arms flung out, then recovering
                float hit = smooth(t / 4F) * (1F - smooth((t - 12F) / 18F));
                // hit rises over the first 4 ticks, holds until tick 12 and falls away by tick 30;
                // at t = 21 it is 0.5. From tick 30 these slots sit at their zero-hit values, such
                // as RA_Z 0.15.
                p[BODY_X] = -0.45F * hit;
                p[HEAD_X] = -0.5F  * hit;
                p[RA_X] = -0.7F * hit;
                p[LA_X] = -0.5F * hit;
                p[RA_Z] = 0.15F + 0.75F * hit;
                p[LA_Z] = -0.15F - 0.75F * hit;
                p[RE] = -0.6F * hit;
                p[LE] = -0.4F * hit;

                p[RL_X] = -0.4F * hit;
                p[RK] =  0.5F * hit;
                p[LL_X] =  0.3F * hit;
                p[LK] =  0.7F * hit;
                break;
            }
            case DORMANT:
            {
                // still, arms laid along the sides
                p[BODY_X] = 0F;
                p[HEAD_X] = 0.18F;
                p[HEAD_Y] = 0F;
                p[RA_X] = 0.03F;
                p[LA_X] = 0.03F;
                p[RA_Z] = 0.07F;
                p[LA_Z] = -0.07F;
                p[RE] = -0.12F;
                p[LE] = -0.12F;

                // legs straight
                p[RL_X] = 0F;
                p[LL_X] = 0F;
                p[RK] = 0F;
                p[LK] = 0F;
                break;
            }
            case EMERGE:
            {
                // rises out of a kneel over the first 30 ticks
                if (e.stateAge < 30)
                {
                    // Runs only while the whole-tick stateAge is under 30; after that nothing is
                    // written and hang's pose stands. rise stays 0 until t = 16.5 and reaches 1 at
                    // t = 30. At t = 24 it is 0.56, so the kneel weight is 0.44.
                    float rise = Mth.m_14036_((t / 30F - 0.55F) / 0.45F, 0F, 1F);
                    kneel(p, 1F - rise);
                    p[HEAD_X] += 0.3F * rise;
                }
                break;
            }
            case RISE:
            {
                // head down at first, then both arms thrown straight up
                float climb = 14F;
                // The head stays at -0.4 before tick 14, then key eases it to 0.7 by tick 18.
                p[HEAD_X] = t < climb ? -0.4F : key(t, climb, -0.4F, climb + 4F, 0.7F);

                p[RA_Z] = 0.08F;
                p[LA_Z] = -0.08F;

                // smooth clamps negative input to 0, so up stays 0 before tick 14 and the arms
                // rise from 0.10 to -3.05 between ticks 14 and 22.
                float up = smooth((t - climb) / 8F);
                p[RA_X] = 0.10F - 3.15F * up;
                p[LA_X] = 0.10F - 3.15F * up;
                p[RE] = -0.6F * (1F - up) - 0.05F;
                p[LE] = -0.6F * (1F - up) - 0.05F;

                p[RL_X] = 0.05F;
                p[RK] = 0.10F;
                p[LL_X] = 0.12F;
                p[LK] = 0.25F;

                p[BODY_X] = 0.10F;
                break;
            }
            case HOVER:
            {
                // hovering with a slow bob, arms forward for balance
                float bob = Mth.m_14031_(age * 0.09F);

                p[BODY_X] = 0.08F;

                p[RA_X] = -0.45F + bob * 0.03F;
                p[LA_X] = -0.30F - bob * 0.03F;
                p[RE] = ultron ? -0.7F : -1.05F;
                p[LE] = ultron ? -0.8F : -1.2F;
                p[RA_Z] = 0.18F;
                p[LA_Z] = -0.18F;

                p[RL_X] = 0.18F;
                p[LL_X] = -0.12F;
                p[RK] = 0.38F;
                p[LK] = 0.55F;
                break;
            }
            // This label is the State constant DROP; the pose slot with the same name is written
            // as ModelSynthezoid.DROP in OFFLINE.
            case DROP:
            {
                // diving down, both arms overhead
                p[RA_X] = -3.05F;
                p[LA_X] = -3.05F;
                p[RE] = -0.05F;
                p[LE] = -0.05F;
                p[RA_Z] = 0.12F;
                p[LA_Z] = -0.12F;

                p[RL_X] = 0.05F;
                p[RK] = 0.08F;
                p[LL_X] = 0.12F;
                p[LK] = 0.20F;

                p[HEAD_X] = -1.0F;
                break;
            }
            // The kneel weight eases to 1 over 3 ticks, holds until tick 18 and eases back to 0 by
            // tick 28.
            case SLAM:
            {
                // down onto a knee, then back up
                kneel(p, smooth(t / 3F) * (1F - smooth((t - 18F) / 10F)));
                break;
            }
            case OFFLINE:
            {
                // A slumped pose: DROP 3.8 sinks every pivot almost as far as a full kneel's 4.2.
                p[RL_X] = -0.15F;
                p[RK] = 1.55F;
                p[LL_X] = -0.15F;
                p[LK] = 1.55F;
                p[ModelSynthezoid.DROP] = 3.8F;
                p[ModelSynthezoid.LEAN] = -0.5F;
                p[BODY_X] = 0.55F;
                p[HEAD_X] = 0.8F;
                p[RA_X] = 0.1F;
                p[LA_X] = 0.15F;
                p[RA_Z] = 0.06F;
                p[LA_Z] = -0.06F;
                p[RE] = -0.15F;
                p[LE] = -0.1F;
                break;
            }
            case BOOT:
            {
                // rise stays 0 until tick 14 and reaches 1 at tick 40, so the shell kneels fully
                // while it twitches.
                float rise = smooth((t - 14F) / 26F);
                kneel(p, 1F - rise);

                // sharp twitches before the shell wakes
                float jerk = t < 14F ? (float) Math.pow(Math.max(0F, Mth.m_14031_(t * 1.3F)), 8D) : 0F;
                // jerk is the positive half of sin(1.3 t) raised to the 8th power, so only its
                // peaks count: a sine of 0.9 gives 0.43 and one of 0.7 gives 0.06. From tick 14 it
                // is 0. RA_X and RE subtract it from the kneel's values.
                p[HEAD_X] = 0.75F * (1F - rise) - 0.3F * jerk;
                p[RA_X] -= 0.40F * jerk;
                p[RE] -= 0.50F * jerk;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Signature move for the held stone, keyed on the ticks into the move.
     */
    private static void signature(EntitySynthezoid e, float t, float tremble, float[] p)
    {
        // With no stone nothing is written, and hang's pose stands for the whole move.
        EnumInfinityStone stone = e.stone();
        if (stone == null) return;

        // release is the tick REALITY, SOUL and MIND build toward; POWER, SPACE and TIME use their
        // own timings.
        float release = 40F;

        switch (stone)
        {
            case POWER:
            {
                // curled in, then thrown open as the blast goes off
                float blast = 24F;

                // curl builds over 10 ticks and collapses between ticks 22 and 24. open rises from
                // 22 to 25 and fades from 34 to 46. At t = 23 curl is 0.5 and open is 0.26, so the
                // two overlap briefly.
                float curl = smooth(t / 10F) * (1F - smooth((t - blast + 2F) / 2F));
                float open = smooth((t - blast + 2F) / 3F) * (1F - smooth((t - blast - 10F) / 12F));

                p[BODY_X] = 0.45F * curl - 0.30F * open + tremble * 0.04F * curl;
                p[HEAD_X] = 0.50F * curl - 0.60F * open;

                float through = -0.90F * curl + 0.35F * open;
                p[RA_X] = through;                    p[LA_X] = through;
                p[RA_Y] = -0.6F * curl;               p[LA_Y] = 0.6F * curl;
                p[RE] = -1.6F * curl - 0.1F * open;   p[LE] = -1.6F * curl - 0.1F * open;
                p[RA_Z] = 0.10F + 1.45F * open;       p[LA_Z] = -0.10F - 1.45F * open;

                p[RL_X] = -0.60F * curl + 0.10F * open;
                p[RK] =  1.20F * curl + 0.10F;
                p[LL_X] = -0.50F * curl + 0.25F * open;
                p[LK] =  1.30F * curl + 0.20F;

                // the legs spread as the body opens
                p[RL_Z] = 0.30F * open;
                p[LL_Z] = -0.30F * open;
                break;
            }
            case SPACE:
            {
                // the right arm reaches, then both go overhead and come down
                float o = 12F, s = 18F;
                // o is where both arms go overhead and s where they come down: the arms reach
                // -3.05 just before s and fall to -0.8 two ticks after it.
                p[RA_X] = key(t, 0F, -0.2F, 6F, -1.25F,
                        o, -1.25F, o + 3F, -3F, s - 1F, -3.05F, s + 1F, -0.8F, s + 12F, -0.3F);
                p[RE] = key(t, 0F, -0.4F, 6F, -0.05F, o + 3F, -0.1F, s + 1F, -0.2F, s + 12F, -0.5F);
                p[LA_X] = key(t, 0F, -0.3F, o, -0.3F,
                        o + 3F, -3F, s - 1F, -3.05F, s + 1F, -0.8F, s + 12F, -0.3F);
                p[LE] = key(t, 0F, -0.9F, o, -0.9F, o + 3F, -0.1F, s + 1F, -0.2F, s + 12F, -0.6F);

                p[RA_Z] = 0.12F;
                p[LA_Z] = -0.12F;
                p[BODY_X] = key(t, 0F, 0.1F, 6F, 0.35F, o, 0.3F, o + 3F, -0.25F, s + 1F, 0.5F, s + 12F, 0.05F);
                p[HEAD_X] = key(t, 0F, 0.0F, 6F, 0.5F, o, 0.4F, o + 3F, 0.2F, s + 1F, 0.6F, s + 12F, 0F);

                p[RL_X] = 0.10F;
                p[RK] = 0.30F;
                p[LL_X] = key(t, 0F, 0.2F, s + 1F, 0.6F, s + 12F, 0.2F);
                p[LK] = key(t, 0F, 0.4F, s + 1F, 1.0F, s + 12F, 0.4F);
                break;
            }
            case TIME:
            {
                // the left arm held out while the right punches on a beat, both reaching at the end
                float first = 10F, gap = 5F, last = 42F;

                // hold eases in over 6 ticks and out between ticks 40 and 43. fin rises between 40
                // and 42 and fades between 46 and 54.
                float hold = smooth(t / 6F) * (1F - smooth((t - last + 2F) / 3F));
                // A punch fires every 5 ticks from tick 10 and stops at tick 38; within each beat,
                // (1 - phase) squared falls from 1 to 0, so t = 12.5 gives phase 0.5 and a punch
                // of 0.25. Before tick 10 the remainder is negative, and the t >= first test
                // discards it.
                float phase = ((t - first) % gap) / gap;
                float punch = t >= first && t < last - 4F ? (1F - phase) * (1F - phase) : 0F;
                float fin = smooth((t - last + 2F) / 2F) * (1F - smooth((t - last - 4F) / 8F));

                p[RA_X] = -0.60F * (1F - fin) - 1.00F * punch - 1.55F * fin;
                p[LA_X] = -1.55F * hold - 1.5F * fin;
                p[RE] = -1.4F * (1F - fin) + 1.35F * punch * (1F - fin) - 0.05F * fin;
                p[LE] = -0.05F - 0.3F * (1F - hold - fin);

                p[LA_Y] = 0.25F * hold;
                p[RA_Z] = 0.15F;
                p[LA_Z] = -0.10F;
                p[BODY_X] = 0.15F + 0.25F * fin;
                p[BODY_Y] = -0.3F * punch;
                p[RL_X] = 0.25F;
                p[RK] = 0.45F;
                p[LL_X] = -0.15F;
                p[LK] = 0.35F;
                break;
            }
            case REALITY:
            {
                // both hands forward until the release, then thrown out
                float in = smooth(t / 6F) * (1F - smooth((t - release) / 3F));
                // in fades out over the 3 ticks after release while burst rises over the same
                // ticks; burst then fades between ticks 46 and 54.
                float burst = smooth((t - release) / 3F) * (1F - smooth((t - release - 6F) / 8F));
                float twist = Mth.m_14031_(t * 0.3F) * 0.15F;

                float hold = -1.35F * in, through = -0.40F * burst;
                p[RA_X] = hold + tremble * 0.04F * in + through;
                p[LA_X] = hold - tremble * 0.04F * in + through;

                // both hands twist the same way
                p[RA_Y] = (-0.35F + twist) * in;
                p[LA_Y] = ( 0.35F + twist) * in;

                p[RE] = -0.3F * in - 0.2F;
                p[LE] = -0.3F * in - 0.2F;
                p[RA_Z] = 0.10F + 1.2F * burst;
                p[LA_Z] = -0.10F - 1.2F * burst;

                p[BODY_X] = -0.10F * in - 0.20F * burst;
                p[HEAD_X] = 0.15F * in - 0.30F * burst;

                p[RL_X] = 0.30F;
                p[RK] = 0.45F;
                p[LL_X] = -0.20F;
                p[LK] = 0.30F;
                break;
            }
            case SOUL:
            {
                // the right arm held out, then torn back at the release
                float in = smooth(t / 6F);
                // tear rises over the 2 ticks after release and fades between ticks 46 and 54, and
                // the right arm cross-fades from hold to tear.
                float tear = smooth((t - release) / 2F) * (1F - smooth((t - release - 6F) / 8F));

                float hold = (-1.5F + tremble * 0.05F) * in;
                p[RA_X] = hold * (1F - tear) - 0.4F * tear;
                p[LA_X] = -0.60F * in;

                p[RA_Y] = -0.15F * in;
                p[LA_Y] = 0.60F * in;
                p[RA_Z] = 0.10F;
                p[LA_Z] = -0.05F;
                p[RE] = -0.25F * in * (1F - tear) - 1.6F * tear;
                p[LE] = -1.8F * in;

                p[BODY_X] = -0.15F * in + 0.25F * tear;
                p[HEAD_X] = -0.20F * in + 0.20F * tear;
                p[BODY_Y] = -0.20F * tear;

                p[RL_X] = 0.30F;
                p[RK] = 0.50F;
                p[LL_X] = -0.10F;
                p[LK] = 0.35F;
                break;
            }
            case MIND:
            {
                // the right hand raised, the left lifting slowly, then a downward snap before the release
                float in = smooth(t / 6F);
                // lift eases over the first 34 ticks, which is release less 6. down rises between
                // ticks 35 and 37 and fades between 38 and 48, so it starts before release.
                float lift = smooth(t / (release - 6F));
                float down = smooth((t - release + 5F) / 2F) * (1F - smooth((t - release + 2F) / 10F));

                p[RA_X] = -2.3F * in;
                p[RE] = -1.7F * in;
                p[RA_Y] = -0.45F * in;
                p[RA_Z] = 0.05F;
                p[LA_X] = (-1.0F - 1.2F * lift) * (1F - down) - 0.3F * down;
                p[LE] = -0.1F;
                p[LA_Z] = -0.15F;

                p[HEAD_X] = 0.15F * in - 0.2F * lift;
                p[BODY_X] = -0.05F - 0.1F * lift + 0.5F * down;

                p[RL_X] = 0.20F;
                p[RK] = 0.35F;
                p[LL_X] = -0.10F;
                p[LK] = 0.30F;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Technique move for the held stone, keyed on the ticks into the move.
     */
    private static void technique(EntitySynthezoid e, float t, float tremble, float[] p)
    {
        // As in signature, with no stone hang's pose stands.
        EnumInfinityStone stone = e.stone();
        if (stone == null) return;

        switch (stone)
        {
            case POWER:
            {
                // the right arm drawn back, then driven forward
                float w = 12F;

                // w is the strike tick. The arm is drawn back to 0.9 by tick 10, held with tremble
                // until tick 12 and thrown to -1.65 by tick 14.
                p[RA_X] = key(t, 0F, -0.2F, w - 2F, 0.9F, w, 0.9F, w + 2F, -1.65F, w + 14F, -1.6F, w + 24F, -0.4F) + (t < w ? tremble * 0.05F : 0F);
                p[RE] = key(t, 0F, -0.6F, w - 2F, -1.6F, w, -1.6F, w + 2F, -0.05F, w + 14F, -0.1F, w + 24F, -0.8F);

                p[LA_X] = key(t, 0F, -0.5F, w, -0.9F, w + 2F, 0.4F, w + 24F, -0.3F);
                p[LE] = -0.9F;

                p[RA_Z] = 0.2F;
                p[LA_Z] = -0.2F;

                p[BODY_X] = key(t, 0F, 0.1F, w, 0.4F, w + 2F, 0.35F, w + 24F, 0.05F);
                p[BODY_Y] = key(t, 0F, 0F, w, 0.5F, w + 2F, -0.4F, w + 24F, 0F);
                // The head turns back by 0.6 of the body's turn.
                p[HEAD_Y] = -p[BODY_Y] * 0.6F;

                p[RL_X] = 0.3F;
                p[RK] = 0.6F;
                p[LL_X] = key(t, 0F, 0.2F, w, -0.3F, w + 2F, 0.4F, w + 24F, 0.2F);
                p[LK] = 0.8F;
                break;
            }
            case SPACE:
            {
                // six shots, the hands taking turns
                float first = 8F, gap = 5F;
                // The cast truncates toward zero, so times just before first also give shot 0; the
                // t < first branch catches those. Six shots run from tick 8 to 38, even-numbered
                // ones with the right hand, and after that only the fixed slots below are written.
                int shot = (int) ((t - first) / gap);

                if (t < first)
                {
                    float in = smooth(t / first);
                    p[RA_X] = -0.7F * in;
                    p[LA_X] = -0.7F * in;
                    p[RE] = -1.3F * in;
                    p[LE] = -1.3F * in;
                }
                else if (shot < 6)
                {
                    // Each shot starts with the firing arm at -1.6 and eases back to -0.7 over the
                    // beat, while its elbow bends from -0.05 to -1.25.
                    float phase = ((t - first) % gap) / gap;
                    boolean right = shot % 2 == 0;

                    p[right ? RA_X : LA_X] = -1.6F + 0.9F * phase;
                    p[right ? RE : LE] = -0.05F - 1.2F * phase;
                    p[right ? LA_X : RA_X] = -0.6F;
                    p[right ? LE : RE] = -1.3F;

                    p[BODY_Y] = (right ? -0.3F : 0.3F) * (1F - phase);
                    p[HEAD_Y] = -p[BODY_Y] * 0.6F;
                }

                p[RA_Z] = 0.15F;
                p[LA_Z] = -0.15F;
                p[BODY_X] = 0.15F;

                p[RL_X] = 0.25F;
                p[RK] = 0.45F;
                p[LL_X] = -0.15F;
                p[LK] = 0.35F;
                break;
            }
            case TIME:
            {
                // the right hand comes up and forward to a touch, then lowers
                float touch = 14F, end = 32F;

                // The touch lands at tick 14 with the arm at -1.6, and the arm lowers back to -0.4
                // by tick 32.
                p[RA_X] = key(t, 0F, -0.4F, touch - 3F, -1.0F,
                        touch, -1.6F, touch + 6F, -1.55F, end, -0.4F);

                p[RE] = key(t, 0F, -1.0F, touch, -0.05F,
                        touch + 6F, -0.10F, end, -0.6F);

                p[RA_Y] = key(t, 0F, 0F, touch, -0.2F, end, 0F);

                p[RA_Z] = 0.10F;
                p[LA_X] = -0.30F;
                p[LE] = -0.8F;
                p[LA_Z] = -0.15F;

                p[BODY_X] = key(t, 0F, 0.1F, touch, 0.35F, end, 0.05F);
                p[HEAD_Z] = 0.15F;

                p[RL_X] = 0.20F;
                p[RK] = 0.40F;
                p[LL_X] = -0.10F;
                p[LK] = 0.30F;
                break;
            }
            case REALITY:
            {
                // the right arm raised overhead, then brought down
                float s = 24F;

                // The arm is raised to -2.6 four ticks before s and brought down to -0.6 at s =
                // 24.
                p[RA_X] = key(t, 0F, -0.3F, s - 4F, -2.6F, s, -0.6F, s + 10F, -0.3F);
                p[RE] = key(t, 0F, -0.8F, s - 4F, -1.6F, s, -0.05F, s + 10F, -0.6F);
                p[BODY_X] = key(t, 0F, 0.05F, s - 4F, -0.25F, s, 0.5F, s + 10F, 0.05F);

                p[RA_Z] = 0.15F;
                p[LA_X] = -0.4F;
                p[LE] = -0.9F;
                p[LA_Z] = -0.2F;

                p[RL_X] = 0.2F;
                p[RK] = 0.4F;
                p[LL_X] = key(t, 0F, 0.2F, s, 0.6F, s + 10F, 0.2F);
                p[LK] = key(t, 0F, 0.4F, s, 1.0F, s + 10F, 0.4F);
                break;
            }
            case SOUL:
            {
                // arms spread, jolting forward with each of five shots
                float first = 10F, gap = 5F;

                float in = smooth(t / 6F);
                // Five shots fire every 5 ticks from tick 10. kick is 1 at each shot and falls as
                // (1 - phase) squared; it is 0 before tick 10 and from tick 35 on.
                int shot = (int) ((t - first) / gap);
                float phase = ((t - first) % gap) / gap;
                float kick = t >= first && shot < 5 ? (1F - phase) * (1F - phase) : 0F;

                p[RA_X] = 0.4F * in - 1.2F * kick;
                p[LA_X] = 0.4F * in - 1.2F * kick;
                p[RA_Z] = 0.15F + 0.8F * in * (1F - kick);
                p[LA_Z] = -0.15F - 0.8F * in * (1F - kick);
                p[RE] = -0.35F;
                p[LE] = -0.35F;

                p[HEAD_X] = -0.3F * in + 0.3F * kick;
                p[BODY_X] = -0.2F * in + 0.2F * kick;

                p[RL_X] = 0.25F;
                p[RK] = 0.4F;
                p[LL_X] = -0.1F;
                p[LK] = 0.3F;
                break;
            }
            case MIND:
            {
                // both arms raised overhead, then released forward
                float r = 16F;

                float in = smooth(t / 6F);
                // rel rises between ticks 15 and 17 and fades between 22 and 30. While it is up,
                // the overhead hold gives way to both arms forward at -1.55.
                float rel = smooth((t - r + 1F) / 2F) * (1F - smooth((t - r - 6F) / 8F));

                p[RA_X] = -2.3F * in * (1F - rel) - 1.55F * rel;
                p[LA_X] = -2.3F * in * (1F - rel) - 1.55F * rel;
                p[RE] = -1.7F * in * (1F - rel) - 0.05F * rel;
                p[LE] = -1.7F * in * (1F - rel) - 0.05F * rel;

                p[RA_Y] = -0.45F * in * (1F - rel) - 0.2F * rel;
                p[LA_Y] = 0.45F * in * (1F - rel) + 0.2F * rel;
                p[BODY_X] = -0.15F * in * (1F - rel) + 0.3F * rel + tremble * 0.02F * in * (1F - rel);
                p[HEAD_X] = 0.2F * in * (1F - rel) - 0.2F * rel;

                p[RL_X] = 0.25F;
                p[RK] = 0.4F;
                p[LL_X] = -0.15F;
                p[LK] = 0.3F;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A fixed keyed sequence over about 38 ticks; after each slot's last key it holds that key's
     * value. Slots assigned with = replace hang's base, while HEAD_X and HEAD_Y add to what the
     * caller left.
     */
    private static void combo(float t, float[] p)
    {
        p[RA_X] = key(t, 0F, -0.3F, 3F, 0.2F, 6F, -1.6F, 9F, -0.6F, 15F, 0.4F,
                19F, -2.7F, 23F, -2.6F, 27F, -3.0F, 31F, -0.7F, 37F, -0.3F);
        p[RE] = key(t, 0F, -1.1F, 3F, -1.7F, 6F, -0.05F, 9F, -0.9F, 15F, -1.9F,
                19F, -0.4F, 27F, -0.5F, 31F, -0.1F, 37F, -0.6F);

        p[LA_X] = key(t, 0F, -0.4F, 9F, -0.6F, 12F, -1.0F, 15F, -0.5F, 19F, -0.3F, 27F, -3.0F, 31F, -0.7F, 37F, -0.3F);
        p[LE] = key(t, 0F, -1.2F, 9F, -1.3F, 12F, -2.3F, 15F, -1.2F, 27F, -0.5F, 31F, -0.1F, 37F, -0.6F);

        // Before tick 9 key returns the first value, 0, so the left arm's relative yaw stays at
        // rest until that turn.
        p[LA_Y] = key(t, 9F, 0F, 12F, 0.9F, 15F, 0.2F, 19F, 0F);
        p[RA_Z] = key(t, 0F, 0.2F, 19F, 0.1F, 27F, 0.25F, 31F, 0.1F);
        p[LA_Z] = key(t, 0F, -0.2F, 27F, -0.25F, 31F, -0.1F);

        // the body turns with each strike
        p[BODY_Y] = key(t, 0F, 0F, 6F, -0.35F, 12F, 0.45F, 19F, -0.2F, 24F, 0F);
        p[BODY_X] = key(t, 0F, 0.05F, 17F, 0.2F, 19F, -0.25F, 27F, -0.3F, 31F, 0.55F, 38F, 0F);

        p[RL_X] = key(t, 0F, -0.3F, 17F, -0.35F, 19F, -0.6F, 24F, 0.5F, 31F, -0.2F, 38F, 0.05F);
        p[RK] = key(t, 0F, 0.35F, 17F, 0.6F, 19F, 0.2F, 24F, 1.0F, 31F, 0.4F, 38F, 0.2F);
        p[LL_X] = key(t, 0F, 0.3F, 19F, 0.2F, 24F, 0.8F, 31F, 0.4F, 38F, 0.2F);
        p[LK] = key(t, 0F, 0.4F, 19F, 0.3F, 24F, 1.1F, 31F, 0.6F, 38F, 0.3F);

        // the body dips into the strikes
        p[DROP] = key(t, 0F, 0.5F, 17F, 1.6F, 19F, 0F, 29F, 0F, 31F, 0.8F, 36F, 0F);
        // Added to the looked pitch rather than replacing it, while DROP above dips to 1.6 at tick
        // 17, snaps to 0 by 19 and dips to 0.8 at tick 31.
        p[HEAD_X] += key(t, 0F, 0F, 27F, -0.2F, 31F, 0.4F, 38F, 0F);

        // Subtracts 0.6 of the body's turn from the looked yaw, so the head turns less than the
        // body.
        p[HEAD_Y] -= p[BODY_Y] * 0.6F;
    }

    /**
     * Volley. Both hands gather, then fire in turn, one shot every gap ticks.
     */
    private static void volley(float t, float[] p)
    {
        // Gathering fills the first 12 ticks. After that a shot fires every 6 ticks, alternating
        // hands and starting with the right, for as long as the state lasts. During the gather
        // only arm slots change and the method returns early, leaving hang's legs.
        float gather = 12F, gap = 6F;

        if (t < gather)
        {
            float in = smooth(t / gather);
            p[RA_X] = -0.7F * in;
            p[LA_X] = -0.7F * in;
            p[RA_Y] = -0.2F * in;
            p[LA_Y] = 0.2F * in;
            p[RE] = -0.9F * in;
            p[LE] = -0.9F * in;
            return;
        }

        // Example: t = 21 gives shot 1, a left-hand shot, with phase 0.5. That makes kick 0.25 and
        // puts the left arm at -1.5125.
        int shot = (int) ((t - gather) / gap);
        float phase = ((t - gather) % gap) / gap;

        float kick = (1F - phase) * (1F - phase);

        boolean right = shot % 2 == 0;

        p[right ? RA_X : LA_X] = -1.6F + kick * 0.35F;
        p[right ? RE : LE] = -0.05F - kick * 0.5F;
        p[right ? LA_X : RA_X] = -0.5F;
        p[right ? LE : RE] = -1.3F;

        // the firing arm turned slightly in
        p[right ? RA_Y : LA_Y] = right ? -0.1F : 0.1F;

        p[BODY_Y] = (right ? -0.15F : 0.15F) * (1F - phase);

        p[RL_X] = 0.2F;
        p[RK] = 0.3F;
        p[LL_X] = -0.05F;
        p[LK] = 0.2F;
    }

    /**
     * g is the gather tick and h the throw. Both arms rise from -1.5 at g to -2.4 at g + 4, reach
     * -2.6 by h - 3 and come down to -0.5 by h + 1.
     */
    private static void hurl(float t, float[] p)
    {
        float g = 9F, h = 30F;

        p[RA_X] = key(t, 0F, -0.6F, g, -1.5F, g + 4F, -2.4F, h - 3F, -2.6F, h + 1F, -0.5F, h + 10F, -0.4F);
        p[LA_X] = key(t, 0F, -0.6F, g, -1.5F, g + 4F, -2.4F, h - 3F, -2.6F, h + 1F, -0.5F, h + 10F, -0.4F);
        p[RE] = key(t, 0F, -1.0F, g, -0.3F, g + 4F, -0.4F, h + 1F, -0.1F, h + 10F, -0.6F);
        p[LE] = key(t, 0F, -1.0F, g, -0.3F, g + 4F, -0.4F, h + 1F, -0.1F, h + 10F, -0.6F);

        // both arms ease in toward the sides
        p[RA_Z] = key(t, 0F, 0.3F, g, 0.15F, h + 10F, 0.15F);
        p[LA_Z] = key(t, 0F, -0.3F, g, -0.15F, h + 10F, -0.15F);

        p[BODY_X] = key(t, 0F, 0.2F, g, 0.4F, g + 4F, -0.15F, h - 3F, -0.3F, h + 1F, 0.6F, h + 10F, 0.05F);
        p[HEAD_X] = key(t, 0F, 0F, g + 4F, -0.4F, h + 1F, 0.5F, h + 10F, 0F);

        p[RL_X] = key(t, 0F, 0.3F, g + 4F, 0.1F, h + 1F, -0.4F, h + 10F, 0.1F);
        p[RK] = key(t, 0F, 0.5F, g + 4F, 0.3F, h + 1F, 0.2F, h + 10F, 0.35F);
        p[LL_X] = key(t, 0F, 0.1F, g + 4F, 0.3F, h + 1F, 0.6F, h + 10F, 0.2F);
        p[LK] = key(t, 0F, 0.4F, g + 4F, 0.5F, h + 1F, 0.8F, h + 10F, 0.4F);
    }

    /**
     * Kneel, weighted by c from 0 (upright) to 1 (fully down).
     */
    private static void kneel(float[] p, float c)
    {
        // Every value here except RL_Z and RA_Z scales with c, so even c = 0 leaves those two at
        // 0.08 and 0.2. At c = 1 DROP is 4.2, the deepest sink any pose here uses.
        p[BODY_X] = 0.45F * c;
        p[HEAD_X] = -0.2F * c;

        p[RL_X] = -1.45F * c;
        p[RK] =  1.55F * c;
        p[LL_X] = 0.35F * c;
        p[LK] = 1.55F * c;

        // legs turned slightly out
        p[RL_Z] = 0.08F;
        p[LL_Z] = -0.1F * c;

        p[RA_X] = -0.35F * c;
        p[RE] = -0.15F * c;
        p[RA_Z] = 0.2F;
        p[LA_X] = -0.95F * c;
        p[LE] = -1.05F * c;
        p[LA_Z] = -0.25F * c;

        p[DROP] = 4.2F * c;
        p[LEAN] = -1.0F * c;
    }

    /** copy the solved bones into the pose slots */
    private void read(float[] p)
    {
        // read runs right after the superclass solver and is the only path by which its result
        // reaches the blend.
        p[HEAD_X] = f_102808_.f_104203_; p[HEAD_Y] = f_102808_.f_104204_; p[HEAD_Z] = f_102808_.f_104205_;
        p[BODY_X] = f_102810_.f_104203_; p[BODY_Y] = f_102810_.f_104204_; p[BODY_Z] = f_102810_.f_104205_;
        // Arm yaw is stored minus the body's yaw, and apply adds BODY_Y back: a body at 0.3 with
        // an arm at 0.5 stores 0.2. Blending the body's turn therefore carries the arms with it.
        p[RA_X] = f_102811_.f_104203_; p[RA_Y] = f_102811_.f_104204_ - f_102810_.f_104204_; p[RA_Z] = f_102811_.f_104205_;
        p[LA_X] = f_102812_.f_104203_; p[LA_Y] = f_102812_.f_104204_ - f_102810_.f_104204_; p[LA_Z] = f_102812_.f_104205_;
        p[RL_X] = f_102813_.f_104203_; p[RL_Y] = f_102813_.f_104204_; p[RL_Z] = f_102813_.f_104205_;
        p[LL_X] = f_102814_.f_104203_; p[LL_Y] = f_102814_.f_104204_; p[LL_Z] = f_102814_.f_104205_;
        // DROP is 3.2 while f_102817_ is set and 0 otherwise; LEAN from the solver is always 0.
        p[DROP] = f_102817_ ? 3.2F : 0F;
        p[LEAN] = 0F;
    }

    /** write the slots out to the bones, the arm yaw relative to the body */
    private void apply(float[] p)
    {
        // Writes all 24 slots on every call, so no slot value from an earlier call survives on
        // these bones.
        f_102808_.f_104203_ = p[HEAD_X]; f_102808_.f_104204_ = p[HEAD_Y]; f_102808_.f_104205_ = p[HEAD_Z];
        f_102810_.f_104203_ = p[BODY_X]; f_102810_.f_104204_ = p[BODY_Y]; f_102810_.f_104205_ = p[BODY_Z];
        f_102811_.f_104203_ = p[RA_X]; f_102811_.f_104204_ = p[BODY_Y] + p[RA_Y]; f_102811_.f_104205_ = p[RA_Z];
        f_102812_.f_104203_ = p[LA_X]; f_102812_.f_104204_ = p[BODY_Y] + p[LA_Y]; f_102812_.f_104205_ = p[LA_Z];
        f_102813_.f_104203_ = p[RL_X]; f_102813_.f_104204_ = p[RL_Y]; f_102813_.f_104205_ = p[RL_Z];
        f_102814_.f_104203_ = p[LL_X]; f_102814_.f_104204_ = p[LL_Y]; f_102814_.f_104205_ = p[LL_Z];
        rightFore.f_104203_ = p[RE]; leftFore.f_104203_ = p[LE];
        rightShin.f_104203_ = p[RK]; leftShin.f_104203_ = p[LK];

        // drop and lean move every pivot together; the shoulders follow the body's yaw
        float drop = p[DROP];
        float lean = p[LEAN];
        // Shoulders turn with BODY_Y on a circle of radius 5. At BODY_Y 0 they sit at x -5 and 5
        // with z equal to LEAN; at 0.5 the right one moves to x -4.39 and z 2.40 plus LEAN.
        float cos = Mth.m_14089_(p[BODY_Y]), sin = Mth.m_14031_(p[BODY_Y]);

        // The head moves 1.5 times as far along z as the body.
        f_102808_.m_104227_(0, drop, lean * 1.5F);
        f_102810_.m_104227_(0, drop, lean);
        f_102811_.m_104227_(-5F * cos, 2F + drop, 5F * sin + lean);
        f_102812_.m_104227_(5F * cos, 2F + drop, -5F * sin + lean);
        // the hips sink a third as far as the body, and move back while crouched
        f_102813_.m_104227_(-legX, 12F + drop * 0.35F, f_102817_ && drop > 0F ? 4F : 0.1F);
        // Hip z is 4 only while f_102817_ is set and DROP is positive. With DROP at 3.2 the hips
        // sink 1.12.
        f_102814_.m_104227_(legX, 12F + drop * 0.35F, f_102817_ && drop > 0F ? 4F : 0.1F);
    }

    /** the value at time t between keyed (time, value) pairs, eased in and out */
    static float key(float t, float... kv)
    {
        // Expects (time, value) pairs with times ascending. Before the first time it returns the
        // first value, and after the last time the last value. Example: key(4.5, 3, -1.3, 6, 0.95)
        // is halfway through its segment, eased to 0.5, and gives -0.175.
        if (t <= kv[0]) return kv[1];

        for (int i = 2; i < kv.length; i += 2)
        {
            // A segment is reached only once t is past its start, so two equal times never divide
            // by zero; the curve simply continues from the second pair's value there.
            if (t <= kv[i])
            {
                float from = kv[i - 2], to = kv[i];
                float eased = smooth((t - from) / (to - from));
                return kv[i - 1] + (kv[i + 1] - kv[i - 1]) * eased;
            }
        }

        return kv[kv.length - 1];
    }

    /**
     * Clamped smoothstep that is flat at 0 and 1: 0.25 gives 0.15625 and 0.5 gives 0.5. The clamp
     * lets callers pass times before a phase starts or after it ends.
     */
    static float smooth(float t)
    {
        t = Mth.m_14036_(t, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** lay the model out in its rest pose */
    public void lying(EntitySynthezoid.Variant variant)
    {
        lying(variant, false);
    }

    /** lay the model out in its rest pose, optionally with the nova parts */
    public void lying(EntitySynthezoid.Variant variant, boolean nova)
    {
        // Clearing variant first forces setLook to reapply all box visibility, even when the body
        // is unchanged.
        this.variant = null;
        setLook(variant, nova);

        // Cape plates are hidden and flattened here, unlike setLook, which shows them.
        for (ModelPart cap : cape)
        {
            cap.f_104207_ = false;
            cap.f_104203_ = 0F;
        }

        hatch.f_104207_ = true;
        hatch.f_104203_ = 0F;
        socket.f_104207_ = false;

        // arms just off the sides, elbows barely bent
        float[] p = new float[N];
        // All other slots are zero, DROP and LEAN included, so apply places every pivot at zero
        // drop and lean.
        p[RA_Z] = 0.05F;
        p[LA_Z] = -0.05F;
        p[RE] = -0.05F;
        p[LE] = -0.05F;

        // Cleared so apply keeps the hips' z at 0.1.
        f_102817_ = false;
        apply(p);

        // forget the look so the next setLook applies it again
        this.variant = null;
    }
    /**
     * Visit only the cubes whose every named part along the path is shown.
     */
    public void visitShown(PoseStack pose, ModelPart.Visitor visitor)
    {
        // Only the six bones fed by the HEAD, BODY, arm and leg slots are walked; f_102809_ is not
        // among them. A hidden top bone skips its whole subtree.
        for (ModelPart top : new ModelPart[] {
                f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_ })
        {
            if (top.f_104207_)
            {
                // A cube reaches the visitor only if no named part on its path is hidden, so a
                // hidden cape plate also drops every cube under it.
                top.m_171309_(pose, (at, path, index, cube) -> { if (shown(path)) visitor.m_171341_(at, path, index, cube); });
            }
        }
    }

    /** true unless a named part along the path is hidden */
    private boolean shown(String path)
    {
        // The path is split on '/' and each piece looked up in named; pieces that name no bone or
        // box are ignored.
        for (String name : path.split("/"))
        {
            ModelPart part = named.get(name);
            if (part != null && !part.f_104207_) return false;
        }

        return true;
    }
    public void bareBrow(boolean bare)
    {
        // bare is kept so asBody can recompute the mount for another body. The mount shows only
        // when the brow is not bare and the body is not Ultron.
        this.bare = bare;
        mount.f_104207_ = !bare && variant != EntitySynthezoid.Variant.ULTRON;
    }

    /**
     * Draw as another body, then put the real look back.
     */
    public void asBody(EntitySynthezoid.Variant body, boolean asNova, Runnable draw)
    {
        // Same body and nova flag: draw with the current visibility left as it is.
        if (body == variant && asNova == nova)
        {
            draw.run();
            return;
        }

        EntitySynthezoid.Variant was = variant;
        char from = key(was);
        char to = key(body);

        // shown saves every box's visibility so the finally block can restore it even if draw
        // throws.
        boolean[] shown = new boolean[parts.size()];

        for (int i = 0; i < parts.size(); i++)
        {
            shown[i] = parts.get(i).f_104207_;

            String code = bodies.get(i);
            // For each box: it hides unless the target includes it, shows if only the target
            // includes it, and keeps its current state if both include it. Example, from VISION to
            // ULTRON: a box coded VU keeps its state, one coded U shows and one coded V hides.
            boolean inTo = code.indexOf(to) >= 0 || (asNova && code.indexOf('N') >= 0);
            boolean inFrom = code.indexOf(from) >= 0 || (nova && code.indexOf('N') >= 0);

            // a part both bodies share keeps its current visibility
            parts.get(i).f_104207_ = inTo && (!inFrom || shown[i]);
        }

        // variant switches for the draw, so getVariant and cored called during draw report the
        // target body.
        variant = body;
        // The mount is recomputed for the target body from the stored bare flag.
        mount.f_104207_ = !bare && body != EntitySynthezoid.Variant.ULTRON;

        try
        {
            draw.run();
        }
        finally
        {
            // Restores every box and the variant; nova never changed, so it needs no restore.
            for (int i = 0; i < parts.size(); i++) parts.get(i).f_104207_ = shown[i];
            variant = was;
        }
    }

    private static char key(EntitySynthezoid.Variant variant)
    {
        // Anything that is neither VISION nor WHITE_VISION, null included, maps to 'U'.
        return variant == EntitySynthezoid.Variant.VISION ? 'V'
                : variant == EntitySynthezoid.Variant.WHITE_VISION ? 'W' : 'U';
    }

    /**
     * True for a non-Ultron body whose brow mount is hidden.
     */
    public boolean cored()
    {
        // A null variant, as after lying, also counts as non-Ultron here.
        return variant != EntitySynthezoid.Variant.ULTRON && !mount.f_104207_;
    }

    /** move a pose stack to the brow */
    public void toBrow(PoseStack pose)
    {
        f_102808_.m_104299_(pose);
        // The fixed offset is applied after f_102808_.m_104299_ on the same stack; toNape uses the
        // same order with its own offset.
        pose.m_252880_(0F, -0.33125F, -0.26875F);
    }

    /** move a pose stack to the back of the head */
    public void toNape(PoseStack pose)
    {
        f_102808_.m_104299_(pose);
        pose.m_252880_(0F, -0.3125F, 0.19375F);
    }
}
