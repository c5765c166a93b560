/*
 * Tracks each player's devotion score in the shared story data and turns it into how a dressed
 * figure looks, how far its rot stage may advance, and which lines and choices a conversation
 * offers. Devotion is read from the nearby group (party plus close fellowship) but written only to
 * the party, through add. The rot a scene may show is capped twice: by what the highest devotion
 * allows, and at one stage past the least rot anyone present last saw. The record of what was last
 * seen is written by saw. The after and unveil methods build conversations whose choices feed back
 * into devotion, and unveil ends by marking the lead player with UNVEILED.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.entity.EntityNorse;

import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;

/** How devoted the players are to her, and what she does about it. */
final class Devotion {

    /** Devotion at which she'll finally show herself. */
    static final int REVEAL = 20;
    /** How far the rot must have been seen before she tears it off. */
    static final int TORN = 5;
    /** The most devotion can climb to. */
    static final int MOST = 30;
    /**
     * Key marked on the lead player at the end of unveil; once any relevant player has it, looks
     * stay at 10 and rotting scenes stop.
     */
    static final String UNVEILED = "death_unveiled";

    /**
     * Only static members; never instantiated.
     */
    private Devotion() {}

    /** The highest devotion among those near you. */
    static int of(StoryDirector story, ServerPlayer player) {
        // Starting at 0 means negative devotion, which add allows down to -5, reads as 0 here, and
        // an empty group also gives 0.
        int most = 0;
        for (ServerPlayer p : near(story, player))
            most = Math.max(most, story.data().player(p.m_20148_()).devotion);
        return most;
    }

    /**
     * The group is the player's party plus fellowship members not already in it, whose
     * m_9236_().m_46472_() is the same object as the player's (compared with ==) and whose
     * m_20270_(player) is under 48.0.
     */
    private static List<ServerPlayer> near(StoryDirector story, ServerPlayer player) {
        List<ServerPlayer> out = story.party(player);
        for (ServerPlayer f : story.fellowship(player))
            if (!out.contains(f) && f.m_9236_().m_46472_() == player.m_9236_().m_46472_()
                    && f.m_20270_(player) < 48.0)
                out.add(f);
        return out;
    }

    /** Shifts the devotion of the whole party, kept within its bounds. */
    static void add(StoryDirector story, ServerPlayer player, int n) {
        // Only the party is changed, unlike of, which also counts nearby fellowship. The data's
        // m_77762_() is called once, after every member has been updated.
        StoryData d = story.data();
        for (ServerPlayer p : story.party(player)) {
            StoryData.Player sp = d.player(p.m_20148_());
            // Clamped to [-5, MOST]: 29 + 2 gives 30, and -4 - 1 gives -5.
            sp.devotion = Math.max(-5, Math.min(MOST, sp.devotion + n));
        }
        d.m_77762_();
    }

    static boolean unveiled(StoryDirector story, ServerPlayer player) {
        // Checks only this one player's record, not the group's.
        return story.data().player(player.m_20148_()).seen(UNVEILED);
    }

    /** Whether anyone present has seen her unveiled. */
    static boolean unveiled(Talk t) {
        for (ServerPlayer p : t.present())
            if (unveiled(StoryDirector.INSTANCE, p)) return true;
        return false;
    }

    /** The rot stage a given devotion allows. */
    static int rot(int devotion) {
        // Devotion 0 or 1 gives 0; 2 to 9 give devotion/2, so 7 gives 3 and 9 gives 4. Then 10 to
        // 12 give 5, 13 to 15 give 6, and 16 or more give 7. Negative values give 0.
        return devotion < 2 ? 0 : devotion < 10 ? devotion / 2 : devotion < 13 ? 5 : devotion < 16 ? 6 : 7;
    }

    /**
     * Same cap as rot(StoryDirector, ServerPlayer), but taken over whoever is present in the talk
     * rather than the nearby group. It reads raw devotion, so the floor at 0 comes from the
     * comparison below.
     */
    static int rot(Talk t) {
        int most = 0;
        for (ServerPlayer p : t.present())
            most = Math.max(most, StoryDirector.INSTANCE.data().player(p.m_20148_()).devotion);
        // The result never goes more than one stage above lastRot for the same people, so a scene
        // advances the rot one step at a time.
        return Math.min(rot(most), next(t.present()));
    }

    static int rot(StoryDirector story, ServerPlayer player) {
        return Math.min(rot(of(story, player)), next(near(story, player)));
    }

