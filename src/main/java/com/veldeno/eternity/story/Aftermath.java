/*
 * Runs the one-time scene after a player's judgement, in which Death comes to that player. judged
 * records who was judged and which of three outcomes applies, then schedules a start. tick is
 * called repeatedly with the server: once the player is free it fires that start and records the
 * "death_after" beat. It then plays the stripped-player scene, with a later snubbed return if the
 * player stays silent, or spawns her at a distance to wait. While she is present, tick and
 * interact start the branching talk when the judged player approaches or uses her, or tick sends
 * her away after a timeout. The fields who, kind, startAt, her, scene, leaveAt and snub are shared
 * by all these calls; reset clears them, and taken drops her when another part of the story claims
 * her.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Package-private and tied to the StoryDirector given at construction. Its state lives in single
 * fields, so one instance tracks at most one scene at a time.
 */
final class Aftermath {

    /**
     * Story beat added to StoryData.beats when the scene first fires. Once it is present due()
     * refuses to schedule again, so the judgement scene plays once per story data.
     */
    static final String AFTER = "death_after";

    /**
     * Outcome of the judgement. STRIPPED gets the home scene and never the approach talk. POWERFUL
     * is the only kind for which jar() is true, which switches many lines. ACQUITTED takes the
     * same arrival path as POWERFUL but uses the other wording.
     */
    private enum Kind {
        STRIPPED,
        POWERFUL,
        ACQUITTED
    }

    /**
     * Source of story data, of the player's talk state and of Talk registration.
     */
    private final StoryDirector story;

    /**
     * UUID of the judged player. It is looked up again on each use, so the scene follows that
     * player rather than a held reference.
     */
    @Nullable
    private UUID who;
    /**
     * Set by judged or force before startAt is used, and it keeps its last value after the scene
     * ends.
     */
    private Kind kind = Kind.STRIPPED;

    /** When she turns up; -1 while nothing is scheduled. */
    private long startAt = -1L;
    /**
     * The spawned figure while she is present. It is always read through Oath.alive, so a stale
     * reference counts as absent.
     */
    @Nullable
    private EntityNorse her;
    /**
     * The Talk currently showing for this scene. While it is non-null, the approach trigger, the
     * leave timer and interact's talk start are all held off.
     */
    @Nullable
    private Talk scene;
    /** When she turns for home, if nobody has stopped her. -1 while she is still talking. */
    private long leaveAt = -1L;
    /**
     * Set when the stripped player chose to say nothing. The next firing of startAt then runs
     * snubbed instead of home.
     */
    private boolean snub;

    /** Ticks between the judgement and her arrival. */
    private static final int SETTLE = 100;
    /** How long she waits to be spoken to before leaving. */
    private static final int WINDOW = 1500;
    /** Delay before she comes anyway after being ignored. */
    private static final int SNUB = 1_800;
    private static final double NEAR = 4.0;

    Aftermath(StoryDirector story) {
        this.story = story;
    }

    /**
     * Clears every scheduling and scene field but leaves kind alone, since judged or force sets it
     * again before the next use.
     */
    void reset() {
        who = null;
        startAt = -1L;
        her = null;
        scene = null;
        leaveAt = -1L;
        snub = false;
    }

    /**
     * Schedules the scene SETTLE ahead of now, but only when due() holds and at least one outcome
     * flag is set. The flags are checked in the order stripped, absorbed, acquitted, so
     * stripped=false, absorbed=true, acquitted=true gives POWERFUL. A second call before the first
     * one fires overwrites who, kind and startAt.
     */
    void judged(ServerPlayer player, boolean stripped, boolean absorbed, boolean acquitted) {
        if (!due() || !(stripped || absorbed || acquitted)) {
            return;
        }
        who = player.m_20148_();
        kind = stripped ? Kind.STRIPPED : absorbed ? Kind.POWERFUL : Kind.ACQUITTED;
        // A fresh judgement always starts with the home scene, never the delayed snubbed one.
        snub = false;
        startAt = StoryDirector.now() + SETTLE;
    }

