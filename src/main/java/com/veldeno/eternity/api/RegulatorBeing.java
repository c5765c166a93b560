package com.veldeno.eternity.api;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.util.abilitybar.EnumAbilityBarColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One being an Astral Regulator can carry: its identity, its look (names, colours, bar), the
 * powers it lists, the grant applied to its holder, and how it is absorbed or sensed.
 *
 * <p>Build beings with {@link #builder} and register them through
 * {@link EternityAPI#registerBeing}.
 */
public final class RegulatorBeing {

    /** A power a being lists: its key, lang key and icon. */
    public static final class Power {
        public final String key;
        public final String nameKey;
        public final ResourceLocation icon;

        public Power(final String key, final String nameKey, final ResourceLocation icon) {
            this.key = key;
            this.nameKey = nameKey;
            this.icon = icon;
        }
    }

    /**
     * Adds the being's abilities to the holder's map. Abilities it adds are tinted to this
     * being's bar colour and grouped under its id.
     */
    @FunctionalInterface
    public interface Grant {
        void grant(LivingEntity holder, Ability.AbilityMap map);
    }

    /** The absorb rule: tries to store the being in the Regulator, true on success. */
    @FunctionalInterface
    public interface Absorber {
        boolean tryAbsorb(ServerPlayer player, ItemStack regulator, InteractionHand hand, List<String> held);
    }

    /** Whether the being is sensed near the player. */
    @FunctionalInterface
    public interface Sensor {
        boolean near(Player player, List<String> held);
    }

    /** Draws the being's figure. */
    @FunctionalInterface
    public interface Figure {
        void draw(float tickBegin, float tickEnd);
    }

    /**
     * Copied from the builder once at build time. All of these are final.
     */
    public final String id;
    public final String nameKey;
    public final String headerKey;
    public final int nameColour;
    public final int headerColour;
    public final int powerColour;
    public final EnumAbilityBarColor barColor;
    public final long energyPerTick;
    public final List<Power> powers;
    public final boolean listed;

    @Nullable
    private final Grant grant;

    @Nullable
    private final Absorber absorber;

    @Nullable
    private final Sensor sensor;

    @Nullable
    private final Class<? extends Entity> entity;

    /**
     * The only non-final field. It can be replaced after build through setFigure.
     */
    @Nullable
    private Figure figure;

    private RegulatorBeing(final Builder builder) {
        id = builder.id;
        nameKey = builder.nameKey;
        headerKey = builder.headerKey;
        nameColour = builder.nameColour;
        headerColour = builder.headerColour;
        powerColour = builder.powerColour;
        barColor = builder.barColor;
        energyPerTick = builder.energy;
        // A copy of the builder's list. Powers added to the builder after build() do not reach
        // this being, and the list cannot be changed.
        powers = Collections.unmodifiableList(new ArrayList<>(builder.powers));
        listed = builder.listed;
        grant = builder.grant;
        absorber = builder.absorber;
        sensor = builder.sensor;
        entity = builder.entity;
        figure = builder.figure;
    }

    public static Builder builder(final String id) {
        return new Builder(id);
    }

    /** Runs this being's grant, then tints and groups every ability it added. */
    public void grant(final LivingEntity holder, final Ability.AbilityMap map) {
        if (grant == null) {
            return;
        }
        // Snapshot of the keys before the grant runs. Only keys that are new afterwards get tinted
        // and grouped. A grant that replaces the ability under an existing key leaves it
        // untouched.
        final Set<String> before = new HashSet<>(map.keySet());

        grant.grant(holder, map);

        for (final String key : map.keySet()) {
            if (!before.contains(key)) {
                // The group is set to this being's id so that of() can find the being from the
                // ability.
                EternityAPI.tint(map.get(key), barColor).setGroup(id);
            }
        }
    }

    /** The being an ability belongs to, found by its group, or null. */
    @Nullable
    public static RegulatorBeing of(final Ability ability) {
        // A linear scan over all registered beings. It returns null for an ability with no group,
        // or with a group that no registered being uses.
        final String group = ability.getGroup();
        if (group != null) {
            for (final RegulatorBeing being : EternityAPI.beings()) {
                if (being.id.equals(group)) {
                    return being;
                }
            }
        }

        return null;
    }

    /** Tries this being's absorb rule; false when it has none. */
    public boolean tryAbsorb(final ServerPlayer player, final ItemStack regulator, final InteractionHand hand, final List<String> held) {
        // A being built without absorbedBy never absorbs.
        return absorber != null && absorber.tryAbsorb(player, regulator, hand, held);
    }

    /** Whether this being's sensor is aware of it near the player; false when it has none. */
    public boolean near(final Player player, final List<String> held) {
        // A being built without sensedBy is never sensed.
        return sensor != null && sensor.near(player, held);
    }

    /** True if the entity is of this being's entity class. */
    public boolean is(final Entity target) {
        // A being built without entity() matches no entity. Subclasses of the class match.
        return entity != null && entity.isInstance(target);
    }

    /** The being's figure, or null. */
    @Nullable
    public Figure figure() {
        return figure;
    }

    /** Sets the being's figure. */
    public RegulatorBeing setFigure(@Nullable final Figure figure) {
        this.figure = figure;
        return this;
    }

    public static final class Builder {

        private final String id;
        private final String domain;
        private String nameKey;
        /**
         * Defaults apply when header() is not called.
         */
        private String headerKey = "tooltip.eternity.powers";
        private int nameColour = 0xE6D9FF;
        private int headerColour = 0xD49A1C;
        private int powerColour = 0xF4F0FF;
        /**
         * Used when neither bar() overload is called.
         */
        private EnumAbilityBarColor barColor = EnumAbilityBarColor.LIGHT_GRAY;
        /**
         * Zero unless energy() is called.
         */
        private long energy;
        private final List<Power> powers = new ArrayList<>();
        /**
         * Beings are listed unless unlisted() is called.
         */
        private boolean listed = true;
        private Grant grant;
        private Absorber absorber;
        private Sensor sensor;
        private Class<? extends Entity> entity;
        private Figure figure;

        private Builder(final String id) {
            this.id = id;
            // The id is parsed as a resource location, so it must be one. For example,
            // "eternity:odin" gives the name key "entity.eternity.odin.name".
            domain = new ResourceLocation(id).m_135827_();
            final String path = new ResourceLocation(id).m_135815_();
            nameKey = "entity." + domain + "." + path + ".name";
        }

        /**
         * Replaces the name key derived in the constructor.
         */
        public Builder name(final String nameKey, final int colour) {
            this.nameKey = nameKey;
            this.nameColour = colour;
            return this;
        }

        public Builder header(final String headerKey, final int headerColour, final int powerColour) {
            this.headerKey = headerKey;
            this.headerColour = headerColour;
            this.powerColour = powerColour;
            return this;
        }

        public Builder bar(final EnumAbilityBarColor color) {
            this.barColor = color;
            return this;
        }

        /**
         * Takes the Force's colour once, at this call.
         */
        public Builder bar(final Force force) {
            return bar(force.color);
        }

        public Builder energy(final long energy) {
            this.energy = energy;
            return this;
        }

        /** A power whose lang key and icon follow the domain's naming convention. */
        public Builder power(final String name) {
            // In domain "eternity", power("blast") gives the lang key
            // "eternity.abilities.blast.name" and the icon eternity:textures/abilities/blast.png.
            return power(name, domain + ".abilities." + name + ".name", new ResourceLocation(domain, "textures/abilities/" + name + ".png"));
        }

        public Builder power(final String key, final String nameKey, final ResourceLocation icon) {
            // Powers keep the order they were added in; nothing prevents duplicate keys.
            powers.add(new Power(key, nameKey, icon));
            return this;
        }

        /** Adds each name as a conventionally named power. */
        public Builder powers(final String... names) {
            // Adds each name in argument order. Calling with no names adds nothing.
            for (final String name : names) {
                power(name);
            }
            return this;
        }

        /** Marks the being as unlisted. */
        public Builder unlisted() {
            listed = false;
            return this;
        }

        public Builder grants(final Grant grant) {
            this.grant = grant;
            return this;
        }

        public Builder absorbedBy(final Absorber absorber) {
            this.absorber = absorber;
            return this;
        }

        public Builder sensedBy(final Sensor sensor) {
            this.sensor = sensor;
            return this;
        }

        public Builder entity(final Class<? extends Entity> entity) {
            this.entity = entity;
            return this;
        }

        public Builder figure(final Figure figure) {
            this.figure = figure;
            return this;
        }

        /**
         * Nothing is validated. Grant, absorber, sensor, entity and figure may all be left unset,
         * and each then falls back to its no-op behaviour.
         */
        public RegulatorBeing build() {
            return new RegulatorBeing(this);
        }
    }
}
