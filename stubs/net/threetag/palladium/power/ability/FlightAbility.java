// Stand-in for Palladium: the ability type palladium:flight. While it is on, a player flies as the game's flight lets it
// (its speeds aren't read); when it turns off, a player whose game mode doesn't fly comes down.
package net.threetag.palladium.power.ability;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.IPowerHolder;

public class FlightAbility extends Ability {
    @Override
    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (enabled && entity instanceof Player player) player.m_150110_().f_35935_ = true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (entity instanceof Player player && !player.m_7500_() && !player.m_5833_()) player.m_150110_().f_35935_ = false;
    }
}
