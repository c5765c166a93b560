/*
 * Runs the In-Betweener encounter in the nexus as one server-side state machine, driven by the
 * end-of-tick server event. Each tick it advances a shared clock, spawns or removes his body,
 * keeps his bubble's barrier and dispatches on the current stage. Dialogue moves through numbered
 * nodes via speak, which applies the node's effect, works out the answer mask and hands the lines
 * to the story talk system. A picked answer comes back through act, weighed by the interview
 * counters, and go routes it; codes from 1000 up start scenes instead of nodes. Lasting facts
 * (broken, adrift, wrath timer, memories, cast-outs, gem holder) live in InBetweenerData, while
 * per-visitor counters and scene timers are plain fields reset by begin or converse. Shattering
 * the bubble starts a wrath countdown that casts him adrift and calls Order and Chaos, and a
 * broken body can be absorbed with the regulator.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgInBetweener;
import com.veldeno.eternity.network.MsgInBetweenerAct;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.story.Talk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side director for the In-Betweener: his conversations, the shattering of his bubble, the
 * battle, his drift after breaking and his absorption into the Astral Regulator.
 */
public final class InBetweenerDirector {

    /**
     * The one shared director. Every field below holds a single global encounter, so only one
     * visitor can be in a talk, a scene or a battle at a time.
     */
    public static final InBetweenerDirector INSTANCE = new InBetweenerDirector();

    /**
     * Stages of the current encounter. setStage restarts stageTicks, so each stage's timers count
     * from zero, and NONE means no visitor is engaged.
     */
    private enum Stage {
        NONE,
        SPEAKING,
        SHATTERING,
        STEPPING,
        BATTLE,
        ABSORBING
    }

    // --- Tuning ---

    /** How close a player must come before he notices them. */
    private static final double NOTICE_RANGE = 48.0;

    /** How close a player must come before he opens. */
    private static final double TALK_RANGE = 13.0;

    /** Past this he stops talking. */
    private static final double KEEP_RANGE = 30.0;

    /** Past this from every player, there is nobody watching and he is not kept. */
    private static final double PRESENCE_RANGE = 96.0;

    /**
     * Ego each interview starts with. begin adds one for a player remembered as worthy, and
     * checked redirects to node 73 once ego falls to zero or below, unless the next node is one
     * that cornered lists.
     */
    private static final int START_EGO = 3;

    /** Hunger at which he turns the talk. */
    private static final int HUNGER_TO_TURN = 6;

    /** Suspicion above which he will not turn. */
    private static final int SUSPICION_TO_TURN = 3;

    /** Suspicion at which the interview ends. */
    private static final int SUSPICION_LIMIT = 6;

    /**
     * Pull at or above this sends an answer to node 56 before any other limit is checked. Pull
     * never drops below zero.
     */
    private static final int PULL_LIMIT = 3;

    /** After this many rounds the talk closes on its own. */
    private static final int MAX_ROUNDS = 16;

    /** How long the shatter scene holds. */
    public static final int SHATTER_TICKS = 20 * 40;

    /**
     * Ticks for his smoothstepped glide from where he hung to where he falls.
     */
    private static final int STEP_TICKS = 70;
    /**
     * Ticks after the step over which his drain ramps from 0 to 1. Node 62 is spoken at STEP_TICKS
     * + COLLAPSE_TICKS, which is tick 110.
     */
    private static final int COLLAPSE_TICKS = 40;

    /**
     * Ticks the regulator must stay on him before he is absorbed. It also scales the rising pitch
     * of the absorb sound.
     */
    public static final int ABSORB_TICKS = 100;

    /**
     * Turns the configured cast-out minutes into server ticks, at twenty ticks a second.
     */
    private static final int TICKS_PER_MINUTE = 20 * 60;

    /**
     * 1800 ticks, over which driftPosition eases him from where he broke to his drift target.
     */
    private static final int DRIFT_TICKS = 90 * 20;
    /**
     * The drift target lies 320 to 720 blocks horizontally from the hover column, in a random
     * direction.
     */
    private static final double DRIFT_MIN = 320;
    private static final double DRIFT_MAX = 720;

    /** How close a player has to be for him to exist while adrift. */
    private static final double DRIFT_SEEN = 160;

    /**
     * Bubble radius during battle. The player is held within 13.5 of the centre, which is 1.5
     * inside it.
     */
    public static final double BATTLE_RADIUS = 15.0;

    // --- Fight phases ---

    /** Tick at which each phase begins, in order; the last entry ends the fight. */
    public static final int[] PHASES = {
        0,
        160,
        340,
        520,
        660,
        760
    };

    /**
     * Nodes hisMove plays in turn when no gambit is used: 24, 25, 26, then 24 again.
     */
    private static final int[] YOUR_MOVES = {24, 25, 26};

    // --- Runtime ---

    private final Random rand = new Random();

    /** Players already spoken to; he does not open again until they step away. */
    private final Set<UUID> lingering = new HashSet<>();

    /** Players he has already noticed. */
    private final Set<UUID> noticed = new HashSet<>();

    /** Gambits already used in this talk. */
    private final Set<Integer> tried = new HashSet<>();

    /**
     * Loaded lazily by data(). reset sets it back to null, so the next access reloads it.
     */
    private InBetweenerData data;

    /**
     * His current entity, if one is spawned. It is forgotten and re-created when it has been
     * removed or ends up in another level.
     */
    private EntityInBetweener body;

    private Stage stage = Stage.NONE;

    /**
     * Ticks since the stage began. It advances once per tick: by mastersTalk while Order and Chaos
     * speak, otherwise by the main tick.
     */
    private int stageTicks;

    /** Who he is talking to. */
    private UUID visitor;

    /** The node on stage. */
    private int node = -1;

    /** What runs on the next server tick. */
    @Nullable
    private Runnable next;

    /** Bitmask of answers shown - the player can only pick what he was offered. */
    private int mask;

    /**
     * Beat of the node on stage. It is sent to the client and picks his pose, and beat 13 makes
     * him face away while he speaks.
     */
    private byte beat;

    // --- The interview itself, per visitor ---

    private int ego;
    /**
     * Raised by each answer's hunger. At HUNGER_TO_TURN or more, with suspicion at most
     * SUSPICION_TO_TURN, hisMove turns once to node 40.
     */
    private int hunger;
    /**
     * Raised or lowered per answer, plus three for contradicting a known fact, and clamped at
     * zero. Reaching SUSPICION_LIMIT sends the talk to node 72.
     */
    private int suspicion;
    /**
     * Summed from answers' pull and kept at zero or more; see PULL_LIMIT.
     */
    private int pull;
    /**
     * Bitmask of what the visitor has established. Answers OR in their sets bits, and effects 11
     * and 12 add 0x10 and 2. allowed, chooseGambit and some go branches test it.
     */
    private int facts;
    /**
     * Counts hisMove calls. Past MAX_ROUNDS the talk closes on node 74.
     */
    private int rounds;
    /**
     * Index into YOUR_MOVES, advanced each time one is played.
     */
    private int moves;
    /**
     * Summed from answers' annoy. At 5 it sends the talk once to node 87, and at 3 once to node
     * 82.
     */
    private int irritation;
    /**
     * Set once node 82 has been reached, so the irritation redirect to it fires at most once per
     * interview.
     */
    private boolean bluffed;
    /**
     * Set once node 87 has been reached, so the rant fires at most once per interview.
     */
    private boolean ranted;
    /**
     * Keeps the turn to node 40 to a single time per interview.
     */
    private boolean turned;
    /**
     * Keeps the balance remark, node 90, to a single time per interview.
     */
    private boolean imbalanced;

    /** Whether the visitor is held inside his bubble. */
    private boolean inside;

    /** Where he lies once broken. */
    private Vec3 fallenAt;

    // --- Timers for the scenes ---

    /** Shatter progress, 0-1. */
    private float crack;

    /**
     * stageTicks at the last counted blow. Blows closer than 4 ticks apart are ignored, and the
     * cracks knit once 60 ticks pass without one.
     */
    private int lastStrike;

    /**
     * Where the step glide starts. shattered and beginStep set it, and stepping falls back to the
     * hover spot when it is null.
     */
    private Vec3 stepFrom;

    /** Where the player is pinned during the freeze phase. */
    private Vec3 frozenAt;

    /** When he last mocked a blow. */
    private int lastMock;

    /** The hand absorbing was started with. */
    private InteractionHand absorbHand = InteractionHand.MAIN_HAND;

    private InBetweenerDirector() {
    }

    /**
     * Forgets in-memory state, including the cached data, so data() reloads it. Unlike restore and
     * revive, it neither edits the saved data nor removes the body; it only drops the reference.
     * It also resets Order and Chaos.
     */
    public void reset() {
        data = null;
        body = null;
        stage = Stage.NONE;
        visitor = null;
        node = -1;
        lingering.clear();
        noticed.clear();
        fallenAt = null;
        freeing = false;
        inside = false;
        OrderAndChaos.INSTANCE.reset();
    }

    /**
     * Caches the saved data on first use.
     */
    public InBetweenerData data() {
        if (data == null) {
            data = InBetweenerData.get();
        }
        return data;
    }

    /** Whether he still wears the Soul Gem. */
    public boolean wearsGem() {
        // All five must hold: the config lets him hold the stone, it has not been taken, he is not
        // absorbed, the Soul Stone item exists, and RelicTracker does not report the soul relic
        // elsewhere.
        return EternityConfig.inbetweener.holdsSoulStone && !data().gemTaken
                && !data().inBetweenerAbsorbed && soulStone() != null && !RelicTracker.INSTANCE.soulElsewhere();
    }

    @Nullable
    public static Item soulStone() {
        // Null when the Soul Stone item is unavailable, and callers check for that.
        return EnumInfinityStone.SOUL.getItem();
    }

    /** Who he is talking to right now, with the stage, or null. */
    @Nullable
    public String visitorName(MinecraftServer server) {
        // Same lookup as visitorPlayer. The result reads as the name followed by the stage in
        // brackets, for example "name (speaking)", and is null when the visitor is offline or no
        // stage runs.
        ServerPlayer player = visitor == null ? null : server.m_6846_().m_11259_(visitor);
        return player == null || stage == Stage.NONE
                ? null : player.m_7755_().getString() + " (" + stage.name().toLowerCase() + ")";
    }

    // --- Editor ---

    public void restore() {
        // Returns the whole encounter to its untouched state. It ends any scene, removes Order and
        // Chaos, clears every saved flag, memory and cast-out, and removes the body, so the next
        // tick spawns a fresh hovering one.
        InBetweenerData d = data();
        abandon();
        OrderAndChaos.INSTANCE.vanish();
        d.broken = false;
        d.adrift = false;
        d.wrathAt = -1;
        d.gemTaken = false;
        d.gemHolder = "";
        d.chaosAbsorbed = false;
        d.orderAbsorbed = false;
        d.inBetweenerAbsorbed = false;
        d.memories.clear();
        d.castOut.clear();
        // Marks the saved data changed so the cleared state is written out.
        d.m_77762_();
        lingering.clear();
        fallenAt = null;
        freeing = false;
        if (body != null) {
            body.m_146870_();
            body = null;
        }
    }

