// Stand-in for Minecraft 1.20.1 (the host): a plain AI Goal: whether it may start and go on, what it does when it starts, each
// tick and when it stops, and the flags (move, look, jump, target) it holds while it runs; its GoalSelector runs it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * Lacks the game's interruptible and every-tick options.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_();

    public boolean m_8045_() { return m_8036_(); }

    public void m_8056_() {
    }

    public void m_8041_() {
    }

    public void m_8037_() {
    }

    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> m_7684_() { return flags; }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
