package com.veldeno.eternity.world;

import com.veldeno.eternity.block.BlockSovereignDoor;
import com.veldeno.eternity.block.BlockSovereignFixture;
import com.veldeno.eternity.block.BlockSovereignGlass;
import com.veldeno.eternity.block.BlockSovereignHull;
import com.veldeno.eternity.block.BlockSovereignLight;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.compat.galacticraft.SovereignMoon;
import com.veldeno.eternity.world.gen.LayoutChunkGenerator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Sovereign station, laid out along the x axis:
 *
 * <ul>
 *   <li><strong>landing</strong> - a round pad with a ring of lights and a passage out.</li>
 *   <li><strong>atrium</strong> - a glass dome with a desk and the welcome console.</li>
 *   <li><strong>Hall of Cocoons</strong> - cocoons along both walls, a large one at the end.</li>
 *   <li><strong>vats</strong> - a dark dome, twelve vats around a central console, four broken.</li>
 *   <li><strong>archive</strong> - six record consoles.</li>
 *   <li><strong>gallery</strong> - pods along both walls, each with a mirror behind it.</li>
 *   <li><strong>sanctum</strong> - a glass dome with a dais, a throne and mirrors.</li>
 * </ul>
 *
 * <p>All of it is built once, on first use, into flat arrays of block states and
 * light levels; the chunk generator reads the slice inside each requested chunk.</p>
 */
public final class SovereignStation {

    /** The deck height. */
    public static final int FLOOR = 100;

    /** Centre of the landing pad, one above the deck. */
    public static final BlockPos LANDING = new BlockPos(0, FLOOR + 1, 0);

    static final int ATRIUM_X = 30;
    static final int ATRIUM_R = 13;
    static final int COCOONS_X0 = 48, COCOONS_X1 = 84, COCOONS_HALF = 6, COCOONS_H = 10;
    public static final int VATS_X = 100, VATS_R = 11;
    static final int ARCHIVE_X0 = 116, ARCHIVE_X1 = 136, ARCHIVE_HALF = 7, ARCHIVE_H = 8;
    static final int GALLERY_X0 = 140, GALLERY_X1 = 176, GALLERY_HALF = 5, GALLERY_H = 9;
    public static final int SANCTUM_X = 196, SANCTUM_R = 16;

    public static final BlockPos DAIS   = new BlockPos(SANCTUM_X + 9, FLOOR + 2, 0);
    public static final BlockPos THRONE = new BlockPos(SANCTUM_X + 12, FLOOR + 3, 0);
    public static final BlockPos WINDOW = new BlockPos(SANCTUM_X - 2, FLOOR + 6, 0);

    // -- the map, baked once --------------------------------------------------

    private static final int X0 = -14, X1 = 222, Y0 = FLOOR - 12, Y1 = FLOOR + 30, Z0 = -24, Z1 = 24;
    /**
     * Each array holds 237 × 43 × 49 = 499,359 cells.
     */
    private static final int SX = X1 - X0 + 1, SY = Y1 - Y0 + 1, SZ = Z1 - Z0 + 1;

    private static BlockState[] blocks;
    private static byte[] light;

    /** A door across a corridor: the blocks it occupies. */
    public static final class Door {
        public final String name;
        public final int x;
        public final List<BlockPos> blocks = new ArrayList<>();
        Door(String name, int x) { this.name = name; this.x = x; }
        public BlockPos centre() { return new BlockPos(x, FLOOR + 2, 0); }
    }

    /** Door name to door, in build order. */
    private static final Map<String, Door> DOORS = new LinkedHashMap<>();

    /** Console position to record name. */
    private static final Map<BlockPos, String> CONSOLES = new LinkedHashMap<>();

    private static final Map<BlockPos, String> PODS = new LinkedHashMap<>();
    private static final Map<BlockPos, Direction> POD_FACING = new LinkedHashMap<>();
    private static final List<BlockPos> BROKEN_VATS = new ArrayList<>();
    private static final List<BlockPos> LIGHTS = new ArrayList<>();

    private SovereignStation() {}

    public static ResourceKey<Level> dimension() { return SovereignMoon.DIMENSION; }

    public static void register() {
        LayoutChunkGenerator.register("sovereign", new LayoutChunkGenerator.Layout() {
            @Override public boolean touches(int cx, int cz) {
                // Chunk cx covers x from cx × 16 to cx × 16 + 15. Chunks -1 to 13 touch x
                // -14..222, while chunk 14, starting at 224, does not. Along z, chunks -2 to 1
                // touch.
                return cx * 16 + 15 >= X0 && cx * 16 <= X1 && cz * 16 + 15 >= Z0 && cz * 16 <= Z1;
            }
            @Override public BlockState blockAt(int x, int y, int z) { return SovereignStation.blockAt(x, y, z); }
            @Override public int minY() { return Y0; }
            @Override public int maxY() { return Y1; }
        });
    }

    // -- what everything else asks --------------------------------------------

    /** Each door by name, in build order. */
    public static Map<String, Door> doors() { build(); return Collections.unmodifiableMap(DOORS); }

    /** The record of the console at this block, or null. */
    @Nullable public static String consoleAt(BlockPos pos) { build(); return CONSOLES.get(pos); }

    /** The record of the pod at this block, or null. */
    @Nullable public static String podAt(BlockPos pos) { build(); return PODS.get(pos); }

