// Stand-in for Ad Astra: the events other mods listen to (an entity's gravity and oxygen); each keeps its
// listeners in order.
package earth.terrarium.adastra.api.events;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;

public final class AdAstraEvents {
    private AdAstraEvents() {
    }

    @FunctionalInterface
    public interface EntityGravityEvent {
        List<EntityGravityEvent> LISTENERS = new ArrayList<>();

        float getEntityGravity(Entity entity, float gravity);

        static void register(EntityGravityEvent listener) {
            LISTENERS.add(listener);
        }
    }

    @FunctionalInterface
    public interface EntityOxygenEvent {
        List<EntityOxygenEvent> LISTENERS = new ArrayList<>();

        boolean entityHasOxygen(Entity entity, boolean hasOxygen);

        static void register(EntityOxygenEvent listener) {
            LISTENERS.add(listener);
        }
    }
}
