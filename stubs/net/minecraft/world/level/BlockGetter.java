// Stand-in for Minecraft 1.20.1 (the host): something that has blocks by position (BlockGetter), with ray tracing through them, written from the mod's callers.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    // Walks the blocks along the segment and returns the first face hit, or a miss at the end.
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        // A zero-length ray misses facing up here, unlike the game, whose miss faces north as the
        // nearest direction to a zero vector.
        if (from.equals(to)) return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
        Vec3 d = to.m_82546_(from);
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int ex = Mth.m_14107_(to.f_82479_), ey = Mth.m_14107_(to.f_82480_), ez = Mth.m_14107_(to.f_82481_);
        int sx = d.f_82479_ > 0 ? 1 : -1, sy = d.f_82480_ > 0 ? 1 : -1, sz = d.f_82481_ > 0 ? 1 : -1;
        double tdx = d.f_82479_ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82479_);
        double tdy = d.f_82480_ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82480_);
        double tdz = d.f_82481_ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82481_);
        double tx = d.f_82479_ == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = d.f_82480_ == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = d.f_82481_ == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        Vec3 back = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122372_((float) back.f_82479_, (float) back.f_82480_, (float) back.f_82481_), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape shape = ctx.m_45694_(state, this, pos);
        // Treats a matching fluid as a full cube, unlike the game, which clips against the fluid's
        // own shape, whose top sits at the fluid's height.
        if (ctx.m_45698_(m_6425_(pos))) shape = net.minecraft.world.phys.shapes.Shapes.m_83110_(shape, net.minecraft.world.phys.shapes.Shapes.m_83144_());
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).boxes()) {
            Vec3 at = box.m_82371_(from, to).orElse(null);
            if (at == null) continue;
            double dist = at.m_82557_(from);
            if (dist < bestDist) {
                bestDist = dist;
                // The inside flag is always false here, unlike the game, which sets it, at a point
                // just past the start, when the ray starts inside the shape.
                best = new BlockHitResult(at, faceOf(box, at), pos, false);
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at) {
        double e = 1.0E-7;
        if (Math.abs(at.f_82479_ - box.f_82288_) < e) return Direction.WEST;
        if (Math.abs(at.f_82479_ - box.f_82291_) < e) return Direction.EAST;
        if (Math.abs(at.f_82480_ - box.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(at.f_82480_ - box.f_82292_) < e) return Direction.UP;
        if (Math.abs(at.f_82481_ - box.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
