/*
 * Registers the mod's chunk generator codecs so dimension data can refer to them by id. Both
 * codecs wait in one deferred register until register attaches it to a mod event bus, and neither
 * exists until that has happened.
 */
package com.veldeno.eternity.world.gen;

import com.veldeno.eternity.compat.galacticraft.ChunkGeneratorTamarata;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Worldgen types this mod contributes. */
public final class EternityWorldgen {

    /**
     * Keyed to the chunk generator codec registry, so each entry's id is eternity: followed by the
     * name it is registered under.
     */
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "eternity");

    /** A chunk generator filled from a named layout. */
    public static final RegistryObject<Codec<LayoutChunkGenerator>> LAYOUT =
            CHUNK_GENERATORS.register("layout", () -> LayoutChunkGenerator.CODEC);

    /** The Tamarata chunk generator. */
    public static final RegistryObject<Codec<ChunkGeneratorTamarata>> TAMARATA =
            CHUNK_GENERATORS.register("tamarata", () -> ChunkGeneratorTamarata.CODEC);

    private EternityWorldgen() {
    }

    /**
     * Call once, with the mod's own event bus, before registration runs.
     */
    public static void register(IEventBus bus) {
        CHUNK_GENERATORS.register(bus);
    }
}
