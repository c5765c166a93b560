/*
 * Turns player kills into per-player devotion and drives her visits from that score. killed()
 * updates each killer's stored record (offerings, sacrifices, devotion, open demand) and sends
 * private whispers under per-player cooldowns. tick() runs out missed deadlines and schedules
 * visits. visit() spawns her behind a player and builds a scripted Talk that goes to fury, a race,
 * a demand or a check-in, and ask() writes the resulting demand to everyone present. Later kills
 * count that demand down until fulfilled() pays it out. The fields her and visit hold the single
 * current visit across all players, and tick() clears her once that Talk is over.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.world.OdinsVault;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Her obsession with the players.
 *
 * Kills feed a player's devotion, more so for something that loved them or for another player. From
 * devotion 10 on she turns up behind them now and then, makes demands, sets the devoted against each
 * other, and loses her temper when she is refused or let down.
 *
 * None of this fires while she is absent (see {@link Betrayal#absent()}).
 */
final class Obsession {
    /**
     * Source of the stored per-player records, the fellowship lists and the talk bookkeeping that
     * every method here goes through.
     */
    private final StoryDirector story;

    /**
     * The Talk of the current visit. tick() vanishes her once this is null or reports isOver, so
     * it must be set whenever her is.
     */
    private @Nullable Talk visit;
    /** Her in the world right now, if she is. */
    private @Nullable EntityNorse her;

    /** Devotion from which she visits and her murmurs turn hot. */
    static final int UNHINGED = 10;
    /** Devotion from which the undead leave a player alone. */
    static final int SPARED = UNHINGED;
    /** Plain kills it takes to bring a player one step closer to her. */
    private static final int OFFERINGS_PER = 8;

    /**
     * Shared by pick, interval, demand, race and checkIn. The static whisperAll makes its own
     * generator instead.
     */
    private final Random rand = new Random();

    /**
     * Holds the director only; all lasting state lives in its StoryData.
     */
    Obsession(StoryDirector story) {this.story = story;}

    /**
     * Drops the references to her and the visit without calling vanish. The cooldown maps are left
     * as they are.
     */
    void reset() {her = null; visit = null;}

    // ---- The gift --------------------------------------------------

    /** The undead do not attack the devoted. */
    boolean spares(LivingEntity attacker, ServerPlayer target) {
        // All four conditions must hold. The attacker's mob type must be undead, the story must be
        // enabled, she must not be absent, and the target's stored devotion must be at least
        // SPARED. A target at devotion 10 is spared; one at 9 is not.
        return undead(attacker) && StoryDirector.enabled() && !Betrayal.absent()
                && story.data().player(target.m_20148_()).devotion >= SPARED;
    }

    // ---- The hunger ------------------------------------------------

    private static final String[] OFFER_SOFT = {
            "Mm. Was that one for me?",
            "I felt that. Right here.",
            "You're getting good at that. I like watching you get good at things.",
            "Another one came home to me. Thank you, darling.",
            "Do you know what it does to me, when you do that? You will.",
            "Do it again where I can see."
    };
    /**
     * Chosen for plain kills once devotion reaches UNHINGED; below that, OFFER_SOFT is used.
     */
    private static final String[] OFFER_HOT = {
            "Oh. Oh, again. Do it again.",
            "That one went right through me. I had to hold on to something.",
            "You don't know what you do to me. I'm shaking. Bits of me are coming off.",
            "Slower next time. I want to feel all of it.",
            "Every one you send me, I keep. I hold them, and I think about your hands.",
            "I'd kiss you for that, if I still had all of my lips.",
            "Mine. Mine. You did that for me. Say you did that for me.",
            "Something of me just came loose. That's how good that was.",
            "Don't stop. Please don't stop. Not now."
    };

    /** A villager, a tamed animal or a tamed horse: something that loved the killer. */
    private static final String[] INNOCENT = {
            "Oh, that one trusted you. It looked up at you right until the end. And you gave it to me anyway. I think I love you.",
            "It loved you, and you chose me. Do you know how long it's been since anyone chose me?",
            "That one had a whole life. People who'll wonder where it went. You gave it all to me. I can't breathe. I don't breathe. I can't anyway.",
            "Something that would have died for you, and you gave it to me. I'm going to think about this for a very long time."
    };

    /** An undead kill, said to those not yet devoted. */
    private static final String[] LEFTOVERS = {
            "That one was mine already. You can't give me back my own things, darling.",
            "Don't bring me leftovers. Bring me something warm.",
            "It was already dead. That doesn't count. You know it doesn't count.",
            "Leave the dead alone. They're mine. Bring me something with a heartbeat."
    };

    /** An undead kill, said to the devoted, whom the undead already spare. */
    private static final String[] UNGRATEFUL = {
            "Why would you hurt it? It was leaving you alone. I told it to.",
            "They step aside for you because I asked them to. Don't make me sorry I asked."
    };

    /** To a player who killed another player. */
    private static final String[] KILLER = {
            "One of your own. For me. Give me a moment. I'm coming apart.",
            "You did that for me. Them. Your friend. Oh, I'm never letting you go. Never.",
            "They'll come back, you know. They always do. Do it again when they do."
    };

    /** To the player who was killed. */
    private static final String[] VICTIM = {
            "Don't be sad. They only did it because they love me more than you. Try harder.",
            "That was for me, you know. They gave you to me. What are you going to give me back?"
    };

