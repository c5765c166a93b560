package com.veldeno.eternity.world;

import com.veldeno.eternity.world.gen.Dyed;
import com.veldeno.eternity.world.gen.LayoutChunkGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Nexus of All Realities: its fixed landmarks and the layout that fills its chunks.
 *
 * Features sit one per cell on a 56-block grid, five layers deep, and each is chosen from the
 * seed and the cell alone, so the whole dimension is a pure function of position and needs no
 * storage.  Around the junction the neutrality field thins the features out and drains their
 * colour toward grey.
 */
public final class Nexus {
    private Nexus() {}

    /** Where travellers arrive in the hub. */
    public static final double HUB_X = 0.5;
    public static final double HUB_Y = 122D;
    public static final double HUB_Z = 14.5;

    /** The ring above the hub island. */
    public static final double VORTEX_X = 0.5;
    public static final double VORTEX_Y = 127.5;
    public static final double VORTEX_Z = 0.5;
    /**
     * The drawn ring's tube runs at VORTEX_RADIUS + 1.5 with a tube radius of 1.4, so its inner
     * edge sits about 7.1 from the centre.
     */
    public static final double VORTEX_RADIUS = 7D;

    /** The height below which entities start to sink. */
    public static final double ABYSS_Y = 6D;

    /** The far landmark the neutrality field is centred on. */
    public static final double JUNCTION_X = 512.5;
    public static final double JUNCTION_Z = -511.5;
    public static final double JUNCTION_Y = 120D;

    /** The bubble above the hub. */
    public static final double BUBBLE_Y = 127D;
    public static final double BUBBLE_RADIUS = 6D;

    /** Within this distance of the junction the neutrality field is total. */
    public static final double NEUTRAL_CORE = 40D;

    /** The distance from the junction at which the neutrality field fades to nothing. */
    public static final double NEUTRAL_REACH = 448D;

    private static final double DISC_RADIUS = 22D;
    private static final BlockState WHITE = concrete(DyeColor.WHITE);
    private static final BlockState BLACK = concrete(DyeColor.BLACK);
    private static final BlockState IRIS = concrete(DyeColor.LIGHT_BLUE);
    private static final BlockState IRIS_DEEP = concrete(DyeColor.BLUE);
    private static final BlockState VEIN = concrete(DyeColor.RED);
    private static final BlockState MAGENTA = concrete(DyeColor.MAGENTA);
    private static final BlockState PURPLE = concrete(DyeColor.PURPLE);
    private static final BlockState PINK = concrete(DyeColor.PINK);
    private static final BlockState ORANGE = concrete(DyeColor.ORANGE);
    private static final BlockState YELLOW = concrete(DyeColor.YELLOW);
    private static final BlockState LIME = concrete(DyeColor.LIME);
    private static final BlockState GREEN = concrete(DyeColor.GREEN);
    private static final BlockState MOSS = clay(DyeColor.GREEN);
    private static final BlockState CLAY_MAGENTA = clay(DyeColor.MAGENTA);
    private static final BlockState CLAY_PURPLE = clay(DyeColor.PURPLE);
    private static final BlockState CLAY_PINK = clay(DyeColor.PINK);
    private static final BlockState CLAY_BLUE = clay(DyeColor.BLUE);
    private static final BlockState CLAY_SKY = clay(DyeColor.LIGHT_BLUE);
    private static final BlockState CLAY_ORANGE = clay(DyeColor.ORANGE);
    private static final BlockState CYAN = concrete(DyeColor.CYAN);
    private static final BlockState CRYSTAL = glass(DyeColor.PINK);
    private static final BlockState CRYSTAL_CORE = glass(DyeColor.MAGENTA);
    private static final BlockState PANE = glass(DyeColor.WHITE);
    private static final BlockState SLIME = Blocks.f_50374_.m_49966_();
    private static final BlockState LIGHT = Blocks.f_50386_.m_49966_();

    /** The junction's stone. */
    private static final BlockState GREY = concrete(DyeColor.LIGHT_GRAY);


    // The chunk generator

