/*
 * Finds the nearest norse_village structure to a position. It looks up the structure key in the
 * server's registry and asks the chunk generator to search for it. It returns null on a
 * client-side level, when the structure is not registered, or when the search finds nothing.
 */
package com.veldeno.eternity.lib.heroes.worldgen.norsevillage;

import com.mojang.datafixers.util.Pair;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

public class MapGenNorseVillage {

    public static final ResourceKey<Structure> STRUCTURE = ResourceKey.m_135785_(
            Registries.f_256944_,
            new ResourceLocation("eternity", "norse_village")
    );

    @Nullable
    public BlockPos getNearestStructurePos(Level level, BlockPos pos, boolean findUnexplored) {
        // Registry and chunk generator access need a ServerLevel, so any other level yields null.
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        Holder<Structure> structureHolder = server.m_9598_().m_175515_(Registries.f_256944_)
                .m_203636_(STRUCTURE).orElse(null);
        if (structureHolder == null) {
            return null;
        }
        // The single holder is wrapped in a set for the search, 100 is passed as the search
        // radius, and findUnexplored is passed through unchanged.
        Pair<BlockPos, Holder<Structure>> result = server.m_7726_().m_8481_().m_223037_(
                server, HolderSet.m_205809_(structureHolder), pos, 100, findUnexplored);
        return result == null ? null : result.getFirst();
    }
}
