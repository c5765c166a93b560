/*
 * Maps Palladium power ids to GauntletStones' StoneDefinition entries and answers questions about
 * an entity's stones. stoneOf builds a lookup once, from each stone's own power and its container
 * power; lends, isStonePower and report all go through it. definition matches an EnumInfinityStone
 * to a stone by item identity. where gathers readable places for a stone from the wielded
 * gauntlet, both hands, worn head stones and Destroyer armour, and report produces text lines on
 * unlocked and locked abilities.
 */
package com.veldeno.eternity.stones;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.pugmeowla.infinity.gauntlet.Gauntlet;
import net.pugmeowla.infinity.gauntlet.stone.ContainerStones;
import net.pugmeowla.infinity.gauntlet.stone.GauntletStones;
import net.pugmeowla.infinity.gauntlet.stone.HeadStones;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

/**
 * Bridges Eternity to infinity_gauntlet's power model: maps Palladium powers
 * to the stones that grant them.
 */
public final class StonePowers
{
    private static final ResourceLocation GAUNTLET = new ResourceLocation("infinity", "infinity_gauntlet");

    /** Built lazily on the first lookup. */
    @Nullable
    private static Map<ResourceLocation, StoneDefinition> byPower;

    private StonePowers()
    {
    }

    /** Whether the config unlocks every stone ability. */
    public static boolean unlockAll()
    {
        return EternityConfig.stones.unlockAll;
    }

    /**
     * Resolves a power to its stone, whether the stone grants it directly or
     * through a container.
     */
    @Nullable
    public static StoneDefinition stoneOf(ResourceLocation power)
    {
        // The map is built on the first call and never rebuilt, so stones added to
        // GauntletStones.all() after that call are not found.
        Map<ResourceLocation, StoneDefinition> map = byPower;
        if (map == null)
        {
            map = new HashMap<>();
            for (StoneDefinition stone : GauntletStones.all())
            {
                // A stone without its own power is still reachable through its container power.
                if (stone.power != null)
                    map.putIfAbsent(stone.power, stone);
                map.putIfAbsent(ContainerStones.power(stone), stone);
            }
            byPower = map;
        }
        return map.get(power);
    }

    public static boolean isStonePower(ResourceLocation power)
    {
        // The gauntlet's own power is not in the lookup map, so it is checked separately.
        return isGauntletPower(power) || stoneOf(power) != null;
    }

    public static boolean isGauntletPower(ResourceLocation power)
    {
        return GAUNTLET.equals(power);
    }

    public static int order(StoneDefinition stone)
    {
        return stone.tooltipOrder;
    }

    @Nullable
    public static EnumInfinityStone type(StoneDefinition stone)
    {
        // May return null, as the annotation states.
        return ItemInfinityStone.getType(stone.item);
    }

    /**
     * Whether one of the entity's powers comes from the stone, read from the
     * power handler.
     */
    public static boolean lends(LivingEntity entity, EnumInfinityStone type)
    {
        // Matching is by instance: a holder counts only when stoneOf resolves its power to the
        // very StoneDefinition that definition returned; an entity with no power handler gives
        // false.
        StoneDefinition stone = definition(type);
        if (stone == null)
            return false;

        return PowerManager.getPowerHandler(entity).map(handler ->
        {
            for (IPowerHolder holder : handler.getPowerHolders().values())
            {
                if (stoneOf(holder.getPower().getId()) == stone)
                    return true;
            }
            return false;
        }).orElse(false);
    }

    @Nullable
    public static StoneDefinition definition(EnumInfinityStone type)
    {
        // Linear scan; the first stone whose item is the same instance as the type's item wins,
        // and null means no stone uses that item.
        for (StoneDefinition stone : GauntletStones.all())
        {
            if (stone.item == type.getItem())
                return stone;
        }
        return null;
    }

