// Stand-in for Minecraft 1.20.1's PlayerModel: the humanoid with sleeves, pants and jacket following the limbs; wide or slim arms.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The slim argument to the constructor is ignored here, while the game's PlayerModel keeps it and,
 * for slim arms, shifts the arm half a pixel sideways in translateToHand. The mesh also lacks the
 * game's cloak and ear parts.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve */
    public final ModelPart f_103374_;
    /** rightSleeve */
    public final ModelPart f_103375_;
    /** leftPants */
    public final ModelPart f_103376_;
    /** rightPants */
    public final ModelPart f_103377_;
    /** jacket */
    public final ModelPart f_103378_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
        this.f_103376_ = root.m_171324_("left_pants");
        this.f_103377_ = root.m_171324_("right_pants");
        this.f_103378_ = root.m_171324_("jacket");
    }

    /** createMesh: the vanilla player parts */
    public static MeshDefinition m_170825_(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(grow, 0.0F);
        PartDefinition root = mesh.m_171576_();
        float armWidth = slim ? 3F : 4F;
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1F, -2F, -2F, armWidth, 12F, 4F, grow),
                PartPose.m_171419_(5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1F, -2F, -2F, armWidth, 12F, 4F, grow.m_171469_(0.25F)),
                PartPose.m_171419_(5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(slim ? -2F : -3F, -2F, -2F, armWidth, 12F, 4F, grow),
                PartPose.m_171419_(-5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(slim ? -2F : -3F, -2F, -2F, armWidth, 12F, 4F, grow.m_171469_(0.25F)),
                PartPose.m_171419_(-5F, slim ? 2.5F : 2F, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, grow),
                PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, grow.m_171469_(0.25F)),
                PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, grow.m_171469_(0.25F)),
                PartPose.m_171419_(-1.9F, 12F, 0F));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, grow.m_171469_(0.25F)),
                PartPose.f_171404_);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> allParts() {
        return List.of(f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_, f_103376_, f_103377_, f_103374_,
                f_103375_, f_103378_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }
}
