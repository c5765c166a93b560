/*
 * Picks advice for the king's side of a Kingstable position. Every legal move is first scored by a
 * three-ply search. A fixed order of checks then chooses the suggestion: an open escape, an answer
 * to a threatened capture of the king, a king move opening two corner roads, a safe capture, a
 * king move opening one road, and last the best-scoring move. Each candidate is tested by playing
 * it on a copy of the game through after, safe and taken. The result carries the move, the squares
 * it captures and a sentence explaining it.
 */
package com.veldeno.eternity.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Advice for the king's side in Kingstable: a suggested move and, in words,
 * why it is good. Moves are encoded as from * 49 + to.
 */
public final class Coaching {

    /** Search depth used to score each move. */
    private static final int DEPTH = 3;

    /** How far below the best score a capture or king move may be and still be advised. */
    private static final int SLACK = 160;

    /**
     * The move handed to the caller: from and to are square indices, takes lists the squares the
     * move captures, and line is the explanation text.
     */
    public static final class Advice {
        public final int from, to;
        public final List<Integer> takes;
        public final String line;

        Advice(int from, int to, List<Integer> takes, String line) {
            this.from = from;
            this.to = to;
            this.takes = takes;
            this.line = line;
        }
    }

    private Coaching() {}

    @Nullable
    public static Advice advise(Kingstable game, Random rand, boolean first) {
        // No advice is given while the raiders are to move, after the game has ended, or when no
        // king is on the board (king() below zero).
        if (game.raidersToMove || game.outcome != Kingstable.Outcome.PLAYING || game.king() < 0) {
            return null;
        }
        int[] moves = game.moves();
        if (moves.length == 0) {
            return null;
        }
        int[] value = new int[moves.length];
        int best = 0;
        for (int i = 0; i < moves.length; i++) {
            value[i] = game.moveScore(moves[i], DEPTH);
            // Ties are settled by a coin flip against the current best, which favours later moves:
            // with three equal scores, the first move survives only one time in four.
            if (value[i] > value[best] || (value[i] == value[best] && rand.nextBoolean())) {
                best = i;
            }
        }
        int king = game.king();
        int escape = game.escapeSquare();
        // An open escape square outranks every other check, so it is advised whatever its score.
        if (escape >= 0) {
            return new Advice(king, escape, taken(game, king * 49 + escape),
                    "The king. Straight to the " + corner(escape) + " corner - nothing in his way. Go,"
                    + " before he sees it.");
        }
        // If the raiders could take the king on their next move, answer that
        // first: the best move if it is safe, else the highest-scoring safe one.
        Kingstable probe = game.copy();
        // The copy is switched to the raiders' turn, so killingMove reports a move that would take
        // the king right now, encoded as raider square * 49 + target square.
        probe.raidersToMove = true;
        int threat = probe.killingMove();
        if (threat >= 0) {
            int threatSq = threat % 49;
            int answer = -1;
            // Pass 0 looks only at the best move. Pass 1 runs only if that move is unsafe, and it
            // takes the highest-scoring safe move of all. If no move is safe, this branch gives no
            // advice and the later checks run.
            for (int pass = 0; pass < 2 && answer < 0; pass++) {
                for (int i = 0; i < moves.length; i++) {
                    if (pass == 0 && i != best) {
                        continue;
                    }
                    if (safe(game, moves[i]) && (answer < 0 || value[i] > value[answer])) {
                        answer = i;
                    }
                }
            }
            if (answer >= 0) {
                int m = moves[answer];
                int f = m / 49, t = m % 49;
                List<Integer> took = taken(game, m);
                String where = from(threatSq, king);
                String line;
                // The sentence depends on what the answer does: it moves the king, occupies the
                // threatened square, captures the threatening raider, or otherwise blocks the
                // raider.
                if (f == king) {
                    line = "He's one move from closing on the king, " + where
                            + ". Step him out of it, to the lit square.";
                } else if (t == threatSq) {
                    line = "He wants the lit square - a raider there and the king is caught."
                            + " Put a guard on it first.";
                } else if (took.contains(threat / 49)) {
                    line = "That raider's one move from the king. Take it first: to the lit square,"
                            + " and it's caught between two of yours.";
                } else {
                    line = "He's one move from the king, " + where
                            + ". This shuts the gap - nothing he moves can close on him after it.";
                }
                return new Advice(f, t, took, line);
            }
        }
        // A king move that opens two roads to corners, with no killing reply.
        for (int i = 0; i < moves.length; i++) {
            int m = moves[i];
            if (m / 49 == king) {
                Kingstable next = after(game, m);
                List<Integer> roads = roads(next);
                // Two refuges reachable after the move, with no raider reply that kills the king,
                // qualify even when the move's score is low.
                if (roads.size() >= 2 && next.killingMove() < 0) {
                    return new Advice(king, m % 49, taken(game, m),
                            "King to the lit square. Two roads open from there - the " + corner(roads.get(0))
                            + " corner and the " + corner(roads.get(1)) + ". He can only close one.");
                }
            }
        }
        // The highest-scoring safe capture within SLACK of the best move.
        int bestTake = -1;
        // Captures qualify within SLACK of the best score: with a best of 400, any safe capture
        // scoring 240 or more is eligible, and the highest of them wins.
        for (int i = 0; i < moves.length; i++) {
            if (!taken(game, moves[i]).isEmpty() && value[i] >= value[best] - SLACK && safe(game, moves[i])
                    && (bestTake < 0 || value[i] > value[bestTake])) {
                bestTake = i;
            }
        }
        if (bestTake >= 0) {
            int m = moves[bestTake];
            List<Integer> took = taken(game, m);
            // A capture of more than one square is described as two raiders falling.
            String what = took.size() > 1 ? "two of his raiders fall" : "the raider beside it falls";
            return new Advice(m / 49, m % 49, took,
                    "That one, to the lit square, and " + what
                    + " - caught between two of yours. One of yours either side: that's how his come off.");
        }
        // A safe king move within SLACK of the best that opens one road to a corner.
        for (int i = 0; i < moves.length; i++) {
            int m = moves[i];
            // Only a safe king move within SLACK that leaves exactly one road open qualifies here;
            // two roads were handled above.
            if (m / 49 != king || value[i] < value[best] - SLACK || !safe(game, m)) {
                continue;
            }
            List<Integer> roads = roads(after(game, m));
            if (roads.size() == 1) {
                return new Advice(king, m % 49, taken(game, m),
                        "King to the lit square opens a road to the " + corner(roads.get(0))
                        + " corner. He'll spend his move shutting it, not hunting you.");
            }
        }
        // Otherwise the best move, explained as a quiet one.
        int move = moves[best];
        int from = move / 49, to = move % 49;
        String line = quiet(game, move, king);
        // For the first piece of advice, the goal of the game is put in front of the explanation.
        if (first) {
            line = "The king wins at a corner; the guards clear his road. " + line;
        }
        return new Advice(from, to, taken(game, move), line);
    }