    /** Lists the places where the entity keeps the stone. */
    public static List<Component> where(LivingEntity entity, StoneDefinition stone)
    {
        List<Component> places = new ArrayList<>();
        ItemStack gauntlet = GauntelHelper.wielded(entity);

        // The gauntlet counts only when one is wielded and its stone list contains the stone's
        // item, which is matched by a string key.
        if (!gauntlet.m_41619_() && Gauntlet.contains(Gauntlet.stones(gauntlet),
            BuiltInRegistries.f_257033_.m_7981_(stone.item).toString()))
        {
            places.add(Component.m_237115_("gui.eternity.stones.gauntlet"));
        }

        // Both hands are checked; a hand stack that is the same instance as the gauntlet is
        // skipped, so the gauntlet is not also listed as held.
        for (ItemStack held : new ItemStack[]{entity.m_21205_(), entity.m_21206_()})
        {
            if (held.m_41619_() || held == gauntlet)
                continue;
            // A loose stone in hand gives the "held" line, while a container holding the stone
            // gives the "in" line, which is also passed a value taken from the container item.
            if (GauntletStones.get(held) == stone)
            {
                places.add(Component.m_237115_("gui.eternity.stones.held"));
            }
            else if (ContainerStones.get(held) == stone)
            {
                places.add(Component.m_237110_("gui.eternity.stones.in", held.m_41786_()));
            }
        }

        // Curios is checked first, so HeadStones is only consulted when that mod is loaded.
        if (ModList.get().isLoaded("curios") && HeadStones.worn(entity).contains(stone))
            places.add(Component.m_237115_("gui.eternity.stones.head"));

        EntityDestroyerArmor armor = EntityDestroyerArmor.carrier(entity);
        if (armor != null)
        {
            // Armour slots 0 through 5 are scanned, but break limits the result to one armour line
            // even when several slots hold the stone.
            for (int i = 0; i < 6; i++)
            {
                if (armor.holdsStone(i) && GauntletStones.get(armor.stone(i)) == stone)
                {
                    places.add(Component.m_237115_("gui.eternity.stones.armor"));
                    break;
                }
            }
        }
        // Empty when the stone is found nowhere; the same stone in both hands gives two lines.
        return places;
    }

    /**
     * Describes the entity's stone powers: how many abilities are unlocked
     * and, for up to five locked ones, which unlocking conditions fail.
     */
    public static List<String> report(LivingEntity entity)
    {
        List<String> lines = new ArrayList<>();
        lines.add("unlockAll: " + unlockAll());

        // Without a power handler, the report holds only the unlockAll line.
        PowerManager.getPowerHandler(entity).ifPresent(handler ->
        {
            for (IPowerHolder holder : handler.getPowerHolders().values())
            {
                ResourceLocation id = holder.getPower().getId();
                if (!isStonePower(id))
                    continue;

                int unlocked = 0;
                List<String> locked = new ArrayList<>();
                for (AbilityInstance instance : holder.getAbilities().values())
                {
                    if (instance.isUnlocked())
                    {
                        unlocked++;
                        continue;
                    }
                    // Each locked ability gets its own context so that its unlocking conditions
                    // can be evaluated for this entity.
                    DataContext context = DataContext.forAbility(entity, instance);
                    List<String> failing = new ArrayList<>();
                    for (Condition condition : instance.getConfiguration().getUnlockingConditions())
                    {
                        if (!condition.active(context))
                            failing.add(condition.getClass().getSimpleName());
                    }
                    // Each locked entry is the ability's configuration id followed by the simple
                    // class names of its failing conditions, in list form such as [A, B].
                    locked.add(instance.getConfiguration().getId() + " " + failing);
                }

                // For example, a stone power with 7 abilities, 3 of them unlocked, gives "<power
                // id>: 3/7 unlocked".
                lines.add(id + ": " + unlocked + "/" + holder.getAbilities().size() + " unlocked");
                // Only the first five locked abilities are listed, in the map's iteration order;
                // any others show up only in the count above.
                for (int i = 0; i < Math.min(5, locked.size()); i++)
                    lines.add("  " + locked.get(i));
            }
        });
        return lines;
    }
}
