// Stand-in for Pehkui: one kind of scale, with each entity's data for it kept per entity.
package virtuoel.pehkui.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;

public class ScaleType {
    private final Map<Entity, ScaleData> data = new WeakHashMap<>();

    public ScaleData getScaleData(Entity entity) {
        synchronized (this.data) {
            return this.data.computeIfAbsent(entity, e -> new ScaleData());
        }
    }
}
