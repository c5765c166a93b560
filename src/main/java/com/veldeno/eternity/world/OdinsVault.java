package com.veldeno.eternity.world;

import com.veldeno.eternity.block.BlockVaultLight;
import com.veldeno.eternity.block.BlockVaultStone;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.world.gen.LayoutChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;

/**
 * Odin's Vault, a pocket dimension laid out in code. The interior is described
 * first, the shell is grown around it, and block light is baked across the grid.
 */
public final class OdinsVault {
    private OdinsVault() {}

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("eternity", "odins_vault"));

    // Bounds of the built volume, 35 x 41 x 132.
    private static final int X0 = -17, X1 = 17, Y0 = 55, Y1 = 95, Z0 = -69, Z1 = 62;
    /**
     * Each size must equal its upper bound minus its lower bound plus 1, or index() will run past
     * the arrays.
     */
    private static final int SX = 35, SY = 41, SZ = 132;
    /** Hall floor level; players stand one block above it. */
    public static final int FLOOR_Y = 64;
    public static final int STAND = FLOOR_Y + 1;

    // ---- anchors (world coordinates) ---------------------------------------------

    /** Arrival point in the antechamber. */
    public static final double ARRIVE_X = 0.5, ARRIVE_Y = 59.0, ARRIVE_Z = 54.5;
    /** Row of the gate. */
    public static final int DOOR_Z = Z1 - 3;
    /** Point at the head of the steps, inside the hall. */
    public static final double POST_X = 3.5, POST_Y = STAND, POST_Z = Z1 - 28.5;
    /** Standing point in the niche behind the hall. */
    public static final double NICHE_X = 0.5, NICHE_Y = STAND, NICHE_Z = Z1 - 124.5;
    /** Where the casket stands on the hall's axis. */
    public static final double CASKET_X = 0.5, CASKET_Z = -38.5;

    // ---- layout (local x,z) ---------------------------------------------------------

    private static final int HALL_FRONT = Z1 - 27;   // z=35: front of the hall
    private static final int HALL_BACK = -60;        // z=-60: back of the hall
    private static final int HALF = Z1 - 53;         // 9: hall half-width below the roof slope
    private static final int SLOT = 2;               // narrowest half-width of the roof
    private static final int ROOF_H = 27;            // hall roof height
    public static final double SIGIL_Z = -59.95;     // back wall face, facing the hall
    /** Centre rows of the side bays, on both sides of the hall. */
    private static final int[] BAYS = {25, 11, -3, -17};
    private static final int BAY_HALF = 5, BAY_IN = 10, BAY_OUT = 14, BAY_TOP = 8;
    private static final int ANTE_FRONT = Z1 - 4, ANTE_BACK = Z1 - 14, ANTE_HALF = 4, ANTE_FLOOR = FLOOR_Y - 6, ANTE_ROOF = STAND + 1;
    private static final int STEPS_TOP = HALL_FRONT + 1, STEPS_BOTTOM = ANTE_BACK - 1, STEPS_HALF = 4, STEPS_ROOF = STAND + 8;
    private static final int NICHE_HALF = 4, NICHE_BACK = -66, NICHE_TOP = 11;

    // ---- palette --------------------------------------------------------------------

    private static final BlockState WALL = stone(BlockVaultStone.Kind.WALL);
    private static final BlockState SLATE = stone(BlockVaultStone.Kind.SLATE);
    private static final BlockState DARK = stone(BlockVaultStone.Kind.OBSIDIAN);
    private static final BlockState FLOOR = stone(BlockVaultStone.Kind.FLOOR);
    private static final BlockState TRIM = stone(BlockVaultStone.Kind.TRIM);
    private static final BlockState CARVED = stone(BlockVaultStone.Kind.CARVED);
    private static final BlockState GOLD = stone(BlockVaultStone.Kind.GOLD);
    private static final BlockState PILLAR = stone(BlockVaultStone.Kind.PILLAR);
    private static final BlockState STEP = stone(BlockVaultStone.Kind.STEP);
    /** Half-height tread between full steps. */
    private static final BlockState HALF_STEP = EternityBlocks.VAULT_TREAD.get().m_49966_();
    private static final BlockState RUNES = EternityBlocks.VAULT_RUNES.get().m_49966_();

    private static final BlockState LATTICE = EternityBlocks.VAULT_LIGHT.get().of(BlockVaultLight.Kind.LATTICE);
    private static final BlockState PANE = EternityBlocks.VAULT_LIGHT.get().of(BlockVaultLight.Kind.PANEL);
    private static final BlockState UPLIGHT = EternityBlocks.VAULT_LIGHT.get().of(BlockVaultLight.Kind.UPLIGHT);
    private static final BlockState LAMP = EternityBlocks.VAULT_LIGHT.get().of(BlockVaultLight.Kind.LAMP);

    private static final BlockState GATE = EternityBlocks.VAULT_GATE.get().m_49966_();
    private static final BlockState BRAZIER = EternityBlocks.VAULT_BRAZIER.get().m_49966_();
    /** Invisible blocks holding the relic spots clear. */
    private static final BlockState BARRIER = Blocks.f_50375_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * The relics shown in the hall. Bays 0-3 are on the east side, 4-7 on the
     * west side; the casket stands on the hall's axis.
     */
    public enum Relic {
        WARLOCKS_EYE(0, 1), TESSERACT(1, 1), CROWN(2, 1), ETERNAL_FLAME(3, 3),
        GAUNTLET(4, 1), TUNING_FORK(5, 2), TABLET(6, 2), MJOLNIR(7, 1),
        /** Not in a bay: stands on the hall's axis. */
        CASKET(-1, 1);

        public final int bay;
        /** Blocks above the base held clear with barriers. */
        public final int height;
        private Vec3 base;

        Relic(int bay, int height) { this.bay = bay; this.height = height; }

        public Vec3 base() {
            // Computed on the first call and cached afterwards.
            Vec3 b = base;
            if (b == null) {
                if (bay < 0) b = new Vec3(CASKET_X, STAND, CASKET_Z);
                else {
                    int side = bay < 4 ? 1 : -1;
                    // Bay 0 gives x = 0.5 + 24 / 2.0 = 12.5 and z = 25.5. Bay 5 gives x = -11.5
                    // and z = 11.5.
                    b = new Vec3(ARRIVE_X + side * (BAY_OUT + BAY_IN) / 2.0, STAND, BAYS[bay % 4] + 0.5);
                }
                base = b;
            }
            return b;
        }

        /** Eastern relics look west, western look east; the casket faces the door. */
        public float yaw() { return bay < 0 ? 0f : bay < 4 ? 90f : -90f; }

        /**
         * This uses floor rather than a cast, so -11.5 maps to block -12, not -11.
         */
        int blockX() { return (int) Math.floor(base().f_82479_); }
        int blockZ() { return (int) Math.floor(base().f_82481_); }
    }

    /**
     * Cached once because values() returns a new array on every call, and inside() loops over it
     * for every cell.
     */
    private static final Relic[] RELICS = Relic.values();

    private static BlockState stone(BlockVaultStone.Kind kind) { return EternityBlocks.VAULT_STONE.get().of(kind); }

    // ---- registration ----------------------------------------------------------------

    public static void register() {
        LayoutChunkGenerator.register("odins_vault", new LayoutChunkGenerator.Layout() {
            public boolean touches(int cx, int cz) { return OdinsVault.touches(cx, cz); }
            public BlockState blockAt(int x, int y, int z) { return OdinsVault.blockAt(x, y, z); }
            // Keep these in step with MIN_Y and MAX_Y.
            public int minY() { return Y0 - 5; }
            public int maxY() { return Y1 + 5; }
        });
    }

    public static ResourceKey<Level> dimension() { return DIMENSION; }

    // ---- authority (world coordinates) -------------------------------------------------

    /** Past the steps and above the hall floor. */
    public static boolean inHall(double x, double y, double z) { return z < Z1 - 26 && y > FLOOR_Y; }

    /** Standing right at the gate in the antechamber. */
    public static boolean atDoors(double x, double y, double z) {
        // The conditions are z > 58.25, |x - 0.5| < 3 and y < 66.
        return z > DOOR_Z - 0.75 && Math.abs(x - ARRIVE_X) < BAY_IN - 7 && y < ANTE_ROOF;
    }

    // ---- dense access ----------------------------------------------------------------

    private static int index(int x, int y, int z) {
        if (x < X0 || x > X1 || y < Y0 || y > Y1 || z < Z0 || z > Z1) return -1;
        // The layout is x-major, then y, with z varying fastest: the z stride is 1, y is SZ and x
        // is SZ * SY. For example, (-17, 56, -69) maps to 132. grow() and the light decoding
        // depend on these strides.
        return ((x - X0) * SY + (y - Y0)) * SZ + (z - Z0);
    }

    /**
     * A holder class, so the grid is built on first use, after every static field of OdinsVault is
     * set. That includes BRAZIERS and BANNERS, which are declared further down. If this work ran
     * in OdinsVault's own initializer above those declarations, it would see them as null.
     */
    private static final class Grid {
        static final BlockState[] BLOCKS = new BlockState[SX * SY * SZ];
        static final boolean[] OPEN = new boolean[BLOCKS.length];
        static final byte[] LIGHT = new byte[BLOCKS.length];
        static {
            // The interior first, then the shell grown around it.
            for (int x = X0; x <= X1; x++)
                for (int y = Y0; y <= Y1; y++)
                    for (int z = Z0; z <= Z1; z++) {
                        BlockState in = inside(x, y, z);
                        if (in == null) continue;
                        int i = index(x, y, z);
                        OPEN[i] = true;
                        // Empty interior is stored as null, the same as cells beyond the shell.
                        // OPEN is what tells interior air apart from the outside.
                        BLOCKS[i] = in == AIR ? null : in;
                    }
            // Cells within two blocks of the interior along each axis in turn become shell.
            boolean[] near = grow(OPEN, SZ * SY, SX);
            near = grow(near, SZ, SY);
            near = grow(near, 1, SZ);
            for (int x = X0; x <= X1; x++)
                for (int y = Y0; y <= Y1; y++)
                    for (int z = Z0; z <= Z1; z++) {
                        int i = index(x, y, z);
                        // Only cells that are not open become shell, so interior air and
                        // furnishings are never overwritten.
                        if (near[i] && !OPEN[i]) BLOCKS[i] = shell(x, y, z);
                    }
            // Baked block light, spread out from every emitting block.
            int[] queue = new int[BLOCKS.length];
            // A cell is queued at most once at a time, so the ring buffer never holds more than
            // BLOCKS.length entries.
            boolean[] queued = new boolean[BLOCKS.length];
            int head = 0, size = 0;
            for (int i = 0; i < BLOCKS.length; i++) {
                // A null cell is either interior air or an outside cell, and neither emits light.
                int emit = BLOCKS[i] == null ? 0 : BLOCKS[i].m_60791_();
                if (emit > 0) { LIGHT[i] = (byte) emit; queue[size++] = i; queued[i] = true; }
            }
            int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            while (size > 0) {
                int i = queue[head]; head = (head + 1) % queue.length; size--; queued[i] = false;
                // This reverses index(). For example, i = 132 gives z = -69, y = 56, x = -17.
                int z = i % SZ + Z0, y = (i / SZ) % SY + Y0, x = i / (SZ * SY) + X0;
                for (int[] s : steps) {
                    int j = index(x + s[0], y + s[1], z + s[2]);
                    if (j < 0) continue;
                    // Opacity is read with an empty getter at the origin, so it depends only on
                    // the state and not on its surroundings.
                    int opacity = BLOCKS[j] == null ? 0 : BLOCKS[j].m_60739_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
                    // Every step costs at least 1, so a level-15 source dies out within 15 steps.
                    // Cells with opacity 15 never receive light.
                    int light = LIGHT[i] - Math.max(1, opacity);
                    if (light > LIGHT[j] && opacity < 15) {
                        LIGHT[j] = (byte) light;
                        // A cell already waiting in the queue spreads its raised value when it is
                        // popped. The loop ends because light only ever rises and is capped.
                        if (!queued[j]) queue[(head + size++) % queue.length] = j;
                        queued[j] = true;
                    }
                }
            }
        }

        /** Marks every cell within two steps of a marked one along a single axis. */
        private static boolean[] grow(boolean[] in, int stride, int length) {
            boolean[] out = new boolean[in.length];
            for (int i = 0; i < in.length; i++) {
                if (!in[i]) continue;
                // "at" is the cell's coordinate along this axis. Clamping d keeps i + d * stride
                // inside the same row instead of wrapping into the next one. For example, at = 0
                // gives d from 0 to 2, and at = length - 1 gives d from -2 to 0.
                int at = (i / stride) % length;
                for (int d = Math.max(-2, -at); d <= Math.min(2, length - 1 - at); d++) out[i + d * stride] = true;
            }
            return out;
        }
    }

    /** Interior cells: the state to place there, AIR where empty, null outside the interior. */
    private static @Nullable BlockState inside(int x, int y, int z) {
        int ax = Math.abs(x);
        // Antechamber, with a brazier on each side by the gate.
        if (z >= ANTE_BACK && z <= ANTE_FRONT && ax <= ANTE_HALF) {
            // The interior spans y 59 to 65. Braziers sit at (+-3, 59, 57), which must match the
            // antechamber pair in braziers().
            if (y > ANTE_FLOOR && y < STAND + 1) return ax == ANTE_HALF - 1 && z == ANTE_FRONT - 1 && y == ANTE_FLOOR + 1 ? BRAZIER : AIR;
            return null;
        }
        if (z >= STEPS_TOP && z <= STEPS_BOTTOM && ax <= STEPS_HALF) {
            if (y > ANTE_FLOOR && y < STEPS_ROOF) {
                // Steps up to the hall: a full step every two rows, a half step between.
                int rise = STEPS_BOTTOM - z, level = rise + 1, whole = level / 2;
                if (y <= ANTE_FLOOR + whole) return STEP;
                return level % 2 == 1 && y == ANTE_FLOOR + whole + 1 ? HALF_STEP : AIR;
            }
            return null;
        }
        // Outside the antechamber and the steps, nothing at or below the hall floor is interior.
        if (y <= FLOOR_Y) return null;
        int h = y - STAND;
        // Niche behind the hall's back wall.
        if (z < HALL_BACK && z >= HALL_BACK - 6 && ax <= ANTE_HALF && h <= NICHE_TOP) return AIR;
        // The hall runs from z = -60 to z = 35.
        if (z > HALL_FRONT || z < HALL_BACK) return null;
        // Barriers hold the relic spots clear.
        for (Relic relic : RELICS)
            if (x == relic.blockX() && z == relic.blockZ() && h < relic.height) return BARRIER;
        if (h == 0 && brazierAt(ax, z)) return BRAZIER;
        // The hall, narrowing towards the roof, then the side bays.
        if (ax <= halfWidth(h) && h < ROOF_H) return AIR;
        int bay = bayAt(z);
        // Only reached within the hall's z range, because the earlier return excludes everything
        // else.
        if (bay != Integer.MIN_VALUE && ax >= BAY_IN && ax <= BAY_OUT && h <= BAY_TOP) return AIR;
        return null;
    }

    /** Two open cells over a block that is neither a barrier nor a brazier. */
    public static boolean standable(int x, int y, int z) {
        BlockState under = blockAt(x, y - 1, z);
        // blockAt returns null for interior air and for cells outside the grid, so a non-null
        // value is required underneath.
        return air(x, y, z) && air(x, y + 1, z) && under != null && under != BARRIER && under != BRAZIER;
    }

    private static boolean air(int x, int y, int z) {
        int i = index(x, y, z);
        // This requires OPEN, so null cells beyond the shell do not count as air.
        return i >= 0 && Grid.OPEN[i] && Grid.BLOCKS[i] == null;
    }

    private static int halfWidth(int h) {
        if (h < 0) return -1;
        // h up to 10 gives 9, h = 11 gives 8, h = 13 gives 7 and h = 23 gives 2. From there the
        // width stays at SLOT. h < 0 gives -1, which no |x| can satisfy.
        return h <= 10 ? HALF : Math.max(SLOT, HALF - (h - 9) / 2);
    }

    private static int bayAt(int z) {
        // Bay centres are 14 apart and each window is 11 wide, so at most one bay matches.
        // MIN_VALUE means the row is in no bay.
        for (int bay : BAYS) if (Math.abs(z - bay) <= BAY_HALF) return bay;
        return Integer.MIN_VALUE;
    }

    /**
     * Called only for closed cells within two blocks of the interior. The first matching rule
     * wins, so reordering the rules changes the build.
     */
    private static BlockState shell(int x, int y, int z) {
        int ax = Math.abs(x), h = y - STAND;
        // The gate, the glass behind it and its gold frame.
        if (z == DOOR_Z && ax <= 2 && y > ANTE_FLOOR && y <= 63) return GATE;
        if (z == DOOR_Z + 1 && ax <= 2 && y > ANTE_FLOOR && y <= 63) return PANE;
        if (z == DOOR_Z && (ax == 3 && y > ANTE_FLOOR && y <= 64 || ax <= 3 && y == 64)) return GOLD;
        // Lamps and a rune band along the side walls of the antechamber and steps.
        if (ax == 5 && z >= STEPS_TOP && z <= ANTE_FRONT) {
            // In the antechamber the base row is y 59. Along the steps it follows the treads, for
            // example z = 40 gives y 63.
            int rise = STEPS_BOTTOM - z, level = z > STEPS_BOTTOM ? ANTE_FLOOR + 1 : ANTE_FLOOR + 1 + (rise + 1) / 2;
            if (y == level && Math.floorMod(z, 4) == 1) return LAMP;
            if (y == level + 4) return RUNES;
        }
        // Ceiling strips over the antechamber and the steps.
        if (ax <= 1 && (y == ANTE_ROOF && z >= ANTE_BACK && z <= ANTE_FRONT
                || y == STEPS_ROOF && z >= STEPS_TOP && z <= STEPS_BOTTOM)) {
            // floorMod keeps the pattern even across negative z, where % would return negative
            // values.
            return Math.floorMod(z, 4) == 0 ? GOLD : LATTICE;
        }
        int bay = bayAt(z);
        // A lamp over the middle of each bay.
        if (bay != Integer.MIN_VALUE && z == bay && ax == BAY_IN + 2 && h == BAY_TOP + 1) return LAMP;
        // Uplights under the relics.
        if (y == FLOOR_Y) {
            for (Relic relic : RELICS)
                if (x == relic.blockX() && z == relic.blockZ()) return UPLIGHT;
        }
        // Roof strip along the hall.
        if (h >= ROOF_H && ax <= 2 && z >= HALL_BACK && z <= HALL_FRONT) {
            return Math.floorMod(z, 3) == 0 ? GOLD : LATTICE;
        }
        // Far wall of the niche.
        if (z == NICHE_BACK - 1 && h >= 0) return Math.floorMod(h, 4) == 3 ? GOLD : PANE;
        // Back wall of the hall, framed in gold around the niche opening.
        if (z == NICHE_BACK + 5 && h >= 0 && h < ROOF_H) {
            // Cells inside the opening are interior and never reach this point. Only the ring at
            // |x| = 5 or h = 12 turns gold.
            if (ax <= NICHE_HALF + 1 && h <= NICHE_TOP + 1) return GOLD;
            return h == 0 ? DARK : h == NICHE_TOP - 1 ? RUNES : WALL;
        }
        // Floors: dark centre strip, trimmed edges, carved rows under the banners.
        if (y == FLOOR_Y || y == ANTE_FLOOR) {
            if (ax <= 1) return DARK;
            if (ax == 2) return Math.floorMod(z, 6) == 0 ? UPLIGHT : TRIM;
            return y == FLOOR_Y && ax >= 3 && ax <= 6 && bannerRow(z) ? CARVED : FLOOR;
        }
        if (bay != Integer.MIN_VALUE && ax > BAY_OUT - 5 && h >= 0 && h <= BAY_TOP + 1) {
            // Side bays: slate roof over a gold band, pillars at the bay edges.
            if (h == BAY_TOP + 1) return SLATE;
            if (h == BAY_TOP) return GOLD;
            if (h == 0) return DARK;
            // The outer wall gets pillars only at |z - bay| = 5, the bay edges.
            if (ax == BAY_OUT + 1) return z == bay && h == BAY_TOP - 3 ? CARVED : (Math.abs(z - bay) >= BAY_HALF ? PILLAR : WALL);
            return WALL;
        }
        boolean axial = z <= HALL_FRONT && z >= HALL_BACK;
        if (z < HALL_BACK && z >= HALL_BACK - 6 && ax == NICHE_HALF + 1 && h > 0 && h <= NICHE_TOP) return PILLAR;
        if (axial && ax == HALF + 1 && h > 0 && h <= 10) {
            if (h == 10) return RUNES;
            // Pillars along the wall between the bays, and in pairs every seven rows behind them.
            int beat = Math.floorMod(z - BANNERS[3], 7);
            // Behind the bays, beat values 3 and 4 put paired pillars at z -27 and -28, midway
            // between the banner rows at -24 and -31.
            if (bay == Integer.MIN_VALUE && (z > BAYS[3] - BAY_HALF && z < BAYS[0] + BAY_HALF
                    || z < BAYS[3] - BAY_HALF && beat >= 3 && beat <= 4)) return PILLAR;
        }
        // Runes appear at h 14, 18, 22 and 26, just outside the narrowing wall.
        if (axial && h > 10 && h < ROOF_H && ax == halfWidth(h) + 1 && (h - 10) % 4 == 0) return RUNES;
        // Diagonal slate bands in the upper walls.
        if (h > 10 && axial && Math.floorMod(z + h * (x < 0 ? 1 : -1), 9) == 0) return SLATE;
        if (h == 0 || y == ANTE_FLOOR + 1) return DARK;
        return WALL;
    }

    // ---- furnishings --------------------------------------------------------------------

    /** Brazier spots on the hall floor as (|x|, z), mirrored across the axis. */
    private static final int[][] BRAZIERS = {{7, 33}, {7, 18}, {7, 4}, {7, -10}, {7, -24}, {7, -31}, {7, -38}, {7, -45}, {7, -52}, {6, -58}};
    private static final int ANTE_BRAZIER_X = 3, ANTE_BRAZIER_Z = ANTE_FRONT - 1;
    /** Rows where banners hang on both walls. */
    private static final int[] BANNERS = {18, 4, -10, -24, -31, -38, -45, -52};

    private static boolean bannerRow(int z) {
        for (int b : BANNERS) if (b == z) return true;
        return false;
    }

    private static boolean brazierAt(int ax, int z) {
        for (int[] b : BRAZIERS) if (b[0] == ax && b[1] == z) return true;
        return false;
    }

    /** Every brazier: the hall's on both sides of the axis, plus the antechamber's pair. */
    public static List<BlockPos> braziers() {
        List<BlockPos> out = new ArrayList<>();
        for (int[] b : BRAZIERS) {
            out.add(new BlockPos(b[0], FLOOR_Y + 1, b[1]));
            out.add(new BlockPos(-b[0], FLOOR_Y + 1, b[1]));
        }
        // FLOOR_Y - 5 = 59 = ANTE_FLOOR + 1, which is the brazier row used in inside().
        out.add(new BlockPos(ANTE_BRAZIER_X, FLOOR_Y - 5, ANTE_BRAZIER_Z));
        out.add(new BlockPos(-ANTE_BRAZIER_X, FLOOR_Y - 5, ANTE_BRAZIER_Z));
        return out;
    }

    public static List<Vec3> banners() {
        List<Vec3> out = new ArrayList<>();
        for (int z : BANNERS) {
            // Just off both wall faces, ten blocks above the standing level.
            out.add(new Vec3(HALF + 0.93, STAND + 10, z + 0.5));
            out.add(new Vec3(-HALF + 0.07, STAND + 10, z + 0.5));
        }
        return out;
    }

    // ---- terrain -----------------------------------------------------------------------

    public static final int LAYOUT = 3;
    /**
     * These must equal the generator's minY and maxY, 50 and 100.
     */
    public static final int MIN_Y = Y0 - 5, MAX_Y = Y1 + 5;

    public static boolean touches(int chunkX, int chunkZ) {
        // For example, chunk -2 covers x -32 to -17 and so overlaps X0.
        return chunkX << 4 <= X1 && (chunkX << 4) + 15 >= X0
                && chunkZ << 4 <= Z1 && (chunkZ << 4) + 15 >= Z0;
    }

    public static @Nullable BlockState blockAt(int x, int y, int z) {
        int i = index(x, y, z);
        return i < 0 ? null : Grid.BLOCKS[i];
    }

    public static int lightAt(int x, int y, int z) {
        int i = index(x, y, z);
        return i < 0 ? 0 : Grid.LIGHT[i];
    }

    /** Rewrites the chunk's layout height range from the layout; chunks outside the
     *  vault that are already empty are left alone. */
    public static void refit(ChunkAccess chunk) {
        ChunkPos at = chunk.m_7697_();
        // A chunk that does not touch the vault but holds blocks is still rewritten, which clears
        // it to air.
        if (!touches(at.f_45578_, at.f_45579_) && empty(chunk)) return;
        var pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                int x = at.f_45578_ * 16 + lx, z = at.f_45579_ * 16 + lz;
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    BlockState state = blockAt(x, y, z);
                    // Cells off the grid become AIR, so the whole range from 50 to 100 is
                    // overwritten.
                    chunk.m_6978_(pos.m_122178_(x, y, z), state == null ? AIR : state, false);
                }
            }
        chunk.m_8094_(false);
        chunk.m_8092_(true);
    }

    private static boolean empty(ChunkAccess chunk) {
        // The +15 bound and the clamp make the last probe land in MAX_Y's section. Here the probes
        // are at 50, 66, 82, 98 and 100.
        for (int y = MIN_Y; y <= MAX_Y + 15; y += 16)
            if (!chunk.m_183278_(chunk.m_151564_(Math.min(y, MAX_Y))).m_188008_()) return false;
        return true;
    }
}