    /** The pods and the way each one faces. */
    public static Map<BlockPos, Direction> pods() { build(); return Collections.unmodifiableMap(POD_FACING); }

    /** The bases of the broken vats. */
    public static List<BlockPos> brokenVats() { build(); return Collections.unmodifiableList(BROKEN_VATS); }

    /** Every lit station light. */
    public static List<BlockPos> lights() { build(); return Collections.unmodifiableList(LIGHTS); }

    /**
     * Which hall a position is in.
     * Landing 0, atrium 1, cocoons 2, vats 3, archive 4, gallery 5, sanctum 6, else -1.
     */
    public static int hallAt(double x, double y, double z) {
        // Only heights from FLOOR - 2 up to FLOOR + 26, the sanctum dome's top, and |z| up to 22
        // count. The thresholds are hall starts, e.g. VATS_X - VATS_R - 1 = 88 and SANCTUM_X -
        // SANCTUM_R = 180.
        if (y < FLOOR - 2 || y > FLOOR + 26 || Math.abs(z) > Z1 - 2) return -1;
        if (x < 16) return 0;
        if (x < COCOONS_X0) return 1;
        if (x < VATS_X - VATS_R - 1) return 2;
        if (x < ARCHIVE_X0) return 3;
        if (x < GALLERY_X0) return 4;
        if (x < SANCTUM_X - SANCTUM_R) return 5;
        return 6;
    }

    /**
     * What stands at a position, as the chunk generator reads it.
     * Returns null for air and outside the layout.
     */
    @Nullable public static BlockState blockAt(int x, int y, int z) {
        // The first call of any accessor builds the whole layout; later calls only pay for the
        // synchronized check.
        build();
        int i = index(x, y, z);
        return i < 0 ? null : blocks[i];
    }

    public static int lightAt(int x, int y, int z) {
        build();
        int i = index(x, y, z);
        // Outside the layout the light is 0.
        return i < 0 ? 0 : light[i];
    }

