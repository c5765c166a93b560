// Stand-in for Palladium: a source of powers for an entity; the registry keeps every provider by id.
package net.threetag.palladium.power.provider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

public abstract class PowerProvider {
    public static final PalladiumRegistry<PowerProvider> REGISTRY = PalladiumRegistry.create(PowerProvider.class, new ResourceLocation("palladium", "power_providers"));

    public abstract void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector);
}
