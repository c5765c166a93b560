package com.veldeno.eternity.lib.lucraft.superpowers.capabilities;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** A living entity's ability containers, one per context that has a supplier. */
public interface ISuperpowerCapability
{
	/** The container of the context, made on first use; null when the context has no supplier. */
	@Nullable
	AbilityContainer getAbilityContainer(Ability.EnumAbilityContext context);

	/** Ticks every container. */
	void onUpdate();

	/** Sends every container to the entity's player and everyone tracking the entity. */
	void syncToAll();

	/** Sends every container to one player. */
	void syncToPlayer(ServerPlayer player);
}
