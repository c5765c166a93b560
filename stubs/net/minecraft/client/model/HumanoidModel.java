// Stand-in for Minecraft 1.20.1's HumanoidModel: head, hat, body, arms and legs, posed by setupAnim; drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    /** leftArmPose, rightArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /** createMesh: the vanilla humanoid body (the host's armour layers) */
    public static MeshDefinition m_170681_(CubeDeformation deformation, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation.m_171469_(0.5F)), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-1.9F, 12.0F + yOffset, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(1.9F, 12.0F + yOffset, 0.0F));
        return mesh;
    }

    /** setupAnim: head look, walking swing, riding, the attack swing, crouching and the idle arm bob */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        f_102810_.f_104204_ = 0.0F;
        f_102811_.f_104202_ = 0.0F;
        f_102811_.f_104200_ = -5.0F;
        f_102812_.f_104202_ = 0.0F;
        f_102812_.f_104200_ = 5.0F;
        float swing = limbSwing * 0.6662F;
        f_102811_.f_104203_ = Mth.m_14089_(swing + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        f_102812_.f_104203_ = Mth.m_14089_(swing) * 2.0F * limbSwingAmount * 0.5F;
        f_102811_.f_104205_ = 0.0F;
        f_102812_.f_104205_ = 0.0F;
        f_102813_.f_104203_ = Mth.m_14089_(swing) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = Mth.m_14089_(swing + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0.0F;
        f_102814_.f_104204_ = 0.0F;
        f_102813_.f_104205_ = 0.0F;
        f_102814_.f_104205_ = 0.0F;
        if (f_102609_) {
            f_102811_.f_104203_ += -(float) Math.PI / 5.0F;
            f_102812_.f_104203_ += -(float) Math.PI / 5.0F;
            f_102813_.f_104203_ = -1.4137167F;
            f_102813_.f_104204_ = (float) Math.PI / 10.0F;
            f_102813_.f_104205_ = 0.07853982F;
            f_102814_.f_104203_ = -1.4137167F;
            f_102814_.f_104204_ = -(float) Math.PI / 10.0F;
            f_102814_.f_104205_ = -0.07853982F;
        }
        f_102811_.f_104204_ = 0.0F;
        f_102812_.f_104204_ = 0.0F;
        attackSwing(entity);
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5F;
            f_102811_.f_104203_ += 0.4F;
            f_102812_.f_104203_ += 0.4F;
            f_102813_.f_104202_ = 4.0F;
            f_102814_.f_104202_ = 4.0F;
            f_102813_.f_104201_ = 12.2F;
            f_102814_.f_104201_ = 12.2F;
            f_102808_.f_104201_ = 4.2F;
            f_102810_.f_104201_ = 3.2F;
            f_102812_.f_104201_ = 5.2F;
            f_102811_.f_104201_ = 5.2F;
        } else {
            f_102810_.f_104203_ = 0.0F;
            f_102813_.f_104202_ = 0.1F;
            f_102814_.f_104202_ = 0.1F;
            f_102813_.f_104201_ = 12.0F;
            f_102814_.f_104201_ = 12.0F;
            f_102808_.f_104201_ = 0.0F;
            f_102810_.f_104201_ = 0.0F;
            f_102812_.f_104201_ = 2.0F;
            f_102811_.f_104201_ = 2.0F;
        }
        bob(f_102811_, ageInTicks, 1.0F);
        bob(f_102812_, ageInTicks, -1.0F);
        f_102809_.m_104315_(f_102808_);
    }

    private void attackSwing(T entity) {
        if (f_102608_ <= 0.0F) return;
        HumanoidArm main = entity.m_5737_();
        HumanoidArm arm = entity.f_20912_ == InteractionHand.OFF_HAND ? (main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT) : main;
        ModelPart part = arm == HumanoidArm.LEFT ? f_102812_ : f_102811_;
        f_102810_.f_104204_ = Mth.m_14031_(Mth.m_14116_(f_102608_) * ((float) Math.PI * 2.0F)) * 0.2F;
        if (arm == HumanoidArm.LEFT) f_102810_.f_104204_ *= -1.0F;
        f_102811_.f_104202_ = Mth.m_14031_(f_102810_.f_104204_) * 5.0F;
        f_102811_.f_104200_ = -Mth.m_14089_(f_102810_.f_104204_) * 5.0F;
        f_102812_.f_104202_ = -Mth.m_14031_(f_102810_.f_104204_) * 5.0F;
        f_102812_.f_104200_ = Mth.m_14089_(f_102810_.f_104204_) * 5.0F;
        f_102811_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104203_ += f_102810_.f_104204_;
        float f = 1.0F - f_102608_;
        f = 1.0F - f * f * f * f;
        float lift = Mth.m_14031_(f * (float) Math.PI);
        float reach = Mth.m_14031_(f_102608_ * (float) Math.PI) * -(f_102808_.f_104203_ - 0.7F) * 0.75F;
        part.f_104203_ -= lift * 1.2F + reach;
        part.f_104204_ += f_102810_.f_104204_ * 2.0F;
        part.f_104205_ += Mth.m_14031_(f_102608_ * (float) Math.PI) * -0.4F;
    }

    private static void bob(ModelPart arm, float ageInTicks, float side) {
        arm.f_104205_ += side * (Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F);
        arm.f_104203_ += side * Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
    }

    /** renderToBuffer: every part; drawing does nothing */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart part : new ModelPart[] {f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_}) {
            part.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        }
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW
    }
}
