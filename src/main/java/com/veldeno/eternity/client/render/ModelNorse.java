/*
 * Builds and poses a jointed humanoid figure for the client renderer. The constructor hangs every
 * part from a pelvis root through a parent chain, and reads box heights from the look's sheet so
 * chained links (skirt halves, braid, beard, cloak, cape rows and pleats, arm drapes) sit at the
 * ends of their parents. On each frame, setRotationAngles fills a 46-slot pose frame from the
 * entity's NorsePose through animate and eases it from the frame the body stored before. It then
 * layers walking, talking, rot twitches, a shudder, morph writhing, a hurt flinch, head look and
 * blinks onto a copy, and apply writes that copy into part angles, along with cloth, hair and
 * sleeves driven by NorseBody's interpolated values. setLivingAnimations has to run first so the
 * partial tick is current, and the static portraitPose flag flattens the frame for every instance.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gui.SpeakerPanel;
import com.veldeno.eternity.entity.EntityDraugr;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.Morph;
import com.veldeno.eternity.entity.NorseBody;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.entity.Rot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One instance serves one look index, which picks the box sheet and the build proportions, and
 * chooses the per-look branches in the pose, walk, talking, tool and rot code.
 */
@OnlyIn(Dist.CLIENT)
public class ModelNorse extends LegacyModel {
    // Indices into a pose frame.
    static final int LEAN = 0, TWIST = 1, TILT = 2, DROP = 3;
    /**
     * Slots 0-3 move the root: DROP lowers the pelvis from hips, and LEAN, TWIST and TILT turn it.
     * The WAIST and CHEST slots go to the abdomen and chest, and the HEAD slots go to the head.
     */
    static final int WAIST_X = 4, WAIST_Y = 5, CHEST_X = 6, CHEST_Y = 7, CHEST_Z = 8;
    static final int HEAD_X = 9, HEAD_Y = 10, HEAD_Z = 11;
    /**
     * Arm slots: the _X, _Y and _Z angles go to the upper arm, and the ELBOW slot goes to the
     * forearm, where apply keeps only values at or below zero. The leg slots below mirror this,
     * and apply keeps KNEE at or above zero.
     */
    static final int RA_X = 12, RA_Y = 13, RA_Z = 14, R_ELBOW = 15;
    static final int LA_X = 16, LA_Y = 17, LA_Z = 18, L_ELBOW = 19;
    static final int RL_X = 20, RL_Y = 21, RL_Z = 22, R_KNEE = 23;
    static final int LL_X = 24, LL_Y = 25, LL_Z = 26, L_KNEE = 27;
    /**
     * LOOK weights how far the head follows the entity's yaw and pitch, WALK scales the walk
     * cycle, an AXE value above 0.5 can put the axe in hand, and LIFT moves the pelvis along z.
     */
    static final int LOOK = 28, WALK = 29, AXE = 30, LIFT = 31;
    /**
     * CURL slots pass through VaultParts.clamp before they bend fingers and thumbs, TWIST adds to
     * a fixed ±1.25 hand yaw, and FOOT adds to the foot's level-keeping angle.
     */
    static final int R_WRIST = 32, L_WRIST = 33, R_CURL = 34, L_CURL = 35;
    static final int R_TWIST = 36, L_TWIST = 37, R_FOOT = 38, L_FOOT = 39;
    /**
     * JAW passes through VaultParts.clamp and is then scaled by 0.55 for the jaw part. LIDS above
     * 0.5 shows the closed lid, and the THUMB slots swing the thumbs about z.
     */
    static final int JAW = 40, LIDS = 41, R_THUMB = 42, L_THUMB = 43;
    static final int TALK = 44;
    // Above 0.5, the head's yaw is not clamped.
    static final int HEAD_LIMIT = 45, N = 46;

    private static final float PI = (float)Math.PI;
    /** Flattens the pose while the figure is drawn as a portrait. */
    static boolean portraitPose = false;

    /**
     * Box layout for this look, taken from NorseBoxes.SHEETS. The constructor reads box heights
     * from it to place each chained link at the end of the link above.
     */
    private final VaultBoxes.Sheet sheet;
    /**
     * The look index also selects branches in stand, walk, talking, apply and hanging.
     */
    private final int look;
    /** Looks that blink and talk. */
    private final boolean living;
    /**
     * True when the sheet has boxes under "skirtFR2".
     */
    private final boolean skirted;

    // Body: root -> abdomen -> chest -> head.
    public final LegacyModelPart root, abdomen, chest, head;
    /**
     * Arm chains: the upper arm hangs on the chest, the forearm 4.5 below it, and the hand 3.8
     * below the forearm.
     */
    public final LegacyModelPart rArm, rFore, rHand, lArm, lFore, lHand;
    /**
     * Leg chains: the thighs sit on the pelvis at ±2, the shins below them, and the feet below the
     * shins. Looks 9 and 10 use the longer offsets.
     */
    public final LegacyModelPart rLeg, rShin, lLeg, lShin;
    private final LegacyModelPart rFingers, lFingers, rThumb, lThumb, rFoot, lFoot;

    /**
     * Face and hair parts hang on the head. On look 4 the jaw also carries the beard.
     */
    private final LegacyModelPart lid, mouth, jaw, lockR, lockL;
    private final LegacyModelPart apron, apron2, sleeveR, sleeveL;
    /**
     * axeHand and axeBelt share the sheet name "axe", and the two trowel parts share "trowel", so
     * only the hand copy of each pair lands in named.
     */
    private final LegacyModelPart axeHand, axeBelt, helm, brim;
    private final LegacyModelPart trowelHand, trowelBelt, gem, collar, eye;
    /**
     * Parts that only look 9 shows at higher rot stages. hanging sets their visibility and angles.
     */
    private final LegacyModelPart flapR, flapL, gut;
    /**
     * Tops of the six skirt panels, on the pelvis. lower holds the hanging half of each panel at
     * the same index.
     */
    private final LegacyModelPart[] upper = new LegacyModelPart[6];
    private final LegacyModelPart[] lower = new LegacyModelPart[6];
    private final LegacyModelPart[] cloak = new LegacyModelPart[3];
    /**
     * Cape rows chained down from the chest. Each row carries four pleats per side.
     */
    private final LegacyModelPart[] rows = new LegacyModelPart[4];
    /**
     * Indexed [side][pleat][row], with side 0 right and side 1 left. Pleat 0 sits on its row, and
     * each later pleat hangs from the pleat before it.
     */
    private final LegacyModelPart[][][] pleats = new LegacyModelPart[2][4][4];
    /**
     * For each side, three drape links chained below the forearm.
     */
    private final LegacyModelPart[][] drapes = new LegacyModelPart[2][3];
    private final LegacyModelPart[] braid = new LegacyModelPart[3];
    private final LegacyModelPart[] beard = new LegacyModelPart[2];

    /**
     * Scratch pose frame, refilled on every call. setRotationAngles works on a clone, so this
     * array holds only the state pose and its blend.
     */
    private final float[] pose = new float[N];
    /**
     * Partial tick stored by setLivingAnimations. It is used to interpolate every prev/current
     * pair read from NorseBody.
     */
    private float partial;
    /** Height of the pelvis when standing. */
    private final float hips;
    /** Peelable parts by name (first of each name). */
    private final Map<String, Peel> named = new HashMap<>();
    /** Every peelable part. */
    private final List<Peel> all = new ArrayList<>();

    /**
     * Parts must be built parent first, because part() takes the parent and chained links read the
     * height of the box above. All offsets are in model units relative to the parent.
     */
    public ModelNorse(int look) {
        this.look = look;
        // look must be a valid index into NorseBoxes.SHEETS, or this array access throws.
        this.sheet = NorseBoxes.SHEETS[look];
        this.textureWidth = this.sheet.width;
        this.textureHeight = this.sheet.height;
        // Only living looks blink, move the mouth while talking, and show the mouth for a JAW
        // above 0.3.
        this.living = look == 0 || look == 2 || look == 3 || look == 5
                || look == 6 || look == 7 || look == 9 || look == 10;
        this.skirted = !this.sheet.of("skirtFR2").isEmpty();

        // Looks 3 and 7 get shoulders at 6 instead of 5.5 and a wider hand. The hand width sets
        // the thumb offset as half - 0.2, which is 1.8 instead of 1.3.
        boolean broad = look == 3 || look == 7;
        float shoulder = broad ? 6.0F : 5.5F;
        float half = broad ? 2.0F : 1.5F;
        // Looks 9 and 10 use a pelvis height of 10 instead of 12, and set shins and feet 7 and 6
        // below their parents instead of 6 and 5.
        boolean leggy = look == 9 || look == 10;
        this.hips = leggy ? 10.0F : 12.0F;

        // The root starts at hips. apply moves it each frame by DROP and LIFT.
        this.root = part("pelvis", null, 0.0F, this.hips, 0.0F);
        // Six skirt panels, each with a lower half hung from its hem.
        float[][] at = {{-2.4F,0.6F,-2.45F},{2.4F,0.6F,-2.45F},
                {-2.4F,0.6F,2.45F},{2.4F,0.6F,2.45F},{-4.15F,0.6F,0.0F},{4.15F,0.6F,0.0F}};
        // Each lower half hangs from its panel's hem. A first box 6 high puts it 5.8 below the
        // panel top, and with no box a height of 6 is assumed.
        for (int i = 0; i < 6; i++) {
            String name = "skirt" + NorseBoxes.PANELS[i];
            this.upper[i] = part(name, this.root, at[i][0], at[i][1], at[i][2]);
            int len = this.sheet.of(name).isEmpty() ? 6 : this.sheet.of(name).get(0).h;
            this.lower[i] = part(name + "2", this.upper[i], 0.0F, len - 0.2F, 0.0F);
        }
        // The apron's lower half sits 5.8 below its top, the same spacing a skirt panel with a
        // 6-high box gets.
        this.apron = part("apron", this.root, 0.0F, 0.3F, -3.05F);
        this.apron2 = part("apron2", this.apron, 0.0F, 5.8F, 0.0F);

        // Spine: the abdomen sits 2 above the pelvis, the chest 5 above the abdomen, and the head
        // 7 above the chest.
        this.abdomen = part("abdomen", this.root, 0.0F, -2.0F, 0.0F);
        this.chest = part("chest", this.abdomen, 0.0F, -5.0F, 0.0F);
        part("broochR", this.chest, -2.2F, -5.3F, -2.55F);
        part("broochL", this.chest, 2.2F, -5.3F, -2.55F);
        part("beads", this.chest, 0.0F, -4.1F, -2.75F);
        this.head = part("head", this.chest, 0.0F, -7.0F, 0.0F);
        part("nose", this.head, 0.0F, -4.3F, -4.0F);
        this.lid = part("lid", this.head, 0.0F, -4.0F, -4.04F);
        part("brow", this.head, 0.0F, -6.6F, -4.3F);
        this.mouth = part("mouth", this.head, 0.0F, -2.0F, -4.04F);
        this.jaw = part("jaw", this.head, 0.0F, -2.0F, 0.2F);
        this.helm = part("helm", this.head, 0.0F, 0.0F, 0.0F);
        part("hood", this.head, 0.0F, 0.0F, 0.0F);
        part("hoodR", this.head, 0.0F, 0.0F, 0.0F);
        part("hoodL", this.head, 0.0F, 0.0F, 0.0F);
        // The brim is pitched 0.35 once here, and nothing in this class changes that angle
        // afterwards.
        this.brim = part("brim", this.head, 0.0F, -8.7F, -5.1F);
        this.brim.rotateAngleX = 0.35F;
        part("bun", this.head, 0.0F, -4.6F, 4.3F);
        part("knot", this.head, 0.0F, -3.8F, 4.6F);
        this.lockR = part("lockR", this.head, -3.7F, -6.6F, -3.3F);
        this.lockL = part("lockL", this.head, 3.7F, -6.6F, -3.3F);
        // Braid: a chain of links hung from the back of the head.
        // Beard: two links, hung from the jaw on the dead look, else from the head.
        LegacyModelPart parent = this.head;
        // Looks 4, 5 and 7 set mane, which places the first braid link at y -5.5, z 4.4 instead of
        // -3.6, 4.5.
        boolean dead = look == 4;
        boolean mane = dead || look == 5 || look == 7;
        // Link 0 sits on the head. Each later link hangs at the previous link's first box height
        // less 0.3, or at 4 when that box is missing, so a 4-high link puts the next one 3.7 down.
        for (int i = 0; i < this.braid.length; i++) {
            this.braid[i] = part("braid" + i, parent, 0.0F,
                    i == 0 ? (mane ? -5.5F : -3.6F)
                    : (this.sheet.of("braid" + (i - 1)).isEmpty() ? 4.0F
                    : this.sheet.of("braid" + (i - 1)).get(0).h - 0.3F),
                    i == 0 ? (mane ? 4.4F : 4.5F) : 0.0F);
            parent = this.braid[i];
        }
        // On look 4 the beard hangs from the jaw, so opening the jaw carries the beard with it.
        // Link 1 sits at beard0's box height less 0.2, or at 2.8 when there is no box.
        parent = dead ? this.jaw : this.head;
        for (int i = 0; i < this.beard.length; i++) {
            this.beard[i] = part("beard" + i, parent, 0.0F,
                    i == 0 ? (dead ? 1.6F : -0.6F)
                    : (this.sheet.of("beard0").isEmpty() ? 2.8F
                    : this.sheet.of("beard0").get(0).h - 0.2F),
                    i == 0 ? (dead ? -2.9F : -3.4F) : 0.0F);
            parent = this.beard[i];
        }

        // Cloak: three links, collar to hem.
        parent = this.chest;
        // Every link after the first is spaced by cloak0's first box height less 0.2, so all cloak
        // links share one length. apply turns them from NorseBody's cloak angles.
        for (int i = 0; i < this.cloak.length; i++) {
            int len = this.sheet.of("cloak0").isEmpty() ? 6 : this.sheet.of("cloak0").get(0).h;
            this.cloak[i] = part("cloak" + i, parent, 0.0F,
                    i == 0 ? -7.2F : len - 0.2F, i == 0 ? 2.65F : 0.0F);
            parent = this.cloak[i];
        }

        // The right arm sits at -shoulder and its sheet names end in R. The left chain mirrors it
        // at +shoulder.
        this.rArm = part("upperR", this.chest, -shoulder, -6.0F, 0.0F);
        this.rFore = part("foreR", this.rArm, 0.0F, 4.5F, 0.0F);
        this.rHand = part("handR", this.rFore, 0.0F, 3.8F, 0.0F);
        this.rFingers = part("fingersR", this.rHand, 0.0F, 0.9F, -0.3F);
        // The thumb sits half - 0.2 toward the hand's side: 1.8 on broad looks and 1.3 on the
        // others. The left thumb uses the negated offset.
        this.rThumb = part("thumbR", this.rHand, half - 0.2F, 0.3F, -0.6F);
        this.sleeveR = part("sleeveR", this.rFore, 0.0F, 0.4F, 0.0F);
        this.lArm = part("upperL", this.chest, shoulder, -6.0F, 0.0F);
        this.lFore = part("foreL", this.lArm, 0.0F, 4.5F, 0.0F);
        this.lHand = part("handL", this.lFore, 0.0F, 3.8F, 0.0F);
        this.lFingers = part("fingersL", this.lHand, 0.0F, 0.9F, -0.3F);
        this.lThumb = part("thumbL", this.lHand, -(half - 0.2F), 0.3F, -0.6F);
        this.sleeveL = part("sleeveL", this.lFore, 0.0F, 0.4F, 0.0F);

        // The cape: four rows, each with a chain of four pleats per side.
        parent = this.chest;
        // Row 0 sits on the chest at y -7.1, z 2.5, and rows 1 to 3 chain 6.75 below the row
        // above. cloth() rescales that spacing by the growth of the row above's first right pleat.
        for (int i = 0; i < 4; i++) {
            this.rows[i] = parent = part("caperow" + i, parent, 0.0F,
                    i == 0 ? -7.1F : 6.75F, i == 0 ? 2.5F : 0.0F);
            // Side 0 builds the right pleats and side 1 the left ones. hinge restarts at the row
            // for each side, so the two chains are independent.
            for (int side = 0; side < 2; side++) {
                LegacyModelPart hinge = parent;
                for (int j = 0; j < 4; j++) {
                    // The first pleat sits on the row; each further one hangs
                    // from the outer edge of the one before it.
                    float edge = j == 0 ? 0.0F
                            : NorseBoxes.PLEAT_WIDTHS[j - 1] * (side == 0 ? -1.0F : 1.0F);
                    // Pleat j sits PLEAT_WIDTHS[j - 1] along x from pleat j - 1, on the negative
                    // side for the right chain. sheet() flags each pleat part as a sheet.
                    this.pleats[side][j][i] = hinge = sheet(part(
                            "cape" + (side == 0 ? "R" : "L") + j + "_" + i, hinge, edge, 0.0F, 0.0F));
                }
            }
        }
        // Drape link 0 hangs 3.4 below its forearm, and links 1 and 2 hang 6 below the link above.
        // cloth() rescales the later spacings by stretch each frame.
        for (int side = 0; side < 2; side++) {
            LegacyModelPart link = side == 0 ? this.rFore : this.lFore;
            for (int i = 0; i < 3; i++) {
                this.drapes[side][i] = link = sheet(part("drape" + i + (side == 0 ? "R" : "L"),
                        link, 0.0F, i == 0 ? 3.4F : 6.0F, 0.0F));
            }
        }
        // The sash, brooches, beads, nose, brow, hood pieces, bun and knot keep no field. They are
        // reached only through named and all, and they follow their parents.
        part("sash", this.root, 0.0F, 0.0F, 0.0F);
        // The flaps, eye and gut start at fixed offsets. hanging() sets their visibility and
        // angles each frame.
        this.flapR = part("flapR", this.rFore, -1.9F, 0.6F, 0.0F);
        this.flapL = part("flapL", this.lFore, 1.9F, 0.6F, 0.0F);
        this.eye = part("eye", this.head, 2.0F, -4.0F, -4.2F);
        this.gut = part("gut", this.abdomen, 0.6F, -1.2F, -2.3F);

        // apply shows at most one part of each axe pair and each trowel pair, chosen by the armed
        // state and by AXE.
        this.axeHand = part("axe", this.rHand, 0.0F, 1.1F, -0.2F);
        this.axeBelt = part("axe", this.root, -4.7F, 0.6F, 0.4F);
        this.trowelHand = part("trowel", this.rHand, 0.0F, 1.1F, -0.2F);
        this.trowelBelt = part("trowel", this.root, 4.7F, 0.2F, -0.8F);
        this.gem = part("gem", this.chest, 0.0F, -4.4F, -2.25F);
        this.collar = part("collar", this.chest, 0.0F, -6.4F, 4.7F);
        // The collar is pitched -0.18 once, and nothing in this class changes it later.
        this.collar.rotateAngleX = -0.18F;
        // The wings are tilted ±0.12 here and are not posed again.
        part("wingR", this.chest, -3.4F, -6.6F, -0.6F).rotateAngleZ = 0.12F;
        part("wingL", this.chest, 3.4F, -6.6F, -0.6F).rotateAngleZ = -0.12F;

        this.rLeg = part("thighR", this.root, -2.0F, 0.0F, 0.0F);
        this.rShin = part("shinR", this.rLeg, 0.0F, leggy ? 7.0F : 6.0F, 0.0F);
        this.rFoot = part("footR", this.rShin, 0.0F, leggy ? 6.0F : 5.0F, 0.0F);
        this.lLeg = part("thighL", this.root, 2.0F, 0.0F, 0.0F);
        this.lShin = part("shinL", this.lLeg, 0.0F, leggy ? 7.0F : 6.0F, 0.0F);
        this.lFoot = part("footL", this.lShin, 0.0F, leggy ? 6.0F : 5.0F, 0.0F);
    }

