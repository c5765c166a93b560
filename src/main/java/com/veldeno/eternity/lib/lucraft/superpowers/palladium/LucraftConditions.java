package com.veldeno.eternity.lib.lucraft.superpowers.palladium;

import com.google.gson.JsonObject;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.events.AbilityKeyEvent;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionEnvironment;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.condition.CooldownType;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.StringProperty;

/**
 * Palladium conditions that follow the lucraft ability an ability instance stands in for, found through the {@link DataContext}.
 *
 * <p>{@link Key} passes while the lucraft ability is enabled and hands it the bar's key presses; {@link Unlocked} passes while it is unlocked.
 */
public final class LucraftConditions {

    private LucraftConditions() {}

    /**
     * The lucraft ability the context's ability instance points at, or {@code null}.
     */
    @Nullable
    private static com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability mirror(DataContext context) {
        // Without an ability instance in the context there is nothing to mirror, so the conditions
        // below fail.
        AbilityInstance instance = context.get(DataContextType.ABILITY);
        return instance == null ? null : LucraftPowers.mirror(instance);
    }

    /**
     * Passes while the lucraft ability is enabled.
     * It listens to palladium's messages about the ability's key and mirrors them onto the lucraft ability.
     */
    public static class Key extends Condition {

        /**
         * Whether there is a slot and a key on the bar for this ability.
         */
        private final boolean key;
        /**
         * Which kind of press the bar wired for this ability (single shot, held or toggled) as an {@link net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType}.
         */
        private final AbilityConfiguration.KeyPressType press;

        /**
         * @param key Whether there is a slot and a key on the bar for this ability.
         * @param press The press type, as an {@link net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType}.
         */
        public Key(boolean key, AbilityConfiguration.KeyPressType press) {
            this.key = key;
            this.press = press;
        }

        // ALL

        @Override
        public boolean active(DataContext context) {
            // Passes only while a mirrored ability exists and is enabled.
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraft = LucraftConditions.mirror(context);
            return lucraft != null && lucraft.isEnabled();
        }

        public boolean needsKey() {
            return key;
        }

        public AbilityConfiguration.KeyPressType getKeyPressType() {
            return press;
        }

        // HANDLES COOLDOWN

        /**
         * The ability's cooldown is handled by the lucraft ability.
         */
        public boolean handlesCooldown() {
            // LucraftAbilityType copies the lucraft cooldown onto the instance each tick, and
            // STATIC below is the type the bar is given.
            return true;
        }

        public CooldownType getCooldownType() {
            return CooldownType.STATIC;
        }

        // KEYS

        public void onKeyPressed(LivingEntity entity, AbilityInstance entry, Power power, IPowerHolder holder) {
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraft = LucraftPowers.mirror(entry);
            // Forge's post returns true when a listener cancels the event, so a cancelled
            // AbilityKeyEvent keeps the press from reaching the lucraft ability. The event is
            // flagged as a press.
            if (lucraft != null && !MinecraftForge.EVENT_BUS.post(new AbilityKeyEvent.Server(lucraft, entity, true)))
                lucraft.onKeyPressed();
        }

        public void onKeyReleased(LivingEntity entity, AbilityInstance entry, Power power, IPowerHolder holder) {
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraft = LucraftPowers.mirror(entry);
            // Works like onKeyPressed, with the event flagged as a release.
            if (lucraft != null && !MinecraftForge.EVENT_BUS.post(new AbilityKeyEvent.Server(lucraft, entity, false)))
                lucraft.onKeyReleased();
        }

        public ConditionSerializer getSerializer() {
            return LucraftPowers.KEY.get();
        }

        public static class Serializer extends ConditionSerializer {

            /**
             * Whether there is a slot and a key on the bar for this ability.
             */
            public static final PalladiumProperty<Boolean> KEY = new BooleanProperty("key").configurable("Whether the ability has a slot and a key on the bar");
            /**
             * Which kind of press the bar wired for this ability, as a string.
             */
            public static final PalladiumProperty<String> PRESS = new StringProperty("press").configurable("The Lucraft ability's type: action, toggle, held or constant");

            public Serializer() {
                // Defaults: a keyed slot and a single-shot press.
                withProperty(KEY, true);
                withProperty(PRESS, "action");
            }

            @Override
            public Condition make(JsonObject json) {
                // Matched case-insensitively. Only "toggle" and "held" get their own type;
                // "action", "constant" and any unknown string all become ACTION.
                AbilityConfiguration.KeyPressType press = switch (getProperty(json, PRESS).toLowerCase(Locale.ROOT)) {
                    case "toggle" -> AbilityConfiguration.KeyPressType.TOGGLE;
                    case "held" -> AbilityConfiguration.KeyPressType.HOLD;
                    default -> AbilityConfiguration.KeyPressType.ACTION;
                };
                return new Key(getProperty(json, KEY), press);
            }

            @Override
            public ConditionEnvironment getContextEnvironment() {
                // DATA, because active reads the ability instance from the DataContext.
                return ConditionEnvironment.DATA;
            }

            public String getDocumentationDescription() {
                return "Eternity's: follows a Lucraft ability it stands in for on the bar, and hands it its key. Not for power JSONs.";
            }
        }
    }

    /**
     * Passes while the lucraft ability is unlocked.
     */
    public static class Unlocked extends Condition {

        // ALL

        @Override
        public boolean active(DataContext context) {
            // Fails when the context has no mirrored lucraft ability, just as Key does.
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraft = LucraftConditions.mirror(context);
            return lucraft != null && lucraft.isUnlocked();
        }

        public ConditionSerializer getSerializer() {
            return LucraftPowers.UNLOCKED.get();
        }

        public static class Serializer extends ConditionSerializer {

            @Override
            public Condition make(JsonObject json) {
                // Carries no settings, so the JSON is not read.
                return new Unlocked();
            }

            @Override
            public ConditionEnvironment getContextEnvironment() {
                return ConditionEnvironment.DATA;
            }

            public String getDocumentationDescription() {
                return "Eternity's: unlocked while the Lucraft ability it stands in for is. Not for power JSONs.";
            }
        }
    }
}
