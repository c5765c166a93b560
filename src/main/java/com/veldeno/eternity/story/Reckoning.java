/*
 * Runs a one-time story sequence for the moment a player carries every stone. It stages a spoken
 * scene with Death and Warlock, opens a timed window for the player to snap, and branches on
 * whether the snap broke the stones, culled, or never came before Eternity arrived. tick drives
 * it: in Stage.NONE it scans online players every 20 ticks to call begin, and in later stages it
 * moves stage forward by checking whether the scene is over, the until deadline and
 * Director.INSTANCE.arrived(). Callers outside the class report events through snapped and
 * eternityFell, which change the same fields. Delayed actions wait in the cues list, which tick
 * drains first on each call, and lasting outcomes are written as beat strings in the story data so
 * broken() and warlockAlive() can read them later.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.infinity.registry.Effects;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.EternityData;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.SovereignData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Once a player holds all six stones, Death and Warlock argue over their hand: break the stones, or kill half,
 * before Eternity gets there.
 */
final class Reckoning {

    /**
     * Beat added to the story data when the scene starts. tick will not start another scene while
     * it is seen, and force removes it so the scene can run again.
     */
    static final String BEGUN = "reckoning";

    /**
     * Gives access to the shared story data, talks and player lookups. Every beat and scene here
     * goes through it.
     */
    private final StoryDirector story;

    /**
     * Progress of the scene. NONE waits for a holder, PUT is the opening talk, WAITING is the
     * timed window, BROKEN and CULLED are the two snap outcomes, COMING waits for Eternity to
     * land, and DONE lasts until reset.
     */
    private enum Stage {
        NONE, PUT, WAITING, BROKEN, CULLED, COMING, DONE
    }

    private Stage stage = Stage.NONE;
    /**
     * UUID of the player the question is put to. tick resolves it through StoryDirector.player on
     * every call, which can give null, so each handler that takes the player accepts null.
     */
    @Nullable
    private UUID lead;
    /**
     * Story-time deadline for WAITING and CULLED. holds() is true only while now is before it, and
     * tick acts once now reaches it.
     */
    private long until = -1L;
    /**
     * Next story time a nag line is due during WAITING. Each nag pushes it 200 ticks further.
     */
    private long nagAt = -1L;
    /**
     * Nags shouted so far in this window. It picks the line and, when both speakers are present,
     * decides whose turn it is.
     */
    private int nags;
    /**
     * Death's entity for this scene. Every use goes through Oath.alive first, so a removed entity
     * is treated as absent.
     */
    @Nullable
    private EntityNorse death;
    /**
     * Warlock's entity. Every use goes through alive(), and it is set to null whenever he leaves
     * or falls.
     */
    @Nullable
    private EntityAdamWarlock warlock;
    @Nullable
    private Talk scene;
    /**
     * Set when the cull turns Warlock on the player. It is cleared when he falls, when he leaves
     * without falling, or when Eternity arrives.
     */
    private boolean duel;
    /**
     * True when Warlock stands with the player against Eternity after a break. broke() sets it
     * from warlockAlive(), and most of tickWarlock only runs while it is true.
     */
    private boolean beside;
    /**
     * True once Warlock has been turned on Eternity in the current encounter, so that setup runs
     * only once until he drifts out of range.
     */
    private boolean engaged;
    /**
     * True once he has engaged Eternity. When Eternity goes back to roaming, this flag makes
     * tickWarlock send him away.
     */
    private boolean fought;
    /**
     * Set when the window ran out with no snap. A late snap still counts while it is set, and
     * arrived() uses it to choose how both characters leave.
     */
    private boolean undecided;
    /**
     * Story time for a delayed farewell after Eternity was contained, or -1 when none is due.
     */
    private long farewellAt = -1L;
    /**
     * True when the last 20-tick scan found a player holding every stone who was not ready yet. In
     * NONE, holds() reports it.
     */
    private boolean pending;

    /**
     * Delayed actions. tick runs each one once, on the first call at or after its time.
     */
    private final List<Cue> cues = new ArrayList<>();

    /**
     * One delayed action and the story time from which it may run.
     */
    private static final class Cue {
        final long at;
        final Runnable run;

        Cue(long at, Runnable run) {
            this.at = at;
            this.run = run;
        }
    }

    /**
     * Outcome beats. snapped writes exactly one of them per snap, choosing BROKE when both flags
     * are set.
     */
    static final String BROKE = "stones_broken";
    static final String CULLED = "the_cull";

    /**
     * Lasting departure beats. Once WARLOCK_GONE is seen, warlockAlive() returns false.
     */
    static final String DEATH_GONE = "death_gone";
    static final String WARLOCK_GONE = "warlock_gone";

    /**
     * Reads the story data rather than stage, so the answer survives reset() and later runs.
     */
    static boolean broken() {
        return StoryDirector.INSTANCE.data().seen(BROKE);
    }

    /**
     * Warlock counts as gone once SovereignData records his fall or WARLOCK_GONE is seen.
     */
    static boolean warlockAlive() {
        return !SovereignData.get().warlockFell && !StoryDirector.INSTANCE.data().seen(WARLOCK_GONE);
    }

    /** Ticks they wait for an answer before Eternity is called. */
    private static final int WINDOW = 1800;
    /**
     * How long CULLED holds before coming() summons Eternity.
     */
    private static final int AFTER_CULL = 4800;
    /**
     * Lead time that coming() passes to Director.INSTANCE.summon.
     */
    private static final int COMING = 500;
    /**
     * pester stops offering questions once asked reaches QUESTIONS - 1. With 4 questions on offer,
     * the player can answer at most 3.
     */
    private static final int QUESTIONS = 4;

    Reckoning(StoryDirector story) {
        this.story = story;
    }

    /**
     * Returns to NONE without touching the story beats, so BEGUN stays seen unless the caller
     * removes it. nagAt and nags are left as they are, and waiting() sets both before nag reads
     * them.
     */
    void reset() {
        stage = Stage.NONE;
        lead = null;
        until = -1L;
        death = null;
        warlock = null;
        scene = null;
        undecided = false;
        pending = false;
        fought = false;
        engaged = false;
        beside = false;
        duel = false;
        cues.clear();
        farewellAt = -1L;
    }

