// Stand-in for Minecraft 1.20.1 (the host): building and joining block shapes (Shapes), written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = m_83064_(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    public static VoxelShape m_83040_() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }
    public static VoxelShape m_83064_(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Inverted bounds give EMPTY in this stub, unlike Minecraft, which throws
        // IllegalArgumentException when a minimum exceeds its maximum.
        return x0 >= x1 || y0 >= y1 || z0 >= z1 ? EMPTY : m_83064_(new AABB(x0, y0, z0, x1, y1, z1));
    }
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        // Boxes are only concatenated, so overlaps and duplicates stay; Minecraft merges both
        // shapes into one voxel grid.
        List<AABB> out = new ArrayList<>(a.boxes);
        out.addAll(b.boxes);
        return new VoxelShape(out);
    }
    // Whether op(a, b) leaves anything; only AND is joined box by box.
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op != BooleanOp.f_82689_) throw new UnsupportedOperationException("only AND is supported");
        for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) return true;
        return false;
    }

    // Whether a shape covers the whole block (the stand-in's answer for full, sturdy faces).
    public static boolean isFullBlock(VoxelShape shape) {
        for (AABB b : shape.boxes)
            if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void m_83161_(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
