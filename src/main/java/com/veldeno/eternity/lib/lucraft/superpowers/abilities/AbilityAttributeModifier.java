/*
 * Keeps one attribute modifier on its entity in step with its synced AMOUNT and OPERATION: each
 * running tick that passes the level check, it compares the modifier under its own id with the
 * current values and replaces it only when they differ, and lastTick takes it off. The id comes
 * from the class name and key, so the key must be set before the first tick and stay the same.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.EnumSync;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A constant ability that holds a modifier on one attribute of its entity while it is unlocked:
 * {@link #AMOUNT} with {@link #OPERATION} (0 adds, 1 multiplies the base, 2 multiplies the total).
 */
public abstract class AbilityAttributeModifier extends Ability
{
	public static final AbilityData<Float> AMOUNT = AbilityData.ofFloat("amount", EnumSync.EVERYONE);
	public static final AbilityData<Integer> OPERATION = AbilityData.ofInteger("operation", EnumSync.EVERYONE);

	public AbilityAttributeModifier(LivingEntity entity)
	{
		super(entity);
		this.dataManager.register(AMOUNT, 0F);
		this.dataManager.register(OPERATION, 0);
	}

	/** The attribute the modifier goes on. */
	public abstract Attribute getAttribute();

	@Override
	public AbilityType getAbilityType()
	{
		return AbilityType.CONSTANT;
	}

	public float getAmount()
	{
		return this.dataManager.get(AMOUNT);
	}

	public int getOperation()
	{
		return this.dataManager.get(OPERATION);
	}

	/** One id per kind and key, so two such abilities of an entity never share a modifier. */
	private UUID modifierId()
	{
		// nameUUIDFromBytes gives the same UUID for the same text, so the same class and key
		// always map to one id, which later ticks and lastTick find again.
		return UUID.nameUUIDFromBytes((getClass().getName() + "/" + getKey()).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void updateTick()
	{
		AttributeInstance instance = this.entity.m_21051_(getAttribute());
		if (instance == null || this.entity.m_9236_().f_46443_)
			return;
		UUID id = modifierId();
		AttributeModifier current = instance.m_22111_(id);
		// Out-of-range operations are clamped, e.g. 5 becomes 2 and -1 becomes 0, so
		// values()[operation] stays in bounds.
		int operation = Math.max(0, Math.min(2, getOperation()));
		// Only a changed amount or operation replaces the modifier.
		if (current != null && current.m_22218_() == getAmount() && current.m_22217_().ordinal() == operation)
			return;
		// Removing before adding keeps a single modifier under this id.
		if (current != null)
			instance.m_22120_(id);
		instance.m_22125_(new AttributeModifier(id, "Lucraft ability", getAmount(), AttributeModifier.Operation.values()[operation]));
	}

	@Override
	public void lastTick()
	{
		// Unlike updateTick there is no f_46443_ check here, so the removal runs on whichever side
		// calls lastTick.
		AttributeInstance instance = this.entity.m_21051_(getAttribute());
		if (instance != null)
			instance.m_22120_(modifierId());
	}
}
