/*
 * Cancels TesseractCore.render at its head, so none of its drawing runs for any stack, display
 * context or hand, and nothing in this class draws in its place.
 */
package com.veldeno.eternity.mixin.infinity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.forge.TesseractCore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TesseractCore.class, remap = false)
public abstract class TesseractCoreMixin {

    // Always skips TesseractCore's own rendering.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private static void eternity$drawnByOurs(ItemStack stack, ItemDisplayContext context,
            boolean leftHand, PoseStack pose, MultiBufferSource buffers, BakedModel model, CallbackInfo ci) {

        // Cancelling at HEAD means no part of the original body executes, and every argument is
        // ignored.
        ci.cancel();
    }
}
