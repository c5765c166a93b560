// Stand-in for Palladium: tells whether an entity still has a power it was given.
package net.threetag.palladium.power;

import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface IPowerValidator {
    IPowerValidator ALWAYS_ACTIVE = (entity, power) -> true;

    boolean stillValid(LivingEntity entity, Power power);
}
