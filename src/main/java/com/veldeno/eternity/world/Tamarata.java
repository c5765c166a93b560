package com.veldeno.eternity.world;

import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tamarata, the sand planet. Everything that makes the dimension belongs
 * here: the height field the terrain is carved from, the landing site, the
 * colosseum, the fragments floating in the sky, and the remnants scattered
 * across the dunes.
 *
 * All of it is a pure function of the world seed and block position.
 */
public final class Tamarata
{
    /** Landing pad. */
    public static final int LANDING_X = 16;
    public static final int LANDING_Z = 16;
    public static final int LANDING_Y = 72;

    /** The colosseum, out on the far side of the dunes. */
    public static final int ARENA_X = 168;
    public static final int ARENA_Z = 16;
    /** One above the arena's floor level. */
    public static final int ARENA_Y = 70;
    public static final int ARENA_RADIUS = 30;
    public static final int SEATS_RADIUS = 44;
    public static final int WALL_RADIUS = 47;

    /** Radius of the landing island's carved mass. */
    public static final int ISLAND_RADIUS = 20;

    /** Remnants are placed one per cell at most, cells this many blocks wide. */
    private static final int CELL = 64;

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState SMOOTH = Blocks.f_50396_.m_49966_();
    private static final BlockState CHISELED = Blocks.f_50395_.m_49966_();
    private static final BlockState CLAY = Blocks.f_50352_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50058_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50333_.m_49966_();
    private static final BlockState QUARTZ_PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState QUARTZ_CHISELED = Blocks.f_50282_.m_49966_();
    private static final BlockState PRISMARINE = Blocks.f_50378_.m_49966_();
    private static final BlockState DARK_PRISMARINE = Blocks.f_50379_.m_49966_();
    private static final BlockState SEA_LANTERN = Blocks.f_50386_.m_49966_();
    private static final BlockState IRON_BARS = Blocks.f_50183_.m_49966_();
    private static final BlockState IRON = Blocks.f_50075_.m_49966_();
    private static final BlockState BRICK = Blocks.f_50222_.m_49966_();
    private static final BlockState BRICK_CRACKED = Blocks.f_50224_.m_49966_();
    private static final BlockState BRICK_CHISELED = Blocks.f_50225_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState FENCE = Blocks.f_50479_.m_49966_();
    private static final BlockState SANDBAG = Blocks.f_50106_.m_49966_();

    private Tamarata() {}

    public static ResourceKey<Level> dimension()
    {
        return TamarataPlanet.DIMENSION;
    }

    /** The dunes' surface block. */
    public static BlockState redSand()
    {
        return RED_SAND;
    }

