package com.veldeno.eternity.lib.lucraft.superpowers.palladium;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * The palladium ability type that stands in on the bar for a lucraft ability. Not meant for power JSONs.
 *
 * <p>It does not run the ability: it keeps the {@link AbilityInstance}'s cooldown in step with the lucraft ability it mirrors.
 */
public class LucraftAbilityType extends Ability {

    public LucraftAbilityType() {
        setDocumentationDescription("Eternity's: stands in on the bar for a Lucraft ability. Made by Eternity, not for power JSONs.");
    }

    /**
     * Runs every tick whatever enabled is, so the instance's cooldown values always come from the
     * lucraft ability. While it has no cooldown the slot shows 0. An entry with no mirror is left
     * untouched.
     */
    @Override
    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        // Keep the entry in step with the ability it mirrors so the slot shows the right cooldown
        com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraftAbility = LucraftPowers.mirror(entry);
        if (lucraftAbility != null) {
            entry.maxCooldown = lucraftAbility.getMaxCooldown();
            entry.cooldown = lucraftAbility.hasCooldown() ? lucraftAbility.getCooldown() : 0;
        }
    }
}
