/*
 * Holds stone-ability suppliers in a static list and, when a stone's abilities are wanted, asks
 * each in registration order, stamps every result with the stone's group and puts it in the
 * caller's map. groupOf and stoneOfGroup turn a stone into its group string and back, so a group
 * read from an ability leads to its stone.
 */
package com.veldeno.eternity.lib.infinity.api;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Runs every registered {@link IAbilityAdder} for a stone and puts what they give into an
 * ability map, each ability grouped under its stone ("infinity:" and the stone's name, e.g.
 * infinity:mind), so the bar and the stones tab can tell which stone an ability belongs to.
 */
public final class AbilityAdderHandler {

    private static final String GROUP = "infinity:";
    /**
     * Copy-on-write, so a register call made while addAbilities is looping does not disturb the
     * loop, which sees the list as it was when it began.
     */
    private static final List<IAbilityAdder> ADDERS = new CopyOnWriteArrayList<>();

    private AbilityAdderHandler() {
    }

    public static void register(IAbilityAdder adder) {
        ADDERS.add(adder);
    }

    /** Adds every adder's abilities for the stone to the map, grouped under the stone. */
    public static void addAbilities(EnumInfinityStone stone, LivingEntity entity, Ability.AbilityMap map) {
        for (IAbilityAdder adder : ADDERS) {
            for (StoneAbility added : adder.addStoneAbilities(entity, stone)) {
                added.ability.setGroup(groupOf(stone));
                // A later adder giving the same key replaces the earlier ability, since put keeps
                // the last value.
                map.put(added.key, added.ability);
            }
        }
    }

    /** The group of the stone's abilities. */
    public static String groupOf(EnumInfinityStone stone) {
        return GROUP + stone.name().toLowerCase(Locale.ROOT);
    }

    /** The stone whose group this is, or null for any other group (or none). */
    @Nullable
    public static EnumInfinityStone stoneOfGroup(@Nullable String group) {
        // The prefix test turns other groups away before the loop; a prefixed name matching no
        // stone, e.g. infinity:foo, still ends at null.
        if (group == null || !group.startsWith(GROUP)) {
            return null;
        }
        for (EnumInfinityStone stone : EnumInfinityStone.values()) {
            if (groupOf(stone).equals(group)) {
                return stone;
            }
        }
        return null;
    }
}
