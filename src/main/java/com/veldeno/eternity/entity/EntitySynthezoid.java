package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntitySynthezoid extends PathfinderMob {

    private class WanderGoal extends WaterAvoidingRandomFlyingGoal {
        WanderGoal() { super(EntitySynthezoid.this, 0.8); }

        @Override
        public boolean m_8036_() {
            // Wandering needs calm, not staying and no owner, so owned synths never wander by this
            // goal.
            return calm() && !isStaying() && getOwnerId() == null && super.m_8036_();
        }
    }

    /** Timings in ticks (20 per second). */
    public static final int EMERGE_TICKS = 46;
    /**
     * Constants without TICKS in their name mark a tick inside a move and stay below that move's
     * TICKS length, e.g. the leap at 30 of 46. PORTAL_HITS and LASH_SHOTS are counts, not ticks.
     */
    public static final int EMERGE_LEAP = 30;
    public static final int STUDY_TICKS = 44;
    public static final int WINDUP_TICKS = 16;
    public static final int WINDUP_CHAINED = 9;
    public static final int DASH_MAX = 24;
    public static final int BACKHAND_HIT = 6;
    public static final int BACKHAND_TICKS = 18;
    public static final int COMBO_PALM = 6;
    public static final int COMBO_ELBOW = 12;
    public static final int COMBO_UPPER = 19;
    public static final int COMBO_RISE = 23;
    public static final int COMBO_HAMMER = 31;
    public static final int COMBO_TICKS = 42;
    public static final int RISE_CLIMB = 14;
    public static final int RISE_TICKS = 26;
    public static final int SLAM_TICKS = 28;
    public static final int CHARGE_TICKS = 24;
    public static final int BEAM_FIRE = 36;
    public static final int VOLLEY_GATHER = 12;
    public static final int VOLLEY_GAP = 6;
    public static final int EVADE_TICKS = 10;
    public static final int STAGGER_TICKS = 30;
    public static final int BOOT_TICKS = 40;
    public static final int DESTRUCT_TICKS = 60;
    public static final int NOVA_BLAST = 24;
    public static final int NOVA_TICKS = 46;
    public static final int RIFT_OPEN = 12;
    public static final int RIFT_STRIKE = 18;
    public static final int RIFT_TICKS = 40;
    public static final int STASIS_FIRST = 10;
    public static final int STASIS_GAP = 5;
    public static final int STASIS_LAST = 42;
    public static final int STASIS_TICKS = 52;
    public static final int GRIP_RELEASE = 40;
    public static final int GRIP_TICKS = 48;
    public static final int HURL_GRAB = 9;
    public static final int HURL_THROW = 30;
    public static final int HURL_TICKS = 44;
    public static final int POWERFIST_WIND = 12;
    public static final int POWERFIST_TICKS = 38;
    /**
     * Six hits starting at 8 with a gap of 5 put the last one at 33.
     */
    public static final int PORTAL_FIRST = 8;
    public static final int PORTAL_GAP = 5;
    public static final int PORTAL_HITS = 6;
    public static final int DECAY_TOUCH = 14;
    public static final int DECAY_TICKS = 32;
    public static final int MIRAGE_STRIKE = 24;
    public static final int MIRAGE_TICKS = 38;
    /**
     * Shots land at 10, 15, 20, 25 and 30: the first at LASH_FIRST, then one every LASH_GAP for
     * LASH_SHOTS shots.
     */
    public static final int LASH_FIRST = 10;
    public static final int LASH_GAP = 5;
    public static final int LASH_SHOTS = 5;
    public static final int PSI_RELEASE = 16;
    public static final int PSI_TICKS = 32;
    /**
     * 100 ticks is five seconds of stored health and position, one entry per tick slot.
     */
    private static final int HISTORY = 100;
    private static final int SIGNATURE_COOLDOWN = 260;
    /**
     * TRAIL and CAPE are array lengths, not tick counts.
     */
    public static final int TRAIL = 10;
    public static final int CAPE = 4;

    public enum Variant {
        VISION("Vision", true, () -> Items.f_42417_, 8, ChatFormatting.RED, ChatFormatting.GOLD),
        WHITE_VISION("White Vision", true, () -> Items.f_42692_, 8, ChatFormatting.WHITE, ChatFormatting.GRAY),
        ULTRON("Ultron", false, () -> Items.f_42418_, 2, ChatFormatting.DARK_RED, ChatFormatting.RED);

        public final String title;
        public final boolean caped;
        private final Supplier<Item> material;
        public final int materialCost;
        final ChatFormatting nameColour;
        final ChatFormatting voiceColour;

        Variant(String title, boolean caped, Supplier<Item> material, int materialCost, ChatFormatting nameColour, ChatFormatting voiceColour) {
            this.title = title;
            this.caped = caped;
            this.material = material;
            this.materialCost = materialCost;
            this.nameColour = nameColour;
            this.voiceColour = voiceColour;
        }

        /**
         * The supplier is read on each call, not when the enum is initialised.
         */
        public Item material() {
            return this.material.get();
        }

        public static Variant byId(int id) {
            Variant[] all = values();
            // An out-of-range id is clamped to the first or last variant rather than throwing.
            // Since the ordinal is what gets synced, reordering or inserting variants changes
            // which variant an existing value means.
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    public enum State {
        IDLE, EMERGE, HOVER, STUDY, WINDUP, DASH, BACKHAND, COMBO, RISE, DROP, SLAM, CHARGE, BEAM, VOLLEY, EVADE, STAGGER, RUSH, OFFLINE, BOOT, SIGNATURE, HURL, TECHNIQUE, DORMANT;

        /**
         * Clamped like Variant.byId. The ordinal is synced, so new states go at the end to keep
         * existing values meaning the same state.
         */
        static State byId(int id) {
            State[] all = values();
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    private enum Move { STUDY, PHASE, COMBO, DROP, BEAM, VOLLEY, SIGNATURE, HURL, TECHNIQUE }

    /**
     * Variant and state are synced as a byte of the enum ordinal, so each enum must stay under 128
     * constants; a larger ordinal would wrap negative and byId would clamp it to the first
     * constant.
     */
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> PHASING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> STAYING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HAS_CHIP = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> COUNTDOWN = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> MIND = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> PROJECTING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);

    private static final ResourceLocation VIBRANIUM = new ResourceLocation("palladium", "vibranium_ingot");

    // Voice lines, one row per variant in Variant order: VISION, WHITE_VISION, ULTRON.
    private static final String[][] INTRO = {
            {"I'd rather not do this. But I will.", "Stand down. I won't ask again.", "You've made a mistake."},
            {"Threat identified. Engaging.", "Directive: neutralise.", "I do not know you. That is irrelevant."},
            {"There are no strings on me.", "Oh, you're going to love this.", "Everyone creates the thing they dread."}
    };
    /**
     * Rows here hold four lines and the other tables three. Every table is indexed by variant
     * ordinal first.
     */
    private static final String[][] STUDY_LINES = {
            {"You're slower than you think.", "I can see every move before you make it.", "There's still time to stop.", "Your heart rate is elevated. Breathe."},
            {"Recalculating.", "Probability of your success: negligible.", "Your technique is inefficient.", "Scanning."},
            {"You're all puppets. Tangled in strings.", "I'm going to tear you apart from the inside.", "Look at you. So fragile.", "Is that the best you've got?"}
    };
    private static final String[][] LANDED = {
            {"I'm sorry.", "Stay down. Please.", "That was avoidable."},
            {"Inefficient.", "Predicted.", "Remain down."},
            {"Ha!", "Stay down, little thing.", "Strings. Cut."}
    };
    private static final String[][] SIGNATURE_LINES = {
            {"Forgive me. This is what the stone is for.", "I had hoped it wouldn't come to this.", "Let me show you what I carry."},
            {"Stone output: maximum.", "Applying the stone.", "This ends now."},
            {"Let me show you what this thing can really do.", "Now we're talking.", "Kneel."}
    };
    private static final String[][] HURT = {
            {"Interesting.", "That... hurt.", "You're stronger than I calculated."},
            {"Damage registered.", "Adapting.", "Unexpected."},
            {"Ow. Rude.", "Now that's annoying.", "You're making me angry."}
    };
    private static final String[][] RECALL = {
            {"You again. I had hoped we were finished.", "I remember you.", "We have unfinished business, you and I."},
            {"Identity confirmed: hostile on record.", "You are in my records.", "Previous engagement unresolved. Resuming."},
            {"Well, well. Look who came back.", "I never forget a face. Especially one I'm about to break.", "Oh, it's you. Good."}
    };
    private static final String[][] LOST = {
            {"Where did you go?", "Hiding won't end this.", "I'll be watching for you."},
            {"Visual contact lost. Searching.", "Target obscured. Sweeping.", "Last known position logged."},
            {"Run, then. I'll find you.", "Come out, come out...", "You can't hide from me forever."}
    };

    private static final double CHASE_RANGE = 96.0;
    /**
     * 600 ticks is thirty seconds.
     */
    private static final int LOSE_TICKS = 600;
    private static final double SPOT_RANGE = 40.0;
    /** Grudge lengths in ticks. */
    private static final long GRUDGE_ROGUE = 20 * 60 * 60;
    private static final long GRUDGE_ALLY = 20 * 60 * 3;

    private ItemStack brain = ItemStack.f_41583_;
    private int stateTicks;
    private boolean fighting;
    private final Map<UUID, Long> grudges = new HashMap<>();
    /**
     * MIN_VALUE marks "never". Subtracting it from a tick count overflows, so check for it before
     * computing an age.
     */
    private int ownerHurtAt = Integer.MIN_VALUE;
    private int ownerHitAt = Integer.MIN_VALUE;
    private int unseen;
    @Nullable
    private Vec3 lastSeen;
    private int searchTicks;
    private int cooldown;
    private Move lastMove = Move.STUDY;
    @Nullable
    private Move pendingMove;
    private int hitStop;
    private int lastSpoke = -1000;
    private float poise;
    private double orbit;
    private int passes;
    @Nullable
    private Vec3 launchAt;
    @Nullable
    private Vec3 dashFrom;
    @Nullable
    private Vec3 aim;
    @Nullable
    private Vec3 mark;
    private Vec3 dir = new Vec3(0, 0, 1);
    private Vec3 evadeDir = Vec3.f_82478_;
    private double speed;
    private double travelled;
    private double distance;
    private boolean landed;
    private boolean launched;
    private int phaseTicks;
    private int phaseCooldown;
    private int blinkCooldown;
    private int signatureCooldown = 80;
    private int techniqueCooldown = 40;
    private int wardCooldown;
    private int rewindCooldown;
    private boolean mirage;
    private final List<Projectile> returning = new ArrayList<>();
    private final float[] pastHealth = new float[HISTORY];
    /**
     * Entries stay null until written, so readers must skip empty slots.
     */
    private final Vec3[] pastPos = new Vec3[HISTORY];
    private boolean holding;
    @Nullable
    private Vec3 liftTo;
    private int nextBolt;
    private final List<Bolt> bolts = new ArrayList<>();
    private PathNavigation flyNav;
    private PathNavigation groundNav;
    private MoveControl flyControl;
    private MoveControl walkControl;
    private boolean walking;
    private double rushSpeed;
    private boolean assist;
    @Nullable
    private BlockPos chamber;
    private int chamberTicks;
    private double chamberBest;
    private int chamberStuck;
    private boolean entering;
    private boolean docking;
    @Nullable
    private Vec3 leaving;
    private boolean comeWhenUp;
    private Vec3 knock = Vec3.f_82478_;
    @Nullable
    private SynthProgram program;
    private final List<SynthProgram.Block> ignoring = new ArrayList<>();
    private final List<SynthProgram.Block> prioritising = new ArrayList<>();
    private int fleeTicks;
    private int poweredFor;
    private boolean bootedRan;
    public int stateAge;

    private static final class Bolt {
        final int id;
        Vec3 pos;
        final Vec3 vel;
        int age;
        boolean soul;

        Bolt(int id, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
        }
    }

    public State previousState = State.IDLE;
    public double velX;
    public double velY;
    public double velZ;
    public float bodyPitch;
    public float prevBodyPitch;
    public float bodyRoll;
    public float prevBodyRoll;
    public float power;
    public float prevPower;
    public final float[] cape = new float[CAPE];
    public final float[] prevCape = new float[CAPE];
    public final float[] capeSpin = new float[CAPE];
    public final double[][] trail = new double[TRAIL][6];
    public int trailCount;
    public final float[] poseFrom = new float[24];
    public final float[] poseLast = new float[24];
    public boolean hasPoseFrom;
    @Nullable
    public Vec3 browDrawn;
    public float browDrawnAt = -1.0F;
    /** When set, stands in for the head slot as the stone he wears. */
    @Nullable
    public ItemStack wornStone;

    public EntitySynthezoid(Level world) {
        this(EternityEntities.SYNTHEZOID.get(), world);
    }

    public EntitySynthezoid(EntityType<? extends EntitySynthezoid> type, Level world) {
        super(type, world);
        f_21342_ = new FlyingMoveControl(this, 20, true);
        flyControl = f_21342_;
        walkControl = new MoveControl(this);
        // f_21344_ already holds the flying navigation that m_6037_ built during super(), so it is
        // kept here before the ground navigation is made. Both navigations and move controls are
        // held so either pair can be used later.
        flyNav = f_21344_;
        GroundPathNavigation ground = new GroundPathNavigation(this, world);
        ground.m_26477_(false);
        ground.m_7008_(true);
        groundNav = ground;
        m_20242_(true);
        m_21530_();
        // A drop chance above 1 makes the head item, the stone, drop on death.
        m_21409_(EquipmentSlot.HEAD, 2.0F);
        m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.synthezoids.health);
        // Must follow the line above so current health starts at the configured maximum instead of
        // the attribute default of 200.
        m_21153_(m_21233_());
        f_21364_ = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22280_, 0.65)
                .m_22268_(Attributes.f_22281_, 9.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22285_, 12.0)
                .m_22268_(Attributes.f_22278_, 0.8)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    public static EntitySynthezoid build(Level world, Variant variant, ItemStack brain, ItemStack stone) {
        EntitySynthezoid synth = new EntitySynthezoid(world);
        synth.setVariant(variant);
        synth.brain = brain.m_41777_();
        // The owner comes from the chip's controller. A chip with no controller leaves the synth
        // unowned.
        synth.f_19804_.m_135381_(OWNER, Optional.ofNullable(ItemMindChip.controller(brain)));
        synth.chipChanged();
        synth.m_8061_(EquipmentSlot.HEAD, stone.m_41777_());
        // EMERGE is set last, after variant, owner, chip and stone are in place.
        synth.setState(State.EMERGE);
        return synth;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Before build() runs these defaults mean VISION, idle, no owner and a chip present.
        f_19804_.m_135372_(VARIANT, (byte) 0);
        f_19804_.m_135372_(STATE, (byte) State.IDLE.ordinal());
        f_19804_.m_135372_(PHASING, false);
        f_19804_.m_135372_(DENSE, false);
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(STAYING, false);
        f_19804_.m_135372_(HAS_CHIP, true);
        f_19804_.m_135372_(COUNTDOWN, 0);
        f_19804_.m_135372_(MIND, Optional.empty());
        f_19804_.m_135372_(PROJECTING, false);
    }

    @Override
    protected void m_8099_() {
        // A lower priority number wins, so following the owner outranks keeping away, and both
        // outrank wandering and looking around.
        f_21345_.m_25352_(2, new FollowOwnerGoal());
        f_21345_.m_25352_(3, new KeepAwayGoal());
        f_21345_.m_25352_(5, new WanderGoal());
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F) {
            @Override
            public boolean m_8036_() {
                return calm() && super.m_8036_();
            }
        });
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return calm() && super.m_8036_();
            }
        });
    }

    @Override
    protected PathNavigation m_6037_(Level world) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, world);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The client restarts its animation clock whenever the state changes.
        if (STATE.equals(key) && m_9236_().f_46443_) {
            stateAge = 0;
        }
    }

    public Variant getVariant() {
        return Variant.byId(f_19804_.m_135370_(VARIANT));
    }

    public void setVariant(Variant variant) {
        f_19804_.m_135381_(VARIANT, (byte) variant.ordinal());
    }

    public State getState() {
        return State.byId(f_19804_.m_135370_(STATE));
    }

    private void setState(State state) {
        // Re-entering the current state still restarts stateTicks here, but the synced byte does
        // not change, so clients get no update and their stateAge keeps running.
        f_19804_.m_135381_(STATE, (byte) state.ordinal());
        stateTicks = 0;
    }

    public boolean isPhasing() {
        return f_19804_.m_135370_(PHASING);
    }

    private void setPhasing(boolean on) {
        f_19804_.m_135381_(PHASING, on);
    }

    public boolean isDense() {
        return f_19804_.m_135370_(DENSE);
    }

    @Nullable
    public UUID getOwnerId() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    @Nullable
    public Player getOwner() {
        UUID id = getOwnerId();
        return id == null ? null : m_9236_().m_46003_(id);
    }

    public boolean isStaying() {
        return f_19804_.m_135370_(STAYING);
    }

    public void setStaying(boolean stay) {
        f_19804_.m_135381_(STAYING, stay);
        // Clears the current path so a change to staying takes effect without finishing the old
        // route.
        f_21344_.m_26573_();
    }

    public ItemStack getMind() {
        return brain;
    }

    public ItemStack getStone() {
        // A set wornStone hides whatever is in the head slot.
        return wornStone != null ? wornStone : m_6844_(EquipmentSlot.HEAD);
    }

    @Nullable
    public EnumInfinityStone stone() {
        ItemStack stack = getStone();
        // The solar gem is not an infinity stone and yields null here; solar() checks for it.
        return ItemInfinityStone.is(stack) ? ItemInfinityStone.getType(stack) : null;
    }

    public boolean solar() {
        return ItemSolarGem.is(getStone());
    }

    public boolean gem() {
        return stone() != null || solar();
    }

    public ItemStack takeStone() {
        ItemStack stone = getStone();
        m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        return stone;
    }

    /**
     * 3 variants plus 6 stones gives 9, one past the last stone index of 8. This relies on
     * EnumInfinityStone having exactly the six constants the switch in colour() covers.
     */
    public static final int SOLAR_PALETTE = Variant.values().length + 6;
    public static final int SOLAR_COLOUR = 16758062;

    /** Palette index: the variants first, then one per infinity stone, then the solar gem. */
    public int palette() {
        if (solar()) {
            return SOLAR_PALETTE;
        }
        EnumInfinityStone stone = stone();
        // For example, VISION is 0 and ULTRON is 2. SPACE, the first stone, is 3 + 0 = 3, and a
        // gem's index replaces the variant's.
        return stone == null ? getVariant().ordinal() : Variant.values().length + stone.ordinal();
    }

    public static int colour(@Nullable EnumInfinityStone stone) {
        if (stone == null) {
            // Having no stone gives the same colour as MIND.
            return 16765471;
        }
        return switch (stone) {
            case SPACE -> 4172287;
            case SOUL -> 16747546;
            case REALITY -> 14688298;
            case TIME -> 2876266;
            case POWER -> 11746559;
            case MIND -> 16765471;
        };
    }

    public boolean canBeam() {
        // ULTRON can always beam, and other variants only while wearing a gem.
        return getVariant() == Variant.ULTRON || gem();
    }

    @Override
    protected Component m_5677_() {
        return Component.m_237113_(getVariant().title);
    }

    @Override
    public boolean m_7307_(Entity other) {
        UUID owner = getOwnerId();
        // Allied with the owner and with any synth sharing that owner. Unowned synths get no
        // alliance from this check.
        if (owner != null && (other.m_20148_().equals(owner)
                || other instanceof EntitySynthezoid synth && owner.equals(synth.getOwnerId()))) {
            return true;
        }
        return super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Allies and ignored entities are never valid targets, whatever the parent allows.
        return !m_7307_(target) && !ignored(target) && super.m_6779_(target);
    }

    private boolean calm() {
        State s = getState();
        // Calm means not fighting, not in a transitional state, and not fleeing, searching,
        // heading to a chamber or leaving one. Idle-only goals gate on this.
        return !fighting && s != State.EMERGE && s != State.RUSH && s != State.OFFLINE && s != State.BOOT
                && fleeTicks == 0 && searchTicks == 0 && chamber == null && leaving == null;
    }

    @Nullable
    public UUID getMindId() {
        return ItemMindChip.owner(brain);
    }
}
