package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Powers of the Astral Regulator while it holds Eternity: extra max health,
 * and each hit capped to a fraction of max health.
 */
public final class RegulatorPowers {

	public static final RegulatorPowers INSTANCE = new RegulatorPowers();

	// Fixed so the modifier can be found and removed again.
	private static final UUID HEALTH = UUID.fromString("6f1b0d8e-3c2a-4b8e-9a51-2e7d4c9f1a30");
	private static final double HEALTH_LIMIT = 1_000_000.0;

	private RegulatorPowers() {
		// Singleton.
	}

	/**
	 * Raise the ceiling max health is clamped to.
	 */
	public static void raiseHealthLimit() {
		// Only raises the limit, never lowers it. It writes the private field "f_22309_" by
		// reflection, and only when the attribute is a RangedAttribute.
		if (Attributes.f_22276_ instanceof RangedAttribute limit
				&& limit.m_147362_() < HEALTH_LIMIT) {
			ObfuscationReflectionHelper.setPrivateValue(RangedAttribute.class,
					limit, HEALTH_LIMIT, "f_22309_");
		}
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		Player player = event.player;
		// Server side only, so the bonus is applied once rather than also on the client.
		if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) {
			return;
		}

		// Checked every 10 ticks, so the bonus can lag gaining or losing Eternity by up to half a
		// second.
		if (player.f_19797_ % 10 != 0) {
			return;
		}

		boolean holding = ItemAstralRegulator.holds(player, "eternity:eternity");
		AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
		AttributeModifier modifier = maxHealth.m_22111_(HEALTH);

		// Adding only when absent stops the bonus from stacking. Health rises with the maximum: 20
		// of 20 becomes 1044 of 1044.
		if (holding && modifier == null) {
			maxHealth.m_22118_(new AttributeModifier(HEALTH, "Astral Regulator",
					1024.0, AttributeModifier.Operation.ADDITION));
			player.m_21153_(player.m_21223_() + 1024.0f);
		} else if (!holding && modifier != null) {
			// Letting go takes the bonus back and clamps health to the new maximum.
			maxHealth.m_22130_(modifier);
			if (player.m_21223_() > player.m_21233_()) {
				player.m_21153_(player.m_21233_());
			}
		}
	}

	/**
	 * Caps any single hit to a configured fraction of max health while the
	 * player holds Eternity.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onHurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof Player player)) {
			return;
		}
		if (!ItemAstralRegulator.holds(player, "eternity:eternity")) {
			return;
		}

		// With 1044 max health and a fraction of 0.1, no single hit exceeds 104.4.
		float cap = player.m_21233_() * (float) EternityConfig.combat.maxHitFraction;
		if (event.getAmount() > cap) {
			event.setAmount(cap);
		}
	}
}
