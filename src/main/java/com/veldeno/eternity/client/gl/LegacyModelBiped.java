/*
 * Builds a humanoid model's seven parts once, then poses and draws them on each frame. render
 * calls setRotationAngles first and then draws the parts, with child scaling or a sneak drop
 * around them. setRotationAngles resets the angles it uses and then layers effects in a fixed
 * order: walk swing, riding, held-item poses, attack swing, sneaking, idle sway and bow aim. Each
 * later step adds to or overwrites the earlier ones, and the hat copies the head last. The arm
 * poses and isSneak are read at pose time, so the renderer sets them beforehand.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Port of {@code ModelBiped}: head, hat, body, two arms and two legs on the 64-wide humanoid
 * sheet, posed for walking, riding, sneaking, swinging, blocking and drawing a bow.
 */
@OnlyIn(Dist.CLIENT)
public class LegacyModelBiped extends LegacyModel {

    /**
     * How each hand is held. holdPose reads it, and BOW_AND_ARROW on either side triggers the
     * two-armed aim.
     */
    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK,
        BOW_AND_ARROW
    }

    private static final float PI = (float) Math.PI;

    public LegacyModelPart bipedHead;
    public LegacyModelPart bipedHeadwear;
    public LegacyModelPart bipedBody;
    public LegacyModelPart bipedRightArm;
    public LegacyModelPart bipedLeftArm;
    public LegacyModelPart bipedRightLeg;
    public LegacyModelPart bipedLeftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    /**
     * Drives the sneaking pose only. render's 0.2 drop checks the entity's m_6047_() instead.
     */
    public boolean isSneak;

    /**
     * modelSize inflates every box, yOffset lowers every pivot, and the texture size is set before
     * the parts are built.
     */
    public LegacyModelBiped(float modelSize, float yOffset, int textureWidth, int textureHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        // Sizes are model pixels, 16 to a block, with y downward: the head is an 8 cube above the
        // neck at y 0, the body 8 by 12 by 4 below it.
        bipedHead = new LegacyModelPart(this, 0, 0);
        // Box offsets are measured from the pivot, so the head runs from -8 to 0 in y, above the
        // neck.
        bipedHead.addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8, modelSize);
        bipedHead.setRotationPoint(0.0F, yOffset, 0.0F);
        // The hat is the head's box grown 0.5 on every side, drawn from u 32 of the sheet.
        bipedHeadwear = new LegacyModelPart(this, 32, 0);
        bipedHeadwear.addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8, modelSize + 0.5F);
        bipedHeadwear.setRotationPoint(0.0F, yOffset, 0.0F);
        bipedBody = new LegacyModelPart(this, 16, 16);
        bipedBody.addBox(-4.0F, 0.0F, -2.0F, 8, 12, 4, modelSize);
        bipedBody.setRotationPoint(0.0F, yOffset, 0.0F);
        // Arms 4 wide hang from shoulders 5 either side of centre and 2 below the neck; the left
        // one mirrors the right one's texture.
        bipedRightArm = new LegacyModelPart(this, 40, 16);
        bipedRightArm.addBox(-3.0F, -2.0F, -2.0F, 4, 12, 4, modelSize);
        bipedRightArm.setRotationPoint(-5.0F, 2.0F + yOffset, 0.0F);
        bipedLeftArm = new LegacyModelPart(this, 40, 16);
        bipedLeftArm.mirror = true;
        // Each arm's box runs from 4 to 8 out from the centre, flush with the 8-wide body.
        bipedLeftArm.addBox(-1.0F, -2.0F, -2.0F, 4, 12, 4, modelSize);
        bipedLeftArm.setRotationPoint(5.0F, 2.0F + yOffset, 0.0F);
        // Legs hang from hips 1.9 either side, at y 12 where the body ends.
        bipedRightLeg = new LegacyModelPart(this, 0, 16);
        bipedRightLeg.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize);
        // Each leg's box runs from 3.9 out to 0.1 past the centre, so the two legs overlap by 0.2.
        bipedRightLeg.setRotationPoint(-1.9F, 12.0F + yOffset, 0.0F);
        bipedLeftLeg = new LegacyModelPart(this, 0, 16);
        bipedLeftLeg.mirror = true;
        bipedLeftLeg.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize);
        bipedLeftLeg.setRotationPoint(1.9F, 12.0F + yOffset, 0.0F);
    }

    /** Poses the model, then draws it; children get a big head and a half-size body. */
    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                       float headPitch, float scale) {
        // Posed first, so the angles are set before any part draws.
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        LegacyGL.pushMatrix();

        if (isChild) {
            // A three-quarter head, moved 16 down to sit on a half-size body. At 0.5 the 24 pixels
            // of body and legs stand 12 tall, so the body is moved 24 down to stand on the ground.
            LegacyGL.scale(0.75F, 0.75F, 0.75F);
            LegacyGL.translate(0.0F, 16.0F * scale, 0.0F);
            bipedHead.render(scale);
            // The head's matrix is popped and a fresh one pushed, so the body's 0.5 scale does not
            // stack on the head's 0.75.
            LegacyGL.popMatrix();
            LegacyGL.pushMatrix();
            LegacyGL.scale(0.5F, 0.5F, 0.5F);
            LegacyGL.translate(0.0F, 24.0F * scale, 0.0F);
        } else if (entity != null && entity.m_6047_()) {
            // A sneaker is drawn 0.2 blocks lower, about 3 pixels.
            LegacyGL.translate(0.0F, 0.2F, 0.0F);
        }

        // An adult's head is drawn here with the body; a child's was already drawn above.
        if (!isChild) {
            bipedHead.render(scale);
        }

        bipedBody.render(scale);
        bipedRightArm.render(scale);
        bipedLeftArm.render(scale);
        bipedRightLeg.render(scale);
        bipedLeftLeg.render(scale);
        bipedHeadwear.render(scale);
        // Pops the child's second push or the adult's single push, so pushes and pops always pair.
        LegacyGL.popMatrix();
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scaleFactor, Entity entity) {
        // Degrees to radians: 0.017453292 is π / 180, so a 90-degree turn is 1.57.
        bipedHead.rotateAngleY = netHeadYaw * 0.017453292F;
        bipedHead.rotateAngleX = headPitch * 0.017453292F;
        bipedBody.rotateAngleY = 0.0F;
        // The shoulders go back to ±5 with z 0 on every frame, because the swing step below moves
        // them.
        bipedRightArm.rotationPointZ = 0.0F;
        bipedRightArm.rotationPointX = -5.0F;
        bipedLeftArm.rotationPointZ = 0.0F;
        bipedLeftArm.rotationPointX = 5.0F;

        // Arms and legs swing in opposite phase; 0.6662 sets the stride length.
        float walk = limbSwing * 0.6662F;
        bipedRightArm.rotateAngleX = Mth.m_14089_(walk + PI) * limbSwingAmount;
        bipedLeftArm.rotateAngleX = Mth.m_14089_(walk) * limbSwingAmount;
        bipedRightArm.rotateAngleZ = 0.0F;
        bipedLeftArm.rotateAngleZ = 0.0F;
        // Legs swing 1.4 times as far as arms: at full stride the arms reach 1 radian, 57 degrees,
        // and the legs 80.
        bipedRightLeg.rotateAngleX = Mth.m_14089_(walk) * 1.4F * limbSwingAmount;
        bipedLeftLeg.rotateAngleX = Mth.m_14089_(walk + PI) * 1.4F * limbSwingAmount;
        bipedRightLeg.rotateAngleY = 0.0F;
        bipedLeftLeg.rotateAngleY = 0.0F;
        bipedRightLeg.rotateAngleZ = 0.0F;
        bipedLeftLeg.rotateAngleZ = 0.0F;

        if (isRiding) {
            // Arms forward, legs out in front and splayed.
            // The arms go 36 degrees forward. -1.4137167 (0.45π) lifts the legs 81 degrees, PI / 10
            // turns them 18 degrees out and 0.07853982 (π / 40) tilts them 4.5.
            bipedRightArm.rotateAngleX -= PI / 5.0F;
            bipedLeftArm.rotateAngleX -= PI / 5.0F;
            // The legs' walk swing is replaced, not added to, so a rider's legs stay still.
            bipedRightLeg.rotateAngleX = -1.4137167F;
            bipedRightLeg.rotateAngleY = PI / 10.0F;
            bipedRightLeg.rotateAngleZ = 0.07853982F;
            bipedLeftLeg.rotateAngleX = -1.4137167F;
            bipedLeftLeg.rotateAngleY = -PI / 10.0F;
            bipedLeftLeg.rotateAngleZ = -0.07853982F;
        }

        bipedRightArm.rotateAngleY = 0.0F;
        bipedRightArm.rotateAngleZ = 0.0F;
        // Runs on the walk angles, so a held item or block keeps half the arm's swing.
        holdPose(bipedLeftArm, leftArmPose, 1.0F);
        holdPose(bipedRightArm, rightArmPose, -1.0F);

        // The swing step runs only for a positive swingProgress.
        if (swingProgress > 0.0F) {
            // The body twists with the swing; the swinging arm rises and comes across.
            boolean left = swingsLeft(entity);
            LegacyModelPart arm = left ? bipedLeftArm : bipedRightArm;
            // The twist peaks at 0.2 radians, 11 degrees, early in the swing, when swingProgress is
            // 1/16. The shoulders ride round with it, 5 from the centre.
            bipedBody.rotateAngleY = Mth.m_14031_(Mth.m_14116_(swingProgress) * PI * 2.0F) * 0.2F * (left ? -1.0F : 1.0F);
            bipedRightArm.rotationPointZ = Mth.m_14031_(bipedBody.rotateAngleY) * 5.0F;
            bipedRightArm.rotationPointX = -Mth.m_14089_(bipedBody.rotateAngleY) * 5.0F;
            bipedLeftArm.rotationPointZ = -Mth.m_14031_(bipedBody.rotateAngleY) * 5.0F;
            bipedLeftArm.rotationPointX = Mth.m_14089_(bipedBody.rotateAngleY) * 5.0F;
            // Both arms turn with the body, and the left arm also tips forward by the same amount.
            bipedRightArm.rotateAngleY += bipedBody.rotateAngleY;
            bipedLeftArm.rotateAngleY += bipedBody.rotateAngleY;
            bipedLeftArm.rotateAngleX += bipedBody.rotateAngleY;
            // rest is (1 - swingProgress)^4, so the lift rises fast and falls slowly: it peaks
            // when rest is 0.5, at a swingProgress of about 0.16.
            float rest = 1.0F - swingProgress;
            rest *= rest;
            rest *= rest;
            // At swingProgress 0.16, rest is 0.84^4, about 0.5, so lift is sin(0.5π) = 1.
            float lift = Mth.m_14031_((1.0F - rest) * PI);
            // Looking down shortens the reach; with the head level it adds up to 0.525 radians.
            float reach = Mth.m_14031_(swingProgress * PI) * -(bipedHead.rotateAngleX - 0.7F) * 0.75F;
            // The lift raises the arm up to 1.2 radians, 69 degrees, and -0.4 brings it 23 degrees
            // across at mid-swing.
            arm.rotateAngleX -= lift * 1.2F + reach;
            // The swinging arm already took one share of the twist above, so it ends with three
            // times the body's twist.
            arm.rotateAngleY += bipedBody.rotateAngleY * 2.0F;
            arm.rotateAngleZ += Mth.m_14031_(swingProgress * PI) * -0.4F;
        }

        // Sneaking leans the body 0.5 radians, 29 degrees, and the arms 0.4 forward; the legs go 4
        // back and 3 up and the head 1 down.
        if (isSneak) {
            bipedBody.rotateAngleX = 0.5F;
            bipedRightArm.rotateAngleX += 0.4F;
            bipedLeftArm.rotateAngleX += 0.4F;
            bipedRightLeg.rotationPointZ = 4.0F;
            bipedLeftLeg.rotationPointZ = 4.0F;
            bipedRightLeg.rotationPointY = 9.0F;
            bipedLeftLeg.rotationPointY = 9.0F;
            bipedHead.rotationPointY = 1.0F;
        } else {
            // Every value that sneaking changes is set back here, so a model that stops sneaking
            // returns to standing.
            bipedBody.rotateAngleX = 0.0F;
            bipedRightLeg.rotationPointZ = 0.1F;
            bipedLeftLeg.rotationPointZ = 0.1F;
            bipedRightLeg.rotationPointY = 12.0F;
            bipedLeftLeg.rotationPointY = 12.0F;
            bipedHead.rotationPointY = 0.0F;
        }

        // Idle breathing sway: the arms drift out 0 to 0.1 radians every 70 ticks (2π / 0.09), and
        // forward and back 0.05 every 94 (2π / 0.067).
        bipedRightArm.rotateAngleZ += Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        bipedLeftArm.rotateAngleZ -= Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        bipedRightArm.rotateAngleX += Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
        bipedLeftArm.rotateAngleX -= Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;

        // Runs after the sway and swing, so the aim overwrites both arms' X and Y and leaves only
        // the Z sway.
        if (rightArmPose == ArmPose.BOW_AND_ARROW || leftArmPose == ArmPose.BOW_AND_ARROW) {
            // Both arms aim along the look, the drawing arm turned 0.4 further out.
            float bow = rightArmPose == ArmPose.BOW_AND_ARROW ? 0.4F : 0.0F;
            float offhand = rightArmPose == ArmPose.BOW_AND_ARROW ? 0.0F : 0.4F;
            // 0.1 either way splays the arms 11 degrees apart, and -PI / 2 raises them level.
            bipedRightArm.rotateAngleY = -0.1F + bipedHead.rotateAngleY - offhand;
            bipedLeftArm.rotateAngleY = 0.1F + bipedHead.rotateAngleY + bow;
            bipedRightArm.rotateAngleX = -PI / 2.0F + bipedHead.rotateAngleX;
            bipedLeftArm.rotateAngleX = -PI / 2.0F + bipedHead.rotateAngleX;
        }

        // Runs last, so the hat follows every change to the head, the sneaking pivot included.
        copyModelAngles(bipedHead, bipedHeadwear);
    }

    /** side is 1 for the left arm and -1 for the right, which turns a blocking arm inward. */
    private static void holdPose(LegacyModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case EMPTY -> arm.rotateAngleY = 0.0F;
            // -0.9424779 (0.3π) raises the arm 54 degrees; 0.5235988 (π / 6) turns it 30 degrees.
            case BLOCK -> {
                // An arm at 0.4 in the walk becomes 0.2 - 0.94 = -0.74.
                arm.rotateAngleX = arm.rotateAngleX * 0.5F - 0.9424779F;
                arm.rotateAngleY = 0.5235988F * side;
            }
            // Half the walking swing, raised PI / 10, 18 degrees.
            case ITEM -> {
                arm.rotateAngleX = arm.rotateAngleX * 0.5F - PI / 10.0F;
                arm.rotateAngleY = 0.0F;
            }
            // BOW_AND_ARROW lands here and leaves the arm as it is, for the aim step to set later.
            default -> {
            }
        }
    }

    /** Whether the swinging hand is on the left: the main arm, or the other one for the off hand. */
    private static boolean swingsLeft(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }

        // With the main arm on the left, a main-hand swing is on the left and an off-hand swing on
        // the right. A non-living entity always counts as right.
        boolean mainLeft = living.m_5737_() == HumanoidArm.LEFT;
        return living.f_20912_ == InteractionHand.OFF_HAND ? !mainLeft : mainLeft;
    }

    /** Also copies the arm poses and sneaking from another biped. */
    @Override
    public void setModelAttributes(LegacyModel model) {
        // Copies the base fields first, then the biped's own fields only when the source is also a
        // biped. Any other source leaves them untouched.
        super.setModelAttributes(model);

        if (model instanceof LegacyModelBiped biped) {
            this.leftArmPose = biped.leftArmPose;
            this.rightArmPose = biped.rightArmPose;
            this.isSneak = biped.isSneak;
        }
    }
}