    /**
     * True only when the_cull has been seen, Betrayal is not contained, this scene's beat is not
     * yet recorded and she is not already alive in the world.
     */
    private boolean due() {
        StoryData data = story.data();
        return data.seen("the_cull")
                && !Betrayal.contained()
                && !data.seen(AFTER)
                && Oath.alive(her) == null;
    }

    boolean has(EntityNorse npc) {
        return npc == her;
    }

    /** Another part of the story has taken her over, so this one lets go of her. */
    void taken() {
        her = null;
        scene = null;
        leaveAt = -1L;
    }

    /**
     * Works in two phases. When startAt is set and has been reached, it tries to fire the
     * scheduled start and returns. Otherwise it manages her presence: it drops a dead reference,
     * starts the talk when the player comes near, and sends her off once leaveAt passes.
     */
    void tick(MinecraftServer server) {
        long now = StoryDirector.now();
        if (startAt >= 0L && now >= startAt) {
            ServerPlayer player = StoryDirector.player(who);
            // If the player is missing or fails the m_6084_ check, startAt is kept, so the start
            // is retried on every call until the check passes.
            if (player == null || !player.m_6084_()) {
                return;
            }
            // If the player is busy in a talk or a set piece is running, the start is retried 20
            // later rather than interrupting.
            if (story.talking(player) || story.setPiece()) {
                startAt = now + 20L;
                return;
            }
            // Cleared before the scene runs, so each schedule fires once. The say-nothing choice
            // in home may set it again later.
            startAt = -1L;
            StoryData data = story.data();
            // The guard stops the beat being added twice when a snubbed return fires after the
            // home scene has already recorded it.
            if (!data.seen(AFTER)) {
                data.beats.add(AFTER);
                data.m_77762_();
            }
            // snub is checked before kind, so force with mode ignored reaches snubbed.
            if (snub) {
                snub = false;
                snubbed(player);
            } else if (kind == Kind.STRIPPED) {
                home(player);
            } else {
                arrive(player);
            }
            return;
        }

        // Oath.alive gives null for a missing or dead figure. her is then dropped and nothing else
        // is checked on this call.
        EntityNorse npc = Oath.alive(her);
        if (npc == null) {
            her = null;
            return;
        }

        // The judged player walking up to her starts the talk.
        if (scene != null && scene.isOver()) {
            scene = null;
        }
        // STRIPPED never starts the approach talk, because that path's dialogue runs entirely from
        // home and snubbed.
        if (scene == null && kind != Kind.STRIPPED) {
            ServerPlayer player = StoryDirector.player(who);
            // Requires the same level, the distance value under 16.0 and no other talk in progress
            // for the player.
            if (player != null && player.m_6084_() && player.m_9236_() == npc.m_9236_() && player.m_20280_(npc) < 16.0
                    && !story.talking(player)) {
                talkTo(player, npc);
                return;
            }
        }

        // Nobody spoke to her in time, so she leaves on her own.
        if (scene == null && leaveAt >= 0L && now >= leaveAt) {
            // She only leaves this way when no scene is showing and arrive has set leaveAt; talkTo
            // clears it again.
            leaveAt = -1L;
            StoryDirector.shout(npc, (byte) 6, npc.m_19879_(), "Okay. Well. That was... okay. Bye.", 32.0);
            Obsession.vanish(npc);
            her = null;
        }
    }

