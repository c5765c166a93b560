// Stand-in for Palladium: gathers the powers providers hand out to an entity, each with its validator.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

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

    /** Puts a holder in for each collected power the holders lack; gives back whether any was put in. */
    boolean addNewPowers(LivingEntity entity, Map<ResourceLocation, IPowerHolder> holders) {
        boolean added = false;
        for (Map.Entry<ResourceLocation, Power> entry : this.powers.entrySet()) {
            if (holders.containsKey(entry.getKey())) continue;
            holders.put(entry.getKey(), new DefaultPowerHolder(entity, entry.getValue(), this.validators.get(entry.getKey()).get()));
            added = true;
        }
        return added;
    }
}
