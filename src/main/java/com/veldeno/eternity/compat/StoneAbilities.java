package com.veldeno.eternity.compat;

import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.heroes.abilities.AbilityForceField;
import com.veldeno.eternity.lib.infinity.abilities.AbilitySnap;
import com.veldeno.eternity.lib.infinity.snap.SnapHelper;
import com.veldeno.eternity.lib.lucraft.infinity.ModuleInfinity;
import com.veldeno.eternity.lib.lucraft.infinity.StoneHolderPowerProvider;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityAttributeModifier;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityDamageResistance;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityFlight;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHealing;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHealth;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityInvisibility;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityPunch;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityStrength;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.stones.SnapPowers;
import com.veldeno.eternity.stones.Stones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Bridges the destroyer armor to Lucraft's abilities: the suit's socketed stones are
 * reported as a stone source, and the suit grants the snap and its regulators' abilities.
 */
public final class StoneAbilities {

    /**
     * Null until register() runs; set from the context that register() adds by name.
     */
    public static Ability.EnumAbilityContext CONTEXT;

    private StoneAbilities() {
    }

    public static void registerAbilities() {
        Ability.ABILITY_REGISTRY.register(new AbilityEntry(Snap.class, new ResourceLocation("eternity", "destroyer_snap")));
    }

    public static void register() {
        StoneHolderPowerProvider.addSource(StoneAbilities::socketed);

        // The context name must be added before it is looked up by name on the next line.
        Ability.addAbilityContext("ETERNITY_DESTROYER");
        CONTEXT = Ability.EnumAbilityContext.valueOf("ETERNITY_DESTROYER");
        Ability.registerSupplier(CONTEXT, StoneAbilities::provider, AbilityContainer::new);
    }

    /**
     * The stones socketed in the suit worn by a player, or an empty list otherwise.
     */
    private static List<ItemStack> socketed(LivingEntity entity) {
        EntityDestroyerArmor suit = EntityDestroyerArmor.carrier(entity);

        // Non-players get no stones even when they carry a suit.
        if (suit == null || !(entity instanceof Player)) {
            return List.of();
        }

        List<ItemStack> out = new ArrayList<>();

        // Slots 0 to 5; only occupied slots are listed, so the list can be shorter than six and
        // its positions need not match slot numbers.
        for (int i = 0; i < 6; i++) {
            if (suit.holdsStone(i)) {
                out.add(suit.stone(i));
            }
        }

        return out;
    }

    /**
     * Only the snap (with the full set of stones) and the regulators' abilities come from the suit.
     */
    @Nullable
    private static IAbilityProvider provider(LivingEntity entity) {
        EntityDestroyerArmor suit = EntityDestroyerArmor.carrier(entity);

        if (suit == null || !(entity instanceof Player)) {
            return null;
        }

        // Six set bits in the stone mask mean a full set; for example, bits 0 to 5 set (63) counts
        // 6.
        boolean all = Integer.bitCount(suit.stones()) >= 6;
        String kinds = suit.regulatorKinds();

        // Nothing to grant, so no provider is supplied.
        if (!all && kinds.isEmpty()) {
            return null;
        }

        //one shared provider per configuration, keyed by the full set flag and the regulator kinds
        return SETS.computeIfAbsent((all ? "all" : "") + '|' + kinds, Gifts::new);
    }

    /**
     * One entry per distinct key, never removed. Instances are shared between players, so Gifts
     * keeps no per-player state.
     */
    private static final Map<String, Gifts> SETS = new HashMap<>();

    /** The fixed gifts of one suit configuration. */
    private static final class Gifts implements IAbilityProvider {

        private final boolean all;
        private final List<String> kinds = new ArrayList<>();

        Gifts(String key) {
            // The bracket form matches a literal bar; the -1 limit keeps trailing empty parts, so
            // "all|" gives ["all", ""].
            String[] parts = key.split("[|]", -1);
            this.all = parts[0].equals("all");
            // Empty entries are dropped, so an empty kinds string adds no kinds.
            for (String kind : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                if (!kind.isEmpty()) kinds.add(kind);
            }
        }

        @Override
        public Ability.AbilityMap addDefaultAbilities(LivingEntity entity, Ability.AbilityMap abilities, Ability.EnumAbilityContext context) {
            // The snap is granted only with the full set; regulator abilities are granted either
            // way.
            if (this.all) {
                abilities.put("snap", new Snap(entity));
            }
            ItemAstralRegulator.grant(entity, abilities, this.kinds);
            return abilities;
        }
    }

    /**
     * Snapping with the suit's full set: a fresh gauntlet is filled with copies of the
     * suit's stones, held for the snap, and the suit's stones are spent when the
     * gauntlet comes back empty.
     */
    public static class Snap extends AbilitySnap {

