// Stand-in for Ad Astra: the events other mods listen to (an entity's gravity and oxygen); each keeps its
// listeners in order, and fire passes a value through them in that order.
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

        static float fire(Entity entity, float gravity) {
            for (EntityGravityEvent listener : LISTENERS) gravity = listener.getEntityGravity(entity, gravity);
            return gravity;
        }
    }

    @FunctionalInterface
    public interface EntityOxygenEvent {
        List<EntityOxygenEvent> LISTENERS = new ArrayList<>();

        boolean entityHasOxygen(Entity entity, boolean hasOxygen);

        static void register(EntityOxygenEvent listener) {
            LISTENERS.add(listener);
        }

        static boolean fire(Entity entity, boolean hasOxygen) {
            for (EntityOxygenEvent listener : LISTENERS) hasOxygen = listener.entityHasOxygen(entity, hasOxygen);
            return hasOxygen;
        }
    }
}