    /**
     * Opens the stripped player's scene without spawning her. The first choice spawns her behind
     * the player and plays the full rub sequence. The second choice, saying nothing, arms snub and
     * sets startAt SNUB later, so tick fires snubbed at that time. The ask's fourth argument, 1,
     * is the index of the say-nothing entry.
     */
    private void home(ServerPlayer player) {
        Talk talk = scene = new Talk(player).reach(32.0);
        talk.direction("You're back where he took you from. Your hands are empty. Your pockets are empty. Everything you were is gone, and the world"
                + " goes on around you as if it never noticed.")
                .ask((byte) 9, null, 800, 1, new Talk.Choice[]{Talk.say("Curse her name.", page -> {
                    // Assigning her here lets pose and leave find her through Oath.alive.
                    EntityNorse npc = her = appear(player, 9);
                    npc.setRot(0);
                    page.direction("You say her name, and not kindly. Then you say it again, louder, with a few other things after it. The last word isn't out of"
                            + " your mouth before someone behind you sighs, long and put-upon.")
                            .run(() -> pose(NorsePose.REGARD))
                            .line((byte) 6, npc, "Oh. It's you.")
                            .line((byte) 6, npc, "I heard my name and I thought, no. No, it couldn't be. They wouldn't. Not after everything. And yet.")
                            .direction("She looks wonderful. Rested. The rot is gone off her as if it never was, and she doesn't look at you so much as near you, the way"
                                    + " you'd look at a stranger talking to themselves in the street.")
                            .line((byte) 6, npc, "Shouting for me in the middle of nowhere. With your little empty hands. Do you know how that looks?")
                            .line((byte) 6, npc, "I'm seeing someone, actually. Since you ask.")
                            .direction("You didn't ask.");
                    rub(page, npc);
                }), Talk.act("(Say nothing.)", page -> page
                        .direction("You keep it behind your teeth. Whatever she is to anyone now, you're not going to be the one standing in a field shouting for her.")
                        .run(() -> {
                            // Saying nothing only delays her; she comes anyway, later.
                            snub = true;
                            startAt = StoryDirector.now() + SNUB;
                        }))});
        // Walking out of the scene runs walkedOff, which removes her only if she has been spawned.
        talk.abandoned(this::walkedOff);
        story.talk(player, talk);
        story.drawFellows(talk, player);
    }

    /** She comes anyway after the player said nothing. */
    private void snubbed(ServerPlayer player) {
        // She is spawned behind the player as in home, and before the Talk is built, because its
        // lines refer to npc.
        EntityNorse npc = her = appear(player, 9);
        npc.setRot(0);
        Talk talk = scene = new Talk(player).reach(32.0);
        talk.direction("It takes her a while. Long enough that you'd almost stopped waiting, if you were waiting. Then someone behind you clears their throat, pointedly.")
                .run(() -> pose(NorsePose.REGARD))
                .line((byte) 6, npc, "Oh. Hi. Wow. You're still here.")
                .line((byte) 6, npc, "I was passing. I pass a lot of places. It's sort of the job. Don't read into it.")
                .direction("She looks wonderful. Rested. The rot is gone off her as if it never was, and she doesn't look at you so much as near you, the way you'd"
                        + " look at a stranger talking to themselves in the street.")
                .line((byte) 6, npc, "I could feel you, you know. Standing about out here, all quiet and meaningful, NOT saying my name. Very loudly.")
                .line((byte) 6, npc, "The brooding. The silent treatment. Like you're in a film. Do you think I don't know what that is? I invented what that is.")
                .line((byte) 6, npc, "It's a bit much, honestly. It's a bit stalkery. You just standing here, thinking about me. I can tell. It's all over you.")
                .line((byte) 6, npc, "And it's not going to work, whatever it is. I'm seeing someone.");
        // Ends with the same Thanos speech and grievance choices as the cursing branch in home.
        rub(talk, npc);
        talk.abandoned(this::walkedOff);
        story.talk(player, talk);
        story.drawFellows(talk, player);
    }

    /**
     * Shared ending for both stripped paths: the Thanos speech, a line about the lost items, then
     * the first round of callOut with all four grievance flags clear.
     */
    private void rub(Talk talk, EntityNorse npc) {
        thanos(talk, npc);
        talk.run(() -> pose(NorsePose.REGARD))
                .line((byte) 6, npc, "What happened to all your stuff? Did you lose all your stuff? Oh, that's sad. That's genuinely so sad.");
        // The fresh array is shared by every nested callOut round of this talk, so a line picked
        // once stays removed.
        callOut(talk, npc, 0, new boolean[4]);
    }

