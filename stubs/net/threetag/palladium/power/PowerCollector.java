// Stand-in for Palladium: gathers the powers providers hand out to an entity, each with its validator.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class PowerCollector {
    private final Map<ResourceLocation, Power> powers = new LinkedHashMap<>();
    private final Map<ResourceLocation, Supplier<IPowerValidator>> validators = new LinkedHashMap<>();

    public void addPower(Power power, Supplier<IPowerValidator> validator) {
        this.powers.put(power.getId(), power);
        this.validators.put(power.getId(), validator);
    }

    public boolean hasPower(ResourceLocation id) {
        return this.powers.containsKey(id);
    }
}
