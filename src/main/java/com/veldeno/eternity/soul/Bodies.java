/*
 * Turns the entity type of a worn body into effects on a server player. inhabitable, captureLook
 * and captureStats read a live mob: the look tag later sizes the hitbox in size, and the stats are
 * read back by index in refresh. refresh writes attribute modifiers under fixed ids, so repeated
 * calls replace rather than stack, and it toggles flight permission. tick, onMelee, size and
 * traits then branch on the same type for per-tick upkeep, on-hit effects, hitbox and description
 * text.
 */
package com.veldeno.eternity.soul;

import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.entity.SynthEnergy;
import com.veldeno.eternity.entity.SynthPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Behavior of worn bodies, driven by the entity type of the captured mob. What a body
 * gives is applied as attribute modifiers and effects.
 */
public final class Bodies {

    /** Bodies that burn in sunlight. */
    private static final Set<EntityType<?>> SUN_BURNS = Set.of(
            EntityType.f_20501_, EntityType.f_20562_, EntityType.f_20530_,
            EntityType.f_20524_, EntityType.f_20481_, EntityType.f_20509_
    );

    /**
     * Index i here, in PLAYER and in IDS refers to the same stat, so the three arrays must keep
     * the same length and order; per captureStats, index 0 is max health and index 1 is armor.
     */
    private static final Attribute[] STATS = {
            Attributes.f_22276_, Attributes.f_22284_,
            Attributes.f_22285_, Attributes.f_22281_
    };
    /**
     * Used as the fallback when a mob lacks an attribute, and subtracted in refresh so that a body
     * at these values adds no modifier.
     */
    private static final double[] PLAYER = {20, 0, 0, 1}; // a player's baseline values
    /**
     * One fixed id per STATS entry: set looks a modifier up by id, so each refresh overwrites its
     * own modifier instead of adding another.
     */
    private static final UUID[] IDS = {
            UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a01"),
            UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a02"),
            UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a03"),
            UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a04")
    };
    /**
     * Separate id for the movement multiplier given only to the two types flagged horse in
     * refresh.
     */
    private static final UUID SPEED = UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a05");

    private Bodies() {
    }