    /**
     * NONE holds only while pending. PUT holds for the whole opening talk. BROKEN holds until its
     * scene ends. WAITING and CULLED hold until until. COMING and DONE never hold. tick uses the
     * BROKEN case to notice that the break scene has finished.
     */
    boolean holds() {
        switch (stage) {
            case NONE:
                return pending;
            case PUT:
                return true;
            case BROKEN:
                return scene != null && !scene.isOver();
            case WAITING:
            case CULLED:
                return StoryDirector.now() < until;
            default:
                return false;
        }
    }

    /**
     * Matches only the Death entity spawned by this scene. A null argument never matches.
     */
    boolean has(Entity e) {
        return e != null && e == death;
    }

    /**
     * True from begin() until the scene reaches DONE.
     */
    boolean busy() {
        return stage != Stage.NONE && stage != Stage.DONE;
    }

    void tick(MinecraftServer server) {
        // While the story is disabled nothing runs, queued cues included.
        if (!StoryDirector.enabled()) return;
        long now = StoryDirector.now();
        if (!cues.isEmpty()) {
            // Loops over a copy because cues are removed as they run and a running cue may add new
            // ones. New cues are not in the copy, so they wait at least until the next tick.
            for (Cue c : new ArrayList<>(cues)) {
                if (now >= c.at) {
                    cues.remove(c);
                    c.run.run();
                }
            }
        }

        // In NONE the scan runs only on ticks where now is a multiple of 20. Every other tick
        // returns at once.
        if (stage == Stage.NONE) {
            if (now % 20L == 0L) {
                // pending is cleared first so it reflects only this scan.
                pending = false;
                // The scan runs only if the scene has never begun and settled() allows it.
                if (!story.data().seen(BEGUN) && settled()) {
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        // Only players whose scan equals InfinityStones.ALL qualify.
                        if (InfinityStones.scan(p) != InfinityStones.ALL) {
                            continue;
                        }
                        if (p.m_9236_().m_46472_() == OdinsVault.dimension()) {
                            continue;
                        }
                        // Marked even when the player is not ready, so holds() keeps the story
                        // waiting until they are.
                        pending = true;
                        if (ready(p)) {
                            pending = false;
                            begin(p);
                            // Returning here means at most one player starts the scene per scan,
                            // and the stage switch does not run on this tick.
                            return;
                        }
                    }
                }
            }
            return;
        }

        // p may be null while the lead player is offline. Every branch below and tickWarlock
        // accept that.
        ServerPlayer p = StoryDirector.player(lead);
        // Warlock's own behaviour is updated before the stage switch on every tick after the scene
        // starts.
        tickWarlock(p, now);
        switch (stage) {
            case PUT:
                // The talk's own callbacks also call waiting(). Its PUT guard makes whichever call
                // comes second do nothing.
                if (scene == null || scene.isOver()) {
                    waiting(p);
                }
                break;
            case BROKEN:
                // holds() turns false once the break scene is over or gone. The scene's abandoned
                // callback reaches coming() by the other route.
                if (!holds()) {
                    coming(p);
                }
                break;
            case WAITING:
                // nag runs before the deadline check, so a nag can still fire on the tick the
                // window closes.
                nag(now);
                if (now >= until) {
                    tooLate(p);
                }
                break;
            case CULLED:
                if (now >= until) {
                    coming(p);
                }
                break;
            case COMING:
                // Waits in COMING until the Director reports that Eternity has arrived.
                if (Director.INSTANCE.arrived()) {
                    arrived();
                }
                break;
            default:
                break;
        }

