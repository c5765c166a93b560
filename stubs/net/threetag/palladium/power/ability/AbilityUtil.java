// Stand-in for Palladium: looks up an entity's ability instance by power id and ability key.
package net.threetag.palladium.power.ability;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

public class AbilityUtil {
    public static AbilityInstance getInstance(LivingEntity entity, ResourceLocation powerId, String abilityKey) {
        return PowerManager.getPowerHandler(entity).map(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(powerId);
            return holder == null ? null : holder.getAbilities().get(abilityKey);
        }).orElse(null);
    }
}
