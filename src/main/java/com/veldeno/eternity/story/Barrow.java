/*
 * Lays out and places a barrow in world coordinates, using a local frame fixed by an origin block
 * and a facing. site() scores rings of candidate spots around a village and returns a Barrow, and
 * loaded() checks that its ground is loaded. build() then writes, in order, the mound, the stone
 * shell, the passage, the hall with grave niches, the inner door, the domed ward, the outer door
 * with its path, and the rune stones; each later step overwrites earlier ones where they overlap.
 * The other methods convert between local and world positions and give callers the doors, seals,
 * graves and regions.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.block.BlockBarrowSeal;
import com.veldeno.eternity.block.BlockRuneStone;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.block.TileRuneStone;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry and construction of the barrow: a mound, a sloping passage, a hall
 * with graves along its walls, an inner door and the domed ward behind it.
 *
 * Everything here is local to the barrow's facing: +z is into the mound, +x
 * is to the builder's right.
 */
public final class Barrow {

    /**
     * Local z of the inner door.
     */
    public static final int INNER = 27;
    /**
     * Local y of the chamber floor.
     */
    public static final int FLOOR = -9;
    /**
     * Local z of the ward's centre.
     */
    public static final int WARD = 32;
    /**
     * Local z of the graves along the hall, two graves (left and right) per entry.
     */
    public static final int[] GRAVE_Z = {24, 20, 16, 12};
    /**
     * Rune stone that keeps each grave, or -1 for none.
     */
    private static final int[] KEEPER_OF = {0, 1, 2, -1, -1, -1, -1, -1};

    /**
     * Ground-level anchor block: local (0,0,0) maps here, and vec() and local() measure from its
     * centre, not its corner.
     */
    public final BlockPos origin;
    /** The builder's front, into the mound. */
    public final Direction in;
    /** The builder's right (+x goes this way). */
    public final Direction right;

    /**
     * facing is a horizontal direction index, the same kind site() gets from m_122416_ on a
     * Direction; right is derived from in, so the two axes always stay tied together.
     */
    public Barrow(BlockPos origin, int facing) {
        this.origin = origin;
        this.in = Direction.m_122407_(facing);
        this.right = in.m_122427_();
    }

    /**
     * Maps local block coordinates to world ones by stepping x along right and z along in, with y
     * added unchanged. Example: if in steps +z in world and right steps -x, then at(2, -9, 5) is
     * the origin offset by (-2, -9, 5).
     */
    public BlockPos at(int x, int y, int z) {
        return origin.m_7918_(
                right.m_122429_() * x + in.m_122429_() * z,
                y,
                right.m_122431_() * x + in.m_122431_() * z);
    }

    /**
     * Same mapping as at(), but in doubles and measured from the origin block's horizontal centre,
     * so vec(0, y, z) lies on the barrow's axis.
     */
    public Vec3 vec(double x, double y, double z) {
        return new Vec3(
                origin.m_123341_() + 0.5 + right.m_122429_() * x + in.m_122429_() * z,
                origin.m_123342_() + y,
                origin.m_123343_() + 0.5 + right.m_122431_() * x + in.m_122431_() * z);
    }

    /** world position -> local {x from axis, y above origin, z into barrow}. */
    public double[] local(double wx, double wy, double wz) {
        // Inverse of vec(): the offset from the origin's centre is projected onto right and onto
        // in. This undoes vec() because the two steps are unit horizontals at right angles; e.g. a
        // point from vec(3, 1, 5) comes back as {3, 1, 5}.
        double ux = wx - (origin.m_123341_() + 0.5);
        double uz = wz - (origin.m_123343_() + 0.5);
        double x = ux * right.m_122429_() + uz * right.m_122431_();
        double z = ux * in.m_122429_() + uz * in.m_122431_();
        return new double[]{x, wy - origin.m_123342_(), z};
    }

    /** Yaw that looks into the mound. */
    public float yawIn() {
        return in.m_122435_();
    }

