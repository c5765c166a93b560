/*
 * Spawns a single Death figure over a mob a player has just killed and plays one scripted talk
 * that points the group toward its next goal. The talk is picked from the story beats that the
 * killer and nearby fellowship members have seen and from the stones they carry. The `death` and
 * `scene` fields are shared: each scene stores the figure in `death` and its talk in `scene`.
 * `tick` reads both to decide when to remove her. `interact` recognises her through `death`, and
 * `command` clears any current figure before spawning a new one on demand.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.ChampionData;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.CometDirector;
import com.veldeno.eternity.world.OdinsVault;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Death, appearing over a player's kill to point them toward the next stone.
 */
final class Presence {

    /**
     * Owner of the story data, the fellowship lookup and beat marking; every scene reads or writes
     * through it.
     */
    private final StoryDirector story;
    /**
     * The one figure currently in the world, or null. Every spawn path checks or replaces it, so
     * there is at most one at a time.
     */
    @Nullable private EntityNorse death;
    /**
     * Talk of the most recent scene; `tick` keeps her in place while this has not finished.
     */
    @Nullable private Talk scene;

    Presence(final StoryDirector story) {
        this.story = story;
    }

    /**
     * Forgets both references without removing any entity already spawned.
     */
    void reset() {
        death = null;
        scene = null;
    }

    /**
     * Once a second, removes her when no player is near, or when her scene is
     * over, she has been around a while and nobody is watching her.
     */
    void tick(final MinecraftServer server) {
        // `Oath.alive` gives null for a missing figure, so with no figure this returns at once;
        // the modulo limits the check to one tick in twenty.
        final EntityNorse d = Oath.alive(death);
        if (d == null || StoryDirector.now() % 20L != 0L) {
            return;
        }
        final Player near =
                d.m_9236_().m_45930_(d, 64.0);
        final Talk t = scene;
        final boolean busy = t != null && !t.isOver();
        // Removal needs either no player nearby, or all three of: scene finished (or none), age
        // past 200, and `Oath.watched` false. `scene` stays set after removal, which is harmless
        // because `death` is null.
        if ((!busy && d.f_19797_ > 200 && !Oath.watched(d.m_9236_(), d)) || near == null) {
            d.m_146870_();
            death = null;
        }
    }

    /**
     * Runs on each entity death. It filters hard before any spawn: the killer must be a server
     * player, the victim a Mob that is not itself an EntityNorse, and the story enabled.
     */
    void died(final LivingEntity dead, final DamageSource source) {
        if (!(source.m_7639_() instanceof ServerPlayer) || !(dead instanceof Mob)
                || dead instanceof EntityNorse || !StoryDirector.enabled()) {
            return;
        }
        // Also skipped while `Betrayal.absent()` is true, while `Obsession.undead` is true for the
        // victim, or during a story set piece.
        if (Betrayal.absent() || Obsession.undead(dead) || story.setPiece()) {
            return;
        }

        final ServerPlayer player = (ServerPlayer) source.m_7639_();
        // Not in the Vault.
        if (player.m_9236_().m_46472_() == OdinsVault.dimension()
                || story.talking(player)) {
            return;
        }
        // One figure at a time: a living one blocks any new scene, even for a different player.
        if (Oath.alive(death) != null) {
            return;
        }
        // Only in dimensions with a sky.
        if (!player.m_9236_().m_6042_().f_223549_()) {
            return;
        }
        // The killer and the fellowship members near them, with the stones they hold.
        final List<StoryData.Player> them = new ArrayList<>();
        int held = 0;
        // The killer always joins; others join only if in the same dimension and under 48 away
        // (`&&` binds tighter than `||`). Their stone bits are OR-ed, so a stone held by anyone
        // counts for the group.
        for (final ServerPlayer each : story.fellowship(player)) {
            if (each == player || each.m_9236_().m_46472_() == player.m_9236_().m_46472_()
                    && each.m_20270_(player) < 48.0) {
                them.add(story.data().player(each.m_20148_()));
                held |= InfinityStones.scan(each);
            }
        }
        // Nothing until she has been revealed to one of them.
        if (!seen(them, "death_revealed")) return;
        final StoryData.Garden garden = story.data().garden;
        final boolean soul = (held & InfinityStones
                .bit(EnumInfinityStone.SOUL)) != 0;
        // First matching branch wins. For example, a group that has seen death_revealed but not
        // dir_champion always gets the champion scene, whatever stones they hold. Only after
        // dir_champion are the debt, Soul-stone and garden branches considered, in this order.
        if (!seen(them, "dir_champion")) {
            champion(player, dead.m_20182_());
        } else if (!seen(them, "champion_debt") && !seen(them, "magus_risen")
                && !seen(them, "warlock_took") && unpaid(held)) {
            glass(player, dead.m_20182_());
        } else if (soul && !seen(them, "dir_regulator")
                && (seen(them, "champion_debt") || seen(them, "magus_risen"))) {
            regulator(player, dead.m_20182_());
        } else if (soul && seen(them, "dir_regulator") && !seen(them, "dir_garden")
                && garden != StoryData.Garden.TAKEN) {
            garden(player, dead.m_20182_());
        } else if (seen(them, "left_gardener") && !seen(them, "took_time")
                && garden == StoryData.Garden.SPARED) {
            waiting(player, dead.m_20182_());
        }
    }