    /**
     * Offered again after each answer, minus the lines already used. After two she stops and leaves.
     */
    private void callOut(Talk talk, EntityNorse npc, int asked, boolean[] used) {
        // Worked run: round 0 offers five choices. Picking "You used me." sets used[0] and
        // recurses with asked 1, which offers four. Any second grievance recurses with asked 2,
        // lands here and ends with weirdo. Letting her go never recurses.
        if (asked >= 2) {
            weirdo(talk, npc);
            return;
        }
        List<Talk.Choice> choices = new ArrayList<>();
        if (!used[0]) {
            choices.add(Talk.say("You used me.", page -> {
                used[0] = true;
                page.line((byte) 6, npc, "Used you? Sweetheart, you have to be worth something to be used. I borrowed you. Briefly. And I gave you back.")
                        .line((byte) 6, npc, "Mostly in one piece. Less stuff, but that's not on me.");
                callOut(page, npc, asked + 1, used);
            }));
        }
        if (!used[1]) {
            choices.add(Talk.say("You said you loved me.", page -> {
                used[1] = true;
                page.line((byte) 6, npc, "Did I? I say a lot of things. I said them to a hand with six stones on it. Is that you? Have you got six stones on you right now?")
                        .direction("She makes a show of looking you up and down.")
                        .line((byte) 6, npc, "No. No, you haven't.");
                callOut(page, npc, asked + 1, used);
            }));
        }
        if (!used[2]) {
            choices.add(Talk.say("What does he have that I don't?", page -> {
                used[2] = true;
                page.line((byte) 6, npc, "I literally just told you. I went through it. In order. Were you not listening?")
                        .line((byte) 6, npc, "You were never very good at listening. Unless I was telling you who to kill. You were great at that bit.");
                callOut(page, npc, asked + 1, used);
            }));
        }
        if (!used[3]) {
            choices.add(Talk.say("Come back.", page -> {
                used[3] = true;
                page.run(() -> pose(NorsePose.RECOIL))
                        .line((byte) 6, npc, "Come back. Come BACK? To what? You haven't got anything. You haven't got shoes.")
                        .line((byte) 6, npc, "Okay, no, this is getting a little uncomfortable.");
                callOut(page, npc, asked + 1, used);
            }));
        }
        choices.add(Talk.act("(Let her go.)", page -> {
            page.line((byte) 6, npc, "...Right. Good. That's the first normal thing you've done since I got here.")
                    .direction("She goes without saying goodbye, the way you'd leave a party that's gone strange.")
                    .run(() -> leave(npc, "...weirdo."));
        }));

        // choices.size() - 1 is always the index of the "(Let her go.)" entry, since that entry is
        // added last in every round.
        talk.ask((byte) 9, npc, 600, choices.size() - 1, choices.toArray(new Talk.Choice[0]));
    }

    /**
     * Ending reached after two grievances: a recoil, the warning lines, then leave with a
     * whispered parting line.
     */
    private void weirdo(Talk talk, EntityNorse npc) {
        talk.run(() -> pose(NorsePose.RECOIL))
                .line((byte) 6, npc, "Okay. I'm going to stop you there, because honestly, this is getting a little uncomfortable.")
                .line((byte) 6, npc, "You can't just shout people's names into the dark when they've moved on. It's weird. People notice. I noticed.")
                .line((byte) 6, npc, "Don't call me again. I mean it. If I hear my name in your voice one more time, I'll have to tell him about you, and he'll want to meet you, and you do not want him to want to meet you.")
                .direction("She goes without saying goodbye, the way you'd leave a party that's gone strange: quickly, already telling somebody about it.")
                .run(() -> leave(npc, "...so weird."));
    }

    /**
     * Spawns her in front of the player, dressed by Devotion, and starts the WINDOW countdown. The
     * arrival Talk has no choices. Once it is over, tick can start talkTo when the player walks
     * near, or interact can start it directly. No abandoned handler is set here, so leaving this
     * opening scene leaves her standing until leaveAt.
     */
    private void arrive(ServerPlayer player) {
        EntityNorse npc = her = appear(player, -1);
        // Counted from the spawn, but tick only acts on it after the arrival Talk is over.
        leaveAt = StoryDirector.now() + WINDOW;

        Talk talk = scene = new Talk(player).reach(32.0);
        talk.direction(jar()
                ? "Death is standing a little way off. Not close. She's looking at the Regulator on you the way you'd look at a dog you didn't know."
                : "Death is standing a little way off. Not close. She's looking at you the way you'd look at a dog you used to know, that's got a great deal bigger since.")
                .run(() -> pose(NorsePose.REGARD))
                .line((byte) 6, npc, "...Hi.")
                .line((byte) 6, npc, jar() ? "Wow. Okay. So you're... that, now." : "Wow. Okay. So they just... let you go. With all of it.")
                .direction("She doesn't come any closer. She doesn't go, either. If there's something to be said, you'll have to walk over and say it.");
        if (jar()) {
            talk.direction("And if there's something to be done instead, the Regulator is right there in your hand. She's watching it.");
        }
        story.talk(player, talk);
        story.drawFellows(talk, player);
    }

