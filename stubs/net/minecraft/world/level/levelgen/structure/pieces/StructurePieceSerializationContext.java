// Stand-in for Minecraft 1.20.1 (the host): what saving or loading structure pieces may use (StructurePieceSerializationContext), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Unlike the game's, there is no resource manager here.
 */
public record StructurePieceSerializationContext(RegistryAccess f_192761_, StructureTemplateManager f_192762_) {
}
