/*
 * Decides how hits land on Synthezoids, meaning the entity itself or anything whose soul body is
 * one. judge sorts a damage source into a verdict. Two damage-type tags, damage that is neither
 * shot nor blow, sources from this mod's non-player entities, and piercing weapons or projectiles
 * all pierce. Other vanilla hits bounce, other modded ones are blunted, and a non-player striking
 * with an empty main hand counts as claws. onAttack cancels bounces with spark feedback, while
 * onHurt scales blunted and clawed damage down; register hooks these and related handlers onto the
 * Forge bus.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.soul.Souls;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Synthezoid armour: vanilla blows and shots bounce off, modded ones and bare claws are blunted, and tagged,
 * named or own-mod weapons pierce.
 */
public final class SynthArmor {
    /**
     * The single instance put on the event bus, so its annotated methods receive events.
     */
    public static final SynthArmor INSTANCE = new SynthArmor();

    /** Items in this tag always pierce. */
    public static final TagKey<Item> PIERCES = ItemTags.create(new ResourceLocation("eternity", "pierces_synthezoids"));

    /**
     * Share of damage that gets through: 10 damage becomes 3 when blunted and 2 from claws.
     */
    private static final float MODDED_SHARE = 0.30F;
    private static final float CLAWS_SHARE = 0.20F;

    /** Item or projectile ids containing any of these words pierce. */
    private static final String[] URU = {"uru", "mjolnir", "stormbreaker", "jarnbjorn", "vibranium", "gauntlet", "infinity"};

    private SynthArmor() {}

    /**
     * Also registers the density, name-format, link tick and linked-synth handlers, so one call at
     * setup wires everything.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(INSTANCE);
        MinecraftForge.EVENT_BUS.register(SynthDensity.INSTANCE);
        MinecraftForge.EVENT_BUS.addListener(SynthPlayer::onNameFormat);
        MinecraftForge.EVENT_BUS.addListener(SynthLink::onPlayerTick);
        LinkedSynths.register();
    }

    /**
     * judge returns on the first rule that matches, so the order of checks sets precedence, not
     * this list.
     */
    private enum Verdict {PIERCES, BLUNTED, CLAWS, BOUNCES}

    /** True for a Synthezoid, and for anything whose soul body is a Synthezoid. */
    public static boolean vibranium(LivingEntity entity) {
        // An entity-type check comes first; otherwise the soul body decides, and no body means no
        // armour.
        if (entity instanceof EntitySynthezoid) return true;
        Souls.Body body = Souls.body(entity);
        return body != null && body.type() == EternityEntities.SYNTHEZOID.get();
    }

