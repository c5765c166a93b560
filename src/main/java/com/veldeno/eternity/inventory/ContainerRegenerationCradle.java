/*
 * Builds the regeneration cradle's menu: slots 0 to 3 are the cradle's own, 4 to 30 the main
 * player inventory and 31 to 39 the hotbar. On the server it wraps the cradle block entity's
 * inventory and its four data values. On the client it gets a blank four-slot container and
 * four-value data, which the synced data slots fill in. The progress, total, variant and building
 * accessors read data indices 0 to 3. Buttons reach the cradle only on the server, and
 * shift-clicks move stacks between the cradle and the player inventory.
 */
package com.veldeno.eternity.inventory;

import com.veldeno.eternity.block.TileRegenerationCradle;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the regeneration cradle: four cradle slots with the player inventory under them,
 * plus the cradle's progress data.
 */
public class ContainerRegenerationCradle extends AbstractContainerMenu
{
  /** Screen positions of the four cradle slots. */
  public static final int[][] SLOT_XY={{38,41},{38,97},{234,41},{234,97}};

  /** Null on the client side. */
  @Nullable
  private final TileRegenerationCradle cradle;
  private final Container cradleSlots;
  private final ContainerData data;

  /** Client-side construction from a screen-open packet. */
  public ContainerRegenerationCradle(int id, Inventory player, FriendlyByteBuf buf)
  {
    this(id, player, null, new SimpleContainer(4),
        new SimpleContainerData(4));
    // Reads the block position written into the open packet and discards it, so that the buffer is
    // consumed.
    buf.m_130135_();
  }

  /** Server-side construction from the cradle block. */
  public ContainerRegenerationCradle(int id, Inventory player, TileRegenerationCradle cradle)
  {
    // Uses the cradle's own inventory and data, so the menu edits the block's real contents.
    this(id, player, cradle, cradle.getInventory(), cradle.data);
  }

  private ContainerRegenerationCradle(int id, Inventory player, @Nullable TileRegenerationCradle cradle,
      Container cradleSlots, ContainerData data)
  {
    super(EternityGuis.CRADLE_MENU.get(), id);
    this.cradle=cradle;
    this.cradleSlots=cradleSlots;
    this.data=data;
    for(int i=0; i < 4; i++)
    {
      int index=i;
      m_38897_(new Slot(cradleSlots, i, SLOT_XY[i][0], SLOT_XY[i][1])
      {
        @Override
        public boolean m_5857_(ItemStack stack)
        {
          return TileRegenerationCradle.accepts(index, stack);
        }

        @Override
        public int m_6641_()
        {
          // the first two slots hold one item each
          return index <= 1 ? 1 : 64;
        }
      });
    }
    for(int row=0; row < 3; row++)
      for(int col=0; col < 9; col++)
        m_38897_(new Slot(player, col+row*9+9, 63+col*18, 166+row*18));
    for(int col=0; col < 9; col++)
      m_38897_(new Slot(player, col, 63+col*18, 224));
    // Registers the four data values for syncing, which is how the client-side accessors get real
    // numbers.
    m_38884_(data);
  }

  public int progress()
  {
    return data.m_6413_(0);
  }

  public int total()
  {
    // Kept at least 1, so a screen dividing progress by total never divides by zero: a raw 0 reads
    // as 1.
    return Math.max(1, data.m_6413_(1));
  }

  public int variant()
  {
    return data.m_6413_(2);
  }

  public boolean building()
  {
    // Any non-zero value counts as building.
    return data.m_6413_(3)!=0;
  }

  @Override
  public boolean m_6366_(Player player, int id)
  {
    // On the client the cradle is null, so the click is only acknowledged there and acted on by
    // the server.
    if(cradle!=null)
      cradle.button(player, id);
    return true;
  }

  @Override
  public ItemStack m_7648_(Player player, int index)
  {
    // an out-of-range index moves nothing
    if(index < 0||index >= f_38839_.size())
      return ItemStack.f_41583_;
    Slot slot=f_38839_.get(index);
    if(!slot.m_6657_())
      return ItemStack.f_41583_;
    ItemStack stack=slot.m_7993_();
    ItemStack copy=stack.m_41777_();
    // Slots below this index belong to the cradle; the player inventory starts here.
    int own=4;
    if(index < own)
    {
      // Searches the player slots from the end, so a stack taken from the cradle tries the hotbar
      // first.
      if(!m_38903_(stack, own, f_38839_.size(), true))
        return ItemStack.f_41583_;
    }
    else
    {
      // the first cradle slot that accepts the stack takes it
      boolean moved=false;
      // If an accepting slot is full, the search goes on to the next slot that accepts the stack;
      // it stops at the first successful move.
      for(int i=0; i < own&&!moved; i++)
        if(TileRegenerationCradle.accepts(i, stack))
          moved=m_38903_(stack, i, i+1, false);
      if(!moved)
        return ItemStack.f_41583_;
    }
    // An emptied source slot is cleared; otherwise it is marked changed so the smaller count
    // syncs.
    if(stack.m_41619_())
      slot.m_269060_(ItemStack.f_41583_);
    else
      slot.m_6654_();
    return copy;
  }

  @Override
  public boolean m_6875_(Player player)
  {
    return cradleSlots.m_6542_(player);
  }

  @Nullable
  public BlockPos pos()
  {
    return cradle==null ? null : cradle.m_58899_();
  }
}
