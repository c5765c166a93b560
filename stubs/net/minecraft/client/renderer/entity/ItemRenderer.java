// Stand-in for Minecraft 1.20.1's ItemRenderer: an item's model is picked by asking its registered model properties for the stack,
// level and holder, then the item is drawn by its custom renderer (Forge's client extensions; the default one draws nothing), as
// items with a built-in entity model are.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    /** renderStatic */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers,
            Level level, int seed) {
        m_269491_(null, stack, context, false, pose, buffers, level, light, overlay, seed);
    }

    /** renderStatic with a holder: the model's overrides ask the item's properties (no model is baked), then it is drawn */
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.m_41619_()) return;
        // Every property registered for the item is called and its value thrown away, while
        // Minecraft reads only the properties that the model's overrides name.
        ItemProperties.getProperties(stack.m_41720_()).forEach(property ->
                property.m_142187_(stack, level instanceof ClientLevel client ? client : null, entity, seed));
        IClientItemExtensions.of(stack).getCustomRenderer().m_108829_(stack, context, pose, buffers, light, overlay);
    }
}
