package com.veldeno.eternity.entity;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The passive gifts the six Infinity Stones lend the Destroyer while set in its chest.
 * Stone Conduits makes each of them stronger.
 */
public final class ArmorPowers {

    /**
     * stoneOf returns the stone's EnumInfinityStone ordinal as its index. These constants and the
     * order of NAMES, PASSIVE, COLORS and RGB only match it while that enum lists the stones in
     * this order.
     */
    public static final int SPACE = 0;   // reach: its fists reach further
    public static final int SOUL = 1;    // mend: every kill repairs it a little
    public static final int REALITY = 2; // its blows ignore armour
    public static final int TIME = 3;    // cooling: its furnace sheds heat faster
    public static final int POWER = 4;   // its blows land harder
    public static final int MIND = 5;    // hostile mobs near it are weakened

    /** The number of stones. */
    public static final int COUNT = 6;

    public static final int FX_RAY = 0;

    private static final String[] NAMES = {
            "Space Stone", "Soul Stone", "Reality Stone",
            "Time Stone", "Power Stone", "Mind Stone"
    };

    private static final String[] PASSIVE = {
            "Its fists reach further.",
            "Every life it takes mends it a little.",
            "Its blows ignore armour.",
            "Its furnace cools faster.",
            "Everything it strikes lands half again as hard.",
            "Hostile creatures near it lose their strength."
    };

    private static final ChatFormatting[] COLORS = {
            ChatFormatting.BLUE,
            ChatFormatting.GOLD,
            ChatFormatting.RED,
            ChatFormatting.GREEN,
            ChatFormatting.DARK_PURPLE,
            ChatFormatting.YELLOW
    };

    /** Each stone's colour, packed RGB. */
    public static final int[] RGB = {
            0x3F7BFF, 0xFF8A1E, 0xFF2A2A,
            0x2EE86A, 0xB040FF, 0xFFE03A
    };

    private ArmorPowers() {}

    /**
     * name, passive and color index their arrays directly, so any index outside 0 to 5 throws.
     * That includes the -1 stoneOf gives for a stack with no stone.
     */
    public static String name(int stone) {
        return NAMES[stone];
    }

    public static String passive(int stone) {
        return PASSIVE[stone];
    }

    public static ChatFormatting color(int stone) {
        return COLORS[stone];
    }

    /** The stone held by a stack, as its index, or {@code -1} if it holds none. */
    public static int stoneOf(ItemStack stack) {
        // Gives -1 for an empty stack, for a stack that is not a stone, and for a stone whose type
        // is null.
        if (stack.m_41619_() || !ItemInfinityStone.is(stack)) return -1;
        EnumInfinityStone type = ItemInfinityStone.getType(stack);
        return type == null ? -1 : type.ordinal();
    }

    /** Reach: how much further the fists reach. */
    static double reach(EntityDestroyerArmor armor) {
        // Gives 0 without the Space Stone, 1.5 with it, or 3.0 with it and Stone Conduits.
        return armor.holdsStone(SPACE) ? armor.has(ArmorUpgrade.CONDUITS) ? 3.0 : 1.5 : 0.0;
    }

    /** Cooling: how much faster the furnace sheds its heat. */
    static float cooling(EntityDestroyerArmor armor) {
        // A factor on the cooling rate: 1.0 leaves it unchanged, the Time Stone makes it 1.5, and
        // Stone Conduits make it 2.0.
        if (!armor.holdsStone(TIME)) return 1.0F;
        return armor.has(ArmorUpgrade.CONDUITS) ? 2.0F : 1.5F;
    }

    static float harvest(EntityDestroyerArmor armor) {
        // Checks no stone itself: gives 0.05, or 0.10 with Stone Conduits.
        return armor.has(ArmorUpgrade.CONDUITS) ? 0.10F : 0.05F;
    }

    /**
     * Mind: once a second, hostile mobs within reach, other than the armour and its pilot,
     * are given a short Weakness.
     */
    static void tick(EntityDestroyerArmor armor, @Nullable Player pilot) {
        // Only runs on ticks divisible by 20. The 40-tick Weakness outlasts the gap to the next
        // pulse, so it does not lapse on a mob that stays in range.
        if (!armor.holdsStone(MIND) || armor.f_19797_ % 20 != 0) return;

        boolean conduits = armor.has(ArmorUpgrade.CONDUITS);
        double reach = conduits ? 16.0 : 10.0;

        // The box search is a cube. The squared-distance test trims it to a sphere of radius 10,
        // or 16 with Conduits. The pilot may be null.
        List<LivingEntity> near = armor.m_9236_().m_6443_(LivingEntity.class,
                armor.m_20191_().m_82400_(reach),
                e -> e != armor && e != pilot && e instanceof Enemy && e.m_6084_() && e.m_20280_(armor) <= reach * reach);

        for (LivingEntity mob : near) {
            // Amplifier 1 without Conduits and 2 with them, lasting 40 ticks.
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, conduits ? 2 : 1, false, true));
        }
    }
}
