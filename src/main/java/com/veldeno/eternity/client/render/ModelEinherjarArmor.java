/*
 * Builds and animates the armor pieces for one equipment slot on a biped model. The static factory
 * caches one instance per slot index. The constructor empties all seven vanilla limb parts and
 * adds only that slot's pieces from the shared Einherjar sheet, passing a limb or an earlier piece
 * as each one's parent. Each frame, setLivingAnimations stores the partial tick; then
 * setRotationAngles runs the base posing, copies an armor stand's pose when rendering a stand, and
 * tilts the tassets and cape from the resulting body and leg angles. The cape reads interpolated
 * player fields using that stored partial tick, so setLivingAnimations should run first in each
 * frame.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModelBiped;
import com.veldeno.eternity.client.gl.LegacyModelPart;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Armor model for the Einherjar set. One cached instance per equipment slot, each holding only
 * the pieces of that slot, attached to the biped's limbs.
 */
@OnlyIn(Dist.CLIENT)
public class ModelEinherjarArmor extends LegacyModelBiped {

    /**
     * Cache indexed by the value slot.m_20749_() returns; every entity wearing a piece shares the
     * instance for its slot, including its per-frame state.
     */
    private static final ModelEinherjarArmor[] BY_SLOT = new ModelEinherjarArmor[4];

    private final VaultBoxes.Sheet sheet = VaultBoxes.EINHERJAR;
    /**
     * Four cape panels, each parented to the one before it, so their rotations add up down the
     * chain; they stay null except in the CHEST instance.
     */
    private final LegacyModelPart[] cape = new LegacyModelPart[4];
    /**
     * Set only by greaves(), so a non-null tassetF marks the LEGS instance.
     */
    private LegacyModelPart tassetF, tassetB;
    /**
     * Partial tick from the latest setLivingAnimations call; drape() uses it to interpolate player
     * fields.
     */
    private float partial;

    public static ModelEinherjarArmor of(EquipmentSlot slot) {
        int i = slot.m_20749_();
        // Built lazily on first request; later calls for the same index return that same object.
        if (BY_SLOT[i] == null) BY_SLOT[i] = new ModelEinherjarArmor(slot);
        return BY_SLOT[i];
    }

    private ModelEinherjarArmor(EquipmentSlot slot) {
        super(0f, 0f, VaultBoxes.EINHERJAR.width, VaultBoxes.EINHERJAR.height);
        // Emptying the vanilla boxes leaves the limbs as bare pivots, so only the Einherjar pieces
        // added below are drawn.
        for (LegacyModelPart p : new LegacyModelPart[] { bipedHead, bipedHeadwear,
                bipedBody, bipedRightArm, bipedLeftArm, bipedRightLeg, bipedLeftLeg })
            p.cubeList.clear();
        // Any slot other than HEAD, CHEST or LEGS gets the boots.
        switch (slot) {
            case HEAD -> helm();
            case CHEST -> cuirass();
            case LEGS -> greaves();
            default -> boots();
        }
    }

    private LegacyModelPart part(String name, LegacyModelPart parent,
            float x, float y, float z, float grow) {
        // Every piece comes from the same sheet whose size was passed to the super constructor.
        return VaultParts.part(this, sheet, name, parent, x, y, z, grow);
    }

    private void helm() {
        LegacyModelPart head = part("head", bipedHead, 0f, 0f, 0f, 0.5f);
        part("crestStem", head, 0f, -10.1f, 0f, 0f);
        part("crestBlade", head, 0f, -10.5f, 0f, 0f);
        // ring of segments on an arc from 45 to 315 degrees, each turned along the arc
        int n = 9;
        float radius = 3.2f;
        float ringY = -15.8f;
        for (int i = 0; i < n; i++) {
            // Step is 270/8 = 33.75 degrees, so i=0 gives 45 and i=8 gives 315; the division is
            // done in double, so no step is lost to integer rounding.
            float a = (float) Math.toRadians(45 + i * (270.0 / (n - 1)));
            LegacyModelPart seg = part("ring" + i, head,
                    radius * Mth.m_14031_(a),
                    ringY - radius * Mth.m_14089_(a), 0f, 0f);
            // Subtracting a quarter turn turns each segment along the arc: at 45 degrees, 0.785 -
            // 1.571 = -0.785 radians.
            seg.rotateAngleZ = a - 1.5707964f;
        }
        // the horns sit just outside the ring's two ends, tilted outward
        for (int side = -1; side <= 1; side += 2) {
            // side -1 uses the 315-degree end and the name hornR, side +1 the 45-degree end and
            // hornL, with radius 3.6 instead of 3.2.
            float a = (float) Math.toRadians(side < 0 ? 315 : 45);
            LegacyModelPart horn = part(side < 0 ? "hornR" : "hornL", head,
                    (radius + 0.4f) * Mth.m_14031_(a),
                    ringY - (radius + 0.4f) * Mth.m_14089_(a) + 0.3f, 0f, 0f);
            // Opposite tilts of plus and minus 0.75 radians mirror the two horns.
            horn.rotateAngleZ = 0.75f * side;
        }
    }

