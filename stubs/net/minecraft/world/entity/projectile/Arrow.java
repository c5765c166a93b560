// Stand-in for Minecraft 1.20.1 (the host): an arrow that may carry effects (kept).
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final Set<MobEffectInstance> effects = new HashSet<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /**
     * The effects are never saved or applied here, unlike the game's.
     */
    public void m_36870_(MobEffectInstance effect) { effects.add(effect); }
}
