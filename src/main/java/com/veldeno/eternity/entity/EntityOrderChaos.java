/*
 * Runs the two bosses of the Order and Chaos fight, Order and Chaos, as one Mob class told apart
 * by a synced kind byte. On the server each tick runs serverTick. It runs pending timed steps,
 * faces and drifts, then switches on the synced State. Attack methods use stateTicks as their
 * clock and end by calling idle, which sets the pause before choose picks the next attack. The
 * shared OrderAndChaos instance holds cross-entity state: the Crossing point, the active Edict,
 * the decoy list and who may keep ticking. Clients only advance clientStateTicks and draw the
 * effects that fx broadcasts.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.OrderAndChaos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Master Order and Lord Chaos: the twin bosses of the Order and Chaos encounter.
 * Order uses orderly attacks (Decree, Edict, Tessellate, Align), Chaos chaotic ones
 * (Dice, Maw, Wander, Masks), and both can join in a Crossing. Once beaten, a master
 * lies downed and can be absorbed with a charged Astral Regulator.
 */
public class EntityOrderChaos extends Mob {

    /**
     * Stored in the KIND byte as its ordinal, so ORDER is 0 and CHAOS is 1; getKind reads any byte
     * other than 1 as ORDER.
     */
    public enum Kind {
        ORDER, CHAOS
    }

    /**
     * Synced as its ordinal in the STATE byte, so the declaration order is the wire format shared
     * by server and client. getState reads any out-of-range byte as IDLE.
     */
    public enum State {
        /** Arrival and talking; puppet mode sets TALK. */
        ARRIVE, TALK,
        /** Circling the target between attacks. */
        IDLE,
        // Order
        DECREE, EDICT, TESSELLATE, ALIGN,
        // Chaos
        DICE, MAW, WANDER, MASKS,
        // Both
        CROSSING,
        /** Beaten: lying dazed until absorbed or withdrawn. */
        DOWNED,
        /** Being drawn into an Astral Regulator. */
        ABSORBING,
        /** Rising and vanishing. */
        WITHDRAW
    }

    /** Model scale. */
    public static final float SCALE = 0.38F;
    /** Model height in pixels. */
    public static final float HEIGHT_PX = 18F;
    /** How far the render bounds are inflated. */
    public static final float SIZE = 6.84F;
    /** Ticks spent rising before vanishing. */
    public static final int WITHDRAW_TICKS = 60;
    /** Ticks lying downed before withdrawing. */
    public static final int DOWN_TICKS = 240;
    /** Ticks until fully absorbed. */
    public static final int ABSORB_TICKS = 100;

    /**
     * Pools for choose, which re-draws until the pick differs from the last attack, so each pool
     * needs at least two distinct entries for that loop to end.
     */
    private static final State[] ORDER_ATTACKS = {State.DECREE, State.EDICT, State.TESSELLATE, State.ALIGN};
    private static final State[] CHAOS_ATTACKS = {State.DICE, State.MAW, State.WANDER, State.MASKS};

    /** Order's Edicts, indexed by rule. */
    private static final String[] EDICTS = {"STAND STILL.", "DO NOT STRIKE.", "LOOK UPON ME."};

    // Synced to clients.
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(EntityOrderChaos.class, EntityDataSerializers.f_135027_);
    /**
     * Holds the current State's ordinal; a change to it resets the client animation clock in the
     * data-changed hook below.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntityOrderChaos.class, EntityDataSerializers.f_135027_);
    /**
     * Integrity runs from 1 (untouched) down to 0 (beaten) and is fed straight into the boss bar's
     * progress.
     */
    private static final EntityDataAccessor<Float> INTEGRITY = SynchedEntityData.m_135353_(EntityOrderChaos.class, EntityDataSerializers.f_135029_);
    /**
     * One-way in this class: only enrage sets it, and it shortens pauses in idle, speeds the
     * Decree beam and raises might by 30%.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.m_135353_(EntityOrderChaos.class, EntityDataSerializers.f_135035_);
    /**
     * Marks a Masks decoy; decoys skip the state machine in serverTick and never give players
     * their boss bar.
     */
    private static final EntityDataAccessor<Boolean> MASK = SynchedEntityData.m_135353_(EntityOrderChaos.class, EntityDataSerializers.f_135035_);

    /** Each master has its own boss bar. */
    private final ServerBossEvent bossInfo = (ServerBossEvent) (Object) new ServerBossEvent(Component.m_237113_("Master Order"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10).m_7003_(true);

    /** Ticks spent in the current state; drives every attack's little clock. */
    private int stateTicks;
    /**
     * Set by puppet and never cleared here, so a puppet stays out of the fight for good:
     * serverTick defers to puppetTick and damage is refused.
     */
    private boolean puppet;
    /**
     * Null means the puppet holds its current position.
     */
    @Nullable
    private Vec3 puppetAt;
    /**
     * Null or removed means the puppet keeps its current yaw.
     */
    @Nullable
    private Entity puppetFace;
    /**
     * Counted down once per IDLE tick with a target; this 40 applies only until the first idle
     * call sets a real value.
     */
    private int cooldown = 40;
    /** Last attack, so the choice never repeats. */
    private State last = State.IDLE;
    /** Circling angle, randomised on spawn. */
    private double orbit;
    /** Where the standing attacks planted themselves (Tessellate's grid, the dice). */
    private Vec3 focus;
    /** The Decree's moving target, pursued at a fixed speed. */
    private Vec3 beam;
    /** Align's line. */
    private Vec3 lineFrom, lineTo;
    /** Tessellate's pattern (the second eruption is its negative), or the dice roll. */
    private int pattern;
    /** Quick follow-up attacks granted by double sixes. */
    private int bonusAttacks;
    /** Orbit slot when this entity is a Mask (1-2; the true one uses 0). */
    private int maskIndex;
    /** Wanderers: positions plus their drift velocities. */
    private final List<double[]> wanderers = new ArrayList<>();
    /** Timed attack steps, run once the tick count reaches them. */
    private final List<Pending> pending = new ArrayList<>();
    /** Per-attack one-shot strike guard (cleared on state entry). */
    private final Set<UUID> struck = new HashSet<>();
    /** Per-player cooldowns so per-tick checks don't punish every tick. */
    private final Map<UUID, Integer> punished = new HashMap<>();
    /**
     * The player drawing this master in; absorbing drops back to DOWNED when this is null, removed
     * or in another level.
     */
    @Nullable
    private ServerPlayer absorber;
    /** The hand holding the absorbing Regulator. */
    private InteractionHand absorbHand = InteractionHand.MAIN_HAND;
    /** Flinch recoil: a brief drift away after being pointed at. */
    private int recoilTicks;
    /**
     * Unit direction of the flinch drift, scaled each tick by the remaining recoilTicks.
     */
    private Vec3 recoilDir = Vec3.f_82478_;
    /**
     * Starts far in the past so the first flinch passes both the 40-tick repeat guard and the
     * 200-tick speech gap, even at tick zero.
     */
    private int lastFlinch = -1000;
    /** Pleads once per downing when a charged Regulator comes near. */
    private boolean begged;
    /** Client-side animation clock, reset when the state changes; drives the poses. */
    public int clientStateTicks;

    /**
     * A one-shot step due at an absolute tick count; later fills in when from the current count
     * plus a delay.
     */
    private static final class Pending {
        final int when;
        final Runnable action;

        Pending(int when, Runnable action) {
            this.when = when;
            this.action = action;
        }
    }

    /**
     * Spawns with the registered type; Masks uses this to create its decoys.
     */
    public EntityOrderChaos(Level world) {
        this(EternityEntities.ORDER_AND_CHAOS.get(), world);
    }

    /**
     * Starts the orbit at a random angle between 0 and two pi, so two masters circling one player
     * don't start in step. The f_19794_ flag set here is set again every tick in m_8107_.
     */
    public EntityOrderChaos(EntityType<? extends EntityOrderChaos> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.f_19811_ = true;
        this.m_20242_(true);
        this.orbit = this.f_19796_.m_188500_() * Math.PI * 2;
    }

    /**
     * Gives every synced value its default: ORDER kind, ARRIVE state, full Integrity, not enraged
     * and not a decoy.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, (byte) 0);
        this.f_19804_.m_135372_(STATE, (byte) State.ARRIVE.ordinal());
        this.f_19804_.m_135372_(INTEGRITY, 1F);
        this.f_19804_.m_135372_(ENRAGED, false);
        this.f_19804_.m_135372_(MASK, false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1024D).m_22268_(Attributes.f_22278_, 1D);
    }

    /**
     * Only the client resets its clock here; the server's stateTicks is reset separately by
     * setState.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A fresh attack on the client: its animation counter starts back at zero.
        if (STATE.equals(key) && this.m_9236_().f_46443_)
            this.clientStateTicks = 0;
    }

    /**
     * Any byte other than 1, including the default 0, reads as ORDER.
     */
    public Kind getKind() {
        return this.f_19804_.m_135370_(KIND) == 1 ? Kind.CHAOS : Kind.ORDER;
    }

    public boolean isOrder() {
        return this.getKind() == Kind.ORDER;
    }

    /**
     * Writes the ordinal that getKind expects and updates the bar's title and colour at once
     * rather than waiting for the five-tick refresh in serverTick.
     */
    public void setKind(Kind kind) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        this.bossInfo.m_6456_(Component.m_237113_(kind == Kind.ORDER ? "Master Order" : "Lord Chaos"));
        this.bossInfo.m_6451_(kind == Kind.ORDER ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.BLUE);
    }

