/*
 * Uses the mod's items in the player's hands and inventory while the player stands on a cleared
 * stone floor in the overworld. It checks the Astral Regulator's abilities, energy and stored
 * beings, the Casket's freezing and its full and early draws, and the Einherjar armour, spear and
 * shield. Before each test the floor is laid and the player is placed at its centre facing +z with
 * sneaking off, so zombies from zombieAhead stand in the player's line of sight. Held-use items
 * are worked through the client use key by holdUse. After each test the hands are emptied and any
 * zombie removed, and at the end the player is put back at y 64.
 */
package com.veldeno.eternity.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.world.Fimbulwinter;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Astral Regulator, the Casket of Ancient Winters and the Einherjar gear, used by the player. */
class ItemsTest {

	private ServerPlayer player;
	private Zombie zombie;

	@BeforeEach
	void standInTheOverworld() {
		// Layer y 99 becomes stone and y 100 becomes air, over x -4 to 4 and z -4 to 34, so
		// zombies up to thirty blocks ahead stand on the same floor.
		player = Game.player();
		// ground under the player and the zombies ahead of it, with nothing (such as the winter's snow) on it
		for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-4, 99, -4), new BlockPos(4, 100, 34)))
			HostExample.server().m_129783_().m_46597_(pos, (pos.m_123342_() == 99 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
		// Coordinates of 0.5 put the player at the centre of a block, right above the stone at y
		// 99.
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 100 0.5");
		// Yaw 0 with pitch 0 looks level along +z, the direction in which zombieAhead places
		// zombies.
		player.m_146922_(0F);
		player.m_146926_(0F);
		player.m_20260_(false);
	}

	@AfterEach
	void clearUp() {
		if (zombie != null) zombie.m_146870_();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
		player.m_20260_(false);
	}

	@AfterAll
	static void backOnTheGround() {
		// off the floor at y 99 a later test's step would be a deadly fall
		Game.say("/tpdimension " + Game.player().m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
	}

	/** The use key goes down (a click) or comes up, as the player holds the right button, then a tick. */
	private static void holdUse(boolean down) {
		KeyMapping use = Minecraft.m_91087_().f_91066_.f_92095_;
		// Sets whether the key is held; a click is added only when it goes down, so a press counts
		// once and then holds until released.
		KeyMapping.m_90837_(use.getKey(), down);
		if (down) KeyMapping.m_90835_(use.getKey());
		HostExample.tick(1);
	}

	/** A zombie the given blocks south of the player, where the player looks. */
	private Zombie zombieAhead(double blocks) {
		zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		// Same x and y as the player, offset only along z.
		zombie.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + blocks);
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
		return zombie;
	}

	@Test
	void chargedRegulatorGrantsEternitysPowersAndEnergyAndAbsorbsNothingWithNoBeingNear() {
		ItemStack regulator = ItemAstralRegulator.charged();
		player.m_21008_(InteractionHand.MAIN_HAND, regulator);
		Ability.AbilityMap abilities = new Ability.AbilityMap();
		((ItemAstralRegulator) regulator.m_41720_()).addDefaultAbilities(player, abilities, Ability.EnumAbilityContext.MAIN_HAND);
		// The regulator is charged and held in the main hand, so it must offer all four of
		// Eternity's abilities.
		assertTrue(abilities.keySet().containsAll(List.of("unmake", "void_lances", "starfall", "rift_gate")), abilities.keySet().toString());
		assertEquals(1_010_000, ItemAstralRegulator.energyPerTick(regulator), "base rate plus Eternity's share");
		// With no being near, raising passes and the stored list stays as the charged stack began,
		// with only Eternity.
		InteractionResult used = ItemAstralRegulator.raise(player, regulator, InteractionHand.MAIN_HAND);
		assertEquals(InteractionResult.PASS, used, "no being is near to absorb");
		assertEquals(List.of("eternity:eternity"), ItemAstralRegulator.absorbed(regulator));
	}

	@Test
	void storingABeingKeepsEternityFirstAndRefusesRepeats() {
		ItemStack regulator = ItemAstralRegulator.charged();
		assertTrue(ItemAstralRegulator.store(regulator, "eternity:death"));
		assertFalse(ItemAstralRegulator.store(regulator, "eternity:death"), "a repeat is refused");
		// The first stored being always stays first, and later ones follow in the order they were
		// stored.
		assertEquals(List.of("eternity:eternity", "eternity:death"), ItemAstralRegulator.absorbed(regulator));
		// A plain regulator stack that was never charged is not charged.
		assertFalse(ItemAstralRegulator.isCharged(new ItemStack(EternityItems.ASTRAL_REGULATOR.get())));
	}

	@Test
	void aCarriedRegulatorChargesTheOtherEnergyItemsEachTick() {
		// A one-element array, so that the anonymous storage can add to a count the test reads.
		int[] charged = {0};
		IEnergyStorage cell = new IEnergyStorage() {
			// Accepts and counts all it is offered, so the count equals what the regulator sent.
			public int receiveEnergy(int max, boolean simulate) { charged[0] += max; return max; }
			public int extractEnergy(int max, boolean simulate) { return 0; }
			public int getEnergyStored() { return charged[0]; }
			public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
			public boolean canExtract() { return false; }
			public boolean canReceive() { return true; }
		};
		// another mod's battery
		Item battery = new Item(new Item.Properties()) {
			@Override
			public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
				return new ICapabilityProvider() {
					// Answers the energy capability with the counting cell and leaves every other
					// capability empty.
					public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return ForgeCapabilities.ENERGY.orEmpty(cap, LazyOptional.of(() -> cell)); }
				};
			}
		};
		// Slots 20 and 30 are in the main inventory, not the hands, so the charging happens for
		// items merely carried; both are cleared right after the single tick.
		player.m_150109_().m_6836_(20, ItemAstralRegulator.charged());
		player.m_150109_().m_6836_(30, new ItemStack(battery));
		HostExample.tick(1);
		player.m_150109_().m_6836_(20, ItemStack.f_41583_);
		player.m_150109_().m_6836_(30, ItemStack.f_41583_);
		assertEquals(1_010_000, charged[0], "one tick's output");
	}

	@Test
	void theCasketFreezesTheWaterAtTheFeetOfWhoHoldsItButNotCarriedInThePack() {
		ServerLevel level = player.m_284548_();
		BlockPos feet = player.m_20183_(), beside = feet.m_7918_(1, -1, 0);
		// Stone goes under the feet, and water one block east at the level of that stone, so the
		// water is beside the feet.
		level.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
		level.m_7731_(beside, Blocks.f_49990_.m_49966_(), 3);
		player.m_6853_(true);
		ItemStack casket = new ItemStack(EternityItems.CASKET.get());
		// Slot 9 is the first pack slot after the hotbar, so the casket is carried but not held.
		player.m_150109_().m_6836_(9, casket);
		HostExample.tick(1);
		player.m_150109_().m_6836_(9, ItemStack.f_41583_);
		assertEquals(Blocks.f_49990_, level.m_8055_(beside).m_60734_(), "carried in the pack it does nothing");
		player.m_21008_(InteractionHand.MAIN_HAND, casket);
		HostExample.tick(1);
		assertEquals(Blocks.f_50449_, level.m_8055_(beside).m_60734_(), "held, it freezes the water by the feet");
		// The placed blocks are cleared so that the floor is left as the setup made it.
		level.m_7731_(beside, Blocks.f_50016_.m_49966_(), 3);
		level.m_7731_(feet.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
	}

	@Test
	void theCasketsWinterFreezesTheWaterItSettlesOn() {
		ServerLevel level = player.m_284548_();
		BlockPos water = new BlockPos(2, 100, 2);
		level.m_7731_(water, Blocks.f_49990_.m_49966_(), 3);
		// The winter is started two blocks above the water, and the water must freeze over.
		EternityItems.CASKET.get().winter(level, water.m_6630_(2), false);
		assertEquals(Blocks.f_50126_, level.m_8055_(water).m_60734_(), "the water freezes over");
		level.m_7731_(water, Blocks.f_50016_.m_49966_(), 3);
	}

	@Test
	void sneakUsingTheCasketFreezesWhatStandsNear() {
		Zombie near = zombieAhead(3);
		float health = near.m_21223_();
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(EternityItems.CASKET.get()));
		player.m_20260_(true);
		player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
		MobEffectInstance slow = near.m_21124_(MobEffects.f_19597_);
		assertNotNull(slow, "the zombie is slowed");
		// The slowness is applied with amplifier 6.
		assertEquals(6, slow.m_19564_());
		assertTrue(near.m_21223_() < health, "the burst hurts");
		// Either the zombie has already moved past z 3.5 or it is still moving along +z, away from
		// the player.
		assertTrue(near.m_20189_() > 3.5 || near.m_20184_().f_82481_ > 0, "pushed away from the player");
	}

	@Test
	void aFullDrawOfTheCasketSendsTheFimbulwinterOutOverTheLand() {
		// drawn far from the spawn, where later tests stand: the winter's snow and ice spires stay where it went out
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 5000.5 64 0.5");
		ItemCasket casket = EternityItems.CASKET.get();
		ItemStack stack = new ItemStack(casket);
		player.m_21008_(InteractionHand.MAIN_HAND, stack);
		holdUse(true);
		// Held past the click tick for GATHER_TICKS more ticks, so the draw is complete when the
		// key comes up.
		HostExample.tick(ItemCasket.GATHER_TICKS);
		holdUse(false);
		// put there after the draw, so the torrent never touched it; the winter's front, 2.5 blocks a tick, needs 12 ticks
		Zombie far = zombieAhead(30);
		float health = far.m_21223_();
		assertEquals(health, far.m_21223_(), "the wave has not reached it yet");
		// Sixteen ticks is more than the twelve the front needs to reach thirty blocks.
		HostExample.tick(16);
		assertTrue(far.m_21223_() < health || !far.m_6084_(), "the winter's front caught the zombie");
		assertNotNull(far.m_21124_(MobEffects.f_19597_), "and slowed it");
		// Resets the winter so that it does not keep acting in later tests.
		Fimbulwinter.INSTANCE.reset();
	}

	@Test
	void anEarlyReleaseOfTheCasketUnleashesNothing() {
		ItemCasket casket = EternityItems.CASKET.get();
		ItemStack stack = new ItemStack(casket);
		player.m_21008_(InteractionHand.MAIN_HAND, stack);
		holdUse(true);
		HostExample.tick(ItemCasket.GATHER_TICKS - 2); // with the ticks of the click and the release, one short of the draw
		holdUse(false);
		// put there after the draw, so the torrent never touched it; only a winter could
		Zombie far = zombieAhead(30);
		float health = far.m_21223_();
		// The same sixteen ticks as the full draw, so a winter would have reached the zombie by
		// now.
		HostExample.tick(16);
		assertEquals(health, far.m_21223_(), "no winter went out");
	}

	@Test
	void eachEinherjarPieceSteadiesItsWearerOnlyWhereItIsWorn() {
		ItemEinherjarArmor cuirass = EternityItems.EINHERJAR_CUIRASS.get();
		ItemStack stack = new ItemStack(cuirass);
		assertTrue(cuirass.getAttributeModifiers(EquipmentSlot.CHEST, stack).get(Attributes.f_22278_).stream()
				.anyMatch(m -> m.m_22218_() == 0.15), "worn on the chest it adds knockback resistance");
		assertTrue(cuirass.getAttributeModifiers(EquipmentSlot.HEAD, stack).get(Attributes.f_22278_).isEmpty(), "elsewhere nothing");
	}

	@Test
	void aFullyDrawnSpearThrustStrikesTheZombieAhead() {
		Zombie target = zombieAhead(3);
		float health = target.m_21223_();
		ItemEinherjarSpear spear = EternityItems.EINHERJAR_SPEAR.get();
		ItemStack stack = new ItemStack(spear);
		player.m_21008_(InteractionHand.MAIN_HAND, stack);
		holdUse(true);
		// Forty ticks of drawing; z is read just before release, so the lunge is measured from the
		// moment of the thrust.
		HostExample.tick(40);
		double z = player.m_20189_();
		holdUse(false);
		assertTrue(target.m_21223_() < health, "the thrust hurt the zombie: " + target.m_21223_());
		HostExample.tick(10);
		// Ten ticks after the thrust, the player must be more than a block further along +z.
		assertTrue(player.m_20189_() > z + 1, "the lunge carried the player forward: " + player.m_20182_());
	}

	@Test
	void aShieldRaisedWithTheUseKeyBlocksAZombiesBlowWearsAndThrowsItBack() {
		Zombie attacker = zombieAhead(2);
		// The zombie is given the player as its target, so that it strikes.
		attacker.m_6710_(player);
		ItemStack shield = new ItemStack(EternityItems.EINHERJAR_SHIELD.get());
		player.m_21008_(InteractionHand.OFF_HAND, shield);
		holdUse(true);
		assertTrue(player.m_21254_(), "the shield is raised");
		// Full health first, so that any blow that got through would show as a loss.
		player.m_21153_(player.m_21233_());
		float health = player.m_21223_();
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		// Ticks until the zombie is thrown back faster than 0.2 along +z, for at most thirty
		// ticks, and on every tick the client's item properties for the off-hand shield must read
		// 1, drawn raised.
		for (int i = 0; i < 30 && attacker.m_20184_().f_82481_ <= 0.2; i++) {
			HostExample.tick(1);
			for (ClampedItemPropertyFunction blocking : ItemProperties.getProperties(shield.m_41720_()))
				assertEquals(1, blocking.m_142187_(local.m_21206_(), Minecraft.m_91087_().f_91073_, local, 0), "drawn raised, tick " + i);
		}
		holdUse(false);
		assertTrue(attacker.m_20184_().f_82481_ > 0.2, "its blow threw it back: " + attacker.m_20184_());
		HostExample.tick(10);
		assertTrue(attacker.m_20189_() > player.m_20189_() + 3, "away from the shield: " + attacker.m_20182_());
		assertEquals(health, player.m_21223_(), "the blow was blocked");
		assertEquals(4, shield.m_41773_(), "and wore the shield by 1 and its 3");
	}
}
