// Stand-in for Curios: a curio found in an entity's slots, with where it sits.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