    /**
     * Returns false for any figure other than her, so other handlers can take the interaction. For
     * her it always returns true, but it only starts talkTo when kind is not STRIPPED and no scene
     * is running.
     */
    boolean interact(ServerPlayer player, EntityNorse npc) {
        if (npc != her) {
            return false;
        }
        if (kind == Kind.STRIPPED || scene != null) {
            return true;
        }
        talkTo(player, npc);
        return true;
    }

    /**
     * Main branching talk for POWERFUL and ACQUITTED. It first cancels the auto-leave, since the
     * player has now engaged. Each of the four openers leads into ick, which goes on through
     * seeing and last, and lash can be reached from several of these points. Every completed
     * branch ends in leave.
     */
    private void talkTo(ServerPlayer player, EntityNorse npc) {
        leaveAt = -1L;
        Talk talk = scene = new Talk(player).at(npc, 48.0).reach(32.0);
        talk.run(() -> pose(NorsePose.RECOIL))
                .line((byte) 6, npc, "Don't. Don't come any closer. Just say whatever it is from there.")
                .direction("She stands with her arms folded and her weight on her back foot, ready to go.")
                .line((byte) 6, npc, "Okay. I'm just going to say it, because somebody has to. You've changed.")
                .line((byte) 6, npc, jar()
                        ? "You've got Eternity in a jar. You've got the TRIBUNAL in a jar. The whole court, in your pocket, rattling around with your keys."
                        : "You stood in front of the Living Tribunal. HIM. And he looked at you, and he let you go. With everything. Nobody gets let go. Nobody.")
                .line((byte) 6, npc, "And I know that should be... I know. Everyone wants that. But it's a lot. It's just a lot.")
                .ask((byte) 9, npc, 800, 0, new Talk.Choice[]{
                        Talk.say("What's wrong with that?", page -> ick(page, npc)),
                        Talk.say("I did it for you.", page -> {
                            page.line((byte) 6, npc, "Ew. Don't say that. Why would you say that? I didn't ASK you to.");
                            ick(page, npc);
                        }),
                        Talk.act("(Step closer.)", page -> {
                            page.run(() -> pose(NorsePose.RECOIL))
                                    .direction("She steps back exactly as far as you stepped forward.")
                                    .line((byte) 6, npc, "I said DON'T.");
                            ick(page, npc);
                        }),
                        Talk.say("You came here. What do you want?", page -> {
                            page.line((byte) 6, npc, "Honestly? To see if it was true. It's true. Okay. I've seen.");
                            ick(page, npc);
                        })});
        // Walking out in the middle of this talk sends her away through walkedOff.
        talk.abandoned(this::walkedOff);
        story.talk(player, talk);
        story.drawFellows(talk, player);
    }

    /**
     * The fourth ask argument, 3, is the index of "(Let her go.)". That choice calls leave(npc,
     * null), which whispers nothing because leave only whispers a non-null line.
     */
    private void ick(Talk page, EntityNorse npc) {
        page.line((byte) 6, npc, "You used to need me. That was the whole thing. You'd die, and I'd be there. You'd be lost, and I'd tell you where. You'd stand there shaking with six stones on and I'd tell you what to do with your hand.")
                .line((byte) 6, npc, "I liked that. I liked being the one who knew. The one in charge.")
                .line((byte) 6, npc, "Now I look at you and you're bigger than me. You're bigger than EVERYTHING. And it just... gives me the ick. I'm sorry. I don't make the rules. It just does.")
                .direction("She actually shudders. Not frightened. Worse than frightened. Put off.")
                .ask((byte) 9, npc, 800, 3, new Talk.Choice[]{
                        Talk.say("Then I'll give it up. All of it. For you.", p -> {
                            p.line((byte) 6, npc, "You won't. Nobody gives that up. And even if you did, I'd KNOW you could have had it. That's the part. I'd always know.");
                            seeing(p, npc);
                        }),
                        Talk.say("We can go back to how it was.", p -> {
                            p.line((byte) 6, npc, "How it was was you doing what I said. You can't go back to that. "
                                    + (jar() ? "You've got the man who judges universes in your pocket." : "The man who judges universes waved you through.")
                                    + " You'd be doing it as a favour.")
                                    .line((byte) 6, npc, "That's worse. That's so much worse.");
                            seeing(p, npc);
                        }),
                        Talk.say("You don't get to walk away from me.", p -> lash(p, npc)),
                        Talk.act("(Let her go.)", p -> {
                            p.line((byte) 6, npc, "...Thanks. That's. Yeah. That's actually really mature of you. Weirdly.")
                                    .direction("She goes before you can change your mind, and doesn't look back to see if you have.")
                                    .run(() -> leave(npc, null));
                        })});
    }

