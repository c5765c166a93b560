package com.veldeno.eternity.lib.lucraft.superpowers;

import com.veldeno.eternity.lib.lucraft.superpowers.capabilities.CapabilitySuperpower;
import com.veldeno.eternity.lib.lucraft.superpowers.capabilities.ISuperpowerCapability;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.SuperpowerUtil;

/**
 * Static facade over the Palladium {@link SuperpowerUtil}.
 */
public final class SuperpowerHandler
{
  private SuperpowerHandler() {}

  /** The first granted superpower, or null if there is none. */
  @Nullable
  public static Superpower getSuperpower(LivingEntity entity)
  {
    Collection<Power> powers = SuperpowerUtil.getSuperpowers(entity);
    // "First" follows the collection's iteration order. A new wrapper is built on each call, so
    // results are not identity-equal.
    return powers.isEmpty() ? null : new Superpower(powers.iterator().next());
  }

  public static boolean hasSuperpower(LivingEntity entity)
  {
    return !SuperpowerUtil.getSuperpowerIds(entity).isEmpty();
  }

  public static boolean hasSuperpower(LivingEntity entity, Superpower superpower)
  {
    // Powers are matched by registry name.
    return SuperpowerUtil.hasSuperpower(entity, superpower.getRegistryName());
  }

  public static void removeSuperpower(LivingEntity entity)
  {
    // This removes every superpower, not one.
    SuperpowerUtil.removeAllSuperpowers(entity);
  }

  public static void setSuperpower(LivingEntity entity, Superpower superpower)
  {
    SuperpowerUtil.setSuperpower(entity, superpower.getPower());
  }

  /** The entity's superpower capability, or null if it has none. */
  @Nullable
  public static ISuperpowerCapability getSuperpowerCapability(LivingEntity entity)
  {
    return entity.getCapability(CapabilitySuperpower.SUPERPOWER_CAP).orElse(null);
  }

  /** Syncs the superpower capability to all, if the entity has one. */
  public static void syncToAll(LivingEntity entity)
  {
    ISuperpowerCapability cap = getSuperpowerCapability(entity);
    // Entities without the capability are skipped silently.
    if (cap != null)
      cap.syncToAll();
  }
}
