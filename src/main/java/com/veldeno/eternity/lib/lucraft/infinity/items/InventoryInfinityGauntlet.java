/*
 * Exposes six type-keyed stone slots over a 27-socket container that is loaded from the gauntlet
 * stack when constructed. A slot index selects a type from SLOTS, and socketOf finds the socket
 * holding that type, so slots follow stone type rather than socket position. Every write ends in
 * markDirty, which saves the container back onto the stack.
 */
package com.veldeno.eternity.lib.lucraft.infinity.items;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import net.pugmeowla.infinity.gauntlet.Gauntlet;

public class InventoryInfinityGauntlet
{
  /**
   * Order fixes slot indices: 0 is SOUL, 5 is TIME.
   */
  public static final EnumInfinityStone[] SLOTS = {
    EnumInfinityStone.SOUL,
    EnumInfinityStone.REALITY,
    EnumInfinityStone.SPACE,
    EnumInfinityStone.POWER,
    EnumInfinityStone.MIND,
    EnumInfinityStone.TIME
  };

  public final net.minecraft.world.item.ItemStack stack;
  private final net.minecraft.world.SimpleContainer sockets = new net.minecraft.world.SimpleContainer(27);

  public InventoryInfinityGauntlet(net.minecraft.world.item.ItemStack stack)
  {
    this.stack = stack;
    Gauntlet.load(Gauntlet.stones(stack), sockets);
  }

  public int getSizeInventory()
  {
    return SLOTS.length;
  }

  public boolean isEmpty()
  {
    for (int i = 0; i < SLOTS.length; i++)
    {
      // Only sockets matched to a SLOTS type are checked, so an unrecognised item in a socket
      // still leaves this true.
      if (!getStackInSlot(i).m_41619_())
        return false;
    }
    return true;
  }

  public net.minecraft.world.item.ItemStack getStackInSlot(int index)
  {
    int socket = socketOf(index);
    return socket < 0 ? net.minecraft.world.item.ItemStack.f_41583_ : sockets.m_8020_(socket);
  }

  public void setInventorySlotContents(int index, net.minecraft.world.item.ItemStack stone)
  {
    if (index < 0 || index >= SLOTS.length)
      return;

    int socket = socketOf(index);
    // Example: index 3 with POWER in socket 4 refills socket 4; with no POWER present, the first
    // empty of sockets 0 to 5 is used, or nothing is stored if none is empty.
    if (socket >= 0)
      sockets.m_6836_(socket, net.minecraft.world.item.ItemStack.f_41583_);

    if (!stone.m_41619_())
    {
      int free = socket >= 0 ? socket : freeSocket();
      if (free >= 0)
        sockets.m_6836_(free, stone);
    }

    markDirty();
  }

  public net.minecraft.world.item.ItemStack removeStackFromSlot(int index)
  {
    net.minecraft.world.item.ItemStack stone = getStackInSlot(index);
    if (!stone.m_41619_())
      setInventorySlotContents(index, net.minecraft.world.item.ItemStack.f_41583_);
    return stone;
  }

  public void clear()
  {
    sockets.m_6211_();
    markDirty();
  }

  public void markDirty()
  {
    Gauntlet.setStones(stack, Gauntlet.save(sockets));
  }

  private int socketOf(int index)
  {
    if (index < 0 || index >= SLOTS.length) return -1;
    for (int i = 0; i < sockets.m_6643_(); i++)
    {
      if (ItemInfinityStone.getType(sockets.m_8020_(i)) == SLOTS[index])
        return i;
    }
    return -1;
  }

  private int freeSocket()
  {
    // Only the first six sockets are ever filled here, though socketOf still searches all 27.
    for (int i = 0; i < 6; i++)
    {
      if (sockets.m_8020_(i).m_41619_())
        return i;
    }
    return -1;
  }
}
