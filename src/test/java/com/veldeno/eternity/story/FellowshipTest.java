/*
 * Tests fellowship invitations between the main test player and a second player logged in for each
 * test. The main player speaks through /fellowship via Game, the second player through
 * Fellowship.command directly, and the main player's window answers through MsgFellowshipAct
 * packets. Story data is reset before and after each test. The main player leaves any fellowship
 * before the second logs out, so no bond or pending invitation leaks between tests. Outcomes are
 * read from returned replies, the last chat line each player got, and StoryData.
 */
package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgFellowship;
import com.veldeno.eternity.network.MsgFellowshipAct;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;

/** /fellowship and the Fellowship window's messages, with a second player, Ally, logged in. */
class FellowshipTest {

	private ServerPlayer dev;
	private ServerPlayer ally;

	@BeforeEach
	void allyJoins() {
		dev = Game.player();
		Game.say("/eternity story reset");
		ally = Game.logIn("Ally");
	}

	@AfterEach
	void allyLeaves() {
		Game.say("/fellowship leave");
		Game.logOut(ally);
		Game.say("/eternity story reset");
	}

	/**
	 * Runs a /fellowship subcommand as the second player and returns its reply text directly, with
	 * no chat round trip.
	 */
	private String allySays(String... args) {
		return Fellowship.command(HostExample.server(), ally, args);
	}

	/**
	 * Sends the main player's window answer as its client would; one tick lets the server handle
	 * it.
	 */
	private static void window(byte type, String name) {
		EternityNetwork.sendToServer(new MsgFellowshipAct(type, name));
		HostExample.tick(1);
	}

	/**
	 * The last chat line the player got, or an empty string when none came.
	 */
	private static String lastTold(ServerPlayer p) {
		return p.messages().isEmpty() ? "" : p.messages().get(p.messages().size() - 1).getString();
	}

	/**
	 * Read through the director on every call, so each check sees current story data.
	 */
	private StoryData data() {
		return StoryDirector.INSTANCE.data();
	}

	@Test
	void anInvitationAcceptedInTheWindowBondsThePlayersAndLeavingPartsThem() {
		assertEquals("You asked Dev along.", allySays("invite", "Dev"));
		// The window accepts by naming the player who invited.
		window(MsgFellowshipAct.ACCEPT, "Ally");
		assertTrue(data().fellows(dev.m_20148_(), ally.m_20148_()), "accepting bonds Dev into Ally's fellowship");
		assertEquals("Dev now quests with you.", lastTold(ally));
		assertEquals("Ally", Fellowship.others(HostExample.server(), dev));

		assertEquals("You left the fellowship. Your story is your own again.", Game.told("/fellowship leave"));
		assertFalse(data().fellows(dev.m_20148_(), ally.m_20148_()));
		// Once one member leaves, the other is alone and its band becomes null.
		assertNull(data().player(ally.m_20148_()).band, "a band left with one member dissolves");
		assertEquals("Dev has left the fellowship.", lastTold(ally));
	}

	@Test
	void theInviteesWindowIsSentTheInvitation() {
		// Clearing the second player's sent log means only packets caused by this invite are
		// scanned; if several MsgFellowship payloads came, the last one wins.
		ally.f_8906_.sent().clear();
		Game.say("/fellowship invite Ally");
		CompoundTag roster = null;
		for (Object sent : ally.f_8906_.sent())
			if (sent instanceof ClientboundCustomPayloadPacket payload && payload.message() instanceof MsgFellowship m) roster = m.tag;
		assertNotNull(roster, "Ally's window was sent the roster");
		// "asked" is read as a list of compound tags (NBT type 10); its first entry's "n" holds
		// the inviter's name.
		assertEquals("Dev", roster.m_128437_("asked", 10).m_128728_(0).m_128461_("n"), "Ally's window can answer Dev");
		// The invitation is answered here rather than left pending.
		allySays("accept", "Dev");
	}

	@Test
	void invitationsThatCannotBeAnswered() {
		assertEquals("You can't ask yourself along.", Game.told("/fellowship invite Dev"));
		assertEquals("Nobody called Ghost is here.", Game.told("/fellowship invite Ghost"));
		assertEquals("Ally hasn't asked you along.", Game.told("/fellowship accept Ally"));
		assertEquals("You aren't in a fellowship.", Game.told("/fellowship leave"));
		// An unknown subcommand and a missing name both get the usage line.
		assertEquals("Usage: /fellowship invite <player> | accept <player> | leave", Game.told("/fellowship join Ally"));
		assertEquals("Usage: /fellowship invite <player> | accept <player> | leave", Game.told("/fellowship invite"));
	}

	@Test
	void askingTwiceIsRefusedAndAskingBackAccepts() {
		assertEquals("You asked Ally along.", Game.told("/fellowship invite Ally"));
		assertTrue(lastTold(ally).startsWith("Dev asks you to quest with them."), lastTold(ally));
		assertEquals("You've already asked Ally.", Game.told("/fellowship invite Ally"));
		// Ally asking Dev back is the same as accepting Dev's invitation.
		dev.messages().clear();
		// Inviting back someone who already invited you accepts their invitation.
		assertEquals("You now quest with Dev. What happens to one of you happens to you all.", allySays("invite", "Dev"));
		assertTrue(data().fellows(dev.m_20148_(), ally.m_20148_()));
		assertEquals("Ally now quests with you.", lastTold(dev));
		assertEquals("Ally already quests with you.", Game.told("/fellowship invite Ally"));
	}

	@Test
	void aDeclinedInvitationIsGone() {
		allySays("invite", "Dev");
		window(MsgFellowshipAct.DECLINE, "Ally");
		assertEquals("Dev would rather go alone for now.", lastTold(ally));
		assertEquals("Ally hasn't asked you along.", Game.told("/fellowship accept Ally"));
		assertFalse(data().fellows(dev.m_20148_(), ally.m_20148_()));
	}

	@Test
	void theFellowshipIsOfferedOnceAndOnlyWhenSomeoneElseIsAbout() {
		MinecraftServer server = HostExample.server();
		// Logged out so the main player is alone; the player who logs back in below is the one
		// teardown logs out.
		Game.logOut(ally);
		dev.messages().clear();
		Fellowship.offer(server, dev);
		assertTrue(dev.messages().isEmpty(), "alone on the server, nobody to ask");
		ally = Game.logIn("Ally");
		Fellowship.offer(server, dev);
		assertTrue(lastTold(dev).startsWith("You needn't walk this alone."), lastTold(dev));
		dev.messages().clear();
		Fellowship.offer(server, dev);
		assertTrue(dev.messages().isEmpty(), "offered once");
		// The seen marker "fellowship_offered" is what keeps the third offer silent.
		assertTrue(data().player(dev.m_20148_()).seen("fellowship_offered"));
	}
}
