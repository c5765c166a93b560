// Stand-in for Minecraft 1.20.1 (the host): the world generation random (WorldgenRandom), a plain RandomSource that world generation seeds as the game does, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom extends RandomSource.Simple {
    private final Random random;

    /**
     * The game's WorldgenRandom wraps a given random source; this one always wraps a
     * java.util.Random seeded with the value.
     */
    public WorldgenRandom(long seed) { this(new Random(seed)); }
    private WorldgenRandom(Random random) { super(random); this.random = random; }

    // The seed of a chunk's structure start, from the world seed.
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        random.setSeed(seed);
        long a = random.nextLong(), b = random.nextLong();
        random.setSeed(chunkX * a ^ chunkZ * b ^ seed);
    }
    // The seed of a structure placement's region, from the world seed and the placement's salt.
    public void setLargeFeatureWithSalt(long seed, int regionX, int regionZ, int salt) {
        random.setSeed(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
    }
}