        // A farewell set up by eternityFell fires here once its time comes. farewellAt is reset
        // first so it fires once.
        if (farewellAt >= 0L && now >= farewellAt) {
            farewellAt = -1L;
            farewell(true);
        }
    }

    /**
     * Requires the Magus fight to be either not started or won at least 1200 ticks ago. For
     * example, a fight settled at 5000 blocks the scene at 6100 and allows it at 6200. Eternity's
     * phase must also be ROAMING. Any other fight state blocks the scene.
     */
    private boolean settled() {
        SovereignData s = SovereignData.get();
        boolean magus = s.fight == SovereignData.Fight.NONE ||
                        (s.fight == SovereignData.Fight.WON &&
                         StoryDirector.now() - s.fightSettled >= 1200L);
        return magus && Director.INSTANCE.data().phase ==
                        EternityData.Phase.ROAMING;
    }

    /**
     * The player must pass the two entity checks, must not already be in a talk, and must be
     * outside OdinsVault.
     */
    private boolean ready(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !story.talking(p) &&
               p.m_9236_().m_46472_() != OdinsVault.dimension();
    }

    private void begin(ServerPlayer player) {
        StoryData data = story.data();
        // BEGUN is recorded before the presence checks, so even the early DONE exit below keeps
        // tick from starting the scene again.
        data.beats.add(BEGUN);
        data.m_77762_();

        boolean her = !Betrayal.absent();
        boolean him = warlockAlive();
        // With neither character available, no talk runs and no lead is set. DONE stops any
        // further scanning.
        if (!her && !him) {
            stage = Stage.DONE;
            return;
        }

        lead = player.m_20148_();
        stage = Stage.PUT;

        ServerLevel world = player.m_284548_();
        // look is the player's facing flattened onto the ground. side is look turned a quarter
        // turn as (-z, 0, x): a look of (0,0,1) gives a side of (-1,0,0).
        Vec3 look = flat(player.m_20154_());
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);

        EntityAdamWarlock w = null;
        if (him) {
            w = warlock = new EntityAdamWarlock(world);
            // Warlock is placed 5 blocks ahead and 2.5 to one side, snapped to ground by ground(),
            // then raised 1.2.
            Vec3 at = ground(world, player.m_20182_().m_82549_(look.m_82490_(5.0)).m_82549_(side.m_82490_(2.5))).m_82520_(0.0, 1.2, 0.0);
            w.evolve();
            w.script(true);
            w.arriveAt(at, player.m_20299_(1.0F));
            world.m_7967_(w);
        }
        EntityNorse d = null;
        if (her) {
            // Death is placed 4 blocks behind and 1.5 to the opposite side, snapped to ground.
            d = death = appear(player, ground(world, player.m_20182_().m_82546_(look.m_82490_(4.0)).m_82546_(side.m_82490_(1.5))));
        }

        Talk t = scene = new Talk(player).reach(32.0);
        // The first step of the talk marks BEGUN for this player.
        t.run(() -> story.mark(player, BEGUN));

        if (w != null) {
            t.direction("Something gold comes down out of the sky like a thrown spear, and stops dead in the air in front of you.")
             .line((byte) 1, w, "Six. You actually did it. Part of me hoped you'd never manage it.")
             .line((byte) 1, w, "Listen to me, and listen fast. He's coming. Eternity. He can feel them on you, " +
                "the way you'd feel a stone in your shoe.")
             .line((byte) 1, w, "There's one thing you can do with them that nobody can ever undo. " +
                "Not the Magus, not anyone. Break them. Close your hand and break them.");
        }
        // If Death is here, the dialogue depends on whether Warlock is here too: the two argue, or
        // she speaks alone.
        if (d != null) {
            if (w != null) {
                argue(t, w, d);
            } else {
                t.direction("The air goes cold. Someone behind you lets out a long, delighted breath.")
                 .line((byte) 6, d, "Six. Six! Oh, look at you. Look at your hand.")
                 .line((byte) 6, d, "Do you know how long I've waited for someone to stand where you're standing? " +
                    "Since before the stars. Since before the dark.")
                 .line((byte) 6, d, "He's coming, you know. Eternity. Minutes, not days. " +
                    "He'll take them off you along with the arm.");
            }
            t.line((byte) 6, d, "Half. Close your hand on half of everything alive, and he can't touch you. " +
                "There'll be nothing left here worth his coming for. I'll see to it.");
            // A fresh array of four flags is shared by every round of questions in this chain, so
            // an answered question is not offered again.
            pester(t, d, w, 0, new boolean[4]);
            if (w != null) {
                t.line((byte) 1, w, "Break them. Please. I've never said please to anyone in my life.");
            }
            t.line((byte) 6, d, "Kill half. For me. For us. And I'll hold every one of them so gently, I promise. " +
                "I'll hold you last.");
        } else {
            // Death is absent in this branch, so w is non-null: begin already returned when
            // neither was present.
            t.line((byte) 1, w, "She isn't here. I don't know where she's got to, and I don't care. " +
                "It's just you and me, and him on his way.")
             .line((byte) 1, w, "I was made to hold them. I know better than anyone what they do to whoever does. " +
                "Break them.");
        }
        t.direction("(The Mind Stone sets what the snap will do. Destroy the Stones, or Kill half: snap before " +
                    "Eternity gets here.)")
         .direction("Somewhere a very long way off, something enormous turns its head toward you.");

        // Both a finished talk and an abandoned one lead to waiting(). If snapped has already
        // moved the stage on, the PUT guard there leaves it alone.
        t.abandoned(() -> waiting(player));
        t.run(() -> waiting(player));
        story.talk(player, t);
        story.drawFellows(t, player);
    }

    /**
     * Used only when both characters are present. Each pose step runs pose() when it is reached,
     * so it does nothing if Death has gone by then.
     */
    private void argue(Talk t, EntityAdamWarlock w, EntityNorse d) {
        t.direction("The air goes cold. Someone behind you laughs, soft and delighted, and Warlock's face goes hard.")
         .line((byte) 6, d, "Break them. Listen to him. Grown in a vat, ten thousand years of thinking time, " +
            "and his big idea is to throw the present away unopened.")
         .line((byte) 1, w, "Get away from them.")
         .line((byte) 6, d, "Or what, little gold boy? You'll hit me? I've held you. Do you remember? I do. " +
            "You were so light.")
         .line((byte) 1, w, "Don't listen to her. She wants half of everything alive dead. Not some. Half. " +
            "Every dog. Every child. Every bird on every branch.")
         .line((byte) 6, d, "And they'd come to me! Gently! All at once, so nobody's left behind crying at " +
            "anybody's grave! It's the kindest thing anyone has ever done!")
         .line((byte) 1, w, "Call it what it is. Murder. The biggest murder there's ever been, " +
            "and you want them to do it for you.")
         .run(() -> pose(NorsePose.FURY))
         .line((byte) 6, d, "DON'T YOU CALL IT THAT. IT'S A MERCY. IT'S A GIFT. IT'S MY GIFT.")
         .run(() -> pose(NorsePose.STAND))
         .line((byte) 6, d, "Sorry. Sorry. He makes me so... Sweetheart, look at me. Not at him. At me.")
         .line((byte) 1, w, "Yes. Look at her. Properly, once. Look at what she is.")
         .line((byte) 6, d, "He's jealous. He's been jealous since the Garden. He wanted to be the one holding " +
            "them. Didn't you, Adam? Didn't you?")
         .line((byte) 1, w, "I was made to hold them. That's how I know what they do to whoever does. " +
            "That's why I'm telling them to break them.")
         .line((byte) 6, d, "He's coming, you know. Eternity. Not in a year. Not in a day. Minutes. " +
            "He'll take them off you along with your arm, and then neither of us gets anything.")
         .line((byte) 1, w, "For once she's telling the truth. He's coming. Whatever you're going to do, " +
            "do it soon.");
    }

    /** Each answered question adds the next round of choices, until she stops taking them. */
    private void pester(Talk t, EntityNorse d, @Nullable EntityAdamWarlock w, int asked, boolean[] used) {
        // After three answered questions she refuses any more and the chain ends here.
        if (asked >= QUESTIONS - 1) {
            t.run(() -> pose(NorsePose.FURY))
             .line((byte) 6, d, "NO MORE QUESTIONS. No more. Close your hand. Close it. CLOSE IT.")
             .run(() -> pose(NorsePose.STAND))
             .line((byte) 6, d, "...Please?");
            return;
        }
        // Listen is always on offer. It adds lines but does not call pester again, so choosing it
        // ends the questions.
        List<Talk.Choice> choices = new ArrayList<>();
        choices.add(Talk.act("(Listen.)", c -> c.run(() -> pose(NorsePose.CUP))
            .line((byte) 6, d, asked == 0 ?
                "Good. Good. You listen. You're the only one who ever just listens." :
                "There. See? That's all I wanted. That's all I ever want. Just you, listening.")
            .direction("She looks at you the way you'd look at something you were afraid might come apart in your hands.")));
        // Each question sets its flag when its branch is built, then appends the next round to
        // that branch's talk c with asked increased by one.
        if (!used[0]) choices.add(Talk.say("Why half?", c -> {
            used[0] = true;
            c.run(() -> pose(NorsePose.FURY))
             .line((byte) 6, d, "Why HALF? Why do you need a REASON? Did I ask you for reasons? " +
                "Every time you came back, did I ask you WHY?")
             .run(() -> pose(NorsePose.PLEAD))
             .line((byte) 6, d, "Because I asked. Isn't that enough? It used to be enough. " +
                "You used to think I was enough.");
            pester(c, d, w, asked + 1, used);
        }));
        if (!used[1]) choices.add(Talk.say("What happens to you, after?", c -> {
            used[1] = true;
            c.run(() -> pose(NorsePose.PLEAD))
             .line((byte) 6, d, "You... you care? Nobody has ever asked me that. Not once. " +
                "Not in all the time there's been.")
             .direction("Her eyes fill. Then, between one breath and the next, they're dry again, and narrow.")
             .line((byte) 6, d, "Why are you asking? Who told you to ask that? Was it him? " +
                "It was him. He's in your head. GET OUT OF THEIR HEAD.");
            // Warlock's reply is added only when he is in the scene.
            if (w != null) c.line((byte) 1, w, "I haven't said a word.");
            pester(c, d, w, asked + 1, used);
        }));
        if (!used[2]) choices.add(Talk.say(w != null ? "Why should I trust you over him?" : "Why should I trust you?",
                c -> {
            used[2] = true;
            c.run(() -> pose(NorsePose.FURY))
             .line((byte) 6, d, "TRUST? I held you every single time you died. Every time. " +
                "Who else did that? Name one. NAME ONE.")
             .line((byte) 6, d, w != null ?
                "He's tried to kill you. Did you count? I counted. I count everything about you." :
                "Nobody else came. Nobody. Just me, every time, holding you in the dark.");
            if (w != null) c.line((byte) 1, w, "And told you to your face every time I was going to. " +
                "She's never told you anything to your face in her life.");
            pester(c, d, w, asked + 1, used);
        }));
        if (!used[3]) choices.add(Talk.say("What if I say no?", c -> {
            used[3] = true;
            c.run(() -> pose(NorsePose.CLAW))
             .line((byte) 6, d, "Then I'll... no. No, I won't say it. I'm not going to say it.")
             .direction("She laughs, high and bright, and doesn't stop for a beat too long.")
             .line((byte) 6, d, "You won't say no. You love me. You never said it, but you SAID it. " +
                "I heard. I hear everything.");
            pester(c, d, w, asked + 1, used);
        }));

        // Offers this round of choices, spoken by Death.
        t.ask((byte) 6, d, 400, 0, choices.toArray(new Talk.Choice[0]));
    }

    /**
     * Runs only from PUT. For example, at now 10000 the window closes at 11800, the first nag is
     * due at 10200, and Eternity is summoned with a lead of 2300.
     */
    private void waiting(ServerPlayer player) {
        if (stage != Stage.PUT) return;
        scene = null;
        stage = Stage.WAITING;
        until = StoryDirector.now() + WINDOW;
        nagAt = StoryDirector.now() + 200L;
        nags = 0;

        // The lead player is looked up again. If they are offline, the window still opens but no
        // summon is made.
        ServerPlayer p = StoryDirector.player(lead);
        if (p != null) {
            Director.INSTANCE.summon(p, WINDOW + 500);
        }
    }

    /**
     * Runs each tick in WAITING but acts only once nagAt is reached, then moves nagAt 200 further
     * on.
     */
    private void nag(long now) {
        if (now < nagAt) return;
        nagAt = now + 200L;

        EntityNorse d = Oath.alive(death);
        EntityAdamWarlock w = alive(warlock);
        boolean both = d != null && w != null;
        // With both present they alternate, Death taking the even counts. With only one present,
        // that one speaks every time.
        boolean hers = d != null && (w == null || nags % 2 == 0);
        int i = Math.min(both ? nags / 2 : nags, HER_NAGS.length - 1);
        nags++;
        if (hers) {
            // From her third line onward she also takes the FURY pose.
            if (i >= 2) d.act(NorsePose.FURY);
            StoryDirector.shout(d, (byte) 6, d.m_19879_(), HER_NAGS[i], 40.0);
        } else if (w != null) {
            StoryDirector.shout(w, (byte) 1, w.m_19879_(), HIS_NAGS[Math.min(i, HIS_NAGS.length - 1)], 40.0);
        }
    }

    /**
     * Death's nags. Entries past the last are never reached, because the index is capped.
     */
    private static final String[] HER_NAGS = {
        "Well? I'm waiting. Look how good I'm being about waiting.",
        "Why are you looking at your hand like that? It isn't a hard question. It isn't even a question.",
        "Are you HESITATING? With him on his way? With ME standing right here?",
        "Close it. Close it. Close it, close it, close it, CLOSE IT.",
        "I can feel him now. The stars are going out behind him, one at a time. Stop THINKING and DO IT."
    };

    /**
     * Warlock's nags. The index is capped against this array's own length.
     */
    private static final String[] HIS_NAGS = {
        "What are you waiting for? This isn't a hard one.",
        "She wants half of everything dead. I want nobody to have them. Which of those sounds right to you?",
        "There's a god coming to take your arm off, and a woman who wants a massacre. This is not a difficult choice.",
        "I'm not going to explain it again. Break them.",
        "Any time now would be good. Any time at all."
    };

    private void tooLate(@Nullable ServerPlayer p) {
        // Marking the player as undecided keeps a late snap open until Eternity arrives, and
        // decides how arrived() sends both characters away.
        undecided = true;

        EntityNorse d = Oath.alive(death);
        EntityAdamWarlock w = alive(warlock);
        if (d != null) {
            d.act(NorsePose.FURY);
            StoryDirector.shout(d, (byte) 6, d.m_19879_(),
                "That's him. Do you feel that? That's HIM. Do it NOW.", 48.0);
        }
        if (w != null) {
            // Warlock speaks 60 ticks after Death when she spoke, otherwise on the next tick. The
            // cue looks him up again in case he has left by then.
            cue(d != null ? 60 : 0, () -> {
                EntityAdamWarlock still = alive(warlock);
                if (still != null) {
                    StoryDirector.shout(still, (byte) 1, still.m_19879_(),
                        "Last chance. Break them, or he takes them, and your arm with them.", 48.0);
                }
            });
        }

        coming(p);
    }

    /**
     * delay counts from now. A delay of 0 still runs on the next tick, because tick drains cues
     * before its stage logic.
     */
    private void cue(int delay, Runnable run) {
        cues.add(new Cue(StoryDirector.now() + delay, run));
    }

    /**
     * Drops the scene reference without cutting the talk, then summons Eternity if the lead player
     * is online.
     */
    private void coming(@Nullable ServerPlayer p) {
        stage = Stage.COMING;
        scene = null;
        if (p != null) {
            Director.INSTANCE.summon(p, COMING);
        }
    }

    /**
     * Reached once, when Eternity lands. The stage becomes DONE before anything else, so the
     * switch in tick does nothing from then on.
     */
    private void arrived() {
        stage = Stage.DONE;

        EntityNorse d = Oath.alive(death);
        EntityAdamWarlock w = alive(warlock);

        // Undecided path: both characters leave for good. DEATH_GONE is written even when she had
        // already gone.
        if (undecided) {
            undecided = false;
            beside = false;
            if (d != null) {
                StoryDirector.shout(d, (byte) 6, d.m_19879_(),
                    "You WAITED. I put everything in your hand and you stood there and WAITED. Fine. Have him.", 64.0);
                Obsession.vanish(d);
            }
            goneForGood(DEATH_GONE);
            if (w != null) {
                EntityAdamWarlock gone = w;
                // warlock is cleared at once so tickWarlock stops handling him. His departure line
                // and dismissal follow 70 ticks later when Death spoke first.
                warlock = null;
                cue(d != null ? 70 : 0, () -> {
                    if (!gone.m_213877_()) {
                        StoryDirector.shout(gone, (byte) 1, gone.m_19879_(),
                            "I can't help someone who won't help themselves. You're on your own.", 96.0);
                        gone.dismiss();
                    }
                });
                goneForGood(WARLOCK_GONE);
            }
            return;
        }

        // Decided path: Death mocks, then vanishes 50 ticks later if her entity still exists.
        if (d != null) {
            d.act(NorsePose.STAND);
            StoryDirector.shout(d, (byte) 6, d.m_19879_(), "Ha. Haha. Here he comes.", 64.0);
            EntityNorse going = d;
            cue(50, () -> {
                if (!going.m_213877_()) {
                    StoryDirector.shout(going, (byte) 6, going.m_19879_(), "Good fucking luck.", 64.0);
                    Obsession.vanish(going);
                }
            });
            goneForGood(DEATH_GONE);
        }
        // After a cull duel still under way, Warlock breaks off, hovers 4 blocks up facing
        // Eternity's chest, and leaves 70 ticks later. After a break, beside is true and he stays,
        // handled by tickWarlock.
        if (duel && w != null && !w.fallen()) {
            duel = false;
            w.script(true);
            w.direct(EntityAdamWarlock.State.HOVER, w.m_20182_().m_82520_(0.0, 4.0, 0.0),
                Director.INSTANCE.body().chest(), 0.2);
            StoryDirector.shout(w, (byte) 1, w.m_19879_(),
                "There he is. I told you. Right at the beginning, I told you what was coming.", 96.0);
            EntityAdamWarlock gone = w;
            cue(70, () -> {
                if (!gone.m_213877_()) {
                    StoryDirector.shout(gone, (byte) 1, gone.m_19879_(),
                        "Enjoy what's left of it. I'm not staying to watch.", 96.0);
                    gone.dismiss();
                }
            });
            goneForGood(WARLOCK_GONE);
            warlock = null;
        }
    }

    void snapped(LivingEntity entity, boolean broke, boolean culled) {
        // A snap only counts while the question is open, or after time ran out but before Eternity is here.
        boolean open = stage == Stage.PUT || stage == Stage.WAITING
                    || (stage == Stage.COMING && undecided);
        // Ignored unless the snapper is a server player, the question is open and Eternity has not
        // yet arrived.
        if (!(entity instanceof ServerPlayer) || !open || Director.INSTANCE.arrived()) return;
        if (!broke && !culled) return;

        ServerPlayer player = (ServerPlayer) entity;
        // Clears undecided, cuts the current scene and any talk the snapper is in, and makes the
        // snapper the lead even if another player was asked.
        undecided = false;
        if (scene != null) {
            story.cut(scene);
            scene = null;
        }
        story.cut(player);
        lead = player.m_20148_();

        EntityNorse d = Oath.alive(death);
        if (d != null) d.m_21195_(Effects.snapEffect.get());
        EntityAdamWarlock w = alive(warlock);
        if (w != null) w.m_21195_(Effects.snapEffect.get());

        StoryData data = story.data();
        data.beats.add(broke ? BROKE : CULLED);
        data.m_77762_();

        // BROKE takes priority when both flags are set.
        if (broke) broke(player); else culled(player);

        // Every player is sent the new state after the outcome has been staged.
        story.sendStateToAll();
    }

    /**
     * beside comes from warlockAlive(), not from whether his entity exists now. If he is away,
     * tickWarlock brings him in once Eternity arrives.
     */
    private void broke(ServerPlayer player) {
        stage = Stage.BROKEN;

        EntityAdamWarlock w = alive(warlock);
        beside = warlockAlive();

        EntityNorse d = Oath.alive(death);
        // If Death has gone but Betrayal.absent() is false, she is brought back 4 blocks ahead of
        // the snapper to react.
        if (d == null && !Betrayal.absent()) {
            Vec3 look = flat(player.m_20154_());
            d = death = appear(player, ground(player.m_9236_(), player.m_20182_().m_82549_(look.m_82490_(4.0))));
        }

        Talk t = scene = new Talk(player).reach(32.0);
        t.direction("The stones go out one after another, like candles. There's a sound like a choir hitting the " +
            "wrong note, and then nothing at all.");
        if (d != null) {
            boolean shown = d.look() == 10;
            t.run(() -> pose(NorsePose.RECOIL))
             .line((byte) 6, d, "No.")
             .line((byte) 6, d, "No, no, no, no. Put them back. PUT THEM BACK.")
             .run(() -> pose(NorsePose.KNEEL))
             .direction("She drops to her knees in the grey dust of them, and scoops at it with both hands, " +
                "as if she could cup it back together.")
             .line((byte) 6, d, "I was so close. I was SO close. I could taste it. " +
                "Half of everything, all at once, all mine, and you...")
             .line((byte) 6, d, shown ?
                "I took my FACE off for you. With my own hands. Do you have any idea how much WORK you were?" :
                "I wore a whole shape for you. I wore it until it rotted. " +
                "Do you have any idea how much WORK you were?")
             .direction("She stops scooping. She goes very still. When she looks up there's nothing left in her " +
                "face at all: no sweetness, no hurt. Nothing.")
             .line((byte) 6, d, "You know the funny part? None of it was real. The hand. The whispers. " +
                "Sweetheart. Darling. Mine.")
             .line((byte) 6, d, "I'd have said anything. I'd have BEEN anything. You were a hand with six " +
                "stones on it, and I wanted the hand to close.");
            if (w != null) {
                t.line((byte) 1, w, "It's done. They're gone. Nobody can use them now. Not her. Not me. Not anyone, ever.")
                 .run(() -> pose(NorsePose.FURY))
                 .line((byte) 6, d, "You. YOU. You put it in their head with your little gold mouth.")
                 .line((byte) 1, w, "I did. And I'd do it again.");
            }
            t.run(() -> pose(NorsePose.KNEEL))
             .line((byte) 6, d, "Fine. Fine. It doesn't matter. He's coming anyway, and you threw away the " +
                "only thing that could have stopped him.")
             .line((byte) 6, d, "I hope you're very happy together. For the next five minutes.")
             .direction("She sits there in the dust, rocking, laughing quietly at something nobody else can hear.");
        }
        if (w != null) {
            t.line((byte) 1, w, "Stand with me. When he comes, I'll be right here. " +
                "He can feel me a little. I'll make sure he does.");
        }
        // Only the abandoned case is handled here. A normal end is caught in tick when holds()
        // turns false.
        t.abandoned(() -> coming(StoryDirector.player(lead)));
        story.talk(player, t);
        story.drawFellows(t, player);
    }

    private void culled(ServerPlayer player) {
        stage = Stage.CULLED;
        // Eternity is summoned AFTER_CULL ticks later by tick. DEATH_GONE is written at once,
        // before her lines play.
        until = StoryDirector.now() + AFTER_CULL;
        goneForGood(DEATH_GONE);

        EntityNorse d = Oath.alive(death);
        EntityAdamWarlock w = alive(warlock);

        Talk t = scene = new Talk(player).reach(32.0);
        t.direction("You close your hand. For a moment, nothing. Then, everywhere at once, a sound like a very " +
            "great breath let out.");
        if (d != null) {
            t.run(() -> pose(NorsePose.SKY))
             .line((byte) 6, d, "Oh.")
             .line((byte) 6, d, "Oh, there they are. There they all are. Coming home.")
             .run(() -> pose(NorsePose.REGARD))
             .direction("Then she remembers you're there, and looks round, and it's not gratitude on her face. " +
                "It's the look you give a waiter who's taken too long with the bill.")
             .line((byte) 6, d, "Finally. Was that so hard? You could have done that an hour ago and saved " +
                "us both a very long, very boring argument.")
             .line((byte) 6, d, "Don't look at me like that. Like you want a medal. " +
                "I found the stones. I told you where they were. I told you what to do with your hand. " +
                "You closed it. Anyone can close a hand.")
             .line((byte) 6, d, "Oh, don't sulk. Fine. Good job. Well done. Gold star. Happy?")
             .line((byte) 6, d, "And if it keeps you up at night, later, remember whose hand it was. " +
                "Not mine. I never touched a thing.")
             .line((byte) 6, d, "I have to go. There are so many of them, and they all need me, and honestly? " +
                "They're a lot more interesting than you right now.")
             .run(() -> {
                 // Each player in t.present() when this step runs receives the whisper.
                 for (ServerPlayer each : t.present()) {
                     Obsession.whisper(each, "Don't wait up.");
                 }
             })
             .pause(40)
             .run(() -> {
                 // Looks Death up again after the 40-tick pause before removing her, and clears
                 // the field either way.
                 EntityNorse her = Oath.alive(death);
                 if (her != null) her.m_146870_();
                 death = null;
             })
             .direction("Then she isn't there. Not like smoke. As if she never was, and won't be again.");
        }
        if (w != null) {
            // Warlock's part plays after Death's. Its last step starts the duel against the
            // snapper.
            t.pause(30)
             .line((byte) 1, w, "...What did you do?")
             .run(() -> w.direct(EntityAdamWarlock.State.HOVER, w.m_20182_().m_82520_(0.0, 2.0, 0.0),
                 player.m_20299_(1.0F), 0.2))
             .direction("The gold comes up in him like a fire somebody's thrown oil on.")
             .line((byte) 1, w, "WHAT DID YOU DO?")
             .line((byte) 1, w, "Half. HALF. I told you. Right at the very start I told you what she was, " +
                "and you listened to her anyway.")
             .line((byte) 1, w, "I was made to keep the stones from people like you. " +
                "I thought I'd failed at that already. I hadn't. Not until now.")
             .line((byte) 1, w, "No cocoon this time. No flying off. One of us doesn't leave.")
             .run(() -> duel(w, player));
        }
        story.talk(player, t);
        story.drawFellows(t, player);
    }

    /**
     * Dropping the scene here does not shorten CULLED, because holds() for CULLED depends only on
     * until.
     */
    private void duel(EntityAdamWarlock w, ServerPlayer player) {
        scene = null;
        duel = true;
        w.toTheDeath();
        w.engage(player);
    }

    /**
     * The order matters: a fall is handled first, then a duel he left, and only then the beside
     * behaviour.
     */
    private void tickWarlock(@Nullable ServerPlayer p, long now) {
        EntityAdamWarlock w = alive(warlock);

        if (w != null && w.fallen()) {
            fell(w);
            return;
        }
        // A duel is in progress but his entity is gone without falling, so it is closed out with
        // WARLOCK_GONE.
        if (duel && w == null) {
            // He left the duel without falling; close it out.
            duel = false;
            warlock = null;
            goneForGood(WARLOCK_GONE);
            return;
        }

        // Everything below applies only while he stands with the player and no farewell is already
        // pending.
        if (!beside || farewellAt >= 0L) return;

        EntityEternity e = Director.INSTANCE.body();
        // A fight needs Eternity arrived with a body, and the lead player online in the same level
        // as that body.
        boolean fight = Director.INSTANCE.arrived() && e != null && p != null && e.m_9236_() == p.m_9236_();

        // Eternity went back to roaming after they fought: he leaves until it returns.
        if (w != null && fought && Director.INSTANCE.data().phase == EternityData.Phase.ROAMING) {
            // beside stays true, so the spawn step below can bring him back the next time Eternity
            // arrives.
            engaged = false;
            fought = false;
            warlock = null;
            w.script(true);
            StoryDirector.shout(w, (byte) 1, w.m_19879_(), "He'll be back. When he is, so will I.", 96.0);
            w.dismiss();
            return;
        }

        if (w == null) {
            // Eternity is here and he isn't: bring him in beside the player.
            if (fight && warlockAlive() && now % 20L == 0L) {
                w = warlock = new EntityAdamWarlock(p.m_9236_());
                w.evolve();
                w.script(true);
                w.arriveAt(p.m_20182_().m_82549_(flat(p.m_20154_()).m_82490_(4.0)).m_82520_(0.0, 2.0, 0.0), e.chest());
                p.m_9236_().m_7967_(w);
                engaged = false;
                StoryDirector.shout(w, (byte) 1, w.m_19879_(), "I'm here. I said I would be.", 96.0);
            }
            return;
        }

        // Nothing more is done while he is still in his ARRIVE state.
        if (w.getState() == EntityAdamWarlock.State.ARRIVE) return;

        // While e.m_20270_(w) is under 128 he is turned on Eternity once per encounter: made an
        // ally, given mortalTo with 0.05 for EntityEternity, and made Eternity's rival.
        if (fight && e.m_20270_(w) < 128.0) {
            if (!engaged) {
                fought = true;
                engaged = true;
                w.ally(true);
                w.mortalTo(EntityEternity.class, 0.05F);
                w.turnOn(e);
                e.rival(w);
                StoryDirector.shout(w, (byte) 1, w.m_19879_(), "Here. Look at me. LOOK AT ME, you overgrown night sky.", 96.0);
            }
            return;
        }
        // Once he is out of range or the fight has ended, he goes back to scripted control.
        if (engaged) {
            engaged = false;
            w.script(true);
        }

        // Otherwise hover at the player's side.
        if (p != null && p.m_9236_() == w.m_9236_() && now % 10L == 0L) {
            Vec3 at = p.m_20182_().m_82549_(flat(p.m_20154_()).m_82524_(1.2F).m_82490_(2.5)).m_82520_(0.0, 1.5, 0.0);
            w.direct(EntityAdamWarlock.State.HOVER, at, p.m_20299_(1.0F), 0.35);
        }
    }

    private void fell(EntityAdamWarlock w) {
        // Decides which last words he speaks: whether the entity that beat him was a player.
        boolean byThem = w.beatenBy() instanceof Player;

        fought = false;
        engaged = false;
        beside = false;
        duel = false;
        warlock = null;

        SovereignData s = SovereignData.get();
        // warlockFell is stored in SovereignData, so warlockAlive() stays false from now on.
        s.warlockFell = true;
        s.m_77762_();

        EntityEternity e = Director.INSTANCE.body();
        if (e != null) e.rival(null);
        w.lieDead();

        Vec3 from = w.m_20182_();
        Vec3 to = floor(w.m_9236_(), from);
        // Eased-in drop to the floor over fallTicks ticks.
        int fallTicks = 14;
        // The fall is spread over 14 cues with eased-in progress k squared. At i=7, k is 0.5 and
        // he has covered 0.25 of the drop. At i=14 he reaches the floor.
        for (int i = 1; i <= fallTicks; i++) {
            double k = (double) i / fallTicks;
            Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(k * k));
            cue(i, () -> w.place(at, null));
        }
        // This cue shares its time with the last placement. It was added after that placement and
        // cues run in list order, so the particles and impact sound follow it.
        cue(fallTicks, () -> {
            ((ServerLevel) w.m_9236_()).m_8767_(ParticleTypes.f_123759_, to.f_82479_, to.f_82480_ + 0.2, to.f_82481_,
                14, 0.7, 0.1, 0.7, 0.02);
            w.m_9236_().m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_,
                EternitySounds.COMET_IMPACT.get(), SoundSource.HOSTILE, 2.0F, 1.3F);
        });

        StoryDirector.shout(w, (byte) 1, w.m_19879_(),
            byThem ? "So that's how it ends. Not with her. With you." : "Keep... fighting. Don't let it... have you...", 64.0);
        // The second line is added only when a player beat him, 70 ticks after the first.
        if (byThem) {
            cue(70, () -> StoryDirector.shout(w, (byte) 1, w.m_19879_(),
                "I hope he's quick with you. I hope it doesn't hurt. I don't know why I hope that.", 64.0));
        }
        story.sendStateToAll();
    }

    /**
     * Called from outside when Eternity falls. It acts only while he stands beside the player and
     * is present and not fallen.
     */
    void eternityFell(boolean contained) {
        EntityAdamWarlock w = alive(warlock);
        if (!beside || w == null || w.fallen()) return;

        engaged = false;
        w.ally(false);
        w.script(true);

        // If Eternity was contained, the goodbye waits 120 ticks for tick to run it. Otherwise
        // farewell(false) runs at once.
        if (contained) {
            farewellAt = StoryDirector.now() + 120L;
        } else {
            farewell(false);
        }
    }

    /** Warlock leaves once Eternity has fallen; he only says goodbye when Eternity was contained. */
    private void farewell(boolean contained) {
        // The shared state is always closed out, and stage set to DONE, even if his entity is
        // already gone.
        EntityAdamWarlock w = alive(warlock);
        beside = false;
        warlock = null;
        goneForGood(WARLOCK_GONE);
        stage = Stage.DONE;
        if (w == null) return;

        // Not contained: he is removed through m_146870_ without a word.
        if (!contained) {
            w.m_146870_();
            return;
        }

        ServerPlayer p = StoryDirector.player(lead);
        // If the lead is offline, in another level or further than 96 away, the goodbye goes to
        // the nearest player that nearest() finds instead.
        if (p == null || p.m_9236_() != w.m_9236_() || p.m_20270_(w) > 96.0) {
            p = nearest(w);
        }
        if (p == null) {
            // Nobody near enough to say goodbye to.
            w.dismiss();
            return;
        }

        ServerPlayer to = p;
        w.direct(EntityAdamWarlock.State.HOVER, to.m_20182_().m_82549_(flat(to.m_20154_()).m_82490_(4.0)).m_82520_(0.0, 1.5, 0.0),
            to.m_20299_(1.0F), 0.4);

        // The thanks line depends on whether the stones were broken in any run.
        boolean broke = broken();
        Talk t = new Talk(to).at(w, 96.0).reach(48.0);
        t.line((byte) 1, w, "You did it. He's in there. All that is, in a box in your hand.")
         .line((byte) 1, w, "When I first met you I thought you'd be the end of everything. " +
            "I've never been so glad to be wrong.")
         .line((byte) 1, w, broke ?
            "Thank you. For listening. For breaking them. For not being what I was afraid you'd be." :
            "Thank you. For not closing your hand. For not being what I was afraid you'd be.")
         .line((byte) 1, w, "I have to go. There's a lot of universe out there, and somebody should keep " +
            "an eye on it. Farewell.")
         .run(w::dismiss)
         .direction("He goes straight up, gold, faster than you've ever seen him move, and keeps going until " +
            "he's a star, and then not even that.");

        story.talk(to, t);
        story.drawFellows(t, to);
    }

    private EntityNorse appear(ServerPlayer player, Vec3 at) {
        Level world = player.m_9236_();
        // Spawns Death through EntityNorse.of, dresses her for this player, places her with zero
        // rotation, faces her toward the player, then adds her with particles 1 block up.
        EntityNorse d = EntityNorse.of(world, 0, "reckoning");
        Devotion.dress(story, d, player);
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        d.face(player.m_20182_());
        world.m_7967_(d);
        d.watch(player);

        ((ServerLevel) world).m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
            30, 0.3, 0.9, 0.3, 0.02);
        return d;
    }

    /**
     * Does nothing once Death is gone. The Talk steps call this when they are reached, so the
     * check happens at that moment.
     */
    private void pose(NorsePose pose) {
        EntityNorse d = Oath.alive(death);
        if (d != null) d.act(pose);
    }

    private void goneForGood(String beat) {
        StoryData data = story.data();
        // The data is flagged only when add reports a change, so repeating a beat does nothing.
        if (data.beats.add(beat)) {
            data.m_77762_();
        }
    }

    @Nullable
    private static EntityAdamWarlock alive(@Nullable EntityAdamWarlock w) {
        // null covers both a missing entity and one for which m_213877_ is true.
        return w != null && !w.m_213877_() ? w : null;
    }

    @Nullable
    private static ServerPlayer nearest(EntityAdamWarlock w) {
        ServerPlayer best = null;
        // Skips anything that is not a server player, and any player for whom m_5833_ is true.
        // Keeps the closest under 96 and returns null if none qualifies.
        for (Player p : w.m_9236_().m_6907_()) {
            if (!(p instanceof ServerPlayer) || p.m_5833_()) continue;
            if (p.m_20270_(w) < 96.0 && (best == null || p.m_20270_(w) < best.m_20270_(w))) {
                best = (ServerPlayer) p;
            }
        }
        return best;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        // Drops the height and normalizes. A vector whose flat squared length is under 1.0E-4,
        // such as a straight-down look, falls back to (0,0,1). For example, (3,5,4) becomes
        // (0.6,0,0.8).
        return f.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : f.m_82541_();
    }

    private static Vec3 ground(Level world, Vec3 near) {
        // Scans from 3 above down to 4 below. It takes the first height where p and the block
        // above both pass m_46859_ and the block below passes m_60783_ for its UP face. It returns
        // the block's centre in x and z with p's own y, or near unchanged when none passes.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos p = BlockPos.m_274561_(near.f_82479_, near.f_82480_ + dy, near.f_82481_);
            if (world.m_46859_(p) && world.m_46859_(p.m_7494_()) &&
                world.m_8055_(p.m_7495_()).m_60783_(world, p.m_7495_(), Direction.UP)) {
                return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            }
        }
        return near;
    }

    private static Vec3 floor(Level world, Vec3 from) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Walks down from the floor of from's y, testing the block one below each level. It
        // returns from's x and z at the first level whose block below passes m_280555_. Above y 0
        // it gives up and returns from.
        for (int y = (int) Math.floor(from.f_82480_); y > 0; y--) {
            p.m_122169_(from.f_82479_, y - 1, from.f_82481_);
            if (world.m_8055_(p).m_280555_()) {
                return new Vec3(from.f_82479_, y, from.f_82481_);
            }
        }
        return from;
    }

    /** Starts the scene for this player right away, unless it is already under way. */
    String force(ServerPlayer player) {
        // Refuses while a scene is in progress. Unlike tick, it skips settled(), ready() and the
        // stone scan.
        if (stage != Stage.NONE && stage != Stage.DONE) return "It's already being put to someone.";
        reset();
        // BEGUN is removed so begin() can record it again, after reset() has cleared the fields.
        story.data().beats.remove(BEGUN);
        story.hush(player);
        begin(player);
        // begin() ends in DONE only when neither character could appear.
        return stage == Stage.DONE
                ? "Neither Death nor Warlock is left to say anything: Eternity will just come."
                : "Warlock and Death come to have it out over your hand.";
    }
}
