// Stand-in for Minecraft 1.20.1 (the host): one piece of a structure with its box, orientation and placement helpers (StructurePiece), written from the mod's callers. Unlike the real one it doesn't rotate or mirror the states it places.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox f_73383_;
    @Nullable private Direction orientation;
    private final StructurePieceType type;
    protected int f_73384_;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type; this.f_73384_ = genDepth; this.f_73383_ = box;
    }
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), box(tag.m_128465_("BB")));
        int o = tag.m_128451_("O");
        m_73519_(o == -1 ? null : Direction.m_122407_(o));
    }

    /**
     * A tag without six values gives an all-zero box here; the game's piece throws on a box it
     * can't parse.
     */
    private static BoundingBox box(int[] a) { return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : new BoundingBox(0, 0, 0, 0, 0, 0); }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);
    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot);

    public BoundingBox m_73547_() { return f_73383_; }
    public int m_73548_() { return f_73384_; }
    @Nullable public Direction m_73549_() { return orientation; }
    public void m_73519_(@Nullable Direction orientation) { this.orientation = orientation; }

    // Piece-local coordinates to world ones, following the orientation.
    protected int m_73392_(int x, int z) {
        if (orientation == null) return x;
        return switch (orientation) {
            case NORTH, SOUTH -> f_73383_.m_162395_() + x;
            case WEST -> f_73383_.m_162399_() - z;
            case EAST -> f_73383_.m_162395_() + z;
            default -> x;
        };
    }
    protected int m_73544_(int y) { return orientation == null ? y : y + f_73383_.m_162396_(); }
    protected int m_73525_(int x, int z) {
        if (orientation == null) return z;
        return switch (orientation) {
            case NORTH -> f_73383_.m_162401_() - z;
            case SOUTH -> f_73383_.m_162398_() + z;
            case WEST, EAST -> f_73383_.m_162398_() + x;
            default -> z;
        };
    }
    private BlockPos.MutableBlockPos worldPos(int x, int y, int z) { return new BlockPos.MutableBlockPos(m_73392_(x, z), m_73544_(y), m_73525_(x, z)); }

    protected void m_73434_(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos p = worldPos(x, y, z);
        // Unlike the game's piece, this neither schedules a tick for a placed fluid nor marks
        // shape-updating blocks for post-processing.
        if (box.m_71051_(p)) level.m_7731_(p, state, 2);
    }
    protected BlockState m_73398_(WorldGenLevel level, int x, int y, int z, BoundingBox box) {
        BlockPos p = worldPos(x, y, z);
        return box.m_71051_(p) ? level.m_8055_(p) : Blocks.f_50016_.m_49966_();
    }
    protected void m_73441_(WorldGenLevel level, BoundingBox box, int x1, int y1, int z1, int x2, int y2, int z2, BlockState edge, BlockState inner, boolean keepAir) {
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++)
                for (int z = z1; z <= z2; z++) {
                    if (keepAir && m_73398_(level, x, y, z, box).m_60795_()) continue;
                    boolean onEdge = y == y1 || y == y2 || x == x1 || x == x2 || z == z1 || z == z2;
                    m_73434_(level, onEdge ? edge : inner, x, y, z, box);
                }
    }
    protected void m_73535_(WorldGenLevel level, BoundingBox box, int x1, int y1, int z1, int x2, int y2, int z2) {
        BlockState air = Blocks.f_50016_.m_49966_();
        m_73441_(level, box, x1, y1, z1, x2, y2, z2, air, air, false);
    }
    // Places a chest at (x, y, z) if the box holds it; the stand-in rolls no loot table, so the chest stays empty.
    protected boolean m_213787_(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z, ResourceLocation lootTable) {
        BlockPos p = worldPos(x, y, z);
        if (!box.m_71051_(p) || level.m_8055_(p).m_60713_(Blocks.f_50087_)) return false;
        // The chest keeps its default facing; the game's piece turns it according to its
        // neighbouring solid blocks.
        level.m_7731_(p, Blocks.f_50087_.m_49966_(), 2);
        return true;
    }

    // Fills downwards from (x, y, z) through air and fluids.
    protected void m_73528_(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos.MutableBlockPos p = worldPos(x, y, z);
        if (!box.m_71051_(p)) return;
        // Any block holding a fluid counts here, waterlogged ones too; the game's piece goes on
        // only through air, liquids, glow lichen and seagrass.
        while ((level.m_46859_(p) || !level.m_8055_(p).m_60819_().m_76178_()) && p.m_123342_() > level.m_141937_() + 1) {
            level.m_7731_(p, state, 2);
            p.m_122173_(Direction.DOWN);
        }
    }
}