    /** To the rest of the fellowship; {@code %s} is the killer's name. */
    private static final String[] ENVY = {
            "%s just gave me another one. What have you given me today?",
            "%s is so good to me. You could be good to me, too.",
            "I think about %s's hands a lot, lately. I used to think about yours.",
            "Don't tell %s, but I'd rather it was you. Prove me right.",
            "%s keeps me warm. Well. Warmer. Where were you?"
    };

    /**
     * First line of a calm visit, after a 20-step pause. A wronged player skips it and goes
     * straight to fury.
     */
    private static final String[] OPEN = {
            "There you are. I've been standing behind you for a while. You didn't feel it? I'm hurt.",
            "Did you miss me? Don't lie. I can hear your heart. It does a little skip when I'm close.",
            "I couldn't stay away. I tried. I counted to a thousand and then I came anyway.",
            "Don't turn round so fast. Something might fall off me. Something usually does.",
            "I watched you sleep again. You said a name. It wasn't mine. We'll talk about that."
    };

    /**
     * Second shouted line of fury, after the line that depends on whether she was refused.
     */
    private static final String[] FURY = {
            "I GAVE YOU EVERY BREATH YOU'VE TAKEN SINCE YOU CAME HERE.",
            "I HOLD YOU EVERY TIME YOU DIE AND THIS IS HOW YOU THANK ME?",
            "DO YOU KNOW WHAT I GAVE UP TO WEAR THIS FOR YOU?"
    };

    /**
     * Her first line once she is "sweet again", before she asks for an apology.
     */
    private static final String[] SORRY = {
            "I'm sorry. I'm sorry, that wasn't me. You know I only get like that because I love you so much it hurts. It does hurt. Look.",
            "Shh. Shh. I didn't mean it. I'd never hurt you. Not properly. Not unless you made me.",
            "That was your fault, you know. You make me like this. Nobody else ever made me like this."
    };

    /**
     * Her closing line, spoken after whisperAll once fewer than two players are present in the
     * talk.
     */
    private static final String[] BYE = {
            "Don't make me come and find you. I always find you.",
            "I'll be watching. I'm always watching. Even when you sleep. Especially then.",
            "Go on. Go and kill something pretty for me.",
            "Think about me. I'll know if you don't."
    };

    // ---- Feeding it ------------------------------------------------

    void killed(LivingEntity dead, DamageSource source) {
        // Only deaths whose damage source has a server player as its entity count. The pattern
        // binds that player as killer for the rest of the method.
        if (!(source.m_7639_() instanceof ServerPlayer killer)) return;
        // The kill is also dropped when the story is disabled, when the dead is one of her own
        // entities, when it is neither a Mob nor a Player, or when it is the killer itself.
        if (!StoryDirector.enabled() || dead instanceof EntityNorse || !((dead instanceof Mob || dead instanceof Player)
                && dead != source.m_7639_())) return;

        // Fetched once; every counter change below goes into this data and is followed by
        // m_77762_.
        StoryData data = story.data();
        // The killer's own record, keyed by their UUID.
        StoryData.Player sp = data.player(killer.m_20148_());
        // Nothing counts until this player carries the "death_revealed" flag, so early kills feed
        // nothing.
        if (!sp.seen("death_revealed")) return;

        // Only players she already cares about or who owe her a demand, and never while she is absent or a
        // set piece is running.
        if ((sp.devotion < 2 && sp.demandLeft == 0) || Betrayal.absent() || story.setPiece()) return;

        // Single timestamp for the cooldown checks in both branches below.
        long now = StoryDirector.now();

        // Undead kills return before any counter changes. They never add offerings or devotion,
        // and never count toward a demand. The whisper needs 800 ticks since the last murmur, a 1
        // in 3 roll and the killer not in a talk. The −10000 default lets a never-murmured player
        // pass.
        if (undead(dead)) {
            // The undead are hers already and count for nothing; she only says so now and then.
            if (now - murmured.getOrDefault(killer.m_20148_(), -10_000L) > 800L
                    && rand.nextInt(3) == 0 && !story.talking(killer)) {
                // The devoted hear UNGRATEFUL, since the undead already spare them; others hear
                // LEFTOVERS.
                whisper(killer, sp.devotion >= UNHINGED ? pick(UNGRATEFUL) : pick(LEFTOVERS));
                // Shares the murmured cooldown with plain-kill murmurs, so an undead whisper also
                // delays the next plain one.
                murmured.put(killer.m_20148_(), now);
            }
            // Skips envy and demand progress entirely.
            return;
        }

        // 2: a player, 1: something that loved the killer, 0: anything else.
        int kind = dead instanceof Player ? 2 : loves(dead) ? 1 : 0;

        // Counts every kill that reaches here, including player kills and loved creatures. That
        // shifts where the next plain kill falls in the every-8th cycle.
        sp.offerings++;
        // Plain kills only bring a player closer once every OFFERINGS_PER offerings.
        int closer = (kind == 2) ? 2 : (kind == 1) ? 1 : (sp.offerings % OFFERINGS_PER == 0) ? 1 : 0;
        // Sacrifices counts only player kills and kills of something that loved the killer.
        if (kind > 0) sp.sacrifices++;
        // Capped at 30. A player kill at devotion 29 gives 30, not 31. Plain kills add 1 only when
        // offerings lands on a multiple of 8: offerings 7 to 8 adds 1, and 8 to 9 adds nothing.
        sp.devotion = Math.min(30, sp.devotion + closer);
        // Called after the counters change so the new values are stored.
        data.m_77762_();

        // Any of her nearby in her obsession looks feels it.
        for (EntityNorse d : killer.m_9236_().m_6443_(EntityNorse.class, killer.m_20191_().m_82400_(48.0),
                n -> n != null && (n.look() == 9 || n.look() == 10))) {d.thrill();}

        // An open demand of kind 0 counts any kill here. Any other demand kind counts only player
        // kills and loved creatures.
        if (sp.demandLeft > 0) {
            // A demand for something that loves you only counts such kills.
            if (sp.demandKind == 0 || kind > 0) {
                // Counts down one kill per qualifying death.
                sp.demandLeft--;
                // Reaching zero pays the demand out through fulfilled().
                if (sp.demandLeft == 0) {
                    fulfilled(killer, sp);
                    // Returning here skips the per-kind whisper and the envy pass, so the
                    // fulfilment line is the only thing the killer hears.
                    return;
                }
            }
        }

        // Player kills are always whispered about, with no cooldown or roll.
        if (kind == 2) {
            // The killer is told first; the victim hears VICTIM only if they are a server player.
            whisper(killer, pick(KILLER));
            if (dead instanceof ServerPlayer p) whisper(p, pick(VICTIM));
        } else if (kind == 1) {
            // Loved creatures are also whispered about every time, without touching the murmured
            // cooldown.
            whisper(killer, pick(INNOCENT));
        } else {
            // Most kills are not worth naming every time.
            if (now - murmured.getOrDefault(killer.m_20148_(), -10_000L) > 500L
                    && rand.nextInt(3) > 0 && !story.talking(killer)) {
                // Plain kills need 500 ticks since the last murmur and pass a 2 in 3 roll
                // (nextInt(3) > 0).
                whisper(killer, sp.devotion >= UNHINGED ? pick(OFFER_HOT) : pick(OFFER_SOFT));
                // Restarts the cooldown only when a whisper was actually sent.
                murmured.put(killer.m_20148_(), now);
            }
        }

        // The rest of the fellowship hears who is giving her more, if they already care.
        for (ServerPlayer f : story.fellowship(killer)) {
            // Each fellowship member's record is looked up, and the killer is skipped in the test
            // below.
            StoryData.Player fp = data.player(f.m_20148_());
            // A member hears envy only if they are not the killer, have devotion of at least 2,
            // are not in a talk, and are 1800 ticks past their last envy. For plain kills there is
            // an extra 1 in 4 roll (nextInt(4) ≤ 0 means exactly 0).
            if (f != killer && fp.devotion >= 2 && !story.talking(f)
                    && now - envied.getOrDefault(f.m_20148_(), -10_000L) >= 1800L
                    && (kind != 0 || rand.nextInt(4) <= 0)) {
                // The envy cooldown is per listener, not per killer, so one busy killer cannot
                // flood the others.
                envied.put(f.m_20148_(), now);
                // The killer's display name fills the %s in the chosen ENVY line.
                whisper(f, String.format(pick(ENVY), killer.m_7755_().getString()));
            }
        }
    }

