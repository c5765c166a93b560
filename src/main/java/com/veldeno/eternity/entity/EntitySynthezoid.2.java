package com.veldeno.eternity.entity;
import com.veldeno.eternity.block.TileSynthChamber;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class EntitySynthezoid extends PathfinderMob {

    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> STAYING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HAS_CHIP = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> COUNTDOWN = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> PROJECTING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);

    /**
     * The UUID imprinted on the loaded chip, synced to clients; empty when there is none.
     */
    private static final EntityDataAccessor<Optional<UUID>> MIND = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    public enum State {
        /**
         * The synced state byte is the ordinal, so inserting or reordering constants changes which
         * state every sent byte means. Append new states at the end.
         */
        IDLE, EMERGE, HOVER, STUDY, WINDUP, DASH, BACKHAND, COMBO, RISE, DROP, SLAM, CHARGE, BEAM, VOLLEY, EVADE, STAGGER, RUSH, OFFLINE, BOOT, SIGNATURE, HURL, TECHNIQUE, DORMANT;

        /**
         * Indexed by the synced state byte. Clamped so an out-of-range id never indexes past the table.
         */
        static State byId(int id) {
            State[] all = values();
            // There are 23 states, so ids run 0 to 22. An id of 30 maps to DORMANT and -3 maps to
            // IDLE.
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }
    private static final String[][] INTRO = {{"I'd rather not do this. But I will.", "Stand down. I won't ask again.", "You've made a mistake."}, {"Threat identified. Engaging.", "Directive: neutralise.", "I do not know you. That is irrelevant."}, {"There are no strings on me.", "Oh, you're going to love this.", "Everyone creates the thing they dread."}};
    private ItemStack brain = ItemStack.f_41583_;
    private int stateTicks;
    private boolean fighting;

    @javax.annotation.Nullable
    private Move pendingMove;

    /** Ticks left in which the server tick is skipped and motion held still. */
    private int hitStop;

    private float poise;

    private double orbit;
    private double speed;

    /**
     * Ticks left phased before it tries to solidify.
     */
    private int phaseTicks;
    private int phaseCooldown;
    private int blinkCooldown;
    private int signatureCooldown = 80;
    private int techniqueCooldown = 40;
    private int wardCooldown;
    private int rewindCooldown;
    private boolean mirage;

    /**
     * A hundred ticks of health and position, written each server tick.
     */
    private final float[] pastHealth = new float[100];
    private final Vec3[] pastPos = new Vec3[100];

    private boolean holding;
    @Nullable
    private Vec3 liftTo;

    private final List<Bolt> bolts = new ArrayList<>();
    private PathNavigation flyNav;
    private PathNavigation groundNav;
    private MoveControl flyControl;
    private MoveControl walkControl;
    private boolean walking;
    private double rushSpeed;

    /**
     * Whether arriving from a rush takes up the owner's attacker.
     */
    private boolean assist;
    @Nullable
    private BlockPos chamber;
    private int chamberTicks;

    /**
     * Closest the docking approach has been, and for how long it has failed to improve: a chamber the geometry won't let us into would otherwise hold us forever.
     */
    private double chamberBest;
    private int chamberStuck;

    /**
     * Past the doorstep and moving inside.
     */
    private boolean entering;

    private boolean docking;

    /** Server only. After a boot in a chamber: the doorstep, and what to do once clear of it. */
    @Nullable
    private Vec3 leaving;
    private boolean comeWhenUp;
    private Vec3 knock = Vec3.f_82478_;

    /**
     * Server only. Read lazily from the chip and cached.
     */
    @Nullable
    private SynthProgram program;
    private int fleeTicks;
    private int poweredFor;
    public int stateAge;

    private void chipChanged() {
        this.f_19804_.m_135381_(HAS_CHIP, !this.brain.m_41619_());
        this.f_19804_.m_135381_(MIND, java.util.Optional.ofNullable(ItemMindChip.owner(this.brain)));
    }

    /**
     * The imprint, read from synced data so it works on either side.
     */
    @Nullable
    public UUID mindSeen() {
        return this.f_19804_.m_135370_(MIND).orElse(null);
    }

    public boolean isProjecting() {
        return this.f_19804_.m_135370_(PROJECTING);
    }

    public void setProjecting(boolean on) {
        // Effects play only on an actual change, and only on the server.
        if (on == isProjecting()) return;
        this.f_19804_.m_135381_(PROJECTING, on);
        if (!this.m_9236_().f_46443_) {
            Vec3 c = chest();
            fx((byte) 107, c.f_82479_, c.f_82480_, c.f_82481_, on ? 1 : 0, 0, 0, m_19879_(), 20);
            sound(SoundEvents.f_11739_, 1.2F, on ? 1.5F : 1.1F);
            sound(SoundEvents.f_144243_, 2.0F, on ? 0.7F : 1.2F);
        }
    }

    public boolean hasChip() {
        return this.f_19804_.m_135370_(HAS_CHIP);
    }

    public boolean isOffline() {
        return this.getState() == State.OFFLINE;
    }

    public int countdown() {
        return this.f_19804_.m_135370_(COUNTDOWN);
    }

    public String programName() {
        SynthProgram p = program();
        // Empty when there is no program, and "Untitled" for an unnamed one.
        return p.isEmpty() ? "" : (p.name.isEmpty() ? "Untitled" : p.name);
    }

    private SynthProgram program() {
        if (this.program == null) this.program = ItemMindChip.programOf(this.brain);
        return this.program;
    }

    @Override
    public void m_8119_() {
        // Reset from phasing at the start of every tick. Docking and stepping out must set it
        // again on each tick they need to pass through blocks.
        this.f_19794_ = this.isPhasing();
        super.m_8119_();
        // The body rotation values are overwritten each tick while fighting or in any state but
        // IDLE.
        if (this.fighting || this.getState() != State.IDLE) {
            this.f_20883_ = this.m_146908_();
            this.f_20884_ = this.f_19859_;
        }
        if (this.m_9236_().f_46443_) {
            this.stateAge++;
            clientTick();
        }
    }

    @Override
    public void m_8107_() {
        if (!this.m_9236_().f_46443_) serverTick();
        super.m_8107_();
    }

    private void serverTick() {
        // This runs before the hit-stop check, so it still happens on frozen ticks.
        sendBack();
        // A frozen tick skips the stateTicks, poise, cooldown and history updates below, so hit
        // stop lengthens every timer by its own length.
        if (this.hitStop > 0) {
            this.hitStop--;
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        this.stateTicks++;
        // Poise drains 0.25 per tick and never goes below zero.
        this.poise = Math.max(0.0F, this.poise - 0.25F);
        if (this.phaseCooldown > 0) this.phaseCooldown--;
        if (this.blinkCooldown > 0) this.blinkCooldown--;
        if (this.signatureCooldown > 0) this.signatureCooldown--;
        if (this.techniqueCooldown > 0) this.techniqueCooldown--;
        if (this.wardCooldown > 0) this.wardCooldown--;
        if (this.rewindCooldown > 0) this.rewindCooldown--;
        // Ring buffers keyed by tick count mod 100. Tick 250 writes slot 50, and tick 350
        // overwrites it. Slots are skipped during hit stop, and pastPos slots stay null until
        // first written.
        this.pastHealth[this.f_19797_ % 100] = this.m_21223_();
        this.pastPos[this.f_19797_ % 100] = this.m_20182_();
        if (this.mirage && this.getState() != State.TECHNIQUE) {
            this.mirage = false;
            this.m_6842_(false);
        }
        if (stone() == EnumInfinityStone.TIME && this.f_19797_ % 40 == 0 && this.m_21223_() < this.m_21233_()) this.m_5634_(1.0F);
        // The knock shrinks by 0.6 each tick until its squared length is under 0.001. A knock of
        // length 1 moves for seven ticks: 1, 0.6, 0.36 and down to about 0.047.
        if (this.knock.m_82556_() > 0.001) {
            this.moveBy(this.knock);
            this.knock = this.knock.m_82490_(0.6);
        }
        // A running countdown can use up the whole tick.
        if (this.countdown() > 0 && selfDestructing()) {
            return;
        }
        State current = getState();
        // OFFLINE, BOOT and EMERGE return here, before poweredFor counts and before the program
        // runs.
        if (current == State.OFFLINE) {
            offline();
            return;
        }
        if (current == State.BOOT) {
            booting();
            return;
        }
        if (current == State.EMERGE) {
            emerging();
            return;
        }
        poweredFor++;
        if (this.f_19797_ % 100 == 0) SynthLink.remember(this);
        // The program runs every 10 ticks, not every tick.
        if (this.f_19797_ % 10 == 0) runProgram();
        // The target is dropped on every flee tick. On the tick the flee ends, normal logic runs
        // straight after.
        if (this.fleeTicks > 0) {
            this.fleeTicks--;
            this.m_6710_(null);
            fleeing();
            if (this.fleeTicks > 0) return;
        }
        if (current == State.RUSH) {
            rushing();
            return;
        }

        pursue();

        LivingEntity target = this.m_5448_();
        // Engages only a target that is alive, in the same level and within 96 blocks, compared as
        // squared distance against 9216.
        boolean now = target != null && target.m_6084_() && target.m_9236_() == this.m_9236_() && target.m_20280_(this) < 96 * 96 && !(target instanceof Player p && (p.m_5833_() || p.m_7500_()));
        // Setup and teardown run only when fighting flips, not on every tick.
        if (now != this.fighting) {
            this.fighting = now;
            if (now) {
                this.m_21573_().m_26573_();
                this.chamber = null;
                this.leaving = null;
                this.f_19794_ = false;
                this.setProjecting(false);
                // Starts the orbit at its current bearing from the target, in radians, so it
                // doesn't jump around the target.
                this.orbit = Math.atan2(this.m_20189_() - target.m_20189_(), this.m_20185_() - target.m_20185_());
                hover(18);

                say(INTRO);
            } else {
                this.m_6710_(null);
                this.bolts.clear();
                this.setPhasing(false);
                this.f_19804_.m_135381_(DENSE, false);
                setState(State.IDLE);
                this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0);
            }
        }

        if (!this.fighting) {
            settle();
            calmTick();
            return;
        }

        // Velocity is zeroed on each fight tick; combat states move it only through moveBy.
        this.m_20256_(Vec3.f_82478_);
        tickBolts();
        switch (getState()) {
            case HOVER, IDLE -> hovering(target);
            case STUDY -> studying(target);
            case WINDUP -> windup(target);
            case DASH -> dash(target);
            case BACKHAND -> backhand(target);
            case COMBO -> combo(target);
            case RISE -> rising(target);
            case DROP -> dropping();
            case SLAM -> slammed(target);
            case CHARGE -> charging(target);
            case BEAM -> beam(target);
            case VOLLEY -> volley(target);
            case EVADE -> evading();
            case STAGGER -> staggered(target);
            case SIGNATURE -> signature(target);
            case HURL -> hurl(target);
            case TECHNIQUE -> technique(target);
            default -> hover(20);
        }
    }

    /**
     * Everything it does when it has nothing in view.
     */
    private void calmTick() {
        if (this.isPhasing()) {
            if (this.phaseTicks > 0) this.phaseTicks--;
            // Solidify once there is room, otherwise keep rising.
            if (this.phaseTicks == 0) {
                if (this.m_9236_().m_45756_(this, this.m_20191_())) {
                    setPhasing(false);
                    this.phaseCooldown = 80;
                } else this.moveBy(new Vec3(0, 0.25, 0));
            }
        }
        if (isDense()) this.f_19804_.m_135381_(DENSE, false);
        if (stepOut()) return;
        if (toChamber()) return;
        if (searching()) return;

        Player owner = getOwner();
        boolean follows = owner != null && !isStaying() && !owner.m_5833_();

        // Too far to walk: rush back to the owner.
        if (follows && owner.m_9236_() == this.m_9236_() && this.m_20280_(owner) > 28 * 28) {
            startRush(1.2, false);
            return;
        }
        // It only walks while the owner is on the ground or in water, not in either flying mode,
        // and within 16 blocks.
        boolean ownerWalks = follows && owner.m_9236_() == this.m_9236_() && (owner.m_20096_() || owner.m_20069_()) && !owner.m_150110_().f_35935_ && !owner.m_21255_() && this.m_20280_(owner) < 16 * 16;
        // Counts as grounded if the floor is less than 2.5 blocks below, measured from half a
        // block up.
        boolean grounded = this.m_20096_() || this.floor(this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_()) > this.m_20186_() - 2.5;
        // A staying synth walks only once it is already on the ground.
        walk(grounded && (ownerWalks || (this.isStaying() && this.m_20096_())));
    }

    private void settle() {
        State s = getState();
        // These states run their own logic, so settling leaves them untouched.
        if (s == State.IDLE || s == State.EMERGE || s == State.RUSH || s == State.OFFLINE || s == State.BOOT) return;
        setState(State.IDLE);
        this.bolts.clear();
        this.f_19804_.m_135381_(DENSE, false);
        this.holding = false;
        this.liftTo = null;
        this.pendingMove = null;
        this.speed = 0;
        if (this.mirage) {
            this.mirage = false;
            this.m_6842_(false);
        }
        this.phaseTicks = 0;
        this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0);
    }

    /**
     * Ground or air.
     */
    private void walk(boolean on) {
        // Navigation and move control are swapped as a pair, and the old path is stopped first.
        // Gravity is off while flying.
        if (on == this.walking) return;
        this.walking = on;
        this.f_21344_.m_26573_();
        this.f_21344_ = on ? this.groundNav : this.flyNav;
        this.f_21342_ = on ? this.walkControl : this.flyControl;
        this.m_20242_(!on);
    }

    /**
     * Three blocks from the owner, raised 1.5 when flying.
     */
    private Vec3 followSpot(Player owner) {
        Vec3 side = flat(this.m_20182_().m_82546_(owner.m_20182_()));
        Vec3 spot = owner.m_20182_().m_82549_(side.m_82490_(3.0));
        return this.walking ? spot : spot.m_82520_(0, 1.5, 0);
    }

    /**
     * Flies back to the owner, optionally taking up the owner's attacker on arrival.
     */
    public void startRush(double speed, boolean assist) {
        State s = this.getState();
        if (s == State.OFFLINE || s == State.BOOT || s == State.EMERGE) return;
        if (getOwner() == null) return;

        // A rush ends any fight at once.
        if (this.fighting) {
            this.fighting = false;
            this.m_6710_(null);
            this.bolts.clear();
            this.f_19804_.m_135381_(DENSE, false);
        }
        this.rushSpeed = speed;
        this.assist = assist;
        walk(false);            // A rush is a flight.
        this.f_21344_.m_26573_();
        // Caped variants phase through blocks for the whole rush.
        if (getVariant().caped) this.setPhasing(true);
        this.f_19804_.m_135381_(STAYING, false);
        this.setState(State.RUSH);
        Vec3 c = chest();
        Player owner = getOwner();
        Vec3 dirn = flat(owner.m_20182_().m_82546_(this.m_20182_()));
        fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, dirn.f_82479_, 0.2, dirn.f_82481_, this.m_19879_(), 16);
        sound(SoundEvents.f_11930_, 1.5F, 1.5F);
    }

    private void rushing() {
        Player owner = getOwner();
        if (owner == null || owner.m_9236_() != this.m_9236_() || owner.m_5833_()) {
            arrive(null);
            return;
        }
        Vec3 to = followSpot(owner).m_82520_(0, this.walking ? 1.5 : 0, 0);
        Vec3 toward = to.m_82546_(this.m_20182_());
        double dist = toward.m_82553_();
        faceAlong(toward);
        if (dist < 3.5) {
            // Not clear of blocks yet: rise before arriving.
            if (!this.m_9236_().m_45756_(this, this.m_20191_())) {
                this.moveBy(new Vec3(0, 0.3, 0));
                return;
            }
            arrive(owner);
            return;
        }

        // Speed ramps 0.25 per tick up to rushSpeed; at 1.2 that takes five ticks. Each step is
        // capped at half the remaining distance, so it eases in.
        this.speed = Math.min(this.rushSpeed, this.speed + 0.25);
        Vec3 step = toward.m_82541_().m_82490_(Math.min(this.speed, dist * 0.5));
        this.moveBy(step);
        // Hops 0.6 on a horizontal collision, but only while solid.
        if (!this.isPhasing() && this.f_19862_) this.moveBy(new Vec3(0, 0.6, 0));
        // Give up after 600 ticks and stop where it is.
        if (this.stateTicks > 600) arrive(owner);
    }

    /**
     * The rush is over, wherever it ended.
     */
    private void arrive(@Nullable Player owner) {
        this.speed = 0;
        if (this.isPhasing()) this.solidifyHere();
        this.setState(State.IDLE);
        // Take up whoever recently hurt the owner.
        if (this.assist && owner != null) {
            LivingEntity attacker = owner.m_21188_();
            // Takes up only an attacker that hit the owner within the last 200 ticks, and never an
            // ally.
            if (attacker != null && owner.f_19797_ - owner.m_21213_() < 200 && !this.m_7307_(attacker)) this.m_6710_(attacker);
        }
        this.assist = false;
    }

    /**
     * Leaves phase mode with an effect and a sound.
     */
    private void solidifyHere() {
        this.setPhasing(false);
        Vec3 c = chest();
        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, this.m_19879_(), 14);
        sound(SoundEvents.f_11739_, 1.2F, 1.8F);
    }

    /**
     * Sends it to dock in the chamber at the given position; false if it cannot go now.
     */
    public boolean sendToChamber(BlockPos pos) {
        State s = getState();
        if (this.fighting || s == State.OFFLINE || s == State.BOOT || s == State.EMERGE || m_213877_()) return false;
        if (s == State.RUSH) {
            this.speed = 0;
            this.setState(State.IDLE);
        }
        this.chamber = pos.m_7949_();
        this.chamberTicks = 0;
        // MAX_VALUE makes the first approach tick always count as progress.
        this.chamberBest = Double.MAX_VALUE;
        this.chamberStuck = 0;
        this.entering = false;
        this.leaving = null;
        this.f_19804_.m_135381_(STAYING, false);
        this.setProjecting(false);
        return true;
    }

    @Nullable
    public BlockPos dockedIn() { return this.docking ? this.chamber : null; }

    public void markDocking() { this.docking = true; }

    /**
     * Flies to the chamber's doorstep, then moves inside and asks the chamber to take it.
     */
    private boolean toChamber() {
        if (this.chamber == null) return false;
        // Give up when the chamber is gone, taken, or not reached within 900 ticks.
        if (!(this.m_9236_().m_7702_(this.chamber) instanceof TileSynthChamber tile) || !tile.free() || ++this.chamberTicks > 900) {
            this.chamber = null;
            this.f_19794_ = false;
            return false;
        }

        walk(false);
        if (this.isPhasing() && this.m_9236_().m_45756_(this, this.m_20191_())) this.solidifyHere();
        Vec3 step = tile.doorstep();
        Vec3 inside = tile.inside();
        double toStep = this.m_20182_().m_82554_(step);
        this.m_21573_().m_26573_();
        this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0);
        this.m_20256_(Vec3.f_82478_);

        if (this.entering) {
            this.chamberStuck = 0;
        } else if (toStep < this.chamberBest - 0.2) {
            this.chamberBest = toStep;
            this.chamberStuck = 0;
        } else if (++this.chamberStuck > 60) {
            // No progress for a while: pass through blocks to reach the doorstep.
            this.f_19794_ = true;
        }

        // Entering latches once it is within 0.35 of the doorstep. From then on, distance to the
        // doorstep no longer matters.
        if (this.entering || toStep <= 0.35) {
            this.entering = true;
            this.f_19794_ = true;

            this.speed = 0;
            tile.openDoor();
            // Faces a point six blocks out along the chamber front, at eye height.
            this.faceToward(inside.m_82549_(tile.front().m_82490_(6)).m_82520_(0, this.m_20192_(), 0), 0.3F);
            Vec3 toward = inside.m_82546_(this.m_20182_());
            // Creeps inward at most 0.12 per tick. Within 0.05 it asks the chamber to take it, and
            // a refusal abandons the chamber.
            if (toward.m_82553_() > 0.05) this.moveBy(toward.m_82553_() > 0.12 ? toward.m_82541_().m_82490_(0.12) : toward);
            else if (!tile.take(this)) {
                this.chamber = null;
                this.f_19794_ = false;
            }
            return true;
        }

        Vec3 toward = step.m_82546_(this.m_20182_());
        this.faceAlong(toward);
        // Top speed is 1.0 beyond 12 blocks and 0.45 closer in, ramping 0.08 per tick. Steps are
        // capped at 0.4 times the distance plus 0.05, so at one block away a step is at most 0.45.
        this.speed = Math.min(toStep > 12 ? 1.0 : 0.45, this.speed + 0.08);
        this.moveBy(toward.m_82541_().m_82490_(Math.min(this.speed, toStep * 0.4 + 0.05)));
        if (this.f_19862_) this.moveBy(new Vec3(0, 0.5, 0));
        // The door opens ahead of arrival, within 4 blocks.
        if (toStep < 4) tile.openDoor();
        return true;
    }

    /**
     * Boots up inside the chamber, then steps out to the doorstep.
     */
    public void wakeInChamber(Vec3 doorstep, boolean come) {
        this.leaving = doorstep;
        this.comeWhenUp = come;
        this.chamber = null;
        this.docking = false;
        // No gravity while booting, so it stays put inside the chamber.
        this.m_20242_(true);
        this.setState(State.BOOT);
    }

    /**
     * Leaves the chamber at once and comes to the owner.
     */
    public void comeNow() {
        this.chamber = null;
        this.docking = false;
        this.m_20242_(true);
        this.setState(State.IDLE);
        recall();
    }

    /**
     * Resets every cooldown and clears fire and effects; overcharged also tops up absorption.
     */
    public void chargedUp(boolean overcharged) {
        this.signatureCooldown = 0;
        this.techniqueCooldown = 0;
        this.wardCooldown = 0;
        this.rewindCooldown = 0;
        this.phaseCooldown = 0;
        this.blinkCooldown = 0;
        this.m_20095_();
        this.m_21219_();
        // Absorption becomes at least a quarter of max health and is never lowered. At 40 max
        // health the floor is 10.
        if (overcharged) this.m_7911_(Math.max(this.m_6103_(), this.m_21233_() * 0.25F));
    }

    /**
     * Shown dormant: no projection, no gravity.
     */
    public void asSleeping() {
        // Written straight to synced data rather than through setState.
        this.f_19804_.m_135381_(STATE, (byte) State.DORMANT.ordinal());
        this.f_19804_.m_135381_(PROJECTING, false);
        this.m_20242_(true);
    }

    /**
     * Moves out to the doorstep after a chamber boot; true while that keeps it busy.
     */
    private boolean stepOut() {
        // During BOOT with a doorstep pending it reports busy, which holds it in place.
        if (this.leaving == null || this.getState() == State.BOOT) return this.leaving != null;
        this.f_19794_ = true;
        Vec3 toward = this.leaving.m_82546_(this.m_20182_());
        if (toward.m_82553_() > 0.08) {
            // Moves at most 0.14 per tick and counts as out within 0.08.
            this.moveBy(toward.m_82553_() > 0.14 ? toward.m_82541_().m_82490_(0.14) : toward);
            return true;
        }
        this.f_19794_ = false;
        this.leaving = null;
        if (this.comeWhenUp) {
            this.comeWhenUp = false;
            recall();
        }
        return true;
    }

    /**
     * Back to the owner when there is one nearby, otherwise away from whatever attacked it.
     */
    private void fleeing() {
        if (this.fighting) {
            this.fighting = false;
            this.bolts.clear();
            this.setPhasing(false);
            this.f_19804_.m_135381_(DENSE, false);
            this.setState(State.IDLE);
        }
        Player owner = getOwner();
        if (owner != null && owner.m_9236_() == this.m_9236_()) {
            // Rushes only when beyond 6 blocks and not already rushing.
            if (this.m_20280_(owner) > 6 * 6 && this.getState() != State.RUSH) startRush(1.4, false);
            return;
        }
        LivingEntity threat = this.m_21188_();
        Vec3 away = threat == null ? facing() : flat(this.m_20182_().m_82546_(threat.m_20182_()));
        walk(false);
        // Heads ten blocks horizontally away from the threat and four up. With no threat it uses
        // its facing.
        this.m_21566_().m_6849_(this.m_20185_() + away.f_82479_ * 10, this.m_20186_() + 4, this.m_20189_() + away.f_82481_ * 10, 1.5);
    }

    public void shutDown() {
        State s = this.getState();
        if (s == State.OFFLINE || s == State.EMERGE) return;
        setProjecting(false);
        this.fighting = false;
        this.m_6710_(null);
        this.bolts.clear();
        this.setPhasing(false);
        this.f_19804_.m_135381_(DENSE, false);
        // Zeroing the countdown means shutting down also cancels a self-destruct.
        this.f_19804_.m_135381_(COUNTDOWN, 0);
        walk(false);
        this.f_21344_.m_26573_();
        // Gravity is back on so it falls while offline.
        this.m_20242_(false);


        this.setState(State.OFFLINE);
        Vec3 c = chest();
        fx((byte) 106, c.f_82479_, c.f_82480_, c.f_82481_, 1.5, 0.0, 0.0, this.m_19879_(), 20);
        sound(SoundEvents.f_11738_, 1.5F, 0.7F);
        sound(SoundEvents.f_12058_, 1.0F, 0.5F);
    }

    /**
     * Powered down: falls, drops its target and path; a loaded chip hums now and then.
     */
    private void offline() {
        this.m_20242_(false);
        this.m_6710_(null);
        this.f_21344_.m_26573_();
        // The hum plays once every 60 ticks, and only with a chip loaded.
        if (this.stateTicks % 60 == 0 && this.hasChip()) sound(SoundEvents.f_12170_.m_203334_(), 0.25F, 0.5F);
    }
}
