/*
 * Registers the built-in regulator beings by handing each finished RegulatorBeing to the caller's
 * consumer, six in a fixed order. Each chain gives an id, a display name and color, a header with
 * its colors, a Force bar, an energy figure, a powers list with its grant hook and an entity
 * class. Most chains then add hooks that decide when a player senses the being and whether an
 * absorb attempt succeeds. Most of those hooks first refuse when the held set already contains the
 * being's own id, so a held being is neither sensed nor absorbed again. The heavier checks live in
 * the director singletons.
 */
package com.veldeno.eternity.item;

import com.veldeno.eternity.ability.EternityAbilities;
import com.veldeno.eternity.ability.MastersAbilities;
import com.veldeno.eternity.ability.TribunalAbilities;
import com.veldeno.eternity.api.Force;
import com.veldeno.eternity.api.RegulatorBeing;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.veldeno.eternity.entity.EntityLivingTribunal;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.InBetweenerDirector;
import com.veldeno.eternity.world.OrderAndChaos;
import com.veldeno.eternity.world.TribunalDirector;

import java.util.function.Consumer;

/**
 * The built-in regulator beings, each registered as one {@link RegulatorBeing} builder chain
 * with its name, header colors, bar, energy, powers and sense/absorb hooks.
 */
public final class RegulatorBeings {
    /**
     * The private constructor keeps the class from being instantiated, since it only holds the
     * static registration method.
     */
    private RegulatorBeings() {}

    /**
     * The caller chooses where beings end up; this method calls accept once per being, in the
     * order written, and keeps nothing itself.
     */
    public static void registerBuiltIns(Consumer<RegulatorBeing> register) {
        /* Eternity: absorbing goes through the Director and consumes the stack outside creative. */
        register.accept(RegulatorBeing.builder("eternity:eternity")
            .name("entity.eternity.eternity", 0xC48AFF)
            .header("tooltip.eternity.powers", 0xD49A1C, 0xE6D9FF)
            .bar(Force.ETERNITY)
            .energy(1_000_000L)
            .powers(EternityAbilities.ETERNITY_POWERS)
            .grants(EternityAbilities::grantEternity)
            .entity(EntityEternity.class)
            .sensedBy((player, held) -> !held.contains("eternity:eternity"))
            .absorbedBy((player, stack, hand, held) -> {
                // The held check runs first and short-circuits, so Director.tryContain is reached
                // only by a player who does not yet hold Eternity.
                if (held.contains("eternity:eternity") || !Director.INSTANCE.tryContain(player, held)) {
                    // A false result from either check leaves the stack untouched and reports the
                    // absorb as failed.
                    return false;
                }
                // The shrink sits after the successful contain, so a failed attempt never costs an
                // item.
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                // True tells the caller of the hook that the absorb went through.
                return true;
            })
            .build());
        /* The Living Tribunal: sensed only with a downed Tribunal nearby. */
        register.accept(RegulatorBeing.builder("eternity:living_tribunal")
            .name("entity.eternity.living_tribunal", 0xF0C24A)
            .header("tooltip.eternity.judgements", 0xF0C24A, 0xFFF0C8)
            .bar(Force.LIVING_TRIBUNAL)
            .energy(100_000_000L)
            .powers(TribunalAbilities.POWERS)
            .grants(TribunalAbilities::grant)
            .entity(EntityLivingTribunal.class)
            .sensedBy((player, held) -> !held.contains("eternity:living_tribunal") && EntityLivingTribunal.downedNear(player))
            .absorbedBy((player, stack, hand, held) -> !held.contains("eternity:living_tribunal") && TribunalDirector.INSTANCE.tryAbsorb(player, hand))
            .build());
        /* Master Order: sensed with a downed master nearby or one standing before the player. */
        register.accept(RegulatorBeing.builder("eternity:master_order")
            .name("entity.eternity.master_order", 0xFFC640)
            .header("tooltip.eternity.laws", 0xFFC640, 0xFFEEB8)
            .bar(Force.MASTER_ORDER)
            .energy(250_000_000L)
            .powers(MastersAbilities.ORDER_POWERS)
            .grants(MastersAbilities::grantOrder)
            .entity(EntityOrderChaos.class)
            .sensedBy((player, held) -> EntityOrderChaos.downedNear(player) || EntityOrderChaos.standingBefore(player))
            .absorbedBy((player, stack, hand, held) -> OrderAndChaos.INSTANCE.tryAbsorb(player, hand))
            .build());
        // Lord Chaos shares EntityOrderChaos with Master Order, so both map to one entity class
        // while keeping separate Force bars, grant hooks and power lists.
        register.accept(RegulatorBeing.builder("eternity:lord_chaos")
            .name("entity.eternity.lord_chaos", 0x7CC8F0)
            .header("tooltip.eternity.whims", 0x7CC8F0, 0xD6F0FF)
            .bar(Force.LORD_CHAOS)
            .energy(250_000_000L)
            .powers(MastersAbilities.CHAOS_POWERS)
            .grants(MastersAbilities::grantChaos)
            .entity(EntityOrderChaos.class)
            /* No sense or absorb hooks of its own. */
            .build());
        /* The In-Betweener: sensed only with a fallen In-Betweener nearby. */
        register.accept(RegulatorBeing.builder("eternity:inbetweener")
            .name("entity.eternity.inbetweener", 0xE8E8EC)
            .header("tooltip.eternity.paradoxes", 0xB8B8C0, 0xF4F4F6)
            .bar(Force.IN_BETWEENER)
            .energy(500_000_000L)
            .powers(MastersAbilities.INBETWEENER_POWERS)
            .grants(MastersAbilities::grantInBetweener)
            .entity(EntityInBetweener.class)
            .sensedBy((player, held) -> !held.contains("eternity:inbetweener") && EntityInBetweener.fallenNear(player))
            .absorbedBy((player, stack, hand, held) ->
                !held.contains("eternity:inbetweener") && InBetweenerDirector.INSTANCE.tryAbsorb(player, hand))
            .build());
        /* Death: only a bar and energy, unlisted. */
        register.accept(RegulatorBeing.builder("eternity:death")
            .bar(Force.DEATH)
            .energy(500_000_000L)
            .unlisted()
            .build());
    }
}
