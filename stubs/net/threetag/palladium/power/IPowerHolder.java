// Stand-in for Palladium: one power as an entity has it, with its ability instances by key.
package net.threetag.palladium.power;

import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;

public interface IPowerHolder {
    Power getPower();

    LivingEntity getEntity();

    Map<String, AbilityInstance> getAbilities();

    boolean isInvalid();
}
