// Stand-in for Ad Astra: the planets by dimension. Ad Astra loads them from its data; the stand-in loads none,
// so no level counts as off-world.
package earth.terrarium.adastra.api.planets;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PlanetApi {
    public static final PlanetApi API = new PlanetApi();

    private final Map<ResourceKey<Level>, Planet> planets = new HashMap<>();

    public boolean isExtraterrestrial(Level level) {
        Planet planet = level == null ? null : this.planets.get(level.m_46472_());
        return planet != null && !planet.dimension().equals(Level.f_46428_);
    }
}
