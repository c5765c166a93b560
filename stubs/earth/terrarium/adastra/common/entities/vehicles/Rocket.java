// Stand-in for Ad Astra: a rocket entity, and the properties (tier) of each rocket entity type.
package earth.terrarium.adastra.common.entities.vehicles;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Rocket extends Entity {
    public static final Map<EntityType<?>, RocketProperties> ROCKET_TO_PROPERTIES = new HashMap<>();

    protected Rocket(EntityType<?> type, Level level) {
        super(type, level);
    }

    public record RocketProperties(int tier) {
    }
}
