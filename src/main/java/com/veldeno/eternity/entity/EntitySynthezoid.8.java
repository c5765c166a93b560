package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.soul.MindUploads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class EntitySynthezoid extends PathfinderMob {

    public enum State {
        IDLE, EMERGE, HOVER, STUDY, WINDUP, DASH, BACKHAND, COMBO, RISE, DROP, SLAM,
        CHARGE, BEAM, VOLLEY, EVADE, STAGGER, RUSH, OFFLINE, BOOT, SIGNATURE, HURL,
        TECHNIQUE, DORMANT;

        static State byId(int i) {
            // Out-of-range ids are clamped instead of throwing: -3 gives IDLE and 99 gives
            // DORMANT.
            return values()[Mth.m_14045_(i, 0, values().length - 1)];
        }
    }

    private static final EntityDataAccessor<Boolean> PHASING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> STAYING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> PROJECTING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final ResourceLocation VIBRANIUM = new ResourceLocation("palladium", "vibranium_ingot");

    /** The synthezoid's chip; empty until one is put in. */
    private ItemStack brain = ItemStack.f_41583_;
    private boolean fighting;
    /** Grudges by UUID, each with the time it lasts until. */
    private final Map<UUID, Long> grudges = new HashMap<>();
    /** Tick of its last remark, to keep it from speaking too often */
    private int lastSpoke = -1000;
    /** While set, removal keeps its link remembered instead of forgetting it. */
    private boolean docking;
    @Nullable
    private SynthProgram program;
    public int stateAge;
    public double velX;
    public double velY;
    public double velZ;
    public float bodyPitch;
    public float prevBodyPitch;
    public float bodyRoll;
    public float prevBodyRoll;
    public float power;
    public float prevPower;
    public final float[] cape = new float[4];
    public final float[] prevCape = new float[4];
    public final float[] capeSpin = new float[4];
    public final double[][] trail = new double[10][6];
    public int trailCount;

    /** Half the vibranium and variant material cost, at least one of each. */
    public static List<ItemStack> remains(Variant variant) {
        List<ItemStack> out = new ArrayList<>();
        Item vibraniumItem = ForgeRegistries.ITEMS.getValue(VIBRANIUM);
        if (vibraniumItem != null && vibraniumItem != Items.f_41852_) {
            // Integer halving with a floor of one: a cost of 5 gives 2, and a cost of 1 gives 1.
            // The ingot is added only when that item is registered and not air.
            out.add(new ItemStack(vibraniumItem, Math.max(1, EternityConfig.synthezoids.vibraniumCost / 2)));
        }
        // Same rule for the variant material: a cost of 3 gives 1, and 0 still gives 1.
        out.add(new ItemStack(variant.material(), Math.max(1, variant.materialCost / 2)));
        return out;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return super.m_6071_(player, hand);
        ItemStack held = player.m_21120_(hand);

        if (isOffline()) {
            // The client only reports success; every change below happens on the server.
            if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
            if (!hasChip() && ItemMindChip.isBrain(held)) {
                // Takes a single chip from the held stack, so holding several uses up only one.
                insertChip(held.m_41620_(1));
                player.m_5661_(Component.m_237113_("You slip the chip into its head. It stirs.")
                        .m_130940_(ChatFormatting.AQUA), true);
                return InteractionResult.CONSUME;
            }
            // Removal needs an empty hand. The owner lock applies only when an owner is set, so an
            // ownerless body lets anyone take the chip.
            if (hasChip() && held.m_41619_()) {
                UUID owner = getOwnerId();
                if (owner != null && !owner.equals(player.m_20148_())) {
                    player.m_5661_(Component.m_237113_("Its head panel is locked to its owner.")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.CONSUME;
                }
                ItemStack chip = removeChip();
                // With a full inventory, the chip is dropped at the player instead of being lost.
                if (!player.m_150109_().m_36054_(chip)) player.m_36176_(chip, false);
                player.m_5661_(Component.m_237113_("You take its chip out. Anyone could put another in.")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_(hasChip()
                    ? "It is shut down. Its chip is still in it."
                    : "It is shut down, its head empty.").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // A null owner never equals the player's UUID, so an ownerless body always falls through
        // to the default handling.
        if (!held.m_41619_() || !player.m_20148_().equals(getOwnerId())) {
            return super.m_6071_(player, hand);
        }
        if (!m_9236_().f_46443_) {
            boolean stay = !isStaying();
            f_19804_.m_135381_(STAYING, stay);
            m_21573_().m_26573_();
            player.m_5661_(Component.m_237113_(getVariant().title)
                    .m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(stay
                            ? " will stay here." : " follows you.").m_130940_(ChatFormatting.GRAY)), true);
            m_5496_(SoundEvents.f_11739_, 0.6f, stay ? 0.8f : 1.4f);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    // LINKS AND THE TRIBUNAL CHANNEL

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) MindUploads.track(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) {
            MindUploads.untrack(this);
            Entity.RemovalReason why = m_146911_();
            // Only a non-null removal reason that passes its check, outside docking, forgets the
            // link. A null reason, any other reason, or a docking removal keeps it remembered.
            if (why != null && why.m_146965_() && !docking) {
                SynthLink.forget(this);
            } else {
                SynthLink.remember(this);
            }
        }
    }

    private void fx(byte kind, double x, double y, double z, double a, double b, double c, int color, int count) {
        // Sent to players within 128 blocks of the effect point in this dimension, not of the
        // body.
        EternityNetwork.sendAround(new MsgTribunalFx(kind, x, y, z, a, b, c, color, count),
                m_9236_().m_46472_(), x, y, z, 128.0);
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** Speaks one line from its variant's set to players within 48 blocks. */
    private void say(String[][] lines) {
        // At most one remark per 60 ticks. lastSpoke starts at -1000, so the first remark is never
        // blocked.
        if (f_19797_ - lastSpoke < 60) return;
        lastSpoke = f_19797_;
        Variant v = getVariant();
        // The lines array needs one row per Variant in declaration order. Each row must be
        // non-empty, because picking from an empty row throws.
        String[] set = lines[v.ordinal()];
        MutableComponent text = Component.m_237113_("<" + v.title + "> ")
                .m_130944_(v.nameColour, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(set[f_19796_.m_188503_(set.length)])
                        .m_130938_(s -> s.m_131140_(v.voiceColour).m_131136_(false)));
        for (Player player : m_9236_().m_6907_()) {
            if (player.m_20270_(this) < 48.0) player.m_213846_(text);
        }
    }

    // AIM AND MOVEMENT HELPERS

    private Vec3 facing() {
        float yaw = (float) Math.toRadians(m_146908_());
        // Horizontal unit vector: yaw 0 gives (0,0,1), and yaw 90 gives (-1,0,0). The trail and
        // cape code use the same convention.
        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    public Vec3 chest() { return new Vec3(m_20185_(), m_20186_() + 1.3, m_20189_()); }

    public Vec3 brow() {
        // Uses the head yaw field rather than body yaw. faceToward() and faceAlong() copy body yaw
        // into it, so the two agree after those calls.
        float yaw = (float) Math.toRadians(this.f_20885_);
        float pitch = (float) Math.toRadians(m_146909_());
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        return new Vec3(m_20185_(), m_20186_() + 1.78, m_20189_()).m_82549_(look.m_82490_(0.28));
    }

    private static Vec3 chest(LivingEntity victim) {
        return new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_());
    }

    public Vec3 hand(boolean right) {
        Vec3 forward = facing();
        // Forward turned 90 degrees, 0.4 to one side. When facing +Z, the right hand lands at x
        // +0.4 and the left at x -0.4.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(right ? -0.4 : 0.4);
        return chest().m_82549_(forward.m_82490_(0.8)).m_82549_(side).m_82520_(0, 0.1, 0);
    }

    /** A point in front of the chest along the body's look direction. */
    public Vec3 hands() {
        float yaw = (float) Math.toRadians(m_146908_());
        float pitch = (float) Math.toRadians(m_146909_());
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        return chest().m_82549_(look.m_82490_(0.9)).m_82520_(0, 0.1, 0);
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A vertical or zero input gives +Z instead of normalising a zero vector.
        return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        if (len < 1.0E-8) return a;
        // Nearest point on segment ab, with t clamped to 0..1. For a=(0,0,0), b=(10,0,0) and
        // p=(4,3,0), t is 0.4, giving (4,0,0). A p beyond b gives b.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0.0, 1.0);
        return a.m_82549_(ab.m_82490_(t));
    }

    private double floor(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        // Scans at most 48 blocks down and stops at the world's minimum height. If nothing is hit,
        // the result is y - 48 even when the scan stopped earlier.
        for (int i = 0; i < 48 && pos.m_123342_() > m_9236_().m_141937_(); i++) {
            BlockState state = m_9236_().m_8055_(pos);
            // Any fluid counts as floor at the top of its block, whatever the fluid level.
            if (!state.m_60819_().m_76178_()) return pos.m_123342_() + 1.0;
            VoxelShape shape = state.m_60812_(m_9236_(), pos);
            if (!shape.m_83281_()) return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            pos.m_122173_(Direction.DOWN);
        }
        return y - 48.0;
    }

    private void moveBy(Vec3 step) { m_6478_(MoverType.SELF, step); }

    private void glide(Vec3 to, double rate, double max) {
        Vec3 step = to.m_82546_(m_20182_()).m_82490_(rate);
        // Moves a fraction of the remaining distance, capped at max. At 10 blocks away with rate
        // 0.2 and max 1, the step is 2, capped to 1.
        if (step.m_82553_() > max) step = step.m_82541_().m_82490_(max);
        moveBy(step);
    }

    private void face(Entity target, float rate) {
        faceToward(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_()), rate);
    }

    private void faceToward(Vec3 at, float rate) {
        double dx = at.f_82479_ - m_20185_(), dz = at.f_82481_ - m_20189_();
        double dy = at.f_82480_ - (m_20186_() + m_20192_());
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Yaw turns the shortest way through the wrap. A rate of 1 snaps straight onto the target.
        m_146922_(m_146908_() + Mth.m_14177_(yaw - m_146908_()) * rate);
        this.f_20885_ = m_146908_();
        m_146926_(m_146909_() + (pitch - m_146909_()) * rate);
    }

    private void faceAlong(Vec3 v) {
        // Yaw is left alone for a near-vertical vector, but pitch is always levelled.
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 1.0E-6) {
            m_146922_((float) Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90f);
            this.f_20885_ = m_146908_();
        }
        m_146926_(0);
    }

    // STATE POWER

    public boolean isStreaking() {
        State s = getState();
        return s == State.DASH || s == State.DROP || s == State.EVADE || s == State.RUSH;
    }

    /** Target power level for each state */
    private float powerFor(State state, int t) {
        float base;
        switch (state) {
            case HOVER: case STUDY: base = 0.35f; break;
            // Ramps from 0.4 to 1.1 over 10 ticks; t=5 gives 0.75. CHARGE ramps from 0.5 to 1.1
            // over 24 ticks in the same way.
            case WINDUP: base = 0.4f + 0.7f * Math.min(1f, t / 10f); break;
            case DASH: case DROP: base = 1.1f; break;
            case BACKHAND: base = 0.8f; break;
            case COMBO: base = 0.65f; break;
            case RISE: base = 0.85f; break;
            case SLAM: base = t < 8 ? 1f : 0.4f; break;
            case CHARGE: base = 0.5f + 0.6f * Math.min(1f, t / 24f); break;
            case BEAM: base = 1.25f; break;
            case VOLLEY: base = 0.9f; break;
            case EVADE: base = 0.9f; break;
            case STAGGER: base = 0.05f; break;
            case SIGNATURE: base = 1.3f; break;
            case HURL: base = 0.9f; break;
            case TECHNIQUE: base = 1.1f; break;
            case EMERGE: base = t < 30 ? 0.2f + t / 30f : 0.9f; break;
            case RUSH: base = 1f; break;
            case OFFLINE: base = 0f; break;
            case BOOT: base = Math.min(1f, t / 40f); break;
            default: base = 0.25f;
        }
        // With the gem, power never drops below 0.55.
        return gem() ? Math.max(base, 0.55f) : base;
    }

    // CLIENT TICK

    private void clientTick() {
        State state = getState();

        double vx = m_20185_() - this.f_19854_;
        double vy = m_20186_() - this.f_19855_;
        double vz = m_20189_() - this.f_19856_;
        // Exponential smoothing: each tick moves 60% toward the latest position change.
        this.velX += (vx - this.velX) * 0.6;
        this.velY += (vy - this.velY) * 0.6;
        this.velZ += (vz - this.velZ) * 0.6;
        double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ);

        float yaw = (float) Math.toRadians(m_146908_());
        // Velocity projected onto the facing() forward and sideways axes.
        double fwd = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
        double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);

        this.prevBodyPitch = this.bodyPitch;
        this.prevBodyRoll = this.bodyRoll;

        float wantPitch;
        float rate;
        if (isStreaking() && speed > 0.3) {
            wantPitch = (float) Math.toDegrees(Math.atan2(fwd, this.velY));
            rate = 0.45f;
        } else if (m_20096_() && !fighting()) {
            wantPitch = 0;
            rate = 0.3f;
        } else if (!fighting()) {
            wantPitch = (float) Mth.m_14008_(fwd * 30, -8, 14);
            rate = 0.1f;
        } else {
            wantPitch = (float) Mth.m_14008_(fwd * 45, -18, 28);
            rate = 0.15f;
        }
        this.bodyPitch += (wantPitch - this.bodyPitch) * rate;

        // Roll follows this tick's yaw change. A 10 degree turn gives -26 degrees, clamped at ±60
        // while streaking.
        float yawRate = Mth.m_14177_(m_146908_() - this.f_19859_);
        float wantRoll = isStreaking()
                ? Mth.m_14036_(-yawRate * 2.6f, -60f, 60f)
                : (float) Mth.m_14008_(-side * 40, -16, 16);
        this.bodyRoll += (wantRoll - this.bodyRoll) * 0.2f;

        this.prevPower = this.power;
        // Power closes 18% of the gap to its state's target each tick.
        this.power += (powerFor(state, stateAge) - this.power) * 0.18f;

        // Shifts the trail back one slot and drops the oldest. Slot 0 is always the newest.
        // Readers should use only the first trailCount slots.
        for (int i = 9; i > 0; i--) System.arraycopy(this.trail[i - 1], 0, this.trail[i], 0, 6);
        this.trail[0][0] = m_20185_();
        this.trail[0][1] = m_20186_();
        this.trail[0][2] = m_20189_();
        this.trail[0][3] = m_146908_();
        this.trail[0][4] = this.bodyPitch;
        // Fade is 0 at speed 0.3 and 1 at 1.3, and is scaled to 40% unless phasing, dense or
        // streaking. Speed 0.8 gives 0.5, or 0.2 when scaled.
        this.trail[0][5] = Mth.m_14008_((speed - 0.3) / 1.0, 0, 1)
                * (isPhasing() || isDense() || isStreaking() ? 1.0 : 0.4);
        this.trailCount = Math.min(10, this.trailCount + 1);

        capeTick(fwd, side, speed);
    }

    public boolean fighting() {
        State s = getState();
        return s != State.IDLE && s != State.EMERGE && s != State.RUSH
                && s != State.OFFLINE && s != State.BOOT;
    }

    /** The cape: a four-segment chain bent by the air flowing past the body,
        with a flutter that grows with speed and a tip that lags behind. */
    private void capeTick(double fwd, double side, double speed) {
        // Cloth does not chase the head; it answers the air flowing past it,
        // read from body-frame motion, leaning where the wearer leans.
        double p = Math.toRadians(this.bodyPitch);
        double airF = -fwd * 0.9;
        // The constant -0.12 gives still air a downward pull, so the cape hangs at rest.
        double airU = -0.12 - this.velY * 0.9;
        double down = -(airF * Math.sin(p) + airU * Math.cos(p));
        double back = -airF * Math.cos(p) + airU * Math.sin(p);
        // Angle clamped to 0.06..1.45 radians, so the cape never sticks straight up or passes
        // through the back.
        float theta = (float) Mth.m_14008_(Math.atan2(back, down), 0.06, 1.45);

        float strength = (float) Math.min(1.0, speed * 0.9);
        float t = this.f_19797_;
        System.arraycopy(this.cape, 0, this.prevCape, 0, 4);
        for (int i = 0; i < 4; i++) {
            float flutter = Mth.m_14031_(t * (0.3f + 0.55f * strength) - i * 1.15f)
                    * (0.035f + 0.24f * strength) * (0.5f + i * 0.4f)
                    + Mth.m_14031_(t * 0.07f + i * 0.8f) * 0.025f;
            // Each lower segment chases the segment above as it stood last tick, blended 70/30
            // with theta. That lag is what makes the tip trail behind.
            float goal = (i == 0 ? theta : this.prevCape[i - 1] * 0.7f + theta * 0.3f) + flutter;
            this.capeSpin[i] += (goal - this.cape[i]) * 0.32f;
            // Spring with damping: 32% of the gap is added to the spin, then the spin keeps 62%.
            this.capeSpin[i] *= 0.62f;
            this.cape[i] += this.capeSpin[i];
            if (i == 0) {
                this.cape[i] = Math.max(0.05f, this.cape[i]);
            } else { // no folding back through the body
                // Each segment may bend only -0.55 to 0.85 radians from the one above, so the
                // chain never folds back through the body.
                this.cape[i] = this.cape[i - 1]
                        + Mth.m_14036_(this.cape[i] - this.cape[i - 1], -0.55f, 0.85f);
            }
        }
    }

    // SAVE AND LOAD

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Variant", getVariant().name());
        // An empty chip slot writes no "Chip" key.
        if (!this.brain.m_41619_()) tag.m_128365_("Chip", this.brain.m_41739_(new CompoundTag()));
        UUID owner = getOwnerId();
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Staying", isStaying());
        tag.m_128379_("Offline", isOffline());
        tag.m_128379_("Projecting", isProjecting());
        if (!this.grudges.isEmpty()) {
            ListTag list = new ListTag();
            this.grudges.forEach((who, until) -> {
                CompoundTag g = new CompoundTag();
                g.m_128362_("Who", who);
                g.m_128356_("Until", until);
                list.add(g);
            });
            tag.m_128365_("Grudges", list);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        try { setVariant(Variant.valueOf(tag.m_128461_("Variant"))); }
        catch (IllegalArgumentException unknown) { setVariant(Variant.VISION); }
        // Reads "Chip" first. If that is absent, it uses a "Brain" compound, but only when that
        // compound has an id. Otherwise the chip slot is empty.
        this.brain = tag.m_128441_("Chip") ? ItemStack.m_41712_(tag.m_128469_("Chip"))
                : tag.m_128469_("Brain").m_128441_("id") ? ItemStack.m_41712_(tag.m_128469_("Brain"))
                : ItemStack.f_41583_;
        this.f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.f_19804_.m_135381_(STAYING, tag.m_128471_("Staying"));
        chipChanged();
        // A loaded body starts without a program.
        this.program = null;
        this.f_19804_.m_135381_(PROJECTING, tag.m_128471_("Projecting"));
        this.f_19804_.m_135381_(PHASING, tag.m_128471_("Phasing"));
        this.f_19804_.m_135381_(DENSE, tag.m_128471_("Dense"));
        this.grudges.clear();
        // Type 10 keeps only compound entries. An entry without "Who" is skipped, and a missing
        // "Until" reads as 0.
        for (Tag t : tag.m_128437_("Grudges", 10)) {
            CompoundTag g = (CompoundTag) t;
            if (g.m_128403_("Who")) this.grudges.put(g.m_128342_("Who"), g.m_128454_("Until"));
        }
        // Only a true "Offline" flag changes state here; any other saved state is left as it is.
        if (tag.m_128471_("Offline")) {
            setState(State.OFFLINE);
            m_20242_(false);
        }
    }
}
