/*
 * Registers a Palladium condition serializer under "eternity:gauntlet_charged"; its condition
 * holds only when a living entity's wielded gauntlet carries the charged flag that InfinityPatches
 * sets and clears. register() must run before getSerializer() can resolve SERIALIZER.
 */
package com.veldeno.eternity.stones;

import com.google.gson.JsonObject;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionEnvironment;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladiumcore.registry.DeferredRegister;
import net.threetag.palladiumcore.registry.RegistrySupplier;

/**
 * Palladium condition that is active while the entity's wielded Infinity Gauntlet
 * has finished charging up, as opposed to merely holding six stones.
 */
public class GauntletCharged extends Condition
{
    private static final DeferredRegister<ConditionSerializer> CONDITIONS = DeferredRegister.create("eternity", ConditionSerializer.REGISTRY);
    public static final RegistrySupplier<ConditionSerializer> SERIALIZER = CONDITIONS.register("gauntlet_charged", Serializer::new);

    public static void register()
    {
        CONDITIONS.register();
    }

    @Override
    public boolean active(DataContext context)
    {
        // Contexts without a living entity are inactive. For a living entity, the result is
        // whatever InfinityPatches.charged reports for the stack GauntelHelper.wielded returns.
        return context.getEntity() instanceof LivingEntity entity && InfinityPatches.charged(GauntelHelper.wielded(entity));
    }

    @Override
    public ConditionSerializer getSerializer()
    {
        return SERIALIZER.get();
    }

    public static class Serializer extends ConditionSerializer
    {
        @Override
        public Condition make(JsonObject data)
        {
            // The JSON data is ignored because the condition takes no settings, so every instance
            // behaves the same.
            return new GauntletCharged();
        }

        @Override
        public ConditionEnvironment getContextEnvironment()
        {
            // ALL lets the condition be used in every environment Palladium offers.
            return ConditionEnvironment.ALL;
        }

        @Override
        public String getDocumentationDescription()
        {
            return "Eternity's: whether the Infinity Gauntlet in use has finished charging up after its sixth stone was set.";
        }
    }
}
