package com.veldeno.eternity.lib.lucraft.superpowers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.util.context.DataContext;

/**
 * A superpower backed by a Palladium {@link Power}, exposing its registry name, display name
 * and icon.
 */
public class Superpower
{
  private final Power power;

  public Superpower(Power power)
  {
    this.power = power;
  }

  public Power getPower()
  {
    return power;
  }

  public ResourceLocation getRegistryName()
  {
    return power.getId();
  }

  public String getDisplayName()
  {
    // The name component is flattened to a plain string.
    return power.getName().getString();
  }

  /** Draws the power's icon at 32x32, if it has one. */
  @OnlyIn(Dist.CLIENT)
  public void renderIcon(Minecraft mc, GuiGraphics gui, int x, int y)
  {
    if (power.getIcon() != null)
      power.getIcon().draw(mc, gui, DataContext.forEntity(mc.f_91074_), x, y, 32, 32);
  }
}
