/*
 * Checks the creative snap mode from two sides. The /eternity snap command offers creative only
 * when SnapConfig.snapCreative is set. SnapHelper.snap posts a cancellable SnapEvent.Pre before
 * acting and a SnapEvent.Post only for snaps that go through. snapCreative is a static flag, so
 * teardown forbids creative again after every test.
 */
package com.veldeno.eternity.stones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.api.event.SnapEvent;
import com.veldeno.eternity.lib.infinity.snap.SnapHelper;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/** The snap modes: the creative gate and the add-on modes' handler. */
class SnapModesTest {

	@AfterEach
	void forbidCreative() {
		SnapResult.SnapConfig.snapCreative = false;
	}

	@Test
	void creativeIsOfferedByTheCommandOnlyWhenAllowed() {
		// While creative is forbidden, asking for it gets the usage line, whose choices stop at
		// bringback and recreate.
		String told = Game.told("/eternity snap creative");
		assertTrue(told.contains("<bringback|recreate>"), told);
		SnapResult.SnapConfig.snapCreative = true;
		// Once allowed, the usage line for an unknown mode ends with creative.
		assertTrue(Game.told("/eternity snap nonsense").contains("|creative>"));
	}

	@Test
	void addOnModesGoThroughTheHandlerAndACancelledPreEventStopsThem() {
		ServerPlayer player = Game.player();
		GameType before = player.f_8941_.m_9290_();
		List<SnapResult> posted = new ArrayList<>();
		// A one-element array lets the registered lambda see the flag the test flips later.
		boolean[] cancel = {true};
		Consumer<SnapEvent.Pre> canceling = e -> e.setCanceled(cancel[0]);
		Consumer<SnapEvent.Post> listener = e -> posted.add(e.getMode());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SnapEvent.Pre.class, canceling);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SnapEvent.Post.class, listener);
		try {
			// With cancel set, the Pre listener stops the snap: it returns false and the game mode
			// stays as it was.
			assertFalse(SnapHelper.snap(player, SnapResult.CREATIVE), "a cancelled snap reports false");
			assertEquals(before, player.f_8941_.m_9290_());
			cancel[0] = false;
			assertTrue(SnapHelper.snap(player, SnapResult.CREATIVE));
			assertEquals(GameType.CREATIVE, player.f_8941_.m_9290_(), "the creative snap changes the holder's game mode");
			// The Post list holds only the second call's mode, so the cancelled snap posted
			// nothing.
			assertEquals(List.of(SnapResult.CREATIVE), posted, "only the snap that went through is posted");
		} finally {
			// Both listeners are removed through the same lambda references used to add them, and
			// the game mode is restored whatever failed.
			MinecraftForge.EVENT_BUS.unregister(canceling);
			MinecraftForge.EVENT_BUS.unregister(listener);
			player.m_143403_(before);
		}
	}
}
