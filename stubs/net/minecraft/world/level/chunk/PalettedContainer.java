// Stand-in for Minecraft 1.20.1 (the host): the values of a 16x16x16 section (PalettedContainer), kept in a plain array, written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final Object[] values;
    private final int side;

    /**
     * The registry is ignored and no palette or packed bit storage is kept, unlike the game's
     * container.
     */
    public PalettedContainer(IdMapper<T> registry, T initial, Strategy strategy) {
        this.side = strategy.side;
        this.values = new Object[side * side * side];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) { return (y * side + z) * side + x; }

    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) { return (T) values[index(x, y, z)]; }
    @SuppressWarnings("unchecked")
    public T m_63091_(int x, int y, int z, T value) { int i = index(x, y, z); T old = (T) values[i]; values[i] = value; return old; }

    public static class Strategy {
        public static final Strategy f_188137_ = new Strategy(16);
        public static final Strategy f_188138_ = new Strategy(4);
        private final int side;

        private Strategy(int side) { this.side = side; }
    }
}
