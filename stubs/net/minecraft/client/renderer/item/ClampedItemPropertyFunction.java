// Stand-in for Minecraft 1.20.1's ClampedItemPropertyFunction: an item model property value, kept within 0 to 1.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike vanilla, there is no clamping call, so property values are never held to 0 to 1.
 */
@FunctionalInterface
public interface ClampedItemPropertyFunction {

    /** unclampedCall */
    float m_142187_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
}
