/*
 * Exercises the King's Table model on small hand-built positions. The board helper fills an empty
 * Kingstable from coordinate triples, sets the side to move and leaves the stone field untouched.
 * Each test then moves pieces with play and reads the Result's taken squares and outcome, or
 * probes destinations, isLegal and the search helpers. Moves from moves, bestMove and killingMove
 * are packed as from * CELLS + to, so the tests split them with / and %. Several tests set stone,
 * nextStone, ply or holes by hand before playing, and they must do so before the move they want it
 * to affect.
 */
package com.veldeno.eternity.world;

import static com.veldeno.eternity.world.Kingstable.at;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The King's Table's rules: slides, captures, the king's ending and the other ways a game ends. */
class KingstableTest {

	/** An empty board with the given pieces, raiders to move unless said otherwise, no stone. */
	private static Kingstable board(boolean raidersToMove, int... pieces) {
		Kingstable k = new Kingstable();
		// Pieces must come as whole triples of two coordinates and a piece code, read three at a
		// time; for example (3, 0, R, 0, 3, R) puts two raiders on the board.
		for (int i = 0; i < pieces.length; i += 3) k.cells[at(pieces[i], pieces[i + 1])] = (byte) pieces[i + 2];
		k.raidersToMove = raidersToMove;
		return k;
	}

	/**
	 * Short aliases for the piece codes, so the triples passed to board read as positions.
	 */
	private static final int R = Kingstable.RAIDER, G = Kingstable.GUARD, K = Kingstable.KING;

	@Test
	void openingHasTheKingOnHisThroneGuardedAndRaidersToMove() {
		// A seeded Random makes the opening's stone placement the same on every run.
		Kingstable k = Kingstable.opening(new Random(1));
		assertEquals(Kingstable.THRONE, k.king());
		assertEquals(4, k.count(Kingstable.GUARD));
		assertEquals(8, k.count(Kingstable.RAIDER));
		assertTrue(k.raidersToMove);
		assertNotEquals(k.stone, k.nextStone, "the stone announces another square");
		// The stone must differ from the square it announces next, must be on a square
		// isRestricted does not flag, and must not sit on a piece.
		assertFalse(Kingstable.isRestricted(k.stone) || k.cells[k.stone] != Kingstable.EMPTY, "the stone sits on a free plain square");
		assertFalse(k.isLegal(at(3, 2), at(2, 2)), "guards wait while the raiders move");
		assertTrue(k.isLegal(at(3, 1), at(2, 1)));
	}

	@Test
	void onlyTheKingStopsOnTheThroneOrARefugeOthersSlideThroughTheThrone() {
		// The raider at (3,0) slides along a line through the throne; the empty throne can be
		// crossed but never ended on, so (3,6) beyond it is reachable.
		Kingstable k = board(true, 3, 0, R, 0, 3, R);
		assertFalse(k.destinations(at(3, 0)).contains(Kingstable.THRONE));
		assertTrue(k.destinations(at(3, 0)).contains(at(3, 6)), "a raider slides over the empty throne");
		assertFalse(k.destinations(at(0, 3)).contains(at(0, 0)), "a raider never stops on a refuge");
		// With the defenders to move, only the king may end his move on the refuge (0,0) or on the
		// throne.
		Kingstable king = board(false, 0, 3, K);
		assertTrue(king.destinations(at(0, 3)).contains(at(0, 0)));
		assertTrue(king.destinations(at(0, 3)).contains(Kingstable.THRONE));
	}

	@Test
	void piecesStopAtPiecesTheStoneAndHoles() {
		Kingstable k = board(true, 0, 1, R, 3, 1, G);
		// With the stone at (0,4), the raider at (0,1) can reach (0,2) and (0,3) but not the
		// stone's square; the hole at (1,1) cuts off the other direction.
		k.stone = at(0, 4);
		k.breakOut(at(1, 1));
		assertFalse(k.destinations(at(0, 1)).contains(at(1, 1)), "a hole blocks");
		assertFalse(k.destinations(at(0, 1)).contains(at(0, 4)), "the stone blocks");
		assertTrue(k.destinations(at(0, 1)).contains(at(0, 3)));
		assertTrue(k.isHole(at(1, 1)));
		// An index such as -1 is simply reported as not a hole.
		assertFalse(k.isHole(-1));
	}

