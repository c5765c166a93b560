/*
 * Declares the eight Tribunal abilities, registers their classes under the eternity namespace and
 * grants all eight to an entity with individual maximum cooldowns. Each nested class extends
 * AbilityCosmic directly, and its use() returns the boolean from the matching
 * TribunalPowers.INSTANCE method, read at each use. The keys are repeated in POWERS, register(),
 * grant() and each constructor's icon name.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.world.TribunalPowers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The eight Tribunal abilities. Each delegates into {@link TribunalPowers};
 * cooldowns are set at the grant site.
 */
public final class TribunalAbilities {

    /**
     * Not instantiable; every member is static.
     */
    private TribunalAbilities() {}

    /** Ability keys of the Tribunal powers. */
    public static final String[] POWERS = {
        "gavel", "equitys_gaze", "necessitys_storm", "scales",
        "sentence", "convergence", "pillars", "cosmic_verdict"
    };

    /** Register the ability classes. */
    public static void register() {
        // Three class names differ from their keys: Gaze is equitys_gaze, Storm is
        // necessitys_storm and Verdict is cosmic_verdict; the registry and the map use the key,
        // not the class name.
        Ability.ABILITY_REGISTRY.registerAll(
            entry(Gavel.class,       "gavel"),
            entry(Gaze.class,        "equitys_gaze"),
            entry(Storm.class,       "necessitys_storm"),
            entry(Scales.class,      "scales"),
            entry(Sentence.class,    "sentence"),
            entry(Convergence.class, "convergence"),
            entry(Pillars.class,     "pillars"),
            entry(Verdict.class,     "cosmic_verdict")
        );
    }

    /**
     * Same helper as in MastersAbilities: "gavel" yields eternity:gavel.
     */
    private static AbilityEntry entry(Class<? extends Ability> clazz, String name) {
        return new AbilityEntry(clazz, new ResourceLocation("eternity", name));
    }

    /** Grant all Tribunal powers with their cooldowns. */
    public static void grant(LivingEntity entity, Ability.AbilityMap abilities) {
        // By the HedgeAbilities scale, where 200 is ten seconds, Gavel's 80 is four seconds, the
        // shortest of the eight.
        abilities.put("gavel",             new Gavel(entity).setMaxCooldown(80));
        abilities.put("equitys_gaze",      new Gaze(entity).setMaxCooldown(160));
        abilities.put("necessitys_storm",  new Storm(entity).setMaxCooldown(200));
        abilities.put("scales",            new Scales(entity).setMaxCooldown(300));
        abilities.put("sentence",          new Sentence(entity).setMaxCooldown(400));
        abilities.put("convergence",       new Convergence(entity).setMaxCooldown(300));
        abilities.put("pillars",           new Pillars(entity).setMaxCooldown(240));
        // Cosmic Verdict's 1200 is sixty seconds, the longest here, equal to Rift Gate and
        // Singularity in EternityAbilities.
        abilities.put("cosmic_verdict",    new Verdict(entity).setMaxCooldown(1200));
    }

    public static class Gavel extends AbilityCosmic {
        public Gavel(LivingEntity entity) {
            super(entity, "gavel");
        }

        @Override
        protected boolean use() {
            // TribunalPowers.INSTANCE is looked up on every use, unlike the predicates in
            // MastersAbilities, which are bound at construction.
            return TribunalPowers.INSTANCE.gavel(entity);
        }
    }

    public static class Gaze extends AbilityCosmic {
        public Gaze(LivingEntity entity) {
            // Icon name equitys_gaze, so the texture is textures/abilities/equitys_gaze.png, even
            // though the class is Gaze.
            super(entity, "equitys_gaze");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.gaze(entity);
        }
    }

    public static class Storm extends AbilityCosmic {
        public Storm(LivingEntity entity) {
            // Registered and granted as necessitys_storm, while the TribunalPowers method is
            // storm.
            super(entity, "necessitys_storm");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.storm(entity);
        }
    }

    public static class Scales extends AbilityCosmic {
        public Scales(LivingEntity entity) {
            super(entity, "scales");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.scales(entity);
        }
    }

    public static class Sentence extends AbilityCosmic {
        /**
         * The key sentence is also the icon name, giving textures/abilities/sentence.png.
         */
        public Sentence(LivingEntity entity) {
            super(entity, "sentence");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.sentence(entity);
        }
    }

    public static class Convergence extends AbilityCosmic {
        public Convergence(LivingEntity entity) {
            super(entity, "convergence");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.convergence(entity);
        }
    }

    public static class Pillars extends AbilityCosmic {
        public Pillars(LivingEntity entity) {
            super(entity, "pillars");
        }

        @Override
        protected boolean use() {
            return TribunalPowers.INSTANCE.pillars(entity);
        }
    }

    public static class Verdict extends AbilityCosmic {
        public Verdict(LivingEntity entity) {
            super(entity, "cosmic_verdict");
        }

        @Override
        protected boolean use() {
            // Calls TribunalPowers.verdict while the key is cosmic_verdict; the result goes back
            // through action().
            return TribunalPowers.INSTANCE.verdict(entity);
        }
    }
}
