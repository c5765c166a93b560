// Stand-in for Minecraft 1.20.1's ItemInHandRenderer: draws held items through the item renderer, in first person after Forge's
// RenderHandEvent.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** renderItem */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (!stack.m_41619_()) {
            itemRenderer.m_269491_(entity, stack, context, leftHand, pose, buffers, entity.m_9236_(), light, OverlayTexture.f_118083_,
                    entity.m_19879_() + context.ordinal());
        }
    }

    /**
     * renderHandsWithItems: the main hand, and the offhand when it holds something, each unless its RenderHandEvent is
     * canceled, draws its item in first person (the bare arm draws nothing).
     */
    public void m_109314_(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (hand == InteractionHand.OFF_HAND && stack.m_41619_()) continue;
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick, stack))) continue;
            boolean left = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.LEFT);
            // No swing or equip animation moves the item here, unlike Minecraft.
            m_269530_(player, stack, left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left,
                    pose, buffers, light);
        }
        buffers.m_109911_();
    }
}
