/*
 * Tests the Grandmaster's King's Table: laying out the board, moving a guard with right-clicks on
 * the client, and refusing illegal forced moves. The board is read back from the text of the
 * status command. The tests then wait by polling that text until it says it is the player's turn.
 * Square indices come from Kingstable.at(x, y), and GrandmasterBoard gives each square's centre in
 * the world, where the player is placed to click. Any game is forgotten before and after each
 * test.
 */
package com.veldeno.eternity.world;

import static com.veldeno.eternity.world.Kingstable.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.lwjgl.glfw.GLFW;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.render.GrandmasterBoard;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;

/** The Grandmaster lays out his King's Table; the player moves a guard by right-clicking its square, then another. */
class GrandmasterTest {

	@BeforeEach
	void forgetAnyGame() {
		// Dev is brought home before the game is forgotten, so the next board is laid around the
		// same place.
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		Game.told("/eternity grandmaster forget");
	}

	@AfterEach
	void packAway() {
		Game.told("/eternity grandmaster forget");
	}

	/** The board's row y as its status draws it. */
	private static char cell(String status, int x, int y) {
		// Rows start on the line after the "The Grandmaster is playing" header. Each cell takes
		// two characters, so x 3 on row 4 is character 6 of line top + 5.
		String[] lines = status.split("\n");
		int top = 0;
		while (!lines[top].startsWith("The Grandmaster is playing")) top++;
		return lines[top + 1 + y].charAt(x * 2);
	}

	private static String awaitPlayersMove() {
		// Polls up to 60 times, 10 ticks apart, for at most 600 ticks. It throws with the last
		// status if the player's turn never comes.
		for (int i = 0; i < 60; i++) {
			String status = Game.told("/eternity grandmaster status");
			if (status.contains("(playing, wait)")) return status;
			HostExample.tick(10);
		}
		throw new AssertionError("The Grandmaster never let the player move: " + Game.told("/eternity grandmaster status"));
	}

	private static boolean nobodyOn(int square) {
		Vec3 c = GrandmasterBoard.INSTANCE.centre(square);
		// True when no entity other than the player is within 1.5 blocks of the square's centre.
		return Game.player().m_9236_().m_45933_(Game.player(), new AABB(c, c).m_82400_(1.5)).isEmpty();
	}

	/** The player, three blocks over a square, looks down at it and right-clicks. */
	private static void layHand(int square) {
		Vec3 c = GrandmasterBoard.INSTANCE.centre(square);
		// A pitch of 90 looks straight down from 3 blocks above the centre, so the right-click
		// hits that square.
		Game.player().m_7678_(c.f_82479_, c.f_82480_ + 3, c.f_82481_, 0f, 90f);
		// One tick lets the client see the new position before the click. Five ticks after it let
		// the server act on the click.
		HostExample.tick(1);
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91067_.onPress(mc.m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
		mc.f_91067_.onPress(mc.m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
		HostExample.tick(5);
	}

	@Test
	void theBoardIsLaidAndAGuardPickedByTheRightClickMoves() {
		assertTrue(Game.told("/eternity grandmaster begin").startsWith("The Grandmaster lays his board out around Dev"));
		// A second "begin" must report that the game is already running.
		assertTrue(Game.told("/eternity grandmaster begin").startsWith("The Grandmaster is already playing Dev"));
		// "skip" is sent before waiting for the player's turn.
		Game.told("/eternity grandmaster skip");
		String status = awaitPlayersMove();
		// The king is expected at (3, 3), with a guard right below it at (3, 4).
		assertEquals('K', cell(status, 3, 3), status);
		assertEquals('G', cell(status, 3, 4), status);
		// along its row, over open squares (not the stone), to the nearest with nobody standing on it
		int to = -1;
		// The search goes right and then left. Each pass stops at the first square that is not '.'
		// or 'o', or at the edges 0 and 6, and the nearest unoccupied square wins.
		for (int dir : new int[] {1, -1})
			for (int x = 3 + dir; to < 0 && x >= 0 && x < 7 && (cell(status, x, 4) == '.' || cell(status, x, 4) == 'o'); x += dir)
				if (nobodyOn(at(x, 4))) to = at(x, 4);

		// The first click picks the guard, and the second click moves it to the chosen square.
		layHand(at(3, 4));
		layHand(to);
		assertTrue(Game.told("/eternity grandmaster status").contains("(playing, player_move)"), "the pick moved the guard");
		status = awaitPlayersMove();
		assertNotEquals('G', cell(status, 3, 4), status);
	}

	@Test
	void forcedMovesAreCheckedAgainstTheRules() {
		// A forced move before any game has begun is refused as not the player's move.
		assertEquals("It is not the player's move.", Game.say("/eternity grandmaster move 3 4 4 4").get(0));
		Game.told("/eternity grandmaster begin");
		Game.told("/eternity grandmaster skip");
		awaitPlayersMove();
		// Moving onto a raider and moving a raider for the player must both be refused.
		assertEquals("That move is not legal.", Game.say("/eternity grandmaster move 3 4 3 6").get(0), "onto a raider");
		assertEquals("That move is not legal.", Game.say("/eternity grandmaster move 3 0 2 0").get(0), "a raider for the player");
		// "end" reports that the covered ground is back, and status afterwards shows no game.
		assertEquals("The Grandmaster has packed his board away; everything it covered around Dev is back.",
				Game.say("/eternity grandmaster end").get(0));
		assertEquals("The Grandmaster has not come for anyone yet.", Game.told("/eternity grandmaster status"));
	}
}
