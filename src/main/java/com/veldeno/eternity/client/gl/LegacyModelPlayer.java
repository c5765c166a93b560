/*
 * Builds the player biped on a 64x64 sheet and adds a second, slightly larger copy of the body,
 * arms and legs for the outer skin layer. The constructor replaces the left limbs, and the right
 * arm for slim skins, so that each one reads its own texture region, then builds the wear parts on
 * the same pivots. Each frame setRotationAngles must run before render: it lets the biped pose its
 * limbs and then copies those angles onto the wear parts. render draws the wear parts after the
 * biped, under the same child or shifted transform.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Port of {@code ModelPlayer}: the biped on the 64x64 player skin, with the outer wear layer on
 * body, arms and legs and the three-pixel arms of slim skins.
 */
@OnlyIn(Dist.CLIENT)
public class LegacyModelPlayer extends LegacyModelBiped {

    public LegacyModelPart bipedLeftArmwear;
    public LegacyModelPart bipedRightArmwear;
    public LegacyModelPart bipedLeftLegwear;
    public LegacyModelPart bipedRightLegwear;
    public LegacyModelPart bipedBodyWear;

    /** The wear layer sits a quarter pixel outside the inner boxes. */
    public LegacyModelPlayer(float modelSize, boolean smallArms) {
        super(modelSize, 0.0F, 64, 64);
        // Slim arms are 3 pixels wide and pivot half a pixel lower, at y 2.5 instead of 2.0.
        int arm = smallArms ? 3 : 4;
        float shoulder = smallArms ? 2.5F : 2.0F;

        // The 64x64 sheet gives the left limbs their own texture instead of mirroring the right.
        bipedLeftArm = new LegacyModelPart(this, 32, 48);
        // Starting at x -1, a 4-wide arm reaches 3 and a 3-wide arm reaches 2, so the slim arm
        // loses its outer pixel and keeps the side next to the body.
        bipedLeftArm.addBox(-1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize);
        bipedLeftArm.setRotationPoint(5.0F, shoulder, 0.0F);
        bipedLeftArmwear = new LegacyModelPart(this, 48, 48);
        bipedLeftArmwear.addBox(-1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize + 0.25F);
        bipedLeftArmwear.setRotationPoint(5.0F, shoulder, 0.0F);

        // With wide arms the right arm is not rebuilt and stays as the biped made it.
        if (smallArms) {
            bipedRightArm = new LegacyModelPart(this, 40, 16);
            bipedRightArm.addBox(-2.0F, -2.0F, -2.0F, arm, 12, 4, modelSize);
            bipedRightArm.setRotationPoint(-5.0F, shoulder, 0.0F);
        }

        bipedRightArmwear = new LegacyModelPart(this, 40, 32);
        // Starting at -3 for 4 wide or at -2 for 3 wide puts the arm's inner side at x 1 in both
        // cases.
        bipedRightArmwear.addBox(smallArms ? -2.0F : -3.0F, -2.0F, -2.0F, arm, 12, 4, modelSize + 0.25F);
        bipedRightArmwear.setRotationPoint(-5.0F, shoulder, 0.0F);

        bipedLeftLeg = new LegacyModelPart(this, 16, 48);
        bipedLeftLeg.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize);
        bipedLeftLeg.setRotationPoint(1.9F, 12.0F, 0.0F);
        bipedLeftLegwear = new LegacyModelPart(this, 0, 48);
        bipedLeftLegwear.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize + 0.25F);
        bipedLeftLegwear.setRotationPoint(1.9F, 12.0F, 0.0F);
        bipedRightLegwear = new LegacyModelPart(this, 0, 32);
        bipedRightLegwear.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize + 0.25F);
        bipedRightLegwear.setRotationPoint(-1.9F, 12.0F, 0.0F);
        bipedBodyWear = new LegacyModelPart(this, 16, 32);
        bipedBodyWear.addBox(-4.0F, 0.0F, -2.0F, 8, 12, 4, modelSize + 0.25F);
        bipedBodyWear.setRotationPoint(0.0F, 0.0F, 0.0F);
    }

    /** Draws the biped, then the wear layer in the same child or sneaking frame. */
    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                       float headPitch, float scale) {
        super.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.pushMatrix();

        // Child models draw at half size, and the 24 scaled units along y are applied inside that
        // halved space.
        if (isChild) {
            LegacyGL.scale(0.5F, 0.5F, 0.5F);
            LegacyGL.translate(0.0F, 24.0F * scale, 0.0F);
        } else if (entity != null && entity.m_6047_()) {
            LegacyGL.translate(0.0F, 0.2F, 0.0F);
        }

        bipedLeftLegwear.render(scale);
        bipedRightLegwear.render(scale);
        bipedLeftArmwear.render(scale);
        bipedRightArmwear.render(scale);
        bipedBodyWear.render(scale);
        LegacyGL.popMatrix();
    }

    /** The wear layer follows the limbs it covers. */
    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scaleFactor, Entity entity) {
        // Runs after super, so the wear parts copy this frame's angles and not the previous
        // frame's.
        super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor, entity);
        copyModelAngles(bipedLeftLeg, bipedLeftLegwear);
        copyModelAngles(bipedRightLeg, bipedRightLegwear);
        copyModelAngles(bipedLeftArm, bipedLeftArmwear);
        copyModelAngles(bipedRightArm, bipedRightArmwear);
        copyModelAngles(bipedBody, bipedBodyWear);
    }
}
