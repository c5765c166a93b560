/*
 * Runs a player-piloted armor entity whose behaviour is a synced state machine: summoned bodies
 * RISE, a boarding player goes through ENTER, fights from READY through the punch, slam, ray and
 * vent states, and leaves through EXIT, while damage can knock it DOWN or a breached core can
 * IMPLODE it. Pilot input reaches command(), which latches button flags or acts at once, and each
 * server tick runs tend, upkeep, lend and overdrive in that order before serverTick advances the
 * current state and choose() turns latched flags into a new one. Fuel is one lava figure in
 * millibuckets, read as Forge Energy at FE_PER_MB per mB when the Dynamo is forged, and every
 * action spends from it through burn() or the overcharge bill. Synced entity data carries state,
 * heat, lava, upgrades, cradle Stones, overcharge levels and core figures to clients, where
 * clientTick and flightTick ease animation values from them. Static helpers at the end send blows,
 * pushes and moves aimed at a sealed pilot to the armor itself.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.OreNames;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.compat.StoneAbilities;
import com.veldeno.eternity.inventory.EternityGuis;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.heroes.abilities.AbilityForceField;
import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.lib.lucraft.sizechanging.capabilities.CapabilitySizeChanging;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHealing;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgArmorCommand;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.StarChamber;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Being a LivingEntity gives it health, attributes and the damage pipeline that m_6469_ filters;
 * the DestroyerBody overrides heat, faceOpen, backOpen and face are served from the smoothed
 * client fields kept further down.
 */
public class EntityDestroyerArmor extends LivingEntity implements DestroyerBody {

    /**
     * Hold layout: slot 0 takes lava containers or an energy cell, slot 1 receives emptied
     * containers or a drained cell, slot 2 holds Uru plate for mending, slots 3 to 8 are the six
     * cradle places (SLOT_STONES plus index 0..5), and slot 9 holds the Regulator. Every loop over
     * the hold runs 0..SLOTS-1.
     */
    public static final int SLOT_FUEL = 0;
    public static final int SLOT_SPENT = 1;
    public static final int SLOT_URU = 2;
    public static final int SLOT_STONES = 3;
    public static final int SLOT_REGULATOR = 9;
    public static final int SLOTS = 10;

    /**
     * Lava is kept in millibuckets, so one bucket is 1000, and stored energy is that same figure
     * times FE_PER_MB: 8000 mB of lava reads as 800,000 FE. Changing either constant changes what
     * saved lava is worth.
     */
    public static final float BUCKET = 1_000F;
    public static final float FE_PER_MB = 100F;

    /**
     * The most Forge Energy taken from one source in one tick, used both by power() when drawing
     * and by measure() when simulating the supply, so the dial and the real intake agree.
     */
    private static final int DRAW = 50_000;

    /**
     * The ordinal is synced as a byte, so inserting or reordering constants changes what a stored
     * byte means; getState turns any out-of-range byte into EMPTY. Saves write the name instead,
     * and only DOWN survives a reload.
     */
    public enum State {
        EMPTY,
        RISE,
        ENTER,
        EXIT,
        READY,
        PUNCH_R,
        PUNCH_L,
        SLAM,
        RAY,
        RAY_END,
        VENT,
        DOWN,
        IMPLODE
    }

    /**
     * ATTACK, FIRE, SLAM and JUMP only latch flags that choose() and upkeep() read later; EXIT,
     * MENU, FLY, ABSORB and SURGE act inside command() itself.
     */
    public enum Command {
        ATTACK, FIRE, SLAM, EXIT, MENU, FLY, JUMP, SURGE, ABSORB
    }

    /**
     * Health bands picked by condition(); stride multiplies walking speed in steer(), so a
     * CRITICAL body walks at half speed, while title and color are only display values.
     */
    public enum Condition {
        NOMINAL("Nominal", 0x7FD86A, 1.0F),
        STRAINED("Strained", 0xE8C050, 0.85F),
        FAILING("Failing", 0xF07830, 0.7F),
        CRITICAL("Critical", 0xFF3B2B, 0.5F);

        public final String title;
        public final int color;
        public final float stride;

        Condition(String title, int color, float stride) {
            this.title = title;
            this.color = color;
            this.stride = stride;
        }
    }

    // modifiers for the armor and the life the pilot lends it
    private static final UUID LENT_ARMOR = UUID.fromString("6a0f6d0e-3c1e-4d7a-9a51-2f5d2b7b0e11");
    /**
     * Constant ids let lent() find and replace its own modifiers on later ticks instead of
     * stacking new ones, and let m_7380_ find the lent life when it strips it from saved health.
     */
    private static final UUID LENT_LIFE = UUID.fromString("b1e2c4a8-5d2f-4e0b-8c1d-7a9e3f6b2c44");

    // state timings, 20 ticks = 1 second
    public static final int RISE_TICKS = 70;

    public static final int ENTER_STEP = 12; //the pilot steps in
    public static final int ENTER_LIFT = 26; //the pilot is drawn up
    public static final int ENTER_SHUT = 30; //the plates swing home around you
    /**
     * serverTick moves ENTER to READY at ENTER_TICKS, while hidesPilot already treats the pilot as
     * hidden from tick 16 and seat() has finished drawing them up by ENTER_LIFT.
     */
    public static final int ENTER_TICKS = 44;

    /**
     * Exit timeline: the chest sound plays at EXIT_OPEN, letOut() sets the pilot on the ground at
     * EXIT_OUT, and the state returns to EMPTY at EXIT_TICKS; seat() uses the same constants so
     * the rider is already behind the body when set down.
     */
    public static final int EXIT_OPEN = 8;
    public static final int EXIT_OUT = 26;
    public static final int EXIT_TICKS = 34;

    /**
     * The *_HIT ticks are when punch() and slam() land, the *_TICKS ticks when the body is free
     * again; at PUNCH_TICKS a still-held attack switches to the other fist instead of returning to
     * READY.
     */
    public static final int PUNCH_HIT = 6;
    public static final int PUNCH_TICKS = 14;
    public static final int SLAM_HIT = 18;
    public static final int SLAM_TICKS = 38;

    public static final int RAY_OPEN = 10; // the chest opens before the lens wakes
    public static final int RAY_CLOSE = 12;
    /**
     * VENT_TICKS is the lockout after an overheated ray, halved to 40 with Molten Heart. HEAT_MAX
     * is the furnace ceiling that setFurnace clamps to and that ends a running ray.
     */
    public static final int VENT_TICKS = 80;
    public static final float HEAT_MAX = 100F;

    /**
     * Ticks from implode() until imploding() calls collapse(); the pull on nearby entities scales
     * with t out of this figure.
     */
    public static final int IMPLODE_TICKS = 24;

    // the pilot rides in the chest
    private static final double SEAT_UP = 2.55D;
    /**
     * SEAT_UP and SEAT_FORWARD place the sealed pilot in the chest, BEHIND is where entry starts
     * and exit finishes; seat() multiplies all of them by the pilot's size.
     */
    private static final double SEAT_FORWARD = 0.25D;
    private static final double BEHIND = 1.7D;

    /**
     * REACH is the base punch radius, to which ArmorPowers.reach adds; RAY_RANGE is the base beam
     * length before the Disintegrator and the beam overcharge multiply it.
     */
    private static final double REACH = 4.8D;
    private static final double RAY_RANGE = 48D;

