/*
 * Tests the Champion's commands on Tamarata and the broken planet's physics. Before each test,
 * Tamarata is restored and Dev is sent outside the Colosseum. After all tests, any summoned
 * Champion is dismissed, the planet restored and Dev sent home. Movement is driven through the
 * client's keyboard handler and measured after HostExample.tick, so every key press is released in
 * a finally block. Otherwise it would stay held for later tests.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.veldeno.eternity.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;

/** The Champion in his Colosseum on Tamarata, his rage, and a summoned Champion beside him. */
class ChampionTest {

	@BeforeEach
	void onTamarata() {
		// Restoring first means a planet broken by an earlier test does not change the visit or
		// what the status reports.
		Game.told("/eternity champion restore");
		// Game.say returns every line the command printed, and the visit's confirmation must be
		// the first.
		assertEquals("Dev stands outside the Colosseum on Tamarata.", Game.say("/eternity champion visit").get(0));
		assertEquals(Tamarata.dimension(), Game.player().m_9236_().m_46472_());
	}

	@AfterAll
	static void home() {
		// Dismissing before restoring removes a summoned Champion left by a test, and then returns
		// Dev to the overworld.
		Game.told("/eternity champion dismiss");
		Game.told("/eternity champion restore");
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
	}

	@Test
	void theChampionOfTamarataRagesByStagesAndIsWholeUntilBroken() {
		String status = Game.told("/eternity champion status");
		assertTrue(status.contains("The Champion is in his Colosseum") && status.contains("is whole"), status);
		// 50% is expected to land in the stage named Heated.
		assertEquals("His rage is 50% (Heated).", Game.told("/eternity champion rage 50"));
		assertEquals("He will jab cross next.", Game.told("/eternity champion move jab_cross"));
	}

	@Test
	void onlyASummonedChampionCanBeDismissed() {
		assertTrue(Game.told("/eternity champion summon").startsWith("The Champion of the Universe calls out Dev."));
		assertTrue(Game.told("/eternity champion status").contains("A summoned Champion is challenge"));
		// The first dismiss removes the summoned Champion. The second finds only Tamarata's own
		// Champion and refuses.
		assertEquals("He goes.", Game.told("/eternity champion dismiss"));
		assertEquals("That is the Champion of Tamarata; he goes where the story takes him. Only summoned ones can be dismissed.",
				Game.told("/eternity champion dismiss"));
	}
	@Test
	void brokenFromAfarTamarataStaysBrokenUntilRestored() {
		// Dev leaves Tamarata first, so the planet is broken while he is far away.
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		List<String> told = Game.say("/eternity champion break");
		assertTrue(told.contains("He loses his temper completely."), told.toString());
		assertTrue(told.contains("Far away, a planet called Tamarata breaks apart."), told.toString());
		// Either state is accepted because the breaker may finish before this line or still be
		// running.
		assertTrue(TamarataBreaker.INSTANCE.busy() || TamarataBreaker.INSTANCE.done(), "the breaker runs");
		assertTrue(Game.told("/eternity champion status").contains("is broken"));
		// A second break is refused until a restore, which the test then performs, so the status
		// reads whole again.
		assertEquals("Tamarata is already broken. Use /eternity champion restore first.", Game.told("/eternity champion break"));
		Game.told("/eternity champion restore");
		assertTrue(Game.told("/eternity champion status").contains("is whole"));
	}

	@Test
	void onABrokenTamarataAPlayerFloatsRisesWithJumpAndRunsOutOfAir() {
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		// broken as a world saved after the breaking loads: no breaker runs, whose ruin would outlast the test
		ChampionDirector.INSTANCE.data().planetDestroyed = true;
		Minecraft mc = Minecraft.m_91087_();
		ServerPlayer player = Game.player();
		try {
			// Dev is sent into Tamarata at y 90, so he starts in open space and has room to rise.
			Game.told("/tpdimension Dev eternity:tamarata 16.5 90 21.5");
			double y = player.m_20186_();
			HostExample.tick(20);
			// The height must stay within 1.0E-6 after 20 ticks, so there is no fall.
			assertEquals(y, player.m_20186_(), 1.0E-6, "weightless, it floats");
			// This presses space through the client's keyboard handler, and it stays held until
			// the release in finally.
			mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_PRESS, 0);
			HostExample.tick(20);
			assertTrue(player.m_20186_() > y + 1, "holding jump, it rose: " + y + " to " + player.m_20186_());
			// Over the 20 ticks, the air supply must have dropped more than 20 below its maximum.
			assertTrue(player.m_20146_() < player.m_6062_() - 20, "with no oxygen its air runs out: " + player.m_20146_());
		} finally {
			mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_RELEASE, 0);
			Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
			Game.told("/eternity champion restore");
			// Refilling air to its maximum stops the next test from starting out of breath.
			player.m_20301_(player.m_6062_());
		}
	}

	@Test
	void onTamarataADoubleTapOfJumpLiftsAPlayerWhoMayFly() {
		// Creative mode allows flight, and the double tap is what must turn it on.
		Game.told("/gamemode creative");
		Minecraft mc = Minecraft.m_91087_();
		double from = Game.player().m_20186_();
		try {
			// Press, release, press, one tick apart, form the double tap. The last press is held
			// for the 10 further ticks of climbing.
			for (int action : new int[] {GLFW.GLFW_PRESS, GLFW.GLFW_RELEASE, GLFW.GLFW_PRESS}) {
				mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, action, 0);
				HostExample.tick(1);
			}
			HostExample.tick(10);
			assertTrue(Game.player().m_150110_().f_35935_, "the player flies");
			assertTrue(Game.player().m_20186_() > from + 3, "and rose: " + from + " to " + Game.player().m_20186_());
		} finally {
			mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_RELEASE, 0);
			// Cleanup releases space, returns to survival and heals to full health.
			Game.told("/gamemode survival");
			Game.player().m_21153_(Game.player().m_21233_());
		}
	}
}
