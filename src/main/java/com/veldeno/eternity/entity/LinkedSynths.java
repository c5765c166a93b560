/*
 * Supplies a Palladium condition that holds for a server player whose SynthLink.count, keyed by
 * the player's m_20148_ value, reaches a minimum read from JSON. The serializer is named
 * "linked_synths" in the eternity namespace and is added when register() runs.
 */
package com.veldeno.eternity.entity;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionEnvironment;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladiumcore.registry.DeferredRegister;
import net.threetag.palladiumcore.registry.RegistrySupplier;

/** Palladium condition: true when at least 'at_least' synthezoids are linked to the player. */
public class LinkedSynths extends Condition {

    private static final DeferredRegister<ConditionSerializer> CONDITIONS =
            DeferredRegister.create("eternity", ConditionSerializer.REGISTRY);

    public static final RegistrySupplier<ConditionSerializer> SERIALIZER =
            CONDITIONS.register("linked_synths", Serializer::new);

    private final int atLeast;

    public LinkedSynths(int atLeast) {
        this.atLeast = atLeast;
    }

    public static void register() {
        CONDITIONS.register();
    }

    @Override
    public boolean active(DataContext context) {
        // Any entity that is not a ServerPlayer fails. With at_least 2 and two linked synths, it
        // holds.
        return context.getEntity() instanceof ServerPlayer player
                && SynthLink.count(player.m_20148_()) >= atLeast;
    }

    public ConditionSerializer getSerializer() {
        return SERIALIZER.get();
    }

    public static class Serializer extends ConditionSerializer {
        public Condition make(JsonObject data) {
            // A missing "at_least" defaults to 1, so the bare condition asks for a single linked
            // synth.
            return new LinkedSynths(GsonHelper.m_13824_(data, "at_least", 1));
        }

        public ConditionEnvironment getContextEnvironment() {
            return ConditionEnvironment.DATA;
        }

        public String getDocumentationDescription() {
            return "Eternity's: whether at least 'at_least' synthezoids answer to the player.";
        }
    }
}
