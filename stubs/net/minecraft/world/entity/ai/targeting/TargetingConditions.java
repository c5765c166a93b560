// Stand-in for Minecraft 1.20.1 (the host): conditions for picking a target: range and a filter.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;

/**
 * Has no line-of-sight, alliance or invisibility checks. Range isn't scaled by visibility or
 * floored at 2 as in the game.
 */
public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

    public static TargetingConditions m_148352_() { return new TargetingConditions(true); }

    public static TargetingConditions m_148353_() { return new TargetingConditions(false); }

    public TargetingConditions m_26883_(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /** Whether the target qualifies for the attacker (alive, passes the filter, within range). */
    public boolean m_26885_(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.m_6084_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker != null && range > 0 && attacker.m_20280_(target) > range * range) return false;
        return !isCombat || attacker == null || attacker.m_6779_(target);
    }
}
