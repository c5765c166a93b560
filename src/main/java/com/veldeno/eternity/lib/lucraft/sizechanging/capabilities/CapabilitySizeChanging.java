/*
 * Adapts an entity's Pehkui BASE scale to ISizeChanging; the lambda reads scale data on each
 * getSize call, so results track later scale changes.
 */
package com.veldeno.eternity.lib.lucraft.sizechanging.capabilities;

public final class CapabilitySizeChanging
{
  public static final CapabilitySizeChanging SIZE_CHANGING_CAP = new CapabilitySizeChanging();

  private CapabilitySizeChanging() {}

  public static ISizeChanging of(net.minecraft.world.entity.Entity entity)
  {
    return () -> virtuoel.pehkui.api.ScaleTypes.BASE.getScaleData(entity).getScale();
  }

  @FunctionalInterface
  public interface ISizeChanging
  {
    float getSize();
  }
}
