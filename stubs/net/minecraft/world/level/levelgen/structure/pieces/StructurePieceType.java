// Stand-in for Minecraft 1.20.1 (the host): how a kind of structure piece is loaded from NBT (StructurePieceType), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public interface StructurePieceType {
    StructurePiece m_210036_(StructurePieceSerializationContext context, CompoundTag tag);

    interface ContextlessType extends StructurePieceType {
        StructurePiece m_206433_(CompoundTag tag);

        @Override default StructurePiece m_210036_(StructurePieceSerializationContext context, CompoundTag tag) { return m_206433_(tag); }
    }
}
