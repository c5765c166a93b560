// Stand-in for Palladium: the player animations from powers. None are loaded in the stand-in, so the pose
// is left as it is.
package net.threetag.palladium.client.model.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;

public class PalladiumAnimationRegistry {
    public static void applyAnimations(HumanoidModel<?> model, AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                                       float ageInTicks, float netHeadYaw, float headPitch, float partialTicks) {
    }

    public static BodyAnimation getBodyAnimation(AbstractClientPlayer player, HumanoidModel<?> model, float partialTicks) {
        return pose -> {
        };
    }

    /** A change to the whole body's pose. */
    @FunctionalInterface
    public interface BodyAnimation {
        void apply(PoseStack pose);
    }
}
