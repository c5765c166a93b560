// Stand-in for Minecraft 1.20.1 (the host): a player's progress in one advancement (AdvancementProgress), written from the mod's callers.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) { this.criteria = advancement.criteria(); }

    /**
     * With no criteria this gives true; Minecraft's isDone gives false without requirements.
     */
    public boolean m_8193_() { return done.containsAll(criteria); }
    public Iterable<String> m_8219_() {
        List<String> left = new ArrayList<>(criteria);
        left.removeAll(done);
        return left;
    }
    public boolean grant(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
}