    private void cuirass() {
        LegacyModelPart chest = part("chest", bipedBody, 0f, 7f, 0f, 0.35f);
        part("claspR", chest, 0f, 0f, 0f, 0.35f);
        part("claspL", chest, 0f, 0f, 0f, 0.35f);
        part("abdomen", bipedBody, 0f, 12f, 0f, 0.4f);
        // cape panels chained from the chest, each hanging from the one above it
        LegacyModelPart parent = chest;
        for (int i = 0; i < cape.length; i++) {
            // The first panel is offset from the chest (y -7.4, z 3.1); each later panel sits 6
            // units below its parent panel.
            cape[i] = part("cape" + i, parent, 0f, i == 0 ? -7.4f : 6f, i == 0 ? 3.1f : 0f, 0f);
            parent = cape[i];
        }
        for (int side = -1; side <= 1; side += 2) {
            LegacyModelPart arm = side < 0 ? bipedRightArm : bipedLeftArm;
            String s = side < 0 ? "R" : "L";
            // side sign mirrors the x offset: -0.5 on the right arm and +0.5 on the left.
            LegacyModelPart upper = part("upper" + s, arm, 0.5f * side, -0.5f, 0f, 0.4f);
            part("pauldron" + s, upper, 0f, 0f, 0f, 0.4f);
            part("fore" + s, upper, 0.5f * side, 4.5f, 0f, 0.4f);
        }
    }

    private void greaves() {
        part("pelvis", bipedBody, 0f, 12f, 0f, 0.3f);
        part("tassetR", bipedBody, 0f, 12f, 0f, 0.3f);
        part("tassetL", bipedBody, 0f, 12f, 0f, 0.3f);
        // Front and back flaps sit 2.9 units either side of the body; they are kept in fields so
        // setRotationAngles can swing them.
        tassetF = part("tassetF", bipedBody, 0f, 12.6f, -2.9f, 0.2f);
        tassetB = part("tassetB", bipedBody, 0f, 12.6f, 2.9f, 0.2f);
        part("thighR", bipedRightLeg, 0f, 0f, 0f, 0.35f);
        part("thighL", bipedLeftLeg, 0f, 0f, 0f, 0.35f);
    }

    private void boots() {
        part("shinR", bipedRightLeg, 0f, 6f, 0f, 0.4f);
        part("shinL", bipedLeftLeg, 0f, 6f, 0f, 0.4f);
    }

