/*
 * Answers gauntlet questions about an entity: wielded picks one gauntlet stack in a fixed order of
 * main hand, off hand, then worn, and isFull tests that stack against the full stone mask. The
 * per-stone checks are thin wrappers that differ only in the stone they pass.
 */
package com.veldeno.eternity.lib.infinity.helpers;

import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.Gauntlet;

/**
 * Which gauntlet an entity wields and which stones it has. The stone checks hand on to
 * {@link InfinityStones#wields}, which reads the hands and the worn gauntlet.
 */
public final class GauntelHelper {

    private GauntelHelper() {
    }

    /**
     * The gauntlet the entity wields: the one in its main hand, else in its off hand, else the
     * one it wears; EMPTY when there is none. A held gauntlet is returned as the hand's own stack.
     */
    public static ItemStack wielded(LivingEntity entity) {
        if (ItemInfinityGauntlet.is(entity.m_21205_())) {
            return entity.m_21205_();
        }
        // The off hand is looked at only when the main hand holds no gauntlet, so with one in each
        // hand the main-hand one wins.
        if (ItemInfinityGauntlet.is(entity.m_21206_())) {
            return entity.m_21206_();
        }
        ItemStack worn = Gauntlet.active(entity);
        // A worn stack that is null or not a gauntlet counts as none, so callers get EMPTY here
        // rather than null.
        return worn != null && ItemInfinityGauntlet.is(worn) ? worn : ItemStack.f_41583_;
    }

    /** Whether the gauntlet holds all six stones (recognized ones; copies don't count). */
    public static boolean isFull(ItemStack gauntlet) {
        // The gauntlet check comes first, so maskOf never sees another item; the mask must equal
        // ALL exactly.
        return ItemInfinityGauntlet.is(gauntlet) && InfinityStones.maskOf(gauntlet) == InfinityStones.ALL;
    }

    public static boolean hasFullGauntlet(LivingEntity entity) {
        // Only the stack wielded picks is tested, so a full gauntlet worn while a non-full one is
        // held reads as not full.
        return isFull(wielded(entity));
    }

    public static boolean hasSoulStone(LivingEntity entity) {
        // Unlike hasFullGauntlet, the stone checks do not go through wielded or its hand order.
        return InfinityStones.wields(entity, EnumInfinityStone.SOUL);
    }

    public static boolean hasPowerStone(LivingEntity entity) {
        return InfinityStones.wields(entity, EnumInfinityStone.POWER);
    }

    public static boolean hasMindStone(LivingEntity entity) {
        return InfinityStones.wields(entity, EnumInfinityStone.MIND);
    }

    public static boolean hasTimeStone(LivingEntity entity) {
        return InfinityStones.wields(entity, EnumInfinityStone.TIME);
    }

    public static boolean hasSpaceStone(LivingEntity entity) {
        return InfinityStones.wields(entity, EnumInfinityStone.SPACE);
    }

    public static boolean hasRealityStone(LivingEntity entity) {
        return InfinityStones.wields(entity, EnumInfinityStone.REALITY);
    }
}
