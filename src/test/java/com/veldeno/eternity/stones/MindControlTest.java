/*
 * Exercises mind control end to end. The /eternity mindcontrol command seizes the zombie in the
 * player's sight. MsgMindControlAct packets, sent as the client would send them, release it, drain
 * it, release all or set a stance. Host ticks let the hold follow, hunt, break or expire. victim()
 * resets the manager and places a fresh zombie, and teardown discards it and resets again, so no
 * hold outlives its test. MindControlManager.companions returns null when the player holds
 * nothing, which is how every release or break is detected. The last test reverses roles and
 * checks the HUD of a player who is being held.
 */
package com.veldeno.eternity.stones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.stones.client.MindControlLock;
import com.veldeno.eternity.stones.mind.MindControlManager;
import com.veldeno.eternity.stones.network.MsgMindControlAct;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.host.HostExample;

/** A mind is reached for by command and let go through the mod's own message; its hold's rules. */
class MindControlTest {

	/**
	 * The latest zombie from victim(), kept so teardown can discard it even when an assertion
	 * fails.
	 */
	private Mob thrall;

	/** A zombie three blocks in front of the player, who looks straight at it. */
	private Mob victim() {
		ServerPlayer player = Game.player();
		MindControlManager.reset();
		// Yaw 0 and pitch 0 look straight along +Z, so the zombie placed at z+3 lies in the line
		// of sight the command searches.
		player.m_146922_(0);
		player.m_146926_(0);
		thrall = EntityType.f_20501_.m_20615_(player.m_9236_());
		// Faces back toward the player with yaw 180.
		thrall.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3, 180, 0);
		// The follow and hunt tests pass false here before taking control, since their zombie must
		// move on its own.
		thrall.m_21557_(true);
		player.m_9236_().m_7967_(thrall);
		return thrall;
	}

	@AfterEach
	void clear() {
		if (thrall != null) thrall.m_146870_();
		MindControlManager.reset();
	}

	/**
	 * Two ticks let the packet arrive and be handled before the caller asserts.
	 */
	private static void send(MsgMindControlAct act) {
		EternityNetwork.sendToServer(act);
		HostExample.tick(2);
	}

	@Test
	void theCommandTakesTheMindInSightAndReleaseLetsItGo() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		Game.say("/eternity mindcontrol");
		assertNotNull(MindControlManager.companions(player), "the zombie is held and listed as a companion");
		send(MsgMindControlAct.of(MsgMindControlAct.RELEASE, zombie.m_20148_()));
		assertNull(MindControlManager.companions(player), "released");
		// Only DRAIN lowers health; a plain release leaves it at its maximum.
		assertEquals(zombie.m_21233_(), zombie.m_21223_(), "a plain release leaves its health");
	}

	@Test
	void aThrallFollowsItsOwnerWhenLeftBehind() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		zombie.m_21557_(false);
		Game.say("/eternity mindcontrol");
		double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
		// The owner steps 12 blocks toward -Z while the zombie stays at +3, a gap of 15 blocks.
		player.m_6021_(x, y, z - 12);
		try {
			// 100 ticks is five seconds. The squared-distance bound of 16 means four blocks, and a
			// z below the owner's old z shows the zombie walked past the spot the owner left.
			HostExample.tick(100);
			assertTrue(zombie.m_20238_(player.m_20182_()) <= 16.0, "it walked back to within four blocks: " + zombie.m_20182_());
			assertTrue(zombie.m_20189_() < z, "past where the owner stood");
		} finally {
			player.m_6021_(x, y, z);
		}
	}

	@Test
	void aThrallSentToHuntStrikesWhatItsOwnerLooksAt() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		zombie.m_21557_(false);
		Game.say("/eternity mindcontrol");
		Mob prey = EntityType.f_20501_.m_20615_(player.m_9236_());
		// The prey is six blocks along both +X and +Z, 45 degrees off the +Z line, so yaw -45 puts
		// it in the owner's sight.
		prey.m_7678_(player.m_20185_() + 6, player.m_20186_(), player.m_20189_() + 6, 0, 0);
		prey.m_21557_(true);
		player.m_9236_().m_7967_(prey);
		try {
			player.m_146922_(-45);
			// The stance travels as its enum ordinal, so reordering Stance changes what this
			// packet asks for.
			send(MsgMindControlAct.stance(zombie.m_20148_(), MindControlManager.Stance.HUNT.ordinal()));
			HostExample.tick(60);
			assertTrue(prey.m_21223_() < prey.m_21233_(), "the thrall went for it and struck: " + zombie.m_20182_());
		} finally {
			prey.m_146870_();
			player.m_146922_(0);
		}
	}

	@Test
	void drainingLeavesHalfAHeart() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		Game.say("/eternity mindcontrol");
		send(MsgMindControlAct.of(MsgMindControlAct.DRAIN, zombie.m_20148_()));
		assertNull(MindControlManager.companions(player));
		// Draining ends the hold and leaves exactly 1.0 health, half a heart.
		assertEquals(1.0F, zombie.m_21223_());
	}

	@Test
	void aBeingAboveTwoHundredHealthResists() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		// Max health 300 is above the 200 limit named by the test, so the command takes no one.
		zombie.m_21051_(Attributes.f_22276_).m_22100_(300);
		Game.say("/eternity mindcontrol");
		assertNull(MindControlManager.companions(player));
	}

	@Test
	void aHoldBreaksAtOneHeartAndExpiresWithItsTime() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		Game.say("/eternity mindcontrol");
		// Health 2.0 is one heart; a single tick is enough for the hold to break.
		zombie.m_21153_(2.0F);
		HostExample.tick(1);
		assertNull(MindControlManager.companions(player), "broken free at one heart");

		int seconds = EternityConfig.stones.mindControlSeconds;
		// With a two-second hold, the expiry check after only 20 more ticks (one second) relies on
		// the command's own ticks having used the other second.
		EternityConfig.stones.mindControlSeconds = 2;
		try {
			zombie.m_21153_(zombie.m_21233_());
			Game.say("/eternity mindcontrol");
			assertNotNull(MindControlManager.companions(player), "the command's own ticks leave some of the two seconds");
			HostExample.tick(20);
			assertNull(MindControlManager.companions(player), "expired after its two seconds");
		} finally {
			EternityConfig.stones.mindControlSeconds = seconds;
		}
	}

	@Test
	void releaseAllLetsEveryThrallGo() {
		ServerPlayer player = Game.player();
		Mob zombie = victim();
		Game.say("/eternity mindcontrol");
		// RELEASE_ALL still carries a UUID, although every thrall goes.
		send(MsgMindControlAct.of(MsgMindControlAct.RELEASE_ALL, zombie.m_20148_()));
		assertNull(MindControlManager.companions(player), "no thrall is left");
	}

	@Test
	void aJumpPressedBeforeATestOfWillDoesNotAnswerIt() {
		ServerPlayer player = Game.player();
		MindControlManager.reset();
		// A second player logs in to be the controller; here the test player is the one held.
		ServerPlayer owner = Game.logIn("Loki");
		// Two blocks east of the player, Loki looks west at them.
		owner.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 90, 0);
		Minecraft mc = Minecraft.m_91087_();
		try {
			// reach is called with the controller facing the test player, who becomes the one
			// held.
			MindControlManager.reach(owner);
			HostExample.tick(2);
			// Space is pressed and released right after the hold begins, long before any test of
			// will; the assert shows that early press is not kept as an answer.
			mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_PRESS, 0);
			mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_RELEASE, 0);
			// The first test comes twenty seconds into the hold.
			HostExample.tick(405);
			List<String> drawn = new ArrayList<>();
			// A GuiGraphics subclass whose text-drawing override records each string instead of
			// rendering it lets the test read what onHud would draw.
			MindControlLock.INSTANCE.onHud(new RenderGuiEvent.Post(mc.m_91268_(), new GuiGraphics(mc, mc.m_91269_().m_110104_()) {
				@Override
				public void m_280137_(Font font, String text, int x, int y, int color) {
					drawn.add(text);
				}
			}, 0F));
			assertTrue(drawn.contains("Fight it! Press [Space] in the light"), "the test still waits for its answer: " + drawn);
		} finally {
			// The controller logs out even on failure, and one tick lets the server act on it.
			Game.logOut(owner);
			HostExample.tick(1);
		}
	}
}
