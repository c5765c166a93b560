/*
 * Holds the mod's damage type keys, all in the eternity namespace, and factory methods that turn
 * them into DamageSource objects. Each factory resolves its key to a holder through type(), which
 * reads the registries of the given entity's level, or of the running server when no entity is
 * passed. The factories differ in whom they credit: some pass the entity as the source, some use
 * it only to find the registries, and absolute() credits it only when it is non-null. Wielded adds
 * a per-use message id and a death message that can name the held item.
 */
package com.veldeno.eternity.entity;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every damage type the mod writes, in one place.
 */
public final class EternityDamage {
    /**
     * No instances: all members are static.
     */
    private EternityDamage() {}

    /**
     * Each key is built once by key() at class load. type() resolves it to a holder only when a
     * source is made.
     */
    public static final ResourceKey<DamageType> UNMADE = key("unmade");
    public static final ResourceKey<DamageType> GAZE = key("gaze");
    public static final ResourceKey<DamageType> LANCE = key("lance");
    public static final ResourceKey<DamageType> COLLAPSE = key("collapse");
    public static final ResourceKey<DamageType> STARFALL = key("starfall");
    public static final ResourceKey<DamageType> SHATTER = key("shatter");
    public static final ResourceKey<DamageType> WIELDED = key("wielded");
    public static final ResourceKey<DamageType> COMET = key("comet");
    public static final ResourceKey<DamageType> COMET_BLAST = key("comet_blast");
    public static final ResourceKey<DamageType> TRIBUNAL = key("tribunal");
    public static final ResourceKey<DamageType> INBETWEENER = key("inbetweener");
    public static final ResourceKey<DamageType> ORDER_AND_CHAOS = key("order_and_chaos");
    public static final ResourceKey<DamageType> WARLOCK = key("warlock");
    public static final ResourceKey<DamageType> CHAMPION = key("champion");
    public static final ResourceKey<DamageType> ABYSS = key("abyss");
    public static final ResourceKey<DamageType> CASKET = key("casket");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> DESTROYER = key("destroyer");
    public static final ResourceKey<DamageType> EINHERJAR = key("einherjar");
    public static final ResourceKey<DamageType> OVERHEAT = key("overheat");
    public static final ResourceKey<DamageType> IMPLOSION = key("implosion");
    public static final ResourceKey<DamageType> DESTROYER_ARMOR = key("destroyer_armor");
    public static final ResourceKey<DamageType> DESTROYER_ARMOR_PIERCING = key("destroyer_armor_piercing");
    public static final ResourceKey<DamageType> GAUNTLET = key("gauntlet");
    public static final ResourceKey<DamageType> DUSTED = key("dusted");
    public static final ResourceKey<DamageType> ROOTS = key("roots");
    public static final ResourceKey<DamageType> SYNTH_POWER = key("synth_power");

    /**
     * These six go through absolute(). With a null entity the source names no one, and the holder
     * comes from the running server's registries.
     */
    public static DamageSource unmake(@Nullable Entity eternity) { return absolute(UNMADE, eternity); }
    public static DamageSource gaze(@Nullable Entity eternity) { return absolute(GAZE, eternity); }
    public static DamageSource lance(@Nullable Entity eternity) { return absolute(LANCE, eternity); }
    public static DamageSource collapse(@Nullable Entity eternity) { return absolute(COLLAPSE, eternity); }
    public static DamageSource starfall(@Nullable Entity eternity) { return absolute(STARFALL, eternity); }
    public static DamageSource shatter(@Nullable Entity eternity) { return absolute(SHATTER, eternity); }

    /** Credits the wielder; the message id is "eternity." plus the given type. */
    public static DamageSource wielded(String type, Entity wielder) {
        // For type "blade" the message id becomes "eternity.blade", which Wielded prefixes with
        // "death.attack." for its death message keys.
        return new Wielded(type(WIELDED, wielder), wielder, "eternity." + type);
    }

    /** A damage type with no attacker, looked up on the server. */
    public static DamageSource vanilla(ResourceKey<DamageType> key) {
        // Without an entity, type() falls back to ServerLifecycleHooks.getCurrentServer(), so this
        // needs a running server. cometHeat and cometBlast below take the same path.
        return new DamageSource(type(key, null));
    }

    public static DamageSource cometHeat() {
        return new DamageSource(type(COMET, null));
    }

    public static DamageSource cometBlast() {
        return new DamageSource(type(COMET_BLAST, null));
    }

    /** Names the tribunal that fired it. */
    public static DamageSource tribunal(Entity tribunal) {
        // The tribunal is both the registry source and the credited entity. orderAndChaos,
        // warlock, champion, casket, destroyer and einherjar below work the same way.
        return new DamageSource(type(TRIBUNAL, tribunal), tribunal);
    }

    public static DamageSource inBetweener(@Nullable Entity inBetweener) {
        return absolute(INBETWEENER, inBetweener);
    }