    /**
     * The test spares() and killed() both use: the entity's mob type equals one constant of
     * MobType.
     */
    static boolean undead(LivingEntity e) {
        // Compares by reference against the MobType constant.
        return e.m_6336_() == MobType.f_21641_;
    }

    /** When each player was last murmured to about a kill. */
    private final Map<UUID, Long> murmured = new HashMap<>();
    /** When each player was last told that someone else gives her more. */
    private final Map<UUID, Long> envied = new HashMap<>();

    /**
     * True for a Villager, or for a TamableAnimal or AbstractHorse whose tamed check passes. These
     * are the kills that count as kind 1.
     */
    private static boolean loves(LivingEntity e) {
        // The pattern variables t and h exist only to call the tamed checks on the cast type.
        return e instanceof Villager
                || (e instanceof TamableAnimal t && t.m_21824_())
                || (e instanceof AbstractHorse h && h.m_30614_());
    }

    // ---- Her coming ------------------------------------------------

    private void fulfilled(ServerPlayer player, StoryData.Player sp) {
        // Called from killed() after demandLeft has just reached 0, so only the race flag and
        // deadline are left to clear.
        StoryData data = story.data();
        // Read before the flag is cleared, because it decides both the bonus and the line.
        boolean race = sp.demandRace;
        sp.demandRace = false;
        sp.demandBy = -1L;
        // A race win adds 3 and a plain demand adds 2, capped at 30. At devotion 28, a race win
        // gives 30.
        sp.devotion = Math.min(30, sp.devotion + (race ? 3 : 2));
        // Stored before any whispers are sent.
        data.m_77762_();

        // The winner's line differs between a race and a plain demand.
        whisper(player, race
                ? "First. You were first. Come here. Closer. I want to smell it on you. The others can watch."
                : "Good. Good. Oh, you're so good to me. I'm going to be thinking about this all night. Every bit of me that's left.");

        // A race has one winner; everyone else in it loses and is told so.
        if (race) {
            // Only fellowship members still flagged in the race lose. Anyone whose race already
            // timed out in tick() has the flag cleared and is not told.
            for (ServerPlayer f : story.fellowship(player)) {
                StoryData.Player fp = data.player(f.m_20148_());
                // The winner is excluded by identity; their own flag was cleared above.
                if (f != player && fp.demandRace) {
                    fp.demandRace = false;
                    fp.demandLeft = 0;
                    fp.demandBy = -1L;
                    // The loser's demand is wiped entirely, so a later kill by them counts toward
                    // nothing.
                    whisper(f, "Too slow. " + player.m_7755_().getString() + " was first. "
                            + player.m_7755_().getString() + " is mine tonight. You can think about that.");
                }
            }
        }
    }

