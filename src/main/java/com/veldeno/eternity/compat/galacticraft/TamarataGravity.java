package com.veldeno.eternity.compat.galacticraft;

import earth.terrarium.adastra.api.events.AdAstraEvents;

import net.minecraft.world.entity.Entity;

public final class TamarataGravity {

    private TamarataGravity() {
    }

    /**
     * Both handlers pass the incoming value through unchanged unless the entity is on Tamarata and
     * the planet is broken.
     */
    static void register() {
        // Weightless on Tamarata once the planet is broken.
        AdAstraEvents.EntityGravityEvent.register((entity, gravity) ->
                brokenUnder(entity) ? 0.0f : gravity);

        // No oxygen on Tamarata once the planet is broken.
        AdAstraEvents.EntityOxygenEvent.register((entity, oxygen) ->
                !brokenUnder(entity) && oxygen);
    }

    /**
     * Checks the dimension first, so the broken flag is consulted only for entities on Tamarata.
     */
    private static boolean brokenUnder(Entity entity) {
        return TamarataPlanet.is(entity.m_9236_()) && TamarataPlanet.broken(entity.m_9236_());
    }
}
