/*
 * Base for item renderers written against the legacy calls. The m_108829_ override opens LegacyGL
 * with its pose, buffer and light, then runs renderByItem with partialTicks 1.0. It closes
 * LegacyGL in a finally block, so an exception in the subclass still ends the session.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public abstract class LegacyItemRenderer extends BlockEntityWithoutLevelRenderer {

    protected LegacyItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public abstract void renderByItem(ItemStack stack, float partialTicks);

    public void renderByItem(ItemStack stack) {
        renderByItem(stack, 1.0F);
    }

    /**
     * Final, so subclasses cannot break the begin/end pairing.
     */
    @Override
    public final void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack pose,
                                MultiBufferSource buffer, int light, int overlay) {
        LegacyGL.begin(pose, buffer, light);
        try {
            renderByItem(stack);
        } finally {
            LegacyGL.end();
        }
    }

}
