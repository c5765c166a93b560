/*
 * Builds a static model out of ten separate root parts, one per relic. Each root is a small tree
 * of child parts hung off a stand or plinth. Every part is made through part, which passes this
 * model, the RELICS sheet, a name, a parent and an offset to VaultParts.part. Children are placed
 * relative to their parent, so offsets chain down each tree. After construction only ring and look
 * change state, and they touch tineR, tineL and orb alone.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelVaultRelics extends LegacyModel {

    /**
     * Passed to every part call and read for the texture size, so all parts and the texture
     * dimensions come from one sheet.
     */
    private final VaultBoxes.Sheet sheet = VaultBoxes.RELICS;

    public final LegacyModelPart gauntlet, flame, fork, tablet, eye, crown, pedestal, casket, plinth, cradle;
    public final LegacyModelPart orb, tineR, tineL;

    private final LegacyModelPart[] fingers = new LegacyModelPart[4];
    private final LegacyModelPart[] tips = new LegacyModelPart[4];

    public ModelVaultRelics() {
        textureWidth = sheet.width;
        textureHeight = sheet.height;

        gauntlet = part("gStand", null, 0, 0, 0);
        LegacyModelPart cuff = part("gCuff", gauntlet, 0, -9, 0);
        LegacyModelPart hand = part("gHand", cuff, 0, -7, 0);
        part("gGemCentre", hand, 0, 0, 0);

        // one knuckle gem per finger
        String[] knuckles = {"gGemSpace", "gGemReality", "gGemPower", "gGemTime"};
        float[] curl = {0.18F, 0.10F, 0.14F, 0.26F};
        for (int i = 0; i < 4; i++) {
            // Fingers sit two units apart: x is -3, -1, 1 and 3 for i from 0 to 3, and the fan
            // angle on Z below runs -0.075, -0.025, 0.025, 0.075.
            float x = -3.0F + i * 2.0F;
            fingers[i] = part("gFinger" + i, hand, x, -6, 0);
            fingers[i].rotateAngleX = -curl[i];
            // the row fans out
            fingers[i].rotateAngleZ = (i - 1.5F) * 0.05F;
            // Each tip hangs 3 units along its finger and curls 1.6 times the finger's curl; for
            // the last finger that adds -0.416 on top of the finger's own -0.26, since the tip
            // inherits its parent's rotation.
            tips[i] = part("gTip" + i, fingers[i], 0, -6f / 2f, 0);
            tips[i].rotateAngleX = -curl[i] * 1.6F;
            part(knuckles[i], hand, x, -5.2F, -2.3F);
        }
        LegacyModelPart thumb = part("gThumb", hand, -4.4F, -2.5F, -0.5F);
        thumb.rotateAngleZ = -0.6F;
        thumb.rotateAngleX = -0.25F;
        LegacyModelPart thumbTip = part("gThumbTip", thumb, 0, -3, 0);
        thumbTip.rotateAngleZ = 0.3F;
        part("gGemSoul", thumb, 0, -1.6F, -1.0F);

        flame = part("fPillar", null, 0, 0, 0);
        LegacyModelPart chalice = part("fChalice", flame, 0, -24, 0);
        part("fEmbers", chalice, 0, 0, 0);
        // four claw prongs fanned around the chalice
        for (int i = 0; i < 4; i++) {
            // The index picks a corner: 0 gives (-1,-1), 1 gives (1,-1), 2 gives (-1,1) and 3
            // gives (1,1), so prongs sit at x and z of ±6.8 and the sign of each tilt follows its
            // corner.
            float sx = i % 2 == 0 ? -1 : 1;
            float sz = i < 2 ? -1 : 1;
            LegacyModelPart prong = part("fProng" + i, chalice, sx * 6.8F, -12, sz * 6.8F);
            prong.rotateAngleZ = sx * 0.32F;
            prong.rotateAngleX = -sz * 0.32F;
        }

        fork = part("tStand", null, 0, 0, 0);
        part("tFork", fork, 0, 0, 0);
        // The tines sit 3.5 units either side of the stem; they are the only parts ring moves.
        tineR = part("tTineR", fork, -3.5F, -19, 0);
        tineL = part("tTineL", fork, 3.5F, -19, 0);

        tablet = part("lStand", null, 0, 0, 0);
        LegacyModelPart slab = part("lSlab", tablet, 0, -4, 0);
        part("lSlabR", slab, 0, 0, 0);
        part("lSlabL", slab, 0, 0, 0);

        // the eye: a frame of two arches and side tabs around a turning orb
        eye = part("ePlinth", null, 0, 0, 0);
        LegacyModelPart frame = part("eMask", eye, 0, -21.5F, 0);
        arch(frame, "eArchOuter", 11, 14.0F, 9.0F, -0.5F);
        arch(frame, "eArchInner", 9, 10.5F, 5.5F, 1.0F);
        LegacyModelPart earR = part("eTabR", frame, -11.5F, -5.5F, 0);
        earR.rotateAngleZ = 0.35F;
        LegacyModelPart earL = part("eTabL", frame, 11.5F, -5.5F, 0);
        earL.rotateAngleZ = -0.35F;
        orb = part("eOrb", frame, 0, 0, 0);

        // the crown: a split skull with a chain of five horns on each side
        crown = part("cStand", null, 0, 0, 0);
        LegacyModelPart skull = part("cSkull", crown, 0, -2, 0);
        part("cSkullR", skull, 0, 0, 0);
        part("cSkullL", skull, 0, 0, 0);
        int[] hornLength = {7, 7, 6, 6, 5};
        for (int side = -1; side <= 1; side += 2) {
            String s = side < 0 ? "R" : "L";
            LegacyModelPart wing = part("cWing" + s, skull, side * 2.0F, -15, -0.5F);
            wing.rotateAngleZ = -side * 0.5F;
            LegacyModelPart parent = wing;
            for (int i = 0; i < 5; i++) {
                // The first horn is pushed 21.2 units out to its side of the wing; each later horn
                // starts at minus the previous horn's length, which is that horn's far end,
                // because the previous horn is its parent.
                LegacyModelPart horn = part("cHorn" + i + s, parent, i == 0 ? side * 21.2F : 0, i == 0 ? -0.5F : -hornLength[i - 1], 0);
                // Chained tilts add up: on the right (side -1) the first horn tilts -0.6 and each
                // of the next four adds 0.17, ending at 0.08 in total.
                horn.rotateAngleZ = i == 0 ? side * 0.6F : -side * 0.17F;
                parent = horn;
            }
        }

        pedestal = part("pPedestal", null, 0, 0, 0);
        part("pPedestalR", pedestal, 0, 0, 0);
        part("pPedestalL", pedestal, 0, 0, 0);

        // the casket: two halves with corner posts, crests and rings down its flanks
        casket = part("casket", null, 0, 0, 0);
        part("casketR", casket, 0, 0, 0);
        part("casketL", casket, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            float sx = i % 2 == 0 ? -1 : 1;
            float sz = i < 2 ? -1 : 1;
            // corner posts and their bulges
            part("kPost", casket, sx * 8.0F, 0, sz * 5.0F);
            part("kBulge", casket, sx * 6.6F, 0, sz * 5.3F);
        }
        part("kCrest", casket, 0, -12.8F, -5.6F);
        part("kCrest", casket, 0, -12.8F, 5.6F);

        // a ring of segments on both flanks of the casket, each segment tilted along the curve
        for (int side = -1; side <= 1; side += 2) {
            int n = 12;
            for (int i = 0; i < n; i++) {
                // Half steps keep segments off the exact top and bottom; with n at 12, i 0 gives a
                // of 15 degrees, so y is about -5.06 and z about 3.16, and the 0.75 + 0.25|cos a|
                // factor shrinks z by up to a quarter.
                double a = Math.PI * 2 * (i + 0.5) / n;          // angle around the ring
                double z = 3.3 * Math.cos(a) * (0.75 + 0.25 * Math.abs(Math.cos(a)));
                double y = -6.3 + 4.8 * Math.sin(a);
                double dz = -3.3 * Math.sin(a);                  // derivative of z
                double dy = 4.8 * Math.cos(a);                   // derivative of y
                // Both flanks get the same ring, mirrored at x of ±8.6.
                LegacyModelPart seg = part("kRing", casket, side * 8.6F, (float) y, (float) z);
                seg.rotateAngleX = (float) Math.atan2(dz, dy);   // lean to the slope
            }
        }

        plinth = part("plinth", null, 0, 0, 0);

        cradle = part("cradle", null, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            float sx = i % 2 == 0 ? -1 : 1;
            float sz = i < 2 ? -1 : 1;
            LegacyModelPart prong = part("cradleProng" + i, cradle, sx * 3.5F, -17, sz * 3.5F);
            prong.rotateAngleZ = sx * 0.2F;
            prong.rotateAngleX = -sz * 0.2F;
        }
    }

    /**
     * The root parts are the calls that pass a null parent.
     */
    private LegacyModelPart part(String name, LegacyModelPart parent, float x, float y, float z) {
        return VaultParts.part(this, sheet, name, parent, x, y, z);
    }

    /** Lays a chain of segments along a half-ellipse, each tilted along the curve. */
    private void arch(LegacyModelPart parent, String name, int n, float rx, float ry, float cy) {
        for (int i = 0; i < n; i++) {
            // For eArchOuter (n 11, rx 14, ry 9, cy -0.5), the middle segment i 5 gets a of pi/2
            // and sits at x 0, y -9.5.
            double a = Math.PI * (i + 0.5) / n;
            LegacyModelPart seg = part(name, parent, (float) (rx * Math.cos(a)), (float) (cy - ry * Math.sin(a)), 0);
            // The angle is atan2 of the curve's y slope (-ry cos a) over its x slope (-rx sin a),
            // so each segment lies along the arch.
            seg.rotateAngleZ = (float) Math.atan2(-ry * Math.cos(a), -rx * Math.sin(a));
        }
    }

    /** Sets the tuning fork tines' shiver for the given age and strength. */
    public void ring(float age, float strength) {
        // The value Mth.m_14031_ returns for age times 4.1 is scaled by 0.012 and by strength, so
        // a strength of 0 leaves both tines straight.
        float shiver = Mth.m_14031_(age * 4.1F) * 0.012F * strength;
        // Equal and opposite angles make the tines mirror each other, and each call overwrites the
        // last angle.
        tineR.rotateAngleZ = shiver;
        tineL.rotateAngleZ = -shiver;
    }

    /** Turns the eye's orb to the given yaw and pitch. */
    public void look(float yaw, float pitch) {
        // The angles are stored as given, with no clamping, and replace whatever the previous call
        // set.
        orb.rotateAngleY = yaw;
        orb.rotateAngleX = pitch;
    }
}
