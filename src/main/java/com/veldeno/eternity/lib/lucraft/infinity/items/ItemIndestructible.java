/*
 * Item whose dropped form is always replaced by an EntityItemIndestructible placed at the original
 * entity's position, given its motion and sized from entityHeight and entityWidth.
 */
package com.veldeno.eternity.lib.lucraft.infinity.items;

import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;

public class ItemIndestructible extends net.minecraft.world.item.Item
{

  public float entityHeight = 0.25F, entityWidth = 0.25F;

  public ItemIndestructible(Properties properties)
  {
    super(properties);
  }

  /**
   * Sets height then width and returns this so it can be chained onto construction; createEntity
   * reads the values at spawn time.
   */
  public Item setEntitySize(float height, float width)
  {
    entityHeight = height;
    entityWidth = width;
    return this;
  }

  @Override
  public boolean hasCustomEntity(net.minecraft.world.item.ItemStack stack)
  {
    return true;
  }

  @Nullable
  @Override
  public net.minecraft.world.entity.Entity createEntity(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity location, net.minecraft.world.item.ItemStack stack)
  {
    EntityItemIndestructible item = new EntityItemIndestructible(level, location.m_20185_(), location.m_20186_(), location.m_20189_(), stack);
    item.setEntitySize(entityHeight, entityWidth);
    item.m_20256_(location.m_20184_());
    return item;
  }

  public boolean onItemPickUp(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack, EntityItemIndestructible entity)
  {
    // This base handler returns false for every pickup; subclasses can override it.
    return false;
  }
}