    /** At most one stage past the rot each of them last saw. */
    private static int next(List<ServerPlayer> them) {
        // Anyone whose last seen look was not 9 contributes 0, which holds the whole group at
        // stage 0. For example, one player with look 9 and rot 3 gives 4, and another with look 10
        // gives 0, so the cap is 0.
        int least = Integer.MAX_VALUE;
        for (ServerPlayer p : them) {
            StoryData.Player sp = StoryDirector.INSTANCE.data().player(p.m_20148_());
            least = Math.min(least, sp.deathLook == 9 ? sp.deathRot + 1 : 0);
        }
        // An empty list leaves the sentinel untouched and is treated as 0.
        return least == Integer.MAX_VALUE ? 0 : least;
    }

    /** Dress a fresh appearance: her as you last saw her, with the rot you're ready for. */
    static void dress(StoryDirector story, EntityNorse d, ServerPlayer player) {
        // Look stays -1 when no one nearby has seen her, and then setLook is skipped.
        int look = -1;
        for (ServerPlayer p : near(story, player)) {
            StoryData.Player sp = story.data().player(p.m_20148_());
            // Once any unveiled player is found, look 10 wins whatever order the group is in,
            // because later players fail the look < 0 test.
            if (sp.seen(Devotion.UNVEILED)) { look = 10; continue; }   // never back to the lie
            // Otherwise the first recorded look in group order is used.
            if (look < 0 && sp.deathLook >= 0) look = sp.deathLook;
        }
        if (look >= 0) d.setLook(look);
        d.setRot(Devotion.rot(story, player));
    }

    /** Remember how everyone present saw her. */
    static void saw(Talk t, EntityNorse d) {
        StoryData data = StoryDirector.INSTANCE.data();
        for (ServerPlayer p : t.present()) {
            StoryData.Player sp = data.player(p.m_20148_());
            // Every present player gets the figure's current look and rot. This record is what
            // next and lastRot later compare against.
            sp.deathLook = d.look(); sp.deathRot = d.rot();
        }
        data.m_77762_();
    }

    static int lastRot(Talk t) {
        // Mirrors next without the +1. It reports the least rot seen, with non-look-9 viewers
        // counting as 0 and an empty talk giving 0.
        int least = Integer.MAX_VALUE;
        for (ServerPlayer p : t.present()) {
            StoryData.Player sp = StoryDirector.INSTANCE.data().player(p.m_20148_());
            least = Math.min(least, sp.deathLook == 9 ? sp.deathRot : 0);
        }
        return least == Integer.MAX_VALUE ? 0 : least;
    }

    /** Scene the next stage, if the rot has gone one further since you last saw her. */
    static Talk rotting(Talk t, EntityNorse d) {
        // A scene plays only when the allowed rot is above what was last seen. Because of the cap
        // in rot(Talk), this is exactly one stage higher.
        if (unveiled(t) || rot(t) <= lastRot(t)) return t;
        return switch (rot(t)) {
            case 1 -> t.direction("She's paler than she was. It almost suits her.");
            case 2 -> t.direction("There are veins showing under her skin now, blue, like cracks in ice. She sees you looking.")
                    .line((byte) 6, d, "It doesn't fit as well as it did. Don't look at the seams, sweetheart. Look at me.");
            case 3 -> t.direction("Her skin has gone the grey-green of old meat. Something has split along her jaw, and she smooths it shut with a fingertip, still smiling.")
                    .line((byte) 6, d, "It's harder to wear the closer you get. I don't mind. Do you?");
            case 4 -> t.direction("The smell reaches you before she does. It's coming away from her in places, and under it something is wet and red. A fly walks across her eye. She doesn't blink.")
                    .line((byte) 6, d, "Do you still think I'm pretty? Say yes. Your heart says yes. I can hear it.");
            case 5 -> t.direction("Her lips are gone. She smiles anyway, with all of her teeth, and a flap of skin hangs off each forearm and swings when she moves. Something in her neck cracks, and her head snaps sideways, too far, and comes back.")
                    .line((byte) 6, d, "Don't mind that. It does that now. Everything does what it likes now. Come closer, it can't hurt you. I can, but it can't.");
            case 6 -> t.direction("Half of her face has worn through to the skull. The eye from that side hangs down her cheek on its stalk, and turns, wetly, to look at you with the other.")
                    .line((byte) 6, d, "Look, I can see you twice now. Twice as much of you. I'm so lucky.");
            case 7 -> t.direction("There is hardly any of the pretty one left. What there is hangs off her in strips held together with stitches, and her jaw has come away at one hinge and hangs, swinging, while she talks. Something coils out of the split in her belly. She doesn't tuck it back in.")
                    .line((byte) 6, d, "It's so tight. It's so tight and it's falling off and I'm keeping it on for you. Only for you. Tell me to take it off. Tell me.");
            // Stage 0 cannot reach here, since rot(t) must exceed lastRot(t).
            default -> t;
        };
    }

