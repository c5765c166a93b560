/*
 * Runs a flying synthetic mob as a server-side state machine. serverTick() drains cooldowns and
 * records a 100-tick health and position history. It then hands the tick to offline, boot, emerge,
 * flee, rush or calm handling, or to one combat handler per State. In a fight, choose() rolls a
 * weighted Move, start() enters its first state, and each handler advances on stateTicks until
 * hover() sets the next decision delay. Variant, state, phasing, owner and chip data are synced so
 * clientTick() can animate the body, trail and cape. Damage passes phasing, stone wards, dodges,
 * rewind and poise stagger, and targets come from grudges, the owner's fights and a chip program.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.block.TileSynthChamber;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.soul.MindUploads;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Combat handlers move the body directly through moveBy() and glide() rather than through
 * navigation. The goal selector and navigation only steer it while calm() holds.
 */
public class EntitySynthezoid extends PathfinderMob {

    /**
     * Random wandering flight at speed factor 0.8. It is allowed only for a calm, ownerless body
     * that is not set to stay; owned bodies move through FollowOwnerGoal instead.
     */
    private class WanderGoal extends WaterAvoidingRandomFlyingGoal {
        WanderGoal() { super(EntitySynthezoid.this, 0.8); }

        @Override
        public boolean m_8036_() {
            // calm() is tested first, so the goal cannot start while fighting, rushing, booting,
            // fleeing, searching or on a chamber trip. The parent's own start test runs last.
            return calm() && !isStaying() && getOwnerId() == null && super.m_8036_();
        }
    }

    /** Timings in ticks (20 per second). */
    public static final int EMERGE_TICKS = 46;
    /**
     * Tick at which emerging() stops holding the body still and launches it upward. EMERGE_TICKS
     * is the tick at which it switches to IDLE.
     */
    public static final int EMERGE_LEAP = 30;
    /**
     * studying() returns to hover once stateTicks reaches this value.
     */
    public static final int STUDY_TICKS = 44;
    /**
     * The first windup of a phase run lasts WINDUP_TICKS. Once passes drops below the variant's
     * base count, windup() uses the shorter WINDUP_CHAINED.
     */
    public static final int WINDUP_TICKS = 16;
    public static final int WINDUP_CHAINED = 9;
    /**
     * dash() ends the dash after this many ticks even if the planned distance was not covered.
     */
    public static final int DASH_MAX = 24;
    /**
     * backhand() strikes at tick BACKHAND_HIT and leaves the state at BACKHAND_TICKS.
     */
    public static final int BACKHAND_HIT = 6;
    public static final int BACKHAND_TICKS = 18;
    /**
     * Combo timeline in stateTicks as combo() runs it: first jab, second jab, launching blow, the
     * check for a launch, the downward hammer, and the end.
     */
    public static final int COMBO_PALM = 6;
    public static final int COMBO_ELBOW = 12;
    public static final int COMBO_UPPER = 19;
    public static final int COMBO_RISE = 23;
    public static final int COMBO_HAMMER = 31;
    public static final int COMBO_TICKS = 42;
    /**
     * rising() climbs until RISE_CLIMB, fixes the landing mark on that tick, and switches to the
     * drop at RISE_TICKS.
     */
    public static final int RISE_CLIMB = 14;
    public static final int RISE_TICKS = 26;
    /**
     * slammed() hands back to hover at this tick.
     */
    public static final int SLAM_TICKS = 28;
    /**
     * charging() switches to BEAM at this tick; beam() then fires until BEAM_FIRE.
     */
    public static final int CHARGE_TICKS = 24;
    public static final int BEAM_FIRE = 36;
    /**
     * volley() fires its first bolt at VOLLEY_GATHER and one more every VOLLEY_GAP ticks.
     */
    public static final int VOLLEY_GATHER = 12;
    public static final int VOLLEY_GAP = 6;
    /**
     * Length of the fading evade dash. evading() also waits for free space before leaving the
     * state.
     */
    public static final int EVADE_TICKS = 10;
    /**
     * staggered() returns to hover at this tick.
     */
    public static final int STAGGER_TICKS = 30;
    /**
     * booting() finishes and returns to IDLE at this tick.
     */
    public static final int BOOT_TICKS = 40;
    /**
     * Starting value of the self-destruct countdown that act() writes for SELF_DESTRUCT.
     */
    public static final int DESTRUCT_TICKS = 60;
    /**
     * nova() releases its blast at NOVA_BLAST and ends at NOVA_TICKS.
     */
    public static final int NOVA_BLAST = 24;
    public static final int NOVA_TICKS = 46;
    /**
     * rift() moves the target at RIFT_OPEN, hammers it at RIFT_STRIKE and ends at RIFT_TICKS.
     */
    public static final int RIFT_OPEN = 12;
    public static final int RIFT_STRIKE = 18;
    public static final int RIFT_TICKS = 40;
    /**
     * stasis() strikes at STASIS_FIRST and every STASIS_GAP ticks while under 38. It lands the big
     * blow at STASIS_LAST and ends at STASIS_TICKS.
     */
    public static final int STASIS_FIRST = 10;
    public static final int STASIS_GAP = 5;
    public static final int STASIS_LAST = 42;
    public static final int STASIS_TICKS = 52;
    /**
     * bind() and rend() hold the target until GRIP_RELEASE and end at GRIP_TICKS.
     */
    public static final int GRIP_RELEASE = 40;
    public static final int GRIP_TICKS = 48;
    /**
     * hurl() grabs at HURL_GRAB, throws at HURL_THROW and ends at HURL_TICKS.
     */
    public static final int HURL_GRAB = 9;
    public static final int HURL_THROW = 30;
    public static final int HURL_TICKS = 44;
    /**
     * powerFist() locks its charge direction at POWERFIST_WIND and ends at POWERFIST_TICKS.
     */
    public static final int POWERFIST_WIND = 12;
    public static final int POWERFIST_TICKS = 38;
    /**
     * portals() lands its first jab at PORTAL_FIRST, then one every PORTAL_GAP ticks, PORTAL_HITS
     * in all.
     */
    public static final int PORTAL_FIRST = 8;
    public static final int PORTAL_GAP = 5;
    public static final int PORTAL_HITS = 6;
    /**
     * decay() grabs at DECAY_TOUCH and ends at DECAY_TICKS.
     */
    public static final int DECAY_TOUCH = 14;
    public static final int DECAY_TICKS = 32;
    /**
     * mirage() reappears and strikes at MIRAGE_STRIKE and ends at MIRAGE_TICKS.
     */
    public static final int MIRAGE_STRIKE = 24;
    public static final int MIRAGE_TICKS = 38;
    /**
     * lash() fires LASH_SHOTS soul bolts, the first at LASH_FIRST and then one every LASH_GAP
     * ticks.
     */
    public static final int LASH_FIRST = 10;
    public static final int LASH_GAP = 5;
    public static final int LASH_SHOTS = 5;
    /**
     * psionic() releases its cone at PSI_RELEASE and ends at PSI_TICKS.
     */
    public static final int PSI_RELEASE = 16;
    public static final int PSI_TICKS = 32;
    /**
     * Size of the pastHealth and pastPos ring buffers that rewind() reads. With one slot per tick
     * it covers the last 100 ticks, five seconds.
     */
    private static final int HISTORY = 100;
    /**
     * The cooldown start() sets when the signature move begins; serverTick() counts it down by one
     * per tick.
     */
    private static final int SIGNATURE_COOLDOWN = 260;
    /**
     * Number of entries in the client trail buffer, which clientTick() shifts every tick.
     */
    public static final int TRAIL = 10;
    /**
     * Number of cape segments simulated by capeTick().
     */
    public static final int CAPE = 4;

    /**
     * Fixed data per variant: the title used as its name and in chat, and whether it is caped.
     * Caped variants can phase, dodge and pass through blocks during a rush. The rest is the build
     * material with its count and the two chat colours used by say().
     */
    public enum Variant {
        VISION("Vision", true, () -> Items.f_42417_, 8, ChatFormatting.RED, ChatFormatting.GOLD),
        WHITE_VISION("White Vision", true, () -> Items.f_42692_, 8, ChatFormatting.WHITE, ChatFormatting.GRAY),
        /**
         * ULTRON is not caped, so choose() gives PHASE zero weight and USE_MOVE maps PHASE to
         * COMBO. It can also fire the beam without a gem.
         */
        ULTRON("Ultron", false, () -> Items.f_42418_, 2, ChatFormatting.DARK_RED, ChatFormatting.RED);

        public final String title;
        public final boolean caped;
        /**
         * Held as a supplier so the item is only looked up when material() is called.
         */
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

        public Item material() {
            return this.material.get();
        }

        /**
         * The id comes back from a synced byte. Bounding it to the array keeps a bad value from
         * throwing, so 7 reads as ULTRON and a negative id as VISION.
         */
        public static Variant byId(int id) {
            Variant[] all = values();
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    /**
     * The ordinal is what STATE syncs as a byte, so both sides depend on the same constant order.
     * Adding or reordering constants changes every synced value.
     */
    public enum State {
        IDLE, EMERGE, HOVER, STUDY, WINDUP, DASH, BACKHAND, COMBO, RISE, DROP, SLAM, CHARGE, BEAM, VOLLEY, EVADE, STAGGER, RUSH, OFFLINE, BOOT, SIGNATURE, HURL, TECHNIQUE, DORMANT;

        /**
         * Out-of-range ids map to the first or last state instead of throwing.
         */
        static State byId(int id) {
            State[] all = values();
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    /**
     * The actions choose() can roll. lastMove keeps any of them except PHASE from being picked
     * twice in a row.
     */
    private enum Move { STUDY, PHASE, COMBO, DROP, BEAM, VOLLEY, SIGNATURE, HURL, TECHNIQUE }

    /**
     * Synced Variant ordinal, read back through Variant.byId().
     */
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135027_);
    /**
     * Synced State ordinal. A change to it restarts the client's stateAge through m_7350_.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135027_);
    /**
     * Synced phasing flag. m_8119_ copies it into f_19794_ every tick, and while it is set m_6469_
     * discards any damage without the bypass tag.
     */
    private static final EntityDataAccessor<Boolean> PHASING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    /**
     * Synced flag raised during heavy blows (the combo launch, the rising drop, the slam) and
     * cleared when they end. clientTick() uses it to keep the trail at full strength.
     */
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    /**
     * Synced owner UUID, taken from the chip's controller; it is empty for an ownerless body.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    /**
     * Synced stay order. The owner toggles it by using the body with an empty hand, and the
     * program's STAY and FOLLOW blocks set it.
     */
    private static final EntityDataAccessor<Boolean> STAYING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    /**
     * Synced presence of a chip, kept in step with brain by chipChanged().
     */
    private static final EntityDataAccessor<Boolean> HAS_CHIP = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    /**
     * Synced self-destruct countdown in ticks; zero means none is running.
     */
    private static final EntityDataAccessor<Integer> COUNTDOWN = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135028_);
    /**
     * Synced imprint UUID read from the chip, so the client can show it without the chip stack.
     */
    private static final EntityDataAccessor<Optional<UUID>> MIND = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    /**
     * Synced projecting flag. setProjecting() plays effects on the server only when the value
     * actually changes.
     */
    private static final EntityDataAccessor<Boolean> PROJECTING = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);

    /**
     * Registry key for the ingot that remains() returns half of. The lookup may find nothing, and
     * remains() checks for that.
     */
    private static final ResourceLocation VIBRANIUM = new ResourceLocation("palladium", "vibranium_ingot");

    // Voice lines, one row per variant in Variant order: VISION, WHITE_VISION, ULTRON.
    private static final String[][] INTRO = {
            {"I'd rather not do this. But I will.", "Stand down. I won't ask again.", "You've made a mistake."},
            {"Threat identified. Engaging.", "Directive: neutralise.", "I do not know you. That is irrelevant."},
            {"There are no strings on me.", "Oh, you're going to love this.", "Everyone creates the thing they dread."}
    };
    /**
     * Spoken when the STUDY move starts.
     */
    private static final String[][] STUDY_LINES = {
            {"You're slower than you think.", "I can see every move before you make it.", "There's still time to stop.", "Your heart rate is elevated. Breathe."},
            {"Recalculating.", "Probability of your success: negligible.", "Your technique is inefficient.", "Scanning."},
            {"You're all puppets. Tangled in strings.", "I'm going to tear you apart from the inside.", "Look at you. So fragile.", "Is that the best you've got?"}
    };
    /**
     * Spoken one time in three after a landed backhand, and on every hurl grab.
     */
    private static final String[][] LANDED = {
            {"I'm sorry.", "Stay down. Please.", "That was avoidable."},
            {"Inefficient.", "Predicted.", "Remain down."},
            {"Ha!", "Stay down, little thing.", "Strings. Cut."}
    };
    /**
     * Spoken when a signature move starts.
     */
    private static final String[][] SIGNATURE_LINES = {
            {"Forgive me. This is what the stone is for.", "I had hoped it wouldn't come to this.", "Let me show you what I carry."},
            {"Stone output: maximum.", "Applying the stone.", "This ends now."},
            {"Let me show you what this thing can really do.", "Now we're talking.", "Kneel."}
    };
    /**
     * Spoken on a stagger. It is also spoken one time in four on a hit above 8% of max health that
     * does not stagger.
     */
    private static final String[][] HURT = {
            {"Interesting.", "That... hurt.", "You're stronger than I calculated."},
            {"Damage registered.", "Adapting.", "Unexpected."},
            {"Ow. Rude.", "Now that's annoying.", "You're making me angry."}
    };
    /**
     * Spoken by an ownerless body when it picks a grudge target that was not its last attacker.
     */
    private static final String[][] RECALL = {
            {"You again. I had hoped we were finished.", "I remember you.", "We have unfinished business, you and I."},
            {"Identity confirmed: hostile on record.", "You are in my records.", "Previous engagement unresolved. Resuming."},
            {"Well, well. Look who came back.", "I never forget a face. Especially one I'm about to break.", "Oh, it's you. Good."}
    };
    /**
     * Spoken when a target has been out of sight long enough for pursue() to give it up.
     */
    private static final String[][] LOST = {
            {"Where did you go?", "Hiding won't end this.", "I'll be watching for you."},
            {"Visual contact lost. Searching.", "Target obscured. Sweeping.", "Last known position logged."},
            {"Run, then. I'll find you.", "Come out, come out...", "You can't hide from me forever."}
    };

    private static final double CHASE_RANGE = 96.0;
    private static final int LOSE_TICKS = 600;
    private static final double SPOT_RANGE = 40.0;
    /** Grudge lengths in ticks. */
    private static final long GRUDGE_ROGUE = 20 * 60 * 60;
    /**
     * 3600 ticks, three minutes at 20 ticks a second; GRUDGE_ROGUE is 72000 ticks, an hour.
     * bearGrudge() picks between the same two lengths by whether an owner is set.
     */
    private static final long GRUDGE_ALLY = 20 * 60 * 3;

    /**
     * The chip stack that holds the imprint, owner and program; it is empty when no chip is
     * fitted. Every change to it must be followed by chipChanged() so HAS_CHIP and MIND stay in
     * step.
     */
    private ItemStack brain = ItemStack.f_41583_;
    /**
     * Server-side ticks spent in the current state. setState() zeroes it and serverTick()
     * increments it before dispatch, so a handler first sees 1. That is why moves start their
     * effects on t == 1.
     */
    private int stateTicks;
    /**
     * Server-side fight flag, set and cleared by serverTick() from the target's validity. The
     * public fighting() is instead derived from the synced state, so it also works on the client.
     */
    private boolean fighting;
    /**
     * Grudges keyed by entity UUID, each valued with the game time it lasts until. pursue() drops
     * expired ones and uses the rest to find a new target.
     */
    private final Map<UUID, Long> grudges = new HashMap<>();
    /**
     * Timestamps of the owner's last hurt and last hit that have already been answered.
     * watchOwner() reacts only when the owner's value differs, so each event is answered once.
     * Starting at Integer.MIN_VALUE keeps the first real value from matching.
     */
    private int ownerHurtAt = Integer.MIN_VALUE;
    private int ownerHitAt = Integer.MIN_VALUE;
    /**
     * Consecutive ticks the current target has been out of line of sight; after 600, pursue()
     * gives up on it.
     */
    private int unseen;
    @Nullable
    private Vec3 lastSeen;
    /**
     * Ticks left to search after losing a target. calm() is false while this is above zero.
     */
    private int searchTicks;
    /**
     * Ticks left hovering before choose() picks the next move; hover() sets it.
     */
    private int cooldown;
    /**
     * Starts as STUDY so the first roll gives STUDY no weight. choose() rerolls any repeat of it
     * except PHASE.
     */
    private Move lastMove = Move.STUDY;
    @Nullable
    private Move pendingMove;
    /**
     * While this is above zero, serverTick() only returns caught projectiles, zeroes motion and
     * counts down. That freezes the move for a moment on impact, and stateTicks does not advance.
     */
    private int hitStop;
    /**
     * Tick of the last spoken line. say() needs 60 ticks since it, and -1000 lets the first line
     * through.
     */
    private int lastSpoke = -1000;
    /**
     * Damage taken recently, decayed by 0.25 per tick. Once it passes 22% of max health, a hit
     * staggers the body.
     */
    private float poise;
    /**
     * Angle in radians around the target while hovering. It is set from the current bearing when a
     * fight starts, so the orbit begins where the body already is.
     */
    private double orbit;
    /**
     * Dashes left in the current phase run. launch() decrements it, and backhand() winds up again
     * while it is above zero.
     */
    private int passes;
    @Nullable
    private Vec3 launchAt;
    @Nullable
    private Vec3 dashFrom;
    @Nullable
    private Vec3 aim;
    @Nullable
    private Vec3 mark;
    /**
     * Unit direction of the current dash or power-fist charge.
     */
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * Unit direction of the evade dash set by startEvade().
     */
    private Vec3 evadeDir = Vec3.f_82478_;
    /**
     * Current step length in blocks per tick, shared by the dash, drop, rush, chamber approach and
     * power fist. Each of these ramps it up itself, and it is zeroed when they end.
     */
    private double speed;
    /**
     * Distance covered and planned for the current dash; dash() ends once travelled reaches
     * distance.
     */
    private double travelled;
    private double distance;
    /**
     * Whether the current dash or power fist has already hit, so each deals at most one blow. It
     * is also reset when a technique starts.
     */
    private boolean landed;
    /**
     * Whether the combo's launching blow connected. Without it, combo() ends at tick 23.
     */
    private boolean launched;
    /**
     * Ticks left of a calm phase started by KeepAwayGoal. calmTick() counts it down and then waits
     * for free space.
     */
    private int phaseTicks;
    /**
     * Cooldown ticks shared by the evade and the calm phase: 40 after an evade, 80 after a calm
     * phase ends.
     */
    private int phaseCooldown;
    /**
     * Ticks until the Space stone can blink again; blink() sets it to 100.
     */
    private int blinkCooldown;
    /**
     * Starts at 80 so a newly made body cannot use its signature move in its first 80 fighting
     * ticks. start() sets it to 260 after each use.
     */
    private int signatureCooldown = 80;
    /**
     * Starts at 40; start() sets it to 140 after each technique.
     */
    private int techniqueCooldown = 40;
    /**
     * Cooldown shared in ward() by the Reality sidestep (50 ticks) and the Power counterblast (60
     * ticks).
     */
    private int wardCooldown;
    /**
     * Cooldown of the Time stone rewind; rewind() sets it to 1200 ticks.
     */
    private int rewindCooldown;
    /**
     * True while the mirage technique keeps the body hidden. serverTick() and settle() unhide the
     * body if the state leaves TECHNIQUE early.
     */
    private boolean mirage;
    /**
     * Projectiles caught by the Space ward. sendBack() throws them back at the start of the next
     * server tick and clears the list.
     */
    private final List<Projectile> returning = new ArrayList<>();
    /**
     * Ring buffers of health and position indexed by tickCount % 100; rewind() reads the oldest
     * slot.
     */
    private final float[] pastHealth = new float[HISTORY];
    private final Vec3[] pastPos = new Vec3[HISTORY];
    /**
     * True between the hurl grab and the throw; the target is dragged only while it is set.
     */
    private boolean holding;
    @Nullable
    private Vec3 liftTo;
    /**
     * Increasing id for bolts. It goes into the fx colour argument so the client can tell bolts
     * apart.
     */
    private int nextBolt;
    /**
     * Live server-side bolts from volley and lash, moved each combat tick by tickBolts() and
     * cleared whenever the fight ends.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    /**
     * Two navigation and move-control pairs; walk() installs either the ground pair or the flying
     * pair as the active one.
     */
    private PathNavigation flyNav;
    private PathNavigation groundNav;
    private MoveControl flyControl;
    private MoveControl walkControl;
    /**
     * Whether the ground pair is active.
     */
    private boolean walking;
    /**
     * Top speed of the current rush; rushing() ramps toward it by 0.25 per tick.
     */
    private double rushSpeed;
    /**
     * Whether arriving from a rush should target whoever recently hurt the owner.
     */
    private boolean assist;
    @Nullable
    private BlockPos chamber;
    /**
     * Ticks spent heading for the chamber; past 900 the trip is abandoned.
     */
    private int chamberTicks;
    /**
     * Best distance to the doorstep so far, used to detect a stalled approach.
     */
    private double chamberBest;
    /**
     * Ticks without getting 0.2 closer than chamberBest. Past 60, the body passes through blocks.
     */
    private int chamberStuck;
    /**
     * Once set, the body is moving from the doorstep into the chamber and no longer checks for
     * stalls.
     */
    private boolean entering;
    /**
     * Set by the chamber through markDocking(). While it is set, dockedIn() reports the chamber
     * and removal keeps the link remembered.
     */
    private boolean docking;
    @Nullable
    private Vec3 leaving;
    /**
     * Whether to rush to the owner once stepped out.
     */
    private boolean comeWhenUp;
    /**
     * Pending knockback from knock(), applied and decayed each server tick.
     */
    private Vec3 knock = Vec3.f_82478_;
    @Nullable
    private SynthProgram program;
    /**
     * IGNORE and PRIORITISE blocks active on the last program run; runProgram() rebuilds both
     * lists on every run.
     */
    private final List<SynthProgram.Block> ignoring = new ArrayList<>();
    private final List<SynthProgram.Block> prioritising = new ArrayList<>();
    /**
     * Ticks left of a flee ordered by the program. While it is above zero, serverTick() clears the
     * target and does nothing but flee or rush.
     */
    private int fleeTicks;
    /**
     * Ticks powered since the last boot. runProgram() uses it to decide when BOOTED rules stop
     * firing.
     */
    private int poweredFor;
    /**
     * Set once BOOTED rules have had their runs after a boot; booting() clears it.
     */
    private boolean bootedRan;
    /**
     * Client-side ticks in the current synced state. m_7350_ zeroes it on a state change, and
     * powerFor() reads it.
     */
    public int stateAge;

