/*
 * Defines an extra punch damage attribute, registers it under eternity:extra_punch_damage and adds
 * it to every living entity type that lacks it. A highest-priority hurt handler then reads the
 * attacker's modifiers on that attribute and rewrites the damage amount. The attribute must be
 * registered before addToEntities or the handler can find it on an entity.
 */
package com.veldeno.eternity.lib.lucraft.util.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Some extra attributes used by Lucraft classes.
 */
public final class LCAttributes
{
	/**
	 * Ranged from 0 to Double.MAX_VALUE with a default of 0. The damage handler never reads this
	 * base value; only modifiers count.
	 */
	public static final Attribute PUNCH_DAMAGE =
			new RangedAttribute("attribute.name.eternity.extra_punch_damage", 0.0D, 0.0D, Double.MAX_VALUE).m_22084_(true);

	private LCAttributes()
	{
	}
	
	/**
	 * Self registration.
	 */
	public static void register(RegisterEvent event)
	{
		event.register(ForgeRegistries.Keys.ATTRIBUTES,
				helper -> helper.register(new ResourceLocation("eternity", "extra_punch_damage"), PUNCH_DAMAGE));
	}
	
	/**
	 * Adds the attribute to every living entity type that doesn't have it yet.
	 *
	 * @param event Timing to be called.
	 */
	public static void addToEntities(EntityAttributeModificationEvent event)
	{
		for (EntityType<? extends LivingEntity> type : event.getTypes())
		{
			// The has check stops a second add for types that already carry the attribute from
			// another source.
			if (!event.has(type, PUNCH_DAMAGE))
				event.add(type, PUNCH_DAMAGE);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDamage(LivingHurtEvent event)
	{
		// Applies only when the damage source's entity is a LivingEntity and the
		// m_21205_().m_41619_() check on it passes; any other damage is left unchanged.
		if (event.getSource().m_7640_() instanceof LivingEntity attacker
				&& attacker.m_21205_().m_41619_())
		{
			AttributeInstance punch = attacker.m_21051_(PUNCH_DAMAGE);
			// Null means this entity has no instance of the attribute, so damage stays unchanged.
			if (punch == null) return;
			
			// Additions are applied first, then the base multipliers.
			float amount = event.getAmount();
			
			// Example: 4 damage with ADDITION modifiers of 2 and 3 becomes 9, and a MULTIPLY_BASE
			// modifier of 1.5 then gives 13.5. The amount is multiplied by the modifier value
			// itself, so 0 cancels the hit. MULTIPLY_TOTAL modifiers are ignored.
			for (AttributeModifier modifier : punch.m_22122_())
			{
				if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION)
					amount = (float) (amount + modifier.m_22218_());
			}
			
			for (AttributeModifier modifier : punch.m_22122_())
			{
				if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE)
					amount = (float) (amount * modifier.m_22218_());
			}
			
			event.setAmount(amount);
		}
	}
}
