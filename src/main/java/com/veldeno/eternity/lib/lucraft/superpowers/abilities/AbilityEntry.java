/*
 * Pairs an ability class with its registry id, so an ability can be rebuilt from the id alone.
 * AbilityContainer.deserializeNBTSync looks up the entry named in a synced tag and calls create
 * with the entity when it needs a new instance for a key.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One registered kind of ability: its class and its id. The class must have a public
 * constructor taking the {@link LivingEntity} the ability belongs to, so a synced ability
 * can be built again on the other side.
 */
public class AbilityEntry
{
	private final Class<? extends Ability> abilityClass;
	private final ResourceLocation registryName;

	public AbilityEntry(Class<? extends Ability> abilityClass, ResourceLocation registryName)
	{
		this.abilityClass = abilityClass;
		this.registryName = registryName;
	}

	public Class<? extends Ability> getAbilityClass()
	{
		return abilityClass;
	}

	public ResourceLocation getRegistryName()
	{
		return registryName;
	}

	/** A fresh ability of this kind for the entity, or null when the class can't be built that way. */
	@Nullable
	public Ability create(LivingEntity entity)
	{
		try
		{
			// Nested ability classes are not always public, so the constructor is opened first.
			Constructor<? extends Ability> constructor = abilityClass.getDeclaredConstructor(LivingEntity.class);
			constructor.setAccessible(true);
			return constructor.newInstance(entity);
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			// Any failure yields null, such as a missing (LivingEntity) constructor or a
			// constructor that throws. The container then skips that key instead of failing the
			// whole sync.
			return null;
		}
	}
}