    public boolean isMask() {
        return this.f_19804_.m_135370_(MASK);
    }

    /**
     * The bounds check keeps a stray byte from throwing; anything out of range is treated as IDLE.
     */
    public State getState() {
        int index = this.f_19804_.m_135370_(STATE);
        return index >= 0 && index < State.values().length ? State.values()[index] : State.IDLE;
    }

    /**
     * Resetting stateTicks to 0 means the next serverTick raises it to 1 before the attack method
     * runs. That is why every attack sets itself up when stateTicks == 1. Clearing struck lets
     * each player be bitten again in a new attack; punished is not cleared here.
     */
    public void setState(State state) {
        this.f_19804_.m_135381_(STATE, (byte) state.ordinal());
        this.stateTicks = 0;
        this.struck.clear();
    }

    public float getIntegrity() {
        return this.f_19804_.m_135370_(INTEGRITY);
    }

    public boolean isEnraged() {
        return this.f_19804_.m_135370_(ENRAGED);
    }

    /** Beaten and waiting to be absorbed or to withdraw. */
    public boolean isDown() {
        return this.getState() == State.DOWNED;
    }

    /** Enrages: shorter pauses and harder hits. */
    public void enrage() {
        // Nothing in this class clears the flag again; the sound pitch and source differ by kind.
        this.f_19804_.m_135381_(ENRAGED, true);
        this.m_5496_(this.isOrder() ? SoundEvents.f_11894_ : EternitySounds.ENTITY_GLITCH.get(), 10F, 0.4F);
    }

    /** Starts fighting after a short pause. */
    public void engage() {
        // Leaves ARRIVE or TALK for IDLE with a base pause of 30 ticks, scaled by idle's pace and
        // never under 10.
        this.idle(30);
    }

    /** Caps the Integrity at the given value. */
    public void weaken(float integrity) {
        // Can only lower Integrity: weaken(0.5) at 0.8 sets 0.5, while weaken(0.5) at 0.3 leaves
        // 0.3.
        this.f_19804_.m_135381_(INTEGRITY, Math.min(this.getIntegrity(), integrity));
    }

    /** Ends any attack and starts rising away. */
    public void withdraw() {
        // The guard makes repeated calls harmless. endBusiness must run before setState because it
        // reads the current state to decide whether masks or the Crossing need clearing.
        if (this.getState() != State.WITHDRAW) {
            this.endBusiness();
            this.setState(State.WITHDRAW);
            this.m_5496_(EternitySounds.RIFT_CLOSE.get(), 10F, this.isOrder() ? 0.5F : 0.8F);
        }
    }

    public boolean isWithdrawing() {
        return this.getState() == State.WITHDRAW;
    }

    /** Cancels pending steps and wanderers, drops the masks and clears Order's crossing. */
    private void endBusiness() {
        this.pending.clear();
        this.wanderers.clear();
        if (this.getState() == State.MASKS)
            OrderAndChaos.INSTANCE.dropMasks();
        if (this.getState() == State.CROSSING && this.isOrder())
            OrderAndChaos.INSTANCE.setCrossing(null);
    }

    /** Horizontal direction of the current yaw. */
    private Vec3 facing() {
        // Builds the horizontal unit vector for the current yaw; eyes and mouth push forward along
        // it, and Align uses it when the target sits straight above or below.
        float yaw = (float) Math.toRadians(this.m_146908_());

        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    /** Centre of the body. */
    public Vec3 centre() {
        // With SCALE 0.38 and HEIGHT_PX 18, the centre is 0.38 * 18 * 0.5 = 3.42 blocks above the
        // entity's position.
        return new Vec3(this.m_20185_(), this.m_20186_() + SCALE * HEIGHT_PX * 0.5F, this.m_20189_());
    }

    /** Where beams start: in front of the centre. */
    public Vec3 eyes() {
        // 0.38 * 6.2 = 2.356 blocks ahead of the centre along the facing.
        return this.centre().m_82549_(this.facing().m_82490_(SCALE * 6.2D));
    }

    /** The mouth, below and in front of the centre. */
    public Vec3 mouth() {
        // 0.38 * 3.5 = 1.33 blocks below the centre and 2.356 ahead; Maw pulls toward this point
        // and Chaos breathes from it.
        return this.centre().m_82520_(0, -SCALE * 3.5D, 0).m_82549_(this.facing().m_82490_(SCALE * 6.2D));
    }

    /** Whether a downed master is within 48 blocks of the player. */
    public static boolean downedNear(Player player) {
        // Scans the loaded entities of the player's level; the distance must be strictly under 48.
        for (Entity entity : LoadedEntities.of(player.m_9236_()))
            if (entity instanceof EntityOrderChaos chaos && chaos.isDown() && chaos.m_20270_(player) < 48)
                return true;

        return false;
    }

    /** Whether the player is looking at a standing master within 48 blocks. */
    public static boolean standingBefore(Player player) {
        // Decoys and downed masters are skipped, but withdrawing or absorbing ones still count. A
        // dot product above 0.8 means the master lies within about 37 degrees of the player's look
        // direction.
        for (Entity entity : LoadedEntities.of(player.m_9236_()))
            if (entity instanceof EntityOrderChaos chaos && !chaos.isMask() && !chaos.isDown()) {
                Vec3 toward = chaos.centre().m_82546_(player.m_20299_(1));

                if (toward.m_82553_() < 48 && player.m_20252_(1).m_82526_(toward.m_82541_()) > 0.8D)
                    return true;
            }

        return false;
    }

    /**
     * Motion is zeroed every tick, so the entity moves only through the direct position sets in
     * glide and the attacks. The server runs the fight while the client only advances its
     * animation clock, before the superclass logic.
     */
    @Override
    public void m_8107_() {
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);

        if (!this.m_9236_().f_46443_)
            this.serverTick();
        else
            this.clientStateTicks++;

        super.m_8107_();
    }