    private static Verdict judge(DamageSource source) {
        // Either tag pierces at once, before any shot or blow test.
        if (source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268415_)) return Verdict.PIERCES;
        boolean shot = source.m_269533_(DamageTypeTags.f_268524_);
        boolean blow = source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_)
                || source.m_276093_(DamageTypes.f_268656_);
        // Armour only acts on shots and on the four blow types; every other kind of damage passes
        // untouched.
        if (!shot && !blow) return Verdict.PIERCES;

        Entity by = source.m_7639_();
        Entity direct = source.m_7640_();
        // Hits caused or delivered by this mod's non-player entities always pierce.
        if (ours(by) || ours(direct)) return Verdict.PIERCES;

        if (shot) {
            // A projectile pierces if its entity id matches the word list or it is a thrown item
            // that would pierce as a weapon.
            if (direct != null) {
                if (uru(ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_()))) return Verdict.PIERCES;
                if (direct instanceof ThrowableItemProjectile thrown && pierces(thrown.m_7846_())) return Verdict.PIERCES;
            }
            ResourceLocation kind = direct == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            // A projectile id outside the minecraft namespace is blunted; a vanilla projectile, or
            // no direct entity at all, bounces.
            return kind != null && !"minecraft".equals(kind.m_135827_()) ? Verdict.BLUNTED : Verdict.BOUNCES;
        }

        // A melee weapon is the attacker's main-hand stack; a missing or non-living attacker
        // counts as empty-handed.
        ItemStack weapon = by instanceof LivingEntity living ? living.m_21205_() : ItemStack.f_41583_;
        if (pierces(weapon)) return Verdict.PIERCES;
        // An empty-handed player bounces, while any other empty-handed source, null included,
        // counts as claws.
        if (weapon.m_41619_()) return by instanceof Player ? Verdict.BOUNCES : Verdict.CLAWS;
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
        // A modded weapon is blunted; a vanilla one, or one with no registry key, bounces.
        return item != null && !"minecraft".equals(item.m_135827_()) ? Verdict.BLUNTED : Verdict.BOUNCES;
    }

    /** True for non-player entities registered by this mod. */
    static boolean ours(@javax.annotation.Nullable Entity entity) {
        // Players never count as this mod's own, so they cannot bypass the armour this way.
        if (entity == null || entity instanceof Player) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && "eternity".equals(key.m_135827_());
    }

    private static boolean pierces(ItemStack weapon) {
        if (weapon.m_41619_()) return false;
        // The tag is checked first, then this mod's namespace, then the word list.
        if (weapon.m_204117_(PIERCES)) return true;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
        return key != null && ("eternity".equals(key.m_135827_()) || uru(key));
    }

    private static boolean uru(@javax.annotation.Nullable ResourceLocation key) {
        if (key == null) return false;
        // This is a case-insensitive substring test on the id path only, so a path such as
        // "guru_staff" matches through "uru".
        String path = key.m_135815_().toLowerCase(Locale.ROOT);
        for (String word : URU) if (path.contains(word)) return true;
        return false;
    }

    /** Players in a Synthezoid body cannot eat. */
    @SubscribeEvent
    public void onEat(LivingEntityUseItemEvent.Start event) {
        // Only players are stopped, and only from edible items; other item use goes ahead.
        if (event.getEntity() instanceof Player && vibranium(event.getEntity()) && event.getItem().m_41614_()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs on the server only and ignores victims without the armour.
        if (victim.m_9236_().f_46443_ || !vibranium(victim)) return;
        // A bounce is cancelled at the attack stage, so no damage is dealt, and sparks play once
        // for it.
        if (judge(event.getSource()) == Verdict.BOUNCES) {
            event.setCanceled(true);
            ring(victim, event.getSource());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || !vibranium(victim)) return;
        // The same source is judged again here; piercing hits keep their full amount.
        Verdict verdict = judge(event.getSource());
        if (verdict == Verdict.BLUNTED || verdict == Verdict.CLAWS) {
            event.setAmount(event.getAmount() * (verdict == Verdict.BLUNTED ? MODDED_SHARE : CLAWS_SHARE));
            // Feedback plays only on every third victim tick, which thins sparks under rapid hits.
            if (victim.f_19797_ % 3 == 0) ring(victim, event.getSource());
        }
    }

    /** Sparks and sound on the struck side; a close melee striker is knocked back and its weapon worn. */
    static void ring(LivingEntity victim, DamageSource source) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        Entity by = source.m_7639_();
        Entity direct = source.m_7640_();
        // The direct entity, such as a projectile, is preferred over its owner for placing the
        // sparks.
        Entity from = direct != null ? direct : by;
        Vec3 c = victim.m_20191_().m_82399_();
        // Sparks sit 0.6 of the victim's width from its box centre, toward the source at 60% of
        // its height; a width of 0.6 puts them 0.36 out, and with no source they sit at the
        // centre.
        Vec3 at = from == null ? c
                : c.m_82549_(from.m_20182_().m_82520_(0, from.m_20206_() * 0.6, 0)
                        .m_82546_(c).m_82541_().m_82490_(victim.m_20205_() * 0.6));
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 12, 0.08, 0.08, 0.08, 0.35);
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.05, 0.05, 0.05, 0.4);
        // Pitch is 1.3 to 1.7; the two sounds play 0.3 above and 0.5 below it.
        float pitch = 1.3F + victim.m_217043_().m_188501_() * 0.4F;
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11668_, SoundSource.HOSTILE, 0.35F, pitch + 0.3F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12346_, SoundSource.HOSTILE, 0.9F, pitch - 0.5F);
        /* Direct melee hits from within six blocks. */
        if (by instanceof LivingEntity striker && direct == by
                && striker.m_20280_(victim) < 6.0 * 6.0) {
            // Knockback of 0.45 pushes the striker back along the line from victim to striker.
            striker.m_147240_(0.45, victim.m_20185_() - striker.m_20185_(),
                    victim.m_20189_() - striker.m_20189_());
            ItemStack weapon = striker.m_21205_();
            // Only damageable weapons lose 2 durability; if one breaks, the main-hand break is
            // shown.
            if (weapon.m_41763_()) weapon.m_41622_(2, striker, who -> who.m_21166_(EquipmentSlot.MAINHAND));
        }
    }
}
