/*
 * Builds the synth terminal's menu: slot 0 holds one mind-chip item that passes the brain check,
 * slots 1 to 27 are the main player inventory and slots 28 to 36 the hotbar. On the server it
 * wraps the terminal's inventory and position. On the client it gets an empty one-slot container
 * and the position read from the open packet. Shift-clicks move a chip out to the player
 * inventory, or move a brain item from the player inventory into the empty chip slot.
 */
package com.veldeno.eternity.inventory;

import com.veldeno.eternity.block.TileSynthTerminal;
import com.veldeno.eternity.item.ItemMindChip;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The synth terminal's menu: one chip slot upper left, player inventory beneath.
 */
public class ContainerSynthTerminal extends AbstractContainerMenu
{
  public static final int CHIP_X=16, CHIP_Y=42;
  public static final int INV_X=189, INV_Y=168;

  private final Container chip;
  /** Position of the terminal this menu belongs to. */
  private final BlockPos pos;

  /** Client-side construction from a screen-open packet carrying the block position. */
  public ContainerSynthTerminal(int id, Inventory player, FriendlyByteBuf buf)
  {
    // The position is read straight from the packet, so the server must have written it when
    // opening the screen.
    this(id, player, new SimpleContainer(1), buf.m_130135_());
  }

  /** Server-side construction from the terminal block. */
  public ContainerSynthTerminal(int id, Inventory player, TileSynthTerminal terminal)
  {
    this(id, player, terminal.getInventory(), terminal.m_58899_());
  }

  private ContainerSynthTerminal(int id, Inventory player, Container chip, BlockPos pos)
  {
    super(EternityGuis.TERMINAL_MENU.get(), id);
    this.chip=chip;
    this.pos=pos;
    m_38897_(new Slot(chip, 0, CHIP_X, CHIP_Y)
    {
      @Override
      public boolean m_5857_(ItemStack stack)
      {
        return ItemMindChip.isBrain(stack);
      }

      @Override
      public int m_6641_()
      {
        return 1;
      }
    });
    for(int row=0; row < 3; row++)
      for(int col=0; col < 9; col++)
        m_38897_(new Slot(player, col+row*9+9, INV_X+col*18, INV_Y+row*18));
    for(int col=0; col < 9; col++)
      m_38897_(new Slot(player, col, INV_X+col*18, INV_Y+226-168));
  }

  public BlockPos pos()
  {
    return pos;
  }

  /** The stack in the chip slot. */
  public ItemStack chip()
  {
    return m_38853_(0).m_7993_();
  }

  @Override
  public ItemStack m_7648_(Player player, int index)
  {
    // An index outside the slot list moves nothing.
    if(index < 0||index >= f_38839_.size())
      return ItemStack.f_41583_;
    Slot slot=f_38839_.get(index);
    if(!slot.m_6657_())
      return ItemStack.f_41583_;
    ItemStack stack=slot.m_7993_();
    ItemStack copy=stack.m_41777_();
    if(index==0)
    {
      // Searches the player slots from the end, so the chip goes to the hotbar first.
      if(!m_38903_(stack, 1, f_38839_.size(), true))
        return ItemStack.f_41583_;
    }
    else
    {
      // Any stack that fails the brain check stays where it is and is never offered to the chip
      // slot.
      if(!ItemMindChip.isBrain(stack)||!m_38903_(stack, 0, 1, false))
        return ItemStack.f_41583_;
    }
    if(stack.m_41619_())
      slot.m_269060_(ItemStack.f_41583_);
    else
      slot.m_6654_();
    return copy;
  }

  @Override
  public boolean m_6875_(Player player)
  {
    // Whether the menu stays open is decided by the chip container.
    return chip.m_6542_(player);
  }
}
