/*
 * Declares two deferred registers under the "eternity" namespace, one for a single mob effect and
 * one for a single sound event. register() must attach both to the mod event bus. Only then are
 * the entries created during game registration, after which snapEffect and SNAP_SOUND can resolve.
 */
package com.veldeno.eternity.lib.infinity.registry;

import com.veldeno.eternity.lib.infinity.effects.EffectSnap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static Infinity registries for the snap effect and sound.
 */
public final class Effects
{
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.f_256929_, "eternity");

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.f_256840_, "eternity");

    /**
     * The effect is registered as "snap", giving the id eternity:snap, and is built by the
     * EffectSnap constructor.
     */
    public static final RegistryObject<MobEffect> snapEffect = EFFECTS.register("snap", EffectSnap::new);

    /**
     * The sound's registry name and the location passed to the factory are both
     * eternity:infinity.snap, so the event identifies itself by its own id.
     */
    public static final RegistryObject<SoundEvent> SNAP_SOUND = SOUNDS.register("infinity.snap",
            () -> SoundEvent.m_262824_(new ResourceLocation("eternity", "infinity.snap")));

    private Effects()
    {}

    /** Registers the Infinity registries on the mod event bus. */
    public static void register(IEventBus modBus)
    {
        // Without these calls, the entries declared above never reach the game registries.
        EFFECTS.register(modBus);
        SOUNDS.register(modBus);
    }
}
