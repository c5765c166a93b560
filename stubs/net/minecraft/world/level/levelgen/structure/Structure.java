// Stand-in for Minecraft 1.20.1 (the host): a kind of structure and where it starts (Structure), with the biomes it may start in, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings f_226555_;

    protected Structure(StructureSettings settings) { this.f_226555_ = settings; }

    // A codec that reads of the settings only the biomes it may start in (the rest of a structure's data is not read).
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                // Only a single string under biomes is read; the game's codec also takes a list of
                // biomes.
                return ops.get(input, "biomes").flatMap(ops::getStringValue).map(biomes -> Pair.of(factory.apply(new StructureSettings(biomes)), ops.empty()));
            }
            // Encoding writes nothing and returns the prefix as given, unlike the game's codec.
            @Override public <T> DataResult<T> encode(S value, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }

    public abstract Optional<GenerationStub> m_214086_(GenerationContext context);
    public abstract StructureType<?> m_213658_();

    // Whether the structure may start in a biome the generator names (as the level's biomes hold it, with its tags).
    public boolean allows(RegistryAccess registries, @Nullable Holder<Biome> biome) {
        Registry<Biome> biomes = registries.m_175515_(Registries.f_256952_);
        return biome != null && biome.m_203543_().flatMap(biomes::m_203636_).map(f_226555_::allows).orElse(false);
    }

    // The start made in a chunk, as the game makes it: where the chunk's biome is one the structure may start in, the
    // generation point from the chunk's random, kept when it has pieces; null otherwise.
    @Nullable public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, RandomState randomState, long seed, ChunkPos chunk) {
        // The biome is sampled at the chunk's centre at sea level before there is a generation
        // point; the game's structure checks it at the point the stub returns.
        if (!allows(registries, generator.m_62218_().m_203407_(QuartPos.m_175400_((chunk.f_45578_ << 4) + 8), QuartPos.m_175400_(generator.m_6337_()),
                QuartPos.m_175400_((chunk.f_45579_ << 4) + 8), randomState.m_224579_()))) return null;
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureSeed(seed, chunk.f_45578_, chunk.f_45579_);
        Optional<GenerationStub> stub = m_214086_(new GenerationContext(generator, randomState, random, chunk));
        if (stub.isEmpty()) return null;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        // No pieces gives null here, where the game's structure returns its shared invalid start.
        return builder.pieces().isEmpty() ? null : new StructureStart(this, builder.pieces());
    }

    public static class StructureSettings {
        // A biome's id, or a biome tag's after '#'.
        private final String biomes;

        StructureSettings(String biomes) { this.biomes = biomes; }

        private boolean allows(Holder<Biome> biome) {
            return biomes.startsWith("#") ? biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(biomes.substring(1))))
                    : biome.m_203565_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(biomes)));
        }
    }

    public record GenerationContext(ChunkGenerator f_226622_, RandomState f_226624_, WorldgenRandom f_226626_, ChunkPos f_226628_) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