    @Override
    public void setLivingAnimations(LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTicks) {
        super.setLivingAnimations(entity, limbSwing, limbSwingAmount, partialTicks);
        // Stored so drape() can use it later in setRotationAngles, which has no partial-tick
        // parameter.
        this.partial = partialTicks;
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float scale, Entity entity) {
        super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch,
                scale, entity);
        // armor stands take their limb angles from the stand's pose
        if (entity instanceof ArmorStand stand) pose(stand);
        // legs is the more forward (smaller) leg angle and back the larger one; both are read
        // after any armor-stand pose has been applied.
        float legs = Math.min(bipedRightLeg.rotateAngleX, bipedLeftLeg.rotateAngleX);
        float back = Math.max(bipedRightLeg.rotateAngleX, bipedLeftLeg.rotateAngleX);
        if (tassetF != null) {
            // Subtracting the body pitch offsets the flaps against the body's own tilt. The front
            // flap follows only negative leg angles, the back flap only positive ones. Example:
            // body 0.2, legs -0.5 gives -0.2 + (-0.4) = -0.6.
            tassetF.rotateAngleX = -bipedBody.rotateAngleX + Math.min(0f, legs) * 0.8f;
            tassetB.rotateAngleX = -bipedBody.rotateAngleX + Math.max(0f, back) * 0.7f;
        }
        // Only the CHEST instance has cape panels.
        if (cape[0] != null) drape(entity, back);
    }

    // copies the armor stand's pose angles (in degrees) onto the limbs
    private void pose(ArmorStand stand) {
        // Degrees-to-radians factor, equal to Math.toRadians(1).
        float d = 0.017453292f;
        bipedHead.rotateAngleX = d * stand.m_31680_().m_123156_();
        bipedHead.rotateAngleY = d * stand.m_31680_().m_123157_();
        bipedHead.rotateAngleZ = d * stand.m_31680_().m_123158_();
        // Rotation points are reset for the head and legs only; the body and arms keep their
        // current ones.
        bipedHead.setRotationPoint(0f, 1f, 0f);

        bipedBody.rotateAngleX = d * stand.m_31685_().m_123156_();
        bipedBody.rotateAngleY = d * stand.m_31685_().m_123157_();
        bipedBody.rotateAngleZ = d * stand.m_31685_().m_123158_();

        bipedLeftArm.rotateAngleX = d * stand.m_31688_().m_123156_();
        bipedLeftArm.rotateAngleY = d * stand.m_31688_().m_123157_();
        bipedLeftArm.rotateAngleZ = d * stand.m_31688_().m_123158_();
        bipedRightArm.rotateAngleX = d * stand.m_31689_().m_123156_();
        bipedRightArm.rotateAngleY = d * stand.m_31689_().m_123157_();
        bipedRightArm.rotateAngleZ = d * stand.m_31689_().m_123158_();

        bipedLeftLeg.rotateAngleX = d * stand.m_31691_().m_123156_();
        bipedLeftLeg.rotateAngleY = d * stand.m_31691_().m_123157_();
        bipedLeftLeg.rotateAngleZ = d * stand.m_31691_().m_123158_();
        bipedLeftLeg.setRotationPoint(1.9f, 11f, 0f);
        bipedRightLeg.rotateAngleX = d * stand.m_31694_().m_123156_();
        bipedRightLeg.rotateAngleY = d * stand.m_31694_().m_123157_();
        bipedRightLeg.rotateAngleZ = d * stand.m_31694_().m_123158_();
        bipedRightLeg.setRotationPoint(-1.9f, 11f, 0f);

        // The headwear follows the newly posed head.
        copyModelAngles(bipedHead, bipedHeadwear);
    }

    /** Lifts and sways the cape from the player's interpolated cape motion relative to the body,
     *  walk bob and the back leg's swing; other entities get a small fixed lift. */
    private void drape(Entity entity, float legsBack) {
        // Defaults used for entities that are not players: a fixed 0.06-radian lift and no sway.
        float lift = 0.06f, sway = 0.0f;
        if (entity instanceof Player player) {
            float t = this.partial;
            // Each term is prev + (cur - prev) * t; dx, dy and dz are the offsets between two such
            // interpolated positions.
            double dx = player.f_36102_ + (player.f_36105_ - player.f_36102_) * t
                    - (player.f_19854_ + (player.m_20185_() - player.f_19854_) * t);
            double dy = player.f_36103_ + (player.f_36106_ - player.f_36103_) * t
                    - (player.f_19855_ + (player.m_20186_() - player.f_19855_) * t);
            double dz = player.f_36104_ + (player.f_36075_ - player.f_36104_) * t
                    - (player.f_19856_ + (player.m_20189_() - player.f_19856_) * t);
            float yaw = (float) Math.toRadians(
                    player.f_20884_ + (player.f_20883_ - player.f_20884_) * t);
            double sin = Mth.m_14031_(yaw), cos = -Mth.m_14089_(yaw);
            // vertical lag of the cape behind the body, scaled and clamped
            float rise = Mth.m_14036_((float) dy * 10f, -6f, 32f);
            // Only the component in one direction is kept (negatives clamp to 0), scaled by 100.
            float behind = Math.max(0f,
                    (float) (dx * sin + dz * cos) * 100f);
            float side = (float) (dx * cos - dz * sin) * 100f;
            float bob = player.f_36099_ + (player.f_36100_ - player.f_36099_) * t;
            // The bob term is added after the clamp, so the final rise can fall outside -6..32.
            rise += Mth.m_14031_(
                    (player.f_19867_ + (player.f_19787_ - player.f_19867_) * t) * 6f) * 32f * bob;
            // Combined in degrees, clamped to 2..70, then converted. Example: behind 10 and rise 5
            // give 4 + 3.5 + 3 = 10.5 degrees, about 0.183 rad.
            lift = (float) Math.toRadians(Mth.m_14036_(4f + behind * 0.35f + rise * 0.6f, 2f, 70f));
            sway = (float) Math.toRadians(Mth.m_14036_(side * 0.4f, -25f, 25f));
        }
        // The top panel also subtracts the body pitch and swings out by 0.35 times any positive
        // back-leg angle. It applies half the sway.
        cape[0].rotateAngleX = lift - bipedBody.rotateAngleX + Math.max(0f, legsBack) * 0.35f;
        cape[0].rotateAngleZ = sway * 0.5f;
        // Because panels are chained, each lower panel adds 0.12 times lift on top of the panels
        // above it, so the bend builds up toward the bottom.
        for (int i = 1; i < cape.length; i++) {
            // lower panels bend only slightly further than the top one
            cape[i].rotateAngleX = lift * 0.12f;
            cape[i].rotateAngleZ = 0.0f;
        }
    }
}
