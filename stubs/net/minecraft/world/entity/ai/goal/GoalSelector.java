// Stand-in for Minecraft 1.20.1 (the host): a GoalSelector that runs its goals each tick as the game does: a running goal that
// may not go on stops; a goal that may start starts when no running goal of a lower or equal priority number holds one of its
// flags (those of a higher number that hold them stop); then the running goals tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Has no disabled control flags. It stops any displaced goal without the game's interruptible
 * check.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locked = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }

    /** Removes the goals the filter picks; a running one stops first. */
    public void m_262460_(Predicate<Goal> filter) {
        for (Entry e : goals) if (e.running && filter.test(e.goal)) stop(e);
        goals.removeIf(e -> filter.test(e.goal));
    }

    public void m_25373_() {
        for (Entry e : goals) if (e.running && !e.goal.m_8045_()) stop(e);
        locked.values().removeIf(e -> !e.running);
        for (Entry e : goals) {
            if (e.running || !e.goal.m_7684_().stream().allMatch(f -> !locked.containsKey(f) || e.priority < locked.get(f).priority)
                    || !e.goal.m_8036_()) continue;
            for (Goal.Flag f : e.goal.m_7684_()) {
                Entry displaced = locked.put(f, e);
                if (displaced != null && displaced.running) stop(displaced);
            }
            e.running = true;
            e.goal.m_8056_();
        }
        for (Entry e : goals) if (e.running) e.goal.m_8037_();
    }

    private static void stop(Entry e) {
        e.running = false;
        e.goal.m_8041_();
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
