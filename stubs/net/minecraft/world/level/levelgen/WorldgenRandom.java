// Stand-in for Minecraft 1.20.1 (the host): the world generation random (WorldgenRandom), a plain RandomSource, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom extends RandomSource.Simple {
    public WorldgenRandom(long seed) { super(new Random(seed)); }
}
