package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.ability.AbilityUnmake;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftConditions;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.mixin.palladium.ClientPowerManagerAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.junit.jupiter.api.Test;

/** The ability layer published as Palladium powers: a held regulator's abilities on the bar, pressed by key. */
class PowersTest {

	@Test
	void aHeldRegulatorsAbilitiesArePublishedAndItsKeyFiresTheAbility() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 100 0.5");
		player.m_146922_(0F);
		player.m_146926_(0F);
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		HostExample.tick(2);
		List<Power> powers = new ArrayList<>();
		List<Supplier<IPowerValidator>> validators = new ArrayList<>();
		new LucraftPowers().providePowers(player, null, new PowerCollector() {
			@Override
			public void addPower(Power power, Supplier<IPowerValidator> validator) {
				powers.add(power);
				validators.add(validator);
			}
		});
		assertEquals(1, powers.size(), "one power, for the main hand");
		Power power = powers.get(0);
		assertTrue(power.getId().toString().startsWith("eternity:lucraft/main_hand/"), power.getId().toString());
		HostExample.tick(1);
		assertTrue(ClientPowerManagerAccessor.eternity$getPowers().containsKey(power.getId()), "the client got the published power");
		DefaultPowerHolder holder = new DefaultPowerHolder(player, power, validators.get(0).get());
		AbilityInstance unmake = holder.getAbilities().get("unmake");
		LucraftConditions.Key key = null;
		for (Condition condition : unmake.getConfiguration().getEnablingConditions())
			if (condition instanceof LucraftConditions.Key found) key = found;
		assertTrue(key != null && key.needsKey(), "unmake has a key on the bar");

		Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		zombie.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
		float health = zombie.m_21223_();
		key.onKeyPressed(player, unmake, power, holder);
		assertTrue(zombie.m_21223_() < health || !zombie.m_6084_(), "the key press unmade the zombie");
		AbilityUnmake lucraft = Ability.getAbilitiesFromClass(Ability.getAbilities(player), AbilityUnmake.class).get(0);
		assertTrue(lucraft.isCoolingdown(), "and spent the ability");
		zombie.m_146870_();

		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HostExample.tick(1);
		assertTrue(holder.isInvalid(), "put away, the published power is stale");
		assertFalse(Ability.getAbilities(player).contains(lucraft));
	}
}
