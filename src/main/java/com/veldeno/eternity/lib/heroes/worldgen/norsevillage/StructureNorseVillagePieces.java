/*
 * Lays out and builds a village from linked StructurePiece subclasses. A Start piece, which is
 * itself a Well, sends four Path roads out from its sides. Each Path then tries, at random spacing
 * along both flanks, to place a building drawn by weight from the Start's PieceWeight list
 * (Church, House1, House2, Field1), falls back to a small Torch post when the draws fail, and may
 * branch into more roads. Start holds the layout state the pieces share: the weight list with its
 * spawn counts, the last type placed, terrainType, structureType and the zombie flag, which each
 * piece copies when constructed. At block-placement time m_213694_ hands each box to
 * addComponentParts, which levels the piece to its average ground height and keeps that height,
 * the villager count and the tesseract flag in the piece's tag, so that a later pass over another
 * part of the same piece continues the work instead of repeating it.
 */
package com.veldeno.eternity.lib.heroes.worldgen.norsevillage;

import com.google.common.collect.Lists;
import com.veldeno.eternity.lib.heroes.HEConfig;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.items.HEItems;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static layout helpers and the nested piece classes; the outer class has no instance
 * state, and every mutable layout value lives on the Start piece passed through the helpers.
 */
public class StructureNorseVillagePieces {

    /**
     * Builds a fresh weight table for one village. Each entry pairs a piece class with a fixed
     * weight and a spawn limit rolled by Mth.m_216271_ between its two bounds inclusive, and i
     * raises the House1 and Field1 ranges and the House2 upper bound. With i = 0 the House2 range
     * is 1..1, so its limit is always 1, while the Church limit is 0 or 1. The weights 20, 20, 3
     * and 15 set how often each type wins a draw in generateComponent.
     */
    public static List<PieceWeight> getStructureVillageWeightedPieceList(RandomSource random, int i) {
        List<PieceWeight> list = Lists.newArrayList();
        list.add(new PieceWeight(Church.class, 20, Mth.m_216271_(random, 0, 1)));
        list.add(new PieceWeight(House1.class, 20, Mth.m_216271_(random, 0 + i, 2 + i)));
        list.add(new PieceWeight(Field1.class, 3, Mth.m_216271_(random, 1 + i, 4 + i)));
        list.add(new PieceWeight(House2.class, 15, Mth.m_216271_(random, 1, 1 + i)));

        // An explicit Iterator is used so entries can be removed during the pass without a
        // ConcurrentModificationException. Types whose rolled limit is 0 are dropped here, so they
        // take no part in any draw; for example a Church limit of 0 means the village has no
        // church.
        for (Iterator<PieceWeight> iterator = list.iterator(); iterator.hasNext(); ) {
            if ((iterator.next()).villagePiecesLimit == 0)
                iterator.remove();
        }

        return list;
    }

    /**
     * Returns the sum of every entry's weight when at least one entry still has room below a
     * positive limit, and -1 otherwise. With all four types present the sum is 20 + 20 + 3 + 15 =
     * 58. Entries already at their limit still add their weight, so a draw can land on them;
     * generateComponent then rejects that draw rather than redrawing over the smaller range.
     */
    private static int updatePieceWeight(List<PieceWeight> weights) {
        boolean roomLeft = false;
        int i = 0;

        for (PieceWeight pieceWeight : weights) {
            if (pieceWeight.villagePiecesLimit > 0 && pieceWeight.villagePiecesSpawned < pieceWeight.villagePiecesLimit) {
                roomLeft = true;
            }

            i += pieceWeight.villagePieceWeight;
        }

        // Returning -1 instead of the sum signals that no draw can succeed, which
        // generateComponent treats the same as an empty table; an empty list also gives -1 because
        // roomLeft stays false.
        return roomLeft ? i : -1;
    }

    /**
     * Maps the class held in a PieceWeight to the matching static createPiece factory by identity
     * comparison. Any class not listed falls through to null, so a new building type needs both a
     * branch here and an entry in getStructureVillageWeightedPieceList. A factory itself returns
     * null when its box is too low or overlaps an existing piece.
     */
    private static Village findAndCreateComponentFactory(StructureNorseVillagePieces.Start start, StructureNorseVillagePieces.PieceWeight weight, List<StructurePiece> structureComponents, RandomSource rand, int x, int y, int z, Direction facing, int componentType) {
        Class<? extends Village> pieceClass = weight.villagePieceClass;
        Village village;
        if (pieceClass == StructureNorseVillagePieces.Church.class) {
            village = StructureNorseVillagePieces.Church.createPiece(start, structureComponents, rand, x, y, z, facing, componentType);
        } else if (pieceClass == StructureNorseVillagePieces.House1.class) {
            village = StructureNorseVillagePieces.House1.createPiece(start, structureComponents, rand, x, y, z, facing, componentType);
        } else if (pieceClass == StructureNorseVillagePieces.Field1.class) {
            village = StructureNorseVillagePieces.Field1.createPiece(start, structureComponents, rand, x, y, z, facing, componentType);
        } else if (pieceClass == StructureNorseVillagePieces.House2.class) {
            village = StructureNorseVillagePieces.House2.createPiece(start, structureComponents, rand, x, y, z, facing, componentType);
        } else {
            village = null;
        }

        return village;
    }

    /**
     * Picks and builds one building for a road slot using weighted random selection over the
     * Start's table. Up to five attempts are made; each draws k in [0, i) and subtracts entry
     * weights in list order until k drops below zero, choosing that entry. For example, with the
     * full table (i = 58) and k = 30, Church leaves 10 and House1 takes it to -10, so House1 is
     * chosen. If all five attempts fail, a Torch is tried in the same spot, and null is returned
     * when even the Torch box collides.
     */
    private static Village generateComponent(StructureNorseVillagePieces.Start start, List<StructurePiece> structureComponents, RandomSource rand, int x, int y, int z, Direction facing, int componentType) {
        int i = updatePieceWeight(start.structureVillageWeightedPieceList);
        // No entry has room left, so the slot is left empty without trying a Torch.
        if (i <= 0) {
            return null;
        } else {
            int j = 0;
            while (j < 5) {
                ++j;
                // A new draw each attempt; a rejected or failed pick costs one of the five
                // attempts rather than retrying the same entry.
                int k = rand.m_188503_(i);

                for (PieceWeight pieceWeight : start.structureVillageWeightedPieceList) {
                    k -= pieceWeight.villagePieceWeight;
                    if (k < 0) {
                        // A chosen entry is rejected when it has reached its limit, or when it is
                        // the same type placed just before and other types remain, which keeps the
                        // same building from appearing twice in a row unless only one type is
                        // left. The break leaves the inner scan, so the attempt ends with no piece
                        // and the while loop draws again.
                        if (!pieceWeight.canSpawnMoreVillagePiecesOfType(componentType) || pieceWeight == start.lastPlaced && start.structureVillageWeightedPieceList.size() > 1) {
                            break;
                        }

                        // The factory may still return null when the oriented box overlaps an
                        // existing piece; the loop then keeps subtracting weights, so a later
                        // entry can be picked in the same attempt.
                        Village village = findAndCreateComponentFactory(start, pieceWeight, structureComponents, rand, x, y, z, facing, componentType);
                        if (village != null) {
                            // The count is raised only after a piece was really built, and
                            // lastPlaced is updated so the next slot applies the no-repeat rule
                            // against this type.
                            ++pieceWeight.villagePiecesSpawned;
                            start.lastPlaced = pieceWeight;
                            // Exhausted entries are removed from the shared list, which shrinks
                            // the range for later draws and lets the size() > 1 test in the repeat
                            // rule see how many types remain. The return right after removal ends
                            // the for-each loop, so the removal cannot disturb the iteration.
                            if (!pieceWeight.canSpawnMoreVillagePieces()) {
                                start.structureVillageWeightedPieceList.remove(pieceWeight);
                            }

                            return village;
                        }
                    }
                }
            }

            // Fallback after five failed attempts: a Torch needs only a 3 x 4 x 2 box that touches
            // no other piece, so it fills many slots a building could not.
            BoundingBox structureboundingbox = Torch.findPieceBox(start, structureComponents, rand, x, y, z, facing);
            if (structureboundingbox != null) {
                return new Torch(start, componentType, rand, structureboundingbox, facing);
            }
        }
        return null;
    }

    /**
     * Adds one building next to a road, or nothing. Depth is capped at 50, and the spot must lie
     * within 112 blocks of the Start box's reference corner on both horizontal axes, which bounds
     * the village's spread. The child is created one level deeper (componentType + 1) and added to
     * structureComponents at once, so that later overlap checks through findIntersecting see it;
     * it is also recorded in the Start's pendingHouses.
     */
    private static StructurePiece generateAndAddComponent(StructureNorseVillagePieces.Start start, List<StructurePiece> structureComponents, RandomSource rand, int x, int y, int z, Direction facing, int componentType) {
        if (componentType > 50)
            return null;
        else if (Math.abs(x - start.m_73547_().m_162395_()) <= 112 && Math.abs(z - start.m_73547_().m_162398_()) <= 112) {
            StructurePiece structurecomponent = generateComponent(start, structureComponents, rand, x, y, z, facing, componentType + 1);
            if (structurecomponent != null) {
                structureComponents.add(structurecomponent);
                start.pendingHouses.add(structurecomponent);
                return structurecomponent;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Adds one road segment, or nothing. It refuses when i exceeds 3 + terrainType, so with
     * terrainType 0 a road of depth 3 is accepted and depth 4 is refused. It applies the same
     * 112-block horizontal range as buildings, asks Path.findPieceBox for the longest free box,
     * and requires that box's m_162396_ value to exceed 10, the same threshold canVillageGoDeeper
     * uses. An accepted road is added to the shared piece list and to pendingRoads.
     */
    private static StructurePiece generateAndAddRoadPiece(StructureNorseVillagePieces.Start start, List<StructurePiece> list, RandomSource rand, int x, int y, int z, Direction dir, int i) {
        if (i > 3 + start.terrainType)
            return null;
        else if (Math.abs(x - start.m_73547_().m_162395_()) <= 112 && Math.abs(z - start.m_73547_().m_162398_()) <= 112) {
            BoundingBox structureboundingbox = Path.findPieceBox(start, list, rand, x, y, z, dir);
            if (structureboundingbox != null && structureboundingbox.m_162396_() > 10) {
                StructurePiece structurecomponent = new Path(start, i, rand, structureboundingbox, dir);
                list.add(structurecomponent);
                start.pendingRoads.add(structurecomponent);
                return structurecomponent;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Abstract base that marks a piece as a road rather than a building; in this file Path is its
     * subclass, and it only forwards both constructors to Village.
     */
    public abstract static class Road extends StructureNorseVillagePieces.Village {
        protected Road(StructurePieceType piece, CompoundTag nbt) {
            super(piece, nbt);
        }

        protected Road(StructurePieceType piece, StructureNorseVillagePieces.Start start, int i) {
            super(piece, start, i);
        }
    }

    /**
     * The large hall with an attached tower, a tree at the far end and, when the tesseract roll
     * allows, a tesseract entity in the end wall. Its box is 22 wide, 22 tall and 14 deep in local
     * coordinates, with the hall on z 5..13 and the tower on z 1..5.
     */
    public static class Church extends StructureNorseVillagePieces.Village {
        /**
         * Rebuild path for saved pieces: the shared fields are read back from the tag so ground
         * height, villager count and the tesseract flag survive a save.
         */
        public Church(CompoundTag nbt) {
            super(NorseVillagePieceTypes.CHURCH.get(), nbt);
            readStructureFromNBT(nbt);
        }

        /**
         * Layout constructor: sets the orientation through m_73519_ before replacing the
         * placeholder box, so local coordinates in addComponentParts map through dir.
         */
        public Church(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.CHURCH.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
        }

        /**
         * Orients a 22 x 22 x 14 box from the road slot; the piece is refused when the box's
         * m_162396_ value is 10 or less or when any existing piece intersects it.
         */
        public static StructureNorseVillagePieces.Church createPiece(StructureNorseVillagePieces.Start start, List<StructurePiece> list, RandomSource rand, int x, int y, int z, Direction dir, int i) {
            BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 22, 22, 14, dir);
            return canVillageGoDeeper(structureboundingbox) && Village.findIntersecting(list, structureboundingbox) == null ? new StructureNorseVillagePieces.Church(start, i, rand, structureboundingbox, dir) : null;
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            // First pass only: the average ground height over the part of the piece inside sbb is
            // measured once and stored, so later passes reuse it instead of measuring a different
            // chunk's terrain.
            if (averageGroundLvl < 0) {
                this.averageGroundLvl = getAverageGroundLevel(worldIn, sbb);
                // No column of this piece lies inside sbb, so nothing is built now;
                // averageGroundLvl stays negative and the next pass measures again.
                if (this.averageGroundLvl < 0)
                    return true;

                // Shifts the box vertically so that its m_162400_ value becomes averageGroundLvl +
                // 21; for a height of 22 that puts local y 0 on the average ground. For example,
                // with m_162400_ at 85 and an average of 70, the shift is 70 - 85 + 21 = 6.
                this.f_73383_.m_162367_(0, averageGroundLvl - this.f_73383_.m_162400_() + 22 - 1, 0);
            }
            BlockState norse_bricks = Blocks.f_50222_.m_49966_();

            // At local y -1 under the hall footprint x 1..21, z 5..13, each column is handed to
            // the overridden m_73528_, so the state first passes through
            // getBiomeSpecificBlockState.
            for (int x = 1; x <= 21; ++x) {
                for (int z = 5; z <= 13; ++z) {
                    this.m_73528_(worldIn, Blocks.f_50652_.m_49966_(), x, -1, z, sbb);
                }
            }
            // The same call under the tower footprint x 13..17, z 1..5; z 5 is shared with the
            // hall, so that row is handled twice.
            for (int x = 13; x <= 17; ++x) {
                for (int z = 1; z <= 5; ++z) {
                    this.m_73528_(worldIn, Blocks.f_50652_.m_49966_(), x, -1, z, sbb);
                }
            }
            // The hall starts as a solid norse_bricks block over x 1..21, y 0..7, z 5..13; the two
            // m_73535_ boxes that follow cover the tower's lower interior and the hall interior,
            // and the tower one reaches z 5 so it also spans the shared wall row.
            this.m_73441_(worldIn, sbb, 1, 0, 5, 21, 7, 13, norse_bricks, norse_bricks, false);
            this.m_73535_(worldIn, sbb, 14, 1, 2, 16, 6, 5);
            this.m_73535_(worldIn, sbb, 2, 1, 6, 20, 7, 12);


            // Stepped gable at the west end x = 1: each layer from y 8 to 10 is two blocks
            // narrower in z (6..12, 7..11, 8..10) to follow the roof slope.
            this.m_73441_(worldIn, sbb, 1, 8, 6, 1, 8, 12, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 9, 7, 1, 9, 11, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 10, 8, 1, 10, 10, norse_bricks, norse_bricks, false);

            // The same stepped gable mirrored at the east end x = 21.
            this.m_73441_(worldIn, sbb, 21, 8, 6, 21, 8, 12, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 21, 9, 7, 21, 9, 11, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 21, 10, 8, 21, 10, 10, norse_bricks, norse_bricks, false);

            // North roof slope: four rows of NORTH-facing f_50635_ stairs that climb one block in
            // y for each block in z, from z 4 at y 7 to z 7 at y 10; x runs 0..22, one block past
            // each end wall.
            this.m_73441_(worldIn, sbb, 0, 7, 4, 22, 7, 4, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 8, 5, 22, 8, 5, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 9, 6, 22, 9, 6, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 10, 7, 22, 10, 7, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50194_.m_49966_(), false);

            // South roof slope, the mirror of the north one, from z 14 at y 7 to z 11 at y 10 with
            // SOUTH-facing stairs.
            this.m_73441_(worldIn, sbb, 0, 7, 14, 22, 7, 14, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 8, 13, 22, 8, 13, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 9, 12, 22, 9, 12, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 0, 10, 11, 22, 10, 11, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);

            // Flat ridge at y 11 over z 8..10 along the full length, with f_50409_ on the box edge
            // and f_50405_ inside.
            this.m_73441_(worldIn, sbb, 0, 11, 8, 22, 11, 10, Blocks.f_50409_.m_49966_(), Blocks.f_50405_.m_49966_(), false);

            // Four steps per side: for z from 0 to 3, upside-down stairs are set under each roof
            // row at the gable ends x 0 and 22, facing opposite to that row, so each end of the
            // overhang is closed from below.
            for (int z = 0; z < 4; ++z) {
                this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 0, 7 + z, 5 + z, sbb);
                this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 22, 7 + z, 5 + z, sbb);

                this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 0, 7 + z, 13 - z, sbb);
                this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 22, 7 + z, 13 - z, sbb);

            }

            // Stair caps at both ends of the ridge, facing inward along x.
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST), 0, 11, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), 22, 11, 9, sbb);


