// Stand-in for Minecraft 1.20.1 (the host): who asks for a collision shape (CollisionContext), written from the mod's callers.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext m_82749_() { return EMPTY; }
}
