// Stand-in for Minecraft 1.20.1 (the host): where biomes come from (BiomeSource); the stand-in's keeps one biome id, as a fixed source does, written from the mod's callers.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.ResourceLocation;

public class BiomeSource {
    // Reads {"biome": "..."} (a fixed source); a source without one keeps no biome.
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override
        public <T> DataResult<Pair<BiomeSource, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.get(input, "biome").flatMap(ops::getStringValue);
            return DataResult.success(Pair.of(new BiomeSource(id.result().map(ResourceLocation::new).orElse(null)), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(BiomeSource source, DynamicOps<T> ops, T prefix) {
            if (source.biome == null) return DataResult.success(prefix);
            return ops.mergeToMap(prefix, "biome", ops.createString(source.biome.toString()));
        }
    };

    private final ResourceLocation biome;

    public BiomeSource(ResourceLocation biome) { this.biome = biome; }

    public ResourceLocation biome() { return biome; }
}
