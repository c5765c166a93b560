// Stand-in for Ad Astra: a planet (its dimension, whether it has oxygen, its gravity and the rocket tier needed
// to reach it).
package earth.terrarium.adastra.api.planets;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record Planet(ResourceKey<Level> dimension, boolean oxygen, float gravity, int tier) {
}