    /**
     * Copying the yaw into the body fields each tick keeps the model from lagging behind turns
     * made by face.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Keep the body turned with the yaw.
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;
    }

    /**
     * The move call uses the current motion, which m_8107_ zeroes each tick, so the travel vector
     * has no effect on position.
     */
    @Override
    public void m_7023_(Vec3 travelVector) {
        // Positioned entirely by the attacks: no AI, no falling.
        float strafe = (float) travelVector.f_82479_;
        float vertical = (float) travelVector.f_82480_;
        float forward = (float) travelVector.f_82481_;
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    /** Puppet mode: a scripted position and facing, outside the fight. */
    public void puppet(@Nullable Vec3 at, @Nullable Entity face) {
        // Puppet mode is permanent. A master already withdrawing keeps WITHDRAW so it finishes
        // rising instead of stopping to talk.
        this.puppet = true;
        this.puppetAt = at;
        this.puppetFace = face;

        if (this.getState() != State.WITHDRAW)
            this.setState(State.TALK);
    }

    /**
     * Mirrors serverTick's WITHDRAW branch but removes the entity without telling the encounter.
     * Any other state only glides to puppetAt and turns toward puppetFace.
     */
    private void puppetTick() {
        this.stateTicks++;

        // Rise, then vanish.
        if (this.getState() == State.WITHDRAW) {
            this.m_6034_(this.m_20185_(), this.m_20186_() + 0.15D, this.m_20189_());
            if (this.stateTicks >= WITHDRAW_TICKS)
                this.m_146870_();

            return;
        }

        if (this.puppetAt != null)
            this.glide(this.puppetAt, 0.08D);

        if (this.puppetFace != null && !this.puppetFace.m_213877_())
            this.face(this.puppetFace);
    }

    /**
     * Order of work each tick: puppet check, encounter claim, clock, due timed steps, then target
     * selection and the state switch. Decoys stop after their orbit, and the boss bar refresh runs
     * only for true masters.
     */
    private void serverTick() {
        if (this.puppet) {
            this.puppetTick();
            return;
        }

        OrderAndChaos encounter = OrderAndChaos.INSTANCE;

        // The encounter decides whether this entity may keep running; if it declines, the entity
        // removes itself at once.
        if (!encounter.claim(this)) {
            this.m_146870_();
            return;
        }

        this.stateTicks++;
        // Pending steps run before the state switch and even after the attack that scheduled them
        // has returned to IDLE. For example, a Dice meteor scheduled at tick 32 with delay 39
        // strikes at tick 83, after the 80-tick idle.
        this.tickPending();

        // The participant list may be empty, in which case target is null and each attack must
        // cope with that.
        List<ServerPlayer> players = encounter.participants();
        ServerPlayer target = this.nearest(players);

        if (this.isMask()) {
            this.maskTick(target);
            return;
        }

        State state = this.getState();

        // Face the nearest player unless leaving, down or being absorbed.
        if (target != null && state != State.WITHDRAW && state != State.DOWNED && state != State.ABSORBING)
            this.face(target);

        // Drift away after a flinch, easing off.
        if (this.recoilTicks > 0 && state != State.WITHDRAW && state != State.DOWNED && state != State.ABSORBING) {
            // Push shrinks linearly from 0.9 at recoilTicks 12 to 0.075 at 1, for a total drift of
            // 0.9 * 78 / 12 = 5.85 blocks over the twelve ticks.
            double push = 0.9D * this.recoilTicks / 12.0D;
            this.m_6034_(this.m_20185_() + this.recoilDir.f_82479_ * push, this.m_20186_() + this.recoilDir.f_82480_ * push, this.m_20189_() + this.recoilDir.f_82481_ * push);
            this.recoilTicks--;
        }

        switch (state) {
            // The arena centre is (512.5, -511.5); Order waits at x 523.5 and Chaos at x 501.5,
            // both at y 128.
            case ARRIVE, TALK -> {
                // Hold a spot beside the arena centre, facing the speaker.
                this.glide(new Vec3(512.5D + (this.isOrder() ? 11 : -11), 128, -511.5D), 0.08D);
                ServerPlayer speaker = encounter.speaker();

                if (speaker != null)
                    this.face(speaker);
            }
            // With no participants, IDLE neither moves nor counts down, so the next attack waits
            // until someone is present.
            case IDLE -> {
                if (target != null) {
                    this.circle(target);

                    if (--this.cooldown <= 0)
                        this.choose(target);
                }
            }
            case DECREE -> this.decree(target);
            case EDICT -> this.edict(players);
            case TESSELLATE -> this.tessellate(target);
            case ALIGN -> this.align(target, players);
            case DICE -> this.dice(target, players);
            case MAW -> this.maw(target, players);
            case WANDER -> this.wander(target, players);
            case MASKS -> this.masks(target);
            case CROSSING -> this.crossing(target);
            case DOWNED -> this.downed(players);
            case ABSORBING -> this.absorbing();
            // Rising 0.15 per tick for WITHDRAW_TICKS gives 9 blocks. The encounter is told before
            // removal so it can update its own state.
            case WITHDRAW -> {
                this.m_6034_(this.m_20185_(), this.m_20186_() + 0.15D, this.m_20189_());

                if (this.stateTicks >= WITHDRAW_TICKS) {
                    encounter.withdrawn(this);
                    this.m_146870_();
                }
            }
        }

        // Refresh the boss bar every few ticks.
        if (this.f_19797_ % 5 == 0) {
            this.bossInfo.m_142711_(this.getIntegrity());

            String name = this.isOrder() ? "Master Order" : "Lord Chaos";
            this.bossInfo.m_6456_(Component.m_237113_(this.isDown() ? name + " (beaten)" : this.isEnraged() ? name + " (enraged)" : name));
            this.bossInfo.m_6451_(this.isDown() ? BossEvent.BossBarColor.WHITE : this.isOrder() ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.BLUE);
        }
    }

    /**
     * Due actions are collected first and run after the scan because an action may call later, and
     * adding to pending while iterating it would throw. A step scheduled by a due action waits at
     * least until the next tick.
     */
    private void tickPending() {
        Iterator<Pending> iterator = this.pending.iterator();
        List<Runnable> due = new ArrayList<>();

        while (iterator.hasNext()) {
            Pending pending = iterator.next();

            if (this.f_19797_ >= pending.when) {
                due.add(pending.action);
                iterator.remove();
            }
        }

        for (Runnable run : due)
            run.run();
    }

    /**
     * Called after tickPending in the same tick, so a delay of 0 runs next tick and a delay of d
     * runs d ticks from now.
     */
    private void later(int delay, Runnable action) {
        this.pending.add(new Pending(this.f_19797_ + delay, action));
    }

    /**
     * Compares squared distances; on a tie the earlier player in the list wins, and an empty list
     * gives null.
     */
    @Nullable
    private ServerPlayer nearest(List<ServerPlayer> players) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;

        for (ServerPlayer player : players) {
            double d = player.m_20280_(this);
            if (d < bestDistance) {
                bestDistance = d;
                best = player;
            }
        }

        return best;
    }

