// Stand-in for Minecraft 1.20.1 (the host): where biomes come from (BiomeSource); the stand-in's keeps one biome id, as a fixed source does, written from the mod's callers.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BiomeSource implements BiomeResolver {
    // Reads {"biome": "..."} (a fixed source); a source without one keeps no biome.
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override
        public <T> DataResult<Pair<BiomeSource, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.get(input, "biome").flatMap(ops::getStringValue);
            // A missing or non-string biome still decodes here, to a source with no biome whose
            // lookups give null, and no type field is read, unlike Minecraft's codec, which
            // dispatches on type and fails.
            return DataResult.success(Pair.of(new BiomeSource(id.result().map(ResourceLocation::new).orElse(null)), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(BiomeSource source, DynamicOps<T> ops, T prefix) {
            if (source.biome == null) return DataResult.success(prefix);
            return ops.mergeToMap(prefix, "biome", ops.createString(source.biome.toString()));
        }
    };

    private final ResourceLocation biome;
    private final Holder<Biome> holder;

    public BiomeSource(ResourceLocation biome) {
        this.biome = biome;
        this.holder = biome == null ? null : Holder.Reference.standAlone(ResourceKey.m_135785_(Registries.f_256952_, biome));
    }

    // Every cell has the one biome, as a holder known by its key.
    @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return holder; }
}