    /** The sanctum's mirror blocks. */
    public static List<BlockPos> mirrors() {
        List<BlockPos> out = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6.0;
            int x = SANCTUM_X + (int) Math.round(Math.cos(a) * (SANCTUM_R - 3));
            int z = (int) Math.round(Math.sin(a) * (SANCTUM_R - 3));
            // This must stay in step with the mirror loop in sanctum(). It yields six mirrors of
            // three blocks each, 18 positions in all.
            if (x > SANCTUM_X + 4 || k == 6) continue;
            for (int y = FLOOR + 2; y <= FLOOR + 4; y++) out.add(new BlockPos(x, y, z));
        }
        return out;
    }

    /** The sanctum blocks at or above a ragged line near height {@code from}, top layer first. */
    public static List<BlockPos> domeCap(int from, long seed) {
        Random rand = new Random(seed);
        List<BlockPos> out = new ArrayList<>();
        // The scan starts at Y1 - 3, above the sanctum's top at FLOOR + 26. The ragged edge strays
        // at most 1.6 + 1.2 = 2.8 from the given height, so starting three below covers it.
        // Anything the layout holds in this box is collected, not only dome blocks.
        for (int y = Y1 - 3; y >= FLOOR + from - 3; y--) {
            for (int x = SANCTUM_X - SANCTUM_R - 1; x <= SANCTUM_X + SANCTUM_R + 1; x++) {
                for (int z = -SANCTUM_R - 1; z <= SANCTUM_R + 1; z++) {
                    double a = Math.atan2(z, x - SANCTUM_X);
                    // A negative seed gives a negative remainder, which only shifts the phase.
                    double edge = from + 1.6 * Math.sin(a * 5 + (seed % 7)) + 1.2 * Math.sin(a * 11 + (seed % 5));
                    if (y - FLOOR < edge) continue;
                    if (blockAt(x, y, z) != null) out.add(new BlockPos(x, y, z));
                }
            }
        }
        // The Random is seeded, so the same seed always gives the same order. List.sort is stable,
        // so the shuffled order inside each layer survives the sort.
        Collections.shuffle(out.subList(0, out.size()), rand);
        // Top layer first; the shuffle randomises the order within each layer.
        out.sort((p, q) -> q.m_123342_() - p.m_123342_());
        return out;
    }

    /** Resets the sanctum end of the station to its layout. Returns how many blocks it replaced. */
    public static int restoreSanctum(Level world) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // This covers x from 164, inside the gallery, to the far end and the full z range, but
        // only y from FLOOR - 2 up, so the keel beneath is not touched.
        for (int x = 164; x <= X1; x++) {
            for (int z = Z0; z <= Z1; z++) {
                for (int y = FLOOR - 2; y <= FLOOR + 30; y++) {
                    m.m_122178_(x, y, z);
                    BlockState want = blockAt(x, y, z);
                    // Cells with no layout block are written as that plain default state, so stray
                    // blocks there are cleared.
                    if (want == null) want = Blocks.f_50016_.m_49966_();
                    // Block states are shared instances, so identity comparison is enough. n
                    // counts only cells that differed.
                    if (world.m_8055_(m) != want) { world.m_7731_(m, want, 2); n++; }
                }
            }
        }
        return n;
    }

    public static int minY() { return Y0; }
    public static int maxY() { return Y1; }

    private static int index(int x, int y, int z) {
        if (x < X0 || x > X1 || y < Y0 || y > Y1 || z < Z0 || z > Z1) return -1;
        // Cells run x-major, then y, then z, so one x slice holds SY × SZ = 43 × 49 = 2107 cells.
        // For example, (0, 100, 0) lands at (14 × 43 + 12) × 49 + 24 = 30110. spread() decodes
        // indices with the inverse of this formula, so the two must change together.
        return ((x - X0) * SY + (y - Y0)) * SZ + (z - Z0);
    }

    private static BlockState hull(BlockSovereignHull.Kind kind) {
        return EternityBlocks.SOVEREIGN_HULL.get().of(kind);
    }

    // -- building ----------------------------------------------------------------

    private static void put(int x, int y, int z, @Nullable BlockState state) {
        int i = index(x, y, z);
        if (i >= 0) grid[i] = state;
    }

    private static void air(int x, int y, int z) {
        int i = index(x, y, z);
        // This always writes, even over a wall built earlier, which is how corridors and alcoves
        // cut through hall walls.
        if (i >= 0) { grid[i] = null; open[i] = true; }
    }

    /** A wall, never over a cell something carved open. */
    private static void wall(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        // Carved cells win, so a wall laid later cannot close a space that something earlier
        // opened. Only air() sets the flag and put() never clears it, so fixtures placed in carved
        // space still count as open.
        if (i >= 0 && !open[i]) grid[i] = state;
    }

    /**
     * grid, open and outside exist only while build() runs, so put, air and wall must not be
     * called after it.
     */
    private static BlockState[] grid;
    private static boolean[] open;
    /** Cells the skin pass must leave empty. */
    private static boolean[] outside;

    private static synchronized void build() {
        // light is assigned after blocks, so a non-null light means both arrays are finished.
        // Everything below runs once, and it is the only place the door, console, pod, vat and
        // light lists are filled.
        if (light != null) return;

        grid = new BlockState[SX * SY * SZ];
        open = new boolean[grid.length];
        outside = new boolean[grid.length];

        // -- the landing -------------------------------------------------------
        landing();

        // -- the atrium --------------------------------------------------------
        atrium();

        // -- Hall of Cocoons ---------------------------------------------------
        hallOfCocoons();

        // -- the vats ----------------------------------------------------------
        vats();

        // -- the Archive -------------------------------------------------------
        archive();

        // -- the Gallery -------------------------------------------------------
        gallery();

        // -- the Sanctum -------------------------------------------------------
        sanctum();

        // -- connective tissue and doors -----------------------------------------
        corridor(15, 18, 2, 4, "atrium");
        // Corridors come after every hall, so their air cuts through the hall walls while their
        // own walls, laid with wall(), leave the hall interiors alone.
        corridor(COCOONS_X0 - 6, COCOONS_X0, 2, 4, "cocoons");
        corridor(COCOONS_X1, COCOONS_X1 + 6, 2, 4, "vats");
        corridor(ARCHIVE_X0 - 6, ARCHIVE_X0, 2, 4, "archive");
        corridor(ARCHIVE_X1, GALLERY_X0, 2, 4, "gallery");
        corridor(GALLERY_X1, GALLERY_X1 + 5, 2, 4, "sanctum");

        // Skin every empty cell that touches open air with hull, so the carved
        // spaces are always closed in.
        skin();

        // The keel, under everything.
        keel();

        // -- done --------------------------------------------------------------

        blocks = grid;
        // spread() runs on the finished grid after the keel, so the keel's hanging lights are lit
        // and listed too.
        light = spread(grid);
        grid = null;
        open = null;
        outside = null;
    }

    /** Any empty, uncarved cell touching carved air gets hull. */
    private static void skin() {
        BlockState hull = hull(BlockSovereignHull.Kind.PLATE);
        BlockState damaged = hull(BlockSovereignHull.Kind.DARK);
        // The loops stop one cell short of every edge, so all six neighbour indices are in range
        // and never -1.
        for (int x = X0 + 1; x < X1; x++) {
            for (int y = Y0 + 1; y < Y1; y++) {
                for (int z = Z0 + 1; z < Z1; z++) {
                    int i = index(x, y, z);
                    // outside keeps the mouth of the landing passage open. The passage's air
                    // starts at x = 9, and without the flag the skin would wall off x = 8 facing
                    // the pad.
                    if (open[i] || outside[i] || grid[i] != null) continue;
                    if (open[index(x + 1, y, z)] || open[index(x - 1, y, z)]
                        || open[index(x, y + 1, z)] || open[index(x, y - 1, z)]
                        || open[index(x, y, z + 1)] || open[index(x, y, z - 1)]) {
                        // A little variation from a position hash, so every build agrees.
                        grid[i] = noise(x, y, z) > 0.8f ? damaged : hull;
                    }
                }
            }
        }
    }

    private static void landing() {
        BlockState floor = hull(BlockSovereignHull.Kind.FLOOR);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);
        BlockState rib = hull(BlockSovereignHull.Kind.RIB);

        // Deck and rim.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > 9.5) continue;
                // The centre within 2.5 is panel, the deck out to 8.5 is floor, and the rim to 9.5
                // is trim. The dark layer at FLOOR - 2 lies only beyond 6.5.
                put(x, FLOOR, z, r > 8.5 ? trim : (r < 2.5 ? hull(BlockSovereignHull.Kind.PANEL) : floor));
                put(x, FLOOR - 1, z, plate);
                if (r > 6.5) put(x, FLOOR - 2, z, hull(BlockSovereignHull.Kind.DARK));
                // A ring of lights set into the deck.
                if (r > 4.5 && r < 5.5) {
                    put(x, FLOOR, z, ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true));
                }
            }
        }

        // Ribs around the rim, each topped with a light.
        for (int k = 0; k < 8; k++) {
            if (k == 0) continue; // that one would stand in the passage out
            double a = k * Math.PI / 4.0;
            int px = (int) Math.round(Math.cos(a) * 9);
            int pz = (int) Math.round(Math.sin(a) * 9);
            for (int y = FLOOR + 1; y <= FLOOR + 4; y++) put(px, y, pz, rib);
            put(px, FLOOR + 5, pz, ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true));
            put(px, FLOOR + 6, pz, trim);
        }

        // Cells in front of the passage that the skin pass leaves empty.
        for (int y = FLOOR + 1; y <= FLOOR + 5; y++)
            for (int z = -2; z <= 2; z++)
                for (int x = 5; x <= 8; x++) { int i = index(x, y, z); if (i >= 0) outside[i] = true; }

        // The passage out towards the atrium.
        for (int x = 9; x <= 16; x++)
            for (int z = -3; z <= 3; z++)
                for (int y = FLOOR; y <= FLOOR + 6; y++) {
                    // The passage is a 7 by 7 tube written with put(). Only its inside, |z| ≤ 2
                    // from FLOOR + 1 to FLOOR + 5, is carved, and the side windows sit at FLOOR +
                    // 3.
                    boolean shell = Math.abs(z) == 3 || y == FLOOR || y == FLOOR + 6;
                    if (shell) {
                        put(x, y, z, y == FLOOR ? floor
                            : Math.abs(z) == 3 && y == FLOOR + 3 ? ((BlockSovereignGlass) EternityBlocks.SOVEREIGN_GLASS.get()).m_49966_()
                            : (x % 3 == 0 ? rib : plate));
                    } else air(x, y, z);
                }
    }

    // -- The halls -------------------------------------------------------------------

    /** A dome: plated walls and a curved shell, glazed between the ribs if asked. */
    private static void domed(int cx, int r, int wallH, boolean glassDome) {
        BlockState floor = hull(BlockSovereignHull.Kind.FLOOR);
        BlockState panel = hull(BlockSovereignHull.Kind.PANEL);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);
        BlockState rib = hull(BlockSovereignHull.Kind.RIB);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);
        BlockState glass = EternityBlocks.SOVEREIGN_GLASS.get().m_49966_();

        for (int x = cx - r - 1; x <= cx + r + 1; x++) {
            for (int z = -r - 1; z <= r + 1; z++) {
                double d = Math.sqrt((x - cx) * (x - cx) + z * z);
                if (d > r + 0.5) continue;
                double a = Math.atan2(z, x - cx);
                // sin(6a) is zero every 30 degrees, so the band below 0.13 gives twelve rib lines
                // round the dome.
                boolean ribLine = Math.abs(Math.sin(a * 6)) < 0.13;

                for (int y = FLOOR; y <= FLOOR + wallH + r; y++) {
                    int h = y - FLOOR;
                    // Above the wall the shell follows a circle of radius r centred on the wall
                    // top. At h = wallH + r its radius is zero, so the dome closes on a single
                    // cell. For the sanctum that is FLOOR + 10 + 16 = FLOOR + 26.
                    double domeR = h <= wallH ? r : Math.sqrt(Math.max(0, r * r - (h - wallH) * (h - wallH) * 1.0));
                    boolean inside = d < domeR - 0.5;
                    boolean surface = d <= domeR + 0.5 && !inside;

                    if (h == 0) { put(x, y, z, d > r - 1.5 ? trim : floor); put(x, y - 1, z, hull(BlockSovereignHull.Kind.DARK)); }
                    else if (inside) air(x, y, z);
                    else if (surface) {
                        BlockState s;
                        if (h <= wallH) {
                            boolean between = Math.abs(Math.sin(a * 6)) > 0.5;
                            s = ribLine ? rib : (h == wallH || h == 4 ? trim
                                : h == 1 ? hull(BlockSovereignHull.Kind.DARK)
                                : (h == wallH - 1 && between ? ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true)
                                : (h <= 3 ? panel : plate)));
                        } else {
                            s = ribLine || !glassDome ? rib : glass;
                        }
                        // wall() is used so a dome never closes a space carved before it.
                        wall(x, y, z, s);
                    }
                }
            }
        }
    }

    private static void atrium() {
        int cx = ATRIUM_X;
        domed(cx, ATRIUM_R, 7, true);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);
        BlockState panel = hull(BlockSovereignHull.Kind.PANEL);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);
        BlockState dark = hull(BlockSovereignHull.Kind.DARK);

        // A desk in the middle, and a column rising from it.
        for (int x = cx - 2; x <= cx + 2; x++)
            for (int z = -2; z <= 2; z++)
                put(x, FLOOR + 1, z, Math.abs(x - cx) == 2 || Math.abs(z) == 2 ? trim : panel);
        for (int y = FLOOR + 2; y <= FLOOR + 9; y++) {
            int r = y < FLOOR + 4 ? 1 : y < FLOOR + 8 ? 1 : 0;
            for (int x = cx - r; x <= cx + r; x++)
                for (int z = -r; z <= r; z++)
                    put(x, y, z, (y - FLOOR - 2) % 3 == 2 ? trim : plate);
        }
        for (int z = -2; z <= 2; z++) put(cx, FLOOR + 8, z, plate);
        put(cx - 1, FLOOR + 7, -3, plate); put(cx - 1, FLOOR + 7, 3, plate);
        put(cx - 1, FLOOR + 8, -3, trim); put(cx - 1, FLOOR + 8, 3, trim);

        // The column's cap.
        put(cx, FLOOR + 10, 0, plate); put(cx - 1, FLOOR + 10, 0, dark); put(cx, FLOOR + 11, 0, trim);

        // Four lights around the desk.
        for (int[] w : new int[][]{{-3, 0}, {3, 0}, {0, -3}, {0, 3}}) put(cx + w[0], FLOOR + 1, w[1], ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true));

        // The welcome console.
        consoleAt(cx + 6, 7, Direction.SOUTH, "welcome");
    }

    /** A long hall along x: floor, ribbed walls and a cambered vault. */
    private static void hall(int x0, int x1, int half, int h) {
        BlockState floor = hull(BlockSovereignHull.Kind.FLOOR);
        BlockState panel = hull(BlockSovereignHull.Kind.PANEL);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);
        BlockState rib = hull(BlockSovereignHull.Kind.RIB);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);

        for (int x = x0; x <= x1; x++) {
            // Every fourth slice is a rib.
            boolean ribbed = (x - x0) % 4 == 0;
            for (int z = -half - 1; z <= half + 1; z++) {
                // The vault camber: lower towards the walls.
                int roof = h - (int) Math.round(Math.pow((double) Math.abs(z) / (half + 1), 2) * 3);

                for (int y = FLOOR; y <= FLOOR + h + 1; y++) {
                    int dy = y - FLOOR;
                    if (dy == 0) {
                        // The floor, with a panel strip down the middle.
                        put(x, y, z, Math.abs(z) == half ? trim : (Math.abs(z) <= 1 && x % 2 == 0 ? hull(BlockSovereignHull.Kind.PANEL) : floor));
                        put(x, y - 1, z, hull(BlockSovereignHull.Kind.DARK));
                    } else if (Math.abs(z) <= half && dy < roof) {
                        air(x, y, z);
                    } else if (Math.abs(z) == half + 1 && dy <= roof) {
                        // The walls: banded between the ribs.
                        BlockState s;
                        if (ribbed) s = rib;
                        else if (dy == 1) s = hull(BlockSovereignHull.Kind.DARK);
                        else if (dy == 2 || dy == 3) s = panel;
                        else if (dy == 4) s = trim;
                        else if (dy == roof - 1 && x % 2 == 0) s = ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true);
                        else s = plate;
                        wall(x, y, z, s);
                    } else if (Math.abs(z) <= half && dy == roof) {
                        // The vault, ribbed.
                        BlockState s = ribbed ? rib
                            : (z == 0 && x % 4 == 2 ? ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true)
                            : (Math.abs(z) % 3 == 1 ? trim : hull(BlockSovereignHull.Kind.DARK)));
                        wall(x, y, z, s);
                    }
                }
            }
        }
    }

    private static void hallOfCocoons() {
        hall(COCOONS_X0, COCOONS_X1, COCOONS_HALF, COCOONS_H);

        // Cocoons in alcoves along both walls: some open, some sealed, some fused.
        int n = 0;
        // x takes 50, 54 up to 74: seven pairs of alcoves, each three cells wide between the ribs
        // at 48 + 4k. Stopping ten short of the end leaves x 76 to 84 for the large cocoon.
        for (int x = COCOONS_X0 + 2; x <= COCOONS_X1 - 10; x += 4) {
            for (int side = -1; side <= 1; side += 2) {
                // z is the last floor cell. The alcove and its cocoon sit one further out, on the
                // wall line at ±7, and the skin pass closes the carved alcove from behind.
                int z = side * COCOONS_HALF;
                // The alcove, cut out of the wall.
                for (int y = FLOOR + 1; y <= FLOOR + 3; y++)
                    for (int dx = -1; dx <= 1; dx++)
                        air(x + dx, y, z + side);

                Direction facing = side < 0 ? Direction.SOUTH : Direction.NORTH;
                // Kinds 0 to 2 are open, 3 sealed, 4 fused. For n = 0 to 6 the negative side gets
                // 0, 2, 4, 1, 3, 0, 2 and the positive side 3, 0, 2, 4, 1, 3, 0.
                int kind = (n * 7 + (side > 0 ? 3 : 0)) % 5;
                if (kind < 3) {
                    put(x, FLOOR + 1, z + side, ((BlockSovereignFixture.Open) EternityBlocks.COCOON.get()).of(facing, false, false));
                    put(x, FLOOR + 2, z + side, ((BlockSovereignFixture.Open) EternityBlocks.COCOON.get()).of(facing, true, false));
                } else {
                    boolean fused = kind == 4;
                    put(x, FLOOR + 1, z + side, ((BlockSovereignFixture.Sealed) EternityBlocks.COCOON_SEALED.get()).of(Direction.NORTH, false, fused));
                    put(x, FLOOR + 2, z + side, ((BlockSovereignFixture.Sealed) EternityBlocks.COCOON_SEALED.get()).of(Direction.NORTH, true, fused));
                }
                // A light above each, dark over the fused ones.
                put(x, FLOOR + 4, z + side, ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(kind != 4));
            }
            n++;
        }

        // A large cocoon at the far end of the hall.
        int cx = COCOONS_X1 - 4;
        BlockState shell = hull(BlockSovereignHull.Kind.SHELL);
        BlockState membrane = hull(BlockSovereignHull.Kind.MEMBRANE);
        for (int y = FLOOR + 1; y <= FLOOR + 9; y++) {
            double t = (y - FLOOR - 1) / 8.0;
            // r is about 1.25 at the bottom row, 3.39 at mid height and 0.85 at the top row.
            double r = 3.4 * Math.sin(Math.PI * (0.12 + t * 0.8));
            for (int x = cx - 4; x <= cx + 4; x++)
                for (int z = -4; z <= 4; z++) {
                    // x is weighted by 1.2, so the cocoon is narrower along the hall than across
                    // it.
                    double d = Math.sqrt((x - cx) * (x - cx) * 1.2 + z * z);
                    if (d > r + 0.5) continue;
                    boolean skin = d > r - 0.7;
                    // The opening, on the side facing down the hall.
                    boolean split = x < cx && Math.abs(z) <= 1 && y > FLOOR + 1 && y < FLOOR + 9;
                    if (split) air(x, y, z);
                    else if (skin) put(x, y, z, shell);
                    else {
                        // Inside, only the slice at x = cx + (int) r - 1 is membrane; the rest is
                        // carved.
                        put(x, y, z, x == cx + (int) r - 1 ? membrane : null);
                        if (x != cx + (int) r - 1) air(x, y, z);
                    }
                }
        }
        put(cx, FLOOR + 1, 0, membrane);
        consoleAt(cx - 6, 3, Direction.WEST, "his_cocoon");
        consoleAt(COCOONS_X0 + 8, -COCOONS_HALF + 2, Direction.NORTH, "cocoons");
    }

    private static void vats() {
        int cx = VATS_X;
        domed(cx, VATS_R, 9, false);

        // Twelve vats in a ring, four of them broken.
        for (int k = 0; k < 12; k++) {
            // 0.2617993877991494 is π/12, half the 30 degree step. Angles therefore fall at 15 +
            // 30k degrees, so no vat sits on z = 0, the line the corridors run along. k = 0 lands
            // at (cx + 8, 2).
            double a = k * Math.PI / 6.0 + 0.2617993877991494;
            int x = cx + (int) Math.round(Math.cos(a) * 8);
            int z = (int) Math.round(Math.sin(a) * 8);
            boolean broken = k == 5 || k == 6 || k == 8 || k == 2;
            for (int part = 0; part < 3; part++)
                put(x, FLOOR + 1 + part, z, ((BlockSovereignFixture.Vat) EternityBlocks.VAT.get()).part(part, broken));
            // a cap on each vat
            put(x, FLOOR + 4, z, hull(BlockSovereignHull.Kind.TRIM));
            // Each broken vat adds its base block, in k order 2, 5, 6, 8.
            if (broken) BROKEN_VATS.add(new BlockPos(x, FLOOR + 1, z));
        }

        // A plinth in the middle, with its console on top.
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = -1; z <= 1; z++) put(x, FLOOR + 1, z, hull(BlockSovereignHull.Kind.TRIM));
        put(cx, FLOOR + 2, 0, ((BlockSovereignFixture.Console) EternityBlocks.CONSOLE.get()).of(Direction.WEST, false, false));
        // This console stands on the plinth at FLOOR + 2, so it is registered here rather than
        // through consoleAt(), which always uses FLOOR + 1.
        CONSOLES.put(new BlockPos(cx, FLOOR + 2, 0), "vats");
    }

    private static void archive() {
        hall(ARCHIVE_X0, ARCHIVE_X1, ARCHIVE_HALF, ARCHIVE_H);

        // Six record consoles, alternating sides, each flanked by striped pillars.
        String[] records = {"subjects", "rejected", "recycled", "the_one_who_left", "him", "church"};
        int i = 0;
        // x takes 120, 126 and 132 with two consoles each, so all six records are placed. The
        // index guard stops both loops if the records outnumber the places.
        for (int x = ARCHIVE_X0 + 4; x <= ARCHIVE_X1 - 4 && i < records.length; x += 6) {
            for (int side = -1; side <= 1 && i < records.length; side += 2) {
                // Consoles stand at z = ±5; their pillars stand at ±7, the last floor cell beside
                // the wall.
                consoleAt(x, side * (ARCHIVE_HALF - 2), side < 0 ? Direction.SOUTH : Direction.NORTH, records[i++]);
                for (int y = FLOOR + 1; y <= FLOOR + 4; y++) {
                    put(x - 1, y, side * (ARCHIVE_HALF), y % 2 == 0 ? hull(BlockSovereignHull.Kind.TRIM) : hull(BlockSovereignHull.Kind.PANEL));
                    put(x + 1, y, side * (ARCHIVE_HALF), y % 2 == 0 ? hull(BlockSovereignHull.Kind.TRIM) : hull(BlockSovereignHull.Kind.PANEL));
                }
            }
        }
    }

    private static void gallery() {
        hall(GALLERY_X0, GALLERY_X1, GALLERY_HALF, GALLERY_H);

        // Pods along both walls, each with a mirror in the wall behind it.
        int i = 0;
        // x takes 143, 148 up to 173: fourteen pods named ascended_0 to ascended_13, even numbers
        // on the negative z side.
        for (int x = GALLERY_X0 + 3; x <= GALLERY_X1 - 3; x += 5) {
            for (int side = -1; side <= 1; side += 2) {
                int z = side * (GALLERY_HALF - 1);
                Direction facing = side < 0 ? Direction.SOUTH : Direction.NORTH;
                for (int part = 0; part < 3; part++)
                    put(x, FLOOR + 1 + part, z, ((BlockSovereignFixture.Pod) EternityBlocks.POD.get()).part(part, false));
                put(x, FLOOR + 4, z, hull(BlockSovereignHull.Kind.TRIM));
                // Pods are keyed by their base block only, so podAt() matches the lowest of the
                // three parts, not the ones above.
                PODS.put(new BlockPos(x, FLOOR + 1, z), "ascended_" + i++);
                POD_FACING.put(new BlockPos(x, FLOOR + 1, z), facing);
                // The mirrors sit on the wall line at ±(half + 1) = ±6 and replace the hall wall
                // there.
                for (int y = FLOOR + 1; y <= FLOOR + 4; y++) put(x, y, side * (GALLERY_HALF + 1), hull(BlockSovereignHull.Kind.MIRROR));
            }
        }
    }

    private static void sanctum() {
        domed(SANCTUM_X, SANCTUM_R, 10, true);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);
        BlockState panel = hull(BlockSovereignHull.Kind.PANEL);
        BlockState floor = hull(BlockSovereignHull.Kind.FLOOR);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);

        // The stepped dais.
        for (int x = SANCTUM_X + 5; x <= SANCTUM_X + 14; x++)
            for (int z = -6; z <= 6; z++) {
                // Steps rise one per block inward from x = SANCTUM_X + 5 and from |z| = 6, capped
                // at three. (201, 0) is 1 high, (203, 0) and beyond is 3, and the edge rows at z =
                // ±6 stay 1.
                int step = Math.min(3, Math.min(x - SANCTUM_X - 4, 7 - Math.abs(z)));
                for (int y = FLOOR + 1; y <= FLOOR + step; y++)
                    if (Math.sqrt((x - SANCTUM_X) * (x - SANCTUM_X) + z * z) < 14.5)
                        put(x, y, z, y == FLOOR + step ? (step == 3 ? floor : trim) : panel);
            }

        // The throne: a ribbed back with a light in it, and a seat.
        int tx = THRONE.m_123341_();
        // The back stands at tx + 1, three wide, from FLOOR + 4 to FLOOR + 9 with trim on top. The
        // seat is the row at tx, FLOOR + 4.
        for (int y = FLOOR + 4; y <= FLOOR + 9; y++) {
            for (int z = -1; z <= 1; z++) {
                put(tx + 1, y, z, y == FLOOR + 9 ? trim
                    : (z == 0 && y == FLOOR + 7 ? ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true)
                    : hull(BlockSovereignHull.Kind.RIB)));
            }
        }
        put(tx + 1, FLOOR + 10, 0, trim);
        put(tx, FLOOR + 4, -1, plate); put(tx, FLOOR + 4, 1, plate);
        put(tx, FLOOR + 4, 0, panel);

        // Mirrors around the near half of the ring.
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6.0;
            int x = SANCTUM_X + (int) Math.round(Math.cos(a) * (SANCTUM_R - 3));
            int z = (int) Math.round(Math.sin(a) * (SANCTUM_R - 3));
            // With radius 13 this keeps k = 3, 4, 5, 7, 8 and 9, since k = 2 and 10 round to x =
            // SANCTUM_X + 7. k = 6 would land at (SANCTUM_X - 13, 0), on the line of the corridor
            // from the gallery.
            if (x > SANCTUM_X + 4 || k == 6) continue;
            put(x, FLOOR + 1, z, trim);
            for (int y = FLOOR + 2; y <= FLOOR + 4; y++) put(x, y, z, hull(BlockSovereignHull.Kind.MIRROR));
            put(x, FLOOR + 5, z, trim);
        }

        consoleAt(SANCTUM_X + 4, -5, Direction.NORTH, "sanctum");
    }

    /** A short corridor: floor, walls and roof, with a closed door across its middle. */
    private static void corridor(int x0, int x1, int half, int h, String door) {
        BlockState floor = hull(BlockSovereignHull.Kind.FLOOR);
        BlockState plate = hull(BlockSovereignHull.Kind.PLATE);
        BlockState rib = hull(BlockSovereignHull.Kind.RIB);

        for (int x = x0; x <= x1; x++) {
            for (int z = -half - 1; z <= half + 1; z++) {
                for (int y = FLOOR; y <= FLOOR + h + 1; y++) {
                    int dy = y - FLOOR;
                    if (dy == 0) put(x, y, z, floor);
                    else if (Math.abs(z) <= half && dy <= h) air(x, y, z);
                    else wall(x, y, z, x % 3 == 0 ? rib : (dy == h + 1 && z == 0 ? ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true) : plate));
                }
            }
        }

        // The door across it.
        int dx = (x0 + x1) / 2;
        // The door sits at the midpoint and fills the whole carved section, 5 × 4 = 20 blocks for
        // each call here. A second door with the same name would replace the first in DOORS.
        Door d = new Door(door, dx);
        for (int z = -half; z <= half; z++)
            for (int y = FLOOR + 1; y <= FLOOR + h; y++) {
                put(dx, y, z, ((BlockSovereignDoor) EternityBlocks.SOVEREIGN_DOOR.get()).of(false));
                d.blocks.add(new BlockPos(dx, y, z));
            }
        DOORS.put(door, d);
    }

    /** A keel along the underside, with lights hung below it, and fins beside the sanctum. */
    private static void keel() {
        BlockState rib = hull(BlockSovereignHull.Kind.RIB);
        BlockState dark = hull(BlockSovereignHull.Kind.DARK);
        BlockState trim = hull(BlockSovereignHull.Kind.TRIM);
        for (int x = 12; x <= X1 - 10; x++) {
            for (int y = FLOOR - 6; y <= FLOOR - 2; y++) {
                int r = y == FLOOR - 6 ? 0 : 1;
                // The keel only fills empty, uncarved cells, so the dark layers under the halls
                // stay. It is three wide except for the single trim row at the bottom.
                for (int z = -r; z <= r; z++) if (index(x, y, z) >= 0 && !open[index(x, y, z)] && grid[index(x, y, z)] == null)
                    put(x, y, z, y == FLOOR - 6 ? trim : (x % 5 == 0 ? rib : dark));
            }
            // Every tenth x gets a light hung one below the keel's bottom row.
            if (x % 10 == 0) put(x, FLOOR - 7, 0, ((BlockSovereignLight) EternityBlocks.SOVEREIGN_LIGHT.get()).of(true));
        }
        // Four fins, two on each side of the sanctum.
        for (int k = 0; k < 4; k++) {
            int sz = k < 2 ? 1 : -1;
            int fx = SANCTUM_X + (k % 2 == 0 ? -6 : 6);
            // Each fin is a triangle from z = 16 to 23. At z = 16 it reaches FLOOR + 9; at z = 23
            // it is only the trim at FLOOR + 2.
            for (int z = SANCTUM_R; z <= SANCTUM_R + 7; z++)
                for (int y = FLOOR + 2; y <= FLOOR + 2 + (SANCTUM_R + 7 - z); y++)
                    put(fx, y, sz * z, z == SANCTUM_R + 7 || y == FLOOR + 2 ? trim : rib);
        }
    }

    private static void consoleAt(int x, int z, Direction facing, String record) {
        BlockPos pos = new BlockPos(x, FLOOR + 1, z);
        // Consoles always stand on the deck at FLOOR + 1 and are keyed by that block.
        put(x, FLOOR + 1, z, ((BlockSovereignFixture.Console) EternityBlocks.CONSOLE.get()).of(facing, false, false));
        CONSOLES.put(pos, record);
    }

    // -- the light, which has to be worked out ---------------------------------------

    /** Flood-fills block light from every emitter, dimmed by each block's opacity. */
    private static byte[] spread(BlockState[] grid) {
        byte[] lit = new byte[grid.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < grid.length; i++) {
            int emits = grid[i] == null ? 0 : grid[i].m_60791_();
            if (emits > 0) {
                lit[i] = (byte) emits;
                queue.add(i);
                // Only station lights whose state emits light are listed, in index order. The
                // position is the inverse of index().
                if (grid[i].m_60734_() == EternityBlocks.SOVEREIGN_LIGHT.get()) {
                    LIGHTS.add(new BlockPos(i / (SY * SZ) + X0, (i / SZ) % SY + Y0, i % SZ + Z0));
                }
            }
        }
        int[][] n = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int z = i % SZ + Z0, y = (i / SZ) % SY + Y0, x = i / (SY * SZ) + X0;
            for (int[] d : n) {
                int j = index(x + d[0], y + d[1], z + d[2]);
                if (j < 0) continue;
                // Opacity is asked with an empty world and a fixed position, so it depends on the
                // state alone.
                int opacity = grid[j] == null ? 0 : grid[j].m_60739_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
                // Each step loses the neighbour's opacity, at least one. A level 15 emitter gives
                // 14 through air and 12 into a block of opacity 3. Cells of opacity 15 never
                // receive light, though an emitter keeps its own level. A cell is queued again
                // whenever it improves, so the result is the best over all paths whatever the
                // queue order.
                int v = lit[i] - Math.max(1, opacity);
                if (v > lit[j] && opacity < 15) {
                    lit[j] = (byte) v;
                    queue.add(j);
                }
            }
        }
        return lit;
    }

    /**
     * The hash is masked to 16 bits and scaled to 0..1 inclusive, and it depends only on the
     * coordinates.
     */
    private static float noise(int x, int y, int z) {
        long h = (x * 374761393L + y * 668265263L + z * 2147483647L);
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535.0f;
    }
}
