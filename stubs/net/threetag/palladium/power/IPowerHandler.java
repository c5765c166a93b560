// Stand-in for Palladium: an entity's powers, by power id.
package net.threetag.palladium.power;

import java.util.Map;

public interface IPowerHandler {
    Map<net.minecraft.resources.ResourceLocation, IPowerHolder> getPowerHolders();
}