    /**
     * Repeats the Thanos speech for this path, then offers five replies. Four of them go on to
     * last, and the Thanos outburst goes straight to lash.
     */
    private void seeing(Talk talk, EntityNorse npc) {
        talk.direction("She looks off to one side, at nothing, and picks at a thread on her sleeve.")
                .line((byte) 6, npc, "And honestly, it's not just that. I'm seeing someone.");
        thanos(talk, npc);
        talk.ask((byte) 9, npc, 800, 4, new Talk.Choice[]{
                Talk.say("Give me another chance.", p -> {
                    p.line((byte) 6, npc, "Okay, you're doing the thing. The voice. You're doing the voice.")
                            .line((byte) 6, npc, "There's no chance. There's not even a little chance. This isn't a chance situation.");
                    last(p, npc);
                }),
                Talk.say("He's using you.", p -> {
                    p.line((byte) 6, npc, "Oh my god. Wow. Of course you'd say that.")
                            .line((byte) 6, npc, "He doesn't use me. I'm in charge with him. That's the whole point. That's what I've been SAYING.");
                    last(p, npc);
                }),
                Talk.say("I can be like him.", p -> {
                    p.line((byte) 6, npc, "You can't be like him. He's purple.")
                            .run(() -> pose(NorsePose.RECOIL))
                            .line((byte) 6, npc, "No. Stop. Don't even think about how you'd do that. I can see you thinking about it.");
                    last(p, npc);
                }),
                Talk.say("Thanos? THANOS?", p -> lash(p, npc)),
                Talk.act("(Say nothing.)", p -> {
                    p.line((byte) 6, npc, "...Okay. The staring. You're doing the staring now. That's not better.");
                    last(p, npc);
                })});
    }

    /**
     * Last choice before she goes: insisting escalates to lash, and letting her go ends with a
     * silent leave.
     */
    private void last(Talk talk, EntityNorse npc) {
        talk.ask((byte) 9, npc, 800, 1, new Talk.Choice[]{
                Talk.say("You were mine. You SAID you were mine.", p -> lash(p, npc)),
                Talk.act("(Let her go.)", p -> {
                    p.line((byte) 6, npc, "Good. Okay. Good. I'm going to go now, before this gets any sadder.")
                            .direction("She goes. She doesn't look back.")
                            .run(() -> leave(npc, null));
                })});
    }

