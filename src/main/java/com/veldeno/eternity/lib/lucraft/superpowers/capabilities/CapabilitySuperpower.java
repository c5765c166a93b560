/*
 * Attaches one capability instance to every living entity. It creates an ability container per
 * context lazily, the first time that context is asked for. The event handler ticks the capability
 * on every living tick, and the capability ticks each container in turn. The handler also pushes
 * full syncs to a player on login or when the player starts tracking an entity. Containers sit in
 * a LinkedHashMap, so syncs go out in the order the contexts were first created.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.capabilities;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.network.LucraftNetwork;
import com.veldeno.eternity.lib.lucraft.superpowers.network.MessageSyncAbilityContainer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The superpower capability of living entities: it holds their ability containers. Its
 * {@link CapabilitySuperpowerEventHandler} attaches it, ticks it and sends it to clients.
 */
public class CapabilitySuperpower implements ISuperpowerCapability
{
	/**
	 * Filled by Forge once the interface has been registered through register.
	 */
	public static final Capability<ISuperpowerCapability> SUPERPOWER_CAP = CapabilityManager.get(new CapabilityToken<>() {});
	public static final ResourceLocation ID = new ResourceLocation("eternity", "superpower");

	private final LivingEntity entity;
	private final Map<Ability.EnumAbilityContext, AbilityContainer> containers = new LinkedHashMap<>();

	public CapabilitySuperpower(LivingEntity entity)
	{
		this.entity = entity;
	}

	public static void register(RegisterCapabilitiesEvent event)
	{
		// This only registers the type; instances come from the attach handler.
		event.register(ISuperpowerCapability.class);
	}

	@Override
	@Nullable
	public AbilityContainer getAbilityContainer(Ability.EnumAbilityContext context)
	{
		AbilityContainer container = this.containers.get(context);
		if (container == null)
		{
			// A context whose factory returns null gets no map entry, so the factory is asked
			// again on every later call.
			container = Ability.createAbilityContainer(context, this.entity);
			if (container != null)
				this.containers.put(context, container);
		}
		return container;
	}

	@Override
	public void onUpdate()
	{
		// Contexts added since the last tick get their containers too.
		for (Ability.EnumAbilityContext context : Ability.EnumAbilityContext.values())
		{
			AbilityContainer container = getAbilityContainer(context);
			if (container != null)
				container.onUpdate();
		}
	}

	@Override
	public void syncToAll()
	{
		// Only containers that already exist are sent; contexts never asked for are skipped.
		for (AbilityContainer container : this.containers.values())
			LucraftNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> this.entity), new MessageSyncAbilityContainer(this.entity, container));
	}

	@Override
	public void syncToPlayer(ServerPlayer player)
	{
		for (AbilityContainer container : this.containers.values())
			container.syncTo(player);
	}

	/** Hands the capability out for one entity. */
	private static final class Provider implements ICapabilityProvider
	{
		private final LazyOptional<ISuperpowerCapability> holder;

		Provider(LivingEntity entity)
		{
			// Each provider creates one capability here, straight away; the LazyOptional only
			// wraps it.
			CapabilitySuperpower capability = new CapabilitySuperpower(entity);
			this.holder = LazyOptional.of(() -> capability);
		}

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side)
		{
			// Returns the holder only for SUPERPOWER_CAP and an empty optional for any other
			// capability; the side is ignored.
			return SUPERPOWER_CAP.orEmpty(capability, this.holder);
		}
	}

	/** Forge-bus handlers: attach to every living entity, tick, and sync on login and tracking. */
	public static class CapabilitySuperpowerEventHandler
	{
		@SubscribeEvent
		public void onAttach(AttachCapabilitiesEvent<Entity> event)
		{
			if (event.getObject() instanceof LivingEntity living)
				event.addCapability(ID, new Provider(living));
		}

		@SubscribeEvent
		public void onLivingTick(LivingEvent.LivingTickEvent event)
		{
			// Runs on both sides; each container's own onUpdate decides whether anything is sent.
			event.getEntity().getCapability(SUPERPOWER_CAP).ifPresent(ISuperpowerCapability::onUpdate);
		}

		@SubscribeEvent
		public void onLogin(PlayerEvent.PlayerLoggedInEvent event)
		{
			// Only the server side has a ServerPlayer here, so on a client this does nothing.
			if (event.getEntity() instanceof ServerPlayer player)
				player.getCapability(SUPERPOWER_CAP).ifPresent(capability -> capability.syncToPlayer(player));
		}

		@SubscribeEvent
		public void onStartTracking(PlayerEvent.StartTracking event)
		{
			// Non-living targets never get the capability attached, so they are skipped before the
			// lookup.
			if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target)
				target.getCapability(SUPERPOWER_CAP).ifPresent(capability -> capability.syncToPlayer(player));
		}
	}
}
