package com.veldeno.eternity.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A small Tablut-like game on a 7x7 board.
 *
 * <p>The king starts on the throne in the center, with four guards around him
 * and eight raiders further out. Raiders move first and win by surrounding
 * the king; the king wins by reaching one of the four corner refuges. Pieces
 * make rook-like sliding moves and capture by sandwiching an enemy.
 *
 * <p>A wandering stone blocks one square and leaps every move to the square
 * announced in advance ({@code nextStone}). Squares broken open with
 * {@link #breakOut(int)} become permanent holes that block movement.
 */
public final class Kingstable {

    public static final int SIZE = 7;
    public static final int CELLS = SIZE * SIZE;
    /**
     * Square index 24 by at(x, y) = y * 7 + x.
     */
    public static final int THRONE = 3 * SIZE + 3; // center (3,3) = 24
    /**
     * play() ends the game as TOO_LONG once ply reaches this, and evaluate() scores TOO_LONG as a
     * raiders' win.
     */
    public static final int PLY_LIMIT = 160;

    /**
     * These codes go straight into save() output, so changing them changes how saved boards load.
     */
    public static final byte EMPTY = 0;
    public static final byte RAIDER = 1;
    public static final byte GUARD = 2;
    public static final byte KING = 3;

    /** Why a game ended. */
    public enum Outcome {
        PLAYING, KING_ESCAPED, KING_TAKEN, GUARDS_STUCK, RAIDERS_STUCK, TOO_LONG
    }

    /**
     * Directions 0 and 1 run along x and 2 and 3 along y; kingSurrounded() picks an axis as d =
     * axis * 2 and reaches the opposite side by negating.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DY = {0, 0, 1, -1};

    /**
     * Indexed by at(x, y).
     */
    public final byte[] cells = new byte[CELLS];
    /** Square blocked by the stone, or -1 if it has none. */
    public int stone = -1;
    /** Square the stone will leap to next, or -1 if none is announced. */
    public int nextStone = -1;
    /**
     * Squares broken open by {@link #breakOut(int)} - bitset over the 49
     * squares. Holes block movement.
     */
    public long holes;
    /**
     * Raiders move first, so true matches the opening position.
     */
    public boolean raidersToMove = true;
    public int ply;
    public Outcome outcome = Outcome.PLAYING;

    // ---------------------------------------------------------------------
    // Setup
    // ---------------------------------------------------------------------

    public static Kingstable opening(Random rand) {
        // Along each direction: a guard at distance 1 and raiders at 2 and 3, so the east line is
        // G(4,3), R(5,3), R(6,3). The outer raiders sit mid-edge, not on corners.
        Kingstable k = new Kingstable();
        // King on the throne.
        k.cells[THRONE] = KING;
        // 4 guards next to the king, 8 raiders two and three squares out along the same lines.
        for (int i = 0; i < 4; i++) {
            k.cells[at(3 + DX[i], 3 + DY[i])] = GUARD;
            k.cells[at(3 + DX[i] * 3, 3 + DY[i] * 3)] = RAIDER;
            k.cells[at(3 + DX[i] * 2, 3 + DY[i] * 2)] = RAIDER;
        }
        // Either pick is -1 if no free square exists. nextStone always differs from stone.
        k.stone = k.randomFree(rand, -1);
        k.nextStone = k.randomFree(rand, k.stone);
        return k;
    }

    /**
     * The search plays moves on copies, so every field play() touches must be copied here.
     */
    public Kingstable copy() {
        Kingstable k = new Kingstable();
        System.arraycopy(cells, 0, k.cells, 0, CELLS);
        k.stone = stone;
        k.nextStone = nextStone;
        k.raidersToMove = raidersToMove;
        k.ply = ply;
        k.holes = holes;
        k.outcome = outcome;
        return k;
    }

    // ---------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------

    public static int at(int x, int y) {
        // No bounds check; callers test inside() first.
        return y * SIZE + x;
    }

    public static int x(int square) {
        return square % SIZE;
    }

    public static int y(int square) {
        return square / SIZE;
    }

    public static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
    }

    /** The four corner squares; only the king may stop on them. */
    public static boolean isRefuge(int square) {
        int x = x(square), y = y(square);
        return (x == 0 || x == SIZE - 1) && (y == 0 || y == SIZE - 1);
    }

    public static boolean isThrone(int square) {
        return square == THRONE;
    }

    /** A square broken open: it blocks movement for good. */
    public boolean isHole(int square) {
        // A negative square such as an unset stone reads as no hole.
        return square >= 0 && ((holes >>> square) & 1L) != 0L;
    }

    /** Turn a square into a hole, clearing any piece and the stone there. */
    public void breakOut(int square) {
        // The square must be 0..48: the shift count wraps modulo 64 and cells[] would throw.
        holes |= 1L << square;
        cells[square] = EMPTY;
        if (stone == square) stone = -1;
    }

    public static boolean isRestricted(int square) {
        return isThrone(square) || isRefuge(square);
    }

    public static boolean isRaider(byte piece) {
        return piece == RAIDER;
    }

    public static boolean isDefender(byte piece) {
        return piece == GUARD || piece == KING;
    }

    public int king() {
        // -1 once the king has been taken and removed.
        for (int i = 0; i < CELLS; i++) if (cells[i] == KING) return i;
        return -1; // no king on the board
    }

    public int count(byte piece) {
        int n = 0;
        for (byte b : cells) if (b == piece) n++;
        return n;
    }

    // ---------------------------------------------------------------------
    // Moves - rook slides
    // ---------------------------------------------------------------------

    /** Squares a piece on {@code from} may legally slide to. */
    public List<Integer> destinations(int from) {
        List<Integer> out = new ArrayList<>();
        // Out-of-range or empty squares have no moves.
        if (from < 0 || from >= CELLS) return out;
        byte piece = cells[from];
        if (piece == EMPTY) return out;
        boolean king = piece == KING;
        for (int d = 0; d < 4; d++) {
            int x = x(from) + DX[d], y = y(from) + DY[d];
            while (inside(x, y)) {
                int sq = at(x, y);
                if (cells[sq] != EMPTY || sq == stone || isHole(sq)) break; // blocked: a piece, the stone, or a hole
                if (isThrone(sq) && !king) {
                    // Only the king rests on the throne; other pieces slide straight through it.
                    x += DX[d];
                    y += DY[d];
                    continue;
                }
                if (!isRefuge(sq) || king) {
                    // Only the king may stop on a refuge.
                    out.add(sq);
                }
                x += DX[d];
                y += DY[d];
            }
        }
        return out;
    }

    public boolean isLegal(int from, int to) {
        if (outcome != Outcome.PLAYING) return false;
        if (from < 0 || from >= CELLS || cells[from] == EMPTY) return false;
        if (isRaider(cells[from]) != raidersToMove) return false;
        return destinations(from).contains(to);
    }

    /** All legal moves as {@code from * CELLS + to}; capturing moves first. */
    public int[] moves() {
        // With the opening's eight raiders, each reaching at most 12 squares, a side has at most
        // 96 moves.
        int[] buffer = new int[256];
        int n = 0, captures = 0;
        for (int from = 0; from < CELLS; from++) {
            byte piece = cells[from];
            if (piece == EMPTY || isRaider(piece) != raidersToMove) continue;
            for (int to : destinations(from)) {
                int move = from * CELLS + to;
                if (wouldCapture(from, to)) {
                    // Captures stay packed in [0, captures): the first quiet move is pushed to the
                    // end and the capture takes its slot. [c0, q0, q1] plus c1 gives [c0, c1, q1,
                    // q0]. Quiet order is not kept.
                    buffer[n++] = buffer[captures];
                    buffer[captures++] = move;
                } else {
                    buffer[n++] = move;
                }
            }
        }
        return java.util.Arrays.copyOf(buffer, n);
    }

    /** Would moving {@code from -> to} sandwich an enemy? (Tried on the board, then undone.) */
    private boolean wouldCapture(int from, int to) {
        // Briefly changes the shared board. Setting cells[to] back to EMPTY is right only because
        // destinations() lists empty squares alone.
        byte piece = cells[from];
        cells[from] = EMPTY;
        cells[to] = piece;
        boolean any = false;
        for (int d = 0; d < 4 && !any; d++) any = capturable(to, d, piece);
        // Restore the board.
        cells[to] = EMPTY;
        cells[from] = piece;
        return any;
    }

    // ---------------------------------------------------------------------
    // Applying a move
    // ---------------------------------------------------------------------

    public static final class Result {
        public final int from, to;
        public final List<Integer> taken = new ArrayList<>();
        public Outcome outcome = Outcome.PLAYING;

        Result(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Play a (legal) move: resolve captures, the king escaping or being
     * taken, move the stone, and check whether the game has ended.
     */
    public Result play(int from, int to, Random rand) {
        // No legality check; pass only moves from moves() or isLegal().
        Result r = new Result(from, to);
        byte piece = cells[from];
        cells[from] = EMPTY;
        cells[to] = piece;

        // Sandwich captures around the destination; the king is never taken this way.
        for (int d = 0; d < 4; d++) {
            // Each direction is checked on its own, so one move can take several pieces.
            if (capturable(to, d, piece)) {
                int sq = at(x(to) + DX[d], y(to) + DY[d]);
                cells[sq] = EMPTY;
                r.taken.add(sq);
            }
        }

        if (piece == KING && isRefuge(to)) {
            outcome = Outcome.KING_ESCAPED;
        } else if (isRaider(piece) && kingSurrounded()) {
            int k = king();
            cells[k] = EMPTY;
            r.taken.add(k);
            outcome = Outcome.KING_TAKEN;
        }

        // The turn flips before the stuck test, so moves() below lists moves for the side now to
        // move.
        ply++;
        raidersToMove = !raidersToMove;

        // Move the stone: a full leap when a Random is given, otherwise just onto its announced square.
        if (rand != null) {
            leap(rand);
        } else if (nextStone >= 0 && cells[nextStone] == EMPTY) {
            stone = nextStone;
        }

        // Checked after the stone moves, since its new square can block the last move.
        if (outcome == Outcome.PLAYING && moves().length == 0) {
            outcome = raidersToMove ? Outcome.RAIDERS_STUCK : Outcome.GUARDS_STUCK;
        }
        // An escape or take on the final ply keeps its own outcome.
        if (outcome == Outcome.PLAYING && ply >= PLY_LIMIT) outcome = Outcome.TOO_LONG;
        r.outcome = outcome;
        return r;
    }

    /** The stone leaps to where it was announced (or a random free square) and chooses the next. */
    public void leap(Random rand) {
        // If no square is announced, or the announced one is now occupied, a random free square
        // other than the current stone is used.
        stone = nextStone >= 0 && cells[nextStone] == EMPTY ? nextStone : randomFree(rand, stone);
        nextStone = randomFree(rand, stone);
    }

    /**
     * Never returns the throne, a refuge, a hole, an occupied square or `not`. Returns -1 if none
     * qualify, and draws from rand only then do candidates exist.
     */
    public int randomFree(Random rand, int not) {
        int[] free = new int[CELLS];
        int n = 0;
        for (int i = 0; i < CELLS; i++) {
            if (cells[i] == EMPTY && !isRestricted(i) && i != not && !isHole(i)) free[n++] = i;
        }
        return n == 0 ? -1 : free[rand.nextInt(n)];
    }

    /**
     * Does {@code mover}, having arrived on {@code to}, sandwich the enemy
     * next to it in direction {@code d}? The square beyond the victim must be
     * hostile to it. The king is never captured this way.
     */
    private boolean capturable(int to, int d, byte mover) {
        int nx = x(to) + DX[d], ny = y(to) + DY[d];
        int fx = nx + DX[d], fy = ny + DY[d];
        if (!inside(nx, ny)) return false;
        int victim = at(nx, ny);
        byte v = cells[victim];
        // Guards and the king are one side, so a guard never captures a guard.
        if (v == EMPTY || isRaider(v) == isRaider(mover)) return false;
        if (v == KING) return false; // the king is only taken by being surrounded
        // A piece against the board's edge cannot be sandwiched.
        return inside(fx, fy) && hostile(at(fx, fy), v);
    }

    private boolean hostile(int square, byte to) {
        byte there = cells[square];
        // An occupied far square is hostile when it belongs to the mover's side; the king counts
        // against raiders.
        if (there != EMPTY) return isRaider(there) != isRaider(to);
        // Empty refuges, the throne, the stone and holes are hostile too.
        return isRefuge(square) || isThrone(square) || square == stone || isHole(square);
    }

    // ---------------------------------------------------------------------
    // The king's ending
    // ---------------------------------------------------------------------

    /**
     * Is the king hemmed in? On or next to the throne he must be closed in
     * on all four sides; elsewhere a hostile pair on either axis is enough.
     */
    public boolean kingSurrounded() {
        int k = king();
        if (k < 0) return false; // no king on the board
        int kx = x(k), ky = y(k);
        // True on the throne and its four neighbours, Manhattan distance at most 1 from (3,3).
        // Their neighbours all lie within 1..5, so no inside() check is needed.
        boolean nearThrone = Math.abs(kx - THRONE % SIZE) + Math.abs(ky - THRONE / SIZE) <= 1;
        if (nearThrone) {
            for (int d = 0; d < 4; d++) {
                int sq = at(kx + DX[d], ky + DY[d]);
                // A guard on any side saves him.
                if (cells[sq] != RAIDER && !isThrone(sq) && sq != stone && !isHole(sq)) return false;
            }
            return true;
        }
        // Away from the throne area the king never touches the throne, so kingHostile() can leave
        // it out.
        for (int axis = 0; axis < 2; axis++) {
            int d = axis * 2;
            int ax = kx + DX[d], ay = ky + DY[d], bx = kx - DX[d], by = ky - DY[d];
            // Hostile to the king: raiders, refuges, the stone, or holes.
            if (inside(ax, ay) && inside(bx, by)
                    && kingHostile(at(ax, ay)) && kingHostile(at(bx, by))) return true;
        }
        return false;
    }

    /** Does this square help hem in the king? */
    private boolean kingHostile(int square) {
        return cells[square] == RAIDER || isRefuge(square) || square == stone || isHole(square);
    }

    /** How many refuges the king can reach on his own next move. */
    public int escapes() {
        int k = king();
        if (k < 0) return 0; // no king on the board
        int n = 0;
        for (int to : destinations(k)) if (isRefuge(to)) n++;
        return n;
    }

    /** Square of one refuge the king can reach next, or -1. */
    public int escapeSquare() {
        int k = king();
        if (k < 0) return -1;
        for (int to : destinations(k)) if (isRefuge(to))
            return to;
        return -1;
    }

    /** A raider move that finishes the king this very move, if any. */
    public int killingMove() {
        if (!raidersToMove) return -1;
        for (int move : moves()) {
            Kingstable k = copy();
            // A null Random keeps the stone from leaping randomly; only the copy changes.
            k.play(move / CELLS, move % CELLS, null);
            if (k.outcome == Outcome.KING_TAKEN) return move;
        }
        return -1;
    }

    /** The defenders are to move and the king can reach a refuge right now. */
    public boolean kingCanEscapeNow() {
        return !raidersToMove && escapes() > 0;
    }

    // ---------------------------------------------------------------------
    // Search - negamax with alpha-beta
    // ---------------------------------------------------------------------

    /** Best move for the side to move, searching {@code depth} plies ahead. */
    public int bestMove(int depth, Random rand) {
        int[] moves = moves();
        // -1 only when the side to move has no moves.
        if (moves.length == 0) return -1;
        // Shuffle quiet moves to break ties randomly; capturing moves keep their places at the front.
        for (int i = moves.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            if (i == j) continue;
            // Any swap that involves a capture is skipped, so captures stay at the front. On equal
            // scores the strict '>' below keeps the earlier move, so captures win ties.
            if (wouldCapture(moves[i] / CELLS, moves[i] % CELLS)
                    || wouldCapture(moves[j] / CELLS, moves[j] % CELLS)) continue;
            int t = moves[i];
            moves[i] = moves[j];
            moves[j] = t;
        }
        // The ±2,000,000 window is wider than any terminal score of ±1,000,000.
        int best = moves[0], bestScore = Integer.MIN_VALUE, alpha = -2_000_000, beta = 2_000_000;
        for (int move : moves) {
            Kingstable k = copy();
            k.play(move / CELLS, move % CELLS, null);
            int score = -k.search(depth - 1, -beta, -alpha);
            if (score > bestScore) {
                bestScore = score;
                best = move;
            }
            alpha = Math.max(alpha, score);
        }
        return best;
    }

    /** Score a move from the side-to-move's point of view (lookahead on a copy). */
    public int moveScore(int move, int depth) {
        Kingstable k = copy();
        k.play(move / CELLS, move % CELLS, null);
        // With depth 1 this is just the negated static evaluation after the move.
        return -k.search(depth - 1, -2_000_000, 2_000_000);
    }

    private int search(int depth, int alpha, int beta) {
        if (outcome != Outcome.PLAYING || depth <= 0) {
            int s = evaluate();
            // evaluate() scores for the raiders, so its sign flips when the defenders are to move.
            return raidersToMove ? s : -s;
        }
        int[] moves = moves();
        int best = -2_000_000;
        for (int move : moves) {
            Kingstable k = copy();
            k.play(move / CELLS, move % CELLS, null);
            int score = -k.search(depth - 1, -beta, -alpha);
            best = Math.max(best, score);
            alpha = Math.max(alpha, best);
            // Beta cutoff: the opponent already has a better choice elsewhere.
            if (alpha >= beta) break;
        }
        return best;
    }

    /** Static evaluation from the raiders' point of view. */
    public int evaluate() {
        switch (outcome) {
            case KING_TAKEN, GUARDS_STUCK, TOO_LONG -> {
                // Subtracting ply favours quick wins and slow losses: a win at ply 20 scores
                // 999,980, one at ply 30 scores 999,970.
                return 1_000_000 - ply;
            }
            case KING_ESCAPED, RAIDERS_STUCK -> {
                return -1_000_000 + ply;
            }
        }
        int k = king();
        int kx = x(k), ky = y(k);
        // Material: 140 per raider, 110 per guard.
        int score = count(RAIDER) * 140 - count(GUARD) * 110;

        // Breadth-first "how near is the king to a refuge".
        int[] dist = kingDistances(k);
        boolean kingsMove = !raidersToMove;
        int one = 0, two = 0, three = 0;
        for (int r : REFUGES) {
            if (dist[r] == 1) one++;
            else if (dist[r] == 2) two++;
            else if (dist[r] == 3) three++;
        }
        // If raiders are to move and only one refuge is open, they may still block it (-900). A
        // king to move, or two open refuges, is scored close to a loss (-500,000).
        if (one > 0) score -= !kingsMove && one <= 1 ? 900 : 500_000;
        // The king to move with two=1 and three=2 gives -(260 + 90) = -350.
        score -= two * (kingsMove ? 260 : 170) + three * 45;

        // The king's mobility, and the pieces right next to him.
        score -= destinations(k).size() * 14;
        for (int d = 0; d < 4; d++) {
            int nx = kx + DX[d], ny = ky + DY[d];
            if (inside(nx, ny)) {
                byte b = cells[at(nx, ny)];
                if (b == RAIDER) score += 70;
                else if (b == GUARD) score -= 20;
            }
        }
        // Raiders guarding the approaches to the corners.
        for (int[] b : CORNER_GUARDS) {
            // Entries are {x, y, weight}. Weight 1 is beside a corner (+60); weight 2 is its
            // diagonal (+30).
            if (cells[at(b[0], b[1])] == RAIDER) score += b[2] == 1 ? 60 : 30;
        }
        // Keeping the king away from the edges favours the raiders.
        int edge = Math.min(Math.min(kx, SIZE - 1 - kx), Math.min(ky, SIZE - 1 - ky));
        score += edge * 35;
        return score;
    }

    /**
     * Squares 0, 6, 42 and 48.
     */
    private static final int[] REFUGES = {at(0, 0), at(SIZE - 1, 0), at(0, SIZE - 1), at(SIZE - 1, SIZE - 1)};

    private int[] kingDistances(int k) {
        int[] dist = new int[CELLS];
        // 99 marks squares not reached within three slides. Distances beyond 3 are never assigned.
        java.util.Arrays.fill(dist, 99);
        if (k < 0) return dist; // no king on the board
        int[] queue = new int[CELLS];
        int head = 0, tail = 0;
        dist[k] = 0;
        queue[tail++] = k;
        while (head < tail) {
            int from = queue[head++];
            if (dist[from] >= 3) continue; // we only score out to 3
            for (int d = 0; d < 4; d++) {
                // Slides stop at any piece other than the king, at the stone, or at a hole.
                int x = x(from) + DX[d], y = y(from) + DY[d];
                while (inside(x, y)) {
                    int sq = at(x, y);
                    // The king's own square is passable because he leaves it when he moves.
                    if ((cells[sq] == EMPTY || sq == k) && sq != stone && !isHole(sq)) {
                        if (dist[sq] == 99) {
                            dist[sq] = dist[from] + 1;
                            // A refuge ends the trip.
                            if (!isRefuge(sq)) queue[tail++] = sq;
                        }
                        x += DX[d];
                        y += DY[d];
                        continue;
                    }
                    break;
                }
            }
        }
        return dist;
    }

    private static final int[][] CORNER_GUARDS = {
            {1, 0, 1}, {0, 1, 1}, {5, 0, 1}, {6, 1, 1},
            {0, 5, 1}, {1, 6, 1}, {6, 5, 1}, {5, 6, 1},
            {1, 1, 2}, {5, 1, 2}, {1, 5, 2}, {5, 5, 2}
    };

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    /** {@code cells[49]}, stone, nextStone, turn, ply, outcome, holes lo-hi. */
    public int[] save() {
        // Layout: 0..48 cells, 49 stone, 50 nextStone, 51 turn, 52 ply, 53 outcome ordinal, 54 and
        // 55 the low and high words of holes. Reordering Outcome changes what old saves load as.
        int[] out = new int[56];
        for (int i = 0; i < CELLS; i++) out[i] = cells[i];
        out[49] = stone;
        out[50] = nextStone;
        out[51] = raidersToMove ? 1 : 0;
        out[52] = ply;
        out[53] = outcome.ordinal();
        out[54] = (int) holes;
        out[55] = (int) (holes >>> 32);
        return out;
    }

    public static Kingstable load(int[] data) {
        Kingstable k = new Kingstable();
        // Fewer than 54 ints starts a fresh opening and ignores the data. Cell values are not
        // validated.
        if (data.length < 54) return Kingstable.opening(new Random());
        for (int i = 0; i < CELLS; i++) k.cells[i] = (byte) data[i];
        k.stone = data[49];
        k.nextStone = data[50];
        k.raidersToMove = data[51] != 0;
        k.ply = data[52];
        // Out-of-range ordinals are clamped to a valid Outcome.
        k.outcome = Outcome.values()[Math.max(0, Math.min(Outcome.values().length - 1, data[53]))];
        // Masking stops sign extension: -1 in the low word gives 0xFFFFFFFFL, not -1L. A 54- or
        // 55-int save keeps no holes.
        if (data.length >= 56) k.holes = (data[54] & 0xFFFF_FFFFL) | ((long) data[55] << 32);
        return k;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int sq = at(x, y);
                // A piece hides the stone or the announced square beneath it.
                char c = cells[sq] == RAIDER ? 'R' : cells[sq] == GUARD ? 'G' : cells[sq] == KING ? 'K'
                        : sq == stone ? '*'
                        : sq == nextStone ? 'o'
                        : isRestricted(sq) ? '+'
                        : '.';
                sb.append(c).append(' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
