/*
 * Static check: a stack counts as a gauntlet only if its m_41619_ check is false and Gauntlet.is
 * accepts it.
 */
package com.veldeno.eternity.lib.lucraft.infinity.items;

import net.pugmeowla.infinity.gauntlet.Gauntlet;

public final class ItemInfinityGauntlet
{
  private ItemInfinityGauntlet() {}

  public static boolean is(net.minecraft.world.item.ItemStack stack)
  {
    return !stack.m_41619_() && Gauntlet.is(stack);
  }
}