    /** Her look: unveiled, or still the pretty one. */
    static int shape(Talk t) { return unveiled(t) ? 10 : 9; }

    /**
     * Read in turn by the shared clingy counter, which advances across all players and calls
     * rather than per player.
     */
    private static final String[] CLINGY = {
        "I hold you, you know. Every time you die. Just for a moment, before I send you back. You never remember. I always do.",
        "I watched you sleep last night. You breathe so carefully, like you think someone's counting. Someone is.",
        "I've been to every funeral in the world since I met you, and I thought about you at all of them.",
        "When something dies near you, you look round for me first now. Don't think I haven't noticed. I've noticed everything.",
        "Say my name. No, not that one. The real one. I'll tell it to you when there are six on your hand.",
        "I kept the breath you nearly didn't take, in the Vault. It's in a little jar. Is that strange? It feels like the least strange thing I've ever done.",
        "Everyone else I touch goes cold. You come back. Do you know how rare that makes you? You're my favourite thing that's ever happened.",
    };
    private static final String[] UNHINGED = {
        "I licked the blood off your sword while you slept. It tasted like you. I'm not sorry.",
        "If anyone else touches you I'll make them mine first. Slowly. In front of you. Then we'll see who you look at.",
        "I took a tooth out of my own mouth to keep in your pocket. Check. Go on. It's there.",
        "You don't need anyone else. You've got me. You'll always have me. You can't not have me.",
        "When you sleep I lie next to you and count your heartbeats and every one I don't get to take, I want so badly, I shake.",
        "Kill something for me today. Anything. I'm so hungry and you're the only one who feeds me.",
        "I can feel every one of your friends dying a little every day. I tell them you said hello.",
    };

    private static final String[] HAND = {
        "Oh, you're warm. I could get used to warm.",
        "You're so warm. Everything I hold goes cold. You're the only thing that's ever warmed me back.",
        "Your pulse is going so fast. Is that for me? Tell me that's for me.",
        "Don't let go yet. A little longer. I want to remember exactly how this feels.",
        "Look at that. You're blushing. I can feel it all the way up your arm.",
        "Your hand fits in mine like it was made for it. Maybe it was. Maybe I asked.",
        "Hold on tighter. I won't break. Well. Not much.",
        "I could stand here all night, just holding this. I might. Nobody can stop me.",
        "Careful. Hold me like that and I'll start thinking you mean it.",
    };
    private static final String[] HAND_SHOWN = {
        "There you are. Mine. All the way down.",
        "Still warm. Even now. Even with me like this. You're going to ruin me.",
        "You didn't flinch. Do you know how long I've waited for someone who wouldn't flinch?",
        "Hold it tighter. There's nothing left of me to bruise.",
        "This is the hand that's going to wear six of my stones. I want to kiss every knuckle on it.",
        "Your heartbeat's in my fingers now. I'm keeping it.",
    };
    private static int clingy;
    /**
     * Starts at a random point in [0, 54), which is 9 × 6, and is shared by HAND and HAND_SHOWN.
     * Each after call past the reveal check advances it by one.
     */
    private static int held = new Random().nextInt(HAND.length * HAND_SHOWN.length);