    /** Whether an entity can be worn: alive, not a player, not a boss, and of the required mob type. */
    public static boolean inhabitable(@Nullable Entity entity) {
        // instanceof is false for null, so a null entity returns false; the pattern variable feeds
        // the later clauses.
        return entity instanceof LivingEntity living
                && !(entity instanceof Player)
                && living.m_6084_()
                && living.m_6336_() == MobType.f_21641_
                && !entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /** Every body but the synthezoid counts as undead. */
    public static boolean undead(@Nullable EntityType<?> type) {
        // An identity check against the registered synthezoid type; any other type yields true.
        return type != EternityEntities.SYNTHEZOID.get();
    }

    /** Resolves a stored body id to its entity type. */
    @Nullable
    public static EntityType<?> type(@Nullable ResourceLocation body) {
        // A null id short-circuits before the registry lookup.
        return body == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(body);
    }

    /**
     * The body's appearance, with state that shouldn't carry over (position, riders,
     * leash, health, effects and the like) stripped out.
     */
    public static CompoundTag captureLook(LivingEntity body) {
        CompoundTag look = new CompoundTag();
        // The whole saved state is written first; the loop below then strips the keys that must
        // not travel with the body.
        body.m_20240_(look);
        for (String key : new String[]{"Pos", "Motion", "Rotation", "UUID",
                "Passengers", "Leash", "Brain", "Attributes", "ActiveEffects",
                "HandItems", "ArmorItems", "Health", "HurtTime", "DeathTime",
                "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
                "Invulnerable", "CustomName", "CustomNameVisible",
                "ForgeData", "ForgeCaps", "Tags", "Team"}) {
            // Keys not in the list stay, including IsBaby, Age and Size, which size later reads
            // from this tag.
            look.m_128473_(key);
        }
        return look;
    }

    /** The body's own stats, falling back to the player's baselines. */
    public static double[] captureStats(LivingEntity body) {
        double[] stats = new double[STATS.length];
        for (int i = 0; i < STATS.length; i++) {
            AttributeInstance inst = body.m_21051_(STATS[i]);
            // A missing attribute falls back to PLAYER, so a mob without index 2 stores 0 there.
            stats[i] = inst == null ? PLAYER[i] : inst.m_22115_();
        }
        // Example: a body with 100 max health stores 60, one with 4 stores 6.
        stats[0] = Math.max(6, Math.min(60, stats[0])); // clamp max health
        // Armor has a ceiling but no floor: 20 becomes 12, while 0 stays 0.
        stats[1] = Math.min(12, stats[1]);              // cap armor
        return stats;
    }

    /** Applies the body's state to the player; safe to call repeatedly. */
    public static void refresh(ServerPlayer player, SoulData.Soul soul) {
        EntityType<?> type = type(soul.body);
        boolean synth = type == EternityEntities.SYNTHEZOID.get();
        // A synthezoid ignores the stats saved on the soul and uses SynthPlayer.STATS, which needs
        // at least STATS.length entries.
        double[] stats = synth ? SynthPlayer.STATS : soul.stats;
        // Each amount is an offset from the baseline: a 40-health body gives +20; a null type
        // gives 0 everywhere, which makes set remove every stat modifier.
        for (int i = 0; i < STATS.length; i++) {
            set(player, STATS[i], IDS[i], type == null ? 0 : stats[i] - PLAYER[i],
                    AttributeModifier.Operation.ADDITION);
        }
        // Those two types get +40% of base via MULTIPLY_BASE; every other type gets 0, which
        // removes the modifier.
        boolean horse = type == EntityType.f_20525_ || type == EntityType.f_20502_;
        set(player, Attributes.f_22279_, SPEED, horse ? 0.4 : 0,
                AttributeModifier.Operation.MULTIPLY_BASE);
        // Lowering max health through a modifier can leave current health above it, so it is cut
        // down to the new max.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        Abilities abilities = player.m_150110_();
        boolean wings = type == EntityType.f_20509_;
        // Permission changes only when it differs from what the body grants, and players for whom
        // m_7500_ or m_5833_ holds are left alone.
        if (wings != abilities.f_35936_ && !player.m_7500_() && !player.m_5833_()) {
            abilities.f_35936_ = wings;
            if (!wings) {
                abilities.f_35935_ = false; // stop flying once the wings are gone
            }
            // Reached only when the abilities changed, so repeated refreshes send nothing here.
            player.m_6885_();
        }
        // Called on every refresh with the synth flag, so the powers are switched off as well as
        // on.
        SynthPlayer.powers(player, synth);
        player.m_6210_(); // collision must follow the hitbox
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    /** Writes an attribute modifier only when its amount changes. */
    private static void set(ServerPlayer player, Attribute attribute, UUID id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.m_21051_(attribute);
        // An attribute the player lacks is skipped silently.
        if (inst == null) {
            return;
        }
        AttributeModifier current = inst.m_22111_(id);
        // Only the amount is compared, not the operation; an unchanged amount returns early, which
        // is what keeps refresh cheap to repeat.
        if (current != null && current.m_22218_() == amount) {
            return;
        }
        if (current != null) {
            // The old modifier goes first so the new one can reuse the same id.
            inst.m_22120_(id);
        }
        // An amount of 0 means removal only; no zero-valued modifier is left behind.
        if (amount != 0) {
            inst.m_22125_(new AttributeModifier(id, "eternity.body", amount, op));
        }
    }

    /**
     * Per-tick body upkeep. The sun check runs for every type; the synthezoid returns after its
     * air and SynthPlayer.tick, so nothing below applies to it.
     */
    public static void tick(ServerPlayer player, EntityType<?> type) {
        if (SUN_BURNS.contains(type) && sunBurns(player)) {
            burn(player);
        }
        if (!undead(type)) {
            player.m_20301_(player.m_6062_()); // never needs to breathe
            SynthPlayer.tick(player);
            return;
        }
        // This air refill runs every tick while the fluid tag matches; the steps after the modulo
        // check run once every 20 ticks.
        if (type == EntityType.f_20562_ && player.m_204029_(FluidTags.f_13131_)) {
            player.m_20301_(player.m_6062_());
        }
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        // Each 60-tick effect is reapplied every 20 ticks, so it never lapses while the body is
        // worn and runs out within 60 ticks after.
        if (type == EntityType.f_20562_ && player.m_20069_()) {
            effect(player, MobEffects.f_19593_, 60, 0);
        }
        if (type == EntityType.f_20509_) {
            effect(player, MobEffects.f_19591_, 60, 0);
        }
        if (type == EntityType.f_20525_ || type == EntityType.f_20502_) {
            effect(player, MobEffects.f_19603_, 60, 2);
        }
        // Same type flag that traits reports as fireproof; checked only on the 20-tick schedule.
        if (type.m_20672_() && player.m_6060_() && !player.m_20077_()) {
            player.m_20095_();
        }
    }

    private static void effect(ServerPlayer player, MobEffect effect,
                               int duration, int amplifier) {
        // Built with flags true, false, true; reapplying each second keeps the duration topped up.
        player.m_7292_(new MobEffectInstance(effect, duration, amplifier, true, false, true));
    }

    /** Whether daylight should set the player alight this tick. */
    private static boolean sunBurns(ServerPlayer player) {
        Level level = player.m_9236_();
        // Any of these conditions rules out burning before the random roll is made.
        if (!level.m_46461_() || player.m_7500_() || player.m_5833_()
                || player.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        float light = player.m_213856_();
        BlockPos eyes = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        // Any of these three conditions counts as wet and prevents burning.
        boolean wet = player.m_20071_() || player.f_146808_ || player.f_146809_;
        // Light must exceed 0.5, and the roll must land below (light - 0.4) * 2: light 0.9 gives a
        // threshold of 1.0, light 0.6 only 0.4, so brighter light burns more often.
        return light > 0.5F
                && player.m_217043_().m_188501_() * 30 < (light - 0.4F) * 2
                && !wet && level.m_45527_(eyes);
    }

    /** Sets the player alight, or wears down the helmet instead. */
    private static void burn(ServerPlayer player) {
        ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
        // Only a bare head is set alight (m_20254_ with 8); a helmet takes the wear instead.
        if (helmet.m_41619_()) {
            player.m_20254_(8);
        } else if (helmet.m_41763_()) {
            // Damage grows by the value of m_188503_(2); a helmet failing both checks above is
            // neither worn down nor lets the player burn.
            helmet.m_41721_(helmet.m_41773_() + player.m_217043_().m_188503_(2));
            // Once damage reaches the maximum, m_21166_ runs for the slot and the slot is set to
            // ItemStack.f_41583_.
            if (helmet.m_41773_() >= helmet.m_41776_()) {
                player.m_21166_(EquipmentSlot.HEAD);
                player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            }
        }
    }

    /** Applies the body's on-hit effects to whatever it strikes. */
    public static void onMelee(ServerPlayer player, EntityType<?> type, LivingEntity victim) {
        if (type == EternityEntities.SYNTHEZOID.get()) {
            // The synthezoid pays 250 energy per hit and applies none of the effects below.
            SynthEnergy.drain(player, 250L); // melee costs energy
            return;
        }
        // 140 ticks for this type and 200 for the next; the player is passed as the effect's
        // source, and other types apply nothing.
        if (type == EntityType.f_20458_) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 140), player);
        } else if (type == EntityType.f_20497_) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200), player);
        }
    }

    /** The hitbox of the worn body, scaled for babies and for the body's size. */
    @Nullable
    public static EntityDimensions size(EntityType<?> type, CompoundTag look) {
        EntityDimensions dims = type.m_20680_();
        // Either flag counts as a baby; a missing key reads as false or 0, so an adult tag is left
        // unscaled.
        if (look.m_128471_("IsBaby") || look.m_128451_("Age") < 0) {
            dims = dims.m_20388_(0.5F);
        }
        if (type == EntityType.f_20509_) {
            // Example: Size 2 scales by 1.4, a missing Size by 1.0; a baby of Size 2 ends at 0.5 ×
            // 1.4 = 0.7.
            dims = dims.m_20388_(1 + look.m_128451_("Size") * 0.2F);
        }
        return dims;
    }

    /** Descriptions of what the body gives and costs. */
    public static List<String> traits(EntityType<?> type) {
        List<String> out = new ArrayList<>();
        // The synthezoid gets its three fixed lines and returns, so none of the undead lines are
        // added.
        if (!undead(type)) {
            out.add("A synthetic body: vibranium, not flesh");
            out.add("You fly, and never need to breathe");
            out.add("A stone set in your brow (your head slot) lends you its powers");
            return out;
        }
        out.add("The undead leave you be");
        out.add("Healing hurts you and harming heals you; poison and regeneration don't take");
        // The lines from here mirror the checks in tick and onMelee; keep them in step when a
        // behavior changes.
        if (SUN_BURNS.contains(type)) {
            out.add("Burns in daylight (a helmet helps)");
        }
        if (type.m_20672_()) {
            out.add("Fireproof");
        }
        // This chain is exclusive, so each type adds at most one line from it.
        if (type == EntityType.f_20562_) {
            out.add("Breathes underwater, swims like a fish");
        } else if (type == EntityType.f_20458_) {
            out.add("Your blows spread hunger");
        } else if (type == EntityType.f_20497_) {
            out.add("Your blows wither, and the wither can't touch you");
        } else if (type == EntityType.f_20524_ || type == EntityType.f_20481_) {
            // The two types share a branch and differ only in the text.
            out.add(type == EntityType.f_20481_
                    ? "Your arrows strike harder and slow"
                    : "Your arrows strike half again as hard");
        } else if (type == EntityType.f_20509_) {
            out.add("You fly, and fall slowly");
        } else if (type == EntityType.f_20525_ || type == EntityType.f_20502_) {
            out.add("You run fast and leap high");
        }
        // Holds two to five lines for undead bodies, depending on the type.
        return out;
    }
}