    public boolean inside(double wx, double wy, double wz) {
        double[] l = local(wx, wy, wz);
        // Box around the passage, hall and ward: z from just past the door plane (0.6) to 6 past
        // the ward centre (38), |x| under 7, and y between FLOOR-2 (-11) and 4. A point in the
        // door plane itself is not inside.
        return l[2] > 0.6 && l[2] < WARD + 6 && Math.abs(l[0]) < 7 && l[1] < 4 && l[1] > FLOOR - 2;
    }

    public boolean inWard(double wx, double wy, double wz) {
        double[] l = local(wx, wy, wz);
        // Same far and low bounds as inside(), but it starts just past the inner door (z > 27.6),
        // is narrower (|x| < 6) and covers only points below the origin's level.
        return l[2] > INNER + 0.6 && l[2] < WARD + 6 && Math.abs(l[0]) < 6 && l[1] < 0 && l[1] > FLOOR - 2;
    }

    public Vec3 doorMiddle() {
        // Centre of the 3x3 outer seal, whose blocks span y 0 to 2 at z 0.
        return vec(0, 1.5, 0);
    }

    public Vec3 innerMiddle() {
        // Centre of the inner seal: its blocks span y -8 to -6, so they reach up to -5 and their
        // middle is -6.5.
        return vec(0, FLOOR + 2.5, INNER);
    }

    public Vec3 cube() {
        // Point on the ward's axis 2.4 above the chamber floor, over the altar block.
        return vec(0, FLOOR + 2.4, WARD);
    }

    public BlockPos altar() {
        // The literal 32 equals WARD, so the altar sits at the ward's centre, one block above the
        // floor.
        return at(0, FLOOR + 1, 32);
    }

    /** A spot just outside the door. */
    public Vec3 step() {
        // On the axis, 2.5 blocks outward from the door plane, at origin height.
        return vec(0, 0, -2.5);
    }

    /** Position of grave i, just off the axis. */
    public Vec3 grave(int i) {
        // Graves come in pairs: i/2 picks the row, wrapped by modulo, even i goes left (-x) and
        // odd i goes right. Example: i = 5 gives GRAVE_Z[2] = 16 on the right, so vec(4.5, -7.95,
        // 16), inside the niche cut at x 4 to 5.
        int z = GRAVE_Z[(i / 2) % GRAVE_Z.length];
        int side = (i % 2 == 0) ? -1 : 1;
        return vec(side * 4.5, FLOOR + 1.05, z);
    }

    /** Which rune stone keeps a grave, or -1. */
    public static int keeperOf(int grave) {
        // Graves 0 to 2 have keepers 0 to 2; graves 3 to 7 and any out-of-range index give -1.
        return (grave >= 0 && grave < KEEPER_OF.length) ? KEEPER_OF[grave] : -1;
    }

    public static int graves() {
        // The grave count comes from the keeper table's length, 8, which matches two sides times
        // four GRAVE_Z rows.
        return KEEPER_OF.length;
    }

    /** Where the keeper stone of a grave stands in the hall. */
    public BlockPos keeperStone(int grave) {
        // Unlike grave(), this does not wrap the row index, so grave must be below 8. Example:
        // grave 3 gives z 20 on the right side, so at(3, -8, 19): just inside the hall wall at x 4
        // and one row toward the door.
        int z = GRAVE_Z[grave / 2];
        int side = (grave % 2 == 0) ? -1 : 1;
        return at(side * 3, FLOOR + 1, z - 1);
    }

    // ---- the village ------------------------------------------------------

    /**
     * Spots of the stones in front of the barrow, as local {x, z}.
     */
    public BlockPos village(int i) {
        // Six spots on the +x side of the path, 6 to 9 blocks out from the door; index i pairs
        // with VILLAGE_STONES[i]. y is 0 here, and graveyard() finds the actual ground.
        int[][] spots = {
                {5, -6},
                {7, -6},
                {6, -9},
                {8, -9},
                {4, -9},
                {9, -6},
        };
        return at(spots[i][0], 0, spots[i][1]);
    }

