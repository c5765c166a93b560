package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.ability.AbilityUnmake;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.mixin.palladium.ClientPowerManagerAccessor;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

import org.junit.jupiter.api.Test;

/** The ability layer published as Palladium powers: a held regulator's abilities on the bar, pressed by key. */
class PowersTest {

	private static Set<ResourceLocation> powers(ServerPlayer player) {
		return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().keySet();
	}

	@Test
	void aHeldRegulatorGivesItsPowerAndTheKeyOfUnmakeUnmakesTheZombieAhead() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 100 0.5");
		player.m_146922_(0F);
		player.m_146926_(0F);
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		zombie.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
		float health = zombie.m_21223_();
		HostExample.tick(2);
		assertTrue(powers(player).stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), powers(player).toString());
		assertTrue(ClientPowerManagerAccessor.eternity$getPowers().keySet().stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), "the client got the published power");

		// unmake is the first slot of the bar; its key goes down and comes up as the keyboard makes it
		InputConstants.Key key = PalladiumKeyMappings.ABILITY_KEYS[0].getKey();
		KeyMapping.m_90837_(key, true);
		KeyMapping.m_90835_(key);
		HostExample.tick(1);
		KeyMapping.m_90837_(key, false);
		HostExample.tick(1);
		try {
			assertTrue(zombie.m_21223_() < health || !zombie.m_6084_(), "the key press unmade the zombie");
			assertTrue(Ability.getAbilitiesFromClass(Ability.getAbilities(player), AbilityUnmake.class).get(0).isCoolingdown(), "and spent the ability");
		} finally {
			zombie.m_146870_();
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
		}
		assertFalse(powers(player).stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), "put away, the power is gone");
	}

	@Test
	void theSameRegulatorMovedToTheOffHandKeepsOneOffHandPowerTickAfterTick() {
		ServerPlayer player = Game.player();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		HostExample.tick(1);
		player.m_21008_(InteractionHand.OFF_HAND, player.m_21120_(InteractionHand.MAIN_HAND));
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		try {
			HostExample.tick(1);
			ResourceLocation id = powers(player).stream().filter(p -> p.toString().startsWith("eternity:lucraft/off_hand/")).findFirst()
					.orElseThrow(() -> new AssertionError("no off hand power in " + powers(player)));
			IPowerHolder holder = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(id);
			HostExample.tick(2);
			assertSame(holder, PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(id), "one holder, kept");
		} finally {
			player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
		}
	}
}
