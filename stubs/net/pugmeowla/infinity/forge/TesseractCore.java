// Stand-in for the Infinity mod: the Tesseract's item renderer. Drawing does nothing in the stand-in.
package net.pugmeowla.infinity.forge;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class TesseractCore {
    public static void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, BakedModel model) {
    }
}
