package com.veldeno.eternity.item;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemIndestructible;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.Fimbulwinter;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.StarChamber;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.FrostWalkerEnchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Casket of Ancient Winters.
 *
 * <p>Hold use and a torrent of winter follows the player's gaze, reaching further and
 * wider as the draw fills. Release after a full draw and the Fimbulwinter is unleashed.
 * Sneak-use bursts winter out all round the player.
 */
public class ItemCasket extends ItemIndestructible {

    /** Ticks the use must be held before the casket is full. */
    public static final int GATHER_TICKS = 80;

    /** Reach of the torrent when the draw starts, and when it is full. */
    public static final double REACH = 13;
    /**
     * Full reach is 34 blocks, and reach grows linearly with the draw: at half draw it is 13 + 21
     * * 0.5 = 23.5.
     */
    public static final double REACH_FULL = REACH + 21;
    private static final int BURST_COOLDOWN = 140;
    private static final int WINTER_COOLDOWN = 400;
    private static final double BURST_RADIUS = 12;

    public static final int FREEZE_TICKS = 100;

    private final Random random = new Random();

    public ItemCasket() {
        super(new Item.Properties().m_41487_(1));
        this.setEntitySize(0.6f, 0.5f);
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.EPIC;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("The source of the Frost Giants' power.").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237113_("Hold use: a torrent of ancient winter").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Release when full: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_("the Fimbulwinter").m_130940_(ChatFormatting.WHITE)));
        tooltip.add(Component.m_237113_("Sneak and use: winter bursts out all round you").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Use duration is kept far above GATHER_TICKS so the draw never runs out while held; the
        // held ticks are counted back from this value.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Draw progress out of 1, 0 when not drawing. */
    public static float gathered(LivingEntity holder, float partialTicks) {
        if (holder.m_6117_() && holder.m_21211_().m_41720_() instanceof ItemCasket) {
            // Adding partialTicks smooths progress between ticks, and the clamp holds it at 1 once
            // the draw is full.
            return Mth.m_14036_((holder.m_21252_() + partialTicks) / GATHER_TICKS, 0F, 1F);
        }
        return 0F;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Sneak-use bursts at once and never starts a draw, so the release path below cannot run
        // for it.
        if (player.m_6144_()) {
            if (!world.f_46443_) {
                this.burst(world, player, new Vec3(player.m_20185_(), player.m_20186_() + player.m_20192_() - 0.35, player.m_20189_()));
                player.m_36335_().m_41524_(this, BURST_COOLDOWN);
            }
            player.m_6674_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }

        // Starting the use is what makes the per-tick and release handlers run.
        player.m_6672_(hand);

        if (!world.f_46443_) {
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11749_, SoundSource.PLAYERS, 1.0F, 0.5F);
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.8F, 0.4F);
        }

        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level world, LivingEntity holder, ItemStack stack, int count) {
        if (world.f_46443_ || !(holder instanceof Player player))
            return;

        // Ticks since the draw began, counted up from the remaining use time: with count 71920
        // held is 80 and full reaches 1.
        int held = this.m_8105_(stack) - count;
        float full = Mth.m_14036_(held / (float) GATHER_TICKS, 0F, 1F);

        Vec3 look = player.m_20154_();
        Vec3 from = new Vec3(player.m_20185_(), player.m_20186_() + player.m_20192_() - 0.35, player.m_20189_()).m_82549_(look.m_82490_(0.6));

        this.torrent(world, player, from, look, held, full);

        // Held rises by one each tick, so the full-draw sounds play exactly once per draw.
        if (held == GATHER_TICKS) {
            // The draw is full.
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 1.2F, 0.6F);
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 0.6F, 1.6F);
        }

        player.m_20095_();
    }

    /** Releasing after a full draw unleashes the Fimbulwinter. */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity holder, int timeLeft) {
        if (world.f_46443_ || !(holder instanceof Player player))
            return;

        int held = this.m_8105_(stack) - timeLeft;
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11747_, SoundSource.PLAYERS, 1.0F, 0.5F);

        // Uses >= because the player may keep holding well past the full draw before releasing.
        if (held >= GATHER_TICKS) {
            Fimbulwinter.INSTANCE.unleash(player);
            player.m_36335_().m_41524_(this, WINTER_COOLDOWN);
        } else {
            // An early release only costs a short cooldown.
            player.m_36335_().m_41524_(this, 10);
        }
    }

    // ================================================================== //
    //                                THE SWAY                             //
    // ================================================================== //

    /**
     * Per-tick torrent: a cone of winter along the gaze that reaches further and wider as the
     * draw fills, with a storm growing around the player once the draw is far enough along.
     */
    private void torrent(Level world, Player player, Vec3 from, Vec3 dir, int held, float full) {
        double reach = REACH + (REACH_FULL - REACH) * full;
        // Spread runs from 0.16 to 0.32, and the cone radius at a distance along the gaze is 1.2 +
        // along * spread: at full draw and 20 blocks out that is 7.6.
        double spread = 0.16 + 0.16 * full; // cone widening per block along the gaze
        // The wind sound plays every 5 ticks, while the cone freeze below runs only every 10.
        boolean freeze = held % 5 == 0;

        if (freeze) {
            // The wind of the torrent.
            world.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 0.35F + 0.4F * full, 0.3F + this.random.nextFloat() * 0.2F);
        }

        if (held % 10 == 0) {
            // Freeze everything living inside the cone.
            AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, from.f_82479_, from.f_82480_, from.f_82481_).m_82400_(reach);
            for (LivingEntity victim : world.m_45976_(LivingEntity.class, box)) {
                if (victim == player)
                    continue;
                Vec3 to = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_()).m_82546_(from);
                double along = to.m_82526_(dir);
                // Along is the projection on the gaze, which assumes dir has unit length; the
                // remainder is the distance from the axis. Anything behind the start or beyond
                // reach is skipped.
                if (along > 0 && along < reach && to.m_82546_(dir.m_82490_(along)).m_82553_() < 1.2 + along * spread) {
                    freeze(victim, player, 3F + 9F * full, dir.m_82490_(0.25 + 0.35 * full), FREEZE_TICKS);
                }
            }
            // Let the story react to the torrent.
            StoryDirector.INSTANCE.frostHedge(player, from, dir, reach, spread, 0);
        }

        // The storm: none below 30% draw, then growing with the draw.
        double storm = full < 0.3F ? 0 : 3 + 13 * (full - 0.3) / 0.7;

        if (storm > 0 && held % 20 == 0) {
            // Slow everything inside the storm.
            for (LivingEntity near : world.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(storm))) {
                if (near != player && near.m_20270_(player) < storm) {
                    // The slow lasts 40 ticks and is renewed every 20, so it never lapses while
                    // the storm holds.
                    near.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, false));
                    near.m_20095_();
                }
            }
        }

        if (!changesTerrain(world))
            return;

        // The cone's winter: snow and ice scattered through the cone, more as the draw fills.
        Vec3[] basis = basis(dir);
        // This gives 5 points at the start of the draw and 25 at full draw.
        int count = 5 + (int) (20F * full);
        for (int i = 0; i < count; i++) {
            double along = 1.5 + this.random.nextDouble() * (reach - 1.5);
            // The radius is uniform rather than area-weighted, so points crowd towards the axis of
            // the cone.
            double r = this.random.nextDouble() * (1.2 + along * spread);
            double a = this.random.nextDouble() * Math.PI * 2;
            Vec3 p = from.m_82549_(dir.m_82490_(along)).m_82549_(basis[0].m_82490_(Math.cos(a) * r)).m_82549_(basis[1].m_82490_(Math.sin(a) * r));
            // Spikes are placed only more than 7 blocks out, one time in 40.
            this.winter(world, BlockPos.m_274446_(p), along > 7 && this.random.nextInt(40) == 0);
        }

        // A splash of winter where the torrent hits a block.
        BlockHitResult hit = world.m_45547_(new ClipContext(from, from.m_82549_(dir.m_82490_(reach)), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            double splash = 1.5 + 3 * full;
            boolean far = hit.m_82450_().m_82554_(from) > 7;
            for (int i = 0; i < 4 + (int) (8F * full); i++) {
                // Two blocks above the hit, so winter() can settle down onto the ground from
                // there.
                BlockPos p = BlockPos.m_274561_(hit.m_82425_().m_123341_() + this.random.nextGaussian() * splash, hit.m_82425_().m_123342_() + 2, hit.m_82425_().m_123343_() + this.random.nextGaussian() * splash);
                this.winter(world, p, far && this.random.nextInt(12) == 0);
            }
        }

        // Winter settling inside the storm.
        for (int i = 0; storm > 0 && i < 2 + (int) (6F * full); i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            double r = 1.5 + this.random.nextDouble() * storm;
            this.winter(world, BlockPos.m_274561_(player.m_20185_() + Math.cos(a) * r, player.m_20186_() + 3, player.m_20189_() + Math.sin(a) * r), false);
        }
    }

    /** The sneak-use burst: freezes everything within BURST_RADIUS and spreads winter around the player. */
    private void burst(Level world, Player player, Vec3 at) {
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 65, at.f_82479_, player.m_20186_(), at.f_82481_, BURST_RADIUS, 0, 0, 1, 30), world.m_46472_());

        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5F, 0.5F);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0F, 0.4F);

        // Freeze and push away everything in range.
        for (LivingEntity victim : world.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(BURST_RADIUS))) {
            double d = victim.m_20270_(player);
            if (victim != player && d < BURST_RADIUS) {
                Vec3 away = new Vec3(victim.m_20185_() - player.m_20185_(), 0, victim.m_20189_() - player.m_20189_());
                // A victim straight above or below the player has no horizontal offset; the check
                // avoids normalising a zero vector, and that victim gets no push.
                freeze(victim, player, 12F, away.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : away.m_82541_().m_82490_(0.9), FREEZE_TICKS);
            }
        }
        // Let the story react to the burst.
        StoryDirector.INSTANCE.frostHedge(player, at, Vec3.f_82478_, 0, 0, BURST_RADIUS);

        if (!changesTerrain(world))
            return;

        // Winter spread over the ground around the player, with spikes farther out.
        for (int i = 0; i < 320; i++) {
            // The square root spreads the points evenly by area over the ring from 1.5 to 12
            // blocks.
            double r = 1.5 + Math.sqrt(this.random.nextDouble()) * (BURST_RADIUS - 1.5);
            double a = this.random.nextDouble() * Math.PI * 2;
            BlockPos pos = BlockPos.m_274561_(at.f_82479_ + Math.cos(a) * r, player.m_20186_() + 2, at.f_82481_ + Math.sin(a) * r);
            // Spikes appear only beyond 6 blocks, one time in four.
            this.winter(world, pos, r > 6 && this.random.nextInt(4) == 0);
        }
    }

    // ================================================================== //
    //                                 SHARED                              //
    // ================================================================== //

    /** Freezes a living victim through. */
    public static void freeze(LivingEntity victim, LivingEntity by, float damage, Vec3 push, int ticks) {
        // A body still deep in the slow counts as already frozen.
        MobEffectInstance slow = victim.m_21124_(MobEffects.f_19597_);
        // Checked before the effects below are reapplied. With FREEZE_TICKS of 100, a victim hit
        // again within 70 ticks still counts as frozen.
        boolean already = slow != null && slow.m_19564_() >= 6 && slow.m_19557_() > 30;

        victim.m_6469_(EternityDamage.casket(by), damage);
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 6, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 3, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1, false, false));
        victim.m_20095_();

        // Fling along the direction of the push
        victim.m_20334_(push.f_82479_, Math.max(victim.m_20184_().f_82480_, push.f_82480_), push.f_82481_);
        victim.f_19864_ = true; // marks the new motion for syncing

        if (!already) // the frosting effect is sent once; refreshes do not re-announce themselves
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 66, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), victim.m_20205_(), victim.m_20206_(), 0, victim.m_19879_(), ticks), victim.m_9236_().m_46472_());
    }

    /** One column of winter: find the ground, then freeze water, harden lava, or lay snow or an ice spike. */
    public void winter(Level world, BlockPos start, boolean spike) {
        // Settle to the first solid ground below the spot, at most six blocks down.
        BlockPos pos = start;
        // Descends through air, tagged and replaceable blocks, stopping at water or lava. After six
        // steps with no ground found, pos ends one block lower, unchecked, and the tests below decide.
        for (int i = 0; i < 6 && pos.m_123342_() > 1; i++, pos = pos.m_7495_()) {
            BlockState state = world.m_8055_(pos);
            if (state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_49991_)
                    || !world.m_46859_(pos) && !state.m_204336_(BlockTags.f_13076_) && !state.m_247087_())
                break;
        }

        BlockState ground = world.m_8055_(pos);
        BlockPos above = pos.m_7494_();

        // Water freezes over.
        if (ground.m_60713_(Blocks.f_49990_)) {
            world.m_46597_(pos, (spike ? Blocks.f_50354_ : Blocks.f_50126_).m_49966_());
            return;
        }

        if (ground.m_60713_(Blocks.f_49991_)) {
            // A source block (level 0) and flowing lava harden into different blocks.
            world.m_46597_(pos, ground.m_61143_(LiquidBlock.f_54688_) == 0 ? Blocks.f_50080_.m_49966_() : Blocks.f_50652_.m_49966_());
            return;
        }

        // Only ground with a sturdy top face, or tagged ground, gets snow or spikes.
        if (!ground.m_60783_(world, pos, Direction.UP) && !ground.m_204336_(BlockTags.f_13035_)) {
            return;
        }

        // Clear the tagged block above the ground.
        BlockState over = world.m_8055_(above);
        if (over.m_204336_(BlockTags.f_13076_)) {
            world.m_7471_(above, false);
        }

        // Tagged ground takes snow but never a spike.
        if (spike && !ground.m_204336_(BlockTags.f_13035_)) {
            // A short spike of packed ice topped with ice.
            int height = 1 + this.random.nextInt(3);
            for (int k = 0; k < height; k++) {
                BlockPos p = above.m_6630_(k);
                // The spike stops at the first block it may not replace; blocks already placed
                // stay.
                if (!world.m_46859_(p) && !world.m_8055_(p).m_247087_())
                    return;

                world.m_46597_(p, (k == height - 1 ? Blocks.f_50126_ : Blocks.f_50354_).m_49966_());
            }
        } else if (world.m_46859_(above) || over.m_60734_() == Blocks.f_50125_ || over.m_247087_() && !over.m_60713_(Blocks.f_49990_)) {
            // An existing snow layer grows by one, to at most 8; new snow starts at 1 or 2 layers.
            int layers = over.m_60734_() == Blocks.f_50125_ ? Math.min(8, over.m_61143_(SnowLayerBlock.f_56581_) + 1) : 1 + this.random.nextInt(2);
            world.m_46597_(above, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers));
        }
    }

    /** Whether the casket may change blocks in this world. */
    public static boolean changesTerrain(Level world) {
        ResourceKey<Level> dim = world.m_46472_();
        // Both config switches must be on, and the three listed dimensions are always left
        // untouched.
        return EternityConfig.destroyBlocks && EternityConfig.vault.casketChangesTerrain
                && dim != OdinsVault.DIMENSION && dim != StarChamber.DIMENSION && dim != Nexus.DIMENSION;
    }

    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        if (!world.f_46443_ && entity instanceof LivingEntity && changesTerrain(world)) {
            LivingEntity holder = (LivingEntity) entity;

            // Only while held in either hand; carrying it elsewhere in the inventory does nothing.
            if (holder.m_21205_() == stack || holder.m_21206_() == stack) {
                FrostWalkerEnchantment.m_45018_(holder, world, holder.m_20183_(), 1);
            }
        }
    }

    /** Two unit vectors perpendicular to dir, for spreading the sway into a cone. */
    private static Vec3[] basis(Vec3 d) {
        // A helper nearly parallel to d would give a near-zero cross product, so the X axis is
        // used when looking nearly straight up or down.
        Vec3 helper = Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = d.m_82537_(helper).m_82541_();
        // The second vector is crossed from d and u, so all three are mutually perpendicular.
        return new Vec3[]{u, d.m_82537_(u).m_82541_()};
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Stack changes in the same slot do not replay the equip animation.
        return slotChanged;
    }
}
