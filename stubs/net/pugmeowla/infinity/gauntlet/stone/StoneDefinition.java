// Stand-in for the Infinity mod: how a stone is defined (its item, the power it lends, its place in tooltips).
package net.pugmeowla.infinity.gauntlet.stone;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class StoneDefinition {
    public final Item item;
    public final ResourceLocation power;
    public final ResourceLocation containerPower;
    public final int tooltipOrder;

    public StoneDefinition(Item item, ResourceLocation power, ResourceLocation containerPower, int tooltipOrder) {
        this.item = item;
        this.power = power;
        this.containerPower = containerPower;
        this.tooltipOrder = tooltipOrder;
    }
}
