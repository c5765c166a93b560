// Stand-in for Minecraft 1.20.1 (the host): how two shapes are joined (BooleanOp), written from the mod's callers.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp f_82689_ = (a, b) -> a && b;

    boolean m_82701_(boolean a, boolean b);
}
