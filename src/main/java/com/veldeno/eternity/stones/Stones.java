package com.veldeno.eternity.stones;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.infinity.snap.SnapHooks;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.stones.mind.MindControlManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

/**
 * The gates around the Infinity Stones.
 *
 * Everything here decides whether a stone grants more than infinity_gauntlet's
 * own behaviour. With Beyonder (herosmp) installed Eternity leaves the extra
 * powers to it.
 */
public final class Stones
{
    /**
     * Null until the first call, then fixed for the session.
     */
    private static Boolean active;

    private Stones()
    {
    }

    /** Whether Eternity adds to infinity_gauntlet's stone powers. */
    public static boolean active()
    {
        if (active == null)
            active = !ModList.get().isLoaded("herosmp");
        return active;
    }

    public static void register()
    {
        // Registered even when the additions are inactive.
        GauntletCharged.register();

        if (!active())
        {
            Eternity.LOG.info("Beyonder is installed; leaving the Infinity Stones' extra powers to it.");
            return;
        }

        MinecraftForge.EVENT_BUS.register(new InfinityPatches());
        MinecraftForge.EVENT_BUS.register(new MindControlManager());
        MinecraftForge.EVENT_BUS.register(SnapPowers.INSTANCE);
        // The snap handler is installed only when the additions are active.
        SnapHooks.setHandler(SnapPowers.HANDLER);
    }

    /**
     * Whether the entity has the stone, through the gauntlet helpers or in
     * its Destroyer armour.
     */
    public static boolean wields(LivingEntity entity, EnumInfinityStone stone)
    {
        boolean held = switch (stone)
        {
            case SOUL -> GauntelHelper.hasSoulStone(entity);
            case POWER -> GauntelHelper.hasPowerStone(entity);
            case MIND -> GauntelHelper.hasMindStone(entity);
            case TIME -> GauntelHelper.hasTimeStone(entity);
            case SPACE -> GauntelHelper.hasSpaceStone(entity);
            // Any value not listed above is checked as the Reality Stone.
            default -> GauntelHelper.hasRealityStone(entity);
        };
        if (held)
            return true;

        EntityDestroyerArmor armor = EntityDestroyerArmor.carrier(entity);
        // The stone's ordinal is used as the armour slot, so the enum order must match the slot
        // order.
        return armor != null && armor.holdsStone(stone.ordinal());
    }
}
