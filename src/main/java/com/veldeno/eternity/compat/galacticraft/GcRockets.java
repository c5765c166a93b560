/*
 * Bridges Ad Astra rocket items. tier() reads a stack's rocket tier through
 * Rocket.ROCKET_TO_PROPERTIES, and rocket() uses that tier as a gate before creating the item's
 * entity at a given position.
 */
package com.veldeno.eternity.compat.galacticraft;

import earth.terrarium.adastra.common.entities.vehicles.Rocket;
import earth.terrarium.adastra.common.items.vehicles.RocketItem;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GcRockets {

    private GcRockets() {
    }

    /**
     * Returns 0 for an empty stack, a non-rocket item, or a rocket type with no registered
     * properties.
     */
    public static int tier(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        if (!(stack.m_41720_() instanceof RocketItem item)) return 0;
        Rocket.RocketProperties properties = Rocket.ROCKET_TO_PROPERTIES.get(item.type());
        return properties == null ? 0 : properties.tier();
    }

    @Nullable
    public static Entity rocket(Level world, ItemStack stack, double x, double y, double z) {
        // A non-zero tier means the item is a RocketItem, so the cast below holds.
        if (tier(stack) == 0) return null;

        EntityType<?> type = ((RocketItem) stack.m_41720_()).type();
        Entity rocket = type.m_20615_(world);
        if (rocket == null) return null;

        // Placed with zero yaw and pitch and with m_20242_ set; the entity is returned without
        // being added to the world.
        rocket.m_7678_(x, y, z, 0.0f, 0.0f);
        rocket.m_20242_(true);
        return rocket;
    }

    public static boolean isRocket(@Nullable Entity entity) {
        return entity instanceof Rocket;
    }
}
