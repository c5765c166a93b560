/*
 * Gives a player an extended inventory whose single operation, clear, empties their Curios slots.
 * get() returns null when Curios is not loaded, so callers must check for null. Each wrapper holds
 * only the player and looks up the Curios inventory each time clear runs.
 */
package com.veldeno.eternity.lib.lucraft.extendedinventory.capabilities;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Curios-backed extended inventory.
 */
public final class CapabilityExtendedInventory implements IExtendedInventoryCapability
{
    public static final Object EXTENDED_INVENTORY_CAP = new Object();

    private final Player player;

    private CapabilityExtendedInventory(Player player)
    {
        this.player = player;
    }

    @Nullable
    public static IExtendedInventoryCapability get(Player player)
    {
        // Builds a new wrapper on every call instead of caching one per player.
        return ModList.get().isLoaded("curios") ? new CapabilityExtendedInventory(player) : null;
    }

    /**
     * Nothing is cleared until the returned inventory's clear() is called. If the player has no
     * Curios inventory, ifPresent skips the work.
     */
    @Override
    public ExtendedInventory getInventory()
    {
        // Clearing empties every regular and cosmetic Curios slot
        return () -> CuriosApi.getCuriosInventory(this.player).ifPresent((ICuriosItemHandler inventory) -> {
            for (ICurioStacksHandler handler : inventory.getCurios().values())
            {
                // Uses the same index for the cosmetic stacks, so each group's cosmetic handler
                // needs at least getSlots() slots.
                for (int i = 0; i < handler.getSlots(); i++)
                {
                    handler.getStacks().setStackInSlot(i, ItemStack.f_41583_);
                    handler.getCosmeticStacks().setStackInSlot(i, ItemStack.f_41583_);
                }
            }
        });
    }

    /** Does nothing. */
    public void syncToAll()
    {
    }
}