    private static BlockState clay(DyeColor colour)
    {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(colour.m_41065_() + "_terracotta")).m_49966_();
    }

    private static BlockState bone(Direction.Axis axis)
    {
        return Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
    }

    // ── Noise ──────────────────────────────────────────────────────────────

    static double hash(long seed, int x, int z)
    {
        // Coordinates are multiplied as longs by odd 64-bit constants, so negative and large x and
        // z neither overflow int nor collide trivially. The shifts and multiplies that follow
        // spread every input bit across the result.
        long h = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        h *= 0x94d049bb133111ebL;
        h ^= h >>> 32;
        // The top 53 bits times 2^-53 give a double in [0, 1). The largest is (2^53 - 1) / 2^53,
        // so 1.0 never comes out.
        return ((h >>> 11) * (1.0 / (1L << 53)));
    }

    private static double hash3(long seed, int x, int y, int z)
    {
        // y only alters the seed; at y = 0 this equals hash(seed, x, z), which is how the y = 0
        // calls get one value per column.
        return hash(seed ^ (y * 7146057691288625177L), x, z);
    }

    /** Smoothly blended value noise, 0..1. */
    static double noise(long seed, double x, double z)
    {
        int x0 = Mth.m_14107_(x);
        int z0 = Mth.m_14107_(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep weight 3f^2 - 2f^3: slope zero at lattice points, so cells join without
        // creases. f = 0.25 gives 0.15625; f = 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(seed, x0, z0);
        double b = hash(seed, x0 + 1, z0);
        double c = hash(seed, x0, z0 + 1);
        double d = hash(seed, x0 + 1, z0 + 1);
        // Expanded bilinear blend of the four corners; the result stays between the smallest and
        // largest corner, so within 0..1.
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    static double fbm(long seed, double x, double z)
    {
        // Weights 4, 2 and 1 sum to 7, keeping the result in 0..1. Non-integer scales 2.03 and 4.1
        // keep the octaves' lattices from lining up.
        return (noise(seed, x, z) * 4
                + noise(seed + 1, x * 2.03, z * 2.03) * 2
                + noise(seed + 2, x * 4.1, z * 4.1)) / 7.0;
    }

    // ── Height field ───────────────────────────────────────────────────────

    /**
     * Ground height at a column. Rolling wind-dune ridges, impact craters,
     * and the two flattened sites the rest of the dimension is built around.
     */
    public static double height(long seed, int x, int z)
    {
        // Base ground runs 66..75 before dunes, craters and the site blends.
        double base = 66 + 9 * fbm(seed, x / 110.0, z / 110.0);
        // Dune ridges: sharp crest, gentle windward slope.
        double warp = fbm(seed + 11, x / 60.0, z / 60.0) * 5;
        // The ridge direction (0.82, 0.57) is about unit length, so crests repeat about every 11
        // blocks across it. The warp shifts them by up to 5 periods.
        double along = (x * 0.82 + z * 0.57) / 11.0 + warp;
        double crest = along - Math.floor(along);
        // A ramp rising over 0.7 of each period to 1 at the crest, then dropping over 0.3. Squared
        // and scaled by 2..6: crest 0.35 gives 0.25, so 0.5..1.5 blocks.
        double dune = crest < 0.7 ? crest / 0.7 : (1 - crest) / 0.3;
        base += dune * dune * (2.0 + 4.0 * fbm(seed + 13, x / 70.0, z / 70.0));
        // Impact craters punched into the dunes, at most one per cell.
        base += crater(seed, x, z);
        // Blend toward a flat level near the landing site and near the arena.
        double land = Math.hypot(x - LANDING_X - 0.5, z - LANDING_Z - 0.5);
        // Landing ground is pinned to 71 out to 16 blocks and fades to natural by 34. The +0.5
        // measures from block centres.
        base = blend(base, LANDING_Y - 1, land, 16, 34);
        double arena = Math.hypot(x - ARENA_X - 0.5, z - ARENA_Z - 0.5);
        // Arena ground is pinned to 69 out to 49, past the wall at 48, then fades by 73. The two
        // sites are 152 apart, so the zones never overlap.
        base = blend(base, ARENA_Y - 1, arena, 49, 73);
        return base;
    }

    private static double blend(double natural, double level, double distance, double inner, double outer)
    {
        if (distance >= outer) return natural;
        // Full weight inside inner, linear to zero at outer, then smoothstepped. Inner 16, outer
        // 34: distance 25 gives 0.5, distance 20 gives about 0.87.
        double f = distance <= inner ? 1 : 1 - (distance - inner) / (outer - inner);
        f = f * f * (3 - 2 * f);
        return natural + (level - natural) * f;
    }

    /** Crater relief: a bowl below ground, a raised rim around it. */
    private static double crater(long seed, int x, int z)
    {
        double total = 0;
        // Crater cells are 96 wide; a centre lies 16..80 into its cell and the rim reaches 1.6 x
        // 22 = 35.2 blocks. That reaches only into adjacent cells, so the 3 x 3 search finds every
        // crater that matters.
        int cx = Math.floorDiv(x, 96);
        int cz = Math.floorDiv(z, 96);
        for (int i = -1; i <= 1; i++)
        for (int j = -1; j <= 1; j++)
        {
            Crater c = craterIn(seed, cx + i, cz + j);
            if (c == null) continue;
            double d = Math.hypot(x - c.x, z - c.z) / c.radius;
            if (d < 1.0)
            {
                // Parabolic bowl.
                total -= c.depth * (1 - d * d);
            }
            else if (d < 1.6)
            {
                // Raised rim outside the bowl.
                double rim = (d - 1.0) / 0.6;
                // The rim is a sine hump over d = 1..1.6, peaking near 0.3 x depth and leaning
                // toward the bowl.
                total += c.depth * 0.35 * Math.sin(rim * Math.PI) * (1 - rim * 0.3);
            }
        }
        return total;
    }

    private static final class Crater
    {
        final double x, z, radius, depth;

        Crater(double x, double z, double radius, double depth)
        {
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.depth = depth;
        }
    }

    @Nullable
    private static Crater craterIn(long seed, int cx, int cz)
    {
        // About 45% of cells hold a crater candidate.
        if (hash(seed + 21, cx, cz) > 0.45) return null;
        double x = cx * 96 + 16 + hash(seed + 22, cx, cz) * 64;
        double z = cz * 96 + 16 + hash(seed + 23, cx, cz) * 64;
        // Keep craters away from the bespoke buildings.
        if (nearSites(x, z, 70.0)) return null;
        double radius = 6 + hash(seed + 24, cx, cz) * 16;
        // Radius 6..22, depth 0.35..0.6 of it: radius 10 gives a bowl 3.5..6 deep.
        return new Crater(x, z, radius, radius * (0.35 + hash(seed + 25, cx, cz) * 0.25));
    }

    private static boolean nearSites(double x, double z, double range)
    {
        // The arena's range is widened by its wall radius.
        return Math.hypot(x - LANDING_X, z - LANDING_Z) < range
            || Math.hypot(x - ARENA_X, z - ARENA_Z) < range + WALL_RADIUS;
    }

    /** True inside the inner part of any crater bowl. */
    private static boolean inCraterBowl(long seed, int x, int z)
    {
        int cx = Math.floorDiv(x, 96), cz = Math.floorDiv(z, 96);
        for (int i = -1; i <= 1; i++)
        for (int j = -1; j <= 1; j++)
        {
            Crater c = craterIn(seed, cx + i, cz + j);
            // Only the inner 70% of the radius counts, matching the scorched surface in column().
            if (c != null && Math.hypot(x - c.x, z - c.z) < c.radius * 0.7)
                return true;
        }
        return false;
    }

    // ── Terrain columns ────────────────────────────────────────────────────

    /**
     * One vertical column of natural terrain: bedrock at the bottom, then
     * stone, sandstone, bands of terracotta, and a skin of red sand on top.
     * Scorched ground and crater bowls get glass and dark terracotta at the
     * surface. Positions above the surface are null.
     */
    public static void column(long seed, int x, int z, BlockState[] out)
    {
        double h = height(seed, x, z);
        int top = Mth.m_14107_(h);
        boolean scorched = fbm(seed + 31, x / 45.0, z / 45.0) > 0.7 || inCraterBowl(seed, x, z);
        // Mesa bands, shifted up and down by noise.
        double bandShift = fbm(seed + 33, x / 80.0, z / 80.0) * 6;

        // The array index is the block's y; entries above the surface are nulled, so callers must
        // treat null as leaving the position empty.
        for (int y = 0; y < out.length; y++)
        {
            if (y > top)
            {
                out[y] = null;
                continue;
            }
            // Layer 0 is always bedrock; layers 1 and 2 are bedrock in about half the columns.
            // This check runs before the surface test, so a surface at 2 or lower can be bedrock.
            if (y == 0 || (y <= 2 && hash3(seed, x, y, z) < 0.5))
            {
                out[y] = BEDROCK;
                continue;
            }
            // depth 0 is the surface. The sand skin is 3..5 blocks deep, since the noise term
            // truncates to 0..2.
            int depth = top - y;
            if (depth == 0 && scorched)
            {
                // Scorched surface: glass among black, brown and gray terracotta.
                double r = hash3(seed + 1, x, y, z);
                out[y] = r < 0.16 ? GLASS
                        : r < 0.62 ? clay(DyeColor.BLACK)
                        : r < 0.85 ? clay(DyeColor.BROWN)
                        : clay(DyeColor.GRAY);
            }
            else if (depth < 3 + (int) (fbm(seed + 35, x / 20.0, z / 20.0) * 3))
            {
                // Skin of sand; black terracotta under scorched ground.
                out[y] = scorched && depth < 2 ? clay(DyeColor.BLACK) : RED_SAND;
            }
            else if (depth < 16)
            {
                // Adding bandShift (0..6) tilts the strata across the dunes.
                out[y] = band(y + bandShift);
            }
            else if (depth < 26)
            {
                out[y] = SANDSTONE;
            }
            else
            {
                out[y] = STONE;
            }
        }
    }

    /** Mesa-cliff colours for a given height, so exposed folds read as stacked strata. */
    private static BlockState band(double y)
    {
        // Strata repeat every 11 blocks; floorMod keeps negative heights in 0..10.
        switch (Math.floorMod((int) Math.floor(y), 11))
        {
            case 0: case 1: return clay(DyeColor.ORANGE);
            case 2:         return clay(DyeColor.RED);
            case 3:         return CLAY;
            case 4:         return clay(DyeColor.YELLOW);
            case 5: case 6: return clay(DyeColor.ORANGE);
            case 7:         return clay(DyeColor.BROWN);
            case 8:         return clay(DyeColor.WHITE);
            case 9:         return clay(DyeColor.RED);
            default:        return CLAY;
        }
    }

    // ── Sites ──────────────────────────────────────────────────────────────

    /**
     * The block of the landing pad or the colosseum at a position, or null
     * outside them.
     */
    @Nullable
    public static BlockState site(long seed, int x, int y, int z)
    {
        double land = Math.hypot(x - LANDING_X, z - LANDING_Z);
        // Measured from block corners. Between 12.5 and 16 only the layers above the floor are
        // written; the floor level there stays natural.
        if (land < 16.0)
        {
            return landing(seed, x, y, z, land);
        }
        double arena = Math.hypot(x - ARENA_X, z - ARENA_Z);
        // Covers the wall ring, which ends at 48.
        if (arena <= WALL_RADIUS + 1)
        {
            return colosseum(seed, x, y, z, arena);
        }
        return null;
    }

    /** The landing pad: a sandstone disc with a chiselled cross and ring, quartz pillars around it. */
    @Nullable
    private static BlockState landing(long seed, int x, int y, int z, double r)
    {
        int floor = LANDING_Y - 1;
        if (y == floor && r < 12.5)
        {
            // The chiselled cross runs along x = 16 and z = 16; the ring is radius 8 to within
            // half a block.
            boolean line = Math.abs(x - LANDING_X) == 0 || Math.abs(z - LANDING_Z) == 0
                    || Math.abs(r - 8.0) < 0.5;
            return line ? CHISELED : hash3(seed, x, y, z) < 0.12 ? SANDSTONE : SMOOTH;
        }
        // Above the floor, only layers up to floor + 11 are forced to air; higher returns null and
        // leaves whatever is there.
        if (y > floor)
        {
            // Quartz pillars of random height at the eight compass points.
            double angle = Math.atan2(z - LANDING_Z, x - LANDING_X);
            // k picks the nearest of eight directions, 45 degrees apart.
            int k = (int) Math.round(angle / (Math.PI / 4));
            // Pillars stand 11 blocks out; the 0.9 window admits one or two columns per pillar.
            double ox = LANDING_X + Math.cos(k * Math.PI / 4) * 11.0;
            double oz = LANDING_Z + Math.sin(k * Math.PI / 4) * 11.0;
            if (Math.abs(x - ox) < 0.9 && Math.abs(z - oz) < 0.9)
            {
                // Heights 3..9, one per direction, capped with a chiselled block.
                int h = 3 + (int) (hash(seed + 41, k, 7) * 7);
                int over = y - floor;
                if (over <= h) return over == h ? QUARTZ_CHISELED : QUARTZ_PILLAR;
            }
            // Drifted sand near the rim.
            if (y == floor + 1 && r > 9.5 && fbm(seed + 43, x / 4.0, z / 4.0) > 0.6)
                return RED_SAND;
            // Clear the air above the pad.
            return y < floor + 12 ? AIR : null;
        }
        return null;
    }

    /** The half-ruined amphitheatre: floor, stepped seats and broken wall. */
    @Nullable
    private static BlockState colosseum(long seed, int x, int y, int z, double r)
    {
        int floor = ARENA_Y - 1;
        double angle = Math.atan2(z - ARENA_Z, x - ARENA_X);
        // The gate test takes the bearing's offset from the nearest multiple of 90 degrees; under
        // 4.2 degrees is a gate, about 3.4 blocks either side of the axis at r = 46. Ruin is zero
        // wherever the bearing noise is below 0.35 and reaches 1 near 0.8, so whole arcs of seats
        // and wall decay together.
        double degrees = Math.toDegrees(angle);
        // Four cardinal gates cut through the seats and the wall.
        boolean gate = Math.abs(Mth.m_14175_(degrees - Math.round(degrees / 90.0) * 90.0)) < 4.2;
        // Ruin amount varies by compass bearing.
        double ruin = Mth.m_14008_((noise(seed + 51, angle * 5.0, 0.5) - 0.35) * 2.2, 0.0, 1.0);

        if (r <= ARENA_RADIUS) // The arena floor.
        {
            if (y == floor)
            {
                // Chiselled rings and centre on a smooth sandstone floor.
                if (Math.abs(r - 10.0) < 0.6
                        || Math.abs(r - 22.0) < 0.6
                        || r < 2.2)
                {
                    return CHISELED;
                }
                return hash3(seed, x, y, z) < 0.08 ? SANDSTONE : SMOOTH;
            }
            // Sand has blown across the floor.
            if (y == floor + 1 && fbm(seed + 53, x / 6.0, z / 6.0) > 0.62) return RED_SAND;
            // Clear air above the floor.
            return y > floor && y < floor + 40 ? AIR : null;
        }

        if (r <= SEATS_RADIUS) // Stepped seating bowl.
        {
            // Each tier is 2 blocks deep and 2 higher: r = 30 sits at floor + 1, r = 44 at floor +
            // 15.
            int tier = (int) ((r - ARENA_RADIUS) / 2);
            int seat = floor + 1 + tier * 2;
            // Ruined seats sink: tier 5 (11 up) at ruin 0.8 drops to 11 x 0.6 x 0.6 = 3.96, so 3
            // up, plus 1 in 30% of columns.
            if (ruin > 0.55) seat = floor + (int) ((seat - floor) * (1.4 - ruin) * 0.6)
                    + (hash3(seed + 2, x, 0, z) < 0.3 ? 1 : 0);
            // Gates clear 8 layers through the seats.
            if (gate && y > floor && y < floor + 9) return AIR;
            if (y > floor && y <= seat)
            {
                if (ruin > 0.55)
                {
                    double roll = hash3(seed + 3, x, y, z);
                    return roll < 0.3 ? RED_SAND : roll < 0.45 ? GRAVEL : SANDSTONE;
                }
            // The top step alternates smooth and chiselled tier by tier.
            return y == seat ? (tier % 2 == 0 ? SMOOTH : CHISELED) : SANDSTONE;
            }
            return y > floor && y < floor + 40 ? AIR : null;
        }

        // The outer wall: a pier every nine degrees, arched storeys seven
        // blocks tall, its height cut down by ruin.
        double step = 9.0;
        // Arc distance in blocks from the nearest pier line; at r = 46 piers are 7.2 blocks apart.
        double into = Math.abs(Mth.m_14175_(degrees - Math.round(degrees / step) * step)) * r * Math.PI
                / 180.0;
        int full = 20;
        // Full height 20 falls to 3 at full ruin; ruin 0.5 gives 11. A further 0..2 is taken per
        // pier span.
        int height = (int) (full * (1 - ruin * 0.85))
                - (int) (hash(seed + 55, (int) Math.round(degrees / step), 3) * 3);
        if (y > floor && y < floor + 40)
        {
            if (gate && y < floor + 10) return AIR;
            int over = y - floor;
            // Above a broken wall, layers up to 25 are cleared and higher ones left alone.
            if (over > height) return over < 26 ? AIR : null;
            // Storeys are 7 layers; layer 1 and every seventh layer (7, 14, 21) are chiselled
            // bands.
            int storey = (over - 1) / 7;
            int inStorey = (over - 1) % 7;
            boolean band = inStorey == 6 || over == 1;
            double half = step * r * Math.PI / 180.0 / 2.0;
            double fromPier = into;
            // The opening runs from the pier face at 1.6 to mid-span. At r = 46 that is 1.6..3.6,
            // 2 blocks wide.
            double width = half - 1.6;
            if (!band && inStorey >= 1 && storey < 3 && fromPier > 1.6)
            {
                double across = (fromPier - 1.6 - width / 2.0) / (width / 2.0);
                // The arch top rises from 3.6 at the sides to 5.0 in the middle, so the middle
                // clears layers 1..5 under the band.
                double top = 3.6 + Math.sqrt(Math.max(0, 1.0 - across * across)) * 1.4;
                if (inStorey <= top) return AIR;
            }
            // Ragged top course.
            if (over == height && hash3(seed + 4, x, y, z) < 0.5) return AIR;
            return band ? CHISELED : fromPier < 1.6 ? SMOOTH : SANDSTONE;
        }
        return null;
    }

    // ── Floating fragments ─────────────────────────────────────────────────

    /** Cell size and vertical range of the floating fragments. */
    public static final int FRAGMENT_CELL = 20;
    public static final int FRAGMENT_LOW = 24;
    public static final int FRAGMENT_HIGH = 150;

    /**
     * The carving threshold in fragment() is at most 0.75 + 0.3 + 0.3 = 1.35 radii, so 1.35 radii
     * bounds how far any block can lie from the centre.
     */
    private static final double FRAGMENT_REACH = 1.35;

    public interface FragmentSink
    {
        void put(int x, int y, int z, BlockState state);
    }

    /**
     * Floating fragments: ragged ellipsoids of stone with a red sand cap and
     * terracotta bands under it, a few of quartz and prismarine. Writes every
     * fragment block within this chunk to the sink.
     */
    public static void fragmentsInChunk(long seed, int chunkX, int chunkZ, FragmentSink sink)
    {
        int x0 = chunkX * 16, z0 = chunkZ * 16;
        // Fragment cells are 20 blocks on each axis; vertically cells 1..7 cover 24..150.
        for (int cx = Math.floorDiv(x0, FRAGMENT_CELL); cx <= Math.floorDiv(x0 + 15, FRAGMENT_CELL); cx++)
        for (int cz = Math.floorDiv(z0, FRAGMENT_CELL); cz <= Math.floorDiv(z0 + 15, FRAGMENT_CELL); cz++)
        for (int cy = Math.floorDiv(FRAGMENT_LOW, FRAGMENT_CELL); cy <= Math.floorDiv(FRAGMENT_HIGH, FRAGMENT_CELL); cy++)
        {
            double[] f = fragmentIn(seed, cx, cy, cz);
            if (f == null) continue;
            double reach = f[3] * FRAGMENT_REACH + 1;
            // Bounds are the intersection of chunk, cell and fragment box. fragment() only
            // consults the cell holding the position, so a fragment is cut flat at its cell's
            // faces: a centre 4 blocks in with reach 8.3 loses its outer part.
            int minX = Math.max(Math.max(x0, cx * FRAGMENT_CELL), (int) Math.floor(f[0] - reach));
            int maxX = Math.min(Math.min(x0 + 15, cx * FRAGMENT_CELL + FRAGMENT_CELL - 1), (int) Math.ceil(f[0] + reach));
            int minZ = Math.max(Math.max(z0, cz * FRAGMENT_CELL), (int) Math.floor(f[2] - reach));
            int maxZ = Math.min(Math.min(z0 + 15, cz * FRAGMENT_CELL + FRAGMENT_CELL - 1), (int) Math.ceil(f[2] + reach));
            // Vertical distance is stretched by 1.3 in fragment(), so the same reach covers fewer
            // layers.
            int minY = Math.max(Math.max(FRAGMENT_LOW, cy * FRAGMENT_CELL), (int) Math.floor(f[1] - reach / 1.3));
            int maxY = Math.min(Math.min(FRAGMENT_HIGH, cy * FRAGMENT_CELL + FRAGMENT_CELL - 1), (int) Math.ceil(f[1] + reach / 1.3));
            for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
            {
                BlockState state = fragment(seed, x, y, z);
                if (state != null) sink.put(x, y, z, state);
            }
        }
    }

    /** The block of the fragment containing this position, or null if it is air. */
    @Nullable
    public static BlockState fragment(long seed, int x, int y, int z)
    {
        if (y < FRAGMENT_LOW || y > FRAGMENT_HIGH) return null;
        // Only the cell holding the position is tried; a neighbour's fragment never reaches in
        // here.
        double[] f = fragmentIn(seed, Math.floorDiv(x, FRAGMENT_CELL),
                Math.floorDiv(y, FRAGMENT_CELL), Math.floorDiv(z, FRAGMENT_CELL));
        if (f == null) return null;
        double fx = f[0], fy = f[1], fz = f[2], radius = f[3], roll = f[4];
        // Vertical offsets count 1.3 times, flattening fragments top to bottom.
        double dx = x + 0.5 - fx, dy = (y + 0.5 - fy) * 1.3, dz = z + 0.5 - fz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
        // Ragged outline: the carving boundary wanders with noise.
        double ragged = 0.75 + hash3(seed + 86, x, y, z) * 0.3
                + noise(seed + 87, (x + y) / 2.0, (z - y) / 2.0) * 0.3;
        // The outline wanders between 0.75 and 1.35 radii.
        if (d > ragged) return null;

        // A few fragments are of quartz and prismarine.
        if (roll < 0.025)
            return hash3(seed + 88, x, y, z) < 0.7 ? QUARTZ : PRISMARINE;

        // The cap is everything above half a radius over the centre; the two layers below it take
        // strata colours. Only rolls under 0.025, about a sixth of fragments, are quartz and
        // prismarine.
        double top = fy + radius * 0.5;
        if (y + 0.5 > top) return RED_SAND; // Sand cap.
        // Terracotta bands under the cap.
        if (y + 0.5 > top - 2) return band(y);
        // Rolls 0.025..0.08 make sandstone fragments; the rest are stone.
        return roll < 0.08 ? SANDSTONE : STONE;
    }

    /** The fragment in a cell, or null: centre x, y, z, radius and roll. */
    @Nullable
    private static double[] fragmentIn(long seed, int cx, int cy, int cz)
    {
        double roll = hash3(seed + 81, cx, cy, cz);
        // About 16% of cells hold a fragment.
        if (roll > 0.16) return null;
        // The centre lies 4..16 into the cell on each axis; radius 1.2..5.4.
        return new double[]{
                cx * FRAGMENT_CELL + 4 + hash3(seed + 82, cx, cy, cz) * (FRAGMENT_CELL - 8),
                cy * FRAGMENT_CELL + 4 + hash3(seed + 83, cx, cy, cz) * (FRAGMENT_CELL - 8),
                cz * FRAGMENT_CELL + 4 + hash3(seed + 84, cx, cy, cz) * (FRAGMENT_CELL - 8),
                1.2 + hash3(seed + 85, cx, cy, cz) * 4.2, roll};
    }

    // ── Remnants ──────────────────────────────────────────────────────────

    /**
     * A ruin scattered over the dunes: a broken tower, a fallen giant, a
     * skeleton, a bone pile, a trench or a battlefield. Found through
     * {@link #remnantsNear}.
     */
    public abstract static class Remnant
    {
        final int x, z, radius; // World column and footprint.
        final int ground;  // The column's surface level.
        final long seed;

        Remnant(long seed, int x, int z, int radius, int ground)
        {
            this.seed = seed;
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.ground = ground;
        }

        /** Block placed at a position, or null to leave it as it is. */
        @Nullable
        public abstract BlockState at(int px, int py, int pz, int surface);

        /** The lowest level the remnant can reach. */
        public int minY()
        {
            // maxY covers the tallest tower, whose clearing ends at ground + 57.
            return ground - 20;
        }

        public int maxY()
        {
            return ground + 64;
        }

        /** Loose furnishings to place within the footprint. */
        public void decorations(java.util.List<Decoration> out)
        {
        }

        public boolean touches(int chunkX, int chunkZ)
        {
            // Square box test, inclusive on both ends; at() may still return null across much of
            // it.
            return x + radius >= chunkX * 16 && x - radius <= chunkX * 16 + 15
                    && z + radius >= chunkZ * 16 && z - radius <= chunkZ * 16 + 15;
        }
    }

    /** A loose furnishing to place at a position. */
    public static final class Decoration
    {
        public enum Kind { ARMOUR_STAND, BANNER, SKULL, PAD }

        public final Kind kind;
        public final int x, y, z;
        public final float facing;
        public final int variant;
        public final long seed;

        Decoration(Kind kind, int x, int y, int z, float facing, int variant, long seed)
        {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.facing = facing;
            this.variant = variant;
            this.seed = seed;
        }
    }

    /**
     * The remnants whose footprint touches this chunk. The list is fixed by
     * the seed alone, so remnants at chunk borders are painted in full from
     * both sides.
     */
    public static java.util.List<Remnant> remnantsNear(long seed, int chunkX, int chunkZ)
    {
        java.util.List<Remnant> found = new java.util.ArrayList<>();
        // The widest footprint is 22 and centres sit 12..51 into a 64-block cell. A remnant
        // touching this chunk has its centre within -22..+37 of the chunk origin, and this window
        // covers that with margin.
        int minCell = Math.floorDiv(chunkX * 16 - 40, CELL), maxCell = Math.floorDiv(chunkX * 16 + 56, CELL);
        int minCellZ = Math.floorDiv(chunkZ * 16 - 40, CELL), maxCellZ = Math.floorDiv(chunkZ * 16 + 56, CELL);
        for (int cx = minCell; cx <= maxCell; cx++)
        for (int cz = minCellZ; cz <= maxCellZ; cz++)
        {
            // The list depends only on seed and cell, so both chunks at a border rebuild the same
            // remnant.
            Remnant remnant = remnantIn(seed, cx, cz);
            if (remnant != null && remnant.touches(chunkX, chunkZ)) found.add(remnant);
        }
        return found;
    }

    @Nullable
    private static Remnant remnantIn(long seed, int cx, int cz)
    {
        // Each cell seeds its own Random from the seed and cell. The draw order fixes every
        // remnant: placement roll, x, z, sub-seed, kind roll, then the kind's constructor draws.
        // Inserting or reordering a draw reshuffles them all; cells never affect each other.
        java.util.Random random = new java.util.Random(
                seed ^ (cx * 341873128712L) ^ (cz * 132897987541L) ^ 0x7a3a7a7aL);
        // About 70% of cells get a remnant.
        if (random.nextInt(100) >= 70) return null;
        // Centres stay 12..51 into the cell.
        int x = cx * CELL + 12 + random.nextInt(CELL - 24);
        int z = cz * CELL + 12 + random.nextInt(CELL - 24);
        // Remnants keep 46 blocks from the landing centre and 93 from the arena's.
        if (nearSites(x, z, 46)) return null;
        // Ground is sampled at the centre column only; at() gets each column's own surface
        // separately.
        int ground = Mth.m_14107_(height(seed, x, z));
        long s = random.nextLong();
        int roll = random.nextInt(100);
        // Kinds by roll: tower 22%, colossus 14%, ribcage 16%, skull pile 10%, trench 16%,
        // battlefield 22%.
        if (roll < 22) return new Tower(s, x, z, ground, random);
        if (roll < 36) return new Colossus(s, x, z, ground, random);
        if (roll < 52) return new Ribcage(s, x, z, ground, random);
        if (roll < 62) return new SkullPile(s, x, z, ground, random);
        if (roll < 78) return new Trench(s, x, z, ground, random);
        return new Battlefield(s, x, z, ground, random);
    }

    /** A ruined quartz tower, its top broken off at a slant, debris around its foot. */
    static final class Tower extends Remnant
    {
        final int half, tall;
        final double shearX, shearZ; // Direction the broken top slants toward.
        final boolean round;

        Tower(long seed, int x, int z, int ground, java.util.Random random)
        {
            // Half-width 2..4 and height 18..53; debris reaches half + 7, at most 11, inside the
            // footprint of 12.
            super(seed, x, z, 12, ground);
            this.half = 2 + random.nextInt(3);
            this.tall = 18 + random.nextInt(36);
            double a = random.nextDouble() * Math.PI * 2;
            this.shearX = Math.cos(a);
            this.shearZ = Math.sin(a);
            this.round = random.nextBoolean();
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            int dx = px - x, dz = pz - z;
            double d = round ? Math.hypot(dx, dz) : Math.max(Math.abs(dx), Math.abs(dz));
            // Nothing below the lower of ground - 3 and surface - 1 is touched.
            if (py < Math.min(ground - 3, surface - 1)) return null;
            if (d <= half + 0.5)
            {
                // The broken top slants along the shear direction.
                double lean = (dx * shearX + dz * shearZ) / (half + 1.0);
                // For a round tower lean stays within about -1..1, so the broken top lands
                // 0.24..1.0 of tall above ground, less 0..2 per column.
                int top = ground + (int) (tall * (0.62 + 0.38 * lean))
                        - (int) (hash3(seed, px, 0, pz) * 3);
                // Clears up to ground + tall + 3 so terrain does not fill the broken top.
                if (py > top) return py < ground + tall + 4 ? AIR : null; // Smashed off.
                boolean wall = d > half - 0.6;
                // The shell is the outer 0.6 of the radius; inside, floors repeat every 9 layers
                // above ground.
                if (!wall)
                {
                    // Hollow inside, with a floor every nine blocks.
                    return py <= ground ? QUARTZ : (py - ground) % 9 == 0 ? QUARTZ : AIR;
                }
                // The outer shell: prismarine courses, lanterns, windows and holes.
                int level = py - ground;
                if (level % 9 == 0) return DARK_PRISMARINE;
                if (level % 9 == 4 && hash3(seed + 1, px, py, pz) < 0.1) return SEA_LANTERN;
                // Windows sit on the centre lines of the four faces, at levels 3..6 of each 9.
                boolean window = level % 9 >= 3 && level % 9 <= 6 && (Math.abs(dx) == 0 || Math.abs(dz) == 0);
                if (window) return hash3(seed + 2, px, py, pz) < 0.35 ? IRON_BARS : AIR;
                // Holes get likelier with height: 6% at ground, 12% at level 12.
                if (hash3(seed + 3, px, py, pz) < 0.06 * (1 + level / 12.0)) return AIR;
                return level % 9 == 8 ? PRISMARINE : QUARTZ;
            }
            // Debris scattered around the foot.
            if (d < half + 7 && py == surface + 1)
            {
                double roll = hash3(seed + 4, px, py, pz);
                // near falls from 1 at the wall to 0 seven blocks out.
                double near = 1 - (d - half) / 7.0;
                if (roll < 0.25 * near) return roll < 0.08 ? PRISMARINE : QUARTZ;
                if (roll < 0.30 * near) return IRON_BARS;
            }
            if (d < half + 4 && py == surface + 2 && hash3(seed + 5, px, py, pz) < 0.08)
                return QUARTZ;
            return null;
        }
    }

    /** A fallen stone giant, half buried in the sand. */
    static final class Colossus extends Remnant
    {
        final double dirX, dirZ; // Axis down the body, toward the head.
        final int length;

        Colossus(long seed, int x, int z, int ground, java.util.Random random)
        {
            // length 12..16; the head centre sits 10..12 along, with radius 4.2 (17.64 is 4.2
            // squared).
            super(seed, x, z, 20, ground);
            double a = random.nextDouble() * Math.PI * 2;
            dirX = Math.cos(a);
            dirZ = Math.sin(a);
            length = 12 + random.nextInt(5);
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            // Body-aligned coordinates: along the body and across it.
            double dx = px - x, dz = pz - z;
            double along = dx * dirX + dz * dirZ;
            double side = -dx * dirZ + dz * dirX;
            double up = py - (ground - 1.5); // The body lies half buried.
            // Head: brick with eye holes and a gold crown.
            double hx = along - length * 0.5 - 4.0;
            // The head is tested before the body, so brick head blocks win where the two overlap.
            double head = hx * hx + side * side + up * up;
            if (head < 17.64)
            {
                // Eye holes lie in the head's upper part, about 1.6 blocks either side of the
                // axis.
                if (up > 2.6 && Math.abs(hx + 1.2) < 1.1 && Math.abs(Math.abs(side) - 1.6) < 0.8)
                    return AIR;
                if (up > 3.4 && Math.abs(hx - 1.2) < 2.0 && hash3(seed, px, py, pz) < 0.5) return GOLD;
                return hash3(seed + 1, px, py, pz) < 0.2 ? BRICK_CRACKED : BRICK;
            }
            // Body: an ellipsoid.
            double bx = along / (length * 0.62);
            // Body semi-axes: 0.62 x length along, 5 across, 3.6 up; the centre is 1.5 below
            // ground.
            double body = bx * bx + (side / 5.0) * (side / 5.0) + (up / 3.6) * (up / 3.6);
            if (body < 1.0)
            {
                if (Math.abs(side) < 0.6 && up > 2.2) return BRICK_CHISELED; // Spine seam.
                return hash3(seed + 2, px, py, pz) < 0.25 ? BRICK_CRACKED : BRICK;
            }
            // An arm flung out to one side, and a broken piece beyond it.
            double ax = along - length * 0.2, as = side - 5.5;
            // The arm is on the positive side only, 5.5..14.5 out; the broken piece 16.5..20.5.
            if (ax > -1.5 && ax < 2.0 && as > 0 && as < 9.0 && up > -1.0 && up < 1.8)
                return BRICK;
            if (ax > -1.0 && ax < 1.6 && as > 11.0 && as < 15.0 && up > -1.5 && up < 1.0)
                return BRICK_CRACKED;
            // A skirt of sand heaped over the buried part.
            if (body < 1.3 && up < 0 && up > -2.0) return RED_SAND;
            // The sand skirt covers body values below 1.3, in the 2 layers under ground.
            return null;
        }
    }

    /** A giant skeleton lying out on the sand: spine, ribs, skull. */
    static final class Ribcage extends Remnant
    {
        final double dirX, dirZ; // Down the spine.
        final int length, span;

        Ribcage(long seed, int x, int z, int ground, java.util.Random random)
        {
            // length 18..25, span 6..8.
            super(seed, x, z, 18, ground);
            double a = random.nextDouble() * Math.PI * 2;
            dirX = Math.cos(a);
            dirZ = Math.sin(a);
            length = 18 + random.nextInt(8);
            span = 6 + random.nextInt(3);
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            double dx = px - x, dz = pz - z;
            double along = dx * dirX + dz * dirZ; // Positive: toward the skull.
            double side = -dx * dirZ + dz * dirX;
            double up = py - (ground - 2.0);
            // The cut at length/2 + 6 also trims the skull's far end, whose ellipsoid reaches
            // length/2 + 8.
            if (Math.abs(along) > length / 2.0 + 6) return null;
            Direction.Axis spineAxis = Math.abs(dirX) > Math.abs(dirZ) ? Direction.Axis.X : Direction.Axis.Z;
            // The spine itself: arches highest at the middle, one block thick.
            double spineY = span * (1 - Math.pow(Math.abs(along) / (length / 2.0 + 6), 3)) + 0.5;
            // The spine peaks at span + 0.5 mid-body and drops to 0.5 at the cut-off.
            if (Math.abs(side) < 0.8 && Math.abs(up - spineY) < 0.8 && Math.abs(along) < length / 2.0 + 5)
                return bone(spineAxis);
            // Ribs: arcs hanging off the spine at intervals, cut off at the ground.
            if (Math.abs(along) < length / 2.0)
            {
                // floor-based remainder stays in 0..3 for negative along.
                double step = along - Math.floor(along / 3.0) * 3.0; // A rib every three blocks.
                if (step < 1.0 && hash(seed, (int) Math.floor(along / 3.0), 1) > 0.15)
                {
                    // Vertical scale span / spineY makes each rib reach the spine top at side 0.
                    // spineY is at least 0.5 here; the max keeps the divisor at 1 or more.
                    double rib = Math.hypot(side, up * span / Math.max(1, spineY));
                    if (Math.abs(rib - span) < 0.75 && up >= 0) return bone(Direction.Axis.Y);
                }
            }
            // Skull: a hollow ellipsoid past the head end.
            double sx = along - length / 2.0 - 4.0;
            double skull = sx * sx + side * side * 1.4 + (up - 2.0) * (up - 2.0) * 1.6;
            if (skull < 4.0 * 4.0)
            {
                // Inside is hollow below 7, leaving a shell between 7 and 16.
                if (skull < 7.0) return AIR; // Hollow inside.
                if (up > 2.0 && sx > 0.5 && Math.abs(Math.abs(side) - 1.5) < 0.8) return AIR; // Eye holes.
                return bone(Direction.Axis.Y);
            }
            return null;
        }
    }

    /** Mounds of bone and white terracotta, with skulls on top. */
    static final class SkullPile extends Remnant
    {
        final int mounds;

        SkullPile(long seed, int x, int z, int ground, java.util.Random random)
        {
            // 3..6 mounds within 5 blocks of the centre, radius 1.5..3.3.
            super(seed, x, z, 8, ground);
            this.mounds = 3 + random.nextInt(4);
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            for (int i = 0; i < mounds; i++)
            {
                double mx = x + (hash(seed, i, 1) - 0.5) * 10;
                double mz = z + (hash(seed, i, 2) - 0.5) * 10;
                double r = 1.5 + hash(seed, i, 3) * 1.8;
                double d = Math.hypot(px - mx, pz - mz);
                // Height is 0.9 x (r - d) rounded, so a 3-block mound peaks about 3 above the
                // surface.
                int top = surface + (int) Math.round((r - d) * 0.9);
                if (d < r && py > surface - 1 && py <= top)
                    return hash3(seed, px, py, pz) < 0.6 ? bone(Direction.Axis.Y) : clay(DyeColor.WHITE);
            }
            return null;
        }

        @Override
        public void decorations(java.util.List<Decoration> out)
        {
            for (int i = 0; i < mounds; i++)
            {
                // These lines must match at() exactly, or skulls land beside the mounds instead of
                // on them.
                double mx = x + (hash(seed, i, 1) - 0.5) * 10;
                double mz = z + (hash(seed, i, 2) - 0.5) * 10;
                double r = 1.5 + hash(seed, i, 3) * 1.8;
                // 3 + 2r skulls per mound, 6..9.
                int count = 3 + (int) (r * 2);
                for (int k = 0; k < count; k++)
                {
                    double a = hash(seed, i * 31 + k, 4) * Math.PI * 2;
                    double rr = hash(seed, i * 31 + k, 5) * r;
                    int sx = Mth.m_14107_(mx + Math.cos(a) * rr);
                    int sz = Mth.m_14107_(mz + Math.sin(a) * rr);
                    int variant = hash(seed, i * 31 + k, 6) < 0.25 ? 1 : 0;
                    // y is -1 here, unlike the pad and gate banners, which carry a real level.
                    // Facing is 0..15, variant 1 for a quarter of skulls.
                    out.add(new Decoration(Decoration.Kind.SKULL, sx, -1, sz,
                            (float) Math.floor(hash(seed, i * 31 + k, 7) * 16), variant, seed + k));
                }
            }
        }
    }

    /** A shallow zigzag trench across the dunes, fenced along its sides. */
    static final class Trench extends Remnant
    {
        final double dirX, dirZ;
        final int length;

        Trench(long seed, int x, int z, int ground, java.util.Random random)
        {
            // length 26..39.
            super(seed, x, z, 22, ground);
            double a = random.nextDouble() * Math.PI * 2;
            dirX = Math.cos(a);
            dirZ = Math.sin(a);
            length = 26 + random.nextInt(14);
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            double dx = px - x, dz = pz - z;
            double along = dx * dirX + dz * dirZ;
            double side = -dx * dirZ + dz * dirX;
            if (Math.abs(along) > length / 2.0) return null;
            // A gentle zigzag keeps it from reading as a drawn straight line.
            double zig = Math.abs((along / 6.0 % 2.0 + 2.0) % 2.0 - 1.0) * 2.5 - 1.25;
            // A triangle wave, period 12 blocks, shifts the centre line by ±1.25. The double
            // modulo keeps negative along in 0..2.
            double s = side - zig;
            int depth = 3;
            // About 3 blocks wide: cobble 3 below the surface, air up to 2 above.
            if (Math.abs(s) < 1.6)
            {
                if (py == surface - depth) return COBBLE; // Cobble floor.
                if (py > surface - depth && py <= surface + 2) return AIR;
                return null;
            }
            // The lip band is 1.6..2.6 out: rubble up to the surface, sandbags on 75% of its top.
            if (Math.abs(s) < 2.6) // The lip: rubble walls topped with sandbags.
            {
                if (py > surface - depth && py <= surface) return hash3(seed, px, py, pz) < 0.2 ? GRAVEL : COBBLE;
                if (py == surface + 1) return hash3(seed + 1, px, py, pz) < 0.75 ? SANDBAG : AIR;
                return null;
            }
            // Fence posts every four blocks, iron bars strung between.
            if (Math.abs(s) > 4.0 && Math.abs(s) < 5.0 && Math.floorMod((int) Math.floor(along), 4) == 0)
            {
                if (py == surface + 1) return FENCE;
                if (py == surface + 2 && hash3(seed + 2, px, py, pz) < 0.6) return FENCE;
            }
            // Fence rows run 4..5 out; posts every 4 blocks along, bars at 45% of the rest.
            if (Math.abs(s) > 4.0 && Math.abs(s) < 5.0 && py == surface + 2 && hash3(seed + 3, px, py, pz) < 0.45)
                return IRON_BARS;
            return null;
        }

        @Override
        public int minY()
        {
            // Only the floor 3 below the surface needs depth, so 16 below ground suffices.
            return ground - 16;
        }
    }

    /** A scatter of armour stands, posts and toppled anvils, a skirmish frozen mid-second. */
    static final class Battlefield extends Remnant
    {
        final int stands;

        Battlefield(long seed, int x, int z, int ground, java.util.Random random)
        {
            // Radius 10, 4..8 armour stands.
            super(seed, x, z, 10, ground);
            this.stands = 4 + random.nextInt(5);
        }

        @Override
        public BlockState at(int px, int py, int pz, int surface)
        {
            // Iron posts, anvils and fence posts within the radius.
            double d = Math.hypot(px - x, pz - z);
            if (d > radius) return null;
            double roll = hash3(seed, px, 0, pz);
            // One roll per column (y fixed at 0) keeps posts whole. Posts reach surface + 2, or +
            // 3 when roll is 0.025 or more; surface + 2 is iron when roll is under 0.015.
            if (roll < 0.035 && py > surface && py <= surface + 2 + (int) (roll * 40))
                return py == surface + 2 && roll < 0.015 ? IRON : IRON_BARS;
            if (roll > 0.985 && py == surface + 1) // An anvil, in one of three states of damage.
            {
                // Rolls above 0.985 span 0.015, three slices of 0.005, so damage is 0, 1 or 2.
                // roll x 1000 is 985..999, and its remainder mod 4 picks the facing.
                int damage = (int) ((roll - 0.985) / 0.005) % 3;
                return (damage == 0 ? Blocks.f_50322_ : damage == 1 ? Blocks.f_50323_ : Blocks.f_50324_)
                        .m_49966_().m_61124_(AnvilBlock.f_48764_,
                                Direction.m_122407_((int) (roll * 1000.0) % 4));
            }
            // About 2% of columns get a lone fence post.
            if (roll > 0.94 && roll < 0.96 && py == surface + 1) return FENCE; // Splintered post
            return null;
        }

        @Override
        public void decorations(java.util.List<Decoration> out)
        {
            for (int i = 0; i < stands; i++)
            {
                double a = hash(seed, i, 11) * Math.PI * 2;
                // Stands fall 1..9 from the centre, facing 0..360 degrees, variant 0..999.
                double r = 1.0 + hash(seed, i, 12) * (radius - 2.0);
                int sx = Mth.m_14107_(x + Math.cos(a) * r);
                int sz = Mth.m_14107_(z + Math.sin(a) * r);
                out.add(new Decoration(Decoration.Kind.ARMOUR_STAND, sx, -1, sz,
                        (float) (hash(seed, i, 13) * 360), (int) (hash(seed, i, 14) * 1000), seed + i));
            }
            // Two banners stand among them.
            for (int i = 0; i < 2; i++)
            {
                double a = hash(seed, i, 21) * Math.PI * 2;
                double r = 2.0 + hash(seed, i, 22) * (radius - 3.0);
                int bx = Mth.m_14107_(x + Math.cos(a) * r);
                int bz = Mth.m_14107_(z + Math.sin(a) * r);
                // Banner seeds start at +100, clear of the stands' +0..+7.
                out.add(new Decoration(Decoration.Kind.BANNER, bx, -1, bz,
                        (float) Math.floor(hash(seed, i, 23) * 16), (int) (hash(seed, i, 24) * 4), seed + 100 + i));
            }
        }
    }

    // ── Site furnishings ───────────────────────────────────────────────────

    /**
     * The sites' loose furnishings: the landing pad marker, banners flanking
     * the arena's gates, and skulls scattered over the seats.
     */
    public static void siteDecorations(long seed, java.util.List<Decoration> out)
    {
        // The landing pad marker.
        out.add(new Decoration(Decoration.Kind.PAD, LANDING_X, LANDING_Y, LANDING_Z, 0, 0, seed));
        // A pair of banners on either side of each gate.
        for (int k = 0; k < 4; k++)
        {
            // Gates are at 0, 90, 180 and 270 degrees, as in colosseum().
            double a = k * Math.PI / 2;
            for (int s = -1; s <= 1; s += 2)
            {
                // 6.5 degrees off the gate axis, past its 4.2-degree half-width; at 29.5 blocks
                // that is about 3.3 blocks to the side.
                double b = a + s * Math.toRadians(6.5);
                int bx = Mth.m_14107_(ARENA_X + 0.5 + Math.cos(b) * 29.5);
                int bz = Mth.m_14107_(ARENA_Z + 0.5 + Math.sin(b) * 29.5);
                // The bearing plus 90 is turned into sixteenths: 6.5 degrees gives 96.5 / 22.5 =
                // 4.29, so 4.
                float facing = Math.floorMod(Math.round((Math.toDegrees(b) + 90) / 22.5), 16);
                // Variant is the gate index; seeds run 0..7, one per banner.
                out.add(new Decoration(Decoration.Kind.BANNER, bx, ARENA_Y, bz, facing, k,
                        seed + k * 2 + (s > 0 ? 1 : 0)));
            }
        }
        // Skulls scattered over the seats.
        for (int i = 0; i < 18; i++)
        {
            double a = hash(seed, i, 61) * Math.PI * 2;
            // Skulls land 31..43 from the centre, over the seating bowl.
            double r = (SEATS_RADIUS - 13) + hash(seed, i, 62) * 12;
            int sx = Mth.m_14107_(ARENA_X + Math.cos(a) * r);
            int sz = Mth.m_14107_(ARENA_Z + Math.sin(a) * r);
            out.add(new Decoration(Decoration.Kind.SKULL, sx, -1, sz,
                    (float) Math.floor(hash(seed, i, 63) * 16),
                    hash(seed, i, 64) < 0.3 ? 1 : 0, seed + i));
        }
    }

    /**
     * True when this position lies inside the landing island's carved mass:
     * deepest at the centre, with a ragged bottom and edge.
     */
    public static boolean onIsland(long seed, int x, int y, int z)
    {
        double r = Math.hypot(x - LANDING_X, z - LANDING_Z);
        if (r > ISLAND_RADIUS) return false;
        double edge = r / ISLAND_RADIUS;
        double ragged = noise(seed + 71, x / 3.0, z / 3.0) * 4;
        // The bottom is 70 - ((1 - e^2) x 22 + ragged), truncated: 44..48 at the centre, 66..70 at
        // the edge.
        int bottom = 70 - (int) ((1 - edge * edge) * 22 + ragged);
        // There is no upper bound. The ragged edge pulls the outline in to between 0.75 and 1.0 of
        // the radius, 15..20 blocks.
        return y >= bottom
                && edge < 1 - noise(seed + 72, Math.atan2(z - LANDING_Z, x - LANDING_X) * 3, 0.3) * 0.25;
    }
}