    /**
     * Whether the Champion's debt is open: he has departed, or the Power stone
     * is held while he is neither stranded nor breaking.
     */
    static boolean unpaid(final int held) {
        // Reads the Champion's phase from the shared director, not from the killer's group; only
        // the Power bit comes from `held`.
        final ChampionData c =
                ChampionDirector.INSTANCE.data();
        // Example: phase DEPARTED gives true with held = 0; with the Power bit set, phase STRANDED
        // gives false and any phase other than STRANDED or BREAKING gives true.
        return c.phase == ChampionData.Phase.DEPARTED
                || ((held & InfinityStones
                        .bit(EnumInfinityStone.POWER)) != 0
                && c.phase != ChampionData.Phase.STRANDED
                && c.phase != ChampionData.Phase.BREAKING);
    }

    /**
     * True if any listed player has the beat; an empty list gives false.
     */
    private static boolean seen(
            final List<StoryData.Player> them, final String beat) {
        for (final StoryData.Player p : them) {
            if (p.seen(beat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns her at `at` facing the player and records her in `death` before anything else can
     * run, so the single-figure check sees her at once. She is dressed before she is added to the
     * world.
     */
    private EntityNorse standOver(final ServerPlayer player, final Vec3 at) {
        final Level world = player.m_9236_();
        final EntityNorse d = death = EntityNorse.of(world, 0, "death");
        Devotion.dress(story, d, player);
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        d.face(player.m_20182_());
        world.m_7967_(d);
        d.watch(player);
        return d;
    }

    /**
     * Every scene builds its talk through this, so all share the same 48 and 32 settings tied to
     * her.
     */
    private static Talk hers(final ServerPlayer player, final EntityNorse d) {
        return new Talk(player).at(d, 48.0).reach(32.0);
    }

    /**
     * Shows her changing into the shape the talk calls for, if she isn't in it
     * already, then hands the talk on to her rotting.
     */
    static Talk beguile(final Talk t, final EntityNorse d) {
        // Target shape comes from the talk; if she already wears it, the transformation is skipped
        // and only `saw` and the rotting step are queued.
        final int shape = Devotion.shape(t);
        if (d.look() == shape) {
            t.run(() -> Devotion.saw(t, d));
            return Devotion.rotting(t, d);
        }
        // Look 0 picks the "mourning" wording for the first note; any other look gets the plain
        // one.
        final boolean mourning = d.look() == 0;

        // The shape change is a queued run, so it happens when the talk reaches this step, after
        // the opening pause the caller added.
        t.run(() -> {
            d.setRot(Devotion.rot(t));
            d.shapeshift(shape);
        }).note(mourning
                ? "Something moves under her mourning. Her right arm swells"
                        + " inside its sleeve, knotting, going dark as a bruise,"
                        + " and the elbow bends backwards with a wet crack."
                : "Something moves under her skin. Her right arm swells,"
                        + " knotting, going dark as a bruise, and the elbow bends"
                        + " backwards with a wet crack.")
                .pause(26)
                .note("It bursts. What comes out of it is red, and wet, and too"
                        + " small, and it grows while you watch. The skin closes"
                        + " over it like water. The old one slides off her hand"
                        + " in a sleeve and drops.")
                .pause(16)
                .note("Her back bends over the wrong way, until the top of her"
                        + " head nearly touches her heels. Her knees go forward."
                        + " Things inside her are moving into new places, and you"
                        + " can hear every one of them.")
                .pause(26)
                .note("Her head turns, all the way round, slowly, and back."
                        + " When it comes round again the face on it isn't the"
                        + " one that went.")
                .pause(24)
                .direction("She straightens, and rolls her shoulders like"
                        + " someone settling into a coat. What she was lies"
                        + " round her feet in wet heaps.");
        t.run(() -> Devotion.saw(t, d));
        // Callers chain their lines onto the returned talk, so their lines follow the
        // transformation and the rotting step.
        return Devotion.rotting(t, d);
    }

    /** Sends the player toward the comet. */
    private void regulator(final ServerPlayer player, final Vec3 at) {
        // All four scene methods after `champion` follow one order: spawn, build the talk, chain
        // the script, append `Devotion.after`, store `scene`, then start the talk. Storing `scene`
        // before start is what keeps `tick` from removing her mid-scene.
        final EntityNorse d = standOver(player, at);
        final Talk t = hers(player, d);

        beguile(t.pause(30), d)
                .line(Speakers.DEATH, d, "Look at you. A stone in your hand that can tear"
                                + " a soul out. And you still flinch when things die.")
                .line(Speakers.DEATH, d, "Don't. Every one of them comes to me in the"
                                + " end, and I'm very gentle with them.")
                .run(() -> d.watch(null).look(d.m_20299_(1F).m_82520_(0D, 40D, 0D))
                        .act(NorsePose.SKY))
                .direction("She looks up at the sky, a long time, as if waiting"
                        + " for something to cross it.")
                .pause(40)
                .run(() -> d.act(NorsePose.POINT))
                .line(Speakers.DEATH, d, "Something's coming across your sky. Something"
                                + " burning, with a gift in it.")
                .run(() -> d.look(d.m_20299_(1F).m_82549_(d.m_20154_().m_82490_(2D)))
                        .act(NorsePose.CUP))
                .line(Speakers.DEATH, d, "You'll want something to carry it in."
                                + " Something small, that closes.")
                .ask(Speakers.DEATH, d, Talk.say("The comet?", c -> c
                                .run(() -> d.act(NorsePose.POINT))
                                .line(Speakers.DEATH, d, "Watch the sky, darling. I'd"
                                        + " never send you anywhere I wasn't"
                                        + " sure of."))
                        , Talk.say("Something to hold it in?", c -> c
                                .run(() -> d.act(NorsePose.CUP))
                                .line(Speakers.DEATH, d, "Everything worth having needs"
                                        + " a little box. You'll see."))
                        , Talk.act("(Say nothing.)", c -> c
                                .line(Speakers.DEATH, d, "I like it when you're quiet."
                                        + " It means you're listening.")))
                .run(() -> d.watch(player).act(NorsePose.STAND)
                        .rest(NorsePose.STAND))
                .line(Speakers.DEATH, d, "More of them in your hand every time I see"
                        + " you. Doesn't it feel good?")
                .run(() -> {
                    // Marking and the comet promise are queued last, so they happen only if the
                    // talk runs to this step; an unfinished talk leaves dir_regulator unseen and
                    // the scene can return on a later kill.
                    story.mark(player, "dir_regulator");
                    CometDirector.INSTANCE.promise(player, 1000);
                });
        // Appended after the scripted steps, so it runs after the beat is marked.
        Devotion.after(story, t, d, player);

        scene = t;
        story.talk(player, t);
    }

    /** Sends the player toward the gardener on the red world. */
    private void garden(final ServerPlayer player, final Vec3 at) {
        // Same spawn, talk and store order as `regulator`; dir_garden is marked only at the end of
        // the talk.
        final EntityNorse d = standOver(player, at);
        final Talk t = hers(player, d);

        beguile(t.pause(30), d)
                .line(Speakers.DEATH, d, "Do you know what I hate? Things that won't die"
                                + " when they should.")
                .run(() -> d.watch(null)
                        .look(d.m_20182_().m_82549_(d.m_20154_().m_82490_(1.5D)))
                        .act(NorsePose.GROUND))
                .direction("She crouches, and lays her gloved palm flat on the ground.")
                .pause(40)
                .run(() -> wither(d))
                .direction("Where her hand is, the grass goes grey. Nothing grows there.")
                .line(Speakers.DEATH, d, "There. That's how it's meant to go.")
                .run(() -> d.rest(NorsePose.STAND).act(NorsePose.STAND))
                .pause(20)
                .run(() -> d.look(d.m_20299_(1F).m_82520_(30D, 14D, 0D))
                        .act(NorsePose.POINT))
                .direction("She stands, and points low in the sky: east, where"
                        + " the red planet comes up.")
                .line(Speakers.DEATH, d, "Someone on the red world is making things"
                        + " grow where nothing should. He's keeping time in a"
                        + " jar for it.")
                .ask(Speakers.DEATH, d, Talk.say("Mars?", c -> c
                                .line(Speakers.DEATH, d, "Mars. Bring me what's in his"
                                        + " garden, and I'll be so very grateful."))
                        , Talk.say("Who's there?", c -> c
                                .run(() -> d.act(NorsePose.GROUND))
                                .line(Speakers.DEATH, d, "An old man who thinks he can"
                                        + " tend his way out of me. He's sweet."
                                        + " Take it from him.")),
                        Talk.act("(Say nothing.)", c -> c
                                .line(Speakers.DEATH, d, "Go on. I'll be there when it's"
                                        + " done. I always am.")))
                .run(() -> d.watch(player).act(NorsePose.STAND)
                        .rest(NorsePose.STAND))
                .run(() -> story.mark(player, "dir_garden"));
        Devotion.after(story, t, d, player);

        scene = t;
        story.talk(player, t);
    }

    /** Kills the grass and plants around the spot in front of her hand. */
    private static void wither(final EntityNorse d) {
        final Level world = d.m_9236_();
        // Point 0.9 ahead of her along her facing, used only for its horizontal coordinates.
        final Vec3 hand = d.m_20182_().m_82549_(d.m_20154_().m_82490_(0.9));
        // Height is taken from her feet minus 0.5, so the centre block is the one she stands on,
        // not one at hand height.
        final BlockPos c = BlockPos.m_274561_(hand.f_82479_, d.m_20186_() - 0.5, hand.f_82481_);
        // Walks the 3 by 3 by 3 cube round the centre and skips positions whose distance measure
        // from it exceeds 2.1.
        for (final BlockPos p : BlockPos.m_121940_(c.m_7918_(-1, -1, -1), c.m_7918_(1, 1, 1))) {
            if (p.m_123331_(c) > 2.1) {
                continue;
            }
            final BlockState s = world.m_8055_(p);
            if (s.m_60734_() == Blocks.f_50440_) {
                // Flag 3 both notifies neighbours and sends the change to clients. `continue`
                // keeps a replaced block from being tested again as a bush.
                world.m_7731_(p, Blocks.f_50546_.m_49966_(), 3);
                continue;
            }
            // Any BushBlock is replaced, whatever its kind; other blocks are left alone.
            if (s.m_60734_() instanceof BushBlock) {
                world.m_7731_(p, Blocks.f_50036_.m_49966_(), 3);
            }
        }
        // One sound at the centre after the loop, played even if no block changed.
        world.m_5594_(null, c, SoundEvents.f_11988_, SoundSource.BLOCKS, 0.6F, 0.5F);
    }

    /** The gardener was spared. She will wait out the difference. */
    private void waiting(final ServerPlayer player, final Vec3 at) {
        // Unlike the other scenes, this one marks no beat, so a kill meeting its conditions can
        // bring it again.
        final EntityNorse d = standOver(player, at);
        final Talk t = hers(player, d);
        beguile(t.pause(40), d)
                .line(Speakers.DEATH, d, "You left it in him. That was sweet of you.")
                .direction("She steps close enough that you feel the cold come off her.")
                .line(Speakers.DEATH, d, "It doesn't change anything. It only makes you"
                        + " wait. And I am so much better at waiting than you.")
                .pause(40)
                .run(() -> d.watch(null))
                .direction("She waits.");
        Devotion.after(story, t, d, player);
        scene = t;
        story.talk(player, t);
    }

    /** Sends the player toward the Champion. */
    private void champion(final ServerPlayer player, final Vec3 at) {
        // Marked before the spawn as well as at the end, so the beat is already set even if the
        // talk never finishes.
        story.mark(player, "dir_champion");

        final Level world = player.m_9236_();
        // Same steps as `standOver`, done inline; `death` is again set before the entity joins the
        // world.
        final EntityNorse d = death = EntityNorse.of(world, 0, "death");
        Devotion.dress(story, d, player);
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        d.face(player.m_20182_());
        world.m_7967_(d);
        d.watch(player);

        final Talk t = hers(player, d);
        beguile(t.pause(30), d)
                .line(Speakers.DEATH, d, "Hello again. You did that beautifully. You"
                                + " hardly hesitated at all.")
                .run(() -> d.watch(null).look(d.m_20299_(1F).m_82520_(0D, 40D, 0D))
                        .act(NorsePose.SKY))
                .direction("She turns her face up toward the sky: past the moon,"
                        + " past the red one, to the last blue world. And keeps"
                        + " going.")
                .pause(40)
                .run(() -> d.act(NorsePose.FIST))
                .direction("Then she raises a fist, slowly, as if holding up a belt.")
                .line(Speakers.DEATH, d, "Past the last blue world there's a man who's"
                                + " never lost a fight. He wears one of my stones"
                                + " in his brow, like a jewel.")
                .ask(Speakers.DEATH, d, Talk.say("Where?", c -> c
                                .run(() -> d.act(NorsePose.SKY))
                                .line(Speakers.DEATH, d, "Beyond the last blue one."
                                        + " Build something that flies, and keep"
                                        + " going."))
                        , Talk.say("What's there?", c -> c
                                .run(() -> d.act(NorsePose.FIST))
                                .line(Speakers.DEATH, d, "The Champion of the Universe,"
                                        + " and a crowd that never stops roaring."
                                        + " He'd love to meet you."))
                        , Talk.act("(Say nothing.)", c -> c
                                .line(Speakers.DEATH, d, "Shy? Don't be. Not with me.")))
                .run(() -> d.watch(player).act(NorsePose.STAND)
                        .rest(NorsePose.STAND))
                .line(Speakers.DEATH, d, "Take it off him. For me.")
                .run(() -> story.mark(player, "dir_champion"));
        Devotion.after(story, t, d, player);

        scene = t;
        story.talk(player, t);
    }

    /** Sends the player toward the one in the jar, and opens the Champion's debt. */
    private void glass(final ServerPlayer player, final Vec3 at) {
        // The glass scene ends by opening the debt, which moves the group onto the regulator path
        // once they hold the Soul stone.
        final EntityNorse d = standOver(player, at);
        final Talk t = hers(player, d);

        beguile(t.pause(30), d)
                .line(Speakers.DEATH, d, "He didn't tell you, did he? The Champion. He"
                                + " owed you a word, and he never paid it. Men.")
                .line(Speakers.DEATH, d, "Never mind. I always pay. Ask anyone. Ask"
                        + " everyone.")
                .run(() -> d.watch(null)
                        .look(d.m_20299_(1F).m_82549_(d.m_20154_().m_82490_(2D)))
                        .act(NorsePose.CUP))
                .direction("She cups her hands together, as if round a jar,"
                        + " and looks down into them.")
                .pause(30)
                .line(Speakers.DEATH, d, "There's a place where all the worlds touch."
                        + " Somebody's sitting there in a glass jar, with one of"
                        + " my stones on his head.")
                .line(Speakers.DEATH, d, "Order and Chaos put him in it, ages ago, and"
                        + " he's been bored ever since. Be interesting for him,"
                        + " and he'll give you anything.")
                .ask(Speakers.DEATH, d, Talk.say("How do I get there?", c -> c
                                .run(() -> d.act(NorsePose.POINT))
                                .line(Speakers.DEATH, d, ""
                                        + "Carry two of my stones on your own world,"
                                        + " under an open sky, and the air will tear"
                                        + " for you. Walk through before it heals.")
                                )
                        , Talk.say("Order and Chaos?", c -> c
                                .line(Speakers.DEATH, d, "Two old men who think the"
                                        + " universe is a pair of scales. Don't let"
                                        + " them talk at you. They never stop.")),
                        Talk.act("(Say nothing.)", c -> c
                                .line(Speakers.DEATH, d, "Good. Save your breath."
                                        + " You'll want it for the jar.")))
                .run(() -> d.watch(player).act(NorsePose.STAND)
                        .rest(NorsePose.STAND))
                .line(Speakers.DEATH, d, "Bring me what's on his head. He won't miss"
                        + " it. He'll miss me even less.")
                .run(() -> {
                    story.mark(player, "dir_glass");
                    story.mark(player, "champion_debt");
                    // Beats change server-wide state here, so it is pushed to every player rather
                    // than just the speaker.
                    story.sendStateToAll();
                });
        Devotion.after(story, t, d, player);

        scene = t;
        story.talk(player, t);
    }

    // ---- interaction ----

    /**
     * Interacting with her only gets a silent smile.
     */
    boolean interact(final ServerPlayer player, final EntityNorse npc) {
        // Only the current figure is handled; false lets other handlers take any other
        // EntityNorse, including an old one no longer in `death`.
        if (npc != death) {
            return false;
        }
        // Sent as a direction line with -1 as the second argument, directly to this player and
        // outside any talk.
        EternityNetwork.send(
                MsgStory.line(Speakers.DIRECTION, -1,
                        "She smiles at you, and says nothing. She has already told you where."),
                player);
        return true;
    }

    @Nullable
    String command(final ServerPlayer player, final String action, final String[] args) {
        // Null tells the caller this action is not ours.
        if (!"death".equals(action)) {
            return null;
        }
        // Reveals her to the player and plays the named scene in front of them.
        final StoryData.Player p = story.data().player(player.m_20148_());
        // The reveal is added straight to the beats, which bypasses every kill-time check in
        // `died`; the data is then flagged as changed.
        p.beats.add("death_revealed");
        // No argument, or any name not listed below, plays the champion scene.
        final String which = args.length > 0 ? args[0] : "champion";
        story.data().m_77762_();

        final Vec3 look = player.m_20154_();
        // Four blocks ahead using only the horizontal parts of the look vector, at the player's
        // own height. Looking along +x from x = 10 gives x = 14; looking steeply up or down
        // shortens the offset.
        final Vec3 at = new Vec3(player.m_20185_() + look.f_82479_ * 4D,
                player.m_20186_(), player.m_20189_() + look.f_82481_ * 4D);

        // Only one of her at a time.
        if (Oath.alive(death) != null) {
            // Replaces any living figure so a command always gets a fresh one; `scene` is
            // overwritten by the new scene.
            death.m_146870_();
            death = null;
        }
        switch (which) {
            case "regulator" -> regulator(player, at);
            case "garden" -> garden(player, at);
            case "waiting" -> waiting(player, at);
            case "glass" -> glass(player, at);
            default -> champion(player, at);
        }
        return "She is here.";
    }
}
