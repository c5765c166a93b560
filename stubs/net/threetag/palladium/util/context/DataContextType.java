// Stand-in for Palladium: a key of a DataContext (the entity, the ability instance, the power holder...).
package net.threetag.palladium.util.context;

import net.minecraft.world.entity.Entity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class DataContextType<T> {
    public static final DataContextType<Entity> ENTITY = new DataContextType<>();
    public static final DataContextType<AbilityInstance> ABILITY = new DataContextType<>();
    public static final DataContextType<IPowerHolder> POWER_HOLDER = new DataContextType<>();

    private DataContextType() {
    }
}