        public Snap(LivingEntity entity) {
            super(entity);
        }

        @Override
        public boolean action() {
            EntityDestroyerArmor suit = EntityDestroyerArmor.carrier(entity);

            if (suit == null || entity.m_9236_().f_46443_ || Integer.bitCount(suit.stones()) < 6) {
                //not worn, on the client, or not full: the regular snap
                return super.action();
            }

            ItemStack gauntlet = ModuleInfinity.INFINITY_GAUNTLET.stack();
            gauntlet.m_41751_(new CompoundTag());

            InventoryInfinityGauntlet inv = new InventoryInfinityGauntlet(gauntlet);
            for (int i = 0; i < inv.getSizeInventory(); i++) {
                // Gauntlet slot i takes a copy of the suit stone at SLOTS[i].ordinal(), so slot
                // order follows SLOTS. The suit keeps its own stones until spendStones.
                inv.setInventorySlotContents(i, suit.stone(InventoryInfinityGauntlet.SLOTS[i].ordinal()).m_41777_());
            }
            inv.markDirty();

            //the gauntlet rides in the main hand for the whole snap
            ItemStack held = entity.m_21205_();
            entity.m_21008_(InteractionHand.MAIN_HAND, gauntlet);

            boolean cast;
            // The finally block restores the hand and settles the stones even if the snap throws.
            try {
                cast = Stones.active()
                        ? SnapPowers.snap(entity)
                        : SnapHelper.snap(entity);
            } finally {
                //put back what was held; an emptied gauntlet means the stones were spent
                ItemStack after = entity.m_21205_();
                entity.m_21008_(InteractionHand.MAIN_HAND, held);

                boolean spent = !after.m_41782_() || new InventoryInfinityGauntlet(after).isEmpty();
                if (spent) suit.spendStones();
            }
            // The result is the snap's own; spending the stones does not depend on it.
            return cast;
        }
    }

    /** Whether any unlocked flight ability is enabled. */
    public static boolean flying(@Nullable LivingEntity entity) {
        if (entity == null) return false;

        for (AbilityFlight flight : Ability.getAbilitiesFromClass(Ability.getAbilities(entity), AbilityFlight.class)) {
            if (flight.isUnlocked() && flight.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** The first unlocked and enabled forcefield, if any. */
    @Nullable
    public static AbilityForceField shield(@Nullable LivingEntity entity) {
        if (entity == null) return null;

        for (AbilityForceField shield : Ability.getAbilitiesFromClass(Ability.getAbilities(entity), AbilityForceField.class)) {
            if (shield.isUnlocked() && shield.isEnabled()) {
                return shield;
            }
        }
        return null;
    }

    /** Whether any unlocked invisibility ability is enabled. */
    public static boolean unseen(@Nullable LivingEntity entity) {
        if (entity == null) return false;

        for (AbilityInvisibility invisibility : Ability.getAbilitiesFromClass(Ability.getAbilities(entity), AbilityInvisibility.class)) {
            if (invisibility.isUnlocked() && invisibility.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** Strength and punch combined, capped. */
    public static float strength(@Nullable LivingEntity entity) {
        // For example, strength 1500 plus punch 1000 gives 2500, returned as 2048.
        return Math.min(2048f, amount(entity, AbilityStrength.class) + amount(entity, AbilityPunch.class));
    }

    /** Damage resistance, capped. */
    public static float resistance(@Nullable LivingEntity entity) {
        return Math.min(30f, amount(entity, AbilityDamageResistance.class));
    }

    /** Whether any unlocked health ability adds a positive amount. */
    public static boolean immortal(@Nullable LivingEntity entity) {
        // Negative amounts count as zero in amount(), so only a positive total counts.
        return amount(entity, AbilityHealth.class) > 0f;
    }

    /** The first unlocked healing ability, if any. */
    @Nullable
    public static AbilityHealing healing(@Nullable LivingEntity entity) {
        if (entity == null) return null;

        for (AbilityHealing healing : Ability.getAbilitiesFromClass(Ability.getAbilities(entity), AbilityHealing.class)) {
            // Unlike the other lookups, this one needs the ability unlocked but not enabled.
            if (healing.isUnlocked()) return healing;
        }
        return null;
    }

    /** Sum the non-negative amounts of every unlocked ability of one kind. */
    private static float amount(@Nullable LivingEntity entity, Class<? extends AbilityAttributeModifier> type) {
        if (entity == null) return 0f;

        float sum = 0f;

        for (AbilityAttributeModifier ability : Ability.getAbilitiesFromClass(Ability.getAbilities(entity), type)) {
            if (ability.isUnlocked()) {
                // Negative amounts count as zero; for example, 5 and -3 sum to 5.
                sum += Math.max(0f, ability.getAmount());
            }
        }
        return sum;
    }
}
