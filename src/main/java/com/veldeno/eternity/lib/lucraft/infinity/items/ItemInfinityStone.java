/*
 * Maps items to stone types, trying each GauntletStone item first and then the five container
 * registry IDs in CONTAINERS. The ItemStack overloads return false or null when m_41619_ is true,
 * otherwise they delegate to the Item versions. is accepts both kinds, while isContainer consults
 * only the map.
 */
package com.veldeno.eternity.lib.lucraft.infinity.items;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.pugmeowla.infinity.gauntlet.GauntletStone;

public final class ItemInfinityStone
{
  /**
   * External container items that are recognized as infinity stones of the given type.
   */
  private static final Map<ResourceLocation, EnumInfinityStone> CONTAINERS = Map.of(
    new ResourceLocation("infinity", "tesseract"), EnumInfinityStone.SPACE,
    new ResourceLocation("infinity", "orb"), EnumInfinityStone.POWER,
    new ResourceLocation("infinity", "aether"), EnumInfinityStone.REALITY,
    new ResourceLocation("infinity", "eye_of_agamotto"), EnumInfinityStone.TIME,
    new ResourceLocation("infinity", "scepter"), EnumInfinityStone.MIND);

  /**
   * Private constructor; the class is used only through its static methods.
   */
  private ItemInfinityStone() {}

  public static boolean is(net.minecraft.world.item.ItemStack stack)
  {
    return !stack.m_41619_() && is(stack.m_41720_());
  }

  public static boolean is(net.minecraft.world.item.Item item)
  {
    return getType(item) != null;
  }

  @Nullable
  public static EnumInfinityStone getType(net.minecraft.world.item.ItemStack stack)
  {
    return stack.m_41619_() ? null : getType(stack.m_41720_());
  }

  @Nullable
  public static EnumInfinityStone getType(net.minecraft.world.item.Item item)
  {
    // Gauntlet stones take precedence: an item matched here never reaches the container lookup.
    for (GauntletStone stone : GauntletStone.ALL)
    {
      if (stone.item() == item)
        return EnumInfinityStone.fromGauntletStone(stone);
    }
    // Example: an item registered as infinity:orb yields POWER; an ID not in the map yields null.
    return CONTAINERS.get(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item));
  }

  /** True only for the external stone containers. */
  public static boolean isContainer(net.minecraft.world.item.ItemStack stack)
  {
    return !stack.m_41619_() && isContainer(stack.m_41720_());
  }

  public static boolean isContainer(net.minecraft.world.item.Item item)
  {
    return CONTAINERS.containsKey(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item));
  }

  public static int getEnergyPerTick(net.minecraft.world.item.ItemStack stack)
  {
    // The stack is not consulted; every stack reports the same amount.
    return 100000;
  }
}