    /** Explains a quiet move by what it does for the king. */
    private static String quiet(Kingstable game, int move, int king) {
        int from = move / 49, to = move % 49;
        Kingstable next = after(game, move);
        // roomBefore counts the king's destinations in the current position and roomAfter counts
        // them in the new one; if no king is left after the move, roomAfter is 0.
        int kingAfter = next.king();
        int roomBefore = game.destinations(king).size();
        int roomAfter = kingAfter >= 0 ? next.destinations(kingAfter).size() : 0;
        if (from == king) {
            // edge measures the distance to the nearest side, so a smaller value means the king
            // has moved closer to the edge.
            if (edge(to) < edge(from)) {
                return "King to the lit square. Nearer the edge, every corner's closer, and he has to"
                        + " spread his raiders thin.";
            }
            return "King to the lit square. He can run to " + squares(roomAfter) + " from there, not "
                    + roomBefore + ".";
        }
        if (adjacent(to, king)) {
            return "That guard, beside the king. While it stands there, no raider can close on him"
                    + " from that side.";
        }
        if (roomAfter > roomBefore) {
            return "Get that guard out of the king's way. It opens his lines - " + squares(roomAfter)
                    + " he can reach, not " + roomBefore + ".";
        }
        if (cornerGuard(to)) {
            return "That guard, by the corner. He wanted a raider there to shut that corner. Now he can't.";
        }
        // Checks run in order and the first that fits gives the sentence, so a guard next to the
        // king is never described as freeing his lines.
        if (raiderNeighbours(next, to) > 0) {
            return "That guard, up against his raider. One more of yours on its far side next move,"
                    + " and it comes off.";
        }
        return "That guard, to the lit square. It keeps his raiders apart - make him come at the king"
                + " one at a time.";
    }

