/*
 * Tests StoryData on its own: it writes a tag through its save method, reads it back through the
 * private static load, and checks how bands of players share beats. Loading goes through
 * reflection, just as the level's data storage calls load. Most tests build a fresh StoryData
 * instead of using the director's, so no world state is touched. Fixed UUIDs keep band membership
 * the same on every run.
 */
package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** The story's saved data: what a save writes, a load reads back, and how bands share their beats. */
class StoryDataTest {

	private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
	private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
	private static final UUID C = UUID.fromString("00000000-0000-0000-0000-00000000000c");

	/** A load as the level's data storage does it, through StoryData's own reader. */
	private static StoryData load(CompoundTag tag) throws Exception {
		// load is private and static. That is why getDeclaredMethod plus setAccessible are needed
		// and invoke gets null as its target. Renaming it or changing its parameter makes this
		// throw NoSuchMethodException.
		Method load = StoryData.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		return (StoryData) load.invoke(null, tag);
	}

	private static StoryData roundTrip(StoryData data) throws Exception {
		// Saving into an empty tag and then loading that tag tests exactly what survives a save.
		return load(data.m_7176_(new CompoundTag()));
	}

	@Test
	void aSavedStoryLoadsBackWithItsBandsSharingOneSetOfBeats() throws Exception {
		// The returned player is not used; the call is made only for its side effect.
		Game.player();
		StoryData d = new StoryData();
		d.oath = StoryData.Oath.SEALED;
		d.barrow = new BlockPos(-120, 63, 4000);
		d.wardLit = false;
		// 0b101 sets bits 0 and 2, which the found(0), !found(1), found(2) check below reads back.
		d.linesFound = 0b101;
		d.garden = StoryData.Garden.HEDGED;
		d.see("ragna_dead");
		d.bond(A, B);
		// Both beats go into A's set. After the load, only hrafn_met reaches B, so whether a beat
		// is shared depends on the beat itself, not on who recorded it.
		d.player(A).beats.add("hrafn_met");
		d.player(A).beats.add("fellowship_offered");
		d.player(B).warlock = StoryData.Stance.RIVAL;

		StoryData back = roundTrip(d);
		assertEquals(StoryData.Oath.SEALED, back.oath);
		assertEquals(new BlockPos(-120, 63, 4000), back.barrow);
		// village was never assigned, so it must come back as null and not as some default
		// position.
		assertNull(back.village, "an unset position stays unset");
		assertFalse(back.wardLit);
		assertTrue(back.found(0) && !back.found(1) && back.found(2));
		assertEquals(StoryData.Garden.HEDGED, back.garden);
		assertTrue(back.seen("ragna_dead"));
		assertTrue(back.fellows(A, B));
		assertEquals(StoryData.Stance.RIVAL, back.player(B).warlock);
		assertTrue(back.player(B).seen("hrafn_met"), "a shared beat reaches every member");
		assertFalse(back.player(B).seen("fellowship_offered"), "a personal beat stays with its player");
		// B's new beat being visible through A shows the load gives the band one shared set, not
		// two equal copies.
		back.player(B).beats.add("hrafn_fought");
		assertTrue(back.player(A).seen("hrafn_fought"), "after a load the band holds one set again");
	}

	@Test
	void missingOrOutOfRangeValuesReadAsTheirDefaults() throws Exception {
		Game.player();
		CompoundTag tag = new CompoundTag();
		// 99 and -1 are outside both enums' ranges. They must fall back to DORMANT and UNSEEN
		// instead of throwing.
		tag.m_128405_("oath", 99);
		tag.m_128405_("garden", -1);
		StoryData d = load(tag);
		assertEquals(StoryData.Oath.DORMANT, d.oath);
		assertEquals(StoryData.Garden.UNSEEN, d.garden);
		// No ward key was written, so a missing value must read as lit (true), and reopenAt reads
		// as -1.
		assertTrue(d.wardLit, "a missing ward reads lit");
		assertEquals(-1L, d.reopenAt);
	}

	@Test
	void bondingMergesBandsAndPartingDissolvesABandOfOne() {
		StoryData d = new StoryData();
		d.bond(A, B);
		d.player(C).beats.add("vault_entered");
		// bond returns true only when membership changes. Bonding A and C after C has joined
		// through B returns false.
		assertTrue(d.bond(B, C), "C joins A and B's band");
		assertFalse(d.bond(A, C), "already joined");
		assertEquals(3, d.fellows(A).size());
		// C's beat was recorded before C joined, yet A sees it, so merging bands also merges their
		// shared beats.
		assertTrue(d.player(A).seen("vault_entered"), "the bands' shared beats are merged");

		// part returns true when a player leaves a band. A and B stay bonded because two members
		// are still enough to be a band.
		assertTrue(d.part(C));
		assertFalse(d.fellows(A, C));
		assertTrue(d.fellows(A, B), "two left keep their band");
		d.player(C).beats.add("only_c");
		assertFalse(d.player(A).seen("only_c"), "the one who left keeps a private copy");
		// Once B leaves too, A alone is no band, so A's band is cleared to null. part(A) then
		// returns false because there is nothing to leave.
		assertTrue(d.part(B));
		assertNull(d.player(A).band, "a band of one dissolves");
		assertFalse(d.part(A));
	}
}
