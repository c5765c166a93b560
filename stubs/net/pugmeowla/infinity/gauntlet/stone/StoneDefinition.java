// Stand-in for the Infinity mod: how a stone is defined (its item, the power it lends, its place in tooltips,
// its colour).
package net.pugmeowla.infinity.gauntlet.stone;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class StoneDefinition {
    public final Item item;
    public final ResourceLocation power;
    public final ResourceLocation containerPower;
    public final int tooltipOrder;
    /** 0xRRGGBB. */
    public final int color;

    public StoneDefinition(Item item, ResourceLocation power, ResourceLocation containerPower, int tooltipOrder, int color) {
        this.item = item;
        this.power = power;
        this.containerPower = containerPower;
        this.tooltipOrder = tooltipOrder;
        this.color = color;
    }
}
