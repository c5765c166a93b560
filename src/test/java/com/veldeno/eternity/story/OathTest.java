/*
 * Tests the oath chapter by sending chat commands as the player Dev and then checking the story
 * data held by StoryDirector.INSTANCE and the blocks and entities in the world. Both tests reset
 * the story and send Dev to the overworld at 0.5 64 0.5 before they begin. Each one resets again
 * in a finally block, so a failed assertion still leaves no chapter running for the tests after
 * it. The StoryData read at the start is the same object the later commands change, so its fields
 * can be checked after every step.
 */
package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.entity.EntityNorse;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The oath's chapter, started by /eternity story begin. */
class OathTest {

	/**
	 * A forced start has to record a village, report that village's coordinates in the exact text,
	 * and set the oath to LEAKING. The barrow that "village" then dresses must have its altar
	 * block in place.
	 */
	@Test
	void aForcedStartFindsTheNorseVillageAndTheBarrowIsBuiltBesideIt() {
		Game.say("/eternity story reset");
		Game.say("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		try {
			String told = Game.told("/eternity story begin");
			StoryData d = StoryDirector.INSTANCE.data();
			// Passing the command's reply as the message means a failure shows what the story
			// said, not just that the village was null.
			assertNotNull(d.village, told);
			assertEquals("The ward is failing. The village is at " + d.village.m_123341_() + " " + d.village.m_123343_() + ".", told);
			assertEquals(StoryData.Oath.LEAKING, d.oath);

			assertEquals("At the mound.", Game.told("/eternity story village"));
			assertTrue(d.dressed);
			Barrow barrow = new Barrow(d.barrow, d.barrowFacing);
			// The Barrow is rebuilt from the saved position and facing, so its altar() is the same
			// spot the story built. The block there is compared with one fixed vanilla block.
			assertEquals(Blocks.f_50225_, Game.player().m_9236_().m_8055_(barrow.altar()).m_60734_(), "its ward's altar stands under the ground");

			// The leaked item is found by searching item entities within 24 blocks of the player
			// for one item type. get(0) throws if none landed, so that case fails the test.
			assertEquals("A piece of the north lands in front of you.", Game.told("/eternity story leak 3"));
			ItemEntity bowl = Game.player().m_9236_().m_6443_(ItemEntity.class, new AABB(Game.player().m_20183_()).m_82400_(24),
					e -> e.m_32055_().m_41720_() == Items.f_42399_).get(0);
			// The section sign followed by r is the formatting reset prefix, and the test expects
			// the name to be stored with it.
			assertEquals("\u00a7rA carved bowl", bowl.m_32055_().m_41786_().getString(), "the bowl keeps its name");
		} finally {
			Game.say("/eternity story reset");
		}
	}

	@Test
	void hrafnFallingUnseenWithTheDoorOpenIsStillMourned() {
		// Unlike the first test, this one never sends "begin". "village" alone has to set up
		// enough for "lift" and "fall" to work.
		Game.say("/eternity story reset");
		Game.say("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		try {
			Game.say("/eternity story village");
			assertEquals("The cube is lifted.", Game.told("/eternity story lift"));
			StoryData d = StoryDirector.INSTANCE.data();
			// out of his talk, off to the side of the mound where the door doesn't seal behind you
			Vec3 side = new Barrow(d.barrow, d.barrowFacing).vec(80.0D, 2.0D, 0.0D);
			Game.say("/tpdimension Dev minecraft:overworld " + side.f_82479_ + " " + side.f_82480_ + " " + side.f_82481_);
			// After the fall, Hrafn is looked up by role within 48 blocks of the barrow. get(0)
			// throws, and so fails the test, if he is not there.
			Game.say("/eternity story fall");
			EntityNorse h = Game.player().m_9236_().m_6443_(EntityNorse.class, new AABB(d.barrow).m_82400_(48),
					e -> "hrafn".equals(e.role)).get(0);
			// Dev is teleported one block past Hrafn on z so he stands right beside him. The test
			// then expects the "mourned" beat even though the fall happened out of sight.
			Game.say("/tpdimension Dev minecraft:overworld " + h.m_20185_() + " " + h.m_20186_() + " " + (h.m_20189_() + 1.0D));
			assertTrue(d.seen("mourned"), "she comes to mourn him");
		} finally {
			// Cleanup empties the inventory and releases the tesseract relic before the reset.
			// Without that, the cube lifted here would still be held or claimed in later tests.
			Game.player().m_150109_().m_6211_();
			Game.say("/eternity relics release tesseract");
			Game.say("/eternity story reset");
			Game.say("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		}
	}
}