	@Test
	void aSandwichCapturesButNotAgainstTheEdge() {
		Kingstable k = board(true, 2, 1, R, 3, 1, G, 5, 1, R, 6, 2, K);
		// The raider arriving at (4,1) closes the guard at (3,1) against the raider at (2,1);
		// taken lists exactly that square, and the cell is emptied.
		Kingstable.Result r = k.play(at(5, 1), at(4, 1), null);
		assertEquals(java.util.List.of(at(3, 1)), r.taken);
		assertEquals(Kingstable.EMPTY, k.cells[at(3, 1)]);

		Kingstable edge = board(true, 0, 2, G, 2, 2, R, 5, 5, K);
		// The guard at (0,2) has nothing beyond it on the far side from (1,2), only the board's
		// edge, so no capture is made.
		assertTrue(edge.play(at(2, 2), at(1, 2), null).taken.isEmpty(), "a guard on the edge can't be sandwiched");
	}

	@Test
	void emptyRefugesTheThroneTheStoneAndHolesAreHostile() {
		// Raider moves next to a guard that has a refuge behind it.
		Kingstable refuge = board(true, 0, 1, G, 0, 3, R, 5, 5, K);
		// The guard at (0,1) is pinned between the raider now at (0,2) and the empty refuge at
		// (0,0).
		assertEquals(1, refuge.play(at(0, 3), at(0, 2), null).taken.size());
		Kingstable throne = board(true, 3, 2, G, 5, 1, R, 6, 6, K);
		// The raider lands at (3,1), with the guard at (3,2) and the empty throne (3,3) beyond it.
		assertEquals(1, throne.play(at(5, 1), at(3, 1), null).taken.size(), "the empty throne sandwiches");
		Kingstable stone = board(true, 2, 5, G, 3, 6, R, 5, 2, K);
		stone.stone = at(1, 5);
		// The guard at (2,5) lies between the raider arriving at (3,5) and the stone at (1,5).
		assertEquals(1, stone.play(at(3, 6), at(3, 5), null).taken.size(), "the stone sandwiches");
		Kingstable hole = board(true, 4, 2, G, 5, 1, R, 5, 5, K);
		hole.breakOut(at(4, 3));
		// The hole broken at (4,3) stands behind the guard at (4,2) when the raider arrives at
		// (4,1).
		assertEquals(1, hole.play(at(5, 1), at(4, 1), null).taken.size(), "a hole sandwiches");
	}

	@Test
	void theKingIsTakenOnlyByBeingHemmedIn() {
		// Away from the throne a pair on one axis is enough, and the raiders win.
		Kingstable k = board(true, 1, 5, R, 3, 6, R, 2, 5, K);
		// The raider arriving at (3,5) pins the king at (2,5) against the raider at (1,5); once he
		// is taken, king() reports -1.
		Kingstable.Result r = k.play(at(3, 6), at(3, 5), null);
		assertEquals(Kingstable.Outcome.KING_TAKEN, r.outcome);
		assertEquals(-1, k.king());

		// On the throne he needs raiders on all four sides; three and a guard save him.
		Kingstable throne = board(true, 3, 3, K, 2, 3, R, 4, 3, R, 3, 2, R, 3, 4, G, 0, 4, R);
		// The moving raider changes nothing around the throne, so the game keeps PLAYING while the
		// guard holds the fourth side.
		assertEquals(Kingstable.Outcome.PLAYING, throne.play(at(0, 4), at(1, 4), null).outcome);
		Kingstable four = board(true, 3, 3, K, 2, 3, R, 4, 3, R, 3, 2, R, 0, 4, R, 3, 6, R);
		assertFalse(four.kingSurrounded());
		// Until the raider from (3,6) fills (3,4), the fourth side is empty and kingSurrounded is
		// false; after it arrives, the board's own outcome field reads KING_TAKEN.
		four.play(at(3, 6), at(3, 4), null);
		assertEquals(Kingstable.Outcome.KING_TAKEN, four.outcome);
	}

