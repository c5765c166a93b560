// Stand-in for Minecraft 1.20.1 (the host): a set of structures placed together (StructureSet): its weighted structures and where they start, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * Only random-spread placement here; the game's set takes any structure placement.
 */
public record StructureSet(List<StructureSelectionEntry> structures, RandomSpreadStructurePlacement placement) {
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
