/*
 * Keeps every mind hold in one static map keyed by the thrall and drives the holds from Forge
 * events. reach creates or renews a hold. Each server tick checks a hold, carries out its stance,
 * fires powers and runs tests of will. free is the one path that ends a hold and tells clients.
 * Window requests go through owned, so a player can act only on their own thralls, and most
 * requests answer by resending the window's figures. Every change to a player's thralls ends in
 * entries, which rebuilds COMPANIONS and sends the owner their list.
 */
package com.veldeno.eternity.stones.mind;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.Superpower;
import com.veldeno.eternity.lib.lucraft.superpowers.SuperpowerHandler;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.stones.network.MsgMindControlAura;
import com.veldeno.eternity.stones.network.MsgMindControlCast;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;
import com.veldeno.eternity.stones.network.MsgMindControlLock;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;
import com.veldeno.eternity.stones.network.MsgMindControlResistance;
import com.veldeno.eternity.stones.network.MsgMindControlResult;
import com.veldeno.eternity.world.CosmicPowers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Mind Stone's hold on other minds, on the server. A caster reaches for the being it looks
 * at ({@link #reach}); a mind it takes follows its orders ({@link Stance}) for
 * {@code stones.mindControlSeconds}, until it drops to one heart, dies, or is let go. A player
 * held so is locked out of their own body and now and then gets a test of will; five won tests
 * break the hold.
 */
public final class MindControlManager {

    /** What a thrall does. The order is the wire format and the window's. */
    public enum Stance { FOLLOW, HOLD, HUNT }

    /** How far the Mind Stone reaches: 32 blocks, two chunks. */
    private static final double REACH = 32.0D;
    /** A thrall breaks free at this health: one heart. */
    private static final float BREAK_HEALTH = 2.0F;
    /**
     * Ticks between a player thrall's tests of will, 20 seconds: with five to win, a player is free
     * 100 seconds in at the soonest.
     */
    private static final int TEST_EVERY = 400;
    /** Ticks a test lasts. */
    private static final int TEST_TICKS = 60;
    /** Won tests that free a player. */
    private static final int WILL = 5;
    /** Ticks between an autopiloted thrall's powers. */
    private static final int AUTOCAST_EVERY = 60;

    /** Every held mind, by the thrall's UUID. */
    private static final Map<UUID, Hold> HOLDS = new LinkedHashMap<>();
    /** Each owner's companions on the ability bar, kept until their thralls change. */
    private static final Map<UUID, MindCompanions.Listed> COMPANIONS = new HashMap<>();
    /**
     * One generator shared by autocasting and by the placement of test windows.
     */
    private static final Random RANDOM = new Random();

    /** One held mind. */
    private static final class Hold {

        final UUID owner;
        final UUID target;
        /**
         * The hold's full length, sent to the window beside remaining; a renewal resets remaining
         * but not this.
         */
        final int maxTicks;
        int remaining;
        /**
         * Kept as a Stance ordinal, the form the wire and the window use.
         */
        int stance = Stance.FOLLOW.ordinal();
        /**
         * Set only when the stance becomes HOLD, to where the thrall stood at that moment.
         */
        @Nullable
        Vec3 anchor;
        /**
         * A HUNT target picked by the owner's look, kept as a UUID and looked up again each tick.
         */
        @Nullable
        UUID prey;
        /**
         * Set by the owner; it fires one ready power every AUTOCAST_EVERY ticks, and only while
         * the mob has a target.
         */
        boolean autocast;
        /**
         * Ticks the hold has survived its checks; the periodic resends and autocasts count from
         * it.
         */
        int age;
        /** Won tests of will. */
        int will;
        // The first test comes 20 seconds into the hold.
        int nextTest = TEST_EVERY;
        /** The test under way and its window. */
        @Nullable
        UUID token;
        /**
         * Inclusive bounds, in ticks from the test's start.
         */
        int windowStart, windowEnd;

        Hold(UUID owner, UUID target, int maxTicks) {
            this.owner = owner;
            this.target = target;
            this.maxTicks = maxTicks;
            // A new hold starts with its full time left.
            this.remaining = maxTicks;
        }
    }

    /**
     * The event handlers are instance methods, so an instance must be registered on the event bus
     * for ticks and events to reach them.
     */
    public MindControlManager() {
    }

    /**
     * Drops every hold and every list without telling any client or releasing any entity.
     */
    public static void reset() {
        HOLDS.clear();
        COMPANIONS.clear();
    }

    // ---------------------------------------------------------------- the cast

    /** Reaches for the mind the caster looks at: it is taken, it resists, or the cast misses. */
    public static void reach(ServerPlayer caster) {
        LivingEntity target = CosmicPowers.sighted(caster, REACH);
        // The cast's beam ends half-way up the target, or 32 blocks along the look on a miss.
        Vec3 end = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() / 2.0, 0) : CosmicPowers.aim(caster, REACH);
        int outcome;
        // Exactly one outcome is chosen and only TAKEN changes state; the cast message goes out
        // for all three, with -1 as the target on a miss.
        if (target == null) {
            outcome = MsgMindControlCast.MISS;
        } else if (resists(caster, target)) {
            outcome = MsgMindControlCast.RESISTING;
        } else {
            outcome = MsgMindControlCast.TAKEN;
            take(caster, target);
        }
        EternityNetwork.sendToDimension(new MsgMindControlCast(caster.m_19879_(), target == null ? -1 : target.m_19879_(), end, outcome),
                caster.m_9236_().m_46472_());
    }

    /** A mind that is held by another, holds the Mind Stone itself, is a boss, or is a player in creative or spectator mode, resists. */
    private static boolean resists(ServerPlayer caster, LivingEntity target) {
        // A mind this caster already holds does not resist, so the cast falls through to take and
        // renews the hold.
        Hold held = HOLDS.get(target.m_20148_());
        if (held != null && !held.owner.equals(caster.m_20148_())) return true;
        // A thrall cannot take its own owner.
        if (HOLDS.values().stream().anyMatch(h -> h.target.equals(caster.m_20148_()) && h.owner.equals(target.m_20148_()))) return true;
        // A player in either of those two modes always resists.
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return true;
        // Over 200 maximum health is a boss: the Wither's 300 resists, an iron golem's 100 does not.
        return InfinityStones.wields(target, EnumInfinityStone.MIND) || target.m_21233_() > 200.0F;
    }

    private static void take(ServerPlayer caster, LivingEntity target) {
        // Seconds to ticks: the default 120 seconds hold for 2,400 ticks.
        int ticks = EternityConfig.stones.mindControlSeconds * 20;
        // Only a missing hold or one of this caster's own reaches here, since resists turned away
        // every other owner.
        Hold hold = HOLDS.get(target.m_20148_());
        if (hold == null) {
            hold = new Hold(caster.m_20148_(), target.m_20148_(), ticks);
            HOLDS.put(target.m_20148_(), hold);
        } else {
            // Reaching again for one's own thrall renews the hold.
            hold.remaining = ticks;
        }
        // Only a mob that was attacking the caster drops its target; any other target stays until
        // the stance replaces it.
        if (target instanceof Mob mob && mob.m_5448_() == caster) {
            mob.m_6710_(null);
        }
        // Clients see the aura, a player thrall is locked at once, and the owner's list gains the
        // new entry.
        aura(hold, target);
        lock(hold, target);
        entries(caster.m_20194_(), caster.m_20148_());
    }

    // ---------------------------------------------------------------- the owner's orders

    /** The owner's thralls as companions on the ability bar, or null without any. */
    @Nullable
    public static MindCompanions.Listed companions(Player owner) {
        return COMPANIONS.get(owner.m_20148_());
    }

    /** Sends the owner the window's figures of one of their thralls. */
    public static void openMenu(ServerPlayer owner, UUID target) {
        // owned gives null for another player's thrall, so only the owner gets figures, and a
        // thrall loaded in no level sends nothing.
        Hold hold = owned(owner, target);
        LivingEntity entity = hold == null ? null : entity(owner.m_20194_(), target);
        if (entity != null) {
            EternityNetwork.send(menu(hold, entity), owner);
        }
    }

    /** Lets one thrall go; drained, it is left with half a heart. */
    public static void release(ServerPlayer owner, UUID target, boolean drain) {
        Hold hold = owned(owner, target);
        if (hold == null) return;
        LivingEntity entity = entity(owner.m_20194_(), target);
        // Only a living thrall is drained, but the hold ends either way.
        if (drain && entity != null && entity.m_6084_()) {
            // 1 health is half a heart.
            entity.m_21153_(1.0F);
        }
        free(owner.m_20194_(), hold, drain ? MsgMindControlAura.DRAINED : MsgMindControlAura.RELEASED);
    }

    public static void releaseAll(ServerPlayer owner) {
        // Copied first because free removes entries from HOLDS during the loop.
        for (Hold hold : new ArrayList<>(HOLDS.values())) {
            if (hold.owner.equals(owner.m_20148_())) free(owner.m_20194_(), hold, MsgMindControlAura.RELEASED);
        }
    }

    public static void setAbilityAutocast(ServerPlayer owner, UUID target, boolean autocast) {
        Hold hold = owned(owner, target);
        if (hold == null) return;
        hold.autocast = autocast;
        // The window is resent so it shows the new setting.
        openMenu(owner, target);
    }

    /** Makes the thrall use one of its powers. */
    public static void triggerAbility(ServerPlayer owner, UUID target, String key) {
        Hold hold = owned(owner, target);
        LivingEntity entity = hold == null ? null : entity(owner.m_20194_(), target);
        if (entity == null) return;
        for (Ability ability : Ability.getAbilities(entity)) {
            // Only the first power with that key that is triggerable and ready fires; a locked or
            // cooling power does nothing.
            if (key.equals(ability.getKey()) && triggerable(ability) && ready(ability)) {
                ability.onKeyPressed();
                break;
            }
        }
        // Resent even when nothing fired, so the window shows the current cooldowns.
        openMenu(owner, target);
    }

    public static void setStance(ServerPlayer owner, UUID target, int stance) {
        Hold hold = owned(owner, target);
        LivingEntity entity = hold == null ? null : entity(owner.m_20194_(), target);
        // A stance outside the enum's range, or a thrall not loaded, leaves everything unchanged.
        if (entity == null || stance < 0 || stance >= Stance.values().length) return;
        hold.stance = stance;
        // HOLD keeps the ground it stands on now; HUNT goes after what the owner looks at.
        hold.anchor = stance == Stance.HOLD.ordinal() ? entity.m_20182_() : null;
        LivingEntity prey = stance == Stance.HUNT.ordinal() ? CosmicPowers.sighted(owner, REACH) : null;
        // If the owner looks at the thrall itself or at nothing, there is no hunt prey, and the
        // thrall falls back on the owner's fights.
        hold.prey = prey == null || prey == entity ? null : prey.m_20148_();
        aura(hold, entity);
        openMenu(owner, target);
    }

    /** A player thrall's answer to a test of will: pressed {@code elapsed} ticks in. */
    public static void resistanceResponse(ServerPlayer thrall, UUID token, int elapsed) {
        Hold hold = HOLDS.get(thrall.m_20148_());
        // A missing hold, or a token that is not the current test's, such as a late or repeated
        // answer, is ignored.
        if (hold == null || !token.equals(hold.token)) return;
        // Cleared before judging, so one test cannot be judged twice, and from here the countdown
        // to the next test runs again.
        hold.token = null;
        // The result goes out whether the press won or lost.
        EternityNetwork.send(new MsgMindControlResult(), thrall);
        // Both ends of the window count: for a window of 14 to 20, a press at 14 or at 20 wins.
        if (elapsed >= hold.windowStart && elapsed <= hold.windowEnd && ++hold.will >= WILL) {
            // Reached only on the fifth win; a loss leaves will as it was, and won tests are never
            // taken back.
            free(thrall.m_20194_(), hold, MsgMindControlAura.BROKEN);
        }
    }

    // ---------------------------------------------------------------- ticking

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // With no holds there is nothing to do.
        if (event.phase != TickEvent.Phase.END || HOLDS.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Copied because tick may free holds while the loop is running.
        for (Hold hold : new ArrayList<>(HOLDS.values())) {
            tick(server, hold);
        }
    }

    private static void tick(MinecraftServer server, Hold hold) {
        // The owner is looked up among online players, so an owner who has left ends the hold, and
        // so does a thrall loaded in no level.
        ServerPlayer owner = server.m_6846_().m_11259_(hold.owner);
        LivingEntity entity = entity(server, hold.target);
        if (owner == null || entity == null) {
            free(server, hold, MsgMindControlAura.RELEASED);
            return;
        }
        // The checks run in this order, so a thrall that is both below one heart and out of time
        // is reported as broken, not expired.
        if (!entity.m_6084_()) {
            free(server, hold, MsgMindControlAura.DIED);
            return;
        }
        if (entity.m_21223_() <= BREAK_HEALTH) {
            free(server, hold, MsgMindControlAura.BROKEN);
            return;
        }
        if (--hold.remaining <= 0) {
            free(server, hold, MsgMindControlAura.EXPIRED);
            return;
        }
        // Counted only after the hold has passed every check.
        hold.age++;
        command(hold, owner, entity);
        // Every three seconds, while it has a target, one ready power chosen at random.
        if (hold.autocast && hold.age % AUTOCAST_EVERY == 0 && entity instanceof Mob mob && mob.m_5448_() != null) {
            // Drawn only from triggerable, ready powers, each equally likely; when none is ready,
            // this turn passes.
            List<Ability> ready = Ability.getAbilities(entity).stream().filter(a -> triggerable(a) && ready(a)).toList();
            if (!ready.isEmpty()) ready.get(RANDOM.nextInt(ready.size())).onKeyPressed();
        }
        // Only player thralls get tests and countdown resends; mobs have neither.
        if (entity instanceof ServerPlayer player) {
            test(hold, player);
            // Once a second the lock is resent with the ticks left, for the player's countdown.
            if (hold.age % 20 == 0) lock(hold, entity);
        }
        // Every 2 seconds, so clients that came into the dimension since learn of the hold too.
        if (hold.age % 40 == 0) aura(hold, entity);
    }

    /** Carries out the thrall's stance. */
    private static void command(Hold hold, ServerPlayer owner, LivingEntity entity) {
        boolean sameLevel = entity.m_9236_() == owner.m_9236_();
        // HOLD with an anchor walks to the anchor wherever the owner is, FOLLOW walks to the owner
        // only within the same level, and HUNT, or FOLLOW across levels, has no goal.
        Vec3 goal = hold.stance == Stance.HOLD.ordinal() && hold.anchor != null ? hold.anchor
                : sameLevel && hold.stance == Stance.FOLLOW.ordinal() ? owner.m_20182_() : null;
        LivingEntity prey = hold.prey == null ? null : entity(owner.m_20194_(), hold.prey);
        // Prey that has died is forgotten for good, not just skipped this tick.
        if (prey != null && !prey.m_6084_()) {
            prey = null;
            hold.prey = null;
        }
        // A holding thrall never takes up the owner's fights; it keeps its ground.
        if (prey == null && hold.stance != Stance.HOLD.ordinal()) {
            // Whoever threatens the owner, or whatever the owner strikes.
            prey = owner.m_21188_() != null && owner.m_21188_() != entity ? owner.m_21188_()
                    : owner.m_21214_() != null && owner.m_21214_() != entity ? owner.m_21214_() : null;
        }
        if (entity instanceof Mob mob) {
            // Prey in another level is not targeted, and the thrall walks to its goal instead.
            if (prey != null && prey.m_6084_() && prey.m_9236_() == mob.m_9236_()) {
                mob.m_6710_(prey);
            } else {
                // A target that is the owner or one of the owner's thralls is dropped every tick,
                // alongside onTarget's veto.
                if (mob.m_5448_() == owner || isThrallOf(mob.m_5448_(), hold.owner)) mob.m_6710_(null);
                // Distances are squared: a holding thrall walks back once over 2 blocks from its
                // anchor, a following one once over 4 from its owner, at 1.2 times its speed.
                if (goal != null && mob.m_20238_(goal) > (hold.stance == Stance.HOLD.ordinal() ? 4.0 : 16.0)) {
                    mob.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.2D);
                }
            }
        } else if (goal != null && entity.m_20238_(goal) > (hold.stance == Stance.HOLD.ordinal() ? 4.0 : 64.0)) {
            // A held player is carried along: over 2 blocks from its anchor or 8 from its owner (64
            // is 8 squared), it is set down beside its owner or anchor.
            entity.m_6021_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
        }
    }

    /** Offers a player thrall a test of will every so often; each is easier than the last. */
    private static void test(Hold hold, ServerPlayer player) {
        // While a test is outstanding the countdown is skipped, so the next test comes 400 ticks
        // after the last answer is judged, not after the last test was sent.
        if (hold.token != null || --hold.nextTest > 0) return;
        hold.nextTest = TEST_EVERY;
        // 6 ticks wide at first and 4 wider for each test won: 22 for the fifth. It opens no sooner
        // than tick 10 and closes before the test ends: a 6-tick window opens between 10 and 53.
        int width = 6 + 4 * hold.will;
        // For the fifth test, with will at 4, the width is 22 and the spread is 28, so the window
        // opens between 10 and 37 and closes between 32 and 59.
        hold.windowStart = 10 + RANDOM.nextInt(Math.max(1, TEST_TICKS - 10 - width));
        hold.windowEnd = hold.windowStart + width;
        // A fresh token for every test, so an answer to an older test never matches.
        hold.token = UUID.randomUUID();
        // The last flag tells the player that winning this one frees them.
        EternityNetwork.send(new MsgMindControlResistance(hold.token, TEST_TICKS, hold.windowStart, hold.windowEnd, hold.will + 1 >= WILL), player);
    }

    // ---------------------------------------------------------------- events

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().f_46443_) return;
        MinecraftServer server = dead.m_20194_();
        Hold hold = HOLDS.get(dead.m_20148_());
        // A dead thrall's own hold ends as DIED before the loop checks whether it owned any
        // others.
        if (hold != null) free(server, hold, MsgMindControlAura.DIED);
        // A dead owner's hold ends with them.
        for (Hold owned : new ArrayList<>(HOLDS.values())) {
            if (owned.owner.equals(dead.m_20148_())) free(server, owned, MsgMindControlAura.RELEASED);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        MinecraftServer server = event.getEntity().m_20194_();
        for (Hold hold : new ArrayList<>(HOLDS.values())) {
            // Leaving ends every hold the player is part of, whether as owner or as thrall.
            if (hold.owner.equals(id) || hold.target.equals(id)) free(server, hold, MsgMindControlAura.RELEASED);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a player who already has a recorded list gets it resent at login.
        if (event.getEntity() instanceof ServerPlayer player && COMPANIONS.containsKey(player.m_20148_())) {
            entries(player.m_20194_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public void onTarget(LivingChangeTargetEvent event) {
        // A thrall does not turn on its owner or on its owner's other thralls.
        Hold hold = HOLDS.get(event.getEntity().m_20148_());
        LivingEntity target = event.getNewTarget();
        // Only held minds are checked; a free mob's choice of target is left alone.
        if (hold != null && target != null && (target.m_20148_().equals(hold.owner) || isThrallOf(target, hold.owner))) {
            event.setNewTarget(null);
        }
    }

    // ---------------------------------------------------------------- helpers

    @Nullable
    private static Hold owned(ServerPlayer owner, UUID target) {
        Hold hold = HOLDS.get(target);
        // Null both when there is no hold and when it is another player's, so callers treat the
        // two the same.
        return hold != null && hold.owner.equals(owner.m_20148_()) ? hold : null;
    }

    private static boolean isThrallOf(@Nullable Entity entity, UUID owner) {
        // A null entity is never a thrall.
        Hold hold = entity == null ? null : HOLDS.get(entity.m_20148_());
        return hold != null && hold.owner.equals(owner);
    }

    /** The living entity of that UUID in any level, or null. */
    @Nullable
    private static LivingEntity entity(@Nullable MinecraftServer server, UUID id) {
        if (server == null) return null;
        // Every level is searched, because a thrall may be anywhere, and the first level that has
        // the UUID wins.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof LivingEntity living) return living;
        }
        return null;
    }

    /** Ends a hold, tells every client why, and unlocks a player thrall. */
    private static void free(@Nullable MinecraftServer server, Hold hold, int reason) {
        // A second free of the same hold, from another path, returns here, so clients are told
        // only once.
        if (HOLDS.remove(hold.target) == null) return;
        LivingEntity entity = entity(server, hold.target);
        IMessage aura = MsgMindControlAura.freed(hold.target, reason);
        // The aura goes to the thrall's dimension when it is loaded; otherwise that dimension is
        // unknown and every client is told.
        if (entity != null) {
            EternityNetwork.sendToDimension(aura, entity.m_9236_().m_46472_());
            // Its orders end with the hold.
            if (entity instanceof Mob mob) mob.m_6710_(null);
            if (entity instanceof ServerPlayer player) EternityNetwork.send(new MsgMindControlLock(false, 0), player);
        } else {
            EternityNetwork.sendToAll(aura);
        }
        // The owner's list is rebuilt without this thrall.
        entries(server, hold.owner);
    }

    private static void aura(Hold hold, LivingEntity entity) {
        // The anchor is sent only for HOLD, so clients are not shown an old anchor after the
        // stance changes.
        EternityNetwork.sendToDimension(MsgMindControlAura.held(hold.target, hold.owner, hold.stance,
                hold.stance == Stance.HOLD.ordinal() ? hold.anchor : null), entity.m_9236_().m_46472_());
    }

    private static void lock(Hold hold, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Only player thralls are locked; for mobs this sends nothing.
            EternityNetwork.send(new MsgMindControlLock(true, hold.remaining), player);
        }
    }

    /** Rebuilds the owner's companions and sends them their list of thralls. */
    private static void entries(@Nullable MinecraftServer server, UUID owner) {
        List<MsgMindControlEntries.Entry> entries = new ArrayList<>();
        // HOLDS keeps insertion order, so the list follows the order in which the thralls were
        // taken.
        for (Hold hold : HOLDS.values()) {
            if (!hold.owner.equals(owner)) continue;
            LivingEntity entity = entity(server, hold.target);
            // Thralls loaded in no level are left off the list, though their holds remain.
            if (entity != null) {
                entries.add(new MsgMindControlEntries.Entry(hold.target, entity.m_7755_().getString(), entity instanceof Player, entity.m_19879_()));
            }
        }
        // An empty list removes the owner's companions, but it is still sent so the owner's client
        // can clear its own.
        if (entries.isEmpty()) COMPANIONS.remove(owner);
        else COMPANIONS.put(owner, new MindCompanions.Listed(entries));
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(owner);
        if (player != null) EternityNetwork.send(new MsgMindControlEntries(entries), player);
    }

    private static boolean triggerable(Ability ability) {
        // Every ability type except CONSTANT can be triggered.
        return ability.getAbilityType() != Ability.AbilityType.CONSTANT;
    }

    private static boolean ready(Ability ability) {
        // Ready means unlocked and not cooling down.
        return ability.isUnlocked() && !ability.isCoolingdown();
    }

    /** The window's figures of a thrall. */
    private static MsgMindControlMenu menu(Hold hold, LivingEntity entity) {
        MsgMindControlMenu menu = new MsgMindControlMenu();
        menu.target = hold.target;
        menu.entityId = entity.m_19879_();
        menu.name = entity.m_7755_().getString();
        menu.typeName = entity.m_6095_().m_20676_().getString();
        menu.health = entity.m_21223_();
        menu.maxHealth = entity.m_21233_();
        menu.armor = entity.m_21230_();
        for (MobEffectInstance effect : entity.m_21220_()) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
            // Effects whose type has no registry key are left out.
            if (id != null) menu.effects.add(new MsgMindControlMenu.EffectInfo(id, effect.m_19564_(), effect.m_19557_()));
        }
        if (entity instanceof Player player) {
            menu.playerInventory = true;
            menu.selectedSlot = player.m_150109_().f_35977_;
            // Slots 0 to 40: the 36 of the inventory, then the four armour slots and the off hand.
            for (int i = 0; i <= 40; i++) menu.items.add(player.m_150109_().m_8020_(i).m_41777_());
            menu.resistanceLevel = hold.will;
            // 0 while a test is under way.
            menu.nextResistance = hold.token != null ? 0 : hold.nextTest;
        } else {
            // A mob's six equipment slots, hands first, then armour from the feet up.
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                    EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
                ItemStack stack = entity.m_6844_(slot);
                menu.items.add(stack.m_41777_());
            }
        }
        for (Ability ability : Ability.getAbilities(entity)) {
            // Hidden abilities are not listed in the window.
            if (ability.isHidden()) continue;
            menu.abilities.add(new MsgMindControlMenu.AbilityInfo(ability.getKey(),
                    ability.getDataManager().get(Ability.TITLE).getString(),
                    Component.m_237115_(ability.getTranslationDescription()).getString(), triggerable(ability), ready(ability)));
        }
        menu.abilityAutocast = hold.autocast;
        menu.stance = hold.stance;
        Superpower superpower = SuperpowerHandler.getSuperpower(entity);
        // A thrall without a superpower leaves both superpower fields unset.
        if (superpower != null) {
            menu.superpowerId = superpower.getRegistryName().toString();
            menu.superpowerName = superpower.getDisplayName();
        }
        menu.remainingTicks = hold.remaining;
        menu.maxTicks = hold.maxTicks;
        return menu;
    }
}
