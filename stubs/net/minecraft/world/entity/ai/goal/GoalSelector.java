// Stand-in for Minecraft 1.20.1 (the host): a GoalSelector that keeps its goals by priority (they are not run).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }

    public void m_262460_(Predicate<Goal> filter) { goals.removeIf(e -> filter.test(e.goal)); }

    private record Entry(int priority, Goal goal) {
    }
}
