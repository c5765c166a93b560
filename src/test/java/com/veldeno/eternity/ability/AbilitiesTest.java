/*
 * Checks the powers that a full Astral Regulator exposes through the player's ability containers,
 * and that using them acts on the world. Before each test, holdAFullRegulator sends the player to
 * a fixed overworld spot and passes ItemAstralRegulator.fullest() with the main hand. After each
 * test, clearUp passes the empty stack instead and discards any zombie the test spawned. The
 * zombie field is shared by zombieAhead and clearUp, so a spawned target never outlives its test.
 * Abilities are looked up fresh on every call to ability().
 */
package com.veldeno.eternity.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTearRift;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The powers a regulator full of beings gives its holder (Eternity's, the Tribunal's, the Masters'),
 * reached the way the ability bar reaches them: from the player's ability containers.
 */
class AbilitiesTest {

	private ServerPlayer player;
	private Zombie zombie;

	@BeforeEach
	void holdAFullRegulator() {
		player = Game.player();
		// The fixed spot gives zombieAhead a known place to put its targets relative to the
		// player.
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		player.m_146926_(0F);
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.fullest());
		// These ticks run before any test reads the ability containers.
		HostExample.tick(2);
	}

	@AfterEach
	void clearUp() {
		if (zombie != null) zombie.m_146870_();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HostExample.tick(1);
	}

	/**
	 * Returns the single ability of the given class. A missing or doubled ability fails here, with
	 * the class named. For example, two Gavel instances give found.size() of 2 and a message
	 * naming Gavel.
	 */
	private <T> T ability(Class<T> type) {
		List<T> found = Ability.getAbilitiesFromClass(Ability.getAbilities(player), type);
		assertEquals(1, found.size(), "the player has " + type.getSimpleName() + " once");
		return found.get(0);
	}

	/**
	 * Spawns a zombie at the player's position shifted by blocks on its third coordinate. It
	 * stores the zombie in the field so that clearUp can discard it.
	 */
	private Zombie zombieAhead(double blocks) {
		zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		zombie.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + blocks);
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
		return zombie;
	}

	@Test
	void theHeldBeingsPowersReachTheAbilityBar() {
		ability(AbilityUnmake.class);
		ability(AbilityRiftGate.class);
		ability(TribunalAbilities.Gavel.class);
		ability(MastersAbilities.Decree.class);
		ability(MastersAbilities.Dice.class);
		ability(MastersAbilities.Inversion.class);
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HostExample.tick(1);
		// The check looks for any AbilityCosmic instance rather than each class above, so any
		// power left after the hand is emptied fails the test.
		assertTrue(Ability.getAbilities(player).stream().noneMatch(AbilityCosmic.class::isInstance), "put away, the powers go");
	}

	@Test
	void unmakeStrikesTheZombieLookedAt() {
		Zombie target = zombieAhead(5);
		float health = target.m_21223_();
		assertTrue(ability(AbilityUnmake.class).action(), "unmake found its victim");
		// Either lost health or a dead zombie counts, since one strike may kill it outright.
		assertTrue(target.m_21223_() < health || !target.m_6084_(), "the zombie was struck");
	}

	@Test
	void unmakeWithNothingInSightFails() {
		// This angle is the only change from the passing case. With nothing in sight, action()
		// must return false.
		player.m_146926_(-90F);
		assertFalse(ability(AbilityUnmake.class).action());
	}

	@Test
	void theGavelFallsWhereTheTribunalLooksAfterItsDelay() {
		Zombie target = zombieAhead(4);
		float health = target.m_21223_();
		assertTrue(ability(TribunalAbilities.Gavel.class).action());
		// Health is compared exactly, straight after action(), so the gavel must not land on the
		// same call.
		assertEquals(health, target.m_21223_(), "nothing lands at once");
		// Twenty-five ticks must cover the gavel's delay, or this assertion fails.
		HostExample.tick(25);
		assertTrue(target.m_21223_() < health || !target.m_6084_(), "the gavel landed");
	}

	@Test
	void aTornRiftOpensTheGateAndSpendsItButABadPlaceIsRefusedFree() {
		AbilityRiftGate gate = ability(AbilityRiftGate.class);
		// The cooldown is zeroed first, so isCoolingdown() reflects only the rifts sent below.
		gate.setCooldown(0);
		// A NaN coordinate makes the destination unusable. The gate must refuse it without
		// starting its cooldown.
		EternityNetwork.sendToServer(new MsgTearRift(new ResourceLocation("minecraft", "overworld"), Double.NaN, 70, 0));
		HostExample.tick(1);
		assertFalse(gate.isCoolingdown(), "a refused gate costs nothing");
		// A finite destination opens the gate, which then starts cooling down.
		EternityNetwork.sendToServer(new MsgTearRift(new ResourceLocation("minecraft", "overworld"), 200, 70, 200));
		HostExample.tick(1);
		assertTrue(gate.isCoolingdown(), "the gate opened and is spent");
	}
}