    /**
     * Only exactly one uses the singular form; zero reads as "0 squares".
     */
    private static String squares(int n) {
        return n == 1 ? "one square" : n + " squares";
    }

    private static Kingstable after(Kingstable game, int move) {
        Kingstable next = game.copy();
        next.play(move / 49, move % 49, null);
        return next;
    }

    /**
     * A move is safe if the king escapes with it, or if the game goes on and no raider move then
     * kills the king; a move that ends the game any other way is unsafe.
     */
    private static boolean safe(Kingstable game, int move) {
        Kingstable next = after(game, move);
        return next.outcome == Kingstable.Outcome.KING_ESCAPED
                || next.outcome == Kingstable.Outcome.PLAYING && next.killingMove() < 0;
    }

    private static List<Integer> taken(Kingstable game, int move) {
        Kingstable next = game.copy();
        // The captured squares come from playing the move on a copy and are copied into a fresh
        // list.
        return new ArrayList<>(next.play(move / 49, move % 49, null).taken);
    }

    /**
     * Collects the king's destinations that are refuge squares, that is, the corners he could
     * reach in one move; the list is empty when no king is on the board.
     */
    private static List<Integer> roads(Kingstable game) {
        List<Integer> out = new ArrayList<>();
        int k = game.king();
        if (k >= 0) {
            for (int to : game.destinations(k)) {
                if (Kingstable.isRefuge(to)) {
                    out.add(to);
                }
            }
        }
        return out;
    }

    /**
     * Distance from the nearest side on the board, whose coordinates run from 0 to 6: for square
     * (2,5) it is min(2,4,5,1) = 1.
     */
    private static int edge(int sq) {
        int x = Kingstable.x(sq), y = Kingstable.y(sq), m = 6;
        return Math.min(Math.min(x, m - x), Math.min(y, m - y));
    }

    private static boolean adjacent(int a, int b) {
        return Math.abs(Kingstable.x(a) - Kingstable.x(b)) + Math.abs(Kingstable.y(a) - Kingstable.y(b)) == 1;
    }

    /**
     * True for the eight edge squares next to a corner, such as (0,1), (1,0), (5,6) and (6,5).
     */
    private static boolean cornerGuard(int sq) {
        int x = Kingstable.x(sq), y = Kingstable.y(sq), m = 6;
        boolean xEdge = x == 0 || x == m, yEdge = y == 0 || y == m;
        return xEdge && (y == 1 || y == m - 1) || yEdge && (x == 1 || x == m - 1);
    }

    /**
     * Counts raiders orthogonally next to sq, skipping neighbours that fall off the board.
     */
    private static int raiderNeighbours(Kingstable game, int sq) {
        int n = 0;
        for (int[] s : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int x = Kingstable.x(sq) + s[0], y = Kingstable.y(sq) + s[1];
            if (Kingstable.inside(x, y) && Kingstable.isRaider(game.cells[Kingstable.at(x, y)])) {
                n++;
            }
        }
        return n;
    }

    /**
     * Names a corner square: x 0 is left, otherwise right; y 0 is far, otherwise near. Any other
     * square still gets a name, so only corner squares should be passed.
     */
    static String corner(int sq) {
        boolean left = Kingstable.x(sq) == 0;
        boolean far = Kingstable.y(sq) == 0;
        return (far ? "far " : "near ") + (left ? "left" : "right");
    }

    /**
     * Gives the direction of square from the king along the larger axis, and a tie goes to left or
     * right. With the king at (3,3) and the square at (3,1), dx is 0 and dy is -2, giving "from
     * the far side".
     */
    static String from(int square, int king) {
        int dx = Kingstable.x(square) - Kingstable.x(king);
        int dy = Kingstable.y(square) - Kingstable.y(king);
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? "from the left" : "from the right";
        }
        return dy < 0 ? "from the far side" : "from your side";
    }
}
