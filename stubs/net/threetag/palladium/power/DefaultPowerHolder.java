// Stand-in for Palladium: a power holder made from a power and a validator, with one ability instance per
// configured ability.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;

public class DefaultPowerHolder implements IPowerHolder {
    private final LivingEntity entity;
    private final Power power;
    private final IPowerValidator validator;
    private final Map<String, AbilityInstance> abilities = new LinkedHashMap<>();

    public DefaultPowerHolder(LivingEntity entity, Power power, IPowerValidator validator) {
        this.entity = entity;
        this.power = power;
        this.validator = validator;
        for (AbilityConfiguration configuration : power.getAbilities())
            this.abilities.put(configuration.getId(), new AbilityInstance(configuration, this));
    }

    @Override
    public Power getPower() {
        return this.power;
    }

    @Override
    public LivingEntity getEntity() {
        return this.entity;
    }

    @Override
    public Map<String, AbilityInstance> getAbilities() {
        return this.abilities;
    }

    @Override
    public boolean isInvalid() {
        return this.power.isInvalid() || !this.validator.stillValid(this.entity, this.power);
    }
}