            // Tower shell as a solid norse_bricks block over x 13..17, y 0..16, z 1..5, with the
            // interior 14..16 x 1..16 x 2..4 passed to m_73535_ right after.
            this.m_73441_(worldIn, sbb, 13, 0, 1, 17, 16, 5, norse_bricks, norse_bricks, false);
            this.m_73535_(worldIn, sbb, 14, 1, 2, 16, 16, 4);

            // Three trim bands at level (y + 1) * 5, so at heights 5, 10 and 15, with upside-down
            // stairs around the tower and OUTER_RIGHT or OUTER_LEFT shapes at the corners. The z =
            // 5 face gets its band only for y > 0, at 10 and 15, because at height 5 that face
            // lies within the hall's wall, which spans y 0..7 at z 5.
            for (int y = 0; y < 3; y++) {
                int level = (y + 1) * 5;
                this.m_73441_(worldIn, sbb, 14, level, 1, 16, level, 1, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), Blocks.f_50635_.m_49966_(), false);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_RIGHT), 13, level, 1, sbb);

                this.m_73441_(worldIn, sbb, 17, level, 2, 17, level, 4, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), Blocks.f_50635_.m_49966_(), false);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 17, level, 1, sbb);

                this.m_73441_(worldIn, sbb, 13, level, 2, 13, level, 4, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), Blocks.f_50635_.m_49966_(), false);
                if (y > 0) {
                    this.m_73441_(worldIn, sbb, 14, level, 5, 16, level, 5, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), Blocks.f_50635_.m_49966_(), false);

                    this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_RIGHT), 17, level, 5, sbb);
                    this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 13, level, 5, sbb);

                }
            }
            // Front entrance of the tower at x 15, z 1: a two-high space from y 1 to 2 with an
            // upside-down stair above it.
            this.m_73535_(worldIn, sbb, 15, 1, 1, 15, 2, 1);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 15, 3, 1, sbb);

            // Second opening on the front face: a slab at y 6, f_50016_ at y 7 and an upside-down
            // stair at y 8.
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 15, 8, 1, sbb);
            this.m_73434_(worldIn, Blocks.f_50411_.m_49966_(), 15, 6, 1, sbb);

            this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 15, 7, 1, sbb);

            // Three-high openings at y 11..13 in the middle of each tower face, at (15, z 1), (15,
            // z 5), (13, z 3) and (17, z 3).
            for (int y = 0; y < 3; y++) {
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_(), 15, 11 + y, 1, sbb);
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_(), 15, 11 + y, 5, sbb);
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_(), 13, 11 + y, 3, sbb);
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_(), 17, 11 + y, 3, sbb);
            }
            // Opening between tower and hall at x 14..16, y 1..4 in the shared row z 5, with
            // upside-down stairs at both top corners facing inward.
            this.m_73535_(worldIn, sbb, 14, 1, 5, 16, 4, 5);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 16, 4, 5, sbb);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 14, 4, 5, sbb);

            // Roof rim at y 16, one block outside the tower on every side, of stairs facing
            // inward.
            this.m_73441_(worldIn, sbb, 13, 16, 0, 17, 16, 0, Blocks.f_50635_.m_49966_(), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 18, 16, 1, 18, 16, 5, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 12, 16, 1, 12, 16, 5, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 13, 16, 6, 17, 16, 6, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);

            // The f_50652_ box over 13..17 x 16..17 x 1..5 comes after the rim; since the rim lies
            // at z 0, z 6, x 12 and x 18, outside this box, it stays intact while the tower top is
            // closed.
            this.m_73441_(worldIn, sbb, 13, 16, 1, 17, 17, 5, Blocks.f_50652_.m_49966_(), Blocks.f_50652_.m_49966_(), false);

            // f_50409_ at the four top corners of that box at y 17.
            this.m_73434_(worldIn, Blocks.f_50409_.m_49966_(), 13, 17, 1, sbb);
            this.m_73434_(worldIn, Blocks.f_50409_.m_49966_(), 17, 17, 1, sbb);
            this.m_73434_(worldIn, Blocks.f_50409_.m_49966_(), 13, 17, 5, sbb);
            this.m_73434_(worldIn, Blocks.f_50409_.m_49966_(), 17, 17, 5, sbb);


            // Second, smaller tier at y 18 with an inward-facing stair rim at z 1, z 5, x 13 and x
            // 17, then a solid f_50652_ box 14..16 x 18..19 x 2..4 inside it.
            this.m_73441_(worldIn, sbb, 14, 18, 1, 16, 18, 1, Blocks.f_50635_.m_49966_(), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 14, 18, 5, 16, 18, 5, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 13, 18, 2, 13, 18, 4, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), Blocks.f_50194_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 17, 18, 2, 17, 18, 4, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST), Blocks.f_50194_.m_49966_(), false);

            this.m_73441_(worldIn, sbb, 14, 18, 2, 16, 19, 4, Blocks.f_50652_.m_49966_(), Blocks.f_50652_.m_49966_(), false);
            // Eight stairs at y 19 around the centre (15, 19, 3), replacing the ring of the box
            // just filled; the centre keeps f_50652_ and carries the cross above.
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_(), 15, 19, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 16, 19, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST), 16, 19, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 16, 19, 4, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 15, 19, 4, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 14, 19, 4, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), 14, 19, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56843_, StairsShape.OUTER_LEFT), 14, 19, 2, sbb);

            // Cross of f_50483_: an upright at x 15, z 3 from y 20 to 22 and an arm at y 21 over x
            // 14..16.
            this.m_73441_(worldIn, sbb, 15, 20, 3, 15, 22, 3, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 14, 21, 3, 16, 21, 3, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);

            //Enclosure windows
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), 3, 1, 5, sbb);
            // Each window is a stair sill at y 1, three f_50185_ blocks at y 2..4 and an
            // upside-down stair head at y 5. On the north wall z = 5 they sit at x 3, 7, 11 and
            // 19; x 15 is left out because the tower covers x 13..17 there, while the south wall z
            // = 13 also gets x 15.
            this.m_73441_(worldIn, sbb, 3, 2, 5, 3, 4, 5, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 5, 5, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), 7, 1, 5, sbb);
            this.m_73441_(worldIn, sbb, 7, 2, 5, 7, 4, 5, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 5, 5, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), 11, 1, 5, sbb);
            this.m_73441_(worldIn, sbb, 11, 2, 5, 11, 4, 5, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 11, 5, 5, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), 19, 1, 5, sbb);
            this.m_73441_(worldIn, sbb, 19, 2, 5, 19, 4, 5, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 19, 5, 5, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 3, 1, 13, sbb);
            this.m_73441_(worldIn, sbb, 3, 2, 13, 3, 4, 13, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 5, 13, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 7, 1, 13, sbb);
            this.m_73441_(worldIn, sbb, 7, 2, 13, 7, 4, 13, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 5, 13, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 11, 1, 13, sbb);
            this.m_73441_(worldIn, sbb, 11, 2, 13, 11, 4, 13, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 11, 5, 13, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 15, 1, 13, sbb);
            this.m_73441_(worldIn, sbb, 15, 2, 13, 15, 4, 13, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 15, 5, 13, sbb);

            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), 19, 1, 13, sbb);
            this.m_73441_(worldIn, sbb, 19, 2, 13, 19, 4, 13, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 19, 5, 13, sbb);

            // West end window at x = 1: a 3 x 4 block of f_50185_ over z 8..10 and y 2..5, plus
            // one more at y 6 on the middle column z 9.
            this.m_73441_(worldIn, sbb, 1, 2, 8, 1, 5, 10, Blocks.f_50185_.m_49966_(), Blocks.f_50185_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50185_.m_49966_(), 1, 6, 9, sbb);

            // Sill of EAST-facing stairs under the west window, then trim in the gable on z 9: a
            // stair at y 7, another at y 8, a small window at y 9 and a stair at y 10.
            this.m_73441_(worldIn, sbb, 1, 1, 8, 1, 1, 10, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), Blocks.f_50194_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 7, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), 1, 8, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50185_.m_49966_(), 1, 9, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 10, 9, sbb);

            // Inside the tower, at x 15, z 3: f_50074_ from y 11 to 13 topped by f_50483_ at y
            // 14..15.
            this.m_73441_(worldIn, sbb, 15, 11, 3, 15, 13, 3, Blocks.f_50074_.m_49966_(), Blocks.f_50074_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 15, 14, 3, 15, 15, 3, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);

            // Four cross-members at x = 5 + 4 * x, so x 5, 9, 13 and 17, each spanning the hall
            // from z 6 to z 12 under the roof with stairs at the sides and slabs and a block run
            // through the middle at y 6..7. A wall torch is hung on each long wall at y 3 below
            // every member.
            for (int x = 0; x < 4; x++) {
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 5 + x * 4, 5, 6, sbb);

                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.BOTTOM), 5 + x * 4, 6, 6, sbb);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.TOP), 5 + x * 4, 6, 7, sbb);
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP), 5 + x * 4, 6, 8, sbb);
                this.m_73441_(worldIn, sbb, 5 + x * 4, 7, 8, 5 + x * 4, 7, 10, Blocks.f_50411_.m_49966_(), Blocks.f_50405_.m_49966_(), false);
                this.m_73434_(worldIn, Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP), 5 + x * 4, 6, 10, sbb);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 5 + x * 4, 6, 11, sbb);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH).m_61124_(StairBlock.f_56842_, Half.BOTTOM), 5 + x * 4, 6, 12, sbb);
                this.m_73434_(worldIn, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP), 5 + x * 4, 5, 12, sbb);


                this.placeTorch(worldIn, Direction.NORTH, 5 + x * 4, 3, 6, sbb);
                this.placeTorch(worldIn, Direction.SOUTH, 5 + x * 4, 3, 12, sbb);
            }


            // Bench rows of EAST-facing f_50373_ stairs at y 1 on x 6, 8, 10, 12 and 14. The first
            // four span z 6..12; the fifth, at x 14, only z 11..12, which keeps z 6..10 open in
            // front of the tower opening at x 14..16 on z 5.
            for (int x = 0; x < 5; x++) {
                if (x < 4)
                    this.m_73441_(worldIn, sbb, 6 + x * 2, 1, 6, 6 + x * 2, 1, 12, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), Blocks.f_50373_.m_49966_(), false);
                else
                    this.m_73441_(worldIn, sbb, 6 + x * 2, 1, 11, 6 + x * 2, 1, 12, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST), Blocks.f_50373_.m_49966_(), false);

            }
            // Aisle cut through the first four rows at z 8..10 for x 6..12.
            this.m_73535_(worldIn, sbb, 6, 1, 8, 12, 1, 10);

            // Platform at the west end over x 2..3, z 8..10 at y 1, with a column at (3, 9):
            // norse_bricks at y 1, f_50483_ at y 2 and f_50327_ at y 3.
            this.m_73441_(worldIn, sbb, 2, 1, 8, 3, 1, 10, Blocks.f_50411_.m_49966_(), Blocks.f_50405_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50222_.m_49966_(), 3, 1, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50483_.m_49966_(), 3, 2, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50327_.m_49966_(), 3, 3, 9, sbb);

            // World position of local (20, 2, 9), the spot where spawnT puts the tesseract; it is
            // taken after the vertical shift, so every pass over this piece computes the same
            // position.
            BlockPos tPos = new BlockPos(m_73392_(20, 9), m_73544_(2), m_73525_(20, 9));
            // Level-wide store of the tesseract position; its getPosition result is compared with
            // tPos below and it is updated through addToWorld.
            NorseTesseractData tData = NorseTesseractData.get(worldIn.m_6018_());
            BlockPos old = tData.getPosition();
            boolean includeT = false;

            // If the config disables generation, skip. Else check for found T pos, else random roll and add T to world data
            if(!HEConfig.worldGeneration.GENERATE_TESSERACT){
                // The config flag turns off every tesseract, including one whose position is
                // already recorded.
                includeT = false;
            }else{
                // The recorded position is this church's own, so a later pass over another chunk
                // of the piece, or a rebuild, keeps the tesseract.
                if(old != null && old.equals(tPos)){
                    includeT = true;
                }else if(old == null && RandomSource.m_216335_(tPos.m_123341_() + tPos.m_123342_() + tPos.m_123343_()).m_188503_(10) == 0){
                    tData.addToWorld(tPos);
                    includeT = true;
                }
            }

            // The tree moves from x 20 to x 19 when the tesseract is included, leaving x 20 free
            // for the wall filled below.
            int treeX = includeT ? 19 : 20;
            // Leaves get LeavesBlock.f_54419_ set to true before use.
            BlockState leaves = Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);

            // Tree built in the plane x = treeX from f_50483_, leaves and z-axis f_50004_ branches
            // at y 1..9; it ends with an f_50004_ trunk from y 1 to 7 at z 9, laid after the other
            // layers so it replaces them along that line.
            this.m_73441_(worldIn, sbb, treeX, 1, 7, treeX, 1, 11, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, treeX, 2, 8, treeX, 2, 10, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, treeX, 4, 8, treeX, 4, 10, leaves, leaves, false);
            this.m_73441_(worldIn, sbb, treeX, 5, 6, treeX, 5, 12, leaves, leaves, false);
            this.m_73441_(worldIn, sbb, treeX, 5, 8, treeX, 5, 10, Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), Blocks.f_50003_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, treeX, 6, 6, treeX, 7, 12, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), treeX, 6, 7, sbb);
            this.m_73434_(worldIn, Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), treeX, 6, 11, sbb);
            this.m_73434_(worldIn, leaves, treeX, 7, 6, sbb);
            this.m_73434_(worldIn, leaves, treeX, 7, 8, sbb);
            this.m_73434_(worldIn, leaves, treeX, 7, 10, sbb);
            this.m_73434_(worldIn, leaves, treeX, 7, 12, sbb);
            this.m_73441_(worldIn, sbb, treeX, 8, 7, treeX, 8, 11, leaves, leaves, false);
            this.m_73441_(worldIn, sbb, treeX, 9, 8, treeX, 9, 10, leaves, leaves, false);
            this.m_73441_(worldIn, sbb, treeX, 8, 8, treeX, 8, 10, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, treeX, 1, 9, treeX, 7, 9, Blocks.f_50004_.m_49966_(), Blocks.f_50003_.m_49966_(), false);

            // Fills the plane x 20 with norse_bricks from y 1 to 8 over z 6..12, then narrower
            // layers at y 9 and 10 to fit the gable, and leaves one f_50016_ block at (20, 2, 9)
            // where spawnT places the entity.
            if (includeT) {
                this.m_73441_(worldIn, sbb, 20, 1, 6, 20, 8, 12, Blocks.f_50222_.m_49966_(), Blocks.f_50222_.m_49966_(), false);
                this.m_73441_(worldIn, sbb, 20, 9, 7, 20, 9, 11, Blocks.f_50222_.m_49966_(), Blocks.f_50222_.m_49966_(), false);
                this.m_73441_(worldIn, sbb, 20, 10, 8, 20, 10, 10, Blocks.f_50222_.m_49966_(), Blocks.f_50222_.m_49966_(), false);
                this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 20, 2, 9, sbb);
                this.spawnT(worldIn, sbb, 20, 2, 9);
            }

            // Three villagers in a row starting at local (15, 1, 8), stepping along local x.
            this.spawnVillagers(worldIn, sbb, 15, 1, 8, 3);

            return true;
        }

        /**
         * Every villager in this piece gets profession id 2 whatever its index or current
         * profession, which profession maps to VillagerProfession.f_35589_.
         */
        @Override
        protected int chooseProfession(int count, int prof) {
            return 2;
        }

    }

    /**
     * A 13 x 4 x 9 plot of four paired crop rows with f_49990_ channels and a log border; each
     * pair of rows gets its own crop, chosen at construction and kept in the tag.
     */
    public static class Field1 extends StructureNorseVillagePieces.Village {
        /**
         * The four crop blocks for the row pairs at x 1..2, 4..5, 7..8 and 10..11;
         * addComponentParts casts each to CropBlock.
         */
        private Block cropTypeA;
        private Block cropTypeB;
        private Block cropTypeC;
        private Block cropTypeD;

        public Field1(CompoundTag nbt) {
            super(NorseVillagePieceTypes.FIELD1.get(), nbt);
            readStructureFromNBT(nbt);
        }

        /**
         * The four crops are drawn in order A to D from rand, so each row pair is chosen
         * independently and the same type may repeat.
         */
        public Field1(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.FIELD1.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
            cropTypeA = getRandomCropType(rand);
            cropTypeB = getRandomCropType(rand);
            cropTypeC = getRandomCropType(rand);
            cropTypeD = getRandomCropType(rand);
        }

        /**
         * (abstract) Helper method to write subclass data to NBT
         */
        protected void writeStructureToNBT(CompoundTag tagCompound) {
            super.writeStructureToNBT(tagCompound);
            // Each crop is stored as its registry key string under CA to CD, so the tag holds
            // names rather than object references.
            tagCompound.m_128359_("CA", ForgeRegistries.BLOCKS.getKey(cropTypeA).toString());
            tagCompound.m_128359_("CB", ForgeRegistries.BLOCKS.getKey(cropTypeB).toString());
            tagCompound.m_128359_("CC", ForgeRegistries.BLOCKS.getKey(cropTypeC).toString());
            tagCompound.m_128359_("CD", ForgeRegistries.BLOCKS.getKey(cropTypeD).toString());
        }

        /**
         * (abstract) Helper method to read subclass data from NBT
         */
        protected void readStructureFromNBT(CompoundTag tagCompound) {
            super.readStructureFromNBT(tagCompound);
            // Each key string is turned back into a block through the Forge block registry.
            this.cropTypeA = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tagCompound.m_128461_("CA")));
            this.cropTypeB = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tagCompound.m_128461_("CB")));
            this.cropTypeC = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tagCompound.m_128461_("CC")));
            this.cropTypeD = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tagCompound.m_128461_("CD")));

            // Any block that is not a CropBlock, for example from a key that no longer names a
            // crop, is replaced by a fixed default for its slot, so the CropBlock casts in
            // addComponentParts cannot fail on loaded data.
            if (!(cropTypeA instanceof CropBlock))
                cropTypeA = Blocks.f_50092_;

            if (!(cropTypeB instanceof CropBlock))
                cropTypeB = Blocks.f_50249_;

            if (!(cropTypeC instanceof CropBlock))
                cropTypeC = Blocks.f_50250_;

            if (!(cropTypeD instanceof CropBlock))
                cropTypeD = Blocks.f_50444_;
        }

        /**
         * Draws 0..9: 0 or 1 gives f_50249_ (20 percent), 2 or 3 gives f_50250_ (20 percent), 4
         * gives f_50444_ (10 percent) and 5 to 9 give f_50092_ (50 percent).
         */
        private Block getRandomCropType(RandomSource rand) {
            switch (rand.m_188503_(10)) {
                case 0:
                case 1:
                    return Blocks.f_50249_;
                case 2:
                case 3:
                    return Blocks.f_50250_;
                case 4:
                    return Blocks.f_50444_;
                default:
                    return Blocks.f_50092_;
            }
        }

        /**
         * Orients a 13 x 4 x 9 box at the road slot and refuses it when its m_162396_ value is 10
         * or less or it meets an existing piece.
         */
        public static StructureNorseVillagePieces.Field1 createPiece(StructureNorseVillagePieces.Start start, List<StructurePiece> structureComponents, RandomSource rand, int x, int y, int z, Direction facing, int i) {
            BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 13, 4, 9, facing);
            return canVillageGoDeeper(structureboundingbox) && Village.findIntersecting(structureComponents, structureboundingbox) == null ? new StructureNorseVillagePieces.Field1(start, i, rand, structureboundingbox, facing) : null;
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            if (averageGroundLvl < 0) {
                this.averageGroundLvl = this.getAverageGroundLevel(worldIn, sbb);
                if (averageGroundLvl < 0)
                    return true;

                // Shifts the 4-high box so that its m_162400_ value becomes averageGroundLvl + 3,
                // putting local y 0 on the average ground; with m_162400_ at 67 and an average of
                // 70 the shift is 70 - 67 + 3 = 6.
                this.f_73383_.m_162367_(0, averageGroundLvl - this.f_73383_.m_162400_() + 4 - 1, 0);
            }

            // The border log passes through getBiomeSpecificBlockState, so structureType 1, 2 or 3
            // swap it for another block; other structure types keep f_49999_.
            BlockState log = getBiomeSpecificBlockState(Blocks.f_49999_.m_49966_());

            // Everything above the plot surface, y 1..4 over the whole box, is set to f_50016_
            // first so the crops are not placed into terrain.
            this.m_73441_(worldIn, sbb, 0, 1, 0, 12, 4, 8, Blocks.f_50016_.m_49966_(), Blocks.f_50016_.m_49966_(), false);
            // Four strips of f_50093_ at y 0 covering z 1..7 under the crop row pairs.
            this.m_73441_(worldIn, sbb, 1, 0, 1, 2, 0, 7, Blocks.f_50093_.m_49966_(), Blocks.f_50093_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 4, 0, 1, 5, 0, 7, Blocks.f_50093_.m_49966_(), Blocks.f_50093_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 7, 0, 1, 8, 0, 7, Blocks.f_50093_.m_49966_(), Blocks.f_50093_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 10, 0, 1, 11, 0, 7, Blocks.f_50093_.m_49966_(), Blocks.f_50093_.m_49966_(), false);
            // Log border at y 0: lines at x 0, 6 and 12 over the full depth and at z 0 and z 8
            // across the width.
            this.m_73441_(worldIn, sbb, 0, 0, 0, 0, 0, 8, log, log, false);
            this.m_73441_(worldIn, sbb, 6, 0, 0, 6, 0, 8, log, log, false);
            this.m_73441_(worldIn, sbb, 12, 0, 0, 12, 0, 8, log, log, false);
            this.m_73441_(worldIn, sbb, 1, 0, 0, 11, 0, 0, log, log, false);
            this.m_73441_(worldIn, sbb, 1, 0, 8, 11, 0, 8, log, log, false);
            // f_49990_ channels at x 3 and x 9 between the strips, z 1..7.
            this.m_73441_(worldIn, sbb, 3, 0, 1, 3, 0, 7, Blocks.f_49990_.m_49966_(), Blocks.f_49990_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 9, 0, 1, 9, 0, 7, Blocks.f_49990_.m_49966_(), Blocks.f_49990_.m_49966_(), false);

            for (int i = 1; i <= 7; ++i) {
                // Each crop block gets a random age between a third of its maximum (rounded down)
                // and the maximum, both inclusive, drawn separately for every block; with a
                // maximum of 7 the age falls in 2..7.
                int maxAgeA = ((CropBlock) cropTypeA).m_7419_();
                int minAgeA = maxAgeA / 3;
                this.m_73434_(worldIn, ((CropBlock) cropTypeA).m_52289_(Mth.m_216271_(rand, minAgeA, maxAgeA)), 1, 1, i, sbb);
                this.m_73434_(worldIn, ((CropBlock) cropTypeA).m_52289_(Mth.m_216271_(rand, minAgeA, maxAgeA)), 2, 1, i, sbb);

                int maxAgeB = ((CropBlock) cropTypeB).m_7419_();
                int minAgeB = maxAgeB / 3;
                this.m_73434_(worldIn, ((CropBlock) cropTypeB).m_52289_(Mth.m_216271_(rand, minAgeB, maxAgeB)), 4, 1, i, sbb);
                this.m_73434_(worldIn, ((CropBlock) cropTypeB).m_52289_(Mth.m_216271_(rand, minAgeB, maxAgeB)), 5, 1, i, sbb);

                int maxAgeC = ((CropBlock) cropTypeC).m_7419_();
                int minAgeC = maxAgeC / 3;
                this.m_73434_(worldIn, ((CropBlock) cropTypeC).m_52289_(Mth.m_216271_(rand, minAgeC, maxAgeC)), 7, 1, i, sbb);
                this.m_73434_(worldIn, ((CropBlock) cropTypeC).m_52289_(Mth.m_216271_(rand, minAgeC, maxAgeC)), 8, 1, i, sbb);

                int maxAgeD = ((CropBlock) cropTypeD).m_7419_();
                int minAgeD = maxAgeD / 3;
                this.m_73434_(worldIn, ((CropBlock) cropTypeD).m_52289_(Mth.m_216271_(rand, minAgeD, maxAgeD)), 10, 1, i, sbb);
                this.m_73434_(worldIn, ((CropBlock) cropTypeD).m_52289_(Mth.m_216271_(rand, minAgeD, maxAgeD)), 11, 1, i, sbb);
            }

            // Over every column of the 13 x 9 footprint, blocks from local y 4 upward are removed
            // until an empty position, and f_50493_ is handed down the column from y -1 through
            // the m_73528_ override.
            for (int l2 = 0; l2 < 9; ++l2) {
                for (int j = 0; j < 13; ++j) {
                    this.clearCurrentPositionBlocksUpwards(worldIn, j, 4, l2, sbb);
                    this.m_73528_(worldIn, Blocks.f_50493_.m_49966_(), j, -1, l2, sbb);
                }
            }

            return true;
        }
    }

    /**
     * A two-storey house, 10 x 11 x 13, with a steep wool-gabled roof, kitchen fittings, a ladder
     * to the attic and two loot chests.
     */
    public static class House1 extends StructureNorseVillagePieces.Village {
        public House1(CompoundTag nbt) {
            super(NorseVillagePieceTypes.HOUSE1.get(), nbt);
            readStructureFromNBT(nbt);
        }

        public House1(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.HOUSE1.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
        }

        /**
         * Orients a 10 x 11 x 13 box and refuses it when its m_162396_ value is 10 or less or it
         * overlaps an existing piece.
         */
        public static StructureNorseVillagePieces.House1 createPiece(StructureNorseVillagePieces.Start start, List<StructurePiece> pieces, RandomSource rand, int x, int y, int z, Direction dir, int i) {
            BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 10, 11, 13, dir);
            return canVillageGoDeeper(structureboundingbox) && Village.findIntersecting(pieces, structureboundingbox) == null ? new StructureNorseVillagePieces.House1(start, i, rand, structureboundingbox, dir) : null;
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            if (this.averageGroundLvl < 0) {
                this.averageGroundLvl = this.getAverageGroundLevel(worldIn, sbb);
                if (this.averageGroundLvl < 0)
                    return true;

                // Shifts the 11-high box so that its m_162400_ value becomes averageGroundLvl + 8;
                // with m_162400_ at 74 and an average of 70 the shift is 70 - 74 + 8 = 4.
                this.f_73383_.m_162367_(0, averageGroundLvl - this.f_73383_.m_162400_() + 9 - 1, 0);
            }
            // Block states used many times below; note that stairs_sprucewood and wood are plain
            // default states that get their facing or axis set per call.
            BlockState spruceBrick = Blocks.f_50741_.m_49966_();
            BlockState wood = Blocks.f_49999_.m_49966_();
            BlockState glass = Blocks.f_50185_.m_49966_();
            BlockState stairs_sprucewood = Blocks.f_50269_.m_49966_();
            BlockState wool = Blocks.f_50041_.m_49966_();
            BlockState norse_bricks = Blocks.f_50222_.m_49966_();

            // Floor
            for (int x = 1; x <= 8; ++x) {
                for (int z = 1; z <= 11; ++z) {
                    // Here m_73528_ starts at y 0 rather than -1, so the floor level itself is
                    // part of the column handed to the override.
                    this.m_73528_(worldIn, Blocks.f_50652_.m_49966_(), x, 0, z, sbb);
                }
            }

            // Walls
            this.m_73441_(worldIn, sbb, 1, 1, 1, 8, 1, 11, spruceBrick, spruceBrick, false); // North/South
            // The four norse_bricks walls are laid after the y 1 layer of spruceBrick over the
            // whole footprint, so only that layer's inner part, x 2..7 by z 2..10, stays as the
            // ground floor.
            this.m_73441_(worldIn, sbb, 1, 1, 1, 8, 6, 1, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 1, 11, 8, 6, 11, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 1, 1, 1, 6, 11, norse_bricks, norse_bricks, false); // East/West
            this.m_73441_(worldIn, sbb, 8, 1, 1, 8, 6, 11, norse_bricks, norse_bricks, false);
            // Pillars
            this.m_73434_(worldIn, wood, 1, 7, 1, sbb);
            // Corner posts at y 7 above each wall corner, in the default axis of wood.
            this.m_73434_(worldIn, wood, 8, 7, 1, sbb);
            this.m_73434_(worldIn, wood, 1, 7, 11, sbb);
            this.m_73434_(worldIn, wood, 8, 7, 11, sbb);

            // Upper Walls
            this.m_73441_(worldIn, sbb, 2, 7, 1, 7, 7, 1, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false);
            // Top beams at y 7 between the posts: the z 1 and z 11 runs lie along x and use axis
            // X, the x 1 and x 8 runs lie along z and use axis Z.
            this.m_73441_(worldIn, sbb, 2, 7, 11, 7, 7, 11, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false);
            this.m_73441_(worldIn, sbb, 1, 7, 2, 1, 7, 10, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 8, 7, 2, 8, 7, 10, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);

            // Roof
            this.m_73441_(worldIn, sbb, 1, 8, 1, 8, 8, 1, wool, wool, false);
            // Each gable end at z 1 and z 11 is a triangle of wool from y 8 to 11, one block
            // narrower on each side per level.
            this.m_73441_(worldIn, sbb, 2, 9, 1, 7, 9, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 3, 10, 1, 6, 10, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 4, 11, 1, 5, 11, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 1, 8, 11, 8, 8, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 2, 9, 11, 7, 9, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 3, 10, 11, 6, 10, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 4, 11, 11, 5, 11, 11, wool, wool, false);

            this.m_73441_(worldIn, sbb, 0, 8, 0, 0, 8, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false); // West
            // The roof slopes climb from x 0 and x 9 at y 8 to x 4 and x 5 at y 12, EAST-facing on
            // the west side and WEST-facing on the east, running from z 0 to z 12 so they overhang
            // the gables by one block.
            this.m_73441_(worldIn, sbb, 1, 9, 0, 1, 9, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 2, 10, 0, 2, 10, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 3, 11, 0, 3, 11, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 4, 12, 0, 4, 12, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);

            this.m_73441_(worldIn, sbb, 9, 8, 0, 9, 8, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false); // East
            this.m_73441_(worldIn, sbb, 8, 9, 0, 8, 9, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 7, 10, 0, 7, 10, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 6, 11, 0, 6, 11, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 5, 12, 0, 5, 12, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);

            // Upside-down stairs under the ends of the slopes at z 0 and z 12, on the west half
            // facing WEST and on the east half facing EAST.
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 8, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 2, 9, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 10, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 4, 11, 0, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 8, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 2, 9, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 10, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 4, 11, 12, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 8, 8, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 9, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 6, 10, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 5, 11, 0, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 8, 8, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 9, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 6, 10, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 5, 11, 12, sbb);

            // Doorway Roof
            this.m_73441_(worldIn, sbb, 3, 9, 1, 6, 9, 1, wood, wood, false);
            // Each gable gets a wood band at y 9 over x 3..6 with two f_50185_ blocks at x 4..5 in
            // its middle.
            this.m_73441_(worldIn, sbb, 4, 9, 1, 5, 9, 1, glass, glass, false);

            this.m_73441_(worldIn, sbb, 3, 9, 11, 6, 9, 11, wood, wood, false);
            this.m_73441_(worldIn, sbb, 4, 9, 11, 5, 9, 11, glass, glass, false);

            // Inside Clear
            this.m_73535_(worldIn, sbb, 2, 2, 2, 7, 7, 10);
            // The interior space is passed to m_73535_ level by level, narrowing with the roof;
            // this comes before the y 7 spruceBrick layer below so that layer, which becomes the
            // attic floor, is not removed afterwards.
            this.m_73535_(worldIn, sbb, 1, 8, 2, 8, 8, 10);
            this.m_73535_(worldIn, sbb, 2, 9, 2, 7, 9, 10);
            this.m_73535_(worldIn, sbb, 3, 10, 2, 6, 10, 10);
            this.m_73535_(worldIn, sbb, 4, 11, 2, 5, 11, 10);

            // Inside Roof
            this.m_73441_(worldIn, sbb, 2, 7, 2, 7, 7, 10, spruceBrick, spruceBrick, false);

            // Windows are 2 x 4 frames of wood with a 2 x 2 block of glass inside: one on the
            // front at z 1, x 5..6, and two on each side wall at z 3..4 and z 8..9.
            this.m_73441_(worldIn, sbb, 5, 2, 1, 6, 5, 1, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false); // Front Facing
            this.m_73441_(worldIn, sbb, 5, 3, 1, 6, 4, 1, glass, glass, false);

            this.m_73441_(worldIn, sbb, 1, 2, 8, 1, 5, 9, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false); // Left Facing
            this.m_73441_(worldIn, sbb, 1, 3, 8, 1, 4, 9, glass, glass, false);
            this.m_73441_(worldIn, sbb, 1, 2, 3, 1, 5, 4, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 1, 3, 3, 1, 4, 4, glass, glass, false);

            this.m_73441_(worldIn, sbb, 8, 2, 8, 8, 5, 9, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false); // Right Facing
            this.m_73441_(worldIn, sbb, 8, 3, 8, 8, 4, 9, glass, glass, false);
            this.m_73441_(worldIn, sbb, 8, 2, 3, 8, 5, 4, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 8, 3, 3, 8, 4, 4, glass, glass, false);

            // Front Door
            this.generateDoor(worldIn, sbb, rand, 3, 2, 1, Direction.NORTH, Blocks.f_50484_);

            // Two rows of f_50373_ stairs facing each other at z 2 and z 4 over x 6..7, with
            // f_50483_ between them at z 3 and a layer of f_50348_ on top at y 3.
            this.m_73441_(worldIn, sbb, 6, 2, 2, 7, 2, 2, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50373_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 2, 4, 7, 2, 4, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50373_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 2, 3, 7, 2, 3, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 3, 3, 7, 3, 3, Blocks.f_50348_.m_49966_(), Blocks.f_50336_.m_49966_(), false);

            // The two torches face each other across the room at y 4, z 6; placeTorch sets none
            // when the village is zombie-infested.
            this.placeTorch(worldIn, Direction.WEST, 7, 4, 6, sbb);
            this.placeTorch(worldIn, Direction.EAST, 2, 4, 6, sbb);

            // A furnace row along x 2 from z 4 to z 8 facing EAST; the slab and cauldron placed
            // next replace the middle three, so only z 4 and z 8 stay furnaces, with a level-3
            // cauldron at z 6 between top slabs.
            this.m_73441_(worldIn, sbb, 2, 2, 4, 2, 2, 8, Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.EAST), Blocks.f_50094_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 2, 2, 5, 2, 2, 7, Blocks.f_50405_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP), Blocks.f_50405_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3), 2, 2, 6, sbb);
            this.m_73441_(worldIn, sbb, 4, 2, 6, 5, 2, 8, Blocks.f_50348_.m_49966_(), Blocks.f_50336_.m_49966_(), false);

            // A block of f_50078_ over x 5..7, y 2..3 at z 10, and a SOUTH-facing ladder at x 3, z
            // 10 from y 2 to y 7; its top block takes the place of the y 7 floor layer there,
            // giving a way up to the attic at y 8.
            this.m_73441_(worldIn, sbb, 5, 2, 10, 7, 3, 10, Blocks.f_50078_.m_49966_(), Blocks.f_50078_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 3, 2, 10, 3, 7, 10, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH), Blocks.f_50155_.m_49966_(), false);

            this.placeTorch(worldIn, Direction.NORTH, 6, 9, 10, sbb);

            // Attic contents: f_50033_ and f_50078_ blocks at fixed spots on y 8..11; at (8, 8, 9)
            // the f_50078_ placed later replaces the f_50033_ placed first.
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 1, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 5, 11, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 8, 8, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 5, 11, 2, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 9, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 7, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 9, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 6, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 7, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 9, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 4, sbb);

            this.m_73441_(worldIn, sbb, 3, 8, 5, 5, 9, 5, Blocks.f_50078_.m_49966_(), Blocks.f_50078_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 3, 9, 5, sbb);

            // Loot -- Loot Chest
            this.m_213787_(worldIn, sbb, RandomSource.m_216327_(), 7, 8, 9, NorseVillagePieceTypes.HOUSE_LOOT);
            // Two chests from the HOUSE_LOOT table at attic spots (7, 8, 9) and (2, 8, 2); each
            // call gets a new RandomSource from m_216327_ instead of the rand argument.
            this.m_213787_(worldIn, sbb, RandomSource.m_216327_(), 2, 8, 2, NorseVillagePieceTypes.HOUSE_LOOT);

            // Three villagers in a row from local (4, 2, 6) along local x, on the ground floor.
            this.spawnVillagers(worldIn, sbb, 4, 2, 6, 3);

            return true;
        }

        /**
         * Every villager here gets profession id 0, which profession maps to
         * VillagerProfession.f_35590_.
         */
        @Override
        protected int chooseProfession(int count, int prof) {
            return 0;
        }
    }

    /**
     * Same layout as House1, block for block, with two differences: its wool variable holds
     * f_50652_, the same block as the floor, and its villagers get profession id 3.
     */
    public static class House2 extends StructureNorseVillagePieces.Village {
        /**
         * Saved and loaded under the key "Chest" together with the shared fields.
         */
        private boolean hasMadeChest;

        public House2(CompoundTag nbt) {
            super(NorseVillagePieceTypes.HOUSE2.get(), nbt);
            readStructureFromNBT(nbt);
        }

        public House2(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.HOUSE2.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
        }

        @Override
        protected void writeStructureToNBT(CompoundTag tagCompound) {
            super.writeStructureToNBT(tagCompound);
            tagCompound.m_128379_("Chest", this.hasMadeChest);
        }

        @Override
        protected void readStructureFromNBT(CompoundTag tagCompound) {
            super.readStructureFromNBT(tagCompound);
            this.hasMadeChest = tagCompound.m_128471_("Chest");
        }

        /**
         * Same 10 x 11 x 13 box and the same height and overlap checks as House1.
         */
        public static StructureNorseVillagePieces.House2 createPiece(StructureNorseVillagePieces.Start start, List<StructurePiece> pieces, RandomSource rand, int x, int y, int z, Direction dir, int i) {
            BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 10, 11, 13, dir);
            return canVillageGoDeeper(structureboundingbox) && Village.findIntersecting(pieces, structureboundingbox) == null ? new StructureNorseVillagePieces.House2(start, i, rand, structureboundingbox, dir) : null;
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            if (averageGroundLvl < 0) {
                averageGroundLvl = getAverageGroundLevel(worldIn, sbb);
                if (averageGroundLvl < 0)
                    return true;

                // Same shift as House1: the m_162400_ value ends at averageGroundLvl + 8.
                f_73383_.m_162367_(0, averageGroundLvl - f_73383_.m_162400_() + 9 - 1, 0);
            }

            BlockState spruceBrick = Blocks.f_50741_.m_49966_();
            BlockState wood = Blocks.f_49999_.m_49966_();
            BlockState glass = Blocks.f_50185_.m_49966_();
            BlockState stairs_sprucewood = Blocks.f_50269_.m_49966_();
            // The roof triangles below use this state, so in this piece the gable ends are built
            // of f_50652_ rather than the f_50041_ used in House1.
            BlockState wool = Blocks.f_50652_.m_49966_();
            BlockState norse_bricks = Blocks.f_50222_.m_49966_();

            // Floor
            for (int x = 1; x <= 8; ++x) {
                for (int z = 1; z <= 11; ++z) {
                    this.m_73528_(worldIn, Blocks.f_50652_.m_49966_(), x, 0, z, sbb);
                }
            }

            // Walls
            this.m_73441_(worldIn, sbb, 1, 1, 1, 8, 1, 11, spruceBrick, spruceBrick, false); // North/South
            this.m_73441_(worldIn, sbb, 1, 1, 1, 8, 6, 1, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 1, 11, 8, 6, 11, norse_bricks, norse_bricks, false);
            this.m_73441_(worldIn, sbb, 1, 1, 1, 1, 6, 11, norse_bricks, norse_bricks, false); // East/West
            this.m_73441_(worldIn, sbb, 8, 1, 1, 8, 6, 11, norse_bricks, norse_bricks, false);

            // Pillars
            this.m_73434_(worldIn, wood, 1, 7, 1, sbb);
            this.m_73434_(worldIn, wood, 8, 7, 1, sbb);
            this.m_73434_(worldIn, wood, 1, 7, 11, sbb);
            this.m_73434_(worldIn, wood, 8, 7, 11, sbb);

            // Upper Walls
            this.m_73441_(worldIn, sbb, 2, 7, 1, 7, 7, 1, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false);
            this.m_73441_(worldIn, sbb, 2, 7, 11, 7, 7, 11, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false);
            this.m_73441_(worldIn, sbb, 1, 7, 2, 1, 7, 10, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 8, 7, 2, 8, 7, 10, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);

            // Roof
            this.m_73441_(worldIn, sbb, 1, 8, 1, 8, 8, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 2, 9, 1, 7, 9, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 3, 10, 1, 6, 10, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 4, 11, 1, 5, 11, 1, wool, wool, false);
            this.m_73441_(worldIn, sbb, 1, 8, 11, 8, 8, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 2, 9, 11, 7, 9, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 3, 10, 11, 6, 10, 11, wool, wool, false);
            this.m_73441_(worldIn, sbb, 4, 11, 11, 5, 11, 11, wool, wool, false);

            this.m_73441_(worldIn, sbb, 0, 8, 0, 0, 8, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false); // West
            this.m_73441_(worldIn, sbb, 1, 9, 0, 1, 9, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 2, 10, 0, 2, 10, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 3, 11, 0, 3, 11, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 4, 12, 0, 4, 12, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST), stairs_sprucewood, false);

            this.m_73441_(worldIn, sbb, 9, 8, 0, 9, 8, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false); // East
            this.m_73441_(worldIn, sbb, 8, 9, 0, 8, 9, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 7, 10, 0, 7, 10, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 6, 11, 0, 6, 11, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);
            this.m_73441_(worldIn, sbb, 5, 12, 0, 5, 12, 12, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST), stairs_sprucewood, false);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 8, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 2, 9, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 10, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 4, 11, 0, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 1, 8, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 2, 9, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 3, 10, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.WEST).m_61124_(StairBlock.f_56842_, Half.TOP), 4, 11, 12, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 8, 8, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 9, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 6, 10, 0, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 5, 11, 0, sbb);

            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 8, 8, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 7, 9, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 6, 10, 12, sbb);
            this.m_73434_(worldIn, stairs_sprucewood.m_61124_(StairBlock.f_56841_, Direction.EAST).m_61124_(StairBlock.f_56842_, Half.TOP), 5, 11, 12, sbb);

            // Doorway Roof
            this.m_73441_(worldIn, sbb, 3, 9, 1, 6, 9, 1, wood, wood, false);
            this.m_73441_(worldIn, sbb, 4, 9, 1, 5, 9, 1, glass, glass, false);

            this.m_73441_(worldIn, sbb, 3, 9, 11, 6, 9, 11, wood, wood, false);
            this.m_73441_(worldIn, sbb, 4, 9, 11, 5, 9, 11, glass, glass, false);

            // Inside Clear
            this.m_73535_(worldIn, sbb, 2, 2, 2, 7, 7, 10);
            this.m_73535_(worldIn, sbb, 1, 8, 2, 8, 8, 10);
            this.m_73535_(worldIn, sbb, 2, 9, 2, 7, 9, 10);
            this.m_73535_(worldIn, sbb, 3, 10, 2, 6, 10, 10);
            this.m_73535_(worldIn, sbb, 4, 11, 2, 5, 11, 10);

            // Inside Roof
            this.m_73441_(worldIn, sbb, 2, 7, 2, 7, 7, 10, spruceBrick, spruceBrick, false);

            this.m_73441_(worldIn, sbb, 5, 2, 1, 6, 5, 1, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), wood, false); // Front Facing
            this.m_73441_(worldIn, sbb, 5, 3, 1, 6, 4, 1, glass, glass, false);

            this.m_73441_(worldIn, sbb, 1, 2, 8, 1, 5, 9, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false); // Left Facing
            this.m_73441_(worldIn, sbb, 1, 3, 8, 1, 4, 9, glass, glass, false);
            this.m_73441_(worldIn, sbb, 1, 2, 3, 1, 5, 4, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 1, 3, 3, 1, 4, 4, glass, glass, false);

            this.m_73441_(worldIn, sbb, 8, 2, 8, 8, 5, 9, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false); // Right Facing
            this.m_73441_(worldIn, sbb, 8, 3, 8, 8, 4, 9, glass, glass, false);
            this.m_73441_(worldIn, sbb, 8, 2, 3, 8, 5, 4, wood.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), wood, false);
            this.m_73441_(worldIn, sbb, 8, 3, 3, 8, 4, 4, glass, glass, false);

            // Front Door
            this.generateDoor(worldIn, sbb, rand, 3, 2, 1, Direction.NORTH, Blocks.f_50484_);

            this.m_73441_(worldIn, sbb, 6, 2, 2, 7, 2, 2, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH), Blocks.f_50373_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 2, 4, 7, 2, 4, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), Blocks.f_50373_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 2, 3, 7, 2, 3, Blocks.f_50483_.m_49966_(), Blocks.f_50483_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 6, 3, 3, 7, 3, 3, Blocks.f_50348_.m_49966_(), Blocks.f_50336_.m_49966_(), false);

            this.placeTorch(worldIn, Direction.WEST, 7, 4, 6, sbb);
            this.placeTorch(worldIn, Direction.EAST, 2, 4, 6, sbb);

            this.m_73441_(worldIn, sbb, 2, 2, 4, 2, 2, 8, Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.EAST), Blocks.f_50094_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 2, 2, 5, 2, 2, 7, Blocks.f_50405_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP), Blocks.f_50405_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3), 2, 2, 6, sbb);
            this.m_73441_(worldIn, sbb, 4, 2, 6, 5, 2, 8, Blocks.f_50348_.m_49966_(), Blocks.f_50336_.m_49966_(), false);

            this.m_73441_(worldIn, sbb, 5, 2, 10, 7, 3, 10, Blocks.f_50078_.m_49966_(), Blocks.f_50078_.m_49966_(), false);
            this.m_73441_(worldIn, sbb, 3, 2, 10, 3, 7, 10, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH), Blocks.f_50155_.m_49966_(), false);

            this.placeTorch(worldIn, Direction.NORTH, 6, 9, 10, sbb);

            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 1, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 5, 11, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 8, 8, 9, sbb);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 5, 11, 2, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 10, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 9, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 7, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 9, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 6, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 8, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 7, sbb);

            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 8, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 7, 9, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 8, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 2, 9, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50078_.m_49966_(), 1, 8, 4, sbb);
            this.m_73441_(worldIn, sbb, 3, 8, 5, 5, 9, 5, Blocks.f_50078_.m_49966_(), Blocks.f_50078_.m_49966_(), false);
            this.m_73434_(worldIn, Blocks.f_50033_.m_49966_(), 3, 9, 5, sbb);

            // Loot -- Loot Chest
            this.m_213787_(worldIn, sbb, RandomSource.m_216327_(), 7, 8, 9, NorseVillagePieceTypes.HOUSE_LOOT);
            this.m_213787_(worldIn, sbb, RandomSource.m_216327_(), 2, 8, 2, NorseVillagePieceTypes.HOUSE_LOOT);

            this.spawnVillagers(worldIn, sbb, 4, 2, 6, 3);

            return true;
        }

        /**
         * Profession id 3 maps to VillagerProfession.f_35586_ through profession.
         */
        @Override
        protected int chooseProfession(int count, int prof) {
            return 3;
        }
    }

    /**
     * A straight three-wide road segment whose length is set by findPieceBox; during layout it
     * places buildings along both sides and may branch into two side roads.
     */
    public static class Path extends StructureNorseVillagePieces.Road {
        /**
         * The longer horizontal span of the box, used as the limit for placing buildings along the
         * road; it is kept in the tag under "Length".
         */
        private int length;

        public Path(CompoundTag nbt) {
            super(NorseVillagePieceTypes.PATH.get(), nbt);
            readStructureFromNBT(nbt);
        }

        public Path(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.PATH.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
            // The larger of m_71056_ and m_71058_ is taken so the value follows the road's running
            // direction whichever way the box was oriented.
            length = Math.max(space.m_71056_(), space.m_71058_());
        }

        @Override
        protected void writeStructureToNBT(CompoundTag tagCompound) {
            super.writeStructureToNBT(tagCompound);
            tagCompound.m_128405_("Length", length);
        }

        @Override
        protected void readStructureFromNBT(CompoundTag tagCompound) {
            super.readStructureFromNBT(tagCompound);
            this.length = tagCompound.m_128451_("Length");
        }

        /**
         * Fills both flanks of the road, then may branch. On each flank an offset starts at 0..4
         * and, while below length - 8, asks for a building at that offset; after a success it
         * skips past the new piece's larger span, and every step adds another 2..6. For a 28-long
         * road offsets run while below 20, so a flank holds at most a few buildings.
         */
        public void buildComponent(StructurePiece componentIn, List<StructurePiece> listIn, RandomSource rand) {
            boolean placedAny = false;

            for (int i = rand.m_188503_(5); i < length - 8; i += 2 + rand.m_188503_(5)) {
                // getNextComponentNN works on the north or west flank, depending on the road's
                // facing, with a vertical offset of 0.
                StructurePiece structurecomponent = this.getNextComponentNN((StructureNorseVillagePieces.Start) componentIn, listIn, rand, 0, i);
                if (structurecomponent != null) {
                    i += Math.max(structurecomponent.m_73547_().m_71056_(), structurecomponent.m_73547_().m_71058_());
                    placedAny = true;
                }
            }

            for (int j = rand.m_188503_(5); j < length - 8; j += 2 + rand.m_188503_(5)) {
                // getNextComponentPP is the mirror: south or east flank.
                StructurePiece structurecomponent1 = this.getNextComponentPP((StructureNorseVillagePieces.Start) componentIn, listIn, rand, 0, j);
                if (structurecomponent1 != null) {
                    j += Math.max(structurecomponent1.m_73547_().m_71056_(), structurecomponent1.m_73547_().m_71058_());
                    placedAny = true;
                }
            }

            // Side roads are tried only if at least one building was placed, each with a two in
            // three chance (nextInt(3) > 0); the two branches roll separately.
            if (placedAny && rand.m_188503_(3) > 0) {

                // left and top are the cells one block before the box on its m_162395_ and
                // m_162398_ sides, where a westward or northward branch starts.
                int left = f_73383_.m_162395_() - 1;
                int top = f_73383_.m_162398_() - 1;
                Direction dir = m_73549_();
                if (dir != null) {
                    switch (dir) {
                        case SOUTH:
                            // For a SOUTH-facing road the branch leaves westward two blocks before
                            // the box's m_162401_ end; for WEST and EAST it leaves northward from
                            // that end of the box; any other facing starts westward at the box's
                            // m_162398_ row. The branch gets this road's depth from m_73548_.
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, left, f_73383_.m_162396_(), f_73383_.m_162401_() - 2, Direction.WEST, m_73548_());
                            break;
                        case WEST:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, f_73383_.m_162395_(), f_73383_.m_162396_(), top, Direction.NORTH, m_73548_());
                            break;
                        case EAST:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, f_73383_.m_162399_() - 2, f_73383_.m_162396_(), top, Direction.NORTH, m_73548_());
                            break;
                        default:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, left, f_73383_.m_162396_(), f_73383_.m_162398_(), Direction.WEST, m_73548_());
                    }
                }
            }

            if (placedAny && rand.m_188503_(3) > 0) {

                // right and bottom are the cells one block past the box on its m_162399_ and
                // m_162401_ sides, where the eastward or southward branch starts.
                int right = f_73383_.m_162399_() + 1;
                int bottom = f_73383_.m_162401_() + 1;
                Direction dir = m_73549_();
                if (dir != null) {
                    switch (dir) {
                        case SOUTH:
                            // Mirror of the first branch: eastward for SOUTH and the default case,
                            // southward from the far end for WEST and EAST.
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, right, f_73383_.m_162396_(), f_73383_.m_162401_() - 2, Direction.EAST, m_73548_());
                            break;
                        case WEST:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, f_73383_.m_162395_(), f_73383_.m_162396_(), bottom, Direction.SOUTH, m_73548_());
                            break;
                        case EAST:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, f_73383_.m_162399_() - 2, f_73383_.m_162396_(), bottom, Direction.SOUTH, m_73548_());
                            break;
                        default:
                            StructureNorseVillagePieces.generateAndAddRoadPiece((StructureNorseVillagePieces.Start) componentIn, listIn, rand, right, f_73383_.m_162396_(), f_73383_.m_162398_(), Direction.EAST, m_73548_());
                    }
                }
            }

        }

        /**
         * Finds the longest free road box from the slot. The first length is 7 times a roll of
         * 3..5, so 21, 28 or 35, and each failure shortens it by 7 down to 7; a roll of 4 tries
         * 28, 21, 14 and 7. The first box that overlaps no piece is returned, null if none does.
         */
        public static BoundingBox findPieceBox(StructureNorseVillagePieces.Start startPiece, List<StructurePiece> pieces, RandomSource rand, int x, int y, int z, Direction facing) {
            for (int i = 7 * Mth.m_216271_(rand, 3, 5); i >= 7; i -= 7) {
                BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 3, 3, i, facing);
                if (Village.findIntersecting(pieces, structureboundingbox) == null) {
                    return structureboundingbox;
                }
            }

            return null;
        }

        /**
         * Lays the road column by column over the part of the box inside sbb, following the
         * terrain rather than a stored ground height, so this piece never sets averageGroundLvl.
         */
        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {

            BlockState road = getBiomeSpecificBlockState(Blocks.f_49994_.m_49966_());
            BlockState def = getBiomeSpecificBlockState(Blocks.f_50652_.m_49966_());
            for (int i = this.f_73383_.m_162395_(); i <= this.f_73383_.m_162399_(); ++i) {
                for (int j = this.f_73383_.m_162398_(); j <= this.f_73383_.m_162401_(); ++j) {
                    // The column is tested against sbb at y 64 only; the height used for the road
                    // comes from the heightmap below.
                    BlockPos blockpos = new BlockPos(i, 64, j);
                    if (sbb.m_71051_(blockpos)) {
                        // Starts one block below the MOTION_BLOCKING_NO_LEAVES heightmap position
                        // of the column.
                        blockpos = worldIn.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockpos).m_7495_();

                        // A surface below m_5736_ is raised to m_5736_ - 1, so the road is laid at
                        // that height, over the terrain below it.
                        if (blockpos.m_123342_() < worldIn.m_5736_())
                            blockpos = new BlockPos(blockpos.m_123341_(), worldIn.m_5736_() - 1, blockpos.m_123343_());

                        // Each step sets road at the current height and def one below, then moves
                        // down, so the last def is replaced by road on the next step until the
                        // height passes m_5736_ - 1. With m_5736_ at 63 and a start at 65, road
                        // fills 65 down to 62 with def at 61; a raised start at 62 gives one road
                        // block and def at 61.
                        while (blockpos.m_123342_() >= worldIn.m_5736_() - 1) {
                            worldIn.m_7731_(blockpos, road, 2);
                            worldIn.m_7731_(blockpos.m_7495_(), def, 2);
                            blockpos = blockpos.m_7495_();
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * One row of the village's building table: which class to build, how heavily it is drawn and
     * how many may be placed.
     */
    public static class PieceWeight {
        public Class<? extends Village> villagePieceClass;
        /**
         * Relative share of draws in generateComponent; fixed once created.
         */
        public final int villagePieceWeight;
        /**
         * Raised by generateComponent each time a piece of this type is built.
         */
        public int villagePiecesSpawned;
        /**
         * Maximum number of pieces of this type; 0 counts as no limit in the two checks below,
         * although getStructureVillageWeightedPieceList removes entries whose limit is 0.
         */
        public int villagePiecesLimit;

        public PieceWeight(Class<? extends Village> pieceClass, int weight, int limit) {
            this.villagePieceClass = pieceClass;
            this.villagePieceWeight = weight;
            this.villagePiecesLimit = limit;
        }

        /**
         * True while spawned is below the limit, or when the limit is 0; componentType does not
         * enter the result.
         */
        public boolean canSpawnMoreVillagePiecesOfType(int componentType) {
            return this.villagePiecesLimit == 0 || this.villagePiecesSpawned < this.villagePiecesLimit;
        }

        /**
         * Same test as canSpawnMoreVillagePiecesOfType; generateComponent uses it after a
         * placement to drop a type that has reached its limit.
         */
        public boolean canSpawnMoreVillagePieces() {
            return this.villagePiecesLimit == 0 || this.villagePiecesSpawned < this.villagePiecesLimit;
        }
    }

    /**
     * Base of every village piece: it carries the shared layout flags, saves and loads them,
     * levels pieces to the ground, swaps blocks by structureType, and spawns villagers and the
     * tesseract.
     */
    public abstract static class Village extends StructurePiece {
        /**
         * -1 means not yet measured; each building's addComponentParts sets it on its first pass
         * with any column inside the box and moves the box once.
         */
        protected int averageGroundLvl = -1;
        /**
         * How many villagers of this piece are already spawned, so a later pass resumes at the
         * next index instead of spawning the same ones again.
         */
        private int villagersSpawned;
        /**
         * Set once spawnT has added the tesseract entity; saved as "SpawnedT" so no later pass
         * adds a second one.
         */
        protected boolean spawnedT = false;
        /**
         * Chooses the block swaps in getBiomeSpecificBlockState and the door block in biomeDoor;
         * values 1, 2 and 3 have swaps, others leave blocks as given.
         */
        protected int structureType;
        /**
         * Turns off torches and doors made through createVillageDoor, and makes spawnVillagers
         * create zombie villagers.
         */
        protected boolean isZombieInfested;
        /**
         * Set by the layout constructor from a non-null start; the tag constructor does not set
         * it.
         */
        protected StructureNorseVillagePieces.Start startPiece;

        protected Village(StructurePieceType structurePieceType, CompoundTag tagCompound) {
            super(structurePieceType, tagCompound);
        }

        protected Village(StructurePieceType structurePieceType, StructureNorseVillagePieces.Start start, int i) {
            // The box is a zero-size placeholder; each subclass constructor replaces f_73383_ with
            // its real box right after this call.
            super(structurePieceType, i, new BoundingBox(0, 0, 0, 0, 0, 0));
            // The Start's own Well constructor passes null, since the Start does not exist yet;
            // Start sets these fields itself afterwards.
            if (start != null) {
                this.structureType = start.structureType;
                this.isZombieInfested = start.isZombieInfested;
                this.startPiece = start;
            }
        }

        /**
         * Leaf pieces add no children; Well and Path override this to extend the layout.
         */
        public void buildComponent(StructurePiece start, List<StructurePiece> pieces, RandomSource rand) {
        }

        public abstract boolean addComponentParts(WorldGenLevel worldIn, RandomSource randomIn, BoundingBox structureBoundingBoxIn);

        /**
         * Every placement pass goes to addComponentParts with the box being generated; its boolean
         * result is not used here.
         */
        public void m_213694_(WorldGenLevel worldIn, StructureManager structures, ChunkGenerator generator, RandomSource rand, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
            addComponentParts(worldIn, rand, box);
        }

        /**
         * Saving delegates to writeStructureToNBT so subclasses add their fields by overriding it
         * and calling super first.
         */
        protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
            this.writeStructureToNBT(tag);
        }

        protected void writeStructureToNBT(CompoundTag tagCompound) {
            // Keys HPos, VCount, Type, Zombie and SpawnedT; structureType is stored as a byte, so
            // only values from -128 to 127 survive a save.
            tagCompound.m_128405_("HPos", this.averageGroundLvl);
            tagCompound.m_128405_("VCount", this.villagersSpawned);
            tagCompound.m_128344_("Type", (byte) this.structureType);
            tagCompound.m_128379_("Zombie", this.isZombieInfested);
            tagCompound.m_128379_("SpawnedT", this.spawnedT);
        }

        protected void readStructureFromNBT(CompoundTag tagCompound) {
            this.averageGroundLvl = tagCompound.m_128451_("HPos");
            this.villagersSpawned = tagCompound.m_128451_("VCount");
            this.structureType = tagCompound.m_128445_("Type");
            // A tag with "Desert" set forces structureType 1 whatever "Type" held.
            if (tagCompound.m_128471_("Desert")) {
                this.structureType = 1;
            }
            this.isZombieInfested = tagCompound.m_128471_("Zombie");
            this.spawnedT = tagCompound.m_128471_("SpawnedT");
        }

        @Nullable
        public static StructurePiece findIntersecting(List<StructurePiece> pieces, BoundingBox box) {
            for (StructurePiece structurecomponent : pieces) {
                if (structurecomponent.m_73547_() != null && structurecomponent.m_73547_().m_71049_(box)) {
                    return structurecomponent;
                }
            }

            return null;
        }

        @Nullable
        protected StructurePiece getNextComponentNN(StructureNorseVillagePieces.Start start, List<StructurePiece> structureComponents, RandomSource rand, int i, int j) {
            StructurePiece structurecomponent;

            Direction enumfacing = this.m_73549_();

            if (enumfacing == null)
                return null;
            else {
                switch (enumfacing) {
                    case WEST:
                    case EAST:
                        structurecomponent = StructureNorseVillagePieces.generateAndAddComponent(start, structureComponents, rand, this.f_73383_.m_162395_() + j, this.f_73383_.m_162396_() + i, this.f_73383_.m_162398_() - 1, Direction.NORTH, this.m_73548_());
                        break;
                    default:
                        structurecomponent = StructureNorseVillagePieces.generateAndAddComponent(start, structureComponents, rand, this.f_73383_.m_162395_() - 1, this.f_73383_.m_162396_() + i, this.f_73383_.m_162398_() + j, Direction.WEST, this.m_73548_());
                }

                return structurecomponent;
            }
        }

        @Nullable
        protected StructurePiece getNextComponentPP(StructureNorseVillagePieces.Start start, List<StructurePiece> structureComponents, RandomSource rand, int i, int j) {
            StructurePiece structurecomponent;

            Direction enumfacing = this.m_73549_();

            if (enumfacing == null)
                return null;
            else {
                switch (enumfacing) {
                    case WEST:
                    case EAST:
                        structurecomponent = StructureNorseVillagePieces.generateAndAddComponent(start, structureComponents, rand, this.f_73383_.m_162395_() + j, this.f_73383_.m_162396_() + i, this.f_73383_.m_162401_() + 1, Direction.SOUTH, this.m_73548_());
                        break;
                    default:
                        structurecomponent = StructureNorseVillagePieces.generateAndAddComponent(start, structureComponents, rand, this.f_73383_.m_162399_() + 1, this.f_73383_.m_162396_() + i, this.f_73383_.m_162398_() + j, Direction.EAST, this.m_73548_());
                }

                return structurecomponent;
            }
        }

        /**
         * Averages the surface height over the columns of this piece that lie inside structurebb.
         * Each column adds the MOTION_BLOCKING_NO_LEAVES height, raised to m_5736_ if lower, and
         * the count; three columns at 70, 72 and 65 with m_5736_ at 63 give 207 / 3 = 69. Integer
         * division rounds down, and -1 means no column was inside.
         */
        protected int getAverageGroundLevel(WorldGenLevel worldIn, BoundingBox structurebb) {
            int i = 0;
            int j = 0;
            BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

            for (int k = this.f_73383_.m_162398_(); k <= this.f_73383_.m_162401_(); ++k) {
                for (int l = this.f_73383_.m_162395_(); l <= this.f_73383_.m_162399_(); ++l) {
                    mutablePos.m_122178_(l, 64, k);
                    // The inside test uses y 64 only; the box's own height plays no part in
                    // choosing columns.
                    if (structurebb.m_71051_(mutablePos)) {
                        i += Math.max(worldIn.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mutablePos).m_123342_(), worldIn.m_5736_());
                        ++j;
                    }
                }
            }

            if (j == 0)
                return -1;
            else
                return i / j;
        }

        /**
         * Layout gate: a box is rejected when null or when its m_162396_ value is 10 or less.
         */
        protected static boolean canVillageGoDeeper(BoundingBox structurebb) {
            return structurebb != null && structurebb.m_162396_() > 10;
        }

        /**
         * Adds one tesseract entity at local (x, y, z) unless this piece already did. The spot
         * must be inside structurebb, so a pass over another chunk does nothing. Any
         * EntityTesseract within three blocks each way whose item HEItems.TESSERACT.is accepts
         * also stops it, which guards against a second entity when the flag was lost. The entity
         * is centred in the block, 0.1 above its floor, and the flag is set only after it is
         * added.
         */
        protected void spawnT(WorldGenLevel worldIn, BoundingBox structurebb, int x, int y, int z) {
            if (spawnedT)
                return;
            int j = this.m_73392_(x, z);
            int k = this.m_73544_(y);
            int l = this.m_73525_(x, z);
            if (!structurebb.m_71051_(new BlockPos(j, k, l)))
                return;
            List<EntityTesseract> entities = worldIn.m_45976_(EntityTesseract.class, new AABB(j - 3, k - 3, l - 3, j + 3, k + 3, l + 3));
            for (EntityTesseract i : entities) {
                if (HEItems.TESSERACT.is(i.getItem())) {
                    return;
                }
            }
            EntityTesseract springJump = new EntityTesseract(worldIn.m_6018_(), j + 0.5D, k + 0.1D, l + 0.5D, HEItems.TESSERACT.stack());
            worldIn.m_7967_(springJump);
            spawnedT = true;
        }

        /**
         * Spawns villagers count times along a row: index l stands at local (x + l, y, z). It
         * starts from villagersSpawned and stops at the first position outside structurebb, so a
         * pass over another chunk resumes at the same index later. The counter is raised before
         * creating the entity, so a null result from the entity type still uses up that index.
         */
        protected void spawnVillagers(WorldGenLevel worldIn, BoundingBox structurebb, int x, int y, int z, int count) {
            if (villagersSpawned >= count)
                return;
            for (int l = this.villagersSpawned; l < count; ++l) {

                int i1 = this.m_73392_(x + l, z);
                int j1 = this.m_73544_(y);
                int k1 = this.m_73525_(x + l, z);
                BlockPos blockpos = new BlockPos(i1, j1, k1);
                if (!structurebb.m_71051_(blockpos))
                    break;

                this.villagersSpawned++;
                if (isZombieInfested) {
                    ZombieVillager zombie = EntityType.f_20530_.m_20615_(worldIn.m_6018_());
                    if (zombie != null) {
                        zombie.m_7678_((double) i1 + 0.5D, j1, (double) k1 + 0.5D, 0.0F, 0.0F);
                        // The entity is finished through m_6518_ with MobSpawnType.STRUCTURE and
                        // the local difficulty at its block before being added to the level.
                        zombie.m_6518_(worldIn, worldIn.m_6436_(blockpos), MobSpawnType.STRUCTURE, null, null);
                        zombie.m_21530_();
                        worldIn.m_47205_(zombie);
                    }
                } else {
                    Villager villager = EntityType.f_20492_.m_20615_(worldIn.m_6018_());
                    if (villager != null) {
                        villager.m_7678_((double) i1 + 0.5D, j1, (double) k1 + 0.5D, 0.0F, 0.0F);
                        villager.m_6518_(worldIn, worldIn.m_6436_(blockpos), MobSpawnType.STRUCTURE, null, null);
                        // The villager's current profession is turned into an id by professionId,
                        // passed through the piece's chooseProfession, and the result turned back
                        // by profession and set on its data; an id no case knows, such as -1,
                        // becomes VillagerProfession.f_35585_.
                        VillagerProfession v = profession(this.chooseProfession(l, professionId(villager.m_7141_().m_35571_())));
                        villager.m_34375_(villager.m_7141_().m_35565_(v));
                        worldIn.m_47205_(villager);
                    }
                }
            }
        }

        /**
         * Id to profession for 0 to 5; any other id gives VillagerProfession.f_35585_.
         */
        private static VillagerProfession profession(int id) {
            VillagerProfession profession;
            switch (id) {
                case 0: {
                    profession = VillagerProfession.f_35590_;
                    break;
                }
                case 1: {
                    profession = VillagerProfession.f_35594_;
                    break;
                }
                case 2: {
                    profession = VillagerProfession.f_35589_;
                    break;
                }
                case 3: {
                    profession = VillagerProfession.f_35586_;
                    break;
                }
                case 4: {
                    profession = VillagerProfession.f_35587_;
                    break;
                }
                case 5: {
                    profession = VillagerProfession.f_35596_;
                    break;
                }
                default: {
                    profession = VillagerProfession.f_35585_;
                    break;
                }
            }
            return profession;
        }

        /**
         * Inverse of profession for the six mapped values, except that f_35599_ and f_35598_ also
         * give 3, so they come back as f_35586_; any other profession gives -1.
         */
        private static int professionId(VillagerProfession profession) {
            if (profession == VillagerProfession.f_35590_) {
                return 0;
            }
            if (profession == VillagerProfession.f_35594_) {
                return 1;
            }
            if (profession == VillagerProfession.f_35589_) {
                return 2;
            }
            if (profession == VillagerProfession.f_35586_ || profession == VillagerProfession.f_35599_ || profession == VillagerProfession.f_35598_) {
                return 3;
            }
            if (profession == VillagerProfession.f_35587_) {
                return 4;
            }
            if (profession == VillagerProfession.f_35596_) {
                return 5;
            }
            return -1;
        }

        /**
         * Hook for subclasses: the default keeps the current id, while Church, House1 and House2
         * return a fixed id.
         */
        protected int chooseProfession(int villagersSpawnedIn, int currentVillagerProfession) {
            return currentVillagerProfession;
        }

        /**
         * Swaps block states for structureType 1, 2 or 3 and returns the input unchanged otherwise
         * or when no rule matches. Types 2 and 3 copy the RotatedPillarBlock axis or stair facing
         * from the input onto the replacement; type 1 copies the facing for stairs but replaces
         * logs with a default state. Only the m_73528_ override below applies this automatically;
         * pieces that want it for other placements call it themselves, as Field1, Path, Torch and
         * Well do.
         */
        protected BlockState getBiomeSpecificBlockState(BlockState blockstateIn) {
            if (this.structureType == 1) {
                if (blockstateIn.m_60713_(Blocks.f_49999_) || blockstateIn.m_60713_(Blocks.f_50003_)) {
                    return Blocks.f_50062_.m_49966_();
                }

                if (blockstateIn.m_60713_(Blocks.f_50652_)) {
                    return Blocks.f_50062_.m_49966_();
                }

                if (blockstateIn.m_60713_(Blocks.f_50705_))
                    return Blocks.f_50064_.m_49966_();
                else if (blockstateIn.m_60713_(Blocks.f_50086_) || blockstateIn.m_60713_(Blocks.f_50635_))
                    return Blocks.f_50263_.m_49966_().m_61124_(StairBlock.f_56841_, blockstateIn.m_61143_(StairBlock.f_56841_));

                else if (blockstateIn.m_60713_(Blocks.f_49994_))
                    return Blocks.f_50062_.m_49966_();
            } else if (this.structureType == 3) {
                if (blockstateIn.m_60713_(Blocks.f_49999_) || blockstateIn.m_60713_(Blocks.f_50003_)) {
                    return Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, blockstateIn.m_61143_(RotatedPillarBlock.f_55923_));
                }

                if (blockstateIn.m_60713_(Blocks.f_50705_))
                    return Blocks.f_50741_.m_49966_();
                else if (blockstateIn.m_60713_(Blocks.f_50086_))
                    return Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, blockstateIn.m_61143_(StairBlock.f_56841_));

                else if (blockstateIn.m_60713_(Blocks.f_50132_)) {
                    return Blocks.f_50479_.m_49966_();
                }
            } else if (this.structureType == 2) {
                if (blockstateIn.m_60713_(Blocks.f_49999_) || blockstateIn.m_60713_(Blocks.f_50003_)) {
                    return Blocks.f_50003_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, blockstateIn.m_61143_(RotatedPillarBlock.f_55923_));
                }

                if (blockstateIn.m_60713_(Blocks.f_50705_))
                    return Blocks.f_50744_.m_49966_();
                else if (blockstateIn.m_60713_(Blocks.f_50086_))
                    return Blocks.f_50372_.m_49966_().m_61124_(StairBlock.f_56841_, blockstateIn.m_61143_(StairBlock.f_56841_));

                else if (blockstateIn.m_60713_(Blocks.f_50652_))
                    return Blocks.f_50003_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);

                else if (blockstateIn.m_60713_(Blocks.f_50132_)) {
                    return Blocks.f_50482_.m_49966_();
                }
            }
            return blockstateIn;
        }

        /**
         * Door block by structureType: types 1 and the default share f_50154_, 3 gives f_50484_
         * and 2 gives f_50487_.
         */
        protected Block biomeDoor() {
            Block doorBlock;
            switch (this.structureType) {
                case 1: {
                    doorBlock = Blocks.f_50154_;
                    break;
                }
                case 3: {
                    doorBlock = Blocks.f_50484_;
                    break;
                }
                case 2: {
                    doorBlock = Blocks.f_50487_;
                    break;
                }
                default: {
                    doorBlock = Blocks.f_50154_;
                    break;
                }
            }
            return doorBlock;
        }

        /**
         * Places a biomeDoor door through generateDoor unless the village is zombie-infested, with
         * NORTH as the facing.
         */
        protected void createVillageDoor(WorldGenLevel level, BoundingBox box, RandomSource rand, int x, int y, int z, Direction direction) {
            if (!isZombieInfested)
                this.generateDoor(level, box, rand, x, y, z, Direction.NORTH, biomeDoor());
        }

        /**
         * Sets the lower half at y and a copy with f_52730_ set to UPPER at y + 1, both with
         * f_52726_ set to the given direction, so the two halves agree.
         */
        protected void generateDoor(WorldGenLevel level, BoundingBox box, RandomSource rand, int x, int y, int z, Direction direction, Block door) {
            BlockState blockstate = door.m_49966_().m_61124_(DoorBlock.f_52726_, direction);
            this.m_73434_(level, blockstate, x, y, z, box);
            this.m_73434_(level, blockstate.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), x, y + 1, z, box);
        }

        /**
         * No torch at all in a zombie-infested village. UP selects the standing f_50081_ block;
         * any other direction gives f_50082_ with that facing.
         */
        protected void placeTorch(WorldGenLevel level, Direction direction, int x, int y, int z, BoundingBox box) {
            if (isZombieInfested)
                return;
            BlockState torchOn = direction == Direction.UP ? Blocks.f_50081_.m_49966_() : Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, direction);
            this.m_73434_(level, torchOn, x, y, z, box);
        }

        /**
         * Every call through this override first passes the state through
         * getBiomeSpecificBlockState.
         */
        protected void m_73528_(WorldGenLevel worldIn, BlockState blockstateIn, int x, int y, int z, BoundingBox boundingboxIn) {
            super.m_73528_(worldIn, getBiomeSpecificBlockState(blockstateIn), x, y, z, boundingboxIn);
        }

        /**
         * From local (x, y, z), sets f_50016_ and moves up until m_46859_ reports the position or
         * m_151558_ - 1 is reached; a start outside the box does nothing.
         */
        protected void clearCurrentPositionBlocksUpwards(WorldGenLevel level, int x, int y, int z, BoundingBox box) {
            BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos(this.m_73392_(x, z), this.m_73544_(y), this.m_73525_(x, z));
            if (!box.m_71051_(mutablePos))
                return;
            while (!level.m_46859_(mutablePos) && mutablePos.m_123342_() < level.m_151558_() - 1) {

                level.m_7731_(mutablePos, Blocks.f_50016_.m_49966_(), 2);
                mutablePos.m_122173_(Direction.UP);
            }

        }

        /**
         * Sets the structure type on this piece only; pieces already built keep the value they
         * copied.
         */
        protected void setStructureType(int type) {
            this.structureType = type;
        }
    }

    /**
     * The village's first piece: a Well that also carries the layout state every helper reads and
     * changes.
     */
    public static class Start extends StructureNorseVillagePieces.Well {
        /**
         * Raises the road depth limit in generateAndAddRoadPiece to 3 + terrainType.
         */
        public int terrainType;
        /**
         * Type of the most recent building, used by generateComponent to avoid the same type twice
         * in a row.
         */
        public PieceWeight lastPlaced;
        /**
         * The table from getStructureVillageWeightedPieceList; generateComponent raises its counts
         * and removes exhausted entries, so it is used up during one layout.
         */
        public List<PieceWeight> structureVillageWeightedPieceList;
        /**
         * Every building and road added during layout is appended to the matching list.
         */
        public List<StructurePiece> pendingHouses = Lists.newArrayList();
        public List<StructurePiece> pendingRoads = Lists.newArrayList();

        /**
         * Calls the Well constructor that does not read the tag, then reads it here, so the shared
         * fields are read once.
         */
        public Start(CompoundTag nbt) {
            super(NorseVillagePieceTypes.START.get(), nbt);
            readStructureFromNBT(nbt);
        }

        /**
         * Builds the root: a Well at x, z with depth 0 and a random facing, but no start to copy
         * from.
         */
        public Start(int type, RandomSource rand, int x, int z, List<PieceWeight> pieceList, int terrainType) {
            super(NorseVillagePieceTypes.START.get(), null, 0, rand, x, z);
            structureVillageWeightedPieceList = pieceList;
            this.terrainType = terrainType;
            // The Start points at itself because Village could not copy from a start that did not
            // exist yet; pieces built from it copy structureType and the zombie flag from here.
            this.startPiece = this;
            this.structureType = type;
            this.setStructureType(this.structureType);
            // One village in 50 (nextInt(50) == 0) is zombie-infested, and each piece created
            // afterwards copies this flag.
            this.isZombieInfested = rand.m_188503_(50) == 0;
        }
    }

    /**
     * A small post with a fence column, a block on top and torches on its sides, used where no
     * building could be placed.
     */
    public static class Torch extends StructureNorseVillagePieces.Village {
        public Torch(CompoundTag nbt) {
            super(NorseVillagePieceTypes.TORCH.get(), nbt);
            readStructureFromNBT(nbt);
        }

        public Torch(StructureNorseVillagePieces.Start start, int i, RandomSource rand, BoundingBox space, Direction dir) {
            super(NorseVillagePieceTypes.TORCH.get(), start, i);
            m_73519_(dir);
            f_73383_ = space;
        }

        /**
         * A 3 x 4 x 2 box oriented at the slot; returned only when it intersects no piece. It has
         * no height check, unlike the building boxes.
         */
        public static BoundingBox findPieceBox(StructureNorseVillagePieces.Start start, List<StructurePiece> list, RandomSource rand, int x, int y, int z, Direction dir) {
            BoundingBox structureboundingbox = BoundingBox.m_71031_(x, y, z, 0, 0, 0, 3, 4, 2, dir);
            return Village.findIntersecting(list, structureboundingbox) != null ? null : structureboundingbox;
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            if (averageGroundLvl < 0) {
                averageGroundLvl = this.getAverageGroundLevel(worldIn, sbb);
                if (averageGroundLvl < 0)
                    return true;
                // Shifts the 4-high box so that its m_162400_ value becomes averageGroundLvl + 3,
                // putting local y 0 on the ground.
                this.f_73383_.m_162367_(0, averageGroundLvl - this.f_73383_.m_162400_() + 4 - 1, 0);
            }

            // The fence passes through getBiomeSpecificBlockState, so structureType 2 and 3
            // replace it and other types keep f_50132_.
            BlockState fence = getBiomeSpecificBlockState(Blocks.f_50132_.m_49966_());

            // The box first gets f_50016_ across 0..2 x 0..3 x 0..1, then the fence column at (1,
            // 0..2, 0) and a f_50041_ block at y 3.
            this.m_73441_(worldIn, sbb, 0, 0, 0, 2, 3, 1, Blocks.f_50016_.m_49966_(), Blocks.f_50016_.m_49966_(), false);
            this.m_73434_(worldIn, fence, 1, 0, 0, sbb);
            this.m_73434_(worldIn, fence, 1, 1, 0, sbb);
            this.m_73434_(worldIn, fence, 1, 2, 0, sbb);
            this.m_73434_(worldIn, Blocks.f_50041_.m_49966_(), 1, 3, 0, sbb);
            // Four wall torches around the top block at y 3, facing away from it; the SOUTH one is
            // at local z -1, outside the piece's own 2-deep box.
            this.placeTorch(worldIn, Direction.EAST, 2, 3, 0, sbb);
            this.placeTorch(worldIn, Direction.NORTH, 1, 3, 1, sbb);
            this.placeTorch(worldIn, Direction.WEST, 0, 3, 0, sbb);
            this.placeTorch(worldIn, Direction.SOUTH, 1, 3, -1, sbb);
            return true;
        }
    }

    /**
     * The well at the village centre: a 6 x 6 footprint with a shaft, four corner posts and a
     * roof, from whose sides the first roads start.
     */
    public static class Well extends StructureNorseVillagePieces.Village {
        /**
         * Rebuild path for a saved plain Well, reading its tag once.
         */
        public Well(CompoundTag tag) {
            super(NorseVillagePieceTypes.WELL.get(), tag);
            readStructureFromNBT(tag);
        }

        /**
         * Used by Start so that the subclass does the tag reading itself.
         */
        protected Well(StructurePieceType structurePieceType, CompoundTag tag) {
            super(structurePieceType, tag);
        }

        public Well(StructureNorseVillagePieces.Start start, int genDepth, RandomSource rand, int x, int z) {
            this(NorseVillagePieceTypes.WELL.get(), start, genDepth, rand, x, z);
        }

        /**
         * Gives the piece a random horizontal facing and a box x..x+5 by z..z+5 over y 64 to 78.
         */
        protected Well(StructurePieceType structurePieceType, StructureNorseVillagePieces.Start start, int genDepth, RandomSource rand, int x, int z) {
            super(structurePieceType, start, genDepth);
            this.m_73519_(Direction.Plane.HORIZONTAL.m_235690_(rand));
            this.f_73383_ = new BoundingBox(x, 64, z, x + 6 - 1, 78, z + 6 - 1);
        }

        /**
         * Starts one road on each side: west one block before the box, east one block past it,
         * north and south likewise, each one block in from the corner and at height m_162400_ - 4.
         * With the box at its constructed 64..78, roads start at y 74, above the height of 10 that
         * generateAndAddRoadPiece demands.
         */
        public void buildComponent(StructurePiece componentIn, List<StructurePiece> listIn, RandomSource rand) {
            StructureNorseVillagePieces.Start start = (StructureNorseVillagePieces.Start) componentIn;

            StructureNorseVillagePieces.generateAndAddRoadPiece(start, listIn, rand, this.f_73383_.m_162395_() - 1, this.f_73383_.m_162400_() - 4, this.f_73383_.m_162398_() + 1, Direction.WEST, this.m_73548_());
            StructureNorseVillagePieces.generateAndAddRoadPiece(start, listIn, rand, this.f_73383_.m_162399_() + 1, this.f_73383_.m_162400_() - 4, this.f_73383_.m_162398_() + 1, Direction.EAST, this.m_73548_());
            StructureNorseVillagePieces.generateAndAddRoadPiece(start, listIn, rand, this.f_73383_.m_162395_() + 1, this.f_73383_.m_162400_() - 4, this.f_73383_.m_162398_() - 1, Direction.NORTH, this.m_73548_());
            StructureNorseVillagePieces.generateAndAddRoadPiece(start, listIn, rand, this.f_73383_.m_162395_() + 1, this.f_73383_.m_162400_() - 4, this.f_73383_.m_162401_() + 1, Direction.SOUTH, this.m_73548_());
        }

        public boolean addComponentParts(WorldGenLevel worldIn, RandomSource rand, BoundingBox sbb) {
            if (this.averageGroundLvl < 0) {
                this.averageGroundLvl = this.getAverageGroundLevel(worldIn, sbb);
                if (this.averageGroundLvl < 0)
                    return true;
                // Here the shift makes the m_162400_ value equal averageGroundLvl + 3; with the
                // box 15 high that puts local y 11 on the average ground and local y 0 eleven
                // blocks below.
                this.f_73383_.m_162367_(0, averageGroundLvl - this.f_73383_.m_162400_() + 3, 0);
            }

            // Both states pass through getBiomeSpecificBlockState, so the well's material and
            // posts follow structureType.
            BlockState gravel = getBiomeSpecificBlockState(Blocks.f_50652_.m_49966_());

            BlockState fence = getBiomeSpecificBlockState(Blocks.f_50132_.m_49966_());

            // Shaft over x 1..4, z 1..4 from y 0 to 12, with gravel on the box edge and f_49990_
            // inside.
            this.m_73441_(worldIn, sbb, 1, 0, 1, 4, 12, 4, gravel, Blocks.f_49990_.m_49966_(), false);
            // Four f_50016_ blocks at the centre of y 12 open the top of the shaft.
            this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 2, 12, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 3, 12, 2, sbb);
            this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 2, 12, 3, sbb);
            this.m_73434_(worldIn, Blocks.f_50016_.m_49966_(), 3, 12, 3, sbb);
            // Fence posts two high at the four corners, y 13 and 14.
            this.m_73434_(worldIn, fence, 1, 13, 1, sbb);
            this.m_73434_(worldIn, fence, 1, 14, 1, sbb);
            this.m_73434_(worldIn, fence, 4, 13, 1, sbb);
            this.m_73434_(worldIn, fence, 4, 14, 1, sbb);
            this.m_73434_(worldIn, fence, 1, 13, 4, sbb);
            this.m_73434_(worldIn, fence, 1, 14, 4, sbb);
            this.m_73434_(worldIn, fence, 4, 13, 4, sbb);
            this.m_73434_(worldIn, fence, 4, 14, 4, sbb);
            // A gravel layer at y 15 on top of the posts.
            this.m_73441_(worldIn, sbb, 1, 15, 1, 4, 15, 4, gravel, gravel, false);

            // Border ring of the full 6 x 6 footprint: every cell with i or j at 0 or 5 gets
            // gravel at y 11, which the shift put at ground height, and the column above it is
            // cleared from y 12 up.
            for (int i = 0; i <= 5; ++i) {
                for (int j = 0; j <= 5; ++j) {
                    if (j == 0 || j == 5 || i == 0 || i == 5) {
                        this.m_73434_(worldIn, gravel, j, 11, i, sbb);
                        this.clearCurrentPositionBlocksUpwards(worldIn, j, 12, i, sbb);
                    }
                }
            }

            return true;
        }
    }

}
