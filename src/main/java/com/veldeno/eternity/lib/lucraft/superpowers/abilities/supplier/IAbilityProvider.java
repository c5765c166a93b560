package com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

import net.minecraft.world.entity.LivingEntity;

/** Something that grants abilities to an ability container: an item, a suit, a set of gifts. */
public interface IAbilityProvider
{
	/** Puts this provider's abilities into the map, keyed by ability key, and returns the map. */
	Ability.AbilityMap addDefaultAbilities(LivingEntity entity, Ability.AbilityMap abilities, Ability.EnumAbilityContext context);
}