    /**
     * A server-side energy bolt, moved by its fixed velocity each tick until it bursts. The id
     * ties it to the visual sent to clients.
     */
    private static final class Bolt {
        final int id;
        Vec3 pos;
        final Vec3 vel;
        int age;
        /**
         * Soul bolts from lash() also burn their victims, apply an effect and heal the synthezoid
         * when they burst.
         */
        boolean soul;

        Bolt(int id, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /**
     * The render state below is written on the client by clientTick() and capeTick(); the server
     * never updates it.
     */
    public State previousState = State.IDLE;
    /**
     * Smoothed per-tick motion, eased 60% of the way toward the actual position change each client
     * tick.
     */
    public double velX;
    public double velY;
    public double velZ;
    /**
     * Body lean in degrees, with its previous value kept for interpolation.
     */
    public float bodyPitch;
    public float prevBodyPitch;
    public float bodyRoll;
    public float prevBodyRoll;
    /**
     * Glow level, eased toward powerFor() each client tick.
     */
    public float power;
    public float prevPower;
    /**
     * Cape segment angles in radians, their previous values, and the angular velocity of each
     * segment.
     */
    public final float[] cape = new float[CAPE];
    public final float[] prevCape = new float[CAPE];
    public final float[] capeSpin = new float[CAPE];
    /**
     * Recent positions, newest first: x, y, z, yaw, body pitch and a strength from 0 to 1.
     */
    public final double[][] trail = new double[TRAIL][6];
    /**
     * Number of filled entries in trail, capped at TRAIL.
     */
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

    /**
     * Convenience constructor using the registered entity type.
     */
    public EntitySynthezoid(Level world) {
        this(EternityEntities.SYNTHEZOID.get(), world);
    }

    /**
     * Starts in the flying configuration that walk(false) restores: the flying move control and
     * navigation become the active pair. The walking pair is built now so walk() can swap without
     * allocating.
     */
    public EntitySynthezoid(EntityType<? extends EntitySynthezoid> type, Level world) {
        super(type, world);
        f_21342_ = new FlyingMoveControl(this, 20, true);
        flyControl = f_21342_;
        walkControl = new MoveControl(this);
        flyNav = f_21344_;
        GroundPathNavigation ground = new GroundPathNavigation(this, world);
        ground.m_26477_(false);
        ground.m_7008_(true);
        groundNav = ground;
        m_20242_(true);
        m_21530_();
        m_21409_(EquipmentSlot.HEAD, 2.0F);
        // The configured health replaces the attribute default from createAttributes, and current
        // health is then filled to the new maximum.
        m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.synthezoids.health);
        m_21153_(m_21233_());
        f_21364_ = 30;
    }

    /**
     * Attribute defaults for registration. The constructor overrides the health value per instance
     * from config.
     */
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

