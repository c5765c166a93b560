/*
 * Wraps a legacy biped model in a vanilla Model so it can be drawn where the game expects armor. A
 * caller binds the model, entity, parent pose source and texture through of(), which rearms the
 * one shared instance. The draw override then copies the parent's pose fields, interpolates the
 * entity's angles and limb motion, and renders inside a LegacyGL begin/end pair. Because the
 * instance is shared, each of() call overwrites the previous binding.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Adapts a legacy biped model to the vanilla armor model, drawing it once per bind with the parent's pose state
@OnlyIn(Dist.CLIENT)
public final class LegacyArmorModel extends Model {

    /**
     * One shared instance, so of() must be called before each draw because it replaces every bound
     * field.
     */
    private static final LegacyArmorModel INSTANCE = new LegacyArmorModel();

    private LegacyModelBiped model;
    private LivingEntity entity;
    private HumanoidModel<?> parent;
    private ResourceLocation texture;
    private boolean drawn;

    private LegacyArmorModel() {
        super(RenderType::m_110431_);
    }

    public static Model of(LegacyModelBiped model, LivingEntity entity, HumanoidModel<?> parent, ResourceLocation texture) {
        INSTANCE.model = model;
        INSTANCE.entity = entity;
        INSTANCE.parent = parent;
        INSTANCE.texture = texture;
        // Clearing drawn lets the next draw call render once for this new binding.
        INSTANCE.drawn = false;
        return INSTANCE;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer unused, int light, int overlay, float r, float g, float b, float a) {
        // A second call on the same binding, or a draw before any of() call, does nothing.
        if (drawn || model == null) {
            return;
        }
        drawn = true;

        float partialTicks = Minecraft.m_91087_().m_91296_(),
                limbSwing = 0, limbSwingAmount = 0;

        model.swingProgress = parent.f_102608_;
        model.isRiding = parent.f_102609_;
        model.isChild = parent.f_102610_;
        model.isSneak = parent.f_102817_;
        model.leftArmPose = pose(parent.f_102815_);
        model.rightArmPose = pose(parent.f_102816_);

        // Limb motion stays zero while entity.m_20159_() is true. Otherwise the amount is capped
        // at 1.0, and the swing phase is tripled when m_6162_() is true, so 0.4 becomes 1.2.
        if (!entity.m_20159_()) {
            limbSwingAmount = Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks));
            limbSwing = entity.f_267362_.m_267590_(partialTicks) * (entity.m_6162_() ? 3.0F : 1.0F);
        }

        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_),
                headYaw = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_),
                headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());

        LegacyGL.begin(pose, Minecraft.m_91087_().m_91269_().m_110104_(), light);
        try {
            LegacyGL.bindTexture(texture);
            LegacyGL.color(r, g, b, a);
            model.setLivingAnimations(entity, limbSwing, limbSwingAmount, partialTicks);
            // The yaw passed is head minus body yaw, so 30 and 10 give 20. The last argument,
            // 0.0625F, is a 1/16 scale.
            model.render(entity, limbSwing, limbSwingAmount, (float)entity.f_19797_ + partialTicks, headYaw - bodyYaw, headPitch, 0.0625F);
            // Color goes back to opaque white so later LegacyGL draws are not tinted by r, g, b,
            // a. end() sits in finally, so it runs even if rendering throws.
            LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * Three poses map by name, and every other parent pose falls back to ITEM.
     */
    private static LegacyModelBiped.ArmPose pose(HumanoidModel.ArmPose pose) {
        return switch (pose) {
            case EMPTY -> LegacyModelBiped.ArmPose.EMPTY;
            case BLOCK -> LegacyModelBiped.ArmPose.BLOCK;
            case BOW_AND_ARROW -> LegacyModelBiped.ArmPose.BOW_AND_ARROW;
            default -> LegacyModelBiped.ArmPose.ITEM;
        };
    }
}
