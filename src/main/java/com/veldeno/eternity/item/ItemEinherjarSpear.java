/*
 * Implements a charged spear: holding use starts a bow-style draw, and letting go after at least
 * READY ticks fires a thrust. The thrust's reach, damage, push, knockback and sound pitch all
 * scale with a power value from 0 to 1. On release both sides apply the push, sound and cooldown,
 * while only the server finds targets in a narrow line ahead of the eyes, damages them, sends a
 * hit effect to the dimension and draws a particle trail. Ordinary melee gets main-hand attribute
 * modifiers, and hits and block breaks wear durability.
 */
package com.veldeno.eternity.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Einherjar's spear: held back with use and released, it lunges forward with longer
 * reach and a heavy thrust. Reach and power grow with how long it was drawn.
 */
public class ItemEinherjarSpear extends Item {

    /** Base lunge reach in blocks; the charge adds a little more. */
    public static final double REACH = 5.0;
    /** Ticks of use before the thrust fires — the minimum charge. */
    private static final int READY = 6;
    /** Ticks of use for the full draw — past this reach and power stop growing. */
    private static final int FULL = 18;
    /**
     * Base thrust damage, before the enchantment bonus and the charge multiplier are applied.
     */
    private static final float DAMAGE = 9.0F;

    public ItemEinherjarSpear() {
        // 1200 durability. A melee hit costs 1, while breaking a block with hardness or landing a
        // thrust costs 2.
        super(new Item.Properties().m_41503_(1200));
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.RARE;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> modifiers =
                LinkedHashMultimap.create(super.getAttributeModifiers(slot, stack));
        // The modifiers apply only in the main hand, using the UUIDs inherited from Item, so an
        // off-hand spear adds nothing.
        if (slot == EquipmentSlot.MAINHAND) {
            // Heavy but slow melee strikes.
            modifiers.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 8.0,
                    AttributeModifier.Operation.ADDITION));
            modifiers.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", -2.9,
                    AttributeModifier.Operation.ADDITION));
        }
        return modifiers;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Wears 1 durability per melee hit; the callback runs when the stack breaks.
        stack.m_41622_(1, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        return true;
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level world, BlockState state, BlockPos pos, LivingEntity entity) {
        // Blocks with zero hardness break for free; anything else costs 2 durability.
        if (state.m_60800_(world, pos) != 0.0F) stack.m_41622_(2, entity, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        return true;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Weapon-category enchantments are allowed on top of whatever the superclass already
        // permits.
        return enchantment.f_44672_ == EnchantmentCategory.WEAPON || super.canApplyAtEnchantingTable(stack, enchantment);
    }

    @Override
    public int m_6473_() {
        return 14;
    }

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        return repair.m_41720_() == Items.f_42417_ || super.m_6832_(toRepair, repair);
    }

    // --- The charged thrust --------------------------------------------------------------

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The use time is far longer than any draw, so release ends it, and 72000 minus timeLeft
        // gives the ticks drawn.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Off-hand use passes without starting a draw, so only the main hand can charge.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity user, int timeLeft) {
        // Example: released with 71988 ticks left gives drawn = 12.
        int drawn = m_8105_(stack) - timeLeft;
        // A release before READY (6 ticks) does nothing, not even the cooldown, and non-player
        // users are ignored.
        if (drawn < READY || !(user instanceof Player player)) return;
        // Power ramps from 0 at the minimum charge to 1 at the full draw, and stays there.
        float power = Math.min(1.0F, (drawn - READY) / (float) (FULL - READY));

        // Forward momentum scales with the charge, but only when standing on the ground.
        Vec3 look = player.m_20154_();
        // Keeps only the horizontal part of the look vector and normalizes it, so looking down or
        // up does not shorten the push.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // The push runs from 0.5 at minimum charge to 1.1 at full draw; drawn = 12 gives power 0.5
        // and push 0.8.
        double push = 0.5 + 0.6 * power;
        if (player.m_20096_()) player.m_20256_(player.m_20184_().m_82520_(flat.f_82479_ * push, 0,
                flat.f_82481_ * push));

        // The pitch falls from 1.3 to 1.0 as power rises.
        world.m_6263_(null, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.3F - 0.3F * power);
        // The 16-tick cooldown is set before the client return, so both sides apply it.
        player.m_36335_().m_41524_(this, 16);

        // From here on the code runs only on the server: hit detection, damage, effect messages
        // and particles.
        if (world.f_46443_) return;

        Vec3 from = player.m_20299_(1.0F);
        // Reach spans 5 to 6.5 blocks; power 0.5 gives 5.75.
        double reach = REACH + 1.5 * power;
        // Damage is 9 plus the enchantment bonus, times 1 to 1.8. With no enchantments and power
        // 0.5 that is 9 * 1.4 = 12.6.
        float damage = (DAMAGE + EnchantmentHelper.m_44833_(stack, MobType.f_21640_)) * (1.0F + 0.8F * power);
        boolean struck = false;
        // The player's box grown by reach is only a broad search; the checks below narrow it to a
        // line.
        for (LivingEntity victim : world.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(reach))) {
            if (victim == player || victim.m_20367_(player) || !victim.m_6084_()) continue;
            // Aims at the middle of the target's height rather than its feet.
            Vec3 body = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_());
            Vec3 to = body.m_82546_(from);
            // look has unit length, so this dot product is the distance along the thrust line.
            double along = to.m_82526_(look);
            // Rejects targets behind the eyes or past reach plus half their width.
            if (along < 0 || along > reach + victim.m_20205_() * 0.5) continue;
            // Sideways distance from the line must not exceed 0.6 plus half the width: 0.9 blocks
            // for a target 0.6 wide.
            if (to.m_82546_(look.m_82490_(along)).m_82553_() > 0.6 + victim.m_20205_() * 0.5) continue;
            if (!player.m_142582_(victim)) continue;
            // Clearing the hurt cooldown lets the thrust land even right after other damage.
            victim.f_19802_ = 0;
            // Knockback, the effect message and the struck flag follow only if the damage was
            // accepted.
            if (victim.m_6469_(player.m_269291_().m_269075_(player), damage)) {
                // Knockback strength runs from 0.6 to 1.4; the direction is negated so targets fly
                // away from the player along the thrust.
                victim.m_147240_(0.6F + 0.8F * power, -flat.f_82479_, -flat.f_82481_);
                EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 64, body.f_82479_, body.f_82480_,
                        body.f_82481_, flat.f_82479_, 0.0, flat.f_82481_, victim.m_19879_(), 0), world.m_46472_());
                struck = true;
            }
        }

        // One sound and 2 durability per thrust that hits, however many targets it hit.
        if (struck) {
            world.m_6263_(null, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 1.2F, 0.9F);
            stack.m_41622_(2, player, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        }
        // A short line of particles along the thrust.
        ServerLevel server = (ServerLevel) world;
        // One particle every half block, from 1 block out to ceil(reach * 2) half-steps. At reach
        // 5 that is i = 2 to 10, nine particles.
        for (int i = 2; i <= Mth.m_14165_(reach * 2); i++) {
            // Particles sit a quarter block below the eye line.
            Vec3 at = from.m_82549_(look.m_82490_(i * 0.5)).m_82520_(0.0, -0.25, 0.0);
            server.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.02);
        }
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        // The lines are added in order: lore in gold, then two gray usage hints.
        tooltip.add(Component.m_237113_("Carried by the Einherjar, Asgard's palace guard.")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("Reaches further than a sword.").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Hold use to draw it back, let go to lunge.").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The re-equip animation plays only on a slot change or a different item, not when
        // durability or tag data changes.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    /** Whether the entity holds the Einherjar spear in its main hand. */
    public static boolean wields(@Nullable Entity entity) {
        // Returns false for null or for non-living entities, and checks only the main-hand item.
        return entity instanceof LivingEntity living && living.m_21205_().m_41720_() instanceof ItemEinherjarSpear;
    }
}