    /** Ends finished visits, runs out demand deadlines and sends her on her next visits. */
    void tick(MinecraftServer server) {
        // Clear her away once her visit is over.
        EntityNorse d = Oath.alive(her);
        // Her entity is removed once the visit is missing or over, but only after her f_19797_
        // counter passes 40, which gives a newly spawned entity time before cleanup. This check
        // runs every tick, before the throttle below.
        if (d != null && (visit == null || visit.isOver()) && d.f_19797_ > 40) {
            // Particles, sound and removal happen in vanish; clearing her lets canVisit allow a
            // new visit.
            vanish(d);
            her = null;
        }
        // The server-wide story clock, also used to throttle the rest to one pass per 20 ticks.
        long now = StoryDirector.now();

        // Everything below runs only when now is a multiple of 20, and not while she is absent or
        // the story is disabled.
        if (!StoryDirector.enabled() || now % 20L != 0L || Betrayal.absent()) return;
        StoryData data = story.data();
        // During a set piece, each pass shifts every pending deadline and visit by 20, the same as
        // the pass interval. In effect they stand still until the set piece ends.
        if (story.setPiece()) {
            // While a set piece runs, deadlines and visits are pushed back.
            for (StoryData.Player sp : data.players().values()) {
                // A value of −1 means no deadline and is left untouched.
                if (sp.demandBy >= 0L) sp.demandBy += 20L;
                if (sp.nextVisit >= 0L) sp.nextVisit += 20L;
            }
            // Stored once after the loop, and the pass then ends without checking any player.
            data.m_77762_();
            return;
        }

        // Only online players are checked, so an offline player's deadline is only noticed once
        // they return.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            StoryData.Player sp = data.player(p.m_20148_());
            // A missed deadline: a lost race is just over, anything else wrongs her.
            if (sp.demandLeft > 0 && sp.demandBy >= 0L && now > sp.demandBy) {
                // The demand is closed either way.
                sp.demandLeft = 0;
                sp.demandBy = -1L;
                // Losing a race by time costs nothing more; fulfilled() clears losers only when
                // someone wins.
                if (sp.demandRace) {
                    sp.demandRace = false;
                } else {
                    // A missed plain or innocent demand counts as spurning her and sets wronged.
                    // Further down that forces a visit, which opens with fury.
                    sp.spurned++;
                    sp.wronged = true;
                    // Sent even if the player is in a talk; only visits check that.
                    whisper(p, "Time's up, darling. You said you would. You know what happens now.");
                }
                data.m_77762_();
            }

            // Below SPARED and not wronged, the player gets no visits, and any pending schedule is
            // cancelled.
            if (sp.devotion < SPARED && !sp.wronged) {
                if (sp.nextVisit >= 0L) { sp.nextVisit = -1L; data.m_77762_(); }
                continue;
            }
            // The first visit is scheduled, not immediate.
            if (sp.nextVisit < 0L) {sp.nextVisit = now + interval(); data.m_77762_(); continue;}
            // The visit needs the player to be due, or wronged, and to pass canVisit. A wronged
            // player who fails canVisit is tried again on every pass until one succeeds.
            if ((now >= sp.nextVisit || sp.wronged) && canVisit(p)) {
                // A wronged player does not have to wait for the clock.
                sp.nextVisit = now + interval();
                data.m_77762_();
                // The visit runs after the schedule is stored.
                visit(p);
            }
        }
    }

    /**
     * Between 4 and 9 units of 1200 ticks: 4800 to 10800 ticks.
     */
    private long interval() {
        int days = 4 + rand.nextInt(6);
        return 1200L * days;
    }

    private boolean canVisit(ServerPlayer p) {
        // Only one visit runs server-wide: any live her blocks all others. The player must also
        // not be in a talk, must pass m_6084_ and must fail m_5833_.
        if (Oath.alive(her) != null || story.talking(p) || !p.m_6084_() || p.m_5833_()) return false;
        // Never inside the OdinsVault dimension.
        if (p.m_9236_().m_46472_() == OdinsVault.dimension()) return false;
        // A player who has never seen her is not visited.
        return story.data().player(p.m_20148_()).seen("death_revealed");
    }

    /**
     * Sends her to a player at once, in fury if asked.
     *
     * @return a short note on what happened
     */
    String force(ServerPlayer player, boolean fury) {
        // Returns a note instead of a visit when she is absent; the text depends on
        // Betrayal.contained().
        if (Betrayal.absent()) {
            return Betrayal.contained() ? "She's in the Astral Regulator." : "She's gone, for good.";
        }
        // Any visit already running anywhere is cut short, her entity removed and the reference
        // cleared, so this one can start.
        EntityNorse d = Oath.alive(her);
        if (d != null) vanish(d);
        her = null;
        // Whatever talk the player is in is hushed first.
        story.hush(player);
        // Setting wronged sends visit() into the fury branch, and fury clears the flag again.
        if (fury) story.data().player(player.m_20148_()).wronged = true;
        // Visits even players below devotion 10 or without "death_revealed", since canVisit is not
        // checked here.
        visit(player);
        return fury ? "She's coming, and she's angry." : "She's coming.";
    }

    private void visit(ServerPlayer player) {
        StoryData.Player sp = story.data().player(player.m_20148_());
        // The entity is spawned, and her is set, before the Talk is built, so the Talk can refer
        // to d throughout.
        EntityNorse d = behind(player);
        her = d;

        // The script is built on this Talk and handed to story.talk at the end.
        Talk t = new Talk(player).at(d, 40.0).reach(24.0);
        // Opens every visit with narration, then Devotion.saw runs as a step of the script.
        t.direction("Something cold breathes on the back of your neck.")
                .run(() -> Devotion.saw(t, d));

        // A wronged player gets fury with refused false, so the shout is "YOU SAID YOU WOULD" and
        // spurned is not increased.
        if (sp.wronged) {
            fury(t.pause(6), d, player, false);
        } else {
            // The calm path opens with OPEN after a pause of 20, then Devotion.rotting adds its
            // part.
            t.pause(20).line((byte) 6, d, pick(OPEN));
            Devotion.rotting(t, d);

            // Other devoted players close by in the same dimension make a race possible.
            int devoted = 0;
            // Counts other fellowship members in the same dimension, under 32 blocks away, with
            // devotion of at least UNHINGED.
            for (ServerPlayer f : story.fellowship(player)) {
                if (f != player && f.m_9236_().m_46472_() == player.m_9236_().m_46472_()
                        && f.m_20270_(player) < 32.0 && story.data().player(f.m_20148_()).devotion >= UNHINGED) devoted++;
            }
            // With at least one such player there is a coin flip for a race. Otherwise, a player
            // with no open demand gets one 55% of the time; anything else becomes a check-in. A
            // player with an open demand and no race partner always gets a check-in.
            if (devoted > 0 && rand.nextBoolean()) {
                race(t, d);
            } else if (sp.demandLeft == 0 && rand.nextInt(100) < 55) {
                demand(t, d, player);
            } else {
                checkIn(t, d, player);
            }
        }

        // After the branch, whisperAll runs, then the script waits until fewer than two are
        // present (with 100 passed to until). Then comes BYE and her removal.
        t.run(() -> whisperAll(t, d)).until(() -> t.present().size() < 2, 100)
                .line((byte) 6, d, pick(BYE))
                .run(() -> vanish(d));
        // If the talk is abandoned instead, the current lead is charged one spurn and threatened,
        // and she is removed on both paths.
        t.abandoned(() -> {
            // Walking out on her counts as spurning her.
            ServerPlayer lead = t.leadNow();
            if (lead != null) {
                story.data().player(lead.m_20148_()).spurned++;
                story.data().m_77762_();
                whisper(lead, "Walking away? From me? That's all right. I'll be in every room you walk into. Every one.");
            }
            vanish(d);
        });

        // Stored so tick() can see when this visit is over.
        visit = t;
        // Registered against the visited player, which makes story.talking true for them.
        story.talk(player, t);
    }

    /**
     * Spawns her in the world and returns the entity; visit() takes ownership of it.
     */
    private EntityNorse behind(ServerPlayer player) {
        Level world = player.m_9236_();
        // Look for standing room three to six blocks behind them; failing that, right behind them.
        Vec3 look = player.m_20154_();
        // The player's facing, reversed and flattened to the horizontal plane.
        Vec3 back = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        // When looking straight up or down the flat vector is near zero, so +X is used instead of
        // normalizing a zero vector.
        back = back.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : back.m_82541_();

        // Fallback spot 1.5 blocks behind, used when the search finds nothing.
        Vec3 at = player.m_20182_().m_82549_(back.m_82490_(1.5));
        search:
        for (double dist = 3.0; dist <= 6.0; dist += 1.0) {
            // At each distance, heights from 2 above down to 3 below; the first fit wins.
            for (int dy = 2; dy >= -3; dy--) {
                // Rounds the off-axis point to a block position.
                BlockPos p = BlockPos.m_274561_(player.m_20185_() + back.f_82479_ * dist, player.m_20186_() + dy, player.m_20189_() + back.f_82481_ * dist);
                // The cell and the one above must both pass m_46859_, and the block below must
                // have a sturdy upward face.
                if (world.m_46859_(p) && world.m_46859_(p.m_7494_())
                        && world.m_8055_(p.m_7495_()).m_60783_(world, p.m_7495_(), Direction.UP)) {
                    // Centered on the block in X and Z, with her feet on its floor.
                    at = new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                    break search;
                }
            }
        }

        // Look 10 once she is unveiled to this player, look 9 before.
        int look10 = Devotion.unveiled(story, player) ? 10 : 9;
        // Spawned with look 10 or 9 and the tag "obsession".
        EntityNorse d = EntityNorse.of(world, look10, "obsession");
        // Rot state comes from Devotion.rot for this player.
        d.setRot(Devotion.rot(story, player));
        // Placed at the chosen spot before being added to the world.
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0f, 0.0f);
        d.face(player.m_20182_());
        // Added to the level only after position and facing are set.
        world.m_7967_(d);
        // She keeps facing this player.
        d.watch(player);

        // A breath on the back of the neck, for this player only.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_12499_),
                SoundSource.HOSTILE,
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                0.6f, 0.45f, player.m_217043_().m_188505_()));
        // The sound packet goes only to this player's connection, at their head height (+1.6),
        // volume 0.6, pitch 0.45.
        return d;
    }

    /**
     * Static, so visit, force and tick all share it.
     */
    static void vanish(EntityNorse d) {
        // An entity that is already removed is left alone, so calling this twice is harmless.
        if (d.m_213877_()) return;
        ((ServerLevel) d.m_9236_()).m_8767_(
                ParticleTypes.f_123755_,
                d.m_20185_(), d.m_20186_() + 1.0, d.m_20189_(),
                40, 0.3, 0.9, 0.3, 0.02);
        // 40 particles around her middle, then a sound at the same spot for everyone nearby.
        d.m_9236_().m_6263_(null, d.m_20185_(), d.m_20186_() + 1.0, d.m_20189_(),
                SoundEvents.f_12052_, SoundSource.NEUTRAL, 1.0f, 0.5f);
        // The entity is removed last.
        d.m_146870_();
    }

    // ---- What she asks ---------------------------------------------

    /**
     * A demand: usually {@code n} kills of anything with a heartbeat; at high devotion, sometimes one
     * kill of something that loves the player.
     */
    private void demand(Talk t, EntityNorse d, ServerPlayer player) {
        // The one-kill innocent demand needs devotion of at least 15 and a coin flip.
        boolean innocent = Devotion.of(story, player) >= 15 && rand.nextBoolean();
        // Plain demands ask for 4 to 8 kills.
        int n = innocent ? 1 : 4 + rand.nextInt(5);
        // Eight minutes for an innocent, five for the rest.
        int minutes = innocent ? 8 : 5;

        // "Yes" sets the demand and adds 1 devotion to the lead. "No" triggers fury as a refusal.
        // Silence sets the same demand with no devotion change.
        t.line((byte) 6, d, innocent
                ? "I want something that loves you. A dog that waits by the door for you. A horse. Someone who'd cry at your grave. Give it to me. You've got " + minutes + " minutes."
                : "I want " + n + " of them. Anything with a heartbeat. You've got " + minutes + " minutes, and then I come back and see.")
                .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                Talk.say("Yes.", c -> c.run(() -> ask(t, innocent ? 1 : 0, n, minutes, false))
                        .run(() -> Devotion.add(story, lead(t, player), 1))
                        .line((byte) 6, d, "That's my good thing. Go on. I'll feel every one.")),
                Talk.say("No.", c -> fury(c, d, player, true)),
                Talk.act("(Say nothing.)", c -> c.run(() -> ask(t, innocent ? 1 : 0, n, minutes, false))
                        .line((byte) 6, d, "Silence means yes. It always has, with me."))
        });
    }

    /**
     * Every player present gets the same kind, count and deadline, not only the one she visited.
     */
    private void ask(Talk t, int kind, int n, int minutes, boolean race) {
        StoryData data = story.data();
        // minutes × 1200 ticks: 5 minutes gives now + 6000.
        long by = StoryDirector.now() + 1200L * minutes;
        // Each record is overwritten, replacing any demand a present player already had.
        for (ServerPlayer p : t.present()) {
            StoryData.Player sp = data.player(p.m_20148_());
            sp.demandKind = kind;
            sp.demandLeft = n;
            sp.demandBy = by;
            sp.demandRace = race;
        }
        // Stored once for all players.
        data.m_77762_();
    }

    /** Everyone present gets the same demand; the first to finish wins it. */
    private void race(Talk t, EntityNorse d) {
        // Race of 5 to 8 kills, set with a 6-minute deadline and the race flag, so fulfilled()
        // crowns the first finisher.
        int n = 5 + rand.nextInt(4);
        t.line((byte) 6, d, "There's more than one of you. Isn't that sweet.")
                .direction("She looks from one of you to the other, slowly, the way a cat looks along a row of birds.")
                .line((byte) 6, d, "Which of you loves me most? No, don't tell me. Show me.")
                .line((byte) 6, d, "First one to bring me " + n + " gets me. All of me. What's left of me. The rest of you can watch.")
                .run(() -> ask(t, 0, n, 6, true));
    }

    /**
     * The mask slips: she lunges at the lead, hurts everyone present, then makes up and asks for an
     * apology.
     */
    private void fury(Talk c, EntityNorse d, ServerPlayer player, boolean refused) {
        // Runs as the first step of the script, so the damage and effects land as the scene opens.
        c.run(() -> {
            // The current lead, or the visited player if there is none.
            ServerPlayer lead = lead(c, player);
            StoryData.Player sp = story.data().player(lead.m_20148_());
            // Cleared here, so tick() stops forcing visits on a wronged player once fury has
            // played.
            sp.wronged = false;
            // Only a refusal counts as a spurn; fury from a missed deadline was already counted in
            // tick().
            if (refused) sp.spurned++;
            story.data().m_77762_();

            // Pose and position change before the hurting loop.
            d.act(NorsePose.FURY);
            lunge(d, lead);

            // Every player present is hurt, not only the lead.
            for (ServerPlayer p : c.present()) {
                // Three effects with durations of 50, 180 and 120 ticks, the last at amplifier 2.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 180, 0));
                // Damage is 4, or less if needed to stay at 2 health. At 5 health: min(4, 3) = 3,
                // leaving 2. At 1.5: max(0, −0.5) = 0.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 2));
                // Never takes them below two health.
                p.m_6469_(p.m_269291_().m_269425_(),
                        Math.min(4.0f, Math.max(0.0f, p.m_21223_() - 2.0f)));
            }
        })
                .direction("Her face splits. Not a wound: her jaw just keeps opening, wider, wider, past where a jaw should stop, and the scream that comes out of it isn't something you hear with your ears.")
                .line((byte) 6, d, refused ? "YOU DON'T SAY NO TO ME." : "YOU SAID YOU WOULD.")
                .line((byte) 6, d, pick(FURY))
                .pause(16)
                .run(() -> d.act(NorsePose.STAND))
                .direction("Then, all at once, she's sweet again. She smooths her face back over her teeth with both hands, carefully, like someone fixing their makeup.")
                .line((byte) 6, d, pick(SORRY))
                .line((byte) 6, d, "Don't make me do that again.")
                .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                Talk.say("I'm sorry.", k -> k.run(() -> Devotion.add(story, lead(c, player), 1))
                        .line((byte) 6, d, "There. Was that so hard? I forgive you. I'll always forgive you. I'll always be right here, forgiving you.")),
                Talk.say("You're insane.", k -> k.run(() -> Devotion.add(story, lead(c, player), -1))
                        .line((byte) 6, d, "Say that again. Go on. I'll wait at the end of your bed tonight, and you can say it again to my face.")),
                Talk.act("(Back away.)", k -> k.run(() -> spurn(lead(c, player)))
                        .line((byte) 6, d, "Go on, then. Run. You'll die eventually, and then you're in my arms whether you like it or not."))
        });
    }

    /** Puts her right in front of the player, face to face. */
    private static void lunge(EntityNorse d, ServerPlayer p) {
        // Her placement uses the player's horizontal facing.
        Vec3 look = p.m_20154_();
        // Vertical component dropped, so she stays level with the player.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Same +X fallback as behind() when the player looks straight up or down.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flat.m_82541_();
        // 0.9 blocks in front of the player at their feet height, teleported rather than
        // respawned.
        d.m_6021_(p.m_20185_() + flat.f_82479_ * 0.9, p.m_20186_(), p.m_20189_() + flat.f_82481_ * 0.9);
        // Turned toward the player and set to watch them.
        d.face(p.m_20182_());
        d.watch(p);
    }

    /**
     * One more spurn on the player's record, stored at once.
     */
    private void spurn(ServerPlayer p) {
        story.data().player(p.m_20148_()).spurned++;
        story.data().m_77762_();
    }

    /** A visit without a demand: one of four questions. */
    private void checkIn(Talk t, EntityNorse d, ServerPlayer player) {
        // One of four scenes, equally likely. Every scene's choices act on lead(t, player) at the
        // moment they are picked.
        switch (rand.nextInt(4)) {
            case 0: {
                // "Beautiful" adds 1 devotion, "rotting" is a spurn, and looking away only draws
                // two lines.
                t.line((byte) 6, d, "Tell me I'm pretty.")
                        .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                        Talk.say("You're beautiful.", c -> c.run(() -> Devotion.add(story, lead(t, player), 1))
                                .direction("She smiles so wide that something tears at the corner of her mouth. She keeps smiling.")
                                .line((byte) 6, d, "Even like this? Even when bits of me come off in your hands? Say it again. Slower.")),
                        Talk.say("You're rotting.", c -> c.run(() -> spurn(lead(t, player)))
                                .line((byte) 6, d, "And whose fault is that? It gets worse every time you look at me. You do this to me. You. I like it.")),
                        Talk.act("(Look away.)", c -> c.line((byte) 6, d, "Look at me. LOOK at me.")
                                .pause(20)
                                .line((byte) 6, d, "There. That's better. Don't you ever do that again."))
                });
                break;
            }
            case 1: {
                // May be null, and each line has a version for both cases.
                ServerPlayer other = rival(player);
                t.line((byte) 6, d, other != null
                        ? "I saw you looking at " + other.m_7755_().getString() + "."
                        : "Who else have you been looking at? Don't lie. I see everything you see.")
                        .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                        Talk.say("Nobody but you.", c -> c.run(() -> Devotion.add(story, lead(t, player), 1))
                                .line((byte) 6, d, "Good. Because I'd take their eyes out for you. Slowly. And keep them in a little jar, next to your breath.")),
                        Talk.say("That's none of your business.", c -> c.run(() -> spurn(lead(t, player)))
                                .line((byte) 6, d, "Everything about you is my business. I was there when you were born. I'll be there at the end. I'm not going anywhere in between.")),
                        Talk.act("(Say nothing.)", c -> c.line((byte) 6, d, other != null
                                ? "Oh. Oh, I see. Then I'll just have to love " + other.m_7755_().getString()
                                + " too, won't I? Until there's nothing left of them."
                                : "Fine. Keep your secrets. I'll find them. I'll find all of them."))
                });
                break;
            }
            // "Yes" adds 2, "No" subtracts 1, and turning the question back changes nothing.
            case 2: {
                t.line((byte) 6, d, "Would you die for me?")
                        .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                        Talk.say("Yes.", c -> c.run(() -> Devotion.add(story, lead(t, player), 2))
                                .line((byte) 6, d, "You already do. I've counted. Every time you die I get to hold you for a moment, and you're warm, and you're mine. Do it again soon.")),
                        Talk.say("No.", c -> c.run(() -> Devotion.add(story, lead(t, player), -1))
                                .line((byte) 6, d, "That's all right. You will anyway. Everyone does. You'll just do it last, and slowest, with me watching.")),
                        Talk.say("Would you die for me?", c -> c.line((byte) 6, d, "Sweetheart. I'm Death. But for you I'd try. I'd try so hard."))
                });
                break;
            }
            // Taking the gift adds 2, calling it disgusting is a spurn, and refusing changes
            // nothing.
            default: {
                t.line((byte) 6, d, "I brought you something.")
                        .direction("She holds out her hand. In it, wet and still warm, is something of her own: a strip of her skin, folded carefully, like a love letter.")
                        .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                        Talk.act("(Take it.)", c -> c.run(() -> Devotion.add(story, lead(t, player), 2))
                                .line((byte) 6, d, "Keep it close. Keep it against your skin. That way part of me is always touching you.")),
                        Talk.say("That's disgusting.", c -> c.run(() -> spurn(lead(t, player)))
                                .line((byte) 6, d, "It's the most precious thing I own, and I gave it to you. Don't you ever call it that again.")),
                        Talk.act("(Don't take it.)", c -> c.direction("She folds it back into the hole in her side it came out of.")
                                .line((byte) 6, d, "Next time, then."))
                });
                break;
            }
        }
    }

    /** The most devoted other member of the player's fellowship, if any. */
    @Nullable
    private ServerPlayer rival(ServerPlayer player) {
        // Null when the fellowship has no one but the player.
        ServerPlayer best = null;
        // Starting at −1 lets a member with devotion 0 be chosen.
        int most = -1;
        for (ServerPlayer f : story.fellowship(player)) {
            int devotion = story.data().player(f.m_20148_()).devotion;
            // Strictly greater, so on a tie the first member found is kept.
            if (f != player && devotion > most) {
                best = f;
                most = devotion;
            }
        }
        return best;
    }

    // ---- Whispers --------------------------------------------------

    /** With two or more present, she whispers to each of them privately, ranked by what they gave her. */
    static void whisperAll(Talk t, EntityNorse d) {
        // Used by visit after every branch; with fewer than two present nothing is sent.
        List<ServerPlayer> present = t.present();
        if (present.size() < 2) return;

        // Reached through the static INSTANCE, since this method has no instance.
        StoryData data = StoryDirector.INSTANCE.data();
        List<ServerPlayer> ranked = new ArrayList<>(present);
        // Sorted by score, highest first. Devotion 10, offerings 20 and sacrifices 2 score 40 + 20
        // + 10 = 70.
        ranked.sort(Comparator.comparingInt(p -> -score(data.player(p.m_20148_()))));
        // The highest scorer is named as the favourite to everyone else.
        ServerPlayer top = ranked.get(0);
        StoryData.Player tp = data.player(top.m_20148_());

        // The narration goes to all present before the private lines.
        StoryDirector.line(present, d, (byte) 2, -1,
                "She goes to each of you in turn and whispers, too low for the others to hear.", false);

        // Local generator because the method is static and cannot use rand.
        Random rand = new Random();
        for (ServerPlayer p : ranked) {
            StoryData.Player sp = data.player(p.m_20148_());
            String text;
            // Checked in order: three or more spurns wins half the time, then the top player, then
            // devotion below 2. Everyone else gets one of two comparisons with the top player at
            // even odds.
            if (sp.spurned >= 3 && rand.nextBoolean()) {
                text = "I haven't forgiven you. I'm only being nice in front of the others.";
            } else if (p == top) {
                text = rand.nextBoolean()
                        ? "You're my favourite. Don't tell them. Don't you dare tell them."
                        : "I only came for you, you know. They just happened to be standing there.";
            } else if (sp.devotion < 2) {
                text = "You don't even look at me. That's all right. I'll make you.";
            } else if (rand.nextBoolean()) {
                text = top.m_7755_().getString() + " loves me more than you do. I can tell. I can always tell. Fix it.";
            } else {
                // Quotes the top player's raw offerings count.
                text = top.m_7755_().getString() + " has given me " + tp.offerings + ". How many have you? Don't answer. I know.";
            }
            // Each line is sent to that player alone, tagged with her entity id.
            StoryDirector.line(p, d, (byte) 6, d.m_19879_(), text, false);
        }
    }

    /**
     * Devotion weighs 4, each sacrifice 5 and each offering 1.
     */
    private static int score(StoryData.Player p) {return p.devotion * 4 + p.offerings + p.sacrifices * 5;}

    /** One private line, and the sound of it, for one player. */
    static void whisper(ServerPlayer to, String text) {
        // Sent with the player as its own speaker and −1 as the entity id, unlike her lines in a
        // visit.
        StoryDirector.line(to, to, (byte) 6, -1, text, true);
        // Quieter than the arrival sound in behind (0.35 against 0.6), with a similar low pitch.
        to.f_8906_.m_9829_(new ClientboundSoundPacket(
                BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_12499_),
                SoundSource.HOSTILE,
                to.m_20185_(), to.m_20186_() + 1.6, to.m_20189_(),
                0.35f, 0.5f, to.m_217043_().m_188505_()));
    }

    /**
     * Uniform pick; every array passed in here is non-empty.
     */
    private String pick(String[] from) {return from[rand.nextInt(from.length)];}

    /**
     * Falls back to the visited player when the talk has no current lead.
     */
    private static ServerPlayer lead(Talk t, ServerPlayer player) {
        ServerPlayer p = t.leadNow();
        return p != null ? p : player;
    }
}
