package com.veldeno.eternity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.client.RelicTrackerAngle;
import com.veldeno.eternity.inventory.EternityGuis;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgRelicTarget;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Job 1: the host constructs the mod; its registers are filled and its channel carries messages. */
class EternityStartTest {

	private static ResourceLocation id(String path) {
		return new ResourceLocation(Eternity.MODID, path);
	}

	@Test
	void startFillsTheRegistriesUnderTheModsNames() {
		Game.player();
		assertSame(EternityItems.ASTRAL_REGULATOR.get(), ForgeRegistries.ITEMS.getValue(id("astral_regulator")));
		assertSame(EternityBlocks.BOARD.get(), ForgeRegistries.BLOCKS.getValue(id("board")));
		assertSame(EternitySounds.AMBIENT_DRONE.get(), ForgeRegistries.SOUND_EVENTS.getValue(id("ambient.drone")));
		assertSame(EternityGuis.ARMOR_MENU.get(), ForgeRegistries.MENU_TYPES.getValue(id("destroyer_armor")));
	}

	@Test
	void theChannelCarriesAServerMessageToTheClientProxy() {
		ServerPlayer player = Game.player();
		EternityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new MsgRelicTarget(12, 34, "eternity:astral_regulator"));
		HostExample.tick(1);
		assertEquals(new ItemStack(EternityItems.ASTRAL_REGULATOR.get()).m_41786_().getString(), RelicTrackerAngle.targetName(),
				"the tracker's target reached the client through the channel");
	}
}