    /**
     * Synced values written by the server and read on both sides for animation, dials and checks
     * such as soaring(); each is registered with its default in m_8097_, and writes elsewhere go
     * through m_135381_.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> HEAT = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LAVA = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> FORGED = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135028_);
    /**
     * STONES is a six-bit mask, bit i meaning cradle slot i holds a recognized Stone; tend()
     * recomputes it from the hold every server tick.
     */
    private static final EntityDataAccessor<Byte> STONES = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> FLYING = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> GLIDING = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> SKIN = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> SKINS = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> HELD = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SOARING = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> STONE_KINDS = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135030_);
    /**
     * One int level per Overcharge part, keyed by part.key; surge(Player, ...) builds a new tag
     * from it and sets that back whole rather than editing the stored one.
     */
    private static final EntityDataAccessor<CompoundTag> SURGE = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Float> CORE = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> BREACH = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SUPPLY = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SCORCHING = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135035_);
    /**
     * Mirrors slot 9 so clients see the Regulator; tend() writes it only when the slot's stack
     * differs from the synced one.
     */
    private static final EntityDataAccessor<ItemStack> REGULATOR = SynchedEntityData.m_135353_(EntityDestroyerArmor.class, EntityDataSerializers.f_135033_);

    /**
     * A four-entry list of empty stacks handed out as its equipment by m_6168_, since the armor
     * wears nothing.
     */
    private final NonNullList<ItemStack> nothing = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /**
     * The ten-slot hold saved under "Items"; tend() derives STONES, STONE_KINDS and REGULATOR from
     * it, and collapse() or m_6074_ empty it into the world.
     */
    private final SimpleContainer inventory = new SimpleContainer(SLOTS);

    private int stateTicks; //server's clock for the current state
    /**
     * Pilot buttons latched by command() and read by choose() and upkeep(); dismount and implode
     * clear all four so a button released while unpiloted is never left held.
     */
    private boolean attackHeld;
    private boolean fireHeld;
    private boolean slamQueued;
    private boolean jumpHeld;
    /**
     * Game time of the last able() warning; further warnings wait more than 30 ticks.
     */
    private long lastWarned;
    /**
     * Whether it stood on the ground at the end of the last upkeep; leaving the ground upward from
     * true is charged as a leap.
     */
    private boolean wasOnGround = true;
    /**
     * Position at the last upkeep, so the gap to the current position is this tick's movement for
     * fuel costs.
     */
    private Vec3 upkeepAt = Vec3.f_82478_;
    private boolean releasing; //letting the pilot go of its own doing
    /**
     * walk() keeps its own last position apart from upkeepAt; stride sums ground distance between
     * footfalls and leftFoot alternates the footfall side.
     */
    private double lastX, lastZ;
    private double stride;
    private boolean leftFoot;
    /**
     * Entity id to ticks left before walk() may trample that entity again; entries start at 15,
     * lose one per walk and are dropped at 0.
     */
    private final Map<Integer, Integer> trampled = new HashMap<>();
    /**
     * Ticks of core heat at 75 or more, counted by scorch(), which gains one per hot tick and
     * loses two per cooler one.
     */
    private int hotTicks;
    public int clientStateTicks; // the client's clock for the current state
    /**
     * Client animation values, each paired with its previous tick's value so renderers interpolate
     * with partial ticks; clientTick eases them toward per-state targets.
     */
    public float heatGlow;
    public float prevHeatGlow;
    public float open; //the ray lens, smoothed
    public float prevOpen;
    public float back; //the back plate, smoothed
    public float prevBack;
    /**
     * Decays to 75% of itself every client tick.
     */
    public float jolt;
    /**
     * Pose snapshots of 40 floats: when STATE changes on the client, poseLast is copied into
     * poseFrom so the new state's animation can blend from the pose last shown.
     */
    public final float[] poseFrom = new float[40];
    public final float[] poseLast = new float[40];
    /**
     * Key states for jump, sprint and descend read by steer() and fly(); nothing in this class
     * sets them.
     */
    public boolean clientJump;
    public boolean clientSprint;
    public boolean clientDescend; // descending in flight
    /**
     * Counted down only in the client branch of m_8107_; steer() sets it to 16 on each leap and
     * the glide waits until it drops below 10.
     */
    private int jumpCooldown;
    /**
     * Ticks of Stone-lent flight so far, for fly()'s first-second lift; each grounded steer resets
     * it to 0.
     */
    private int soaredFor;
    /**
     * heldTicks counts down the HELD lock set by m_6021_, flung is how many ticks steering stays
     * lost after a hard throw, and sized caches scale() for effect positions and eye height.
     */
    private int heldTicks;
    private int flung;
    private float sized = 1F;

    // positional flight animation, smoothed from what the body is actually doing
    public float flight;
    /**
     * flight, airborne, lean, bank and climb are eased toward targets in flightTick(); the flown*
     * fields keep last tick's position and yaw so that method can measure motion and turning.
     */
    public float prevFlight;
    public float airborne;
    public float prevAirborne;
    public float lean;
    public float prevLean;
    public float bank;
    public float prevBank;
    public float climb;
    public float prevClimb;
    private double flownX;
    private double flownY;
    private double flownZ;
    private float flownYaw;
    /**
     * Lets flightTick() fire the take-off burst only on the tick flight begins.
     */
    private boolean wasFlying;

    /**
     * Builds it with the registered entity type.
     */
    public EntityDestroyerArmor(Level world) {
        this(EternityEntities.DESTROYER_ARMOR.get(), world);
    }

    public EntityDestroyerArmor(EntityType<? extends EntityDestroyerArmor> type, Level world) {
        super(type, world);

        // Sets the max-health base from config and fills health so a new body starts whole;
        // refit() later rescales this base for the plating upgrades.
        m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.vault.armorHealth);
        m_21153_(m_21233_());

        m_274367_(1.6F);
        f_19811_ = true;
    }

    // synced data

    public static final int CUT = Integer.MIN_VALUE; //a surge step that cuts the overcharge back to nothing
    public static final float PLATE = 0.1F;
    public static final double HEAVY = 0.6;

    @Override
    protected void m_8097_() {
        super.m_8097_();

        // These defaults are what a fresh entity syncs before any save loads: no heat or lava, no
        // upgrades or Stones, no overcharge, and only the Gunmetal skin owned.
        f_19804_.m_135372_(STATE, (byte) State.EMPTY.ordinal());
        f_19804_.m_135372_(HEAT, 0F);
        f_19804_.m_135372_(LAVA, 0F);
        f_19804_.m_135372_(FORGED, 0);
        f_19804_.m_135372_(STONES, (byte) 0);
        f_19804_.m_135372_(FLYING, false);
        f_19804_.m_135372_(GLIDING, false);
        f_19804_.m_135372_(SKIN, (byte) 0);
        f_19804_.m_135372_(SKINS, ArmorSkin.GUNMETAL.bit());
        f_19804_.m_135372_(HELD, false);
        f_19804_.m_135372_(SOARING, false);
        f_19804_.m_135372_(STONE_KINDS, "");
        f_19804_.m_135372_(REGULATOR, ItemStack.f_41583_);
        f_19804_.m_135372_(SURGE, new CompoundTag());
        f_19804_.m_135372_(CORE, 0F);
        f_19804_.m_135372_(BREACH, 0);
        f_19804_.m_135372_(SUPPLY, 0);
        f_19804_.m_135372_(SCORCHING, false);
    }

    /**
     * Attribute defaults for the entity type: max health from config and three fixed values, two
     * of which refit() raises for the Banded Hull.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, EternityConfig.vault.armorHealth)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22284_, 20.0D)
                .m_22268_(Attributes.f_22285_, 12.0D);
    }

    // state machine

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // On the client a change of STATE restarts clientStateTicks at 0, giving the client its
        // own clock for the new state's timing, and snapshots the last shown pose so the animation
        // can blend from it.
        super.m_7350_(key);

        if (STATE.equals(key) && m_9236_().f_46443_) {
            clientStateTicks = 0;
            System.arraycopy(poseLast, 0, poseFrom, 0, poseLast.length);
        }
    }

    public State getState() {
        // The synced byte is range-checked, so an unknown value reads as EMPTY instead of
        // throwing.
        int i = f_19804_.m_135370_(STATE);
        return i >= 0 && i < State.values().length ? State.values()[i] : State.EMPTY;
    }

    /**
     * Every server-side state change goes through here so the server clock restarts with it; the
     * client restarts its own clock in m_7350_ when the byte arrives.
     */
    private void setState(State state) {
        f_19804_.m_135381_(STATE, (byte) state.ordinal());
        stateTicks = 0;
    }

    /**
     * Code that runs on both sides, such as seat() and hidesPilot(), uses this so each side reads
     * its own clock.
     */
    public int ticksInState() {
        return m_9236_().f_46443_ ? clientStateTicks : stateTicks;
    }

    // the furnace

    /**
     * The furnace's heat, 0..100.
     */
    public float getFurnace() {
        return f_19804_.m_135370_(HEAT);
    }

    private void setFurnace(float heat) {
        // Clamped to 0..HEAT_MAX, so callers add or subtract without checking bounds.
        f_19804_.m_135381_(HEAT, Mth.m_14036_(heat, 0F, HEAT_MAX));
    }

    /** Millibuckets of lava in the furnace. */
    public float getLava() {
        return f_19804_.m_135370_(LAVA);
    }

    public void setLava(float mb) {
        // Clamped to 0..lavaCapacity(); if the capacity later shrinks, stored lava is only cut to
        // fit on the next set.
        f_19804_.m_135381_(LAVA, Mth.m_14036_(mb, 0F, lavaCapacity()));
    }

    public float lavaCapacity() {
        // 8 buckets, or 16 with the Deep Furnace: 8000 or 16000 mB.
        return (has(ArmorUpgrade.DEEP_FURNACE) ? 16F : 8F) * BUCKET;
    }

    public boolean cold() {
        // An electric body also reads as cold when drained, since its energy is stored in the same
        // lava figure.
        return getLava() <= 0F;
    }

    public Condition condition() {
        // Example: 30 of 100 health gives 0.3, under the 0.5 band but at least 0.25, so STRAINED;
        // anything under 10% is CRITICAL.
        float f = m_21223_() / m_21233_();
        return f >= 0.5F ? Condition.NOMINAL
                : f >= 0.25F ? Condition.STRAINED
                : f >= 0.1F ? Condition.FAILING : Condition.CRITICAL;
    }

    // what has been forged to it

    /** The bitmask of {@link ArmorUpgrade}, packed into one integer. */
    public int forged() {
        return f_19804_.m_135370_(FORGED);
    }

    public boolean has(ArmorUpgrade upgrade) {
        // The bit test is left to the upgrade itself, given the synced mask.
        return upgrade.in(forged());
    }

    /** Which of the six cradle slots hold a recognized Stone. Without the Cradle
     * there can be none. */
    public int stones() {
        // The synced mask keeps whatever tend() wrote; this accessor hides it when the Cradle is
        // absent.
        return has(ArmorUpgrade.CRADLE) ? f_19804_.m_135370_(STONES) : 0;
    }

    public boolean holdsStone(int slot) {
        // slot is a cradle index 0..5, not a hold slot.
        return (stones() & (1 << slot)) != 0;
    }

    public boolean infinite() {
        // Needs the INFINITE upgrade and all six bits, 0b111111 = 63; any missing Stone turns it
        // off.
        return has(ArmorUpgrade.INFINITE) && stones() == 0b111111;
    }

    /** The Stone in a cradle slot, or empty. */
    public ItemStack stone(int slot) {
        // Reads the hold directly, without checking that tend() recognized the Stone.
        return inventory.m_8020_(SLOT_STONES + slot);
    }

    /** The registry names of the Stones set in its cradle, comma-joined. */
    public String stoneKinds() {
        // tend() writes one entry per cradle slot with empty entries for unrecognized ones, e.g.
        // only slot 2 counted gives ",,<id>,,,".
        return has(ArmorUpgrade.CRADLE) ? f_19804_.m_135370_(STONE_KINDS) : "";
    }

    public void spendStones() {
        // Empties all six cradle slots and runs tend() at once so STONES, STONE_KINDS and any
        // Stone power change this tick.
        for (int slot = 0; slot < 6; slot++) inventory.m_6836_(SLOT_STONES + slot, ItemStack.f_41583_);
        tend();
    }

    /** The Regulator in the chest, if one is there and the pilot may borrow it. */
    public ItemStack lentRegulator(@Nullable Entity rider) {
        // Lent only to the current pilot, only with the Cradle forged, and never while imploding.
        if (rider == null || rider != pilot() || !has(ArmorUpgrade.CRADLE) || getState() == State.IMPLODE) {
            return ItemStack.f_41583_;
        }
        // Clients read the synced copy and the server reads the slot, so the check works on both
        // sides.
        ItemStack itemStack = m_9236_().f_46443_ ? f_19804_.m_135370_(REGULATOR) : inventory.m_8020_(SLOT_REGULATOR);
        return itemStack.m_41720_() instanceof ItemAstralRegulator
                ? itemStack
                : ItemStack.f_41583_;
    }

    /** What the charged Regulator in its chest has absorbed, comma-joined. */
    public String regulatorKinds() {
        // Uses the synced copy, and returns "" unless a charged Regulator is there and the Cradle
        // is forged.
        ItemStack regulator = has(ArmorUpgrade.CRADLE) ? regulator() : ItemStack.f_41583_;
        return regulator.m_41720_() instanceof ItemAstralRegulator && ItemAstralRegulator.isCharged(regulator)
                ? String.join(",", ItemAstralRegulator.absorbed(regulator))
                : "";
    }

    public ItemStack regulator() {
        return f_19804_.m_135370_(REGULATOR);
    }

    public boolean isFlying() {
        // True for jet flight switched on by the pilot or for flight lent by the pilot's Stone.
        return f_19804_.m_135370_(FLYING) || soaring();
    }

    /** Flight lent by the pilot's own Stone powers while sealed in. */
    public boolean soaring() {
        // SOARING is written by lend() on the server; clients also check the pilot's own flight
        // directly while the pilot is hidden.
        return f_19804_.m_135370_(SOARING)
                || m_9236_().f_46443_ && hidesPilot() && StoneAbilities.flying(pilot());
    }


    /** With the Dynamo forged it runs on Forge Energy instead of lava. */
    public boolean electric() {
        // An electric body takes no lava pours, reads SUPPLY, and exposes an energy capability.
        return has(ArmorUpgrade.DYNAMO);
    }

    public boolean canOvercharge() {
        // Without both the Overcharge upgrade and the Dynamo, surge(part) reads 0 even if levels
        // are stored.
        return has(ArmorUpgrade.OVERCHARGE) && electric();
    }

    public int surge(Overcharge part) {
        // Stored levels are clamped to 0..9999 on read.
        return canOvercharge()
                ? Mth.m_14045_(f_19804_.m_135370_(SURGE).m_128451_(part.key), 0, 9999)
                : 0;
    }

    public int surgeTotal() {
        int total = 0;
        // Sums every part's clamped level; 0 means nothing is overcharged.
        for (Overcharge part : Overcharge.values()) total += surge(part);
        return total;
    }

    /** Forge Energy spent per tick on the overcharge. */
    public int surgeDraw() {
        // Summed in a long and capped at Integer.MAX_VALUE, so many high levels cannot overflow
        // the int.
        long fe = 0;
        for (Overcharge part : Overcharge.values()) fe += Overcharge.upkeep(surge(part));
        return (int) Math.min(Integer.MAX_VALUE, fe);
    }

    /** True while the overcharges are actually running: the pilot sealed in and
     * some part turned up. */
    public boolean surging() {
        // Levels may be set at any time, but they only cost fuel or heat the core while this
        // holds.
        return hidesPilot() && isManned() && surgeTotal() > 0;
    }

    /** The core's heat under overload, 0..100. */
    public float core() {
        return f_19804_.m_135370_(CORE);
    }

    /** Ticks the core has spent breaching. */
    public int breach() {
        return f_19804_.m_135370_(BREACH);
    }

    /** True while the core has run too hot for too long: it scorches itself. */
    public boolean scorching() {
        return f_19804_.m_135370_(SCORCHING);
    }

    /** The supply last measured, Forge Energy per tick, for the dials. */
    public int supply() {
        return f_19804_.m_135370_(SUPPLY);
    }

    /**
     * Turns one overcharge, or all of them, up or down by a step, held within 0..9999.
     * {@link #CUT} drops them back to the built part.
     */
    public void surge(Player by, @Nullable Overcharge part, int step) {
        // The player is told which upgrade is missing and nothing changes.
        if (!canOvercharge()) {
            by.m_5661_(Component.m_237113_(ChatFormatting.GRAY + (has(ArmorUpgrade.DYNAMO)
                    ? "Its dynamo cannot be overcharged yet: forge the Overcharge."
                    : "It has no dynamo to overcharge.")), true);
            return;
        }
        // A new tag is built from the stored one and set back whole.
        CompoundTag tag = f_19804_.m_135370_(SURGE).m_6426_();
        int before = surgeTotal();
        for (Overcharge here : Overcharge.values()) {
            if (part == null || here == part) {
                // Summed in a long so a large step cannot wrap; CUT sets 0 whatever the level.
                // Example: level 9990 and step +20 gives 10010, stored as 9999.
                long next = step == CUT ? 0 : (long) tag.m_128451_(here.key) + step;
                tag.m_128405_(here.key, (int) Math.max(0, Math.min(9999, next)));
            }
        }
        f_19804_.m_135381_(SURGE, tag);

        int after = surgeTotal();
        // A rising total plays one sound, a falling one another; pitch grows with the total, e.g.
        // 60 levels gives 0.5 + 0.5 = 1.0, topping out at 2.0 from 180 levels.
        if (after != before) sound(after > before
                ? SoundEvents.f_12216_.m_203334_() : SoundEvents.f_11937_,
                0.8F, after == 0 ? 0.5F : 0.5F + Math.min(1.5F, after / 120F));

        // Any caller changes the levels, but only the pilot gets the readout.
        if (by != pilot()) return;
        String draw = ItemAstralRegulator.formatEnergy(surgeDraw()) + " of "
                + ItemAstralRegulator.formatEnergy(supply()) + " FE/t";

        // An all-parts cut always leaves a total of 0, so only a total of 0 reads as cut.
        if (after == 0) {
            by.m_5661_(Component.m_237113_(ChatFormatting.GRAY + "Overcharge cut: every part as built."), true);
        } else if (part == null) {
            by.m_5661_(Component.m_237113_(String.format("%sEVERY PART %+d%s: %d levels in all  -  drawing %s",
                    ChatFormatting.RED, step, ChatFormatting.GRAY, after, draw)), true);
        } else {
            // The single part's new level and its described effect.
            int level = surge(part);
            by.m_5661_(Component.m_237113_(String.format("%s%s %d%s: %s  -  drawing %s",
                    level > 0 ? ChatFormatting.RED : ChatFormatting.GRAY, part.title.toUpperCase(), level,
                    ChatFormatting.GRAY, part.effect(level), draw)), true);
        }
    }

    /**
     * Pays for the overcharge and drives the core. Held at full heat, the core
     * breaches, and in long enough the armor implodes.
     */
    private void overdrive(@Nullable Player pilot) {
        // the supply is measured twice a second
        if (f_19797_ % 10 == 0) {
            // Electric bodies measure the supply; others read 0. SUPPLY is only written when the
            // value changes.
            int measured = electric() ? measure() : 0;
            if (measured != supply()) f_19804_.m_135381_(SUPPLY, measured);
        }

        float strain = 0F;
        // The bill is paid from the lava figure at FE_PER_MB per mB, e.g. 500 FE paid removes 5
        // mB.
        if (pilot != null && surging()) {
            int total = surgeTotal();
            int draw = surgeDraw();
            strain = Overcharge.heating(total);

            int paid = Math.min(energy(), draw);
            setLava(getLava() - paid / FE_PER_MB);

            // A shortfall adds heat: draw 1000 with 500 paid adds 0.4 + 1.6 × 500 / 1000 = 1.2 on
            // top of the part heating.
            if (paid < draw) strain += 0.4F + 1.6F * (draw - paid) / draw;
        }

        float shed = coreShed();
        // Each tick the core gains the strain and sheds a share of itself, losing a further 0.05
        // when unstrained. Example: core 50, shed 0.004, no strain: 50 − 0.2 − 0.05 = 49.75.
        float core = core() + strain - core() * shed - (strain > 0F ? 0F : 0.05F);
        core = Mth.m_14036_(core, 0F, 100F);
        // Changes under 0.001 are not synced.
        if (Math.abs(core - core()) > 0.001F) f_19804_.m_135381_(CORE, core);

        // scorch() runs before the removed or DOWN check so hotTicks keeps counting; scorch()
        // itself turns scorching off while DOWN.
        scorch(pilot, core);

        // A removed or downed body cannot breach, and any breach count is cleared.
        if (m_213877_() || getState() == State.DOWN) {
            if (breach() > 0) f_19804_.m_135381_(BREACH, 0);
            return;
        }

        // Breach climbs one per tick only while the core sits at full heat and is still strained,
        // and falls four per tick otherwise; at 200 ticks the armor implodes.
        int breach = core >= 99.99F && strain > 0F ? breach() + 1 : Math.max(0, breach() - 4);
        if (breach != breach()) f_19804_.m_135381_(BREACH, breach);

        if (breach >= 200) {
            implode(pilot);
            return;
        }

        // the core hums under strain, and sounds alarms while it breaches
        if (core > 50F && f_19797_ % (core > 85F ? 8 : 24) == 0) {
            // Hums every 24 ticks above 50 heat and every 8 above 85, louder and higher as the
            // core heats.
            sound(SoundEvents.f_11937_, 0.4F + core / 200F, 0.6F + core / 200F);
        }
        if (breach > 0 && f_19797_ % 10 == 0) {
            sound(SoundEvents.f_12216_.m_203334_(), 2F, 2F);
            sound(SoundEvents.f_12209_.m_203334_(), 2F, 0.5F);
        }
        // The alarm and the message go out only on the first breach tick.
        if (breach == 1) {
            sound(SoundEvents.f_11880_, 2F, 0.6F);
            if (pilot != null) {
                pilot.m_213846_(Component.m_237113_(ChatFormatting.RED + "" + ChatFormatting.BOLD
                        + "CORE BREACH. " + ChatFormatting.RESET + ChatFormatting.RED
                        + "Turn the overcharge down, or it implodes in 10 seconds."));
            }
        }
    }

    /**
     * Sitting at 75% heat or more the core slowly eats itself. A breath over it is nothing;
     * a sustained run there turns into scorching.
     */
    private void scorch(@Nullable Player pilot, float core) {
        // Rises one per tick at 75 or more and falls two per tick below, so a brief spike is
        // forgiven; scorching starts once the count passes 100.
        hotTicks = core >= 75F ? hotTicks + 1 : Math.max(0, hotTicks - 2);
        boolean scorching = hotTicks > 100 && getState() != State.DOWN;

        // Only changes are synced and announced.
        if (scorching != scorching()) {
            f_19804_.m_135381_(SCORCHING, scorching);
            if (scorching && pilot != null) {
                pilot.m_213846_(Component.m_237113_(ChatFormatting.GOLD + "Its core has run too hot "
                        + "for too long: it is tearing itself apart. Turn the overcharge down to below 75% heat."));
            }
        }

        if (scorching && f_19797_ % 20 == 0) {
            // from 1% a second at 75% heat, up to 4% at full heat
            float share = 0.01F + 0.03F * (core - 75F) / 25F;
            f_19802_ = 0;
            m_6469_(EternityDamage.overheat(this), m_21233_() * share);

            sound(SoundEvents.f_12031_, 1F, 0.6F);
        }
    }

    /** The share of its heat the core sheds each tick. */
    public float coreShed() {
        // 0.4% of the core's heat per tick, doubled by the Bellows and scaled by
        // ArmorPowers.cooling; overdrive() subtracts core times this.
        return 0.004F
                * (has(ArmorUpgrade.BELLOWS) ? 2F : 1F)
                * ArmorPowers.cooling(this);
    }

    // the Forge Energy supply

    /** The supply as it stands: the cell in the fuel slot, the Regulator, the Stones. */
    private int measure() {
        // Only simulated draws: nothing is taken, so the figure is what power() could pull at most
        // this tick, each source capped at DRAW and Stones adding their per-tick output.
        long fe = 0;
        ItemStack item = inventory.m_8020_(SLOT_FUEL);
        IEnergyStorage dynamo = item.m_41619_() ? null : item.getCapability(ForgeCapabilities.ENERGY).orElse(null);

        // The fuel cell must allow extraction; the Regulator is asked without that check.
        if (dynamo != null && dynamo.canExtract()) fe += dynamo.extractEnergy(DRAW, true);

        ItemStack regulator = inventory.m_8020_(SLOT_REGULATOR);
        IEnergyStorage heart = regulator.m_41619_() ? null : regulator.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        if (heart != null) fe += heart.extractEnergy(DRAW, true);

        for (int i = 0; i < 6; i++) {
            ItemStack stone = inventory.m_8020_(SLOT_STONES + i);
            // A Stone counts only when tend() recognized it in its own slot and it is an Infinity
            // Stone.
            if (holdsStone(i) && ItemInfinityStone.is(stone)) {
                fe += ItemInfinityStone.getEnergyPerTick(stone);
            }
        }

        // Capped at the store's whole capacity so the dial stays in range.
        return (int) Math.min(fe, energyCapacity());
    }

    /** The core breaches: the pilot is thrown clear and the armor begins to implode. */
    private void implode(@Nullable Player pilot) {
        // Runs only once per implosion.
        if (getState() == State.IMPLODE) return;

        // The pilot is released first, then thrown 1.4 backward along facing with 0.7 upward, so
        // they land clear before the pull starts.
        if (pilot != null) {
            release(pilot);
            Vec3 away = facing().m_82490_(-1.4D);
            pilot.m_20256_(new Vec3(away.f_82479_, 0.7D, away.f_82481_));
            pilot.f_19864_ = true;
            pilot.m_5661_(Component.m_237113_(ChatFormatting.RED + "Its core breaches. Get clear!"), true);
        }

        // All latched input is cleared, jet flight stopped, and the core pinned at 100 for the
        // display.
        setState(State.IMPLODE);
        jumpHeld = false;
        slamQueued = false;
        fireHeld = false;
        attackHeld = false;
        f_19804_.m_135381_(FLYING, false);
        f_19804_.m_135381_(CORE, 100F);

        sound(SoundEvents.f_12288_, 3F, 0.5F);
        sound(SoundEvents.f_12563_, 2F, 1.6F);
        // Sends the implosion effect to the whole dimension at chest height, scaled by size.
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x45,
                m_20185_(), m_20186_() + 2.2D * sized, m_20189_(),
                sized, 0D, 0D, m_19879_(), 54), m_9236_().m_46472_());
    }

    /** The imploding body pulls everything around it in, and collapses after
     * {@link #IMPLODE_TICKS}. */
    private void imploding(int t) {
        // Held still for the whole collapse.
        m_20256_(Vec3.f_82478_);
        Vec3 c = new Vec3(m_20185_(), m_20186_() + 2.2D * sized, m_20189_());
        double reach = 10D * sized;

        for (Entity near : m_9236_().m_45933_(this,
                m_20191_().m_82400_(reach))) {
            Vec3 to = c.m_82492_(near.m_20185_(),
                    near.m_20186_() + near.m_20206_() * 0.5D, near.m_20189_());
            double d = Math.sqrt(to.m_82556_());

            // Skips entities at the centre or beyond reach, and players whose abilities flag
            // f_35935_ is set.
            if (d < 0.5D || d > reach || near instanceof Player player
                    && player.m_150110_().f_35935_) continue;

            // The pull grows nearer the centre and over time: t = 24 at 5 blocks with reach 10
            // gives 0.12 × 0.5 × 1.5 = 0.09 per tick toward the centre, plus 0.02 upward.
            Vec3 pull = to.m_82541_().m_82490_(
                    0.12D * (1D - d / reach) * (0.5D + t / 24D));
            near.m_20256_(near.m_20184_().m_82520_(pull.f_82479_, 0D, 0D));
            near.m_20256_(near.m_20184_().m_82520_(0D, pull.f_82480_ + 0.02D, 0D));
            near.m_20256_(near.m_20184_().m_82520_(0D, 0D, pull.f_82481_));
            near.f_19864_ = true;
        }

        if (t % 4 == 0) {
            sound(SoundEvents.f_11668_, 2F, 0.3F + t * 0.03F);
            sound(SoundEvents.f_12008_, 2F, 0.3F);
        }

        // collapse() removes the entity, so this ends the implosion.
        if (t >= IMPLODE_TICKS) collapse();
    }

    /**
     * The collapse: a blast, harm to everything near, and its hold scattered. What was
     * in its chest and cradle survives, and cannot be picked up.
     */
    private void collapse() {
        Vec3 c = new Vec3(m_20185_(), m_20186_() + 2.2D * sized, m_20189_());

        // Blast strength 3 that breaks blocks only where mayChange allows at its position.
        m_9236_().m_255391_(this, c.f_82479_, c.f_82480_, c.f_82481_, 3F, false,
                mayChange(m_20183_())
                        ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);

        double reach = 8D * sized;
        DamageSource blast = EternityDamage.implosion(this);
        // Damage falls off linearly to nothing at reach: 24 at the centre, 12 halfway out.
        for (LivingEntity near : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82400_(reach))) {
            double d = Math.sqrt(near.m_20275_(c.f_82479_, c.f_82480_, c.f_82481_));
            if (near != this && d < reach) {
                near.m_6469_(blast, (float) (24D * (1D - d / reach)));
            }
        }

        sound(SoundEvents.f_11913_, 4F, 0.4F);
        sound(SoundEvents.f_12090_, 3F, 0.6F);
        sound(SoundEvents.f_11894_, 2F, 1.6F);

        boolean safe = false;
        // Every slot is taken out and thrown in a random horizontal direction at 0.25 with 0.35 to
        // 0.55 upward.
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack item = inventory.m_8016_(slot);
            if (item.m_41619_()) continue;

            ItemEntity salvage = new ItemEntity(m_9236_(), c.f_82479_, c.f_82480_, c.f_82481_, item);
            double a = f_19796_.m_188500_() * Math.PI * 2D;
            salvage.m_20256_(salvage.m_20184_().m_193103_(Direction.Axis.X, Math.cos(a) * 0.25D));
            salvage.m_20256_(salvage.m_20184_().m_193103_(Direction.Axis.Y, 0.35D + f_19796_.m_188500_() * 0.2D));
            salvage.m_20256_(salvage.m_20184_().m_193103_(Direction.Axis.Z, Math.sin(a) * 0.25D));
            salvage.m_32010_(30);

            // The cradle slots 3 to 8 and the Regulator slot get the two extra calls, and any such
            // item switches on the extra line of the message.
            if (slot == SLOT_REGULATOR || slot >= SLOT_STONES && slot < SLOT_REGULATOR) {
                salvage.m_20331_(true);
                salvage.m_149678_();
                safe = true;
            }
            m_9236_().m_7967_(salvage);
        }

        String said = "The Destroyer Armor implodes, and is gone."
                + (safe ? " What was in its chest survives it." : "");
        // Every player within 48 blocks is told.
        for (Player near : m_9236_().m_45976_(Player.class, m_20191_().m_82400_(48D))) {
            near.m_213846_(Component.m_237113_(ChatFormatting.GRAY + said));
        }

        // Removal comes last, after the hold has been emptied into the world.
        m_146870_();
    }

    public int energy() {
        // Truncated to int, so a few hundredths of a millibucket read as 0 FE.
        return (int) (getLava() * FE_PER_MB);
    }

    public int energyCapacity() {
        return (int) (lavaCapacity() * FE_PER_MB);
    }

    private int charge(int fe) {
        // Takes at most the room left, never a negative amount, and returns what was taken so
        // callers know how much was accepted.
        int took = Math.max(0, Math.min(fe, energyCapacity() - energy()));
        if (took > 0) setLava(getLava() + took / FE_PER_MB);
        return took;
    }

    /**
     * The pilot's size, which the armor takes on.
     */
    public float scale() {
        Player pilot = pilot();

        if (pilot == null) return 1F;

        // Clamped to 0.05..16 so extreme sizes cannot push seat offsets and effects out of bounds.
        return Mth.m_14036_(CapabilitySizeChanging.of(pilot)
                .getSize(), 0.05F, 16F);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /**
     * How much its Stones multiply the harm it deals: Stone 4, more so with the
     * Conduits, and all six together.
     */
    float might() {
        float m = 1F;
        // Example: Stone 4 with the Conduits gives 2, and all six Stones multiply by 1.5, for 3.0
        // in all.
        if (holdsStone(4)) m *= has(ArmorUpgrade.CONDUITS) ? 2F : 1.5F;
        if (infinite()) m *= 1.5F; //all six
        return m;
    }

    /**
     * It grows with what is forged to it. Refitted whenever a part is forged on.
     */
    private void refit() {
        // Uru Plating and the Banded Hull each add 0.3 to the base health multiplier, 1.6 with
        // both. Current health is kept but trimmed to the new max.
        double scale = 1D
                + (has(ArmorUpgrade.URU_PLATING) ? 0.3D : 0D)
                + (has(ArmorUpgrade.BANDED_HULL) ? 0.3D : 0D);

        float health = m_21223_();
        m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.vault.armorHealth * scale);
        m_21051_(Attributes.f_22284_).m_22100_(has(ArmorUpgrade.BANDED_HULL) ? 28D : 20D);
        m_21051_(Attributes.f_22285_).m_22100_(has(ArmorUpgrade.BANDED_HULL) ? 16D : 12D);

        m_21153_(Math.min(health, m_21233_()));
    }

    // riders

    @Nullable
    public Player pilot() {
        // Only a Player counts as pilot; any other living rider is ignored here.
        Entity passenger = m_6688_();
        return passenger instanceof Player player ? player : null;
    }

    /** True while the pilot is hidden inside it. */
    public boolean hidesPilot() {
        // Reads this side's own clock for the current state.
        int t = ticksInState();
        switch (getState()) {
            case ENTER:
                return t > 15; //hidden well before the plates close
            case EXIT:
                return t < 20;
            case EMPTY:
            case RISE:
            case DOWN:
            case IMPLODE:
                return false; //no pilot inside
            default:
                return true; //sealed in
        }
    }

    /**
     * Stricter than hidesPilot(): ENTER and EXIT are never manned, though the pilot may already be
     * hidden during them.
     */
    public boolean isManned() {
        State state = getState();
        return state != State.EMPTY && state != State.RISE && state != State.ENTER && state != State.EXIT
                && state != State.DOWN && state != State.IMPLODE;
    }

    /** True while it is letting its pilot go of its own doing. */
    public boolean isReleasing() {
        // Lets dismount handlers tell release() apart from the pilot leaving on their own.
        return releasing;
    }

    /**
     * Summoned: it rises at the given spot.
     */
    public void rise(double x, double y, double z, float yaw, float health) {
        // Sets position and all three yaw values so it faces the given way, then starts RISE with
        // the clock at 0.
        m_7678_(x, y, z, yaw, 0F);
        f_20883_ = yaw;
        f_20884_ = yaw;
        f_20885_ = yaw;
        m_21153_(health);
        setState(State.RISE);
    }

    // interaction

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Its own rider, or an imploding body, passes the click through.
        if (m_20363_(player) || getState() == State.IMPLODE) return InteractionResult.PASS;

        ItemStack held = player.m_21120_(hand);
        float mend = mending(held);
        State state = getState();
        // Mending and pouring need it idle, standing EMPTY or lying DOWN.
        boolean idle = state == State.EMPTY || state == State.DOWN;

        // Uru mends only when damaged; the server does the work while both sides report the click
        // as handled.
        if (mend > 0F && m_21223_() < m_21233_() && idle) {
            if (!m_9236_().f_46443_) {
                mend(mend);

                // With the ability flag f_35937_ set, the item is not used up.
                if (!player.m_150110_().f_35937_) held.m_41774_(1);

                player.m_5661_(Component.m_237113_(String.format("The Destroyer Armor: %.0f%% integrity",
                        100F * m_21223_() / m_21233_())), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        // Lava pours only into a lava-driven furnace with room, from a container holding lava;
        // pour() works on a copy so the held stack changes only by the one shrink below.
        if (idle && !electric() && getLava() < lavaCapacity() && lavaIn(held) > 0F) {
            if (!m_9236_().f_46443_) {
                ItemStack emptied = pour(held.m_41777_());

                if (!player.m_150110_().f_35937_) {
                    held.m_41774_(1);

                    // The emptied container goes to the inventory, or is dropped when it does not
                    // fit.
                    if (!emptied.m_41619_() && !player.m_150109_().m_36054_(emptied)) {
                        player.m_36176_(emptied, false);
                    }
                }

                player.m_5661_(Component.m_237113_(String.format("The Destroyer Armor: %.1f of %.0f buckets of lava",
                        getLava() / BUCKET, lavaCapacity() / BUCKET)), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        // Off-hand clicks stop here, after the two item uses.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // Sneaking at an idle, unridden body opens the menu instead of boarding.
        if (idle && player.m_6144_() && !m_20160_()) {
            if (!m_9236_().f_46443_) openMenu(player);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        // A downed body refuses boarding and says why.
        if (state == State.DOWN) {
            if (!m_9236_().f_46443_) {
                player.m_5661_(Component.m_237113_(ChatFormatting.GRAY + "It is too broken to stand. Uru will mend it."), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        // Boarding sets ENTER before mounting, so m_20348_ sees ENTER and leaves it rather than
        // jumping to READY.
        if (state == State.EMPTY && !m_20160_() && !player.m_6144_() && !player.m_20159_()) {
            if (!m_9236_().f_46443_) {
                setState(State.ENTER);
                player.m_7998_(this, true);

                sound(SoundEvents.f_11677_, 1.5F, 0.5F);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        return InteractionResult.PASS;
    }

    // repair, mended by Uru plate while it is damaged

    /**
     * The share of itself that the held item mends.
     */
    public static float mending(ItemStack stack) {
        // Only stacks with the plateUru ore name mend, a tenth of configured health per plate.
        if (stack.m_41619_()) return 0F;

        return OreNames.has(stack, "plateUru")
                ? 0.10F
                : 0F;
    }

    private void mend(float share) {
        // Heals a share of the configured base health, not of the current max, so plating does not
        // make a plate worth more.
        m_5634_((float) EternityConfig.vault.armorHealth * share);
        sound(SoundEvents.f_11671_, 1.0F, 0.6F + f_19796_.m_188501_() * 0.2F);

        // The mending effect shows 0.9 ahead along facing.
        Vec3 at = m_20182_().m_82549_(facing().m_82490_(0.9D));
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x3A, at.f_82479_, m_20186_() + 1.3D, at.f_82481_, 0D, 0.3D, 0D, -1, 0),
                m_9236_().m_46472_());

        // mended far enough, it stands again
        if (getState() == State.DOWN && m_21223_() >= m_21233_() * 0.25F) {
            // A downed body stands again as EMPTY once it reaches a quarter of max health.
            setState(State.EMPTY);
            sound(SoundEvents.f_12312_, 2.0F, 0.4F);
        }
    }

    // lava

    /**
     * The lava held by the item in millibuckets, or zero.
     */
    public static float lavaIn(ItemStack stack) {
        if (stack.m_41619_()) return 0F;

        // Only lava counts; any other fluid reads as zero.
        FluidStack fluid = FluidUtil.getFluidContained(stack).orElse(FluidStack.EMPTY);
        return fluid.getFluid() == Fluids.f_76195_ ? fluid.getAmount() : 0F;
    }

    /**
     * Pours one container into the furnace, handing back the emptied container.
     */
    private ItemStack pour(ItemStack container) {
        // Works on a single item; callers pass a copy.
        container.m_41764_(1);

        IFluidHandlerItem handler = FluidUtil.getFluidHandler(container).orElse(null);
        if (handler == null) return container;

        // Drains at most the free room, so a nearly full furnace takes part of a container, e.g.
        // 7500 of 8000 mB drains 500.
        int room = (int) (lavaCapacity() - getLava());
        FluidStack drained = handler.drain(new FluidStack(Fluids.f_76195_, room), IFluidHandler.FluidAction.EXECUTE);

        if (drained.getAmount() > 0) {
            setLava(getLava() + drained.getAmount());
            sound(SoundEvents.f_11780_, 1.5F, 0.7F);
        }

        // The handler's container is what is left, such as the emptied bucket.
        return handler.getContainer();
    }

    /**
     * What pouring into it would leave behind, for checking whether the slot will take it.
     */
    private ItemStack emptiedOf(ItemStack container) {
        // The same drain as pour() on a throwaway copy, with no lava or sound; pourIn uses it to
        // check the spent slot before pouring.
        ItemStack copy = container.m_41777_();
        copy.m_41764_(1);

        IFluidHandlerItem handler = FluidUtil.getFluidHandler(copy).orElse(null);
        if (handler == null) return copy;

        handler.drain(new FluidStack(Fluids.f_76195_, (int) (lavaCapacity() - getLava())),
                IFluidHandler.FluidAction.EXECUTE);

        return handler.getContainer();
    }

    // menu

    /**
     * Opens its menu for the player.
     */
    public void openMenu(Player player) {
        // Menu 0, passed this entity's id so the menu can find the armor again.
        EternityGuis.open(player, 0, m_9236_(), m_19879_());
    }

    /**
     * True if the player may use its menu from where they stand.
     */
    public boolean reachableBy(Player player) {
        // Its rider, or anyone within 8 blocks, since 64 is compared against a squared distance.
        return !m_213877_() && (m_20363_(player) || player.m_20280_(this) < 64D);
    }

    /**
     * Forges a component onto it, drawing its cost from the forger. False if the
     * forging does not fit or the forger cannot afford it.
     */
    public boolean forge(Player player, ArmorUpgrade upgrade) {
        // Refuses when blocker() reports a conflict with the current upgrades or Stones, or the
        // player cannot pay; the cost is paid before the bit is set.
        if (upgrade.blocker(forged(), stones()) != null || !upgrade.affordable(player)) return false;

        upgrade.pay(player);
        // OR-ing the bit changes nothing if it was already forged; refit() then applies size and
        // attributes.
        f_19804_.m_135381_(FORGED, forged() | upgrade.bit());
        refit();

        sound(SoundEvents.f_11671_, 2.0F, 0.5F);
        sound(SoundEvents.f_11705_, 1.5F, 0.4F);
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x39,
                m_20185_(), m_20186_(), m_20189_(), 0.3D, 0D, 0D, m_19879_(), 0), m_9236_().m_46472_());

        player.m_5661_(Component.m_237113_(ChatFormatting.GOLD + upgrade.title + ChatFormatting.GRAY
                + " is forged into the Destroyer Armor."), true);
        return true;
    }

    public ArmorSkin skin() {
        return ArmorSkin.of(f_19804_.m_135370_(SKIN));
    }

    public boolean ownsSkin(ArmorSkin skin) {
        return (f_19804_.m_135370_(SKINS) & skin.bit()) != 0;
    }

    /**
     * Paints it in another skin, made for it with that skin's materials. Choosing
     * one it already owns costs nothing. False if the painter cannot afford it.
     */
    public boolean paint(Player player, ArmorSkin skin) {
        // Buying a skin sets its owned bit, and owned skins can be chosen again for free.
        if (!ownsSkin(skin)) {
            if (!ArmorUpgrade.affordable(player, skin.costs)) return false;
            ArmorUpgrade.pay(player, skin.costs);
            f_19804_.m_135381_(SKINS, f_19804_.m_135370_(SKINS) | skin.bit());
            player.m_5661_(Component.m_237113_(ChatFormatting.GOLD + skin.title + ChatFormatting.GRAY
                    + " is made for the Destroyer Armor."), true);
        }

        // Only a change of skin plays sounds.
        if (skin() != skin) {
            f_19804_.m_135381_(SKIN, (byte) skin.ordinal());
            sound(SoundEvents.f_12013_, 1.5F, 0.6F);
            sound(SoundEvents.f_11671_, 0.8F, 1.4F);
        }
        return true;
    }

    public boolean isGliding() {
        return f_19804_.m_135370_(GLIDING);
    }

    public void setForged(int mask) {
        // Masks off bits beyond the number of upgrades, so stray high bits are dropped.
        f_19804_.m_135381_(FORGED, mask & ((1 << ArmorUpgrade.values().length) - 1));
        refit();
    }

    /**
     * Runs every server tick and after anything that changes the hold: powers the body, mends it
     * from the Uru slot, and recomputes the synced Stone mask, Stone names and Regulator copy from
     * the hold.
     */
    private void tend() {
        // power first: Forge Energy, or lava
        if (electric()) power();
        else pourIn();

        ItemStack uru = inventory.m_8020_(SLOT_URU);
        float share = mending(uru);
        // Missing health as a share of base health; any damage at all allows mending.
        float missing = (m_21233_() - m_21223_()) / (float) EternityConfig.vault.armorHealth;

        // One plate every 10 ticks while damaged, so a stack of plates feeds in gradually.
        if (share > 0F && missing > 0F && f_19797_ % 10 == 0) {
            mend(share);
            uru.m_41774_(1);
            inventory.m_6596_();
        }

        int mask = 0;
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            ItemStack stone = inventory.m_8020_(SLOT_STONES + i);
            // only a recognized Stone in its own slot counts
            boolean counted = ArmorPowers.stoneOf(stone) == i && Relics.recognized(stone, false);
            if (counted) mask |= 1 << i;

            // A comma goes before every slot but the first, keeping names at fixed positions.
            if (i > 0) kinds.append(',');
            if (counted && ForgeRegistries.ITEMS.getKey(stone.m_41720_()) != null) {
                kinds.append(ForgeRegistries.ITEMS.getKey(stone.m_41720_()));
            }
        }
        if (mask != f_19804_.m_135370_(STONES)) f_19804_.m_135381_(STONES, (byte) mask);
        // With nothing counted the string is "" rather than five commas.
        String set = mask == 0 ? "" : kinds.toString();
        if (!set.equals(f_19804_.m_135370_(STONE_KINDS))) f_19804_.m_135381_(STONE_KINDS, set);

        // the Regulator is synced so the client sees it
        ItemStack regulator = inventory.m_8020_(SLOT_REGULATOR);
        // Only written when the stacks differ, to keep sync traffic down.
        if (!ItemStack.m_41728_(regulator, f_19804_.m_135370_(REGULATOR))) {
            f_19804_.m_135381_(REGULATOR, regulator.m_41777_());
        }
    }

    /**
     * The lava furnace: pours a container from the fuel slot every five ticks,
     * leaving the emptied ones in the spent slot.
     */
    private void pourIn() {
        // Waits if the next pour might overflow, testing a container as at most one bucket.
        // Example: capacity 8000, lava 7200, a bucket: 8200 > 8000.5, so it waits.
        ItemStack in = inventory.m_8020_(SLOT_FUEL);
        if (in.m_41619_()
                || getLava() + Math.min(lavaIn(in), BUCKET) > lavaCapacity() + 0.5F
                || f_19797_ % 5 != 0) return;

        ItemStack out = inventory.m_8020_(SLOT_SPENT);
        // Refuses when the spent slot is taken by something the emptied container cannot stack
        // onto, or that stack is full.
        ItemStack would = emptiedOf(in);
        if (!would.m_41619_()
                && !out.m_41619_()
                && !(ItemStack.m_150942_(out, would)
                && out.m_41613_() < out.m_41741_())) return;

        // Pours a copy, then shrinks the fuel slot by one, so a stack of buckets empties one at a
        // time, one every five ticks.
        ItemStack emptied = pour(in.m_41777_());
        in.m_41774_(1);

        // The spent slot either receives the emptied container or grows by one.
        if (!emptied.m_41619_()) {
            if (out.m_41619_()) inventory.m_6836_(SLOT_SPENT, emptied);
            else out.m_41769_(1);
        }
        inventory.m_6596_();
    }

    /**
     * Pulls Forge Energy from installed pieces.
     */
    private void power() {
        // Energy mode charges from the fuel cell, then the Regulator, then the Stones, each draw
        // capped at DRAW and the room left.
        ItemStack in = inventory.m_8020_(SLOT_FUEL);
        IEnergyStorage dynamo = in.m_41619_() ? null : in.getCapability(ForgeCapabilities.ENERGY).orElse(null);

        if (dynamo != null && dynamo.canExtract()) {
            int room = energyCapacity() - energy();
            if (room > 0) charge(dynamo.extractEnergy(Math.min(room, DRAW), false));

            // A cell is drained when it stores nothing and a simulated draw of 1 fails; it moves
            // to the spent slot only if that slot is empty, otherwise it stays in the fuel slot.
            boolean drained = dynamo.getEnergyStored() <= 0 && dynamo.extractEnergy(1, true) <= 0;
            if (drained && inventory.m_8020_(SLOT_SPENT).m_41619_()) {
                inventory.m_6836_(SLOT_SPENT, in);
                inventory.m_6836_(SLOT_FUEL, ItemStack.f_41583_);
            }
        }

        IEnergyStorage heart = inventory.m_8020_(SLOT_REGULATOR).m_41619_()
                ? null
                : inventory.m_8020_(SLOT_REGULATOR).getCapability(ForgeCapabilities.ENERGY).orElse(null);
        if (heart != null && energy() < energyCapacity()) {
            charge(heart.extractEnergy(Math.min(energyCapacity() - energy(), DRAW), false));
        }

        // Stones stop charging once the store is full.
        for (int i = 0; i < 6 && energy() < energyCapacity(); i++) {
            ItemStack stone = inventory.m_8020_(SLOT_STONES + i);
            if (holdsStone(i) && ItemInfinityStone.is(stone)) charge(ItemInfinityStone.getEnergyPerTick(stone));
        }
    }

    /**
     * All six Stones make burning free. Example: burn(120) at a configured rate of 1 with the
     * Bellows takes 78 mB.
     */
    private void burn(float millibuckets) {
        if (infinite() || millibuckets <= 0F) return;

        float rate = (float) EternityConfig.vault.armorLavaBurn * (has(ArmorUpgrade.BELLOWS) ? 0.65F : 1F);
        setLava(getLava() - millibuckets * rate);
    }

    /**
     * Whether it has the power, and if asked the integrity, for what is wanted; if
     * not, it tells the pilot why, now and then.
     */
    boolean able(Player pilot, String what, boolean failsCritical) {
        // Cold is checked before critical, and the reason names what is missing, energy or lava.
        String why = cold()
                ? electric()
                ? "its dynamo is drained: it needs Forge Energy"
                : "its furnace is cold: it needs lava"
                : failsCritical && condition() == Condition.CRITICAL
                ? "its integrity is critical: it needs Uru plate" : null;

        if (why == null) return true;

        // A warning at most once every 30 ticks of game time, so held buttons do not spam the
        // pilot.
        if (pilot != null && m_9236_().m_46467_() - lastWarned > 30L) {
            lastWarned = m_9236_().m_46467_();
            pilot.m_5661_(Component.m_237113_(ChatFormatting.RED + what + " is offline: " + why + "."), true);
        }

        return false;
    }

    // drive

    protected boolean m_7310_(Entity passenger) {
        // Takes a player, and only while it has no passengers.
        return passenger instanceof Player && m_20197_().isEmpty();
    }

    @Nullable
    public LivingEntity m_6688_() {
        // The first passenger if it is living, otherwise none.
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void m_20348_(Entity passenger) {
        super.m_20348_(passenger);

        // Mounting outside the ENTER sequence goes straight to READY.
        if (!m_9236_().f_46443_ && getState() != State.ENTER) setState(State.READY);
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);

        // EXIT, DOWN and IMPLODE finish their own sequences after a dismount; any other state
        // drops to EMPTY.
        if (!m_9236_().f_46443_ && getState() != State.EXIT && getState() != State.DOWN && getState() != State.IMPLODE) {
            setState(State.EMPTY);
        }

        jumpHeld = false;
        slamQueued = false;
        fireHeld = false;
        attackHeld = false;

        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(FLYING, false);
            f_19804_.m_135381_(SOARING, false);
        }
    }

    /** True while it keeps hold of the rider: not letting go, still here, and still whole. */
    public boolean holds(Entity rider) {
        // Health above 1 matters because m_6667_ leaves a downed body at exactly 1.
        return !releasing && !m_213877_() && m_20363_(rider) && rider.m_6084_() && m_21223_() > 1.0F;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    public boolean m_275843_() {
        return false;
    }

    @Override
    public double m_6048_() {
        // Rider height is the up part of seat(), so it follows entry and exit.
        return seat()[1];
    }

    /**
     * Where the pilot rides, as {behind, up} offsets from the body's centre: drawn
     * in from behind while entering, out behind while exiting, in the chest otherwise.
     */
    private double[] seat() {
        // Example on ENTER: t = 0 gives behind 1.7 and up 0.35; t = 12 finishes the step in at
        // 0.55; t = 26 finishes the lift at −0.25 and 2.55, the sealed seat.
        int t = ticksInState();
        double behind = -SEAT_FORWARD;
        double up = SEAT_UP;

        switch (getState()) {
            case ENTER: {
                float in = smooth(t / (float) ENTER_STEP);
                float lift = smooth((t - ENTER_STEP) / (float) (ENTER_LIFT - ENTER_STEP));
                // from behind the chest, then up into it
                behind = BEHIND - 1.15D * in - 0.8D * lift;
                // up uses only lift, so the pilot stays low while stepping in.
                up = 0.35D + (SEAT_UP - 0.35D) * lift;
                break;
            }
            case EXIT: {
                float lower = smooth((t - EXIT_OPEN) / 12F);
                // On EXIT, lower runs from tick 8 to 20 and out from 18 to 26, so at EXIT_OUT the
                // offset is back at 1.7, where letOut sets the pilot down.
                float out = smooth((t - EXIT_OUT + EXIT_OPEN) / (float) (EXIT_TICKS - EXIT_OUT));
                // down out of the chest, then back behind it
                behind = -SEAT_FORWARD + 0.8D * lower + 1.15D * out;
                up = SEAT_UP + (0.35D - SEAT_UP) * lower;
                break;
            }
            default:
                break; //sealed in
        }

        // Both offsets grow with the pilot's size.
        float s = scale();
        return new double[]{behind * s, up * s};
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // Positions only its own passengers.
        if (!m_20363_(passenger)) return;

        double[] seat = seat();
        Vec3 f = facing();

        // A positive behind places the passenger behind along facing, a negative one ahead; the
        // passenger's own m_6049_ offset is added to the height.
        move.m_20372_(passenger,
                m_20185_() - f.f_82479_ * seat[0],
                m_20186_() + seat[1] + passenger.m_6049_(),
                m_20189_() - f.f_82481_ * seat[0]);

        // while drawn in, they turn to face the way it faces
        if (getState() == State.ENTER && ticksInState() < ENTER_SHUT) {
            // Closes a quarter of the yaw gap each tick until ENTER_SHUT, e.g. 40° off becomes 30°
            // then 22.5°.
            float turn = Mth.m_14177_(m_146908_() - passenger.m_146908_());
            passenger.m_146922_(passenger.m_146908_() + turn * 0.25F);
            passenger.f_19859_ += turn * 0.25F;
            if (passenger instanceof LivingEntity living) living.f_20885_ = passenger.m_146908_();
        }
    }

    /**
     * Lets go of the pilot, marked as its own doing.
     */
    public void release(Player pilot) {
        // releasing is true only during the dismount call, so holds() answers false inside it.
        releasing = true;
        pilot.m_8127_();
        releasing = false;
    }

    /**
     * Sets the pilot on their feet just behind it, if there is room.
     */
    private void letOut(Player pilot) {
        release(pilot);

        Vec3 f = facing();
        double x = m_20185_() - f.f_82479_ * BEHIND;
        double z = m_20189_() - f.f_82481_ * BEHIND;
        // Tests the pilot's box moved to the spot behind at the body's height; if blocked, they
        // stay where the dismount left them. Fall distance is cleared either way.
        AABB room = pilot.m_20191_().m_82386_(x - pilot.m_20185_(), m_20186_() - pilot.m_20186_(), z - pilot.m_20189_());

        if (m_9236_().m_45756_(pilot, room)) {
            pilot.m_6021_(x, m_20186_(), z);
        }

        pilot.f_19789_ = 0F;
    }

    // input

    public void command(Player from, Command command, boolean down) {
        command(from, command, down, 0);
    }

    public void command(Player from, Command command, boolean down, int value) {
        // Anyone but the current pilot is ignored.
        if (from != pilot()) return;

        switch (command) {
            case ATTACK:
                attackHeld = down;
                break;
            case FIRE:
                fireHeld = down;
                break;
            case SLAM:
                slamQueued = down;
                break;
            case EXIT:
                // Exit is refused mid-slam and in flight.
                if (down && isManned() && getState() != State.SLAM && !isFlying()) {
                    setState(State.EXIT);
                    sound(SoundEvents.f_11937_, 1.5F, 0.5F);
                    sound(SoundEvents.f_12311_, 2F, 0.5F);
                }
                break;
            case MENU:
                if (down && hidesPilot()) openMenu(from);
                break;
            case FLY:
                // Releasing the key always ends jet flight; pressing needs Ascension, a crew,
                // power and integrity.
                if (!down) {
                    f_19804_.m_135381_(FLYING, false);
                } else if (has(ArmorUpgrade.ASCENSION) && isManned() && able(from, "Flight", true)) {
                    f_19804_.m_135381_(FLYING, true);
                    sound(SoundEvents.f_11705_, 2F, 0.4F);
                    sound(SoundEvents.f_11893_, 2F, 0.5F);
                }
                break;
            case JUMP:
                jumpHeld = down;
                break;
            case ABSORB:
                // Only a hidden pilot on the server side can raise the Regulator.
                if (down && hidesPilot() && from instanceof ServerPlayer pilot) absorb(pilot);
                break;
            case SURGE:
                // value holds the part index plus one in its high 16 bits and a signed step in the
                // low 16. Example: 0x0002FFFB gives part 1, step −5; a step of Short.MIN_VALUE
                // means CUT.
                int part = (value >> 16) - 1; //-1 for all, else Overcharge.ordinal()
                short step = (short) value;   //signed: a negative winds it down
                if (part < Overcharge.values().length) {
                    surge(from, part < 0 ? null : Overcharge.values()[part],
                            step == Short.MIN_VALUE ? CUT : (int) step);
                }
                break;
        }
    }

    /**
     * Raises the Astral Regulator in its chest at what the pilot looks at.
     */
    private void absorb(ServerPlayer pilot) {
        // Only a lent Regulator can be raised.
        ItemStack stack = lentRegulator(pilot);
        if (stack.m_41619_()) {
            pilot.m_5661_(Component.m_237113_(ChatFormatting.GRAY + (has(ArmorUpgrade.CRADLE)
                    ? "There is no Astral Regulator in its chest to raise."
                    : "It has no cradle to hold an Astral Regulator: forge the Cradle.")), true);
            return;
        }

        // Raised as if held in the main hand; on success tend() runs so the changed Regulator
        // syncs at once.
        if (ItemAstralRegulator.raise(pilot, stack, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS) {
            sound(SoundEvents.f_12288_, 1.5F, 1.4F);
            tend();
        } else {
            pilot.m_5661_(Component.m_237113_(ChatFormatting.GRAY
                    + "Nothing it looks at for the Regulator to drink in: a cosmic being, beaten."), true);
        }
    }

    // ticking

    @Override
    public void m_8107_() {
        // Server logic runs from serverTick before the superclass tick; the client only counts
        // down the jump cooldown here.
        if (!m_9236_().f_46443_) {
            serverTick();
        } else if (jumpCooldown > 0) {
            jumpCooldown--;
        }
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Body yaw follows its yaw so the model faces where it steers.
        f_20883_ = m_146908_();
        f_20884_ = f_19859_;

        Player pilot = pilot();
        if (pilot != null) pilot.m_6853_(m_20096_());

        float s = scale();
        // sized changes only past 0.01 so small size drift does not jitter effects.
        if (Math.abs(s - sized) > 0.01F) sized = s;

        if (m_9236_().f_46443_) clientTick();
    }

    private void serverTick() {
        stateTicks++;
        Player pilot = pilot();
        State state = getState();
        int t = stateTicks;

        // the furnace cools except while the ray runs: faster while venting, and with the Bellows
        if (state != State.RAY) {
            // Cools 0.5 a tick, 1.4 while venting, doubled by the Bellows; at a cooling factor of
            // 1 with the Bellows a full furnace vents in about 36 ticks.
            float cooling = (has(ArmorUpgrade.BELLOWS) ? 2F : 1F) * ArmorPowers.cooling(this);
            setFurnace(getFurnace() - (state == State.VENT ? 1.4F : 0.5F) * cooling);
        }

        // Drops the HELD lock once the ticks set by m_6021_ run out.
        if (heldTicks > 0 && --heldTicks == 0) f_19804_.m_135381_(HELD, false);

        if (pilot != null) {
            // The rider is kept at 300 air and put out each tick while aboard.
            pilot.m_20301_(300); //breathes inside
            pilot.m_20095_(); //no burning inside
            pilot.f_19789_ = 0F;
        }

        // Order matters: tend() fills power and Stone flags, upkeep() spends fuel, lend() applies
        // the pilot's powers, and overdrive() may implode.
        tend();
        upkeep(pilot);
        lend(pilot);
        overdrive(pilot);
        // Stops if removed, or if IMPLODE began this tick; an already imploding body goes on to
        // the switch.
        if (m_213877_() || getState() == State.IMPLODE && state != State.IMPLODE) return;

        ArmorPowers.tick(this, pilot);

        switch (state) {
            case ENTER:
                // Losing the pilot mid-entry returns to EMPTY.
                if (pilot == null) {
                    setState(State.EMPTY);
                    break;
                }

                if (t == ENTER_SHUT) {
                    sound(SoundEvents.f_12055_, 2.5F, 0.4F);
                    sound(SoundEvents.f_11668_, 0.8F, 0.4F);
                }
                if (t == ENTER_SHUT + 6) {
                    sound(SoundEvents.f_11701_, 2F, 0.4F);
                    sound(SoundEvents.f_11936_, 2F, 0.5F);
                }
                if (t >= ENTER_TICKS) setState(State.READY);
                break;
            case EXIT:
                if (t == EXIT_OPEN) sound(SoundEvents.f_12056_, 2.5F, 0.4F);
                // The pilot is set down at EXIT_OUT; if already gone, the state simply runs out.
                if (t == EXIT_OUT && pilot != null) letOut(pilot);
                if (t >= EXIT_TICKS) setState(State.EMPTY);
                break;
            case EMPTY:
                // Unpiloted and downed bodies lose horizontal motion each tick and keep vertical.
                m_20256_(m_20184_().m_82542_(0D, 1D, 0D));
                break;
            case RISE:
                if (t == 10 || t == 34) {
                    sound(SoundEvents.f_11668_, 1.5F, 0.3F);
                    sound(SoundEvents.f_12010_, 3F, 0.4F);
                }
                // Summoning ends at RISE_TICKS, when it becomes boardable.
                if (t >= RISE_TICKS) setState(State.EMPTY);
                break;
            case DOWN:
                m_20256_(m_20184_().m_82542_(0D, 1D, 0D));
                break;
            case IMPLODE:
                imploding(t);
                return;
            case READY:
                if (pilot == null) {
                    setState(State.EMPTY);
                    break;
                }
                // Only READY takes new actions from input.
                choose();
                break;
            case PUNCH_R:
            case PUNCH_L:
                if (t == 3) sound(SoundEvents.f_12317_, 1.5F, 0.45F);
                // Side 0 is the right fist, 1 the left.
                if (t == PUNCH_HIT && pilot != null) punch(pilot, state == State.PUNCH_R ? 0 : 1);
                if (t >= PUNCH_TICKS) {
                    // A held attack keeps alternating fists every PUNCH_TICKS.
                    if (attackHeld && pilot != null) {
                        setState(state == State.PUNCH_R ? State.PUNCH_L : State.PUNCH_R); //the chain
                    } else setState(State.READY);
                }
                break;
            case SLAM:
                if (t == 4) sound(SoundEvents.f_12312_, 2F, 0.4F);
                if (t == SLAM_HIT && pilot != null) slam(pilot);
                if (t >= SLAM_TICKS) setState(State.READY);
                break;
            case RAY:
                ray(pilot, t);
                break;
            case RAY_END:
                if (t == 2) sound(SoundEvents.f_11937_, 2F, 0.5F);
                if (t == 10) sound(SoundEvents.f_12011_, 2F, 0.4F);
                if (t >= RAY_CLOSE) {
                    // an overheated ray vents before it goes back to ready
                    if (getFurnace() >= HEAT_MAX - 0.5F) {
                        // A ray that ended within half a point of full heat must vent before
                        // READY.
                        setState(State.VENT);
                        sound(SoundEvents.f_12031_, 2F, 0.4F);
                    } else setState(State.READY);
                }
                break;
            case VENT:
                if (t % 20 == 0) {
                    sound(SoundEvents.f_11937_, 1.5F, 0.4F + f_19796_.m_188501_() * 0.2F);
                }
                // Vents 80 ticks, or 40 with Molten Heart, then READY if piloted or EMPTY.
                if (t >= (has(ArmorUpgrade.MOLTEN_HEART) ? VENT_TICKS / 2 : VENT_TICKS)) {
                    setState(pilot != null ? State.READY : State.EMPTY);
                }
                break;
            default:
                break;
        }

        // walk() runs for every state but IMPLODE, which returned above.
        walk();
    }

    /**
     * Its running costs: lava soaked up while standing in lava, fuel burnt while piloted,
     * gliding and flight kept in step with what it can bear, and mending under
     * Odin's Wards.
     */
    private void upkeep(@Nullable Player pilot) {
        // how it moved since the last tick; a jump that far is a teleport, not movement
        double dx = m_20185_() - upkeepAt.f_82479_, dy = m_20186_() - upkeepAt.f_82480_, dz = m_20189_() - upkeepAt.f_82481_;
        // Movement over 4 blocks in one tick counts as none.
        upkeepAt = m_20182_();
        double moved = Math.sqrt(dx * dx + dz * dz);
        if (moved > 4D) dy = moved = 0D;

        // Standing in lava refuels a lava-driven body 25 mB per tick.
        if (m_20077_() && !electric() && getLava() < lavaCapacity()) {
            setLava(getLava() + 25F);
            if (f_19797_ % 20 == 0) sound(SoundEvents.f_12032_, 1F, 0.6F);
        }

        if (pilot != null && hidesPilot()) {
            // idling costs a little, walking more, sprinting, jets and flight more again
            float use = 0.15F + (float) Math.min(1D, moved / 0.2D) * 0.35F;

            if (clientSprintSeen(moved)) use += 0.6F;
            if (isFlying()) {
                // Jets cost 2.5 a tick hovering and 4 while moving; Stone flight adds nothing
                // here.
                if (!soaring()) use += 2.5F + (moved > 0.05D ? 1.5F : 0F);
                f_19789_ = 0F;
            } else if (!m_20096_() && jumpHeld && has(ArmorUpgrade.LEAP_JETS) && dy <= 0D) {
                use += 1.2F;
                f_19789_ = Math.min(f_19789_, 3F);
            }

            // leaving the ground upward is a leap
            if (wasOnGround && !m_20096_() && dy > 0.25D && !soaring()) use += 50F;

            // flight lent by the pilot's Stone costs almost nothing
            burn(soaring() ? 0.15F : use);
        }
        // Saved after the leap test so the next tick compares against this one.
        wasOnGround = m_20096_();

        // the Jets carry it on a held jump in the air
        boolean glide = pilot != null && !isFlying() && !m_20096_() && jumpHeld && has(ArmorUpgrade.LEAP_JETS)
                && !cold() && condition() != Condition.CRITICAL;
        // Gliding is recomputed every tick and synced only on change.
        if (glide != isGliding()) f_19804_.m_135381_(GLIDING, glide);

        // Jet flight shuts off when unpiloted, cold, critical or without Ascension.
        if (f_19804_.m_135370_(FLYING) && (pilot == null || cold() || condition() == Condition.CRITICAL || !has(ArmorUpgrade.ASCENSION))) {
            f_19804_.m_135381_(FLYING, false);
        }

        // mends while the Wards hold, or all six Stones: free with all six, paid in lava otherwise
        boolean wards = has(ArmorUpgrade.ODINS_WARDS);
        // Heals 1% of max every 20 ticks with all six Stones for free, or every 40 with the Wards,
        // paying 25 mB at the burn rate when at least 25 mB remain.
        if ((wards || infinite()) && m_21223_() < m_21233_() && f_19797_ % (infinite() ? 20 : 40) == 0) {
            if (infinite()) {
                m_5634_(m_21233_() * 0.01F);
            } else if (getLava() >= 25F) {
                m_5634_(m_21233_() * 0.01F);
                burn(25F);
            }

            // Healed past a quarter, a downed body stands again.
            if (getState() == State.DOWN && m_21223_() >= m_21233_() * 0.25F) {
                setState(State.EMPTY);
                sound(SoundEvents.f_12312_, 2F, 0.4F);
            }
        }
    }

    /**
     * What the sealed-in pilot lends it: the Regulator's ticking, the pilot's flight,
     * resistance, immortality and healing.
     */
    private void lend(@Nullable Player pilot) {
        // Nothing is lent unless the pilot is hidden inside; every lent amount then falls to zero
        // so the modifiers are removed.
        boolean inside = pilot != null && hidesPilot();
        ItemStack heart = inside ? lentRegulator(pilot) : ItemStack.f_41583_;

        if (!heart.m_41619_()) {
            // The Regulator gets an item tick as if carried by the pilot in slot −1.
            heart.m_41720_().m_6883_(heart, m_9236_(), pilot, -1, false);
        }

        // the pilot's own flight carries the armor
        boolean soar = inside && StoneAbilities.flying(pilot);
        // Starting Stone flight ends jet flight.
        if (soar != f_19804_.m_135370_(SOARING)) {
            f_19804_.m_135381_(SOARING, soar);
            if (soar) {
                f_19804_.m_135381_(FLYING, false);
                sound(SoundEvents.f_11893_, 2F, 0.6F);
            }
        }

        // the pilot's resistance adds armor, immortality doubles its life
        lent(Attributes.f_22284_, LENT_ARMOR, inside ? StoneAbilities.resistance(pilot) : 0F, 0);
        lent(Attributes.f_22276_, LENT_LIFE, inside && StoneAbilities.immortal(pilot) ? 1F : 0F, 1);

        // the pilot's Healing ability mends the armor at its own frequency, scaled to the armor's health
        AbilityHealing healing = inside ? StoneAbilities.healing(pilot) : null;
        if (healing != null && m_21223_() < m_21233_() && getState() != State.DOWN) {
            Integer every = healing.getDataManager().get(AbilityHealing.FREQUENCY);
            Float amount = healing.getDataManager().get(AbilityHealing.AMOUNT);

            // Example: the ability heals 2 each interval, pilot max 20, armor max 400: the armor
            // gains 2 / 20 × 400 = 40.
            if (every != null && amount != null && every > 0 && f_19797_ % every == 0) {
                m_5634_(amount / Math.max(1F, pilot.m_21233_()) * m_21233_());
            }
        }
    }

    /**
     * Adds, replaces or removes one modifier by its id, then keeps the health share across the
     * change.
     */
    private void lent(Attribute attribute, UUID id, float amount, int operation) {
        AttributeInstance instance = m_21051_(attribute);

        float max = m_21233_();
        float health = m_21223_();

        // a stale modifier is replaced rather than stacked
        AttributeModifier now = instance.m_22111_(id);
        // A modifier with a different amount is removed and added again, so a change never stacks
        // two.
        if (now != null && (amount <= 0F || now.m_22218_() != amount)) {
            instance.m_22130_(now);
            now = null;
        }

        // Example of the share kept below: 100 of 200 health, with max doubled to 400, becomes
        // 200.
        if (now == null && amount > 0F) {
            instance.m_22118_(new AttributeModifier(id, "Lent by its pilot", amount,
                    AttributeModifier.Operation.m_22236_(operation)));
        }

        // keep the same share of health when the max changes
        if (m_21233_() != max && max > 0F) m_21153_(health * m_21233_() / max);
    }

    /**
     * Reads movement, not the client's key: over 0.25 a tick on the ground counts as a sprint for
     * fuel.
     */
    private boolean clientSprintSeen(double moved) {
        return moved > 0.25D && m_20096_();
    }

    /**
     * Reads the pilot's buttons and decides on a state.
     */
    private void choose() {
        // Slam is a one-shot flag cleared when read; fire and attack act while held.
        Player pilot = pilot();

        // the slam first, then the ray, then the punches
        if (slamQueued) {
            slamQueued = false;
            // Slam needs footing and power; it costs 120 mB and 12 heat, 6 with Shockwave.
            if (m_20096_() && able(pilot, "The slam", true)) {
                setState(State.SLAM);
                setFurnace(getFurnace() + (has(ArmorUpgrade.SHOCKWAVE) ? 6F : 12F));
                burn(120F);
            }
        } else if (fireHeld && getFurnace() < HEAT_MAX * 0.9F && able(pilot, "The ray", true)) {
            // Fire needs heat under 90, so a ray cannot start near overheating.
            setState(State.RAY);
            sound(SoundEvents.f_12012_, 2F, 0.35F);
            sound(SoundEvents.f_12311_, 1.5F, 0.5F);
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x3C, m_20185_(), m_20186_(), m_20189_(), 0D, 0D, 0D, m_19879_(), 14), m_9236_().m_46472_());
        } else if (attackHeld) {
            setState(f_19796_.m_188499_() ? State.PUNCH_R : State.PUNCH_L);
        }
    }

    // walking

    private void walk() {
        // Position change since the last walk.
        double dx = m_20185_() - lastX;
        double dz = m_20189_() - lastZ;
        lastX = m_20185_();
        lastZ = m_20189_();

        double moved = Math.sqrt(dx * dx + dz * dz);
        if (moved > 2D) return; //moved there, not walked

        if (m_20096_() && moved > 0.01D) {
            // A footfall every 2.4 blocks of ground travel.
            stride += moved;
            if (stride > 2.4D) {
                stride = 0D;
                footfall(0.25F);
            }
        }

        // Counts every cooldown down and drops expired entries.
        trampled.replaceAll((id, ticks) -> ticks - 1);
        trampled.values().removeIf(ticks -> ticks <= 0);

        Player pilot = pilot();
        // Trampling needs over 0.24 a tick on foot with a pilot.
        if (moved <= 0.24D || pilot == null || isFlying()) return;

        boolean thunder = has(ArmorUpgrade.THUNDERSTEP);
        Vec3 heading = new Vec3(dx, 0D, dz).m_82541_();

        // anything in its path is trampled aside, harder with Thunderstep
        for (LivingEntity victim : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82377_(0.8D, 0D, 0.8D))) {
            // Skips itself, the pilot, anything cooling down, and the dead.
            if (victim == this || victim == pilot || trampled.containsKey(victim.m_19879_())
                    || !victim.m_6084_()) continue;

            Vec3 to = victim.m_20182_().m_82546_(m_20182_());
            // A dot under 0.2 means more than about 78° off the heading.
            if (flat(to).m_82526_(heading) < 0.2D) continue; //not ahead of it

            trampled.put(victim.m_19879_(), 15);
            // Drive blends the heading with the direction to the victim; 8 damage and 1.2 knock,
            // 16 and 1.8 with Thunderstep.
            strike(victim, pilot, thunder ? 16F : 8F, heading.m_82549_(flat(to)).m_82541_(),
                    thunder ? 1.8D : 1.2D, 0.5D, 1);
            sound(SoundEvents.f_12057_, 2F, 0.5F);
        }
    }

    private void footfall(float weight) {
        leftFoot = !leftFoot;

        Vec3 f = facing();
        // Footfalls alternate 0.45 to either side.
        Vec3 side = new Vec3(-f.f_82481_, 0D, f.f_82479_).m_82490_(leftFoot ? 0.45D : -0.45D);

        EternityNetwork.sendAround(new MsgTribunalFx((byte) 0x39,
                        m_20185_() + side.f_82479_, m_20186_(), m_20189_() + side.f_82481_, weight, 0D, 0D, m_19879_(), 0),
                m_9236_().m_46472_(), m_20185_(), m_20186_(), m_20189_(), 64D);

        sound(SoundEvents.f_12010_, 2F, 0.4F);
        sound(SoundEvents.f_11668_, 0.25F, 0.3F);
    }

    // punches and slams

    /**
     * A punch hits everything in front of the pilot's look within reach. Hitting
     * nothing, it strikes the block the pilot looks at, breaking it if it can.
     */
    private void punch(Player pilot, int side) {
        Vec3 look = pilot.m_20154_();
        Vec3 flatLook = flat(look);

        Vec3 from = new Vec3(m_20185_(), m_20186_() + 2.8D, m_20189_()); // from the chest
        // Punch reach grows with ArmorPowers.reach.
        double reach = REACH + ArmorPowers.reach(this);
        // Example: config 10, Uru Knuckles ×1.5, cold ×0.6 gives 9, times the Fists factor, plus
        // the pilot's strength.
        float damage = (float) EternityConfig.vault.armorPunchDamage
                * (has(ArmorUpgrade.URU_KNUCKLES) ? 1.5F : 1F)
                * (cold() ? 0.6F : condition() == Condition.CRITICAL ? 0.7F : 1F)
                * Overcharge.FISTS.factor(surge(Overcharge.FISTS))
                + StoneAbilities.strength(pilot);

        boolean hit = false;
        for (LivingEntity victim : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82400_(reach))) {
            if (victim == this || victim == pilot || !victim.m_6084_()) continue;

            Vec3 to = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5D, victim.m_20189_()).m_82546_(from);
            // Horizontal distance from the chest, for the reach test.
            double horizontal = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);

            // Allows half the victim's width beyond reach.
            if (horizontal > reach + victim.m_20205_() * 0.5D) continue;
            if (flat(to).m_82526_(flatLook) < 0.5D) continue; // only what it looks at
            // Vertical window runs from 3.2 below the chest to 2.5 above.
            if (to.f_82480_ < -3.2D || to.f_82480_ > 2.5D) continue; // only what is in reach

            // the punch throws it forward and to the side of the fist
            Vec3 drive = flatLook.m_82549_(new Vec3(-flatLook.f_82481_, 0D, flatLook.f_82479_)
                    .m_82490_(side == 0 ? 0.25D : -0.25D)).m_82541_();
            // Side 0 adds a quarter of one sideways vector to the look, side 1 the other.
            strike(victim, pilot, damage, drive, 1.7D, 0.45D, side);

            // Hammerfall sets it alight and shakes the ground around it
            if (has(ArmorUpgrade.HAMMERFALL) && !cold()) {
                // Set alight for 5 and quaked at 2.5 blocks for 40% of the damage, sparing the
                // punched victim.
                victim.m_20254_(5);
                quake(victim.m_20182_(), 2.5D, damage * 0.4F, pilot, 1, victim);
            }
            hit = true;
        }

        if (hit) {
            sound(EternitySounds.COMET_IMPACT.get(), 2F, 1.1F);
            sound(SoundEvents.f_12057_, 2F, 0.5F);
            return;
        }

        // nothing there: perhaps a wall
        Vec3 eye = pilot.m_20299_(1F);
        // With no entity hit, traces from the pilot's eye reach + 1 along the look, ignoring
        // fluids.
        BlockHitResult wall = m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(reach + 1D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));

        if (wall != null && wall.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = wall.m_82425_();

            Vec3 at = wall.m_82450_();
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x39, at.f_82479_, at.f_82480_, at.f_82481_, 0.15D, 0D, 0D, m_19879_(), 0),
                    m_9236_().m_46472_());

            sound(SoundEvents.f_11668_, 1F, 0.5F);

            smash(pos, pilot);
        }
    }

    /**
     * The slam: a quake just ahead of its feet, wider with the Shockwave.
     */
    private void slam(Player pilot) {
        // 2.2 blocks ahead along facing.
        Vec3 at = m_20182_().m_82549_(facing().m_82490_(2.2D));

        boolean shockwave = has(ArmorUpgrade.SHOCKWAVE);
        // Radius 7, 10.5 with Shockwave, 3 rings.
        quake(at, shockwave ? 10.5D : 7D,
                (float) EternityConfig.vault.armorSlamDamage
                        * Overcharge.FISTS.factor(surge(Overcharge.FISTS)) + StoneAbilities.strength(pilot),
                pilot, 3, null);

        sound(EternitySounds.COMET_IMPACT.get(), 3F, 0.6F);
        sound(SoundEvents.f_11913_, 2.5F, 0.5F);
        sound(SoundEvents.f_11668_, 2F, 0.3F);
    }

    /**
     * It takes no fall damage: a heavy landing quakes the ground instead, a light
     * one is a footfall.
     */
    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // No fall damage ever; under 2.5 blocks only a footfall over 0.8, and clients do nothing.
        if (m_9236_().f_46443_ || distance < 2.5F) {
            if (!m_9236_().f_46443_ && distance > 0.8F) footfall(0.4F);
            return false;
        }

        Player pilot = pilot();
        // Example: 6 blocks gives reach 6 (9 with Thunderstep), damage min(slam config, 15), 2
        // rings since 6 is not over 6.
        double reach = Math.min(8D, 3D + distance * 0.5D)
                * (has(ArmorUpgrade.THUNDERSTEP) ? 1.5D : 1D);

        quake(m_20182_(), reach, (float) Math.min(EternityConfig.vault.armorSlamDamage, distance * 2.5F), pilot, distance > 6F ? 3 : 2, null);
        sound(EternitySounds.COMET_IMPACT.get(), 2.5F, 0.7F);
        sound(SoundEvents.f_11913_, 1.5F, 0.6F);
        return false;
    }

    /**
     * A quake rolling out from a point, hurting and throwing what stands on the
     * ground within reach, less the farther out.
     *
     * @param rings passed on to the shockwave effect
     */
    void quake(Vec3 at, double reach, float damage, @Nullable Player pilot, int rings, @Nullable Entity spared) {
        // Floor is the lower of body and point; the box runs 2 below to 3 above.
        double floor = Math.min(m_20186_(), at.f_82480_);
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x3B,
                at.f_82479_, floor + 0.05D, at.f_82481_, reach, 0D, 0D, rings, 20), m_9236_().m_46472_());

        double fling = has(ArmorUpgrade.SHOCKWAVE) ? 1.4D : 1D;
        for (LivingEntity victim : m_9236_().m_45976_(LivingEntity.class, new AABB(
                at.f_82479_ - reach, floor - 2D, at.f_82481_ - reach, at.f_82479_ + reach, floor + 3D, at.f_82481_ + reach))) {
            // Skips itself, the pilot, the spared entity and the dead.
            if (victim == this || victim == pilot || victim == spared || !victim.m_6084_()) continue;

            double d = Math.sqrt((victim.m_20185_() - at.f_82479_) * (victim.m_20185_() - at.f_82479_)
                    + (victim.m_20189_() - at.f_82481_) * (victim.m_20189_() - at.f_82481_));
            if (d > reach) continue;

            // Full damage within 2.5 blocks, then 60% falling to 0 at reach. Example: reach 7, d
            // 4.75: (1 − 2.25/4.5) × 0.6 = 0.3.
            float share = d < 2.5D
                    ? 1F
                    : (float) (1D - (d - 2.5D) / (reach - 2.5D)) * 0.6F;

            // Damage goes through strike() only with a pilot, so an unpiloted fall shows the
            // effect but hurts nothing.
            if (pilot != null) strike(victim, pilot, damage * share, flat(victim.m_20182_().m_82546_(at)),
                    1.1D * fling * (1D - d / (reach + 2D)), 0.7D, 2);
        }
    }

    // the ray

    /**
     * The chest ray: while the fire button is held it burns what it crosses,
     * heating the furnace as it runs.
     */
    private void ray(@Nullable Player pilot, int t) {
        // Losing the pilot ends the ray.
        if (pilot == null) {
            setState(State.RAY_END);
            return;
        }

        if (t < RAY_OPEN) return; //the chest opens before the lens wakes

        boolean disintegrator = has(ArmorUpgrade.DISINTEGRATOR);
        // Heat rises 1.1 a tick after the lens opens, 0.75 with the Disintegrator; cooling is
        // paused in RAY, so from cold it reaches 100 in about 91 ticks.
        setFurnace(getFurnace() + (disintegrator ? 0.75F : 1.1F));
        int charge = surge(Overcharge.BEAM);
        burn(5F);

        // Example: with the Disintegrator 48 × 1.5 = 72 blocks, times the beam range factor.
        double range = (disintegrator ? RAY_RANGE * 1.5D : RAY_RANGE)
                * Overcharge.beamRange(charge);
        Vec3 look = pilot.m_20154_();
        Vec3 eye = pilot.m_20299_(1F);
        // The beam is drawn from just ahead of and below the eye; hits use the eye trace.
        Vec3 from = eye.m_82549_(look.m_82490_(0.9D)).m_82520_(0D, -0.25D, 0D);

        BlockHitResult wall = m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        Vec3 end = wall != null && wall.m_6662_() == HitResult.Type.BLOCK ? wall.m_82450_() : eye.m_82549_(look.m_82490_(range));

        // A failing lens skips one tick in six on average.
        boolean sputter = condition() == Condition.FAILING && f_19796_.m_188503_(6) == 0;
        if (!sputter) {
            // the state tick rides the low bits, the beam charge the top byte
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x3D,
                            from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, t | Math.min(charge, 255) << 24, 3),
                    m_9236_().m_46472_());
        }

        // the cradled Stones show along the beam
        if (stones() != 0 && t % 2 == 0) {
            // The Stone mask goes with the beam every other tick.
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x43,
                            from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, stones(), 0),
                    m_9236_().m_46472_());
        }

        // Molten Heart blasts where the beam meets a block every 10 ticks, strength 2 plus 0.08
        // per charge level up to 8.
        if (has(ArmorUpgrade.MOLTEN_HEART) && wall != null && wall.m_6662_() == HitResult.Type.BLOCK && t % 10 == 0) {
            m_9236_().m_255391_(this, end.f_82479_, end.f_82480_, end.f_82481_, 2F + Math.min(6F, 0.08F * charge),
                    mayChange(BlockPos.m_274446_(end)),
                    mayChange(BlockPos.m_274446_(end))
                            ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        }

        if (sputter) return; //a failing lens wastes it, and hits nothing

        if (t == RAY_OPEN) {
            sound(SoundEvents.f_11913_, 2.5F, 0.5F);
            sound(SoundEvents.f_11931_, 3F, 0.4F);
        }
        if (t % 6 == 0) {
            sound(SoundEvents.f_12001_, 2.5F, 0.5F);
            sound(SoundEvents.f_11702_, 2.5F, 0.4F);
        }

        // Every 4 ticks, hurts anything whose middle lies within 1.1 plus half its width of the
        // beam segment.
        if (t % 4 == 0) {
            for (LivingEntity victim : m_9236_().m_45976_(LivingEntity.class,
                    new AABB(from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_).m_82400_(1.5D))) {
                if (victim == this || victim == pilot || !victim.m_6084_()) continue;

                Vec3 body = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5D, victim.m_20189_());
                if (closest(from, end, body).m_82554_(body) < 1.1D + victim.m_20205_() * 0.5D) {
                    float burn = (float) EternityConfig.vault.armorRayDamage
                            * (disintegrator ? 1.6F : 1F)
                            * (condition() == Condition.FAILING ? 0.75F : 1F)
                            * Overcharge.BEAM.factor(charge);

                    // whatever stands in the beam burns
                    strike(victim, pilot, burn, look, 0.15D, 0.05D, -1);

                    victim.m_20254_(4);
                }
            }

            // Fire every 12 ticks on the block beside the struck face.
            if (wall != null && wall.m_6662_() == HitResult.Type.BLOCK && t % 12 == 0) {
                kindle(wall.m_82425_().m_121945_(wall.m_82434_()), pilot);
            }
        }

        // Ends on release, at full heat, or out of fuel.
        if (!fireHeld || getFurnace() >= HEAT_MAX || cold()) setState(State.RAY_END);
    }

    /**
     * Hits a victim for the armor and its pilot, throwing it along drive.
     */
    void strike(LivingEntity victim, Player pilot, float damage, Vec3 drive, double knock, double lift, int kind) {
        // kind ≥ 0 shows a hit effect; the ray passes −1.
        if (kind >= 0) {
            Vec3 at = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6D, victim.m_20189_());
            EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x3A,
                    at.f_82479_, at.f_82480_, at.f_82481_, drive.f_82479_, drive.f_82480_, drive.f_82481_, victim.m_19879_(), kind), m_9236_().m_46472_());
        }

        victim.f_19802_ = 0;
        // The damage source carries whether Stone 2 is cradled.
        DamageSource source = EternityDamage.destroyerArmor(this, pilot, holdsStone(2));
        // Damage is scaled by might(); a refused hit ends here without knockback.
        if (!victim.m_6469_(source, damage * might())) return;

        // with Stone 1 cradled, a kill mends it
        if (!victim.m_6084_() && holdsStone(1)) {
            // A kill mends a share set by ArmorPowers.harvest.
            m_5634_(m_21233_() * ArmorPowers.harvest(this));
        }

        // A victim whose f_22278_ value is 1 keeps half the push.
        double steady = 1D - victim.m_21051_(Attributes.f_22278_).m_22135_() * 0.5D;
        victim.m_20256_(victim.m_20184_().m_82520_(drive.f_82479_ * knock * steady, 0D, 0D));
        victim.m_20256_(victim.m_20184_().m_193103_(Direction.Axis.Y, Math.max(victim.m_20184_().f_82480_, 0D) + lift * steady));
        victim.m_20256_(victim.m_20184_().m_82520_(0D, 0D, drive.f_82481_ * knock * steady));
        victim.f_19864_ = true;
    }

    /**
     * Whether it may change the world at pos: the config allows it, mob griefing is
     * on, it is not in the Vault, the Star Chamber or the Nexus, and the pilot, if
     * any, may build there.
     */
    private boolean mayChange(BlockPos pos) {
        ResourceKey<Level> dim = m_9236_().m_46472_();

        // Every condition must hold; with no pilot, there is no build check.
        return EternityConfig.destroyBlocks
                && EternityConfig.vault.armorChangesTerrain
                && m_9236_().m_46469_().m_46207_(GameRules.f_46132_)
                && dim != OdinsVault.dimension()
                && dim != StarChamber.dimension()
                && dim != Nexus.dimension()
                && (pilot() == null || m_9236_().m_7966_(pilot(), pos));
    }

    /**
     * A punched block breaks if it is soft enough; Uru Knuckles break harder ones.
     */
    private void smash(BlockPos pos, Player pilot) {
        BlockState state = m_9236_().m_8055_(pos);
        float hardness = state.m_60800_(m_9236_(), pos);

        // Breakable up to hardness 3, or 25 with Uru Knuckles; negative hardness never breaks.
        float hardest = has(ArmorUpgrade.URU_KNUCKLES) ? 25F : 3F;
        if (hardness < 0F || hardness > hardest || state.m_60795_() || !mayChange(pos)) return;

        // Posts a break event with the pilot as breaker; a cancelled event leaves the block.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(m_9236_(), pos, state, pilot);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            m_9236_().m_46961_(pos, true);
        }
    }

    /**
     * Sets fire where the ray strikes, if fire can stand there.
     */
    private void kindle(BlockPos pos, Player pilot) {
        // Only into empty space where fire can stand and change is allowed.
        if (!m_9236_().m_46859_(pos) || !mayChange(pos) || !Blocks.f_50083_.m_49966_().m_60710_(m_9236_(), pos)) return;

        m_9236_().m_46597_(pos, Blocks.f_50083_.m_49966_());
    }

    // damage answers

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients, downed and imploding bodies take no damage.
        if (m_9236_().f_46443_ || m_6673_(source) || getState() == State.DOWN || getState() == State.IMPLODE) return false;

        // these kinds of harm pass it by
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268576_)) {
            return false;
        }

        Entity attacker = source.m_7639_();
        // Its own rider and itself cannot hurt it.
        if (attacker != null && (m_20363_(attacker) || attacker == this)) return false;

        Player pilot = pilot();
        // While sealed in, the pilot's force field takes everything but f_268724_, flashing the
        // field.
        AbilityForceField field = hidesPilot() ? StoneAbilities.shield(pilot) : null;
        // the pilot's force field takes the hit
        if (field != null && !source.m_276093_(DamageTypes.f_268724_)) {
            field.getDataManager().set(AbilityForceField.OPACITY, 1F);
            return false;
        }

        // the pilot's own black hole does not hurt it
        if (pilot != null && "black_hole".equals(source.m_19385_())
                && !m_9236_().m_6443_(EntityBlackHole.class, m_20191_().m_82400_(8D),
                hole -> hole.creator == pilot).isEmpty()) {
            // Needs a black hole made by the pilot within 8 blocks.
            return false;
        }

        // this kind of harm is halved, quartered with the Banded Hull
        if (source.m_269533_(DamageTypeTags.f_268415_)) amount *= has(ArmorUpgrade.BANDED_HULL) ? 0.25F : 0.5F;

        // overcharged plating changes what gets through
        if (surging() && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_276093_(EternityDamage.OVERHEAT)) {
            // The plating factor applies while surging, except to f_268724_ and its own overheat.
            amount *= Overcharge.PLATING.factor(surge(Overcharge.PLATING));
        }

        // a Regulator holding eternity caps any one hit to a share of its health
        if (pilot != null && ItemAstralRegulator.holdsIn(lentRegulator(pilot), "eternity:eternity")
                && !source.m_276093_(DamageTypes.f_268724_)) {
            // Example: max 400 and fraction 0.1 cap any hit at 40.
            amount = Math.min(amount, m_21233_() * (float) EternityConfig.combat.maxHitFraction);
        }

        float before = m_21223_();
        boolean hurt = super.m_6469_(source, amount);
        // wounded() runs only when health actually fell, with the amount lost.
        if (hurt && before - m_21223_() > 0.01F) wounded(source, before - m_21223_());

        return hurt;
    }

    /**
     * Shows where it was struck, from the side the blow came from.
     */
    private void wounded(DamageSource source, float lost) {
        Entity from = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();

        Vec3 out;
        double up;
        if (from != null && from != this) {
            out = flat(new Vec3(from.m_20185_() - m_20185_(), 0D, from.m_20189_() - m_20189_()));
            // Effect height clamped between 0.8 and 3.6 above its feet.
            up = Mth.m_14008_(from.m_20186_() + from.m_20206_() * 0.5D - m_20186_(), 0.8D, 3.6D);
        } else { // no source: somewhere around it
            double a = f_19796_.m_188500_() * Math.PI * 2D;
            out = new Vec3(Math.cos(a), 0D, Math.sin(a));
            up = 1D + f_19796_.m_188500_() * 2.5D;
        }

        float s = scale();
        Vec3 at = m_20182_().m_82549_(out.m_82490_(0.75D * s)).m_82520_(0D, up * s, 0D);

        // the effect scales with the share of health lost
        float severity = Mth.m_14036_(lost / (float) (EternityConfig.vault.armorHealth * 0.05D), 0.2F, 4F);
        // Example: base 200, 20 lost: 20 / 10 = 2, sent as 200.
        EternityNetwork.sendAround(new MsgTribunalFx((byte) 0x44, at.f_82479_, at.f_82480_, at.f_82481_,
                        out.f_82479_, 0.35D, out.f_82481_, m_19879_(), (int) (severity * 100F)),
                m_9236_().m_46472_(), m_20185_(), m_20186_(), m_20189_(), 96D);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_6001_(double x, double y, double z) {
        super.m_6001_(x, y, z);

        // a hard throw takes the controls away for a while
        double speed = x * x + y * y + z * z;
        // Speed over 0.4 (0.16 squared) takes control away: speed 1 gives 18 ticks, clamped 8..30.
        if (speed > 0.16D) {
            flung = Math.max(flung, (int) Mth.m_14008_(8D + Math.sqrt(speed) * 10D, 8D, 30D));
        }
    }

    /**
     * The armor the entity rides, if any.
     */
    @Nullable
    public static EntityDestroyerArmor carrier(@Nullable Entity entity) {
        return entity != null && entity.m_20202_() instanceof EntityDestroyerArmor armor ? armor : null;
    }

    /**
     * The armor the entity rides, but only while it hides them inside.
     */
    @Nullable
    public static EntityDestroyerArmor shell(@Nullable Entity pilot) {
        EntityDestroyerArmor armor = carrier(pilot);
        // Only once the pilot is hidden.
        return armor != null && armor.hidesPilot() ? armor : null;
    }

    public static boolean sheltered(@Nullable Entity pilot) {
        return shell(pilot) != null;
    }

    /**
     * What a blow against them should meet: the armor once they are sealed in.
     */
    public static LivingEntity body(LivingEntity from) {
        EntityDestroyerArmor shell = shell(from);
        return shell != null ? shell : from;
    }

    /**
     * What should be moved in their place: the armor they ride.
     */
    public static Entity mass(Entity from) {
        EntityDestroyerArmor carrier = carrier(from);
        return carrier != null ? carrier : from;
    }

    /**
     * The pilot inside the armor, or the entity itself.
     */
    public static Entity soul(Entity entity) {
        if (entity instanceof EntityDestroyerArmor armor) {
            Player pilot = armor.pilot();
            return pilot != null ? pilot : entity;
        }
        return entity;
    }

    /**
     * The health a share-based blow is measured against; for the armor, a configured
     * share of its health.
     */
    public static float health(LivingEntity body) {
        if (body instanceof EntityDestroyerArmor) {
            // Example: armorHealth 200 and share 0.5 make share-based blows count against 100.
            return (float) (EternityConfig.vault.armorHealth * EternityConfig.vault.armorBossShare);
        }
        return body.m_21233_();
    }

    /**
     * Strikes the victim, or the armor sealed around it, for a share of its health.
     */
    public static boolean strike(LivingEntity victim, DamageSource source, float share) {
        LivingEntity body = body(victim);
        // Damage is the share times health(body).
        body.f_19802_ = 0;
        return body.m_6469_(source, health(body) * share);
    }

    /**
     * Takes a share of health from the victim, or the armor sealed around it, never lethally.
     */
    public static void wound(LivingEntity victim, float share) {
        LivingEntity body = body(victim);
        // Never leaves it below 1.
        body.m_21153_(Math.max(1F, body.m_21223_() - health(body) * share));
    }

    /**
     * Pushes the entity; the armor, or the armor it rides, is set moving at a
     * reduced speed instead.
     */
    public static void shove(Entity victim, double x, double y, double z) {
        // Either the armor itself or the armor the entity rides.
        EntityDestroyerArmor c = victim instanceof EntityDestroyerArmor a ? a : carrier(victim);

        if (c == null) {
            victim.m_20256_(victim.m_20184_().m_82520_(x, 0D, 0D));
            victim.m_20256_(victim.m_20184_().m_82520_(0D, y, 0D));
            victim.m_20256_(victim.m_20184_().m_82520_(0D, 0D, z));
        } else {
            // The armor gets 60% of the push, and its fall distance is cleared.
            c.m_20256_(c.m_20184_().m_193103_(Direction.Axis.X, x * 0.6D));
            c.m_20256_(c.m_20184_().m_193103_(Direction.Axis.Y, y * 0.6D));
            c.m_20256_(c.m_20184_().m_193103_(Direction.Axis.Z, z * 0.6D));
            c.f_19789_ = 0F;
            c.f_19864_ = true;
        }
        victim.f_19864_ = true;
    }

    /**
     * Throws the entity from standing: anything but the armor loses its motion first.
     */
    public static void fling(Entity victim, double x, double y, double z) {
        // Ordinary entities stop first; armor keeps its motion.
        if (!(victim instanceof EntityDestroyerArmor) && carrier(victim) == null) {
            victim.m_20256_(Vec3.f_82478_);
        }
        shove(victim, x, y, z);
    }

    /**
     * Moves the entity elsewhere: the armor carries its pilot, a player is
     * teleported by their connection, anything else is simply moved.
     */
    public static void place(Entity wherever, double x, double y, double z, float yaw, float pitch) {
        EntityDestroyerArmor c = wherever instanceof EntityDestroyerArmor a ? a : carrier(wherever);

        if (c != null) {
            // The armor moves and carries its pilot through passenger positioning.
            c.put(x, y, z);
        } else if (wherever instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(x, y, z, yaw, pitch);
        } else {
            wherever.m_6021_(x, y, z);
        }
        // Fall distance cleared after any kind of move.
        wherever.f_19789_ = 0F;
    }

    /**
     * Sets it down elsewhere, its pilot with it.
     */
    public void put(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);

        // The rest is server-only.
        if (m_9236_().f_46443_) return;

        // it arrives still
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0F;

        // held in place for a few ticks against its own steering
        heldTicks = 4;
        // HELD is synced so steer() on the driving side freezes too.
        f_19804_.m_135381_(HELD, true);

        // the pilot's client moves the vehicle, so it is told where it now is
        Player pilot = pilot();
        if (pilot instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(this));
        }
    }

    @Override
    public void m_6667_(DamageSource cause) {
        // Death becomes going down at 1 health, so it stays in the world.
        m_21153_(1F);
        down();
    }

    /**
     * Falling over: it will not rise again until Uru has mended it, and it lets its
     * pilot out.
     */
    private void down() {
        // Runs only once per fall.
        if (getState() == State.DOWN) return;

        Player pilot = pilot();

        setState(State.DOWN);
        // The furnace goes out.
        setFurnace(0F);

        sound(SoundEvents.f_11668_, 2.5F, 0.3F);
        sound(SoundEvents.f_12059_, 2F, 0.4F);

        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 0x39, m_20185_(), m_20186_(), m_20189_(), 0.7D, 0D, 0D, m_19879_(), 0), m_9236_().m_46472_());

        if (pilot != null) {
            // The pilot is set down behind it.
            letOut(pilot);
            pilot.m_5661_(Component.m_237113_(ChatFormatting.GRAY + "The Destroyer Armor goes down. Uru will mend it."), true);
        }
    }

    /**
     * Swallowed whole: it lets its pilot go and is killed, dropping its hold.
     */
    public void swallowed() {
        Player pilot = pilot();
        if (pilot != null) release(pilot);

        // m_6074_ drops the hold and removes it.
        m_6074_();
    }

    // remove

    @Override
    public void m_6074_() {
        // The hold drops 1 above its feet on the server, then it is removed.
        if (!m_9236_().f_46443_) {
            for (int slot = 0; slot < SLOTS; slot++) {
                ItemStack item = inventory.m_8016_(slot);
                if (!item.m_41619_()) m_9236_().m_7967_(new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1D, m_20189_(), item));
            }
        }
        m_146870_();
    }

    // movement

    @Override
    public void m_7023_(Vec3 travelVector) {
        float strafe = (float) travelVector.f_82479_;
        float vertical = (float) travelVector.f_82480_;
        float forward = (float) travelVector.f_82481_;

        Entity pilot = m_6688_();

        // Piloted: steer(); unpiloted on the server: horizontal speed halves, it falls and moves.
        if (pilot instanceof LivingEntity living && m_6109_()) {
            steer(living);
        } else if (!m_9236_().f_46443_ && pilot == null) {
            m_20256_(m_20184_().m_82542_(0.5D, 1D, 1D));
            m_20256_(m_20184_().m_82542_(1D, 1D, 0.5D));
            fallFreely();
            m_6478_(MoverType.SELF, m_20184_());
        }

        // EntityEinherjar.stride runs after movement in every case.
        EntityEinherjar.stride(this);
    }

    /**
     * The pilot drives it: it turns toward the pilot's look, and the movement keys
     * push it relative to that look. Jumps, jets and flight come from here too.
     */
    private void steer(LivingEntity pilot) {
        if (f_19804_.m_135370_(HELD)) { //just set down by a move: held where it was put
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (flung > 0) { //thrown: the pilot cannot steer the fall
            flung--;
            // While airborne or flung over 6, drag 0.96 horizontally; otherwise steering resumes.
            if (!m_20096_() || flung > 6) {
                m_20256_(m_20184_().m_82542_(0.96D, 1D, 1D));
                m_20256_(m_20184_().m_82542_(1D, 1D, 0.96D));
                if (isFlying() && flung <= 4) m_20256_(m_20184_().m_82542_(1D, 0.9D, 1D));
                else fallFreely();
                m_6478_(MoverType.SELF, m_20184_());

                // landing cuts the rest of the throw short
                if (m_20096_() && m_20184_().f_82480_ <= 0D && flung > 6) {
                    // Landing cuts the throw to 6 and halves horizontal speed.
                    flung = 6;
                    m_20256_(m_20184_().m_82542_(0.5D, 1D, 1D));
                    m_20256_(m_20184_().m_82542_(1D, 1D, 0.5D));
                }
                return;
            }
        }

        float mobility = mobility();
        boolean cold = cold();
        Condition condition = condition();

        // turns toward the pilot's look, slowly while the ray runs, faster with Pistons
        if (mobility > 0F || getState() == State.EXIT) {
            // Turn rate per tick: 4 in RAY, 10 base, 14 with Pistons.
            float turn = getState() == State.RAY
                    ? 4F
                    : has(ArmorUpgrade.PISTONS) ? 14F : 10F;
            m_146922_(m_146908_() + Mth.m_14036_(Mth.m_14177_(pilot.m_146908_() - m_146908_()), -turn, turn));
        }
        f_20885_ = pilot.f_20885_;
        // Pitch is half the pilot's.
        m_146926_(pilot.m_146909_() * 0.5F);

        float forward = pilot.f_20902_;
        float strafe = pilot.f_20900_;

        // sprinting needs a warm, unbroken body
        boolean sprint = clientSprint && forward > 0F && getState() == State.READY && !cold
                && condition != Condition.CRITICAL;

        // Example: walking, READY, nominal, Pistons: 0.17 × 1 × 1 × 1.25 = 0.2125 a tick; a
        // Thunderstep sprint base is 0.44.
        double charge = has(ArmorUpgrade.THUNDERSTEP) ? 0.44D : 0.34D;
        double speed = (sprint ? charge : 0.17D) * mobility
                * (forward < 0F ? 0.6D : 1D) //slower in reverse
                * (cold ? 0.35D : condition.stride) //crawls when cold, slows as it breaks
                * (has(ArmorUpgrade.PISTONS) ? 1.25D : 1D)
                * sluggish(pilot);

        if (isFlying()) {
            fly(pilot, forward, strafe, mobility);
            return;
        }

        soaredFor = 0;

        // the keys move it relative to the pilot's look
        double yaw = Math.toRadians(pilot.m_146908_());
        // Forward vector from the pilot's yaw; strafe weighs 70% and combined input is normalized:
        // forward 1, strafe 1 has length √1.49 ≈ 1.22, cut to 1.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double wantX = fx * forward + fz * strafe * 0.7D;
        double wantZ = fz * forward - fx * strafe * 0.7D;
        double length = Math.sqrt(wantX * wantX + wantZ * wantZ);
        if (length > 1D) {
            wantX /= length;
            wantZ /= length;
        }

        wantX *= speed;
        wantZ *= speed;

        // eases toward the wanted speed: firmly on the ground, loosely in water or the air
        double grip = m_20069_() ? 0.07D : m_20096_() ? 0.2D : 0.035D;
        // Closes 20% of the gap per tick on the ground, 7% in water, 3.5% in the air.
        m_20256_(m_20184_().m_82520_((wantX - m_20184_().f_82479_) * grip, 0D, 0D));
        m_20256_(m_20184_().m_82520_(0D, 0D, (wantZ - m_20184_().f_82481_) * grip));

        // Leaps need warmth, integrity, full mobility, ground and no cooldown.
        boolean leaps = !cold && condition != Condition.CRITICAL;
        if (clientJump && m_20096_() && jumpCooldown <= 0 && mobility >= 1F && leaps) {
            double leap = has(ArmorUpgrade.LEAP_JETS)
                    ? 0.95D
                    : 0.72D;

            m_20256_(m_20184_().m_193103_(Direction.Axis.Y,
                    m_20069_()
                            ? 0.45D
                            : leap * (condition == Condition.FAILING ? 0.85D : 1D)));

            m_20256_(m_20184_().m_82520_(fx * (sprint ? 0.35D : 0.15D), 0D, 0D));
            m_20256_(m_20184_().m_82520_(0D, 0D, fz * (sprint ? 0.35D : 0.15D)));

            // 16-tick cooldown; the glide needs under 10, so the first 6 ticks after a leap cannot
            // glide.
            jumpCooldown = 16;
            m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12312_, SoundSource.NEUTRAL, 1.5F, 0.5F, false);
        }

        // Gravity after the leap.
        fallFreely();

        // with the Leap Jets, a held jump slows the fall into a glide
        if (!m_20096_() && clientJump && m_20184_().f_82480_ < 0D && has(ArmorUpgrade.LEAP_JETS)
                && leaps && jumpCooldown < 10) {
            // Caps the fall at 0.12 a tick and adds forward drift.
            m_20256_(m_20184_().m_193103_(Direction.Axis.Y, Math.max(m_20184_().f_82480_, -0.12D)));
            m_20256_(m_20184_().m_82520_(fx * 0.012D, 0D, 0D));
            m_20256_(m_20184_().m_82520_(0D, 0D, fz * 0.012D));
        }

        m_6478_(MoverType.SELF, m_20184_());
    }

    /** Slows the armor while its pilot is slowed. */
    private static double sluggish(LivingEntity pilot) {
        MobEffectInstance slow = pilot.m_21124_(MobEffects.f_19597_);
        // Example: amplifier 0 gives 0.85; amplifier 5 gives 0.1, raised to the 0.15 floor.
        return slow == null ? 1D : Math.max(0.15D, 1D - 0.15D * (slow.m_19564_() + 1));
    }

    /**
     * In flight the pilot moves it directly: forward along the look, up and down on
     * the jump and descend keys, and it hovers when the pilot rests.
     */
    private void fly(LivingEntity pilot, float forward, float strafe, float mobility) {
        // Example: sprinting forward at full mobility without slowness: 1.05 × the Jets factor.
        double speed = (clientSprint && forward > 0F ? 1.05D : 0.5D)
                * Math.max(0.4F, mobility)
                * sluggish(pilot)
                * (soaring() ? 1F : Overcharge.JETS.factor(surge(Overcharge.JETS)));

        double yaw = Math.toRadians(pilot.m_146908_());
        double pitch = Math.toRadians(pilot.m_146909_());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);

        double wantX = (fx * forward + fz * strafe * 0.7D) * speed;
        double wantZ = (fz * forward - fx * strafe * 0.7D) * speed;
        // Looking down while pressing forward descends; jump and descend add ±0.42.
        double wantY = -Math.sin(pitch) * Math.max(0F, forward) * speed * 0.85D
                + (clientJump ? 0.42D : 0D) //rises
                - (clientDescend ? 0.42D : 0D); //sinks

        // taking off on a Stone's flight lifts it for the first second
        if (soaring() && soaredFor++ < 20 && !clientDescend) wantY = Math.max(wantY, 0.42D);

        // Lower grip when idle lets it drift to a stop.
        double grip = forward == 0F && strafe == 0F ? 0.05D : 0.07D;
        m_20256_(m_20184_().m_82520_((wantX - m_20184_().f_82479_) * grip, 0D, 0D));
        m_20256_(m_20184_().m_82520_(0D, 0D, (wantZ - m_20184_().f_82481_) * grip));
        // Vertical eases 10%.
        m_20256_(m_20184_().m_82520_(0D, (wantY - m_20184_().f_82480_) * 0.1D, 0D));

        // A gentle bob when no vertical movement is wanted.
        if (Math.abs(wantY) < 0.01D) m_20256_(m_20184_().m_82520_(0D, Mth.m_14031_(f_19797_ * 0.1F) * 0.0035D, 0D));

        m_6478_(MoverType.SELF, m_20184_());
        f_19789_ = 0F;

        // Landed while descending, the client asks the server every 10 ticks to stop flight.
        if (m_20096_() && clientDescend && f_19797_ % 10 == 0) EternityNetwork.sendToServer(new MsgArmorCommand(Command.FLY, false));
    }

    // positional animation

    public float flight(float pt) {
        // Interpolated between ticks.
        return prevFlight + (flight - prevFlight) * pt;
    }

    public float airborne(float pt) {
        return prevAirborne + (airborne - prevAirborne) * pt;
    }

    public float lean(float pt) {
        return prevLean + (lean - prevLean) * pt;
    }

    public float bank(float pt) {
        return prevBank + (bank - prevBank) * pt;
    }

    public float climb(float pt) {
        return prevClimb + (climb - prevClimb) * pt;
    }

    private void flightTick() {
        prevFlight = flight;
        prevAirborne = airborne;
        prevLean = lean;
        prevBank = bank;
        prevClimb = climb;

        // how far it moved this tick, and how it turned
        double dx = m_20185_() - flownX, dy = m_20186_() - flownY, dz = m_20189_() - flownZ;
        flownX = m_20185_();
        flownY = m_20186_();
        flownZ = m_20189_();
        float turn = Mth.m_14177_(m_146908_() - flownYaw);
        flownYaw = m_146908_();

        // a jump this far is a teleport, not movement
        if (dx * dx + dy * dy + dz * dz > 25D) dx = dy = dz = turn = 0F;

        // Motion measured against facing: ahead, aside and up are scaled so full speed reads 1.
        Vec3 f = facing();
        float ahead = (float) (dx * f.f_82479_ + dz * f.f_82481_) / 0.85F; //1 flying straight ahead at full speed
        float aside = (float) (dz * f.f_82479_ - dx * f.f_82481_) / 0.50F;
        float up = (float) dy / 0.42F; //1 climbing at full speed

        boolean flying = isFlying();
        // Eases in at 8%, out at 15%.
        flight += ((flying ? 1F : 0F) - flight) * (flying ? 0.08F : 0.15F);

        boolean air = !flying && !m_20096_() && getState() != State.DOWN && getState() != State.EMPTY && !m_20069_();
        airborne += ((air ? 1F : 0F) - airborne) * 0.2F;

        // leans into its speed, back when braking, less while climbing
        float speed = Mth.m_14036_(ahead, -0.5F, 1F);
        // Leans only in flight.
        float wantLean = 0F;
        if (flying) {
            wantLean = 0.10F + 1.00F * Math.max(0F, speed) - 0.70F * Math.max(0F, -speed)
                    - 0.30F * Mth.m_14036_(up, 0F, 1F) * (1F - Math.max(0F, speed))
                    + 0.30F * Mth.m_14036_(-up, 0F, 1F) * Math.max(0F, speed);
        }
        // Lean eases 9%. Example: full speed, no climb: target 1.1.
        lean += (wantLean - lean) * 0.09F;

        // banks into the turn it is making
        float wantBank = flying ? Mth.m_14036_(-turn * 0.04F * (0.4F + Math.max(0F, speed)) - aside * 0.3F, -0.75F,
                0.75F) : 0F;
        // Bank eases 10%, capped at ±0.75.
        bank += (wantBank - bank) * 0.10F;

        // Climb follows vertical motion, only in flight.
        climb += (Mth.m_14036_(up, -1F, 1F) * (flying ? 1F : 0F) - climb) * 0.15F;

        boolean soaring = soaring();

        // a burst the moment it takes to the air
        if (flying && !wasFlying) {
            // The take-off effect depends on Stone flight or jets.
            if (soaring) rise();
            else launch();
        }
        wasFlying = flying;

        // Effects while flight is visible.
        if (flight > 0.05F && soaring) aura(0.45F + 0.55F * Mth.m_14036_(Math.max(speed, Math.abs(up)), 0F, 1F), lean);
        else if (flight > 0.05F) {
            jets(0.45F + 0.55F * Mth.m_14036_(Math.max(speed, Math.abs(up)), 0F, 1F), lean);

            if (f_19797_ % 8 == 0) {
                m_9236_().m_7785_(m_20185_(), m_20186_() + 1D, m_20189_(),
                        SoundEvents.f_11702_, SoundSource.NEUTRAL, 0.35F + 0.35F * Math.max(0F, speed),
                        0.45F + 0.2F * Math.max(0F, speed), false);
            }
        }
        else {
            if (isGliding()) jets(0.4F, 0F);
        }
    }

    /** Taking to flight on the pilot's Stone: a ring of particles about its feet. */
    private void rise() {
        // 48 points 7.5° apart, a second particle every third point.
        for (int i = 0; i < 48; i++) {
            double a = Math.PI * 2D * i / 48D;
            m_9236_().m_7106_(ParticleTypes.f_123811_,
                    m_20185_() + Math.cos(a) * 1.4D, m_20186_() + 0.1D, m_20189_() + Math.sin(a) * 1.4D,
                    1D, 0.88D, 0.23D);

            if (i % 3 == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123810_,
                        m_20185_(), m_20186_() + 0.2D, m_20189_(), Math.cos(a) * 0.25D, 0.02D, Math.sin(a) * 0.25D);
            }
        }

        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11887_, SoundSource.NEUTRAL, 1.5F, 0.6F, false);
    }

    /** Flight carried by the pilot's Stone: a trail at the heels instead of flame. */
    private void aura(float strength, float leanNow) {
        Vec3 f = facing();
        Vec3 right = new Vec3(-f.f_82481_, 0D, f.f_82479_);
        Vec3 leg = new Vec3(-f.f_82479_ * Math.sin(leanNow), -Math.cos(leanNow), -f.f_82481_ * Math.sin(leanNow));
        Vec3 hips = new Vec3(m_20185_(), m_20186_() + 1.3D, m_20189_());

        for (int side = -1; side <= 1; side += 2) {
            Vec3 foot = hips.m_82549_(leg.m_82490_(1.35D)).m_82549_(right.m_82490_(0.30D * side + bank * 0.4D));

            // the trail grows longer with speed
            for (int i = 0; i < 2; i++) {
                Vec3 trail = foot.m_82549_(leg.m_82490_(f_19796_.m_188500_() * 0.8D * strength));
                m_9236_().m_7106_(ParticleTypes.f_123811_,
                        trail.f_82479_ + f_19796_.m_188583_() * 0.08D, trail.f_82480_ + f_19796_.m_188583_() * 0.08D,
                        trail.f_82481_ + f_19796_.m_188583_() * 0.08D, 1D, 0.88D, 0.23D);
            }

            if (f_19796_.m_188501_() < 0.25F + 0.35F * strength) {
                m_9236_().m_7106_(ParticleTypes.f_123810_,
                        foot.f_82479_, foot.f_82480_, foot.f_82481_,
                        leg.f_82479_ * 0.08D + f_19796_.m_188583_() * 0.01D,
                        leg.f_82480_ * 0.08D, leg.f_82481_ * 0.08D + f_19796_.m_188583_() * 0.01D);
            }
        }

        if (f_19797_ % 30 == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1D, m_20189_(),
                    SoundEvents.f_12286_, SoundSource.NEUTRAL, 0.12F, 1.8F, false);
        }
    }

    /** Firing up the jets: a burst of flame about its feet. */
    private void launch() {
        // 60 random particles, every third of the other kind.
        for (int i = 0; i < 60; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2D;
            double s = 0.2D + f_19796_.m_188500_() * 0.5D;
            m_9236_().m_7106_(i % 3 == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123755_,
                    m_20185_(), m_20186_() + 0.1D, m_20189_(),
                    Math.cos(a) * s, 0.02D + f_19796_.m_188500_() * 0.05D, Math.sin(a) * s);
        }

        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11705_, SoundSource.NEUTRAL, 2F, 0.4F, false);
        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.6F, 0.6F, false);
    }

    /**
     * The jets firing from both heels, along the legs as the body leans.
     */
    private void jets(float strength, float leanNow) {
        Vec3 f = facing();
        Vec3 right = new Vec3(-f.f_82481_, 0D, f.f_82479_);
        Vec3 leg = new Vec3(-f.f_82479_ * Math.sin(leanNow), -Math.cos(leanNow), -f.f_82481_ * Math.sin(leanNow));
        Vec3 hips = new Vec3(m_20185_(), m_20186_() + 1.3D, m_20189_());

        for (int side = -1; side <= 1; side += 2) {
            Vec3 foot = hips.m_82549_(leg.m_82490_(1.35D)).m_82549_(right.m_82490_(0.30D * side + bank * 0.4D));

            // more flame with more force behind it
            int flames = strength > 0.7F ? 3 : 2;
            for (int i = 0; i < flames; i++) {
                double s = 0.2D + 0.3D * strength + f_19796_.m_188500_() * 0.15D;
                m_9236_().m_7106_(ParticleTypes.f_123744_,
                        foot.f_82479_ + f_19796_.m_188583_() * 0.06D, foot.f_82480_ + f_19796_.m_188583_() * 0.06D,
                        foot.f_82481_ + f_19796_.m_188583_() * 0.06D,
                        leg.f_82479_ * s + f_19796_.m_188583_() * 0.02D, leg.f_82480_ * s,
                        leg.f_82481_ * s + f_19796_.m_188583_() * 0.02D);
            }

            if (f_19796_.m_188501_() < 0.3F + 0.4F * strength) {
                Vec3 trail = foot.m_82549_(leg.m_82490_(0.6D + f_19796_.m_188500_() * 0.6D));
                m_9236_().m_7106_(ParticleTypes.f_123755_, trail.f_82479_, trail.f_82480_, trail.f_82481_,
                        leg.f_82479_ * 0.05D, leg.f_82480_ * 0.05D, leg.f_82481_ * 0.05D);
            }

            if (strength > 0.8F && f_19796_.m_188501_() < 0.15F) {
                m_9236_().m_7106_(ParticleTypes.f_123756_, foot.f_82479_, foot.f_82480_, foot.f_82481_, 0D, 0D, 0D);
            }
        }
    }

    private void fallFreely() {
        // In liquids: sinks at most 0.3 a tick, vertical damped 10%. In air: gravity 0.09 with 2%
        // drag, terminal 3.
        if (m_20069_() || m_20077_()) { //sinks slowly in liquids
            m_20256_(m_20184_().m_193103_(Direction.Axis.Y, Math.max(-0.3D, m_20184_().f_82480_ - 0.03D)));
            m_20256_(m_20184_().m_82542_(1D, 0.9D, 1D));
        } else {
            m_20256_(m_20184_().m_193103_(Direction.Axis.Y, Math.max(-3D, (m_20184_().f_82480_ - 0.09D) * 0.98D)));
        }
    }

    /**
     * How freely it moves in its current state.
     */
    private float mobility() {
        // 0 in all other states, so steer() neither turns nor moves it from keys.
        switch (getState()) {
            case READY:
                return 1F;
            case PUNCH_R:
            case PUNCH_L:
                return 0.55F;
            case RAY:
                return 0.25F;
            case RAY_END:
            case VENT:
                return 0.45F;
            default:
                return 0F;
        }
    }

    // client side only

    private void clientTick() {
        // flightTick first, then the state clock.
        flightTick();
        clientStateTicks++;
        int t = clientStateTicks;
        float wantOpen = 0F;
        float wantBack = 0F;
        float wantHeat;

        // the glow, the lens and the back plate it wants in each state
        switch (getState()) {
            case ENTER:
                wantBack = t < ENTER_LIFT ? 1F : 0F; //the plates swing home around the pilot
                // ENTER heat: dark until tick 36, flickers to 39, then 0.45.
                wantHeat = t < 36 ? 0F : t < 40 ? t % 3 == 0 ? 0.6F : 0.1F : 0.45F;
                break;
            case EXIT:
                wantBack = t < 4 ? 0F : 1F;
                wantHeat = Math.max(0F, 0.45F - t * 0.03F);
                break;
            case EMPTY:
                wantHeat = 0F;
                wantBack = 1F;
                break;
            case RISE:
                wantHeat = 0F;
                wantBack = t > 50 ? 1F : 0.35F;
                break;
            case DOWN:
                wantHeat = 0F;
                wantBack = 0.4F;
                break;
            case RAY:
                wantOpen = 1F;
                wantHeat = t < RAY_OPEN ? 0.5F + 0.5F * t / RAY_OPEN : 1.1F;
                break;
            case RAY_END:
                wantHeat = 0.6F;
                break;
            case VENT:
                wantHeat = t % 6 < 3 ? 0.9F : 0.6F; //the vents pulse
                wantBack = 0.25F;
                break;
            default:
                // Example: furnace 60 gives 0.45 + 0.15 = 0.6.
                wantHeat = 0.45F + 0.25F * getFurnace() / HEAT_MAX; //warmer as the furnace heats
                break;
        }

        State state = getState();
        boolean awake = state != State.EMPTY && state != State.RISE && state != State.DOWN;

        if (awake && cold()) {
            wantHeat = Math.min(wantHeat, 0.08F + 0.04F * Mth.m_14031_(t * 0.2F)); //a cold furnace barely flickers
        } else if (awake && condition() == Condition.CRITICAL && f_19796_.m_188503_(12) == 0) {
            wantHeat *= 0.2F; //flickering as the plate comes apart
        }

        jolt *= 0.75F;
        prevHeatGlow = heatGlow;
        heatGlow += (wantHeat - heatGlow) * 0.25F;
        prevOpen = open;
        // Lens opens at 30%, closes at 20%; back plate opens 18%, closes 30%.
        open += (wantOpen - open) * (wantOpen > open ? 0.3F : 0.2F);
        prevBack = back;
        back += (wantBack - back) * (wantBack > back ? 0.18F : 0.30F);
    }

    @Override
    public float heat(float partialTicks) {
        return prevHeatGlow + (heatGlow - prevHeatGlow) * partialTicks;
    }

    @Override
    public float faceOpen(float partialTicks) {
        return prevOpen + (open - prevOpen) * partialTicks;
    }

    @Override
    public float backOpen(float partialTicks) {
        return prevBack + (back - prevBack) * partialTicks;
    }

    @Override
    public Vec3 face() {
        // Face at scaled eye height, 0.6 ahead.
        return new Vec3(m_20185_(), m_20186_() + 3.85D * sized, m_20189_()).m_82549_(facing().m_82490_(0.6D * sized));
    }

    // save

    /**
     * Saves whether it is down (otherwise it loads empty), its furnace, forging,
     * skins, overcharge and hold. Health is saved without the life the pilot lends.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);

        // back to the body's own health: the lent life belongs to the pilot
        AttributeModifier life = m_21051_(Attributes.f_22276_).m_22111_(LENT_LIFE);
        // Example: 300 health with lent life 1 saves 150.
        if (life != null) compound.m_128350_("Health", m_21223_() / (1F + (float) life.m_22218_()));

        State state = getState();
        // Only DOWN survives; ridden saves READY, else EMPTY, and loading maps anything but DOWN
        // to EMPTY.
        compound.m_128359_("State", (state == State.DOWN ? State.DOWN : m_20160_() ? State.READY : State.EMPTY).name());
        compound.m_128350_("Furnace", getFurnace());
        compound.m_128350_("Lava", getLava());
        compound.m_128405_("Forged", forged());
        compound.m_128344_("Skin", (byte) skin().ordinal());
        compound.m_128405_("Skins", f_19804_.m_135370_(SKINS));
        compound.m_128365_("Overcharge", f_19804_.m_135370_(SURGE).m_6426_());
        compound.m_128350_("Core", core());

        ListTag list = new ListTag();
        // Each non-empty slot is saved with its index as a byte.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack item = inventory.m_8020_(i);
            if (!item.m_41619_()) {
                CompoundTag tag = item.m_41739_(new CompoundTag());
                tag.m_128344_("Slot", (byte) i);
                list.add(tag);
            }
        }
        compound.m_128365_("Items", list);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        // set first: the max health the saved health is judged against must already include the forging
        f_19804_.m_135381_(FORGED, compound.m_128451_("Forged"));

        float health = compound.m_128457_("Health");
        // Health read before loading, refit, then reapplied after loading so it is judged against
        // the new max.
        refit();
        super.m_7378_(compound);
        m_21153_(health);
        setState("DOWN".equals(compound.m_128461_("State")) ? State.DOWN : State.EMPTY);
        setFurnace(compound.m_128457_("Furnace"));
        setLava(compound.m_128457_("Lava"));
        // Gunmetal is always owned.
        f_19804_.m_135381_(SKINS, compound.m_128451_("Skins") | ArmorSkin.GUNMETAL.bit());
        f_19804_.m_135381_(SURGE, compound.m_128469_("Overcharge").m_6426_());
        f_19804_.m_135381_(CORE, Mth.m_14036_(compound.m_128457_("Core"), 0F, 100F));

        f_19804_.m_135381_(SKIN, (byte) ArmorSkin.of(compound.m_128445_("Skin")).ordinal());

        // Cleared first; slots outside 0..9 are ignored.
        inventory.m_6211_();
        ListTag list = compound.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot");
            if (slot >= 0 && slot < SLOTS) inventory.m_6836_(slot, ItemStack.m_41712_(tag));
        }
    }

    // utility

    private void sound(SoundEvent sound, float volume, float pitch) {
        // Plays at 2 above its feet.
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 2D, m_20189_(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    private Vec3 facing() {
        float yaw = (float) Math.toRadians(m_146908_());
        // Yaw 0 faces +Z; 90 faces −X.
        return new Vec3(-Mth.m_14031_(yaw), 0D, Mth.m_14089_(yaw));
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0D, v.f_82481_);
        // Zero length gives +Z, not NaN.
        return f.m_82556_() < 1.0E-6D ? new Vec3(0D, 0D, 1D) : f.m_82541_();
    }

    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        if (len < 1.0E-8D) return a;

        // The projection parameter is clamped to the segment.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0D, 1D);
        return a.m_82549_(ab.m_82490_(t));
    }

    private static float smooth(float x) {
        x = x < 0F ? 0F : x > 1F ? 1F : x;
        // Smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5.
        return x * x * (3F - 2F * x);
    }

    // LivingEntity's workings it has no use for

    @Override
    public Iterable<ItemStack> m_6168_() {
        return nothing;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6087_() {
        // Pickable while present.
        return !m_213877_();
    }

    @Override
    public boolean m_6128_() {
        return false;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6147_() {
        return false;
    }

    @Nullable
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        // Returning null keeps it from changing dimension.
        return null;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    /**
     * Unseen while its pilot, sealed in, is.
     */
    @Override
    public boolean m_20145_() {
        return super.m_20145_() || hidesPilot() && StoneAbilities.unseen(pilot());
    }

    // rendered from far off

    @Override
    public boolean m_6783_(double distance) {
        // Distance is squared: under 200².
        return distance < 200D * 200D;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource cause) {
        return SoundEvents.f_12008_;
    }

    @Override
    public float m_6100_() {
        return 0.4F + f_19796_.m_188501_() * 0.15F;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Eye height 3.85 times size.
        return 3.85F * sized;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    /**
     * Exposed only while electric through getCapability; takes charge up to capacity.
     */
    private final IEnergyStorage dynamo = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!electric()) return 0;

            int took = Math.max(0, Math.min(maxReceive, energyCapacity() - energy()));
            // Simulate returns the figure without storing.
            return simulate ? took : charge(took);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Never gives charge out.
            return 0; //it only takes charge in
        }

        @Override
        public int getEnergyStored() {
            return electric()
                    ? energy()
                    : 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return electric()
                    ? energyCapacity()
                    : 0;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return electric();
        }
    };

    /**
     * Handle invalidated with the caps.
     */
    private final LazyOptional<IEnergyStorage> dynamoHandle = LazyOptional.of(() -> dynamo);

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();

        dynamoHandle.invalidate();
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing) {
        // A non-electric body gives no energy capability.
        return capability == ForgeCapabilities.ENERGY && electric() ? dynamoHandle.cast()
                : super.getCapability(capability, facing);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public AABB m_6921_() {
        // The render box is 3 larger.
        return m_20191_().m_82400_(3.0D);
    }

    public boolean m_6063_() {
        return false;
    }
}