    // --- Tick ---

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase of each server tick is handled.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Nothing runs without a server, its overworld or any online player, and the clock does
        // not advance then either.
        if (server == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null
                || server.m_6846_().m_11314_().isEmpty()) {
            return;
        }

        // The deferred action is cleared before it runs, so an action that schedules another keeps
        // the new one for the following tick.
        if (next != null) {
            Runnable r = next;
            next = null;
            r.run();
        }

        InBetweenerData d = data();
        // The clock counts only ticks that get this far, and it is the time base for wrath, drift
        // and cast-outs. The data is marked for saving every 200 ticks rather than every tick.
        d.clock++;
        if (d.clock % 200 == 0) {
            d.m_77762_();
        }

        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());

        // Checked before the nexus test, so a due wrath still clears its timer and casts him
        // adrift when the nexus is not loaded.
        if (d.wrathAt >= 0 && d.clock >= d.wrathAt) {
            wrath(nexus);
        }

        // With the nexus missing or the feature turned off, any encounter is dropped and his body
        // removed, on every tick.
        if (nexus == null || !EternityConfig.inbetweener.enabled) {
            abandon();
            vanish();
            return;
        }

        // Every 100 ticks, everyone in the nexus receives the remaining countdown in ticks; with
        // 2400 ticks left, 2400 is sent.
        if (d.wrathAt >= 0 && d.clock % 100L == 0) {
            EternityNetwork.sendToDimension(new MsgInBetweener(MsgInBetweener.WRATH_SOON,
                    (int) (d.wrathAt - d.clock)), Nexus.dimension());
        }

        // Looked up before mastersTalk and summon, and again below, because either may end the
        // encounter.
        ServerPlayer player = visitorPlayer();

        // Once he is adrift, only Order and Chaos's talk and a possible absorption run. There is
        // no barrier, approach or other stage here.
        if (d.adrift) {
            mastersTalk(nexus, player);
            EntityInBetweener entity = drift(nexus);
            // The main path is not reached while adrift, so the absorb ticks are counted here.
            // With no body to absorb, the stage is abandoned.
            if (stage == Stage.ABSORBING) {
                stageTicks++;
                if (entity == null) {
                    abandon();
                } else {
                    absorbing(entity, player);
                }
            }
            return;
        }

        // Players within 96 blocks of the junction column. With none and no stage running, his
        // body is removed.
        List<ServerPlayer> near = new ArrayList<>();
        for (Player p : nexus.m_6907_()) {
            if (p instanceof ServerPlayer && horizontal(p) < PRESENCE_RANGE) {
                near.add((ServerPlayer) p);
            }
        }
        if (near.isEmpty() && stage == Stage.NONE) {
            vanish();
            return;
        }

        mastersTalk(nexus, player);

        // If the body cannot be spawned, nothing else runs this tick.
        EntityInBetweener entity = summon(nexus);
        if (entity == null) {
            return;
        }

        // mastersTalk has already counted this tick while Order and Chaos speak, so it is not
        // counted twice.
        if (!mastersSpeaking()) {
            stageTicks++;
        }
        barrier(nexus, entity);

        // Looked up again, since summon may have changed nothing but mastersTalk may have ended
        // the talk.
        player = visitorPlayer();

        // Skipped while Order and Chaos speak, because mastersTalk applies its own, wider range.
        if (stage != Stage.NONE && !mastersSpeaking()) {
            // A battle is not left by walking away; everything else is.
            if (player == null || player.m_9236_() != nexus
                    || (stage != Stage.BATTLE && (!player.m_6084_() || horizontal(player) > KEEP_RANGE))) {
                // abandon has set the stage to NONE, so the switch below takes the idle branch,
                // which needs no visitor.
                abandon();
                player = null;
            }
        }

        // NONE lets him watch and open a talk. SPEAKING keeps him facing the visitor and moves
        // unanswered nodes on, and each scene stage hands the body to its own method.
        switch (stage) {
            case NONE -> {
                hold(entity);
                watch(entity, near);
                // No new interview opens while Order and Chaos are active.
                if (!OrderAndChaos.INSTANCE.active()) {
                    approach(near);
                }
            }
            case SPEAKING -> {
                hold(entity);
                if (!mastersSpeaking()) {
                    // Beat 13 has him turn away from the visitor instead of toward them.
                    if (beat == 13) {
                        entity.faceAway(player, 0.15f);
                    } else {
                        entity.face(player, 0.2f);
                    }
                    // While swallowed, the visitor is kept within 4.8 of the bubble centre.
                    if (inside) {
                        confine(player, EntityInBetweener.bubbleCentre(), 4.8);
                    }
                    speaking(player);
                }
            }
            case SHATTERING -> {
                hold(entity);
                entity.face(player, 0.25f);
                shattering(entity, player);
            }
            case STEPPING -> stepping(entity, player);
            case BATTLE -> battle(entity, player);
            case ABSORBING -> absorbing(entity, player);
        }
    }

    /**
     * Advances a talk led by Order and Chaos. It survives walking out to one and a half times the
     * wrath radius, but it ends on death, absence or leaving the nexus, and abandon then sets the
     * two fighting.
     */
    private void mastersTalk(ServerLevel nexus, @Nullable ServerPlayer player) {
        if (!mastersSpeaking()) {
            return;
        }
        if (player == null || player.m_9236_() != nexus || !player.m_6084_() || horizontal(player) > EternityConfig.inbetweener.wrathRadius * 1.5) {
            abandon();
            return;
        }
        stageTicks++;
        speaking(player);
    }

    /**
     * Every stage change restarts stageTicks at zero.
     */
    private void setStage(Stage next) {
        stage = next;
        stageTicks = 0;
    }

    /**
     * True only on a SPEAKING node whose speaker is 1, the value deliver treats as Order and
     * Chaos.
     */
    private boolean mastersSpeaking() {
        return stage == Stage.SPEAKING && InBetweenerDialogue.node(node).speaker == 1;
    }

    @Nullable
    private ServerPlayer visitorPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || visitor == null ? null : server.m_6846_().m_11259_(visitor);
    }

    /**
     * Height is ignored. A player 9 blocks off in x and 12 in z from the junction is 15 blocks
     * away.
     */
    private static double horizontal(Entity entity) {
        double dx = entity.m_20185_() - Nexus.JUNCTION_X;
        // Horizontal distance from the junction's column, which he hovers over.
        double dz = entity.m_20189_() - Nexus.JUNCTION_Z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- His body ---

    @Nullable
    private EntityInBetweener summon(ServerLevel nexus) {
        // Once absorbed, he is never spawned and any body is removed.
        if (data().inBetweenerAbsorbed) {
            vanish();
            return null;
        }
        // A body that has been removed or changed level is forgotten and replaced below.
        if (body != null && (body.m_213877_() || body.m_9236_() != nexus)) {
            body = null;
        }
        if (body == null) {
            EntityInBetweener entity = new EntityInBetweener(nexus);
            // A broken body spawns lying at his fallen spot with no bubble and full drain.
            // Otherwise he spawns hovering with a bubble of 6.
            Vec3 at = data().broken ? fallenSpot() : hoverSpot();
            entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
            entity.setState(data().broken ? EntityInBetweener.State.FALLEN : EntityInBetweener.State.HOVER);
            entity.setBubble(data().broken ? 0.0F : 6.0F);
            entity.setDrain(data().broken ? 1.0F : 0.0F);
            body = entity;
            // If the level refuses the entity, body is cleared and this tick does nothing more.
            if (!nexus.m_7967_(entity)) {
                body = null;
                return null;
            }
        }
        // The gem he shows is refreshed from wearsGem every tick.
        body.setGem(wearsGem());
        return body;
    }

    /**
     * Removes his body and forgets who he has noticed, so each player is greeted again when he
     * reappears.
     */
    private void vanish() {
        if (body != null) {
            body.m_146870_();
            body = null;
        }
        noticed.clear();
    }

    /** Whether this entity is his current body. */
    public boolean claim(EntityInBetweener entity) {
        return entity == body;
    }

    /**
     * Fixed point above the junction, which hold and stepping glide toward.
     */
    private static Vec3 hoverSpot() {
        return new Vec3(512.5, 126.1, -511.5);
    }

    private Vec3 fallenSpot() {
        // fallenAt is set when a step begins or is interrupted, and cleared by restore, revive and
        // castAdrift. Without it he lies at a fixed point on the floor at y 120.
        return fallenAt != null ? fallenAt : new Vec3(512.5, 120.0, -504.0);
    }

    // --- His adrift sequence ---

    /** Lifts him off and sets his drift in motion. */
    private void castAdrift() {
        InBetweenerData d = data();
        // Does nothing once he is adrift or absorbed, so repeated wraths cannot restart the drift.
        if (d.adrift || d.inBetweenerAbsorbed) {
            return;
        }
        // Starts from where his body is, or where he lies if none is spawned.
        Vec3 from = body != null ? body.m_20182_() : fallenSpot();
        double angle = rand.nextDouble() * Math.PI * 2;
        // With nextDouble 0.5 the distance is 520 blocks. At angle 0 the target is then x 1032.5,
        // z -511.5.
        double distance = DRIFT_MIN + rand.nextDouble() * (DRIFT_MAX - DRIFT_MIN);
        d.adrift = true;
        d.driftFromX = from.f_82479_;
        d.driftFromY = from.f_82480_;
        d.driftFromZ = from.f_82481_;
        d.driftX = 512.5 + Math.cos(angle) * distance;
        // Target height lies between 100 and 155.
        d.driftY = 100 + rand.nextDouble() * 55;
        d.driftZ = -511.5 + Math.sin(angle) * distance;
        // driftPosition measures its easing from this clock value.
        d.driftStart = d.clock;
        d.m_77762_();

        fallenAt = null;
        freeing = false;
        if (body != null) {
            body.setState(EntityInBetweener.State.ADRIFT);
            body.m_9236_().m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    EternitySounds.FAR_REVERSE.get(), SoundSource.HOSTILE, 3, 0.4f);
        }
    }

    /**
     * Position at the current clock. t runs from 0 to 1 over DRIFT_TICKS; 450 ticks in gives t
     * 0.25 and ease 0.15625, about 16% of the way. The slow bob is scaled by the same ease, so it
     * fades in as he leaves and is full at the target.
     */
    private Vec3 driftPosition() {
        InBetweenerData d = data();
        Vec3 to = new Vec3(d.driftX, d.driftY, d.driftZ);
        // Smoothstep from where he broke to where he drifts.
        double t = Mth.m_14008_((d.clock - d.driftStart) / (double) DRIFT_TICKS, 0, 1);
        double ease = t * t * (3 - 2 * t);
        Vec3 bob = new Vec3(Math.sin(d.clock * 0.004) * 1.5, Math.sin(d.clock * 0.011) * 0.6,
                Math.cos(d.clock * 0.004) * 1.5);
        Vec3 from = new Vec3(d.driftFromX, d.driftFromY, d.driftFromZ);
        return from.m_82549_(to.m_82546_(from).m_82490_(ease)).m_82549_(bob.m_82490_(ease));
    }

    /** Keeps his adrift body where the drift puts him, only while a player is near enough to see it. */
    @Nullable
    private EntityInBetweener drift(ServerLevel nexus) {
        // Once absorbed, he is removed instead of kept.
        if (data().inBetweenerAbsorbed) {
            vanish();
            return null;
        }
        Vec3 at = driftPosition();

        // He only needs to exist for a non-spectator within 160 blocks of his drift position. The
        // check compares squared distances.
        boolean seen = false;
        for (Player player : nexus.m_6907_()) {
            if (!player.m_5833_() && player.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_) < DRIFT_SEEN * DRIFT_SEEN) {
                seen = true;
                break;
            }
        }
        if (body != null && (body.m_213877_() || body.m_9236_() != nexus)) {
            body = null;
        }
        // An absorption in progress keeps him even when nobody is near.
        if (!seen && stage != Stage.ABSORBING) {
            vanish();
            return null;
        }

        if (body == null) {
            // New bodies are only tried on every tenth clock tick, so a refused spawn is not
            // retried each tick.
            if (data().clock % 10 != 0) {
                return null;
            }
            EntityInBetweener entity = new EntityInBetweener(nexus);
            entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, rand.nextFloat() * 360, 0);
            entity.setState(EntityInBetweener.State.ADRIFT);
            entity.setBubble(0);
            entity.setDrain(1);
            if (!nexus.m_7967_(entity)) {
                return null;
            }
            body = entity;
        }
        body.setGem(wearsGem());
        // While he is being absorbed he is left where he is.
        if (stage != Stage.ABSORBING) {
            body.setState(EntityInBetweener.State.ADRIFT);
            body.setBubble(0);
            body.setDrain(1);
            body.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
        return body;
    }

    /** Where he is drifting, or {@code null} when he is not adrift or already absorbed. */
    @Nullable
    public Vec3 driftPoint() {
        // Null when he is not adrift or already absorbed; otherwise his current eased position.
        return data().adrift && !data().inBetweenerAbsorbed ? driftPosition() : null;
    }

    /**
     * Lighter than restore. It undoes breaking, drift, absorption and wrath, and removes the body
     * so he respawns hovering, but it keeps memories, cast-outs, gem state and Order and Chaos's
     * absorption.
     */
    public void revive() {
        InBetweenerData d = data();
        abandon();

        d.broken = false;
        d.adrift = false;
        d.inBetweenerAbsorbed = false;
        d.wrathAt = -1;
        d.m_77762_();

        fallenAt = null;
        freeing = false;
        if (body != null) {
            body.m_146870_();
            body = null;
        }
    }

    /** Whether he is rising back to his hover spot just after shattering. */
    private boolean freeing;

    /**
     * Places the body in the stages where it stays put. While freeing, he rises to the hover spot
     * bubble-less; while broken, he is pinned at the fallen spot; otherwise he hovers with a
     * slight bob. During absorbing the FALLEN pose is not forced, so that stage's pose stays.
     */
    private void hold(EntityInBetweener entity) {
        if (freeing) {
            entity.setBubble(0);
            entity.glide(hoverSpot(), 0.1);
            return;
        } else if (data().broken) {
            if (stage != Stage.ABSORBING) {
                entity.setState(EntityInBetweener.State.FALLEN);
            }
            entity.setBubble(0);
            entity.setDrain(1);
            Vec3 at = fallenSpot();
            entity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            return;
        }
        entity.setBubble(6.0F);
        entity.setDrain(0);
        // The bob is ±0.15 high and repeats about every 126 ticks (2π / 0.05).
        entity.glide(hoverSpot().m_82520_(0, Math.sin(entity.f_19797_ * 0.05) * 0.15, 0), 0.1);
        // Other stages set their own poses, so HOVER is forced only when idle or while Order and
        // Chaos talk.
        if (stage == Stage.NONE || mastersSpeaking()) {
            entity.setState(EntityInBetweener.State.HOVER);
        }
    }

    /**
     * Turns him toward the nearest non-spectator within 48 blocks of his body, and greets each
     * player the first time they come that close.
     */
    private void watch(EntityInBetweener entity, List<ServerPlayer> near) {
        ServerPlayer nearest = null;
        double best = NOTICE_RANGE;
        for (ServerPlayer player : near) {
            double d = player.m_20270_(entity);
            if (!player.m_5833_() && d < best) {
                best = d;
                nearest = player;
            }

            // noticed.add is false for a known player, so the greeting fires once until the player
            // is forgotten past 64 blocks or by vanish. While he is broken, players are still
            // marked noticed, only without a greeting.
            if (d < NOTICE_RANGE && !player.m_5833_() && noticed.add(player.m_20148_()) && !data().broken) {
                status(player, "At the heart of the grey, something deigns to notice you.", ChatFormatting.GRAY);

                player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(EternitySounds.FAR_REVERSE.get()),
                        SoundSource.HOSTILE, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 1.5f, 0.6f, ThreadLocalRandom.current().nextLong()));
            } else if (d > 64.0) {
                noticed.remove(player.m_20148_());
            }
        }
        if (nearest != null && !data().broken) {
            entity.face(nearest, 0.08f);
        }
    }

    /**
     * Opens with the first eligible player in the list: alive, not a spectator, within 13 blocks
     * of the column, within 9 of y 120, not lingering, and not already in another story talk.
     */
    private void approach(List<ServerPlayer> near) {
        data();
        for (ServerPlayer player : near) {
            UUID id = player.m_20148_();
            double h = horizontal(player);
            // Going beyond 17 blocks clears lingering, so a player already spoken to must walk 4
            // blocks past talk range before he opens again.
            if (h > TALK_RANGE + 4) {
                lingering.remove(id);
            }
            if (!player.m_5833_() && player.m_6084_() && !(h > TALK_RANGE) && !(Math.abs(player.m_20186_() - 120.0) > 9)
                    && !lingering.contains(id) && !StoryDirector.INSTANCE.talking(player)) {
                begin(player);
                return;
            }
        }
    }

    // --- The interview ---

    private void begin(ServerPlayer player) {
        // Resets the interview counters and chooses the opening node. Being broken wins over all,
        // then an active cast-out, which also starts suspicion at 2, then the visitor's memory,
        // then whether he wears the gem.
        InBetweenerData data = data();
        visitor = player.m_20148_();
        ego = START_EGO;
        irritation = 0;
        moves = 0;
        rounds = 0;
        facts = 0;
        pull = 0;
        suspicion = 0;
        hunger = 0;
        imbalanced = false;
        ranted = false;
        bluffed = false;
        turned = false;
        inside = false;
        tried.clear();

        InBetweenerData.Memory memory = data.memory(visitor);
        int opening;
        if (data.broken) {
            opening = 62;
        } else if (refusing(visitor)) {
            opening = 80;
            suspicion = 2;
        } else if (memory == InBetweenerData.Memory.THIEF) {
            opening = 4;
        } else if (memory == InBetweenerData.Memory.WORTHY) {
            // A worthy visitor starts with ego 4.
            opening = 3;
            ego++;
        } else if (memory == InBetweenerData.Memory.DOUBTER) {
            opening = 6;
        } else if (memory == InBetweenerData.Memory.FOUGHT) {
            opening = 5;
        } else if (memory == InBetweenerData.Memory.LURED) {
            opening = 7;
        } else if (memory == InBetweenerData.Memory.MET) {
            opening = 2;
            // A visitor he has met starts with suspicion 1.
            suspicion = 1;
        } else {
            opening = wearsGem() ? 0 : 1;
        }
        speak(player, opening);
    }

    /**
     * Entry for every node. It records the node, applies its effect, works out which answers may
     * be offered, enters SPEAKING with fresh ticks, plays the voices, tells the client, then
     * delivers the lines.
     */
    private void speak(ServerPlayer player, int id) {
        node = id;
        // Nodes 82 and 84 lift the visitor's cast-out.
        if ((id == 82 || id == 84) && visitor != null) {
            data().castOut.remove(visitor);
        }

        InBetweenerDialogue.Node n = InBetweenerDialogue.node(id);
        beat = n.beat;
        // The effect runs before the mask is built, so answers that need the gem or a fact see its
        // result. Effect 11, for one, sets fact 0x10, which answers with requirement bit 8 need.
        effect(player, n.effect);

        // Work out which answers stand after what has happened so far.
        mask = 0;
        // Bit i stands for answer i. If answers 0 and 2 are allowed, the mask is 5.
        for (int i = 0; i < n.answers.length; i++) {
            if (allowed(player, n.answers[i])) {
                mask |= 1 << i;
            }
        }
        setStage(Stage.SPEAKING);

        if (n.speaker == 1) {
            voice(player, SoundEvents.f_11894_, 1.2f, 0.4f);
            voice(player, EternitySounds.ENTITY_GLITCH.get(), 1, 0.6f);
        } else {
            // A fallen body keeps its pose instead of taking the beat's.
            if (body != null && body.getState() != EntityInBetweener.State.FALLEN) {
                body.setState(pose(id, beat));
            }
            // Broken, his voice is fainter and lower.
            boolean faint = data().broken;
            voice(player, EternitySounds.ENTITY_VOICE.get(), faint ? 0.6f : 1.4f, faint ? 0.75f : 1.1f);
            if (!faint) {
                voice(player, EternitySounds.ENTITY_VOICE.get(), 1.2f, 0.55f);
            }
        }

        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.SPEAK, id, mask, beat), player);
        deliver(player, id, n);
    }

    /**
     * Plays the node through {@link Talk}: one line per '§'-prefixed part, then the allowed answers
     * as choices, or a pause after which the node moves on by itself.
     */
    private void deliver(ServerPlayer player, int id, InBetweenerDialogue.Node n) {
        // Lines on Order and Chaos's nodes come from them. Otherwise they come from his body, or
        // from the player when he has none.
        boolean masters = n.speaker == 1;
        Entity him = masters ? null : body;
        Talk t = new Talk(player).at(him != null ? him : (Entity) player, 64);
        byte prev = 10;
        // Each part after a section sign starts with one code character followed by the line.
        // Parts with no text are skipped.
        for (String part : n.speech.split("\u00a7")) {
            if (part.isEmpty()) {
                continue;
            }
            char code = part.charAt(0);
            String text = part.substring(1).trim();
            if (text.isEmpty()) {
                continue;
            }
            byte who;
            Entity at;
            if (masters) {
                // On Order and Chaos's nodes, code '6' marks Order's line and any other code marks
                // Chaos's.
                boolean order = code == '6';
                who = order ? (byte) 16 : (byte) 15;
                at = order ? OrderAndChaos.INSTANCE.order() : OrderAndChaos.INSTANCE.chaos();
            } else {
                who = 10;
                at = him;
            }
            prev = who; // the question is asked by whoever spoke last
            t.line(who, at, text);
        }
        // A question is only asked when at least one answer is allowed. Otherwise it plays like a
        // statement and moves on after the pause.
        if (n.isQuestion() && mask != 0) {
            List<Talk.Choice> choices = new ArrayList<>();
            for (int i = 0; i < n.answers.length; i++) {
                if ((mask & (1 << i)) != 0) {
                    final int index = i;
                    final InBetweenerDialogue.Answer a = n.answers[i];
                    // The choice is not acted on inside the talk callback. It sets next, which
                    // onServerTick runs at the start of the following end-of-tick.
                    Talk.Branch then = c -> c.run(() -> next = () -> act(player, MsgInBetweenerAct.ANSWER, id, index));
                    choices.add(a.kind == 1 ? Talk.act(a.text, then)
                            : Talk.say(a.text, then));
                }
            }

            t.ask(prev, masters ? null : him, choices.toArray(new Talk.Choice[0]));
        } else {
            // Guarded by node and stage, so nothing happens if the node has changed or the talk
            // ended during the pause.
            t.pause(10).run(() -> next = () -> {
                if (node == id && stage == Stage.SPEAKING) {
                    go(player, InBetweenerDialogue.node(id).then);
                }
            });
        }
        StoryDirector.INSTANCE.talk(player, t);
    }

    /** His pose for a node's beat. */
    private static EntityInBetweener.State pose(int id, byte beat) {
        // Nodes 60 and 61 always use the FREE pose, whatever their beat.
        if (id == 60 || id == 61) {
            return EntityInBetweener.State.FREE;
        }
        return switch (beat) {
            case 1, 6 -> EntityInBetweener.State.ASCEND;
            case 2 -> EntityInBetweener.State.HOVER;
            case 3 -> EntityInBetweener.State.TAP;
            case 9 -> EntityInBetweener.State.BECKON;
            case 10 -> EntityInBetweener.State.OFFER;
            case 11 -> EntityInBetweener.State.PRESS;
            case 12 -> EntityInBetweener.State.LAUGH;
            case 16 -> EntityInBetweener.State.WARP;
            default -> EntityInBetweener.State.SPEAK;
        };
    }

    /** Whether an answer may be offered, given its requirement bits. */
    private boolean allowed(ServerPlayer player, InBetweenerDialogue.Answer answer) {
        // Every requirement bit set must be met: 1 gem worn, 2 any regulator held, 0x20 a
        // regulator holding the eternity entry, 8 fact 0x10, 0x10 fact 4, 4 a Soul Stone in the
        // inventory. A req of 0 always passes.
        int req = answer.req;
        if ((req & 1) != 0 && !wearsGem()) {
            return false;
        }
        if ((req & 2) != 0 && !ItemAstralRegulator.holdsRegulator(player)) {
            return false;
        }
        if ((req & 0x20) != 0 && !ItemAstralRegulator.holds(player, "eternity:eternity")) {
            return false;
        }
        if ((req & 8) != 0 && (facts & 0x10) == 0) {
            return false;
        }
        if ((req & 0x10) != 0 && (facts & 4) == 0) {
            return false;
        }
        if ((req & 4) != 0 && findSoulStone(player) < 0) {
            return false;
        }
        return true;
    }

    /** How long a node holds while it is being read. */
    private static int readingTicks(int id) {
        // Formatting codes are stripped before counting. 140 plain characters give 140 / 1.4 + 20
        // = 120 ticks.
        String plain = ChatFormatting.m_126649_(InBetweenerDialogue.node(id).speech);
        return (int) ((plain == null ? 0 : plain.length()) / 1.4f) + 20;
    }

    private void speaking(ServerPlayer player) {
        // A statement moves on by itself only when no story talk runs for the player and
        // readingTicks + 100 ticks have passed, which is 220 ticks for 140 characters.
        if (StoryDirector.INSTANCE.talking(player)) {
            return;
        }
        // A question with answers waits; anything else moves on once read.
        if (InBetweenerDialogue.isQuestion(node) && mask != 0) {
            return;
        }
        if (stageTicks < readingTicks(node) + 100) {
            return;
        }
        go(player, InBetweenerDialogue.node(node).then);
    }

    /** The visitor's move: 0 picks an answer, 1 advances a statement, 2 strikes the bubble. */
    public void act(ServerPlayer player, byte action, int question, int choice) {
        // Only the current visitor inside the nexus is heard. Strikes skip the node checks, while
        // continue and answer must name the node on stage.
        if (!player.m_20148_().equals(visitor) || player.m_9236_().m_46472_() != Nexus.dimension()) {
            return;
        }
        if (action == MsgInBetweenerAct.STRIKE) {
            strike(player);
            return;
        }
        if (stage != Stage.SPEAKING || question != node) {
            return;
        }
        InBetweenerDialogue.Node n = InBetweenerDialogue.node(node);

        if (action == MsgInBetweenerAct.CONTINUE) {
            if (!n.isQuestion() || mask == 0) {
                // Continue is honoured once the node has been up for its reading time, capped at
                // 30 ticks.
                if (stageTicks >= Math.min(readingTicks(node), 30)) {
                    go(player, n.then);
                }
            }
            return;
        }

        // Only an in-range answer that the mask offered is taken.
        if (choice < 0 || choice >= n.answers.length || (mask & (1 << choice)) == 0) {
            return;
        }
        InBetweenerDialogue.Answer answer = n.answers[choice];

        // Worked example: suspicion 2 and an answer adding 1 that contradicts a known fact give 2
        // + 1 + 3 = 6. That reaches SUSPICION_LIMIT, so checked sends the talk to 72 unless pull
        // is already at 3.
        ego += answer.ego;
        hunger += answer.hunger;
        pull = Math.max(0, pull + answer.pull);
        irritation += answer.annoy;
        // An answer consistent with a known fact lowers suspicion by one instead of adding its own
        // suspicion.
        if (answer.consistentWith != 0 && (facts & answer.consistentWith) != 0) {
            suspicion--;
        } else {
            suspicion += answer.suspicion;
        }
        // An answer contradicting an established fact costs heavily.
        if ((facts & answer.contradicts) != 0) {
            suspicion += 3;
        }
        suspicion = Math.max(0, suspicion);
        // Facts are set after the checks, so an answer's own sets bits never count as consistent
        // with or contradicted by itself.
        facts |= answer.sets;

        int destination = answer.next;
        // Limits are only checked on his own nodes while he is unbroken. Answers to Order and
        // Chaos, and to him when broken, go straight to their next.
        if (n.speaker == 0 && !data().broken) {
            destination = checked(answer.next);
        }
        go(player, destination);
    }

    /** Redirects the next node when pull, suspicion, ego or irritation have crossed their limits. */
    private int checked(int next) {
        // Checked in priority order, first match wins: pull, suspicion, lost ego, then one rant at
        // irritation 5 and one bluff at 3. With irritation 4, neither shown yet and next 30, the
        // rant is skipped and the bluff returns 82.
        if (pull >= PULL_LIMIT) {
            return 56;
        }
        if (suspicion >= SUSPICION_LIMIT) {
            return 72;
        }
        if (ego <= 0 && !cornered(next)) {
            return 73;
        }
        if (irritation >= 5 && !ranted && next != 73) {
            ranted = true;
            return 87;
        }
        if (irritation >= 3 && !bluffed && next != 87 && next != 83) {
            bluffed = true;
            return 82;
        }
        // Reaching 82 or 87 directly also uses up the matching one-shot.
        if (next == 82) {
            bluffed = true;
        }
        if (next == 87) {
            ranted = true;
        }
        return next;
    }

    /** Nodes that a lost ego does not override. */
    private static boolean cornered(int next) {
        // Nodes that keep their course even after ego is lost.
        return next == 84
                || next == 85
                || next == 86
                || next == 89
                || next == 82
                || next == 83
                || next == 87
                || next == 45;
    }

    private void go(ServerPlayer player, int next) {
        // Codes from 1000 up are actions, not nodes: close, refuse, battle, shatter, step, his
        // move, two branching checks, a fight, absorb and spit out. Any other value is spoken as a
        // node.
        switch (next) {
            case 1000 -> finish(player);
            case 1001 -> refuse(player);
            case 1002 -> beginBattle(player);
            case 1003 -> beginShatter(player);
            case 1004 -> beginStep(player);
            case 1005 -> speak(player, hisMove());
            case 1006 -> {
                // With ego 4 or more and suspicion 3 or less the talk goes to 46. Otherwise
                // suspicion rises by 2 and goes to 72 on reaching 6, or to 47 below that.
                if (ego >= 4 && suspicion <= 3) {
                    speak(player, 46);
                } else {
                    suspicion += 2;
                    speak(player, suspicion >= SUSPICION_LIMIT ? 72 : 47);
                }
            }
            case 1007 -> {
                // Fact 1 or 8, or a thief memory, marks the player a thief.
                boolean thief = (facts & 9) != 0
                        || data().memory(player.m_20148_()) == InBetweenerData.Memory.THIEF;
                speak(player, thief ? 57 : 58);
            }
            case 1008 -> {
                OrderAndChaos.INSTANCE.fight();
                finish(player);
            }
            case 1009 -> {
                // Node 69 is spoken first, then absorbing starts with the hand that holds the
                // regulator, the main hand if both do.
                speak(player, 69);
                beginAbsorb(player,
                        isRegulator(player.m_21205_()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            }
            case 1010 -> spit(player);
            default -> speak(player, next);
        }
    }

    /**
     * His next node: the round limit, the balance remark, the turn, then on odd rounds an untried
     * gambit, otherwise one of your moves in turn.
     */
    private int hisMove() {
        // Each call is a round. Without interruptions, round 1 plays a gambit, round 2 plays 24,
        // round 3 the next gambit if any, and round 4 plays 25.
        rounds++;
        if (rounds > MAX_ROUNDS) {
            return 74;
        }
        // From round 2 on, behindThem is asked, at most once per interview.
        if (!imbalanced && rounds >= 2 && visitor != null
                && StoryDirector.INSTANCE.behindThem(visitor)) {
            imbalanced = true;
            return 90;
        }
        if (!turned && hunger >= HUNGER_TO_TURN && suspicion <= SUSPICION_TO_TURN) {
            turned = true;
            return 40;
        }
        int gambit = chooseGambit();
        if (rounds % 2 == 1 && gambit >= 0) {
            tried.add(gambit);
            return gambit;
        }
        return YOUR_MOVES[moves++ % YOUR_MOVES.length];
    }

    /** An untried gambit fitting what is known, or -1 when none is left. */
    private int chooseGambit() {
        // Picked in order: 32 when fact 1 is known and he wears the gem; 35 at ego 2 or less; 33
        // then 34 once fact 2 is known; 30; then any remaining entry of GAMBITS, skipping 32
        // without the gem.
        if ((facts & 1) != 0 && wearsGem() && !tried.contains(32)) {
            return 32;
        }
        if (ego <= 2 && !tried.contains(35)) {
            return 35;
        }
        if ((facts & 2) != 0) {
            if (!tried.contains(33)) {
                return 33;
            }
            if (!tried.contains(34)) {
                return 34;
            }
        }
        if (!tried.contains(30)) {
            return 30;
        }
        for (int gambit : InBetweenerDialogue.GAMBITS) {
            if (!tried.contains(gambit) && (gambit != 32 || wearsGem())) {
                return gambit;
            }
        }
        return -1;
    }

    /**
     * Applies a node's side effect by its number; 0 and unknown numbers do nothing.
     */
    private void effect(ServerPlayer player, int effect) {
        InBetweenerData d = data();
        UUID id = player.m_20148_();
        switch (effect) {
            case 1 -> {
                // Only a successful handover marks the thief and announces it to every player.
                if (giveGem(player)) {
                    d.remember(id, InBetweenerData.Memory.THIEF);

                    MutableComponent notice = Component
                            .m_237113_(player.m_7755_().getString() + " has stolen the Soul Gem from the In-Betweener.");
                    notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.GOLD));
                    player.f_8924_.m_6846_().m_240416_(notice, false);
                }
            }
            case 2 -> {
                boon(player);
                d.remember(id, InBetweenerData.Memory.WORTHY);
            }
            case 3 -> d.remember(id, InBetweenerData.Memory.DOUBTER);
            case 4 -> {
                returnGem(player);
                OrderAndChaos.INSTANCE.gemReturned();
            }
            case 5 -> OrderAndChaos.INSTANCE.resonate();
            case 6 -> OrderAndChaos.INSTANCE.angerOrder();
            case 7 -> {
                OrderAndChaos.INSTANCE.angerOrder();
                OrderAndChaos.INSTANCE.amuseChaos();
            }
            case 8 -> OrderAndChaos.INSTANCE.angerBoth();
            case 9 -> swallow(player);
            case 10 -> {
                curse(player);
                d.remember(id, InBetweenerData.Memory.LURED);
            }
            // Records fact 0x10, which unlocks answers with requirement bit 8.
            case 11 -> facts |= 0x10;
            case 12 -> {
                facts |= 2;
                // Records fact 2, which opens gambits 33 and 34, and raises ego back to at least
                // 3.
                ego = Math.max(ego, 3);
            }
            default -> {
            }
        }

        // Anyone who hears him speak and has no memory yet is remembered as met. Order and Chaos's
        // nodes do not count.
        if (d.memory(id) == InBetweenerData.Memory.NONE && InBetweenerDialogue.node(node).speaker == 0) {
            d.remember(id, InBetweenerData.Memory.MET);
        }

    }

    /** Pulls the player inside his bubble. */
    private void swallow(ServerPlayer player) {
        // Places the player 3.5 from the bubble centre on their own side, one block lower. inside
        // then lets the barrier pass them and makes SPEAKING confine them.
        inside = true;

        Vec3 centre = EntityInBetweener.bubbleCentre();
        Vec3 away = new Vec3(player.m_20185_() - centre.f_82479_, 0, player.m_20189_() - centre.f_82481_);
        away = away.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : away.m_82541_();
        Vec3 at = centre.m_82549_(away.m_82490_(3.5)).m_82520_(0, -1, 0);
        EntityDestroyerArmor.place(player, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());

        player.m_9236_().m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 4, 0.6f);
        player.m_9236_().m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, SoundEvents.f_11983_, SoundSource.HOSTILE, 2, 0.4f);
    }

    private static void curse(ServerPlayer player) {
        // Three effects, each for 24000 ticks.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24000, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24000, 0));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 24000, 1));
        // Takes up to ten levels.
        player.m_6749_(-Math.min(player.f_36078_, 10));
    }

    private static void boon(ServerPlayer player) {
        // Gives 30 levels, heals to full and adds four effects. The first two last 24000 ticks,
        // the others 1200 and 2400.
        player.m_6749_(30);
        player.m_5634_(player.m_21233_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 60 * 20, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 60 * 20, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20 * 60, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 120, 3));

        voice(player, SoundEvents.f_12275_, 1, 0.5f);
        voice(player, EternitySounds.OMEN_SHIMMER.get(), 1.5f, 0.7f);
    }

    /** Hands his Soul Gem to the player, if he still wears it. */
    private boolean giveGem(ServerPlayer player) {
        // Returns false and changes nothing unless he wears the gem. Otherwise it records the
        // holder by display name, marks the stone as claimed by the player, and puts it in the
        // inventory or drops it when there is no room.
        InBetweenerData d = data();
        Item stone = soulStone();
        if (!wearsGem() || stone == null) {
            return false;
        }
        d.gemTaken = true;
        d.gemHolder = player.m_7755_().getString();
        d.m_77762_();

        ItemStack stack = new ItemStack(stone);
        Relics.claim(stack, player);
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        // Pushes the inventory change to the player.
        player.f_36095_.m_38946_();

        if (body != null) {
            body.setGem(false);
        }
        voice(player, EternitySounds.OMEN_SHIMMER.get(), 1.5f, 0.8f);
        voice(player, EternitySounds.RIFT_CLOSE.get(), 1, 1.4f);
        return true;
    }

    /** The slot holding a true Soul Stone, else any Soul Stone, else -1. */
    private static int findSoulStone(ServerPlayer player) {
        // Scans every inventory slot. A true stone returns at once; otherwise the first plain one
        // found is kept.
        Item stone = soulStone();
        if (stone == null) {
            return -1;
        }
        int found = -1;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() == stone) {
                if (Relics.isTrue(stack)) {
                    return i;
                }
                if (found < 0) {
                    found = i;
                }
            }
        }
        return found;
    }

    private void returnGem(ServerPlayer player) {
        // Takes one stone from the slot findSoulStone picks, and a true one also releases the soul
        // relic. With no stone, nothing changes.
        int slot = findSoulStone(player);
        if (slot < 0) {
            return;
        }
        if (Relics.isTrue(player.m_150109_().m_8020_(slot))) {
            Relics.release(Relics.Kind.SOUL_STONE);
        }
        player.m_150109_().m_8020_(slot).m_41774_(1);
        player.f_36095_.m_38946_();

        InBetweenerData d = data();
        d.gemTaken = false;
        d.gemHolder = "";
        d.m_77762_();
        if (body != null) {
            body.setGem(true);
        }
        voice(player, EternitySounds.RIFT_OPEN.get(), 1.2f, 1.5f);
    }

    // --- Leaving ---

    private void finish(ServerPlayer player) {
        // Ends a talk normally. The player becomes lingering, so approach will not reopen the talk
        // until they walk away, and the client closes its view.
        setStage(Stage.NONE);
        visitor = null;
        inside = false;
        lingering.add(player.m_20148_());
        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.CLOSE, 0), player);
    }

    private void abandon() {
        // Ends the running stage without completing it and undoes each scene's partial changes.
        // Does nothing when no stage runs.
        if (stage == Stage.NONE) {
            return;
        }
        // Read before the stage is cleared, since mastersSpeaking depends on it.
        boolean masters = mastersSpeaking();
        freeing = false;
        inside = false;
        ServerPlayer player = visitorPlayer();
        if (player != null) {
            EternityNetwork.send(new MsgInBetweener(
                    stage == Stage.BATTLE ? MsgInBetweener.BATTLE_END : MsgInBetweener.CLOSE, 0), player);
            lingering.add(player.m_20148_());
        }
        // Unfinished cracks are undone and the bubble goes back to 6.
        if (stage == Stage.SHATTERING || stage == Stage.BATTLE) {
            crack = 0;
            if (body != null) {
                body.setCrack(0);
                body.setBubble(6.0F);
            }
        }
        // An interrupted step leaves him lying where he got to.
        if (stage == Stage.STEPPING && body != null) {
            fallenAt = new Vec3(body.m_20185_(), 120.0, body.m_20189_());
        }
        if (stage == Stage.ABSORBING && body != null) {
            body.setState(EntityInBetweener.State.FALLEN);
        }
        setStage(Stage.NONE);
        visitor = null;

        // A talk with Order and Chaos that is cut short sets them fighting.
        if (masters) {
            OrderAndChaos.INSTANCE.fight();
        }
    }

    private void refuse(ServerPlayer player) {
        InBetweenerData d = data();
        // castOutMinutes 5 gives clock + 6000 ticks.
        long until = d.clock + EternityConfig.inbetweener.castOutMinutes * (long) TICKS_PER_MINUTE;
        // A cast-out only ever gets longer.
        Long current = d.castOut.get(player.m_20148_());
        if (current == null || current < until) {
            d.castOut.put(player.m_20148_(), until);
        }
        if (d.memory(player.m_20148_()) == InBetweenerData.Memory.NONE) {
            d.remember(player.m_20148_(), InBetweenerData.Memory.MET);
        }
        d.m_77762_();

        // After finish, he turns away from the player.
        finish(player);
        if (body != null) {
            body.faceAway(player, 1);
        }
    }

    /** Whether this player is still cast out. */
    private boolean refusing(UUID id) {
        // A cast-out lasts while its end tick lies strictly after the clock.
        Long until = data().castOut.get(id);
        return until != null && until > data().clock;
    }

    /** Puts the player back outside his bubble and ends the talk. */
    private void spit(ServerPlayer player) {
        // Sets the player 8.5 blocks from the centre's column at y 120, on their side and outside
        // the bubble of 6, then ends the talk.
        Vec3 centre = EntityInBetweener.bubbleCentre();
        Vec3 away = new Vec3(player.m_20185_() - centre.f_82479_, 0, player.m_20189_() - centre.f_82481_);
        away = away.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : away.m_82541_();
        Vec3 out = new Vec3(centre.f_82479_, 120.0, centre.f_82481_)
                .m_82549_(away.m_82490_(8.5));

        inside = false;
        EntityDestroyerArmor.place(player, out.f_82479_, out.f_82480_, out.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_9236_().m_6263_(null, out.f_82479_, out.f_82480_, out.f_82481_, EternitySounds.RIFT_CLOSE.get(),
                SoundSource.HOSTILE, 3, 1.4f);

        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.CAST_OUT, 0), player);
        finish(player);
    }

    // --- Breaking ---

    private void beginShatter(ServerPlayer player) {
        // Starts the timed scene. The client gets its length and the minimum blow, rounded up.
        setStage(Stage.SHATTERING);
        crack = 0;
        lastStrike = 0;
        if (body != null) {
            body.setState(EntityInBetweener.State.PRESS);
            body.setCrack(0);
        }
        player.m_9236_().m_6263_(null, 512.5, 127.0, -511.5, EternitySounds.AMBIENT_RUMBLE.get(), SoundSource.HOSTILE, 4, 0.7f);

        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.SHATTER, SHATTER_TICKS, (int) Math.ceil(EternityConfig.inbetweener.shatterBlow)), player);
    }

    private void shattering(EntityInBetweener body, ServerPlayer player) {
        // Without fresh blows the cracks slowly knit.
        if (stageTicks - lastStrike > 60) {
            crack = Math.max(0, crack - 0.003f);
        }
        body.setCrack(crack);

        // A ring every 30 ticks, its pitch climbing from 0.5 to 1 as the crack grows.
        if (stageTicks % 30 == 0) {
            player.m_9236_().m_6263_(null, 512.5, 127.0, -511.5, SoundEvents.f_11985_, SoundSource.HOSTILE, 2, 0.5f + crack * 0.5f);
        }

        // Reaching 1 breaks the bubble. If the 800 ticks run out first, the crack resets and the
        // talk goes on at node 59.
        if (crack >= 1) {
            shattered(body, player);
        } else if (stageTicks >= SHATTER_TICKS) {
            crack = 0;
            body.setCrack(0);
            body.setState(EntityInBetweener.State.HOVER);
            EternityNetwork.send(new MsgInBetweener(MsgInBetweener.CLOSE, 0), player);
            speak(player, 59);
        }
    }

    /** A blow at the bubble during the shatter scene. */
    private void strike(ServerPlayer player) {
        // Blows count only during shattering, from non-spectators, at least 4 ticks apart.
        if (stage != Stage.SHATTERING || stageTicks - lastStrike < 4 || player.m_5833_()) {
            return;
        }
        Vec3 eyes = player.m_20299_(1);
        Vec3 toward = EntityInBetweener.bubbleCentre().m_82546_(eyes);
        // surface is how far the eyes are outside the bubble of 6. Blows from more than 8 outside
        // or more than 1 inside are ignored.
        double surface = toward.m_82553_() - 6.0;
        if (surface > 8 || surface < -1) {
            return;
        }
        // The player has to be looking at the bubble.
        if (player.m_20252_(1).m_82526_(toward.m_82541_()) < 0.55) {
            return;
        }
        // Set before the force check, so glancing blows also hold off the knitting and count for
        // the 4-tick spacing.
        lastStrike = stageTicks;

        // With attack 7 at full charge, (0.2 + 0.8) × 7 = 7 plus any enchantment bonus. At half
        // charge it is 0.4 × 7 = 2.8 plus half the bonus.
        float charge = player.m_36403_(0.5f);
        float force = (float) player.m_21051_(Attributes.f_22281_).m_22135_();
        float enchant = EnchantmentHelper.m_44833_(player.m_21205_(), MobType.f_21640_);
        force = (0.2f + charge * charge * 0.8f) * force + enchant * charge;
        // A nearly full charge while falling and off the ground counts one and a half times, so 7
        // becomes 10.5, and a doubling then makes it 21.
        if (charge > 0.9f && player.f_19789_ > 0.0f && !player.m_20096_()) {
            force *= 1.5f;
        }

        // A charged regulator or the Power Stone doubles the blow.
        boolean softened = ItemAstralRegulator.holdsCharged(player)
                || (InfinityStones.scan(player) & InfinityStones.bit(EnumInfinityStone.POWER)) != 0;
        if (softened) {
            force *= 2;
        }

        // The swing's charge is reset whether or not the blow counts.
        player.m_36334_();

        // A blow below the configured minimum leaves the crack as it is. Otherwise it adds force
        // divided by the configured strength, so 21 against 100 adds 0.21.
        double needed = EternityConfig.inbetweener.shatterBlow;
        if (force < needed) {
            status(player, String.format("The blow glances off. It does not even notice. (%.0f of %.0f)", force, needed),
                    ChatFormatting.GRAY);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11985_, SoundSource.HOSTILE, 1, 1.6f);
            return;
        }

        crack += force / EternityConfig.inbetweener.shatterStrength;
        status(player, String.format("The glass cracks. (%.0f)", force), ChatFormatting.WHITE);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11983_, SoundSource.HOSTILE, 1.2f, 0.4f + crack * 0.6f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                EternitySounds.COMET_IMPACT.get(), SoundSource.HOSTILE, 0.8f, 1.4f);
    }

    private void shattered(EntityInBetweener body, ServerPlayer player) {
        // Marks him broken and sets the wrath for the configured seconds times 20 ticks ahead.
        InBetweenerData d = data();
        d.broken = true;
        d.wrathAt = d.clock + EternityConfig.inbetweener.wrathSeconds * 20L;
        d.m_77762_();

        crack = 0;
        body.setCrack(0);
        body.setBubble(0);

        ServerLevel world = (ServerLevel) body.m_9236_();

        world.m_6263_(null, 512.5, 127.0, -511.5, SoundEvents.f_11983_,
                SoundSource.HOSTILE, 8, 0.5f);
        world.m_6263_(null, 512.5, 127.0, -511.5,
                EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 8, 0.8f);
        world.m_6263_(null, 512.5, 127.0, -511.5,
                EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 8, 0.6f);

        // The whole nexus learns of the break. The countdown is sent too, unless Order and Chaos
        // are both absorbed.
        EternityNetwork.sendToDimension(new MsgInBetweener(MsgInBetweener.SHATTERED, 0), Nexus.dimension());

        if (!mastersGone()) {
            EternityNetwork.sendToDimension(new MsgInBetweener(MsgInBetweener.WRATH_SOON, (int) (d.wrathAt - d.clock)),
                    Nexus.dimension());
        }

        // Node 61 if fact 4 is known, else 60. speak moves the stage to SPEAKING, which ends the
        // shatter scene.
        speak(player, (facts & 4) != 0 ? 61 : 60);

        stepFrom = body.m_20182_();
        // freeing makes hold raise him toward the hover spot until the step begins.
        freeing = true;
    }

    private boolean mastersGone() {
        return data().orderAbsorbed && data().chaosAbsorbed;
    }

    /**
     * Sets fallenAt 7.5 blocks from the junction toward the player, at floor height 120. A player
     * straight above the junction gets the +z side.
     */
    private void beginStep(ServerPlayer player) {
        setStage(Stage.STEPPING);
        if (body != null) {
            stepFrom = body.m_20182_();

            // He falls toward the player.
            Vec3 toward = new Vec3(player.m_20185_() - 512.5, 0, player.m_20189_() - -511.5);
            toward = toward.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : toward.m_82541_();
            fallenAt = new Vec3(512.5, 120.0, -511.5)
                    .m_82549_(toward.m_82490_(7.5));

            body.setState(EntityInBetweener.State.STEP);
        }
        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.CLOSE, 0), player);
    }

    /**
     * Eases from stepFrom to the fallen spot over 70 ticks; at tick 35, t is 0.5 and he is
     * halfway. At 70 he lands with sound, then drain rises 1/40 a tick. At 110, freeing ends and
     * node 62 is spoken, or the stage simply ends when the visitor is gone.
     */
    private void stepping(EntityInBetweener entity, @Nullable ServerPlayer player) {
        Vec3 to = fallenSpot();
        if (stageTicks <= STEP_TICKS) {
            float t = stageTicks / (float) STEP_TICKS;
            t = t * t * (3 - 2 * t);
            Vec3 from = stepFrom != null ? stepFrom : hoverSpot();
            entity.m_6034_(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t, from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t);

            if (player != null) {
                entity.face(player, 0.2f);
            }

            if (stageTicks == STEP_TICKS) {
                entity.setState(EntityInBetweener.State.FALLEN);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        EternitySounds.RIFT_CLOSE.get(), SoundSource.HOSTILE, 4, 0.5f);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_12323_, SoundSource.HOSTILE, 2, 0.5f);
            }
            return;
        }
        entity.setDrain((stageTicks - STEP_TICKS) / (float) COLLAPSE_TICKS);
        if (stageTicks >= STEP_TICKS + COLLAPSE_TICKS) {
            freeing = false;
            if (player != null) {
                speak(player, 62);
            } else {
                setStage(Stage.NONE);
            }
        }
    }

    // --- Touching him ---

    /** A player touches his broken body; returns whether the touch was handled. */
    public boolean touched(ServerPlayer player) {
        // Only his broken body reacts, and only once he has stopped rising. Returns true whenever
        // the touch was taken here, including a plain message.
        if (body == null || !data().broken || player.m_5833_() || freeing) {
            return false;
        }

        boolean regulator = isRegulator(player.m_21205_());

        // During node 62, the visitor's touch starts absorbing if a regulator is in the main hand.
        // Otherwise, if he wears the gem, it moves the talk to node 63.
        if (stage == Stage.SPEAKING && player.m_20148_().equals(visitor) && node == 62) {
            if (regulator) {
                speak(player, 69);
                beginAbsorb(player, InteractionHand.MAIN_HAND);
            } else if (wearsGem()) {
                speak(player, 63);
            }
            return true;
        }
        // Any other running stage leaves the touch unhandled.
        if (stage != Stage.NONE) {
            return false;
        }

        // With no stage, a regulator starts absorbing at once. Otherwise the gem is taken if he
        // wears it, or an adrift body gets a message.
        if (regulator) {
            visitor = player.m_20148_();
            beginAbsorb(player, InteractionHand.MAIN_HAND);
            return true;
        } else if (wearsGem() && giveGem(player)) {
            data().remember(player.m_20148_(), InBetweenerData.Memory.THIEF);
            status(player, "You pluck the Soul Gem from his brow. He cannot even lift a hand to stop you.",
                    ChatFormatting.GOLD);

            MutableComponent notice = Component
                    .m_237113_(player.m_7755_().getString() + " has stolen the Soul Gem from the In-Betweener.");
            notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.GOLD));
            player.f_8924_.m_6846_().m_240416_(notice, false);
        } else if (data().adrift) {
            status(player, "He turns slowly in the void, grey and empty. He does not know you are there.",
                    ChatFormatting.GRAY);
        }
        return true;
    }

    /** Starts absorbing his broken body with the regulator in {@code hand}, if close enough. */
    public boolean tryAbsorb(ServerPlayer player, InteractionHand hand) {
        // Needs a spawned broken body in the player's level, within 12 blocks and no longer
        // rising, and no absorb or battle running.
        if (body == null || !data().broken || freeing || body.m_9236_() != player.m_9236_()
                || (body.m_20270_(player) > 12) || stage == Stage.ABSORBING || stage == Stage.BATTLE) {
            return false;
        }
        // During a talk only the visitor may absorb, and node 69 is spoken before the absorb stage
        // replaces SPEAKING.
        if (stage == Stage.SPEAKING && !player.m_20148_().equals(visitor)) {
            return false;
        }
        // The absorber becomes the visitor so that absorbing finds them through visitorPlayer.
        visitor = player.m_20148_();
        if (stage == Stage.SPEAKING) {
            speak(player, 69);
        }
        beginAbsorb(player, hand);
        return true;
    }

    private static boolean isRegulator(ItemStack stack) {
        return stack.m_41720_() instanceof ItemAstralRegulator;
    }

    private void beginAbsorb(ServerPlayer player, InteractionHand hand) {
        // The hand is kept for the final call that raises the regulator; stageTicks restart at
        // zero.
        absorbHand = hand;
        setStage(Stage.ABSORBING);
        if (body != null) {
            body.setState(EntityInBetweener.State.ABSORBING);
        }

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 4, 0.5f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), EternitySounds.FINALE_DRUMS.get(), SoundSource.HOSTILE, 2, 0.9f);
    }

    /** Draws him into the regulator; stops if the player no longer holds one. */
    private void absorbing(EntityInBetweener entity, @Nullable ServerPlayer player) {
        // Letting go of every regulator, or leaving, aborts through abandon, which lays him back
        // down.
        if (player == null || !ItemAstralRegulator.holdsRegulator(player)) {
            abandon();
            return;
        }
        // Particles every 4 ticks. The sound every 25 ticks climbs in pitch from 0.6 at tick 0 to
        // 1.6 at tick 100.
        if (stageTicks % 4 == 0) {
            EternityNetwork.sendToDimension(new MsgTribunalFx(
                    MsgTribunalFx.ABSORB, entity.m_20185_(), entity.m_20186_() + 0.4, entity.m_20189_(),
                    0, 0, 0, player.m_19879_(), 8), Nexus.dimension());
        }
        if (stageTicks % 25 == 0) {
            player.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 3, 0.6f + stageTicks / (float) ABSORB_TICKS);
        }
        if (stageTicks < ABSORB_TICKS) {
            return;
        }

        ItemStack stack = ItemAstralRegulator.raised(player, absorbHand);

        // A gem he still wears goes to the absorbing player first.
        if (wearsGem()) {
            giveGem(player);
        }

        // Records him in the raised regulator and sets the absorbed flag. After that, summon and
        // drift only remove his body.
        ItemAstralRegulator.absorb(stack, "eternity:inbetweener");
        InBetweenerData d = data();
        d.inBetweenerAbsorbed = true;
        d.m_77762_();

        player.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 6, 0.7f);
        MutableComponent notice = Component
                .m_237113_(player.m_7755_().getString() + " has drawn the In-Betweener into the Astral Regulator.");
        notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.GOLD));
        player.f_8924_.m_6846_().m_240416_(notice, false);

        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.CLOSE, 0), player);

        setStage(Stage.NONE);
        visitor = null;
        vanish();
    }

    /** A player hit his body; he answers at most once a second. */
    public void struck(ServerPlayer player) {
        // Limited by his body's own tick count, to one reply per 20 ticks.
        if (body == null || body.f_19797_ - lastMock < 20) {
            return;
        }
        lastMock = body.f_19797_;
        if (data().broken) {
            status(player, "He does not even flinch. There is nothing left in him to hurt.", ChatFormatting.GRAY);
        } else {
            status(player, "Your blow lands between one moment and the next, and never arrives.", ChatFormatting.GRAY);
            voice(player, EternitySounds.ENTITY_VOICE.get(), 0.8f, 1.6f);
        }
    }

    // --- The fight ---

    private void beginBattle(ServerPlayer player) {
        // Remembers the player as fought, widens the bubble to 15 as the arena and clears any
        // freeze point.
        setStage(Stage.BATTLE);
        data().remember(player.m_20148_(), InBetweenerData.Memory.FOUGHT);
        frozenAt = null;
        inside = false;
        if (body != null) {
            body.setState(EntityInBetweener.State.WARP);
            body.setBubble(15.0F);
        }

        Vec3 centre = EntityInBetweener.bubbleCentre();
        player.m_9236_().m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 6, 0.5f);
        player.m_9236_().m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, EternitySounds.FINALE_DRUMS.get(), SoundSource.HOSTILE, 4, 0.6f);

        EternityNetwork.send(new MsgInBetweener(MsgInBetweener.BATTLE, 0), player);
    }

    /**
     * The last entry is never returned as a phase, so ticks from 760 on stay in phase 4. 350 gives
     * phase 2, and 700 gives phase 4.
     */
    private static int phase(int ticks) {
        int phase = 0;
        for (int i = 0; i < PHASES.length - 1; i++) {
            if (ticks >= PHASES[i]) {
                phase = i;
            }
        }
        return phase;
    }

    private void battle(EntityInBetweener entity, @Nullable ServerPlayer player) {
        // A visitor who is gone ends the battle without messages.
        if (player == null) {
            endBattle(null);
            return;
        }

        int t = stageTicks;
        int phase = phase(t);

        // Announce each new phase as it begins.
        if (t > 0 && Arrays.binarySearch(PHASES, t) > 0 && t < PHASES[PHASES.length - 1]) {
            EternityNetwork.send(new MsgInBetweener(MsgInBetweener.BATTLE, phase), player);
            voice(player, EternitySounds.ENTITY_VOICE.get(), 1.6f, phase % 2 == 0 ? 1.1f : 0.55f);
            player.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 3, 0.6f + 0.15f * phase);
        }

        Vec3 centre = EntityInBetweener.bubbleCentre();
        // Fall distance is cleared each tick, so the throws and lifts here cause no fall damage.
        player.f_19789_ = 0;
        // Phase 3 holds the player by freezing them instead.
        if (phase != 3) {
            confine(player, centre, BATTLE_RADIUS - 1.5);
        }
        entity.face(player, 0.3f);

        float max = player.m_21233_();
        switch (phase) {
            // Alternately heals the player fully and takes most of their health.
            case 0 -> {
                entity.glide(centre.m_82520_(0, -0.9, 0), 0.1);
                // Every 25 ticks: even multiples (0, 50, 100, 150) heal fully, odd ones (25, 75,
                // 125) wound 65%.
                if (t % 25 == 0) {
                    if ((t / 25) % 2 == 0) {
                        player.m_21153_(max);
                    } else {
                        wound(player, 0.65f);
                    }
                }
            }

            case 1 -> {
                entity.glide(centre.m_82520_(0, -0.9, 0), 0.1);
                // Ticks 180, 220, 260 and 300 each wound 12%.
                if (t % 40 == 20) {
                    wound(player, 0.12f);
                }
            }

            // Throws the player to a random point inside and moves to the opposite side.
            case 2 -> {
                // Every 30 ticks from 360, the player is put at a random point within 11 of the
                // centre, flattened in height. He moves to the opposite side at 0.6 of that
                // offset.
                if (t % 30 == 0) {
                    Vec3 at = centre.m_82549_(randomInside(BATTLE_RADIUS - 4));
                    EntityDestroyerArmor.place(player, at.f_82479_, at.f_82480_, at.f_82481_,
                            player.m_146908_(), player.m_146909_());

                    Vec3 opposite = centre.m_82549_(centre.m_82546_(at).m_82490_(0.6));
                    entity.m_6034_(opposite.f_82479_, opposite.f_82480_ - 0.9, opposite.f_82481_);

                    player.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11852_, SoundSource.HOSTILE, 1.5f, 0.6f);
                    wound(player, 0.10f);
                }
            }

            // Freezes the player where they stand and drifts up in front of them.
            case 3 -> {
                // The freeze point is taken once, where whatever carries the player stands, and is
                // reapplied every other tick with velocity set to zero.
                if (frozenAt == null) {
                    frozenAt = EntityDestroyerArmor.mass(player).m_20182_();
                }
                player.m_20256_(Vec3.f_82478_);
                if (t % 2 == 0) {
                    EntityDestroyerArmor.place(player, frozenAt.f_82479_, frozenAt.f_82480_, frozenAt.f_82481_,
                            player.m_146908_(), player.m_146909_());
                }
                entity.glide(new Vec3(player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_())
                        .m_82549_(player.m_20154_().m_82490_(1.6)), 0.03);
            }

            // Closes in and, when the last phase ends, unmakes the player.
            default -> {
                // Phase 4 keeps pinning the player to the freeze point while he closes in faster,
                // 1.1 ahead of them at rate 0.08.
                if (frozenAt != null && t % 2 == 0) {
                    EntityDestroyerArmor.place(player, frozenAt.f_82479_, frozenAt.f_82480_, frozenAt.f_82481_,
                            player.m_146908_(), player.m_146909_());
                }
                entity.glide(new Vec3(player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_())
                        .m_82549_(player.m_20154_().m_82490_(1.1)), 0.08);
                // At tick 760 the player is unmade and the battle closed.
                if (t >= PHASES[PHASES.length - 1]) {
                    unmake(player, EternityDamage.inBetweener(entity));
                    endBattle(player);
                }
            }
        }
    }

    /** A random point in a flattened ball of the given radius. */
    private Vec3 randomInside(double radius) {
        // Rejection sampling. Cube points outside the unit ball are redrawn, about 48% of draws,
        // and the kept point is scaled by the radius, with its height at 0.6 of it.
        double x, y, z;
        do {
            x = rand.nextDouble() * 2 - 1;
            y = rand.nextDouble() * 2 - 1;
            z = rand.nextDouble() * 2 - 1;
        } while (x * x + y * y + z * z > 1);
        return new Vec3(x * radius, y * radius * 0.6, z * radius);
    }

    /** Puts a player back inside the sphere if they have got out. */
    private static void confine(ServerPlayer player, Vec3 centre, double radius) {
        // Measured by the Destroyer armor the player may be carried in, if any.
        Entity body = EntityDestroyerArmor.mass(player);
        // Measured from the middle of the carrier. When the player is carried, the room shrinks by
        // half the carrier's height, never below 1. At radius 13.5 with a carrier 4 tall, the room
        // is 11.5, and anything outside is set back 11 from the centre.
        double half = body.m_20206_() / 2;
        Vec3 off = body.m_20182_().m_82520_(0, half, 0).m_82546_(centre);
        double room = Math.max(1, radius - (body == player ? 0 : half));
        if (off.m_82553_() <= room) {
            return;
        }
        Vec3 back = centre.m_82549_(off.m_82541_().m_82490_(room - 0.5)).m_82520_(0, -half, 0);
        EntityDestroyerArmor.place(player, back.f_82479_, back.f_82480_, back.f_82481_, player.m_146908_(), player.m_146909_());
    }

    private static void wound(ServerPlayer player, float fraction) {
        // Spectators are spared. The fraction goes through the armor helper, followed by entity
        // event 2 and a sound.
        if (player.m_5833_()) {
            return;
        }
        EntityDestroyerArmor.wound(player, fraction);
        player.m_9236_().m_7605_(player, (byte) 2);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12323_,
                SoundSource.HOSTILE, 1, 0.8f);
    }

    /** Kills the entity outright, forcing death if the damage did not. */
    private static void unmake(LivingEntity living, DamageSource source) {
        // Spectators are skipped. 1e9 damage normally kills; if health remains, it is zeroed and
        // death is run with the same source.
        if (living instanceof Player && ((Player) living).m_5833_()) {
            return;
        }
        living.m_6469_(source, 1.0E9f);
        if (living.m_21223_() > 0.0f) {
            living.m_21153_(0.0f);
            living.m_6667_(source);
        }
    }

    private void endBattle(@Nullable ServerPlayer player) {
        // Closes the arena: the bubble returns to 6 and he hovers. The player, if any, lingers, so
        // the talk does not reopen at once.
        if (player != null) {
            EternityNetwork.send(new MsgInBetweener(MsgInBetweener.BATTLE_END, 0), player);
            lingering.add(player.m_20148_());
        }
        if (body != null) {
            body.setBubble(6.0F);
            body.setState(EntityInBetweener.State.HOVER);
        }
        frozenAt = null;
        setStage(Stage.NONE);
        visitor = null;
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Only the visitor's death during battle ends it early.
        if (stage == Stage.BATTLE && (event.getEntity() instanceof ServerPlayer)
                && event.getEntity().m_20148_().equals(visitor)) {
            endBattle((ServerPlayer) event.getEntity());
        }
    }

    // --- The barrier ---

    /** Pushes everything that has crossed into his bubble back out, and removes projectiles. */
    private void barrier(ServerLevel nexus, EntityInBetweener entity) {
        // The radius comes from his body: 0 when broken and 15 in battle. Below 1, nothing is
        // pushed.
        double radius = entity.getBubble();
        if (radius < 1) {
            return;
        }
        Vec3 centre = EntityInBetweener.bubbleCentre();
        // Candidates are searched in a box 3 blocks wider than the bubble on every side.
        AABB box = new AABB(centre.f_82479_ - radius - 3, centre.f_82480_ - radius - 3, centre.f_82481_ - radius - 3,
                centre.f_82479_ + radius + 3, centre.f_82480_ + radius + 3, centre.f_82481_ + radius + 3);

        for (Entity entityIn : nexus.m_45976_(Entity.class, box)) {
            // His own body, removed entities and Order and Chaos are left alone.
            if (entityIn == entity || entityIn.m_213877_() || entityIn instanceof EntityOrderChaos) {
                continue;
            }
            // The visitor is let in during the battle or while swallowed.
            if ((stage == Stage.BATTLE || inside)
                    && EntityDestroyerArmor.soul(entityIn).m_20148_().equals(visitor)) {
                continue;
            }
            // Entities with a carrier are skipped, as are spectators.
            if (EntityDestroyerArmor.carrier(entityIn) != null) {
                continue;
            }
            if (entityIn instanceof Player && ((Player) entityIn).m_5833_()) {
                continue;
            }

            // Measured from the middle of the entity rather than its feet.
            Vec3 mid = entityIn.m_20182_().m_82520_(0, entityIn.m_20206_() / 2, 0);
            Vec3 off = mid.m_82546_(centre);
            double d = off.m_82553_();
            // Only entities whose middle lies within 0.3 past the surface are affected. A
            // projectile there is removed with a sound.
            if (d >= radius + 0.3) {
                continue;
            }

            if (entityIn instanceof Projectile) {
                nexus.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_11985_, SoundSource.HOSTILE, 1, 1.5f);
                entityIn.m_146870_();
                continue;
            }

            // Others are set with their middle 0.6 outside the surface along their direction from
            // the centre; a bubble of 6 puts them 6.6 away. One at the very centre is sent along
            // +x.
            Vec3 dir = d < 1.0E-3 ? new Vec3(1, 0, 0) : off.m_82490_(1 / d);
            Vec3 out = centre.m_82549_(dir.m_82490_(radius + 0.6))
                    .m_82520_(0, -entityIn.m_20206_() / 2, 0);
            // Armor, players and other entities are each moved through their own call.
            if (entityIn instanceof EntityDestroyerArmor) {
                ((EntityDestroyerArmor) entityIn).put(out.f_82479_, out.f_82480_, out.f_82481_);
            } else if (entityIn instanceof ServerPlayer) {
                ((ServerPlayer) entityIn).f_8906_.m_9774_(out.f_82479_, out.f_82480_, out.f_82481_,
                        entityIn.m_146908_(), entityIn.m_146909_());
            } else {
                entityIn.m_6021_(out.f_82479_, out.f_82480_, out.f_82481_);
            }
            // Push outward, never downward.
            entityIn.m_20256_(entityIn.m_20184_().m_193103_(Direction.Axis.X, dir.f_82479_ * 0.3));
            entityIn.m_20256_(entityIn.m_20184_().m_193103_(Direction.Axis.Y,
                    Math.max(0, dir.f_82480_ * 0.3)));
            entityIn.m_20256_(entityIn.m_20184_().m_193103_(Direction.Axis.Z, dir.f_82481_ * 0.3));
            entityIn.f_19864_ = true;
        }
    }

    // --- Wrath ---

    /** When the wrath timer runs out: casts him adrift and brings Order and Chaos to the nearest player. */
    private void wrath(@Nullable ServerLevel nexus) {
        // The timer is cleared first, so the wrath fires once. Any stage but battle is abandoned
        // and he is cast adrift; unless both masters are absorbed or the nexus is absent, Order
        // and Chaos then arrive with sound and words.
        InBetweenerData d = data();
        d.wrathAt = -1;
        d.m_77762_();

        if (stage != Stage.NONE && stage != Stage.BATTLE) {
            abandon();
        }

        castAdrift();
        if (mastersGone() || nexus == null) {
            return;
        }

        EternityNetwork.sendToDimension(new MsgInBetweener(MsgInBetweener.WRATH, 0), Nexus.dimension());
        Vec3 centre = EntityInBetweener.bubbleCentre();
        nexus.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, EternitySounds.FINALE_DRUMS.get(), SoundSource.HOSTILE, 16, 0.5f);
        nexus.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 16, 0.5f);

        if (!d.inBetweenerAbsorbed) {
            if (!d.orderAbsorbed) {
                OrderAndChaos.say(nexus, true, "Look at him. There is nothing left in him to put back.");
            }
            if (!d.chaosAbsorbed) {
                OrderAndChaos.say(nexus, false, "Let him float. He always did want to see the place.");
            }
        }

        // The gem holder within range is addressed first, otherwise the nearest player.
        double radius = EternityConfig.inbetweener.wrathRadius;
        // Among living non-spectators within the wrath radius of the bubble centre, one whose name
        // matches the gem holder and who carries a Soul Stone wins. Otherwise the closest one is
        // chosen.
        ServerPlayer thief = null;
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : nexus.m_6907_()) {
            double dist = Math.sqrt(player.m_20275_(centre.f_82479_, centre.f_82480_, centre.f_82481_));
            if ((player instanceof ServerPlayer) && !player.m_5833_() && player.m_6084_() && !(dist > radius)) {
                if (player.m_7755_().getString().equals(d.gemHolder) && (findSoulStone((ServerPlayer) player) >= 0)) {
                    thief = (ServerPlayer) player;
                }

                if (dist < best) {
                    best = dist;
                    nearest = (ServerPlayer) player;
                }
            }

        }

        ServerPlayer speaker = thief != null ? thief : nearest;
        OrderAndChaos.INSTANCE.arrive(nexus, speaker);

        // No talk starts during a battle. The opening is 113 after absorption, 100 for the gem
        // holder and 101 otherwise, replaced by warned's node when the player was warned of
        // eternity.
        if (speaker != null && stage != Stage.BATTLE) {
            int opening = d.inBetweenerAbsorbed ? 113
                    : (thief != null ? 100 : 101);
            if (StoryDirector.INSTANCE.warnOfEternity(speaker)) {
                opening = InBetweenerDialogue.warned(opening);
            }
            converse(speaker, opening);
        }
    }

    /** Starts Order and Chaos talking to the player, or has them fight if one is already absorbed. */
    private void converse(ServerPlayer speaker, int opening) {
        // They talk only while both remain. With one absorbed, the other is set fighting instead.
        if (data().orderAbsorbed || data().chaosAbsorbed) {
            OrderAndChaos.INSTANCE.fight();
            return;
        }
        visitor = speaker.m_20148_();
        ego = START_EGO;
        facts = 0;
        pull = 0;
        suspicion = 0;
        hunger = 0;
        speak(speaker, opening);
    }

    /** Teleports the player to the nexus, facing him. */
    public static void visit(ServerPlayer player) {
        // Lands the player at a fixed point on the floor at y 120, about 19 blocks from the hover
        // column, then sets position and facing through the armor helper.
        double x = 499.0;
        double z = -498.0;
        Teleport.player(player, Nexus.dimension(), x, 120.0, z, false);
        EntityDestroyerArmor.place(player, x, 120.0, z, -135, -5);
    }

    /** Makes a pending wrath happen on the next tick. */
    public void hastenWrath() {
        // Setting wrathAt to the current clock makes it due, so the next tick, which advances the
        // clock first, fires it. With no pending wrath, nothing changes.
        InBetweenerData d = data();
        if (d.wrathAt >= 0) {
            d.wrathAt = d.clock;
        }
    }

    /** Brings Order and Chaos to this player in the nexus, unless both are absorbed. */
    public void summonMasters(ServerPlayer player) {
        // Does nothing outside the nexus or when both are absorbed. Otherwise it ends any stage,
        // and any Soul Stone in the inventory counts the player as the thief for the opening.
        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        if (nexus == null || player.m_9236_() != nexus || mastersGone()) {
            return;
        }
        abandon();
        OrderAndChaos.INSTANCE.arrive(nexus, player);
        boolean thief = findSoulStone(player) >= 0;
        converse(player, data().inBetweenerAbsorbed ? 113
                : (thief ? 100 : 101));
    }

    /**
     * Ends Order and Chaos's talk normally, so abandon's fight is not started.
     */
    void silenceMasters() {
        ServerPlayer player = visitorPlayer();
        if (mastersSpeaking() && player != null) {
            finish(player);
        }
    }

    // --- Broadcast ---

    private static void voice(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Sent only to this player, at their own position.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound),
                SoundSource.HOSTILE, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                volume, pitch, ThreadLocalRandom.current().nextLong()));
    }

    private static void status(ServerPlayer player, String text, ChatFormatting colour) {
        MutableComponent message = Component.m_237113_(text);
        message.m_6270_(message.m_7383_().m_131140_(colour));
        // Shown above the hotbar rather than in chat.
        player.m_5661_(message, true);
    }

}
