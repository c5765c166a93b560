package com.veldeno.eternity.ability;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.api.Force;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.story.StoryDirector;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Abilities granted to a player near the hedge, depending on the infinity stones they wield.
 * <ul>
 *   <li><b>Rewrite</b> (Reality) — see {@link StoryDirector#rewriteHedge}.</li>
 *   <li><b>Reap</b> (Soul) — see {@link StoryDirector#reapGarden}.</li>
 * </ul>
 */
public final class HedgeAbilities {

    private HedgeAbilities() {}

    /**
     * This stays null until register() runs.
     */
    public static Ability.EnumAbilityContext CONTEXT;

    /** The gift sets, chosen by the stones the player wields. */
    private static final Gifts REALITY = new Gifts(true,  false);
    /**
     * These sets are shared by every player. They hold only two flags, and fresh abilities are
     * built on each addDefaultAbilities call.
     */
    private static final Gifts SOUL    = new Gifts(false, true);
    private static final Gifts BOTH    = new Gifts(true,  true);

    /** Register the ability classes. */
    public static void onRegisterAbilities() {
        Ability.ABILITY_REGISTRY.registerAll(
            new AbilityEntry(Rewrite.class, new ResourceLocation("eternity", "rewrite")),
            new AbilityEntry(Reap.class,    new ResourceLocation("eternity", "reap"))
        );
    }

    /** Add the context and supplier. */
    public static void register() {
        // The context must be added before valueOf can find it, so these two lines keep this
        // order.
        Ability.addAbilityContext("ETERNITY_HEDGE");
        CONTEXT = Ability.EnumAbilityContext.valueOf("ETERNITY_HEDGE");
        // The supplier is keyed by CONTEXT, so CONTEXT must already be set here.
        Ability.registerSupplier(CONTEXT, HedgeAbilities::provider, AbilityContainer::new);
    }

    /**
     * The ability provider for the hedge context: grants abilities only to a player
     * near the hedge, and only those matching the stones they wield.
     */
    @Nullable
    private static IAbilityProvider provider(LivingEntity entity) {
        // Non-players get no provider, and neither does a player whose f_19797_ is below 20.
        if (!(entity instanceof Player) || entity.f_19797_ < 20) return null;
        Player player = (Player) entity;

        // The two branches answer from different sources: one asks Eternity.proxy, the other asks
        // StoryDirector.
        boolean near = player.m_9236_().f_46443_
            ? Eternity.proxy.nearHedge(player)
            : StoryDirector.INSTANCE.nearHedge(player);
        if (!near) return null;

        boolean reality = InfinityStones.wields(player, EnumInfinityStone.REALITY);
        boolean soul    = InfinityStones.wields(player, EnumInfinityStone.SOUL);
        // Both stones give BOTH, and one stone gives its own set. With neither stone the result is
        // null, so a player near the hedge still gets nothing.
        return reality && soul ? BOTH : reality ? REALITY : soul ? SOUL : null;
    }

    /** The abilities the hedge lends — one force, or both at once. */
    private static final class Gifts implements IAbilityProvider {

        private final boolean reality, soul;

        Gifts(boolean reality, boolean soul) {
            this.reality = reality;
            this.soul = soul;
        }

        @Override
        public Ability.AbilityMap addDefaultAbilities(LivingEntity entity, Ability.AbilityMap abilities,
                                              Ability.EnumAbilityContext context) {
            // The keys "rewrite" and "reap" must match the names in onRegisterAbilities and the
            // icon names in the constructors.
            if (reality)
                abilities.put("rewrite", Force.REALITY_STONE.tint(ready(new Rewrite(entity))));
            if (soul)
                abilities.put("reap",    Force.SOUL_STONE.tint(ready(new Reap(entity))));
            return abilities;
        }
    }

    /** Set the cooldown and make the ability usable at once. */
    private static Ability ready(Ability ability) {
        // Both hedge abilities share this cooldown.
        ability.setMaxCooldown(200);      // ten seconds
        // Starting at zero makes the ability usable as soon as it is granted.
        ability.setCooldown(0);
        return ability;
    }

    /** Rewrite: uses {@link StoryDirector#rewriteHedge}. */
    public static class Rewrite extends AbilityCosmic {
        public Rewrite(LivingEntity entity) {
            super(entity, "rewrite");
        }

        @Override
        protected boolean use() {
            // This cast holds because action() calls use() only when the entity is a Player.
            return StoryDirector.INSTANCE.rewriteHedge((Player) entity);
        }
    }

    /** Reap: uses {@link StoryDirector#reapGarden}. */
    public static class Reap extends AbilityCosmic {
        public Reap(LivingEntity entity) {
            super(entity, "reap");
        }

        @Override
        protected boolean use() {
            return StoryDirector.INSTANCE.reapGarden((Player) entity);
        }
    }
}