    /**
     * Rune stone numbers for village(0) to village(5), in order; 8 appears twice. graveyard() adds
     * extra blocks beside stones 5 and 7.
     */
    public static final int[] VILLAGE_STONES = {5, 6, 7, 3, 8, 8};

    /**
     * Picks a site for the barrow on rings around the village, preferring
     * even, unbuilt ground close by. Falls back to a spot east of the village
     * if no ring has any usable ground.
     */
    public static Barrow site(Level world, BlockPos village) {
        Barrow best = null;
        double bestScore = Double.MAX_VALUE;
        // Seven rings, from 56 to 104 blocks out, each sampled at 16 angles 22.5 degrees apart.
        for (int r = 56; r <= 104; r += 8) {
            for (int a = 0; a < 16; a++) {
                double ang = a * Math.PI / 8.0;
                int x = village.m_123341_() + (int) Math.round(Math.cos(ang) * r);
                int z = village.m_123343_() + (int) Math.round(Math.sin(ang) * r);
                // in is built from the outward ray (cos, sin), so the mound extends away from the
                // village and the door faces back toward it.
                Direction in = Direction.m_122372_((float) Math.cos(ang), 0f, (float) Math.sin(ang));
                if (in.m_122434_() == Direction.Axis.Y) {
                    continue;
                }
                BlockPos ground = surface(world, x, z);
                Barrow b = new Barrow(ground, in.m_122416_());
                double score = b.unevenness(world);
                if (score < 0) {
                    continue; // water or buildings
                }
                score += r * 0.02; // and keep the walk short
                if (score < bestScore) {
                    bestScore = score;
                    best = b;
                }
            }
            // stop at the first ring with good enough ground
            if (best != null && bestScore < 2.0) {
                // best carries over from inner rings, so an outer spot wins only if its score,
                // with its larger radius penalty, is lower. Example: the first ring's penalty is
                // 1.12, so the search stops there if some spot averages below 0.88.
                break;
            }
        }
        if (best == null) {
            // nothing suitable: build east of the village anyway
            BlockPos ground = surface(world, village.m_123341_() + 48, village.m_123343_());
            best = new Barrow(ground, Direction.EAST.m_122416_());
        }
        return best;
    }

    /** negative: not here */
    private double unevenness(Level world) {
        // Samples every second block from x -12 to 12 and z -14 to 26, 273 points, so n is never
        // zero. Each point adds its surface's height difference from the origin, plus 1.5 if
        // anything overhangs it, and the result is the average. A built block under the surface,
        // or liquid at or under it, rejects the site with -1.
        double sum = 0;
        int n = 0;
        for (int z = -14; z <= 26; z += 2) {
            for (int x = -12; x <= 12; x += 2) {
                BlockPos p = at(x, 0, z);
                BlockPos top = surface(world, p.m_123341_(), p.m_123343_());
                BlockState s = world.m_8055_(top.m_7495_());
                // never build onto built-up ground or water
                if (built(s) || LegacyMaterial.of(s).isLiquid()
                        || LegacyMaterial.of(world.m_8055_(top)).isLiquid()) {
                    return -1;
                }
                sum += Math.abs(top.m_123342_() - origin.m_123342_());
                if (world.m_5452_(Heightmap.Types.MOTION_BLOCKING, p).m_123342_() > top.m_123342_() + 1) {
                    sum += 1.5; // something overhangs the ground here
                }
                n++;
            }
        }
        return sum / n;
    }

    private static boolean built(BlockState s) {
        // A fixed set of block types counted as built by someone; a site with any of these under
        // its surface is rejected.
        Block b = s.m_60734_();
        return b == Blocks.f_50705_
                || b == Blocks.f_50652_
                || b == Blocks.f_50222_
                || b == Blocks.f_49994_
                || b == Blocks.f_50093_
                || b == Blocks.f_50132_
                || b == Blocks.f_50479_
                || b == Blocks.f_50483_
                || b == Blocks.f_50185_
                || b == Blocks.f_50041_
                || b == Blocks.f_50081_
                || b == Blocks.f_50398_
                || b == Blocks.f_50405_
                || b == Blocks.f_152481_
                || b == Blocks.f_50086_
                || b == Blocks.f_50269_
                || b == Blocks.f_50635_;
    }