    /**
     * Angriest ending. None of the five replies leads anywhere on its own; the closing lines and a
     * leave with a whispered line are added to talk after the ask, whichever reply is picked.
     */
    private void lash(Talk talk, EntityNorse npc) {
        talk.run(() -> pose(NorsePose.RECOIL))
                .line((byte) 6, npc, "Okay. Whoa. Okay.")
                .line((byte) 6, npc, jar()
                        ? "Can you hear yourself? You've got the Living Tribunal in your pocket, and you're standing in a field yelling at a girl."
                        : "Can you hear yourself? The Living Tribunal let you walk, and you're standing in a field yelling at a girl.")
                .line((byte) 6, npc, "This is exactly what I mean. This. This is the ick. You're the ick.")
                .ask((byte) 9, npc, 800, 4, new Talk.Choice[]{
                        Talk.say("I know where you go. I'll find you.", page -> {
                            page.line((byte) 6, npc, "...Okay, that's actually scary. That's a scary thing to say. I'm going to remember you said that.")
                                    .line((byte) 6, npc, "Do you know how many people sounded exactly like you right now? I've held every one of them. They all said that too.");
                        }),
                        Talk.say("After everything I did for you!", page -> {
                            page.line((byte) 6, npc, "Everything you did for ME? You killed half of everything because I asked nicely.")
                                    .line((byte) 6, npc, "Is that supposed to be romantic? That's a LOT. Do you hear how that sounds? Out loud?");
                        }),
                        Talk.say("You manipulated me.", page -> {
                            page.line((byte) 6, npc, "I mean. Yeah? And you let me. A lot. Every single time.")
                                    .line((byte) 6, npc, "That's not really on me, is it.");
                        }),
                        Talk.act("(Reach for her.)", page -> {
                            page.direction("She's out of your reach so fast it's like she was never in it.")
                                    .line((byte) 6, npc, "DON'T touch me. Oh my god. Do not touch me.");
                        }),
                        Talk.act("(Say nothing.)", page -> {
                            page.direction("You just look at her. Breathing a bit hard.")
                                    .line((byte) 6, npc, "Don't look at me like that. That's worse. Somehow that's worse than the yelling.");
                        })});
        talk.line((byte) 6, npc, "I'm going now. Don't follow me. Don't call my name. Don't hang around anywhere I might be. If I see you at a graveside, I'm turning round and leaving.")
                .line((byte) 6, npc, jar()
                        ? "And if I feel your little Regulator anywhere near me, I'm telling him. He's very protective. He'd love an excuse."
                        : "And if I so much as feel you anywhere near me, I'm telling him. He's very protective. He'd love an excuse.")
                .direction("She goes the way you'd leave a party that's gone strange: quickly, without looking back, already telling somebody about it.")
                .run(() -> leave(npc, "...so weird."));
    }

    /**
     * Speech shared by the stripped and approach paths. Its last line is chosen by kind first and
     * then by jar(), so STRIPPED always hears the line about his things.
     */
    private void thanos(Talk talk, EntityNorse npc) {
        talk.run(() -> pose(NorsePose.PALM))
                .line((byte) 6, npc, "Thanos. You won't have heard of him. He's from Titan. Well, he was. There isn't a lot of Titan left. That's sort of his thing.")
                .line((byte) 6, npc, "He has a ship the size of a city, with a throne on it. He sits on it and thinks about me. You had a bed you kept dying a long way from.")
                .line((byte) 6, npc, "He has children. Adopted. Every one of them would die for him, and when he asks, they do. Even your gold friend couldn't stand you, at the end.")
                .line((byte) 6, npc, "He's going after the stones himself. Nobody has to stand next to him for an hour whispering about which way to close his hand.")
                .line((byte) 6, npc, "And he wants the other half. You stopped at half. He thinks that was a nice start.")
                .line((byte) 6, npc, "He's tall. He's very tall. He's purple, which I didn't think was going to work for me, and it really, really does.")
                .line((byte) 6, npc, "He has never once asked me a question. Not one. He just listens.")
                .line((byte) 6, npc, kind == Kind.STRIPPED
                        ? "And he still has all his things. That's a big one for me, honestly."
                        : jar()
                                ? "And he hasn't got the Tribunal in a jar. He's going to get there, and I get to be the one who tells him how. You just... got there. Where's the fun in that?"
                                : "And nobody's ever let him off anything. He's going to make them, and I get to be the one who tells him how. You just... got waved through. Where's the fun in that?");
    }

    /**
     * True only for POWERFUL. ACQUITTED and STRIPPED both read false, which selects the wording
     * about being let go by the Tribunal.
     */
    boolean jar() {
        return kind == Kind.POWERFUL;
    }