    public static DamageSource orderAndChaos(Entity master) {
        return new DamageSource(type(ORDER_AND_CHAOS, master), master);
    }

    public static DamageSource warlock(Entity warlock) {
        return new DamageSource(type(WARLOCK, warlock), warlock);
    }

    public static DamageSource champion(Entity champion) {
        return new DamageSource(type(CHAMPION, champion), champion);
    }

    public static DamageSource abyss() {
        return absolute(ABYSS, null);
    }

    public static DamageSource casket(Entity by) {
        return new DamageSource(type(CASKET, by), by);
    }

    public static DamageSource thorns(Entity victim) {
        // The entity only selects the registries, and the source credits no one. overheat,
        // implosion, gauntlet, dusted, roots and synthPower do the same, and the nullable ones
        // fall back to the server registries.
        return new DamageSource(type(THORNS, victim));
    }

    public static DamageSource destroyer(Entity destroyer) {
        return new DamageSource(type(DESTROYER, destroyer), destroyer);
    }

    public static DamageSource einherjar(Entity einherjar) {
        return new DamageSource(type(EINHERJAR, einherjar), einherjar);
    }

    public static DamageSource overheat(@Nullable Entity armor) {
        return new DamageSource(type(OVERHEAT, armor));
    }

    public static DamageSource implosion(@Nullable Entity armor) {
        return new DamageSource(type(IMPLOSION, armor));
    }

    /** Names the armour as the direct source and the pilot, if any, as the attacker. */
    public static DamageSource destroyerArmor(Entity armor, @Nullable Entity pilot, boolean piercing) {
        // piercing chooses between the two armour keys. The armour's level supplies the
        // registries, and a null pilot is passed through as is.
        return new DamageSource(type(piercing ? DESTROYER_ARMOR_PIERCING : DESTROYER_ARMOR, armor), armor, pilot);
    }

    public static DamageSource gauntlet(@Nullable Entity wearer) {
        return new DamageSource(type(GAUNTLET, wearer));
    }

    public static DamageSource dusted(@Nullable Entity victim) {
        return new DamageSource(type(DUSTED, victim));
    }

    public static DamageSource roots(@Nullable Entity victim) {
        return new DamageSource(type(ROOTS, victim));
    }

    public static DamageSource synthPower(Entity victim) {
        return new DamageSource(type(SYNTH_POWER, victim));
    }

    /** With an entity, credits it; without one, names nobody. */
    private static DamageSource absolute(ResourceKey<DamageType> type, @Nullable Entity eternity) {
        // Both branches use the same key. They differ only in whether the entity is also passed to
        // DamageSource.
        return eternity != null
                ? new DamageSource(type(type, eternity), eternity)
                : new DamageSource(type(type, null));
    }

    private static ResourceKey<DamageType> key(String name) {
        // For name "gaze" this yields the key eternity:gaze in the damage type registry.
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("eternity", name));
    }

    /** Looks the holder up in the entity's level when there is one, otherwise in the
     *  running server's registries. */
    public static Holder<DamageType> type(ResourceKey<DamageType> key, @Nullable Entity entity) {
        // An entity's level is preferred. The server fallback needs ServerLifecycleHooks to report
        // a running server.
        RegistryAccess access = entity != null ? entity.m_9236_().m_9598_()
                : ServerLifecycleHooks.getCurrentServer().m_206579_();
        return access.m_175515_(Registries.f_268580_).m_246971_(key);
    }

    /** A damage source with its own message id; the death message names the held item
        when it has a custom name. */
    private static final class Wielded extends DamageSource {
        /**
         * The full message id, already prefixed with "eternity." by wielded().
         */
        private final String name;

        Wielded(Holder<DamageType> type, Entity wielder, String name) {
            super(type, wielder);
            this.name = name;
        }

        /**
         * Returns the stored id in place of the type's own, so each wielded() caller picks its own
         * message.
         */
        @Override public String m_19385_() { return name; }

        /**
         * With id "eternity.blade" the key is "death.attack.eternity.blade". When the attacker's
         * m_21205_ stack is non-empty and passes m_41788_, it becomes
         * "death.attack.eternity.blade.item", with the stack's m_41611_ as a third argument.
         */
        public Component m_6157_(LivingEntity victim) {
            String key = "death.attack." + name;
            Entity attacker = m_7639_();
            // A non-living attacker gets ItemStack.f_41583_ instead of a held stack.
            ItemStack stack = attacker instanceof LivingEntity a ? a.m_21205_() : ItemStack.f_41583_;
            return !stack.m_41619_() && stack.m_41788_()
                    ? Component.m_237110_(key + ".item", victim.m_5446_(),
                    attacker.m_5446_(), stack.m_41611_())
                    : Component.m_237110_(key, victim.m_5446_(), attacker.m_5446_());
        }
    }
}
