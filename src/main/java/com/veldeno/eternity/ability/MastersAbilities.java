/*
 * Defines eleven abilities in three schools, Order, Chaos and Inbetweener, registers their classes
 * under the eternity namespace and grants each school's set to an entity with per-power maximum
 * cooldowns. Every ability subclasses the private Power base, which stores a predicate bound to a
 * MastersPowers.INSTANCE method and returns its result from use(). The key strings are repeated by
 * hand in the school arrays, in register() and in the grant methods, so a rename has to touch all
 * three.
 */
package com.veldeno.eternity.ability;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.world.MastersPowers;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Order, Chaos and Inbetweener abilities. Every ability here delegates into
 * {@link MastersPowers}; cooldowns are set at the grant sites.
 */
public final class MastersAbilities {

    /**
     * Not instantiable; every member is static.
     */
    private MastersAbilities() {}

    // Ability keys of each school.
    public static final String[] ORDER_POWERS       = {"decree", "edict", "tessellation", "alignment"};
    /**
     * Chaos keys; the same strings serve as registry paths in register() and as map keys in
     * grantChaos().
     */
    public static final String[] CHAOS_POWERS       = {"dice", "maw", "wanderers", "disarray"};
    public static final String[] INBETWEENER_POWERS = {"inversion", "equilibrium", "paradox"};

    /** Register the ability classes. */
    public static void register() {
        // Registers all eleven classes at once; each path equals the icon name the class's
        // constructor passes to Power.
        Ability.ABILITY_REGISTRY.registerAll(
            entry(Decree.class,        "decree"),
            entry(Edict.class,         "edict"),
            entry(Tessellation.class,  "tessellation"),
            entry(Alignment.class,     "alignment"),
            entry(Dice.class,          "dice"),
            entry(Maw.class,           "maw"),
            entry(Wanderers.class,     "wanderers"),
            entry(Disarray.class,      "disarray"),
            entry(Inversion.class,     "inversion"),
            entry(Equilibrium.class,   "equilibrium"),
            entry(Paradox.class,       "paradox")
        );
    }

    /**
     * Builds an entry in the eternity namespace, for example (Dice.class, "dice") becomes
     * eternity:dice.
     */
    private static AbilityEntry entry(Class<? extends Ability> clazz, String name) {
        return new AbilityEntry(clazz, new ResourceLocation("eternity", name));
    }

    // -------- the gifts ----------------------------------------------------

    /** Grant the Order powers. */
    public static void grantOrder(LivingEntity entity, Ability.AbilityMap abilities) {
        // At the HedgeAbilities scale of 200 for ten seconds, Decree's 120 is six seconds and
        // Edict's 400 is twenty.
        abilities.put("decree",       new Decree(entity).setMaxCooldown(120));
        abilities.put("edict",        new Edict(entity).setMaxCooldown(400));
        abilities.put("tessellation", new Tessellation(entity).setMaxCooldown(300));
        abilities.put("alignment",    new Alignment(entity).setMaxCooldown(360));
    }

    /** Grant the Chaos powers. */
    public static void grantChaos(LivingEntity entity, Ability.AbilityMap abilities) {
        // Chaos cooldowns run from 200, ten seconds, for Dice up to 600, thirty seconds, for
        // Disarray.
        abilities.put("dice",       new Dice(entity).setMaxCooldown(200));
        abilities.put("maw",        new Maw(entity).setMaxCooldown(300));
        abilities.put("wanderers",  new Wanderers(entity).setMaxCooldown(360));
        abilities.put("disarray",   new Disarray(entity).setMaxCooldown(600));
    }

    /** Grant the Inbetweener powers. */
    public static void grantInBetweener(LivingEntity entity, Ability.AbilityMap abilities) {
        // Inbetweener spans the widest range: Inversion's 100 is five seconds, Equilibrium's 900
        // forty-five seconds.
        abilities.put("inversion",   new Inversion(entity).setMaxCooldown(100));
        abilities.put("equilibrium", new Equilibrium(entity).setMaxCooldown(900));
        abilities.put("paradox",     new Paradox(entity).setMaxCooldown(600));
    }

    // -------- the abilities ------------------------------------------------

    /** A power that runs its {@link MastersPowers} executor on use. */
    private abstract static class Power extends AbilityCosmic {
        /**
         * Holds a bound method reference; MastersPowers.INSTANCE is evaluated when the subclass is
         * constructed, so a later change of INSTANCE does not reach existing abilities, and a null
         * INSTANCE throws NullPointerException during construction.
         */
        private final Predicate<LivingEntity> use;

        Power(LivingEntity entity, String name, Predicate<LivingEntity> use) {
            super(entity, name);
            this.use = use;
        }

        @Override
        protected boolean use() {
            // This names the field, not the method, since Java keeps field and method names apart;
            // the predicate's boolean is what action() returns.
            return use.test(entity);
        }
    }

    /**
     * Each public subclass only fixes its key and its MastersPowers method; its one-argument
     * entity constructor is the one the grant methods call.
     */
    public static class Decree extends Power {
        public Decree(LivingEntity entity) {
            super(entity, "decree", MastersPowers.INSTANCE::decree);
        }
    }

    public static class Edict extends Power {
        public Edict(LivingEntity entity) {
            super(entity, "edict", MastersPowers.INSTANCE::edict);
        }
    }

    public static class Tessellation extends Power {
        public Tessellation(LivingEntity entity) {
            super(entity, "tessellation", MastersPowers.INSTANCE::tessellation);
        }
    }

    public static class Alignment extends Power {
        public Alignment(LivingEntity entity) {
            super(entity, "alignment", MastersPowers.INSTANCE::alignment);
        }
    }

    public static class Dice extends Power {
        public Dice(LivingEntity entity) {
            super(entity, "dice", MastersPowers.INSTANCE::dice);
        }
    }

    public static class Maw extends Power {
        public Maw(LivingEntity entity) {
            super(entity, "maw", MastersPowers.INSTANCE::maw);
        }
    }

    public static class Wanderers extends Power {
        public Wanderers(LivingEntity entity) {
            super(entity, "wanderers", MastersPowers.INSTANCE::wanderers);
        }
    }

    public static class Disarray extends Power {
        public Disarray(LivingEntity entity) {
            super(entity, "disarray", MastersPowers.INSTANCE::disarray);
        }
    }

    public static class Inversion extends Power {
        public Inversion(LivingEntity entity) {
            super(entity, "inversion", MastersPowers.INSTANCE::inversion);
        }
    }

    public static class Equilibrium extends Power {
        public Equilibrium(LivingEntity entity) {
            super(entity, "equilibrium", MastersPowers.INSTANCE::equilibrium);
        }
    }

    public static class Paradox extends Power {
        public Paradox(LivingEntity entity) {
            // Like all eleven, Paradox passes its key to super, so its icon is
            // textures/abilities/paradox.png.
            super(entity, "paradox", MastersPowers.INSTANCE::paradox);
        }
    }
}
