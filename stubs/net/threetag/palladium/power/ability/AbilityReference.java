// Stand-in for Palladium: names one ability of one power (power id and ability key).
package net.threetag.palladium.power.ability;

import net.minecraft.resources.ResourceLocation;

public record AbilityReference(ResourceLocation powerId, String abilityKey) {
}
