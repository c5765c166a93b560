/*
 * Times and draws the insertion of a circuit into a worn Neural Transfer Device. reach turns the
 * insertion tick stored on the device into ticks elapsed since then. raise and push map that count
 * through smooth ramps into 0..1 weights for the arm lift and the press, so any caller that shares
 * reach shares the same timing. addLayers gives every player renderer a Layer, which uses the same
 * reach to slide the circuit from beside the head into the device. It draws nothing once the count
 * reaches SEATED.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.item.ItemNeuralTransfer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * The Neural Transfer Device's insertion: the arm rises to the temple, the circuit slides into the
 * device and the arm comes down again. The timing is read here by the first-person hand
 * (NeuralHud); seen from outside, the circuit is drawn moving in at the temple.
 */
@OnlyIn(Dist.CLIENT)
public final class NeuralRender {

    private NeuralRender() {
    }

    /**
     * Each skin's renderer that is a PlayerRenderer is handed a new Layer built on it; renderers
     * of other types are passed over.
     */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            if ((Object) event.getSkin(skin) instanceof PlayerRenderer player) {
                player.m_115326_(new Layer(player));
            }
        }
    }

    /** Ticks, with the partial tick, since the circuit went into the worn device. */
    public static float reach(Player player, ItemStack device) {
        // The device's stored insertion tick is subtracted from the current tick plus partial
        // tick. The max with 0 keeps a stored time ahead of the clock from giving a negative
        // reach.
        double now = player.m_9236_().m_46467_() + Minecraft.m_91087_().m_91296_();
        return (float) Math.max(0.0, now - ItemNeuralTransfer.inserted(device));
    }

    /** How far the arm is raised: up by RAISED, held until SEATED, down again by LOWERED. */
    public static float raise(float reach) {
        // up ramps over 0..RAISED and down over SEATED..LOWERED, so both spans must be positive. A
        // reach of RAISED / 2 gives up = smooth(0.5) = 0.5, a half-raised arm.
        float up = smooth(reach / ItemNeuralTransfer.RAISED);
        float down = smooth((reach - ItemNeuralTransfer.SEATED) / (ItemNeuralTransfer.LOWERED - ItemNeuralTransfer.SEATED));
        // The product is 0 at reach 0 and from LOWERED on, and it holds at 1 between RAISED and
        // SEATED.
        return up * (1.0F - down);
    }

    /** The press that seats the circuit: in over SLIDE to SEATED, easing off just after. */
    public static float push(float reach) {
        // in rises over SLIDE..SEATED and off over the 4 ticks after SEATED. At SEATED + 2, off is
        // 0.5, so push is 0.5, and from SEATED + 4 push is 0.
        float in = smooth((reach - ItemNeuralTransfer.SLIDE) / (ItemNeuralTransfer.SEATED - ItemNeuralTransfer.SLIDE));
        float off = smooth((reach - ItemNeuralTransfer.SEATED) / 4.0F);
        return in * (1.0F - off);
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Smoothstep 3x² − 2x³ on the value from the line above gives 0 at 0, 0.15625 at 0.25, 0.5
        // at 0.5 and 1 at 1. Its slope is zero at both ends, so each motion eases in and out.
        return x * x * (3.0F - 2.0F * x);
    }

    /** Draws the circuit at the temple of a player seating one, until it is in. */
    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        Layer(PlayerRenderer renderer) {
            super((RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            ItemStack device = ItemNeuralTransfer.worn(player);

            // A device that isn't loaded has no circuit to show, so nothing is drawn.
            if (player.m_20145_() || !ItemNeuralTransfer.loaded(device)) {
                return;
            }

            float a = reach(player, device);

            // Past SEATED the circuit is inside the device. raise of 0 catches reach 0, including
            // a clock at or before the stored tick.
            if (a >= ItemNeuralTransfer.SEATED || raise(a) <= 0.0F) {
                return;
            }

            boolean right = player.m_5737_() == HumanoidArm.RIGHT;
            // side is −1 for a right main arm and +1 for a left one, which mirrors the offset and
            // the turn below.
            float side = right ? -1.0F : 1.0F;
            // Out beside the temple while the arm rises, then in against the device.
            float out = 1.0F - smooth((a - ItemNeuralTransfer.SLIDE) / (ItemNeuralTransfer.SEATED - ItemNeuralTransfer.SLIDE));
            // This push is matched by the pop at the end, keeping the head transform, offset, turn
            // and scale local to this one circuit.
            pose.m_85836_();
            this.m_117386_().f_102808_.m_104299_(pose);
            // out runs from 1 before SLIDE to 0 at SEATED, so the sideways offset shrinks from
            // 0.47 to 0.27 as the circuit moves in. It is then turned 90° about the vertical and
            // drawn at half size.
            pose.m_252880_(side * (0.27F + 0.2F * out), -0.3F, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(side * 90.0F));
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            // The display context follows the main arm, so the circuit is drawn as held in the
            // hand that raise lifts.
            Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(player, ItemNeuralTransfer.chip(device),
                    right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    !right, pose, buffers, light);
            pose.m_85849_();
        }
    }
}
