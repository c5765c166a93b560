// Stand-in for Minecraft 1.20.1 (the host): a block shape as a list of boxes (VoxelShape), written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Hands each stored box over as it is; Minecraft's shape walks its voxel grid and may merge
 * touching boxes.
 */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public java.util.List<AABB> boxes() { return boxes; }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_);
        return max;
    }
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.m_82386_(x, y, z));
        return new VoxelShape(out);
    }
    public void m_83286_(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) action.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }
}