    /**
     * Makes a body from a chip and a stone, copying both stacks. The owner comes from the chip's
     * controller, and chipChanged() then syncs the chip flags. The body starts in EMERGE, where
     * m_6469_ refuses damage whose source has no m_7639_() entity.
     */
    public static EntitySynthezoid build(Level world, Variant variant, ItemStack brain, ItemStack stone) {
        EntitySynthezoid synth = new EntitySynthezoid(world);
        synth.setVariant(variant);
        synth.brain = brain.m_41777_();
        synth.f_19804_.m_135381_(OWNER, Optional.ofNullable(ItemMindChip.controller(brain)));
        synth.chipChanged();
        synth.m_8061_(EquipmentSlot.HEAD, stone.m_41777_());
        synth.setState(State.EMERGE);
        return synth;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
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
        f_21345_.m_25352_(2, new FollowOwnerGoal());
        f_21345_.m_25352_(3, new KeepAwayGoal());
        f_21345_.m_25352_(5, new WanderGoal());
        // Looking at players and looking around happen only while calm, so neither can turn the
        // head during moves that call faceToward().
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

    /**
     * Only the server writes STATE. Clearing stateTicks here restarts the handler's timeline, so
     * entering the same state again also starts it over.
     */
    private void setState(State state) {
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

    /**
     * Also calls m_26573_ on the active navigation, the same call walk() and the interaction
     * toggle make when movement orders change.
     */
    public void setStaying(boolean stay) {
        f_19804_.m_135381_(STAYING, stay);
        f_21344_.m_26573_();
    }

    public ItemStack getMind() {
        return brain;
    }

    /**
     * When wornStone is set it replaces the head slot for every stone check, so stone(), solar(),
     * gem() and palette() all read it.
     */
    public ItemStack getStone() {
        return wornStone != null ? wornStone : m_6844_(EquipmentSlot.HEAD);
    }

    @Nullable
    public EnumInfinityStone stone() {
        // Any stack that is not an infinity stone, including an empty head slot, yields null.
        ItemStack stack = getStone();
        return ItemInfinityStone.is(stack) ? ItemInfinityStone.getType(stack) : null;
    }

    public boolean solar() {
        return ItemSolarGem.is(getStone());
    }

    /**
     * Either kind of gem raises harm() output by 30% and keeps powerFor() at 0.55 or more.
     */
    public boolean gem() {
        return stone() != null || solar();
    }

    /**
     * Returns what getStone() reports and empties the head slot; selfDestructing() uses it to drop
     * the stone.
     */
    public ItemStack takeStone() {
        ItemStack stone = getStone();
        m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        return stone;
    }

    /**
     * Index of the solar gem's palette entry: three variants first, then six stone entries at 3 to
     * 8, which makes this 9. That is below 16, so it fits the four-bit fields used when palette()
     * is packed into fx colour arguments.
     */
    public static final int SOLAR_PALETTE = Variant.values().length + 6;
    public static final int SOLAR_COLOUR = 16758062;

    /** Palette index: the variants first, then one per infinity stone, then the solar gem. */
    public int palette() {
        // A solar gem takes precedence over any infinity stone reading.
        if (solar()) {
            return SOLAR_PALETTE;
        }
        EnumInfinityStone stone = stone();
        // With a stone, the index is 3 plus the stone's ordinal, so ordinal 2 gives 5. Without
        // one, it is the variant's ordinal, 0 to 2.
        return stone == null ? getVariant().ordinal() : Variant.values().length + stone.ordinal();
    }

    /**
     * Fixed colour per stone; a null stone and MIND return the same value.
     */
    public static int colour(@Nullable EnumInfinityStone stone) {
        if (stone == null) {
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

    /**
     * Decides whether choose() weights BEAM and whether USE_MOVE keeps BEAM or swaps it for COMBO.
     */
    public boolean canBeam() {
        return getVariant() == Variant.ULTRON || gem();
    }

    @Override
    protected Component m_5677_() {
        return Component.m_237113_(getVariant().title);
    }

    @Override
    public boolean m_7307_(Entity other) {
        UUID owner = getOwnerId();
        if (owner != null && (other.m_20148_().equals(owner)
                || other instanceof EntitySynthezoid synth && owner.equals(synth.getOwnerId()))) {
            return true;
        }
        return super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return !m_7307_(target) && !ignored(target) && super.m_6779_(target);
    }

    /**
     * True only when nothing else controls the movement: no fight, no emerge, rush, offline or
     * boot state, and no flee, search, chamber trip or step-out. All five goals are gated by it.
     */
    private boolean calm() {
        State s = getState();
        return !fighting && s != State.EMERGE && s != State.RUSH && s != State.OFFLINE && s != State.BOOT
                && fleeTicks == 0 && searchTicks == 0 && chamber == null && leaving == null;
    }

    @Nullable
    public UUID getMindId() {
        return ItemMindChip.owner(brain);
    }

    /**
     * Must run after every change to brain. HAS_CHIP is true for any non-empty stack, and MIND
     * holds the chip's imprint owner or is empty.
     */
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

    /**
     * Returns early when the value is unchanged, so effects and sounds fire once per real change;
     * they are sent only from the server.
     */
    public void setProjecting(boolean on) {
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

    /**
     * Returns an empty string when there is no program, and "Untitled" for a program with an empty
     * name.
     */
    public String programName() {
        SynthProgram p = program();
        return p.isEmpty() ? "" : (p.name.isEmpty() ? "Untitled" : p.name);
    }

    /**
     * Parsed once from the chip and cached. insertChip(), removeChip() and loading reset the cache
     * so the next call parses again.
     */
    private SynthProgram program() {
        if (this.program == null) this.program = ItemMindChip.programOf(this.brain);
        return this.program;
    }

    @Override
    public void m_8119_() {
        this.f_19794_ = this.isPhasing();
        super.m_8119_();
        // Outside a calm IDLE state, f_20883_ is pinned to the current yaw and f_20884_ to the
        // previous one.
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
        // Caught projectiles are returned first, so a return still happens on frozen hit-stop
        // ticks.
        sendBack();
        // During hit-stop the whole tick is skipped, including stateTicks and cooldowns, so a move
        // pauses for a few ticks on impact.
        if (this.hitStop > 0) {
            this.hitStop--;
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        this.stateTicks++;
        // Poise bleeds off at 0.25 per tick, 5 per second.
        this.poise = Math.max(0.0F, this.poise - 0.25F);
        if (this.phaseCooldown > 0) this.phaseCooldown--;
        if (this.blinkCooldown > 0) this.blinkCooldown--;
        if (this.signatureCooldown > 0) this.signatureCooldown--;
        if (this.techniqueCooldown > 0) this.techniqueCooldown--;
        if (this.wardCooldown > 0) this.wardCooldown--;
        if (this.rewindCooldown > 0) this.rewindCooldown--;
        // The slot for tickCount % 100 is overwritten each tick, so the buffers always hold the
        // last 100 ticks and the next slot is the oldest.
        this.pastHealth[this.f_19797_ % 100] = this.m_21223_();
        this.pastPos[this.f_19797_ % 100] = this.m_20182_();
        // A mirage cut short by a stagger, evade or rewind would otherwise leave the body hidden.
        if (this.mirage && this.getState() != State.TECHNIQUE) {
            this.mirage = false;
            this.m_6842_(false);
        }
        // Time stone regeneration: 1 health every 40 ticks, half a point per second, and only
        // while below max.
        if (stone() == EnumInfinityStone.TIME && this.f_19797_ % 40 == 0 && this.m_21223_() < this.m_21233_()) this.m_5634_(1.0F);
        // Pending knockback is applied as a direct move and decays to 60% each tick. A push of 1.0
        // moves 1.0, then 0.6, then 0.36, and so on until its squared length is no longer above
        // 0.001.
        if (this.knock.m_82556_() > 0.001) {
            this.moveBy(this.knock);
            this.knock = this.knock.m_82490_(0.6);
        }
        // A running countdown takes precedence. selfDestructing() returns true only on the tick
        // the body explodes and is removed.
        if (this.countdown() > 0 && selfDestructing()) {
            return;
        }
        // OFFLINE, BOOT and EMERGE each take the whole tick: no program, targeting or combat runs
        // in them.
        State current = getState();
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
        // poweredFor and the program only advance while the body is up and running.
        poweredFor++;
        // The SynthLink record is refreshed every 100 ticks.
        if (this.f_19797_ % 100 == 0) SynthLink.remember(this);
        // The program runs every ten ticks, before flee and targeting, so its orders apply this
        // same tick.
        if (this.f_19797_ % 10 == 0) runProgram();
        // While fleeing, the target is cleared every tick. Only when the counter reaches zero does
        // the tick fall through to the normal logic.
        if (this.fleeTicks > 0) {
            this.fleeTicks--;
            this.m_6710_(null);
            fleeing();
            if (this.fleeTicks > 0) {
                if (getState() == State.RUSH) rushing();
                return;
            }
        }
        // A rush keeps the tick to itself; targeting resumes only after arrive() sets IDLE.
        if (current == State.RUSH) {
            rushing();
            return;
        }

        // pursue() may drop, keep or replace the target before the fight check below reads it.
        pursue();

        LivingEntity target = this.m_5448_();
        // The fight continues only while the target is alive, in the same level and within 96
        // blocks. A player target must also pass the same two player checks used in pursuable().
        boolean now = target != null && target.m_6084_() && target.m_9236_() == this.m_9236_() && target.m_20280_(this) < 96 * 96 && !(target instanceof Player p && (p.m_5833_() || p.m_7500_()));
        if (now != this.fighting) {
            this.fighting = now;
            // Starting a fight cancels the path, chamber trip and step-out, turns off f_19794_ and
            // projection, and starts the orbit from the current bearing so the first hover does
            // not sweep around the target.
            if (now) {
                this.m_21573_().m_26573_();
                this.chamber = null;
                this.leaving = null;
                this.f_19794_ = false;
                this.setProjecting(false);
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

        // settle() runs before calmTick(), so a body dropped mid-move first returns to IDLE.
        if (!this.fighting) {
            settle();
            calmTick();
            return;
        }

        // Combat motion is zeroed each tick; every combat handler then moves the body itself
        // through moveBy() and glide().
        this.m_20256_(Vec3.f_82478_);
        // Bolts advance before the state handler, so a bolt fired this tick first moves on the
        // next tick.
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
            // Any state without a combat handler here, such as DORMANT, falls back to hovering
            // with a 20-tick delay.
            default -> hover(20);
        }
    }

    /**
     * Everything it does when it has nothing in view.
     */
    private void calmTick() {
        // A calm phase started by KeepAwayGoal lasts phaseTicks. It then ends only where the body
        // has room, rising 0.25 per tick until it does.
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
        // DENSE has no use outside combat and is cleared on every calm tick.
        if (isDense()) this.f_19804_.m_135381_(DENSE, false);
        // The step-out, the chamber trip and the search each take the whole tick while active,
        // checked in that order.
        if (stepOut()) return;
        if (toChamber()) return;
        if (searching()) return;

        // Follows only when an owner is present who passes the m_5833_ check, and only while not
        // told to stay.
        Player owner = getOwner();
        boolean follows = owner != null && !isStaying() && !owner.m_5833_();

        // Too far to walk: rush back to the owner.
        if (follows && owner.m_9236_() == this.m_9236_() && this.m_20280_(owner) > 28 * 28) {
            startRush(1.2, false);
            return;
        }
        // Walks only when the owner passes the on-foot checks within 16 blocks and the body is on
        // the ground or within 2.5 blocks above the floor beneath it. A staying body walks only
        // while m_20096_() holds; in every other case it flies.
        boolean ownerWalks = follows && owner.m_9236_() == this.m_9236_() && (owner.m_20096_() || owner.m_20069_()) && !owner.m_150110_().f_35935_ && !owner.m_21255_() && this.m_20280_(owner) < 16 * 16;
        boolean grounded = this.m_20096_() || this.floor(this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_()) > this.m_20186_() - 2.5;
        walk(grounded && (ownerWalks || (this.isStaying() && this.m_20096_())));
    }

    /**
     * Clears any leftover combat state once the fight is over. It does nothing in IDLE, EMERGE,
     * RUSH, OFFLINE and BOOT, so those keep their own timelines.
     */
    private void settle() {
        State s = getState();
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
        // Switching is skipped when already in the requested mode, so the current path survives
        // the calls made on every calm tick.
        if (on == this.walking) return;
        this.walking = on;
        // The old navigation is stopped before the swap so it does not later resume a stale path.
        this.f_21344_.m_26573_();
        this.f_21344_ = on ? this.groundNav : this.flyNav;
        this.f_21342_ = on ? this.walkControl : this.flyControl;
        this.m_20242_(!on);
    }

    /**
     * Three blocks from the owner, raised 1.5 when flying.
     */
    private Vec3 followSpot(Player owner) {
        // flat() gives the horizontal direction from the owner to the body, so the spot stays on
        // the side the body is already on. Example: owner at (0, 64, 0) and body at (5, 64, 2)
        // give about (2.8, 64, 1.1), or y 65.5 when flying.
        Vec3 side = flat(this.m_20182_().m_82546_(owner.m_20182_()));
        Vec3 spot = owner.m_20182_().m_82549_(side.m_82490_(3.0));
        return this.walking ? spot : spot.m_82520_(0, 1.5, 0);
    }

    /**
     * Flies back to the owner, optionally taking up the owner's attacker on arrival.
     */
    public void startRush(double speed, boolean assist) {
        // Refused in OFFLINE, BOOT and EMERGE, and when getOwner() cannot find the owner in this
        // level.
        State s = this.getState();
        if (s == State.OFFLINE || s == State.BOOT || s == State.EMERGE) return;
        if (getOwner() == null) return;

        // A rush abandons any fight: target, bolts and DENSE are cleared.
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
        // Caped variants phase through walls on the way, and arrive() solidifies them.
        if (getVariant().caped) this.setPhasing(true);
        // A rush always cancels a stay order.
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
        // followSpot() is already 1.5 higher when flying, and adding 1.5 when walking puts the
        // rush target at flight height either way.
        Vec3 to = followSpot(owner).m_82520_(0, this.walking ? 1.5 : 0, 0);
        Vec3 toward = to.m_82546_(this.m_20182_());
        double dist = toward.m_82553_();
        faceAlong(toward);
        // Arrival is within 3.5 blocks. A phasing body still inside blocks climbs 0.3 per tick
        // until it has room before solidifying.
        if (dist < 3.5) {
            // Not clear of blocks yet: rise before arriving.
            if (!this.m_9236_().m_45756_(this, this.m_20191_())) {
                this.moveBy(new Vec3(0, 0.3, 0));
                return;
            }
            arrive(owner);
            return;
        }

        // Speed ramps 0.25 per tick up to rushSpeed, and each step is at most half the remaining
        // distance. At 4 blocks with speed 2.4 it moves 2, slowing as it closes in.
        this.speed = Math.min(this.rushSpeed, this.speed + 0.25);
        Vec3 step = toward.m_82541_().m_82490_(Math.min(this.speed, dist * 0.5));
        this.moveBy(step);
        // A solid body blocked sideways (f_19862_) hops up 0.6 to get over the obstacle.
        if (!this.isPhasing() && this.f_19862_) this.moveBy(new Vec3(0, 0.6, 0));
        // Give up after 600 ticks and stop where it is.
        if (this.stateTicks > 600) arrive(owner);
    }

    /**
     * The rush is over, wherever it ended.
     */
    private void arrive(@Nullable Player owner) {
        // Ends a rush whatever the outcome; with a null owner nothing is targeted.
        this.speed = 0;
        if (this.isPhasing()) this.solidifyHere();
        this.setState(State.IDLE);
        // Take up whoever recently hurt the owner.
        if (this.assist && owner != null) {
            // The attacker is taken only if its hurt timestamp on the owner is under 200 ticks
            // old, ten seconds, and it is not an ally.
            LivingEntity attacker = owner.m_21188_();
            if (attacker != null && owner.f_19797_ - owner.m_21213_() < 200 && !this.m_7307_(attacker)) this.m_6710_(attacker);
        }
        this.assist = false;
    }

    /**
     * Leaves phase mode with an effect and a sound.
     */
    private void solidifyHere() {
        // Shared by arrive() and toChamber(); unlike solidify(), it draws no dash trail.
        this.setPhasing(false);
        Vec3 c = chest();
        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, this.m_19879_(), 14);
        sound(SoundEvents.f_11739_, 1.2F, 1.8F);
    }

    /**
     * Sends it to dock in the chamber at the given position; false if it cannot go now.
     */
    public boolean sendToChamber(BlockPos pos) {
        // Refused while fighting, in OFFLINE, BOOT or EMERGE, or when the body has been removed. A
        // rush is cut short so the chamber trip can start.
        State s = getState();
        if (this.fighting || s == State.OFFLINE || s == State.BOOT || s == State.EMERGE || m_213877_()) return false;
        if (s == State.RUSH) {
            this.speed = 0;
            this.setState(State.IDLE);
        }
        // Each trip resets the timer, stall tracking and entering flag, and cancels any step-out,
        // stay order and projection.
        this.chamber = pos.m_7949_();
        this.chamberTicks = 0;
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
        // Returns true while the trip takes the tick.
        if (this.chamber == null) return false;
        // Give up when the chamber is gone, taken, or not reached within 900 ticks.
        if (!(this.m_9236_().m_7702_(this.chamber) instanceof TileSynthChamber tile) || !tile.free() || ++this.chamberTicks > 900) {
            this.chamber = null;
            this.f_19794_ = false;
            return false;
        }

        // The trip is always flown. A phasing body solidifies as soon as it has room.
        walk(false);
        if (this.isPhasing() && this.m_9236_().m_45756_(this, this.m_20191_())) this.solidifyHere();
        Vec3 step = tile.doorstep();
        Vec3 inside = tile.inside();
        double toStep = this.m_20182_().m_82554_(step);
        // Navigation and the move control are stopped every tick because the trip moves the body
        // directly.
        this.m_21573_().m_26573_();
        this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0);
        this.m_20256_(Vec3.f_82478_);

        // Progress counts only when it beats the best distance by 0.2 blocks. After 60 ticks
        // without progress, three seconds, f_19794_ is switched on so the body passes through
        // whatever blocks it.
        if (this.entering) {
            this.chamberStuck = 0;
        } else if (toStep < this.chamberBest - 0.2) {
            this.chamberBest = toStep;
            this.chamberStuck = 0;
        } else if (++this.chamberStuck > 60) {
            // No progress for a while: pass through blocks to reach the doorstep.
            this.f_19794_ = true;
        }

        // Within 0.35 blocks of the doorstep the body commits to entering, and f_19794_ stays on
        // until the chamber takes it.
        if (this.entering || toStep <= 0.35) {
            this.entering = true;
            this.f_19794_ = true;

            this.speed = 0;
            tile.openDoor();
            // Faces six blocks past the interior along the chamber's front, at eye height.
            this.faceToward(inside.m_82549_(tile.front().m_82490_(6)).m_82520_(0, this.m_20192_(), 0), 0.3F);
            Vec3 toward = inside.m_82546_(this.m_20182_());
            // Moves at most 0.12 per tick. Within 0.05 of the interior it asks the chamber to take
            // it, and a refusal ends the trip.
            if (toward.m_82553_() > 0.05) this.moveBy(toward.m_82553_() > 0.12 ? toward.m_82541_().m_82490_(0.12) : toward);
            else if (!tile.take(this)) {
                this.chamber = null;
                this.f_19794_ = false;
            }
            return true;
        }

        Vec3 toward = step.m_82546_(this.m_20182_());
        this.faceAlong(toward);
        // Approach speed ramps 0.08 per tick, up to 1.0 when more than 12 blocks out and 0.45 when
        // nearer. Each step is capped at 40% of the distance plus 0.05, so at 1 block it moves at
        // most 0.45 and eases in.
        this.speed = Math.min(toStep > 12 ? 1.0 : 0.45, this.speed + 0.08);
        this.moveBy(toward.m_82541_().m_82490_(Math.min(this.speed, toStep * 0.4 + 0.05)));
        // A move blocked sideways hops 0.5 up.
        if (this.f_19862_) this.moveBy(new Vec3(0, 0.5, 0));
        // The door opens within 4 blocks so it is open when the body arrives.
        if (toStep < 4) tile.openDoor();
        return true;
    }

    /**
     * Boots up inside the chamber, then steps out to the doorstep.
     */
    public void wakeInChamber(Vec3 doorstep, boolean come) {
        // stepOut() waits while the state is BOOT and then moves the body to this doorstep.
        this.leaving = doorstep;
        this.comeWhenUp = come;
        this.chamber = null;
        this.docking = false;
        // Sets m_20242_(true), the flying setting, before booting.
        this.m_20242_(true);
        this.setState(State.BOOT);
    }

    /**
     * Leaves the chamber at once and comes to the owner.
     */
    public void comeNow() {
        // Skips booting; recall() rushes to the owner and takes up the owner's recent attacker.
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
        // Absorption becomes the larger of its current value and 25% of max health, so a
        // 200-health body gets at least 50.
        if (overcharged) this.m_7911_(Math.max(this.m_6103_(), this.m_21233_() * 0.25F));
    }

    /**
     * Shown dormant: no projection, no gravity.
     */
    public void asSleeping() {
        // Writes STATE directly rather than through setState(), so stateTicks keeps its value.
        this.f_19804_.m_135381_(STATE, (byte) State.DORMANT.ordinal());
        this.f_19804_.m_135381_(PROJECTING, false);
        this.m_20242_(true);
    }

    /**
     * Moves out to the doorstep after a chamber boot; true while that keeps it busy.
     */
    private boolean stepOut() {
        // During BOOT it stays busy without moving; with no doorstep it returns false.
        if (this.leaving == null || this.getState() == State.BOOT) return this.leaving != null;
        this.f_19794_ = true;
        Vec3 toward = this.leaving.m_82546_(this.m_20182_());
        // Moves at most 0.14 per tick with f_19794_ on, and finishes once within 0.08 of the
        // doorstep.
        if (toward.m_82553_() > 0.08) {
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
        // Fleeing ends any fight on the spot.
        if (this.fighting) {
            this.fighting = false;
            this.bolts.clear();
            this.setPhasing(false);
            this.f_19804_.m_135381_(DENSE, false);
            this.setState(State.IDLE);
        }
        Player owner = getOwner();
        if (owner != null && owner.m_9236_() == this.m_9236_()) {
            // With the owner in this level, it rushes back when more than 6 blocks away and
            // otherwise stays put near them.
            if (this.m_20280_(owner) > 6 * 6 && this.getState() != State.RUSH) startRush(1.4, false);
            return;
        }
        LivingEntity threat = this.m_21188_();
        // Without an owner, it flies 10 blocks away from its last attacker, or along its facing if
        // there is none, and 4 blocks up, at speed factor 1.5.
        Vec3 away = threat == null ? facing() : flat(this.m_20182_().m_82546_(threat.m_20182_()));
        walk(false);
        this.m_21566_().m_6849_(this.m_20185_() + away.f_82479_ * 10, this.m_20186_() + 4, this.m_20189_() + away.f_82481_ * 10, 1.5);
    }

    public void shutDown() {
        State s = this.getState();
        // Ignored in OFFLINE and EMERGE. From any other state, including BOOT and RUSH, it cancels
        // the fight, projection and any self-destruct.
        if (s == State.OFFLINE || s == State.EMERGE) return;
        setProjecting(false);
        this.fighting = false;
        this.m_6710_(null);
        this.bolts.clear();
        this.setPhasing(false);
        this.f_19804_.m_135381_(DENSE, false);
        this.f_19804_.m_135381_(COUNTDOWN, 0);
        // Switches to the walking pair and sets m_20242_(false), the reverse of the flying
        // setting, so the body drops.
        walk(false);
        this.f_21344_.m_26573_();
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
        // A fitted chip makes a quiet sound every 60 ticks, three seconds.
        if (this.stateTicks % 60 == 0 && this.hasChip()) sound(SoundEvents.f_12170_.m_203334_(), 0.25F, 0.5F);
    }

    private void booting() {
        // Tick 1 plays the start-up effect and sound.
        if (stateTicks == 1) {
            sound(SoundEvents.f_11736_, 1.3F, 1.6F);
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.6D, 0, 0, m_19879_(), 40);
        }
        // At tick 30 the body takes the flying setting and gets motion of 0.25 upward.
        if (stateTicks == 30) {
            m_20242_(true);
            m_20334_(0.0D, 0.25D, 0.0D);
            sound(SoundEvents.f_11679_, 1.0F, 0.8F);
        }
        // At tick 40 the boot completes. poweredFor and bootedRan reset, so the program's BOOTED
        // rules fire again on the coming runs.
        if (stateTicks >= 40) {
            setState(State.IDLE);
            poweredFor = 0;
            bootedRan = false;
            Player owner = getOwner();
            if (owner != null) {
                owner.m_5661_(Component.m_237113_(getVariant().title).m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" is back online.").m_130940_(ChatFormatting.GRAY)), true);
            }
        }
    }

    private ItemStack removeChip() {
        // The body is untracked before the chip leaves, and the owner is cleared. An unchipped
        // body is therefore ownerless, and any player can fit a new chip.
        MindUploads.untrack(this);
        ItemStack out = brain;
        brain = ItemStack.f_41583_;
        program = null;
        chipChanged();
        f_19804_.m_135381_(OWNER, Optional.empty());
        sound(SoundEvents.f_12012_, 1.0F, 1.4F);
        return out;
    }

    private void insertChip(ItemStack chip) {
        // The chip's controller becomes the owner, the stay order is dropped, and the body boots
        // as if restarted.
        brain = chip;
        program = null;
        chipChanged();
        f_19804_.m_135381_(OWNER, Optional.ofNullable(ItemMindChip.controller(chip)));
        f_19804_.m_135381_(STAYING, false);
        MindUploads.track(this);
        sound(SoundEvents.f_12011_, 1.0F, 1.6F);
        setState(State.BOOT);
    }

    private void runProgram() {
        // The lists are rebuilt from scratch, so a rule that stops firing stops ignoring or
        // prioritising within ten ticks.
        ignoring.clear();
        prioritising.clear();
        SynthProgram p = program();
        if (p.isEmpty()) {
            return;
        }
        // Rules run in list order, so a later rule can override targets or orders set by an
        // earlier one in the same run.
        for (SynthProgram.Rule rule : p.rules) {
            if (!fires(rule.when)) {
                continue;
            }
            // &= does not short-circuit, so every condition is evaluated, and all must hold.
            boolean all = true;
            for (SynthProgram.Block b : rule.ifs) {
                all &= holds(b);
            }
            if (!all) {
                continue;
            }
            for (SynthProgram.Block b : rule.dos) {
                act(b);
                // Stops when an action has shut the body down or removed it, so no later action
                // runs on it.
                if (isOffline() || m_213877_()) {
                    return;
                }
            }
        }
        // BOOTED fires on each run until one ends with poweredFor above 20. poweredFor is 1 to 10
        // on the first run and runs come every ten ticks, so that is always three runs.
        if (poweredFor > 20) {
            bootedRan = true;
        }
    }

    private boolean fires(SynthProgram.Block when) {
        Player owner = getOwner();
        // Health as a percentage, 0 to 100, for comparison with the block's value.
        float health = m_21223_() / m_21233_() * 100.0F;
        return switch (when.type) {
            case ALWAYS -> true;
            // Hurt triggers look back 40 ticks, two seconds, measured from the hurt entity's own
            // tick count.
            case OWNER_HURT -> owner != null && owner.m_21188_() != null && owner.f_19797_ - owner.m_21213_() < 40;
            case SELF_HURT -> m_21188_() != null && f_19797_ - m_21213_() < 40;
            // HEALTH_LOW fires at or below the value, while the HEALTH_BELOW condition needs
            // strictly below.
            case HEALTH_LOW -> health <= when.value;
            // The block's value is the search radius in blocks.
            case ENEMY_NEAR -> !candidates(SynthProgram.Target.HOSTILES, null, when.value).isEmpty();
            case OWNER_FAR -> owner != null && owner.m_9236_() == m_9236_() && m_20270_(owner) > when.value;
            // Unknown triggers never fire.
            case BOOTED -> !bootedRan;
            default -> false;
        };
    }

    private boolean holds(SynthProgram.Block b) {
        Player owner = getOwner();
        float health = m_21223_() / m_21233_() * 100.0F;
        return switch (b.type) {
            case HEALTH_BELOW -> health < b.value;
            case HEALTH_ABOVE -> health > b.value;
            // The enemy count always uses a 16-block radius.
            case ENEMIES_AT_LEAST -> candidates(SynthProgram.Target.HOSTILES, null, 16.0D).size() >= b.value;
            case OWNER_HEALTH_BELOW -> owner != null && owner.m_21223_() / owner.m_21233_() * 100.0F < b.value;
            case TARGET_IS -> m_5448_() != null && matches(b.target(), b.text, m_5448_());
            case FIGHTING -> fighting;
            case NIGHT -> m_9236_().m_46462_();
            case DAY -> m_9236_().m_46461_();
            // Unknown conditions pass.
            default -> true;
        };
    }

    private void act(SynthProgram.Block b) {
        switch (b.type) {
            // ATTACK keeps a live, matching target. Otherwise it takes the nearest match within 24
            // blocks, keeping the current target if there is none.
            case ATTACK: {
                LivingEntity target = m_5448_();
                if (target == null || !target.m_6084_() || !matches(b.target(), b.text, target)) {
                    LivingEntity next = nearest(b.target(), b.text, 24.0D);
                    if (next != null) {
                        m_6710_(next);
                    }
                }
            }
            break;
            // PRIORITISE only switches away from an existing target that does not match. With no
            // target it records the block and does nothing more.
            case PRIORITISE: {
                prioritising.add(b);
                LivingEntity target = m_5448_();
                if (target != null && !matches(b.target(), b.text, target)) {
                    LivingEntity next = nearest(b.target(), b.text, 24.0D);
                    if (next != null) {
                        m_6710_(next);
                    }
                }
            }
            break;
            // IGNORE drops a matching target at once, and the list also filters candidates and
            // pursuit until the next run.
            case IGNORE: {
                ignoring.add(b);
                if (m_5448_() != null && matches(b.target(), b.text, m_5448_())) {
                    m_6710_(null);
                }
            }
            break;
            // Outside a fight this block does nothing. Moves the variant cannot use become COMBO:
            // PHASE needs a cape, BEAM needs canBeam(), and VOLLEY needs ULTRON. The result waits
            // in pendingMove for the next choose().
            case USE_MOVE:
                if (fighting) {
                    pendingMove = switch (b.move()) {
                        case PHASE -> getVariant().caped ? Move.PHASE : Move.COMBO;
                        case COMBO -> Move.COMBO;
                        case DROP -> Move.DROP;
                        case BEAM -> canBeam() ? Move.BEAM : Move.COMBO;
                        case VOLLEY -> getVariant() == Variant.ULTRON ? Move.VOLLEY : Move.COMBO;
                    };
                }
                break;
            // A flee lasts at least 100 ticks; a shorter remaining flee is extended and a longer
            // one is kept.
            case FLEE:
                fleeTicks = Math.max(fleeTicks, 100);
                break;
            // Rushes only when more than 6 blocks from the owner (36 squared) and not already
            // rushing.
            case RETURN: {
                Player owner = getOwner();
                if (getState() != State.RUSH && owner != null && owner.m_9236_() == m_9236_()
                        && m_20280_(owner) > 36.0D) {
                    startRush(1.4D, false);
                }
            }
            break;
            case STAY:
                f_19804_.m_135381_(STAYING, true);
                break;
            case FOLLOW:
                f_19804_.m_135381_(STAYING, false);
                break;
            case SHUT_DOWN:
                shutDown();
                break;
            // Starts only if no countdown is running, so a rule that fires on every run does not
            // restart it.
            case SELF_DESTRUCT:
                if (countdown() == 0) {
                    f_19804_.m_135381_(COUNTDOWN, 60);
                    sound(SoundEvents.f_11738_, 2.0F, 2.0F);
                    say(new String[][]{{"I'm sorry. There's no other way."}, {"Self-destruct engaged."},
                            {"If I can't have this world, nobody can!"}});
                }
                break;
            default:
                break;
        }
    }

    /**
     * name is used only for NAMED, compared case-insensitively against a player's profile name; a
     * non-player never matches NAMED.
     */
    private boolean matches(SynthProgram.Target kind, String name, LivingEntity e) {
        Player owner = getOwner();
        return switch (kind) {
            case HOSTILES -> e instanceof Enemy;
            case PLAYERS -> e instanceof Player;
            case ANYTHING -> true;
            case NAMED -> e instanceof Player p && p.m_36316_().getName().equalsIgnoreCase(name);
            case BOSSES -> e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
            case UNDEAD -> e.m_6336_() == MobType.f_21641_;
            case SYNTHEZOIDS -> e instanceof EntitySynthezoid;
            case OWNER_ATTACKER -> owner != null && e == owner.m_21188_();
            case SELF_ATTACKER -> e == m_21188_();
        };
    }

    /**
     * The box is inflated by range and then filtered by true distance, so only a sphere of that
     * radius counts. Allies, ignored entities and players failing the two player checks are left
     * out.
     */
    private List<LivingEntity> candidates(SynthProgram.Target kind, @Nullable String name, double range) {
        return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), e -> e != this && e.m_6084_()
                && !m_7307_(e) && (!(e instanceof Player p) || (!p.m_5833_() && !p.m_7500_())) && !ignored(e)
                && matches(kind, name == null ? "" : name, e) && e.m_20280_(this) <= range * range);
    }

    @Nullable
    private LivingEntity nearest(SynthProgram.Target kind, String name, double range) {
        // Linear scan for the smallest squared distance; returns null when nothing matches.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : candidates(kind, name, range)) {
            double d = e.m_20280_(this);
            if (d < bestD) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    private boolean ignored(LivingEntity e) {
        for (SynthProgram.Block b : ignoring) {
            if (matches(b.target(), b.text, e)) {
                return true;
            }
        }
        return false;
    }

    private boolean selfDestructing() {
        // Counts down one per tick. The beep interval is left / 6 with a floor of 2, so beeps
        // speed up: at 54 left they fall every 9 values, and from 17 down on every even value.
        // Pitch rises from about 1 toward 2 as left reaches 0.
        int left = countdown() - 1;
        f_19804_.m_135381_(COUNTDOWN, left);
        if (left % Math.max(2, left / 6) == 0) {
            sound(SoundEvents.f_12216_.m_203334_(), 2.0F, 2.0F - left / 60.0F);
        }
        // Only the tick that reaches 0 explodes.
        if (left > 0) {
            return false;
        }
        Vec3 at = chest();
        fx((byte) 102, m_20185_(), m_20186_(), m_20189_(), 8.0D, 0, 0, m_19879_(), 40);
        fx((byte) 104, at.f_82479_, at.f_82480_, at.f_82481_, 6.0D, 0, 0, palette(), 20);
        // The explosion has power 5 and uses ExplosionInteraction.NONE.
        m_9236_().m_254849_(this, at.f_82479_, at.f_82480_, at.f_82481_, 5.0F, Level.ExplosionInteraction.NONE);
        // The stone and a copy of the chip are dropped after the explosion and before removal, so
        // they are not lost with the entity.
        if (!getStone().m_41619_()) {
            m_19983_(takeStone());
        }
        if (!brain.m_41619_()) {
            m_19983_(brain.m_41777_());
            brain = ItemStack.f_41583_;
        }
        m_146870_();
        return true;
    }

    /**
     * Impulses add up and are applied over the following server ticks.
     */
    public void knock(Vec3 by) {
        knock = knock.m_82549_(by);
    }

    /**
     * A recall is the fastest rush, speed 2.4, and takes up the owner's recent attacker on
     * arrival.
     */
    public void recall() {
        startRush(2.4D, true);
    }

    private void emerging() {
        // Motion is held at zero for the first 30 ticks so the body stands still while forming,
        // then left to the leap.
        m_20256_(stateTicks < 30 ? Vec3.f_82478_ : m_20184_());
        ServerLevel level = (ServerLevel) m_9236_();
        // For the first 40 ticks, six particles per tick spawn at 0.3 to 1.7 blocks around the
        // feet.
        if (stateTicks < 40) {
            for (int i = 0; i < 6; i++) {
                double a = f_19796_.m_188500_() * Math.PI * 2.0D;
                double r = 0.3D + f_19796_.m_188500_() * 1.4D;
                level.m_8767_(ParticleTypes.f_123796_, m_20185_() + Math.cos(a) * r, m_20186_() + 0.1D,
                        m_20189_() + Math.sin(a) * r, 0, Math.cos(a) * 0.08D, 0.01D, Math.sin(a) * 0.08D, 1.0D);
            }
        }
        if (stateTicks == 1) {
            m_5496_(SoundEvents.f_11937_, 1.6F, 0.5F);
            m_5496_(SoundEvents.f_11736_, 1.2F, 1.4F);
        }
        // The leap at tick 30 is 0.85 upward plus a quarter of the facing direction.
        if (stateTicks == 30) {
            Vec3 look = facing();
            m_20334_(look.f_82479_ * 0.25D, 0.85D, look.f_82481_ * 0.25D);
            f_19812_ = true;
            m_5496_(SoundEvents.f_11937_, 1.2F, 0.8F);
            m_5496_(SoundEvents.f_11679_, 1.0F, 0.6F);
            fx((byte) 105, m_20185_(), m_20186_() + 0.2D, m_20189_(), 0.0D, 1.0D, 0, m_19879_(), 20);
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.2D, m_20189_(), 40, 0.8D, 0.1D, 0.8D, 0.05D);
        }
        // After the leap, motion is scaled by 0.8 each tick, so the upward 0.85 dies away before
        // the state ends.
        if (stateTicks > 30) {
            m_20256_(m_20184_().m_82542_(0.8D, 0.8D, 0.8D));
        }
        // At tick 46 the body becomes IDLE, and the owner, if loaded, gets a chat message.
        if (stateTicks >= 46) {
            setState(State.IDLE);
            Player owner = getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_(getVariant().title).m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" opens its eyes, and knows you.").m_130940_(ChatFormatting.GRAY)));
            }
        }
    }

    /**
     * Every move ends here. The delay before the next choose() is scaled by variant, 0.7 for
     * WHITE_VISION and 0.9 for ULTRON, and is never under 6: hover(30) gives 21, 27 or 30 ticks,
     * and hover(4) gives 6.
     */
    private void hover(int ticks) {
        setState(State.HOVER);
        float pace = getVariant() == Variant.WHITE_VISION ? 0.7F : getVariant() == Variant.ULTRON ? 0.9F : 1.0F;
        this.cooldown = Math.max(6, (int) (ticks * pace));
    }

    private void hovering(LivingEntity target) {
        face(target, 0.3F);
        double rate = getVariant() == Variant.WHITE_VISION ? 0.022D : 0.016D;
        // The orbit turns 0.016 radians per tick, 0.022 for WHITE_VISION. It reverses while
        // sin(tick × 0.011) is at or below -0.3, so the body drifts back and forth around the
        // target.
        orbit += rate * (Math.sin(f_19797_ * 0.011D) > -0.3D ? 1.0D : -1.0D);
        // The radius swells and shrinks between 5.3 and 7.7 blocks.
        double radius = 6.5D + 1.2D * Math.sin(f_19797_ * 0.035D);
        double x = target.m_20185_() + Math.cos(orbit) * radius;
        double z = target.m_20189_() + Math.sin(orbit) * radius;
        // Height is 2 above the target, or 1.8 above the floor at the orbit point if that is
        // higher.
        double y = Math.max(target.m_20186_() + 2.0D, floor(x, target.m_20186_() + 4.0D, z) + 1.8D);
        double gap = m_20270_(target);
        // Beyond 14 blocks the step cap grows by 0.06 per extra block from 0.55, reaching the 1.7
        // limit at about 33 blocks. At 20 blocks it is 0.91.
        double pace = gap > 14.0D ? Math.min(1.7D, 0.55D + (gap - 14.0D) * 0.06D) : 0.55D;
        glide(new Vec3(x, y + Math.sin(f_19797_ * 0.08D) * 0.15D, z), gap > 14.0D ? 0.25D : 0.12D, pace);
        // A solid body that is chasing and blocked sideways hops up 0.6.
        if (gap > 14.0D && this.f_19862_ && !isPhasing()) {
            moveBy(new Vec3(0.0D, 0.6D, 0.0D));
        }
        // A Space stone gives a 1-in-70 chance per tick of a random blink while the blink is off
        // cooldown.
        if (stone() == EnumInfinityStone.SPACE && blinkCooldown == 0 && f_19796_.m_188503_(70) == 0) {
            blink(target, false);
        }
        // The next move is chosen when the hover delay runs out.
        if (--this.cooldown <= 0) {
            choose(target);
        }
    }

    private void studying(LivingEntity target) {
        face(target, 0.25F);
        // Gliding toward its own position plus a tiny vertical offset makes the body bob gently in
        // place.
        glide(m_20182_().m_82520_(0.0D, Math.sin(stateTicks * 0.1D) * 0.03D, 0.0D), 1.0D, 0.1D);
        if (stateTicks == 18) {
            sound(SoundEvents.f_11737_, 1.0F, 1.8F);
        }
        if (stateTicks >= 44) {
            hover(12);
        }
    }

    /**
     * A queued move skips both the roll and the repeat rule.
     */
    private void choose(LivingEntity target) {
        Move next;
        if (pendingMove != null) {
            next = pendingMove;
            pendingMove = null;
        } else {
            Variant v = getVariant();
            double d = target.m_20270_(this);
            boolean white = v == Variant.WHITE_VISION;
            boolean ultron = v == Variant.ULTRON;
            // Each weight depends on variant and distance. Example: VISION with no stone, 4 blocks
            // away, last move COMBO gives phase 20, combo 34, drop 16, hurl 16, study 6 and the
            // rest 0, total 92. A roll landing on COMBO is thrown away and repeated.
            int phase = v.caped ? (int) ((white ? 42 : 26) * (d > 5.0D ? 1.3D : 0.8D)) : 0;
            int combo = d < 8.0D ? ultron ? 28 : 34 : 12;
            int drop = ultron ? 26 : 16;
            int beam = canBeam() ? ultron ? 22 : white ? 20 : 32 : 0;
            int volley = ultron ? (d > 6.0D ? 38 : 22) : 0;
            // Signature and technique need an infinity stone and a finished cooldown; the solar
            // gem alone does not enable them.
            int signature = stone() != null && signatureCooldown == 0 ? (ultron ? 44 : 40) : 0;
            // Targets wider than 2.5 blocks cannot be grabbed.
            int hurl = target.m_20205_() > 2.5F ? 0 : (d < 10.0D ? (ultron ? 26 : 16) : 6);
            int technique = stone() != null && techniqueCooldown == 0 ? 34 : 0;
            int study = lastMove == Move.STUDY ? 0 : 6;
            // Weighted pick; only PHASE may repeat the previous move.
            do {
                int roll = f_19796_.m_188503_(phase + combo + drop + beam + volley + signature + hurl + technique + study);
                // The roll subtracts each weight in turn, and the first weight that drives it
                // negative wins, so a move's chance is its weight over the total.
                next = (roll -= phase) < 0 ? Move.PHASE : (roll -= combo) < 0 ? Move.COMBO : (roll -= drop) < 0 ? Move.DROP : (roll -= beam) < 0 ? Move.BEAM : (roll -= volley) < 0 ? Move.VOLLEY : (roll -= signature) < 0 ? Move.SIGNATURE : (roll -= hurl) < 0 ? Move.HURL : (roll -= technique) < 0 ? Move.TECHNIQUE : Move.STUDY;
            } while (next == lastMove && next != Move.PHASE);
        }
        start(next, target);
    }

    /**
     * Records the move for the repeat rule, resets the fields the move's handlers read, and enters
     * the move's first state; the handler runs from the next tick.
     */
    private void start(Move move, LivingEntity target) {
        lastMove = move;
        switch (move) {
            case PHASE: {
                // Two dashes, three for WHITE_VISION, plus one more with the Mind stone.
                passes = (getVariant() == Variant.WHITE_VISION ? 3 : 2) + (stone() == EnumInfinityStone.MIND ? 1 : 0);
                launchAt = null;
                setState(State.WINDUP);
            }
            break;
            case COMBO:
                launched = false;
                // With the Space stone, the combo opens by blinking behind the target when the
                // blink is ready.
                if (stone() == EnumInfinityStone.SPACE && blinkCooldown == 0) {
                    blink(target, true);
                }
                setState(State.COMBO);
                break;
            case DROP:
                mark = null;
                setState(State.RISE);
                break;
            case BEAM:
                // The beam's first aim point is the target's chest when the charge starts.
                aim = chest(target);
                setState(State.CHARGE);
                break;
            case VOLLEY:
                setState(State.VOLLEY);
                break;
            case SIGNATURE:
                // The signature and technique cooldowns are set when the move starts, so an
                // interrupted move still spends its cooldown.
                signatureCooldown = 260;
                mark = null;
                liftTo = null;
                setState(State.SIGNATURE);
                say(SIGNATURE_LINES);
                break;
            case HURL:
                holding = false;
                setState(State.HURL);
                break;
            case TECHNIQUE:
                techniqueCooldown = 140;
                landed = false;
                mark = null;
                setState(State.TECHNIQUE);
                break;
            case STUDY:
                setState(State.STUDY);
                say(STUDY_LINES);
            break;
        }
    }

    private void windup(LivingEntity target) {
        // The first windup of a run lasts 16 ticks; once passes is below the base count, later
        // ones last 9. The Mind stone's extra pass makes its first two windups the long ones.
        int max = getVariant() == Variant.WHITE_VISION ? 3 : 2;
        int ticks = passes < max ? 9 : 16;
        if (stateTicks == 1) {
            // A fresh run picks a spot 9 blocks out on the far side of the target, turned by a
            // random angle of up to 0.7 radians either way. The spot is at least 0.6 above the
            // target and 0.8 above the floor there. A chained windup starts from where the
            // backhand left the body.
            if (launchAt == null) {
                Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
                double spread = (f_19796_.m_188500_() - 0.5D) * 1.4D;
                away = new Vec3(away.f_82479_ * Math.cos(spread) - away.f_82481_ * Math.sin(spread), 0.0D, away.f_82479_ * Math.sin(spread) + away.f_82481_ * Math.cos(spread));
                Vec3 at = target.m_20182_().m_82549_(away.m_82490_(9.0D));
                launchAt = new Vec3(at.f_82479_, Math.max(target.m_20186_() + 0.6D, floor(at.f_82479_, target.m_20186_() + 4.0D, at.f_82481_) + 0.8D), at.f_82481_);
            } else {
                launchAt = m_20182_();
            }
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.8D, 1.0D, 0, m_19879_(), ticks);
            sound(SoundEvents.f_12054_, 1.6F, 1.5F);
        }
        // Phasing starts at tick 4 for both windup lengths.
        if (stateTicks == Math.min(4, ticks - 2)) {
            setPhasing(true);
            sound(SoundEvents.f_12052_, 1.6F, 1.3F);
        }
        glide(launchAt, 0.3D, 1.1D);
        face(target, 0.5F);
        if (stateTicks >= ticks) {
            launch(target);
        }
    }

    /** Starts a dash at where the target is heading, overshooting it a little. */
    private void launch(LivingEntity target) {
        // The lead is the target's last per-tick horizontal motion times 4, so a target moving 0.2
        // per tick is led by 0.8 blocks.
        Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(4);
        Vec3 at = chest(target).m_82549_(lead);
        Vec3 c = chest();
        dir = at.m_82546_(c).m_82541_();
        // The dash overshoots the aim point by 4.5 blocks so it carries through the target.
        distance = at.m_82554_(c) + 4.5;
        travelled = 0;
        speed = 0.6;
        landed = false;
        passes--;
        dashFrom = m_20182_();
        faceAlong(dir);
        setState(State.DASH);
        fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, m_19879_(), 18);
        sound(SoundEvents.f_11930_, 2.5F, 1.4F);
        sound(SoundEvents.f_11893_, 1.5F, 1.8F);
    }

    private void dash(LivingEntity target) {
        // From the 0.6 set at launch, speed goes 1.1, 1.6, 2.1, then holds at 2.3.
        speed = Math.min(2.3, speed + 0.5);
        Vec3 old = m_20182_();
        Vec3 step = dir.m_82490_(speed);
        // Hit test: the point on this tick's path, raised 1.2 to chest height, that is nearest the
        // target's chest must be under 1.4 away. Testing the whole segment rather than its end
        // stops a fast dash from skipping past a target. A dash hits only once.
        if (!landed && target.m_6084_()) {
            Vec3 aim = chest(target);
            Vec3 near = closest(old.m_82520_(0, 1.2, 0), old.m_82549_(step).m_82520_(0, 1.2, 0), aim);
            if (near.m_82554_(aim ) < 1.4) {
                landed = true;
                hitStop = 2;
                fx((byte) 98, aim.f_82479_, aim.f_82480_, aim.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, target.m_19879_(), palette() * 16);
                sound(SoundEvents.f_144243_, 2.5F, 0.5F);
                sound(SoundEvents.f_11852_, 1.5F, 0.6F);
                harm(target, 0.06F);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 2 ), this);
            }
        }
        moveBy(step);
        travelled += speed;
        // The dash ends on distance or after 24 ticks. If still inside blocks, it rises 0.4 per
        // tick up to tick 32 and then solidifies regardless.
        if (travelled >= distance || stateTicks > 24) {
            // keep rising while stuck inside blocks, for a while
            if (!m_9236_().m_45756_(this, m_20191_()) && stateTicks < 32) {
                moveBy(new Vec3(0, 0.4, 0 ));
                return;
            }
            solidify();
            setState(State.BACKHAND);
        }
    }

    /**
     * Ends phasing and closes the dash trail with a burst.
     */
    private void solidify() {
        setPhasing(false);
        Vec3 c = chest();
        if (dashFrom != null) {
            fx((byte) 99, dashFrom.f_82479_, dashFrom.f_82480_ + 1.2, dashFrom.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(),
                    14);
        }
        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 16);
        sound(SoundEvents.f_11739_, 1.5F, 1.8F);
        sound(SoundEvents.f_11913_, 0.8F, 1.8F);
    }

    /** Glides beside the target and strikes once, then dashes again or hovers. */
    private void backhand(LivingEntity target) {
        // For the first 6 ticks it closes to 2 blocks from the target, lifted for tall targets,
        // then swings at tick 6.
        face(target, stateTicks < 6 ? 0.55F : 0.3F);
        if (stateTicks < 6) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            glide(target.m_20182_().m_82549_(from.m_82490_(2)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0), 0.35, 1.4);
        }
        if (stateTicks == 2) {
            sound(SoundEvents.f_12317_, 1.5F, 0.6F);
        }
        // The LANDED line has a one-in-three chance on a hit, and say() may still hold it back.
        if (stateTicks == 6 && strike(target, 0.16F, 1.4, 0.5, true) && f_19796_.m_188503_(3 ) == 0) {
            say(LANDED);
        }
        if (stateTicks >= 18) {
            // With passes left and the target within 30 blocks, it chains straight into another
            // windup from the current spot.
            if (passes > 0 && target.m_20270_(this ) < 30) {
                launchAt = m_20182_();
                setState(State.WINDUP);
            } else {
                hover(30);
            }
        }
    }

    /**
     * Two jabs and a launching blow; if it launches, follows the target up and
     * slams it down.
     */
    private void combo(LivingEntity target) {
        int t = stateTicks;
        // Until the launch check at tick 23, and for the whole move if the launch missed, it keeps
        // 1.6 blocks from the target at the target's floor level.
        if (t < 23 || !launched) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            double y = Math.max(target.m_20186_(), floor(target.m_20185_(), target.m_20186_() + 2, target.m_20189_()) + 0.05);
            glide(new Vec3(target.m_20185_() + from.f_82479_ * 1.6, y, target.m_20189_() + from.f_82481_ * 1.6),
                    t < 6 ? 0.45 : 0.3, 1.6);
            face(target, 0.6F);
        }
        if (t == 2) {
            sound(SoundEvents.f_11893_, 1.2F, 1.9F);
        }
        if (t == 6) {
            // Ticks 6 and 12 are light jabs. Caped variants phase at 16, and tick 19 is the
            // launching blow with 1.25 lift.
            strike(target, 0.06F, 0.5, 0.1, false);
        } else if (t == 12) {
            strike(target, 0.07F, 0.7, 0.15, false);
        } else if (t == 16 && getVariant().caped) {
            setPhasing(true);
            sound(SoundEvents.f_12052_, 1.2F, 1.8F);
        } else if (t == 19) {
            // Phasing is turned off before the launching blow.
            setPhasing(false );
            launched = strike(target, 0.12F, 0.3, 1.25, true);
        } else if (t == 23 && launched) {
            f_19804_.m_135381_(DENSE, true);
            Vec3 c = chest();
            fx((byte) 106, c.f_82479_, c.f_82480_, c.f_82481_, 2.5, 0, 0, m_19879_(), 12);
            sound(SoundEvents.f_11669_, 1, 0.5F);
        } else if (t > 23 && t < 31 && launched) {
            // follow the launched target up, staying just above it
            Vec3 back = flat(m_20182_().m_82546_(target.m_20182_())).m_82490_(0.8);
            glide(target.m_20182_().m_82549_(back).m_82520_(0, 2.6, 0), 0.5, 1.6);
            face(target, 0.8F);
        } else if (t == 31 && launched) {
            Vec3 c = chest(target);
            if (c.m_82554_(chest() ) < 4.5) {
                fx((byte) 98, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0, target.m_19879_(), 2 + palette() * 16);
                sound(SoundEvents.f_11668_, 2.0F, 0.5F);
                sound(SoundEvents.f_12057_, 2.0F, 0.6F);
                sound(SoundEvents.f_11913_, 1.5F, 1.1F);
                harm(target, 0.18F);
                target.m_20334_(target.m_20184_().f_82479_ * 0.2, -2.2, target.m_20184_().f_82481_ * 0.2);
                target.f_19864_ = true;
                hitStop = 3;
            } else {
                sound(SoundEvents.f_12317_, 2.0F, 0.6F);
            }
        } else if (t == 36) {
            f_19804_.m_135381_(DENSE, false );
        }
        // The move ends at tick 42, or at tick 23 when the launch missed.
        if (t >= 42 || t >= 23 && !launched) {
            setPhasing(false );
            f_19804_.m_135381_(DENSE, false );
            hover(32);
        }
    }

    /**
     * One blow: misses if the target is out of reach or not in front.
     */
    private boolean strike(LivingEntity target, float fraction, double knock, double lift, boolean big) {
        // Misses beyond 3.6 blocks chest to chest, or when the target is more than about 78
        // degrees off the facing (dot product under 0.2). A hit harms and pushes the target, then
        // freezes the body 3 ticks for a big blow or 1 otherwise.
        Vec3 c = chest(target);
        Vec3 forward = facing();
        double reach = chest().m_82554_(c);
        if (reach > 3.6 || forward.m_82526_(flat(c.m_82546_(chest()))) < 0.2) {
            sound(SoundEvents.f_12317_, 1.5F, big ? 0.6F : 0.9F);
            return false;
        }
        m_6674_(InteractionHand.MAIN_HAND);
        Vec3 fist = chest().m_82549_(c).m_82490_(0.5);
        // The colour argument packs the big flag into the low bit and palette() into the bits
        // above the lowest four: a big hit with palette 3 sends 49.
        fx((byte) 98, fist.f_82479_, fist.f_82480_, fist.f_82481_, forward.f_82479_, big ? 0.8 : 0, forward.f_82481_, target.m_19879_(),
                (big ? 1 : 0) + palette() * 16);
        sound(SoundEvents.f_12316_, 2.0F, big ? 0.6F : 0.85F);
        sound(SoundEvents.f_12057_, 2.0F, big ? 0.7F : 1.1F);
        if (big) {
            sound(EternitySounds.COMET_IMPACT.get(), 2, 1.7F);
        }
        harm(target, fraction);
        push(target, forward, knock, lift);
        hitStop = big ? 3 : 1;
        return true;
    }

    /**
     * Climbs above the target, marks where it will be, then switches to the drop.
     */
    private void rising(LivingEntity target) {
        int t = stateTicks;
        if (t == 1) {
            Vec3 c = chest();
            fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0, m_19879_(), 20);
            sound(SoundEvents.f_11893_, 2.5F, 1.3F);
            sound(SoundEvents.f_11932_, 3, 0.7F);
        }
        // Climb per tick is 0.35 + 0.13 × t, capped at 1.8: 0.48 at tick 1, 1.78 at tick 11, 1.8
        // from tick 12. The body also drifts 8% of the horizontal gap toward the target each tick.
        if (t <= 14) {
            double climb = Math.min(1.8, 0.35 + t * 0.13);
            Vec3 over = new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_()).m_82490_(0.08);
            moveBy(new Vec3(over.f_82479_, climb, over.f_82481_));
        }
        // The mark sits 5 ticks of horizontal motion ahead of the target, on the floor found by
        // scanning down from 3 blocks above its feet.
        if (t == 14) {
            // the mark leads the target's current motion and is fixed from here on
            Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(5);
            double x = target.m_20185_() + lead.f_82479_;
            double z = target.m_20189_() + lead.f_82481_;
            mark = new Vec3(x, floor(x, target.m_20186_() + 3, z), z);
            fx((byte) 101, mark.f_82479_, mark.f_82480_, mark.f_82481_, 5, 0, 0, m_19879_(), 24);
            sound(SoundEvents.f_11859_, 2.5F, 0.6F);
        }
        // Tick 17 raises DENSE for the fall.
        if (t == 17) {
            f_19804_.m_135381_(DENSE, true);
            Vec3 c = chest();
            fx((byte) 106, c.f_82479_, c.f_82480_, c.f_82481_, 3.5, 0, 0, m_19879_(), 16);
            sound(SoundEvents.f_11669_, 2.0F, 0.4F);
            sound(SoundEvents.f_12376_, 1.5F, 0.6F);
        }
        if (mark != null) {
            faceToward(mark, 0.3F);
        }
        // At tick 26 the drop starts at speed 0.5 toward the mark; with no mark the move ends in a
        // hover.
        if (t >= 26) {
            if (mark == null) {
                f_19804_.m_135381_(DENSE, false);
                hover(20);
                return;
            }
            speed = 0.5;
            setState(State.DROP);
            sound(SoundEvents.f_11893_, 2.5F, 1.6F);
        }
    }

    private void dropping() {
        if (mark == null) {
            f_19804_.m_135381_(DENSE, false);
            hover(20);
            return;
        }
        // Speed goes 1.0, 1.5 and so on, up to 3.2 per tick.
        speed = Math.min(3.2, speed + 0.5);
        Vec3 toward = mark.m_82546_(m_20182_());
        // close enough, at or below the mark, or out of time: land here
        if (toward.m_82553_() <= speed || m_20186_() <= mark.f_82480_ + 0.05 || stateTicks > 40) {
            // Moving the full remaining vector places the body on the mark before the impact.
            moveBy(toward);
            impact();
            return;
        }
        double y = m_20186_();
        moveBy(toward.m_82541_().m_82490_(speed));
        faceToward(mark, 0.5F);
        // landed on something before reaching the mark
        if (f_19863_ && m_20186_() >= y - 0.01) {
            impact();
        }
    }

    /**
     * Victims within 7 blocks take 0.1 to 0.3 of harm() and a knockback, both falling off linearly
     * with distance. At 3.5 blocks near is 0.5, giving 0.2 harm, a push of 1.05 and a lift of 0.8.
     */
    private void impact() {
        setState(State.SLAM);
        Vec3 at = m_20182_();
        fx((byte) 102, at.f_82479_, at.f_82480_, at.f_82481_, 7, 0, 0, m_19879_(), 40);
        sound(EternitySounds.COMET_IMPACT.get(), 5.0F, 0.9F);
        sound(SoundEvents.f_11913_, 4.0F, 0.7F);
        sound(SoundEvents.f_11668_, 3.0F, 0.4F);
        for (LivingEntity victim : victims(at, 7 )) {
            // damage and knockback fall off with distance from the impact
            double d = Math.sqrt(victim.m_20238_(at ));
            float near = (float) (1 - d / 7 );
            harm(victim, 0.1F + 0.2F * near);
            push(victim, flat(victim.m_20182_().m_82546_(at)), 0.5 + 1.1 * near, 0.5 + 0.6 * near);
        }
    }

    /**
     * DENSE clears at tick 8, the body turns back to the target after tick 12, and it hovers at
     * tick 28. m_6469_ makes SLAM take 1.5 times damage.
     */
    private void slammed(LivingEntity target) {
        if (stateTicks == 8) {
            f_19804_.m_135381_(DENSE, false);
        }
        if (stateTicks > 12 ) {
            face(target, 0.2F);
        }
        if (stateTicks >= 28) {
            hover(28);
        }
    }

    private void charging(LivingEntity target) {
        // The aim is refreshed every charging tick, so the beam starts from where the target is at
        // the end of the charge.
        aim = chest(target);
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        // Backs off to 9 blocks, at least 2.2 above the target and 2 above the floor below itself,
        // moving slowly (rate 0.08, cap 0.5).
        double y = Math.max(target.m_20186_() + 2.2, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * 9, y, target.m_20189_() + away.f_82481_ * 9), 0.08, 0.5);
        faceToward(aim, 0.4F);
        if (stateTicks == 1) {
            Vec3 c = beamOrigin();
            // The second effect argument is 2 for the hand beam and 0 for the brow beam.
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 2.6, ultronBeam() ? 2 : 0, 0, m_19879_(), 24);
            sound(SoundEvents.f_11739_, 2.0F, 1.4F);
            sound(SoundEvents.f_12001_, 1.5F, 0.6F);
        }
        if (stateTicks >= 24) {
            setState(State.BEAM);
        }
    }

    private void beam(LivingEntity target) {
        final int t = stateTicks;
        final boolean power = stone() == EnumInfinityStone.POWER;
        Vec3 want = chest(target);
        // the aim point trails the target at a capped rate
        if (aim == null) {
            aim = want;
        }
        // The aim slides toward the chest by at most 0.26 per tick for the hand beam, 0.32
        // otherwise, so a target moving faster than that outruns it.
        Vec3 toward = want.m_82546_(aim);
        double step = Math.min(toward.m_82553_(), ultronBeam() ? 0.26 : 0.32);
        if (step > 1.0E-3) {
            aim = aim.m_82549_(toward.m_82541_().m_82490_(step));
        }
        faceToward(aim, 0.5F);
        Vec3 from = beamOrigin();
        Vec3 dirn = aim.m_82546_(from).m_82541_();
        // The Power stone makes the beam wander, using the tick as an input.
        if (power) {
            dirn = SynthBeam.wander(dirn, f_19796_, t);
        }
        SynthBeam.Hit hit = SynthBeam.trace(m_9236_(), this, from, dirn, this::isVictim);
        Vec3 end = hit.end();
        LivingEntity struck = hit.struck();
        // The colour argument carries the tick, with bit 0x1000 set for the Power beam.
        fx((byte) 97, from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, m_19879_(), t | (power ? 0x1000 : 0));
        if (t == 1 && power) {
            sound(SoundEvents.f_12089_, 1.5F, 1.4F);
        }
        if (power && t % 3 == 0 && f_19796_.m_188503_(3 ) > 0) {
            sound(SoundEvents.f_12089_, 0.5F + f_19796_.m_188501_() * 0.4F, 1.6F + f_19796_.m_188501_() * 0.4F);
        }
        // recoil away from the beam
        Vec3 back = dirn.m_82490_ (power ? -0.05 : -0.03);
        // The vertical part of the recoil is cut to 30%.
        moveBy(new Vec3(back.f_82479_, back.f_82480_ * 0.3, back.f_82481_));
        // Every 8 ticks a beam that struck no one has a one-in-three chance to scorch along its
        // path, only when the game rule checked here allows it.
        if (t % 8 == 0 && struck == null && f_19796_.m_188503_(3 ) == 0
                && m_9236_().m_46469_().m_46207_(GameRules.f_46132_)) {
            SynthBeam.scorch(m_9236_(), this, from, end);
        }
        // Beam damage lands every 4 ticks at 0.05 of harm(), scaled by the stone or solar
        // strength, together with a push and the stone's extra effect.
        if (t % 4 == 0 && struck != null) {
            harm(struck, 0.05F * SynthBeam.strength(stone(), solar()));
            push(struck, dirn, power ? 0.45 : 0.3, 0.08);
            gift(struck, stone());
        }
        // the power beam also burns whoever stands close to its line
        if (power && t % 4 == 2) {
            // The burns land on the off ticks between main hits (t % 4 == 2). They reach
            // everything within 1.8 blocks of the beam line except the entity already struck.
            for (LivingEntity near : SynthBeam.near(m_9236_(), this, from, end, 1.8, this::isVictim)) {
                if (near != struck) {
                    harm(near, 0.06F);
                    near.m_20254_(2 );
                }
            }
        }
        // At tick 36 the Power beam ends with an explosion of power 2.4 at its end point.
        if (t >= 36) {
            if (power) {
                fx((byte) 104, end.f_82479_, end.f_82480_, end.f_82481_, 4.5, 0, 0, palette(), 18);
                m_9236_().m_254849_(this, end.f_82479_, end.f_82480_, end.f_82481_, 2.4F, Level.ExplosionInteraction.NONE);
                sound(SoundEvents.f_12090_, 2.0F, 1.3F);
            }
            hover(36);
        }
    }

    /**
     * The stone's extra effect on a beam hit: Soul heals the synthezoid, Reality,
     * Time and Mind put effects on the victim.
     */
    private void gift(LivingEntity victim, @Nullable EnumInfinityStone stone) {
        if (stone == null) {
            return;
        }
        switch (stone) {
            // With SOUL the synthezoid heals 2 per beam hit, which comes every 4 ticks while the
            // beam stays on a target.
            case SOUL -> m_5634_(2.0F);
            case REALITY -> {
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this );
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this );
            }
            case TIME -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 3), this );
            case MIND -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), this );
            default -> {
            }
        }
    }

    /**
     * Stoneless Ultron fires from the hands instead of the brow.
     */
    private boolean ultronBeam() {
        // ULTRON with any stone fires from the brow like the others.
        return getVariant() == Variant.ULTRON && stone() == null;
    }

    private Vec3 beamOrigin() {
        return ultronBeam() ? hands() : brow();
    }

    private void volley(LivingEntity target) {
        final int t = stateTicks;
        face(target, 0.4F);
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        double y = Math.max(target.m_20186_() + 2.2, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * 10, y, target.m_20189_() + away.f_82481_ * 10), 0.06, 0.4);
        if (t == 1) {
            Vec3 c = hands();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.6, 2, 0, m_19879_(), 12);
            sound(SoundEvents.f_11739_, 1.5F, 1.8F);
        }
        // Six shots at ticks 12, 18 and so on to 42, alternating hands starting from the right;
        // the move ends at tick 56.
        final int shots = 6;
        int shot = t - 12;
        if (shot >= 0 && shot % 6 == 0 && shot / 6 < shots) {
            int k = shot / 6;
            // alternate hands, leading the target by its current motion
            Vec3 hand = hand(k % 2 == 0);
            double pace = 1.3;
            Vec3 at = chest(target);
            // Flight time is the distance over the 1.3 pace, and the lead is 80% of that many
            // ticks of motion: at 13 blocks, 10 ticks of flight give 8 ticks of lead.
            double flight = at.m_82554_(hand ) / pace;
            at = at.m_82549_(new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(flight * 0.8));
            Vec3 vel = at.m_82546_(hand ).m_82541_().m_82490_(pace);
            Bolt bolt = new Bolt(nextBolt++, hand, vel);
            bolts.add(bolt);
            m_6674_(k % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            // The colour packs the bolt id above the lowest four bits and palette() in them, so
            // the client can match the visual to the bolt.
            fx((byte) 103, hand.f_82479_, hand.f_82480_, hand.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_, bolt.id * 16 + palette(), 40);
            sound(EternitySounds.SYNTH_LASER.get(), 1.4F, 1.35F + f_19796_.m_188501_() * 0.25F);
            sound(SoundEvents.f_11928_, 1.2F, 0.8F);
        }
        if (t >= 12 + shots * 6 + 8) {
            hover(32);
        }
    }
    /**
     * Effect kinds reused by the signature moves; fx() sends them unchanged.
     */
    private static final byte FX_TETHER = 98;
    private static final byte FX_BURST = 102;
    private static final byte FX_GRIP = 108;

    private void tickBolts() {
        // Iterates over a copy so bursting bolts can be removed from the live list; the contains
        // check skips any already removed.
        for (Bolt bolt : new ArrayList<>(bolts)) {
            if (!bolts.contains(bolt)) continue;
            bolt.age++;
            Vec3 next = bolt.pos.m_82549_(bolt.vel);
            // A bolt bursts when it gets too old, hits a wall or passes close to a victim.
            boolean burst = bolt.age > 40;
            // A wall hit cuts the path short at the hit point.
            BlockHitResult wall = m_9236_().m_45547_(new ClipContext(bolt.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() == HitResult.Type.BLOCK) { next = wall.m_82450_(); burst = true; }
            // Any eligible victim within 3 blocks of the next position whose mid-body lies within
            // 1.1 of this tick's path triggers the burst.
            for (LivingEntity victim : victims(next, 3)) {
                Vec3 body = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
                if (closest(bolt.pos, next, body).m_82554_(body) < 1.1) burst = true;
            }
            bolt.pos = next;
            if (!burst) continue;
            bolts.remove(bolt);
            fx((byte) 104, next.f_82479_, next.f_82480_, next.f_82481_, 2.4, 0, 0,
                    bolt.id * 16 + palette(), 14);
            m_9236_().m_6263_(null, next.f_82479_, next.f_82480_, next.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.3f, 1.6f);
            // The burst deals 0.08 of harm() to every eligible victim within 2.6 blocks and pushes
            // it outward. A soul bolt also calls m_20254_(3) on each victim, applies an effect and
            // heals the synthezoid 2 per victim.
            for (LivingEntity victim : victims(next, 2.6)) {
                harm(victim, 0.08f);
                push(victim, flat(victim.m_20182_().m_82546_(next)), 0.6, 0.3);
                if (bolt.soul) {
                    victim.m_20254_(3);
                    victim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 0), this);
                    m_5634_(2.0f);
                }
            }
        }
    }

    /**
     * Signature attack of the held stone.
     */
    private void signature(LivingEntity target) {
        // Without an infinity stone the state ends at once in a hover.
        EnumInfinityStone stone = stone();
        if (stone == null) { hover(10); return; }
        switch (stone) {
            case SPACE -> rift(target);
            case SOUL -> rend(target);
            case REALITY -> bind(target);
            case TIME -> stasis(target);
            case POWER -> nova(target);
            case MIND -> dominion(target);
        }
    }

    /** Shows the grip effect on the held entity. */
    private void grip(LivingEntity held, int ticks) {
        // The effect carries the held entity's id and the stone's ordinal, or 0 without a stone.
        Vec3 c = chest(held);
        EnumInfinityStone stone = stone();
        fx(FX_GRIP, c.f_82479_, c.f_82480_, c.f_82481_,
                held.m_19879_(), stone == null ? 0 : stone.ordinal(), 0, m_19879_(), ticks);
    }

    private void pin(LivingEntity victim) {
        // Reapplied every tick, a 4-tick effect at amplifier 9 plus zeroed motion, a cleared
        // f_19789_ and a stopped path hold the victim for as long as the caller keeps pinning.
        victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 4, 9, false, false), this);
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19864_ = true;
        victim.f_19789_ = 0;
        if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    /**
     * Glides to radius blocks from the target on the body's current side, at least rise above the
     * target and rise above the floor there, at rate 0.1 capped at 0.6 per tick.
     */
    private void standOff(LivingEntity target, double radius, double rise) {
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        double y = Math.max(target.m_20186_() + rise,
                floor(m_20185_(), target.m_20186_() + rise + 2.0, m_20189_()) + rise);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * radius, y,
                target.m_20189_() + away.f_82481_ * radius), 0.10, 0.6);
        face(target, 0.35f);
    }

    // --- power: cosmic nova --------------------------------------------

    private void nova(LivingEntity target) {
        int t = stateTicks;
        // Charges 5 blocks off and 3.5 up until tick 24, the blast.
        if (t < 24) standOff(target, 5.0, 3.5);
        if (t == 1) {
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 4.0, 1, 0, m_19879_(), 24);
            grip(this, 24);
            sound(SoundEvents.f_11739_, 2.0f, 0.6f);
            sound(SoundEvents.f_12376_, 2.0f, 0.5f);
        }
        // The rising hum gets louder and lower in pitch every third tick.
        if (t > 4 && t < 24 && t % 3 == 0) {
            sound(SoundEvents.f_12089_, 0.4f + t / 24.0f, 2.0f - t / 24.0f * 0.6f);
        }
        if (t == 24) {
            Vec3 c = chest();
            double reach = 10.0;
            fx((byte) 109, c.f_82479_, c.f_82480_, c.f_82481_, reach, 0, 0, m_19879_(), 30);
            fx(FX_BURST, c.f_82479_, floor(c.f_82479_, c.f_82480_, c.f_82481_), c.f_82481_,
                    reach, 0, 0, m_19879_(), 40);
            sound(SoundEvents.f_12090_, 4.0f, 0.8f);
            sound(SoundEvents.f_11913_, 4.0f, 0.6f);
            sound(EternitySounds.COMET_IMPACT.get(), 4.0f, 1.2f);
            // Blast falloff over 10 blocks: a victim 5 away takes 0.25 harm, a push of 1.7 and a
            // lift of 0.75, and gets m_20254_(5). A victim at the exact centre is pushed along the
            // facing.
            for (LivingEntity victim : victims(c, reach)) {
                float near = (float) (1 - Math.sqrt(victim.m_20238_(c)) / reach);
                harm(victim, 0.14f + 0.22f * near);
                Vec3 out = chest(victim).m_82546_(c);
                push(victim, out.m_82556_() < 1.0E-4 ? facing() : out.m_82541_(),
                        1.0 + 1.4 * near, 0.5 + 0.5 * near);
                victim.m_20254_(5);
            }
            // A 4-tick hit-stop follows the blast.
            hitStop = 4;
        }
        if (t >= 46) hover(30);
    }

    // --- space: rift ---------------------------------------------------

    private void rift(LivingEntity target) {
        int t = stateTicks;
        // The target is pinned for the first 12 ticks while the body stands off.
        if (t < 12) { standOff(target, 4.0, 2.0); pin(target); }
        if (t == 1) {
            grip(target, 14);
            sound(SoundEvents.f_11859_, 2.0f, 0.5f);
            sound(SoundEvents.f_12288_, 0.6f, 1.8f);
        }
        if (t == 12) {
            Vec3 from = chest(target);
            Vec3 to = null;
            // Tries 11, 8 and then 5 blocks straight up, taking the first height where the
            // target's box fits. If none fits, the move ends.
            for (double up : new double[]{11.0, 8.0, 5.0}) {
                Vec3 at = target.m_20182_().m_82520_(0, up, 0);
                if (m_9236_().m_45756_(target, target.m_20191_().m_82383_(at.m_82546_(target.m_20182_())))) {
                    to = at;
                    break;
                }
            }
            if (to == null) { hover(10); return; }
            target.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            target.m_20334_(0, -0.1, 0);
            target.f_19864_ = true;
            Vec3 now = chest(target);
            fx((byte) 99, from.f_82479_, from.f_82480_, from.f_82481_,
                    now.f_82479_, now.f_82480_, now.f_82481_, m_19879_(), 12);
            fx((byte) 100, now.f_82479_, now.f_82480_, now.f_82481_, 0, 0, 0, m_19879_(), 12);
            sound(SoundEvents.f_11852_, 2.0f, 0.6f);
            Vec3 over = to.m_82520_(0, target.m_20206_() + 1.2, 0);
            // The body then jumps to 1.2 blocks above the target's head if its own box fits there.
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(over.m_82546_(m_20182_())))) {
                Vec3 was = chest();
                m_6034_(over.f_82479_, over.f_82480_, over.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, was.f_82479_, was.f_82480_, was.f_82481_,
                        c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 12);
            }
        }
        // Ticks 13 to 17 keep the body 0.8 above the target's head.
        if (t > 12 && t < 18) {
            glide(target.m_20182_().m_82520_(0, target.m_20206_() + 0.8, 0), 0.5, 1.4);
            face(target, 0.8f);
        }
        if (t == 18) {
            Vec3 c = chest(target);
            // The downward strike needs the chests within 5 blocks, and it raises f_19789_ to at
            // least 6.
            if (c.m_82554_(chest()) < 5.0) {
                fx(FX_TETHER, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0,
                        target.m_19879_(), 2 + palette() * 16);
                sound(SoundEvents.f_11668_, 2.0f, 0.5f);
                sound(SoundEvents.f_11913_, 1.5f, 1.1f);
                harm(target, 0.16f);
                target.m_20334_(target.m_20184_().f_82479_ * 0.2, -3.0,
                        target.m_20184_().f_82481_ * 0.2);
                target.f_19864_ = true;
                target.f_19789_ = Math.max(target.f_19789_, 6.0f);
                hitStop = 3;
            } else {
                sound(SoundEvents.f_12317_, 2.0f, 0.6f);
            }
        }
        if (t >= 40) hover(24);
    }

    // --- time: stasis -------------------------------------------------

    private void stasis(LivingEntity target) {
        int t = stateTicks;
        if (t == 1) {
            grip(target, 44);
            sound(SoundEvents.f_11736_, 2.0f, 0.5f);
            sound(SoundEvents.f_11700_, 1.5f, 1.4f);
        }
        // The target is pinned until tick 42.
        if (t < 42) pin(target);
        if (t < 10) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            glide(target.m_20182_().m_82549_(from.m_82490_(2.4)).m_82520_(
                    0, Math.max(0, target.m_20206_() - 1.6), 0), 0.3, 1.2);
            face(target, 0.5f);
        }
        // Every five ticks: blink to a new spot around the target and strike.
        if (t >= 10 && t < 38 && (t - 10) % 5 == 0) {
            int k = (t - 10) / 5;
            // The new angle is the current bearing plus 2.0 to 2.8 radians, so each blink lands
            // elsewhere around the target at 1.8 blocks. Strikes fall at ticks 10, 15 and so on to
            // 35, six in all, with pitch rising 0.15 each time.
            double a = Math.atan2(m_20189_() - target.m_20189_(), m_20185_() - target.m_20185_())
                    + 2.0 + f_19796_.m_188500_() * 0.8;
            Vec3 to = new Vec3(target.m_20185_() + Math.cos(a) * 1.8,
                    target.m_20186_() + Math.max(0, target.m_20206_() - 1.6),
                    target.m_20189_() + Math.sin(a) * 1.8);
            // A blocked spot skips the blink, but the strike is still tried from where the body
            // is.
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(to.m_82546_(m_20182_())))) {
                Vec3 was = chest();
                m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, was.f_82479_, was.f_82480_, was.f_82481_,
                        c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 8);
            }
            face(target, 1.0f);
            strike(target, 0.045f, 0.05, 0.02, false);
            sound(SoundEvents.f_12210_.m_203334_(), 1.5f, 0.7f + k * 0.15f);
        }
        // The finisher also heals the body by 4.
        if (t == 42) {
            face(target, 1.0f);
            strike(target, 0.12f, 1.8, 0.6, true);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 2), this);
            m_5634_(4.0f);
            sound(SoundEvents.f_11699_, 2.0f, 0.6f);
        }
        if (t >= 52) hover(26);
    }

    // --- reality: binding light ----------------------------------------

    private void bind(LivingEntity target) {
        int t = stateTicks;
        // Stands off 6 blocks for the whole move.
        standOff(target, 6.0, 2.0);
        if (t == 1) {
            grip(target, 42);
            sound(SoundEvents.f_215772_, 1.5f, 1.3f);
            sound(SoundEvents.f_11880_, 0.8f, 1.6f);
        }
        // Hold the target and wear it down every five ticks.
        if (t < 40) {
            pin(target);
            // Ticks 5 to 35 give seven hits of 0.025 harm.
            if (t % 5 == 0) {
                harm(target, 0.025f);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), this);
                sound(SoundEvents.f_215753_, 1.5f, 0.6f);
            }
        }
        // Halfway through, every other eligible entity within 6 blocks of the target is gripped,
        // afflicted and harmed once.
        if (t == 20) {
            for (LivingEntity near : victims(chest(target), 6.0)) {
                if (near == target) continue;
                grip(near, 22);
                near.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this);
                near.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this);
                harm(near, 0.04f);
            }
        }
        // The release hurts and lifts the target and shoves others within 3.5 blocks outward.
        if (t == 40) {
            Vec3 c = chest(target);
            fx((byte) 104, c.f_82479_, c.f_82480_, c.f_82481_, 3.5, 0, 0, palette(), 18);
            sound(SoundEvents.f_11913_, 2.0f, 0.8f);
            sound(SoundEvents.f_215771_, 1.2f, 1.4f);
            harm(target, 0.14f);
            push(target, new Vec3(0, 1, 0), 0.6, 0.6);
            for (LivingEntity near : victims(c, 3.5)) {
                if (near == target) continue;
                harm(near, 0.06f);
                push(near, flat(near.m_20182_().m_82546_(c)), 0.8, 0.3);
            }
        }
        if (t >= 48) hover(28);
    }

    // --- soul: rend -----------------------------------------------------

    private void rend(LivingEntity target) {
        int t = stateTicks;
        standOff(target, 5.0, 1.5);
        if (t == 1) {
            grip(target, 42);
            sound(SoundEvents.f_12404_, 2.0f, 0.6f);
            sound(SoundEvents.f_12554_, 0.8f, 1.6f);
        }
        // For 40 ticks the target is slowed by a short effect renewed every tick. On every fourth
        // tick, nine times in all, it takes 0.03 harm and the body heals 3, 27 in total.
        if (t < 40) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 5, 4, false, false), this);
            if (t % 4 == 0) {
                harm(target, 0.03f);
                m_5634_(3.0f);
                sound(SoundEvents.f_12404_, 1.2f, 0.8f + f_19796_.m_188501_() * 0.4f);
            }
        }
        // At tick 20, each other eligible entity within 7 blocks is drained once, healing the body
        // 2 apiece.
        if (t == 20) {
            for (LivingEntity near : victims(chest(target), 7.0)) {
                if (near == target) continue;
                grip(near, 22);
                harm(near, 0.05f);
                m_5634_(2.0f);
            }
        }
        // The final tear heals the body by 6.
        if (t == 40) {
            Vec3 c = chest(target);
            fx(FX_TETHER, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0,
                    target.m_19879_(), 1 + palette() * 16);
            sound(SoundEvents.f_12404_, 2.5f, 0.4f);
            sound(SoundEvents.f_12558_, 1.0f, 0.7f);
            harm(target, 0.08f);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 80, 1), this);
            m_5634_(6.0f);
        }
        if (t >= 48) hover(28);
    }

    // --- mind: dominion -----------------------------------------------

    private void dominion(LivingEntity target) {
        int t = stateTicks;
        standOff(target, 5.0, 3.0);
        if (t == 1) {
            // Lift the target, then slam it down.
            liftTo = target.m_20182_().m_82520_(0, 4.5, 0);
            grip(target, 40);
            sound(SoundEvents.f_12049_, 2.0f, 0.8f);
            sound(SoundEvents.f_11737_, 2.0f, 1.6f);
        }
        // Until tick 36 the target's motion is set each tick to 20% of the horizontal gap to the
        // lift point, plus 25% of the vertical gap clamped to -0.3..0.45.
        if (t < 36 && liftTo != null) {
            Vec3 pull = liftTo.m_82546_(target.m_20182_());
            target.m_20334_(pull.f_82479_ * 0.2,
                    Mth.m_14008_(pull.f_82480_ * 0.25, -0.3, 0.45), pull.f_82481_ * 0.2);
            target.f_19864_ = true;
            target.f_19789_ = 0;
            if (target instanceof Mob mob) mob.m_21573_().m_26573_();
            // Effects are renewed at ticks 1, 11, 21 and 31.
            if (t % 10 == 1) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 120, 1), this);
            }
        }
        if (t == 10) {
            // Turn up to six nearby hostile mobs on the target or on another enemy.
            int turned = 0;
            // Candidates are hostile non-boss mobs within 14 blocks, other than the target and
            // allies, in the order the level returns them.
            for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(14),
                    e -> e != target && e instanceof Enemy
                            && e.m_6084_() && !m_7307_(e)
                            && !e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES))) {
                // The counter is checked before it grows, so at most six mobs are turned.
                if (turned++ >= 6) break;
                LivingEntity prey = target;
                // When the target is itself a mob, each turned mob has an even chance to go for
                // the nearest other hostile mob within 14 blocks of it instead.
                if (target instanceof Mob) {
                    LivingEntity nearest = m_9236_().m_45963_(Mob.class,
                            TargetingConditions.m_148352_().m_26883_(14)
                                    .m_26888_(e -> e != mob && e instanceof Enemy),
                            mob, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                            mob.m_20191_().m_82400_(14));
                    if (nearest != null && f_19796_.m_188499_()) prey = nearest;
                }
                mob.m_6710_(prey);
                grip(mob, 24);
            }
            if (turned > 0) sound(SoundEvents.f_11869_, 1.5f, 1.3f);
        }
        // The slam at tick 36 throws the target down at -3.0 and raises f_19789_ to at least 4.
        if (t == 36) {
            Vec3 c = chest(target);
            fx(FX_TETHER, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0,
                    target.m_19879_(), 2 + palette() * 16);
            sound(SoundEvents.f_11668_, 2.0f, 0.6f);
            sound(SoundEvents.f_11913_, 1.5f, 1.2f);
            harm(target, 0.14f);
            target.m_20334_(0, -3.0, 0);
            target.f_19864_ = true;
            target.f_19789_ = Math.max(target.f_19789_, 4.0f);
            liftTo = null;
        }
        if (t >= 48) hover(28);
    }

    // === Technique of the held stone ===================================

    private void technique(LivingEntity target) {
        EnumInfinityStone stone = stone();
        // Without a stone the state ends at once.
        if (stone == null) { hover(10); return; }
        switch (stone) {
            case SPACE -> portals(target);
            case SOUL -> lash(target);
            case REALITY -> mirage(target);
            case TIME -> decay(target);
            case POWER -> powerFist(target);
            case MIND -> psionic(target);
        }
    }

    // --- power: the comet fist -----------------------------------------

    private void powerFist(LivingEntity target) {
        int t = stateTicks;
        // Backs off to 6 blocks, 0.4 above, for 12 ticks.
        if (t < 12) standOff(target, 6.0, 0.4);
        if (t == 1) {
            Vec3 h = hand(true);
            fx((byte) 96, h.f_82479_, h.f_82480_, h.f_82481_, 1.6, 1, 0, m_19879_(), 12);
            sound(SoundEvents.f_12376_, 1.5f, 1.2f);
            sound(SoundEvents.f_11739_, 1.5f, 0.8f);
        }
        // The charge direction is fixed at tick 12; speed then grows by 0.4 per tick from 0.8 up
        // to 2.4.
        if (t == 12) {
            Vec3 c = chest();
            dir = chest(target).m_82546_(c).m_82541_();
            speed = 0.8;
            faceAlong(dir);
            fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_,
                    m_19879_(), 16);
            sound(SoundEvents.f_11930_, 2.0f, 1.1f);
        }
        if (t > 12 && !landed) {
            speed = Math.min(2.4, speed + 0.4);
            Vec3 step = dir.m_82490_(speed);
            Vec3 body = chest(target);
            Vec3 from = chest();
            Vec3 near = closest(from, from.m_82549_(step), body);
            // It hits when the target's chest lies within 1.7 of the path. The body stops 1 block
            // short, and the target takes 0.2 harm, a strong push and fire. Others within 4.5
            // blocks are knocked outward.
            if (near.m_82554_(body) < 1.7) {
                landed = true;
                moveBy(near.m_82546_(from).m_82546_(dir.m_82490_(1.0)));
                face(target, 1.0f);
                m_6674_(InteractionHand.MAIN_HAND);
                fx((byte) 104, body.f_82479_, body.f_82480_, body.f_82481_, 4.5, 0, 0, palette(), 18);
                fx(FX_BURST, body.f_82479_, floor(body.f_82479_, body.f_82480_, body.f_82481_),
                        body.f_82481_, 4.5, 0, 0, m_19879_(), 30);
                sound(SoundEvents.f_11913_, 3.0f, 0.8f);
                sound(SoundEvents.f_12089_, 2.0f, 1.2f);
                sound(EternitySounds.COMET_IMPACT.get(), 2.0f, 1.4f);
                harm(target, 0.20f);
                push(target, dir, 2.2, 0.6);
                target.m_20254_(3);
                for (LivingEntity victim : victims(body, 4.5)) {
                    if (victim == target) continue;
                    harm(victim, 0.08f);
                    push(victim, flat(victim.m_20182_().m_82546_(body)), 1.2, 0.4);
                }
                hitStop = 4;
            } else {
                moveBy(step);
                if (t > 26) {
                    // No impact arrived; the charge dissipates rather than homing forever.
                    landed = true;
                    sound(SoundEvents.f_12317_, 2.0f, 0.6f);
                }
            }
        }
        if (t >= 38) hover(26);
    }

	/**
	 * Named effect kinds. Several share values with names used elsewhere: SPELL_MEND and FX_TETHER
	 * are both 98.
	 */
	private static final byte SPELL_FIELD = 96;
	private static final byte SPELL_MARK = 104;
	private static final byte SPELL_BOLT = 103;
	private static final byte SPELL_WARP = 105;
	private static final byte SPELL_RING = 110;
	private static final byte SPELL_MEND = 98;
	private static final byte SPELL_REWIND = 99;
	private static final byte SPELL_HEX = 100;

	// Six jabs through portals from alternating hands, each arriving at the target from a random side.
	private void portals(LivingEntity target) {
		int t = stateTicks;

		// Hangs 6 blocks off for the whole move.
		standOff(target, 6, 1);

		// Jabs land at ticks 8, 13 and so on to 33, right hand first, and the last hits hardest.
		int shot = t - 8;
		if (shot >= 0 && shot % 5 == 0 && shot / 5 < 6) {
			int k = shot / 5;
			boolean last = k == 5;
			boolean right = (k % 2) == 0;

			Vec3 f = facing();
			Vec3 h = hand(right).m_82549_(f.m_82490_(0.4));
			fx(SPELL_RING, h.f_82479_, h.f_82480_, h.f_82481_, f.f_82479_, f.f_82480_, f.f_82481_, m_19879_(), 8);

			double a = f_19796_.m_188500_() * Math.PI * 2;
			// The random direction's vertical part runs from -0.36 to 0.84 before normalising, so
			// most jabs come from level or above. The target is pushed the opposite way.
			Vec3 n = new Vec3(Math.cos(a), (f_19796_.m_188500_() - 0.3) * 1.2, Math.sin(a)).m_82541_();
			Vec3 body = chest(target);
			Vec3 exit = body.m_82549_(n.m_82490_(1.5));
			fx(SPELL_RING, exit.f_82479_, exit.f_82480_, exit.f_82481_, -n.f_82479_, -n.f_82480_, -n.f_82481_, m_19879_(), 8);

			Vec3 hit = body.m_82549_(n.m_82490_(0.4));
			fx(SPELL_MEND, hit.f_82479_, hit.f_82480_, hit.f_82481_, -n.f_82479_, -n.f_82480_, -n.f_82481_, target.m_19879_(), (last ? 1 : 0) + palette() * 16);

			m_6674_(right ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
			harm(target, last ? 0.10F : 0.045F);
			push(target, n.m_82490_(-1), last ? 1.4 : 0.25, 0.1);
			sound(SoundEvents.f_11852_, 1, 1.5F + f_19796_.m_188501_() * 0.3F);
			sound(SoundEvents.f_12316_, 1.5F, last ? 0.6F : 0.9F);
		}

		if (t >= 46) hover(26);
	}

	// Close in, grip the target, afflict it and wear down its armour.
	private void decay(LivingEntity target) {
		int t = stateTicks;

		// Closes to 1.6 blocks for 14 ticks. At tick 14, a target more than 3.6 blocks away counts
		// as a miss and the move ends.
		if (t < 14) {
			Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
			Vec3 to = target.m_20182_().m_82549_(from.m_82490_(1.6)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0);
			glide(to, 0.3, 1.4);
			face(target, 0.6F);
		}

		if (t == 1) {
			Vec3 h = hand(true);
			fx(SPELL_FIELD, h.f_82479_, h.f_82480_, h.f_82481_, 1.2, 1, 0, m_19879_(), 14);
			sound(SoundEvents.f_11700_, 1.2F, 1.8F);
		}

		if (t == 14) {
			Vec3 c = chest(target);
			if (c.m_82554_(chest()) > 3.6) {
				sound(SoundEvents.f_12317_, 1.5F, 0.8F);
				hover(16);
				return;
			}

			m_6674_(InteractionHand.MAIN_HAND);
			grip(target, 24);
			fx(SPELL_MEND, c.f_82479_, c.f_82480_, c.f_82481_, facing().f_82479_, 0, facing().f_82481_, target.m_19879_(), palette() * 16);
			harm(target, 0.06F);

			target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 20 * 5, 1), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 20 * 7, 1), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 20 * 7, 2), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20 * 5, 1), this);

			// Every damageable armour piece loses 15% of its durability, at least one point.
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				ItemStack worn = target.m_6844_(slot);
				if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && worn.m_41763_()) {
					// The loss uses integer arithmetic: a piece with 363 durability loses 54, and
					// any piece with less than 14 loses 1.
					worn.m_41622_(Math.max(1, worn.m_41776_() * 15 / 100), target, e -> e.m_21166_(slot));
				}
			}

			sound(SoundEvents.f_11738_, 1.5F, 1.4F);
			sound(SoundEvents.f_12018_, 1, 0.6F);
		}

		// After the grab it backs off to 4 blocks.
		if (t > 14) standOff(target, 4, 1);

		if (t >= 32) hover(24);
	}

	// Vanish, leaving a marker where it stood, and strike the target from behind.
	private void mirage(LivingEntity target) {
		int t = stateTicks;

		// Tick 1 hides the body through m_6842_ and marks where it stood. serverTick() and
		// settle() undo the hiding if the move is cut short.
		if (t == 1) {
			mark = chest();
			mirage = true;
			m_6842_(true);

			fx(SPELL_HEX, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0, 0, 0, m_19879_(), 10);
			sound(SoundEvents.f_12052_, 2, 0.8F);
			sound(SoundEvents.f_12049_, 1.2F, 1.3F);
		}

		if (t < 24) {
			if (mark != null && t % 4 == 0) {
				fx(SPELL_HEX, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0, 0, 0, m_19879_(), 6);
			}
			// Until tick 24 it glides to 2 blocks behind the way the target is looking.
			Vec3 back = flat(target.m_20154_()).m_82490_(-2.0);
			Vec3 at = target.m_20182_().m_82549_(back).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0);
			glide(at, 0.2, 1);
			face(target, 0.4F);
		}

		if (t == 24) {
			mirage = false;
			m_6842_(false);
			Vec3 c = chest();
			fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 12);
			face(target, 1);
			// The reveal strike adds its effects only if it lands.
			if (strike(target, 0.16F, 1.5, 0.5, true)) {
				target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this);
				target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 20 * 7, 0), this);
			}
		}

		if (t >= 38) hover(24);
	}

	// Fire five soul bolts from its brow, leading the target and up to two foes near it in turn.
	private void lash(LivingEntity target) {
		int t = stateTicks;
		standOff(target, 7, 2);

		if (t == 1) {
			Vec3 b = brow();
			fx(SPELL_FIELD, b.f_82479_, b.f_82480_, b.f_82481_, 1.8, 0, 0, m_19879_(), 10);
			sound(SoundEvents.f_12404_, 2, 0.7F);
		}

		int shot = t - 10;
		// Shots at ticks 10, 15 and so on to 30.
		if (shot >= 0 && shot % 5 == 0 && shot / 5 < 5) {
			int k = shot / 5;
			List<LivingEntity> foes = new ArrayList<>();
			foes.add(target);
			for (LivingEntity near : victims(chest(target), 10)) {
				if (near != target) foes.add(near);
			}
			// The target and up to two others take turns. With one other foe, the shots go target,
			// other, target, other, target.
			LivingEntity prey = foes.get(k % Math.min(3, foes.size()));

			Vec3 from = brow();
			double pace = 1.1;
			Vec3 at = chest(prey);
			// The lead uses flight time at pace 1.1 and 80% of it, as volley() does.
			at = at.m_82549_(new Vec3(prey.m_20185_() - prey.f_19854_, 0, prey.m_20189_() - prey.f_19856_).m_82490_(at.m_82554_(from) / pace * 0.8));
			Vec3 vel = at.m_82546_(from).m_82541_().m_82490_(pace);

			Bolt bolt = new Bolt(nextBolt++, from, vel);
			bolt.soul = true;
			bolts.add(bolt);
			fx(SPELL_BOLT, from.f_82479_, from.f_82480_, from.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_, bolt.id * 16 + palette(), 40);
			sound(SoundEvents.f_12404_, 1.5F, 1 + f_19796_.m_188501_() * 0.3F);
			sound(SoundEvents.f_11705_, 1, 0.6F);
		}

		if (t >= 45) hover(26);
	}

	// A psionic cone from its brow that hurts, pushes, afflicts and disarms everything inside it.
	private void psionic(LivingEntity target) {
		int t = stateTicks;
		standOff(target, 5, 1.5);

		if (t == 1) {
			Vec3 b = brow();
			fx(SPELL_FIELD, b.f_82479_, b.f_82480_, b.f_82481_, 2.2, 0, 0, m_19879_(), 16);
			sound(SoundEvents.f_11737_, 2, 2);
			sound(SoundEvents.f_12053_, 1.5F, 1.4F);
		}

		if (t == 16) {
			Vec3 from = brow();
			Vec3 look = chest(target).m_82546_(from).m_82541_();
			fx(SPELL_WARP, from.f_82479_, from.f_82480_, from.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, m_19879_(), 18);
			Vec3 on = from.m_82549_(look.m_82490_(3.5));
			fx(SPELL_WARP, on.f_82479_, on.f_82480_, on.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, m_19879_(), 18);
			sound(SoundEvents.f_215771_, 1.5F, 1.8F);
			sound(SoundEvents.f_11738_, 1.5F, 1.6F);

			for (LivingEntity victim : victims(from, 10)) {
				Vec3 to = chest(victim).m_82546_(from);
				double dist = to.m_82553_();
				// The cone covers directions within about 53 degrees of the line to the target
				// (dot product above 0.6), up to 10 blocks. Anything under 0.5 blocks away counts
				// regardless of direction.
				if (dist < 0.5 || to.m_82490_(1 / dist).m_82526_(look) > 0.60) {
					// Falloff: at 5 blocks near is 0.5, giving 0.1 harm and a push of 1.4.
					float near = (float) (1 - dist / 10);
					harm(victim, 0.06F + 0.08F * near);
					push(victim, look, 1 + 0.8 * near, 0.3);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 20 * 8, 0), this);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 1), this);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 20 * 5, 1), this);

					disarm(victim);
				}
			}
		}

		if (t >= 32) hover(26);
	}

	// Players get their held items put on cooldown; mobs drop their main-hand item.
	private void disarm(LivingEntity victim) {
		// Each non-empty held item's type gets a 100-tick cooldown, and one message is shown if
		// any item was affected.
		if (victim instanceof Player player) {
			boolean any = false;
			for (InteractionHand hand : InteractionHand.values()) {
				ItemStack held = player.m_21120_(hand);
				if (!held.m_41619_()) {
					player.m_36335_().m_41524_(held.m_41720_(), 20 * 5);
					any = true;
				}
			}
			if (any) {
				player.m_5661_(Component.m_237113_("Your mind won't let you use what you're holding.").m_130940_(ChatFormatting.YELLOW), true);
			}
		} else if (victim instanceof Mob mob && !mob.m_21205_().m_41619_()) {
			// The mob drops a copy of its main-hand item, and the slot is emptied.
			mob.m_19983_(mob.m_21205_().m_41777_());
			mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
		}
	}

	// ====================================================== guarding the stones

	// Per-stone reaction to incoming damage; returns the amount that gets through.
	private float ward(DamageSource source, @Nullable Entity by, float amount, EnumInfinityStone stone) {
		// Called from m_6469_ only when a stone is worn, after the phasing check and before
		// evasion; returning 0 or less cancels the hit.
		Entity direct = source.m_7640_();
		switch (stone) {
			case SPACE:
				// Three in four projectile hits are caught and queued once in returning; the rest
				// fall through to full damage.
				if (direct instanceof Projectile projectile && f_19796_.m_188501_() < 0.75F) {
					if (!returning.contains(projectile)) returning.add(projectile);
					return 0;
				}
				break;

			case SOUL:
				// Applies only to direct hits of the two listed damage types from a living
				// attacker. 30% is reflected and the same amount healed while the full hit is
				// still taken, so a 10-point hit reflects 3 and heals 3.
				if (by instanceof LivingEntity living && direct == by
						&& living.m_6084_() && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_))) {
					living.m_6469_(m_269291_().m_269104_(this, this), amount * 0.3F);
					m_5634_(amount * 0.3F);
					Vec3 c = chest(living);
					fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 8);
					sound(SoundEvents.f_12404_, 1, 1.2F);
				}
				break;

			case REALITY:
				// Sidestep the blow if there is room and disorient the attacker.
				if (by instanceof LivingEntity living && direct == by && wardCooldown == 0 && f_19796_.m_188501_() < 0.30F) {
					wardCooldown = 50;
					Vec3 was = chest();
					fx(SPELL_HEX, was.f_82479_, was.f_82480_, was.f_82481_, 0, 0, 0, m_19879_(), 12);

					// The sidestep is 2.2 blocks to a random side and is skipped if the box would
					// not fit there; either way the blow is voided.
					Vec3 side = new Vec3(-facing().f_82481_, 0, facing().f_82479_).m_82490_(f_19796_.m_188499_() ? 2.2 : -2.2);
					if (m_9236_().m_45756_(this, m_20191_().m_82383_(side))) {
						m_6034_(m_20185_() + side.f_82479_, m_20186_(), m_20189_() + side.f_82481_);
					}
					living.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 100, 0), this);
					living.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 25, 0), this);
					sound(SoundEvents.f_12052_, 1.5F, 0.7F);
					return 0;
				}
				break;

			case POWER:
				// A 35% chance against a living attacker within 6 blocks, with 60 ticks of
				// cooldown. The attacker is blasted back and set alight, and only 40% of the hit
				// gets through.
				if (by instanceof LivingEntity living && wardCooldown == 0 && f_19796_.m_188501_() < 0.35F && living.m_20280_(this) < 36) {
					wardCooldown = 60;
					Vec3 c = chest();
					fx(SPELL_MARK, c.f_82479_, c.f_82480_, c.f_82481_, 2.8, 0, 0, palette(), 12);
					sound(SoundEvents.f_12089_, 1.2F, 1.6F);
					sound(SoundEvents.f_11913_, 1, 1.6F);
					harm(living, 0.05F);
					push(living, flat(living.m_20182_().m_82546_(m_20182_())), 1.8, 0.5);
					living.m_20254_(3);
					return amount * 0.4F;
				}
				break;

			case MIND:
				// Every projectile hit is voided.
				if (direct instanceof Projectile) {
					Vec3 c = chest();
					fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 6);
					sound(SoundEvents.f_144245_, 1.2F, 1.8F);
					return 0;
				}
				break;

			default:
				break;
		}

		return amount;
	}

	// Fling the projectiles it caught back at whatever fired them.
	private void sendBack() {
		// Runs at the top of each server tick, so a caught projectile is turned around on the tick
		// after it hit.
		if (returning.isEmpty()) return;

		for (Projectile projectile : returning) {
			if (!projectile.m_6084_()) continue;

			Entity shooter = projectile.m_19749_();
			// Aims at 60% of the shooter's height, or 10 blocks straight ahead if the shooter is
			// unknown or is the body itself.
			Vec3 to = shooter != null && shooter != this
					? shooter.m_20182_().m_82520_(0, shooter.m_20206_() * 0.6, 0)
					: chest().m_82549_(facing().m_82490_(10));

			Vec3 out = to.m_82546_(chest()).m_82541_();
			// The projectile is placed 1.4 blocks out along the new direction and given speed 2,
			// and m_5602_(this) hands it to the body.
			Vec3 start = chest().m_82549_(out.m_82490_(1.4));
			projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
			projectile.m_20256_(out.m_82490_(2));
			projectile.m_5602_(this);
			projectile.f_19812_ = true;

			fx(SPELL_RING, start.f_82479_, start.f_82480_, start.f_82481_, out.f_82479_, out.f_82480_, out.f_82481_, m_19879_(), 10);
			sound(SoundEvents.f_11852_, 1, 1.8F);
		}

		// The list is cleared after the loop, including projectiles skipped as dead.
		returning.clear();
	}

	// ================================================================= the rewind

	// Snap back to the oldest recorded position and restore at least the health it had
	// then, never less than 45% of its maximum.
	private void rewind() {
		// 1200 ticks, one minute, must pass before the next rewind.
		rewindCooldown = 20 * 60;
		// The slot after the current tick's is the one written 99 ticks ago, the oldest the buffer
		// holds.
		int i = (f_19797_ + 1) % 100;

		Vec3 was = chest();

		// Early in the body's life the slot may be unfilled. A null position leaves the body where
		// it is, and an unset health counts as 0, so the 45% floor applies.
		Vec3 then = pastPos[i];
		if (then != null && m_9236_().m_45756_(this, m_20191_().m_82383_(then.m_82546_(m_20182_())))) {
			m_6034_(then.f_82479_, then.f_82480_, then.f_82481_);
		}
		// Health never goes down here: with 200 max, 70 now and 50 recorded, it becomes 90.
		m_21153_(Math.max(m_21223_(), Math.max(pastHealth[i], m_21233_() * 0.45F)));
		// Poise is cleared so a stagger cannot follow straight after the rewind.
		poise = 0;

		Vec3 c = chest();
		// From where it was to where it reappears.
		fx(SPELL_REWIND, was.f_82479_, was.f_82480_, was.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 16);
		fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 16);
		sound(SoundEvents.f_11700_, 2, 0.6F);
		sound(SoundEvents.f_11736_, 1.5F, 0.5F);
		say(new String[][] {{"Not yet."}, {"Reverting."}, {"Let's try that again."}});
		// In a fight it also drops phasing and DENSE and hovers briefly.
		if (fighting) {
			setPhasing(false);
			f_19804_.m_135381_(DENSE, false);
			hover(14);
		}
	}

	// Grab the target, lift it, then slam it downward.
	private void hurl(LivingEntity target) {
		int t = stateTicks;

		// Closes to 1.3 blocks for the first 9 ticks.
		if (t < 9) {
			Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
			glide(target.m_20182_().m_82549_(from.m_82490_(1.3)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0), 0.45, 1.8);
			face(target, 0.7F);
			if (t == 2) sound(SoundEvents.f_11893_, 1.5F, 1.7F);
		}

		// The grab happens at tick 9 if the target is within 3.4 blocks; otherwise the move ends.
		if (t == 9) {
			if (chest().m_82554_(chest(target)) > 3.4) {
				sound(SoundEvents.f_12317_, 1.5F, 0.7F);
				hover(16);
				return;
			}
			holding = true;
			m_6674_(InteractionHand.MAIN_HAND);
			Vec3 c = chest(target);
			fx(SPELL_MEND, c.f_82479_, c.f_82480_, c.f_82481_, facing().f_82479_, 0.3, facing().f_82481_, target.m_19879_(), palette() * 16);
			sound(SoundEvents.f_12057_, 2, 0.8F);
			sound(SoundEvents.f_12316_, 1.5F, 0.7F);
			harm(target, 0.04F);
			say(LANDED);
		}

		if (holding && t > 9 && t < 30) {
			// Climb while dragging the target along in front of it.
			double climb = Math.min(0.55, 0.12 + (t - 9) * 0.04);
			moveBy(new Vec3(0, climb, 0));

			Vec3 hold = chest().m_82549_(facing().m_82490_(1.3)).m_82520_(0, -target.m_20206_() * 0.5, 0);
			target.m_20256_(hold.m_82546_(target.m_20182_()).m_82490_(0.6));
			target.f_19864_ = true;
			target.f_19789_ = 0;
			if (target instanceof Mob mob) mob.m_21573_().m_26573_();
		}

		if (holding && t == 30) {
			// The throw goes along the facing tilted steeply down, at speed 2.6, with f_19789_ set
			// to 8.
			Vec3 down = facing().m_82520_(0, -1.1, 0).m_82541_();
			target.m_20256_(down.m_82490_(2.6));
			target.f_19864_ = true;
			target.f_19789_ = 8;
			harm(target, 0.08F);
			m_6674_(InteractionHand.MAIN_HAND);
			Vec3 c = chest(target);
			fx(SPELL_WARP, c.f_82479_, c.f_82480_, c.f_82481_, down.f_82479_, down.f_82480_, down.f_82481_, m_19879_(), 16);
			sound(SoundEvents.f_11930_, 2, 0.8F);
			sound(SoundEvents.f_11893_, 2, 1.4F);
			holding = false;
		}

		if (t >= 44) hover(30);
	}

    /** Dodge: phase out and dash sideways and back from the attacker, then queue a counter */
    private void startEvade(@Nullable Entity by) {
        // away is the flat direction from the attacker to the body, and side is perpendicular to
        // it, left or right at random. With away (1, 0, 0), the dash runs along about (0.37, 0,
        // ±0.93).
        Vec3 away = by != null ? flat(m_20182_().m_82546_(by.m_20182_())) : facing();
        Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_).m_82490_(f_19796_.m_188499_() ? 1.0 : -1.0);
        evadeDir = side.m_82549_(away.m_82490_(0.4)).m_82541_(); //side + back: a real dodge arc, not a sprint
        f_19804_.m_135381_(DENSE, false);
        holding = false;
        liftTo = null;
        Vec3 c = chest();
        Vec3 to = c.m_82549_(evadeDir.m_82490_(3.2));
        setPhasing(true);
        setState(State.EVADE);
        fx((byte) 99, c.f_82479_, c.f_82480_, c.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, m_19879_(), 10);
        sound(SoundEvents.f_12052_, 1.5f, 1.6f);
        // The counter is PHASE half the time for caped variants, and COMBO otherwise.
        pendingMove = getVariant().caped && f_19796_.m_188499_() ? Move.PHASE : Move.COMBO;
    }

    private void evading() {
        // The step shrinks linearly from 0.495 at tick 1 to 0 at tick 10, about 2.5 blocks in all.
        double strength = 0.55 * (10 - stateTicks) / 10.0;
        moveBy(evadeDir.m_82490_(Math.max(0, strength))); // dash that fades out over 10 ticks
        if (stateTicks >= 10) {
            // From tick 10 it solidifies as soon as its box fits and hovers with the minimum
            // delay. Still stuck after tick 20, it climbs 0.3 per tick.
            if (m_9236_().m_45756_(this, m_20191_())) {
                setPhasing(false);
                Vec3 c = chest();
                fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 10);
                hover(4);
            } else if (stateTicks > 20) { // still inside blocks: climb out
                moveBy(new Vec3(0, 0.3, 0));
            }
        }
    }

    /**
     * Called from m_6469_ when poise overflows. Poise is zeroed, so the next stagger needs a fresh
     * build-up.
     */
    private void stagger() {
        setPhasing(false);
        f_19804_.m_135381_(DENSE, false);
        poise = 0;
        setState(State.STAGGER);
        sound(SoundEvents.f_12058_, 2.0f, 0.8f);
        say(HURT);
    }

    private void staggered(LivingEntity target) {
        if (stateTicks < 8) { // the fall: 8 ticks of reeling back
            Vec3 back = facing().m_82490_(-0.32 * (8 - stateTicks) / 8.0);
            moveBy(new Vec3(back.f_82479_, 0.04, back.f_82481_));
        }
        // It turns back to the target slowly after tick 18; m_6469_ makes STAGGER take 1.5 times
        // damage.
        if (stateTicks > 18) face(target, 0.1f);
        if (stateTicks >= 30) hover(22);
    }

    /** Teleports behind the target (behind == true) or to a random spot around it */
    private void blink(LivingEntity target, boolean behind) {
        Vec3 from = chest();
        // Up to 8 tries. The first is 1.8 blocks behind the way the target looks when behind is
        // set; each later or blocked try picks a random point 6.5 out and 2 to 3.5 up. If no spot
        // has room, nothing happens and no cooldown is spent.
        for (int tries = 0; tries < 8; tries++) {
            Vec3 to;
            if (behind) {
                Vec3 back = flat(target.m_20154_()).m_82490_(-1.8);
                to = target.m_20182_().m_82549_(back);
            } else { // a spot on a ring around the target, slightly above it
                double a = f_19796_.m_188500_() * Math.PI * 2;
                to = target.m_20182_().m_82520_(Math.cos(a) * 6.5, 2 + f_19796_.m_188500_() * 1.5, Math.sin(a) * 6.5);
            }
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(to.m_82546_(m_20182_())))) {
                m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, from.f_82479_, from.f_82480_, from.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 12);
                fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 12);
                sound(SoundEvents.f_11852_, 1.5f, 0.7f);
                blinkCooldown = 100;
                face(target, 1.0f);
                return;
            }
            behind = false; // the spot behind is blocked: fall back to the ring
        }
    }

    /**
     * Keeps a calm, owned, non-staying body near followSpot().
     */
    private class FollowOwnerGoal extends Goal {
        FollowOwnerGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean m_8036_() {
            Player owner = getOwner();
            // Starts when more than 3 blocks from the follow spot and keeps going until within
            // 1.4, so it does not restart on every small drift.
            return calm() && owner != null && !isStaying() && !owner.m_5833_()
                && owner.m_9236_() == m_9236_() && m_20238_(followSpot(owner)) > 9; //~3 blocks off
        }

        @Override
        public boolean m_8045_() {
            Player owner = getOwner();
            return calm() && owner != null && !isStaying() && owner.m_9236_() == m_9236_()
                && m_20238_(followSpot(owner)) > 1.4 * 1.4;
        }

        @Override
        public void m_8041_() { m_21573_().m_26573_(); }

        @Override
        public void m_8037_() {
            Player owner = getOwner();
            if (owner == null) return;
            m_21563_().m_24960_(owner, 10.0f, m_8132_());
            Vec3 spot = followSpot(owner);
            double far = m_20238_(spot);
            // walking speeds up when more than 8 blocks behind; flying keeps one pace
            double speed = walking ? (far > 64 ? 1.6 : 1.15) : 1.3;
            // It re-paths when the navigation reports its path done or every 8 ticks. When no path
            // can be made, the move control is sent straight at the spot.
            if ((m_21573_().m_26571_() || f_19797_ % 8 == 0) && !m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, speed)) {
                m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, speed);
            }
        }
    }

    /** Unowned and calm: keeps its distance from nearby players */
    private class KeepAwayGoal extends Goal {
        /**
         * The player picked by the start check; the continue check and tick keep using it until
         * the goal stops.
         */
        @Nullable private Player near;
        KeepAwayGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean m_8036_() {
            // Owned bodies never keep away.
            if (!calm() || getOwnerId() != null) return false;
            // Nearest player within 14 blocks that passes the two player checks.
            near = m_9236_().m_45946_(TargetingConditions.m_148353_().m_26883_(14).m_26888_(
                e -> !e.m_5833_() && !((Player) e).m_7500_()), EntitySynthezoid.this);
            return near != null;
        }

        @Override
        public boolean m_8045_() {
            // Keeps going until that player is 26 blocks away or no longer alive.
            return calm() && near != null && near.m_6084_() && m_20280_(near) < 26 * 26;
        }

        @Override
        public void m_8037_() {
            if (near == null) return;
            Vec3 away = m_20182_().m_82546_(near.m_20182_()).m_82542_(1, 0, 1); //same plane, away from the player
            if (away.m_82556_() < 1e-4) away = new Vec3(1, 0, 0); // dead centre: any direction is "away"
            away = away.m_82541_().m_82490_(10);
            // stay a few blocks above the player
            double up = Mth.m_14008_(near.m_20186_() + 6 - m_20186_(), -2, 4);
            m_21566_().m_6849_(m_20185_() + away.f_82479_, m_20186_() + up, m_20189_() + away.f_82481_, 1.4);
            if (getVariant().caped && !isPhasing() && EntitySynthezoid.this.phaseCooldown == 0 && f_19862_) {
                setPhasing(true); // blocked by a wall: phase through it
                // calmTick() counts these 60 ticks down, then solidifies once there is room; the
                // 80-tick phaseCooldown it sets then blocks an immediate repeat.
                EntitySynthezoid.this.phaseTicks = 60;
            }
        }

    }

    /** Keeps the current target while it is pursuable and seen, otherwise picks the nearest grudge */
    private void pursue() {
        watchOwner();
        long time = m_9236_().m_46467_();
        // Expired grudges are removed first so they cannot be picked below.
        grudges.values().removeIf(until -> until < time);
        LivingEntity target = m_5448_();
        // A target that is no longer pursuable is dropped before the sight check.
        if (target != null && !pursuable(target, 96.0)) {
            m_6710_(null);
            target = null;
        }
        if (target != null) {
            if (m_142582_(target)) {
                unseen = 0;
                lastSeen = target.m_20182_();
            } else if (++unseen > 600) { // out of sight for 30s: give up and search
                m_6710_(null);
                target = null;
                searchTicks = 240;
                say(LOST);
            }
        }
        // Every 10 ticks, with no target and no flee, the nearest grudge holder within 40 blocks
        // is picked, but only if it is within 12 blocks or in sight.
        if (target == null && f_19797_ % 10 == 0 && !grudges.isEmpty() && fleeTicks == 0) {
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(40.0),
                    other -> grudges.containsKey(other.m_20148_()))) {
                double d = e.m_20280_(this);
                if (d < best && pursuable(e, 40.0) && (d < 144.0 || m_142582_(e))) {
                    best = d;
                    next = e;
                }
            }
            if (next != null) {
                if (next != m_21188_() && getOwnerId() == null) {
                    say(RECALL);
                }
                engage(next);
            }
        }
    }

    /**
     * Resets sight tracking and ends any search, so the new target gets a full 600 ticks before
     * being given up.
     */
    private void engage(LivingEntity who) {
        m_6710_(who);
        unseen = 0;
        lastSeen = who.m_20182_();
        searchTicks = 0;
    }

    /**
     * The same rules as victims and candidates: alive, not removed, same level, in range, not an
     * ally, not ignored, and for a player, passing the two player checks.
     */
    private boolean pursuable(LivingEntity e, double range) {
        return e != this && e.m_6084_() && !e.m_213877_() && e.m_9236_() == m_9236_()
                && e.m_20280_(this) < range * range && !m_7307_(e) && !ignored(e)
                && (!(e instanceof Player p) || !p.m_5833_() && !p.m_7500_());
    }

    private void bearGrudge(LivingEntity who) {
        // Armour stands and allies are never grudged.
        if (who != this && !m_7307_(who) && !(who instanceof ArmorStand)) {
            // unowned: an hour of game time, owned: three minutes
            long until = m_9236_().m_46467_() + (getOwnerId() == null ? 72000L : 3600L);
            // Merging keeps the later expiry, so a new grudge never shortens an older one.
            grudges.merge(who.m_20148_(), until, Math::max);
        }
    }

    /** Answers whoever hurt the owner and whoever the owner struck, unless that was a bystander */
    private void watchOwner() {
        Player owner = getOwner();
        if (owner != null && owner.m_9236_() == m_9236_()) {
            LivingEntity attacker = owner.m_21188_();
            // The owner's attacker is answered once per hurt timestamp.
            if (attacker != null && owner.m_21213_() != ownerHurtAt) {
                ownerHurtAt = owner.m_21213_();
                bearGrudge(attacker);
                answer(attacker);
            }
            LivingEntity struck = owner.m_21214_();
            if (struck != null && owner.m_21215_() != ownerHitAt) {
                ownerHitAt = owner.m_21215_();
                // Animals and villagers that are not hostile and are not themselves targeting the
                // owner are bystanders; striking them neither grudges nor targets them.
                boolean bystander = (struck instanceof Animal || struck instanceof AbstractVillager)
                        && !(struck instanceof Enemy) && (!(struck instanceof Mob m) || m.m_5448_() != owner);
                if (!bystander) {
                    bearGrudge(struck);
                    answer(struck);
                }
            }
        }
    }

    /**
     * Answers only while the body is up, not emerging and not fleeing.
     */
    private void answer(LivingEntity who) {
        LivingEntity target = m_5448_();
        if (pursuable(who, 96.0) && !isOffline() && getState() != State.EMERGE && fleeTicks <= 0) {
            // switch only when there is no live target, or the current one is far and this one is closer
            if (target == null || !target.m_6084_()
                    || target.m_20280_(this) > 144.0 && who.m_20280_(this) < target.m_20280_(this)) {
                engage(who);
            }
        }
    }

    /** Flies to the last seen position and looks around; false once the search is over */
    private boolean searching() {
        if (searchTicks <= 0) {
            return false;
        }
        searchTicks--;
        // Only an ownerless body that is not staying searches; otherwise the search is cancelled
        // at once.
        if (lastSeen != null && getOwnerId() == null && !isStaying()) {
            walk(false);
            Vec3 spot = lastSeen.m_82520_(0.0, 2.5, 0.0);
            if (m_20182_().m_82557_(spot) > 4.0) {
                m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.3);
            } else {
                m_146922_(m_146908_() + 5.0F);
                f_20885_ = m_146908_();
            }
            return true;
        }
        searchTicks = 0;
        return false;
    }

    /**
     * The box is inflated by radius and then filtered to a sphere.
     */
    private List<LivingEntity> victims(Vec3 at, double radius) {
        return m_9236_().m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(radius),
                e -> isVictim(e) && e.m_20238_(at) <= radius * radius);
    }

    private boolean isVictim(LivingEntity e) {
        // Only the current target, the last attacker and hostile mobs count, so area attacks spare
        // passive entities and players not involved in the fight.
        return e != this && e.m_6084_() && !m_7307_(e) && (!(e instanceof Player p) || !p.m_5833_() && !p.m_7500_())
                && (e == m_5448_() || e == m_21188_() || e instanceof Enemy);
    }

    /** Deals a fraction of the victim's max health (players) or of 50 (everything else) */
    private void harm(LivingEntity victim, float fraction) {
        // At damage scale 1, 0.16 against a 20-health player deals 3.2, or 4.16 with a gem;
        // against any non-player it deals 8. f_19802_ is zeroed before each hit.
        if (victim.m_6084_() && !m_7307_(victim)) {
            float base = victim instanceof Player ? victim.m_21233_() : 50.0F;
            float amount = fraction * base * (float) EternityConfig.synthezoids.damageScale;
            if (gem()) {
                amount *= 1.3F;
            }
            if (amount > 0.0F) {
                victim.f_19802_ = 0;
                victim.m_6469_(m_269291_().m_269333_(this), amount);
            }
        }
    }

    /**
     * Pushes add to the victim's motion. The multiplier falls by 0.6 per point of f_22278_, so a
     * value of 0.8 leaves 52%. Existing downward motion is discarded before the lift is added.
     */
    private void push(LivingEntity victim, Vec3 direction, double strength, double lift) {
        if (victim instanceof Player p && p.m_5833_()) {
            return;
        }
        double resist = 1.0 - victim.m_21133_(Attributes.f_22278_) * 0.6;
        Vec3 v = victim.m_20184_();
        victim.m_20334_(v.f_82479_ + direction.f_82479_ * strength * resist,
                Math.max(v.f_82480_, 0.0) + (direction.f_82480_ * strength + lift) * resist,
                v.f_82481_ + direction.f_82481_ * strength * resist);
        victim.f_19864_ = true;
        victim.f_19789_ = 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Checks run in order: invulnerable sources, sourceless damage while emerging, and the
        // owner's own hits. After those, the grudge and answer run even if the hit is later
        // voided.
        if (m_6673_(source)) {
            return false;
        }
        State state = getState();
        if (state == State.EMERGE && source.m_7639_() == null) {
            return false;
        }
        // Damage with this tag skips phasing, wards, evasion, blinks and rewind, but still gets
        // the SLAM and STAGGER bonus.
        boolean bypass = source.m_269533_(DamageTypeTags.f_268738_);
        Entity by = source.m_7639_();
        // The owner can never hurt its own body.
        if (by != null && by.m_20148_().equals(getOwnerId())) {
            return false;
        }
        // The attacker is grudged and answered before any defence, so even a dodged or voided hit
        // draws a response.
        if (!m_9236_().f_46443_ && by instanceof LivingEntity attacker) {
            bearGrudge(attacker);
            answer(attacker);
        }
        State now = getState();
        if (now != State.OFFLINE && now != State.BOOT) {
            if (!m_9236_().f_46443_ && !bypass) {
                // While phasing, every non-bypass hit is voided, with feedback shown at most every
                // fourth tick.
                if (isPhasing()) {
                    if (by != null && f_19797_ % 4 == 0) {
                        Vec3 c = chest();
                        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0.0, 0.0, 0.0, m_19879_(), 6);
                        sound(SoundEvents.f_144245_, 1.2F, 1.6F);
                    }
                    return false;
                }
                // Caped variants dodge only when not committed to a move: hovering, studying, idle
                // or charging.
                boolean ready = state == State.HOVER || state == State.STUDY || state == State.IDLE
                        || state == State.CHARGE;
                EnumInfinityStone stone = stone();
                if (stone != null) {
                    amount = ward(source, by, amount, stone);
                    if (amount <= 0.0F) {
                        return false;
                    }
                }
                // the Mind Stone sees hits coming outside of its own committed attacks
                boolean foresees = stone == EnumInfinityStone.MIND && state != State.DASH && state != State.DROP
                        && state != State.BEAM && state != State.SIGNATURE && state != State.TECHNIQUE
                        && state != State.EVADE;
                if (by != null && fighting && (ready && getVariant().caped || foresees)) {
                    // The chance is 0.25, or 0.4 for WHITE_VISION, plus 0.25 with Mind, so a
                    // WHITE_VISION with the Mind stone dodges 65% of eligible hits. A dodge sets
                    // 40 ticks of cooldown.
                    float chance = (getVariant() == Variant.WHITE_VISION ? 0.4F : 0.25F)
                            + (stone == EnumInfinityStone.MIND ? 0.25F : 0.0F);
                    if (phaseCooldown == 0 && f_19796_.m_188501_() < chance) {
                        phaseCooldown = 40;
                        startEvade(by);
                        return false;
                    }
                }
                // With the Space stone, 30% of hits from a living attacker end in a blink behind
                // it, voiding the hit.
                if (stone == EnumInfinityStone.SPACE && blinkCooldown == 0 && by instanceof LivingEntity living
                        && f_19796_.m_188501_() < 0.3F) {
                    blink(living, true);
                    return false;
                }
            }
            // Slams and staggers take 50% more damage.
            if (state == State.SLAM || state == State.STAGGER) {
                amount *= 1.5F;
            }
            // the Time Stone rewinds instead of dropping below 30% health
            if (!m_9236_().f_46443_ && !bypass && stone() == EnumInfinityStone.TIME && rewindCooldown == 0 && m_6084_()
                    && m_21223_() - amount < m_21233_() * 0.3F) {
                // With 200 max health, a hit that would leave less than 60 triggers the rewind
                // instead of landing.
                rewind();
                return false;
            }
            boolean hit = super.m_6469_(source, amount);
            if (hit && !m_9236_().f_46443_) {
                // Poise counts damage actually taken. Above 22% of max, 44 for a 200-health body,
                // a fighting body staggers unless it is already slammed, staggered or emerging.
                poise += amount;
                if (poise > m_21233_() * 0.22F && state != State.SLAM && state != State.STAGGER && state != State.EMERGE
                        && fighting) {
                    stagger();
                } else if (amount > m_21233_() * 0.08F && f_19796_.m_188503_(4) == 0) {
                    say(HURT);
                }
            }
            return hit;
        }
        // offline or booting: takes double damage
        return super.m_6469_(source, amount * 2.0F);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // Knockback is ignored during a fight; outside one, the parent handles it.
        if (!fighting) {
            super.m_147240_(strength, x, z);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Fall damage is always refused.
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean m_5830_() {
        // Returns false whenever phasing.
        return !isPhasing() && super.m_5830_();
    }

    @Override
    public boolean m_6094_() {
        // Cannot be pushed while phasing or fighting.
        return !isPhasing() && !fighting && super.m_6094_();
    }

    @Override
    public boolean m_6785_(double distance) {
        // Always false, whatever the distance.
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }

    @Override
    protected float m_6121_() {
        return 0.7F;
    }

    @Override
    public float m_6100_() {
        return getVariant() == Variant.ULTRON ? 0.7F : 1.3F;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // The chip drops as a copy and brain is emptied, followed by the salvage from remains().
        super.m_7472_(source, looting, recentlyHit);
        if (!brain.m_41619_()) {
            m_19983_(brain.m_41777_());
            brain = ItemStack.f_41583_;
        }
        for (ItemStack stack : remains(getVariant())) {
            m_19983_(stack);
        }
    }

    /** Half the vibranium and variant material cost, at least one of each. */
    public static List<ItemStack> remains(Variant variant) {
        // Halves round down with a floor of 1: ULTRON's material cost of 2 gives 1, the other
        // variants' 8 gives 4, and a vibranium cost of 5 gives 2. The ingot is left out if the
        // registry lookup finds nothing.
        List<ItemStack> out = new ArrayList<>();
        Item vibraniumItem = ForgeRegistries.ITEMS.getValue(VIBRANIUM);
        if (vibraniumItem != null && vibraniumItem != Items.f_41852_) {
            out.add(new ItemStack(vibraniumItem, Math.max(1, EternityConfig.synthezoids.vibraniumCost / 2)));
        }
        out.add(new ItemStack(variant.material(), Math.max(1, variant.materialCost / 2)));
        return out;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main hand is handled here.
        if (hand != InteractionHand.MAIN_HAND) return super.m_6071_(player, hand);
        ItemStack held = player.m_21120_(hand);

        if (isOffline()) {
            // The client just reports success; the server decides what happens.
            if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
            // Only an empty head takes a chip, and one item is split off the held stack.
            if (!hasChip() && ItemMindChip.isBrain(held)) {
                insertChip(held.m_41620_(1));
                player.m_5661_(Component.m_237113_("You slip the chip into its head. It stirs.")
                        .m_130940_(ChatFormatting.AQUA), true);
                return InteractionResult.CONSUME;
            }
            // An empty hand removes a fitted chip unless the body belongs to someone else. The
            // chip goes to the inventory, or is dropped if that is full.
            if (hasChip() && held.m_41619_()) {
                UUID owner = getOwnerId();
                if (owner != null && !owner.equals(player.m_20148_())) {
                    player.m_5661_(Component.m_237113_("Its head panel is locked to its owner.")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.CONSUME;
                }
                ItemStack chip = removeChip();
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

        // Only the owner with an empty hand toggles staying; anything else goes to the parent.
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
        // Tracking only runs on the server.
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) MindUploads.track(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) {
            MindUploads.untrack(this);
            Entity.RemovalReason why = m_146911_();
            // A removal whose reason passes m_146965_() while not docking forgets the link. Any
            // other removal, and any removal while docking, keeps it remembered.
            if (why != null && why.m_146965_() && !docking) {
                SynthLink.forget(this);
            } else {
                SynthLink.remember(this);
            }
        }
    }

    private void fx(byte kind, double x, double y, double z, double a, double b, double c, int color, int count) {
        // Effects go to clients within 128 blocks in this dimension; the meaning of the six
        // numbers depends on the kind.
        EternityNetwork.sendAround(new MsgTribunalFx(kind, x, y, z, a, b, c, color, count),
                m_9236_().m_46472_(), x, y, z, 128.0);
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // Plays at the body's position raised 1 block, in the hostile sound category.
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** Speaks one line from its variant's set to players within 48 blocks. */
    private void say(String[][] lines) {
        // One line per 60 ticks, three seconds, across all line sets, so a burst of triggers
        // speaks once. The row is chosen by variant ordinal, so every array needs three rows.
        if (f_19797_ - lastSpoke < 60) return;
        lastSpoke = f_19797_;
        Variant v = getVariant();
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
        // Yaw in degrees becomes a horizontal unit vector (-sin, 0, cos): yaw 0 faces +Z and yaw
        // 90 faces -X.
        float yaw = (float) Math.toRadians(m_146908_());
        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    /**
     * Chest height is fixed at 1.3 above the feet.
     */
    public Vec3 chest() { return new Vec3(m_20185_(), m_20186_() + 1.3, m_20189_()); }

    /**
     * 1.78 up and 0.28 out along the look built from the head yaw and the body pitch.
     */
    public Vec3 brow() {
        float yaw = (float) Math.toRadians(this.f_20885_);
        float pitch = (float) Math.toRadians(m_146909_());
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        return new Vec3(m_20185_(), m_20186_() + 1.78, m_20189_()).m_82549_(look.m_82490_(0.28));
    }

    /**
     * A victim's chest point is at 60% of its height.
     */
    private static Vec3 chest(LivingEntity victim) {
        return new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_());
    }

    /**
     * 0.8 ahead of the chest and 0.4 to the side, raised 0.1. The right hand is on the negative
     * side of (-forward.z, 0, forward.x).
     */
    public Vec3 hand(boolean right) {
        Vec3 forward = facing();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(right ? -0.4 : 0.4);
        return chest().m_82549_(forward.m_82490_(0.8)).m_82549_(side).m_82520_(0, 0.1, 0);
    }

    /** A point in front of the chest along the body's look direction. */
    public Vec3 hands() {
        // 0.9 ahead along both yaw and pitch, raised 0.1.
        float yaw = (float) Math.toRadians(m_146908_());
        float pitch = (float) Math.toRadians(m_146909_());
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        return chest().m_82549_(look.m_82490_(0.9)).m_82520_(0, 0.1, 0);
    }

    /**
     * Drops the vertical part and normalises; a near-vertical vector gives +Z, so callers always
     * get a usable direction.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /**
     * Point on segment a-b nearest p, clamped to the ends; a zero-length segment gives a. Example:
     * a (0,0,0), b (4,0,0) and p (1,3,0) give (1,0,0).
     */
    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        if (len < 1.0E-8) return a;
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0.0, 1.0);
        return a.m_82549_(ab.m_82490_(t));
    }

    /**
     * Scans down from the given block for up to 48 blocks, staying above the world's minimum
     * height. A block failing the m_60819_().m_76178_() test gives its base plus 1; otherwise a
     * non-empty collision shape gives its top. If nothing is found the result is y - 48.
     */
    private double floor(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        for (int i = 0; i < 48 && pos.m_123342_() > m_9236_().m_141937_(); i++) {
            BlockState state = m_9236_().m_8055_(pos);
            if (!state.m_60819_().m_76178_()) return pos.m_123342_() + 1.0;
            VoxelShape shape = state.m_60812_(m_9236_(), pos);
            if (!shape.m_83281_()) return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            pos.m_122173_(Direction.DOWN);
        }
        return y - 48.0;
    }

    /**
     * All direct movement goes through the entity's own move call, so blocks stop it unless
     * f_19794_ is set.
     */
    private void moveBy(Vec3 step) { m_6478_(MoverType.SELF, step); }

    /**
     * Moves the fraction rate of the gap, capped at max: a gap of 10 at rate 0.12 would be 1.2 and
     * is cut to a cap of 0.55.
     */
    private void glide(Vec3 to, double rate, double max) {
        Vec3 step = to.m_82546_(m_20182_()).m_82490_(rate);
        if (step.m_82553_() > max) step = step.m_82541_().m_82490_(max);
        moveBy(step);
    }

    /**
     * Aims at the target's eye height.
     */
    private void face(Entity target, float rate) {
        faceToward(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_()), rate);
    }

    /**
     * Yaw turns by rate times the wrapped angle difference, so yaw 0 turning toward 90 at rate 0.3
     * becomes 27; pitch eases the same way, and head yaw f_20885_ is set to match.
     */
    private void faceToward(Vec3 at, float rate) {
        double dx = at.f_82479_ - m_20185_(), dz = at.f_82481_ - m_20189_();
        double dy = at.f_82480_ - (m_20186_() + m_20192_());
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        m_146922_(m_146908_() + Mth.m_14177_(yaw - m_146908_()) * rate);
        this.f_20885_ = m_146908_();
        m_146926_(m_146909_() + (pitch - m_146909_()) * rate);
    }

    /**
     * Snaps yaw to the horizontal direction, skipped when the vector is nearly vertical, and
     * levels pitch.
     */
    private void faceAlong(Vec3 v) {
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 1.0E-6) {
            m_146922_((float) Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90f);
            this.f_20885_ = m_146908_();
        }
        m_146926_(0);
    }

    // STATE POWER

    public boolean isStreaking() {
        // The fast straight-line states; the client uses this for lean, roll and a full-strength
        // trail.
        State s = getState();
        return s == State.DASH || s == State.DROP || s == State.EVADE || s == State.RUSH;
    }

    /** Target power level for each state */
    private float powerFor(State state, int t) {
        // Client-only target glow per state, driven by stateAge: WINDUP ramps from 0.4 to 1.1 over
        // 10 ticks, and CHARGE from 0.5 to 1.1 over 24.
        float base;
        switch (state) {
            case HOVER: case STUDY: base = 0.35f; break;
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

        // The position change since the last tick is smoothed 60% of the way toward each new
        // value, then split into forward and sideways parts relative to yaw.
        double vx = m_20185_() - this.f_19854_;
        double vy = m_20186_() - this.f_19855_;
        double vz = m_20189_() - this.f_19856_;
        this.velX += (vx - this.velX) * 0.6;
        this.velY += (vy - this.velY) * 0.6;
        this.velZ += (vz - this.velZ) * 0.6;
        double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ);

        float yaw = (float) Math.toRadians(m_146908_());
        double fwd = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
        double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);

        this.prevBodyPitch = this.bodyPitch;
        this.prevBodyRoll = this.bodyRoll;

        float wantPitch;
        float rate;
        // Pitch target: along the motion when streaking faster than 0.3 per tick, level on the
        // ground outside a fight, a mild lean when calm in the air, and a stronger lean in combat.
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

        // Roll follows the turn rate when streaking, 2.6 degrees per degree of turn capped at 60;
        // otherwise it leans into sideways motion, up to 16.
        float yawRate = Mth.m_14177_(m_146908_() - this.f_19859_);
        float wantRoll = isStreaking()
                ? Mth.m_14036_(-yawRate * 2.6f, -60f, 60f)
                : (float) Mth.m_14008_(-side * 40, -16, 16);
        this.bodyRoll += (wantRoll - this.bodyRoll) * 0.2f;

        this.prevPower = this.power;
        // Glow eases 18% of the way to its target each tick.
        this.power += (powerFor(state, stateAge) - this.power) * 0.18f;

        // Shifts the nine older entries back one, dropping the oldest, and writes the newest at
        // index 0.
        for (int i = 9; i > 0; i--) System.arraycopy(this.trail[i - 1], 0, this.trail[i], 0, 6);
        this.trail[0][0] = m_20185_();
        this.trail[0][1] = m_20186_();
        this.trail[0][2] = m_20189_();
        this.trail[0][3] = m_146908_();
        this.trail[0][4] = this.bodyPitch;
        // Strength rises from 0 at speed 0.3 to 1 at speed 1.3, and is cut to 40% unless phasing,
        // dense or streaking.
        this.trail[0][5] = Mth.m_14008_((speed - 0.3) / 1.0, 0, 1)
                * (isPhasing() || isDense() || isStreaking() ? 1.0 : 0.4);
        this.trailCount = Math.min(10, this.trailCount + 1);

        capeTick(fwd, side, speed);
    }

    /**
     * Derived from the synced state so the client can use it; the server's own fight flag is the
     * field of the same name.
     */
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
        // The airflow is the reverse of forward motion plus a constant 0.12 downward pull, turned
        // into the body's pitched frame. theta is the flow's angle from hanging straight down,
        // clamped to 0.06..1.45 radians.
        double airF = -fwd * 0.9;
        double airU = -0.12 - this.velY * 0.9;
        double down = -(airF * Math.sin(p) + airU * Math.cos(p));
        double back = -airF * Math.cos(p) + airU * Math.sin(p);
        float theta = (float) Mth.m_14008_(Math.atan2(back, down), 0.06, 1.45);

        // Flutter amplitude and frequency grow with speed, up to a strength of 1.0.
        float strength = (float) Math.min(1.0, speed * 0.9);
        float t = this.f_19797_;
        System.arraycopy(this.cape, 0, this.prevCape, 0, 4);
        for (int i = 0; i < 4; i++) {
            float flutter = Mth.m_14031_(t * (0.3f + 0.55f * strength) - i * 1.15f)
                    * (0.035f + 0.24f * strength) * (0.5f + i * 0.4f)
                    + Mth.m_14031_(t * 0.07f + i * 0.8f) * 0.025f;
            // Each segment chases 70% of the previous segment's old angle plus 30% of theta, so
            // motion travels down the chain with a lag.
            float goal = (i == 0 ? theta : this.prevCape[i - 1] * 0.7f + theta * 0.3f) + flutter;
            // A damped spring: velocity gains 32% of the error and keeps 62% of itself each tick.
            this.capeSpin[i] += (goal - this.cape[i]) * 0.32f;
            this.capeSpin[i] *= 0.62f;
            this.cape[i] += this.capeSpin[i];
            // The root stays at least 0.05 radians from hanging straight, and each later segment
            // bends between -0.55 and 0.85 radians from the one above it.
            if (i == 0) {
                this.cape[i] = Math.max(0.05f, this.cape[i]);
            } else { // no folding back through the body
                this.cape[i] = this.cape[i - 1]
                        + Mth.m_14036_(this.cape[i] - this.cape[i - 1], -0.55f, 0.85f);
            }
        }
    }

    // SAVE AND LOAD

    @Override
    public void m_7380_(CompoundTag tag) {
        // The variant is saved by name, so reordering the enum does not change saved bodies; the
        // state is saved only as the Offline flag.
        super.m_7380_(tag);
        tag.m_128359_("Variant", getVariant().name());
        if (!this.brain.m_41619_()) tag.m_128365_("Chip", this.brain.m_41739_(new CompoundTag()));
        UUID owner = getOwnerId();
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Staying", isStaying());
        tag.m_128379_("Offline", isOffline());
        tag.m_128379_("Projecting", isProjecting());
        // Each grudge is stored as a UUID and its expiry game time.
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
        // An unknown variant name falls back to VISION.
        try { setVariant(Variant.valueOf(tag.m_128461_("Variant"))); }
        catch (IllegalArgumentException unknown) { setVariant(Variant.VISION); }
        // The chip is read from "Chip", or from a "Brain" compound when that has an id; otherwise
        // there is no chip.
        this.brain = tag.m_128441_("Chip") ? ItemStack.m_41712_(tag.m_128469_("Chip"))
                : tag.m_128469_("Brain").m_128441_("id") ? ItemStack.m_41712_(tag.m_128469_("Brain"))
                : ItemStack.f_41583_;
        this.f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.f_19804_.m_135381_(STAYING, tag.m_128471_("Staying"));
        // chipChanged() runs after brain and owner are restored, so HAS_CHIP and MIND match the
        // loaded chip.
        chipChanged();
        // A loaded body starts without a program.
        this.program = null;
        this.f_19804_.m_135381_(PROJECTING, tag.m_128471_("Projecting"));
        this.f_19804_.m_135381_(PHASING, tag.m_128471_("Phasing"));
        this.f_19804_.m_135381_(DENSE, tag.m_128471_("Dense"));
        this.grudges.clear();
        // Only compound entries (type 10) are read, and a grudge without a Who id is skipped.
        for (Tag t : tag.m_128437_("Grudges", 10)) {
            CompoundTag g = (CompoundTag) t;
            if (g.m_128403_("Who")) this.grudges.put(g.m_128342_("Who"), g.m_128454_("Until"));
        }
        // A body saved offline comes back OFFLINE and falling; any other saved body starts in the
        // default state.
        if (tag.m_128471_("Offline")) {
            setState(State.OFFLINE);
            m_20242_(false);
        }
    }
}
