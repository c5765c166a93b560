/*
 * Wires up the superpower library in one init call. It first sets up networking and powers, then
 * registers the cloud particle type. Next it adds capability and attribute listeners to the mod
 * bus, and capability, damage and invisibility handlers to the Forge bus. It then adds seven
 * abilities to Ability.ABILITY_REGISTRY under the "lucraftcore" namespace. Finally it installs
 * renderers and the particle provider, but only when running on the client. Every step attaches
 * listeners or registry entries, so init is meant to be called from mod setup with the mod event
 * bus.
 */
package com.veldeno.eternity.lib.lucraft;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityDamageResistance;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityFlight;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHealing;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHealth;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityInvisibility;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityPunch;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityStrength;
import com.veldeno.eternity.lib.lucraft.superpowers.capabilities.CapabilitySuperpower;
import com.veldeno.eternity.lib.lucraft.superpowers.network.LucraftNetwork;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.lib.lucraft.superpowers.render.SuperpowerRenderer;
import com.veldeno.eternity.lib.lucraft.util.attributes.LCAttributes;
import com.veldeno.eternity.lib.lucraft.util.particles.ParticleColoredCloud;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;

/**
 * Registers the Lucraft superpower library: network, powers, particles, capabilities,
 * attributes, the built-in abilities and, on the client, renderers.
 */
public final class LucraftRegistries
{
    private LucraftRegistries()
    {}

    /** Registers everything on the mod bus and the Forge event bus. */
    public static void init(IEventBus modBus)
    {
        LucraftNetwork.init();
        LucraftPowers.init();

        // Cloud particle type
        ParticleColoredCloud.register(modBus);

        // Capability + attribute event wiring
        modBus.addListener(CapabilitySuperpower::register);
        // Both attribute listeners and CapabilitySuperpower::register go on the mod bus, so they
        // receive mod lifecycle events rather than in-game events.
        modBus.addListener(LCAttributes::register);
        modBus.addListener(LCAttributes::addToEntities);
        // Registering an instance subscribes its annotated instance methods, so this handler
        // reacts to game events on the Forge bus.
        MinecraftForge.EVENT_BUS.register(new CapabilitySuperpower.CapabilitySuperpowerEventHandler());
        // The damage hook goes on the Forge bus, unlike the mod-bus attribute listeners above,
        // because damage happens during play.
        MinecraftForge.EVENT_BUS.addListener(LCAttributes::onDamage);

        // Invisibility event handlers
        MinecraftForge.EVENT_BUS.register(new AbilityInvisibility.Events());

        // Built-in abilities under the lucraftcore namespace
        register(AbilityHealth.class, "health");
        // Each name becomes the path of the ability's id, for example "healing" gives
        // lucraftcore:healing.
        register(AbilityHealing.class, "healing");
        register(AbilityStrength.class, "strength");
        register(AbilityPunch.class, "punch");
        register(AbilityDamageResistance.class, "resistance");
        register(AbilityFlight.class, "flight");
        register(AbilityInvisibility.class, "invisibility");

        // Client-only renderers (skipped on dedicated servers)
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.init(modBus));
    }

    /**
     * Pairs an ability class with its namespaced id and stores the pair in the shared ability
     * registry.
     */
    private static void register(Class<? extends Ability> ability, String name)
    {
        Ability.ABILITY_REGISTRY.register(new AbilityEntry(ability, new ResourceLocation("lucraftcore", name)));
    }

    /** Client-only registration. */
    private static final class Client
    {
        /**
         * Called only through DistExecutor on the client. Keeping renderer references inside this
         * nested class means a dedicated server never has to load them.
         */
        static void init(IEventBus modBus)
        {
            // Superpower render layers
            modBus.addListener(SuperpowerRenderer::addLayers);

            // Cloud particle provider
            modBus.addListener(ParticleColoredCloud.Provider::register);

            // An instance is registered so that its annotated methods draw invisibility effects on
            // the client.
            MinecraftForge.EVENT_BUS.register(new AbilityInvisibility.Renderer());
        }
    }
}
