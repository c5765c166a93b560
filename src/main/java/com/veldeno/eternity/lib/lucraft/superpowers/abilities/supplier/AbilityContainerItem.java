/*
 * Runs an item identity check before each normal container update. It reads the slot item's UUID
 * mark, creating it on the server. When the mark changes, it clears all abilities, so the
 * following super.onUpdate builds them fresh.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The abilities an item in one equipment slot grants. The server marks such an item with an
 * "AbilityUUID"; when another item (another mark) comes into the slot, the abilities are built
 * again from scratch.
 */
public class AbilityContainerItem extends AbilityContainer
{
	public static final String ABILITY_UUID = "AbilityUUID";

	protected final EquipmentSlot slot;
	@Nullable
	private UUID item;

	public AbilityContainerItem(LivingEntity entity, Ability.EnumAbilityContext context, EquipmentSlot slot)
	{
		super(entity, context);
		this.slot = slot;
	}

	protected ItemStack getItemStack()
	{
		return this.entity.m_6844_(this.slot);
	}

	@Override
	public void onUpdate()
	{
		ItemStack stack = getItemStack();
		UUID id = null;
		// With an empty slot or no provider, the id stays null, so taking the item out also counts
		// as a change.
		if (!stack.m_41619_() && currentProvider() != null)
		{
			// Only the server marks; a client reads the mark the item arrives with.
			boolean client = this.entity.m_9236_().f_46443_;
			CompoundTag tag = client ? stack.m_41783_() : stack.m_41784_();
			if (tag != null && !tag.m_128403_(ABILITY_UUID) && !client)
				tag.m_128362_(ABILITY_UUID, UUID.randomUUID());
			id = tag != null && tag.m_128403_(ABILITY_UUID) ? tag.m_128342_(ABILITY_UUID) : null;
		}
		// Another item: nothing carries over from the last one.
		if (!Objects.equals(id, this.item))
		{
			this.item = id;
			// This empties the map and leaves provider null. super.onUpdate then finds the current
			// provider different and rebuilds into an empty map, so no state is copied from one
			// item to another.
			switchProvider(null);
		}
		super.onUpdate();
	}
}
