/*
 * Lays out a round garden around a centre block and later changes it. build clears and turfs a
 * lawn whose border wobbles with a seed, then adds a pond, log-framed crop beds, flower rows, tall
 * plants, a bench, two paths, trees and scattered flowers. Features placed through at are given as
 * right/forward offsets, so they turn with facing; the lawn, hedge, inside, distance, loaded and
 * around work on plain x/z offsets from middle. One Random seeded once drives all of build, so the
 * same seed over the same terrain gives the same garden, and later steps only act on the lawn top
 * block laid by the first step, so step order matters. raiseHedge and lowerHedge put up and take
 * down a thorn ring just past the lawn, and ruin spoils plants near a point.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.block.BlockStrangeBloom;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.world.gen.LegacyMaterial;
import com.veldeno.eternity.world.gen.Trees;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Geometria ogrodu wokół ołtarza: budowa, żywopłot na obrzeżu i niszczenie roślin. */
final class GardenPlot {

    /** Promień ogrodu. */
    static final int RADIUS = 18;

    /** Odległość żywopłotu od środka i jego wysokość w blokach. */
    static final int HEDGE = RADIUS + 1;
    static final int HEDGE_HEIGHT = 5;

    /** Środek ogrodu. */
    final BlockPos middle;

    /** Kierunek, względem którego układany jest ogród. */
    final Direction facing;

    GardenPlot(BlockPos middle, Direction facing) {
        this.middle = middle;
        this.facing = facing;
    }

    /** {@code forward} wzdłuż {@code facing}, {@code right} w prawo od niego, {@code height} w górę od środka. */
    BlockPos at(int right, int height, int forward) {
        // Each result axis is forward times facing's step on that axis plus right times the side
        // direction's step, and height goes straight onto y; this lets the pond, beds, bench,
        // paths and trees keep their layout for any facing.
        Direction side = facing.m_122427_();
        int dant = facing.m_122429_() * forward + side.m_122429_() * right;
        int dyn = facing.m_122431_() * forward + side.m_122431_() * right;
        return middle.m_7918_(dant, height, dyn);
    }

    /** Promień obrzeża dla danego kąta: dwie fale z fazami z ziarna dają nieregularny kształt. */
    static double edge(double angle, long seed) {
        // A fresh Random from the same seed yields the same two phases on every call, so the
        // border shape is fixed per seed even though build calls this once per column. The result
        // stays between 17.5 - 1.9 = 15.6 and 17.5 + 1.9 = 19.4.
        java.util.Random shape = new java.util.Random(seed);
        double phaseA = shape.nextDouble() * 6.28;
        double phaseB = shape.nextDouble() * 6.28;
        return RADIUS - 0.5 + Math.sin(angle * 3 + phaseA) * 1.2 + Math.sin(angle * 7 + phaseB) * 0.7;
    }

    /**
     * Takes world coordinates and measures from the centre of the middle block, hence the extra
     * 0.5; the limit is 18.5 squared, so x = middle.x + 18 on the same z gives dx = 17.5 and
     * counts as inside.
     */
    boolean inside(double x, double z) {
        double dx = x - middle.m_123341_() - 0.5;
        double dz = z - middle.m_123343_() - 0.5;
        return dx * dx + dz * dz < (RADIUS + 0.5) * (RADIUS + 0.5);
    }

