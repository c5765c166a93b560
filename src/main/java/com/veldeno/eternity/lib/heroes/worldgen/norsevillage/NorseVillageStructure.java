/*
 * Decides whether and how a Norse village generates in a chunk. When the config flag allows it,
 * the code picks a style from the biome at a fixed spot in the chunk. It then grows the village
 * from a Start piece, expanding pending roads before pending houses until both lists are empty.
 * Villages with two or fewer non-road pieces are rejected; otherwise every collected piece is
 * handed to the generation stub.
 */
package com.veldeno.eternity.lib.heroes.worldgen.norsevillage;

import com.veldeno.eternity.lib.heroes.HEConfig;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class NorseVillageStructure extends Structure {

    public static final Codec<NorseVillageStructure> CODEC =
            m_226607_(NorseVillageStructure::new);

    private static final int SIZE = 0;

    public NorseVillageStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        if (!HEConfig.worldGeneration.GENERATE_NORSE_VILLAGES) {
            return Optional.empty();
        }

        ChunkPos chunk = context.f_226628_();
        WorldgenRandom rand = context.f_226626_();

        // Chunk coordinate times 16 plus 2, so chunk (3, -1) gives block x 50 and z -14.
        int x = (chunk.f_45578_ << 4) + 2;
        int z = (chunk.f_45579_ << 4) + 2;

        // The biome source takes quarter-block units, so block x 50 becomes 12 and height 64
        // becomes 16.
        Holder<Biome> biome = context.f_226622_()
                .m_62218_()
                .m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(64), QuartPos.m_175400_(z),
                        context.f_226624_().m_224579_());

        // Village style depends on the biome at the village centre
        int structureType;
        // The first match wins, so a biome carrying both tags gets style 2, and an unmatched biome
        // uses style 0.
        if (biome.m_203565_(Biomes.f_48203_)) structureType = 1;
        else if (biome.m_203656_(BiomeTags.f_215816_)) structureType = 2;
        else if (biome.m_203656_(BiomeTags.f_207609_)) structureType = 3;
        else structureType = 0;

        List<StructureNorseVillagePieces.PieceWeight> weights =
                StructureNorseVillagePieces.getStructureVillageWeightedPieceList(rand, SIZE);

        StructureNorseVillagePieces.Start start =
                new StructureNorseVillagePieces.Start(structureType, rand, x, z, weights, SIZE);

        List<StructurePiece> pieces = new ArrayList<>();
        pieces.add(start);
        start.buildComponent(start, pieces, rand);

        // These alias the start piece's own lists rather than copying them, so removals below
        // change the start piece's state.
        List<StructurePiece> roads = start.pendingRoads;
        List<StructurePiece> houses = start.pendingHouses;

        // Build out the rest of the village
        while (!roads.isEmpty() || !houses.isEmpty()) {

            // A house is expanded only when no road is pending, and each pick is uniformly random
            // among the pending entries, so the layout varies with the seed.
            if (roads.isEmpty()) {
                // Every pending entry must be a Village subclass, or this cast throws
                // ClassCastException.
                StructurePiece piece = houses.remove(rand.m_188503_(houses.size()));
                ((StructureNorseVillagePieces.Village) piece).buildComponent(start, pieces, rand);
            } else {
                StructurePiece piece = roads.remove(rand.m_188503_(roads.size()));
                ((StructureNorseVillagePieces.Village) piece).buildComponent(start, pieces, rand);
            }
        }

        // Count real buildings (ignore roads)

        int buildings = 0;

        // The start piece counts too, since it is not a Road.
        for (StructurePiece piece : pieces) {
            if (!(piece instanceof StructureNorseVillagePieces.Road)) {
                buildings++;
            }
        }

        // For example, the start plus one house gives 2 and is rejected, while three non-road
        // pieces pass.
        if (buildings <= 2) {
            return Optional.empty();
        }

        // The stub sits at the sampled spot at height 64, and its builder callback adds every
        // collected piece, roads included.
        return Optional.of(new GenerationStub(
                new BlockPos(x, 64, z),
                builder -> pieces.forEach(builder::m_142679_)
        ));
    }

    @Override
    public StructureType<?> m_213658_() {
        return NorseVillagePieceTypes.NORSE_VILLAGE.get();
    }
}
