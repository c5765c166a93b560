package com.veldeno.eternity.inventory;

import com.veldeno.eternity.entity.ArmorPowers;
import com.veldeno.eternity.entity.ArmorSkin;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.Overcharge;
import com.veldeno.eternity.item.ItemAstralRegulator;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Menu for the destroyer armor. Slots: the fuel slot, a slot nothing can be placed in, the mending
 * slot, six stone slots and the regulator slot (both usable once CRADLE is forged), then the player
 * inventory. Buttons forge upgrades, paint skins and surge charge.
 */
public class ContainerDestroyerArmor extends AbstractContainerMenu
{
  /** Skin buttons are {@code PAINT+ordinal}, forge buttons {@code ordinal}. */
  public static final int PAINT=200;
  /** Surge buttons are {@code SURGE+(part+1)*8+step}: part -1 means no Overcharge part, otherwise
   *  the Overcharge ordinal; step indexes SURGE_STEPS. */
  public static final int SURGE=400;
  /**
   * Seven steps fit in each row of eight ids. The eighth id in a row is rejected.
   */
  public static final int[] SURGE_STEPS={-1, 1, -10, 10, -100, 100, Integer.MIN_VALUE};

  public static int surgeButton(int part, int step)
  {
    // surgeButton(-1, 0) is 400, and surgeButton(0, 3) is 400+8+3=411.
    return SURGE+(part+1)*8+step;
  }

  public final EntityDestroyerArmor armor;

  /** Index of the first player-inventory slot. */
  public static final int PLAYER=10;

  public ContainerDestroyerArmor(int containerId, Inventory playerInventory, EntityDestroyerArmor armor)
  {
    super(EternityGuis.ARMOR_MENU.get(), containerId);
    this.armor=armor;
    Container inv=armor.getInventory();
    // Menu slot 0 matches container slot 0, and so on through 9, so index checks in quick-move use
    // the same numbers.
    m_38897_(new Slot(inv, 0, 0, 0)
    {
      @Override
      public boolean m_5857_(ItemStack stack)
      {
        return feeds(stack);
      }
    });
    // Placement is refused here, but the slot's contents can still be taken out.
    m_38897_(new Slot(inv, 1, 0, 0)
    {
      @Override
      public boolean m_5857_(ItemStack stack)
      {
        return false;
      }
    });
    m_38897_(new Slot(inv, 2, 0, 0)
    {
      @Override
      public boolean m_5857_(ItemStack stack)
      {
        return EntityDestroyerArmor.mending(stack) > 0;
      }
    });
    // one slot per stone, each taking only its own stone once CRADLE is forged
    for(int i=0; i < 6; i++)
    {
      final int stone=i;
      // Stone i lives in container slot 3+i (3 to 8). Each slot holds one item.
      m_38897_(new Slot(inv, 3+i, 0, 0)
      {
        @Override
        public boolean m_5857_(ItemStack stack)
        {
          return armor.has(ArmorUpgrade.CRADLE) && ArmorPowers.stoneOf(stack)==stone;
        }

        @Override
        public int m_6641_()
        {
          return 1;
        }
      });
    }
    m_38897_(new Slot(inv, 9, 0, 0)
    {
      @Override
      public boolean m_5857_(ItemStack stack)
      {
        return armor.has(ArmorUpgrade.CRADLE)&&stack.m_41720_() instanceof ItemAstralRegulator;
      }

      @Override
      public int m_6641_()
      {
        return 1;
      }
    });
    // Menu slots 10 to 36 are the main inventory (inventory 9 to 35). Slots 37 to 45 are the
    // hotbar (inventory 0 to 8).
    for(int row=0; row < 3; row++)
      for(int col=0; col < 9; col++)
        m_38897_(new Slot(playerInventory, col+row*9+9, 0, 0));
    for(int col=0; col < 9; col++)
      m_38897_(new Slot(playerInventory, col, 0, 0));
  }