	@Test
	void theKingEscapesToARefugeAndTheSearchFindsBothEndings() {
		Kingstable k = board(false, 0, 3, K, 5, 5, R);
		assertTrue(k.kingCanEscapeNow());
		// The lone king on the edge at (0,3) has two open lines to refuges, so escapes counts 2.
		assertEquals(2, k.escapes());
		assertTrue(Kingstable.isRefuge(k.escapeSquare()));
		// A two-ply search from a seeded Random; from = best / CELLS and to = best % CELLS.
		int best = k.bestMove(2, new Random(3));
		assertTrue(Kingstable.isRefuge(best % Kingstable.CELLS), "the defenders take the escape");
		assertEquals(Kingstable.Outcome.KING_ESCAPED, k.play(best / Kingstable.CELLS, best % Kingstable.CELLS, null).outcome);

		Kingstable kill = board(true, 1, 5, R, 2, 5, K, 3, 2, R);
		int move = kill.killingMove();
		// The raider sliding from (3,2) to (3,5) pins the king at (2,5) against (1,5); the packed
		// value is at(3,2) * CELLS + at(3,5).
		assertEquals(at(3, 2) * Kingstable.CELLS + at(3, 5), move);
		assertEquals(-1, board(false, 1, 5, R, 2, 5, K).killingMove(), "only raiders kill");
	}

	@Test
	void aSideWithNoMoveLosesAndTheGameEndsAtThePlyLimit() {
		// After the guard's move the lone raider in the corner pocket has nowhere to go.
		Kingstable stuck = board(false, 1, 0, R, 1, 1, G, 2, 0, G, 5, 5, K);
		// After the king's move it is the raiders' turn, and their only raider at (1,0) has guards
		// at (2,0) and (1,1), a refuge it may not stop on at (0,0), and the edge, so it cannot
		// move.
		assertEquals(Kingstable.Outcome.RAIDERS_STUCK, stuck.play(at(5, 5), at(5, 4), null).outcome);

		Kingstable longGame = board(true, 3, 0, R, 5, 5, K);
		// Setting ply one below PLY_LIMIT makes this single move reach the limit; after that
		// isLegal refuses every move and evaluate scores in the raiders' favour.
		longGame.ply = Kingstable.PLY_LIMIT - 1;
		assertEquals(Kingstable.Outcome.TOO_LONG, longGame.play(at(3, 0), at(4, 0), null).outcome);
		assertFalse(longGame.isLegal(at(5, 5), at(5, 4)), "no move after the end");
		assertTrue(longGame.evaluate() > 0, "too long counts for the raiders");
	}

	@Test
	void theStoneLeapsToItsAnnouncedSquareOrElsewhereWhenThatIsTaken() {
		Kingstable k = board(true, 3, 0, R, 5, 5, K);
		k.stone = at(1, 1);
		k.nextStone = at(2, 2);
		// The stone jumps to its announced square (2,2), and a new, different square is announced.
		k.play(at(3, 0), at(4, 0), new Random(5));
		assertEquals(at(2, 2), k.stone);
		assertNotEquals(k.stone, k.nextStone);
		// The raider just moved to (4,0), so announcing that square forces leap to choose another
		// one.
		k.nextStone = at(4, 0);
		k.leap(new Random(5));
		assertNotEquals(at(4, 0), k.stone, "an occupied announced square is skipped");
	}

	@Test
	void aSavedBoardLoadsTheSameHolesWithTheHighBitsIncluded() {
		Kingstable k = Kingstable.opening(new Random(7));
		// The first generated move, unpacked with / and %, gives the board a history before the
		// holes are broken at squares spread across it, including (6,5).
		k.play(k.moves()[0] / Kingstable.CELLS, k.moves()[0] % Kingstable.CELLS, new Random(7));
		k.breakOut(at(0, 1));
		k.breakOut(at(6, 5));
		k.breakOut(at(3, 4));
		Kingstable back = Kingstable.load(k.save());
		assertArrayEquals(k.save(), back.save());
		assertEquals(k.holes, back.holes);
		assertEquals(k.toString(), back.toString());
		// A save array of three ints is too short, so load starts a fresh game in PLAYING.
		assertEquals(Kingstable.Outcome.PLAYING, Kingstable.load(new int[3]).outcome, "a short save starts afresh");
	}
}