    // ----- parts -----

    private LegacyModelPart part(String name, LegacyModelPart parent, float x, float y, float z) {
        // VaultParts.part builds the part from the sheet and hangs it on parent. Only parts that
        // come back as Peel are tracked, in all by build order and in named by name.
        LegacyModelPart part = VaultParts.part(this, this.sheet, name, parent, x, y, z);
        if (part instanceof Peel) {
            this.all.add((Peel) part);
            // putIfAbsent keeps the first part of each name, so the belt copies of "axe" and
            // "trowel" are reachable only through all.
            this.named.putIfAbsent(name, (Peel) part);
        }
        return part;
    }

    /** Marks a part as a sheet. */
    private static LegacyModelPart sheet(LegacyModelPart part) {
        // Parts that are not Peel pass through unchanged. This method only sets the flag and never
        // clears it.
        if (part instanceof Peel) ((Peel) part).sheet = true;
        return part;
    }

    /** Peels each named part whose name the predicate accepts, and unpeels the rest. */
    void peel(Predicate<String> gone) {
        // Only the named map is walked, so a later part that shares a name keeps whatever peeled
        // value it had.
        for (Map.Entry<String, Peel> e : this.named.entrySet()) e.getValue().peeled = gone.test(e.getKey());
    }

    /** Unpeels every named part. */
    void unpeel() {
        // Like peel, this reaches only the first part of each name.
        for (Peel p : this.named.values()) p.peeled = false;
    }

    /** Runs f over every peelable part. */
    void each(Consumer<Peel> f) {
        // all is filled in build order, and every parent is built before its children.
        this.all.forEach(f);
    }

    /** Resets every peelable part to plain. */
    void plain() {
        // Unlike unpeel, this also reaches parts after the first of a name.
        this.all.forEach(Peel::plain);
    }

    Peel named(String name) {
        // Returns null for a name that has no Peel part, because HashMap.get does.
        return this.named.get(name);
    }

    // ----- animation -----