  /**
   * Shared by slot placement and shift-click, so both accept the same fuel.
   */
  private boolean feeds(ItemStack stack)
  {
    // an electric suit takes any item it can draw FE from; otherwise it takes lava fuel
    if(armor.electric())
      return stack.getCapability(ForgeCapabilities.ENERGY)
        .map(cap -> ((IEnergyStorage)cap).canExtract()).orElse(false);
    return EntityDestroyerArmor.lavaIn(stack) > 0;
  }

  @Override
  public boolean m_6875_(Player player)
  {
    return armor.reachableBy(player);
  }

  @Override
  public boolean m_6366_(Player player, int id)
  {
    ArmorUpgrade[] upgrades=ArmorUpgrade.values();
    // Forge ids sit at 0 and up, paint ids at 200 and up, surge ids at 400 and up. The ranges stay
    // apart only while there are fewer than 200 upgrades and fewer than 200 skins.
    if(id >= 0&&id < upgrades.length)
    {
      boolean forged=armor.forge(player, upgrades[id]);
      if(forged)
        m_38946_();
      return forged;
    }
    // surge buttons: one row of 8 ids per part, the first SURGE_STEPS.length of them used
    if(id >= SURGE&&id < SURGE+(Overcharge.values().length+1)*8&&(id-SURGE)%8 < SURGE_STEPS.length)
    {
      // Row 0 gives part -1, which maps to no Overcharge part.
      int part=(id-SURGE)/8-1;
      armor.surge(player, part < 0 ? null : Overcharge.values()[part], SURGE_STEPS[(id-SURGE)%8]);
      return true;
    }
    if(id >= PAINT&&id < PAINT+ArmorSkin.values().length)
    {
      boolean painted=armor.paint(player, ArmorSkin.values()[id-PAINT]);
      if(painted)
        m_38946_();
      return painted;
    }
    return false;
  }

  @Override
  public ItemStack m_7648_(Player player, int index)
  {
    Slot slot=f_38839_.get(index);
    if(slot==null||!slot.m_6657_())
      return ItemStack.f_41583_;
    ItemStack stack=slot.m_7993_();
    ItemStack copy=stack.m_41777_();
    int end=f_38839_.size();
    if(index < PLAYER)
    {
      // Moves from the armor's slots fill the player inventory starting from its far end.
      if(!m_38903_(stack, PLAYER, end, true))
        return ItemStack.f_41583_;
    }
    else
    {
      int stone=ArmorPowers.stoneOf(stack);
      boolean moved;
      // Order of preference: regulator, then fuel, then mending, then stone, then between main
      // inventory and hotbar. Single-item slots are only tried while empty.
      if(stack.m_41720_() instanceof ItemAstralRegulator&&armor.has(ArmorUpgrade.CRADLE)
          &&!m_38853_(9).m_6657_())
        moved=m_38903_(stack, 9, 10, false);
      else if(feeds(stack))
        moved=m_38903_(stack, 0, 1, false);
      else if(EntityDestroyerArmor.mending(stack) > 0)
        moved=m_38903_(stack, 2, 3, false);
      else if(stone >= 0&&armor.has(ArmorUpgrade.CRADLE)&&!m_38853_(3+stone).m_6657_())
        moved=m_38903_(stack, 3+stone, 3+stone+1, false);
      else
        moved=index < PLAYER+27 ? m_38903_(stack, PLAYER+27, end, false) : m_38903_(stack, PLAYER, PLAYER+27, false);
      if(!moved)
        return ItemStack.f_41583_;
    }
    if(stack.m_41619_())
      slot.m_269060_(ItemStack.f_41583_);
    else
      slot.m_6654_();
    // An unchanged count returns empty, which ends repeated shift-click moves.
    if(stack.m_41613_()==copy.m_41613_())
      return ItemStack.f_41583_;
    slot.m_142406_(player, stack);
    return copy;
  }
}
