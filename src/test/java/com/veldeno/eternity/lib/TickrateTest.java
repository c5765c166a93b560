/*
 * Checks the /tickrate command and the mod's Tickrate helper against the rates TickrateChanger
 * reports for the server and clients, and against the client timer's milliseconds per tick. Each
 * change is followed by one tick so the rate can reach the client. naturalRate sets both sides
 * back to 20 after every test, because a changed rate would otherwise carry into later tests.
 */
package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.lib.tickrate.TickrateChanger;
import com.veldeno.eternity.mixin.tickrate.MinecraftAccessor;
import com.veldeno.eternity.mixin.tickrate.TimerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tickrate and the rate the mod's own code asks for, on the server and on this client. */
class TickrateTest {

	@AfterEach
	void naturalRate() {
		Game.say("/tickrate 20");
		HostExample.tick(1);
	}

	/**
	 * Reads the client timer's milliseconds per tick through the two mixin accessors.
	 */
	private static float msPerTick() {
		return ((TimerAccessor) ((MinecraftAccessor) Minecraft.m_91087_()).eternity$getTimer()).eternity$getMsPerTick();
	}

	@Test
	void tickrateCommandSetsTheServerAndClientRates() {
		Game.say("/tickrate 40");
		HostExample.tick(1);
		assertEquals(40F, TickrateChanger.getServerTickrate());
		assertEquals(40F, TickrateChanger.getClientsTickrate(), "the client got the rate through its message");
		// At 40 ticks a second, each tick takes 1000 / 40 = 25 ms.
		assertEquals(25F, msPerTick(), "the client's timer runs at that rate");
		String told = Game.told("/tickrate");
		assertTrue(told.contains("Server tickrate: 40.0"), told);
	}

	@Test
	void ratesAreClampedAndOneSideCanBeSetAlone() {
		Game.say("/tickrate 500 server");
		HostExample.tick(1);
		// A request of 500 is clamped to 100, and the server target leaves the client at its
		// natural 20.
		assertEquals(100F, TickrateChanger.getServerTickrate(), "clamped to the highest rate");
		assertEquals(20F, TickrateChanger.getClientsTickrate(), "the client is left alone");
		Game.say("/tickrate 0 client");
		HostExample.tick(1);
		// A request of 0 for the client is clamped up to 0.5.
		assertEquals(0.5F, TickrateChanger.getClientsTickrate(), "clamped to the lowest rate");
	}

	@Test
	void theModsRateSkipsTinyMovesAndRestoresTheNaturalRate() {
		Tickrate.set(10F);
		HostExample.tick(1);
		assertEquals(10F, TickrateChanger.getServerTickrate());
		Tickrate.set(10.03F);
		// 10.03 − 10 = 0.03, which is below 0.05, so current() still gives 10. It is read straight
		// away with no tick.
		assertEquals(10F, Tickrate.current(), "a move under 0.05 is skipped");
		Tickrate.restore();
		HostExample.tick(1);
		// restore must bring both the server and the client rate back to 20.
		assertEquals(20F, TickrateChanger.getServerTickrate());
		assertEquals(20F, TickrateChanger.getClientsTickrate());
	}
}