    /** After a meeting she says something clingy, then asks for your hand. */
    static Talk after(StoryDirector story, Talk t, EntityNorse d, ServerPlayer player) {
        // The reveal needs all three conditions on the calling player: not yet unveiled, nearby
        // devotion of at least 20, and everyone present having last seen rot stage 5 or more. If
        // it fires, it replaces the rest of this meeting.
        if (!unveiled(story, player) && of(story, player) >= REVEAL && lastRot(t) >= TORN)
            return unveil(story, t, d, player);   // Her first - even if she'd been calling for your hand
        // Devotion 10 or more picks from UNHINGED, 2 to 9 from CLINGY, and below 2 adds no line.
        if (of(story, player) >= 10) t.line((byte) 6, d, UNHINGED[clingy++ % UNHINGED.length]);
        else if (of(story, player) >= 2) t.line((byte) 6, d, CLINGY[clingy++ % CLINGY.length]);
        // Whisper to those present until fewer than two are left.
        t.run(() -> Obsession.whisperAll(t, d)).until(() -> t.present().size() < 2, 100);
        // Checked again after the whisper step so the line and direction match the player's
        // current state.
        boolean shown = unveiled(story, player);
        String taken = shown ? HAND_SHOWN[held++ % HAND_SHOWN.length] : HAND[held++ % HAND.length];
        // Each choice changes the party of whoever leads at that moment: taking the hand gives +2,
        // refusing with words gives -1, and leaving it gives +1.
        return t.direction("She holds out her hand to you, palm up, and waits.")
                .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                Talk.act("(Take her hand.)", c -> c.run(() -> add(story, lead(t, player), 2))
                        .direction(shown
                            ? "Her fingers close round yours, and they are cold right through."
                            : "Her hand is cold, and soft in a way hands aren't, as if there were less in it than there should be. She doesn't let go first.")
                        .line((byte) 6, d, taken)),
                Talk.say("I'm not doing this for you.", c -> c.run(() -> add(story, lead(t, player), -1))
                        .line((byte) 6, d, "Of course not, darling. You're doing it for you. That's what I like about you.")),
                Talk.act("(Leave her hand where it is.)", c -> c.run(() -> add(story, lead(t, player), 1))
                        .direction("She lowers it slowly, still smiling.")
                        .line((byte) 6, d, "Next time, then. There's always a next time, with you. I make sure of it."))});
    }

    /** The single stage where she sheds the pretty look and shows what she is. */
    static Talk unveil(StoryDirector story, Talk t, EntityNorse d, ServerPlayer player) {
        // The scripted shedding runs d::tear before the narration of the skin splitting. The
        // answer "Yes." gives +3, the question leaves devotion unchanged, and stepping back gives
        // -2.
        return t.pause(20)
                .line((byte) 6, d, "Can I tell you something? I don't think you need the pretty one any more.")
                .line((byte) 6, d, "You'd follow me anywhere now. I can feel it, the way I feel everything that's dying. It's the nicest thing anyone's ever felt about me.")
                .line((byte) 6, d, "And it's so tight. You have no idea how tight it is.")
                .pause(10).run(d::tear).note("She shudders, all over, and doubles up. Something under her skin is moving.")
                .pause(24).note("It splits: along her jaw, down her arms, down her front, like seams giving way. She claws at her own face, and she isn't screaming. She's laughing.")
                .pause(30).note("She holds out a hand and drags the skin off it like a glove. Then the other.")
                .pause(24).note("She works her fingers in at her hairline, bows into it, and peels her face forward, off her skull, and throws it at your feet.")
                .pause(42).note("The rest she tears open down the front and shoves off her, in handfuls, and steps out of it.")
                .pause(50)
                .direction("She straightens, taller than the thing she was wearing: a bare white skull in a hood of black, a cape falling from her shoulders and her wrists to the ground, and her feet not quite touching it. Her head goes back. She breathes out, long and slow, like something set down at last.")
                .line((byte) 6, d, "Oh. Oh, that's better.")
                .line((byte) 6, d, "You have no idea. Smiling in it. Breathing in it. Every time you looked at me I had to hold it shut.")
                .pause(10)
                .line((byte) 6, d, "There. This is me. This is what's been holding you every time you died.")
                .line((byte) 6, d, "Do you still want me?")
                .ask((byte) 6, d, 400, 2, new Talk.Choice[]{
                Talk.say("Yes.", c -> c.run(() -> add(story, lead(t, player), 3))
                        .line((byte) 6, d, "I knew it. I knew it. Oh, I'm going to keep you for ever. Even after.")),
                Talk.say("What are you?", c -> c.line((byte) 6, d, "Yours. And you're mine, all the way through. That was always the deal; you just didn't read it.")),
                Talk.act("(Step back.)", c -> c.run(() -> add(story, lead(t, player), -2))
                        .line((byte) 6, d, "Too late, sweetheart. You came all this way for this face. You only didn't know it yet."))})
                .run(() -> { story.mark(lead(t, player), UNVEILED); saw(t, d); });
    }

    /**
     * Falls back to the player who started the meeting when the talk reports no current lead.
     */
    private static ServerPlayer lead(Talk t, ServerPlayer player) {
        ServerPlayer p = t.leadNow(); return p != null ? p : player;
    }
}
