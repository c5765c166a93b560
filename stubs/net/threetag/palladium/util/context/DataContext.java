// Stand-in for Palladium: what a condition or icon is evaluated against, a small typed map.
package net.threetag.palladium.util.context;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;

public class DataContext {
    private final Map<DataContextType<?>, Object> values = new HashMap<>();

    public static DataContext forEntity(Entity entity) {
        return new DataContext().with(DataContextType.ENTITY, entity);
    }

    public static DataContext forAbility(LivingEntity entity, AbilityInstance instance) {
        DataContext context = forEntity(entity).with(DataContextType.ABILITY, instance);
        return instance == null ? context : context.with(DataContextType.POWER_HOLDER, instance.getHolder());
    }

    public <T> DataContext with(DataContextType<T> type, T value) {
        if (value != null) this.values.put(type, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataContextType<T> type) {
        return (T) this.values.get(type);
    }

    public Entity getEntity() {
        return get(DataContextType.ENTITY);
    }
}