    // Features sit one per cell of a CELL-block grid, LAYERS deep, each layer LAYER blocks tall
    // above BASE_Y; REACH is how far a chunk looks outside itself for features that may touch it.
    private static final int CELL = 56;
    /** Height of one layer of cells. */
    private static final int LAYER = 44;
    /**
     * Five layers of 44 above BASE_Y cover y 22 to 242.
     */
    private static final int LAYERS = 5;
    private static final int BASE_Y = 22;
    /**
     * REACH must be at least as far as any cell feature's box extends from the point featureIn
     * gives it. Otherwise the feature is cut off at the edges of chunks whose scan window misses
     * its cell. Islands come closest: rocks on a 26-block island sit up to about 38 blocks out.
     */
    private static final int REACH = 40;

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
        Registries.f_256858_, new ResourceLocation("eternity", "nexus_of_all_realities")
    );

    /** Registers the layout with the chunk generator. */
    public static void register() {
        LayoutChunkGenerator.register("nexus_of_all_realities", new LayoutChunkGenerator.Layout() {
            @Override
            public boolean touches(int chunkX, int chunkZ) {
                // Every chunk is filled, even ones where featuresNear finds nothing.
                return true; // every chunk may hold a feature reaching in from a neighbour
            }

            @Override
            public BlockState blockAt(int x, int y, int z) {
                return null; // all blocks come from fill
            }

            @Override
            public int minY() {
                return Mth.m_14165_(ABYSS_Y);
            }

            @Override
            public int maxY() {
                // Mushroom caps are held below y 250, and anything above this is clipped.
                return 254;
            }

            @Override
            public void fill(LayoutChunkGenerator.Target chunk, long seed) {
                int baseX = chunk.x() * 16;
                int baseZ = chunk.z() * 16;
                // Features are drawn in list order: cell features, the vortex ring, then the
                // junction last.
                for (Feature feature : featuresNear(chunk.x(), chunk.z(), seed)) {
                    int x0 = Math.max(feature.minX, baseX);
                    int x1 = Math.min(feature.maxX, baseX + 15);
                    int z0 = Math.max(feature.minZ, baseZ);
                    int z1 = Math.min(feature.maxZ, baseZ + 15);
                    int y0 = Math.max(feature.minY, minY());
                    int y1 = Math.min(feature.maxY, maxY());
                    // y is the innermost loop, so x and z stay fixed while y runs. Island relies
                    // on this so that it computes each column's shape only once.
                    for (int x = x0; x <= x1; x++) {
                        for (int z = z0; z <= z1; z++) {
                            for (int y = y0; y <= y1; y++) {
                                if (chunk.get(x, y, z).m_60795_()) {
                                    BlockState state = feature.block(x, y, z);
                                    // Drain works from the absolute position, so a block greys the
                                    // same way whichever chunk draws it.
                                    if (state != null) chunk.set(x, y, z, drain(state, x, y, z));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public static ResourceKey<Level> dimension() {
        return DIMENSION;
    }

    private static BlockState concrete(DyeColor colour) {
        return Dyed.of("concrete", colour);
    }

    private static BlockState clay(DyeColor colour) {
        return Dyed.of("terracotta", colour);
    }

    private static BlockState glass(DyeColor colour) {
        return Dyed.of("stained_glass", colour);
    }


    // The neutrality field

    /** Horizontal radius around the junction counted as its epicentre. */
    public static final double EPICENTRE = 48D;

    /**
     * The strength of the field at a point, climbing smoothly from nothing at {@link #NEUTRAL_REACH}
     * from the junction to full at {@link #NEUTRAL_CORE}.
     */
    public static float neutrality(double x, double z) {
        double distance = Math.sqrt((x - JUNCTION_X) * (x - JUNCTION_X) + (z - JUNCTION_Z) * (z - JUNCTION_Z));
        // At 40 blocks or closer, t is 1. At 448 or beyond, t is 0. At 244 blocks, t = 204 / 408 =
        // 0.5, and smoothstep gives 0.5.
        double t = Mth.m_14008_((NEUTRAL_REACH - distance) / (NEUTRAL_REACH - NEUTRAL_CORE), 0D, 1D);
        return (float) (t * t * (3D - 2D * t)); // smoothstep, so the boundary has no edge to stand at
    }

    /** Whether a point lies within the epicentre around the junction, and near its height. */
    public static boolean inEpicentre(double x, double y, double z) {
        double dx = x - JUNCTION_X;
        double dz = z - JUNCTION_Z;
        // The band reaches 64 either side of JUNCTION_Y, so y 56 to 184 exclusive.
        return dx * dx + dz * dz < EPICENTRE * EPICENTRE && Math.abs(y - JUNCTION_Y) < 64D;
    }

    /** How far an entity has sunk below the abyss line, from 0 to 1. */
    public static float sunk(Entity entity) {
        // This is 0 while the m_20186_ value is at or above ABYSS_Y, and 1 once it is m_20206_ +
        // 0.6 below. With an m_20206_ of 1.8, sinking 1.2 below gives 0.5.
        return (float) Mth.m_14008_((ABYSS_Y - entity.m_20186_()) / (entity.m_20206_() + 0.6D), 0D, 1D);
    }

    public static double sinkSpeed(float sunk) {
        // Speed runs from 0.01 at sunk 0 to 0.024 at sunk 1.
        return 0.01D + 0.014D * sunk;
    }

    /**
     * Turns a block grey with a chance that grows with the field, choosing by a hash rather than at
     * random so the same block drains the same way every time a chunk regenerates.  Pale colours,
     * glass and the field's core go light grey; dark colours go grey.
     */
    public static BlockState drain(BlockState state, int x, int y, int z) {
        float strength = neutrality(x + 0.5, z + 0.5);
        if (strength <= 0F) return state;
        // Ten bits of the hash give a roll in [0, 1), in steps of 1/1024.
        float roll = ((hash(x, y, z) >>> 6) & 1023) / 1024F;
        // Dividing by 0.8 means every block drains once strength reaches 0.8. At strength 0.4
        // about half of them do.
        if (roll >= strength / 0.8F) return state;
        DyeColor colour = Dyed.colour(state);
        // Glass never counts as dyed, so it stays pale. A block for which Dyed.colour gives null
        // also counts as pale, and since it is neither glass nor terracotta it comes back as light
        // grey concrete.
        boolean dyed = colour != null && !"stained_glass".equals(Dyed.kind(state));
        boolean pale = true;
        if (dyed) {
            pale = colour != DyeColor.BLACK && colour != DyeColor.GRAY && colour != DyeColor.BLUE
                && colour != DyeColor.PURPLE && colour != DyeColor.GREEN && colour != DyeColor.RED
                && colour != DyeColor.BROWN;
        }
        // Strength passes 0.95 within about 95 blocks of the junction, and there everything goes
        // light grey.
        DyeColor to = strength > 0.95F || pale ? DyeColor.LIGHT_GRAY : DyeColor.GRAY;
        if ("stained_glass".equals(Dyed.kind(state))) return glass(to);
        if ("terracotta".equals(Dyed.kind(state))) return clay(to);
        return concrete(to);
    }


    // The features

    /** Every feature whose bounds may reach a chunk: the cells around it, the vortex ring and the junction. */
    public static List<Feature> featuresNear(int chunkX, int chunkZ, long seed) {
        List<Feature> near = new ArrayList<>();
        int x0 = chunkX * 16 - REACH;
        int x1 = chunkX * 16 + 15 + REACH;
        int z0 = chunkZ * 16 - REACH;
        int z1 = chunkZ * 16 + 15 + REACH;
        for (int cx = Math.floorDiv(x0, CELL); cx <= Math.floorDiv(x1, CELL); cx++) {
            for (int cz = Math.floorDiv(z0, CELL); cz <= Math.floorDiv(z1, CELL); cz++) {
                for (int cy = 0; cy < LAYERS; cy++) {
                    Feature feature = featureIn(cx, cy, cz, seed);
                    // Only the box's columns are tested here. Fill clips y later.
                    if (feature != null
                            && feature.maxX >= chunkX * 16 && feature.minX <= chunkX * 16 + 15
                            && feature.maxZ >= chunkZ * 16 && feature.minZ <= chunkZ * 16 + 15) {
                        near.add(feature);
                    }
                }
                // The vortex ring lives in the hub's cell, above the hub island.
                if (cx == 0 && cz == 0) near.add(new Tube(VORTEX_X, VORTEX_Y, VORTEX_Z,
                    VORTEX_RADIUS + 1.5D, 1.4D, 0D, 0D, 1D, PURPLE));
            }
        }

        // The junction belongs to no cell, and its box reaches 143.5 blocks from its centre, far
        // beyond REACH, so it gets its own test. The vortex ring is added with no box test; fill
        // clips it to the chunk.
        if (JUNCTION.maxX >= chunkX * 16 && JUNCTION.minX <= chunkX * 16 + 15
                && JUNCTION.maxZ >= chunkZ * 16 && JUNCTION.minZ <= chunkZ * 16 + 15) {
            near.add(JUNCTION);
        }
        return near;
    }

    /**
     * This is one shared instance, built once. Its block method only reads stones.
     */
    private static final Junction JUNCTION = new Junction();

    /**
     * The junction: a grey disc at its centre, four spokes of stepping stones running outward,
     * and sparse lattice points on three levels above and below.
     */
    static final class Junction extends Feature {
        private static final int SPOKES = 4;
        private static final double FIRST = 31D;
        private static final double LAST = 140D;
        private static final double STEP = 9D;
        private static final double STONE = 2.5D;
        private static final int TOP = Mth.m_14107_(JUNCTION_Y) - 1;
        private static final double LATTICE_SPAN = 30D;
        private final List<double[]> stones = new ArrayList<>();

        Junction() {
            for (int s = 0; s < SPOKES; s++) {
                // The spokes run at 45°, 135°, 225° and 315°.
                double a = Math.PI / 4 + s * Math.PI * 2 / SPOKES;
                // Stones sit at r = 31, 40, … 139, so each spoke has 13.
                for (double r = FIRST; r <= LAST; r += STEP) {
                    // A small, fixed per-stone offset off the spoke's angle.
                    double wander = (hash(s, (int) r, 7) >>> 8 & 0xFF) / 255D - 0.5D;
                    double b = a + wander * 0.06D;
                    stones.add(new double[]{ JUNCTION_X + Math.cos(b) * r, JUNCTION_Z + Math.sin(b) * r });
                }
            }
            // 143.5 covers the last stone's far edge at 141.5. The vertical 30 around TOP + 1
            // covers the lattice levels from TOP - 12 to TOP + 28.
            bounds(JUNCTION_X, TOP + 1, JUNCTION_Z, LAST + 3.5D, LATTICE_SPAN, LAST + 3.5D);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double px = x + 0.5D;
            double pz = z + 0.5D;
            double dx = px - JUNCTION_X;
            double dz = pz - JUNCTION_Z;

            // The central disc, four blocks thick.
            if (y >= TOP - 3 && y <= TOP && dx * dx + dz * dz <= 22 * 22D) return GREY;

            // Off the stone level: lattice points every 12 blocks on three levels, in a ring band.
            double d2 = dx * dx + dz * dz;
            if (y != TOP) {
                boolean layer = y == TOP - 12 || y == TOP + 14 || y == TOP + 28;
                // Points sit in a band 30 to 110 blocks out, every 12 blocks counted from the
                // junction's own column.
                if (layer && d2 > 30D * 30D && d2 < 110D * 110D
                        && Math.floorMod(x - Mth.m_14107_(JUNCTION_X), 12) == 0
                        && Math.floorMod(z - Mth.m_14107_(JUNCTION_Z), 12) == 0) return GREY;
                return null;
            }

            for (double[] stone : stones) {
                double sx = px - stone[0];
                double sz = pz - stone[1];
                if (sx * sx + sz * sz <= STONE * STONE) return GREY;
            }
            return null;
        }
    }

    /** A shape with a bounding box; {@link #block} answers for points inside it. */
    public abstract static class Feature {
        public int minX;
        public int maxX;
        public int minY;
        public int maxY;
        public int minZ;
        public int maxZ;

        /**
         * This takes a centre and a half-extent per axis. The box is inclusive at both ends, and
         * fill never asks block about points outside it, so any part of a shape past its box is
         * cut.
         */
        void bounds(double cx, double cy, double cz, double rx, double ry, double rz) {
            minX = Mth.m_14107_(cx - rx);
            maxX = Mth.m_14165_(cx + rx);
            minY = Mth.m_14107_(cy - ry);
            maxY = Mth.m_14165_(cy + ry);
            minZ = Mth.m_14107_(cz - rz);
            maxZ = Mth.m_14165_(cz + rz);
        }

        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /** Null unless the feature covers the block. */
        @Nullable
        public BlockState at(int x, int y, int z) {
            return contains(x, y, z) ? block(x, y, z) : null;
        }

        /**
         * Returning null leaves the block to any other feature.
         */
        @Nullable
        public abstract BlockState block(int x, int y, int z);
    }

    /** A floating island of one or more lobes, with hanging roots, scattered rocks and mushrooms. */
    static final class Island extends Feature {
        /** Surface palettes; the soil below shares the same index. */
        private static final BlockState[][] TOPS = {
            { LIME, LIME, LIME, LIME, LIME, LIME, GREEN, GREEN, GREEN, MOSS },
            { PINK, PINK, PINK, PINK, CLAY_PINK, CLAY_PINK, CLAY_PINK, MAGENTA, MAGENTA, LIME },
            { GREEN, GREEN, GREEN, GREEN, MOSS, MOSS, MOSS, MOSS, LIME, CYAN },
        };
        private static final BlockState[] SOILS = { MOSS, CLAY_MAGENTA, MOSS };

        /** Layered colours for the body below the soil. */
        private static final BlockState[][] BANDS = {
            { CLAY_MAGENTA, CLAY_MAGENTA, PINK, CLAY_PURPLE, CLAY_PURPLE, PURPLE, PURPLE },
            { CLAY_PURPLE, CLAY_PURPLE, CLAY_BLUE, CLAY_BLUE, PURPLE, CLAY_SKY, IRIS_DEEP },
            { CLAY_ORANGE, CLAY_ORANGE, ORANGE, CLAY_MAGENTA, CLAY_MAGENTA, PINK, CLAY_PURPLE },
        };

        final double cx;
        final double cy;
        final double cz;
        final long seed;

        /** {x, z, radius, lift}: the main body, then the lobes around it. */
        final double[][] lobes;
        final double ragged;
        final double hills;
        final double hillScale;
        final double depth;
        final double taper;
        final double jag;
        final double bandScale;
        final boolean pools;
        final BlockState[] top;
        final BlockState[] bands;
        final BlockState soil;
        final double[][] rocks;
        final List<Mushroom> mushrooms = new ArrayList<>();

        /**
         * These cache the last column, which makes Island.block stateful. One Island must not be
         * queried from two threads at once.
         */
        private int colX = Integer.MIN_VALUE;
        private int colZ = Integer.MIN_VALUE;
        private boolean colInside;
        private boolean colPool;
        private double colTop;
        private double colBottom;
        private double colEdge;
        private double colWarp;

        Island(double cx, double cy, double cz, double r, Random random, int mushrooms) {
            this(cx, cy, cz, r, random, mushrooms, false);
        }

        /** The hub island: three lobes, gentle hills, and two tall mushrooms at fixed spots. */
        static Island hub(long seed) {
            // The hub's Random depends only on the seed, so the hub is identical on every call.
            return new Island(0D, 120D, 0D, 26D, new Random(seed ^ 0x6E657875L), 2, true);
        }

        private Island(double cx, double cy, double cz, double r, Random random, int mushroomCount, boolean hub) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.seed = random.nextLong();

            // The hub has three lobes; other islands have one to four.
            int lobeCount = 1 + (hub ? 2 : random.nextInt(4));
            this.lobes = new double[lobeCount][];
            lobes[0] = new double[] { cx, cz, r, 0D };
            for (int i = 1; i < lobes.length; i++) {
                // The hub's side lobes sit at 1.2π and 1.8π, that is 216° and 324°.
                double a = hub ? Math.PI * (0.6D + 0.6D * i) : random.nextDouble() * Math.PI * 2D;
                // Lobe centres sit 0.3 to 0.6 r out, with a radius of 0.35 to 0.6 r and a lift of
                // -3 to +4.
                double off = r * (0.3D + random.nextDouble() * 0.3D);
                lobes[i] = new double[] {
                    cx + Math.cos(a) * off,
                    cz + Math.sin(a) * off,
                    r * (0.35D + random.nextDouble() * 0.25D),
                    hub ? 0D : random.nextDouble() * 7D - 3D,
                };
            }
            this.ragged = hub ? 0.12D : 0.15D + random.nextDouble() * 0.25D;

            // The product of two draws skews hill height toward 1; the most it can reach is 8.
            this.hills = hub ? 0.8D : 1D + random.nextDouble() * random.nextDouble() * 7D;
            this.hillScale = 0.03D + random.nextDouble() * 0.05D;
            this.depth = 0.45D + random.nextDouble() * 0.7D;
            this.taper = 0.5D + random.nextDouble() * 1.1D;
            // Half of the islands have no drips.
            this.jag = random.nextBoolean() ? random.nextDouble() * 0.9D : 0D;
            this.bandScale = 0.7D + random.nextDouble() * 1.1D;

            // SOILS is indexed like TOPS, so the two arrays must keep the same length and order.
            int ground = hub ? 0 : mostlyFirst(random);
            this.top = TOPS[ground];
            this.soil = SOILS[ground];
            this.bands = BANDS[hub ? 0 : mostlyFirst(random)];
            // Two thirds of non-hub islands have pools.
            this.pools = hub || random.nextInt(3) > 0;

            this.rocks = new double[hub ? 0 : random.nextInt(6)][];
            for (int i = 0; i < rocks.length; i++) {
                double a = random.nextDouble() * Math.PI * 2D;
                // Rocks sit 0.95 to 1.3 r from the centre, just outside the rim.
                double d = r * (0.95D + random.nextDouble() * 0.35D);
                rocks[i] = new double[] {
                    cx + Math.cos(a) * d,
                    cy - r * 0.35D + random.nextDouble() * r * 0.45D,
                    cz + Math.sin(a) * d,
                    1.8D + random.nextDouble() * 2.7D,
                };
            }
            // Mushrooms stand on the island's surface, only where their column is inside it.
            for (int i = 0; i < mushroomCount; i++) {
                double mx;
                double mz;
                double height;
                if (hub) {
                    // Fixed spots and heights for the hub's pair.
                    mx = cx + (i == 0 ? -11D : 12D);
                    mz = cz + (i == 0 ? -11D : -9D);
                    height = i == 0 ? 30D : 38D;
                } else {
                    // Mushrooms are spaced evenly around the centre with up to 0.6 of a slot of
                    // jitter, all within 0.45 r.
                    double a = (i + random.nextDouble() * 0.6D) * Math.PI * 2D / mushroomCount;
                    double off = r * random.nextDouble() * 0.45D;
                    mx = cx + Math.cos(a) * off;
                    mz = cz + Math.sin(a) * off;
                    // Groups grow tall; a lone mushroom stays short.
                    height = mushroomCount > 1 ? 24D + random.nextInt(28) : 10D + random.nextInt(10);
                }
                column(Mth.m_14107_(mx), Mth.m_14107_(mz));
                if (colInside) {
                    // The base is sunk 3 below the surface so the stalk's foot stays buried.
                    double base = colTop - 3D;
                    double cap = 3.5D + height * 0.2D + random.nextDouble() * 3D;
                    // Keep the cap under y 250; a mushroom left too short by that is dropped.
                    height = Math.min(height, 250D - base - cap);
                    if (height >= 8D) {
                        mushrooms.add(new Mushroom(mx, base, mz, height, 1.2D + height * 0.04D + random.nextDouble(),
                            cap, random));
                    }
                }
            }

            // This forgets the column computed while placing mushrooms.
            this.colX = Integer.MIN_VALUE;
            double reach = 0D;
            double lift = 0D;
            for (double[] lobe : lobes) {
                // The furthest lobe centre plus its radius grown by ragged gives the most the warp
                // can push a rim outward.
                reach = Math.max(reach, Math.hypot(lobe[0] - cx, lobe[1] - cz) + lobe[2] * (1D + ragged));
                lift = Math.max(lift, lobe[3]);
            }
            minX = Mth.m_14107_(cx - reach) - 1;
            maxX = Mth.m_14165_(cx + reach) + 1;
            minZ = Mth.m_14107_(cz - reach) - 1;
            maxZ = Mth.m_14165_(cz + reach) + 1;
            maxY = Mth.m_14165_(cy + lift + hills) + 1;
            // minY never goes below 8. The 30 extra blocks leave room for roots, which hang fewer
            // than 28 blocks below the underside.
            minY = Math.max(Mth.m_14107_(ABYSS_Y) + 2,
                Mth.m_14107_(cy - 3D - hills - r * (depth + jag)) - 30);
            for (double[] rock : rocks) {
                minX = Math.min(minX, Mth.m_14107_(rock[0] - rock[3]));
                maxX = Math.max(maxX, Mth.m_14165_(rock[0] + rock[3]));
                minZ = Math.min(minZ, Mth.m_14107_(rock[2] - rock[3]));
                maxZ = Math.max(maxZ, Mth.m_14165_(rock[2] + rock[3]));
                minY = Math.min(minY, Mth.m_14107_(rock[1] - rock[3] * 1.6D));
            }
            for (Mushroom m : mushrooms) {
                minX = Math.min(minX, m.minX);
                maxX = Math.max(maxX, m.maxX);
                minZ = Math.min(minZ, m.minZ);
                maxZ = Math.max(maxZ, m.maxZ);
                maxY = Math.max(maxY, m.maxY);
            }
        }

        /** Computes a column's shape once; consecutive blocks in the same column reuse it. */
        private void column(int x, int z) {
            if (x == colX && z == colZ) return;
            colX = x;
            colZ = z;
            colInside = false;
            colTop = -Double.MAX_VALUE;
            colBottom = Double.MAX_VALUE;
            colEdge = 1D;
            double px = x + 0.5D;
            double pz = z + 0.5D;
            // The warp lies in [-1, 1]. Besides the rim, it also changes the soil depth and shifts
            // the bands.
            this.colWarp = rolling(seed, px * 0.05D, pz * 0.05D);
            double hill = rolling(seed + 1L, px * hillScale, pz * hillScale);
            double drip = Math.max(0D, noise(seed + 2L, px * 0.16D, pz * 0.16D));
            for (double[] lobe : lobes) {
                double dx = px - lobe[0];
                double dz = pz - lobe[1];
                // f is 0 at the lobe centre and 1 at its rim. ragged × colWarp moves the rim in or
                // out by up to ragged of the radius.
                double f = Math.sqrt(dx * dx + dz * dz) / (lobe[2] * (1D + ragged * colWarp));
                if (f >= 1D) continue;
                // The surface drops by 2.5·f⁴: about 0.16 at half radius and 2.5 at the rim.
                double ground = cy + lobe[3] + hills * hill - f * f * f * f * 2.5D;
                // At the centre the underside hangs r × depth below the ground, for example 16 for
                // r 20 and depth 0.8.
                double under = lobe[2] * (depth * Math.pow(1D - f, taper) + jag * drip * drip * (1D - f));
                colInside = true;
                // Where lobes overlap, the column takes the highest top and the lowest bottom.
                colTop = Math.max(colTop, ground);
                colBottom = Math.min(colBottom, ground - 1D - under);
                colEdge = Math.min(colEdge, f);
            }
            // The underside never reaches below y 14.
            colBottom = Math.max(colBottom, 14D);
            // Pools form only within the inner 60% of the nearest lobe. There the surface drops by
            // 1 and its top layer becomes SLIME.
            this.colPool = colInside && pools && colEdge < 0.6D && noise(seed + 3L, px * 0.11D, pz * 0.11D) > 0.45D;
            if (colPool) colTop -= 1D;
        }

        @Override
        public BlockState block(int x, int y, int z) {
            column(x, z);
            if (colInside && y <= colTop && y >= colBottom) {
                double below = colTop - y;
                // hash >>> 4 is never negative, so the % gives a valid index.
                if (below < 1D) return colPool ? SLIME : top[(hash(x, y, z) >>> 4) % top.length];
                // Soil runs 1.5 to 3.5 blocks deep, depending on the warp.
                if (below < 2.5D + colWarp) return soil;
                return bands[Math.floorMod(Mth.m_14107_((y + colWarp * 3D) / bandScale), bands.length)];
            }

            // Roots: a sparse tangle hanging off the underside, column-keyed so each is whole.
            if (colInside && y < colBottom && colEdge < 0.75D) {
                // The hash is keyed on x and z only, so a root keeps the same length and colour
                // down its whole column. One column in 16 qualifies.
                int hc = hash(x, 0, z);
                if ((hc & 15) == 0 && y > colBottom - (6 + ((hc >>> 4) & 31) % 22)) {
                    return ((hc >>> 9) & 1) == 0 ? MOSS : PURPLE;
                }
            }

            // Rocks scattered around the island: small, round, banded.
            for (double[] rock : rocks) {
                double vx = x + 0.5D - rock[0];
                double vy = y + 0.5D - rock[1];
                double vz = z + 0.5D - rock[2];
                double rr = rock[3];
                // Stretched downward below the centre, flat-topped above it.
                double sink = vy < 0D ? vy / (rr * 1.6D) : 0D;
                // Rocks are cut flat at 0.35 rr above the centre. Below it, the 1.6 stretch
                // matches the minY widening in the constructor. The top layer takes the surface
                // palette.
                if (vy <= rr * 0.35D && (vx * vx + vz * vz) / (rr * rr) + sink * sink < 1D) {
                    return vy > rr * 0.35D - 1D
                        ? top[(hash(x, y, z) >>> 4) % top.length]
                        : bands[Math.floorMod(Mth.m_14107_(y / bandScale), bands.length)];
                }
            }

            for (Mushroom m : mushrooms) {
                BlockState state = m.at(x, y, z);
                if (state != null) return state;
            }
            return null;
        }
    }

    /** A hollow eyeball looking along a random direction. */
    static final class Eye extends Feature {
        final double cx;
        final double cy;
        final double cz;
        final double r;
        final double[] look;

        Eye(double cx, double cy, double cz, double r, double[] look) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.r = r;
            this.look = look;
            bounds(cx, cy, cz, r, r, r);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double vx = x + 0.5D - cx;
            double vy = y + 0.5D - cy;
            double vz = z + 0.5D - cz;
            double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (d > r || d < r - 2.2D) return null;
            // How directly the point lies along the look direction: pupil, then iris, then white.
            double facing = (vx * look[0] + vy * look[1] + vz * look[2]) / d;
            if (facing > 0.975D) return BLACK;
            if (facing > 0.91D) return IRIS_DEEP;
            if (facing > 0.78D) return IRIS;
            // One block in 64 becomes a vein, only beyond about 66° from the look direction.
            return facing < 0.4D && (hash(x, y, z) & 63) == 0 ? VEIN : WHITE;
        }
    }

    /** A shelled orb with a hole bored through it along its axis, ringed in black. */
    static final class Orb extends Feature {
        final double cx;
        final double cy;
        final double cz;
        final double r;
        final double[] axis;

        Orb(double cx, double cy, double cz, double r, double[] axis) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.r = r;
            this.axis = axis;
            bounds(cx, cy, cz, r, r, r);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double vx = x + 0.5D - cx;
            double vy = y + 0.5D - cy;
            double vz = z + 0.5D - cz;
            double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // The shell is 2.5 thick, with a solid core out to 4.6 and hollow space between.
            if (d > r || (d < r - 2.5D && d > 4.6D)) return null;
            double along = vx * axis[0] + vy * axis[1] + vz * axis[2];
            double off = Math.sqrt(Math.max(0D, d * d - along * along));
            // The bore cuts through both shell and core, so the core shows almost only as black
            // collar.
            if (off < 3.2D) return null;          // the bore
            if (off < 4.4D) return BLACK;         // the collar
            return vy < -r * 0.45D ? PURPLE : MAGENTA;
        }
    }

    /** A glass sphere on a frame of parallels and meridians. */
    static final class Geodesic extends Feature {
        final double cx;
        final double cy;
        final double cz;
        final double r;

        Geodesic(double cx, double cy, double cz, double r) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.r = r;
            bounds(cx, cy, cz, r + 1D, r + 1D, r + 1D);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double vx = x + 0.5D - cx;
            double vy = y + 0.5D - cy;
            double vz = z + 0.5D - cz;
            double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // d is at least r - 0.7, which is 11.3, so it is never 0.
            if (Math.abs(d - r) > 0.7D) return null;
            // The frame: a parallel every PI/8 of latitude and a meridian every PI/7 of longitude,
            // with glass between them.
            double theta = Math.asin(Mth.m_14008_(vy / d, -1D, 1D));
            double phi = Math.atan2(vz, vx);
            double latStep = Math.PI / 8D;
            double lonStep = Math.PI / 7D;
            // These are arc lengths in blocks to the nearest parallel and meridian. lon is scaled
            // by cos(theta), so near the poles every point lies on a meridian. The parallels
            // include the equator and both poles.
            double lat = Math.abs(theta / latStep - Math.rint(theta / latStep)) * latStep * r;
            double lon = Math.abs(phi / lonStep - Math.rint(phi / lonStep)) * lonStep * r * Math.cos(theta);
            boolean onLat = lat < 0.7D;
            boolean onLon = lon < 0.7D;
            if (onLat && onLon) return BLACK;
            return onLat || onLon ? PURPLE : PANE;
        }
    }

    /** A torus around the axis (nx, ny, nz). */
    static final class Tube extends Feature {
        final double cx;
        final double cy;
        final double cz;
        final double major;
        final double minor;
        final double nx;
        final double ny;
        final double nz;
        final BlockState block;

        Tube(double cx, double cy, double cz, double major, double minor, double nx, double ny, double nz,
             BlockState block) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.major = major;
            this.minor = minor;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.block = block;
            // Major + minor + 1 covers the torus in any orientation.
            double reach = major + minor + 1D;
            bounds(cx, cy, cz, reach, reach, reach);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double vx = x + 0.5D - cx;
            double vy = y + 0.5D - cy;
            double vz = z + 0.5D - cz;
            // h is the offset along the axis, and q is the projection into the ring's plane. Both
            // assume (nx, ny, nz) has unit length. d is the distance from the ring's centre
            // circle.
            double h = vx * nx + vy * ny + vz * nz;
            double qx = vx - nx * h;
            double qy = vy - ny * h;
            double qz = vz - nz * h;
            double radial = Math.sqrt(qx * qx + qy * qy + qz * qz) - major;
            double d = Math.sqrt(radial * radial + h * h);
            if (d > minor) return null;
            // These compare by reference, so only a Tube built with the PURPLE or ORANGE constant
            // gets lights or a yellow side. One purple block in 16 is LIGHT. On orange tubes, the
            // side where h exceeds 0.55 of the minor radius is yellow.
            if (block == PURPLE && (hash(x, y, z) & 15) == 0) return LIGHT;
            if (block == ORANGE && h > minor * 0.55D) return YELLOW;
            return block;
        }
    }

    /** A cluster of glass shards radiating from a point. */
    static final class Crystals extends Feature {
        final double cx;
        final double cy;
        final double cz;
        final double[][] axes;
        final double[] lengths;
        final double[] radii;

        Crystals(double cx, double cy, double cz, Random random) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            int n = 5 + random.nextInt(4);
            this.axes = new double[n][];
            this.lengths = new double[n];
            this.radii = new double[n];
            for (int i = 0; i < n; i++) {
                axes[i] = unit(random);
                lengths[i] = 8D + random.nextDouble() * 10D;
                radii[i] = 1.8D + random.nextDouble() * 1.6D;
            }
            // 20 covers the furthest point a shard can reach, √(18² + 3.4²) ≈ 18.3.
            bounds(cx, cy, cz, 20D, 20D, 20D);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double vx = x + 0.5D - cx;
            double vy = y + 0.5D - cy;
            double vz = z + 0.5D - cz;
            for (int i = 0; i < axes.length; i++) {
                double t = vx * axes[i][0] + vy * axes[i][1] + vz * axes[i][2];
                // Shards start at the centre and run one way only.
                if (t < 0D || t > lengths[i]) continue;
                double ox = vx - axes[i][0] * t;
                double oy = vy - axes[i][1] * t;
                double oz = vz - axes[i][2] * t;
                double off = Math.sqrt(ox * ox + oy * oy + oz * oz);
                // The sine is zero at both ends, and the 0.6 power fattens the middle. Inside 40%
                // of the radius is the core.
                double shape = Math.sin(Math.PI * t / lengths[i]);
                double allowed = radii[i] * Math.pow(shape, 0.6D);
                if (off < allowed) return off < allowed * 0.4D ? CRYSTAL_CORE : CRYSTAL;
            }
            return null;
        }
    }

    /** A giant mushroom: a swaying, striped stalk under a domed cap. */
    static final class Mushroom extends Feature {
        private static final BlockState[][] CAPS = {
            { MAGENTA, PINK }, { MAGENTA, PINK }, { MAGENTA, PINK }, { PURPLE, MAGENTA }, { PINK, WHITE },
        };
        private static final BlockState[][] STALKS = {
            { LIME, YELLOW }, { LIME, YELLOW }, { WHITE, PINK },
        };

        final double cx;
        final double baseY;
        final double cz;
        final double height;
        final double stalk;
        final double cap;
        final double thick;
        final double sway;
        final double phase;
        final BlockState[] colours;
        final BlockState[] stripes;

        Mushroom(double cx, double baseY, double cz, double height, double stalk, double cap, Random random) {
            this.cx = cx;
            this.baseY = baseY;
            this.cz = cz;
            this.height = height;
            this.stalk = stalk;
            // Cap shape: plain, wide and flat, or narrow and tall.
            int shape = random.nextInt(3);
            // Shape 0 is plain; shape 1 is wide and flat; shape 2 is narrow and tall.
            this.cap = shape == 1 ? cap * 1.15D : shape == 2 ? cap * 0.8D : cap;
            this.thick = this.cap * (shape == 1 ? 0.25D : shape == 2 ? 0.7D : 0.45D);
            // Sway reaches its cap of 3 at a height of about 43.
            this.sway = Math.min(3D, height * 0.07D);
            this.phase = random.nextDouble() * 10D;
            this.colours = CAPS[random.nextInt(CAPS.length)];
            this.stripes = STALKS[random.nextInt(STALKS.length)];
            // Each drift is a difference of two sines, so it can reach 2 × sway.
            double reach = this.cap + sway * 2D + 2D;
            // The box spans from baseY - 2 to baseY + height + thick + 2.
            bounds(cx, baseY + (height + thick) / 2D, cz,
                reach, (height + thick) / 2D + 2D, reach);
        }

        /** Sideways offset of the stalk at height t above its base; zero at the base. */
        private double driftX(double t) {
            // Subtracting the phase term makes the drift 0 at t = 0, keeping the stalk's foot at
            // (cx, cz).
            return (Math.sin(t * 0.08D + phase) - Math.sin(phase)) * sway;
        }

        private double driftZ(double t) {
            return (Math.cos(t * 0.06D + phase) - Math.cos(phase)) * sway * 0.7D;
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double capY = baseY + height;
            // The cap follows the drift at the stalk's top.
            double dx = x + 0.5D - cx - driftX(height);
            double dz = z + 0.5D - cz - driftZ(height);

            // The cap: a hollow half-ellipsoid shell, closed underneath by a gill layer.
            double dy = y + 0.5D - capY;
            if (dy >= -1D && dy <= thick) {
                double e = (dx * dx + dz * dz) / (cap * cap) + (dy / thick) * (dy / thick);
                // Above the gills, e ≥ 0.45 keeps the shell hollow. The gill layer, from dy -1 up
                // to 0.5, is solid across, and one gill block in 32 is LIGHT.
                if (e <= 1D && (e >= 0.45D || dy < 0.5D)) {
                    return dy < 0.5D ? ((hash(x, y, z) & 31) == 0 ? LIGHT : CLAY_PURPLE)
                        : (hash(x, y, z) % 9 == 0 ? colours[1] : colours[0]);
                }
            }

            if (y >= baseY && y < capY) {
                double t = y - baseY;
                double ox = x + 0.5D - cx - driftX(t);
                double oz = z + 0.5D - cz - driftZ(t);
                // The stalk flares to 1.6× at its base and returns to its plain width from t = 4
                // up.
                double s = stalk * (1D + Math.max(0D, 1D - t / 4D) * 0.6D);
                // Stripes are 4 blocks each, counted on absolute y.
                if (ox * ox + oz * oz < s * s) return Math.floorMod(y, 8) < 4 ? stripes[0] : stripes[1];
            }
            return null;
        }
    }

    /** A tall spire: a core stem, two helical stripes around it, and rings of lights. */
    static final class Spire extends Feature {
        final double cx;
        final double baseY;
        final double cz;
        final double height;
        final double phase;

        Spire(double cx, double baseY, double cz, double height, double phase) {
            this.cx = cx;
            this.baseY = baseY;
            this.cz = cz;
            this.height = height;
            this.phase = phase;
            // 10 covers the rings, which reach 8.9, and the helices, which reach 5.5 + 1.8.
            bounds(cx, baseY + height / 2D, cz, 10D, height / 2D + 1D, 10D);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            double t = y - baseY;
            if (t < 0D || t > height) return null;
            double dx = x + 0.5D - cx;
            double dz = z + 0.5D - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 1.6D) return PURPLE;
            // Two helical stripes, half a turn apart.
            for (int k = 0; k < 2; k++) {
                // At 0.14 rad per block, each helix makes one turn about every 45 blocks. Its
                // stripe radius is √3.2 ≈ 1.8.
                double a = t * 0.14D + phase + k * Math.PI;
                double px = Math.cos(a) * 5.5D;
                double pz = Math.sin(a) * 5.5D;
                double ox = dx - px;
                double oz = dz - pz;
                if (ox * ox + oz * oz < 3.2D) {
                    boolean band = Math.floorMod(y, 10) < 5;
                    return k == 0
                        ? (band ? ORANGE : YELLOW)
                        : (band ? MAGENTA : PINK);
                }
            }
            // Rings at radius 8, one every 22 blocks up the stem.
            double ring = Math.floorMod((int) t, 22);
            // The ring value is a whole number, so this holds only at exactly 11: one-block rings
            // at t = 11, 33, 55 and so on.
            if (Math.abs(ring - 11D) < 0.9D && Math.abs(d - 8D) < 0.9D) {
                return (hash(x, y, z) & 3) == 0 ? LIGHT : IRIS;
            }
            return null;
        }
    }

    /** The feature a cell holds, if any, derived from the seed and the cell alone. */
    @Nullable
    private static Feature featureIn(int cellX, int cellY, int cellZ, long seed) {
        // The hub island takes the middle layer of cell (0, 0); the layers next to it stay empty.
        if (cellX == 0 && cellZ == 0) {
            // The hub island is rebuilt on every call. Its Random depends only on the seed, so it
            // comes out the same each time.
            if (cellY == 2) return Island.hub(seed);
            if (cellY == 1 || cellY == 3) return null;
        }

        // `^` binds more loosely than `+`, so the seed is XORed with the whole sum of the three
        // products. Each cell gets its own Random, and every draw below comes from it in a fixed
        // order. Adding, removing or reordering any draw reshapes every world already generated
        // from a seed.
        Random random = new Random(seed ^ cellX * 341873128712L + cellZ * 132897987541L + cellY * 4398042316799L);
        // x and z land 10 to 45 blocks into the cell. Likewise, y lands 8 to 35 blocks above its
        // layer's floor, so layer 0 spans y 30 to 57 and layer 4 spans y 206 to 233.
        double x = cellX * CELL + 10D + random.nextInt(CELL - 20);
        double z = cellZ * CELL + 10D + random.nextInt(CELL - 20);
        // Kept clear of the layer's floor and ceiling.
        double y = BASE_Y + cellY * LAYER + 8D + random.nextInt(LAYER - 16);

        // Inside the field: nothing near the junction, and fewer features the stronger the field.
        double neutral = neutrality(x, z);
        // Because `||` stops early, the extra draw happens only in cells at least 110 blocks from
        // the junction, and that draw shifts every later one there. Below strength 0.3 no cell is
        // removed. At 0.5 a cell is removed with chance 0.28, and at full strength with chance
        // 0.98.
        if (neutral > 0D && (Math.hypot(x - JUNCTION_X, z - JUNCTION_Z) < 110D
                || random.nextDouble() < (neutral - 0.3D) * 1.4D)) {
            return null;
        }

        // Some cells of the bottom layer grow a spire from near the floor of the world.
        if (cellY == 0 && random.nextInt(100) < 12) {
            // The spire rises from y 2 with a height of 110 to 199. Fill clips whatever lies below
            // minY().
            double base = 2D;
            return new Spire(x, base, z, BASE_Y - base + 90D + random.nextInt(90),
                random.nextDouble() * 10D);
        }

        if (random.nextInt(100) >= 72) return null;

        int roll = random.nextInt(100);
        // Once a cell passes the 72% gate, the shares are: small island 28%, eye 9%, orb 8%,
        // geodesic 6%, tube 11%, crystals 9%, planets 7% and large island 22%.
        if (roll < 28) {
            double r = 9D + Math.pow(random.nextDouble(), 1.5D) * 17D;
            // The island draws from its own Random, seeded by one draw here, so its internal draw
            // count never moves this cell's sequence. r runs from 9 to 26, skewed small by the 1.5
            // power. One island in three gets a single mushroom.
            return new Island(x, y, z, r, new Random(random.nextLong()), random.nextInt(3) == 0 ? 1 : 0);
        }
        if (roll < 37) return new Eye(x, y, z, 5D + random.nextInt(6), unit(random));
        if (roll < 45) return new Orb(x, y, z, 7D + random.nextInt(5), unit(random));
        if (roll < 51) return new Geodesic(x, y, z, 12D + random.nextInt(8));
        if (roll < 62) {
            double[] n = unit(random);
            // Shrinking the y part tips the axis toward horizontal, so most rings stand nearer
            // upright. The division by len restores the unit length Tube needs.
            n[1] *= 0.4D;
            double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            return new Tube(x, y, z, 12D + random.nextInt(10), 2.2D,
                n[0] / len, n[1] / len, n[2] / len, ORANGE);
        }
        if (roll < 71) return new Crystals(x, y, z, random);
        if (roll < 78) return new Planets(x, y, z, random);
        // The rest: a larger, lower island with several mushrooms.
        return new Island(x, y - 8D, z, 13D + random.nextInt(10), new Random(random.nextLong()),
            2 + random.nextInt(3));
    }

    /** A loose cluster of small banded spheres. */
    static final class Planets extends Feature {
        final double[][] spheres;

        Planets(double cx, double cy, double cz, Random random) {
            // A cluster holds three to five spheres.
            int n = 3 + random.nextInt(3);
            spheres = new double[n][];
            for (int i = 0; i < n; i++) {
                spheres[i] = new double[] {
                    cx + (random.nextDouble() - 0.5D) * 26D,
                    cy + (random.nextDouble() - 0.5D) * 18D,
                    cz + (random.nextDouble() - 0.5D) * 26D,
                    2.5D + random.nextDouble() * 3.5D,
                };
            }
            // Offsets of ±13 plus a radius of up to 6 give 19 horizontally; ±9 plus 6 gives 15
            // vertically.
            bounds(cx, cy, cz, 20D, 16D, 20D);
        }

        @Override
        public BlockState block(int x, int y, int z) {
            for (double[] s : spheres) {
                double vx = x + 0.5D - s[0];
                double vy = y + 0.5D - s[1];
                double vz = z + 0.5D - s[2];
                if (vx * vx + vy * vy + vz * vz < s[3] * s[3]) {
                    // Horizontal bands counted from the bottom of each sphere.
                    return switch (Math.floorMod((int) Math.floor((vy + s[3]) / 1.5D), 3)) {
                        case 0 -> PINK;
                        case 1 -> CLAY_MAGENTA;
                        default -> CLAY_PINK;
                    };
                }
            }
            return null;
        }
    }

    private static double[] unit(Random random) {
        double x;
        double y;
        double z;
        double len;
        // This samples inside the unit ball for an even spread of directions, rejecting squared
        // lengths under 1e-3. The number of draws varies, which shifts every later draw from the
        // same Random.
        do {
            x = random.nextDouble() * 2D - 1D;
            y = random.nextDouble() * 2D - 1D;
            z = random.nextDouble() * 2D - 1D;
            len = x * x + y * y + z * z;
        } while (len > 1D || len < 1e-3D);
        len = Math.sqrt(len);
        return new double[] { x / len, y / len, z / len };
    }

    // The noise: pure functions of position, so neighbouring chunks agree along their borders.

    private static int hash(int x, int y, int z) {
        // The int products wrap, and the result can be negative. Callers shift with >>> or mask
        // before using it as an index.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        return h ^ (h >>> 15);
    }

    private static double noise(long seed, double x, double z) {
        int x0 = Mth.m_14107_(x);
        int z0 = Mth.m_14107_(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep weights leave no creases along the lattice lines.
        fx = fx * fx * (3D - 2D * fx);
        fz = fz * fz * (3D - 2D * fz);
        double a = lattice(seed, x0, z0);
        double b = lattice(seed, x0 + 1, z0);
        double c = lattice(seed, x0, z0 + 1);
        double d = lattice(seed, x0 + 1, z0 + 1);
        // This is a bilinear blend of the four corners, so it stays within the lattice range [-1,
        // 1].
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    /** Two octaves of value noise. */
    private static double rolling(long seed, double x, double z) {
        // The weights sum to 1, so the result also stays within [-1, 1].
        return noise(seed, x, z) * 0.7D + noise(seed + 7L, x * 2.3D, z * 2.3D) * 0.3D;
    }

    private static double lattice(long seed, int x, int z) {
        long h = seed + x * -7046029254386353131L + z * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits give [0, 1), which is then mapped to [-1, 1).
        return (h >>> 11) * (1D / (1L << 53)) * 2D - 1D;
    }

    /** Index 0 most of the time, 1 and 2 less often. */
    private static int mostlyFirst(Random random) {
        int roll = random.nextInt(100);
        // The split is 60%, 20% and 20%.
        return roll < 60 ? 0 : roll < 80 ? 1 : 2;
    }

}
