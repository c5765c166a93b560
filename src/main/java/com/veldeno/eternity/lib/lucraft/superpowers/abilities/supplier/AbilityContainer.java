/*
 * Keeps one entity's abilities for one context in step on both sides. onUpdate first checks the
 * provider, then ticks every ability. It then folds each ability's sync request into a single
 * message. The server fills the map through switchProvider, and the client fills it through
 * deserializeNBTSync from the server's tag. The sync field keeps the widest reach requested during
 * a tick and is reset at the end of the tick.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.network.LucraftNetwork;
import com.veldeno.eternity.lib.lucraft.superpowers.network.MessageSyncAbilityContainer;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * The abilities of one entity in one context. Each tick it asks the context's supplier for the
 * provider; when the provider is another one (by identity) the abilities are built again from
 * it, an ability keeping the cooldown and state of the one of the same key and class it
 * replaces. On the server every change is sent to the clients as a
 * {@link MessageSyncAbilityContainer}.
 */
public class AbilityContainer
{
	public final LivingEntity entity;
	public final Ability.EnumAbilityContext context;
	protected final Ability.AbilityMap abilities = new Ability.AbilityMap();
	@Nullable
	protected IAbilityProvider provider;
	/** How far the changes since the last sync have to go. */
	protected EnumSync sync = EnumSync.NONE;

	public AbilityContainer(LivingEntity entity, Ability.EnumAbilityContext context)
	{
		this.entity = entity;
		this.context = context;
	}

	/** The abilities in the order their provider put them in. */
	public Collection<Ability> getAbilities()
	{
		return Collections.unmodifiableCollection(this.abilities.values());
	}

	@Nullable
	public Ability getAbility(String key)
	{
		return this.abilities.get(key);
	}

	/** The provider that should fill this container now. */
	@Nullable
	protected IAbilityProvider currentProvider()
	{
		return Ability.getAbilityProvider(this.context, this.entity);
	}

	/** Builds the abilities again from the given provider (none for null). */
	public void switchProvider(@Nullable IAbilityProvider provider)
	{
		this.provider = provider;
		Ability.AbilityMap fresh = new Ability.AbilityMap();
		if (provider != null)
			fresh = provider.addDefaultAbilities(this.entity, fresh, this.context);

		// Removal runs against the old map before it is replaced, for keys that vanish or change
		// class. A key kept with the same class gets no onRemoved, even though a new instance
		// takes over and copies its state.
		for (var entry : this.abilities.entrySet())
		{
			Ability now = fresh.get(entry.getKey());
			if (now == null || now.getClass() != entry.getValue().getClass())
				entry.getValue().onRemoved();
		}
		for (var entry : fresh.entrySet())
		{
			Ability ability = entry.getValue();
			// Each ability takes its map key, overwriting any key the provider set.
			ability.setKey(entry.getKey());
			Ability before = this.abilities.get(entry.getKey());
			if (before != null && before.getClass() == ability.getClass())
				ability.copyState(before);
		}
		this.abilities.clear();
		this.abilities.putAll(fresh);
		// A provider switch always reaches everyone, even if only self-level changes were pending.
		this.sync = this.sync.add(EnumSync.EVERYONE);
	}

	/** Once a tick, on both sides. */
	public void onUpdate()
	{
		IAbilityProvider now = currentProvider();
		if (now != this.provider)
			switchProvider(now);

		// Iterates over a copy, so an ability's onUpdate can change the map without breaking the
		// loop.
		for (Ability ability : this.abilities.values().toArray(new Ability[0]))
		{
			ability.onUpdate();
			this.sync = this.sync.add(ability.sync);
			// Each ability's request is cleared once it is folded in, so it is sent only once.
			ability.sync = EnumSync.NONE;
		}

		if (this.sync != EnumSync.NONE && !this.entity.m_9236_().f_46443_)
		{
			// EVERYONE goes to trackers and the entity itself. SELF goes only to the entity's own
			// player, so a SELF change on a non-player is never sent.
			if (this.sync == EnumSync.EVERYONE)
				LucraftNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> this.entity), new MessageSyncAbilityContainer(this.entity, this));
			else if (this.entity instanceof ServerPlayer player)
				LucraftNetwork.sendTo(new MessageSyncAbilityContainer(this.entity, this), player);
		}
		// Reset on both sides, so requests gathered on a client never carry over to the next tick.
		this.sync = EnumSync.NONE;
	}

	/** Sends the whole container to one player, e.g. on login or when it starts tracking the entity. */
	public void syncTo(ServerPlayer player)
	{
		LucraftNetwork.sendTo(new MessageSyncAbilityContainer(this.entity, this), player);
	}

	public CompoundTag serializeNBTSync()
	{
		CompoundTag abilities = new CompoundTag();
		this.abilities.forEach((key, ability) -> abilities.m_128365_(key, ability.serializeNBTSync()));
		CompoundTag tag = new CompoundTag();
		tag.m_128365_("Abilities", abilities);
		return tag;
	}

	/**
	 * Takes the server's abilities: an ability of the same key and kind takes the synced values,
	 * a missing one is built from its registered kind, and one the server lacks is dropped.
	 */
	public void deserializeNBTSync(CompoundTag tag)
	{
		CompoundTag synced = tag.m_128469_("Abilities");
		Ability.AbilityMap fresh = new Ability.AbilityMap();
		for (String key : synced.m_128431_())
		{
			CompoundTag data = synced.m_128469_(key);
			// A tag without an "Ability" string gives no entry.
			AbilityEntry entry = data.m_128441_("Ability") ? Ability.ABILITY_REGISTRY.getValue(new ResourceLocation(data.m_128461_("Ability"))) : null;
			Ability ability = this.abilities.get(key);
			// An existing ability is reused when the tag has no entry or names the same entry, so
			// its client-side state survives. A new key or a different kind is rebuilt, and a key
			// with no buildable kind is skipped.
			if (ability == null || (entry != null && ability.getAbilityEntry() != entry))
				ability = entry == null ? null : entry.create(this.entity);
			if (ability == null)
				continue;
			ability.setKey(key);
			ability.deserializeNBTSync(data);
			fresh.put(key, ability);
		}
		for (var entry : this.abilities.entrySet())
		{
			// Identity check: an old instance that was reused stays, and any other is told it was
			// removed.
			if (fresh.get(entry.getKey()) != entry.getValue())
				entry.getValue().onRemoved();
		}
		this.abilities.clear();
		this.abilities.putAll(fresh);
	}
}
