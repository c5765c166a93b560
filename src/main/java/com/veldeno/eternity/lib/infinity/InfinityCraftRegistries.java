/*
 * Wires the infinity features in at startup. Effects are registered on the mod bus, and a tick
 * handler and a server-stopped hook are added on the Forge bus. Main-hand and off-hand ability
 * suppliers are registered, each testing the entity with GauntletAbilities.held and wrapping the
 * item in that slot in a container. A new ETERNITY_GAUNTLET context is then created and given its
 * own supplier.
 */
package com.veldeno.eternity.lib.infinity;

import com.veldeno.eternity.lib.infinity.effects.EffectSnap;
import com.veldeno.eternity.lib.infinity.helpers.GauntletAbilities;
import com.veldeno.eternity.lib.infinity.registry.Effects;
import com.veldeno.eternity.lib.infinity.snap.SnapHooks;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainerItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class InfinityCraftRegistries {

    private InfinityCraftRegistries() {
    }

    public static void init(IEventBus modBus) {
        Effects.register(modBus);

        MinecraftForge.EVENT_BUS.addListener(EffectSnap::onTick);

        // SnapHooks.reset runs each time a server stops, whichever world it hosted.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SnapHooks.reset());


        Ability.registerSupplier(
                Ability.EnumAbilityContext.MAIN_HAND,
                e -> GauntletAbilities.held(e, Ability.EnumAbilityContext.MAIN_HAND),
                (e, c) -> new AbilityContainerItem(e, c, EquipmentSlot.MAINHAND)
        );
        Ability.registerSupplier(
                Ability.EnumAbilityContext.OFF_HAND,
                e -> GauntletAbilities.held(e, Ability.EnumAbilityContext.OFF_HAND),
                (e, c) -> new AbilityContainerItem(e, c, EquipmentSlot.OFFHAND)
        );

        // Order matters here: the context must be added before valueOf, which throws
        // IllegalArgumentException for a name with no constant. CONTEXT must also be set before
        // the supplier is registered under it.
        Ability.addAbilityContext("ETERNITY_GAUNTLET");
        GauntletAbilities.CONTEXT = Ability.EnumAbilityContext.valueOf("ETERNITY_GAUNTLET");
        Ability.registerSupplier(
                GauntletAbilities.CONTEXT,
                GauntletAbilities::wielded,
                GauntletAbilities.Container::new
        );
    }
}