    /** Odległość od środka w poziomie. */
    double distance(double x, double z) {
        // Uses the same centring as inside, so inside is true exactly when this distance is below
        // 18.5.
        double dx = x - middle.m_123341_() - 0.5;
        double dz = z - middle.m_123343_() - 0.5;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Czy cały obszar ogrodu jest wczytany (sprawdzane co 8 bloków). */
    boolean loaded(net.minecraft.world.level.Level world) {
        // Samples a 6 by 6 grid of columns at offsets -21, -13, -5, 3, 11 and 19 on each axis,
        // across the square build covers, and stops at the first column that is not loaded.
        for (int x = -RADIUS - 3; x <= RADIUS + 3; x += 8) {
            for (int z = -RADIUS - 3; z <= RADIUS + 3; z += 8) {
                if (!world.m_46749_(middle.m_7918_(x, 0, z))) return false;
            }
        }
        return true;
    }

    /* ---- staw: elipsa o środku (POND_X, POND_Z) i półosiach POND_A, POND_B ---- */
    private static final int POND_X = 5;
    private static final int POND_Z = -4;
    private static final double POND_A = 4.2;
    private static final double POND_B = 3.2;

    /**
     * Pond test in at() coordinates (right, forward); for x = 9, z = -4 the scaled offset is 4 /
     * 4.2 ≈ 0.95, squared about 0.91, so that column is inside the pond.
     */
    private boolean pond(int x, int z) {
        double dx = (x - POND_X) / POND_A;
        double dz = (z - POND_Z) / POND_B;
        return dx * dx + dz * dz < 1.0;
    }

    private boolean pondLip(int x, int z) {
        // suchy brzeg wokół stawu – tam wyrasta trzcina
        double dx = (x - POND_X) / (POND_A + 1.2);
        // The lip ellipse is 1.2 wider on both semi-axes (5.4 and 4.4) and the pond test removes
        // its inner part, leaving a ring; x = 10, z = -4 gives 5 / 5.4 ≈ 0.93, inside the ring,
        // but 5 / 4.2 ≈ 1.19, outside the pond.
        double dz = (z - POND_Z) / (POND_B + 1.2);
        return dx * dx + dz * dz < 1.0 && !pond(x, z);
    }

    /**
     * Bed bounds are inclusive and in at() coordinates; the rim is drawn one block outside them,
     * and the last value must be a valid index into the four crop states built in build.
     */
    private static final int[][] BEDS = {
            // x0, z0, x1, z1, indeks uprawy w crops
            {-12, -3, -6, 3, 0},
            {-12, 6, -6, 11, 1},
            {-3, 7, 3, 12, 2},
            {6, 6, 11, 10, 3},
    };

    // x, z, rodzaj drzewa
    private static final int[][] TREES = {{-13, -11, 0}, {0, -15, 1}, {13, -10, 2}, {15, 3, 0}, {-12, 12, 2}, {9, 14, 1}};

    /**
     * Both spots are counted through at, so they move with facing, and both sit one block above
     * middle's height.
     */
    BlockPos workPlace() {
        return at(-4, 1, 0);
    }

    BlockPos bench() {
        return at(4, 1, 1);
    }

    void build(net.minecraft.world.level.Level world, long seed) {
        // Every random choice in build comes from this one generator in a fixed order, so adding,
        // removing or reordering a rand call changes the whole layout for a given seed.
        java.util.Random rand = new java.util.Random(seed);
        final int base = middle.m_123342_();

        // Murawa: wolne miejsce nad nią, ziemia pod trawą; za obrzeżem poszarpany brzeg.
        for (int x = -RADIUS - 3; x <= RADIUS + 3; x++) {
            for (int z = -RADIUS - 3; z <= RADIUS + 3; z++) {
                // Distance and angle use raw x/z offsets, not at(), so the wobbly border is not
                // turned by facing.
                double d = Math.sqrt(x * x + z * z);
                double angle = Math.atan2(z, x);
                double edge = edge(angle, seed);
                BlockPos col = middle.m_7918_(x, 0, z);

                // Columns more than 3 blocks past the border are left alone; the rest have every
                // non-empty block in the 8 above them cleared.
                if (d > edge + 3) continue;
                boolean lawn = d <= edge;
                for (int y = 1; y <= 8; y++) {
                    if (world.m_46859_(col.m_6630_(y))) continue;
                    world.m_7731_(col.m_6630_(y), Blocks.f_50016_.m_49966_(), 2);
                }
                if (lawn) {
                    for (int y = -4; y < 0; y++) world.m_7731_(col.m_6630_(y), Blocks.f_50493_.m_49966_(), 2);
                    world.m_7731_(col, Blocks.f_50440_.m_49966_(), 2);
                } else if (rand.nextDouble() < 1.0 - (d - edge) / 3.0) {
                    // In the 3-block fringe the chance of a block falls linearly with distance
                    // past the border: 1.0 at the border, 0.5 at 1.5 blocks out, 0 at 3; one in
                    // three of those gets the first of the two blocks.
                    world.m_7731_(col, rand.nextInt(3) == 0 ? Blocks.f_50599_.m_49966_() : Blocks.f_50546_.m_49966_(), 2);
                    world.m_7731_(col.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
                }
            }
        }

        /* ---- staw ---- */
        for (int x = -POND_X - 5; x <= POND_X + 5; x++) {
            // x runs -10..10 and z -9..1, wide enough for the lip ellipse, which reaches 5 ± 5.4
            // across and -4 ± 4.4 forward.
            for (int z = POND_Z - 5; z <= POND_Z + 5; z++) {
                BlockPos p = at(x, 0, z);
                if (pond(x, z)) {
                    double dx = (x - POND_X) / POND_A;
                    double dz = (z - POND_Z) / POND_B;
                    // Columns whose scaled squared distance is under 0.4 are 3 deep, the rest 2;
                    // the loop fills y = 0 down to 1 - depth and the block at -depth closes the
                    // bottom, so the centre (5, -4) fills 0, -1, -2 with the bottom at -3.
                    int depth = dx * dx + dz * dz < 0.4 ? 3 : 2;
                    for (int y = 0; y > -depth; y--) {
                        world.m_7731_(p.m_6630_(y), Blocks.f_49990_.m_49966_(), 2);
                    }
                    world.m_7731_(p.m_6630_(-depth), Blocks.f_50129_.m_49966_(), 2);
                    if (rand.nextInt(6) == 0) world.m_7731_(p.m_7494_(), Blocks.f_50196_.m_49966_(), 2);
                } else if (pondLip(x, z) && rand.nextInt(3) == 0) {
                    // trzcina sterczące z piasku
                    int h = 1 + rand.nextInt(3);
                    // Reed height h is 1 to 3 blocks, stacked from y = 1 on top of the block set
                    // at y = 0.
                    world.m_7731_(p, Blocks.f_49992_.m_49966_(), 2);
                    for (int y = 1; y <= h; y++) {
                        world.m_7731_(p.m_6630_(y), Blocks.f_50130_.m_49966_(), 2);
                    }
                }
            }
        }

        /* ---- grządki ---- */
        net.minecraft.world.level.block.state.BlockState[] crops = {
                Blocks.f_50092_.m_49966_().m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_, 7),
                Blocks.f_50249_.m_49966_().m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_, 7),
                Blocks.f_50250_.m_49966_().m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_, 7),
                Blocks.f_50444_.m_49966_().m_61124_(net.minecraft.world.level.block.BeetrootBlock.f_49657_, 3),
        };
        // midX uses integer division, so bed 0 gets (-12 + -6) / 2 = -9 and bed 3 gets (6 + 11) /
        // 2 = 8; that single column becomes the channel and every other inner column gets a farm
        // block with the crop above it.
        for (int[] bed : BEDS) {
            // obramowanie z kłód, środkiem rowek z wodą, po bokach dojrzałe uprawy
            int midX = (bed[0] + bed[2]) / 2;
            for (int x = bed[0] - 1; x <= bed[2] + 1; x++) {
                for (int z = bed[1] - 1; z <= bed[3] + 1; z++) {
                    BlockPos p = at(x, 0, z);
                    // A position is rim if it lies on any of the four lines one block outside the
                    // bounds, so the corners are rim too.
                    boolean rim = x == bed[0] - 1 || x == bed[2] + 1 || z == bed[1] - 1 || z == bed[3] + 1;
                    if (rim) {
                        boolean along = z == bed[1] - 1 || z == bed[3] + 1;
                        // Logs on the z edges lie along the side direction and those on the x
                        // edges along facing, so each log runs along its edge.
                        Direction.Axis axis = along ? facing.m_122427_().m_122434_() : facing.m_122434_();
                        world.m_7731_(p, Blocks.f_49999_.m_49966_().m_61124_(net.minecraft.world.level.block.RotatedPillarBlock.f_55923_,
                                axis == Direction.Axis.X ? net.minecraft.core.Direction.Axis.X : net.minecraft.core.Direction.Axis.Z), 2);
                    } else if (x == midX) {
                        world.m_7731_(p, Blocks.f_49990_.m_49966_(), 2);
                        world.m_7731_(p.m_7495_(), Blocks.f_50129_.m_49966_(), 2);
                    } else {
                        world.m_7731_(p, Blocks.f_50093_.m_49966_().m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_, 7), 2);
                        world.m_7731_(p.m_7494_(), crops[bed[4]], 2);
                    }
                }
            }
        }

        /* ---- rzędy kwiatów ---- */
        net.minecraft.world.level.block.state.BlockState[] rows = {
                Blocks.f_50117_.m_49966_(),
                Blocks.f_50113_.m_49966_(),
                Blocks.f_50120_.m_49966_(),
                Blocks.f_50114_.m_49966_(),
                Blocks.f_50111_.m_49966_(),
                Blocks.f_50119_.m_49966_(),
        };
        // Six rows at forward -12, -10, ..., -2, each spanning right -4 to 1 and each of one kind;
        // place only sets a block where the spot is free and sits on the lawn top block.
        for (int i = 0; i < 6; i++) {
            int z = -12 + i * 2;
            for (int x = -4; x <= 1; x++) {
                place(world, at(x, 1, z), rows[i]);
            }
        }
        // Cycles the six kinds with (x + 12) % 6: x = -12 takes kind 0, x = -7 kind 5, and x = -6
        // wraps back to kind 0.
        for (int x = -12; x <= -6; x++) {
            place(world, at(x, 1, 4), rows[(x + 12) % rows.length]);
        }

        // wysokie rośliny, tylko gdzie są dwa wolne bloki
        Block[] tall = {Blocks.f_50357_, Blocks.f_50356_, Blocks.f_50358_, Blocks.f_50355_};
        for (int i = 0; i < tall.length; i++) {
            // Plants go at right 1, 3, 5 and 7 on forward 3, one block up; both the spot and the
            // one above must be free because each plant takes two blocks.
            BlockPos p = at(1 + i * 2, 1, 3);
            if (world.m_46859_(p) && world.m_46859_(p.m_7494_())) {
                net.minecraft.world.level.block.DoublePlantBlock.m_153173_(world, tall[i].m_49966_(), p, 2);
            }
        }

        // ławka: dwa schodki i słupek z ozdobą na szczycie
        BlockPos b = bench();
        for (int i = 0; i < 2; i++) {
            // Two stairs side by side, the second one step along the side direction, both turned
            // to facing; the post stands two steps along with one more block on top.
            BlockPos s = b.m_5484_(facing.m_122427_(), i);
            world.m_7731_(s, Blocks.f_50086_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.StairBlock.f_56841_, facing), 2);
        }
        BlockPos post = b.m_5484_(facing.m_122427_(), 2);
        world.m_7731_(post, Blocks.f_50132_.m_49966_(), 2);
        world.m_7731_(post.m_7494_(), Blocks.f_50141_.m_49966_(), 2);

        // ścieżki: jedna wzdłuż facing, druga w poprzek
        for (int z = -RADIUS + 1; z <= RADIUS - 1; z++) path(world, at(0, 0, z));
        // The cross path lies at forward 5 from right -17 to 17 but skips right -1 to 11, where |x
        // - 5| ≤ 6; path only turns lawn top blocks with free space above, so pond, rim and bed
        // blocks are kept on either path.
        for (int x = -RADIUS + 1; x <= RADIUS - 1; x++) {
            if (Math.abs(x - 5) <= 6) continue; // omija grządki
            path(world, at(x, 0, 5));
        }

        /* ---- drzewa ---- */
        for (int[] t : TREES) {
            // The block under each tree is first reset to the lawn top block. The cast needs a
            // server level or it throws ClassCastException; kinds 0 and 1 pick their own feature
            // and any other value takes the third.
            BlockPos p = at(t[0], 1, t[1]);
            world.m_7731_(p.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
            switch (t[2]) {
                case 0 -> Trees.grow((net.minecraft.server.level.ServerLevel) world,
                        net.minecraft.data.worldgen.features.TreeFeatures.f_195130_, rand, p);
                case 1 -> Trees.grow((net.minecraft.server.level.ServerLevel) world,
                        net.minecraft.data.worldgen.features.TreeFeatures.f_195135_, rand, p);
                default -> Trees.grow((net.minecraft.server.level.ServerLevel) world,
                        net.minecraft.data.worldgen.features.TreeFeatures.f_195129_, rand, p);
            }
        }

        /* ---- rozsiane kwiaty i trawa ---- */
        for (int i = 0; i < 260; i++) {
            // Offsets span -18..17 and anything past 16 blocks (squared 256) is dropped, so fewer
            // than 260 spots are tried; k splits 0-9 into 20% strange bloom with a random KIND of
            // 0 to 3, 50% one of two plants (the first one time in four) and 30% nothing.
            int x = rand.nextInt(RADIUS * 2) - RADIUS;
            int z = rand.nextInt(RADIUS * 2) - RADIUS;
            if (x * x + z * z > (RADIUS - 2) * (RADIUS - 2)) continue;
            BlockPos p = at(x, 1, z);
            if (world.m_8055_(p.m_7495_()).m_60734_() != Blocks.f_50440_ || !world.m_46859_(p)) continue;
            int k = rand.nextInt(10);
            if (k < 2) {
                world.m_7731_(p, EternityBlocks.STRANGE_BLOOM.get().m_49966_()
                        .m_61124_(BlockStrangeBloom.KIND, rand.nextInt(4)), 2);
            } else if (k < 7) {
                world.m_7731_(p, (rand.nextInt(4) == 0 ? Blocks.f_50035_ : Blocks.f_50034_).m_49966_(), 2);
            }
        }
    }

    private static void place(net.minecraft.world.level.Level world, BlockPos p, net.minecraft.world.level.block.state.BlockState flower) {
        // Only a free spot above the lawn top block takes the flower, so nothing is overwritten
        // and nothing lands off the lawn.
        if (world.m_46859_(p) && world.m_8055_(p.m_7495_()).m_60734_() == Blocks.f_50440_) {
            world.m_7731_(p, flower, 2);
        }
    }

    /** Ścieżka powstaje tylko na trawie z wolnym miejscem nad nią. */
    private static void path(net.minecraft.world.level.Level world, BlockPos p) {
        if (world.m_8055_(p).m_60734_() != Blocks.f_50440_ || !world.m_46859_(p.m_7494_())) return;
        world.m_7731_(p, Blocks.f_152481_.m_49966_(), 2);
    }

    /* ---- żywopłot na obrzeżu ---- */

    /** Pozycje żywopłotu: pierścień w odległości od 18.5 do 20.5 od środka, {@code HEDGE_HEIGHT} bloków w górę. */
    List<BlockPos> hedge() {
        // Rebuilds the list from plain offsets on every call; d in [18.5, 20.5) keeps (19, 0) and
        // (20, 1) at d ≈ 20.02 but not (21, 0), and each kept column adds HEDGE_HEIGHT positions
        // from y = 1, just beyond the lawn border's 19.4 maximum.
        List<BlockPos> out = new ArrayList<>();
        for (int x = -RADIUS - 3; x <= RADIUS + 3; x++) {
            for (int z = -RADIUS - 3; z <= RADIUS + 3; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d < HEDGE - 0.5 || d >= HEDGE + 1.5) continue;
                for (int y = 1; y <= HEDGE_HEIGHT; y++) {
                    out.add(middle.m_7918_(x, y, z));
                }
            }
        }
        return out;
    }

    /** Stawia cierń tam, gdzie blok da się zastąpić albo są liście lub rośliny. */
    void raiseHedge(net.minecraft.world.level.Level world) {
        for (BlockPos p : hedge()) {
            net.minecraft.world.level.block.state.BlockState s = world.m_8055_(p);
            // Blocks that are neither replaceable nor leaves or plants stay as they are, so the
            // ring can have gaps.
            if (s.m_247087_() || LegacyMaterial.of(s) == LegacyMaterial.LEAVES
                    || LegacyMaterial.of(s) == LegacyMaterial.PLANTS)
                world.m_7731_(p, EternityBlocks.GARDEN_THORN.get().m_49966_(), 2);
        }
    }

    /** Usuwa cierń i jego łuski z pozycji żywopłotu. */
    void lowerHedge(net.minecraft.world.level.Level world) {
        for (BlockPos p : hedge()) {
            // Only thorn and husk blocks are cleared, so what raiseHedge overwrote is not brought
            // back and other blocks in the ring stay.
            if (world.m_8055_(p).m_60734_() != EternityBlocks.GARDEN_THORN.get()
                    && world.m_8055_(p).m_60734_() != EternityBlocks.THORN_HUSK.get()) continue;
            world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Niszczy do {@code count} bloków wokół punktu (najwyżej {@code count * 4} prób); zwraca liczbę zmian. */
    static int ruin(net.minecraft.world.level.Level world, BlockPos around, int radius, int count, java.util.Random rand) {
        int done = 0;
        // Stops after count changes or count * 4 tries, whichever comes first: count = 5 allows at
        // most 20 tries, and count ≤ 0 returns 0 at once. Offsets span -radius..radius on x and z
        // and -2..2 on y; radius must be at least 0, since -1 gives nextInt a bound of -1 and the
        // call throws.
        for (int i = 0; i < count * 4 && done < count; i++) {
            BlockPos p = around.m_7918_(rand.nextInt(radius * 2 + 1) - radius, rand.nextInt(5) - 2,
                    rand.nextInt(radius * 2 + 1) - radius);
            var s = world.m_8055_(p);
            // Crops, flowers, one more plant block and strange blooms all become one fixed block;
            // the lawn top block turns bare only one time in three with free space above, and the
            // last kind is cleared one time in four, so misses still use up tries.
            if (s.m_60734_() instanceof net.minecraft.world.level.block.CropBlock
                    || s.m_60734_() instanceof net.minecraft.world.level.block.FlowerBlock
                    || s.m_60734_() == Blocks.f_50034_
                    || s.m_60734_() == EternityBlocks.STRANGE_BLOOM.get()) {
                world.m_7731_(p, Blocks.f_50036_.m_49966_(), 2);
                done++;
            } else if (s.m_60734_() == Blocks.f_50355_) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                done++;
            } else if (s.m_60734_() == Blocks.f_50440_ && rand.nextInt(3) == 0
                    && world.m_46859_(p.m_7494_())) {
                // łysiny w trawie
                world.m_7731_(p, Blocks.f_50546_.m_49966_(), 2);
                done++;
            } else if (s.m_60734_() == Blocks.f_50050_ && rand.nextInt(4) == 0) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                done++;
            }
        }
        return done;
    }

    /** Punkt w odległości {@code r} od {@code c} pod kątem {@code angle}. */
    static BlockPos around(BlockPos c, double angle, double r) {
        // Works on plain world x and z, not through at, and keeps c's y; for angle 0 and r = 3 the
        // offset is (3, 0, 0).
        return c.m_7918_(Mth.m_14107_(Math.cos(angle) * r), 0, Mth.m_14107_(Math.sin(angle) * r));
    }
}
