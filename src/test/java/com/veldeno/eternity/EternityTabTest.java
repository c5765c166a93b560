/*
 * Builds the mod's creative tab as the game would for display. It checks that the tab lists every
 * item and block item of the mod, regulators at set fill levels, one bloom stack per kind, and
 * items before blocks. The last test opens the creative screen, swaps the game's font for a
 * recording one, selects the tab at its place on screen and draws once, then checks that the title
 * came out letter by letter. Every test begins with Game.player so the mod and its registries are
 * up.
 */
package com.veldeno.eternity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The creative tab, as the game builds it when it is shown. */
class EternityTabTest {

	/**
	 * Fresh display parameters are passed on each call, and the stacks the tab then gives back are
	 * returned.
	 */
	private static List<ItemStack> shown() {
		Game.player();
		CreativeModeTab tab = EternityTab.INSTANCE.get();
		tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(true));
		return tab.m_260957_();
	}

	/**
	 * Compares items by identity, counting every stack of that item whatever the stack holds.
	 */
	private static long count(List<ItemStack> stacks, Item item) {
		return stacks.stream().filter(stack -> stack.m_41720_() == item).count();
	}

	@Test
	void tabIsRegisteredAndShowsEveryItemOfTheMod() {
		List<ItemStack> stacks = shown();
		for (var entry : EternityItems.ITEMS.getEntries())
			assertTrue(count(stacks, entry.get()) > 0, "missing " + entry.getId());
		for (var entry : EternityBlocks.ITEMS.getEntries())
			assertTrue(count(stacks, entry.get()) > 0, "missing " + entry.getId());
		// The tab's icon stack must hold six absorbed entries.
		assertEquals(6, ItemAstralRegulator.absorbed(EternityTab.INSTANCE.get().m_40787_()).size(), "the icon is the fullest regulator");
	}

	@Test
	void fillersWriteTheirOwnStacksInsteadOfThemselvesAndItemsComeBeforeBlocks() {
		List<ItemStack> stacks = shown();
		Item regulator = EternityItems.ASTRAL_REGULATOR.get();
		assertEquals(3, count(stacks, regulator), "empty, charged and fullest, no plain extra");
		// Order matters: the regulators appear empty, then with one entry, then with six.
		assertEquals(List.of(0, 1, 6), stacks.stream().filter(s -> s.m_41720_() == regulator)
				.map(s -> ItemAstralRegulator.absorbed(s).size()).toList());
		assertEquals(4, count(stacks, EternityBlocks.STRANGE_BLOOM_ITEM.get()), "one stack per bloom kind");

		// These starting values mean an empty side never fails. With items at 0 to 9 and blocks
		// from 10, lastItem ends at 9 and firstBlock at 10, so 9 < 10 holds.
		int lastItem = -1, firstBlock = stacks.size();
		for (int i = 0; i < stacks.size(); i++) {
			Item item = stacks.get(i).m_41720_();
			boolean block = EternityBlocks.ITEMS.getEntries().stream().anyMatch(e -> e.get() == item);
			if (block) firstBlock = Math.min(firstBlock, i);
			else lastItem = i;
		}
		assertTrue(lastItem < firstBlock, "items first, then block items");
	}

	@Test
	void theTabClickedInTheCreativeInventoryIsDrawnWithItsWavingTitle() throws ReflectiveOperationException {
		Game.player();
		Minecraft mc = Minecraft.m_91087_();
		// the game's font, swapped for one that keeps what is drawn with it
		List<String> drawn = new ArrayList<>();
		// Records each string, then lets the usual drawing go on.
		Font keeping = new Font() {
			@Override
			public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
					DisplayMode mode, int background, int light) {
				drawn.add(text);
				return super.m_271703_(text, x, y, color, shadow, matrix, buffers, mode, background, light);
			}
		};
		// The field is reached by reflection so the test can swap the font in and back out.
		Field font = Minecraft.class.getField("f_91062_");
		font.setAccessible(true);
		Font game = mc.f_91062_;
		CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen(mc.f_91074_, FeatureFlags.f_244332_, true);
		mc.m_91152_(screen);
		try {
			font.set(mc, keeping);
			// the only tab: the page's first on top, aligned to the right edge
			int x = (screen.f_96543_ - screen.getXSize()) / 2 + 20, y = (screen.f_96544_ - screen.getYSize()) / 2 - 12;
			// The press and release at (x, y) click the tab, and one draw then runs with the
			// recording font in place.
			screen.m_6375_(x, y, 0);
			screen.m_6348_(x, y, 0);
			screen.m_88315_(new GuiGraphics(mc, mc.m_91269_().m_110104_()), x, y, 0F);
		} finally {
			// Puts the game's font back and closes the screen, even if drawing failed.
			font.set(mc, game);
			mc.m_91152_(null);
		}
		// EternityTabFx writes the open tab's title a letter at a time, each over its shadow
		StringBuilder letters = new StringBuilder();
		// Each title letter appears twice in a row, shadow then letter, so a title "Ab" would be
		// searched for as "AAbb".
		for (char c : I18n.m_118938_("itemGroup.eternity").toCharArray()) letters.append(c).append(c);
		assertTrue(String.join("", drawn).contains(letters), "title drawn: " + drawn);
	}
}