    /**
     * Spawns her five units from the player along the player's facing, reversed for look 9, then
     * settles the spot onto a floor with ground. A negative look spawns variant 0 dressed by
     * Devotion, and a non-negative look is passed to EntityNorse.of as it is. She is turned to
     * face and watch the player, and 30 particles are sent at her position.
     */
    private EntityNorse appear(ServerPlayer player, int look) {
        Level world = player.m_9236_();
        Vec3 dir = player.m_20154_();
        // The second component is zeroed, so only the other two are kept.
        dir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
        // If that leaves almost nothing (under 1.0E-4 by the m_82556_ check), the fixed (0, 0, 1)
        // is used so there is always a usable direction.
        dir = dir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // Look 9 turns up behind the player rather than in front.
        if (look == 9) {
            dir = dir.m_82490_(-1.0);
        }
        Vec3 at = ground(world, player.m_20182_().m_82549_(dir.m_82490_(5.0)));

        // The look of -1 that arrive passes becomes variant 0 here.
        EntityNorse npc = EntityNorse.of(world, look >= 0 ? look : 0, "aftermath");
        if (look < 0) {
            Devotion.dress(story, npc, player);
        }
        npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        npc.face(player.m_20182_());
        world.m_7967_(npc);
        npc.watch(player);
        ((ServerLevel) world).m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 30, 0.3, 0.9, 0.3, 0.02);
        return npc;
    }

    /**
     * Looks her up through Oath.alive, so pose steps that run after she has gone do nothing.
     */
    private void pose(NorsePose pose) {
        EntityNorse npc = Oath.alive(her);
        if (npc != null) {
            npc.act(pose);
        }
    }

    /**
     * Whispers the parting line to everyone present in the current scene, but only when both the
     * scene and the line are non-null. It then removes her and cancels the timer, and leaves scene
     * itself set.
     */
    private void leave(EntityNorse npc, @Nullable String last) {
        Talk talk = scene;
        if (talk != null && last != null) {
            for (ServerPlayer each : talk.present()) {
                Obsession.whisper(each, last);
            }
        }
        Obsession.vanish(npc);
        her = null;
        leaveAt = -1L;
    }

    /** The player left mid-scene, so she goes too. */
    private void walkedOff() {
        // Clears scene first. If she was never spawned, as in the home scene before cursing, only
        // the fields are reset.
        scene = null;
        EntityNorse npc = Oath.alive(her);
        if (npc != null) {
            StoryDirector.shout(npc, (byte) 6, npc.m_19879_(), "Wow. Okay. Cool.", 32.0);
            Obsession.vanish(npc);
        }
        her = null;
        leaveAt = -1L;
    }

    /**
     * Scans eight heights, from 3 above near down to 4 below. It takes the first block position
     * whose own cell and upper cell pass m_46859_ and whose lower block passes the face check, and
     * centres it by +0.5 on the first and third axes. Because the scan runs downward the highest
     * match wins, and with no match near is returned unchanged.
     */
    private static Vec3 ground(Level world, Vec3 near) {
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos pos = BlockPos.m_274561_(near.f_82479_, near.f_82480_ + dy, near.f_82481_);
            if (world.m_46859_(pos) && world.m_46859_(pos.m_7494_())
                    && world.m_8055_(pos.m_7495_()).m_60783_(world, pos.m_7495_(), Direction.UP)) {
                return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            }
        }
        return near;
    }

    /**
     * Starts the scene at once for any player, bypassing due() and the outcome flags, and refuses
     * while she is alive. mode picks the kind without regard to case, and anything else, including
     * "ignored", gives STRIPPED. "ignored" also sets snub, so tick runs snubbed. Example: mode
     * "Ignored" gives STRIPPED with snub true and the reply "Home with nothing, having said
     * nothing: she comes anyway."
     */
    String force(ServerPlayer player, String mode) {
        if (Oath.alive(her) != null) {
            return "She's already here.";
        }
        who = player.m_20148_();
        kind = "powerful".equalsIgnoreCase(mode) ? Kind.POWERFUL
                : "acquitted".equalsIgnoreCase(mode) ? Kind.ACQUITTED : Kind.STRIPPED;
        snub = "ignored".equalsIgnoreCase(mode);
        // Set to now, so the next tick that finds the player free fires it.
        startAt = StoryDirector.now();
        return kind == Kind.POWERFUL ? "Death, coming to see what you are now."
                : kind == Kind.ACQUITTED ? "Death, coming to see what they let go."
                : snub ? "Home with nothing, having said nothing: she comes anyway." : "Home with nothing: curse her, or don't.";
    }
}
