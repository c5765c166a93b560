// Stand-in for Minecraft 1.20.1 (the host): the six directions with their axes and steps (Direction), real math, written from the mod's callers.
package net.minecraft.core;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final int sx, sy, sz;

    /**
     * data3d is dropped here, while the game's keeps it as the direction's 3D data value.
     */
    Direction(int data3d, int data2d, String name, Axis axis, int sx, int sy, int sz) {
        this.data2d = data2d; this.name = name; this.axis = axis; this.sx = sx; this.sy = sy; this.sz = sz;
    }

    public int m_122429_() { return sx; }
    public int m_122430_() { return sy; }
    public int m_122431_() { return sz; }
    /**
     * Gives a BlockPos here, while the game's gives a Vec3i.
     */
    public BlockPos m_122436_() { return new BlockPos(sx, sy, sz); }
    public Axis m_122434_() { return axis; }
    public int m_122416_() { return data2d; }
    public float m_122435_() { return (data2d & 3) * 90; }
    public Direction m_122424_() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction m_122428_() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    @Override public String m_7912_() { return name; }
    public static Direction m_122407_(int i) { return BY_2D[Math.abs(i % 4)]; }
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public boolean m_122479_() { return this != Y; }
        @Override public String m_7912_() { return name; }
    }

    public enum Plane {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        public Direction m_235690_(RandomSource r) { return faces.get(r.m_188503_(faces.size())); }
    }
}
