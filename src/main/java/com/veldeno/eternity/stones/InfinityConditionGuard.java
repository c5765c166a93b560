package com.veldeno.eternity.stones;

import com.veldeno.eternity.Eternity;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegisterEvent;
import net.pugmeowla.infinity.gauntlet.GauntletSkinCondition;
import net.threetag.palladium.condition.ConditionSerializer;

/**
 * Makes sure Infinity's {@code gauntlet_skin} condition is present in Palladium's
 * condition registry, registering it again if it is missing.
 */
public final class InfinityConditionGuard
{
    private static final ResourceLocation GAUNTLET_SKIN = new ResourceLocation("infinity", "gauntlet_skin");

    private InfinityConditionGuard() {}

    /**
     * Runs while the registries are being filled, when a missing registration can still be added.
     */
    public static void onRegister(RegisterEvent event)
    {
        ResourceKey<? extends Registry<ConditionSerializer>> condition = ConditionSerializer.REGISTRY.getRegistryKey();
        // RegisterEvent fires once for each registry, and only Palladium's condition registry
        // matters here.
        if (!event.getRegistryKey().equals(condition))
        {
            return;
        }

        try
        {
            // If the id is already present there is nothing to do.
            if (ConditionSerializer.REGISTRY.containsKey(GAUNTLET_SKIN))
            {
                return;
            }

            Eternity.LOG.warn("{} went missing from Palladium's conditions as the mods loaded; registering it again", GAUNTLET_SKIN);
            // This keeps Infinity's own id and serializer, so data naming infinity:gauntlet_skin
            // still resolves.
            event.register(condition, GAUNTLET_SKIN, GauntletSkinCondition.Serializer::new);
        }
        catch (RuntimeException e)
        {
            /* Log and carry on rather than fail loading */
            Eternity.LOG.error("Couldn't check for {}", GAUNTLET_SKIN, e);
        }
    }
}