    /** Turns gradually toward the target. */
    private void face(Entity target) {
        // The atan2 angle minus 90 turns the offset into a yaw. Each call closes 12% (Order) or
        // 25% (Chaos) of the remaining angle, so turns ease out. At 90 degrees off, Order turns
        // about 10.8 degrees on the first tick.
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;

        // Order turns slower than Chaos.
        this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * (this.isOrder() ? 0.12F : 0.25F));
        this.f_20885_ = this.m_146908_();
    }

    /**
     * Each call covers a fixed fraction of the remaining distance, capped at 1.2 blocks. At rate
     * 0.08, a target 20 blocks off moves 1.6, capped to 1.2, and one 5 blocks off moves 0.4.
     */
    private void glide(Vec3 to, double rate) {
        Vec3 step = to.m_82546_(this.m_20182_()).m_82490_(rate);

        if (step.m_82553_() > 1.2D)
            step = step.m_82541_().m_82490_(1.2D);

        this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
    }

    /** IDLE movement: Order orbits steadily at constant height; Chaos spirals and bobs. */
    private void circle(ServerPlayer target) {
        // Order advances 0.012 radians a tick at radius 6, about 524 ticks per lap. Chaos's step
        // swings between -0.02 and 0.04, so it sometimes reverses. Its radius wanders from 4 to 9
        // and its height from -1.1 to 1.9 around the target.
        double radius, height;

        if (this.isOrder()) {
            this.orbit += 0.012D;
            radius = 6;
            height = 0.4D;
        } else {
            this.orbit += 0.03D * Mth.m_14031_(this.f_19797_ * 0.05F) + 0.01D;
            radius = 6.5D + 2.5D * Mth.m_14031_(this.f_19797_ * 0.07F);
            height = 0.4D + 1.5D * Mth.m_14031_(this.f_19797_ * 0.11F);
        }

        // Keep further away from a player carrying a Regulator.
        if (OrderAndChaos.carriesRegulator(target))
            radius += 4.0D;

        // The orbit point is clamped to the arena before gliding, so a player near the edge never
        // pulls a master outside the 50-block ring.
        this.glide(leashed(new Vec3(target.m_20185_() + Math.cos(this.orbit) * radius, target.m_20186_() + height, target.m_20189_() + Math.sin(this.orbit) * radius)), this.isOrder() ? 0.06D : 0.1D);
    }

    /** Keeps a position within 50 blocks of the arena centre. */
    private static Vec3 leashed(Vec3 to) {
        // Clamps only horizontally around (512.5, -511.5) and leaves y unchanged; a point 80
        // blocks east becomes (562.5, y, -511.5).
        double dx = to.f_82479_ - 512.5D, dz = to.f_82481_ - -511.5D;
        double reach = Math.sqrt(dx * dx + dz * dz);

        return reach > 50.0D ? new Vec3(512.5D + dx / reach * 50.0D, to.f_82480_, -511.5D + dz / reach * 50.0D) : to;
    }

    /**
     * Example: idle(50) enraged gives (int)(50 * 0.65) = 32 ticks, and an amused, enraged Chaos
     * gets (int)(50 * 0.845) = 42. The floor is 10. While bonusAttacks is positive the pause is a
     * flat 5 and one bonus is used up.
     */
    private void idle(int ticks) {
        this.setState(State.IDLE);
        // Enraged: shorter pauses.
        float pace = this.isEnraged() ? 0.65F : 1F;

        // An amused Chaos dawdles between attacks.
        if (!this.isOrder() && OrderAndChaos.INSTANCE.chaosAmused())
            pace *= 1.3F;

        // Bonus attacks follow almost at once.
        this.cooldown = this.bonusAttacks > 0 ? 5 : Math.max(10, (int) (ticks * pace));

        if (this.bonusAttacks > 0)
            this.bonusAttacks--;
    }

    /**
     * The Crossing check short-circuits, so summonCrossing is only called after the kind, the 35%
     * roll and the half-Integrity test pass. A started Crossing leaves last unchanged, so the next
     * ordinary pick still avoids the previous ordinary attack.
     */
    private void choose(ServerPlayer target) {
        // Order may start a Crossing with Chaos when either is below half Integrity.
        if (this.isOrder() && OrderAndChaos.INSTANCE.chaos() != null && this.f_19796_.m_188503_(100) < 35 && (this.getIntegrity() < 0.5F || OrderAndChaos.INSTANCE.chaos().getIntegrity() < 0.5F) && OrderAndChaos.INSTANCE.summonCrossing()) {
            this.setState(State.CROSSING);
            return;
        }

        State[] pool = this.isOrder() ? ORDER_ATTACKS : CHAOS_ATTACKS;
        State pick;

        // Rejection sampling: with four entries and one excluded, each of the other three is
        // equally likely.
        do {
            pick = pool[this.f_19796_.m_188503_(pool.length)];
        } while (pick == this.last);

        this.last = pick;
        this.setState(pick);
    }

    /** Joins a Crossing started by the other master, if idle. */
    public boolean joinCrossing() {
        // Only an idle master joins; a false return leaves the caller to carry on without it.
        if (this.getState() != State.IDLE)
            return false;

        this.setState(State.CROSSING);
        return true;
    }

    /** Damage multiplier from the encounter, raised when enraged. */
    private float might() {
        // The encounter's per-kind multiplier times 1.3 when enraged; a base of 1.0 becomes 1.3.
        return OrderAndChaos.INSTANCE.might(this.getKind()) * (this.isEnraged() ? 1.3F : 1F);
    }

    // ===================== ORDER ATTACKS =====================

    /** Decree: a beam lands near the target, then slowly tracks them. */
    private void decree(@Nullable ServerPlayer target) {
        // The beam lands up to 5 blocks off the target on each horizontal axis, or on this
        // master's own position when there is no target.
        if (this.stateTicks == 1) {
            this.m_5496_(EternitySounds.COMET_BLAST.get(), 8F, 0.6F);
            this.beam = target != null ? target.m_20182_().m_82520_(this.f_19796_.m_188500_() * 10 - 5, 0, this.f_19796_.m_188500_() * 10 - 5) : this.m_20182_();
        }

        if (this.beam != null && target != null) {
            Vec3 toward = target.m_20182_().m_82546_(this.beam);
            // The beam moves at most 0.32 blocks a tick (0.42 enraged) and never overshoots, since
            // the step is capped by the remaining distance.
            double step = Math.min(toward.m_82553_(), this.isEnraged() ? 0.42D : 0.32D);

            if (step > 0.001D)
                this.beam = this.beam.m_82549_(toward.m_82541_().m_82490_(step));
        }

        if (this.beam != null && this.stateTicks % 2 == 0) {
            // From the eyes, not the centre.
            Vec3 from = this.eyes();
            this.fx((byte) 2, from.f_82479_, from.f_82480_, from.f_82481_, this.beam.f_82479_, this.beam.f_82480_, this.beam.f_82481_, 14, 3);
        }

        // Checked every fifth tick for a 2.2-block radius at 7% each, up to 14 checks over the
        // 70-tick attack.
        if (this.beam != null && this.stateTicks % 5 == 0)
            this.hurtNear(this.beam, 2.2D, 0.07F, 0);

        if (this.stateTicks >= 70)
            this.idle(50);
    }

    /** Edict: one rule is proclaimed and breaking it is punished. */
    private void edict(List<ServerPlayer> players) {
        // The rule lasts as long as the attack.
        int duration = 110;

        // The encounter stores the rule for its duration so other code can read it back. Clearing
        // punished keeps cooldowns left by Wander or an earlier Edict from sparing anyone.
        if (this.stateTicks == 1) {
            int rule = this.f_19796_.m_188503_(EDICTS.length);
            OrderAndChaos.INSTANCE.decree(rule, duration);
            this.fx((byte) 19, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 0, 0, rule, duration);
            OrderAndChaos.speak(true, EDICTS[rule]);
            this.m_5496_(EternitySounds.FINALE_DRUMS.get(), 10F, 0.5F);
            this.m_5496_(SoundEvents.f_11894_, 8F, 0.3F);
            this.punished.clear();
        }

        // Read back from the encounter rather than kept locally; only non-negative values count as
        // an active rule. Rule 1, "DO NOT STRIKE.", is enforced in the damage handler instead.
        int rule = OrderAndChaos.INSTANCE.edict();

        // The first 20 ticks are a grace period after the proclamation.
        if (rule >= 0 && this.stateTicks > 20) {
            for (ServerPlayer player : players) {
                if (rule == 0) {
                    // Squared movement against the f_19790_, f_19791_ and f_19792_ coordinates;
                    // the y term is clamped at zero so only upward change counts. The 0.003
                    // threshold is about 0.055 blocks of movement.
                    double moved = Math.pow(player.m_20185_() - player.f_19790_, 2) + Math.pow(player.m_20189_() - player.f_19792_, 2) + Math.pow(Math.max(0, player.m_20186_() - player.f_19791_), 2);

                    if (moved > 0.003D)
                        this.punish(player);
                } else if (rule == 2) {
                    Vec3 toward = this.eyes().m_82546_(player.m_20299_(1)).m_82541_();

                    // A dot product under 0.7 means the player's look is more than about 46
                    // degrees away from the eyes.
                    if (player.m_20252_(1).m_82526_(toward) < 0.7D)
                        this.punish(player);
                }
            }
        }

        // The rule's 110-tick duration ends together with the attack.
        if (this.stateTicks >= duration)
            this.idle(45);
    }

    /** Punishes a player, at most once a second. */
    public void punish(ServerPlayer player) {
        // Keyed by UUID with a 20-tick gap; the same map also gates Wander's 10-tick hits, so the
        // two share timestamps.
        Integer lastTime = this.punished.get(player.m_20148_());
        if (lastTime != null && this.f_19797_ - lastTime < 20)
            return;

        this.punished.put(player.m_20148_(), this.f_19797_);
        this.fx((byte) 20, player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0, 0, 0, 14);
        this.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 3F, 1.4F);
        this.judge(player, 0.12F);
    }

    /** Tessellate: a 5x5 grid of 3-block tiles erupts in a symmetric pattern, then in its negative. */
    private void tessellate(@Nullable ServerPlayer target) {
        // Tessellate flashes a pattern on a 5x5 grid for 35 ticks, erupts it, then flashes and
        // erupts its complement at tick 67. The focus is snapped to the middle of a 3-block cell:
        // x 10.2 gives floor(3.4) * 3 + 1.5 = 10.5.
        if (this.stateTicks == 1) {
            if (target == null) {
                this.idle(20);
                return;
            }

            this.focus = new Vec3(Math.floor(target.m_20185_() / 3) * 3 + 1.5D, target.m_20186_(), Math.floor(target.m_20189_() / 3) * 3 + 1.5D);
            this.pattern = this.symmetricPattern();
            this.fx((byte) 21, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 3, 0, 0, this.pattern, 35);
            this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 8F, 0.45F);
        }

        if (this.focus == null)
            return;

        if (this.stateTicks == 35) {
            this.erupt(this.pattern);

            // The negative: everything but the pattern.
            this.fx((byte) 21, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 3, 0, 0, ~this.pattern & 0x1FFFFFF, 32);
        }

        // Masking the complement to the low 25 bits keeps exactly the tiles the first eruption
        // left unlit.
        if (this.stateTicks == 67)
            this.erupt(~this.pattern & 0x1FFFFFF);

        if (this.stateTicks >= 85)
            this.idle(45);
    }

    /** A 5x5 pattern mirrored on both axes, with 8 to 17 lit tiles. */
    private int symmetricPattern() {
        // Nine random bits describe one quadrant, including the middle row and column, and min(i,
        // 4 - i) folds all 25 tiles onto them. A corner-quadrant bit lights 4 tiles, a middle-row
        // or middle-column bit 2, and the centre bit 1. The 8 to 17 range is symmetric about 25,
        // so the complement also has 8 to 17 tiles.
        while (true) {
            int quarter = this.f_19796_.m_188503_(1 << 9);
            int mask = 0, count = 0;

            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 5; j++) {
                    int qi = Math.min(i, 4 - i), qj = Math.min(j, 4 - j);

                    if ((quarter >> (qi * 3 + qj) & 1) != 0) {
                        mask |= 1 << (i * 5 + j);
                        count++;
                    }
                }

            if (count >= 8 && count <= 17)
                return mask;
        }
    }

    /**
     * A player's offset divided by 3 plus 2.5 gives the column: at the focus floor(2.5) = 2, and 4
     * blocks east floor(3.83) = 3. So the grid spans 7.5 blocks each way. Every player in the
     * level is checked, not only participants, and must be within 4 blocks of the focus height.
     */
    private void erupt(int lit) {
        this.fx((byte) 22, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 3, 0, 0, lit, 16);
        this.m_9236_().m_6263_(null, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 6F, 1.1F);

        for (Player player : this.m_9236_().m_6907_()) {
            int i = Mth.m_14107_((player.m_20185_() - this.focus.f_82479_) / 3 + 2.5D), j = Mth.m_14107_((player.m_20189_() - this.focus.f_82481_) / 3 + 2.5D);

            if (i >= 0 && i < 5 && j >= 0 && j < 5 && Math.abs(player.m_20186_() - this.focus.f_82480_) < 4 && (lit >> (i * 5 + j) & 1) != 0) {
                this.judge(player, 0.18F);
                EntityDestroyerArmor.shove(player, 0, 0.6D, 0);
            }
        }
    }

    /** Align: players are pulled toward a line, which then fires. */
    private void align(@Nullable ServerPlayer target, List<ServerPlayer> players) {
        // The line starts under this master at the target's height and runs 44 blocks toward the
        // target. When the target is straight above or below, the current facing is used instead.
        if (this.stateTicks == 1) {
            if (target == null) {
                this.idle(20);
                return;
            }

            Vec3 start = new Vec3(this.m_20185_(), target.m_20186_(), this.m_20189_());
            Vec3 dir = new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_());
            dir = dir.m_82556_() < 1.0E-4D ? this.facing() : dir.m_82541_();

            this.lineFrom = start;
            this.lineTo = start.m_82549_(dir.m_82490_(44));

            this.fx((byte) 23, this.lineFrom.f_82479_, this.lineFrom.f_82480_, this.lineFrom.f_82481_, this.lineTo.f_82479_, this.lineTo.f_82480_, this.lineTo.f_82481_, 0, 46);
            this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 8F, 0.5F);
        }

        if (this.lineFrom == null)
            return;

        // Pull players within 22 blocks toward the line.
        if (this.stateTicks < 40) {
            for (ServerPlayer player : players) {
                Vec3 on = nearestOnLine(player.m_20182_(), this.lineFrom, this.lineTo);
                Vec3 pull = on.m_82546_(player.m_20182_());
                pull = new Vec3(pull.f_82479_, 0, pull.f_82481_);

                if (pull.m_82556_() > 0.04D && pull.m_82553_() < 22D) {
                    pull = pull.m_82541_().m_82490_(0.075D);
                    EntityDestroyerArmor.shove(player, pull.f_82479_, 0, pull.f_82481_);
                }
            }
        }

        // Fires two ticks after the pull stops. Hits land within 1.8 blocks of the segment,
        // measured in 3D, and within 3 blocks of its height, for any player in the level.
        if (this.stateTicks == 42) {
            Vec3 from = this.eyes();
            this.fx((byte) 24, this.lineFrom.f_82479_, this.lineFrom.f_82480_ + 0.5D, this.lineFrom.f_82481_, this.lineTo.f_82479_, this.lineTo.f_82480_ + 0.5D, this.lineTo.f_82481_, 0, 18);
            this.fx((byte) 2, from.f_82479_, from.f_82480_, from.f_82481_, this.lineFrom.f_82479_, this.lineFrom.f_82480_, this.lineFrom.f_82481_, 14, 10);
            this.m_9236_().m_6263_(null, this.lineFrom.f_82479_, this.lineFrom.f_82480_, this.lineFrom.f_82481_, EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 10F, 0.7F);

            for (Player player : this.m_9236_().m_6907_())
                if (nearestOnLine(player.m_20182_(), this.lineFrom, this.lineTo).m_82554_(player.m_20182_()) < 1.8D && Math.abs(player.m_20186_() - this.lineFrom.f_82480_) < 3)
                    this.judge(player, 0.26F);
        }

        if (this.stateTicks >= 60)
            this.idle(50);
    }

    /**
     * Projects p onto segment ab and clamps the parameter to 0..1. With a = (0,0,0), b = (10,0,0)
     * and p = (15,0,3), t = 1.5 clamps to 1 and gives (10,0,0). A zero-length segment returns a.
     */
    private static Vec3 nearestOnLine(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        double t = len < 1.0E-6D ? 0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);

        return a.m_82549_(ab.m_82490_(t));
    }

    // ===================== BOTH =====================

    /** Crossing: Order drives a tracking beam at the target while Chaos breathes into the same point. */
    private void crossing(@Nullable ServerPlayer target) {
        // Crossing has one shared point owned by Order; Chaos only reads it.
        OrderAndChaos encounter = OrderAndChaos.INSTANCE;

        // Flank the target, one master on each side.
        if (target != null) {
            // The side vector is perpendicular to the line from the arena centre to the target.
            // Order flanks at +12 and Chaos at -12, both 2 blocks up. A target at the exact centre
            // falls back to the x axis.
            Vec3 side = new Vec3(-(target.m_20189_() - -511.5D), 0, target.m_20185_() - 512.5D);
            side = side.m_82556_() < 1.0E-4D ? new Vec3(1, 0, 0) : side.m_82541_();

            this.glide(leashed(target.m_20182_().m_82549_(side.m_82490_(this.isOrder() ? 12 : -12)).m_82520_(0, 2, 0)), 0.08D);
        }

        if (this.isOrder()) {
            // Order sets the shared point, moves it toward the target at up to 0.28 a tick, draws
            // and damages it. After 80 ticks it clears the point, which is what ends the attack
            // for Chaos.
            if (this.stateTicks == 1) {
                Vec3 start = target != null ? target.m_20182_().m_82520_(this.f_19796_.m_188500_() * 14 - 7, 0, this.f_19796_.m_188500_() * 14 - 7) : this.m_20182_();
                encounter.setCrossing(start);
                OrderAndChaos.speak(true, "Brother.");
                OrderAndChaos.speak(false, "Oh, THIS one. I love this one.");
            }

            Vec3 at = encounter.crossing();

            if (at != null && target != null) {
                Vec3 toward = target.m_20182_().m_82546_(at);
                double step = Math.min(toward.m_82553_(), 0.28D);
                at = step > 0.001D ? at.m_82549_(toward.m_82541_().m_82490_(step)) : at;
                encounter.setCrossing(at);
            }

            if (at != null && this.stateTicks % 2 == 0) {
                Vec3 from = this.eyes();
                this.fx((byte) 2, from.f_82479_, from.f_82480_, from.f_82481_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 3);
            }

            if (at != null && this.stateTicks % 5 == 0)
                this.hurtNear(at, 2.4D, 0.12F, 0.3D);

            if (this.stateTicks >= 80) {
                encounter.setCrossing(null);
                this.idle(50);
            }
        } else {
            Vec3 at = encounter.crossing();

            if (at != null && this.stateTicks % 2 == 0) {
                Vec3 from = this.mouth();
                this.fx((byte) 28, from.f_82479_, from.f_82480_, from.f_82481_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 3);
            }

            // The five-tick grace keeps Chaos from quitting before Order's first tick has set the
            // point; 90 ticks is a hard cap.
            if ((at == null && this.stateTicks > 5) || this.stateTicks > 90)
                this.idle(40);
        }
    }

    // ===================== CHAOS ATTACKS =====================

    /** Dice: two dice are rolled and their sum picks the outcome. */
    private void dice(@Nullable ServerPlayer target, List<ServerPlayer> players) {
        // Dice rolls two dice and stores them as tens and units: 3 and 5 become 35, summed back to
        // 8 when the roll resolves at tick 32. The marker lands up to 4 blocks off the target on
        // each horizontal axis.
        if (this.stateTicks == 1) {
            if (target == null) {
                this.idle(20);
                return;
            }

            int a = 1 + this.f_19796_.m_188503_(6), b = 1 + this.f_19796_.m_188503_(6);
            this.pattern = a * 10 + b;
            this.focus = target.m_20182_().m_82520_(this.f_19796_.m_188500_() * 8 - 4, 0, this.f_19796_.m_188500_() * 8 - 4);
            this.fx((byte) 25, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 0, 0, 0, this.pattern, 30);
            OrderAndChaos.speak(false, "Let's see what we get!");
            this.m_5496_(EternitySounds.ENTITY_GLITCH.get(), 6F, 1.4F);
        }

        if (this.stateTicks == 32)
            this.roll(this.pattern / 10 + this.pattern % 10, players);

        if (this.stateTicks >= 80)
            this.idle(30);
    }

    /**
     * Sums 2 to 12 select the outcome. Only 12 reaches the default (double sixes), a 1 in 36
     * chance, while 7 has 6 in 36.
     */
    private void roll(int sum, List<ServerPlayer> players) {
        switch (sum) {
            case 2 -> {
                OrderAndChaos.speak(false, "Snake eyes! Oh, that's bad. For you.");

                for (ServerPlayer player : players) {
                    Vec3 at = player.m_20182_();
                    this.fx((byte) 16, at.f_82479_, at.f_82480_, at.f_82481_, 5, 0, 0, 0, 16);
                    // The blast position is captured at roll time, so it strikes where each player
                    // stood 16 ticks earlier.
                    this.later(16, () -> this.hurtNear(at, 5D, 0.3F, 0.8D));
                }
            }
            case 3, 4 -> {
                OrderAndChaos.speak(false, "Stars! Everyone loves stars.");

                // Ten meteors rain down on random players, staggered.
                for (int i = 0; i < 10; i++) {
                    // Returns from the whole roll when nobody is listed, so no meteors are
                    // scheduled.
                    ServerPlayer player = players.isEmpty() ? null : players.get(this.f_19796_.m_188503_(players.size()));
                    if (player == null)
                        return;

                    // Each meteor lands up to 6 blocks from its player and falls from 45 blocks
                    // above with up to 15 blocks of horizontal offset. The trail shows at the
                    // delay and the impact lands 12 ticks later.
                    Vec3 land = player.m_20182_().m_82520_(this.f_19796_.m_188500_() * 12 - 6, 0, this.f_19796_.m_188500_() * 12 - 6);
                    Vec3 from = land.m_82520_(this.f_19796_.m_188500_() * 30 - 15, 45, this.f_19796_.m_188500_() * 30 - 15);
                    int delay = this.f_19796_.m_188503_(40);

                    this.later(delay, () -> this.fx((byte) 26, from.f_82479_, from.f_82480_, from.f_82481_, land.f_82479_, land.f_82480_, land.f_82481_, 0, 12));
                    this.later(delay + 12, () -> {
                        this.fx((byte) 16, land.f_82479_, land.f_82480_, land.f_82481_, 2.5F, 0, 0, 0, 1);
                        this.m_9236_().m_6263_(null, land.f_82479_, land.f_82480_, land.f_82481_, EternitySounds.COMET_IMPACT.get(), SoundSource.HOSTILE, 4F, 1.2F);
                        this.hurtNear(land, 2.6D, 0.15F, 0.4D);
                    });
                }
            }
            case 5, 6 -> {
                OrderAndChaos.speak(false, "Shuffle!");

                for (ServerPlayer player : players)
                    this.scatter(player);
            }
            case 7 -> {
                OrderAndChaos.speak(false, "Oops. That was a heal. Forget you saw that.");

                // A quarter of their health back for everyone.
                for (ServerPlayer player : players) {
                    LivingEntity body = EntityDestroyerArmor.body(player);
                    // Heals a quarter of EntityDestroyerArmor.health(body), capped at the maximum.
                    body.m_21153_(Math.min(body.m_21233_(), body.m_21223_() + EntityDestroyerArmor.health(body) * 0.25F));
                }
            }
            case 8, 9 -> {
                OrderAndChaos.speak(false, "Up you go!");

                for (ServerPlayer player : players) {
                    this.judge(player, 0.12F);
                    EntityDestroyerArmor.fling(player, 0, 1.3D, 0);
                    // Thirty ticks later a blast strikes wherever the flung player is then, read
                    // at that moment.
                    this.later(30, () -> {
                        Vec3 at = player.m_20182_();
                        this.fx((byte) 16, at.f_82479_, at.f_82480_, at.f_82481_, 3F, 0, 0, 0, 1);
                        this.hurtNear(at, 3D, 0.15F, 0);
                    });
                }
            }
            case 10, 11 -> {
                OrderAndChaos.speak(false, "Ow! Ha! Worth it.");
                // Chaos hurts itself by 0.06 Integrity, clamped at 0; reaching 0 knocks it down
                // like a player hit would.
                this.f_19804_.m_135381_(INTEGRITY, Math.max(0, this.getIntegrity() - 0.06F));
                this.m_5496_(EternitySounds.COMET_IMPACT.get(), 6F, 1.4F);

                if (this.getIntegrity() <= 0)
                    this.fallDazed();
            }
            default -> {
                OrderAndChaos.speak(false, "Double sixes! Again, again!");
                // The next two idle calls use the 5-tick pause, then normal pacing returns.
                this.bonusAttacks = 2;
            }
        }
    }

    private void scatter(ServerPlayer target) {
        // Sends the player to a random point 4 to 17 blocks from the arena centre at y 120, facing
        // the opposite way.
        double a = this.f_19796_.m_188500_() * Math.PI * 2, r = 4 + this.f_19796_.m_188500_() * 13;
        double x = 512.5D + Math.cos(a) * r, z = -511.5D + Math.sin(a) * r;

        this.fx((byte) 18, target.m_20185_(), target.m_20186_(), target.m_20189_(), x, 120.0D, z, 0, 20);
        EntityDestroyerArmor.place(target, x, 120.0D, z, target.m_146908_() + 180, target.m_146909_());
        this.m_9236_().m_6263_(null, x, 120.0D, z, SoundEvents.f_11852_, SoundSource.HOSTILE, 2F, 0.5F);

        // Shuffle the hotbar (Fisher-Yates).
        ItemStack[] hotbar = new ItemStack[9];

        // Copies the first nine inventory slots, shuffles them with Fisher-Yates and writes them
        // back, so every order of the hotbar is equally likely.
        for (int i = 0; i < 9; i++)
            hotbar[i] = target.m_150109_().f_35974_.get(i);

        for (int i = 8; i > 0; i--) {
            int j = this.f_19796_.m_188503_(i + 1);
            ItemStack swap = hotbar[i];

            hotbar[i] = hotbar[j];
            hotbar[j] = swap;
        }

        for (int i = 0; i < 9; i++)
            target.m_150109_().f_35974_.set(i, hotbar[i]);

        target.f_36095_.m_38946_();

        this.judge(target, 0.06F);
    }

    /** Maw: pulls players toward the mouth and bites those who get close. */
    private void maw(@Nullable ServerPlayer target, List<ServerPlayer> players) {
        // Until tick 70, Chaos holds a spot 10 blocks beyond the target on its own side and 1
        // block lower.
        if (target != null && this.stateTicks < 70) {
            Vec3 away = new Vec3(this.m_20185_() - target.m_20185_(), 0, this.m_20189_() - target.m_20189_());
            away = away.m_82556_() < 1.0E-4D ? new Vec3(1, 0, 0) : away.m_82541_();

            this.glide(target.m_20182_().m_82549_(away.m_82490_(10)).m_82520_(0, -1, 0), 0.08D);
        }

        if (this.stateTicks == 8) {
            this.m_5496_(EternitySounds.AMBIENT_RUMBLE.get(), 10F, 0.5F);
            OrderAndChaos.speak(false, "Come here. Come HERE.");
        }

        // Suck everyone in range toward the mouth; chomp when close.
        if (this.stateTicks >= 10 && this.stateTicks <= 70) {
            Vec3 mouth = this.mouth();

            for (ServerPlayer player : players) {
                Vec3 to = mouth.m_82546_(player.m_20182_().m_82520_(0, 1, 0));
                double d = to.m_82553_();

                if (d > 26)
                    continue;

                // Pull strength falls off with distance, 0.1 * (1 - d / 30): 0.083 at 5 blocks and
                // 0.013 at 26. Vertical pull is halved.
                Vec3 pull = to.m_82541_().m_82490_(0.1D * (1 - d / 30));
                EntityDestroyerArmor.shove(player, pull.f_82479_, pull.f_82480_ * 0.5D, pull.f_82481_);

                if (this.stateTicks % 5 == 0)
                    this.fx((byte) 17, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, 8);

                // struck allows one bite per player per attack. The fling reverses the pull times
                // 15: at 4 blocks the pull is about 0.087, so the horizontal throw is about 1.3.
                if (d < 4.5D && this.struck.add(player.m_20148_())) {
                    this.m_9236_().m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, EternitySounds.COMET_IMPACT.get(), SoundSource.HOSTILE, 6F, 1.2F);
                    this.judge(player, 0.25F);
                    EntityDestroyerArmor.fling(player, -pull.f_82479_ * 15, 0.9D, -pull.f_82481_ * 15);
                }
            }
        }

        if (this.stateTicks >= 80)
            this.idle(40);
    }

    /** Wander: five drifting wanderers that hurt on touch. */
    private void wander(@Nullable ServerPlayer target, List<ServerPlayer> players) {
        // Wander releases five drifters 4 to 10 blocks around the target, 0.8 above its feet. Each
        // entry is [x, y, z, vx, vz]; y is never changed afterward.
        if (this.stateTicks == 1) {
            this.wanderers.clear();

            if (target == null) {
                this.idle(20);
                return;
            }

            for (int i = 0; i < 5; i++) {
                double a = this.f_19796_.m_188500_() * Math.PI * 2, r = 4 + this.f_19796_.m_188500_() * 6;
                this.wanderers.add(new double[]{target.m_20185_() + Math.cos(a) * r, target.m_20186_() + 0.8D, target.m_20189_() + Math.sin(a) * r, 0, 0});
            }

            OrderAndChaos.speak(false, "Go on, little ones. Go play.");
            this.m_5496_(EternitySounds.ENTITY_GLITCH.get(), 6F, 0.8F);
        }

        for (double[] wanderer : this.wanderers) {
            // A jittery walk: steer a little, occasionally jump, always kept within the leash.
            wanderer[3] = Mth.m_14008_(wanderer[3] + (this.f_19796_.m_188500_() - 0.5D) * 0.12D, -0.35D, 0.35D);
            wanderer[4] = Mth.m_14008_(wanderer[4] + (this.f_19796_.m_188500_() - 0.5D) * 0.12D, -0.35D, 0.35D);

            if (this.f_19796_.m_188503_(35) == 0) {
                wanderer[0] += this.f_19796_.m_188500_() * 10 - 5;
                wanderer[2] += this.f_19796_.m_188500_() * 10 - 5;
            }

            wanderer[0] += wanderer[3];
            wanderer[2] += wanderer[4];
            Vec3 at = leashed(new Vec3(wanderer[0], wanderer[1], wanderer[2]));
            wanderer[0] = at.f_82479_;
            wanderer[2] = at.f_82481_;

            if (this.stateTicks % 2 == 0)
                this.fx((byte) 27, wanderer[0], wanderer[1], wanderer[2], 1.3D, 0, 0, 0, 3);

            for (ServerPlayer player : players)
                if (Math.sqrt(player.m_20275_(wanderer[0], wanderer[1], wanderer[2])) < 1.8D) {
                    // At most one hit per player every half second.
                    Integer hit = this.punished.get(player.m_20148_());
                    // Shares the punished map with Edict, so a recent Edict punishment can also
                    // delay a wanderer hit.
                    if (hit != null && this.f_19797_ - hit < 10)
                        continue;
                    this.punished.put(player.m_20148_(), this.f_19797_);

                    this.judge(player, 0.1F);
                    EntityDestroyerArmor.shove(player, wanderer[3] * 3, 0.5D, wanderer[4] * 3);
                }
        }

        // Chaos keeps its normal orbit while the wanderers move, unlike the standing attacks.
        if (target != null)
            this.circle(target);

        if (this.stateTicks >= 140) {
            this.wanderers.clear();
            this.idle(40);
        }
    }

    /** Masks: two decoys orbit the target with the true one; striking a decoy backfires. */
    private void masks(@Nullable ServerPlayer target) {
        // The two decoys are Chaos-kind entities flagged as masks with Order's-style copy of
        // enraged state and Integrity, in orbit slots 1 and 2. Each is registered with the
        // encounter before being added to the level. They run only maskTick, and the true one
        // orbits in slot 0.
        if (this.stateTicks == 1) {
            OrderAndChaos.speak(false, "Guess which one!");
            this.m_5496_(EternitySounds.ENTITY_GLITCH.get(), 8F, 1.2F);

            for (int i = 1; i <= 2; i++) {
                EntityOrderChaos mask = new EntityOrderChaos(this.m_9236_());
                mask.setKind(Kind.CHAOS);
                mask.f_19804_.m_135381_(MASK, true);
                // Decoys copy the true one's look.
                mask.f_19804_.m_135381_(ENRAGED, this.isEnraged());
                mask.f_19804_.m_135381_(INTEGRITY, this.getIntegrity());
                mask.maskIndex = i;
                mask.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0);
                mask.setState(State.IDLE);
                OrderAndChaos.INSTANCE.addMask(mask);
                this.m_9236_().m_7967_(mask);
                this.fx((byte) 18, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 20);
            }
        }

        if (target != null) {
            this.orbitAs(0, target);

            // Every 40 ticks from tick 20 a blast is marked under the target and strikes that spot
            // 14 ticks later.
            if (this.stateTicks % 40 == 20) {
                Vec3 at = target.m_20182_();
                this.fx((byte) 16, at.f_82479_, at.f_82480_, at.f_82481_, 2, 0, 0, 0, 14);
                this.later(14, () -> this.hurtNear(at, 2.2D, 0.1F, 0.3D));
            }
        }

        // Ends at 200 ticks, or once the encounter's mask list is empty after the first five
        // ticks.
        if (this.stateTicks >= 200 || (OrderAndChaos.INSTANCE.masks().isEmpty() && this.stateTicks > 5)) {
            OrderAndChaos.INSTANCE.dropMasks();
            this.idle(40);
        }
    }

    /** Orbits the target, each index a third of a circle apart. */
    private void orbitAs(int index, ServerPlayer target) {
        // The angle comes from the level's m_46467_ value, which all three read alike, so the
        // slots stay a third of a circle apart however late each was spawned. The radius swings 7
        // ± 1.5.
        double a = this.m_9236_().m_46467_() * 0.035D + index * Math.PI * 2 / 3, r = 7 + Math.sin(this.m_9236_().m_46467_() * 0.06D + index) * 1.5D;
        this.glide(leashed(new Vec3(target.m_20185_() + Math.cos(a) * r, target.m_20186_() + 0.6D, target.m_20189_() + Math.sin(a) * r)), 0.15D);
    }

    /**
     * A decoy only faces and orbits; it never changes state or attacks.
     */
    private void maskTick(@Nullable ServerPlayer target) {
        if (target != null) {
            this.face(target);
            this.orbitAs(this.maskIndex, target);
        }
    }

    // ===================== DOWNED / ABSORBED =====================

    /** Knocked down: drops the current attack and lies dazed. */
    private void fallDazed() {
        // endBusiness runs while the old state is still set, so masks and the Crossing are cleaned
        // up. Resetting begged lets each downing plead once.
        this.endBusiness();
        this.f_19804_.m_135381_(INTEGRITY, 0F);
        this.begged = false;
        this.setState(State.DOWNED);
        this.m_5496_(EternitySounds.COMET_IMPACT.get(), 10F, 0.4F);
        this.m_5496_(EternitySounds.RIFT_CLOSE.get(), 10F, 0.6F);
        OrderAndChaos.speak(this.isOrder(), this.isOrder() ? "This... is... IRREGULAR." : "Ha... ha. Oh. Oh, that actually hurt.");
    }

    /**
     * Sinks 0.08 a tick for ticks 1 to 29, 2.32 blocks in all. Prompts go out on ticks 1, 21, 41
     * and so on, and DOWN_TICKS later the master withdraws.
     */
    private void downed(List<ServerPlayer> players) {
        // Sink for the first 30 ticks, then hold.
        this.m_6034_(this.m_20185_(), this.m_20186_() - (this.stateTicks < 30 ? 0.08D : 0), this.m_20189_());

        if (this.stateTicks % 20 == 1) {
            MutableComponent prompt = Component.m_237113_((this.isOrder() ? "Master Order" : "Lord Chaos") + " is beaten. Raise a charged Astral Regulator at him, now!");
            prompt.m_6270_(prompt.m_7383_().m_131140_(this.isOrder() ? ChatFormatting.GOLD : ChatFormatting.AQUA));

            for (ServerPlayer player : players)
                player.m_5661_(prompt, true);
        }

        // Plead once when a charged Regulator comes within 20 blocks.
        if (!this.begged)
            for (ServerPlayer player : players)
                if (ItemAstralRegulator.holdsCharged(player) && player.m_20270_(this) < 20) {
                    this.begged = true;
                    OrderAndChaos.speak(this.isOrder(), this.isOrder() ? "Keep that away from me. I am warning you." : "Hey. Hey, hey, hey. Let's talk about this.");
                    break;
                }

        // Nobody took the chance: withdraw.
        if (this.stateTicks >= DOWN_TICKS)
            this.withdraw();
    }

    /** Starts being absorbed by the player's Regulator, if downed. */
    public boolean absorbBy(ServerPlayer player, InteractionHand hand) {
        // Only a downed master can be absorbed; the hand is kept so the encounter can be told
        // which Regulator did it.
        if (this.getState() != State.DOWNED)
            return false;

        this.absorber = player;
        this.absorbHand = hand;
        this.setState(State.ABSORBING);
        this.m_5496_(EternitySounds.RIFT_OPEN.get(), 12F, 0.4F);
        this.m_5496_(EternitySounds.FINALE_DRUMS.get(), 6F, this.isOrder() ? 0.7F : 0.9F);
        OrderAndChaos.speak(this.isOrder(), this.isOrder() ? "No. NO. Not a vessel. Not ME." : "Wait. Wait, I don't like jars. I don't like JARS.");

        return true;
    }

    // ===================== FLINCHING =====================

    private static final String[] ORDER_FLINCH = new String[]{"Do not point that at me.", "Lower it.", "That does not work on us standing up. Lower it."};
    private static final String[] CHAOS_FLINCH = new String[]{"Whoa! Careful where you point that thing.", "Ha! Not yet. You have to beat me first.", "Put that down. You're making me nervous, and I don't GET nervous."};

    /** Recoils from the player; a random line is spoken at most every 10 seconds. */
    public boolean flinch(ServerPlayer player) {
        // Always returns true; flinches within 40 ticks of the last are ignored.
        if (this.f_19797_ - this.lastFlinch < 40)
            return true;

        Vec3 away = this.centre().m_82546_(player.m_20299_(1));
        away = new Vec3(away.f_82479_, 0, away.f_82481_);
        // Points horizontally away from the player's eyes, tilted up by 0.35 and renormalised; a
        // player straight above or below gives a straight-up drift.
        away = away.m_82556_() < 1.0E-4D ? new Vec3(0, 1, 0) : away.m_82541_().m_82520_(0, 0.35D, 0).m_82541_();
        this.recoilDir = away;
        this.recoilTicks = 12;

        this.m_5496_(this.isOrder() ? SoundEvents.f_11894_ : EternitySounds.ENTITY_GLITCH.get(), 6F, this.isOrder() ? 0.7F : 1.3F);

        // The 200-tick gap is measured from the last accepted flinch, so flinching every 41 to 200
        // ticks keeps the master silent.
        if (this.f_19797_ - this.lastFlinch > 200) {
            String[] lines = this.isOrder() ? ORDER_FLINCH : CHAOS_FLINCH;
            OrderAndChaos.speak(this.isOrder(), lines[this.f_19796_.m_188503_(lines.length)]);
        }

        this.lastFlinch = this.f_19797_;

        return true;
    }

    private void absorbing() {
        // Going back to DOWNED resets stateTicks, so the downed timer starts over with a full
        // DOWN_TICKS.
        if (this.absorber == null || this.absorber.m_213877_() || this.absorber.m_9236_() != this.m_9236_()) {
            // The absorber is gone: back to lying downed.
            this.setState(State.DOWNED);
            return;
        }

        if (this.stateTicks % 4 == 0) {
            Vec3 from = this.centre();
            this.fx((byte) 4, from.f_82479_, from.f_82480_, from.f_82481_, 0, 0, 0, this.absorber.m_19879_(), 8);
        }

        // Pitch climbs with the clock, from 0.75 at tick 25 to 1.5 at tick 100.
        if (this.stateTicks % 25 == 0)
            this.m_5496_(EternitySounds.RIFT_IMPACT.get(), 10F, 0.5F + this.stateTicks / 100F);

        // The encounter gets the absorber and hand before the entity removes itself.
        if (this.stateTicks >= ABSORB_TICKS) {
            this.m_5496_(EternitySounds.COMET_BLAST.get(), 14F, this.isOrder() ? 0.5F : 0.7F);
            OrderAndChaos.INSTANCE.absorbed(this, this.absorber, this.absorbHand);
            this.m_146870_();
        }
    }

    /** Judges every player within the radius, optionally lifting them. */
    private void hurtNear(Vec3 at, double radius, float fraction, double lift) {
        // Checks every player in the level, not only participants, with a strict radius.
        for (Player player : this.m_9236_().m_6907_())
            if (Math.sqrt(player.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) < radius) {
                this.judge(player, fraction);

                if (lift > 0)
                    EntityDestroyerArmor.shove(player, 0, lift, 0);
            }
    }

    /** Strikes a player, scaled by might; spectators are spared. */
    private void judge(Player player, float fraction) {
        // Non-positive fractions do nothing; otherwise the fraction times might goes to
        // EntityDestroyerArmor.strike.
        if (player.m_5833_() || fraction <= 0)
            return;

        EntityDestroyerArmor.strike(player, EternityDamage.orderAndChaos(this), fraction * this.might());
    }

    /**
     * Broadcasts one effect message to every client in this dimension; type selects the effect,
     * and the meaning of a, b, c, id and time depends on it.
     */
    private void fx(byte type, double x, double y, double z, double a, double b, double c, int id, int time) {
        EternityNetwork.sendToDimension(new MsgTribunalFx(type, x, y, z, a, b, c, id, time), this.m_9236_().m_46472_());
    }

    // ===================== TAKING HITS =====================

    /**
     * Only players can hurt them, and only while fighting. Damage is a share of the configured
     * health, capped per hit; a struck Mask bursts, and striking under the matching Edict is
     * punished instead.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is refused on the client, for sources this entity is immune to and for puppets.
        if (this.m_9236_().f_46443_ || this.m_6673_(source) || this.puppet)
            return false;

        State state = this.getState();
        // No damage while arriving, talking, leaving, down or being absorbed.
        if (state == State.ARRIVE || state == State.TALK || state == State.WITHDRAW || state == State.DOWNED || state == State.ABSORBING)
            return false;

        Entity attacker = source.m_7639_();

        // Only players can hurt them.
        if (!(attacker instanceof Player))
            return false;

        // "DO NOT STRIKE.": striking is punished instead of hurting.
        if (OrderAndChaos.INSTANCE.edict() == 1 && attacker instanceof ServerPlayer player) {
            // The punishment always comes from Order, even when Chaos was struck, since the Edict
            // is Order's. This check runs before the decoy check, so under that Edict a struck
            // decoy is punished rather than burst.
            EntityOrderChaos order = OrderAndChaos.INSTANCE.order();

            if (order != null)
                order.punish(player);

            return false;
        }

        // A struck decoy bursts.
        if (this.isMask()) {
            Vec3 at = this.centre();
            this.fx((byte) 16, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0, 0, 0, 1);
            this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, EternitySounds.ENTITY_GLITCH.get(), SoundSource.HOSTILE, 4F, 1.6F);
            this.hurtNear(at, 4.5D, 0.15F, 0.5D);
            OrderAndChaos.speak(false, "Wrong one!");
            this.m_146870_();

            return true;
        }

        // Finding the true one ends the Masks.
        if (state == State.MASKS) {
            // The true Chaos returns to IDLE at once, and the hit still goes on to deal damage
            // below.
            OrderAndChaos.speak(false, "Oh, you found me. Spoilsport.");
            OrderAndChaos.INSTANCE.dropMasks();
            this.idle(30);
        }

        // Doubled with a charged Regulator under resonance, capped per hit.
        double max = EternityConfig.inbetweener.mastersHealth;
        float scale = OrderAndChaos.INSTANCE.resonance() && ItemAstralRegulator.holdsCharged(attacker) ? 2F : 1F;
        // Example: with a configured health of 400 and a max hit fraction of 0.05, the cap is 20.
        // A 30-damage hit doubled to 60 is cut to 20 and lowers Integrity by 0.05.
        float dealt = (float) Math.min(amount * scale, max * EternityConfig.inbetweener.mastersMaxHitFraction);

        // Written as !(dealt > 0) so a NaN or non-positive amount is rejected too.
        if (!(dealt > 0))
            return false;

        float left = this.getIntegrity() - dealt / (float) max;

        this.m_5496_(this.isOrder() ? EternitySounds.COMET_IMPACT.get() : EternitySounds.ENTITY_GLITCH.get(), 3F, 1.3F + this.f_19796_.m_188501_() * 0.3F);

        if (left <= 0)
            this.fallDazed();
        else
            this.f_19804_.m_135381_(INTEGRITY, left);

        return true;
    }

    @Override
    public void m_6074_() {
        // Killed outright: withdraw instead.
        this.withdraw();
    }

    /**
     * Sets health back to its maximum.
     */
    @Override
    public void m_6667_(DamageSource cause) {
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Depends on state: false only while withdrawing or being absorbed.
     */
    @Override
    public boolean m_6087_() {
        return this.getState() != State.WITHDRAW && this.getState() != State.ABSORBING;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_5830_() {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /**
     * Returning null keeps the masters from being carried into another dimension.
     */
    @Nullable
    @Override
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        return null;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        return true;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }

    /**
     * Only true masters give a player their boss bar; the paired override below passes every
     * player back to the bar.
     */
    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);

        if (!this.isMask())
            this.bossInfo.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossInfo.m_6539_(player);
    }

    /**
     * Widens the client's render box by SIZE on every side so the large model isn't culled near
     * the screen edge.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(SIZE);
    }
}