    public static BlockPos surface(Level world, int x, int z) {
        // Starts at the motion-blocking heightmap top and walks down until the block beneath
        // blocks movement and is not leaves, wood, plants or vine. It returns the position above
        // that ground, or stops once y reaches 1.
        BlockPos p = world.m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
        // step down through canopies and plants (solid to the heightmap)
        // until standing on real ground
        while (p.m_123342_() > 1) {
            BlockState below = world.m_8055_(p.m_7495_());
            LegacyMaterial m = LegacyMaterial.of(below);
            if (m.blocksMovement() && m != LegacyMaterial.LEAVES
                    && m != LegacyMaterial.WOOD
                    && m != LegacyMaterial.PLANTS
                    && m != LegacyMaterial.VINE) {
                break;
            }
            p = p.m_7495_();
        }
        return p;
    }

    /** The chunks this barrow covers are loaded. */
    public boolean loaded(Level world) {
        // Checks 28 columns: x -12, -4, 4 and 12 across z -12 to 36 in steps of 8, which is half a
        // chunk's width.
        for (int z = -12; z <= 40; z += 8) {
            for (int x = -12; x <= 12; x += 8) {
                if (!world.m_46749_(at(x, 0, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- construction -----------------------------------------------------

    public void build(Level world, Random rand) {
        // Order matters. envelope fills the earth around the chambers with stone before passage,
        // hall and ward carve into it. innerDoor replaces the hall's solid back wall at z 27, ward
        // opens the row behind it, and outerDoor caps the passage's first slice. graveyard goes
        // last, on ground outside the mound.
        mound(world, rand);
        envelope(world, rand);
        passage(world, rand);
        hall(world, rand);
        innerDoor(world, rand);
        ward(world, rand);
        outerDoor(world, rand);
        graveyard(world, rand);
    }

    /** The earth mound raised over the passage and hall. */
    private void mound(Level world, Random rand) {
        for (int z = -3; z <= 22; z++) {
            for (int x = -12; x <= 12; x++) {
                // Ellipse centred at z 9.5, with half-widths 12 along z and 11.5 along x; r is 0
                // at the centre and 1 at the rim.
                double dz = (z - 9.5) / 12.0;
                double dx = x / 11.5;
                double r = dz * dz + dx * dx;
                if (r >= 1.0 || z <= 0 && Math.abs(x) <= 2) {
                    continue; // the facade keeps its shape around the door
                }
                // The main term falls from 7.5 at the centre to 0 at the rim, and 0.4 times
                // Mth.m_14031_ of a mix of x and z roughens it. Example: at x 0, z 10, r is about
                // 0.002, so the main term is about 7.49.
                int height = (int) Math.round(7.5 * (1.0 - r) + Mth.m_14031_(x * 1.3f + z * 0.7f) * 0.4);
                BlockPos col = at(x, 0, z);
                BlockPos top = surface(world, col.m_123341_(), col.m_123343_());
                int peak = origin.m_123342_() + height;
                // Rewrites each column from the lower of the ground and one below origin up to the
                // higher of the peak and two above the ground, so ground standing above the peak
                // is cut down to it. Below peak-3 goes one block, the three under the peak
                // another, the peak a third, and one column in five gets a fourth block on top.
                for (int y = Math.min(top.m_123342_(), origin.m_123342_() - 1); y <= Math.max(peak, top.m_123342_() + 2); y++) {
                    BlockPos p = new BlockPos(col.m_123341_(), y, col.m_123343_());
                    if (y < peak) {
                        world.m_7731_(p, y < peak - 3 ? Blocks.f_50069_.m_49966_()
                                : Blocks.f_50493_.m_49966_(), 2);
                    } else if (y == peak) {
                        world.m_7731_(p, Blocks.f_50440_.m_49966_(), 2);
                    } else if (y == peak + 1 && rand.nextInt(5) == 0) {
                        world.m_7731_(p, Blocks.f_50034_.m_49966_(), 2);
                    } else {
                        world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
                // and take down whatever we have raised into: trunks and boughs
                for (int y = Math.max(peak, top.m_123342_() + 2) + 1; y <= peak + 16; y++) {
                    BlockPos p = new BlockPos(col.m_123341_(), y, col.m_123343_());
                    LegacyMaterial m = LegacyMaterial.of(world.m_8055_(p));
                    if (m == LegacyMaterial.WOOD
                            || m == LegacyMaterial.LEAVES
                            || m == LegacyMaterial.PLANTS
                            || m == LegacyMaterial.VINE) {
                        world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /** Rough stone in place of air, water and soil around the chambers. */
    private void envelope(Level world, Random rand) {
        // Box from z 0 to 38, x -7 to 7 and y -10 to -1, reaching one past the ward's widest wall
        // and one below the floor. Only air, liquid, grass or ground materials and two listed
        // blocks are replaced; other solids stay.
        for (int z = 0; z <= WARD + 6; z++) {
            for (int x = -7; x <= 7; x++) {
                for (int y = FLOOR - 1; y <= -1; y++) {
                    BlockPos p = at(x, y, z);
                    BlockState s = world.m_8055_(p);
                    if (s.m_60795_() || LegacyMaterial.of(s).isLiquid()
                            || s.m_60734_() == Blocks.f_49992_ || s.m_60734_() == Blocks.f_49994_
                            || LegacyMaterial.of(s) == LegacyMaterial.GRASS
                            || LegacyMaterial.of(s) == LegacyMaterial.GROUND) {
                        world.m_7731_(p, rough(rand), 2);
                    }
                }
            }
        }
    }

    /** The stone passage from the door down to the hall, with two torches. */
    private void passage(Level world, Random rand) {
        // slope down to the hall floor
        for (int z = 1; z <= INNER - 17; z++) {
            // The floor steps down one block per z, from -1 at z 1 to -9 at z 9, and stays at
            // FLOOR at z 10, where the hall begins.
            int floor = z <= 1 ? -1 : Math.max(FLOOR, -z);
            for (int x = -2; x <= 2; x++) {
                for (int y = floor; y <= floor + 5; y++) {
                    BlockPos p = at(x, y, z);
                    // A tube 5 wide and 6 tall, whose air is |x| <= 1 and the four rows above its
                    // floor.
                    boolean wall = Math.abs(x) == 2 || y == floor || y == floor + 5;
                    if (wall) {
                        world.m_7731_(p, y == floor ? floor(rand)
                                : y == floor + 5 ? ceiling(rand, z) : wall(rand), 2);
                    } else {
                        world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        // At z 2 the floor is -2, so y -1 is the first open row. The torch at x -1 faces right and
        // the one at x 1 faces left, so both face the axis.
        torch(world, at(-1, -1, 2), right);
        torch(world, at(1, -1, 2), right.m_122424_());
    }

    /** A wall torch facing the given way. */
    private void torch(Level world, BlockPos at, Direction facing) {
        world.m_7731_(at, Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, facing), 2);
    }

    private void hall(Level world, Random rand) {
        // The hall runs from z 10 to 27. It shares z 10 with the passage's last slice and widens
        // it to air at |x| <= 3, y -8 to -4; z 27 is built solid and later becomes the inner door.
        for (int z = INNER - 17; z <= INNER; z++) {
            for (int x = -4; x <= 4; x++) {
                for (int y = FLOOR; y <= FLOOR + 6; y++) {
                    BlockPos p = at(x, y, z);
                    boolean wall = Math.abs(x) == 4 || y == FLOOR || y == FLOOR + 6 || z == INNER;
                    if (wall) {
                        BlockState s = y == FLOOR ? floor(rand)
                                : y == FLOOR + 6 ? ceiling(rand, z) : wall(rand);
                        world.m_7731_(p, s, 2);
                    } else {
                        world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            // Beams at z 10, 14, 18, 22 and 26, one row under the ceiling, spanning the open width
            // from x -3 to 3.
            if (z % 4 == 2) {
                for (int x = -3; x <= 3; x++) {
                    world.m_7731_(at(x, FLOOR + 5, z), beam(), 2);
                }
            }
        }
        for (int i = 0; i < graves(); i++) {
            int z = GRAVE_Z[i / 2];
            int side = (i % 2 == 0) ? -1 : 1;
            // grave niches in the side walls
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = 4; dx <= 5; dx++) {
                    for (int y = FLOOR + 1; y <= FLOOR + 2; y++) {
                        world.m_7731_(at(side * dx, y, z + dz), Blocks.f_50016_.m_49966_(), 2);
                    }
                    world.m_7731_(at(side * dx, FLOOR, z + dz), Blocks.f_50652_.m_49966_(), 2);
                    world.m_7731_(at(side * dx, FLOOR + 3, z + dz),
                            Blocks.f_50411_.m_49966_()
                                    .m_61124_(SlabBlock.f_56353_, SlabType.TOP), 2);
                }
                world.m_7731_(at(side * 6, FLOOR + 1, z + dz), wall(rand), 2);
                world.m_7731_(at(side * 6, FLOOR + 2, z + dz), wall(rand), 2);
            }
            // the keeper stone in front of the grave
            int keeper = keeperOf(i);
            if (keeper >= 0) {
                // The stone at x -3 or 3 faces the axis: toward right on the left side, and the
                // opposite way on the right side.
                stone(world, keeperStone(i), side < 0 ? right : right.m_122424_(), keeper, false);
            }
        }
    }

    /** Frame and seal of the inner door at the hall's end. */
    private void innerDoor(Level world, Random rand) {
        // Frame at |x| 2 and along the top row, y -5; the remaining 3x3 at x -1 to 1, y -8 to -6
        // is the unlit seal, the same nine blocks innerSeal() lists.
        for (int x = -2; x <= 2; x++) {
            for (int y = FLOOR + 1; y <= FLOOR + 4; y++) {
                boolean frame = Math.abs(x) == 2 || y == FLOOR + 4;
                world.m_7731_(at(x, y, INNER), frame ? Blocks.f_50225_.m_49966_()
                        : seal(false), 2);
            }
        }
    }

    private void ward(Level world, Random rand) {
        // domed chamber: air inside, walls at its rim
        for (int z = INNER + 1; z <= WARD + 6; z++) {
            for (int x = -6; x <= 6; x++) {
                // Horizontal distance from the ward's centre column.
                double r = Math.sqrt(x * x + (z - WARD) * (z - WARD));
                for (int y = FLOOR; y <= FLOOR + 7; y++) {
                    BlockPos p = at(x, y, z);
                    // Dome ceiling: 5.5 above FLOOR+1 at the centre, falling to FLOOR+1 at r 5.3.
                    // Example: r 0 gives -2.5, so air at y -8 to -3; r 4 gives about -4.4, so air
                    // at y -8 to -5.
                    double dome = FLOOR + 1 + 5.5 * Math.sqrt(Math.max(0, 1 - (r / 5.3) * (r / 5.3)));
                    boolean open = r < 5.0 && y > FLOOR && y < dome;
                    if (open) {
                        world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    } else if (r < 6.2 || (z == INNER + 1 && Math.abs(x) <= 1)) {
                        world.m_7731_(p, y == FLOOR ? Blocks.f_50222_.m_49966_()
                                : wall(rand), 2);
                    }
                }
            }
        }
        // opening from the inner door into the ward
        for (int x = -1; x <= 1; x++) {
            for (int y = FLOOR + 1; y <= FLOOR + 3; y++) {
                world.m_7731_(at(x, y, INNER + 1), Blocks.f_50016_.m_49966_(), 2);
            }
        }
        world.m_7731_(altar(), Blocks.f_50225_.m_49966_(), 2);
        // eight stands in a ring around the altar
        for (int i = 0; i < 8; i++) {
            // Angles are offset by 22.5 degrees from the axes. Example: i 0 gives round(2.96) = 3
            // and 32 + round(1.22) = 33, so a stand at (3, -8, 33).
            double a = i * Math.PI / 4 + Math.PI / 8;
            int x = (int) Math.round(Math.cos(a) * 3.2);
            int z = WARD + (int) Math.round(Math.sin(a) * 3.2);
            world.m_7731_(at(x, FLOOR + 1, z), Blocks.f_50275_.m_49966_(), 2);
        }
    }

    private void outerDoor(Level world, Random rand) {
        // frame and seal at the barrow's mouth
        for (int x = -2; x <= 2; x++) {
            for (int y = -1; y <= 4; y++) {
                // Frame: the |x| 2 columns, row -1 under the opening, and rows 3 and 4 above it,
                // with a different block in row 3's middle three. The 3x3 at |x| <= 1, y 0 to 2 is
                // the unlit seal that outerSeal() lists.
                boolean frame = Math.abs(x) == 2 || y >= 3 || y == -1;
                if (frame) {
                    world.m_7731_(at(x, y, 0), y == 3 && Math.abs(x) < 2
                            ? Blocks.f_50225_.m_49966_() : Blocks.f_50222_.m_49966_(), 2);
                } else {
                    world.m_7731_(at(x, y, 0), seal(false), 2);
                }
            }
            // Also overwrites y 4 at z 1, the ceiling of the passage's first slice.
            world.m_7731_(at(x, 4, 1), Blocks.f_50222_.m_49966_(), 2);
        }
        // a path up to the door, cleared of plants
        for (int z = -9; z <= -1; z++) {
            for (int x = -1; x <= 1; x++) {
                BlockPos col = at(x, 0, z);
                BlockPos top = surface(world, col.m_123341_(), col.m_123343_());
                // The path is three wide, from z -9 to -1, and replaces the ground under each
                // surface position. (x + z) % 3 == 0 picks every third diagonal; Java's remainder
                // keeps negatives negative, so x 1, z -4 gives 0 while x 0, z -4 gives -1.
                world.m_7731_(top.m_7495_(), (x + z) % 3 == 0
                        ? Blocks.f_49994_.m_49966_() : Blocks.f_50546_.m_49966_(), 2);
                for (int y = 0; y < 3; y++) {
                    // Removes up to three blocks above the path, only those that are not air and
                    // are replaceable.
                    if (!world.m_46859_(top.m_6630_(y))
                            && LegacyMaterial.of(world.m_8055_(top.m_6630_(y)))
                            .isReplaceable()) {
                        world.m_7471_(top.m_6630_(y), false);
                    }
                }
            }
        }
    }

    /**
     * The rune stones in front of the barrow.
     */
    private void graveyard(Level world, Random rand) {
        // Stones face opposite to right, toward -x, which is the path's side because every spot
        // has positive x. Stones.fresh(stone) decides the FRESH flag.
        for (int i = 0; i < VILLAGE_STONES.length; i++) {
            BlockPos spot = village(i);
            BlockPos top = surface(world, spot.m_123341_(), spot.m_123343_());
            int stone = VILLAGE_STONES[i];
            stone(world, top, right.m_122424_(), stone, Stones.fresh(stone));
            if (stone == 7) {
                // For stone 7, the ground one step toward the path is replaced; for stone 5, a
                // block is placed on that step itself.
                BlockPos before = top.m_121945_(right.m_122424_());
                world.m_7731_(before.m_7495_(), Blocks.f_50546_.m_49966_(), 2);
            }
            if (stone == 5) {
                BlockPos before = top.m_121945_(right.m_122424_());
                world.m_7731_(before, Blocks.f_50113_.m_49966_(), 2);
            }
        }
    }

    /** Places a rune stone facing the given way and sets its number. */
    public static void stone(Level world, BlockPos at, Direction facing, int stone, boolean fresh) {
        // Sets the block state with facing and FRESH first. Then, if the block entity there is a
        // TileRuneStone, it stores the number and calls m_6596_; for any other entity the number
        // is not stored.
        world.m_7731_(at, EternityBlocks.RUNE_STONE.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)
                .m_61124_(BlockRuneStone.FRESH, fresh), 2);
        BlockEntity te = world.m_7702_(at);
        if (te instanceof TileRuneStone r) {
            r.stone = stone;
            r.m_6596_();
        }
    }

    /**
     * Seal block state with its LIT flag; build() places only unlit seals.
     */
    public static BlockState seal(boolean lit) {
        return EternityBlocks.BARROW_SEAL.get().m_49966_()
                .m_61124_(BlockBarrowSeal.LIT, lit);
    }

    /** The 3x3 seal blocks of the outer door, top row first. */
    public BlockPos[] outerSeal() {
        // Row by row with y descending: indices 0 to 2 are y 2, 3 to 5 are y 1 and 6 to 8 are y 0,
        // each row running from x -1 to 1.
        BlockPos[] s = new BlockPos[9];
        int i = 0;
        for (int y = 2; y >= 0; y--) {
            for (int x = -1; x <= 1; x++) {
                s[i++] = at(x, y, 0);
            }
        }
        return s;
    }

    /** The 3x3 seal blocks of the inner door, bottom row first. */
    public BlockPos[] innerSeal() {
        // Rows ascend instead: indices 0 to 2 are y -8, 3 to 5 are y -7 and 6 to 8 are y -6.
        BlockPos[] s = new BlockPos[9];
        int i = 0;
        for (int y = FLOOR + 1; y <= FLOOR + 3; y++) {
            for (int x = -1; x <= 1; x++) {
                s[i++] = at(x, y, INNER);
            }
        }
        return s;
    }

    public boolean isOuterSeal(BlockPos p) {
        // Uses the block's centre so its local x and z come out as whole numbers. z within 0.6 of
        // 0, |x| < 1.6 and y 0 to 2 select exactly the nine blocks of outerSeal().
        double[] l = local(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        return Math.abs(l[2]) < 0.6 && Math.abs(l[0]) < 1.6 && l[1] >= 0 && l[1] < 3;
    }

    public boolean isInnerSeal(BlockPos p) {
        // Same test at z 27 for y -8 to -6, matching the nine blocks of innerSeal().
        double[] l = local(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        return Math.abs(l[2] - INNER) < 0.6 && Math.abs(l[0]) < 1.6
                && l[1] > FLOOR && l[1] < FLOOR + 4;
    }

    // ---- bricks -----------------------------------------------------------

    private static BlockState wall(Random rand) {
        // Out of ten draws: 4, 2, 2, 1 and 1 for the five blocks, in order.
        int r = rand.nextInt(10);
        if (r < 4) {
            return Blocks.f_50222_.m_49966_();
        }
        if (r < 6) {
            return Blocks.f_50223_.m_49966_();
        }
        if (r < 8) {
            return Blocks.f_50224_.m_49966_();
        }
        if (r < 9) {
            return Blocks.f_50079_.m_49966_();
        }
        return Blocks.f_50652_.m_49966_();
    }

    private static BlockState rough(Random rand) {
        // One in four gives the first block, otherwise the second.
        return rand.nextInt(4) == 0 ? Blocks.f_50652_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static BlockState floor(Random rand) {
        // Weights of 3, 2 and 1 in six for the three blocks.
        int r = rand.nextInt(6);
        return r < 3 ? Blocks.f_50222_.m_49966_()
                : r < 5 ? Blocks.f_50546_.m_49966_() : Blocks.f_50224_.m_49966_();
    }

    private static BlockState ceiling(Random rand, int z) {
        return rand.nextInt(3) == 0 ? Blocks.f_50652_.m_49966_()
                : Blocks.f_50222_.m_49966_();
    }

    private BlockState beam() {
        // Beams lie along right's axis, across the hall; right is horizontal, so X or Z covers
        // every case.
        Direction.Axis axis = right.m_122434_() == Direction.Axis.X ? Direction.Axis.X : Direction.Axis.Z;
        return Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
    }
}
