// Stand-in for Forge 1.20.1 (client API): an item's client-side hooks, written from the mod's callers, not the real one.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** How an item is drawn: its own item renderer and the model its armour is drawn with (the mod gives both). */
public interface IClientItemExtensions {

    /** The renderer of items whose model asks for a built-in one. */
    BlockEntityWithoutLevelRenderer getCustomRenderer();

    /** The model the armour in that slot is drawn with, in place of the vanilla one passed in. */
    Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original);
}
