/*
 * Registers the seven Eternity power classes under the eternity namespace and fills an entity's
 * ability map with fresh instances, each given its own maximum cooldown. register() binds each
 * class to a resource location once, while grantEternity() builds new per-entity objects keyed by
 * the same strings listed in ETERNITY_POWERS.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class EternityAbilities {

    private EternityAbilities() {}

    // Keys of Eternity's own powers.
    public static final String[] ETERNITY_POWERS = {
        "unmake", "void_lances", "starfall", "shatter",
        "singularity", "rift_step", "rift_gate"
    };

    /** Register the ability classes. */
    public static void register() {
        // Each registry path here matches a key in ETERNITY_POWERS and in grantEternity, so
        // renaming a power means editing all three places.
        Ability.ABILITY_REGISTRY.registerAll(
            new AbilityEntry(AbilityUnmake.class,       new ResourceLocation("eternity", "unmake")),
            new AbilityEntry(AbilityVoidLances.class,   new ResourceLocation("eternity", "void_lances")),
            new AbilityEntry(AbilityStarfall.class,     new ResourceLocation("eternity", "starfall")),
            new AbilityEntry(AbilityShatter.class,      new ResourceLocation("eternity", "shatter")),
            new AbilityEntry(AbilitySingularity.class,  new ResourceLocation("eternity", "singularity")),
            new AbilityEntry(AbilityRiftStep.class,     new ResourceLocation("eternity", "rift_step")),
            new AbilityEntry(AbilityRiftGate.class,     new ResourceLocation("eternity", "rift_gate"))
        );
    }

    /** Grant all of Eternity's powers with their cooldowns. */
    public static void grantEternity(LivingEntity entity, Ability.AbilityMap abilities) {
        // setMaxCooldown returns the ability, so it goes straight into the map; by the
        // HedgeAbilities scale, where 200 is ten seconds, 40 is two seconds.
        abilities.put("unmake",       new AbilityUnmake(entity).setMaxCooldown(40));
        abilities.put("void_lances",  new AbilityVoidLances(entity).setMaxCooldown(100));
        abilities.put("starfall",     new AbilityStarfall(entity).setMaxCooldown(300));
        abilities.put("shatter",      new AbilityShatter(entity).setMaxCooldown(240));
        abilities.put("singularity",  new AbilitySingularity(entity).setMaxCooldown(1200));
        abilities.put("rift_step",    new AbilityRiftStep(entity).setMaxCooldown(60));
        // Rift Gate's use() always returns false; its spend() copies this 1200, one minute, into
        // the running cooldown.
        abilities.put("rift_gate",    new AbilityRiftGate(entity).setMaxCooldown(1200));
    }
}
