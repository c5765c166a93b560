package com.veldeno.eternity.lib.heroes.entities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Recognises thrown Thor weapons, which are Palladium custom projectiles
 * tagged as mjolnir or stormbreaker projectiles.
 */
public final class EntityThrownThorWeapon {

    private static final ResourceLocation PROJECTILE = new ResourceLocation("palladium", "custom_projectile");

    private EntityThrownThorWeapon() {}

    /** Returns true if the given entity is a Thor weapon projectile (mjolnir or stormbreaker). */
    public static boolean is(Entity entity) {
        // Null gives false. The entity type must be palladium:custom_projectile and carry one of
        // the two tags; either alone is not enough.
        return entity != null
                && PROJECTILE.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))
                && (entity.m_19880_().contains("powerborne.mjolnir_projectile")
                || entity.m_19880_().contains("powerborne.stormbreaker_projectile"));
    }
}