    @Override
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
        // Stored for the next setRotationAngles call. A render that skips this call reuses the
        // previous frame's value.
        this.partial = partialTicks;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
        // Angles are set just before drawing. The whole tree is drawn through the root, because
        // every other part hangs from it by some chain.
        this.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        this.root.render(scale);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float age, float netHeadYaw,
                                  float headPitch, float scale, Entity entity) {
        // An entity that is not both a Figure and a LivingEntity leaves every part at its last
        // angles.
        if (!(entity instanceof NorseBody.Figure) || !(entity instanceof LivingEntity)) return;
        NorseBody.Figure f = (NorseBody.Figure) entity;
        NorseBody b = f.body();
        LivingEntity body = (LivingEntity)entity;
        NorsePose state = f.pose();
        // This m_19879_ value seeds idle phases, head sides, blinks and the pseudo-random jerks,
        // so each entity moves out of step with the others.
        int seed = entity.m_19879_();
        // Ticks since the current state began.
        float t = b.stateTicks + this.partial;

        // Zeroing first makes any slot a pose leaves unset read 0. That includes LOOK and WALK, so
        // such poses get no head tracking and no walk cycle.
        Arrays.fill(this.pose, 0.0F);
        animate(this.look, state, t, age, this.pose, seed);

        // Ease from the previous pose into the new one.
        float blend = VaultParts.smooth(t / blendTicks(state, b.previous));
        if (blend < 1.0F) {
            // While blend is below 1, every slot mixes from poseFrom toward the new frame. At 1 or
            // above, the new frame stands as it is.
            for (int i = 0; i < N; i++) {
                this.pose[i] = b.poseFrom[i] + (this.pose[i] - b.poseFrom[i]) * blend;
            }
        }
        // Remember this frame as the start of the next blend.
        System.arraycopy(this.pose, 0, b.poseLast, 0, N);

        // poseLast is written before this copy. As a result, walking, talking, twitches, the
        // shudder, morph, the flinch, head look and blinks never enter the frame the next blend
        // starts from; only p carries them.
        float[] p = this.pose.clone();
        // A portrait zeroes root motion, knees, thigh pitch and spine pitch. It passes head pitch
        // through Mth.m_14036_ with ±0.25, and head yaw with ±0.35, then halves the yaw and adds
        // 0.2. The flag is static, so it affects every instance until it is reset.
        if (portraitPose) {
            p[LIFT] = p[TWIST] = p[TILT] = p[LEAN] = p[DROP] = 0.0F;
            p[L_KNEE] = p[R_KNEE] = p[LL_X] = p[RL_X] = 0.0F;
            p[HEAD_X] = Mth.m_14036_(p[HEAD_X], -0.25F, 0.25F);
            p[HEAD_Y] = Mth.m_14036_(p[HEAD_Y], -0.35F, 0.35F) * 0.5F + 0.2F;
            p[CHEST_X] = p[WAIST_X] = 0.0F;
        }

        // WALK gates the cycle per pose. limbSwingAmount 0.5 with WALK 1 gives gait 0.5, which is
        // passed on as min(1, 0.7) = 0.7. Look 10's idle WALK 0.15 gives 0.075 and then 0.105.
        // Kneeling and hovering poses leave WALK at 0, so gait stays 0.
        float gait = limbSwingAmount * p[WALK];
        if (gait > 0.01F) {
            walk(p, limbSwing, Math.min(1.0F, gait * 1.4F), this.look);
        }

        // Only living looks talk, and never while state.lying(). The amount comes from
        // SpeakerPanel, keyed by this entity's seed.
        float talk = this.living && !state.lying() ? SpeakerPanel.INSTANCE.speaking(seed) : 0.0F;
        if (talk > 0.0F) talking(p, age, talk, this.look, state);

        // Rot twitches: 0 jerks the head, 1 the right forearm, 2 turns the head.
        int rot = this.look == 9 && entity instanceof EntityNorse ? ((EntityNorse)entity).rot() : 0;
        // rot stays 0 except for look 9 on an EntityNorse, which keeps the twitch block below off
        // for every other look.
        float twitch = 0.0F;
        int joint = 0;
        // Twitches need rot stage 5 or higher, and stay off during TEAR and in portraits. joint
        // picks which joint moves.
        if (rot >= 5 && state != NorsePose.TEAR && !portraitPose) {
            twitch = Rot.twitch(age, seed, rot);
            joint = Rot.which(age, seed, rot);
            if (joint == 0) {
                // Seed parity picks the side of the head roll: even seeds roll one way, and odd
                // seeds, negative ones included, roll the other.
                p[HEAD_Z] += 1.05F * twitch * (seed % 2 == 0 ? 1.0F : -1.0F);
                p[HEAD_X] += 0.20F * twitch;
            } else if (joint == 2) {
                p[HEAD_Y] += 1.60F * twitch;
                // HEAD_LIMIT 1 makes apply pass this wider yaw straight to the head, skipping the
                // Mth.m_14036_ call.
                p[HEAD_LIMIT] = 1.0F;
            }
        }

        // A shudder for 34 ticks after thrilledAt.
        if (entity instanceof EntityNorse && !portraitPose) {
            // shudder is the number of ticks left in the 34-tick window. For example, thrilledAt
            // 100, f_19797_ 110 and partial 0.5 give 23.5, so k is about 0.69.
            float shudder = ((EntityNorse)entity).thrilledAt - body.f_19797_ + 34.0F - this.partial;
            if (shudder > 0.0F) {
                float k = shudder / 34.0F; // 1 at the start, 0 at the end
                // bump peaks when (1 - k) * 3 reaches 1, which is at k = 2/3, about 11 ticks in.
                // After that it equals k and fades linearly. At k = 0.9 it is sin(0.3 * pi/2) *
                // 0.9, about 0.41.
                float bump = (float)Math.sin(Math.min(1.0F, (1.0F - k) * 3.0F)
                        * Math.PI / 2.0D) * k; // quick to rise, slow to fade
                p[CHEST_X] += Mth.m_14031_(age * 3.1F) * 0.06F * k - 0.12F * bump;
                p[HEAD_X] -= 0.40F * bump;
                p[HEAD_Z] += Mth.m_14031_(age * 2.3F) * 0.05F * k;
                p[RA_Z] += 0.10F * bump;
                p[LA_Z] -= 0.10F * bump;
                // max keeps any stronger curl or jaw the pose already had. The lids shut only
                // while bump is above 0.3.
                p[R_CURL] = Math.max(p[R_CURL], 0.8F * bump);
                p[L_CURL] = Math.max(p[L_CURL], 0.8F * bump);
                p[JAW] = Math.max(p[JAW], 0.35F * bump);
                if (bump > 0.3F) p[LIDS] = 1.0F;
            }
        }

        // morphTicks is read only for an EntityNorse outside portraits. The value -1 means no
        // morph.
        float morph = entity instanceof EntityNorse && !portraitPose
                ? ((EntityNorse)entity).morphTicks(this.partial) : -1.0F;
        if (morph >= 0.0F) morph(p, morph, age, seed);

        // Flinch while hurt.
        float hurt = body.f_20916_ > 0 ? (body.f_20916_ - this.partial) / 10.0F : 0.0F;
        // f_20916_ counts down. A value of 10 with partial 0.5 gives 0.95, and the flinch is
        // skipped while the state is lying.
        if (hurt > 0.0F && !state.lying()) {
            // Squaring makes the tail fade faster: at 5 left, 0.45 becomes about 0.2.
            hurt *= hurt;
            p[CHEST_X] -= 0.22F * hurt;
            p[HEAD_X] -= 0.35F * hurt;
            p[DROP] += 0.5F * hurt;
        }

        // The head follows the look direction, weighted by LOOK.
        if (!state.lying() && !portraitPose) {
            // 0.017453292 converts degrees to radians. LOOK 0.3 turns the head 30% of the way
            // toward netHeadYaw and headPitch.
            p[HEAD_Y] += netHeadYaw * 0.017453292F * p[LOOK];
            p[HEAD_X] += headPitch * 0.017453292F * p[LOOK];
        }

        // Blinking.
        if (this.living && p[LIDS] < 0.5F) {
            // Each entity blinks once every 83 ticks, for 2.4 ticks. On a separate 211-tick cycle
            // it blinks twice, at 0-2.2 and at 6-8.2. The seed multipliers offset these cycles per
            // entity.
            float cycle = (age + seed * 37) % 83.0F;
            float second = (age + seed * 17) % 211.0F;
            if (cycle < 2.4F || second < 2.2F || (second > 6.0F && second < 8.2F)) {
                p[LIDS] = 1.0F;
            }
        }

        // apply must run before the writes below, because those writes replace angles that apply
        // has just set.
        this.apply(p, b, entity, age, talk);
        // This is set on the part rather than the frame, because apply keeps forearm pitch at or
        // below 0 and this twitch angle is positive.
        if (twitch > 0.0F && joint == 1) this.rFore.rotateAngleX = 1.10F * twitch;
        // Morph bends elbows and knees past what apply allows.
        if (morph >= 0.0F) {
            // The positive forearm amounts and negative shin amounts are exactly the directions
            // apply cuts off. Morph.snap channels 0, 1 and 3 drive them.
            this.rFore.rotateAngleX += 1.50F * Morph.snap(0, morph);
            this.lFore.rotateAngleX += 1.50F * Morph.snap(1, morph);
            float knees = Morph.snap(3, morph);
            this.rShin.rotateAngleX -= 1.10F * knees;
            this.lShin.rotateAngleX -= 0.80F * knees;
        }
        // hanging runs last because it counters the final angles of the root, abdomen, chest,
        // head, arms and forearms.
        hanging(rot, age);
    }

    /** Rot parts of look 9: flaps, a hanging eye, gut and a dropped jaw, shown by rot stage. */
    private void hanging(int rot, float age) {
        // Only look 9 shows the flaps (rot 5 and up), the eye (6 and up) and the gut (7 and up).
        // On other looks all three stay hidden, and the jaw's visibility is left alone.
        boolean her = this.look == 9;
        this.flapR.showModel = this.flapL.showModel = her && rot >= 5;
        this.eye.showModel = her && rot >= 6;
        this.gut.showModel = her && rot >= 7;
        if (her) {
            // On look 9 the jaw is hidden below rot 7. From rot 7 its pitch is raised to the
            // 0.7-based hang value whenever apply's JAW angle is smaller, and it rolls 0.28.
            this.jaw.showModel = rot >= 7;
            if (rot >= 7) {
                this.jaw.rotateAngleX = Math.max(this.jaw.rotateAngleX,
                        0.7F + Mth.m_14031_(age * 0.09F) * 0.08F);
                this.jaw.rotateAngleZ = 0.28F;
            }
        }
        // The eye and gut hang plumb against the body's tilt, and sway.
        float body = this.root.rotateAngleX + this.abdomen.rotateAngleX;
        // body sums the pelvis and abdomen pitch. Negating the pitch of every ancestor keeps the
        // eye's own pitch near unrotated however the figure leans, before the sway is added.
        this.eye.rotateAngleX = -(body + this.chest.rotateAngleX + this.head.rotateAngleX)
                + Mth.m_14031_(age * 0.15F) * 0.25F;
        // The roll sum leaves out the abdomen, because apply never sets its z angle.
        this.eye.rotateAngleZ = -(this.root.rotateAngleZ + this.chest.rotateAngleZ
                + this.head.rotateAngleZ) + Mth.m_14031_(age * 0.11F + 1.0F) * 0.2F;
        // The gut hangs on the abdomen, so only the root and abdomen pitch are countered.
        this.gut.rotateAngleX = -body + Mth.m_14031_(age * 0.07F) * 0.12F;
        this.gut.rotateAngleZ = -this.root.rotateAngleZ
                + Mth.m_14031_(age * 0.05F + 2.0F) * 0.1F;
        // The flaps hang plumb from the forearms.
        this.flapR.rotateAngleX = -(body + this.chest.rotateAngleX + this.rArm.rotateAngleX
                + this.rFore.rotateAngleX) + Mth.m_14031_(age * 0.13F) * 0.15F;
        // Flap roll counters only the upper arm's z angle, while flap pitch counters the whole
        // chain down to the forearm.
        this.flapR.rotateAngleZ = -this.rArm.rotateAngleZ;
        this.flapL.rotateAngleX = -(body + this.chest.rotateAngleX + this.lArm.rotateAngleX
                + this.lFore.rotateAngleX) + Mth.m_14031_(age * 0.13F + 2.0F) * 0.15F;
        this.flapL.rotateAngleZ = -this.lArm.rotateAngleZ;
    }

    /** Sets the parts from a pose frame. */
    private void apply(float[] p, NorseBody b, Entity entity, float age, float talk) {
        // DROP moves the pelvis down from hips. Dead's 10.2 with hips 12 puts it at 22.2, and look
        // 10's idle -2.2 raises it.
        this.root.rotationPointY = this.hips + p[DROP];
        this.root.rotationPointZ = p[LIFT];
        this.root.rotateAngleX = p[LEAN];
        this.root.rotateAngleY = p[TWIST];
        this.root.rotateAngleZ = p[TILT];
        this.abdomen.rotateAngleX = p[WAIST_X];
        this.abdomen.rotateAngleY = p[WAIST_Y];
        this.chest.rotateAngleX = p[CHEST_X];
        this.chest.rotateAngleY = p[CHEST_Y];
        this.chest.rotateAngleZ = p[CHEST_Z];
        // Head pitch passes through Mth.m_14036_ with -1.4 and 1.0. Yaw goes through it with
        // ±1.25, unless HEAD_LIMIT is above 0.5.
        this.head.rotateAngleX = Mth.m_14036_(p[HEAD_X], -1.4F, 1.0F);
        this.head.rotateAngleY = p[HEAD_LIMIT] > 0.5F ? p[HEAD_Y] : Mth.m_14036_(p[HEAD_Y], -1.25F, 1.25F);
        this.head.rotateAngleZ = p[HEAD_Z];
        this.rArm.rotateAngleX = p[RA_X];
        this.rArm.rotateAngleY = p[RA_Y];
        this.rArm.rotateAngleZ = p[RA_Z];
        // Forearms take only values at or below 0, so a positive R_ELBOW or L_ELBOW ends up as 0.
        this.rFore.rotateAngleX = Math.min(0.0F, p[R_ELBOW]);
        this.lArm.rotateAngleX = p[LA_X];
        this.lArm.rotateAngleY = p[LA_Y];
        this.lArm.rotateAngleZ = p[LA_Z];
        this.lFore.rotateAngleX = Math.min(0.0F, p[L_ELBOW]);
        // Hands start at a yaw of ∓1.25 and twist from there. An R_TWIST of 1.25 brings the right
        // hand to 0.
        this.rHand.rotateAngleY = -1.25F + p[R_TWIST];
        this.rHand.rotateAngleX = p[R_WRIST];
        this.lHand.rotateAngleY = 1.25F + p[L_TWIST];
        this.lHand.rotateAngleX = p[L_WRIST];
        // Fingers bend 1.5 times the curbed curl and thumbs 0.9 times. Thumb roll starts at ±0.35,
        // and THUMB is subtracted on the right and added on the left, so the two thumbs move as
        // mirror images.
        this.rFingers.rotateAngleX = -VaultParts.clamp(p[R_CURL]) * 1.5F;
        this.lFingers.rotateAngleX = -VaultParts.clamp(p[L_CURL]) * 1.5F;
        this.rThumb.rotateAngleX = -VaultParts.clamp(p[R_CURL]) * 0.9F;
        this.rThumb.rotateAngleZ = 0.35F - p[R_THUMB];
        this.lThumb.rotateAngleX = -VaultParts.clamp(p[L_CURL]) * 0.9F;
        this.lThumb.rotateAngleZ = -0.35F + p[L_THUMB];

        // Legs. Knees bend only one way; feet stay level unless lying.
        this.rLeg.rotateAngleX = p[RL_X];
        this.rLeg.rotateAngleY = p[RL_Y];
        this.rLeg.rotateAngleZ = p[RL_Z];
        // Shins take only values at or above 0.
        this.rShin.rotateAngleX = Math.max(0.0F, p[R_KNEE]);
        this.lLeg.rotateAngleX = p[LL_X];
        this.lLeg.rotateAngleY = p[LL_Y];
        this.lLeg.rotateAngleZ = p[LL_Z];
        this.lShin.rotateAngleX = Math.max(0.0F, p[L_KNEE]);
        // The foot counters the summed pitch of pelvis, thigh and shin. LEAN 0.2, RL_X 0 and
        // R_KNEE 0.22 give -0.42 before R_FOOT is added. When LEAN is below -1, as with dead's
        // -pi/2, the counter is multiplied by 0 and only R_FOOT remains.
        this.rFoot.rotateAngleX = -(p[LEAN] + p[RL_X] + Math.max(0.0F, p[R_KNEE]))
                * (p[LEAN] < -1.0F ? 0.0F : 1.0F) + p[R_FOOT];
        this.lFoot.rotateAngleX = -(p[LEAN] + p[LL_X] + Math.max(0.0F, p[L_KNEE]))
                * (p[LEAN] < -1.0F ? 0.0F : 1.0F) + p[L_FOOT];

        // Carried tools.
        boolean draugr = entity instanceof EntityDraugr;
        // armed comes from EntityNorse or EntityDraugr. Any other entity counts as unarmed.
        boolean armed = (entity instanceof EntityNorse)
                ? ((EntityNorse)entity).isArmed() : (draugr && ((EntityDraugr)entity).isArmed());
        // Look 3 always has an axe, and a draugr has one only while armed. The axe is in hand when
        // armed or when the pose sets AXE above 0.5, as guard, hunt and draw after 8 ticks do.
        // Look 3 otherwise wears it on the belt.
        boolean hasAxe = this.look == 3 || (draugr && armed);
        this.axeHand.showModel = hasAxe && (armed || p[AXE] > 0.5F);
        this.axeBelt.showModel = this.look == 3 && !this.axeHand.showModel;
        // Hand tools share a fixed grip angle and belt tools get fixed tilts. These angles are
        // written every frame, even while the parts are hidden.
        this.axeHand.rotateAngleX = 1.5707964F;
        this.axeHand.rotateAngleY = 1.25F;
        this.axeHand.rotateAngleZ = PI;
        this.axeBelt.rotateAngleX = 2.9915926F;
        this.axeBelt.rotateAngleZ = 0.1F;
        // Look 5 carries the trowel in hand when armed and on the belt otherwise. The gem also
        // needs an EntityNorse whose isShining returns true.
        boolean gardener = this.look == 5;
        this.trowelHand.showModel = gardener && armed;
        this.trowelBelt.showModel = gardener && !armed;
        this.trowelHand.rotateAngleX = 1.5707964F;
        this.trowelHand.rotateAngleY = 1.25F;
        this.trowelHand.rotateAngleZ = PI;
        this.trowelBelt.rotateAngleX = 2.8415928F;
        this.trowelBelt.rotateAngleZ = -0.2F;
        this.gem.showModel = gardener && entity instanceof EntityNorse && ((EntityNorse)entity).isShining();
        // Only a draugr can lose the helm. Every other entity shows it.
        this.helm.showModel = !draugr || ((EntityDraugr)entity).isHelmed();

        // Face.
        this.jaw.rotateAngleX = VaultParts.clamp(p[JAW]) * 0.55F;
        // JAW's curbed value opens the jaw at 0.55 times, and on look 9 hanging may raise it
        // further.
        this.lid.showModel = p[LIDS] > 0.5F;
        // The mouth shows in two cases: while talk exceeds 0.05 and the nested m_14031_ term is
        // above -0.2, or when a living look has JAW above 0.3. && binds before ||, which gives
        // this grouping.
        this.mouth.showModel = talk > 0.05F && Mth.m_14031_(age * 1.9F + Mth.m_14031_(age * 0.7F) * 2.0F) > -0.2F
                || p[JAW] > 0.3F && this.living;

        // Cloth.
        boolean lying = p[LEAN] < -1.0F;
        // lying follows the pose frame, not NorsePose: any LEAN below -1 counts, as with the dead,
        // lie and fallen frames. Each prev/current pair is mixed by partial, so prev 0.1, current
        // 0.3 and partial 0.5 give 0.2.
        float stride = b.prevSkirt + (b.skirt - b.prevSkirt) * this.partial;
        float hemLag = b.prevHem + (b.hem - b.prevHem) * this.partial;
        float sway = b.prevSway + (b.sway - b.prevSway) * this.partial;
        // Skirt panels: 0-1 front, 2-3 back, 4-5 sides.
        float[] legX = {p[RL_X], p[LL_X], p[RL_X], p[LL_X], p[RL_X], p[LL_X]};
        float[] legZ = {p[RL_Z], p[LL_Z], p[RL_Z], p[LL_Z], p[RL_Z], p[LL_Z]};
        for (int i = 0; i < 6; i++) {
            // Panels 0, 2 and 4 follow the right thigh, and panels 1, 3 and 5 the left, through
            // legX and legZ.
            boolean front = i < 2, back = i >= 2 && i < 4;
            // A lying frame zeroes both halves of every panel and skips the stride and lag terms.
            if (lying) {
                this.upper[i].rotateAngleZ = this.upper[i].rotateAngleX = 0.0F;
                this.lower[i].rotateAngleZ = this.lower[i].rotateAngleX = 0.0F;
                continue;
            }
            float out;
            // Front panels follow negative thigh pitch at 0.92 and positive pitch at -0.10, so
            // RL_X -0.6 gives -0.552. Back panels take positive pitch at 0.85 plus stride, so 0.4
            // with stride 0.05 gives 0.39. Side panels take 0.35 or 0.30 of the pitch plus 40% of
            // stride.
            if (front) out = Math.min(0.0F, legX[i]) * 0.92F - Math.max(0.0F, legX[i]) * 0.10F;
            else if (back) out = Math.max(0.0F, legX[i]) * 0.85F + stride
                    - Math.min(0.0F, legX[i]) * 0.12F;
            else out = (legX[i] < 0.0F ? legX[i] * 0.35F : legX[i] * 0.30F) + stride * 0.40F;
            // Subtracting LEAN cancels the pelvis pitch, so out becomes the panel's angle relative
            // to the unrotated body.
            this.upper[i].rotateAngleX = out - p[LEAN];
            // Side panels 4 and 5 open only with one sign of their thigh's roll each, and with the
            // opposite sign of sway at 40%. Front and back panels get no spread.
            float spread = i == 4 ? Math.max(0.0F, legZ[i]) + Math.max(0.0F, -sway) * 0.4F
                    : i == 5 ? Math.min(0.0F, legZ[i]) + Math.min(0.0F, -sway) * 0.4F : 0.0F;
            // Roll is ±0.05 plus spread for the side panels, and ±0.03 by index parity plus 20% of
            // sway for the front and back panels.
            this.upper[i].rotateAngleZ = i == 4
                    ? 0.05F + spread : i == 5
                    ? -0.05F + spread : (i % 2 == 0 ? 0.03F : -0.03F) + sway * 0.2F;
            // The lower half hangs back toward plumb, lagging behind the step.
            float plumb = -(out - p[LEAN]) - p[LEAN];
            // plumb works out to -out, which undoes the upper half's angle, and using 0.88 of it
            // leaves a slight fold. Front panels 0 and 1 take 40% of hemLag, while back and side
            // panels take all of it.
            float lag = (!back && i < 4 ? hemLag * 0.4F : hemLag)
                    + Mth.m_14031_(age * 0.07F + i * 1.3F) * 0.012F;
            this.lower[i].rotateAngleX = plumb * 0.88F + lag
                    + (front ? -0.04F : back ? 0.04F : 0.0F);
            this.lower[i].rotateAngleZ = i == 4 ? 0.06F
                    : i == 5 ? -0.06F : 0.0F;
        }
        // The apron follows only the more negative thigh pitch, at 0.85, and cancels LEAN. apron2
        // cancels its parent's angle and LEAN again, then adds 30% of hemLag.
        this.apron.rotateAngleX = lying ? 0.0F
                : Math.min(0.0F, Math.min(p[RL_X], p[LL_X])) * 0.85F - p[LEAN] - 0.02F;
        this.apron2.rotateAngleX = lying ? 0.0F : -this.apron.rotateAngleX - p[LEAN] + hemLag * 0.3F;
        // prev carries the previous link's absolute angle, so each link receives only the
        // difference from the link above.
        float prev = 0.0F;
        // kneel is the size of the more negative thigh pitch. Kneel's RL_X of -1.42 gives 1.42,
        // which adds about 0.50 to cloak[0].
        float kneel = Math.max(0.0F, -Math.min(p[RL_X], p[LL_X]));
        for (int i = 0; i < this.cloak.length; i++) {
            // As an example, cloak angles 0.2, 0.3 and 0.35 become link rotations 0.2, 0.1 and
            // 0.05.
            float angle = b.prevCloak[i] + (b.cloak[i] - b.prevCloak[i]) * this.partial;
            this.cloak[i].rotateAngleX = angle - prev;
            this.cloak[i].rotateAngleZ = i == 0 ? sway * 0.5F : 0.0F;
            prev = angle;
        }
        // cloak[0] hangs on the chest, so the pelvis, waist and chest pitch is taken off it. A
        // lying frame zeroes only the first link, and the other links keep their difference
        // angles.
        if (!lying) {
            this.cloak[0].rotateAngleX -= p[LEAN] + p[WAIST_X] + p[CHEST_X];
            this.cloak[0].rotateAngleX += Math.max(0.0F, Math.max(p[RL_X], p[LL_X])) * 0.3F
                    + kneel * 0.35F;
        } else this.cloak[0].rotateAngleX = 0.0F;

        // Hair and beard.
        float headTilt = lying ? 0.0F : p[LEAN] + p[WAIST_X] + p[CHEST_X] + this.head.rotateAngleX;
        // headTilt is the head's summed pitch from the pelvis up, and 0 while lying. The hair
        // subtracts it so the locks and braid hang regardless of the head's pitch.
        float turn = b.prevTurn + (b.turn - b.prevTurn) * this.partial;
        this.lockR.rotateAngleX = -headTilt * 0.9F;
        // Each lock swings for only one sign of sway - turn: the right lock for positive values
        // and the left for negative ones. Both cancel the head's roll.
        this.lockR.rotateAngleZ = 0.06F + Math.max(0.0F, sway - turn) * 0.6F
                - this.head.rotateAngleZ;
        this.lockL.rotateAngleX = -headTilt * 0.9F;
        this.lockL.rotateAngleZ = -0.06F + Math.min(0.0F, sway - turn) * 0.6F
                - this.head.rotateAngleZ;
        prev = 0.0F;
        for (int i = 0; i < this.braid.length; i++) {
            float angle = b.prevBraid[i] + (b.braid[i] - b.prevBraid[i]) * this.partial;
            // Braid link 0 cancels head pitch and adds 0.12. Later links take only the differences
            // between NorseBody's braid angles.
            this.braid[i].rotateAngleX = angle - prev + (i == 0 ? 0.12F - headTilt : 0.0F);
            this.braid[i].rotateAngleZ = i == 0 ? sway * 0.4F - this.head.rotateAngleZ : 0.0F;
            prev = angle;
        }
        prev = 0.0F;
        for (int i = 0; i < this.beard.length; i++) {
            float angle = b.prevBeard[i] + (b.beard[i] - b.prevBeard[i]) * this.partial;
            // Only beard link 0 cancels head pitch, and only by 35%. Every link adds a small
            // wobble scaled by talk.
            this.beard[i].rotateAngleX = angle - prev + (i == 0
                    ? (-headTilt) * 0.35F - this.jaw.rotateAngleX * (draugr ? 0.0F : 0.0F) : 0.0F)
                    + talk * 0.03F * Mth.m_14031_(age * 1.9F);
            prev = angle;
        }
        float sleeve = b.prevSleeve + (b.sleeve - b.prevSleeve) * this.partial;
        // up is the chest's summed pitch from the pelvis. Each sleeve counters 85% of up plus the
        // arm and forearm pitch, then adds NorseBody's sleeve swing.
        float up = lying ? 0.0F : p[LEAN] + p[WAIST_X] + p[CHEST_X];
        this.sleeveR.rotateAngleX = -(up + p[RA_X] + Math.min(0.0F, p[R_ELBOW])) * 0.85F + sleeve;
        this.sleeveR.rotateAngleZ = -p[RA_Z] * 0.8F + 0.05F;
        this.sleeveL.rotateAngleX = -(up + p[LA_X] + Math.min(0.0F, p[L_ELBOW])) * 0.85F + sleeve;
        this.sleeveL.rotateAngleZ = -p[LA_Z] * 0.8F - 0.05F;

        // cloth receives the interpolated sleeve value as its swing argument, for the top drapes.
        this.cloth(p, b, age, lying, up, sleeve, sway);
    }

    /** Cape rows and pleats, and the arm drapes. */
    private void cloth(float[] p, NorseBody b, float age, boolean lying, float up, float swing, float sway) {
        // push is 30% of the larger positive thigh pitch. It reduces row 0's counter-pitch.
        float push = Math.max(0.0F, Math.max(p[RL_X], p[LL_X])) * 0.3F;
        float prev = 0.0F;
        for (int i = 0; i < 4; i++) {
            LegacyModelPart r = this.rows[i];
            // Row i hangs 6.75 below row i - 1, scaled by the grow of that row's first right
            // pleat, or by 1 when that pleat is not a Peel.
            if (i > 0) r.rotationPointY = 6.75F * grow(this.pleats[0][0][i - 1]);
            for (int side = 0; side < 2; side++) {
                float turned = 0.0F;
                for (int j = 0; j < 4; j++) {
                    // PLEAT_TURNS holds absolute yaws, and each pleat gets only its step from the
                    // pleat before. Side 1 mirrors the sign, and a lying frame zeroes every turn.
                    float turn = lying ? 0.0F : NorseBoxes.PLEAT_TURNS[j] * (side == 0 ? 1.0F : -1.0F);
                    this.pleats[side][j][i].rotateAngleY = turn - turned;
                    turned = turn;
                }
            }
            // Lying rows take no pitch or roll from the cloak.
            if (lying) {
                r.rotateAngleZ = r.rotateAngleX = 0.0F;
                continue;
            }
            // Rows 2 and 3 both read cloak link 2, while rows 0 and 1 read links 0 and 1.
            int j = Math.min(i, 2);
            float angle = b.prevCloak[j] + (b.cloak[j] - b.prevCloak[j]) * this.partial;
            // The first ripple term scales with the row index, from 0 on row 0 to 0.045 times its
            // wave on row 3, so lower rows ripple more.
            float ripple = Mth.m_14031_(age * 0.085F + i * 1.15F) * 0.015F * i
                    + Mth.m_14031_(age * 0.047F) * 0.02F;
            // Row angles are absolute (cloak angle plus ripple plus 0.17). Subtracting prev makes
            // them relative to the parent, and row 0 also cancels up less push.
            float a = angle + ripple + 0.17F;
            r.rotateAngleX = a - prev - (i == 0 ? up - push : 0.0F);
            prev = a;
            r.rotateAngleZ = i == 0 ? sway * 0.4F : 0.0F;
        }

        // Drapes stretch with how far the wrist hangs below the shoulder.
        float shoulder = this.root.rotationPointY - 13.0F;
        // With hips 12 and DROP 0 the shoulder value is -1, and lowering the pelvis shifts it by
        // the same amount. roll adds pelvis tilt and chest roll to the arm's z angle, so the top
        // drape counters all three.
        float roll = p[TILT] + p[CHEST_Z];
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            float x = right ? p[RA_X] : p[LA_X];
            float z = right ? p[RA_Z] : p[LA_Z];
            float elbow = (right ? this.rFore : this.lFore).rotateAngleX;
            LegacyModelPart top = this.drapes[side][0];
            // The top drape cancels the summed pitch of chest, arm and forearm, adds 60% of the
            // sleeve swing, and turns by the arm's yaw offset by 0.75.
            top.rotateAngleX = -(up + x + elbow) + swing * 0.6F;
            top.rotateAngleY = -(right ? (p[RA_Y] - 0.75F) : (p[LA_Y] + 0.75F));
            top.rotateAngleZ = -(z + roll);
            // Wrist height from the upper arm (4.5) and forearm (3.4) lengths.
            float c = Mth.m_14089_(z + roll);
            float wrist = shoulder + 4.5F * Mth.m_14089_(x + up) * c
                    + 3.4F * Mth.m_14089_(x + up + elbow) * c;
            // A larger wrist value gives less stretch: 5.4 gives exactly 1.0, and anything above
            // 21.24 hits the 0.12 floor.
            float stretch = Math.max(0.12F, (23.4F - wrist) / 18.0F);
            for (int i = 0; i < 3; i++) {
                LegacyModelPart d = this.drapes[side][i];
                // stretch goes into every drape's sy when the drape is a Peel. Link 0 keeps its
                // build offset, and later links move to 6 * stretch * grow of the link above.
                if (d instanceof Peel) ((Peel)d).sy = stretch;
                if (i > 0) {
                    // t is offset by link and side so the lower drapes roll out of step, and the
                    // left drapes mirror the sign.
                    float t = age * 0.075F + i * 1.3F + side * 2.4F;
                    d.rotationPointY = 6.0F * stretch * grow(this.drapes[side][i - 1]);
                    d.rotateAngleX = 0.0F;
                    d.rotateAngleZ = (Mth.m_14031_(t * 0.8F + 1.0F) * 0.04F + 0.03F)
                            * (right ? 1.0F : -1.0F);
                }
            }
        }
    }

    /** A part's growth, or 1 if it is not peelable. */
    private static float grow(LegacyModelPart part) {
        // This lets spacing math treat parts that are not Peel as unscaled.
        return part instanceof Peel ? ((Peel)part).grow : 1.0F;
    }

    /** Ticks to blend into a pose from the previous one. */
    private static float blendTicks(NorsePose to, NorsePose from) {
        // The checks run in order. FALLEN wins first with 5 ticks, and leaving a lying pose for
        // anything other than RISE or DEAD takes 30.
        if (to == NorsePose.FALLEN) return 5.0F;
        if (from.lying() && to != NorsePose.RISE && to != NorsePose.DEAD) return 30.0F;
        // DEAD after LIE takes 26. This check is reached because the check above leaves DEAD out.
        if (to == NorsePose.DEAD && from == NorsePose.LIE) return 26.0F;
        // Any other move into a lying pose takes 20.
        if (to.lying()) return 20.0F;
        switch (to) {
            // SWING and CLAW use 3 ticks, no longer than their own 3- and 6-tick wind-ups.
            case SWING: case CLAW:
                return 3.0F;
            case RISE:
                return 1.0F; // rise blends itself
            case KNEEL: case HOLD: case TOUCH: case GROUND: case TEND: case PRESS:
                return 24.0F;
            case SKY: case FIST: case CUP: case RAISE:
                return 26.0F;
            case NOD:
                return 6.0F;
            // States that pass the checks above and are not listed use 12.
            default:
                return 12.0F;
        }
    }

    // ----- poses -----

    static void animate(int look, NorsePose state, float t, float age, float[] p, int seed) {
        // Each state writes values over the zeroed frame, and states with no case leave it all
        // zero. t is the number of ticks in the state, and age is the ageInTicks given to render,
        // which drives the looping rhythms.
        switch (state) {
            case SWING: swing(p, t, age); break;
            case CLAW: claw(p, t, age, seed); break;
            case RISE: rise(p, t, age, seed); break;
            case KNEEL: kneel(p, look, age); break;
            case HOLD: hold(p, look, age); break;
            case TOUCH: touch(p, look, age); break;
            case GROUND: ground(p, look, t, age); break;
            case TEND: tend(p, look, age, seed); break;
            case PRESS: press(p, look, t, age); break;
            case SKY: sky(p, look, t, age); break;
            case FIST: fist(p, look, t, age); break;
            case CUP: cup(p, look, t, age); break;
            case RAISE: raise(p, look, t, age); break;
            case NOD: nod(p, look, t, age, seed); break;
            case STAND: stand(p, look, age, seed); break;
            case MOURN: mourn(p, look, age); break;
            case CLOSE: close(p, look, t, age); break;
            case LIE: lie(p, t, age); break;
            case DEAD: dead(p, seed); break;
            case PALM: palm(p, look, t, age); break;
            case POINT: point(p, look, t, age, seed); break;
            case DRAW: draw(p, t, age); break;
            case FIGHT: guard(p, age); break;
            case HUNT: hunt(p, age, seed); break;
            case FALLEN: fallen(p, t, seed); break;
            case SLEEP: sleep(p, age, seed); break;
            case STIR: stir(p, t, age, seed); break;
            case LECTURE: lecture(p, look, age, seed); break;
            case REACH: reach(p, look, t, age, seed); break;
            case RECOIL: recoil(p, look, t, age, seed); break;
            case PLEAD: plead(p, look, t, age, seed); break;
            case REGARD: regard(p, t, age); break;
            case GRIP: grip(p, t, age); break;
            case BLAST: blast(p, t, age, seed); break;
            case HOVER: hover(p, age, seed); break;
            case TAKE: take(p, t, age, seed); break;
            case SEIZED: seized(p, t, age); break;
            case TEAR: tear(p, t, age); break;
            case FURY: fury(p, t, age, seed); break;
            default:
                break;
        }
    }

    /** Seized: head and chest thrown back, arms up, legs kicking. */
    private static void seized(float[] p, float t, float age) {
        // jolt runs over the first 5 ticks, and arch starts at tick 4 and runs for 40. The leg
        // kick drops to half strength as the arch completes.
        float jolt = ModelAdamWarlock.outBack(VaultParts.clamp(t / 5.0F));
        float arch = VaultParts.smooth((t - 4.0F) / 40.0F);
        float kick = Mth.m_14031_(age * 0.55F) * 0.28F * (1.0F - 0.5F * arch);
        float claw = Mth.m_14031_(age * 1.3F) * 0.1F;
        p[HEAD_X] = -0.35F * jolt - 0.45F * arch;
        p[HEAD_Z] = Mth.m_14031_(age * 0.4F) * 0.08F;
        p[CHEST_X] = -0.25F * jolt - 0.35F * arch;
        p[WAIST_X] = -0.2F * arch;
        // arms reaching up
        p[RA_X] = -2.3F + claw;  p[RA_Y] = -0.6F; p[R_ELBOW] = -1.45F;
        p[LA_X] = -2.3F - claw;  p[LA_Y] = 0.6F;  p[L_ELBOW] = -1.45F;
        p[R_CURL] = 0.8F + claw; p[L_CURL] = 0.8F + claw;
        // legs kicking
        p[RL_X] = 0.15F + kick;  p[LL_X] = 0.15F - kick;
        // Each knee bends only while the kick term has its side's sign, so the two legs kick in
        // turn.
        p[R_KNEE] = 0.3F + Math.max(0.0F, kick);
        p[L_KNEE] = 0.3F + Math.max(0.0F, -kick);
        p[L_FOOT] = 0.6F; p[R_FOOT] = 0.6F;
        p[JAW] = 0.25F + 0.45F * jolt;
        p[LIDS] = 0.0F;
        p[LOOK] = 0.0F;
    }

    /** Fury: arms flung out, head jerking between random angles, jaw wide. */
    private static void fury(float[] p, float t, float age, int seed) {
        float in = ModelAdamWarlock.outBack(VaultParts.clamp(t / 4.0F));
        // The offsets 17 and 41 give three different jerk values per step, which drive head pitch,
        // roll and yaw separately.
        float step = (float)Math.floor(age / 2.0F); // a new random angle every 2 ticks
        float j1 = jerk(step, seed);
        float j2 = jerk(step + 17.0F, seed);
        float j3 = jerk(step + 41.0F, seed);
        // in scales only the lean, arm fling, knees and drop. The jerks, elbows, curls and wide
        // jaw apply at full strength from the first tick.
        p[LEAN] = 0.12F * in;
        p[CHEST_X] = 0.25F * in + j1 * 0.05F;
        p[HEAD_X] = -0.45F * in + j1 * 0.25F;
        p[HEAD_Z] = j2 * 0.65F;
        p[HEAD_Y] = j3 * 0.5F;
        p[RA_X] = -1.35F * in; p[RA_Z] = 0.65F * in; p[R_ELBOW] = -0.45F;
        p[LA_X] = -1.35F * in; p[LA_Z] = -0.65F * in; p[L_ELBOW] = -0.45F;
        p[L_CURL] = p[R_CURL] = 0.55F;
        p[L_WRIST] = p[R_WRIST] = -0.5F;
        p[R_KNEE] = p[L_KNEE] = 0.4F * in;
        p[RL_Z] = 0.15F * in; p[LL_Z] = -0.15F * in;
        p[DROP] = 1.0F * in;
        p[JAW] = 1.0F;
        p[LIDS] = 0.0F; p[LOOK] = 0.0F;
    }

    /** Writhing while morphing, added on top of the current pose. */
    private static void morph(float[] p, float t, float age, int seed) {
        // Most writes here add to the frame or take a max with it, so the writhe sits over
        // whatever state pose is active. Morph.writhe(t) scales it.
        float w = Morph.writhe(t);
        float step = (float)Math.floor(age / 3.0F); // a new random angle every 3 ticks
        float j1 = jerk(step, seed);
        float j2 = jerk(step + 23.0F, seed);
        float j3 = jerk(step + 57.0F, seed);
        float s = Mth.m_14031_(age * 0.55F);
        p[DROP] += 2.2F * w;
        p[R_KNEE] += 0.6F * w;
        p[L_KNEE] += 0.6F * w;
        p[LEAN] += 0.12F * w;
        p[CHEST_X] += (0.45F + 0.12F * s + 0.15F * j1) * w;
        p[HEAD_X] += 0.35F * j1 * w;
        p[HEAD_Z] += 0.7F * j2 * w;
        p[HEAD_Y] += 0.6F * j3 * w;
        p[RA_X] += (-0.7F + 0.6F * j2) * w; p[RA_Z] += (0.35F + 0.35F * j3) * w;
        p[LA_X] += (-0.7F + 0.6F * j3) * w; p[LA_Z] -= (0.35F + 0.35F * j1) * w;
        p[R_WRIST] += 0.7F * j1 * w;
        p[L_WRIST] += 0.7F * j2 * w;
        p[R_CURL] = Math.max(p[R_CURL], (0.5F + 0.5F * j3) * w);
        p[L_CURL] = Math.max(p[L_CURL], (0.5F - 0.5F * j3) * w);
        p[JAW] = Math.max(p[JAW], (0.55F + 0.45F * j2) * w);
        // During a morph the eyes stay open and the head stops tracking.
        p[LIDS] = 0.0F; p[LOOK] = 0.0F;
        // Morph.snap channel 2 arches the chest and head back and spreads the arms. Channel 4,
        // below, turns the head.
        float arch = Morph.snap(2, t);
        p[CHEST_X] -= 1.4F * arch;
        p[HEAD_X] -= 0.8F * arch;
        p[RA_Z] += 0.8F * arch;
        p[LA_Z] -= 0.8F * arch;
        // the head turns half way round, past the usual limit
        float round = Morph.snap(4, t);
        if (round > 0.0F) {
            // PI times round turns the head by up to PI radians, with the side chosen by seed
            // parity. HEAD_LIMIT makes apply keep this yaw as is.
            p[HEAD_Y] += PI * round * (seed % 2 == 0 ? 1.0F : -1.0F);
            p[HEAD_LIMIT] = 1.0F;
        }
    }

    /** A deterministic pseudo-random value in -1..1 for a step and seed. */
    private static float jerk(float step, int seed) {
        // Takes the fractional part of the scaled m_14031_ value and maps [0, 1) to [-1, 1), so s
        // = 12.25 gives 0.25 and then -0.5. The same step and seed always give the same value.
        float s = Mth.m_14031_(step * 12.9898F + seed * 78.233F) * 43758.547F;
        return (s - (float)Math.floor(s)) * 2.0F - 1.0F;
    }

    /** Start tick of each tear stage. */
    private static final float[] TEAR_AT = {0.0F, 24.0F, 52.0F, 63.0F, 76.0F, 98.0F, 118.0F, 134.0F, 146.0F};

    /** The tear sequence: finds the current stage and blends in from the one before. */
    private static void tear(float[] p, float t, float age) {
        // stage ends as the last index whose start is at or below t. For example, t = 60 gives
        // stage 2, because 52 <= 60 < 63. From tick 146 on, stage 8 holds.
        int stage = 0;
        while (stage + 1 < TEAR_AT.length && t >= TEAR_AT[stage + 1]) stage++;
        float s = t - TEAR_AT[stage]; // ticks into this stage
        tearStage(stage, p, s, age);
        // During the first 5 ticks of a stage, the frame mixes in from the previous stage's pose,
        // evaluated at that stage's own elapsed time. At t = 53, stage 1 is computed with s = 29
        // and the blend argument is 0.2.
        float blend = VaultParts.smooth((t - TEAR_AT[stage]) / 5.0F);
        if (stage > 0 && blend < 1.0F) {
            float[] was = new float[N];
            tearStage(stage - 1, was, t - TEAR_AT[stage - 1], age);
            for (int i = 0; i < N; i++) p[i] = was[i] + (p[i] - was[i]) * blend;
        }
        // LOOK is forced to 0 after the blend, so the head never tracks the look direction during
        // the tear.
        p[LOOK] = 0.0F;
    }

    /** The pose of one tear stage, s ticks into it. */
    private static void tearStage(int stage, float[] p, float s, float age) {
        // shake adds small trembles in stages 0 to 7 and is 0 in the last stage.
        float shake = stage < 8 ? Mth.m_14031_(age * 2.7F) * Mth.m_14031_(age * 1.31F + 1.0F) : 0.0F;
        switch (stage) {
        case 0: {
            // Stage 0 eases its bend in over 10 ticks.
            float in = VaultParts.smooth(s / 10.0F);
            p[WAIST_X] = 0.3F * in;
            p[CHEST_X] = 0.35F * in + shake * 0.06F;
            p[CHEST_Z] = shake * 0.08F;
            p[HEAD_X] = 0.35F * in;
            p[HEAD_Z] = shake * 0.12F;
            p[RA_X] = -0.9F; p[RA_Y] = 0.5F; p[R_ELBOW] = -1.5F;
            p[LA_X] = -0.9F; p[LA_Y] = -0.5F; p[L_ELBOW] = -1.5F;
            p[L_CURL] = p[R_CURL] = 0.9F;
            p[R_KNEE] = p[L_KNEE] = 0.25F * in;
            p[DROP] = 0.6F * in;
            p[JAW] = 0.3F;
            break;
        }
        // r and l differ in phase by 3.1, so each arm's elbow and curl follow their own wave.
        case 1: {
            float r = Mth.m_14031_(age * 1.6F);
            float l = Mth.m_14031_(age * 1.6F + 3.1F);
            p[CHEST_X] = -0.15F + shake * 0.05F;
            p[HEAD_X] = -0.3F + Mth.m_14031_(age * 0.9F) * 0.15F;
            p[HEAD_Y] = Mth.m_14031_(age * 0.53F) * 0.4F;
            p[HEAD_Z] = shake * 0.15F;
            p[RA_X] = -2.35F + r * 0.35F; p[RA_Y] = -0.45F;
            p[R_ELBOW] = -1.75F + Math.max(0.0F, r) * 0.4F;
            p[LA_X] = -2.35F + l * 0.35F; p[LA_Y] = 0.45F;
            p[L_ELBOW] = -1.75F + Math.max(0.0F, l) * 0.4F;
            p[R_CURL] = 0.6F + 0.4F * Math.max(0.0F, r);
            p[L_CURL] = 0.6F + 0.4F * Math.max(0.0F, l);
            p[R_KNEE] = 0.2F + shake * 0.08F; p[L_KNEE] = 0.3F - shake * 0.08F;
            p[DROP] = 0.4F;
            p[JAW] = 0.8F;
            break;
        }
        case 2: case 3: { // one arm held up, the other pulled out to the side
            // Stage 2 holds the left arm up and pulls the right one out, and stage 3 swaps the
            // arms. pull waits 4 ticks and then runs over 5.
            boolean left = stage == 2;
            float pull = s < 4.0F ? 0.0F
                    : ModelAdamWarlock.outBack(VaultParts.clamp((s - 4.0F) / 5.0F));
            int held = left ? LA_X : RA_X, reach = left ? RA_X : LA_X;
            p[CHEST_X] = 0.12F + shake * 0.04F;
            p[CHEST_Y] = (left ? 0.25F : -0.25F) * (1.0F - pull);
            p[HEAD_X] = 0.3F; p[HEAD_Y] = left ? 0.3F : -0.3F;
            p[held] = -1.35F + shake * 0.05F;
            p[left ? L_ELBOW : R_ELBOW] = -0.1F;
            p[left ? LA_Y : RA_Y] = left ? -0.25F : 0.25F;
            p[left ? L_CURL : R_CURL] = 0.1F;
            p[reach] = -1.25F + pull * 0.75F;
            p[left ? RA_Y : LA_Y] = (left ? 0.75F : -0.75F) * (1.0F - pull);
            p[left ? RA_Z : LA_Z] = (left ? 1.0F : -1.0F) * pull;
            p[left ? R_ELBOW : L_ELBOW] = -0.7F + pull * 0.5F;
            p[left ? R_CURL : L_CURL] = 1.0F;
            p[L_KNEE] = 0.15F;
            p[R_KNEE] = 0.15F;
            p[DROP] = 0.3F;
            p[JAW] = 0.5F + pull * 0.4F;
            break;
        }
        case 4: {
            // drag's argument stays negative for the first 12 ticks of the stage and then runs
            // over 9, and dig fades as drag grows.
            float drag = VaultParts.smooth((s - 12.0F) / 9.0F);
            float dig = Mth.m_14031_(age * 2.2F) * 0.12F * (1.0F - drag);
            p[CHEST_X] = 0.25F - drag * 0.35F + shake * 0.05F;
            p[HEAD_X] = 0.5F - drag * 0.9F;
            p[HEAD_Z] = shake * 0.1F * (1.0F - drag);
            p[RA_X] = -2.75F + dig + drag * 1.6F; p[RA_Y] = -0.6F + drag * 0.4F;
            p[R_ELBOW] = -2.0F + drag * 1.2F;
            p[LA_X] = -2.75F - dig + drag * 1.6F; p[LA_Y] = 0.6F - drag * 0.4F;
            p[L_ELBOW] = -2.0F + drag * 1.2F;
            p[L_CURL] = p[R_CURL] = 1.0F;
            p[L_KNEE] = p[R_KNEE] = 0.2F;
            p[DROP] = 0.4F;
            p[JAW] = 0.2F + drag * 0.8F;
            break;
        }
        case 5: {
            // rip stays 0 for 12 ticks, then outBack runs over 6, swinging the arms out and down.
            float rip = s < 12.0F ? 0.0F : ModelAdamWarlock.outBack(VaultParts.clamp((s - 12.0F) / 6.0F));
            p[CHEST_X] = 0.3F - rip * 0.6F + shake * 0.05F * (1.0F - rip);
            p[HEAD_X] = 0.25F - rip * 0.65F;
            p[RA_X] = -1.1F + rip * 0.8F; p[RA_Y] = 0.95F * (1.0F - rip); p[RA_Z] = rip * 1.35F;
            p[R_ELBOW] = -1.9F + rip * 1.6F;
            p[LA_X] = -1.1F + rip * 0.8F; p[LA_Y] = -0.95F * (1.0F - rip); p[LA_Z] = -rip * 1.35F;
            p[L_ELBOW] = -1.9F + rip * 1.6F;
            p[R_CURL] = p[L_CURL] = 1.0F - rip * 0.5F;
            p[L_KNEE] = p[R_KNEE] = 0.15F;
            p[DROP] = 0.3F;
            p[JAW] = 0.3F + rip * 0.6F;
            break;
        }
        case 6: {
            // push runs across the 16 ticks of stage 6, deepening the knees, thigh pitch and drop
            // together.
            float push = VaultParts.smooth(s / 16.0F);
            p[WAIST_X] = 0.55F;
            p[CHEST_X] = 0.45F + shake * 0.04F;
            p[HEAD_X] = 0.2F;
            p[RA_X] = -0.55F + push * 0.3F; p[RA_Z] = 0.3F; p[R_ELBOW] = -0.3F;
            p[LA_X] = -0.55F + push * 0.3F; p[LA_Z] = -0.3F; p[L_ELBOW] = -0.3F;
            p[L_CURL] = p[R_CURL] = 0.8F;
            p[R_KNEE] = p[L_KNEE] = 0.35F + push * 0.45F;
            p[RL_X] = p[LL_X] = -0.25F - push * 0.25F;
            p[DROP] = 1.0F + push * 1.2F;
            p[JAW] = 0.4F;
            break;
        }
        case 7: { // straightening up, one leg lifting after the other
            float up = VaultParts.smooth(s / 12.0F);
            // r rises and falls over ticks 0-6, and l over ticks 6-12. At s = 3, r = sin(pi/2) =
            // 1, which gives RL_X -0.7 and R_KNEE 0.9.
            float r = (float)Math.sin(VaultParts.clamp(s / 6.0F) * Math.PI);
            float l = (float)Math.sin(VaultParts.clamp((s - 6.0F) / 6.0F) * Math.PI);
            p[WAIST_X] = 0.55F * (1.0F - up); p[CHEST_X] = 0.3F * (1.0F - up); p[HEAD_X] = 0.2F * (1.0F - up);
            p[RA_Z] = 0.3F;
            p[LA_Z] = -0.3F; p[L_ELBOW] = -0.3F;
            p[R_ELBOW] = -0.3F;
            p[RL_X] = -0.7F * r;
            p[R_KNEE] = 0.9F * r;
            p[LL_X] = -0.7F * l;
            p[L_KNEE] = 0.9F * l;
            p[DROP] = 1.2F * (1.0F - up);
            break;
        }
        default: { // a last sigh
            // sigh rises and falls over ticks 2-18, and back fades from tick 14 over 10. The lids
            // stay shut while back is above 0.3.
            float sigh = (float)Math.sin(VaultParts.clamp((s - 2.0F) / 16.0F) * Math.PI);
            float back = 1.0F - VaultParts.smooth((s - 14.0F) / 10.0F);
            p[CHEST_X] = -0.18F * sigh;
            p[HEAD_X] = -0.45F * back;
            p[HEAD_Z] = 0.1F * back;
            p[RA_Z] = 0.25F + 0.15F * sigh; p[LA_Z] = -0.25F - 0.15F * sigh;
            p[L_ELBOW] = p[R_ELBOW] = -0.2F;
            p[R_TWIST] = -0.9F * back;
            p[L_TWIST] = 0.9F * back;
            p[L_CURL] = p[R_CURL] = 0.15F;
            p[JAW] = 0.35F * sigh;
            p[LIDS] = back > 0.3F ? 1.0F : 0.0F;
            break;
        }
        }
    }

    /** Asleep on its feet: head down, eyes shut. */
    private static void sleep(float[] p, float age, int seed) {
        // Breath rate 0.025 and drift rate 0.003 keep the sway slow, and LOOK 0 stops head
        // tracking.
        float br = breath(age, 0.025F);
        p[HEAD_X] = 0.28F + br * 0.02F;
        p[HEAD_Z] = drift(age, 0.003F, seed) * 0.03F;
        p[CHEST_X] = 0.04F + br * 0.012F;
        p[RA_Z] = 0.06F; p[LA_Z] = -0.06F;
        p[L_ELBOW] = p[R_ELBOW] = -0.12F;
        p[L_CURL] = p[R_CURL] = 0.5F;
        p[LIDS] = 1.0F;
        p[LOOK] = 0.0F;
    }

    /** Waking: the eyes open, then the head comes up. */
    private static void stir(float[] p, float t, float age, int seed) {
        // Starts from sleep, then lifts the head over 30 ticks and opens the eyes after tick 12.
        // LOOK follows up, so head tracking returns as the head rises.
        sleep(p, age, seed);
        float up = VaultParts.smooth(t / 30.0F);
        p[HEAD_X] = 0.28F - 0.3F * up;
        p[LIDS] = t < 12.0F ? 1.0F : 0.0F;
        p[LOOK] = up;
    }

    /** Lecturing: the right hand sweeping, the left held low. */
    private static void lecture(float[] p, int look, float age, int seed) {
        // Starts from the look's stand pose and overrides the arms. sweep and lift use the seed as
        // a phase, so entities lecture out of step.
        stand(p, look, age, seed);
        float sweep = Mth.m_14031_(age * 0.045F + seed);
        float lift = 0.5F + 0.5F * Mth.m_14031_(age * 0.03F + seed * 2);
        p[HEAD_X] = -0.12F; p[CHEST_X] = -0.06F;
        p[RA_X] = -0.75F - lift * 0.35F; p[RA_Y] = -0.2F + sweep * 0.35F;
        p[RA_Z] = 0.15F; p[R_ELBOW] = -0.6F + lift * 0.2F;
        p[R_TWIST] = 0.9F + sweep * 0.3F; p[R_WRIST] = -0.2F + sweep * 0.15F;
        p[R_CURL] = 0.15F;
        p[LA_X] = -0.3F; p[LA_Y] = 0.3F; p[L_ELBOW] = -1.1F;
        p[L_TWIST] = -0.6F; p[L_CURL] = 0.35F;
        p[LOOK] = 1.0F;
    }

    /** A hand held out. */
    private static void reach(float[] p, int look, float t, float age, int seed) {
        // Every VaultParts.set call here shares the weight out, which advances over 14 ticks.
        stand(p, look, age, seed);
        float out = VaultParts.smooth(t / 14.0F);
        VaultParts.set(p, RA_X, -1.25F, out);
        VaultParts.set(p, RA_Y, -0.1F, out);
        VaultParts.set(p, RA_Z, 0.05F, out);
        VaultParts.set(p, R_ELBOW, -0.25F, out);
        VaultParts.set(p, R_TWIST, 1.35F, out);
        VaultParts.set(p, R_CURL, 0.12F, out);
        VaultParts.set(p, R_WRIST, -0.25F, out);
        // The chest and head values are added on top of the stand values.
        p[CHEST_X] += 0.08F * out;
        p[HEAD_X] += 0.06F * out;
        p[LOOK] = 1.0F;
    }

    /** Recoiling: leaning back, hands drawn up. */
    private static void recoil(float[] p, int look, float t, float age, int seed) {
        stand(p, look, age, seed);
        // jolt runs over 5 ticks. shake lasts until tick 6 and then fades over the next 30.
        float jolt = VaultParts.smooth(t / 5.0F);
        float shake = (1.0F - VaultParts.smooth((t - 6.0F) / 30.0F)) * Mth.m_14031_(age * 1.7F) * 0.02F;
        p[CHEST_X] = -0.22F * jolt + shake;
        p[HEAD_X] = -0.18F * jolt;
        p[WAIST_X] = -0.08F * jolt;
        VaultParts.set(p, RA_X, -1.0F, jolt);
        VaultParts.set(p, RA_Y, 0.35F, jolt);
        VaultParts.set(p, R_ELBOW, -1.35F, jolt);
        VaultParts.set(p, R_TWIST, -0.3F, jolt);
        VaultParts.set(p, R_CURL, 0.25F, jolt);
        VaultParts.set(p, LA_X, -0.85F, jolt);
        VaultParts.set(p, LA_Y, -0.3F, jolt);
        VaultParts.set(p, L_ELBOW, -1.5F, jolt);
        VaultParts.set(p, L_TWIST, 0.3F, jolt);
        VaultParts.set(p, L_CURL, 0.3F, jolt);
        p[RL_X] = -0.1F * jolt;
        p[L_KNEE] = 0.2F * jolt;
        p[LL_X] = 0.18F * jolt;
        p[LOOK] = 1.0F;
    }

    /** Pleading: both hands held out, head tilted. */
    private static void plead(float[] p, int look, float t, float age, int seed) {
        stand(p, look, age, seed);
        // Both arms share the weight out over 16 ticks, with mirrored yaw and twist.
        float out = VaultParts.smooth(t / 16.0F);
        float br = breath(age, 0.08F);
        VaultParts.set(p, RA_X, -0.85F, out);
        VaultParts.set(p, RA_Y, -0.25F, out);
        VaultParts.set(p, R_ELBOW, -0.55F, out);
        VaultParts.set(p, R_TWIST, 1.25F, out);
        VaultParts.set(p, R_CURL, 0.1F, out);
        VaultParts.set(p, LA_X, -0.85F, out);
        VaultParts.set(p, LA_Y, 0.25F, out);
        VaultParts.set(p, L_ELBOW, -0.55F, out);
        VaultParts.set(p, L_TWIST, -1.25F, out);
        VaultParts.set(p, L_CURL, 0.1F, out);
        p[HEAD_X] += 0.16F * out;
        p[HEAD_Z] += 0.12F * out;
        p[CHEST_X] += (0.1F + br * 0.03F) * out;
        p[LOOK] = 1.0F;
    }

    /** Regarding: hands behind the back, head tilted. */
    private static void regard(float[] p, float t, float age) {
        // regard does not start from stand, so it sets LOOK and WALK itself. WALK 1 keeps the walk
        // cycle on.
        float br = breath(age, 0.035F);
        float in = VaultParts.smooth(t / 20.0F);
        p[CHEST_X] = -0.1F + br * 0.01F;
        p[HEAD_X] = 0.22F * in;
        p[HEAD_Z] = 0.16F * in;
        behind(p);
        p[RL_Z] = 0.05F; p[LL_Z] = -0.05F;
        p[LOOK] = 1.0F;
        p[WALK] = 1.0F;
    }

    /** Hands clasped behind the back. */
    private static void behind(float[] p) {
        // Shared by regard and by look 7's stand. The left values mirror the right ones in yaw,
        // roll and twist.
        p[RA_X] = 0.45F; p[RA_Y] = 0.35F; p[RA_Z] = -0.12F;
        p[R_ELBOW] = -1.05F; p[R_TWIST] = -0.4F;
        p[LA_X] = 0.45F; p[LA_Y] = -0.35F; p[LA_Z] = 0.12F;
        p[L_ELBOW] = -1.05F; p[L_TWIST] = 0.4F;
        p[L_CURL] = p[R_CURL] = 0.6F;
    }

    /** The right hand raised and gripping. */
    private static void grip(float[] p, float t, float age) {
        // grip sets no WALK, so no walk cycle is added while gripping.
        float up = VaultParts.smooth(t / 10.0F);
        float br = breath(age, 0.04F);
        p[CHEST_X] = -0.1F * up + br * 0.01F;
        p[HEAD_X] = -0.25F * up;
        VaultParts.set(p, RA_X, -2.05F, up);
        VaultParts.set(p, RA_Y, -0.05F, up);
        VaultParts.set(p, RA_Z, 0.05F, up);
        VaultParts.set(p, R_ELBOW, -0.25F, up);
        VaultParts.set(p, R_TWIST, 0.2F, up);
        VaultParts.set(p, R_CURL, 0.85F, up);
        VaultParts.set(p, R_THUMB, 0.6F, up);
        p[LA_Z] = -0.1F;
        p[L_ELBOW] = -0.2F;
        p[L_CURL] = 0.7F;
        p[LOOK] = 0.3F;
    }

    /** Hovering, winding up and thrusting both hands forward. */
    private static void blast(float[] p, float t, float age, int seed) {
        // wind rises over 9 ticks and fades at 10-13, while thrust rises at 10-13 and fades at
        // 18-26. The thrust set calls come after the wind calls on the same slots, so they act
        // last.
        hover(p, age, seed);
        float wind = VaultParts.smooth(t / 9.0F) * (1.0F - VaultParts.smooth((t - 10.0F) / 3.0F));
        float thrust = VaultParts.smooth((t - 10.0F) / 3.0F) * (1.0F - VaultParts.smooth((t - 18.0F) / 8.0F));
        VaultParts.set(p, CHEST_Y, 0.35F, wind);
        VaultParts.set(p, RA_X, -0.2F, wind);
        VaultParts.set(p, RA_Y, 0.4F, wind);
        VaultParts.set(p, R_ELBOW, -1.4F, wind);
        VaultParts.set(p, LA_X, -0.5F, wind);
        VaultParts.set(p, LA_Y, 0.9F, wind);
        VaultParts.set(p, L_ELBOW, -1.5F, wind);
        VaultParts.set(p, CHEST_Y, -0.1F, thrust);
        VaultParts.set(p, CHEST_X, 0.12F, thrust);
        VaultParts.set(p, RA_X, -1.5F, thrust);
        VaultParts.set(p, RA_Y, 0.15F, thrust);
        VaultParts.set(p, R_ELBOW, -0.05F, thrust);
        VaultParts.set(p, R_TWIST, 0.2F, thrust);
        VaultParts.set(p, R_CURL, 0.0F, thrust);
        VaultParts.set(p, LA_X, -1.5F, thrust);
        VaultParts.set(p, LA_Y, -0.15F, thrust);
        VaultParts.set(p, L_ELBOW, -0.05F, thrust);
        VaultParts.set(p, L_TWIST, -0.2F, thrust);
        VaultParts.set(p, L_CURL, 0.0F, thrust);
        p[LOOK] = 1.0F;
    }

    /** Hovering: arms loose at the sides, legs bent, toes pointed. */
    private static void hover(float[] p, float age, int seed) {
        // No WALK is set here, so hover, blast and take add no walk cycle.
        float br = breath(age, 0.04F);
        float bob = drift(age, 0.02F, seed);
        p[CHEST_X] = -0.04F + br * 0.012F;
        p[RA_Z] = 0.22F + bob * 0.04F;
        p[LA_Z] = -0.22F - bob * 0.04F;
        p[RA_X] = -0.1F;
        p[LA_X] = -0.1F;
        p[L_ELBOW] = p[R_ELBOW] = -0.3F;
        p[L_CURL] = p[R_CURL] = 0.4F;
        p[R_TWIST] = 0.4F;
        p[L_TWIST] = -0.4F;
        p[RL_X] = 0.1F; p[R_KNEE] = 0.25F;
        // The left thigh and knee are set further than the right ones, so the legs hang unevenly.
        p[LL_X] = 0.32F; p[L_KNEE] = 0.5F;
        p[L_FOOT] = p[R_FOOT] = 0.55F;
        p[LOOK] = 1.0F;
    }

    /** Hovering, reaching out with the right hand and drawing it back closed. */
    private static void take(float[] p, float t, float age, int seed) {
        hover(p, age, seed);
        // out and home share the (t - 20) / 14 term, so out falls away as home grows. close runs
        // from tick 13 over 5.
        float out = VaultParts.smooth(t / 12.0F) * (1.0F - VaultParts.smooth((t - 20.0F) / 14.0F));
        float close = VaultParts.smooth((t - 13.0F) / 5.0F);
        float home = VaultParts.smooth((t - 20.0F) / 14.0F);
        VaultParts.set(p, RA_X, -1.45F, out);
        VaultParts.set(p, R_ELBOW, -0.1F, out);
        VaultParts.set(p, R_TWIST, 0.8F, out);
        VaultParts.set(p, RA_X, -0.7F, home);
        VaultParts.set(p, RA_Y, 0.55F, home);
        VaultParts.set(p, R_ELBOW, -1.6F, home);
        p[R_CURL] = 0.1F + 0.85F * close;
        p[R_THUMB] = 0.6F * close;
        p[HEAD_X] = 0.1F * home;
        p[LOOK] = 1.0F - 0.5F * home;
    }

    // ----- small rhythms -----

    private static float breath(float age, float rate) {
        // Negative values are scaled by 0.75, so -0.8 becomes -0.6.
        float s = Mth.m_14031_(age * rate);
        return s > 0.0F ? s : s * 0.75F; // shallower on the out-breath
    }

    /**
     * Mixes two waves weighted 0.6 and 0.4. The second runs 2.37 times as fast and has its own
     * seed phase.
     */
    private static float drift(float age, float rate, int seed) {
        return Mth
                .m_14031_(age * rate + seed) * 0.6F + Mth.m_14031_(age * rate * 2.37F + seed * 1.7F) * 0.4F;
    }

    /** A half-sine bump of the given length, once per period, offset by seed. */
    private static float now(float age, float period, float length, int seed) {
        // k measures the position in the period in units of length. With period 340 and length 70,
        // a bump runs for 70 of every 340 ticks, and the result is 0 for the rest.
        float k = (age + seed * 31) % period / length;
        return k >= 1.0F ? 0.0F : Mth.m_14031_(k * PI);
    }

    /** Idle standing pose for each look. */
    private static void stand(float[] p, int look, float age, int seed) {
        // Defaults shared by every look: full head tracking, full walk and a light curl. The
        // per-look cases below override them.
        p[LOOK] = 1.0F;
        p[WALK] = 1.0F;
        p[L_CURL] = p[R_CURL] = 0.35F;
        switch (look) {
            case 0: {
                float br = breath(age, 0.05F);
                float shift = drift(age, 0.008F, seed);
                p[CHEST_X] = -0.03F + br * 0.012F;
                p[HEAD_Z] = 0.07F + shift * 0.025F;
                p[HEAD_X] = 0.04F;
                p[TILT] = 0.025F;
                p[RL_Z] = 0.03F; p[LL_Z] = -0.05F;
                p[L_KNEE] = 0.10F; p[LL_X] = -0.04F;
                folded(p, 0.42F);
                break;
            }
            // Look 1 has no breath or drift terms, so its idle pose does not move.
            case 1:
                p[HEAD_X] = 0.10F;
                p[HEAD_Z] = 0.05F;
                folded(p, 0.45F);
                p[L_CURL] = p[R_CURL] = 0.55F;
                break;
            case 6: {
                float br = breath(age, 0.035F);
                p[CHEST_X] = -0.07F + br * 0.008F;
                p[HEAD_X] = -0.10F;
                p[HEAD_Z] = drift(age, 0.004F, seed) * 0.02F;
                p[RL_Z] = 0.02F; p[LL_Z] = -0.03F;
                p[L_KNEE] = 0.06F;
                folded(p, 0.3F);
                p[L_CURL] = p[R_CURL] = 0.3F;
                break;
            }
            case 7: {
                float br = breath(age, 0.03F);
                p[CHEST_X] = -0.1F + br * 0.008F;
                p[HEAD_X] = -0.06F;
                behind(p);
                p[RL_Z] = 0.06F; p[LL_Z] = -0.06F;
                break;
            }
            case 9: { // weight on one leg, body turned, right hand at the waist
                float br = breath(age, 0.04F);
                float sway = Mth.m_14031_(age * 0.035F + seed);
                p[CHEST_X] = -0.05F + br * 0.012F;
                // sway feeds waist yaw, pelvis tilt and head roll together, so those three shift
                // as one.
                p[WAIST_Y] = 0.12F + sway * 0.04F;
                p[TILT] = -0.09F + sway * 0.03F;
                p[HEAD_Z] = 0.16F + sway * 0.03F;
                p[HEAD_X] = 0.07F;
                p[RL_Z] = 0.08F; p[LL_Z] = -0.02F;
                p[L_KNEE] = 0.32F; p[LL_X] = -0.12F;
                p[RA_X] = -0.05F; p[RA_Z] = 0.42F; p[R_ELBOW] = -1.05F; p[RA_Y] = -0.75F;
                p[R_WRIST] = 0.4F; p[R_CURL] = 0.2F;
                p[LA_Z] = -0.26F + sway * 0.02F; p[L_ELBOW] = -0.18F; p[L_CURL] = 0.2F;
                break;
            }
            case 10: { // rising and sinking, arms spread, one leg drawn up
                float tide = Mth.m_14031_(age * 0.045F + seed);
                // A negative DROP raises the pelvis above hips, and tide adds to it. WALK 0.15
                // shrinks the walk cycle for this look.
                p[DROP] = -2.2F + tide * 0.6F;
                p[WALK] = 0.15F;
                p[CHEST_X] = -0.06F;
                p[HEAD_Z] = 0.14F + Mth.m_14031_(age * 0.02F + seed) * 0.05F;
                p[HEAD_X] = 0.08F;
                p[RA_Z] = 0.72F + tide * 0.05F; p[LA_Z] = -0.72F - tide * 0.05F;
                p[LA_X] = p[RA_X] = -0.15F;
                p[L_ELBOW] = p[R_ELBOW] = -0.2F;
                p[L_WRIST] = p[R_WRIST] = -0.35F;
                p[R_TWIST] = 0.9F; p[L_TWIST] = -0.9F;
                p[L_CURL] = p[R_CURL] = 0.12F;
                p[RL_X] = -0.75F; p[R_KNEE] = 1.25F;
                p[RL_Z] = 0.06F;
                p[LL_X] = 0.08F; p[LL_Z] = -0.03F;
                p[L_KNEE] = 0.1F;
                p[R_FOOT] = 1.0F; p[L_FOOT] = 0.85F;
                break;
            }
            case 5: {
                float br = breath(age, 0.04F);
                float shift = drift(age, 0.006F, seed);
                // now and then the head bows
                float down = now(age, 340.0F, 70.0F, seed);
                p[CHEST_X] = 0.12F + br * 0.015F;
                p[WAIST_X] = 0.04F;
                p[HEAD_X] = -0.04F + down * 0.45F;
                p[HEAD_Z] = shift * 0.04F + 0.03F;
                p[TILT] = shift * 0.03F;
                p[RL_Z] = 0.04F; p[LL_Z] = -0.04F;
                p[L_KNEE] = Math.max(0.0F, shift) * 0.15F;
                p[R_KNEE] = Math.max(0.0F, -shift) * 0.15F;
                folded(p, 0.2F);
                p[R_CURL] = 0.5F; p[L_CURL] = 0.4F;
                // LOOK falls as down grows, reaching 0.2 when down is 1.
                p[LOOK] = 1.0F - down * 0.8F;
                break;
            }
            case 3: {
                float br = breath(age, 0.06F);
                float shift = drift(age, 0.013F, seed);
                // now and then a sigh
                float sigh = now(age, 260.0F, 60.0F, seed);
                p[CHEST_X] = 0.08F + br * 0.02F - sigh * 0.1F;
                p[HEAD_X] = 0.1F + sigh * 0.28F;
                p[HEAD_Z] = shift * 0.04F;
                p[TILT] = shift * 0.04F;
                p[WAIST_Y] = shift * 0.05F;
                p[RL_Z] = 0.05F + shift * 0.03F;
                p[LL_Z] = -0.05F + shift * 0.03F;
                p[L_KNEE] = Math.max(0.0F, shift) * 0.2F;
                p[R_KNEE] = Math.max(0.0F, -shift) * 0.2F;
                p[RA_X] = -0.12F; p[RA_Z] = 0.28F; p[R_ELBOW] = -0.85F; p[RA_Y] = -0.25F;
                p[LA_X] = -0.12F; p[LA_Z] = -0.28F; p[L_ELBOW] = -0.85F; p[LA_Y] = 0.25F;
                p[L_CURL] = p[R_CURL] = 0.7F;
                p[L_WRIST] = p[R_WRIST] = 0.3F;
                break;
            }
            // Looks 4 and 8 idle in the hunting crouch.
            case 4:
            case 8:
                hunt(p, age, seed);
                p[WALK] = 1.0F;
                break;
            // All other looks, such as 2, get a plain breathing stand.
            default: {
                float br = breath(age, 0.07F);
                p[CHEST_X] = -0.02F + br * 0.015F;
                p[RA_Z] = 0.07F; p[LA_Z] = -0.07F;
                p[L_ELBOW] = p[R_ELBOW] = -0.15F;
                break;
            }
        }
    }

    /** Arms folded across the middle. */
    private static void folded(float[] p, float elbow) {
        // elbow deepens both bends from bases of 0.55 and 0.6, so 0.42 gives -0.97 and -1.02.
        p[RA_X] = -0.3F; p[RA_Y] = -0.22F; p[RA_Z] = -0.06F;
        p[R_ELBOW] = -elbow - 0.55F; p[R_TWIST] = 0.6F;
        p[LA_X] = -0.36F; p[LA_Y] = 0.25F; p[LA_Z] = 0.06F;
        p[L_ELBOW] = -elbow - 0.6F; p[L_TWIST] = -0.7F;
        p[R_CURL] = 0.45F; p[L_CURL] = 0.3F;
    }

    /** Standing with the head bowed. */
    private static void mourn(float[] p, int look, float age) {
        // Uses seed 0, so every entity's mourn starts from the same stand values, and folded then
        // overrides the arms.
        stand(p, look, age, 0);
        float br = breath(age, 0.04F);
        p[HEAD_X] = 0.48F + br * 0.02F;
        p[HEAD_Z] = 0.04F;
        p[CHEST_X] = 0.07F + br * 0.012F;
        folded(p, 0.35F);
        // Look 3 leans further and sets both arm pitches to -0.15.
        if (look == 3) {
            p[CHEST_X] = 0.14F;
            p[RA_X] = p[LA_X] = -0.15F;
        }
        p[LOOK] = 0.15F;
    }

    /** Kneeling on the right knee. */
    private static void kneel(float[] p, int look, float age) {
        // Look 1 passes a rate of 0, so age * 0 holds the breath input fixed.
        float br = breath(age, look == 1 ? 0.0F : 0.05F);
        p[DROP] = 5.7F;
        // The right thigh pitch and knee cancel (-1.42 + 1.42), so apply's foot counter for that
        // leg is 0. DROP 5.7 lowers the pelvis.
        p[RL_X] = -1.42F; p[R_KNEE] = 1.42F;
        p[LL_X] = 0.06F;  p[L_KNEE] = 1.52F;
        p[L_FOOT] = 0.9F;
        p[LL_Z] = -0.04F; p[RL_Z] = 0.07F;
        p[WAIST_X] = 0.08F;
        p[CHEST_X] = 0.07F + br * 0.012F;
        p[HEAD_X] = 0.28F;
        p[RA_X] = -0.55F; p[RA_Z] = 0.05F; p[R_ELBOW] = -0.5F;
        p[R_WRIST] = 0.3F; p[R_CURL] = 0.4F;
        p[LA_X] = -0.1F; p[LA_Z] = -0.08F; p[L_ELBOW] = -0.3F;
        p[L_CURL] = 0.35F;
        p[LOOK] = 0.6F;
    }

    /** Kneeling, both hands held forward. */
    private static void hold(float[] p, int look, float age) {
        // Builds on kneel and overrides the spine, head and arms, while the right thumb keeps
        // moving with age.
        kneel(p, look, age);
        float br = breath(age, 0.045F);
        p[WAIST_X] = 0.24F;
        p[CHEST_X] = 0.2F + br * 0.012F;
        p[HEAD_X] = 0.42F;
        p[HEAD_Z] = 0.08F;
        p[RA_X] = -0.78F; p[RA_Y] = -0.3F;
        p[R_ELBOW] = -0.55F; p[R_TWIST] = 0.9F; p[R_CURL] = 0.55F;
        p[LA_X] = -0.82F; p[LA_Y] = 0.35F;
        p[L_ELBOW] = -0.5F; p[L_TWIST] = -0.4F; p[L_CURL] = 0.7F;
        p[R_THUMB] = 0.4F + Mth.m_14031_(age * 0.11F) * 0.35F;
        p[LOOK] = 0.45F;
    }

    /** Kneeling, reaching out with the right hand, then drawing it back. */
    private static void close(float[] p, int look, float t, float age) {
        hold(p, look, age);
        // reach runs over ticks 4-20, stroke over 20-38 and back over 42-58. back's set calls come
        // after reach's on the same slots, so they act last. stroke only shifts the wrist target
        // that reach moves toward.
        float reach = VaultParts.smooth((t - 4.0F) / 16.0F);
        float stroke = VaultParts.smooth((t - 20.0F) / 18.0F);
        float back = VaultParts.smooth((t - 42.0F) / 16.0F);
        VaultParts.set(p, RA_X, -1.0F, reach);
        VaultParts.set(p, RA_Y, -0.05F, reach);
        VaultParts.set(p, R_ELBOW, -0.25F, reach);
        VaultParts.set(p, R_TWIST, 1.25F, reach);
        VaultParts.set(p, R_WRIST, 0.9F - stroke * 0.5F, reach);
        VaultParts.set(p, R_CURL, 0.05F, reach);
        VaultParts.set(p, WAIST_X, 0.36F, reach);
        VaultParts.set(p, HEAD_X, 0.6F, reach);
        VaultParts.set(p, RA_X, -0.55F, back);
        VaultParts.set(p, RA_Y, -0.55F, back);
        VaultParts.set(p, R_ELBOW, -1.5F, back);
        VaultParts.set(p, R_WRIST, 0.2F, back);
        VaultParts.set(p, R_CURL, 0.25F, back);
        VaultParts.set(p, LA_X, -0.4F, reach);
    }

    /** Kneeling, the right hand flat and reaching low. */
    private static void touch(float[] p, int look, float age) {
        // Like hold, but with a nearly straight right arm and a low LOOK of 0.08.
        kneel(p, look, age);
        p[WAIST_X] = 0.32F;
        p[CHEST_X] = 0.2F;
        p[HEAD_X] = 0.55F;
        p[HEAD_Z] = 0.1F;
        p[RA_X] = -0.98F; p[RA_Y] = -0.12F;
        p[R_ELBOW] = -0.15F;
        p[R_TWIST] = 1.25F; p[R_WRIST] = 0.65F; p[R_CURL] = 0.05F;
        p[LA_X] = -0.2F; p[L_ELBOW] = -0.35F; p[L_CURL] = 0.5F;
        p[LOOK] = 0.08F;
    }

    /** Lying down, still breathing. */
    private static void lie(float[] p, float t, float age) {
        // Starts from dead with seed 0, so HEAD_Z is 0.05 for every entity. HEAD_Y is replaced
        // below.
        dead(p, 0);
        float br = Mth.m_14031_(age * 0.24F);
        p[HEAD_Y] = 0.7F + Mth.m_14031_(age * 0.05F) * 0.06F;
        p[HEAD_X] = -0.2F + Mth.m_14031_(age * 0.031F) * 0.05F;
        p[CHEST_X] = br * 0.03F;
        p[WAIST_X] = br * 0.01F;
        p[RA_X] = -0.55F; p[RA_Z] = 0.45F; p[R_ELBOW] = -0.6F; p[R_TWIST] = 1.1F;
        p[R_CURL] = 0.45F + Math.max(0.0F, Mth.m_14031_(age * 0.17F)) * 0.45F;
        p[LA_X] = -0.15F; p[L_ELBOW] = -0.45F;
        p[L_CURL] = 0.4F + Mth.m_14031_(age * 0.13F + 1.0F) * 0.2F;
        // Eyes close now and then.
        float heavy = Math.max(0.0F, Mth.m_14031_(age * 0.09F));
        p[LIDS] = heavy > 0.85F ? 1.0F : 0.0F;
        p[JAW] = 0.25F + br * 0.15F;
        p[LOOK] = 0.0F;
    }

    /** Lying flat on the back, head turned to a side picked by the seed. */
    private static void dead(float[] p, int seed) {
        // A LEAN of -pi/2 is below -1, which apply treats as lying for the feet, skirt, cloak,
        // hair and cape.
        p[LEAN] = -PI / 2.0F;
        p[DROP] = 10.2F;
        p[HEAD_X] = -0.05F;
        // Bit 0 of the seed picks the side of the head's yaw and bit 1 the side of its roll. &
        // also works on negative seeds.
        p[HEAD_Y] = (seed & 1) == 0 ? 0.62F : -0.62F;
        p[HEAD_Z] = (seed & 2) == 0 ? 0.05F : -0.05F;
        p[RA_Z] = 0.22F;
        p[LA_Z] = -0.3F;
        p[RA_X] = -0.04F; p[LA_X] = -0.06F; p[R_ELBOW] = -0.12F; p[L_ELBOW] = -0.25F;
        p[R_CURL] = 0.4F; p[L_CURL] = 0.5F; p[R_TWIST] = 0.9F; p[L_TWIST] = -0.6F;
        p[RL_Z] = 0.06F; p[LL_Z] = -0.08F; p[RL_Y] = 0.15F; p[LL_Y] = -0.2F;
        p[R_FOOT] = 0.5F; p[L_FOOT] = 0.6F;
        p[LIDS] = 1.0F; p[JAW] = 0.2F; p[LOOK] = 0.0F;
    }

    /** Looking up at the sky, arms lowered, palms turned out. */
    private static void sky(float[] p, int look, float t, float age) {
        stand(p, look, age, 0);
        // up runs over 80 ticks and drives the arm set calls, the twists and the head's -1.35
        // pitch, while LOOK 0 keeps the head from tracking.
        float up = VaultParts.smooth(t / 80.0F);
        VaultParts.set(p, RA_X, 0.05F, up);
        VaultParts.set(p, RA_Y, 0.0F, up);
        VaultParts.set(p, R_ELBOW, -0.15F, up);
        VaultParts.set(p, LA_X, 0.05F, up);
        VaultParts.set(p, LA_Y, 0.0F, up);
        VaultParts.set(p, L_ELBOW, -0.15F, up);
        p[RA_Z] = 0.28F * up;
        p[LA_Z] = -0.28F * up;
        p[R_TWIST] = 1.3F * up;
        p[L_TWIST] = -1.3F * up;
        p[L_CURL] = p[R_CURL] = 0.15F;
        p[HEAD_X] = -1.35F * up;
        p[CHEST_X] = -0.22F * up;
        p[WAIST_X] = -0.1F * up;
        p[LOOK] = 0.0F;
    }

    /** The right fist raised overhead. */
    private static void fist(float[] p, int look, float t, float age) {
        stand(p, look, age, 0);
        // up runs over 60 ticks, and the fist closes from tick 30 over 25, curling the fingers
        // from 0.2 to 1.
        float up = VaultParts.smooth(t / 60.0F);
        float close = VaultParts.smooth((t - 30.0F) / 25.0F);
        VaultParts.set(p, RA_X, -2.85F, up);
        VaultParts.set(p, RA_Y, 0.0F, up);
        VaultParts.set(p, RA_Z, 0.12F, up);
        VaultParts.set(p, R_ELBOW, -0.18F, up);
        VaultParts.set(p, R_TWIST, 0.2F, up);
        p[R_CURL] = 0.2F + 0.8F * close;
        p[R_THUMB] = close * 0.6F;
        p[HEAD_X] = -0.32F * up;
        p[CHEST_X] = -0.08F * up;
        p[LA_Z] = -0.08F;
        p[LOOK] = 0.3F;
    }

    /** Both hands cupped in front, then closing. */
    private static void cup(float[] p, int look, float t, float age) {
        stand(p, look, age, 0);
        // in runs over 32 ticks. shut runs from tick 42 over 22, raising the curl from 0.45 to
        // 0.95 and the wrists to 0.3.
        float in = VaultParts.smooth(t / 32.0F);
        float shut = VaultParts.smooth((t - 42.0F) / 22.0F);
        VaultParts.set(p, RA_X, -1.05F, in);
        VaultParts.set(p, RA_Y, -0.55F, in);
        VaultParts.set(p, R_ELBOW, -0.95F, in);
        VaultParts.set(p, R_TWIST, 1.25F, in);
        VaultParts.set(p, LA_X, -1.05F, in);
        VaultParts.set(p, LA_Y, 0.55F, in);
        VaultParts.set(p, L_ELBOW, -0.95F, in);
        VaultParts.set(p, L_TWIST, -1.25F, in);
        p[R_CURL] = p[L_CURL] = 0.45F + 0.5F * shut;
        p[R_WRIST] = p[L_WRIST] = 0.3F * shut;
        p[HEAD_X] = 0.38F * in;
        p[LOOK] = 0.2F;
    }

    /** The right palm held out flat, a half step back. */
    private static void palm(float[] p, int look, float t, float age) {
        stand(p, look, age, 0);
        // in runs over 20 ticks, and the thighs split by 0.15 and -0.2 times in, with the left
        // knee bent.
        float in = VaultParts.smooth(t / 20.0F);
        VaultParts.set(p, RA_X, -1.48F, in);
        VaultParts.set(p, RA_Y, 0.05F, in);
        VaultParts.set(p, RA_Z, 0.0F, in);
        VaultParts.set(p, R_ELBOW, -0.12F, in);
        VaultParts.set(p, R_TWIST, 1.25F, in);
        VaultParts.set(p, R_WRIST, -0.9F, in);
        VaultParts.set(p, R_CURL, 0.0F, in);
        p[R_THUMB] = -0.3F * in;
        p[LEAN] = 0.07F * in;
        p[CHEST_X] = 0.08F * in;
        p[HEAD_X] = 0.18F * in;
        p[RL_X] = 0.15F * in;
        p[LL_X] = -0.2F * in; p[L_KNEE] = 0.2F * in;
        p[LOOK] = 0.3F;
    }

    /** Kneeling, bent forward, the right hand on the ground. */
    private static void ground(float[] p, int look, float t, float age) {
        kneel(p, look, age);
        // down runs over 28 ticks and bends the waist and chest, while head pitch stays fixed at
        // 0.32.
        float down = VaultParts.smooth(t / 28.0F);
        p[WAIST_X] = 0.5F * down;
        p[CHEST_X] = 0.32F * down;
        VaultParts.set(p, RA_X, -0.85F, down);
        VaultParts.set(p, R_ELBOW, -0.05F, down);
        VaultParts.set(p, R_TWIST, 1.25F, down);
        VaultParts.set(p, R_WRIST, -0.5F, down);
        VaultParts.set(p, R_CURL, 0.0F, down);
        p[HEAD_X] = 0.32F;
    }

    /** Kneeling and digging, with an occasional pause. */
    private static void tend(float[] p, int look, float age, int seed) {
        kneel(p, look, age);
        // stroke loops every 64 ticks, offset by the seed. work drops toward 0 during a 90-tick
        // bump in every 420, easing the body up and raising LOOK toward 0.95.
        float stroke = (age + seed * 13) % 64.0F / 64.0F;
        float dig = Mth.m_14031_(stroke * PI * 2.0F);
        // lift trails dig by 1.2 in phase, and only its positive part bends the wrist.
        float lift = Math.max(0.0F, Mth.m_14031_(stroke * PI * 2.0F - 1.2F));
        float work = 1.0F - now(age, 420.0F, 90.0F, seed);
        VaultParts.set(p, WAIST_X, 0.48F, work);
        VaultParts.set(p, CHEST_X, 0.26F, work);
        VaultParts.set(p, HEAD_X, 0.55F, work);
        p[HEAD_Z] = 0.06F;
        VaultParts.set(p, RA_X, -0.95F - dig * 0.16F, work);
        VaultParts.set(p, RA_Y, -0.12F, work);
        VaultParts.set(p, R_ELBOW, -0.3F + dig * 0.14F, work);
        VaultParts.set(p, R_WRIST, 0.3F + lift * 0.5F, work);
        p[R_CURL] = 0.9F;
        VaultParts.set(p, LA_X, -0.88F, work);
        VaultParts.set(p, LA_Y, 0.22F, work);
        VaultParts.set(p, L_ELBOW, -0.08F - Math.max(0.0F, -dig) * 0.06F, work);
        VaultParts.set(p, L_TWIST, -1.25F, work);
        VaultParts.set(p, L_WRIST, -0.5F, work);
        VaultParts.set(p, L_CURL, 0.0F, work);
        p[LOOK] = 0.25F + (1.0F - work) * 0.7F;
    }

    /** Kneeling: hands held out, brought to the chest, pressed, then opened. */
    private static void press(float[] p, int look, float t, float age) {
        kneel(p, look, age);
        // Four overlapping phases: hold over ticks 0-24, bring over 30-56, push over 58-74 fading
        // at 96-130, and open over 104-130. Later set calls on a slot come after the earlier ones.
        float hold = VaultParts.smooth(t / 24.0F);
        float bring = VaultParts.smooth((t - 30.0F) / 26.0F);
        float push = VaultParts.smooth((t - 58.0F) / 16.0F) * (1.0F - VaultParts.smooth((t - 96.0F) / 34.0F));
        float open = VaultParts.smooth((t - 104.0F) / 26.0F);
        VaultParts.set(p, RA_X, -1.0F, hold);
        VaultParts.set(p, RA_Y, -0.5F, hold);
        VaultParts.set(p, R_ELBOW, -0.7F, hold);
        VaultParts.set(p, R_TWIST, 1.25F, hold);
        VaultParts.set(p, LA_X, -1.0F, hold);
        VaultParts.set(p, LA_Y, 0.5F, hold);
        VaultParts.set(p, L_ELBOW, -0.7F, hold);
        VaultParts.set(p, L_TWIST, -1.25F, hold);
        p[R_CURL] = p[L_CURL] = 0.5F * (1.0F - bring) + 0.1F;
        VaultParts.set(p, RA_X, -0.5F, bring);
        VaultParts.set(p, RA_Y, -0.8F, bring);
        VaultParts.set(p, R_ELBOW, -1.65F, bring);
        VaultParts.set(p, R_WRIST, -0.5F, bring);
        VaultParts.set(p, LA_X, -0.5F, bring);
        VaultParts.set(p, LA_Y, 0.8F, bring);
        VaultParts.set(p, L_ELBOW, -1.65F, bring);
        VaultParts.set(p, L_WRIST, -0.5F, bring);
        p[CHEST_X] += 0.38F * push;
        p[WAIST_X] += 0.18F * push;
        p[HEAD_X] = 0.28F + 0.42F * push;
        p[R_THUMB] = p[L_THUMB] = 0.3F * push;
        VaultParts.set(p, RA_X, -0.32F, open);
        VaultParts.set(p, RA_Y, -0.1F, open);
        VaultParts.set(p, R_ELBOW, -0.55F, open);
        VaultParts.set(p, R_WRIST, 0.2F, open);
        VaultParts.set(p, R_TWIST, 1.3F, open);
        VaultParts.set(p, LA_X, -0.32F, open);
        VaultParts.set(p, LA_Y, 0.1F, open);
        VaultParts.set(p, L_ELBOW, -0.55F, open);
        VaultParts.set(p, L_WRIST, 0.2F, open);
        VaultParts.set(p, L_TWIST, -1.3F, open);
        VaultParts.set(p, HEAD_X, 0.08F, open);
        p[LOOK] = 0.15F + open * 0.8F;
    }

    /** Both arms raised forward, hands closing. */
    private static void raise(float[] p, int look, float t, float age) {
        stand(p, look, age, 0);
        // up runs over 50 ticks, and close, from tick 56 over 12, moves the curl from 0.05 to
        // 0.95.
        float up = VaultParts.smooth(t / 50.0F);
        float close = VaultParts.smooth((t - 56.0F) / 12.0F);
        VaultParts.set(p, RA_X, -1.3F, up);
        VaultParts.set(p, RA_Y, 0.12F, up);
        VaultParts.set(p, RA_Z, 0.1F, up);
        VaultParts.set(p, R_ELBOW, -0.25F, up);
        VaultParts.set(p, R_TWIST, 1.3F, up);
        VaultParts.set(p, LA_X, -1.3F, up);
        VaultParts.set(p, LA_Y, -0.12F, up);
        VaultParts.set(p, LA_Z, -0.1F, up);
        VaultParts.set(p, L_ELBOW, -0.25F, up);
        VaultParts.set(p, L_TWIST, -1.3F, up);
        p[R_CURL] = p[L_CURL] = 0.05F * (1.0F - close) + 0.95F * close;
        p[R_THUMB] = p[L_THUMB] = 0.5F * close;
        p[CHEST_X] = 0.12F - 0.16F * up;
        p[HEAD_X] = 0.1F;
        p[LOOK] = 1.0F;
    }

    /** A single nod. */
    private static void nod(float[] p, int look, float t, float age, int seed) {
        stand(p, look, age, seed);
        // dip rises over 12 ticks and falls from tick 24 over 14. LOOK is 1 - dip, so head
        // tracking gives way to the nod.
        float dip = VaultParts.smooth(t / 12.0F) * (1.0F - VaultParts.smooth((t - 24.0F) / 14.0F));
        p[HEAD_X] += 0.42F * dip;
        p[CHEST_X] += 0.05F * dip;
        p[LOOK] = 1.0F - dip;
    }

    /** Pointing with the right arm. */
    private static void point(float[] p, int look, float t, float age, int seed) {
        stand(p, look, age, seed);
        // out runs over 16 ticks and brings the arm nearly straight.
        float out = VaultParts.smooth(t / 16.0F);
        VaultParts.set(p, RA_X, -1.52F, out);
        VaultParts.set(p, RA_Y, -0.05F, out);
        VaultParts.set(p, RA_Z, 0.0F, out);
        VaultParts.set(p, R_ELBOW, -0.04F, out);
        VaultParts.set(p, R_CURL, 0.1F, out);
        VaultParts.set(p, R_TWIST, 1.0F, out);
        p[LOOK] = 1.0F;
    }

    /** Reaching to the belt for the axe, then settling into guard. */
    private static void draw(float[] p, float t, float age) {
        // Always uses look 3's stand, whatever look calls it. reach rises over 7 ticks and fades
        // at 8-13, and the guard frame is mixed in from tick 9 over 11.
        stand(p, 3, age, 0);
        float reach = VaultParts.smooth(t / 7.0F) * (1.0F - VaultParts.smooth((t - 8.0F) / 5.0F));
        VaultParts.set(p, RA_X, -0.25F, reach);
        VaultParts.set(p, RA_Y, 0.45F, reach);
        VaultParts.set(p, RA_Z, 0.35F, reach);
        VaultParts.set(p, R_ELBOW, -0.5F, reach);
        VaultParts.set(p, R_CURL, 0.9F, reach);
        VaultParts.set(p, CHEST_Y, -0.2F, reach);
        VaultParts.set(p, HEAD_X, 0.3F, reach);
        float[] g = new float[N];
        guard(g, age);
        float into = VaultParts.smooth((t - 9.0F) / 11.0F);
        // Each slot moves from the reach pose toward guard by into. At into 0.5, a slot at -0.2
        // whose guard value is -2.2 becomes -1.2.
        for (int i = 0; i < N; i++) p[i] += (g[i] - p[i]) * into;
        // AXE is set after the mix, so it is 1 from just after tick 8, before the guard mix is
        // complete.
        p[AXE] = t > 8.0F ? 1.0F : 0.0F; // the axe is in hand once drawn
    }

    /** Fighting guard: axe raised, left arm forward, legs apart. */
    private static void guard(float[] p, float age) {
        // The breath at rate 0.16 also moves DROP, by 0.15 times its value.
        float br = breath(age, 0.16F);
        p[DROP] = 1.3F + br * 0.15F;
        p[LEAN] = 0.1F;
        p[CHEST_Y] = 0.25F;
        p[CHEST_X] = 0.05F + br * 0.02F;
        p[HEAD_X] = -0.05F;
        p[RA_X] = -2.2F; p[RA_Z] = 0.35F;
        p[R_ELBOW] = -1.35F; p[R_CURL] = 0.95F; p[R_WRIST] = -0.2F;
        p[LA_X] = -0.85F; p[LA_Z] = -0.2F;
        p[L_ELBOW] = -0.55F; p[L_CURL] = 0.2F; p[L_TWIST] = -1.2F;
        p[RL_X] = 0.3F; p[R_KNEE] = 0.4F;
        p[LL_X] = -0.4F; p[L_KNEE] = 0.35F;
        p[LOOK] = 0.9F;
        p[WALK] = 1.0F;
        // AXE 1 puts the axe in hand for a look that has one.
        p[AXE] = 1.0F;
    }

    /** An axe blow from guard: wind up, then strike down and across. */
    private static void swing(float[] p, float t, float age) {
        // wind rises over 3 ticks and fades at 3-5. VaultParts.strike(t, 3, 7, 15) weights the
        // blow, whose set calls follow the wind calls.
        guard(p, age);
        float wind = VaultParts.smooth(t / 3.0F) * (1.0F - VaultParts.smooth((t - 3.0F) / 2.0F));
        VaultParts.set(p, RA_X, -2.75F, wind); // up and back
        VaultParts.set(p, CHEST_Y, 0.45F, wind);
        float blow = VaultParts.strike(t, 3.0F, 7.0F, 15.0F);
        VaultParts.set(p, RA_X, -0.30F, blow); // down and across
        VaultParts.set(p, R_ELBOW, -0.05F, blow);
        VaultParts.set(p, R_WRIST, 0.3F, blow);
        VaultParts.set(p, CHEST_Y, -0.35F, blow);
        VaultParts.set(p, CHEST_X, 0.35F, blow);
        VaultParts.set(p, LEAN, 0.25F, blow);
        VaultParts.set(p, LA_X, -0.20F, blow);
        // DROP and head pitch are added rather than set, so they build on guard's values.
        p[DROP] += 0.9F * blow;
        p[HEAD_X] += 0.15F * blow;
    }

    /** Getting up from lying, through sitting and kneeling, to the hunting stance. */
    private static void rise(float[] p, float t, float age, int seed) {
        // Four key frames: dead with eyes open, a sitting pose, look 4's kneel with the head and
        // jaw raised, and the hunting crouch.
        float[] lying = new float[N], sitting = new float[N], kneeling = new float[N], standing = new float[N];
        dead(lying, seed);
        lying[LIDS] = 0.0F;
        // In the sitting frame both thighs are at -pi/2 and the pelvis drops by 10.4.
        sitting[DROP] = 10.4F;
        sitting[LL_X] = sitting[RL_X] = -PI / 2.0F;
        sitting[WAIST_X] = 0.3F; sitting[CHEST_X] = 0.25F; sitting[HEAD_X] = 0.6F;
        sitting[RA_X] = sitting[LA_X] = -0.35F; sitting[L_CURL] = sitting[R_CURL] = 0.8F;
        sitting[JAW] = 0.8F;
        kneel(kneeling, 4, age);
        kneeling[HEAD_X] = 0.55F;
        kneeling[CHEST_X] = 0.3F;
        kneeling[JAW] = 0.6F;
        hunt(standing, age, seed);
        // each stage eases in after the one before
        float a = jerk(t / 10.0F), b = jerk((t - 13.0F) / 9.0F), c = jerk((t - 24.0F) / 11.0F);
        // a, b and c come from the one-argument jerk over ticks 0-10, 13-22 and 24-35. Each stage
        // mixes from the running result, so the later stages take over from the earlier ones.
        for (int i = 0; i < N; i++) {
            float v = lying[i] + (sitting[i] - lying[i]) * a;
            v += (kneeling[i] - v) * b;
            v += (standing[i] - v) * c;
            p[i] = v;
        }
        // looking about until standing
        p[HEAD_Z] += Mth.m_14031_(t * 1.3F) * 0.15F * (1.0F - c);
        // The wobble and the glance are scaled by 1 - c, so they shrink as the standing frame
        // takes over.
        p[HEAD_Y] += (Mth.m_14031_(t * 0.9F) > 0.6F ? 0.3F : 0.0F) * (1.0F - c);
    }

    /** An ease-out over 0..1 with a small overshoot. */
    private static float jerk(float x) {
        // k is 1 - (1 - x)^4, so x = 0.5 gives 0.9375, and then m_14031_(x * PI) * 0.08 is added.
        x = VaultParts.clamp(x);
        float k = 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x) * (1.0F - x);
        return k + Mth.m_14031_(x * PI) * 0.08F;
    }

    /** Hunting crouch: leaning forward, arms out, head snapping round now and then. */
    private static void hunt(float[] p, float age, int seed) {
        // The snap bump lasts 5 ticks in a period of 47 plus seed % 13, so entities snap at
        // different rates. It drives head roll, head yaw and the jaw.
        float snap = now(age, 47.0F + seed % 13, 5.0F, seed);
        float twitch = Mth.m_14031_(age * 0.31F + seed) * Mth.m_14031_(age * 0.07F);
        p[LEAN] = 0.2F;
        p[DROP] = 0.9F;
        p[CHEST_X] = 0.16F;
        // Seed parity picks the side of the chest roll, and seed % 3 picks the side of the snap's
        // yaw.
        p[CHEST_Z] = 0.06F * (seed % 2 == 0 ? 1 : -1);
        p[HEAD_X] = -0.3F;
        p[HEAD_Z] = 0.18F + twitch * 0.06F + snap * 0.35F;
        p[HEAD_Y] = snap * 0.4F * (seed % 3 == 0 ? -1 : 1);
        p[RA_X] = -1.0F; p[RA_Z] = 0.15F; p[R_ELBOW] = -0.4F;
        p[LA_X] = -0.8F; p[LA_Z] = -0.12F; p[L_ELBOW] = -0.6F;
        p[R_CURL] = p[L_CURL] = 0.55F + twitch * 0.15F;
        p[R_TWIST] = 1.2F; p[L_TWIST] = -1.2F;
        p[L_WRIST] = p[R_WRIST] = -0.35F;
        p[R_KNEE] = 0.22F; p[L_KNEE] = 0.3F;
        p[JAW] = 0.4F + twitch * 0.15F + snap * 0.4F;
        p[LOOK] = 0.7F;
        p[WALK] = 1.0F;
        p[AXE] = 1.0F;
    }

    /** A two-handed claw from the hunting crouch. */
    private static void claw(float[] p, float t, float age, int seed) {
        hunt(p, age, seed);
        // wind rises over 6 ticks and fades at 7-9. VaultParts.strike(t, 7, 10, 17) weights the
        // blow, whose set calls come after the wind calls.
        float wind = VaultParts.smooth(t / 6.0F) * (1.0F - VaultParts.smooth((t - 7.0F) / 2.0F));
        VaultParts.set(p, RA_X, -2.7F, wind);
        VaultParts.set(p, LA_X, -2.4F, wind);
        VaultParts.set(p, CHEST_X, -0.2F, wind);
        VaultParts.set(p, JAW, 1.0F, wind);
        float blow = VaultParts.strike(t, 7.0F, 10.0F, 17.0F);
        VaultParts.set(p, RA_X, -0.45F, blow);
        VaultParts.set(p, LA_X, -0.35F, blow);
        VaultParts.set(p, LEAN, 0.45F, blow);
        VaultParts.set(p, CHEST_X, 0.4F, blow);
        VaultParts.set(p, R_CURL, 1.0F, blow);
        VaultParts.set(p, L_CURL, 1.0F, blow);
    }

    /** Just fallen: lying with eyes open, shaking for the first 40 ticks. */
    private static void fallen(float[] p, float t, int seed) {
        dead(p, seed);
        p[LIDS] = 0.0F;
        // shake falls linearly from 1 to 0 over 40 ticks, so t = 10 gives 0.75. HEAD_Y keeps 60%
        // of dead's turn.
        float shake = Math.max(0.0F, 1.0F - t / 40.0F);
        p[CHEST_X] += Mth.m_14031_(t * 2.1F) * 0.06F * shake;
        p[HEAD_Y] *= 0.6F;
        p[RA_X] -= 0.5F;
        p[RA_Z] += 0.3F;
        p[LL_X] -= 0.35F;
        p[L_KNEE] = 0.6F;
        p[L_CURL] = p[R_CURL] = 0.8F;
        p[JAW] = 0.9F;
    }

    /** Adds the walk cycle to a pose. */
    private static void walk(float[] p, float swing, float gait, int look) {
        // Look 4 gets a shorter, uneven stride, extra tilt and head roll, and no arm swing.
        boolean dead = look == 4;
        // These looks, plus look 5, take the 0.5 stride, look 4 takes 0.55, and the rest take
        // 0.65. These looks also get more twist and tilt.
        boolean woman = look == 0 || look == 2 || look == 1 || look == 9 || look == 10;
        float phase = swing * 0.6662F;
        float s = Mth.m_14089_(phase);
        float c = Mth.m_14031_(phase);
        float stride = !woman && look != 5 ? (dead ? 0.55F : 0.65F) : 0.5F;
        // The thighs swing in opposite directions on s, and on look 4 the left thigh swings only
        // 60% as far.
        p[RL_X] += s * stride * gait;
        p[LL_X] -= s * stride * (dead ? 0.6F : 1.0F) * gait;
        // Each knee bends on its own half of the c wave: the right for negative c and the left for
        // positive c. Look 4's left knee bends by 0.4 instead of 0.85.
        p[R_KNEE] += Math.max(0.0F, -c) * 0.85F * gait;
        p[L_KNEE] += Math.max(0.0F, c) * (dead ? 0.4F : 0.85F) * gait;
        p[R_FOOT] += Math.max(0.0F, s) * -0.25F * gait + Math.max(0.0F, -s) * 0.3F * gait;
        p[L_FOOT] += Math.max(0.0F, -s) * -0.25F * gait + Math.max(0.0F, s) * 0.3F * gait;
        // When |c| is 1 the pelvis sits 0.2 * gait lower, and when c is 0 it rises 0.15 * gait
        // above rest.
        p[DROP] += (1.0F - Math.abs(c)) * -0.35F * gait + 0.2F * gait;
        p[TWIST] += s * (woman ? 0.06F : 0.04F) * gait;
        // Looks 9 and 10 add waist yaw and extra tilt.
        if (look == 9 || look == 10) {
            p[WAIST_Y] += s * 0.14F * gait;
            p[TILT] += c * 0.05F * gait;
        }
        p[CHEST_Y] -= s * 0.09F * gait;
        p[TILT] += c * (woman ? 0.04F : 0.02F) * gait;
        p[HEAD_Y] += s * 0.04F * gait;
        if (dead) {
            p[TILT] += c * 0.1F * gait;
            p[HEAD_Z] += c * 0.12F * gait;
            return;
        }
        // Arms swing only as far as they hang free.
        float rFree = VaultParts.clamp(1.0F - Math.abs(p[RA_X] + 0.1F) * 2.0F - Math.abs(p[R_ELBOW] + 0.15F));
        float lFree = VaultParts.clamp(1.0F - Math.abs(p[LA_X] + 0.1F) * 2.0F - Math.abs(p[L_ELBOW] + 0.15F));
        p[RA_X] -= s * 0.45F * gait * rFree;
        p[LA_X] += s * 0.45F * gait * lFree;
        // Each elbow bends further on only one half of the s wave.
        p[R_ELBOW] -= Math.max(0.0F, s) * 0.3F * gait * rFree;
        p[L_ELBOW] -= Math.max(0.0F, -s) * 0.3F * gait * lFree;
    }

    /** Adds head movement and gestures while talking, scaled by k. */
    private static void talking(float[] p, float age, float k, int look, NorsePose state) {
        // beat is a product of two waves. stress keeps only the parts where both of its waves are
        // positive.
        float beat = Mth.m_14031_(age * 0.45F) * Mth.m_14031_(age * 0.17F + 1.0F);
        float stress = Math.max(0.0F, Mth.m_14031_(age * 0.33F)) * Math.max(0.0F, Mth.m_14031_(age * 0.11F));
        // Look 0 moves its head and chest at 40% strength.
        float scale = look == 0 ? 0.4F : 1.0F;
        p[HEAD_X] += (beat * 0.04F + stress * 0.06F) * k * scale;
        p[HEAD_Z] += Mth.m_14031_(age * 0.09F) * 0.03F * k * scale;
        p[CHEST_X] += stress * 0.02F * k * scale;
        // While standing, looks 9 and 10 raise the left hand by hand, which is never negative and
        // is already scaled by k.
        if ((look == 9 || look == 10) && state == NorsePose.STAND) {
            float hand = Math.max(0.0F, Mth.m_14031_(age * 0.045F)) * k;
            VaultParts.set(p, LA_X, -0.85F, hand);
            VaultParts.set(p, LA_Z, 0.05F, hand);
            VaultParts.set(p, L_ELBOW, -0.75F, hand);
            VaultParts.set(p, L_CURL, 0.15F + 0.5F * Math.max(0.0F, Mth.m_14031_(age * 0.3F)), hand);
            p[HEAD_Z] += Mth.m_14031_(age * 0.06F) * 0.04F * k;
        }
        // && binds before ||, so the else branch runs only for looks 3 and 5 in STAND or MOURN.
        // Every other case takes this branch, where only looks 2 and 10 move the jaw.
        if (look != 3 && look != 5 || state != NorsePose.STAND && state != NorsePose.MOURN) {
            if (look == 2) {
                p[JAW] += 0.15F * k;
            } else if (look == 10) {
                p[JAW] += k * (0.2F + 0.55F * Math.max(0.0F, Mth.m_14031_(age * 1.7F + Mth.m_14031_(age * 0.6F) * 1.5F)));
            }
        } else {
            // Looks 3 and 5 gesture with the left hand while standing or mourning.
            float hand = Math.max(0.0F, Mth.m_14031_(age * (look == 5 ? 0.05F : 0.07F))) * k;
            // Look 5's gesture wave is slower than look 3's, and stress adds extra twist to the
            // hand.
            VaultParts.set(p, LA_X, -0.7F, hand);
            VaultParts.set(p, LA_Z, -0.1F, hand);
            VaultParts.set(p, L_ELBOW, -0.9F, hand);
            VaultParts.set(p, L_TWIST, -1.25F - 0.8F * stress, hand);
            VaultParts.set(p, L_CURL, 0.2F, hand);
            VaultParts.set(p, L_WRIST, -0.2F, hand);
        }
    }
}
